package com.dormelio.groupware.telephony;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Representation of data carried in Telephony messages on the main Jinx
 *  channel. Each message carries a single command byte, and various command-
 *  specific additional data. One instance of this class can be used as a 
 *  temporary holding variable to assemble and or decode most telephony message 
 *  types.
 */  

public class
    TelephonyMessage
{
    /**
     * Field defaults must match clear(). A field the current command does not carry keeps its
     * default, so its getter returns 0, false, null or -32767.
     */
    private byte            cmd = 0;
    private boolean         accept = false;
    private I18nMessage     reason = null;
    private short           originator = -32767;
    private int             type = 0;
    private String          call = null;
    private String          pin = null;
    private String          gateway = null;
    private String          user = null;
    private String          password = null;
    private int             status = 0;
    private short           senderAddr = -32767;

/** Creates a TelephonyMessage that decodes the given ChannelDataEvent, in 
 *  preparation for processing the message (loadEvent() method).
 */

    public
    TelephonyMessage(ChannelDataEvent ev) throws IOException
    {
        // Decoding happens at once, so a malformed event throws from the constructor and no
        // instance is returned.
        loadEvent(ev);
    }

/** Creates an empty TelephonyMessage, in preparation to being loaded with a
 *  ChannelDataEvent.
 */

    public
    TelephonyMessage()
    {
    }

/** Internal constructor used to build static parts of general "command only"
 *  telephony messages.
 */

    protected
    TelephonyMessage(byte cmd)
    {
        // Command-only messages carry no payload: write() emits nothing after the command and
        // loadEvent() reads nothing.
        this.cmd = cmd;
    }

/** One of the "command only" style constructor methods. */

    public static TelephonyMessage
    createConnectMsg() 
    {
        return new TelephonyMessage(TelephonyProtocol.CONNECT_CMD);
    }

/** One of the "command only" style constructor methods. */

    public static TelephonyMessage
    createDisconnectMsg() 
    {
        return new TelephonyMessage(TelephonyProtocol.DISCONNECT_CMD);
    }

/** One of the "command only" style constructor methods. */

    public static TelephonyMessage
    createReconnectMsg() 
    {
        return new TelephonyMessage(TelephonyProtocol.RECONNECT_CMD);
    }

/** One of the "command only" style constructor methods. */

    public static TelephonyMessage
    createCancelConnectMsg() 
    {
        return new TelephonyMessage(TelephonyProtocol.CANCEL_CONNECT_CMD);
    }

/** One of the "command only" style constructor methods. */

    public static TelephonyMessage
    createDisconnectCallMsg() 
    {
        return new TelephonyMessage(TelephonyProtocol.DISCONNECT_CALL_CMD);
    }

/** One of the "command only" style constructor methods. */

    public static TelephonyMessage
    createConnectionSucceededMsg() 
    {
        return new TelephonyMessage(TelephonyProtocol.CONNECTION_SUCCEEDED_CMD);
    }

/** One of the "command only" style constructor methods. */

    public static TelephonyMessage
    createAcceptConnectionMsg() 
    {
        return new TelephonyMessage(TelephonyProtocol.ACCEPT_CONNECTION_CMD);
    }

/** One of the "command only" style constructor methods. */

    public static TelephonyMessage
    createRejectConnectionMsg() 
    {
        return new TelephonyMessage(TelephonyProtocol.REJECT_CONNECTION_CMD);
    }

/** One of the "command only" style constructor methods. */

    public static TelephonyMessage
    createAnnounceMsg() 
    {
        return new TelephonyMessage(TelephonyProtocol.ANNOUNCE_CMD);
    }

/** One of the "command only" style constructor methods. */

    public static TelephonyMessage
    createCancelQueryMsg() 
    {
        return new TelephonyMessage(TelephonyProtocol.CANCEL_QUERY_CMD);
    }

/** One of the "command only" style constructor methods. */

    public static TelephonyMessage
    createOutVolumeUpMsg()
    {
        return new TelephonyMessage(TelephonyProtocol.OUT_VOLUME_UP_CMD);
    }

/** One of the "command only" style constructor methods. */

    public static TelephonyMessage
    createOutVolumeDownMsg()
    {
        return new TelephonyMessage(TelephonyProtocol.OUT_VOLUME_DOWN_CMD);
    }

/** Protected internal constructor.  This one sets up CONNECT_ACK and 
 *  DISCONNECT_ACK messages.
 */

    protected
    TelephonyMessage(byte cmd, boolean accept, I18nMessage reason)
    {
        // accept is always sent. reason goes on the wire only when accept is false and reason is
        // non-null.
        this.cmd = cmd;
        this.accept = accept;
        this.reason = reason;
    }

/** One of the "accept, maybe a reason" style constructor methods. */

    public static TelephonyMessage
    createConnectAckMsg(boolean accept, I18nMessage reason) 
    {
        return new TelephonyMessage(
            TelephonyProtocol.CONNECT_ACK_CMD,
            accept,
            reason);
    }

/** One of the "accept, maybe a reason" style constructor methods. */

    public static TelephonyMessage
    createDisconnectAckMsg(boolean accept, I18nMessage reason) 
    {
        return new TelephonyMessage(
            TelephonyProtocol.DISCONNECT_ACK_CMD,
            accept,
            reason);
    }

/** Protected internal constructor. This one sets up REMOTE_DISCONNECT messages. */

    protected
    TelephonyMessage(byte cmd, I18nMessage reason)
    {
        this.cmd = cmd;
        this.reason = reason;
    }

/** One of the "maybe a reason" style constructor methods. */

    public static TelephonyMessage
    createRemoteDisconnectMsg(I18nMessage reason) 
    {
        return new TelephonyMessage(
            TelephonyProtocol.REMOTE_DISCONNECT_CMD,
            reason);
    }

/** Protected internal constructor. This one sets up CONNECTION_FAILED messages. */

    protected
    TelephonyMessage(byte cmd, short originator, I18nMessage reason)
    {
        // originator is written before the optional reason, and loadEvent() reads them in the same
        // order.
        this.cmd = cmd;
        this.originator = originator;
        this.reason = reason;
    }

/** One of the "maybe a reason" style constructor methods. */

    public static TelephonyMessage
    createConnectionFailedMsg(short origin, I18nMessage reason) 
    {
        return new TelephonyMessage(
            TelephonyProtocol.CONNECTION_FAILED_CMD,
            origin,
            reason);
    }

/** Protected internal constructor. This one sets up CALL_ACK and
 *  CONNECTION_STATUS messages. */

    protected
    TelephonyMessage(byte cmd, int status, I18nMessage reason)
    {
        // status travels as a 16-bit short, so only values from -32768 to 32767 round-trip. For
        // example, -1 (CALL_ACK_OTHER) reads back as -1.
        this.cmd = cmd;
        this.status = status;
        this.reason = reason;
    }

/** One of the "call ack" style constructor methods. */

    public static TelephonyMessage
    createCallAckMsg(int status, I18nMessage reason)
    {
        return new TelephonyMessage(
            TelephonyProtocol.CALL_ACK_CMD,
            status,
            reason);
    }

/** One of the "call ack" style constructor methods. */

    public static TelephonyMessage
    createConnectionStatusMsg(int status, I18nMessage reason)
    {
        return new TelephonyMessage(
            TelephonyProtocol.CONNECTION_STATUS_CMD,
            status,
            reason);
    }

/** Protected internal constructor. This one sets up PLACE_CALL messages for the short
 *  versions (no authentication).
 */

    protected
    TelephonyMessage(byte cmd, int type, String call, String pin)
    {
        // call and pin are sent with writeUTF, which throws NullPointerException on null. Both
        // must therefore be non-null and encode to at most 65535 bytes.
        this.cmd = cmd;
        this.type = type;
        this.call = call;
        this.pin = pin;
    }

/** Protected internal constructor. This one sets up PLACE_CALL messages for the
 *  long versions (with authentication).
 */

    protected
    TelephonyMessage(byte cmd, int type, String call, String pin,
        String address, String userName, String password)
    {
        // The type decides which of gateway, user and password are sent. write() ignores the
        // fields that type does not use.
        this.cmd = cmd;
        this.type = type;
        this.call = call;
        this.pin = pin;
        this.gateway = address;
        this.user = userName;
        this.password = password;
    }

/** One of the PLACE_CALL style constructor methods. Used for CALL_TYPE_PSTN
 *  and CALL_TYPE_SIP style calls. 
 */

    public static TelephonyMessage
    createPlaceCallMsg(int type, String call, String pin)
    {
        // Use this only with CALL_TYPE_PSTN or CALL_TYPE_SIP. Any other type makes write() pass
        // null strings to writeUTF.
        return new TelephonyMessage(
            TelephonyProtocol.PLACE_CALL_CMD,
            type,
            call,
            pin);
    }

/** One of the PLACE_CALL style constructor methods. Used for CALL_TYPE_PSTN_AUTH,
 *  CALL_TYPE_PSTN_GATE, CALL_TYPE_PSTN_GATE_AUTH and CALL_TYPE_SIP_AUTH style calls.
 */

    public static TelephonyMessage
    createPlaceCallMsg(
        int type,
        String call,
        String pin,
        String address,
        String userName,
        String password)
    {
        return new TelephonyMessage(
            TelephonyProtocol.PLACE_CALL_CMD,
            type,
            call,
            pin,
            address,
            userName,
            password);
    }

/** Returns the telephony command code byte for this message. */

    public byte
    getCommand()
    {
        return cmd;
    }

/** Returns the accept field for CONNECT_ACK and DISCONNECT_ACK commands. */

    public boolean
    getAccept()
    {
        return accept;
    }

/** Returns the type field for PLACE_CALL commands. */

    public int
    getType()
    {
        return type;
    }

/** Returns the status field for CALL_ACK and CONNECTION_STATUS commands. */

    public int
    getStatus()
    {
        return status;
    }

/** Returns a reason field, for several different commands. */

    public I18nMessage
    getReason()
    {
        return reason;
    }

/** Returns the originator field, for CONNECTION_FAILED commands. */

    public short
    getOriginator()
    {
        return originator;
    }

/** Returns the call field, for PLACE_CALL commands. */

    public String
    getCall()
    {
        return call;
    }

/** Returns the PIN field, for PLACE_CALL commands. */

    public String
    getPIN()
    {
        return pin;
    }

/** Returns the gateway field, for PLACE_CALL commands. */

    public String
    getGateway()
    {
        return gateway;
    }

/** Returns the user field, for PLACE_CALL commands. */

    public String
    getUser()
    {
        return user;
    }

/** Returns the password field, for PLACE_CALL commands. */

    public String
    getPassword()
    {
        return password;
    }

/** Returns the originating client's address as set by loadEvent method. */

    public short
    getSender()
    {
        return senderAddr;
    }

/** Clears the instance to defaults, in preparation to loading new data.
 */

    public void
    clear()
    {
        // Every field must go back to the same value as its initializer. loadEvent() relies on
        // this so that data from an earlier message cannot show through.
        cmd = 0;
        accept = false;
        reason = null;
        originator = -32767;
        type = 0;
        call = null;
        pin = null;
        gateway = null;
        user = null;
        password = null;
        status = 0;
        senderAddr = -32767;
    }

/** Returns a string representation of the message contents, without
 *  spewing passwords.
 */

    public String
    toString()
    {
        // Passwords are masked; only their presence is shown.
        StringBuffer result = new StringBuffer(256);

        result.append("TelephonyMessage: ");
        result.append(TelephonyProtocol.getCommandName(cmd));

        // Commands without a case here, such as the volume commands, print only their name.
        switch (cmd) {
        case TelephonyProtocol.CONNECT_CMD:
            break;

        case TelephonyProtocol.CONNECT_ACK_CMD:
        case TelephonyProtocol.DISCONNECT_ACK_CMD:
            result.append(" accept=" + accept);

            if (reason != null) {
                result.append(" reason=" + reason);
            }

            break;

        case TelephonyProtocol.DISCONNECT_CMD:
            break;

        case TelephonyProtocol.RECONNECT_CMD:
            break;

        case TelephonyProtocol.CANCEL_CONNECT_CMD:
            break;

        // This case falls through on purpose. It prints the originator and then the optional
        // reason it shares with REMOTE_DISCONNECT.
        case TelephonyProtocol.CONNECTION_FAILED_CMD:
            result.append(" originator=" + originator);

        case TelephonyProtocol.REMOTE_DISCONNECT_CMD: 
            if (reason != null) {
                result.append(" reason=" + reason);
            }

            break;

        case TelephonyProtocol.CONNECTION_STATUS_CMD:
            result.append(" status=" + status);

            if (reason != null) {
                result.append(" reason=" + reason);
            }

            break;

        case TelephonyProtocol.CONNECTION_SUCCEEDED_CMD:
            break;

        case TelephonyProtocol.ACCEPT_CONNECTION_CMD:
            break;

        case TelephonyProtocol.REJECT_CONNECTION_CMD:
            break;

        case TelephonyProtocol.PLACE_CALL_CMD: 
            result.append(" type=" + type);
            result.append(" call=" + call);
            result.append(" pin=" + pin);

            switch (type) {
            case TelephonyProtocol.CALL_TYPE_PSTN:
            case TelephonyProtocol.CALL_TYPE_SIP:
                break;

            case TelephonyProtocol.CALL_TYPE_PSTN_AUTH:
            case TelephonyProtocol.CALL_TYPE_SIP_AUTH:
                result.append(" user=" + user);
                if (password != null) {
                    result.append(" password=*****");
                }
                break;

            case TelephonyProtocol.CALL_TYPE_PSTN_GATE:
                result.append(" gateway=" + gateway);
                break;

            case TelephonyProtocol.CALL_TYPE_PSTN_GATE_AUTH:
                result.append(" user=" + user);
                if (password != null) {
                    result.append(" password=*****");
                }
                result.append(" gateway=" + gateway);
                break;

            // Unknown call types throw here, as they do in write() and loadEvent().
            default:
                throw new RuntimeException("Invalid CALL type: " + type);
            }
            break;

        case TelephonyProtocol.CALL_ACK_CMD: 
            result.append(" status=" + status);

            if (reason != null) {
                result.append(" reason=" + reason);
            }

            break;

        case TelephonyProtocol.DISCONNECT_CALL_CMD:
            break;

        case TelephonyProtocol.CANCEL_QUERY_CMD:
            break;

        case TelephonyProtocol.ANNOUNCE_CMD:
            break;
        }

        return result.toString();
    }

/** Uses the message contents to generate a corresponding channel data event
 *  record.
 */

    public ChannelDataEvent
    createEventRec(Object src, short to) throws IOException
    {
        // The command byte is given to the event itself and read back by getCommand(). The stream
        // carries only the payload.
        ChannelDataEvent                ev = ChannelDataEvent.getInstance(src, to, cmd);
        DataOutputStream                s = ev.write();

        if (s == null) {
            throw new RuntimeException("Failed to obtain output stream from ChannelDataEvent.");
        }

        try {
            write(s);
            s.close();
            // s is cleared after a successful close so that the finally block does not close it a
            // second time.
            s = null;
        } catch (Throwable t) {
            // Any failure, including a RuntimeException from write(), is rethrown as a
            // RuntimeException with its cause attached. The finally block still closes the stream.
            Debug.exception(this, "createEventRec", t, true);
            throw new RuntimeException("I/O error on channel data event stream.", t);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (Throwable t) { }     // Otherwise ignore close errors.
            }
        }

        return ev;
    }

