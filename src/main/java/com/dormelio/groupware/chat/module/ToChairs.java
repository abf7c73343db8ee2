/*
 * Addresses a message to each client held by the Chair collection, then adds a type 7 address.
 * When the collection is empty it reports an error and returns false, and adds nothing to the
 * message.
 */
package com.dormelio.groupware.chat.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.chat.Address;
import com.dormelio.groupware.chat.Chat;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.I18n;

import java.util.Iterator;

/**
 * ToSelection implementation that enters a message to chairs.
 *
 */
public class ToChairs implements ToSelection
{
	private Chair chair;
	private ErrorHandler errorHandler;
	private String toChairsLabel;
	private I18n i18n;


	public ToChairs(Chair chair, ErrorHandler errorHandler, String toChairsLabel,
		I18n i18n)
	{
		this.i18n = i18n;
		this.chair = chair;
		this.errorHandler = errorHandler;
		this.toChairsLabel = toChairsLabel;
	}


	@Override
	public boolean address(Chat msg)
	{
		if (chair.isEmpty())
		{
			// toChairsLabel is passed as the single argument of the no-moderator message text.
			errorHandler.reportError(
				i18n.getString(StringsProperties.CHATBEAN_NOMODERATOR,
					new Object[] { toChairsLabel }),
				i18n.getString(StringsProperties.CHATBEAN_CANTSENDTITLE));
			return false;
		}

		for (Iterator i = chair.iterator(); i.hasNext();)
		{
			// Each entry is cast to ClientInfo, and null entries are skipped, so a chair holding
			// two entries, one of them null, adds one recipient plus the type 7 address.
			ClientInfo ci = (ClientInfo) i.next();
			if (ci != null)
				msg.addTo(ci);
		}

		// Address type 7 marks the message as sent to the chairs
		msg.addAddress(new Address((byte) 7, ""));
		return true;
	}
}
