package com.dormelio.groupware.breakout;

import com.dormelio.groupware.LabelProps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This Jinx protocol implements support for creating, deleting, and moving
 * clients between group rooms.
 */
public class BreakoutProtocol extends JinxProtocolAdapter
{
	// cached class reference for the i18n lookup
	static Class breakoutProtocolClass;

	/**
	 * The class reference is cached in breakoutProtocolClass and resolved during class
	 * initialization. If the lookup fails, classForName throws NoClassDefFoundError, so the class
	 * cannot load.
	 */
	public static I18n i18n =
		new I18n((breakoutProtocolClass == null)
			? (breakoutProtocolClass = classForName("com.dormelio.groupware.breakout.BreakoutProtocol"))
			: breakoutProtocolClass
		);
	
	/** Enable debug logging. */
	public static final DebugFlag DEBUG = DebugFlag.get("breakout");

	// message channel name
	public static final String CHANNEL = "breakout"; //$NON-NLS-1$

	// priority of messages on this channel
	public static final byte PRIORITY = 2;

	public static final String LAST_PROP = "breakout.last"; //$NON-NLS-1$

	// *** JINX MESSAGE COMMAND TYPE CODES ONLY ***
	public static final byte CREATE_ROOM = 1;
	public static final byte DELETE_ROOM = 2;
	public static final byte JOIN_ROOM = 3;
	public static final byte RENAME_ROOM = 4;
	/**
	 * REJOIN carries no payload and REDISTRIBUTE carries one boolean, so neither carries a room
	 * id.
	 */
	public static final byte REJOIN = 16;
	public static final byte REDISTRIBUTE = 17;
	// *** JINX MESSAGE COMMAND TYPE CODES ONLY ***

	public static final byte ERROR = (byte) 0xFF;

	/**
	 * Construct the protocol.
	 */
	public BreakoutProtocol()
	{
		defineChannel(CHANNEL, PRIORITY);
	}

	/**
	 * Gets a string representation of a command byte.
	 *
	 * @param cmd the command byte
	 *
	 * @return name of the command
	 */
	public String commandToString(byte cmd)
	{
		switch (cmd)
		{
		case ERROR:
			return "Error"; //$NON-NLS-1$

		case CREATE_ROOM:
			return "CreateRoom"; //$NON-NLS-1$

		case DELETE_ROOM:
			return "DeleteRoom"; //$NON-NLS-1$

		case JOIN_ROOM:
			return "JoinRoom"; //$NON-NLS-1$

		case RENAME_ROOM:
			return "RenameRoom"; //$NON-NLS-1$

		case REJOIN:
			return "Rejoin"; //$NON-NLS-1$

		case REDISTRIBUTE:
			return "Redistribute"; //$NON-NLS-1$

		default:
			return "***** UNKNOWN BREAKOUT COMMAND CODE " + cmd + " *****"; //$NON-NLS-1$ //$NON-NLS-2$

		}
	}

	/**
	 * Gets a diagnostic dump of a subclass-defined message.
	 *
	 * @param cmd the subclass-defined message opcode byte
	 * @param input the subclass-defined message data stream positioned immediately after
	 * the opcode has been read
	 *
	 * @return the diagnostic dump string
	 */
	public String messageToString(byte cmd, DataInputStream input)
	{
		// Reads must follow the exact write order used by BreakoutBean. Commands with no payload,
		// such as REJOIN, get only their name.
		StringBuffer desc = new StringBuffer(commandToString(cmd));

		try
		{
			switch (cmd)
			{
			case ERROR:
				desc.append(" - "); //$NON-NLS-1$
				desc.append(getErrorMsg(input, null));
				break;

			case CREATE_ROOM:
				desc.append(" - "); //$NON-NLS-1$
				desc.append(input.readUTF());
				// The parenthesis opened here closes after the address list, giving e.g.
				// "CreateRoom - A (permanent,5,7)".
				desc.append(input.readBoolean() ? " (transient" : " (permanent"); //$NON-NLS-1$ //$NON-NLS-2$
				short count = input.readShort();

				for (int i = 0; i < count; i++)
				{
					desc.append(",");
					desc.append(input.readShort());
				}

				desc.append(")");
				break;

			case DELETE_ROOM:
				desc.append(" - "); //$NON-NLS-1$
				desc.append(input.readShort());
				break;

			case JOIN_ROOM:
				desc.append(" - "); //$NON-NLS-1$
				desc.append(input.readShort());

				// This gives "JoinRoom - 3: 5,7". With zero clients only the room id appears.
				String separator = ": "; //$NON-NLS-1$
				count = input.readShort();

				for (int i = 0; i < count; i++)
				{
					desc.append(separator);
					desc.append(input.readShort());
					separator = ","; //$NON-NLS-1$
				}

				break;

			case RENAME_ROOM:
				desc.append(" - "); //$NON-NLS-1$
				desc.append(input.readShort());
				desc.append(" -> '"); //$NON-NLS-1$
				desc.append(input.readUTF());
				desc.append("'"); //$NON-NLS-1$
				break;

			case REDISTRIBUTE:

				if (input.readBoolean())
				{
					desc.append(" - include moderators"); //$NON-NLS-1$
				}
				else
				{
					desc.append(" - except moderators"); //$NON-NLS-1$
				}

				break;

			default:
				break;
			}
		}
		catch (IOException ex)
		{
			// A short or truncated payload keeps the text decoded so far and appends the exception
			// instead of failing.
			desc.append(" - *** EXCEPTION '"); //$NON-NLS-1$
			desc.append(ex);
			desc.append("' ***"); //$NON-NLS-1$
		}

		return desc.toString();
	}

	/**
	 * Extracts a localized error message from a ERROR message data stream.
	 *
	 * @param istr input stream
	 * @param clients list of clients to use when formatting the message
	 *
	 * @return localized error message string
	 */
	public static String getErrorMsg(DataInputStream istr, ClientList clients)
	{
		// The label is fetched before reading so the fallback text can use it even when the read
		// fails.
		String label = LabelProps.get(clients, "Label.group"); //$NON-NLS-1$

		try
		{
			String msg = istr.readUTF();
			String arg = istr.readUTF();

			// The payload is two UTF strings: a message key, then an argument. The key is
			// formatted with the group label and that argument.
			return i18n.getString(msg, label, arg);
		}
		catch (IOException iox)
		{
			return "Unknown " + label + " error:" + iox; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Extracts a localized error message from a ERROR message event.
	 *
	 * @param cde message event
	 * @param clients list of clients to use when formatting the message
	 *
	 * @return localized error message string
	 */
	public static String getErrorMsg(ChannelDataEvent cde, ClientList clients)
	{
		try
		{
			DataInputStream istr = cde.read();
			String msg = getErrorMsg(istr, clients);
			istr.close();

			return msg;
		}
		catch (IOException iox)
		{
			// Callers must handle null when the event data cannot be read.
			return null;
		}
	}
	
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
