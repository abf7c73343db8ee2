package com.dormelio.groupware.timer.module;

import com.dormelio.groupware.timer.TimerInfo;
import com.dormelio.groupware.timer.TimerProtocol;
import com.dormelio.util.Debug;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Displays the current timer value, and allows starting, stopping,
 * and pausing the timer.
 */

public class TimerDisplayPanel extends JPanel
{
    /**
     * The number of milliseconds for which the counter thread sleeps.
     */
    private static final int THREAD_SCHEDULE_INTERVALS = 100;

    /**
     * the number of characters each time part should be (HH:MM:SS)
     */
    private static final int CHARACTERS_PER_TIME_PART = 2;

    /**
     * conversion factor from milliseconds to seconds
     */
    private static final int MILLI_SECONDS_SECONDS_CONVERTER = 1000;

    /**
     * conversion factor from seconds to minutes
     */
    private static final int MINUTES_SECONDS_CONVERTER = 60;

    /**
     * conversion factor from seconds to hours
     */
    private static final int HOURS_SECONDS_CONVERTER = 60 * MINUTES_SECONDS_CONVERTER;

    /**
     * Time parts separator
     */
    private static final String TIME_PARTS_SEPARATOR = ":";

    /**
     * Default timer label
     */
    private static final String DEFAULT_TIMER_LABEL = "00:00:00";

    /**
     * The value of the timer in milliseconds (how many milliseconds we want to count).
     */
    private long millisecondsCount = 0;

    /**
     * The system time when we started the timer
     */
    private long startSystemTime = 0;

    /**
     * The number of milliseconds we started counting with (0 for initial start, a larger number
     * if we resumed).
     */
    private long startMillisecondsCount = 0;

    /**
     * the timer type
     */
    private short timerType = TimerInfo.TIMER_TYPE_COUNT_DOWN;

    /**
     * Label to show the current time left
     */
    private JLabel timeLabel = new JLabel(DEFAULT_TIMER_LABEL);

    /**
     * Boolean which indicates if the thread which counts for the timer should still run.
     */
    private boolean doRunCounter = false;

