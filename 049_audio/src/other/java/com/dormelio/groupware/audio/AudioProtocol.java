package com.dormelio.groupware.audio;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * AudioProtocol defines the audio channel protocol, its properties
 * and responder.
 */
public class AudioProtocol extends JinxProtocolAdapter {
    /**
     * The definition of the audio channel.
     */
    public final static String CHANNEL = "audio";
    /**
     * The definition of priority for audio protocol messages.
     */
    public final static byte PRIORITY = 0;
    /**
     * The definition of message type that requests to be granted floor control.
     */
    public final static byte FLOOR_REQUEST = 1;
    /**
     * The definition of message type that releases granted floor control.
     */
    public final static byte FLOOR_RELEASE = 2;
    /**
     * The definition of message type that grants floor control in response to
     * request.
     */
    public final static byte FLOOR_GRANT = 3;
    /**
     * The definition of message type that revokes floor control.
     */
    public final static byte FLOOR_REVOKE = 4;
    /**
     * The definition of message type that changes in microphone or audio status.
     */
    public final static byte STATUS_CHANGED = 5;
    /**
     * The definition of message type that acknowledges a request for a status
     * update.
     */
    public final static byte STATUS_ACK = 6;
    /**
     * The definition of message type that requests status update.
     */
    public final static byte STATUS_REQ = 7;
    /**
     * The definition of message type that requests the audio mode be changed.
     */
    public final static byte CHANGE_AUDIO_MODE = 8;
    /**
     * The mesaage that requests a minimized bandwidth strategy.
     */
    public final static byte MINIMIZE_BANDWIDTH = 9;
    /**
     * The mesaage that requests a minimized lag time strategy.
     */
    public final static byte MINIMIZE_LAG_TIME = 10;
    /**
     * The mesaage that queries the audio state of the receiver.
     */
    public final static byte QUERY_STATE = 11;
    /**
     * Broadcast to acknowledge an incremental volume change by user on another
     * client.
     */
    public final static byte VOL_ACK = 0x10;
    /** Client request to increment the volume by an incremental amount. */
    public final static byte VOL_INC = 0x11;
    /** Client request to decrement the volume by an incremental amount. */
    public final static byte VOL_DEC = 0x12;

    /**
     * The base message type for audio data. Message types above this value
     * carry audio data.
     */
    public final static byte AUDIO_DATA = 0x40;

    /** The definition of room property for an audio active status. */
    public final static String ACTIVE_PROPERTY = "audioActive";
    /** The definition of room property for an audio floor status. */
    public final static String FLOOR_PROPERTY = "audioFloor";
    /** The definition of room property for audio talkers limit. */
    public final static String MAX_VOIP_TALKERS_PROPERTY = "audioMaxVOIPTalkers";
    /** The definition of room property for audio talkers limit. */
    public final static String MAX_VOIP_TALKERS_LIMIT_PROPERTY =
            "audioMaxVOIPTalkersLimit";
    /** The definition of room property for minimum milliseconds of audio per packet. */
    public final static String MIN_MILLIS_PER_PACKET_PROPERTY =
            "audioMinMillisPerPacket";
    /**
     * The definition of room property for whether to mute when talking.
     */
    public final static String MUTE_WHEN_TALKING_PROPERTY = "audioMuteWhenTalking";
    /**
     * The definition of room property for an audio red status.
     */
    public final static String STATUS_RED_PROPERTY = "audioRedStatus";
    /**
     * The definition of room property for an audio yellow status.
     */
    public final static String STATUS_YELLOW_PROPERTY = "audioYellowStatus";
    /**
     * The definition of room property for audio testers.
     */
    public final static String TESTER_TALK_PROPERTY = "audioTesters";

    /** This status indicates a client sees no audio backlog. */
    public static final byte NO_BACKLOG = 0;
    /** This status indicates a small audio backlog. */
    public static final byte SMALL_BACKLOG = 1;
    /** This status indicates a medium audio backlog. */
    public static final byte MEDIUM_BACKLOG = 2;
    /** This status indicates that the remote client is not responding. */
    public static final byte NOT_RESPONDING = 3;
    /** This status indicates a large audio backlog. */
    public static final byte LARGE_BACKLOG = 4;

