package com.dormelio.groupware.audio;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * Defines the channel, property, and command byte values in the audio
 * communication protocol.
 */
public class AudioProtocol extends JinxProtocolAdapter
{
    /** The name of the channel */
    public static final String CHANNEL = "audio";

    // commands
    /** Audio command byte */
    public static final byte PRIORITY = 0;
    /** Audio command byte */
    public static final byte FLOOR_REQUEST = 1;
    /** Audio command byte */
    public static final byte FLOOR_RELEASE = 2;
    /** Audio command byte */
    public static final byte FLOOR_GRANT = 3;
    /** Audio command byte */
    public static final byte FLOOR_REVOKE = 4;
    /** Audio command byte */
    public static final byte STATUS_CHANGED = 5;
    /** Audio command byte */
    public static final byte STATUS_ACK = 6;
    /** Audio command byte */
    public static final byte STATUS_REQ = 7;
    /** Audio command byte */
    public static final byte CHANGE_AUDIO_MODE = 8;
    /** Audio command byte */
    public static final byte MINIMIZE_BANDWIDTH = 9;
    /** Audio command byte */
    public static final byte MINIMIZE_LAG_TIME = 10;
    /** Audio command byte */
    public static final byte QUERY_STATE = 11;
    /** Audio command byte */
    public static final byte SPEAKING = 12;
    /** Audio command byte */
    public static final byte SPEAKER = 13;
    /** Audio command byte */
    public static final byte VOL_ACK = 16;
    /** Audio command byte */
    public static final byte VOL_INC = 17;
    /** Audio command byte */
    public static final byte VOL_DEC = 18;
    /** Audio command byte */
    public static final byte AUDIO_DATA = (byte)64;

    // ################# PROPERTIES ##################//
    /** Audio property */
    public static final String ACTIVE_PROPERTY = "audioActive";
    /** Audio Floor property */
    public static final String FLOOR_PROPERTY = "audioFloor";
    /** Audio Max VOIP Talkers property */
    public static final String MAX_VOIP_TALKERS_PROPERTY = "audioMaxVOIPTalkers";
    /** Audio property */
    public static final String BOOST_PEAK__RESTORE_PERCENT_LIMIT_PROPERTY = "audioBoostPeakRestorePercent";
    /** Audio Max VOIP Talkers Limit property */
    public static final String MAX_VOIP_TALKERS_LIMIT_PROPERTY = "audioMaxVOIPTalkersLimit";
    /** Audio property */
    public static final String MILLIS_BETWEEN_BOOSTS_PROPERTY = "audioMillisBetweenBoosts";
    /** Audio property */
    public static final String MIN_MILLIS_PER_PACKET_PROPERTY = "audioMinMillisPerPacket";
    /** Audio Mute When Talking property */
    public static final String MUTE_WHEN_TALKING_PROPERTY = "audioMuteWhenTalking";
    /** Audio property */
    public static final String MUTE_THRESHOLD_PROPERTY = "audioMuteThreshold";
    /** Audio property */
    public static final String NOISE_FLOOR_SAMPLE_PERIOD_PROPERTY = "audioNoiseFloorSamplePeriod";
    /** Audio property */
    public static final String NONSILENCE_GAIN_BOOST_THRESHOLD_PROPERTY = "audioNonsilenceGainBoostThreshold";
    /** Audio property */
    public static final String NONSILENCE_THRESHOLD_PROPERTY = "audioNonsilenceThreshold";
    /** Audio property */
    public static final String RETAINED_SILENCE_LIMIT_PROPERTY = "audioRetainedSilenceLimit";
    /** Audio property */
    public static final String SILENCE_SUSTAIN_LIMIT_PROPERTY = "audioSilenceSustainLimit";
    /** Audio Status Red property */
    public static final String STATUS_RED_PROPERTY = "audioRedStatus";
    /** Audio Status Yellow property */
    public static final String STATUS_YELLOW_PROPERTY =
        "audioYellowStatus";
    /** Audio property */
    public static final String TALKER_SILENCE_LIMIT_PROPERTY = "audioTalkerSilenceLimit";
    /** Audio Limit property */
    public static final String SILENCE_SUSTAIN_LIMIT = "audioSilenceSustainLimit";
    /** Audio Tester property */
    public static final String TESTER_TALK_PROPERTY = "audioTesters";
    /** Audio Setting Up Audio property */
    public static final String SETTING_UP_AUDIO_PROPERTY = "audioSettingUpAudio";

