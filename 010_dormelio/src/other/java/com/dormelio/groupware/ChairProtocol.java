package com.dormelio.groupware;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.DebugFlag;

import java.io.DataInputStream;

/**
 * The chairman protocol. Implements the "RemoveParticipant" command, the
 * chair properties, and the "chair" message channel.
 */
public class ChairProtocol extends JinxProtocolAdapter {
	public static final DebugFlag LOGGING = DebugFlag.get("chair");
	public static final byte REMOVE_PARTICIPANT = 1;
	public static final String PROPERTY = "chair";
	public static final String LOCKED_PROPERTY = "chair.locked";
	public static final String CHAIR_ROLE = "chair.role";
	public static final String CHAIR_OF_RECORD = "chair.ofRecord";
	public static final String CHANNEL = "chair";
	public static final byte PRIORITY = 2;
	public static final String PERMISSION_CTL_NAME = "chair";

	/**
	 * Indexed by command minus one, so command 1 is the first entry.
	 */
	private static final String[] CMDS = { "RemoveParticipant", };

	/**
	 * Registers the channel and the three boolean properties. Each starts as false.
	 */
	public ChairProtocol() {
		defineChannel(CHANNEL, PRIORITY);
		defineProperty(LOCKED_PROPERTY, (byte) 1, Boolean.FALSE);
		defineProperty(CHAIR_ROLE, (byte) 0, Boolean.FALSE);
		defineProperty(CHAIR_OF_RECORD, (byte) 0, Boolean.FALSE);
	}

	/**
	 * Any command outside the table, such as 0, a negative number or 2, makes the index throw and
	 * returns the invalid text instead.
	 */
	public String commandToString(byte cmd) {
		try {
			return CMDS[cmd - 1];
		} catch (Exception ex) {
			return "[ invalid chair protocol command - " + cmd + " ]";
		}
	}

	/**
	 * A RemoveParticipant message carries one short address, for example "RemoveParticipant(5)".
	 * If the stream ends early, the text says the address is missing.
	 */
	public String messageToString(byte cmd, DataInputStream in) {

		String desc = commandToString(cmd);

		if (cmd == REMOVE_PARTICIPANT) {
			try {
				desc += ("(" + in.readShort() + ")");
			} catch (Exception ex) {
				desc += "[missing address]";
			}
		}

		return desc;
	}

	/**
	 * Return a representation of the original chairman list.
	 * 
	 * @param connection a client connection (may be NULL for the preview
	 * modality)
	 * @return Chair the chair object representation of the connection
	 * @deprecated use {@link ChairProtocol#fetchChair(Connection)} instead
	 */
	@Deprecated
	public static Chair getChair(Connection connection) {
		return new Chair(connection, PROPERTY);
	}

	/**
	 * Return a representation of the original chairman list.
	 * 
	 * @param clients the ClientList object (may be NULL for the preview
	 * modality)
	 * @return Chair the chair object representation of the client list
	 * @deprecated use {@link ChairProtocol#fetchChair(ClientList)} instead
	 */
	@Deprecated
	public static Chair getChair(ClientList clients) {
		// A null client list gives a null connection, so this returns an empty preview-mode Chair.
		Connection connection = null;
		if (clients != null) {
			connection = clients.getConnection();
		}
		return new Chair(connection, PROPERTY);
	}

	/**
	 * Return a representation of the original chairman list.
	 * 
	 * @param clients the ClientList object (may be NULL for the preview
	 * modality)
	 * @return Chair the chair object representation of the client list
	 */
	public Chair fetchChair(ClientList clients) {
		return getChair(clients);
	}

	/**
	 * Return a representation of the original chairman list.
	 * 
	 * @param connection a client connection (may be NULL for the preview
	 * modality)
	 * @return Chair the chair object representation of the connection
	 */
	public Chair fetchChair(Connection connection) {
		return getChair(connection);
	}

	/**
	 * Return a representation of the passed in chairman list.
	 * 
	 * @param theConnection a client connection (may be NULL for the preview
	 * modality)
	 * @param obj the chairman list property value
	 * @return Chair the chair object representation of the client list
	 */
	public Chair makeChair(Connection theConnection, Object obj) {
		// Uses the given value rather than the stored property, and never prunes unknown
		// addresses.
		return new Chair(theConnection, obj);
	}

	/**
	 * Return a representation of the original chairman list.
	 * 
	 * @param connection a client connection (may be NULL for the preview
	 * modality)
	 * @return Chair the chair object representation of the connection
	 */
	public Chair makeChair(Connection connection) {
		return new Chair(connection, PROPERTY);
	}
}
