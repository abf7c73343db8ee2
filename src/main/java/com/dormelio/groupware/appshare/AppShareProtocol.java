package com.dormelio.groupware.appshare;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * The AppShareProtocol class encapsulates the basic appshareing protocol
 * command and status codes, as well as some default values and simple methods
 * for converting values into and out of messages.
 */
public final class AppShareProtocol extends JinxProtocolAdapter
{
	//
	// Various command codes.
	//

	/** Multi-command message. */

	public static final int MULTI_CMD = 1;

	/** Start appshareing message. */

	public static final int START_CMD = 2;

	/** Start acknowledgement message. */

	public static final int START_ACK_CMD = 3;

	/** Stop appshareing message. */

	public static final int STOP_CMD = 4;

	/** Bring appshareed display to top. */

	public static final int FRONT_CMD = 5;

	/** Flush any existing appshared data. */

	public static final int FLUSH_CMD = 6;

	/** Flush acknowledgment. */

	public static final int FLUSH_ACK_CMD = 7;

	/** Move the display area of interest. */

	public static final int AOI_MOVE_CMD = 8;

	/** Remove a display area of interest. */

	public static final int AOI_REMOVE_CMD = 9;

	/** Add a display area of interest. */

	public static final int AOI_ADD_CMD = 10;

	/** Screen data follows. */

	public static final int SCREEN_DATA_CMD = 11;

	/** Screen data acknowledgement. */

	public static final int DATA_ACK_CMD = 12;

	/** Cursor data follows. */

	public static final int CURSOR_CMD = 13;

	/** Grant control message. */

	public static final int CONTROL_GRANT_CMD = 14;

	/** Release control message. */

	public static final int CONTROL_RELEASE_CMD = 15;

	/** Revoke control message. */

	public static final int CONTROL_REVOKE_CMD = 16;

	/** Mouse move message. */

	public static final int MOUSE_MOVE_CMD = 17;

	/** Mouse down message. */

	public static final int MOUSE_DOWN_CMD = 18;

	/** Mouse up message. */

	public static final int MOUSE_UP_CMD = 19;

	/** Mouse click message. */

	public static final int MOUSE_CLICK_CMD = 20;

	/** Mouse drag message. */

	public static final int MOUSE_DRAG_CMD = 21;

	/** Keyboard message. */

	public static final int KEY_CMD = 22;

	/** Modify the appshare subscription. */

	public static final int SUBSCRIBE_CMD = 23;

	/** General appshare status information. */

	public static final int STATUS_CMD = 24;

	/** Window size change. */
	public static final int WINDOW_CHANGE_CMD = 25;

	/** Cache size change. */
	public static final int CACHE_CHANGE_CMD = 26;

	/** Change acknowledgement. */
	public static final int CHANGE_ACK_CMD = 27;

	/** Query remote appshareing behaviour. */
	public static final int REMOTE_QUERY_CMD = 28;

	/** Start remote appshareing using an explicit type. */
	public static final int REMOTE_START_CMD = 29;

	/** Reply to a remote appsharing query. */
	public static final int REMOTE_REPLY_CMD = 30;

	/** Host authentiation. */
	public static final int REMOTE_AUTH = 31;

	/** Host mouse scroll wheel clicks */
	public static final int SCROLL_WHEEL_CMD = 32;

	/** Refresh command */
	public static final int REFRESH_CMD = 33;

	/** Resolution Change command */
	public static final int RESOLUTION_CHANGE_CMD = 34;

	/** String translations for the various command values. For debugging. */

	private static final String[] COMMANDS = {
		"Multi-command", "Start", "Start Acknowlege", "Stop", "Front", "Flush",
		"FlushAck", "Move AOI", "Remove AOI", "Add AOI", "Screen Data", "Data Acknowlege",
		"Cursor", "Grant Control", "Release Control", "Revoke Control", "Mouse Move",
		"Mouse Button Down", "Mouse Button Up", "Mouse Click", "Mouse Drag",
		"Keyboard I/O", "Subscribe", "Status", "Window Change", "Cache Change",
		"Change Acknowlege", "Remote Query", "Remote Start", "Remote Reply",
		"Remote Authorization", "Scroll Wheel", "Refresh", "Resolution Change"
	};

	//
	// Various range constants
	//

	/**
    * The default size (in msec) of the receive window. This is
    * the number of msec that ACK points are separated by.
    */

	public static final int DFT_WINDOW_SIZE_MSEC = 750;

	/** Minimum size of the receive window. */

	public static final int MIN_WINDOW_SIZE = 2048;

	/** Maximum size of the receive window. */

	public static final int MAX_WINDOW_SIZE = 32768; // 32K

	/** Maximum value for a SDT ack count. */