    /** Audio Backlog status */
    public static final byte LARGE_BACKLOG = 4;
    /** Audio Backlog status */
    public static final byte MEDIUM_BACKLOG = 2;
    /** Audio Backlog status */
    public static final byte NO_BACKLOG = 0;
    /** Audio Backlog status */
    public static final byte NOT_RESPONDING = 3;
    /** Audio Backlog status */
    public static final byte SMALL_BACKLOG = 1;

    /** Audio Type command */
    public static final byte CHANGE_TO_VOIP = 1;
    /** Audio Type command */
    public static final byte CHANGE_TO_TELEPHONE = 2;

    /** Responder handling incoming messages */
    private AudioResponder responder = null;

    /**
     * Construct this object with default access disabled, defining the
     * "audio" channel.
     */
    public AudioProtocol()
    {
        // With no argument, floor access defaults to false.
        this(false);
    }

    /**
     * Construct this object with the given default floor access for this
     * endpoint, and defining the "audio" channel.
     */
    public AudioProtocol(boolean defaultAccess)
    {
        defineChannel(CHANNEL, (byte) 0);

        // set properties
        defineProperty(ACTIVE_PROPERTY, (byte) 0, Boolean.FALSE);
        // Only the floor property takes its default from the constructor argument; every other
        // default is fixed.
        defineProperty(FLOOR_PROPERTY, (byte) 0, new Boolean(defaultAccess));
        defineProperty(MAX_VOIP_TALKERS_PROPERTY, (byte) 1, new Integer(1));
        defineProperty(MAX_VOIP_TALKERS_LIMIT_PROPERTY, (byte) 1, new Integer(6));
        defineProperty(MILLIS_BETWEEN_BOOSTS_PROPERTY, (byte) 1, 200);
        defineProperty(MIN_MILLIS_PER_PACKET_PROPERTY, (byte) 1, new Integer(20));
        defineProperty(MUTE_WHEN_TALKING_PROPERTY, (byte) 0, Boolean.FALSE);
        defineProperty(NONSILENCE_GAIN_BOOST_THRESHOLD_PROPERTY, (byte) 1, 1000);
        defineProperty(MUTE_THRESHOLD_PROPERTY, (byte) 1, 10);
        defineProperty(BOOST_PEAK__RESTORE_PERCENT_LIMIT_PROPERTY, (byte) 1, 50);
        defineProperty(NONSILENCE_THRESHOLD_PROPERTY, (byte) 1, 2000);
        defineProperty(NOISE_FLOOR_SAMPLE_PERIOD_PROPERTY, (byte) 1, 500);
        defineProperty(RETAINED_SILENCE_LIMIT_PROPERTY, (byte) 1, 20);
        // SILENCE_SUSTAIN_LIMIT holds the same string, so this single definition serves both
        // constant names.
        defineProperty(SILENCE_SUSTAIN_LIMIT_PROPERTY, (byte) 1, 1500);
        defineProperty(TALKER_SILENCE_LIMIT_PROPERTY, (byte) 1, 2);
        defineProperty(TESTER_TALK_PROPERTY, (byte) 1, Boolean.FALSE);
        defineProperty(SETTING_UP_AUDIO_PROPERTY, (byte) 0, Boolean.FALSE);
    }

    /**
     * Returns a string intended for human consumption to identify a
     * command byte value.
     */
    public static String commandName(byte cmd)
    {
        // Commands without a case here, such as PRIORITY, MINIMIZE_BANDWIDTH and QUERY_STATE, fall
        // through to the default branch.
        switch(cmd)
        {
        case FLOOR_REQUEST:        return "Floor Request";
        case FLOOR_RELEASE:        return "Floor Release";
        case FLOOR_GRANT:          return "Floor Grant";
        case FLOOR_REVOKE:         return "Floor Revoke";
        case STATUS_CHANGED:       return "Audio Status Changed";
        case STATUS_ACK:           return "Audio Status Acknowledgement";
        case STATUS_REQ:           return "Audio Status Request";
        case SPEAKING:		return "Speaking";
        case SPEAKER:               return "Speaker";
        case CHANGE_AUDIO_MODE:    return "Change Audio Mode";
        case VOL_ACK:              return "Volumn Ack";
        case VOL_INC:              return "Volume Increment";
        case VOL_DEC:              return "Volume Decrement";
        default:
            // Byte is signed, so only values 65 through 127 are treated as audio data; anything
            // from 128 up arrives negative and is reported as unknown.
            if ((int)cmd > 64)
            {
                // The payload id is the offset from 64, so a command byte of 70 yields "Sampled
                // Audio Data (6)".
                byte id = (byte)(cmd - 64);
                return "Sampled Audio Data ("+id+")";
            }
            else
                return "[ Unknown audio command - "+cmd+" ]";
        }
    }

