package com.dormelio.groupware.telephony;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/** The class TelephonyProtocol defines constants related to the setup and
 *  operation of the telephony channel.
 *  <P>
 *  This class is a level of protocol conformance ('adapter') to the main
 *  Jinx protocol specification.
 */

public class
    TelephonyProtocol
    extends JinxProtocolAdapter
{
    /**
     * Every property name starts with "Telephony.", and the constructor defines each one with its
     * default.
     */
    public static final String TELEPHONY_PROPERTY_PREFIX = "Telephony.";
    public static final String ENABLED_PROPERTY = TELEPHONY_PROPERTY_PREFIX + "enabled";
    public static final String CONNECT_STATE_PROPERTY = TELEPHONY_PROPERTY_PREFIX + "connectionState";
    public static final String ACCRUED_TIME_PROPERTY = TELEPHONY_PROPERTY_PREFIX + "accruedTime";
    public static final String TIME_LIMIT_PROPERTY = TELEPHONY_PROPERTY_PREFIX + "timeLimit";
    public static final String TIME_LIMIT_GRACE_PROPERTY = TELEPHONY_PROPERTY_PREFIX + "timeLimitGrace"; 
    public static final String PARTICIPANT_TELEPHONE_PROPERTY = TELEPHONY_PROPERTY_PREFIX + "participantTelephone";
    public static final String PARTICIPANT_PIN_PROPERTY = TELEPHONY_PROPERTY_PREFIX + "participantPIN";
    public static final String MODERATOR_TELEPHONE_PROPERTY = TELEPHONY_PROPERTY_PREFIX + "moderatorTelephone";
    public static final String MODERATOR_PIN_PROPERTY = TELEPHONY_PROPERTY_PREFIX + "moderatorPIN";
    public static final String SESSION_TELEPHONE_PROPERTY = TELEPHONY_PROPERTY_PREFIX + "sessionTelephone";
    public static final String SESSION_SIP_PROPERTY = TELEPHONY_PROPERTY_PREFIX + "sessionSIP";
    public static final String SESSION_PIN_PROPERTY = TELEPHONY_PROPERTY_PREFIX + "sessionPIN";
    public static final String AUDIO_MODE_PROPERTY =  TELEPHONY_PROPERTY_PREFIX + "audioMode";
    public static final String TELPHONE_NUMBER_VALIDATION = TELEPHONY_PROPERTY_PREFIX + "numberValidation";

    /**
     * These values start at 1. getConnectedStateName() needs a case for any new state, or it
     * reports "Unknown state".
     */
    public static final int CONNECT_STATE_DISCONNECTED = 1;   // Session is disconnected
    public static final int CONNECT_STATE_CONNECTING = 2;     // Session is actively trying to connect
    public static final int CONNECT_STATE_CONNECTED = 3;      // Session is connected
    public static final int CONNECT_STATE_DISCONNECTING = 4;  // Session is actively disconnecting

    public static final int AUDIO_MODE_VOIP = 1;           // Audio connections use VoIP
    public static final int AUDIO_MODE_TELEPHONE = 2;      // Audio connections must use telephone
    public static final int AUDIO_MODE_BRIDGE = 3;         // Audio connections use the session bridge

    /**
     * A value of -1 in TIME_LIMIT_PROPERTY means no limit, and it is also that property's default.
     */
    public static final int TIME_LIMIT_NONE = -1;          // Time limit property value for "no limit"

    public static final int TIMELIMIT_WARN_DEFAULT = 5;    // Default time limit grace value

    public static final int NUMBER_VALIDATION_NONE = -1;
    public static final int NUMBER_VALIDATION_NORTH_AMERICAN_DIALING = 1;

    public static final String
        NAME = "telephony";
    public static final String
        CHANNEL = "telephony";
    public static final byte
        PRIORITY = 2;

    /**
     * These bytes are the wire codes. Each must be unique across both groups and must be handled
     * in getCommandName(), TelephonyMessage.write() and TelephonyMessage.loadEvent().
     */
    public static final byte
        CONNECT_CMD = 0x01,
        CONNECT_ACK_CMD = 0x02,
        DISCONNECT_CMD = 0x03,
        DISCONNECT_ACK_CMD = 0x04,
        REMOTE_DISCONNECT_CMD = 0x05,
        RECONNECT_CMD = 0x06,
        CANCEL_CONNECT_CMD = 0x07,
        CONNECTION_STATUS_CMD = 0x08,
        CONNECTION_SUCCEEDED_CMD = 0x09,
        CONNECTION_FAILED_CMD = 0x0A,
        ACCEPT_CONNECTION_CMD = 0x0B,
        REJECT_CONNECTION_CMD = 0x0C,
        CANCEL_QUERY_CMD = 0x0D,
        ANNOUNCE_CMD = 0x0E;

    /**
     * The call commands start at 0x21, separate from the connection commands at 0x01 to 0x0E.
     */
    public static final byte
        PLACE_CALL_CMD = 0x21,
        CALL_ACK_CMD = 0x22,
        DISCONNECT_CALL_CMD = 0x23,
        OUT_VOLUME_UP_CMD = 0x24,
        OUT_VOLUME_DOWN_CMD = 0x25;

    /**
     * The logical connection status for audio.
     */
    public static final int
        CONNECT_STATUS_INITIALIZING = 1,
        CONNECT_STATUS_CALLING = 2,
        CONNECT_STATUS_AUTHENTICATING = 3,
        CONNECT_STATUS_CONNECTED = 4,
        CONNECT_STATUS_FAILED = 5;

    /**
     * Call types are sent as a 16-bit short. Each value needs a case in TelephonyMessage write(),
     * loadEvent() and toString(), which throw for any other value.
     */
    public static final int
        CALL_TYPE_PSTN = 1,
        CALL_TYPE_PSTN_AUTH = 2,
        CALL_TYPE_PSTN_GATE = 3,
        CALL_TYPE_PSTN_GATE_AUTH = 4,
        CALL_TYPE_SIP = 5,
        CALL_TYPE_SIP_AUTH = 6;

    /**
     * CALL_ACK_OTHER is negative, but it still fits the 16-bit status field and readShort
     * sign-extends it back to -1.
     */
    public static final int
        CALL_ACK_OK = 1,
        CALL_ACK_BAD_REQUEST = 2,
        CALL_ACK_TOO_MANY_CALLS = 3,
        CALL_ACK_OTHER = -1;

    private TelephonyResponder
        responder = null;

/** Given a telephony command ID, returns a readable string name for
 * this command.
 */

    public static String
    getCommandName(byte cmd)
    {
        switch (cmd) {
        case CONNECT_CMD:
            return "Connect";

        case CONNECT_ACK_CMD:
            return "ConnectAck";

        case DISCONNECT_CMD:
            return "Disconnect";

        case DISCONNECT_ACK_CMD:
            return "DisconnectAck";

        case REMOTE_DISCONNECT_CMD:
            return "RemoteDisconnect";

        case RECONNECT_CMD:
            return "Reconnect";

        case CANCEL_CONNECT_CMD:
            return "CancelConnect";

        case CONNECTION_STATUS_CMD:
            return "ConnectionStatus";

        case CONNECTION_SUCCEEDED_CMD:
            return "ConnectionSucceeded";

        case CONNECTION_FAILED_CMD:
            return "ConnectionFailed";

        case ACCEPT_CONNECTION_CMD:
            return "AcceptConnection";

        case REJECT_CONNECTION_CMD:
            return "RejectConnection";

        case CANCEL_QUERY_CMD:
            return "CancelQuery";

        case ANNOUNCE_CMD:
            return "Announce";

        case PLACE_CALL_CMD:
            return "PlaceCall";

        case CALL_ACK_CMD:
            return "CallAck";

        case DISCONNECT_CALL_CMD:
            return "DisconnectCall";

        case OUT_VOLUME_UP_CMD:
            return "OutVolumeUp";

        case OUT_VOLUME_DOWN_CMD:
            return "OutVolumeDown";
        }

        // Masking with 0xff shows the unsigned byte, so (byte) 0x80 prints as 80 rather than
        // ffffff80.
        return "Unknown Command 0x" + Integer.toHexString(cmd & 0xff);
    }

/** Creates the protocol and initializes the core properties and channel
 *  data.
 */

    public
    TelephonyProtocol()
    {
        // The defaults are: disabled, disconnected, no accrued time, no time limit, a grace of 5,
        // empty numbers and PINs, VoIP audio and North American number validation.
        defineProperty(ENABLED_PROPERTY, (byte) 1, Boolean.FALSE);
        defineProperty(CONNECT_STATE_PROPERTY, (byte) 1, new Integer(CONNECT_STATE_DISCONNECTED));
        defineProperty(ACCRUED_TIME_PROPERTY, (byte) 1, new Integer(0));
        defineProperty(TIME_LIMIT_PROPERTY, (byte) 1, new Integer(TIME_LIMIT_NONE));
        defineProperty(TIME_LIMIT_GRACE_PROPERTY, (byte) 1, new Integer(TIMELIMIT_WARN_DEFAULT));
        defineProperty(PARTICIPANT_TELEPHONE_PROPERTY, (byte) 1, "");
        defineProperty(PARTICIPANT_PIN_PROPERTY, (byte) 1, "");
        defineProperty(MODERATOR_TELEPHONE_PROPERTY, (byte) 1, "");
        defineProperty(MODERATOR_PIN_PROPERTY, (byte) 1, "");
        defineProperty(SESSION_TELEPHONE_PROPERTY, (byte) 1, "");
        defineProperty(SESSION_SIP_PROPERTY, (byte) 1, "");
        defineProperty(SESSION_PIN_PROPERTY, (byte) 1, "");
        defineProperty(AUDIO_MODE_PROPERTY, (byte) 0, new Integer(AUDIO_MODE_VOIP));
        defineProperty(TELPHONE_NUMBER_VALIDATION, (byte) 1, new Integer(NUMBER_VALIDATION_NORTH_AMERICAN_DIALING));


            // The telephony channel.

        defineChannel(CHANNEL, PRIORITY);
    }

/** Maps the given telephony channel command code to a mnemonic name.
 */

    public String
    commandToString(byte cmd)
    {
        return getCommandName(cmd);
    }

/** Maps the given telephony channel command code, plus args, to a mnemonic 
 *  name.  Additional arguments to the command are in the strm given in the
 *  argument.  Note that the command remains first in this message, so the
 *  data will be obtained from strm as if it has just been read from;
 *  reading the data must remain position neutral (using mark() and reset()
 *  if necessary). 
 */

    public String
    messageToString(byte cmd, DataInputStream strm)
    {
        StringBuffer        result = new StringBuffer();

        result.append(getCommandName(cmd));

        // Only a byte count is reported, taken from available(), so the stream position never
        // moves, as the contract above requires.
        switch (cmd) {
        case CONNECT_CMD:
        case DISCONNECT_CMD:
        case RECONNECT_CMD:
        case CANCEL_CONNECT_CMD:
        case DISCONNECT_CALL_CMD:
        case CONNECTION_SUCCEEDED_CMD:
        case ACCEPT_CONNECTION_CMD:
        case REJECT_CONNECTION_CMD:
        case CANCEL_QUERY_CMD:
        case OUT_VOLUME_UP_CMD:
        case OUT_VOLUME_DOWN_CMD:
            break;

        // ANNOUNCE_CMD is not in the list above, so it lands here and reports a byte count.
        default:
            String      nAvailableBytes;
        
            try {
                nAvailableBytes = Integer.toString(strm.available());
            } catch (Throwable t) {
                // If available() fails, the result is still a readable line rather than an
                // exception.
                nAvailableBytes = "???";
            }

            result.append(", " + nAvailableBytes + " bytes of data.");
            break;
        }

        return result.toString();
    }
 
/** Returns a protocol responder for the telephony protocol. */

    public ProtocolResponder
    getResponder()
    {
        // The responder is created on the first call and reused afterwards.
        if (responder == null) {
            responder = new TelephonyResponder();
        }

        return responder;
    }

/** Returns a human-readable name for the given telephony "connected status"
 *  value.
 */

    public static String
    getConnectedStateName(int status) 
    {
        switch (status) {
        case CONNECT_STATE_DISCONNECTED:
            return "Disconnected";

        case CONNECT_STATE_CONNECTING:
            return "Connecting";

        case CONNECT_STATE_CONNECTED:
            return "Connected";

        case CONNECT_STATE_DISCONNECTING:
            return "Disconnecting";
        }

        // Unknown values are named with their number instead of throwing.
        return "Unknown state " + status;
    }

/** Returns a human-readable name for the given telephony "connection status"
 *  value.
 */

    public static String
    getConnectionStatusName(int status) 
    {
        switch (status) {
        case CONNECT_STATUS_INITIALIZING:
            return "Initializing";

        case CONNECT_STATUS_CALLING:
            return "Calling";

        case CONNECT_STATUS_AUTHENTICATING:
            return "Authenticating";

        case CONNECT_STATUS_CONNECTED:
            return "Connected";

        case CONNECT_STATUS_FAILED:
            return "Failed";
        }

        // Unknown values are named with their number instead of throwing.
        return "Unknown status " + status;
    }
};
