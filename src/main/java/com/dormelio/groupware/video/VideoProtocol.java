package com.dormelio.groupware.video;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.DebugFlag;

import java.io.DataInputStream;

/**
 * Defines the video channel, its control command codes, the bit layout of video data command
 * bytes, and the session properties. It also turns commands and messages into readable strings for
 * logging.
 */
public class VideoProtocol extends JinxProtocolAdapter
{
    /**
     * Video protocol logging enable flag.
     */
    public static final DebugFlag LOGGING
        = DebugFlag.get("video");

    /**
     * The channel used for video data.
     */
    public static final String CHANNEL = "video";
    /**
     * The priority of the {@link #CHANNEL channel} used for video data.
     */
    public static final byte PRIORITY = 2;



    /**
     * Aquire floor, silent video only.
     */
    public static final byte FLOOR_REQUEST = 1;
    /**
     * Release floor, silent video only.
     */
    public static final byte FLOOR_RELEASE = 2;
    /**
     * A filmer has gotten the floor.  To allow for multiple filmers, this
     * message includes the ID of the user that has been granted the floor.
     */
    public static final byte FLOOR_GRANT = 3;
    /**
     * Force revoke floor , silent video only.
     */
    public static final byte FLOOR_REVOKE = 4;
    /**
     * The client is setting its mode to CLASSIC at CAPTURE quality (the
     * default).
     */
    public static final byte QUALITY_CC = 5;
    /**
     * The client is setting its mode to CLASSIC at GOOD quality.
     */
    public static final byte QUALITY_CG = 6;
    /**
     * The client is setting its mode to HQ at CAPTURE quality.
     */
    public static final byte QUALITY_FC = 7;
    /**
     * The client is setting its mode to HQ at GOOD quality.
     */
    public static final byte QUALITY_FG = 8;
    /**
     * The client is setting its mode to HQ at MINIMAL quality.
     */
    public static final byte QUALITY_MC = 9;

    /**
     * The client is setting its mode to HQ at a GOOD  quality.
     */
    public static final byte QUALITY_MG = 10;

    /**
     * The client is querying the server to determine the server's state.  The
     * responder answers with a quality code and a {@value #FRAME_RATE}
     * message.
     */
    public static final byte QUERY_STATE = 11;

    /**
     * The client should resume sending video.
     */
    public static final byte RESUME = 12;
    /**
     * The client should immediately stop sending video data.
     */
    public static final byte SUSPEND = 13;
    /**
     * Video data for the specified user arrived within the target interval
     * without causing an unacceptable load.
     */
    public static final byte USER_OKAY = 14;
    /**
     * Video data for the specified user arrived later than the target interval
     * or caused a slight overload.
     */
    public static final byte USER_SLOW = 15;
    /**
     * Video data for the specified arrived much later than the specified user's
     * target interval.
     */
    public static final byte USER_VERY_SLOW = 16;
    /**
     * Video data could not be sent to the specified user.
     */
    public static final byte USER_SUSPENDED = 17;

    /**
     * Ackknowledgement of successfull {@value #VIDEO_DATA} packet
     * transmission.
     */
    public static final byte VIDEO_DATA_ACK = 18;

    /**
     * Command used to get and set the maximum frame rate.  The message
     * contents contain a byte: the desired frame rate.
     */
    public static final byte FRAME_RATE = 19;

    /**
     * Sent when the main filmer is chosen from among those that have the
     * floor.  Just like the {@value #FLOOR_GRANT} command, the contents of
     * this message are a user ID.
     */
    public static final byte MAIN_FILMER = 20;

    /**
     * Announces the main filmer to all clients.  The contents of this message
     * are a user ID.
     */
    public static final byte MAIN_FILMER_ALL = 21;

    /**
     * Follow the moderator's focus.
     */
    public static final byte FOLLOW_MODERATOR_FOCUS = 22;

    /**
     * Sent by the main filmer once for every frame, so clients can
     * synchronize video and audio.
     */
    public static final byte FRAME_SYNC = 23;




    /**
     * Mask for the frame-start/end bits.  All other bits are ignored.
     */
    public static final byte FRAME_START_AND_END_MASK = 0x03;

    /**
     * Bit pattern to match when detecting the "end-of-frame" bit in the last
     * packet of a frame.  Bit is cleared in packets that aren't at the end of a
     * frame.
     */
    public static final byte FRAME_END_FLAG = 0x01;

    /**
     * Bit pattern to match when detecting the "start-of-frame" bit in the first
     * packet of a frame.  Bit is cleared in packets that aren't at the start of
     * a frame.
     */
    public static final byte FRAME_START_FLAG = 0x02;