    /**
     * Returns a string intended for human consumption to identify a
     * command byte value.
     */
    public String commandToString(byte cmd)
    {
        return commandName(cmd);
    }

    /**
     * Decode the status (such as LARGE_BACKLOG).
     *
     * @return    status description
     */
    public static String decodeStatus(int status)
    {
        switch(status)
        {
            // The values are not in severity order: NOT_RESPONDING is 3, between MEDIUM_BACKLOG
            // (2) and LARGE_BACKLOG (4).
            case NO_BACKLOG: return "NO_BACKLOG";
            case SMALL_BACKLOG: return "SMALL_BACKLOG";
            case MEDIUM_BACKLOG: return "MEDIUM_BACKLOG";
            case NOT_RESPONDING: return "NOT_RESPONDING";
            case LARGE_BACKLOG: return "LARGE_BACKLOG";
        }

        // An unrecognised value still yields text, for example "Invalid#7", so callers never get
        // null.
        return "Invalid#"+status;
    }

    /**
     * @return    description of the audio mode
     * @see com.dormelio.groupware.audio.AudioProtocol#CHANGE_TO_VOIP
     * @see com.dormelio.groupware.audio.AudioProtocol#CHANGE_TO_TELEPHONE
     */
    public static String decodeAudioMode(byte mode)
    {
        switch (mode)
        {
            case CHANGE_TO_VOIP:
                return "VoIP";
            case CHANGE_TO_TELEPHONE:
                return "Telephone";
            default:
                // Masking with 0xff prints a negative byte as two hex digits, so -1 shows as "ff"
                // rather than "ffffffff".
                return "Unknown mode 0x" + Integer.toHexString(mode & 0xff);
        }
    }

    /**
     * Returns the ProtocolResponder to which to route messages
     * from users for handling in this context.
     */
    public ProtocolResponder getResponder()
    {
        // The responder is created on the first call and the same instance is returned afterwards.
        if (responder == null)
        {
            responder = new AudioResponder();
        }
        return responder;
    }

    /**
     * Translates the given command/data pair to a human-consumable String.
     */
    public String messageToString(byte cmd, DataInputStream input)
    {
        // The command name always leads the text; decoded payload detail is appended after it.
        String msg = commandToString(cmd);

        // Any read failure, such as a payload shorter than its count claims, is appended to the
        // text built so far instead of being thrown.
        try
        {
            switch (cmd)
            {
                case CHANGE_AUDIO_MODE: {
                    byte mode = input.readByte();
                    msg += " " + decodeAudioMode(mode);
                    break;
                }

                case STATUS_CHANGED: {
                    // The STATUS_CHANGED payload is a short count followed by that many pairs of a
                    // short id and a byte status. A count of zero or less yields the bare heading
                    // with no entries.
                    short count = input.readShort();
                    StringBuffer buf = new StringBuffer();
                    buf.append(msg + ": ");

                    for (short i = 0; i < count; i++)
                    {
                        buf.append("(" + input.readShort() +
                                   "=" + decodeStatus(input.readByte()) + ")");

                        // The separator goes only between entries, never after the last one.
                        if (i < count - 1)
                            buf.append(", ");
                    }

                    msg = buf.toString();
                    break;
                }

                case FLOOR_GRANT:
                case FLOOR_REVOKE: {
                    // Grant and revoke carry a single short naming the affected party.
                    short who = input.readShort();
                    msg += " - " + who;
                    break;
                }

                case FLOOR_REQUEST:
                case FLOOR_RELEASE:
                case VOL_ACK:
                case VOL_INC:
                case VOL_DEC:
                    // These commands carry no payload worth decoding, so only the name is shown.
                    break;

                default:
                    if ((int)cmd > 64)
                    {
                        // This counts only the bytes still readable from the stream at this point,
                        // after the command byte.
                        msg += " - " + input.available() + " bytes of compressed audio.";
                    }
                    break;
            }
        }
        catch (Exception ex)
        {
            msg += " - [ Exception while decoding message - "+ex+" ]";
        }

        return msg;
    }
}
