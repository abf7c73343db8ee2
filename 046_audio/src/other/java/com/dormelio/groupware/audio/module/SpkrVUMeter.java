package com.dormelio.groupware.audio.module;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;

import java.util.Comparator;
import java.util.TreeMap;

import javax.swing.JSlider;

/**
 * Displays a VUMeter for speaker audio.  This version applies the proper delay
 * for the display so that it matches the audio being played out through the
 * speakers.
 */
public class SpkrVUMeter extends VUMeter
{

    /**
     * Creates a new speaker VUMeter for the number of channels given.
     *
     * @param   chanCnt the number of channels.  This must be greater
     *          than zero.
     */
    public SpkrVUMeter(int chanCnt)
    {
        this(chanCnt, null);

    } // constructor


    /**
     * Creates a new speaker VUMeter for the number of channels and optional
     * level slider provided.
     *
     * @param   chanCnt the number of channels.  This must be greater
     *          than zero.
     * @param   level an optional slider passed on to the base meter; may be
     *          <code>null</code>.
     */
    public SpkrVUMeter(int chanCnt, JSlider level)
    {
        super(level);

        // Valid channel numbers for processSamples are 0 to chanCnt-1.
        if (chanCnt < 1)
            throw new IllegalArgumentException("chanCnt < 1");

        // Save these important state variables

        this.chanCnt = chanCnt;

        // Create the data map sorted by time (earlier times on top)

        levelMap = new TreeMap(new Comparator()
        {
            // Ascending order, so firstKey is always the earliest pending interval.
            public int compare(Object o1, Object o2)
            {
                int iv1 = ((Integer) o1).intValue();
                int iv2 = ((Integer) o2).intValue();
                return iv1 - iv2;
            }
        });

        // Create the play done array

        playDoneTime = new long[chanCnt];

        // Create the activation timer

        timer = new LightweightTimer(new Runnable()
        {
            public void run()
            {
                update();
            }
        });

        // Start the timer

        timerStartTime = Platform.currentTimeMillis();
        // Interval indexes count 240 ms steps from timerStartTime.
        timer.scheduleEvery(TIMER_INTERVAL);

    } // constructor


    /**
     * Accepts samples for processing (and display) in this meter.
     *
     * @param   chan the channel the samples belong to.
     * @param   samples the sample data to process.  This array is <i>not</i>
     *          saved.
     */
    public void processSamples(int chan, short[] samples)
    {
        if (chan < 0)
            throw new IllegalArgumentException("chan < 0");
        else if (chan >= chanCnt)
            throw new IllegalArgumentException("chan >= " + chanCnt);
        else if (samples == null)
            throw new IllegalArgumentException("samples = null");

        // Calculate the volume level of these samples.

        int level = AudioBean.volumeLevel(samples);

        // If the current time is greater than the play done time, use the
        // current time and do not trim the samples.  Otherwise, determine if
        // the backlog should be trimmed.

        long now = Platform.currentTimeMillis();
        // A block starts playing when the channel's previous block ends, or now if the channel is
        // idle. For example, if the previous block ends at now+300, the backlog is 300 ms.
        long playStartTime = (playDoneTime[chan] < now) ? now : playDoneTime[chan];
        int trimPct = AudioEngine.getSpkrBacklogTrimPct(playStartTime - now);
        // Only the untrimmed part counts toward playback time: 1600 samples with a 25% trim leave
        // 1200, which at 8 per ms is 150 ms.
        int trimmedLength = samples.length * (100 - trimPct) / 100;

        // Update the play done time based on the trimmed number of samples

        playDoneTime[chan] = playStartTime + (trimmedLength / SAMPS_PER_MILLI);

        // Lock the level map and add a new entry

        int intervalIdx = timerIntervalIndex(playStartTime);
        Debug.lockEnter(this, "addSamples", "levelMap", levelMap);
        synchronized (levelMap)
        {
            Integer curLevel = (Integer) levelMap.get(new Integer(intervalIdx));
            if (curLevel == null || curLevel.intValue() < level)
                levelMap.put(new Integer(intervalIdx), new Integer(level));
        }
        Debug.lockLeave(this, "addSamples", "levelMap", levelMap);

    } // processSamples


    /**
     * Resets the meter as if all samples had been processed.
     */
    public void reset()
    {
        // Lock the level map and clear it

        Debug.lockEnter(this, "reset", "levelMap", levelMap);
        // Clearing the pending levels and zeroing the done times makes every channel idle, so the
        // next block starts at now.
        synchronized (levelMap)
        {
            levelMap.clear();
        }
        Debug.lockLeave(this, "reset", "levelMap", levelMap);

        // Reset all play done times

        for (int i = 0;  i < chanCnt;  i++)
            playDoneTime[i] = 0L;

    } // reset


    // Returns the current timer interval index given a Platform time

    private int timerIntervalIndex(long time)
    {
        // Example: 1000 ms after the timer starts gives index 1000/240 = 4.
        return (int) ((time - timerStartTime) / TIMER_INTERVAL);

    } // timerIntervalIndex


    // Updates the state of the activity meter based on the elapsed time
    // between updates.

    private void update()
    {
        // Lock the level map, find the current level that should be displayed,
        // and remove any old entries.

        curLevel = 0;
        // The level is 0 when no interval is due.
        int intervalIdx = timerIntervalIndex(Platform.currentTimeMillis());
        Debug.lockEnter(this, "update", "levelMap", levelMap);
        synchronized (levelMap)
        {
            while (levelMap.size() > 0)
            {
                int firstKeyValue = ((Integer) levelMap.firstKey()).intValue();
                if (firstKeyValue > intervalIdx)
                    break;

                // Every due interval is removed. The one shown is the last removed, i.e. the
                // latest due interval, not the highest.
                curLevel = ((Integer) levelMap.remove(new Integer(firstKeyValue))).intValue();
            }
        }
        Debug.lockLeave(this, "update", "levelMap", levelMap);

        // If the current level differs from the prior level, schedule an
        // update to the value display.

        if (curLevel != prevLevel)
        {
            // The display is set on the Swing thread. prevLevel changes only there, so ticks that
            // keep the same level schedule nothing.
            SwingRunnerSupport.invokeLater(new Runnable()
            {
                public void run()
                {
                    setValue(curLevel);
                    prevLevel = curLevel;
                }
            });
        }

    } // update


    private static final long SAMPS_PER_MILLI = 8L;
    private static final long TIMER_INTERVAL = 240L;

    private int chanCnt;
    private TreeMap levelMap;
    private int prevLevel = 0;
    private int curLevel = 0;
    private long[] playDoneTime;
    private long timerStartTime;
    private LightweightTimer timer;

} // class SpkrVUMeter
