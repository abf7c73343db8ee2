package com.dormelio.groupware.telephony;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * Class defining the protocol mapping for the Telephony channel.
 */
public class TelephonyProtocol extends JinxProtocolAdapter {
	/**
	 * Prefix for Client properties defined by Telephony Protocol.
	 */
	public final static String TELEPHONY_PROPERTY_PREFIX = "Telephony.";
	
	/**
	 * Property indicating that telephony is enabled for the local client.
	 */
	public final static String ENABLED_PROPERTY = TELEPHONY_PROPERTY_PREFIX + "enabled";
	
	/**
	 * Property indicating the current state of the connection to the Audio
	 * Bridge.
	 */
	public final static String CONNECT_STATE_PROPERTY = TELEPHONY_PROPERTY_PREFIX
			+ "connectionState";
	
	/**
	 * Property indicating the number of seconds that have accrued on the
	 * session to date.
	 */
	public final static String ACCRUED_TIME_PROPERTY = TELEPHONY_PROPERTY_PREFIX
			+ "accruedTime";
	
	/**
	 * Property indicating the number of seconds of telephony time that the
	 * session may consume before being disconnected.
	 */
	public final static String TIME_LIMIT_PROPERTY = TELEPHONY_PROPERTY_PREFIX
			+ "timeLimit";
	
	/**
	 * Property indicating the number of seconds of telephony time above the
	 * value specified in TIME_LIMIT_PROPERTY that users may confirm agreement
	 * to exceed the time limit, and thereafter preserve attendance in the
	 * teleconference. If no grace period is defined, users are automatically
	 * terminated when the time limit is exceeded.
	 */
	public final static String TIME_LIMIT_GRACE_PROPERTY = TELEPHONY_PROPERTY_PREFIX
			+ "timeLimitGrace";
	
	/**
	 * Property indicating the dialable telephone number where participants can
	 * call into the conference.
	 */
	public final static String PARTICIPANT_TELEPHONE_PROPERTY = TELEPHONY_PROPERTY_PREFIX
			+ "participantTelephone";
	
	/**
	 * Property indicating the pin to enter during a call to the
	 * PARTICIPANT_TELEPHONE_PROPERTY number.
	 */
	public final static String PARTICIPANT_PIN_PROPERTY = TELEPHONY_PROPERTY_PREFIX
			+ "participantPIN";
	
	/**
	 * Property indicating the dialable telephone number where moderators can
	 * call into the conference.
	 */
	public final static String MODERATOR_TELEPHONE_PROPERTY = TELEPHONY_PROPERTY_PREFIX
			+ "moderatorTelephone";
	
	/**
	 * Property indicating the pin to enter during a call to the
	 * MODERATOR_TELEPHONE_PROPERTY number.
	 */
	public final static String MODERATOR_PIN_PROPERTY = TELEPHONY_PROPERTY_PREFIX
			+ "moderatorPIN";
	
	/**
	 * Property indicating the dialable telephone number a user would call into
	 * in order to attend the conference. This is only valid for the local port,
	 * not the subscription port. Only valid to clients with configure authority
	 * on the session.
	 */
	public final static String SESSION_TELEPHONE_PROPERTY = TELEPHONY_PROPERTY_PREFIX
			+ "sessionTelephone";
	
	/**
	 * Property indicating the SIP address for the conference. This is only
	 * valid for the local port, not the subscription port. Only valid to
	 * clients with configure authority on the session.
	 */
	public final static String SESSION_SIP_PROPERTY = TELEPHONY_PROPERTY_PREFIX
			+ "sessionSIP";
	
	/**
	 * Property indicating the PIN that a user would dial when calling into the
	 * conference. This is only valid for the local port, not the subscription
	 * port. Only valid to clients with configure authority on the session.
	 */
	public final static String SESSION_PIN_PROPERTY = TELEPHONY_PROPERTY_PREFIX
			+ "sessionPIN";
	
