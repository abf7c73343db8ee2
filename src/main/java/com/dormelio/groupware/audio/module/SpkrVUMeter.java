package com.dormelio.groupware.audio.module;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;

import java.util.Comparator;
import java.util.TreeMap;

import javax.swing.JSlider;

/**
 * A VU meter that watches recently played data from a speaker stream to simulate with reasonable
 * accuracy the level the speaker is currently producing.
 */
public class SpkrVUMeter
        extends VUMeter {
    /**
     * Number of milliseconds between updates of the displayed levels.
     */
    private static final long TIMER_INTERVAL = 240L;

    /**
     * The number of samples in each millisecond of a speaker stream.
     */
    private static final long SAMPS_PER_MILLI = 8L;

    /**
     * Timer service used for periodic display updates.
     */
    private LightweightTimer timer;

    /**
     * Time (returned from <CODE>Platform.currentTimeMillis()</CODE> at which the timer was
     * started. This time is used to compute time intervals related to playing or display.
     */
    private long timerStartTime;

    /**
     * Map from timer interval indices to levels for samples received. This map is used not only to
     * store the levels that should be displayed, but to track playback delay so samples can be
     * given their correct position in the map.
     */
    private TreeMap levelMap;

    /**
     * Time at which playback is currently scheduled to be completed for each speaker stream.
     */
    private long[] playDoneTime;

    /**
     * Previous level displayed, reset to zero when all levels have decayed. Use to detect changes
     * requiring screen updates.
     */
    private int prevLevel = 0;

    /**
     * Level currently being displayed.
     */
    private int curLevel = 0;

    /**
     * Number of speaker channels being tracked.
     */
    private int chanCnt;

    /**
     * Creates a speaker VU meter that, by default, does not include any slider control.
     *
     * @param chanCnt the number of channels tracked by this object.
     */
    public SpkrVUMeter(int chanCnt) {
        this(chanCnt, null);
    }

    /**
     * Create a speaker VU meter with an optional slider control that can be specified.
     *
     * @param chanCnt the number of channels tracked by this object.
     * @param level   slider control that can be adjusted to change the amplitude of the signal
     */
    public SpkrVUMeter(int chanCnt, JSlider level) {
        // super sets initial level value to zero
        super(level);

        // At least one channel is required, because playDoneTime is sized by chanCnt.
        if (chanCnt < 1) {
            throw new IllegalArgumentException("chanCnt < 1");
        }
        this.chanCnt = chanCnt;

        // Keys are timer interval indices, kept in ascending order so update can drain entries
        // from the front. Subtraction is used for comparison, which holds while indices stay far
        // from the int limits.
        levelMap = new TreeMap(new Comparator() {
            public int compare(Object o1, Object o2) {
                int iv1 = ((Integer) o1).intValue();
                int iv2 = ((Integer) o2).intValue();
                return (iv1 - iv2);
            }
        });
        playDoneTime = new long[chanCnt];
        timer = new LightweightTimer(new Runnable() {
            public void run() {
                update();
            }
        });
        timerStartTime = Platform.currentTimeMillis();
        // Interval indices count from timerStartTime, so the timer starts right after it is
        // recorded.
        timer.scheduleEvery(TIMER_INTERVAL);
    }

    /**
     * Adds a sequence of samples to be reflected in the levels displayed by this meter after those
     * samples have been played by the speaker.
     *
     * @param chan    channel on which samples will be played
     * @param samples samples to be played
     */
    public void processSamples(int chan, short[] samples) {
        // check parameters
        if (chan < 0) {
            throw new IllegalArgumentException("chan < 0");
        } else if (chan >= chanCnt) {
            throw new IllegalArgumentException("chan >= " + chanCnt);
        } else if (samples == null) {
            throw new IllegalArgumentException("samples = null");
        }

        int level = AudioBean.volumeLevel(samples);
        long now = Platform.currentTimeMillis();
        // Samples start playing when earlier audio queued on the same channel ends, or now if that
        // audio is already done.
        long playStartTime =
                playDoneTime[chan] < now ? now : playDoneTime[chan];
        // The trim percentage depends on how far in the future playback starts, that is, the
        // backlog in milliseconds.
        int trimPct =
                AudioEngine.getSpkrBacklogTrimPct(playStartTime - now);
        int trimmedLength = samples.length * (100 - trimPct) / 100;
        // At 8 samples per millisecond, 1600 samples with no trim add 200 ms. With 25% trim the
        // same samples add 150 ms.
        playDoneTime[chan] = playStartTime + (trimmedLength / SAMPS_PER_MILLI);
        // The level is filed under the interval in which playback starts. For a start 1000 ms
        // after timer start, the index is 1000 / 240 = 4.
        int intervalIdx = timerIntervalIndex(playStartTime);

        Debug.lockEnter(this, "addSamples", "levelMap", levelMap);
        synchronized (levelMap) {
            Integer curLevel =
                    (Integer) levelMap.get(new Integer(intervalIdx));
            // Only the loudest level queued for an interval is kept.
            if (curLevel == null || curLevel.intValue() < level) {
                levelMap.put(new Integer(intervalIdx),
                        new Integer(level));
            }
        }
        Debug.lockLeave(this, "addSamples", "levelMap", levelMap);
    }

    /**
     * Clears all information about queued audio from the display so only audio queued after this
     * method is called will be reflected. The "play done" times used to schedule new samples are
     * reset as well.
     */
    public void reset() {
        Debug.lockEnter(this, "reset", "levelMap", levelMap);
        synchronized (levelMap) {
            levelMap.clear();
        }
        Debug.lockLeave(this, "reset", "levelMap", levelMap);

        // Zero is always earlier than now, so the next samples on every channel start at the
        // current time.
        for (int i = 0; i < chanCnt; i++) {
            playDoneTime[i] = 0L;
        }
    }

    /**
     * Returns the index for the given system time of a timer interval. Timer intervals are
     * <CODE>TIMER_INTERVAL</CODE> milliseconds long, and are indexed relative to the time the
     * timer was started (i.e., the first interval begins at <CODE>timerStartTime</CODE> and
     * interval indices start at zero).
     *
     * @param time the time for which an interval is sought.
     * @return the corresponding interval.
     */
    private int timerIntervalIndex(long time) {
        return (int) ((time - timerStartTime) / TIMER_INTERVAL);
    }

    /**
     * Update VU display and remove any levels that are now in the past.
     */
    private void update() {
        // find highest level of recent samples
        curLevel = 0;

        int intervalIdx =
                timerIntervalIndex(Platform.currentTimeMillis());
        Debug.lockEnter(this, "update", "levelMap", levelMap);
        synchronized (levelMap) {
            // Drains every interval up to and including the current one. The level shown is that
            // of the latest drained interval, not the maximum. With no entries due, the level is
            // 0.
            while (levelMap.size() > 0) {
                Integer firstKey = (Integer) levelMap.firstKey();
                int firstKeyValue = firstKey.intValue();
                if (firstKeyValue > intervalIdx) {
                    break;
                } else {
                    curLevel = ((Integer) levelMap.remove(firstKey)).intValue();
                }
            }
        }
        Debug.lockLeave(this, "update", "levelMap", levelMap);

        // if the level has changed, invoke an update from the UI thread
        if (curLevel != prevLevel) {
            // prevLevel is updated on the UI thread together with the displayed value, so a change
            // is detected against what was last shown.
            SwingRunnerSupport.invokeLater(new Runnable() {
                public void run() {
                    setValue(curLevel);
                    prevLevel = curLevel;
                }
            });
        }
    }
}
