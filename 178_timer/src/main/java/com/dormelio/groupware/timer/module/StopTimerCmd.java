package com.dormelio.groupware.timer.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StopTimerCommand;
import com.dormelio.groupware.Module;

/**
 * A command to stop the running or paused timer.
 */
public class StopTimerCmd extends AbstractCommand
                              implements StopTimerCommand
{
    /**
     * Creates a command for a module client.
     *
     * @param  module     the module instance
     */
    public StopTimerCmd(Module module)
    {
        super(module);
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

        TimerBean bean = ((TimerBean)module.getBean());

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