	/**
	 * Property indicating whether the client listens on / speaks through the
	 * telephone or through VoIP. Non-moderators should only expect to hear
	 * other non-moderators speaking over the telephone network, and do not
	 * normally hear any moderators (who might all speak over the local VoIP
	 * interface). Valid values for this property are AUDIO_MODE_VOIP,
	 * AUDIO_MODE_TELEPHONE or AUDIO_MODE_BRIDGE.
	 */
	public final static String AUDIO_MODE_PROPERTY = TELEPHONY_PROPERTY_PREFIX
			+ "audioMode";
	
	/**
	 * Property indicating phone number validation to be applied in the
	 * telephony interface.
	 */
	public final static String TELPHONE_NUMBER_VALIDATION = TELEPHONY_PROPERTY_PREFIX
			+ "numberValidation";
	
	/**
	 * Value corresponding to a disconnected telephone audio bridge.
	 */
	public final static int CONNECT_STATE_DISCONNECTED = 1;
	
	/**
	 * Value corresponding to a connection to the telephone audio bridge being
	 * established.
	 */
	public final static int CONNECT_STATE_CONNECTING = 2;
	
	/**
	 * Value corresponding to a active connection to the telephone audio bridge.
	 */
	public final static int CONNECT_STATE_CONNECTED = 3;
	
	/**
	 * Value corresponding to the telephone audio bridge connection being
	 * terminated.
	 */
	public final static int CONNECT_STATE_DISCONNECTING = 4;
	
	/**
	 * Audio Mode value indicating voice will be send to, and heard from, the
	 * local sound card, generally via Voice over IP.
	 */
	public final static int AUDIO_MODE_VOIP = 1;
	
	/**
	 * Audio Mode value indicating voice will be send to, and heard from, the
	 * public telephone network.
	 */
	public final static int AUDIO_MODE_TELEPHONE = 2;
	
	/**
	 * Audio Mode value indicating voice will be heard from the public
	 * telephone conference bridge. This should never be set by the user; the
	 * jinx server is responsible for this when the telephone audio bridge is
	 * active
	 */
	public final static int AUDIO_MODE_BRIDGE = 3;
	
	/**
	 * Value for the TIME_LIMIT_PROPERTY indicating that no time limit is
	 * applied and normal connections will continue indefinitely.
	 */
	public final static int TIME_LIMIT_NONE = -1;
	
	/**
	 * Initial value for the TIME_LIMIT_GRACE_PROPERTY.
	 */
	public final static int TIMELIMIT_WARN_DEFAULT = 5;
	
	/**
	 * Value for TELPHONE_NUMBER_VALIDATION meaning no validation is applied to a phone number
	 * before dialling.
	 */
	public final static int NUMBER_VALIDATION_NONE = -1;
	/** validate for North American dialing */
	public final static int NUMBER_VALIDATION_NORTH_AMERICAN_DIALING = 1;
	
	/**
	 * Internal name of the messaging channel.
	 */
	public final static String NAME = "telephony";
	/**
	 * Name of the Verso channel.
	 */
	public final static String CHANNEL = "telephony";
	/**
	 * Priority of channel messages.
	 */
	public final static byte PRIORITY = 2;
	// Protocol commands...
	public final static byte CONNECT_CMD = 1;
	/**
	 * Each command is one more than the one before, so this block runs from 1 (Connect) to 14, or
	 * 0x0E (Announce). These bytes are the protocol command codes, so inserting or reordering an
	 * entry renumbers every later command. Each sum is a constant expression that fits in a byte,
	 * which is why no cast is needed.
	 */
	public final static byte CONNECT_ACK_CMD = CONNECT_CMD + 1;
	public final static byte DISCONNECT_CMD = CONNECT_ACK_CMD + 1;
	public final static byte DISCONNECT_ACK_CMD = DISCONNECT_CMD + 1;
	public final static byte REMOTE_DISCONNECT_CMD = DISCONNECT_ACK_CMD + 1;
	public final static byte RECONNECT_CMD = REMOTE_DISCONNECT_CMD + 1;
	public final static byte CANCEL_CONNECT_CMD = RECONNECT_CMD + 1;
	public final static byte CONNECTION_STATUS_CMD = CANCEL_CONNECT_CMD + 1;
	public final static byte CONNECTION_SUCCEEDED_CMD = CONNECTION_STATUS_CMD + 1;
	public final static byte CONNECTION_FAILED_CMD = CONNECTION_SUCCEEDED_CMD + 1;
	public final static byte ACCEPT_CONNECTION_CMD = CONNECTION_FAILED_CMD + 1;
	public final static byte REJECT_CONNECTION_CMD = ACCEPT_CONNECTION_CMD + 1;
	public final static byte CANCEL_QUERY_CMD = REJECT_CONNECTION_CMD + 1;
	public final static byte ANNOUNCE_CMD = CANCEL_QUERY_CMD + 1;
	
