package com.dormelio.groupware.chat.module;

import com.dormelio.groupware.chat.Chat;

/**
 * Enters the desired recipient addressing into a chat message object according
 * to a particular addressing scheme.
 *
 */
public interface ToSelection
{
	/**
	 * Adds the selected recipient addressing to a chat message object.
	 * 
	 * @param msg the message to which addressing information is to be added
	 * @return true if the message addressing succeeded, false if an error
	 *				occurred and the message should not be sent.
	 */
	boolean address(Chat msg);
}
