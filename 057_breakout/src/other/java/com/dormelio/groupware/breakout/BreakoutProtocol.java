package com.dormelio.groupware.breakout;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Defines the "breakout" channel and its command codes; messageToString reads each payload in the
 * same field order BreakoutBean writes it.
 */
public class BreakoutProtocol extends JinxProtocolAdapter {

	public static final String CHANNEL = "breakout";
	public static final byte   PRIORITY = 2;

	public static final byte CREATE_ROOM = 1;
	public static final byte DELETE_ROOM = 2;
	public static final byte JOIN_ROOM   = 3;

	public static final byte ERROR = -1;

	public BreakoutProtocol() {
		defineChannel(CHANNEL, PRIORITY);
	}

	/**
	 *  Returns a text descriptor for a command code.
	 *
	 *@param  cmd  The protocol command code.
	 *@return      A command name.
	 */
	public String commandToString(byte cmd) {
		switch (cmd) {
			case ERROR:
				return "Error";
			case CREATE_ROOM:
				return "CreateRoom";
			case DELETE_ROOM:
				return "DeleteRoom";
			case JOIN_ROOM:
				return "JoinRoom";
			default:
				return "***** UNKNOWN BREAKOUT COMMAND CODE " + cmd + " *****";
		}
	}

	/**
	 *  Returns a detailed description of a command's content.
	 *
	 *@param  cmd  The protocol command code.
	 *@param  in   The data input stream for the message.
	 *@return      A command description.
	 */
	public String messageToString(byte cmd, DataInputStream in) {
		StringBuffer desc = new StringBuffer(commandToString(cmd));
		try {
			switch (cmd) {
				case ERROR:
					desc.append(" - ");
					desc.append(in.readUTF());
					break;
				case CREATE_ROOM:
					desc.append(" - ");
					desc.append(in.readUTF());
					desc.append(in.readBoolean() ? " (transient" : " (permanent");
					// CREATE_ROOM layout: UTF name, boolean (true shown as transient), short
					// count, then count short addresses. A negative count prints no addresses.
					short count = in.readShort();
					for (int i = 0;i < count;i++) {
						desc.append(",");
						desc.append(in.readShort());
					}
					desc.append(")");
					break;
				case DELETE_ROOM:
					desc.append(" - ");
					desc.append(in.readShort());
					break;
				case JOIN_ROOM:
					desc.append(" - ");
					desc.append(in.readShort());
					// ": " goes before the first address and "," before the rest, so group 5 with
					// addresses 7 and 9 gives "JoinRoom - 5: 7,9".
					String separator = ": ";
					count = in.readShort();
					for (int i = 0;i < count;i++) {
						desc.append(separator);
						desc.append(in.readShort());
						separator = ",";
					}
					break;
			}
		} catch (IOException ex) {
			desc.append(" - *** EXCEPTION '");
			desc.append(ex);
			desc.append("' ***");
		}
		return desc.toString();
	}
}
