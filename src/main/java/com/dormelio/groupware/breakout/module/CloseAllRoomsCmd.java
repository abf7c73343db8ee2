/*
 * Command that, after the online-and-chair check, asks the breakout bean to delete every room
 * whose name is not blank. It collects all groups from the bean, filters them, and then sends one
 * DELETE_ROOM request per remaining room through BreakoutBean.delete.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.CloseAllRoomsCommand;
import com.dormelio.jinx.ClientGroup;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Iterator;

public class CloseAllRoomsCmd extends AbstractCommand implements CloseAllRoomsCommand
{
	private Provider<BreakoutBean> beanProvider;

	@Inject
	public void initBreakoutBeanProvider(Provider<BreakoutBean> beanProvider)
	{
		this.beanProvider = beanProvider;
	}
	
	public void doexecute() throws CommandExecutionException
	{
		validateIsOnlineAndIsChair();
		
		BreakoutBean bean = beanProvider.get();
		Object [] groupsAsObjects = bean.getAllRooms();
		// With zero or one group known to the client list, the command fails with a context error
		// and sends nothing.
		if (groupsAsObjects.length < 2)
		{
			throw new CommandContextException("No breakout rooms to close");
		}
		ArrayList groups = new ArrayList();
		ClientGroup cg = null;
		for (int i = 0; i < groupsAsObjects.length; i++)
		{
			cg = (ClientGroup)groupsAsObjects[i];
			// Groups whose name is empty or only whitespace are left in place.
			if (cg.getName().trim().length() == 0)
			{
				continue;
			}
			groups.add(cg);
		}
		
		Iterator itr = groups.iterator();
		while (itr.hasNext())
		{
			cg = (ClientGroup) itr.next();
			// Each room is looked up again by name, which yields the first group with that name,
			// and deleted in its own one-element request.
			bean.delete(new ClientGroup[]{bean.getRoom(cg.getName())});
		}
	}
}
