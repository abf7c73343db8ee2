package com.dormelio.groupware.timer.module;

import com.dormelio.gui.FontUtils;
import com.dormelio.util.SwingRunnerSupport;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Label to display the current time of a timer.
 * 
 */
public class TimerDisplayLabel extends JLabel {
    private static final int THREAD_SCHEDULE_INTERVALS = 100;
    private static final int CHARACTERS_PER_TIME_PART = 2;
    private static final int MILLI_SECONDS_SECONDS_CONVERTER = 1000;
    private static final int MINUTES_SECONDS_CONVERTER = 60;
    private static final int HOURS_SECONDS_CONVERTER = 60 * MINUTES_SECONDS_CONVERTER;
    private static final String TIME_PARTS_SEPARATOR = ":";
    /**
     * Text shown before the first start and by a fresh label: zero hours, minutes and seconds,
     * each two digits.
     */
    private static final String DEFAULT_TIMER_LABEL = "00" + TIME_PARTS_SEPARATOR + "00" + TIME_PARTS_SEPARATOR + "00";
    private long millisecondsCount = 0;
    private long startSystemTime = 0;
    private long startMillisecondsCount = 0;
    // 2 = count down, 1 = stop watch
    private short timerType = 2;

    private boolean doRunCounter = false;
    private int fontStyle;
    private int fontSize;

    /**
     * Constructor.
     * 
     * @param fontSize
     *            the size of the font
     * @param fontStyle
     *            the style of the font
     */
    public TimerDisplayLabel(int fontSize, int fontStyle) {
        super(DEFAULT_TIMER_LABEL);
        this.fontSize = fontSize;
        this.fontStyle = fontStyle;
        Font font = FontUtils.setFontStyleAndSize(getFont(), fontStyle, fontSize);
        setFont(font);
        // An expiry (state 84) clears the run flag, so the counter thread leaves its loop after
        // the current tick. A listener event whose state did not change is ignored.
        TimerController.getInstance().addTimerListener(new TimerListener() {
            @Override
            public void changedState(TimerEvent event) {
                if (event.getNewState() != event.getOldState()) {
                    // 84 = expired
                    if (event.getNewState() == 84) {
                        doRunCounter = false;
                    }
                }
            }
        });
    }

    /**
     * Set the size of the font.
     * 
     * @param fontSize
     *            the size of the font
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        Font font = FontUtils.setFontStyleAndSize(getFont(), fontStyle, fontSize);
        setFont(font);
    }

    /**
     * Start the displayed timer.
     * 
     * @param type
     *            Type of timer, either count down (2) or stop watch (1)
     * @param startMilliseconds
     *            the timer value to start
     */
    public void start(short type, long startMilliseconds) {
        this.startSystemTime = System.currentTimeMillis();
        int correctionMilliseconds = 0;

        // A countdown gets 999 ms added. Example: a start of 5000 ms becomes 5999, which shows
        // 00:00:05 for the first full second instead of dropping to 00:00:04 right away.
        if (type == 2) {
            // Add just under one second so that the display shows the total seconds remaining
            // (the clock will never be exactly at start seconds when it begins counting down).
            correctionMilliseconds = MILLI_SECONDS_SECONDS_CONVERTER - 1;
        }

        // 83 = running
        TimerController.getInstance().changeState((byte) 83);

        this.startMillisecondsCount = startMilliseconds + correctionMilliseconds;
        this.millisecondsCount = startMillisecondsCount;
        updateDisplay(this.millisecondsCount);
        this.timerType = type;

        // Only one counter thread runs at a time. If one is already running, it picks up the new
        // start values on its next tick.
        if (!this.doRunCounter) {
            this.doRunCounter = true;
            new TimerCounterThread().start();
        }
    }

    /**
     * Stop the timer.
     */
    public void stop() {
        this.doRunCounter = false;
        this.millisecondsCount = 0;
        TimerController.getInstance().changeState((byte) 70);
    }

    /**
     * Pause the timer.
     */
    public void pause() {
        // Pausing only changes the state. The counter thread keeps polling but stops updating
        // while the state is not 83, so the count stays at its last value.
        TimerController.getInstance().changeState((byte) 80);
    }

