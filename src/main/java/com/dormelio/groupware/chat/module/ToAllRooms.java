/*
 * Addresses a message to all rooms through addAllRooms and always succeeds.
 */
package com.dormelio.groupware.chat.module;

import com.dormelio.groupware.chat.Chat;

public class ToAllRooms implements ToSelection
{

	@Override
	public boolean address(Chat msg)
	{
		msg.addAllRooms();
		return true;
	}
}
