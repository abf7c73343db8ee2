/*
 * A command that runs the online-and-chair check, then calls redist on the module's BreakoutBean
 * with a moderator flag. Callers set the flag with setIncludeModerators before execution, and it
 * stays false if they don't.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ReturnAllToPreviousRoomsCommand;
import com.dormelio.groupware.Module;

public class ReturnAllToPreviousRoomsCmd extends AbstractCommand
    implements ReturnAllToPreviousRoomsCommand
{

    /**
     * Passed unchanged to redist; it is read only when doexecute runs, so setting it afterwards
     * has no effect on that run.
     */
    private boolean includeModerators = false;


    public ReturnAllToPreviousRoomsCmd(Module module)
    {
	super(module);
    }


    public void setIncludeModerators(boolean includeModerators)
    {
	this.includeModerators = includeModerators;
    }


    public void doexecute()
	throws CommandExecutionException
    {
	validateIsOnlineAndIsChair();

	BreakoutBean bean = (BreakoutBean)module.getBean();

	// Send everyone back to the rooms they were in before.
	bean.redist(includeModerators);
    }

}
