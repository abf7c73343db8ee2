package com.dormelio.groupware.whiteboard;

import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.responder.WhiteboardResponder;
import com.dormelio.jinx.Bytes;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Protocol definitions.  These provide services and define messages specific
 * to the module or package.
 *
 */
public class WhiteboardProtocol extends JinxProtocolAdapter
{
	/** Message command codes. */
	public final static byte  /* No Tool	*/								NOPTool = -1,
															/*  Registers a new shared class in the class pool			*/
															RegisterTemplate = 0x01,
															/* Notifies other clients that I have come online */
															ClientOnline = 0x02,
															/* Server sends ClientOnline */
															ServerOnline = 0x03,
															/* Notifies other clients that I have synch'ed the Whiteboard */
															ClientSynchComplete = 0x04,
															/* Sends a common object block */
															SendCommObject = 0x05,
															/* Reports if a received Sprite could not be drawn */
															ResponderIgnoredObject = 0x06,
															/* Sends a block of data for a common object */
															DataBlock = 0x07,
															/* Validates data for large common objects */
															ValidateData = 0x08,
															/* Sends a status indication */
															StatusIndication = 0x09;

	/** Name of command channel. */
	public final static String CommandChannel = "whiteboardCommand";

	/** Priority of all command channel messages. */
	public final static byte CommandPriority = 2;

	/** Name of data channel. */
	public static final String DataChannel = "whiteboardData";

	/** Priority of all data channel messages. */
	public static final byte DataPriority = 3;

	/** Property for control of drawing access. */
	public final static String AccessProperty = "whiteboardFloor";

	/** Property for active state of session. */
	public final static String ActiveProperty = "whiteboardActive";

	/** Property for a "yellow status" message. */
	public final static String StatusYellowProperty = "whiteboardYellowStatus";

	/** Property for a "red status" message. */
	public final static String StatusRedProperty = "whiteboardRedStatus";

	/** Property for the "have been active" indicator property. */
	public final static String ActiveIndicatorTimeProperty = "whiteboardActiveIndicatorTime";

	/** Property for proprietary content (module specified). */
	public final static String ProprietaryContentProperty = "whitebordProprietaryContent";
		//--------------------------
		// Commands to group Manager
		//--------------------------
		//
		// Requests the name of the default group
		public static final String WB_DEFAULT_GROUP_NAME = "defaultGroupName";
		// Reuqests the name of the default screen
		public static final String WB_DEFAULT_SCREEN_NAME = "defaultScreenName";

	/** Property for display of "other counter" graffiti. */
	public final static String PROPERTY_SHOW_COUNTER = "show.counter";

	/** Possible values for "show counter" property. */
	public static final byte SHOW_COUNTER_UNDEFINED = -1,
			SHOW_COUNTER_TO_NONE = 0, SHOW_COUNTER_TO_MODERATORS = 1,
			SHOW_COUNTER_TO_ALL = 2;

	/**
	 * Both values are negative, so they lie outside the 0x01 to 0x09 range of the command codes
	 * above.
	 */
	public static final byte LOAD_REMOTE = -0x5F,
					REMOTE_DATA = -0x5E;

	/** Responder for this module's messages. */
	private WhiteboardResponder responder = null;

	/** Local record of WhiteboardContext for this protocol. */
	private WhiteboardContext context = null;

	/**
	 * Create a default WhiteboardProtocol.
	 */
	public WhiteboardProtocol()
	{
		// The default leaves the context null and starts the drawing-access property as false.
		this(null, false);
	}

