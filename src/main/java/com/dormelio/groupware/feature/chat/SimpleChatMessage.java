/*
 * Holds one chat message as read-only fields: sender, recipient names, text, send time, an
 * announcement flag, a moderators flag and a short session address. Both constructors fill every
 * field, there are no setters, and the getters hand back the references stored at construction.
 */
package com.dormelio.groupware.feature.chat;

import java.util.Date;
import java.util.List;

public class SimpleChatMessage {

	private String       sender;
	private List<String> recipients;
	private String       text;
	private Date         timestamp;
	private boolean      announcement;
	private boolean      moderatorsMessage;
	/**
	 * The sender's session address; -32767, the pending address that no participant has, where
	 * the message was built without one.
	 */
	private short        jinxAddress = -32767;

	/**
	 * Leaves the session address at its field default of -32767.
	 */
	public SimpleChatMessage(String sender, List<String> recipients,
			String text, Date timestamp, boolean announcement,
			boolean moderatorsMessage) {
		super();
		this.sender            = sender;
		this.recipients        = recipients;
		this.text              = text;
		this.timestamp         = timestamp;
		this.announcement      = announcement;
		this.moderatorsMessage = moderatorsMessage;
	}

	public SimpleChatMessage(String sender, short jinxAddress, List<String> recipients,
			String text, Date timestamp, boolean announcement,
			boolean moderatorsMessage) {
		// The delegated constructor runs first, so the address assigned next replaces the default.
		this(sender, recipients, text, timestamp, announcement, moderatorsMessage);
		this.jinxAddress = jinxAddress;
	}

	public String getSender() {
		return sender;
	}

	public short getJinxAddress() {
		return jinxAddress;
	}

	/**
	 * Returns the same list object passed to the constructor, so a change made through it shows in
	 * this message.
	 */
	public List<String> getRecipients() {
		return recipients;
	}

	public String getText() {
		return text;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public boolean isAnnouncement() {
		return announcement;
	}

	public boolean isModeratorsMessage() {
		return moderatorsMessage;
	}

	@Override
	public String toString() {
		// The session address is not part of this text.
		return "SimpleChatMessage [sender=" + sender + ", recipients="
				+ recipients + ", text=" + text + ", timestamp=" + timestamp
				+ ", announcement=" + announcement + ", moderatorsMessage="
				+ moderatorsMessage + "]";
	}
}
