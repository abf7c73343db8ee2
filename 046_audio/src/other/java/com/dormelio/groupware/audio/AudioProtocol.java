package com.dormelio.groupware.audio;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * This class manages the client-server protocol used for the audio channel.
 */
public class AudioProtocol extends JinxProtocolAdapter
{
    /**
     * The channel name in which this protocol is used.
     */
    public static final String CHANNEL = "audio";

    // The protocol's priority.
    public static final byte PRIORITY = 0;

    /*********************************************************************************
     * The protocol's commands.
     *********************************************************************************/

    /**
     * Request the floor, so that your microphone is on and heard by everyone.
     */
    public static final byte FLOOR_REQUEST = 0x01;

    /**
     * Release the floor, because you are no longer speaking.
     */
    public static final byte FLOOR_RELEASE = 0x02;

    /**
     * This message informs a user that his or her FLOOR_REQUEST has been granted. It
     * carries the id of the client concerned.
     */
    public static final byte FLOOR_GRANT = 0x03;

    /**
     * This message informs a user that his or her floor has been revoked. It carries the
     * id of the client concerned.
     */
    public static final byte FLOOR_REVOKE = 0x04;

    /**
     * Acknowledgement sent in reply to a STATUS_REQ.
     */
    public static final byte STATUS_ACK = 0x06;

    /**
     * Reports the backlog status of clients: a count, followed by that many pairs of a
     * client id and a backlog status value.
     */
    public static final byte STATUS_CHANGED = 0x05;

    /**
     * Send a message to the Recorder requesting status information about his or her audio
     * output (speaker) buffers.
     */
    public static final byte STATUS_REQ = 0x07;

    /**
     * Changes the audio mode. Carries one byte, CHANGE_TO_VOIP or CHANGE_TO_TELEPHONE.
     */
    public static final byte CHANGE_AUDIO_MODE = 0x08;

    /**
     * Asks that the bandwidth used for audio be minimized.
     */
    public static final byte MINIMIZE_BANDWIDTH = 0x09;

    /**
     * Asks that the lag time of audio be minimized.
     */
    public static final byte MINIMIZE_LAG_TIME = 0x0A;

    /**
     * Queries the audio state.
     */
    public static final byte QUERY_STATE = 0x0B;

    /**
     * Acknowledges a volume change.
     */
    public static final byte VOL_ACK = 0x10;

    /**
     * This message is sent to the Recorder, indicating that the recording microphone
     * level should be incremented.
     */
    public static final byte VOL_INC = 0x11;

    /**
     * This message is sent to the Recorder, indicating that the recording microphone
     * level should be decremented.
     */
    public static final byte VOL_DEC = 0x12;

    /**
     * This is the command type for "real" audio data in the protocol.
     */
    public static final byte AUDIO_DATA = 0x40;

    // Property names.
    public static final String ACTIVE_PROPERTY = "audioActive";
    public static final String FLOOR_PROPERTY = "audioFloor";
    public static final String MAX_VOIP_TALKERS_PROPERTY = "audioMaxVOIPTalkers";

    /**
     * Adds "Limit" to the field name, but the key is "audioBoostPeakRestorePercent".
     */
    public static final String BOOST_PEAK__RESTORE_PERCENT_LIMIT_PROPERTY = "audioBoostPeakRestorePercent";
    public static final String MAX_VOIP_TALKERS_LIMIT_PROPERTY = "audioMaxVOIPTalkersLimit";
    public static final String MILLIS_BETWEEN_BOOSTS_PROPERTY = "audioMillisBetweenBoosts";
    public static final String MIN_MILLIS_PER_PACKET_PROPERTY = "audioMinMillisPerPacket";
    public static final String MUTE_WHEN_TALKING_PROPERTY = "audioMuteWhenTalking";
    public static final String MUTE_THRESHOLD_PROPERTY = "audioMuteThreshold";
    public static final String NOISE_FLOOR_SAMPLE_PERIOD_PROPERTY = "audioNoiseFloorSamplePeriod";
    public static final String NONSILENCE_GAIN_BOOST_THRESHOLD_PROPERTY = "audioNonsilenceGainBoostThreshold";
    public static final String NONSILENCE_THRESHOLD_PROPERTY = "audioNonsilenceThreshold";
    public static final String RETAINED_SILENCE_LIMIT_PROPERTY = "audioRetainedSilenceLimit";
    public static final String SILENCE_SUSTAIN_LIMIT_PROPERTY = "audioSilenceSustainLimit";
    public static final String STATUS_RED_PROPERTY = "audioRedStatus";
    public static final String STATUS_YELLOW_PROPERTY = "audioYellowStatus";
    public static final String TALKER_SILENCE_LIMIT_PROPERTY = "audioTalkerSilenceLimit";

    /**
     * This holds the same string as SILENCE_SUSTAIN_LIMIT_PROPERTY, so both constants name one
     * property.
     */
    public static final String SILENCE_SUSTAIN_LIMIT = "audioSilenceSustainLimit";
    public static final String TESTER_TALK_PROPERTY = "audioTesters";

