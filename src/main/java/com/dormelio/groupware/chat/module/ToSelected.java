/*
 * Adds each selected ClientInfo to a message, using the same rules as participant addressing but
 * with client data. A lone recipient whose directMessagingChatActive property is missing or FALSE
 * is rejected, as is any recipient who fails the access test, and each rejection is reported
 * through the ErrorHandler. The ErrorHandler and I18n are injected through the init methods after
 * construction and must be set before address is called. The Chair and Client given at
 * construction provide the sender's side of the access test.
 */
package com.dormelio.groupware.chat.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.chat.Chat;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.I18n;

import java.util.List;

/**
 * ToSelection implementation that enters a message to a selected list of
 * clients.  Display errors if any recipient of messages is not reachable,
 * i.e. the recipient is in another group and neither the sender nor the
 * recipient is a chair.
 *
 */
public class ToSelected implements ToSelection
{
	private Client client;
	private List<ClientInfo> toList;
	private Chair chair;
	private ErrorHandler errorHandler;
	private I18n i18n;

	public ToSelected(List<ClientInfo> toList, Chair chair, Client client)
	{
		this.client = client;
		this.chair = chair;
		this.toList = toList;
	}

	public void initErrorHandler(ErrorHandler errorHandler)
	{
		this.errorHandler = errorHandler;
	}

	public void initI18n(I18n i18n)
	{
		this.i18n = i18n;
	}

	@Override
	public boolean address(Chat msg)
	{
		if (toList.size() == 0)
		{
			errorHandler.reportError(
				i18n.getString(StringsProperties.CHATBEAN_NOSELECTION),
				i18n.getString(StringsProperties.CHATBEAN_CANTSENDTITLE));
			return false;
		}

		for (ClientInfo ci : toList)
		{
			Object channelOpenForClient = ci
				.getProperty("directMessagingChatActive");
			// The channel check applies only when the list has exactly one entry; with several
			// entries, recipients whose channel is closed are still added.
			if (isChannelClosed(channelOpenForClient) && toList.size() == 1)
			{
				errorHandler.reportError(
					i18n.getString(StringsProperties.CHATBEAN_CANTSELECTTELECONFERENCE),
					i18n.getString(StringsProperties.CHATBEAN_CANTSENDTITLE));
				return false;
			}
			// A failure here returns false after earlier recipients have already been added to
			// msg, and the caller is expected not to send.
			if (!isReciepientAccessible(ci))
			{
				errorHandler.reportError(
					i18n.getString(StringsProperties.CHATBEAN_INACCESSIBLERECIPIENT),
					i18n.getString(StringsProperties.CHATBEAN_CANTSENDTITLE));
				return false;
			}
			msg.addTo(ci);
		}
		return true;
	}


	private boolean isChannelClosed(Object channelOpenForClient)
	{
		// A null or Boolean.FALSE value means closed; any other value, including TRUE, counts as
		// open.
		return channelOpenForClient == null || Boolean.FALSE
			.equals(channelOpenForClient);
	}

	private boolean isReciepientAccessible(ClientInfo ci)
	{
		// The recipient passes if chair.isMe() is true, if the chair contains the recipient's
		// address, or if the recipient's group ID equals the local client's. For example, group
		// IDs 3 and 3 pass, while 3 and 5 pass only when one of the chair checks holds.
		return chair.isMe() || chair.contains(ci.getAddress()) ||
			ci.getGroupID() == client.getGroupID();
	}
}
