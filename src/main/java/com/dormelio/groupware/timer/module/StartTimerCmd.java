package com.dormelio.groupware.timer.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StartTimerCommand;
import com.dormelio.groupware.timer.TimerInfo;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.StringTokenizer;

/**
 * A command to start a timer.
 */
public class StartTimerCmd extends AbstractCommand implements StartTimerCommand
{
    /**
     * name for audio notification
     */
    private final static String NOTIFICATION_SOUND = "sound";

    /**
     * name for visual notification
     */
    private final static String NOTIFICATION_MESSAGE = "message";

    /**
     * starting time (in milliseconds)
     */
    private int startingTime = 300000;

    /**
     * is timer visible to non-Chairs
     */
    private boolean visibleToParticipants = true;

    /**
     * alert methods
     */
    private String notificationTypes = NOTIFICATION_SOUND +","+
                                       NOTIFICATION_MESSAGE;

    /**
     * the message shown with the timer, or null for none
     */
    private String message = null;

    /**
     * The timer's panel, the one the module shows.
     */
    private final Provider<TimerBean> beanProvider;

    /**
     * Creates a command for the timer module's panel.
     *
     * @param  beanProvider  gives the module's timer panel
     */
    @Inject
    public StartTimerCmd(Provider<TimerBean> beanProvider)
    {
        this.beanProvider = beanProvider;
    }

    /**
     * Sets how long the timer should run before it reaches its target time.
     *
     * @param  startingTime  the number of seconds to count up or down for
     */
    public void setStartingTime(int startingTime)
    {
        // The argument is seconds and is stored as milliseconds: 300 becomes 300000, the
        // five-minute default. The product is int, so only inputs up to 2147483 seconds fit.
        this.startingTime = startingTime * 1000;
    }


    /**
     * Sets whether all users can see the timer or just the chairs.
     *
     * @param  visibleToParticipants  true if all can see it; false otherwise
     */
    public void setVisibleToParticipants(boolean visibleToParticipants)
    {
        this.visibleToParticipants = visibleToParticipants;
    }

    /**
     * Returns the String's from which the user may choose when deciding
     * how they want to be notified that the timer has reached its target.
     *
     * @return  the available notification types
     */
    public String[] getAvailableNotificationTypes()
    {
        return new String[] {NOTIFICATION_SOUND, NOTIFICATION_MESSAGE};
    }

    /**
     * Sets the methods with which everyone should be notified that the timer
     * has reached its target. The types should be separated by commas (no
     * spaces are allowed). The initial value is: sound,message.
     *
     * @param  notificationTypes  any combination of the items in the list
     *                            returned by getAvailableNotificationTypes,
     *                            as a comma-separated list.
     */
    public void setNotificationTypes(String notificationTypes)
    {
        this.notificationTypes = notificationTypes;
    }

    /**
     * Sets the message shown with the timer.
     *
     * @param  message  the message, or null for none
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * Starts a timer
     *
     * @throws  CommandExecutionException   if a timer is already running or
     *                                      paused, or a notification type
     *                                      is not recognized
     */
    protected void doexecute() throws CommandExecutionException
    {
        validateIsOnlineAndIsChair();

        final TimerBean bean = beanProvider.get();

        // when in the midst of a timer, throw exception
        if (bean.isTimerPaused() || bean.isTimerRunning())
        {
            // Checked before the notification types are parsed, so a busy timer is reported even
            // when the types are also invalid.
            throw new CommandContextException("A timer is already running");
        }

        // decode possible alert methods
        boolean notifyWithSound = false;
        boolean notifyWithMessage = false;
        // A null list leaves both alerts off. An empty string does the same, because it yields no
        // tokens.
        if (notificationTypes != null)
        {
            StringTokenizer st = new StringTokenizer(notificationTypes, ",");
            while (st.hasMoreTokens())
            {
                // Matching ignores case, but spaces are not trimmed, so "sound, message" fails on
                // " message". Empty items, as in "sound,,message", are skipped by StringTokenizer.
                String type = st.nextToken();

                if (type.equalsIgnoreCase(NOTIFICATION_SOUND))
                {
                    notifyWithSound = true;
                } else if (type.equalsIgnoreCase(NOTIFICATION_MESSAGE))
                {
                    notifyWithMessage = true;
                } else
                {
                    // Thrown before anything reaches the bean, so a bad type leaves the timer
                    // untouched.
                    throw new CommandParameterException(
                            "Unidentified notification string: "+type);
                }
            }
        }

        // Store the timer data in a info block
        TimerInfo t = new TimerInfo();
        // A negative start is clamped to 0.
        t.setTime(Math.max(this.startingTime, 0));
        // A positive start counts down from that value; zero or a negative value counts up from 0.
        t.setTimerType(startingTime > 0 ? TimerInfo.TIMER_TYPE_COUNT_DOWN
                                        : TimerInfo.TIMER_TYPE_COUNT_UP);
        t.setTimerVisibility( visibleToParticipants
                              ? TimerInfo.TIMER_VISIBILITY_ALL
                              : TimerInfo.TIMER_VISIBILITY_CHAIRS);
        t.setIsAudibleAlert(notifyWithSound);
        t.setIsVisibleAlert(notifyWithMessage);
        t.setConfigurableString(message);

        // Set before startTimer. TimerBean's window listener reads the flag on the next window
        // activation to hand focus back to the previous window once.
        bean.setReturnFocusFirstTime(true);
        bean.startTimer(t);
    }

}