	/**
	 * Call control commands start a second block at 0x21: PlaceCall 0x21, CallAck 0x22,
	 * DisconnectCall 0x23, OutVolumeUp 0x24, OutVolumeDown 0x25. The first block can grow up to
	 * 0x20 before the two blocks overlap.
	 */
	public final static byte PLACE_CALL_CMD				= (byte)0x21;
	public final static byte CALL_ACK_CMD				= PLACE_CALL_CMD+1;
	public final static byte DISCONNECT_CALL_CMD		= CALL_ACK_CMD+1;
	public final static byte OUT_VOLUME_UP_CMD			= DISCONNECT_CALL_CMD+1;
	public final static byte OUT_VOLUME_DOWN_CMD		= OUT_VOLUME_UP_CMD+1;
	
	
	// Constants for Connection Status command
	public final static int CONNECT_STATUS_INITIALIZING = 1;
	/**
	 * These status values are separate from the CONNECT_STATE_* values and do not line up with
	 * them. For example, CONNECT_STATUS_CONNECTED is 4 while CONNECT_STATE_CONNECTED is 3.
	 */
	public final static int CONNECT_STATUS_CALLING = 2;
	public final static int CONNECT_STATUS_AUTHENTICATING = 3;
	public final static int CONNECT_STATUS_CONNECTED = 4;
	public final static int CONNECT_STATUS_FAILED = 5;
	
	
	// Constants for Call setup command
	public final static int CALL_TYPE_PSTN				=	1;
	/**
	 * Call type codes 1 to 6, used by the call setup command.
	 */
	public final static int CALL_TYPE_PSTN_AUTH			=	2;
	public final static int CALL_TYPE_PSTN_GATE			=	3;
	public final static int CALL_TYPE_PSTN_GATE_AUTH	=	4;
	public final static int CALL_TYPE_SIP				=	5;
	public final static int CALL_TYPE_SIP_AUTH			=	6;
	
