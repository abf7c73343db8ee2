/*
 * Drives a speaker VU meter with levels timed to when the audio is expected to be heard, not to
 * when it arrives. processSamples works out when each block will start playing on its channel,
 * after any queued backlog. It records the block's level under the 240 ms timer interval of that
 * start time, keeping the highest level per interval. A repeating timer calls update, which drops
 * past intervals and shows the current interval's level on the Swing thread. levelMap is shared by
 * the calling threads and the timer and is guarded by synchronizing on it.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.util.Comparator;
import java.util.TreeMap;

import javax.swing.JSlider;

public class SpkrVUMeter extends VUMeter
{
    /**
     * Eight samples per millisecond matches 8000 samples per second.
     */
    private static final long SAMPS_PER_MILLI = 8L;
    private static final long TIMER_INTERVAL = 240L;
    private int chanCnt;
    private TreeMap levelMap;
    /**
     * For each channel, the time at which its queued audio finishes playing.
     */
    private long[] playDoneTime;
    private long timerStartTime;
    private LightweightTimer timer;
    private int curLevel = 0;
    private int prevLevel = 0;

    public SpkrVUMeter(int chanCnt)
    {
        this(chanCnt, null);
    }


    public SpkrVUMeter(int chanCnt, JSlider level)
    {
        super(level);

        if (chanCnt < 1)
        {
            throw new IllegalArgumentException("chanCnt < 1");
        }

        this.chanCnt = chanCnt;
        // Orders interval indexes ascending, so firstKey is always the oldest pending interval.
        levelMap = new TreeMap(new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    int iv1 = ((Integer)o1).intValue();
                    int iv2 = ((Integer)o2).intValue();

                    return iv1 - iv2;
                }
            });
        playDoneTime = new long[chanCnt];
        timer = new LightweightTimer(new Runnable()
            {
                public void run()
                {
                    update();
                }
            });
        // Interval indexes count from this moment.
        timerStartTime = Platform.currentTimeMillis();
        timer.scheduleEvery(TIMER_INTERVAL);
    }


    public void processSamples(int chan, short[] samples)
    {
        if (chan < 0)
        {
            throw new IllegalArgumentException("chan < 0");

        }

        if (chan >= chanCnt)
        {
            throw new IllegalArgumentException("chan >= " + chanCnt);
        }

        if (samples == null)
        {
            throw new IllegalArgumentException("samples = null");
        }

        int level = AudioBean.volumeLevel(samples);
        long now = Platform.currentTimeMillis();
        // An idle channel, whose queued audio has already finished, starts now; a busy one starts
        // after its backlog.
        long playStartTime = (playDoneTime[chan] < now) ? now : playDoneTime[chan];
        int trimPct = AudioEngine.getSpkrBacklogTrimPct(playStartTime - now);
        // Example: 800 samples with trimPct 25 gives 600 samples, which adds 75 ms to
        // playDoneTime; with trimPct 0 it adds 100 ms.
        int trimmedLength = (samples.length * (100 - trimPct)) / 100;
        playDoneTime[chan] = playStartTime + (trimmedLength / SAMPS_PER_MILLI);

        int intervalIdx = timerIntervalIndex(playStartTime);
        Debug.lockEnter(this, "addSamples", "levelMap", levelMap);

        synchronized(levelMap)
        {
            Integer curLevel = (Integer)levelMap.get(new Integer(intervalIdx));

            // Blocks starting 300 ms and 400 ms after timerStartTime both fall in interval 1, and
            // only the louder level is kept.
            if (((curLevel == null) || (curLevel.intValue() < level)))
            {
                levelMap.put(new Integer(intervalIdx),
                    new Integer(level));
            }
        }

        Debug.lockLeave(this, "addSamples", "levelMap", levelMap);
    }


    /**
     * Clears pending levels and backlog, so the next block is treated as starting immediately.
     */
    public void reset()
    {
        Debug.lockEnter(this, "reset", "levelMap", levelMap);

        synchronized(levelMap)
        {
            levelMap.clear();
        }

        Debug.lockLeave(this, "reset", "levelMap", levelMap);

        for (int i = 0; i < chanCnt; i++)
        {
            playDoneTime[i] = 0L;
        }
    }


    private int timerIntervalIndex(long time)
    {
        // Example: a time 500 ms after timerStartTime gives index 2.
        return (int) ((time - timerStartTime) / TIMER_INTERVAL);
    }


    private void update()
    {
        curLevel = 0;
        int intervalIdx = timerIntervalIndex(Platform.currentTimeMillis());
        Debug.lockEnter(this, "update", "levelMap", levelMap);

        synchronized(levelMap)
        {
            for (;;)
            {
                // Removes entries older than the current interval and stops at the first one that
                // is current or later. The meter shows that entry's level only when it is exactly
                // the current interval; otherwise it shows zero.
                if (levelMap.size() <= 0)
                {
                    break;
                }

                Integer firstKey = (Integer)levelMap.firstKey();
                int firstKeyValue = firstKey.intValue();

                if (firstKeyValue < intervalIdx)
                {
                    levelMap.remove(firstKey);
                }
                else
                {
                    if (firstKeyValue == intervalIdx)
                    {
                        curLevel = ((Integer)levelMap.get(firstKey)).intValue();
                    }
                    break;
                }
            }
        }

        Debug.lockLeave(this, "update", "levelMap", levelMap);

        // Swing is updated only when the level changes, and prevLevel is set there on the event
        // thread.
        if (curLevel != prevLevel)
        {
            Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        setValue(curLevel);
                        prevLevel = curLevel;
                    }
                });
        }
    }
}