    /**
     * Adjust the count towards a full second. The computed correction is currently always zero, so the count is left
     * unchanged.
     */
    public void correctMillisecondsToFullSecond() {
        long correctionMilliseconds = 0;

        if (millisecondsCount > 0) {
            if (timerType == 2) {
                if (correctionMilliseconds < 0) {
                    correctionMilliseconds = 0;
                }
            } else {
                if (correctionMilliseconds > 0) {
                    correctionMilliseconds = 0;
                }
            }

            this.millisecondsCount += correctionMilliseconds;
        }
    }

    /**
     * Resume the timer by starting it.
     * 
     * @param resumeMilliseconds
     *            the time to start the timer again.
     */
    public void resume(long resumeMilliseconds) {
        // startSystemTime is reset, so the time spent paused is not counted. A count of zero or
        // less restarts at 1 ms; a countdown then runs from 1000 ms after the correction.
        if (resumeMilliseconds > 0) {
            start(timerType, resumeMilliseconds);
        } else {
            start(timerType, 1);
        }
    }

    /**
     * Get the current time. This is the amount of time that is currently showing.
     * 
     * @return the number of milliseconds left.
     */
    public long getTimeLeft() {
        return millisecondsCount;
    }

    /**
     * Set the current time. This will update the display and set what the displaylabel is currently showing.
     * 
     * @param currentTime
     *            the time to set.
     */
    public void setTimeLeft(long currentTime) {
        millisecondsCount = currentTime;
        updateDisplay(millisecondsCount);
    }

    private void updateDisplay(long milliseconds) {
        // Example: 3725999 ms gives 3725 s, then hr 1, leaves 125 s, giving min 2 and sec 5, shown
        // as 01:02:05. Integer division truncates toward zero, so counts between -999 and 0 show
        // 00:00:00.
        long seconds = milliseconds / MILLI_SECONDS_SECONDS_CONVERTER;
        final int hr = (int) (seconds / HOURS_SECONDS_CONVERTER);

        seconds = seconds % HOURS_SECONDS_CONVERTER;

        final int min = (int) (seconds / MINUTES_SECONDS_CONVERTER);
        final int sec = (int) (seconds % MINUTES_SECONDS_CONVERTER);

        // Called from the counter thread, so the label text is changed on the Swing event thread.
        SwingRunnerSupport.invokeLater(new Runnable() {
            @Override
            public void run() {
                setText(prependZero("" + hr, CHARACTERS_PER_TIME_PART) + TIME_PARTS_SEPARATOR + prependZero("" + min, CHARACTERS_PER_TIME_PART) + TIME_PARTS_SEPARATOR + prependZero("" + sec, CHARACTERS_PER_TIME_PART));

                repaint();
            }
        });
    }

    private String prependZero(String orig, int characters) {
        String prepended = orig;
        // Only pads and never truncates. 100 hours shows as three digits.
        while (prepended.length() < characters) {
            prepended = "0" + prepended;
        }

        return prepended;
    }

    private class TimerCounterThread extends Thread {
        public TimerCounterThread() {
            super("Timer Counter Thread");
        }

        @Override
        public void run() {
            while (doRunCounter) {
                if (TimerController.getInstance().getState() == 83) {
                    long displayValue = millisecondsCount;

                    try {
                        sleep(THREAD_SCHEDULE_INTERVALS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The value is derived from the wall clock since start, not by summing sleeps,
                    // so a late wake-up does not add drift.
                    if (timerType == 1) {
                        displayValue = startMillisecondsCount + System.currentTimeMillis() - startSystemTime;
                    } else {
                        displayValue = startMillisecondsCount - (System.currentTimeMillis() - startSystemTime);
                    }

                    millisecondsCount = displayValue;
                    updateDisplay(displayValue);

                    // Expiry is raised only once a count has gone below zero and only while the
                    // controller reports running. A stop-watch counts up and never reaches this.
                    if (displayValue < 0) {
                        if (TimerController.getInstance().isRunning()) {
                            TimerController.getInstance().changeState((byte) 84);
                        }
                    }
                } else {
                    // Idle polling keeps the thread alive while paused, so a resume needs no new
                    // thread.
                    try {
                        sleep(THREAD_SCHEDULE_INTERVALS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