    /**
     * The constant that identifies a switch of audio receiver or audio sender to
     * a VoIP mode.
     */
    public final static byte CHANGE_TO_VOIP = 1;
    /**
     * The constant that identifies a switch of audio receiver or audio sender to
     * a Telephone mode.
     */
    public final static byte CHANGE_TO_TELEPHONE = 2;

    /**
     * The responder that provides callback methods for this protocol.
     */
    private AudioResponder responder = null;

    /**
     * Construct a new audio protocol with a default floor access of
     * user privilege.
     */
    public AudioProtocol() {
        // Delegates with false, so FLOOR_PROPERTY defaults to Boolean.FALSE unless the other
        // constructor is used.
        this(false);
    }

    /**
     * The teacherFloorPriv argument becomes the default value of FLOOR_PROPERTY and has no other
     * effect.
     */
    public AudioProtocol(boolean teacherFloorPriv) {
        super();
        //define an audio channel and a floor property constants for the channel.
        defineChannel(CHANNEL, PRIORITY);
        defineProperty(FLOOR_PROPERTY, PRIORITY,
                (teacherFloorPriv ? Boolean.TRUE : Boolean.FALSE));
        defineProperty(ACTIVE_PROPERTY, PRIORITY, Boolean.FALSE);
        // This and the other properties defined with (byte) 1 use priority 1, not PRIORITY (0).
        // The default of 1 talker and the limit default of 6 both sit under MAX_VOIP_TALKERS_LIMIT
        // (32).
        defineProperty(MAX_VOIP_TALKERS_PROPERTY,
                (byte) 1,
                new Integer(AudioConstants.DEFAULT_MAX_VOIP_TALKERS));
        defineProperty(MAX_VOIP_TALKERS_LIMIT_PROPERTY,
                (byte) 1,
                new Integer(AudioConstants.DEFAULT_MAX_VOIP_TALKERS_LIMIT));
        // The default is one ECELP frame, 20 ms, which matches the default of
        // AudioTuning.minMillisPerPacket.
        defineProperty(MIN_MILLIS_PER_PACKET_PROPERTY,
                (byte) 1,
                new Integer(AudioConstants.ECELP_FRAME_MILLIS));
        defineProperty(MUTE_WHEN_TALKING_PROPERTY, PRIORITY, Boolean.FALSE);
        defineProperty(TESTER_TALK_PROPERTY, (byte) 1,
                Boolean.FALSE);
    }

    /**
     * Return a descriptive name for this command.
     *
     * @param cmd the protocol command.
     * @return the name of this command.
     */
    public static String commandName(byte cmd) {
        String name = null;

        switch (cmd) {
            case FLOOR_REQUEST:
                name = "Floor Request";
                break;
            case FLOOR_RELEASE:
                name = "Floor Release";
                break;
            case FLOOR_GRANT:
                name = "Floor Grant";
                break;
            case FLOOR_REVOKE:
                name = "Floor Revoke";
                break;
            case STATUS_CHANGED:
                name = "Audio Status Changed";
                break;
            case STATUS_ACK:
                name = "Audio Status Acknowledgement";
                break;
            case STATUS_REQ:
                name = "Audio Status Request";
                break;
            case CHANGE_AUDIO_MODE:
                name = "Change Audio Mode";
                break;
            case VOL_ACK:
                name = "Volumn Ack";
                break;
            case VOL_INC:
                name = "Volume Increment";
                break;
            case VOL_DEC:
                name = "Volume Decrement";
                break;
            default:
                // cmd is a signed byte, so only 0x41 to 0x7F count as audio data here. Values 0x80
                // and above are negative and fall through to the unknown case, and 0x40 itself is
                // also reported as unknown.
                if (cmd > AUDIO_DATA) {
                    // The id is the offset above AUDIO_DATA, for example 0x43 gives 3. The range
                    // is 1 to 63.
                    byte id = (byte)(cmd - AUDIO_DATA);
                    name = "Sampled Audio Data (" + id + ")";
                } else {
                    name = "[ Unknown audio command - " + cmd + " ]";
                }
        }

        return (name);
    }

    /**
     * Return the name of the command.
     *
     * @param cmd the command.
     * @return human-readable string version of the command.
     */
    public String commandToString(byte cmd) {
        return (commandName(cmd));
    }

