package com.dormelio.groupware.chat.module;

import com.dormelio.groupware.chat.Chat;

/**
 * ToSelection implementation that enters a public class message.
 *
 */
public class ToAll implements ToSelection
{

	@Override
	public boolean address(Chat msg)
	{
		// This never fails; the message itself does all the addressing.
		msg.addAll();
		return true;
	}
}
