package com.dormelio.groupware.appshare;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * This object holds all global properties that are tied to the state of the
 * client and provides access to these via constant property definitions. It
 * also defines the set of <code>JinxMessage</code> objects and command bytes
 * that are read from and written to the channel servicing this protocol.
 */
public final class AppShareProtocol extends JinxProtocolAdapter
{
	//--Message values
	public final static int MULTI_CMD = 0x01;
	public final static int START_CMD = 0x02;
	public final static int START_ACK_CMD = 0x03;
	public final static int STOP_CMD = 0x04;
	public final static int FRONT_CMD = 0x05;
	public final static int FLUSH_CMD = 0x06;
	public final static int FLUSH_ACK_CMD = 0x07;
	public final static int AOI_MOVE_CMD = 0x08;
	public final static int AOI_REMOVE_CMD = 0x09;
	public final static int AOI_ADD_CMD = 0x0a;
	public final static int SCREEN_DATA_CMD = 0x0b;
	public final static int DATA_ACK_CMD = 0x0c;
	public final static int CURSOR_CMD = 0x0d;
	public final static int CONTROL_GRANT_CMD = 0x0e;
	public final static int CONTROL_RELEASE_CMD = 0x0f;
	public final static int CONTROL_REVOKE_CMD = 0x10;
	public final static int MOUSE_MOVE_CMD = 0x11;
	public final static int MOUSE_DOWN_CMD = 0x12;
	public final static int MOUSE_UP_CMD = 0x13;
	public final static int MOUSE_CLICK_CMD = 0x14;
	public final static int MOUSE_DRAG_CMD = 0x15;
	public final static int KEY_CMD = 0x16;
	public final static int SUBSCRIBE_CMD = 0x17;
	public final static int STATUS_CMD = 0x18;
	public final static int WINDOW_CHANGE_CMD = 0x19;
	public final static int CACHE_CHANGE_CMD = 0x1a;
	public final static int CHANGE_ACK_CMD = 0x1b;
	public final static int REMOTE_QUERY_CMD = 0x1c;
	public final static int REMOTE_START_CMD = 0x1d;
	public final static int REMOTE_REPLY_CMD = 0x1e;

	/**
	 * Indexed by command value minus one, so entries must stay in the order of the *_CMD values.
	 * MULTI_CMD (1) maps to index 0 and REMOTE_REPLY_CMD (0x1e, 30) to index 29. A new command
	 * needs a matching entry here.
	 */
	private static final String[] COMMANDS =
	{
		/*multi*/ "Multi-command",
		/*start*/ "Start",
		/*startack*/ "Start Acknowlege",
		/*stop*/ "Stop",
		/*front*/ "Front",
		/*flush*/ "Flush",
		/*flushack*/ "FlushAck",
		/*aoimove*/ "Move AOI",
		/*aoiremove*/ "Remove AOI",
		/*aoiadd*/ "Add AOI",
		/*screendata*/ "Screen Data",
		/*dataack*/ "Data Acknowlege",
		/*cursor*/ "Cursor",
		/*cntrlgrant*/ "Grant Control",
		/*cntrlrel*/ "Release Control",
		/*cntrlrevoke*/ "Revoke Control",
		/*mousemove*/ "Mouse Move",
		/*mousedown*/ "Mouse Button Down",
		/*mouseup*/ "Mouse Button Up",
		/*mouseclick*/ "Mouse Click",
		/*mousedrag*/ "Mouse Drag",
		/*keys*/ "Keyboard I/O",
		/*subscribe*/ "Subscribe",
		/*status*/ "Status",
		/*wndwchange*/ "Window Change",
		/*cachechange*/ "Cache Change",
		/*changeack*/ "Change Acknowlege",
		/*remotequery*/ "Remote Query",
		/*remotestart*/ "Remote Start",
		/*remotereply*/ "Remote Reply"
	};

	//--Remote start modes and flags
	public final static byte REMOTE_START_DESKTOP = 1;
	public final static byte REMOTE_START_REGION = 2;
	public final static byte REMOTE_START_APP = 3;
	public final static byte REMOTE_START_CONTROL = 4;
	public final static byte REMOTE_START_STOP = 5;

	/**
	 * Entries follow the order of the REMOTE_START_* mode values, from Desktop for 1 to Stop for
	 * 5.
	 */
	public static final String[] REMOTE_START_MODES =
	{
		"Desktop", "Region", "Application", "Control", "Stop"
	};

	/**
	 * Distinct bits (1 and 2), so both flags can be combined with OR.
	 */
	public final static short REMOTE_START_FIT_AREA_FLAG = 1;
	public final static short REMOTE_START_HIDE_MENU_FLAG = 2;