	public static final int MAX_ACK_LENGTH = 0xffff; // 16 bits

	//
   // Remote appshareing types. (From the REMOTE_START* messages).
	//

	/** Start sharing the entire desktop. */

	public static final int REMOTE_START_DESKTOP = 1;

	/** Start sharing a region of the desktop. */

	public static final int REMOTE_START_REGION = 2;

	/** Start sharing a single application by its main window title. */

	public static final int REMOTE_START_APP = 3;

	/** Start sharing and taking control of the desktop. */

	public static final int REMOTE_START_CONTROL = 4;

	/** Stop any existing sharing session. */

	public static final int REMOTE_START_STOP = 5;

	/** Mnemonic names for each of the remote start mode values. For debugging. */

	public static final String[] REMOTE_START_MODES = {
	  "Desktop", "Region", "Application", "Control", "Stop"
	};

	/** Scale the shared image as large as possible in the view area. */

	public static final int REMOTE_START_FIT_AREA_FLAG = 1;

	/** Hide the menu on the shared view. */

	public static final int REMOTE_START_HIDE_MENU_FLAG = 2;

	/** This sharing session is password-protected. */

	public static final int REMOTE_START_PASSWORD_FLAG = 0x8000;

	/** Mask for administrative-only REMOTE_START flags. */

	public static final int REMOTE_START_ADMIN_MASK = 0x8000;

	/** Mask for unrestricted REMOTE_START flags. */

	public static final int REMOTE_START_OPS_MASK = 0x0003;

	/** Mask for legitimate REMOTE_START flags. */

	public static final int REMOTE_START_VALID_MASK =
	  (REMOTE_START_OPS_MASK | REMOTE_START_ADMIN_MASK);

	/** The remote appshareing request was successful. */

	public static final int REMOTE_REPLY_OK = 1;

	/** The attempt to start appshareing (client-side) failed. */

	public static final int REMOTE_REPLY_START_FAILED = 101;

	/** The request to start remote appshareing was refused. */

	public static final int REMOTE_REPLY_START_REFUSED = 102;

	/** The attempt to give control into the shared appshare failed. */

	public static final int REMOTE_REPLY_CONTROL_FAILED = 103;

	/** The request to give control into the shared appshare was refused. */

	public static final int REMOTE_REPLY_CONTROL_REFUSED = 104;

	/** The remote appshareing attempt succeeded, but requires a password. */

	public static final int REMOTE_REPLY_PASSWORD_REQUIRED = 105;

	/** Data key in a REMOTE_REPLY_PASSWORD_REQUIRED message for password seed. */

	public static final int REMOTE_REPLY_DATA_PASSWORD_SEED_KEY = 1;

	/** Data key in a REMOTE_REPLY_PASSWORD_REQUIRED message for start mode/flags. */

	public static final int REMOTE_REPLY_DATA_START_MODE_KEY = 2;

	//
	// Low-level value codes.
	//

   /** Boolean. */

   public static final int VAL_TYPE_BOOL = 1;

   /** Byte (8-bits). */

   public static final int VAL_TYPE_BYTE = 2;

   /** Short (16-bits). */

   public static final int VAL_TYPE_SHORT = 3;

   /** Int (32-bits). */

   public static final int VAL_TYPE_INT = 4;

   /** Long (64-bits). */

   public static final int VAL_TYPE_LONG = 5;

	/** Float. */

   public static final int VAL_TYPE_FLOAT = 6;

	/** Double. */

   public static final int VAL_TYPE_DOUBLE = 7;

	/** String. */

   public static final int VAL_TYPE_STRING = 8;

   /** Unkown type. */

	public static final int VAL_TYPE_UNKNOWN = -1;

	//
	// AppShareProtocol status codes.
	//

   /** AppSharing is currently following the Presenter. */

   public static final int UP_TO_DATE_STATUS = 1;

   /** AppSharing is synchronized. */

   public static final Integer UP_TO_DATE_CODE = new Integer(UP_TO_DATE_STATUS);

	/** Appsharing is behind by the specified number of tiles. */

	public static final int TILES_BEHIND_STATUS = 2;

	/** Appsharing is behind. */

	public static final Integer TILES_BEHIND_CODE	= new Integer(TILES_BEHIND_STATUS);

	/*
	 * MIB property names used when dealing with status data.
	 */

	/**
	 * This property is used to communicate status code UP_TO_DATE_STATUS.
	 */

	public static final String UP_TO_DATE_PROP = "AppSharing.upToDate";

	/**
	 * This property is used to communicate status code TILES_BEHIND_STATUS.
	 */

	public static final String TILES_BEHIND_PROP = "AppSharing.tilesBehind";

