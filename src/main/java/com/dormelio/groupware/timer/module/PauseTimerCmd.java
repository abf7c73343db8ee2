package com.dormelio.groupware.timer.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.PauseTimerCommand;
import com.dormelio.groupware.timer.TimerInfo;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * A command to pause the running timer.
 */
public class PauseTimerCmd extends AbstractCommand implements PauseTimerCommand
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
    public PauseTimerCmd(Provider<TimerBean> beanProvider)
    {
        this.beanProvider = beanProvider;
    }

    /**
     * Pauses the running timer.
     *
     * @throws  CommandExecutionException   if we are not online as a chair,
     *                                      or there is not a timer to pause
     */
    public void doexecute() throws CommandExecutionException
    {
        // The role check runs first, so a non-chair fails before the timer state is examined.
        validateIsOnlineAndIsChair();

        final TimerBean bean = beanProvider.get();

        // If no timer is running, throw exception
        if (!bean.isTimerRunning())
        {
            throw new CommandContextException("No timer to pause");
        }

        // Pause timer
        TimerInfo ti = bean.getTimerInfo();
        // The stored time is replaced with the value shown now, so the info passed on holds where
        // the count stopped. For PAUSE_TIMER the protocol encodes only this field.
        ti.setTime(bean.getCurrentDisplayTime());

        bean.pauseTimer(ti);
    }

}
