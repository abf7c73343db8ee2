/*
 * Command that deletes one breakout room chosen by name. It checks that the caller is online and
 * chair, rejects a missing or empty name, and confirms that a group with that exact name exists.
 * It then has BreakoutBean send a DELETE_ROOM request carrying that group's ID.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.CloseRoomCommand;
import com.dormelio.jinx.ClientGroup;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Closes a created breakout room.
 */
public class CloseRoomCmd extends AbstractCommand implements CloseRoomCommand
{
	/**
	 * Stays null until setRoomName is called, and doexecute rejects null.
	 */
	private String roomName = null;
	
	private Provider<BreakoutBean> beanProvider;

	@Inject
	public void initBreakoutBeanProvider(Provider<BreakoutBean> beanProvider)
	{
		this.beanProvider = beanProvider;
	}
	
	/* (non-Javadoc)
	 * @see com.dormelio.engine.command.CloseRoomCommand#setRoomName(java.lang.String)
	 */
	public void setRoomName(String roomName)
	{
		this.roomName = roomName;
	}

	public void doexecute() throws CommandExecutionException
	{
		validateIsOnlineAndIsChair();
		
		if ((roomName == null) || (roomName.length() == 0))
		{
			throw new CommandParameterException("Room name must be set");
		}
		
		BreakoutBean bean = beanProvider.get();
		// Matching uses String.equals, so it is exact and case-sensitive; a whitespace-only name
		// passes the check above.
		if (!bean.isRoomNameExist(roomName))
		{
			throw new CommandContextException("Room does not exist");
		}
			
		bean.delete(new ClientGroup[] {bean.getRoom(roomName)});
	}
}
