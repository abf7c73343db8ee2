/*
 * Defines the command bytes, property names and defaults of the video channel on top of
 * JinxProtocolAdapter. Control commands use values 0x01 to 0x10. Video data packets set DATA_FLAG
 * (0x40) and add start, end and acknowledgement bits, so the two ranges never overlap. The
 * constructor registers the channel and its properties, commandName and messageToString turn
 * command bytes into readable text, and getResponder supplies a VideoResponder.
 */
package com.dormelio.groupware.video;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

public class VideoProtocol extends JinxProtocolAdapter
{
    public static final byte FLOOR_REQUEST = 0x01;

    public static final byte FLOOR_RELEASE = 0x02;

    public static final byte FLOOR_GRANT = 0x03;

    public static final byte FLOOR_REVOKE = 0x04;

    public static final byte QUALITY_CC = 0x05;

    public static final byte QUALITY_CG = 0x06;

    public static final byte QUALITY_FC = 0x07;

    public static final byte QUALITY_FG = 0x08;

    public static final byte QUERY_STATE = 0x09;

    public static final byte RESUME = 0x0a;

    public static final byte SUSPEND = 0x0b;

    public static final byte USER_OKAY = 0x0c;

    public static final byte USER_SLOW = 0x0d;

    public static final byte USER_VERY_SLOW = 0x0e;

    public static final byte USER_SUSPENDED = 0x0f;

    public static final byte VIDEO_DATA_ACK = 0x10;

    /**
     * Data packet codes combine these bits: 0x40 marks data, 0x02 the first packet, 0x01 the last
     * packet and 0x04 a request for acknowledgement. For example, 0x40 alone is a middle packet
     * and 0x46 is a first packet that wants an acknowledgement.
     */
    public static final byte DATA_FLAG = 0x40;

    public static final byte FRAME_END_FLAG = 0x01;

    public static final byte FRAME_START_FLAG = 0x02;

    public static final byte NEED_ACK_FLAG = 0x04;

    /**
     * Both frame bits are set (0x43), so a single packet is both first and last.
     */
    public static final byte VIDEO_FRAME = DATA_FLAG | FRAME_END_FLAG
            | FRAME_START_FLAG;

    /**
     * Indicates subordinate data frame packet (neither first nor last) that does
     * not need an acknowledgement
     */
    public static final byte VIDEO_FRAME_MIDDLE = DATA_FLAG;

    /**
     * Indicates last packet of a frame of data that does not need an
     * acknowledgement
     */
    public static final byte VIDEO_FRAME_END = DATA_FLAG | FRAME_END_FLAG;

    /**
     * Indicates very first packet of a frame of data that does not need an
     * acknowledgement
     */
    public static final byte VIDEO_FRAME_START = DATA_FLAG | FRAME_START_FLAG;

    /**
     * 0x47: a packet that is both first and last and asks for an acknowledgement.
     */
    public static final byte VIDEO_FRAME_NEED_ACK = DATA_FLAG | NEED_ACK_FLAG
            | FRAME_END_FLAG | FRAME_START_FLAG;

    /**
     * Indicates subordinate data frame packet (neither first nor last) that
     * needs an acknowledgement
     */
    public static final byte VIDEO_FRAME_MIDDLE_NEED_ACK = DATA_FLAG
            | NEED_ACK_FLAG;

    /**
     * Indicates last packet of a frame of data that needs an acknowledgement
     */
    public static final byte VIDEO_FRAME_END_NEED_ACK = DATA_FLAG
            | NEED_ACK_FLAG | FRAME_END_FLAG;

    /**
     * Indicates very first packet of a frame of data that needs an
     * acknowledgement
     */
    public static final byte VIDEO_FRAME_START_NEED_ACK = DATA_FLAG
            | NEED_ACK_FLAG | FRAME_START_FLAG;

    /**
     * Channel name and priority that the constructor registers.
     */
    public static final String CHANNEL = "video";

    public static final byte PRIORITY = 2;

    public static final String ACTIVE_PROPERTY = "videoActive";

    public static final String DEBUG_STATE_MACHINE_PROPERTY = "videoStateMachine";

    private static final Boolean DEBUG_STATE_MACHINE = Boolean.FALSE;

    public static final String ENABLE_PROPERTY = "videoEnable";

    public static final String FLOOR_PROPERTY = "videoFloor";

