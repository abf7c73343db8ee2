package com.dormelio.groupware.breakout;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class defines the breakout module protocol
 */
public class BreakoutProtocol
	extends JinxProtocolAdapter
{
	/** Reserved channel for breakout messages */
	public static final String CHANNEL = "breakout";

	/** Priority of break-out messages. */
	public static final byte PRIORITY = (byte) 2;

	/** Request creating a break-out group */
	public static final byte CREATE_ROOM = (byte) 0x01;

	/** Request deleting a break-out group */
	public static final byte DELETE_ROOM = (byte) 0x02;

	/** Join the specified break-out group */
	public static final byte JOIN_ROOM = (byte) 0x03;

	/** Error response */
	public static final byte ERROR = (byte) 0xFF;


	/**
	 * Create the breakout protocol
	 */
	public BreakoutProtocol()
	{
		// Registers the breakout channel with its priority, so every breakout message travels on
		// this one channel.
		super();
		defineChannel(CHANNEL, PRIORITY);
	}


	/**
	 * Translate a break-out message command to a readable string
	 *
	 * @param   cmd the command
	 *
	 * @return  a string that represents the command byte.
	 */
	public String commandToString(byte cmd)
	{
		switch (cmd)
		{
			case CREATE_ROOM:
				return "CreateRoom";
			case JOIN_ROOM:
				return "JoinRoom";
			case DELETE_ROOM:
				return "DeleteRoom";
			case ERROR:
				return "Error";
			default:
				return "***** UNKNOWN BREAKOUT COMMAND CODE " + cmd + " *****";
		}
	}


	/**
	 * Translate the message into a readable string
	 *
	 * @param   cmd         the message command
	 * @param   inputStream the message data
	 *
	 * @return  the translated string
	 */
	public String messageToString(byte cmd,
		DataInputStream inputStream)
	{
		StringBuffer desc = new StringBuffer(commandToString(cmd));

		try
		{
			// Unknown commands keep only the name from commandToString and read nothing more from
			// the stream.
			switch (cmd)
			{
				// Payload is a UTF name, a transient flag, a signed short count, then that many
				// short addresses. For example, "A", true and addresses 3 and 7 read as
				// "CreateRoom - A (transient,3,7)".
				case CREATE_ROOM:
					desc.append(" - ");
					desc.append(inputStream.readUTF());
					desc.append(inputStream.readBoolean() ? " (transient" : " (permanent");
					short count = inputStream.readShort();
					for (int i = 0; i < count; i++)
					{
						desc.append(",");
						desc.append(inputStream.readShort());
					}
					desc.append(")");
					break;
				// Payload is a short group ID, a count, then that many addresses. For example,
				// group 5 with addresses 3 and 7 reads as "JoinRoom - 5: 3,7".
				case JOIN_ROOM:
					desc.append(" - ");
					desc.append(inputStream.readShort());
					String separator = ": ";
					count = inputStream.readShort();
					for (int i = 0; i < count; i++)
					{
						desc.append(separator);
						desc.append(inputStream.readShort());
						separator = ",";
					}
					break;
				case DELETE_ROOM:
					desc.append(" - ");
					desc.append(inputStream.readShort());
					break;
				case ERROR:
					desc.append(" - ");
					desc.append(inputStream.readUTF());
					break;
			}
		}
		catch (IOException ex)
		{
			// Text decoded before a short or broken payload is kept, and the exception follows it.
			desc.append(" - *** EXCEPTION '");
			desc.append(ex);
			desc.append("' ***");
		}

		return desc.toString();
	}
}
// End of BreakoutProtocol.java
