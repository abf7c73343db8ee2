/*
 * A command that runs the online-and-chair check, then casts the module's bean to BreakoutBean and
 * calls rejoin on it.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ReturnAllToMainRoomCommand;
import com.dormelio.groupware.Module;

public class ReturnAllToMainRoomCmd extends AbstractCommand
    implements ReturnAllToMainRoomCommand
{

    public ReturnAllToMainRoomCmd(Module module)
    {
	super(module);
    }

    public void doexecute()
	throws CommandExecutionException
    {
	validateIsOnlineAndIsChair();

	// The cast throws ClassCastException if the module holds any other bean type.
	BreakoutBean bean = (BreakoutBean)module.getBean();

	bean.rejoin();
    }
}