/** Loads data from the given channel data event buffer. */

    public void
    loadEvent(ChannelDataEvent ev) throws IOException
    {
        DataInputStream            s = null;
    
        try {
            // Clearing first means a reused instance keeps nothing from the previous message.
            clear();
            senderAddr = ev.getSourceAddress();
            cmd = ev.getCommand();
            s = ev.read();

            switch (cmd) {
            case TelephonyProtocol.CONNECT_CMD:
            case TelephonyProtocol.DISCONNECT_CMD:
            case TelephonyProtocol.RECONNECT_CMD:
            case TelephonyProtocol.CANCEL_CONNECT_CMD:
            case TelephonyProtocol.DISCONNECT_CALL_CMD:
            case TelephonyProtocol.CONNECTION_SUCCEEDED_CMD:
            case TelephonyProtocol.ACCEPT_CONNECTION_CMD:
            case TelephonyProtocol.REJECT_CONNECTION_CMD:
            case TelephonyProtocol.CANCEL_QUERY_CMD:
            case TelephonyProtocol.ANNOUNCE_CMD:
            case TelephonyProtocol.OUT_VOLUME_UP_CMD:
            case TelephonyProtocol.OUT_VOLUME_DOWN_CMD:
                break;

            case TelephonyProtocol.CONNECT_ACK_CMD:
            case TelephonyProtocol.DISCONNECT_ACK_CMD:
                // Field order and conditions mirror write(). Changing one side without the other
                // breaks decoding.
                accept = s.readBoolean();

                // A reason is optional on the wire. It is read only for a rejection and only if
                // bytes remain, matching write(), which omits a null reason.
                if (!accept && s.available() > 0) {
                    reason = I18nMessage.read(s);
                }

                break;

            case TelephonyProtocol.CONNECTION_FAILED_CMD:
                // This case falls through to read the optional reason that follows the originator.
                originator = s.readShort();

            case TelephonyProtocol.REMOTE_DISCONNECT_CMD:
                if (s.available() > 0) {
                    reason = I18nMessage.read(s);
                }

                break;

            case TelephonyProtocol.CONNECTION_STATUS_CMD:
                // readShort sign-extends, matching writeShort(status) in write().
                status = s.readShort();

                if (status == TelephonyProtocol.CONNECT_STATUS_FAILED && s.available() > 0) {
                    reason = I18nMessage.read(s);
                }

                break;

            case TelephonyProtocol.PLACE_CALL_CMD: 
                // type is 16 bits on the wire. For example, 6 (CALL_TYPE_SIP_AUTH) reads back as 6
                // and is followed by user, then password.
                type = s.readShort();
                call = s.readUTF();
                pin = s.readUTF();

                switch (type) {
                case TelephonyProtocol.CALL_TYPE_PSTN:
                case TelephonyProtocol.CALL_TYPE_SIP:
                    break;

                case TelephonyProtocol.CALL_TYPE_PSTN_AUTH:
                case TelephonyProtocol.CALL_TYPE_SIP_AUTH:
                    user = s.readUTF();
                    password = s.readUTF();
                    break;

                case TelephonyProtocol.CALL_TYPE_PSTN_GATE:
                    gateway = s.readUTF();
                    break;

                case TelephonyProtocol.CALL_TYPE_PSTN_GATE_AUTH:
                    // The order is user, password, gateway, exactly as write() emits them.
                    user = s.readUTF();
                    password = s.readUTF();
                    gateway = s.readUTF();
                    break;

                // An unknown type throws after call and pin have been read. The finally block
                // still closes the stream.
                default:
                    throw new RuntimeException("Invalid CALL type: " + type);
                }
                break;

            case TelephonyProtocol.CALL_ACK_CMD: 
                status = s.readShort();

                // Any status other than CALL_ACK_OK may carry a reason, including CALL_ACK_OTHER
                // (-1).
                if (status != TelephonyProtocol.CALL_ACK_OK && s.available() > 0) {
                    reason = I18nMessage.read(s);
                }

                break;

            default:
                throw new RuntimeException("Invalid Telephony command: " + cmd);
            }

            // Trailing bytes are only reported, never treated as an error, and only when
            // MESSAGE_DECODE is on.
            if (TelephonyFlags.MESSAGE_DECODE.show()) {
                if (s != null && s.available() > 0) {
                    Debug.message(this, "loadEvent", 
                        "Warning: message carries " + s.available() + 
                            " bytes extra data, ignored.\n         " + toString());
                }
            }
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (Throwable t) { }     // Otherwise ignore close errors.
            }
        }
    }

