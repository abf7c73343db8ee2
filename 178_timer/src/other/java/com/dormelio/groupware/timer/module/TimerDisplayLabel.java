/*
 * Shows a running hours:minutes:seconds timer in a Swing label that counts up or down from a given
 * millisecond value. start records the wall-clock start time and the starting count, sets the
 * shared TimerController to state 83 (running) and launches a background thread if none is active.
 * That thread recomputes the count from elapsed wall-clock time every tick, pushes the text to the
 * label on the Swing event thread, and sets state 84 (went off) once the count drops below zero. A
 * controller listener and stop both end the thread by clearing doRunCounter.
 */
package com.dormelio.groupware.timer.module;

import com.dormelio.gui.FontUtils;
import com.dormelio.util.SwingRunnerSupport;

import java.awt.Font;

import javax.swing.JLabel;

public class TimerDisplayLabel extends JLabel
{

    /**
     * Tick length in milliseconds of the counter thread's sleep, so the display updates about ten
     * times a second.
     */
    private static final int THREAD_SCHEDULE_INTERVALS = 100;
    private static final int CHARACTERS_PER_TIME_PART = 2;
    private static final int MILLI_SECONDS_SECONDS_CONVERTER = 1000;
    private static final int MINUTES_SECONDS_CONVERTER = 60;
    private static final int HOURS_SECONDS_CONVERTER = 3600;
    private static final String TIME_PARTS_SEPARATOR = ":";
    private static final String DEFAULT_TIMER_LABEL = "00:00:00";
    /**
     * Current count shared between the counter thread and the public getters and setters, which
     * overwrite each other's value.
     */
    private long millisecondsCount = 0;
    /**
     * Wall-clock reference and starting count set by start; each tick derives the count from them,
     * so sleep jitter never adds up over a long run.
     */
    private long startSystemTime = 0;
    private long startMillisecondsCount = 0;
    private short timerType = 2; // 1 counts up, 2 counts down
    /**
     * Loop condition of the counter thread; start spawns a new thread only while this is false.
     */
    private boolean doRunCounter = false;
    private int fontStyle;
    private int fontSize;

    public TimerDisplayLabel(int fs, int style)
    {
        super(DEFAULT_TIMER_LABEL); // set the default text
        fontSize = fs;
        fontStyle = style;
        Font adjustFont = FontUtils.setFontStyleAndSize(this.getFont(), fontStyle, fontSize);
        this.setFont(adjustFont);
        // When the controller moves to state 84 the counter thread's loop ends, so a finished
        // countdown stops ticking on its own.
        TimerController.getInstance().addTimerListener(new TimerListener()
        {

            @Override
            public void changedState(TimerEvent evt)
            {
                if(evt.getNewState() != evt.getOldState())
                {
                    // the timer went off
                    if(evt.getNewState() == 84) {doRunCounter = false;}
                }
            }
        });
        
    }

    public void setFontSize(int fs)
    {
        fontSize = fs;
        Font adjustFont = FontUtils.setFontStyleAndSize(this.getFont(), fontStyle, fontSize);
        this.setFont(adjustFont);
    }

    /**
     * show the timer
     *
     * @param type the timer direction
     * @param time the count time in milliseconds
     */
    public void start(short type, long time)
    {

        startSystemTime = System.currentTimeMillis();  // holds the current system time

        int correctionMilliseconds = 0;
        // A countdown gets 999 extra milliseconds so the whole starting second stays on screen,
        // e.g. 60000 becomes 60999, shown as 00:01:00 until a full second has passed and then
        // 00:00:59.
        if(type == 2) {correctionMilliseconds = MILLI_SECONDS_SECONDS_CONVERTER - 1;}
        TimerController.getInstance().changeState((byte) 83); // running
        startMillisecondsCount = time + correctionMilliseconds;  // holds the starting milliseconds count
        millisecondsCount = startMillisecondsCount;
        updateDisplay(millisecondsCount);

        timerType = type; // the timer direction
        // A second start while the thread runs only resets the reference values, which the
        // existing thread picks up on its next tick.
        if(!doRunCounter)
        {
            doRunCounter = true; // used for stopping the thread
            (new TimerCounterThread()).start(); // start the thread
        }       
    }

    /**
     * hide the timer
     */
    public void stop()
    {
        doRunCounter = false; // stop the thread
        millisecondsCount = 0;
        TimerController.getInstance().changeState((byte) 70);
        
    }