    /**
     * Flag indicates a packet is a complete frame.
     * (this is a convenience combination of FRAME_START_FLAG and FRAME_END_FLAG).
     */
    public static final byte COMPLETE_FRAME_CODE = FRAME_START_FLAG | FRAME_END_FLAG;

    /**
     * Flag indicates this packet is the end of a frame.
     */
    public static final byte FRAME_END_CODE = FRAME_END_FLAG;

    /**
     * Flag indicates this packet is in the middle of a frame.
     */
    public static final byte FRAME_MIDDLE_CODE = 0;

    /**
     * Flag indicates this packet is the beginning of a frame.
     */
    public static final byte FRAME_START_CODE = FRAME_START_FLAG;

    /**
     * Bit pattern to match when detecting a "keyframe" bit in a video data
     * packet.  The bit is set when the packet is a part of a keyframe, or is
     * cleared when the packet is part of a non-keyframe.
     */
    public static final byte IS_KEYFRAME_FLAG = 0x04;

    /**
     * Bit used when detecting a "need-ack" bit in a video data packet.  The bit
     * is set when the client wants to receive an ACK.
     */
    public static final byte NEED_ACK_FLAG = 0x08;

    /**
     * Bit used when detecting a "has-crc" bit in a video data packet.
     */
    public static final byte HAS_CRC_FLAG = 0x10;

    /**
     * The number of bits that must be shifted to the right to extract the
     * frame mode from a video data message's command byte.
     */
    public static final int VIDEO_FLAGS_CNT = 5;



    /**
     * Video frame data.  Command bytes below this value are control messages.
     */
    public static final byte VIDEO_DATA = 0x20;




    /**
     * Property used to enable/disable the video module.
     */
    public static final String ACTIVE_PROPERTY =
        "videoActive";
    /**
     * Property used to enable/disable any video state machines.
     */
    public static final String DEBUG_STATE_MACHINE_PROPERTY =
        "videoStateMachine";
    /**
     * Property used to enable video.
     */
    public static final String ENABLE_PROPERTY =
        "videoEnable";
    /**
     * Property used to enable open floor mode.
     */
    public static final String FLOOR_PROPERTY =
        "videoFloor";

    /**
     * Property used to set the maximum number of users that may hold the
     * floor in silent video mode at the same time.
     */
    public static final String MAX_FILMERS_PROPERTY =
        "videoMaxTalkers";

    /**
     * Maximum number of users that could get the floor in silent video.
     */
    public static final String MAX_FILMERS_LIMIT_PROPERTY =
        "videoMaxFilmersLimit";

    /**
     * Property used to set the length (in milliseconds) of the watchdog
     * timer.
     */
    public static final String WATCH_DOG_DELAY_PROPERTY =
        "videoWatchdogDelay";

    /**
     * Property used to communicate the current encoding mode.
     */
    public static final String MODE_PROPERTY =
        "encodingMode";

    /**
     * This mode is never used by an active state.
     */
    public static final int MODE_UNDEFINED = 0;

    /**
     * Classic video encoding mode.
     */
    public static final int MODE_CLASSIC = 1;

    /**
     * Very small HQ video encoding mode.
     */
    public static final int MODE_HQ_THUMBNAIL = 2;

    /**
     * Small HQ video encoding mode.
     */
    public static final int MODE_HQ_SMALL = 3;

    /**
     * Medium HQ video encoding mode.
     */
    public static final int MODE_HQ_MEDIUM = 4;

    /**
     * Large HQ video encoding mode.
     */
    public static final int MODE_HQ_LARGE = 5;


    /**
     * Property used to communicate the current video status of a filmer.
     */
    public static final String STATUS_PROPERTY =
        "videoStatus";

    /**
     * Status property value indicating normal operation.
     */
    public static final int STATUS_CLEAR = 0;

    /**
     * Status property value indicating the user is a talker.
     */
    public static final int STATUS_RED = 1;

    /**
     * Status property value indicating reduced reverse video quality.
     */
    public static final int STATUS_YELLOW = 2;

    /**
     * Status property value indicating the user is a talker and reverse
     * video quality is reduced.
     */
    public static final int STATUS_YELLOW_RED = 3;



    /**
     * Construct a new protocol manager object.
     */
    public VideoProtocol()
    {
        // Delegates with false, so ENABLE_PROPERTY and FLOOR_PROPERTY both start out false.
        this(false);
    }

