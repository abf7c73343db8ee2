/*
 * Command that spreads the main room's visible clients across roomCount rooms named from
 * baseRoomName, using BreakoutBean.distNGroups. That method reuses rooms that already have a
 * generated name and creates the rest.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.CreateRoomsAndDistributeCommand;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class CreateRoomsAndDistributeCmd extends AbstractCommand implements CreateRoomsAndDistributeCommand
{
	private String baseRoomName = "";
	private int roomCount = 4;
	/**
	 * When false, chair members are left out of the random shuffle.
	 */
	private boolean includeModerators = false;
	
	private Provider<BreakoutBean> beanProvider;

	@Inject
	public void initBreakoutBeanProvider(Provider<BreakoutBean> beanProvider)
	{
		this.beanProvider = beanProvider;
	}

	public void setBaseRoomName(String name)
	{
		this.baseRoomName = name;
	}
	
	public void setRoomCount(int count)
	{
		this.roomCount = count;
	}
	
	public void setIncludeModerators(boolean include)
	{
		this.includeModerators = include;
	}

	public void doexecute() throws CommandExecutionException
	{
		validateIsOnlineAndIsChair();
		
		if ((baseRoomName == null) || (baseRoomName.length() < 1))
		{
			throw new CommandParameterException("Base room name must not be empty");
		}
		
		// Counts below two are rejected here; distNGroups itself does not check the count.
		if (roomCount < 2)
		{
			throw new CommandParameterException("Room Count must be 2 or more");
		}
		
		BreakoutBean bean = beanProvider.get();
		// Names are the base, a space, and the index left-padded to the width of roomCount. For
		// example, 12 rooms named "Team" run from "Team  1" to "Team 12".
		bean.distNGroups(roomCount, baseRoomName, includeModerators);
	}
}