/** Writes the command/status fields of the message to the given data 
 *  output stream. */

    private void
    write(DataOutputStream s) throws IOException
    { 
        // The cases here must match those in loadEvent(). A command missing from both throws
        // "Invalid Telephony command".
        switch (cmd) {
        case TelephonyProtocol.CONNECT_CMD:
        case TelephonyProtocol.DISCONNECT_CMD:
        case TelephonyProtocol.RECONNECT_CMD:
        case TelephonyProtocol.CANCEL_CONNECT_CMD:
        case TelephonyProtocol.DISCONNECT_CALL_CMD:
        case TelephonyProtocol.CONNECTION_SUCCEEDED_CMD:
        case TelephonyProtocol.ACCEPT_CONNECTION_CMD:
        case TelephonyProtocol.REJECT_CONNECTION_CMD:
        case TelephonyProtocol.CANCEL_QUERY_CMD:
        case TelephonyProtocol.ANNOUNCE_CMD:
        case TelephonyProtocol.OUT_VOLUME_UP_CMD:
        case TelephonyProtocol.OUT_VOLUME_DOWN_CMD:
            break;

        case TelephonyProtocol.CONNECT_ACK_CMD:
        case TelephonyProtocol.DISCONNECT_ACK_CMD:
            s.writeBoolean(accept);

            if (!accept && reason != null) {
                reason.write(s);
            }

            break;

        // This case falls through so the optional reason follows the originator, as loadEvent()
        // expects.
        case TelephonyProtocol.CONNECTION_FAILED_CMD:
            s.writeShort(originator);

        case TelephonyProtocol.REMOTE_DISCONNECT_CMD: 
            if (reason != null) {
                reason.write(s);
            }

            break;

        case TelephonyProtocol.CONNECTION_STATUS_CMD:
            s.writeShort(status);

            // A reason is sent only with CONNECT_STATUS_FAILED, and loadEvent() reads one only for
            // that status.
            if (status == TelephonyProtocol.CONNECT_STATUS_FAILED && reason != null) {
                reason.write(s);
            }

            break;

        case TelephonyProtocol.PLACE_CALL_CMD:
            s.writeShort(type);
            s.writeUTF(call);
            s.writeUTF(pin);

            switch (type) {
            case TelephonyProtocol.CALL_TYPE_PSTN:
            case TelephonyProtocol.CALL_TYPE_SIP:
                break;

            case TelephonyProtocol.CALL_TYPE_PSTN_AUTH:
            case TelephonyProtocol.CALL_TYPE_SIP_AUTH:
                s.writeUTF(user);
                s.writeUTF(password);
                break;

            case TelephonyProtocol.CALL_TYPE_PSTN_GATE:
                s.writeUTF(gateway);
                break;

            case TelephonyProtocol.CALL_TYPE_PSTN_GATE_AUTH:
                s.writeUTF(user);
                s.writeUTF(password);
                s.writeUTF(gateway);
                break;

            default:
                throw new RuntimeException("Invalid CALL type: " + type);
            }

            break;

        case TelephonyProtocol.CALL_ACK_CMD:
            s.writeShort(status);

            // A reason may accompany any status except CALL_ACK_OK, matching the read side.
            if (status != TelephonyProtocol.CALL_ACK_OK && reason != null) {
                reason.write(s);
            }

            break;

        default:
            throw new RuntimeException("Invalid Telephony command: " + cmd);
        }
    }
};