    public static final String STATUS_PROPERTY = "videoStatus";

    /**
     * STATUS_YELLOW_RED equals STATUS_RED | STATUS_YELLOW.
     */
    public static final int STATUS_CLEAR = 0;

    public static final int STATUS_RED = 1;

    public static final int STATUS_YELLOW = 2;

    public static final int STATUS_YELLOW_RED = 3;

    public static final String WATCH_DOG_DELAY_PROPERTY = "videoWatchdogDelay";

    public static final Integer WATCH_DOG_DELAY = new Integer(5000);

    public VideoProtocol()
    {
        this(false);
    }

    /**
     * Registers the channel at PRIORITY and defines each property with its default. Only the floor
     * property's default depends on the argument, and the no-argument constructor passes false.
     */
    public VideoProtocol(boolean hasFloor)
    {
        defineChannel(CHANNEL, PRIORITY);
        defineProperty(ACTIVE_PROPERTY, false, Boolean.FALSE);
        defineProperty(DEBUG_STATE_MACHINE_PROPERTY, true,
                DEBUG_STATE_MACHINE);
        defineProperty(ENABLE_PROPERTY, true, Boolean.FALSE);
        defineProperty(FLOOR_PROPERTY, false, new Boolean(hasFloor));
        defineProperty(WATCH_DOG_DELAY_PROPERTY, true, WATCH_DOG_DELAY);
    }

    /**
     * Gives each control and data command code defined above a label. Any other byte yields
     * bracketed text with its signed decimal value, so (byte) 0x80 prints -128.
     */
    public static String commandName(byte cmd)
    {
        // Video command names by command byte
        switch (cmd) {
        case FLOOR_REQUEST:
            return "Floor Requested";
        case FLOOR_RELEASE:
            return "Floor Released";
        case FLOOR_GRANT:
            return "Floor Granted";
        case FLOOR_REVOKE:
            return "Floor Revoked";
        case QUERY_STATE:
            return "Query State";
        case QUALITY_CC:
            return "Quality Coarse Color";
        case QUALITY_CG:
            return "Quality Coarse Grays";
        case QUALITY_FC:
            return "Quality Fine Color";
        case QUALITY_FG:
            return "Quality Fine Grays";
        case RESUME:
            return "Resume";
        case SUSPEND:
            return "Suspend";
        case USER_OKAY:
            return "User Okay";
        case USER_SLOW:
            return "User Slow";
        case USER_VERY_SLOW:
            return "User Very Slow";
        case USER_SUSPENDED:
            return "User Suspended";
        case VIDEO_DATA_ACK:
            return "Video Data Ack";
        case VIDEO_FRAME:
            return "Video Frame";
        case VIDEO_FRAME_START:
            return "Video Frame Start";
        case VIDEO_FRAME_MIDDLE:
            return "Video Frame Middle";
        case VIDEO_FRAME_END:
            return "Video Frame End";
        case VIDEO_FRAME_MIDDLE_NEED_ACK:
            return "Video Frame Middle Need Ack";
        case VIDEO_FRAME_END_NEED_ACK:
            return "Video Frame End Need Ack";
        case VIDEO_FRAME_START_NEED_ACK:
            return "Video Frame Start Need Ack";
        case VIDEO_FRAME_NEED_ACK:
            return "Video Frame Need Ack";
        default:
            return "[Unknown video command: " + String.valueOf(cmd) + "]";
        }
    }

    /**
     * Delegates to the static commandName, so both give the same text.
     */
    public String commandToString(byte cmd)
    {
        return commandName(cmd);
    }

    /**
     * Each call builds a new VideoResponder, which creates its own VideoProtocol.
     */
    public ProtocolResponder getResponder()
    {
        return new VideoResponder();
    }

    /**
     * Appends the short payload of FLOOR_GRANT and FLOOR_REVOKE messages, while other commands
     * show only their name. A read failure is added to the returned text rather than thrown.
     */
    public String messageToString(byte cmd, DataInputStream inStream)
    {
        String result = commandToString(cmd);
        try {
            switch (cmd) {
            case FLOOR_GRANT:
            case FLOOR_REVOKE:
                result += " - " + String.valueOf(inStream.readShort());
                break;
            }
        } catch (Exception x) {
            result += " - [Exception while decoding message - " + String.valueOf(x)
                    + "]";
        }
        return result;
    }
}
