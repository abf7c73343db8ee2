package com.dormelio.groupware.chat.module;

import com.dormelio.groupware.chat.Chat;
import com.dormelio.jinx.ClientInfo;

/**
 * ToSelection implementation that enters a private chat message to a specific
 * client.
 *
 */
public class ToClient implements ToSelection
{
	private ClientInfo ci;


	public ToClient(final ClientInfo ci)
	{
		this.ci = ci;
	}


	@Override
	public boolean address(Chat msg)
	{
		// This always succeeds; ci is added as given, with no reachability or channel check.
		msg.addTo(ci);
		return true;
	}
}