	//--Remote start reply values
	public final static byte REMOTE_REPLY_OK = 1;
	public final static byte REMOTE_REPLY_START_FAILED = 101;
	public final static byte REMOTE_REPLY_START_REFUSED = 102;
	public final static byte REMOTE_REPLY_CONTROL_FAILED = 103;
	public final static byte REMOTE_REPLY_CONTROL_REFUSED = 104;

	//--Subscription value types
	public final static int VAL_TYPE_BOOL = 1;
	public final static int VAL_TYPE_BYTE = 2;
	public final static int VAL_TYPE_SHORT = 3;
	public final static int VAL_TYPE_INT = 4;
	public final static int VAL_TYPE_LONG = 5;
	public final static int VAL_TYPE_FLOAT = 6;
	public final static int VAL_TYPE_DOUBLE = 7;
	public final static int VAL_TYPE_STRING = 8;

	public final static int VAL_TYPE_UNKNOWN = -1;

	//--Up-To-Date Status value
	public final static int UP_TO_DATE_STATUS = 1;
	public final static int TILES_BEHIND_STATUS = 2;

	/**
	 * Boxed forms of the status codes, for use where an object is needed.
	 */
	public final static Integer UP_TO_DATE_CODE = new Integer(UP_TO_DATE_STATUS);
	public final static Integer TILES_BEHIND_CODE = new Integer(TILES_BEHIND_STATUS);

	public final static String UP_TO_DATE_PROP = "AppSharing.upToDate";
	public final static String TILES_BEHIND_PROP = "AppSharing.tilesBehind";

	public final static String HOST_UP_TO_DATE_PROP = "AppSharing.hostUpToDate";

	public final static class UpToDateRequest extends AppShareMessage.Subscribe.Request
	{
		/**
		 * Subscribes to UP_TO_DATE_STATUS with two short arguments, levelOK first and then
		 * levelClose.
		 */
		public UpToDateRequest(short levelOK, short levelClose)
		{
			super(UP_TO_DATE_STATUS);
			addArg(new Short(levelOK));
			addArg(new Short(levelClose));
		}
	}

	//--Up to date status level values
	public final static byte UP_TO_DATE_OK = 1;
	public final static byte UP_TO_DATE_CLOSE = 2;
	public final static byte UP_TO_DATE_NOT = 3;

	public final static Byte UP_TO_DATE_OK_BYTE = new Byte(UP_TO_DATE_OK);
	public final static Byte UP_TO_DATE_CLOSE_BYTE = new Byte(UP_TO_DATE_CLOSE);
	public final static Byte UP_TO_DATE_NOT_BYTE = new Byte(UP_TO_DATE_NOT);

	//--Status message names and argument type
	private final static String[] STATUS_NAMES = { "Up-To-Date", "Tiles-Behind" };

	/**
	 * STATUS_NAMES, STATUS_TYPES, STATUS_PROPS and STATUS_ASSOCIATIVE are parallel arrays indexed
	 * by status code minus one. isValidStatus only checks STATUS_NAMES, so all four must keep the
	 * same length and order.
	 */
	private final static int[] STATUS_TYPES =
		{ VAL_TYPE_BYTE, VAL_TYPE_INT };

	private final static String[] STATUS_PROPS =
		{ UP_TO_DATE_PROP, TILES_BEHIND_PROP };

	private static final boolean[] STATUS_ASSOCIATIVE =
		{ true, true };

	//--Property names
	public final static String ACCESS_PROPERTY = "AppShare.access";
	public final static String HOST_PROPERTY = "AppShare.host";
	public final static String CONTROL_PROPERTY = "AppShare.control";
	public final static String ENABLED_PROPERTY = "AppShare.enabled";

	//--Channel names
	public final static String CHANNEL = "AppSharing";

	//--Data channel priority
	public final static byte PRIORITY = 3;

	//--Window sizing
	public final static int DFT_WINDOW_SIZE_MSEC = 750;
	/**
	 * Window sizes are in bytes. getWindowSize always returns a value from 2048 to 32768.
	 */
	public final static int MAX_WINDOW_SIZE = 32 * 1024;
	public final static int MIN_WINDOW_SIZE = 2048;

	/**
	 * Create an instance of <code>AppShareProtocol</code>.
	 */
	public AppShareProtocol()
	{
		// Access defaults to off.
		this(false, true);
	}

	/**
	 * Create an instance of <code>AppShareProtocol</code>.
	 *
	 * @param   defaultAccess     default value for access property.
	 */
	public AppShareProtocol(boolean defaultAccess, boolean supervised)
	{
		//--Protocol properties
		defineProperty(ACCESS_PROPERTY, false,
			defaultAccess ? Boolean.TRUE : Boolean.FALSE);
		// Host and control default to off and enabled defaults to on.
		defineProperty(HOST_PROPERTY, false, Boolean.FALSE);
		defineProperty(CONTROL_PROPERTY, false, Boolean.FALSE);
		defineProperty(ENABLED_PROPERTY, true, Boolean.TRUE);

		//--AppShare channel
		defineChannel(CHANNEL, PRIORITY);
	}

