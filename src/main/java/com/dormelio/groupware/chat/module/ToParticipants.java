/*
 * Adds each participant in a fixed collection to a message, rejecting an empty list, a single
 * participant whose direct messaging channel is closed, and any participant outside the sender's
 * reach. Errors are reported through an ErrorHandler with I18n strings, and both are set after
 * construction through initErrorHandler and initI18n. address dereferences them whenever it
 * reports an error, so they must be set before address is called.
 */
package com.dormelio.groupware.chat.module;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.chat.Chat;
import com.dormelio.util.I18n;

import java.util.Collection;

/**
 * ToSelection implementation that enters a message to a list of participants.
 * Display errors if any recipient of messages is not reachable, i.e. the
 * recipient is in another room and neither the sender nor the recipient is a
 * chair.
 *
 */
public class ToParticipants implements ToSelection
{
	private Collection<CRParticipant> toList;
	private ErrorHandler errorHandler;
	private I18n i18n;


	public ToParticipants(final Collection<CRParticipant> toList)
	{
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
		if (toList.isEmpty())
		{
			errorHandler.reportError(
				i18n.getString(StringsProperties.CHATBEAN_NOSELECTION),
				i18n.getString(StringsProperties.CHATBEAN_CANTSENDTITLE));
			return false;
		}

		for (CRParticipant p : toList)
		{
			// The closed-channel check stops the send only when the participant is the sole
			// recipient; in a list of two, a participant with a closed channel is still added.
			if (isChannelClosed(p) && toList.size() == 1)
			{
				errorHandler.reportError(
					i18n.getString(StringsProperties.CHATBEAN_CANTSELECTTELECONFERENCE),
					i18n.getString(StringsProperties.CHATBEAN_CANTSENDTITLE));
				return false;
			}
			// One inaccessible participant fails the whole call, and any participants added before
			// it are already in msg; returning false tells the caller not to send.
			if (!isReciepientAccessible(p))
			{
				errorHandler.reportError(
					i18n.getString(StringsProperties.CHATBEAN_INACCESSIBLERECIPIENT),
					i18n.getString(StringsProperties.CHATBEAN_CANTSENDTITLE));
				return false;
			}
			msg.addTo(p);
		}
		return true;
	}


	private boolean isChannelClosed(CRParticipant p)
	{
		Object channelOpenForClient =
			p.getPropertyStore().getProperty("directMessagingChatActive");
		// The channel counts as open only for a non-null value other than Boolean.FALSE, so a
		// missing property is treated as closed, while TRUE or any other object counts as open.
		return channelOpenForClient == null || Boolean.FALSE
			.equals(channelOpenForClient);
	}

	private boolean isReciepientAccessible(CRParticipant p)
	{
		CRSession session = p.getSession();
		CRParticipant moi = session.getMe();
		// Access is granted if either party is a chair; otherwise the two participants' rooms must
		// compare equal with ==.
		return moi.isChair() || p.isChair() || p.getRoom() == moi.getRoom();
	}

	/**
	 * Returns the collection passed to the constructor itself, not a copy.
	 */
	Collection<CRParticipant> getToList()
	{
		return toList;
	}


}