    /**
     * This is the "Large Backlog" status indicator for an audio client.
     */
    public static final byte LARGE_BACKLOG = 0x04;

    /**
     * This is the "Medium Backlog" status indicator for an audio client.
     */
    public static final byte MEDIUM_BACKLOG = 0x02;

    /**
     * This is the "No Backlog" status indicator for an audio client.
     */
    public static final byte NO_BACKLOG = 0x00;

    /**
     * This is the "Not Responding" status indicator for an audio client.
     */
    public static final byte NOT_RESPONDING = 0x03;

    /**
     * This is the "Small Backlog" status indicator for an audio client.
     */
    public static final byte SMALL_BACKLOG = 0x01;

    /**
     * This is the "VoIP" mode indicator for an audio client.
     */
    public static final byte CHANGE_TO_VOIP = 0x01;

    /**
     * This is the "Telephony" mode for an audio client.
     */
    public static final byte CHANGE_TO_TELEPHONE = 0x02;

    /**
     * Created on the first getResponder call and returned on every later call, so each protocol
     * hands out a single responder.
     */
    private AudioResponder responder = null;

    /**
     * Constructor that creates the protocol without default floor access.
     */
    public AudioProtocol()
    {
        // Floor access is withheld, so FLOOR_PROPERTY starts as Boolean.FALSE.
        this(false);
    }

    /**
     * Constructor that can either grant or withhold floor access by default.
     *
     * @param defaultAccess the initial value of the floor property.
     */
    public AudioProtocol(boolean defaultAccess)
    {
        // Declare the channel and properties used for the protocol.
        defineChannel(CHANNEL, PRIORITY);
        // The Integer defaults below repeat the defaults in AudioConstants and AudioTuning, so a
        // changed default must be updated in all three places.
        defineProperty(ACTIVE_PROPERTY, (byte) 0, Boolean.FALSE);
        defineProperty(FLOOR_PROPERTY, (byte) 0, defaultAccess ? Boolean.TRUE : Boolean.FALSE);
        // The literal 1 equals AudioConstants.DEFAULT_MAX_VOIP_TALKERS.
        defineProperty(MAX_VOIP_TALKERS_PROPERTY,
                       (byte) 1, new Integer(1));
        defineProperty(MAX_VOIP_TALKERS_LIMIT_PROPERTY, (byte) 1,
                new Integer(AudioConstants.DEFAULT_MAX_VOIP_TALKERS_LIMIT));
        // Int constants here are autoboxed to Integer, matching the explicit new Integer calls.
        defineProperty(MILLIS_BETWEEN_BOOSTS_PROPERTY, (byte) 1,
                AudioConstants.DEFAULT_MILLIS_BETWEEN_BOOSTS);
        // 20 ms is one ECELP frame (ECELP_FRAME_MILLIS) and the lowest value
        // AudioTuning.minMillisPerPacket allows.
        defineProperty(MIN_MILLIS_PER_PACKET_PROPERTY, (byte) 1, new Integer(20));
        defineProperty(MUTE_WHEN_TALKING_PROPERTY, (byte) 0, Boolean.FALSE);
        defineProperty(NONSILENCE_GAIN_BOOST_THRESHOLD_PROPERTY, (byte) 1,
                AudioConstants.DEFAULT_NONSILENCE_GAIN_BOOST_THRESHOLD);
        defineProperty(MUTE_THRESHOLD_PROPERTY, (byte) 1,
                AudioConstants.DEFAULT_MUTE_THRESHOLD);
        defineProperty(BOOST_PEAK__RESTORE_PERCENT_LIMIT_PROPERTY, (byte) 1,
                AudioConstants.DEFAULT_BOOST_PEAK_RESTORE_PERCENT);
        defineProperty(NONSILENCE_THRESHOLD_PROPERTY, (byte) 1,
                AudioConstants.DEFAULT_NONSILENCE_THRESHOLD);
        defineProperty(NOISE_FLOOR_SAMPLE_PERIOD_PROPERTY, (byte) 1,
                AudioConstants.DEFAULT_NOISE_FLOOR_SAMPLE_PERIOD);
        defineProperty(RETAINED_SILENCE_LIMIT_PROPERTY, (byte) 1,
                AudioConstants.DEFAULT_RETAINED_SILENCE_LIMIT);
        defineProperty(SILENCE_SUSTAIN_LIMIT_PROPERTY, (byte) 1,
                AudioConstants.DEFAULT_SILENCE_SUSTAIN_LIMIT);
        defineProperty(TALKER_SILENCE_LIMIT_PROPERTY, (byte) 1,
                AudioConstants.DEFAULT_TALKER_SILENCE_LIMIT);
        defineProperty(TESTER_TALK_PROPERTY, (byte) 1, Boolean.FALSE);
    }