    /**
     * Construct a new protocol manager object with the specified default
     * value for the {@value #ENABLE_PROPERTY} property.
     *
     * @param defaultAccess  the default value for ENABLE_PROPERTY.
     */
    public VideoProtocol(boolean defaultAccess)
    {
        // Registers the single video channel at PRIORITY 2.
        defineChannel(CHANNEL, PRIORITY);

        // Defaults: the module starts inactive, video and open floor follow defaultAccess, one
        // filmer may hold the floor, the filmer limit is 6, the mode is classic and the watchdog
        // is 5000 ms. VideoResponder keeps 9 floor slots, so a limit above 9 has no slot to land
        // in.
        defineProperty(ACTIVE_PROPERTY, (byte) 0, Boolean.FALSE);
        defineProperty(DEBUG_STATE_MACHINE_PROPERTY, (byte) 1, Boolean.FALSE);
        defineProperty(ENABLE_PROPERTY, (byte) 1, new Boolean(defaultAccess));
        defineProperty(FLOOR_PROPERTY, (byte) 0, new Boolean(defaultAccess));
        defineProperty(MAX_FILMERS_PROPERTY, (byte) 1, new Integer(1));
        defineProperty(MAX_FILMERS_LIMIT_PROPERTY, (byte) 1, new Integer(6));
        defineProperty(MODE_PROPERTY, (byte) 1, new Integer(VideoProtocol.MODE_CLASSIC));
        defineProperty(WATCH_DOG_DELAY_PROPERTY, (byte) 1,
            new Integer(5000));
    }



    /**
     * Returns a human readable string describing the specified video command.
     *
     * @param cmd  the video command to decode.
     *
     * @return  the decoded command string.
     */
    public static String commandName(byte cmd)
    {
        // Masks with 0xff because Java bytes are signed. A data byte whose mode bits are set high,
        // such as MODE_HQ_LARGE (5 << 5 = 0xA0, or -96 as a byte), would otherwise compare below
        // VIDEO_DATA and be taken for a control code.
        if ((cmd & 0xff) < VIDEO_DATA)
        {
            // Switching on the raw byte works here because every control code lies between 1 and
            // 0x1F and so is non-negative.
            switch (cmd)
            {
                case FLOOR_REQUEST:
                    return "FLOOR_REQUEST";

                case FLOOR_RELEASE:
                    return "FLOOR_RELEASE";

                case FLOOR_GRANT:
                    return "FLOOR_GRANT";

                case FLOOR_REVOKE:
                    return "FLOOR_REVOKE";

                case QUALITY_CC:
                    return "QUALITY_CC";

                case QUALITY_CG:
                    return "QUALITY_CG";

                case QUALITY_FC:
                    return "QUALITY_FC";

                case QUALITY_FG:
                    return "QUALITY_FG";

                case QUALITY_MC:
                    return "QUALITY_MC";

                case QUALITY_MG:
                    return "QUALITY_MG";

                case QUERY_STATE:
                    return "QUERY_STATE";

                case RESUME:
                    return "RESUME";

                case SUSPEND:
                    return "SUSPEND";

                case USER_OKAY:
                    return "USER_OKAY";

                case USER_SLOW:
                    return "USER_SLOW";

                case USER_VERY_SLOW:
                    return "USER_VERY_SLOW";

                case USER_SUSPENDED:
                    return "USER_SUSPENDED";

                case VIDEO_DATA_ACK:
                    return "VIDEO_DATA_ACK";

                case FRAME_RATE:
                    return "FRAME_RATE";

                case FOLLOW_MODERATOR_FOCUS:
                    return "FOLLOW_MODERATOR_FOCUS";

                // Any control value without a case, including 0, gets this label. The value is
                // always below 0x20, so the hex text has no sign-extension noise.
                default:
                    return "[Unknown video command: 0x" +
                        Integer.toHexString(cmd) + "]";
            }
        }

        String  desc;

        // Data command layout: bits 0-1 are the frame start and end flags, bit 2 is keyframe, bit
        // 3 is need-ack, bit 4 is has-crc, and bits 5-7 are the encoding mode. For example, 0x3F
        // shifts to mode 1 (classic) and carries all five flags. Mode 0 never reaches this point,
        // since 0x00-0x1F take the control path, so only modes 1-7 appear and 6 and 7 fall to the
        // default.
        switch ((cmd & 0xff) >> VIDEO_FLAGS_CNT)
        {
            case VideoProtocol.MODE_CLASSIC:
                desc = "CLASSIC_VIDEO_DATA";
                break;
            case VideoProtocol.MODE_HQ_THUMBNAIL:
                desc = "HQ_THUMBNAIL_VIDEO_DATA";
                break;
            case VideoProtocol.MODE_HQ_SMALL:
                desc = "HQ_SMALL_VIDEO_DATA";
                break;
            case VideoProtocol.MODE_HQ_MEDIUM:
                desc = "HQ_MEDIUM_VIDEO_DATA";
                break;
            case VideoProtocol.MODE_HQ_LARGE:
                desc = "HQ_LARGE_VIDEO_DATA";
                break;
            default:
                desc = "[Unknown video mode: 0x"
                    + ((cmd & 0xff) >> VIDEO_FLAGS_CNT) + "]";
        }

        // Flags are appended in a fixed order (start, end, keyframe, ack, crc) whatever the mode.
        // A complete frame therefore shows both +FRAME_START_FLAG and +FRAME_END_FLAG.
        if ((cmd & FRAME_START_FLAG) != 0)
            desc += "+FRAME_START_FLAG";
        if ((cmd & FRAME_END_FLAG) != 0)
            desc += "+FRAME_END_FLAG";
        if ((cmd & IS_KEYFRAME_FLAG) != 0)
            desc += "+IS_KEYFRAME_FLAG";
        if ((cmd & NEED_ACK_FLAG) != 0)
            desc += "+NEED_ACK_FLAG";
        if ((cmd & HAS_CRC_FLAG) != 0)
            desc += "+HAS_CRC_FLAG";

        return (desc);
    }