	/**
	 * This property carries the up-to-date status of individual hosts.
	 */

	public static final String HOST_UP_TO_DATE_PROP = "AppSharing.hostUpToDate";

	//
	// UP_TO_DATE message subscription value and associated fields.
	//

	/**
	 * This class represents a valid Subscribe.Request user data state subscriber
	 * for the UP_TO_DATE status code.
	 */

	public static final class UpToDateRequest extends AppShareMessage.Subscribe.Request
	{
		/**
		 * Constructs a SubscribeRequest for the UP_TO_DATE command
		 */

		public UpToDateRequest(short levelOK, short levelClose)
		{
		  // The subscription is keyed by the UP_TO_DATE status code. The two thresholds follow as
		  // Short arguments, with levelOK first and levelClose second.
		  super(UP_TO_DATE_STATUS);
			addArg(new Short(levelOK));
			addArg(new Short(levelClose));
		}
	}

	/** Up-to-date status level when host is following presenter. */

	public static final Byte UP_TO_DATE_OK_BYTE = new Byte((byte)1);

	/** Up-to-date status level when host is almost following presenter. */

	public static final Byte UP_TO_DATE_CLOSE_BYTE = new Byte((byte)2);

	/** Up-to-date status level when host is not following presenter. */

	public static final Byte UP_TO_DATE_NOT_BYTE = new Byte((byte)3);

	//
	// UP_TO_DATE status levels as primitive values.
	//

	/** Host is following the presenter. */

	public static final byte UP_TO_DATE_OK = 1;

	/** Host is almost following the presenter. */

	public static final byte UP_TO_DATE_CLOSE = 2;

	/** Host is not following the presenter. */

	public static final byte UP_TO_DATE_NOT = 3;

	/*
	 * Status table values. These describe all of the status things that AppSharing
	 * modules care to share with a foreign party.
	 */

	/** Textual description of each status ID */

	private static final String[] STATUS_NAMES = {
	  "Up-To-Date", "Tiles-Behind"
	};

	/** Value type for the value associated with each status ID */

	private static final int[] STATUS_TYPES = {
		VAL_TYPE_BYTE, VAL_TYPE_INT
	};

	/** List of property names corresponding to the status IDs */

	private static final String[] STATUS_PROPS = {
		UP_TO_DATE_PROP, TILES_BEHIND_PROP
	};

	/** Whether or not status data is associative (for host data) */

	private static final boolean[] STATUS_ASSOCIATIVE = {
		true, true
	};

	/** MIB property controlling access to app sharing. */

	public static final String ACCESS_PROPERTY = "AppShare.access";

	/*
	 * General accessor to the MIB `host' flag, indicating that the
	 * person at on this endpoint is a host.
	  */

	public static final String HOST_PROPERTY = "AppShare.host";

	/**
	 * This property tells whether the person at this endpoint is in control
	 * token.
	 */

	public static final String CONTROL_PROPERTY = "AppShare.control";

	/** Mib property to monitor the general appsharing module enable property. */

	public static final String ENABLED_PROPERTY = "AppShare.enabled";

	//
	// Other AppShare constants.
	//

	/** The default channel name for the basic AppShare protocol. */

	public static final String CHANNEL = "AppSharing";

	/** AppShare network traffic priority. */
	
	public static final byte PRIORITY = 3;

	/** Module name constant for appshare elements. */

	public static final String MODULE_NAME = "ApplicationSharing";

	//
	// Construction
	//

	/**
	 * Construct an AppShareProtocol for a presenter client.
	 */

	public AppShareProtocol()
	{
		// This form turns app-sharing access off by default and passes true for supervised.
		this(false, true);
	}

	/**
	 * Construct an AppShareProtocol for a client with a specified appshareer
	 * capability.
	 */

	public AppShareProtocol(boolean defaultAccess, boolean supervised)
	{
		// declare our MIB properties

		defineProperty(ACCESS_PROPERTY, (byte) 0,
			 defaultAccess ? Boolean.TRUE : Boolean.FALSE);

		// Host and control both start false. Only the enabled property starts true and uses flag
		// byte 1 rather than 0.
		defineProperty(HOST_PROPERTY, (byte) 0, Boolean.FALSE);
		defineProperty(CONTROL_PROPERTY, (byte) 0, Boolean.FALSE);
		defineProperty(ENABLED_PROPERTY, (byte) 1, Boolean.TRUE);

      // The channel name defined here must match the one AppShareResponder.sendMessage sends on.
      // All app-sharing traffic then carries PRIORITY.
      defineChannel(CHANNEL, PRIORITY);
	}

	//
	// ProtocolAdapter overrides
	//

   /** Return a descriptive name for a command byte. */