    /**
     * Returns the string name of the audio status for debug purposes.
     *
     * @param status the audio status to represent in a string.
     * @return the string name of the audio status for debug purposes.
     */
    public static String decodeStatus(int status) {
        // The status arrives as an int (a byte read from the stream in messageToString). A
        // negative or out-of-range value is shown as "Invalid#" followed by the number, and no
        // exception is thrown.
        switch (status) {
            case NO_BACKLOG:
                return "NO_BACKLOG";
            case SMALL_BACKLOG:
                return "SMALL_BACKLOG";
            case MEDIUM_BACKLOG:
                return "MEDIUM_BACKLOG";
            case NOT_RESPONDING:
                return "NOT_RESPONDING";
            case LARGE_BACKLOG:
                return "LARGE_BACKLOG";
            default:
                return "Invalid#" + status;
        }
    }

    public static String decodeAudioMode(byte mode) {
        switch (mode) {
            case AudioProtocol.CHANGE_TO_VOIP:
                return "VoIP";
            case AudioProtocol.CHANGE_TO_TELEPHONE:
                return "Telephone";
            default:
                // Masking with 0xff keeps a negative byte to two hex digits, for example -1 prints
                // "ff" rather than "ffffffff".
                return "Unknown mode 0x" + Integer.toHexString(mode & 0xff);
        }
    }

    /**
     * Return a responder that handles callbacks for this protocol.
     *
     * @return a responder that handles callbacks for this protocol.
     */
    public ProtocolResponder getResponder() {
        // The responder is created on the first call, and every later call returns that same
        // instance.
        if (responder == null) {
            responder = new AudioResponder();
        }

        return (responder);
    }

    /**
     * Return a human-readable representation of a message in the protocol.
     *
     * @param cmd the command code.
     * @param dis stream whose next read is at the beginning of the command's
     *            specific data.
     * @return a human-readable representation of a message in the protocol.
     */
    public String messageToString(byte cmd, DataInputStream dis) {
        // Every read below consumes bytes from dis, so the stream must start exactly at the
        // command's own data. A failure while reading is reported in the returned text rather than
        // thrown.
        String msg = commandToString(cmd);

        try {
            switch (cmd) {
                case FLOOR_REQUEST:
                case FLOOR_RELEASE:
                case VOL_ACK:
                case VOL_INC:
                case VOL_DEC:

                    // No additional information
                    break;

                case FLOOR_GRANT:
                case FLOOR_REVOKE: {
                    // Grant and revoke messages carry a single two-byte short after the command
                    // byte.
                    short who = dis.readShort();

                    msg += (" - " + who);
                }
                break;

                case STATUS_CHANGED: {
                    // The layout is a short count followed by count entries of a short id and a
                    // one-byte status, three bytes each. For example, count 2 means 6 more bytes.
                    short count = dis.readShort();
                    StringBuffer buf = new StringBuffer();
                    buf.append(msg + ": ");

                    // A count of zero or less runs no iterations and yields just "Audio Status
                    // Changed: ".
                    for (short i = 0; i < count; i++) {
                        buf.append("(" + dis.readShort() + "=" +
                                decodeStatus(dis.readByte()) + ")");

                        // The separator goes only between entries, never after the last one.
                        if (i < (count - 1)) {
                            buf.append(", ");
                        }
                    }

                    msg = buf.toString();
                }
                break;

                case CHANGE_AUDIO_MODE: {
                    byte mode = dis.readByte();
                    msg = msg + " " + decodeAudioMode(mode);
                }
                break;

                default:

                    // If this is an audio data packet, give the size of the
                    // audio data.
                    if (cmd > AUDIO_DATA) {
                        // available() reports what is left in the stream, so everything after the
                        // command byte is counted as compressed audio.
                        msg += (" - " + dis.available() +
                                " bytes of compressed audio.");
                    }

                    break;
            }
        } catch (Exception ex) {
            // msg is replaced only after the status loop finishes. If a truncated status message
            // throws, the entries read so far are lost, and only the command name plus the
            // exception text is returned.
            msg += (" - [ Exception while decoding message - " + ex + " ]");
        }

        return (msg);
    }
}