    /**
     * Returns a human readable string describing the specified video command.
     *
     * @param cmd  the video command to decode.
     *
     * @return  the decoded command string.
     *
     * @see #commandName
     */
    public String commandToString(byte cmd)
    {
        // Instance hook for the adapter. The work lives in the static commandName so logging code
        // can decode commands without a protocol object.
        return commandName(cmd);
    }

    /**
     * Returns a <code>ProtocolResponder</code> instance suitable for use
     * with this <code>JinxProtocolAdapter</code> object.
     *
     * @return  the responder.
     */
    public ProtocolResponder getResponder()
    {
        // Each call builds a new responder with its own floor state.
        return new VideoResponder();
    }

    /**
     * Returns a human readable string describing the specified video message.
     * Messages that carry a user ID or a frame rate have it appended; all
     * other messages provide the same output as
     * {@link #commandToString(byte)}.
     *
     * @param cmd    the command code for the data stream.
     * @param input  the data stream for the command.
     *
     * @return  the decoded command string.
     */
    public String messageToString(byte cmd, DataInputStream input)
    {
        String  msg = commandToString(cmd);

        try
        {
            // Reading moves the stream forward: by two bytes for messages that carry a user ID, by
            // one for FRAME_RATE, and not at all for other commands. Commands without a case
            // return the plain command name.
            switch (cmd)
            {
                case FLOOR_GRANT:
                case FLOOR_REVOKE:
                case USER_OKAY:
                case USER_SLOW:
                case USER_VERY_SLOW:
                case USER_SUSPENDED:
                case MAIN_FILMER:
                case MAIN_FILMER_ALL:
                    // The user ID is a big-endian signed 16-bit value. This matches how
                    // VideoResponder writes it (high byte first) and decodes it.
                    short   who = input.readShort();
                    msg += " - " + who;
                    break;

                case FRAME_RATE:
                    // The mask maps the byte to 0-255, so rates above 127 do not print as
                    // negative.
                    int frameRate = input.readByte() & 0xff;
                    msg += " = " + frameRate;
            }
        }
        catch (Exception ex)
        {
            // A decoding failure, such as a message shorter than its payload, is added to the text
            // instead of being thrown, so logging a message never raises.
            msg += " - [Exception while decoding message - " + ex + "]";
        }

        return (msg);
    }

    /**
     * Returns a human readable mode string for the specified encoding mode.
     *
     * @param mode  the video encoding mode.
     *
     * @return  the human readable result.
     *
     * @see #MODE_PROPERTY
     */
    public static String modeName(int mode)
    {
        // Unlike commandName, this also names MODE_UNDEFINED (0), since the encoding-mode property
        // value can be any int.
        switch (mode)
        {
            case VideoProtocol.MODE_UNDEFINED:
                return "UNDEFINED";

            case VideoProtocol.MODE_CLASSIC:
                return "CLASSIC";

            case VideoProtocol.MODE_HQ_THUMBNAIL:
                return "HQ_THUMBNAIL";

            case VideoProtocol.MODE_HQ_SMALL:
                return "HQ_SMALL";

            case VideoProtocol.MODE_HQ_MEDIUM:
                return "HQ_MEDIUM";

            case VideoProtocol.MODE_HQ_LARGE:
                return "HQ_LARGE";

            default:
            // Shows the mode in hex after the 0x prefix. Negative modes print as their
            // two's-complement form, for example ffffffff for -1.
            return "[Unknown video mode: 0x" + Integer.toHexString(mode) + "]";
        }
    }
}