	/**
	 * Create a default whiteboard protocol that lists channels and
	 * properties.
	 *
	 */
	public WhiteboardProtocol(WhiteboardContext context, boolean dftAccess)
	{
		this.context = context;
		//--------------------------
		// Channels
		//--------------------------
		defineChannel(CommandChannel, CommandPriority);
		defineChannel(DataChannel, DataPriority);
		//--------------------------
		// Properties
		//--------------------------
		defineProperty(AccessProperty, (byte) 0,
						new Boolean(dftAccess));
		defineProperty(ProprietaryContentProperty, (byte) 1,
					Boolean.FALSE);

	    // Set show counter property.
	    defineProperty(PROPERTY_SHOW_COUNTER, (byte) 1,
	    		Bytes.get(SHOW_COUNTER_UNDEFINED));
	}
//***********************************************************************
//
//                      public method definitions
//
//***********************************************************************
	/**
	* Convert a message to a readable string.
	*
	* @param cmd A command byte
	* @param istr A DataInputStream with the message bytes
	*/
	public String messageToString(byte cmd, DataInputStream istr)
	{
		StringBuffer msg = new StringBuffer(1024);
		// Online, synch and validate commands return fixed text without reading the stream.
		// DataBlock gets a header and a hex dump only. Every other code is dumped in hex and then
		// decoded through the template registry.
		switch (cmd)
		{
			case ClientOnline:
				return "Client Online";
			case ServerOnline:
				return "Server Sees ClientOnline";
			case ClientSynchComplete:
				return "Client Synch Complete";
			case DataBlock:
				msg.append("\nDataBlock: \n");
				break;
			case ValidateData:
				return "ValidateData";
		}

		try {
			// The copy is sized from available(), so only bytes already available from istr are
			// dumped.
			byte[] strData = new byte[istr.available()];
			istr.read(strData);
			// The rest works on the copied bytes, so closing istr here does not affect the decode
			// below.
			istr.close();

			msg.append(String.valueOf(strData.length) + " bytes\n");
			msg.append(arrayToString(strData));
			if(cmd == DataBlock)
				return msg.toString();
			// A fresh stream over the copy starts again at the first byte, because the hex dump
			// has already read istr to the end.
			WBInputStream wbIstr =
		  		WBInputStream.inputStreamFactory(new ByteArrayInputStream(strData),
		   		context, null);
				if(wbIstr.available() > 0)
				{
					// The template is located from the stream itself, and the container then
					// renders what remains of that same stream.
					RegisteredTemplate temp = context.getTemplateRegistry().templateLocator(wbIstr);
					if(temp != null && temp instanceof AbstractCommContainer)
					{
						AbstractCommContainer cObj = (AbstractCommContainer) temp;
						msg.append(cObj.streamToString(wbIstr));
					}
					else
					{
						Debug.error(this, "messageToString", "Template is not a CommContainer: " + temp);
					}
				}
			wbIstr.close();
		} catch (Exception ex) {
			// A decode failure is logged, and the header and hex dump built so far are still
			// returned.
			Debug.exception(this, "messageToString", ex, true, "decoding message");
		}
		return msg.toString();
	}

	public String streamToString(DataInputStream istr)
	{
		String h = "0123456789ABCDEF";
		// The third char stays a space, so each byte prints as two hex digits and a space, e.g.
		// byte -1 as "FF ".
		char[] hex = new char[3];
		hex[0] = ' ';
		hex[1] = ' ';
		hex[2] = ' ';

		byte b;
		int i = 0;
		StringBuffer buf = null;
		try
		{
			int avail = istr.available();
			// This is only an initial capacity: three chars per byte, ten spare, and a rough
			// newline allowance. StringBuffer grows past it.
			buf = new StringBuffer(avail * 3 + 10 + (avail / 66));
			while (istr.available() > 0)
			{
				b = istr.readByte();
				// The shift binds tighter than the mask, and the mask drops the sign extension.
				// Byte 0xA5 (-91) shifts to -6, and -6 & 0x0F gives 'A'. For the low digit, -91 &
				// 0x0F gives '5'.
				hex[0] = h.charAt((short) b >> 4 & 0x0F);
				hex[1] = h.charAt((short) b & 0x0F);
				buf.append(hex);
				// i counts bytes on the current line, so a newline follows every 23rd byte (69
				// chars).
				if (++i > 22)
				{
					buf.append("\n");
					i = 0;
				}
			}
			buf.append("\n");
		}
		catch (IOException ioe)
		{
			Debug.exception(this, "streamToString", ioe, true);
		}
		// buf stays null only if available() throws. A failure mid-loop returns the partial dump.
		return (buf == null ? "Error in stream read" : buf.toString());
	}
	/**
	 * Same layout as streamToString, but read from an array. An empty array gives "\n".
	 */
	public static String arrayToString(byte[] buffer)
	{
		String h = "0123456789ABCDEF";
		char[] hex = new char[3];
		hex[0] = ' ';
		hex[1] = ' ';
		hex[2] = ' ';

		byte b;
		int i = 0;
		StringBuffer buf = null;
			int avail = buffer.length;
			buf = new StringBuffer(avail * 3 + 10 + (avail / 66));
			for(int bufIndex = 0; bufIndex < buffer.length; bufIndex++)
			{
				b = buffer[bufIndex];
				hex[0] = h.charAt((short) b >> 4 & 0x0F);
				hex[1] = h.charAt((short) b & 0x0F);
				buf.append(hex);
				if (++i > 22)
				{
					buf.append("\n");
					i = 0;
				}
			}
			buf.append("\n");
		return buf.toString();
	}



	/**
	* Get the message responder associated with this protocol.
	*
	* @return a ProtocolResponder object
	*/
	public ProtocolResponder getResponder()
	{
		if (responder == null)
		{
			// Created on the first call and reused afterwards.
			responder = new WhiteboardResponder(this);
		}
		return responder;
	}
}
