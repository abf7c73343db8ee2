package com.dormelio.groupware.web;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
 * This class implements the www protocol.
 */
public class WebProtocol
	extends JinxProtocolAdapter
{
	/**
	 * Name of the channel this protocol registers in its constructor, together with PRIORITY.
	 */
	public static final	String CHANNEL				= "www";               //$NON-NLS-1$
	public static final byte PRIORITY				= (byte)2;

	// command codes
	public static final byte PUSH_URL				= (byte)0x01;
	/**
	 * PUSH_URL and TOUR_MOVE each carry one UTF string; TOUR_CLOSE carries no data.
	 */
	public static final byte TOUR_MOVE				= (byte)0x02;
	public static final byte TOUR_CLOSE				= (byte)0x03;

	//=================================================================
	// Method: Constructor
	//=================================================================
	public WebProtocol()
	{
		super();
		defineChannel(CHANNEL, PRIORITY);
	}

	/**
	 * Given a protocol message id return a name.
	 * The name returned is or can be a non-localized string
	 * since it is only intended for debugging purposes.
	 *
	 * @param	msgID		a protocol message id.
	 * @return	a name associated with the msgID.
	 */
	public String commandToString(byte msgID)
	{
		String str;

		switch (msgID)
		{
			case PUSH_URL:	str="PushURL"; break; //$NON-NLS-1$
			case TOUR_MOVE: str="TourMove"; break; //$NON-NLS-1$
			case TOUR_CLOSE:str="TourClose"; break; //$NON-NLS-1$
			// Unknown codes give a bracketed text with the numeric code instead of throwing.
			default:str=("[ Invalid www protocol code - "+ //$NON-NLS-1$
						 msgID+" ]"); //$NON-NLS-1$
		}
		return str;
	}

	/**
	 * Given a protocol message id and message data input stream,
	 * return a descriptive string associated with the msgId.
	 * The string returned is or can be a non-localized string
	 * since it is only intended for debugging purposes.
	 *
	 * @param	msgID	 a protocol message id.
	 * @param	msg	 the message data corresponding to the msgId.
	 * @return	a string representation of the msgID and its data.
	 */
	public String messageToString(byte msgID, DataInputStream msg)
	{
		String s = commandToString(msgID);

		// Only these two commands carry a payload. A read failure is appended to the text rather
		// than propagated.
		if (msgID == PUSH_URL || msgID == TOUR_MOVE)
			try
			{ s += (" - "+msg.readUTF()); } //$NON-NLS-1$
			catch (Exception e)
			{ s += (" - Exception while reading message - "+e); } //$NON-NLS-1$
		return s;
	}

}