	/**
	 * Return the string representation of a protocol command.
	 *
	 * @param   cmd (command value.
	 * @return  String (command string.
	 */
	public String commandToString(byte cmd)
	{
		return getCommandString(cmd);
	}

	/**
	 * Return the string representation of a protocol command.
	 *
	 * @param   cmd (command value.
	 * @return  String (command string.
	 */
	public static String getCommandString(byte cmd)
	{
		// cmd is a signed byte, so values above 0x7f arrive negative and get the invalid text.
		// Only 1 to COMMANDS.length (30) are named.
		if ( (cmd >= 1) && (cmd <= COMMANDS.length))
		{
			return COMMANDS[cmd - 1];
		}
		else
		{
			return "Invalid AppShareProtocol command - " + cmd;
		}
	}

	/**
	 * Return the string representation of a protocol status code.
	 *
	 * @param   code (status code.
	 * @return  String (status code string.
	 */
	public static String getStatusString(int code)
	{
		if (isValidStatus(code))
			return STATUS_NAMES[code - 1];
		return "Unknown AppShare Status Code - " + code;
	}

	/**
	 * Get the arg data type of a protocol status code.
	 *
	 * @param   code (status code.
	 * @return  int constant for type or VAL_TYPE_UNKNOWN if no such code.
	 */
	public static int getStatusType(int code)
	{
		if (isValidStatus(code))
			return STATUS_TYPES[code - 1];
		return VAL_TYPE_UNKNOWN;
	}

	/**
	 * Determine whether the request status has multiple values (array, list).
	 *
	 * @param   code                status code to be tested
	 * @return  true if status code is plural, false otherwise
	 */
	public static boolean isPluralStatus(int code)
	{
		if (isValidStatus(code))
			return STATUS_ASSOCIATIVE[code - 1];
		return false;
	}

	/**
	 * See if the code is a valid status code.
	 *
	 * @param   code (status code.
	 * @return  boolean (true if valid.
	 */
	public static boolean isValidStatus(int code)
	{
		// Valid codes run from 1 to STATUS_NAMES.length, which is 1 and 2 at present.
		return (code >= 1) && (code <= STATUS_NAMES.length);
	}

	/**
	 * Return the name of the property that stores the state of a protocol status
	 * code.
	 *
	 * @param   code (status code.
	 * @return  String (status code property names.
	 */
	public static String getStatusProperty(int code)
	{
		if (isValidStatus(code))
			return STATUS_PROPS[code - 1];
		// Unknown codes give null rather than a name, so callers must check the result.
		return null;
	}

	/**
	 * Compute an appropriate window size given a connection speed in bits per
	 * second. The window size is the amount of data that can be sent in 0.75
	 * seconds, kept between MIN_WINDOW_SIZE and MAX_WINDOW_SIZE.
	 *
	 * @param  connectSpeed (connection speed in bits per second
	 * @return  int (window size in bytes for data channel.
	 */
	public static int getWindowSize(int connectSpeed)
	{
		// Dividing by 8000 turns bits per second times milliseconds into bytes. For example, 56000
		// bps gives 56000 * 750 / 8000 = 5250 bytes, and 1000000 bps gives 93750, which is clamped
		// to 32768.
		int result = (int) (((long) connectSpeed * DFT_WINDOW_SIZE_MSEC) / 8000);
		if (result > MAX_WINDOW_SIZE) result = MAX_WINDOW_SIZE;
		// Zero or negative speeds end up at MIN_WINDOW_SIZE. Since MIN is below MAX, the order of
		// the two clamps does not change the result.
		if (result < MIN_WINDOW_SIZE) result = MIN_WINDOW_SIZE;
		return result;
	}

	/**
	 * Return a string displaying the meaning of a protocol message.
	 *
	 * @param   cmd (command value.
	 * @param   strm{@link DataInputStream} containing the command arguments.
	 * @return  String (internal class name of a
	 *          {@link com.dormelio.jinx.JinxMessage}.
	 */
	public String messageToString(byte cmd, DataInputStream strm)
	{
		// Builds the message from the remaining bytes of strm, so the stream is consumed.
		return AppShareMessage.construct(cmd, strm, null).toString();
	}

	/**
	 * Get a protocol responder that will be attached to a connection in order
	 * to establish the protocol.
	 *
	 * @return  {@link AppShareResponder} to attach to the connection to
	 *          initialize the protocol during authentication.
	 */
	public ProtocolResponder getResponder()
	{
		// A new responder is created on each call.
		return new AppShareResponder();
	}
}