    /**
     * pause the timer
     */
    public void pause()
    {
        TimerController.getInstance().changeState((byte) 80);
    }

    /**
     * correct the milliseconds to a whole sec
     */
    public void correctMillisecondsToFullSecond()
    {
        long correctionMilliseconds = 0;
        if(millisecondsCount > 0)
        {
            if(timerType == 2)
            {
                if(correctionMilliseconds < 0) {correctionMilliseconds = 0;}
            }
            else
            {
                if(correctionMilliseconds > 0) {correctionMilliseconds = 0;}
            }
            millisecondsCount += correctionMilliseconds;
        }
    }

    public void resume(long resumeMilliseconds)
    {
        // Restarts in the last used direction; a zero or negative value starts from 1 millisecond
        // instead.
        if(resumeMilliseconds > 0) {start(timerType, resumeMilliseconds);}
        else
        {
            start(timerType, 1);
        }

    }

    /**
     * @return the time left on the timer
     */
    public long getTimeLeft()
    {
        return millisecondsCount;
    }

    public void setTimeLeft(long time)
    {
        millisecondsCount = time;
        updateDisplay(millisecondsCount);
    }

    /**
     * update the timers display
     *
     * @param milli
     */
    private void updateDisplay(long milli)
    {
        // Integer division drops the milliseconds, e.g. 3725999 gives 3725 seconds, then 1 hour,
        // 125 seconds left, 2 minutes and 5 seconds, shown as 01:02:05.
        long seconds = milli / MILLI_SECONDS_SECONDS_CONVERTER;
        final int hr = (int) (seconds / HOURS_SECONDS_CONVERTER);
        seconds %= HOURS_SECONDS_CONVERTER;
        final int min = (int) (seconds / MINUTES_SECONDS_CONVERTER);
        final int sec = (int) (seconds % MINUTES_SECONDS_CONVERTER);

        // The values are computed on the calling thread, but the text change runs on the Swing
        // event thread because this is called from the counter thread.
        SwingRunnerSupport.invokeLater(new Runnable()
        {

            public void run()
            {
                setText(prependZero("" + hr, CHARACTERS_PER_TIME_PART) + TIME_PARTS_SEPARATOR + prependZero("" + min, CHARACTERS_PER_TIME_PART) + TIME_PARTS_SEPARATOR + prependZero("" + sec, CHARACTERS_PER_TIME_PART));
                repaint();  // paint the label
            }
        });
    }

    /**
     * append zeroes to the beginning of a String
     *
     * @param orig the original string to append to
     * @param characters the total length of the desired result
     * @return String the new string
     */
    private String prependZero(String orig, int characters)
    {
        // Pads only up to the given width; longer input such as 123 hours stays "123" untouched.
        while(orig.length() < characters)
        {
            orig = "0" + orig;
        }
        return orig;
    }

    /**
     * runs the counter
     */
    private class TimerCounterThread extends Thread
    {

        public TimerCounterThread()
        {
            super("Timer Counter Thread");
        }

        @Override
        public void run()
        {
            // Re-reads the flag each iteration, so clearing it ends the thread within one tick.
            while(doRunCounter)
            {
                // In any state other than 83 the thread only sleeps, leaving the count and display
                // frozen until start sets state 83 again.
                if(TimerController.getInstance().getState() == 83)
                {
                    long displayValue = millisecondsCount;
                    try
                    {
                        sleep(THREAD_SCHEDULE_INTERVALS);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    if(timerType == 1) {
                        // Counting up adds the elapsed time to the start value; counting down
                        // subtracts it.
                        displayValue = startMillisecondsCount + (System.currentTimeMillis() - startSystemTime);  // time diff milliseconds
                    } else {
                        displayValue = startMillisecondsCount - (System.currentTimeMillis() - startSystemTime);
                    }

                    millisecondsCount = displayValue;  // number of milliseconds that is left (remaining)
                    updateDisplay(displayValue);
                    // Goes off only once the count is below zero and the controller still reports
                    // running, e.g. a countdown started at 60999 fires after just over 61 seconds.
                    if(displayValue < 0 && TimerController.getInstance().isRunning())
                    {
                        TimerController.getInstance().changeState((byte) 84); // the timer went off
                    }

                }
                else
                {
                    try
                    {
                        sleep(THREAD_SCHEDULE_INTERVALS);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                }

            }

        }
    }
}