	// Results of call setup
	public final static int CALL_ACK_OK					=	1;
	public final static int CALL_ACK_BAD_REQUEST		=	2;
	public final static	int CALL_ACK_TOO_MANY_CALLS		=	3;
	/**
	 * -1 lies outside the 1 to 3 range used by the specific results above.
	 */
	public final static int CALL_ACK_OTHER				=	-1;
	
	
	/**
	 * The responder within the client that responds to Verso messages.
	 */
	private TelephonyResponder responder = null;
	
	
	/**
	 * Returns a readable name for a command byte for debug output, and never returns null. The
	 * switch requires every command constant to be distinct, so a renumbering that made two of
	 * them equal would fail to compile rather than mislabel a command.
	 */
	public static String getCommandName(byte command) {
		String desc = null;
		
		switch (command) {
			case CONNECT_CMD:
				desc = "Connect";
				break;
			case CONNECT_ACK_CMD:
				desc = "ConnectAck";
				break;
			case DISCONNECT_CMD:
				desc = "Disconnect";
				break;
			case DISCONNECT_ACK_CMD:
				desc = "DisconnectAck";
				break;
			case REMOTE_DISCONNECT_CMD:
				desc = "RemoteDisconnect";
				break;
			case RECONNECT_CMD:
				desc = "Reconnect";
				break;
			case CANCEL_CONNECT_CMD:
				desc = "CancelConnect";
				break;
			case CONNECTION_STATUS_CMD:
				desc = "ConnectionStatus";
				break;
			case CONNECTION_SUCCEEDED_CMD:
				desc = "ConnectionSucceeded";
				break;
			case CONNECTION_FAILED_CMD:
				desc = "ConnectionFailed";
				break;
			case ACCEPT_CONNECTION_CMD:
				desc = "AcceptConnection";
				break;
			case REJECT_CONNECTION_CMD:
				desc = "RejectConnection";
				break;
			case CANCEL_QUERY_CMD:
				desc = "CancelQuery";
				break;
			case ANNOUNCE_CMD:
				desc = "Announce";
				break;
			case PLACE_CALL_CMD:
				desc = "PlaceCall";
				break;
			case CALL_ACK_CMD:
				desc = "CallAck";
				break;
			case DISCONNECT_CALL_CMD:
				desc = "DisconnectCall";
				break;
			case OUT_VOLUME_UP_CMD:
				desc = "OutVolumeUp";
				break;
			case OUT_VOLUME_DOWN_CMD:
				desc = "OutVolumeDown";
				break;
			default:
				// Masking with 0xFF prints the byte as unsigned, so (byte)0x90 shows as 0x90
				// rather than 0xffffff90.
				desc = "Unknown Command 0x" + Integer.toHexString(command & 0xFF);
				break;
		}
		
		return desc;
	}
	
	
	/**
	 * Client-side Telephony constructor.
	 */
	public TelephonyProtocol() {
		// The Enabled property identifies whether the local telephony component
		// is enabled.
		defineProperty(ENABLED_PROPERTY, (byte) 1, Boolean.FALSE.booleanValue());
		
		// The ConnectionState property identifies the current state of the
		// connection to the teleconference bridge. Initial value is disconnected.
		defineProperty(CONNECT_STATE_PROPERTY, (byte) 1,
				new Integer(CONNECT_STATE_DISCONNECTED).intValue());
		
		// The AccruedTime property stores the number of seconds of telephony
		// time that have accrued. Initial value is 0.
		defineProperty(ACCRUED_TIME_PROPERTY, (byte) 1, new Integer(0)
				.intValue());
		
		// The TimeLimit property stores the number of seconds of telephony time that
		// the session may consume before being disconnected.  Initial value is -1, indicating "no limit".
		defineProperty(TIME_LIMIT_PROPERTY, (byte) 1, new Integer(
				TIME_LIMIT_NONE).intValue());
		
		// The GraceTimeLimit property stores the number of seconds of telephony time that
		// the session may exceed beyond the time limit before the host is disconnected. Initial value
		// is 5.
		defineProperty(TIME_LIMIT_GRACE_PROPERTY, (byte) 1, new Integer(
				TIMELIMIT_WARN_DEFAULT).intValue());
		
		
		// The TelephoneNumber property stores a string indicating the
		// phone number that should be used when connecting to the
		// telephone conference bridge. Initial value is an empty string.
		defineProperty(PARTICIPANT_TELEPHONE_PROPERTY, (byte) 1, "");
		// The PIN and moderator number properties also start as empty strings.
		defineProperty(PARTICIPANT_PIN_PROPERTY, (byte) 1, "");
		
		defineProperty(MODERATOR_TELEPHONE_PROPERTY, (byte) 1, "");
		defineProperty(MODERATOR_PIN_PROPERTY, (byte) 1, "");
		
		// The host computes the session telephone-related info locally.  Only valid to clients
		// with configure authority on the session.
		defineProperty(SESSION_TELEPHONE_PROPERTY, (byte) 1, "");
		defineProperty(SESSION_SIP_PROPERTY, (byte) 1, "");
		defineProperty(SESSION_PIN_PROPERTY, (byte) 1, "");
		
		// The audio mode property indicates whether the client listens
		// and speaks through the telephone or through VoIP. Non-moderators
		// should only expect to hear other non-moderators speaking over
		// the telephone network, and do not normally hear any moderators
		// (who might all speak over the local VoIP interface). Initial value
		// is to speak and listen through VoIP.
		defineProperty(AUDIO_MODE_PROPERTY, (byte) 0,
				new Integer(AUDIO_MODE_VOIP).intValue());
		
		// The phone number validation property indicates what validation, if any,
		// is to be done on a phone number before attempting to dial that number. Initial
		// value is North American dialing validation.
		defineProperty(TELPHONE_NUMBER_VALIDATION, (byte) 1, new Integer(
				NUMBER_VALIDATION_NORTH_AMERICAN_DIALING).intValue());
		
		// Define the Telephony channel and its priority.
		defineChannel(CHANNEL, PRIORITY);
	}
	
	
	/**
	 * @see com.dormelio.jinx.ProtocolAdapter#commandToString(byte)
	 */
	public String commandToString(byte command) {
		// Unknown bytes also get the "Unknown Command 0x.." label here.
		return getCommandName(command);
	}
	
	
	/**
	 * @see com.dormelio.jinx.ProtocolAdapter#messageToString(byte,
	 *      java.io.DataInputStream)
	 */
	public String messageToString(byte command, DataInputStream data) {
		StringBuffer result = new StringBuffer();
		
		result.append(getCommandName(command));
		
		// Commands listed here print only their name. All others also report how many bytes remain
		// unread in data. That includes unknown bytes and ConnectAck, DisconnectAck,
		// RemoteDisconnect, ConnectionStatus, ConnectionFailed, Announce, PlaceCall and CallAck.
		switch (command) {
			case CONNECT_CMD:
			case DISCONNECT_CMD:
			case RECONNECT_CMD:
			case CANCEL_CONNECT_CMD:
			case CONNECTION_SUCCEEDED_CMD:
			case ACCEPT_CONNECTION_CMD:
			case REJECT_CONNECTION_CMD:
			case CANCEL_QUERY_CMD:
			case DISCONNECT_CALL_CMD:
			case OUT_VOLUME_UP_CMD:
			case OUT_VOLUME_DOWN_CMD:
				// No further description.
				break;
			default:
				// Include number of unserviced bytes in message.
				String nAvailableBytes;
				// available() only reports a count and reads nothing, so the stream position is
				// unchanged. Any failure, including a null stream, becomes "???", so describing a
				// message never throws from here.
				try {
					nAvailableBytes = Integer.toString(data.available());
				} catch (Throwable t) {
					nAvailableBytes = "???";
				}
				result.append(", " + nAvailableBytes + " bytes of data.");
				break;
		}
		
		return result.toString();
	}
	
	
	/**
	 * @see com.dormelio.jinx.ProtocolAdapter#getResponder()
	 */
	public ProtocolResponder getResponder() {
		// Created on the first request and reused afterwards. The responder builds its own
		// TelephonyProtocol, so it does not refer back to this instance.
		if (responder == null) {
			responder = new TelephonyResponder();
		}
		
		return responder;
	}
	
	
	/**
	 * Maps a CONNECT_STATE_* value to a name. Values outside 1 to 4 yield "Unknown state N" and
	 * never null.
	 */
	public static String getConnectedStateName(int state) {
		String desc = null;
		switch (state) {
			case CONNECT_STATE_DISCONNECTED:
				desc = "Disconnected";
				break;
			case CONNECT_STATE_CONNECTING:
				desc = "Connecting";
				break;
			case CONNECT_STATE_CONNECTED:
				desc = "Connected";
				break;
			case CONNECT_STATE_DISCONNECTING:
				desc = "Disconnecting";
				break;
			default:
				desc = "Unknown state " + state;
				break;
		}
		return desc;
	}
	
	
	/**
	 * Maps a CONNECT_STATUS_* value to a name. Values outside 1 to 5 yield "Unknown status N".
	 * Pass connect-state values to getConnectedStateName instead, since the two numberings differ.
	 */
	public static String getConnectionStatusName(int state) {
		String desc = null;
		switch (state) {
			case CONNECT_STATUS_INITIALIZING:
				desc = "Initializing";
				break;
			case CONNECT_STATUS_CALLING:
				desc = "Calling";
				break;
			case CONNECT_STATUS_AUTHENTICATING:
				desc = "Authenticating";
				break;
			case CONNECT_STATUS_CONNECTED:
				desc = "Connected";
				break;
			case CONNECT_STATUS_FAILED:
				desc = "Failed";
				break;
			default:
				desc = "Unknown status " + state;
				break;
		}
		
		return desc;
	}
}