    /**
     * Creates a new TimerDisplayPanel object.
     *
     * @param fontSize          the font size
     * @param fontStyle         the font style
     */
    public TimerDisplayPanel(int fontSize, int fontStyle)
    {
        // Create the label indicating the time left.
        Font font = new Font(timeLabel.getFont().getName(), fontStyle, fontSize);
        timeLabel.setFont(font);

        setFont(font);

        add(timeLabel);
        // Shared controller listener: a time-out ends the counter thread by clearing doRunCounter.
        TimerController.getInstance().addTimerListener(new TimerListener()
        {
            public void changedState(TimerEvent event)
            {
                if (event.getNewState() == event.getOldState())
                {
                    return; // no change
                }

                switch (event.getNewState())
                {
                case TimerProtocol.STATE_PROPERTY_TIMED_OUT:
                    // The counter thread stops at its next loop check, leaving the last negative
                    // value on the label.
                    doRunCounter = false;
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Start a timer
     *
     * @param  type               the timer type
     * @param  startMilliseconds  the number of milliseconds to start
     *                            counting from
     */
    public void start(short type, long startMilliseconds)
    {
        // Base for the elapsed-time arithmetic in the counter thread. Each start or resume resets
        // it, so time spent paused is not counted.
        this.startSystemTime = System.currentTimeMillis();

        // when we start a timer, i.e. a count down, there is always
        // some lag due to processing before it stabilizes.  But this
        // is fine to ignore in most start cases as the user perceives
        // some delay entering when they start a clock anyway.  However,
        // The real problem comes when we process a pause this lag
        // time goes away and we tend to "lose time".  So, this
        // fix will add a fixed amount of time (almost 1 second) in setup
        // to account for processing in a way that will not be noticed
        // by the user.  We add this number to our time on countdowns.
        int correctionMilliseconds = 0;

        if (type == TimerInfo.TIMER_TYPE_COUNT_DOWN)
        {
            // Countdowns start 999 ms high: 300000 becomes 300999, which shows 00:05:00 for almost
            // a second before dropping to 00:04:59.
            correctionMilliseconds = 999;
        }
 
        // The counter thread computes only while the state is RUNNING.
        TimerController.getInstance().changeState(TimerProtocol.STATE_PROPERTY_RUNNING);

        this.startMillisecondsCount = startMilliseconds + correctionMilliseconds;
        this.millisecondsCount = this.startMillisecondsCount;

        updateDisplay(millisecondsCount);
        // The counter thread reads the type on every tick to choose adding or subtracting.
        this.timerType = type;

        // We have to start the thread
        if (!doRunCounter)
        {
            // Only one counter thread runs. A start while one is already running just resets the
            // base values it reads.
            doRunCounter = true;
            new TimerCounterThread(this).start();
        }
    }

    /**
     *  Stop a timer
     */
    public void stop()
    {
        // The counter thread sees the cleared flag and exits within one 100 ms tick. The count is
        // reset without updating the label, so the label keeps its last text.
        synchronized (this)
        {
            doRunCounter = false;
            this.millisecondsCount = 0;
        }

        TimerController.getInstance().changeState(TimerProtocol.STATE_PROPERTY_FORCE_CLOSED);
    }

    /**
     *  pause timer
     */
    public void pause()
    {
        // Only the state changes. The counter thread stops recomputing while not RUNNING, so
        // millisecondsCount keeps the value from its last tick.
        TimerController.getInstance().changeState(TimerProtocol.STATE_PROPERTY_PAUSED);
    }

    /**
     * Applies a whole-second correction to the count; the correction
     * is currently always zero.
     */
    public void correctMillisecondsToFullSecond()
    {
        long correctionMilliseconds = 0;
        if (millisecondsCount > 0)
        {
            if (timerType == TimerInfo.TIMER_TYPE_COUNT_DOWN)
            {
                if (correctionMilliseconds < 0)
                {
                    correctionMilliseconds = 0;
                }
            } else
            {
                if (correctionMilliseconds > 0)
                {
                    correctionMilliseconds = 0;
                }
            }

            millisecondsCount += correctionMilliseconds;
        }
    }

    /**
     * Resume a timer that was paused
     *
     * @param   resumeMilliseconds  how many milliseconds should be remaining after we resume.
     */
    public void resume(long resumeMilliseconds)
    {
        // A remaining time of zero or less is ignored, and the timer stays paused. Resuming goes
        // through start(), so a countdown gets the 999 ms correction again.
        if (resumeMilliseconds > 0)
        {
            start(this.timerType, resumeMilliseconds);
        }
    }

    /**
     * Return the number of milliseconds that are still left
     *
     * @return  the number of milliseconds still counting
     */
    public long getTimeLeft()
    {
        // The value from the counter's last tick, up to about 100 ms old. It is negative once a
        // countdown passes zero.
        return millisecondsCount;
    }

    /**
     * set the number of milliseconds to count
     */
    public void setTimeLeft(long currentTime)
    {
        // Sets the count and the label but not the start base, so a running counter overwrites
        // this value on its next tick.
        this.millisecondsCount = currentTime;
        updateDisplay(millisecondsCount);
    }




    /**
     * Updates the display. All calls to set values must actually run on the UI thread,
     * so this method invokes the Swing dispatch thread to make the changes more properly.
     *
     * @param  milliseconds  the new number of milliseconds to show
     */
    private void updateDisplay(long milliseconds)
    {
        // Example: 3725000 ms is 3725 s, which shows as 01:02:05. Integer division truncates
        // toward zero, so -1500 ms shows as 00:00:-1.
        long seconds = milliseconds / MILLI_SECONDS_SECONDS_CONVERTER;

        final int hr = (int)(seconds / HOURS_SECONDS_CONVERTER);
        seconds = seconds % HOURS_SECONDS_CONVERTER;
        final int min = (int) (seconds / MINUTES_SECONDS_CONVERTER);
        final int sec = (int)(seconds % MINUTES_SECONDS_CONVERTER);

        // The parts are computed on the calling thread and captured as finals; only the label
        // update runs on the Swing thread.
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                timeLabel.setText(prependZero("" + hr, CHARACTERS_PER_TIME_PART) +
                                  TIME_PARTS_SEPARATOR +
                                  prependZero("" + min, CHARACTERS_PER_TIME_PART) +
                                  TIME_PARTS_SEPARATOR +
                                  prependZero("" + sec, CHARACTERS_PER_TIME_PART));
                timeLabel.repaint();
            }
        });
    }

    /**
     * Prepends "0" to an existing String, until it has a specific
     * number of characters, if necessary.
     *
     * @param   orig        the original String
     * @param   characters  the number of characters the String should have
     *
     * @return  the String with enough numbers prepended to have the
     *          correct number of characters
     */
    private String prependZero(String orig, int characters)
    {
        // Only pads. Longer strings, such as hours above 99, are returned unchanged.
        while(orig.length() < characters)
        {
            orig = "0" + orig;
        }
        return orig;
    }



    /**
     * This thread executes a counter in charge of counting the time
     */
    private static class TimerCounterThread extends Thread
    {
        private final TimerDisplayPanel panel;

        public TimerCounterThread(TimerDisplayPanel panel)
        {
            super("Timer Counter Thread");

            this.panel = panel;
        }

        public void run()
        {
            // Checked on every pass; stop() or a time-out clears it, and the thread then ends.
            while(panel.doRunCounter)
            {
                // We only display the time if our state is right
                if (TimerController.getInstance().getState()
                    == TimerProtocol.STATE_PROPERTY_RUNNING)
                {
                    long displayValue = panel.millisecondsCount;

                    try
                    {
                        // Sleeps before computing, so the first refresh comes about 100 ms after a
                        // start.
                        sleep(THREAD_SCHEDULE_INTERVALS);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // we only perform the count again
                    // when we are running
                    if (panel.timerType
                            == TimerInfo.TIMER_TYPE_COUNT_UP)
                    {
                        // Count-up adds the wall time since start to the start count. For example,
                        // resumed at 60000 with 2500 ms elapsed gives 62500.
                        displayValue = panel.startMillisecondsCount +
                                       (System.currentTimeMillis() -
                                        panel.startSystemTime);
                    } else
                    {
                        // Countdown: 300999 started 1500 ms ago gives 299499, shown as 00:04:59.
                        displayValue = panel.startMillisecondsCount -
                                         (System.currentTimeMillis() -
                                          panel.startSystemTime);
                    }

                    // Reset the value of the number of milliseconds counted
                    synchronized (panel)
                    {
                        if (!panel.doRunCounter)
                        {
                            break;
                        }
                        panel.millisecondsCount = displayValue;
                    }

                    panel.updateDisplay(displayValue);
    
                    // Crossing zero moves RUNNING to TIMED_OUT once. The panel's listener then
                    // clears doRunCounter.
                    if (displayValue < 0)
                    {
                        // Only signal the time-out while still running
                        if (TimerController.getInstance().isRunning())
                        {
                            TimerController.getInstance().changeState(TimerProtocol.STATE_PROPERTY_TIMED_OUT);
                        }
                    }
                } else
                {
                    // While paused or otherwise not running, the thread only sleeps, checking the
                    // state every 100 ms.
                    try
                    {
                        sleep(THREAD_SCHEDULE_INTERVALS);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
