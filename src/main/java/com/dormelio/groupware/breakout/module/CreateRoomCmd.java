/*
 * Command that creates one empty, permanent breakout room under a given name. It checks that the
 * caller is online and chair, then rejects a missing, empty or already used name. It then hands
 * the request to BreakoutBean.create.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.CreateRoomCommand;
import com.dormelio.jinx.ClientInfo;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class CreateRoomCmd extends AbstractCommand implements CreateRoomCommand
{
	private String roomName = null;
	
	private Provider<BreakoutBean> beanProvider;

	@Inject
	public void initBreakoutBeanProvider(Provider<BreakoutBean> beanProvider)
	{
		this.beanProvider = beanProvider;
	}
	
	/* (non-Javadoc)
	 * @see com.dormelio.engine.command.CreateRoomCommand#setRoomName(java.lang.String)
	 */
	public void setRoomName(String roomName)
	{
		this.roomName = roomName;
	}

	public void doexecute() throws CommandExecutionException
	{
		validateIsOnlineAndIsChair();
		BreakoutBean bean = beanProvider.get();

		if ((roomName == null) || (roomName.length() < 1))
		{
			throw new CommandParameterException("Room name must be at least 1 character long");
		}

		// BreakoutBean.create would show a dialog for a duplicate, so this check turns that case
		// into an exception the caller can handle.
		if (bean.isRoomNameExist(roomName))
		{
			throw new CommandContextException("A room with this name already exists");
		}

		// Passing no clients and temp false means the CREATE_ROOM message carries the name, a
		// permanent flag and an address count of zero.
		bean.create(roomName, new ClientInfo[0], false);
	}
}