    /**
     * This method returns the name of the given command.
     *
     * @param command the command whose name is needed.
     * @return the command's name.
     */
    public static String commandName(byte command)
    {
        // Only the commands below get a name. QUERY_STATE, MINIMIZE_BANDWIDTH and
        // MINIMIZE_LAG_TIME fall to the default branch and print as unknown.
        switch (command) {

            case FLOOR_REQUEST:
                return "Floor Request";

            case FLOOR_RELEASE:
                return "Floor Release";

            case FLOOR_GRANT:
                return "Floor Grant";

            case FLOOR_REVOKE:
                return "Floor Revoke";

            case STATUS_CHANGED:
                return "Audio Status Changed";

            case STATUS_ACK:
                return "Audio Status Acknowledgement";

            case STATUS_REQ:
                return "Audio Status Request";

            case CHANGE_AUDIO_MODE:
                return "Change Audio Mode";

            case VOL_ACK:
                return "Volumn Ack";

            case VOL_INC:
                return "Volume Increment";

            case VOL_DEC:
                return "Volume Decrement";

            default:

                // Byte is signed, so only 0x41 to 0x7F pass this test; 0x43 prints as "Sampled
                // Audio Data (3)". Codes 0x80 and up are negative and print as unknown.
                if (command > AUDIO_DATA) {
                    byte subSeq = (byte) (command - AUDIO_DATA);

                    return "Sampled Audio Data (" + subSeq + ")";
                } else {
                    return "[ Unknown audio command - " + command + " ]";
                }
        }
    }

    /**
     * This method returns a string representing the token code.
     */
    public String commandToString(byte command)
    {
        return commandName(command);
    }

    /**
     * This method returns the given audio backlog status value, as a string.
     *
     * @param status the status value to be converted.
     */
    public static String decodeStatus(int status)
    {
        // Takes an int so a byte read from a stream can be passed directly. The values are not
        // ordered by severity: NOT_RESPONDING (3) sits between MEDIUM_BACKLOG (2) and
        // LARGE_BACKLOG (4), so compare them by equality, not by size.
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
        }

        // Anything outside 0 to 4 ends here; for example, 7 gives "Invalid#7".
        return "Invalid#" + status;
    }

    /**
     * This method returns the given audio mode as a string.
     */
    public static String decodeAudioMode(byte mode)
    {
        switch (mode) {

            case CHANGE_TO_VOIP:
                return "VoIP";

            case CHANGE_TO_TELEPHONE:
                return "Telephone";

            default:
                // Masking with 0xFF prints the byte as unsigned, so (byte) -1 gives "ff" rather
                // than "ffffffff".
                return "Unknown mode 0x" + Integer.toHexString((int) mode & 0xFF);
        }
    }

    /**
     * Return a responder with which this protocol can interact with clients.
     */
    public ProtocolResponder getResponder()
    {
        if (responder == null) {
            responder = new AudioResponder();
        }

        return responder;
    }

    /**
     * This method decodes a protocol message into a meaningful string.
     *
     * @param command the token code to be converted.
     * @param data    any additional bytes that follow the token code in the received
     *                message.
     * @return a string representing the packet's contents.
     */
    public String messageToString(byte command, DataInputStream data)
    {
        // The stream must be positioned just after the command byte, because each case reads its
        // payload from there.
        String buff = commandToString(command);

        try {

            switch (command) {

                case FLOOR_GRANT:
                case FLOOR_REVOKE:
                    short who = data.readShort();

                    buff += " - " + who;
                    break;

                /********************************************************************
                 * STATUS_CHANGED carries a count followed by (client id, status)
                 * pairs.
                 ********************************************************************/

                case STATUS_CHANGED:
                    // Each pair is three bytes, a short id and a status byte. A count of zero or
                    // less leaves only the prefix and ": ".
                    short count = data.readShort();
                    StringBuffer strBuff = new StringBuffer();

                    strBuff.append(buff + ": ");

                    for (short i = 0; i < count; i++) {
                        strBuff.append("(" + data.readShort() + "=" + decodeStatus(data.readByte()) + ")");

                        if (i < count - 1) {
                            strBuff.append(", ");
                        }
                    }

                    // Buff is replaced only after every pair is read. A truncated payload
                    // therefore loses the partial list and shows the exception text instead.
                    buff = strBuff.toString();
                    break;

                /********************************************************************
                 * CHANGE_AUDIO_MODE reports the new audio mode.
                 ********************************************************************/

                case CHANGE_AUDIO_MODE:
                    byte mode = data.readByte();

                    buff += " " + decodeAudioMode(mode);
                    break;

                // These carry no payload, so the command name alone is the result.
                case FLOOR_REQUEST:
                case FLOOR_RELEASE:

                case VOL_ACK:
                case VOL_INC:
                case VOL_DEC:
                    break;

                default:

                    // Audio data has no fixed layout, so only the count of unread bytes reported
                    // by available() is shown. Other unknown codes get nothing appended.
                    if (command > AUDIO_DATA) {
                        buff += " - " + data.available() + " bytes of compressed audio.";
                    }

                    break;
            }
        } catch (Exception ex) {
            // Any read failure, such as EOFException on a short payload, is appended rather than
            // thrown, so a malformed message still yields a string.
            buff += " - [ Exception while decoding message - " + ex + " ]";
        }

        return buff;
    }

}
