package com.dormelio.groupware.timer;

/**
 * Data structure used to pass information about a timer.
 */
public class TimerInfo implements Cloneable
{
    /**
     *  A count-up timer type for the startTimer subcommand
     */
    public static final short  TIMER_TYPE_COUNT_UP = 1;

    /**
     *  A count-down timer type indicator for the startTimer subcommand
     */
    public static final short  TIMER_TYPE_COUNT_DOWN = 2;

    /**
     *  A indicator that timer is visible only to chairs
     */
    public static final short  TIMER_VISIBILITY_CHAIRS = 1;

    /**
     *  A indicator that timer is visible to all users
     */
    public static final short  TIMER_VISIBILITY_ALL = 2;

    /**
     *  Timer type
     */
    private short  timerType = TIMER_TYPE_COUNT_UP;

    /**
     *  Time Visibility
     */
    private short  timerVisibility = TIMER_VISIBILITY_CHAIRS;

    /**
     *  Is Visible Alert
     */
    private boolean  isVisibleAlert = true;

    /**
     *  Is Audible Alert
     */
    private boolean  isAudibleAlert = false;

    /**
     *  Timer Time
     */
    private long  time = 0;

    /**
     *  The timer's message, shown above the time
     */
    private String  configurableString = null;

    /**
     * Creates a new TimerInfo object.
     */
    public TimerInfo()
    {
    }

    /**
     * Gets the timerVisibility attribute of the TimerInfo object
     *
     * @return   The timerVisibility value
     */
    public short getTimerVisibility()
    {
        // Defaults of a new instance: count-up, chairs only, visible alert on, audible alert off,
        // time 0. Any field missing from a decoded packet keeps these values.
        return timerVisibility;
    }

    /**
     * Sets the timerVisibility attribute of the TimerInfo object
     *
     * @param newVisibility  The new timerVisibility value
     */
    public void setTimerVisibility(short newVisibility)
    {
        // Any short is stored and encoded as given; it is not checked against the TIMER_VISIBILITY
        // constants.
        timerVisibility = newVisibility;
    }

    /**
     * Gets the timerType attribute of the TimerInfo object
     *
     * @return   The timerType value
     */
    public short getTimerType()
    {
        return timerType;
    }

    /**
     * Sets the timerType attribute of the TimerInfo object
     *
     * @param newTimerType  The new timerType value
     */
    public void setTimerType(short newTimerType)
    {
        // Any short is accepted here as well; StartTimerCmd only ever sets COUNT_UP or COUNT_DOWN.
        timerType = newTimerType;
    }

    /**
     * Gets the time attribute of the TimerInfo object
     *
     * @return   The time value
     */
    public long getTime()
    {
        return time;
    }

    /**
     * Sets the time attribute of the TimerInfo object
     *
     * @param newtime  The new time value
     */
    public void setTime(long newtime)
    {
        // In milliseconds. StartTimerCmd stores seconds times 1000 here, and the pause and resume
        // commands overwrite it with the current display time.
        time = newtime;
    }

    /**
     * Gets the visibleAlert attribute of the TimerInfo object
     *
     * @return   The visibleAlert value
     */
    public boolean isVisibleAlert()
    {
        return isVisibleAlert;
    }

    /**
     * Sets the visibleAlert attribute of the TimerInfo object
     *
     * @param newAlertState  The new visibleAlert value
     */
    public void setIsVisibleAlert(boolean newAlertState)
    {
        isVisibleAlert = newAlertState;
    }

    /**
     * Gets the audibleAlert attribute of the TimerInfo object
     *
     * @return   The audibleAlert value
     */
    public boolean isAudibleAlert()
    {
        return isAudibleAlert;
    }

    /**
     * Sets the audibleAlert attribute of the TimerInfo object
     *
     * @param newAlertState  The new audibleAlert value
     */
    public void setIsAudibleAlert(boolean newAlertState)
    {
        isAudibleAlert = newAlertState;
    }

    /**
     * Gets the message shown with the timer
     *
     * @return   The message, or null for none
     */
    public String getConfigurableString()
    {
        return configurableString;
    }

    /**
     * Sets the message shown with the timer
     *
     * @param newString  The new message
     */
    public void setConfigurableString(String newString)
    {
        configurableString = newString;
    }

    /**
     * Creates a copy of this timer info.
     *
     * @return   a new TimerInfo with the same values
     */
    public Object clone()
    {
        // Copies field by field through the setters rather than with super.clone(). A new field
        // must be added here by hand, or the copy keeps that field's default.
        TimerInfo clone = new TimerInfo();

        clone.setIsAudibleAlert(isAudibleAlert);
        clone.setIsVisibleAlert(isVisibleAlert);
        clone.setTimerType(timerType);
        clone.setTimerVisibility(timerVisibility);
        clone.setTime(time);
        clone.setConfigurableString(configurableString);

        return clone;
    }

    /**
     * Lists the values of this timer info.
     *
     * @return   the class name followed by the field values
     */
    public String toString()
    {
        // Every field is listed here too, so a new field needs a line in this method as well.
        StringBuffer listing = new StringBuffer();

        listing.append("isAudibleAlert=" + isAudibleAlert + ", ");
        listing.append("isVisibleAlert=" + isVisibleAlert + ", ");
        listing.append("timerType=" + timerType + ", ");
        listing.append("timerVisibility=" + timerVisibility + ", ");
        listing.append("time=" + time + ", ");
        listing.append("configurableString=" + configurableString);

        return this.getClass().getName() + "[" + listing.toString() + "]";
    }
}