   public String commandToString(byte cmd)
   {
		// Delegates to the static form so that names match whether or not an instance is at hand.
		return getCommandString(cmd);
   }

	/** Get a descriptive name for a command byte value. */

	public static String getCommandString(byte cmd)
	{
		// Commands are numbered contiguously from 1, and COMMANDS is indexed by cmd - 1. A new
		// command code therefore needs its name appended at the matching position. Zero, negative
		// bytes and codes past the end of the table fall through to the text below instead of
		// throwing.
		if ((cmd < 1) || (cmd > COMMANDS.length))
		{
			return "Invalid AppShareProtocol command - " + cmd;
		}

		// For example, cmd 34 (RESOLUTION_CHANGE_CMD) reads COMMANDS[33], which is "Resolution
		// Change".
		return COMMANDS[cmd - 1];
	}

	/** Get the name of the specified status code. */

	public static String getStatusString(int code)
	{
		if (isValidStatus(code))
		{
			// STATUS_NAMES, STATUS_TYPES, STATUS_PROPS and STATUS_ASSOCIATIVE are parallel arrays
			// indexed by code - 1. A new status needs an entry in all four, in the same position.
			return STATUS_NAMES[code - 1];
		}

		return "Unknown AppShare Status Code - " + code;
	}

	/**
	 * Returns the type of data the client expects to be associated with
	 * messages sent using the given status code.
	 *
	 * @return the type of the code, or VAL_TYPE_UNKNOWN if the given code
	 * is invalid (or not recognized).
	 */

	public static int getStatusType(int code)
	{
		if (isValidStatus(code))
		{
			// Code 1 maps to VAL_TYPE_BYTE and code 2 to VAL_TYPE_INT.
			return STATUS_TYPES[code - 1];
		}

		return VAL_TYPE_UNKNOWN;
	}

	/**
	 * Returns a flag indicating whether or not status messages sent using
	 * the given status code represent more than one status host.
	 *
	 * @return true if the given code can associate status with multiple
	 * hosts, false if it cannot o the code is invalid.
	 */

	public static boolean isPluralStatus(int code)
	{
		if (isValidStatus(code))
		{
			// Both known codes are currently associative, so this returns true for every valid
			// code.
			return STATUS_ASSOCIATIVE[code - 1];
		}

		return false;
	}

	/**
	 * Tests a given status code value, returning whether or not it represents
	 * a valid status.
	 */

	public static boolean isValidStatus(int code)
	{
		// Only STATUS_NAMES bounds the check. The other status arrays must be at least as long, or
		// the lookups that follow this test would go out of range.
		return ((code >= 1) && (code <= STATUS_NAMES.length));
	}

	/**
	 * Get the property ID that is associated with a specified status code.
	 * If the status code is unknown, null is returned.
	 */

	public static String getStatusProperty(int code)
	{
		if (isValidStatus(code))
		{
			return STATUS_PROPS[code - 1];
		}
		else
		{
			// Callers get null for any code outside 1..STATUS_NAMES.length and must check for it.
			return null;
		}
	}

	/**
	 * Generic message parser routine. Given a command identifier and the
	 * data for a message, this method will return a string representation
	 * the message. For debugging.
	 */

	public String messageToString(byte cmd, DataInputStream strm)
	{
		// No handler is passed because the parsed message is only turned into text here, never
		// dispatched.
		return AppShareMessage.construct(cmd, strm, null).toString();
	}

	/**
	 * @return the windows size (in bytes) based on the bandwidth and the
	 * preferred stymie period (as defined by DFT_WINDOW_SIZE_MSEC).
	 */

	public static int getWindowSize(int connectSpeed)
	{
		// long arithmetic keeps high connection speeds from overflowing
		int ws = (int) (((long) connectSpeed * DFT_WINDOW_SIZE_MSEC) / 8000);

		// The value is converted from bits over DFT_WINDOW_SIZE_MSEC milliseconds to bytes, so
		// connectSpeed is taken in bits per second. For example, 128000 * 750 / 8000 = 12000
		// bytes, which is left as is. A speed of 1000000 gives 93750, which is cut to 32768.
		if (ws > MAX_WINDOW_SIZE)
		{
			ws = MAX_WINDOW_SIZE;
		}

		// Zero or negative speeds, and slow links such as 9600 (900 bytes), are raised to
		// MIN_WINDOW_SIZE. The two clamps can run in either order because MIN is below MAX.
		if (ws < MIN_WINDOW_SIZE)
		{
			ws = MIN_WINDOW_SIZE;
		}

		return ws;
	}

   public ProtocolResponder getResponder()
   {
      // Each call returns a new responder with its own receive window and decoder state.
      return new AppShareResponder();
   }
}
