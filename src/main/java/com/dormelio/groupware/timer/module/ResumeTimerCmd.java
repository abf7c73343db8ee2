package com.dormelio.groupware.timer.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ResumeTimerCommand;
import com.dormelio.groupware.timer.TimerInfo;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * A command to resume the paused timer.
 */
public class ResumeTimerCmd extends AbstractCommand
                      implements ResumeTimerCommand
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
    public ResumeTimerCmd(Provider<TimerBean> beanProvider)
    {
        this.beanProvider = beanProvider;
    }

    /**
     * Resumes the paused timer.
     *
     * @throws  CommandExecutionException   if we are not online as a chair,
     *                                      or there is not a timer to resume
     */
    public void doexecute() throws CommandExecutionException
    {
        // The role check runs first, so a non-chair fails before the timer state is examined.
        validateIsOnlineAndIsChair();

        final TimerBean bean = beanProvider.get();

        // If no timer is paused, throw exception
        if (!bean.isTimerPaused())
        {
            // Only a paused timer can resume; a running timer is rejected here too.
            throw new CommandContextException("No timer to resume");
        }

        // Resume timer
        TimerInfo ti = bean.getTimerInfo();
        // Resumes from the value shown while paused. RESUME_TIMER encodes only the time field, so
        // this value is all that is carried.
        ti.setTime(bean.getCurrentDisplayTime());

        bean.resumeTimer(ti);
    }

}
