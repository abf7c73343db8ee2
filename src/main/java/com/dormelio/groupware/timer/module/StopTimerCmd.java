package com.dormelio.groupware.timer.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StopTimerCommand;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * A command to stop the running or paused timer.
 */
public class StopTimerCmd extends AbstractCommand
                              implements StopTimerCommand
{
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
    public StopTimerCmd(Provider<TimerBean> beanProvider)
    {
        this.beanProvider = beanProvider;
    }

    /**
     * Stops the running or paused timer.
     *
     * @throws  CommandExecutionException   if we are not online as a chair,
     *                                      or there is not a timer to stop
     */
    public void doexecute() throws CommandExecutionException
    {
        // The role check runs first, as in the other timer commands.
        validateIsOnlineAndIsChair();

        TimerBean bean = beanProvider.get();

        // If no timer is running or paused, throw exception
        if (!bean.isTimerRunning() && !bean.isTimerPaused())
        {
            // Thrown only when the timer is neither running nor paused. Stop accepts both states,
            // while pause and resume each accept one.
            throw new CommandContextException("No timer to stop");
        }
        
        // Stop timer
        bean.stopTimer();
    }

}
