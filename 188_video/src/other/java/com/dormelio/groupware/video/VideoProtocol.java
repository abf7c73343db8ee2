package com.dormelio.groupware.video;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * Protocol specification for the SBox video server and clients.
 */
public class VideoProtocol extends JinxProtocolAdapter
{
  /** Channel name without leading/trailing percent signs. */
  public static final String CHANNEL = "video";

  /** Protocol priority. */
  public static final byte PRIORITY = 2;


  // Commands:

  /**
   * "JINX%video FLOOR_REQUEST%"
   * Not allowed in file transfers or floor sharing mode.
   */
  public static final byte FLOOR_REQUEST = 1;

  /**
   * "JINX%video FLOOR_RELEASE%"
   * Not allowed in file transfers or floor sharing mode.
   */
  public static final byte FLOOR_RELEASE = 2;

  /**
   * "JINX%video:FLOOR_GRANT% {address:2}"
   * Not allowed in file transfers or floor sharing mode.
   */
  public static final byte FLOOR_GRANT = 3;

  /**
   * "JINX%video:FLOOR_REVOKE% {address:2}"
   * Not allowed in file transfers or floor sharing mode.
   * This notification informs you that you are no longer allowed to broadcast
   * video.  You should immediately stop capturing and sending video.  It is
   * permissible and usual for another client to receive this notification
   * before receiving the FLOOR_GRANT notification for the same client (or a
   * different client, for that matter).  In this case, you must be prepared
   * to handle multiple active broadcasters, and to pass incoming registration
   * blocks to more than one decoder.
   */
  public static final byte FLOOR_REVOKE = 4;

  /**
   * "JINX%video:QUALITY_CC%"
   * Reply by server.  Codes 0x05 through 0x0A (MG) are mutually exclusive.
   * This notification informs you that you sending volume is low enough for
   * <b>very</b> high quality video.
   */
  public static final byte QUALITY_CC = 5;

  /**
   * "JINX%video:QUALITY_CG%"
   * Reply by server.  Codes 0x05 through 0x0A (MG) are mutually exclusive.
   * This notification informs you that you sending volume is low enough for
   * high quality video.
   */
  public static final byte QUALITY_CG = 6;

  /**
   * "JINX%video:QUALITY_FC%"
   * Reply by server.  Codes 0x05 through 0x0A (MG) are mutually exclusive.
   * This notification informs you that you should throttle your sending volume
   * to achieve medium quality video.
   */
  public static final byte QUALITY_FC = 7;

  /**
   * "JINX%video:QUALITY_FG%"
   * Reply by server.  Codes 0x05 through 0x0A (MG) are mutually exclusive.
   * This notification informs you that you should throttle your sending volume
   * to achieve medium quality video.
   */
  public static final byte QUALITY_FG = 8;

  /**
   * "JINX%video:QUALITY_MC%"
   * Reply by server.  Codes 0x05 through 0x0A (MG) are mutually exclusive.
   * This notification informs you that you should throttle your sending volume
   * to achieve medium quality video.
   */
  public static final byte QUALITY_MC = 9;

  /**
   * "JINX%video:QUALITY_MG%"
   * Reply by server.  Codes 0x05 through 0x0A (MG) are mutually exclusive.
   * This notification informs you that you should throttle your sending volume
   * to achieve medium quality video.
   */
  public static final byte QUALITY_MG = 10;

  /**
   * "JINX%video:QUERY_STATE%"
   * Reply by server.
   * This notification informs you that your video capture and broadcast state
   * has fallen behind and must be reinitialized.
   */
  public static final byte QUERY_STATE = 11;

  /**
   * "JINX%video:RESUME%"
   * Not allowed in file transfers.
   */
  public static final byte RESUME = 12;

  /**
   * "JINX%video:SUSPEND%"
   * Not allowed in file transfers.
   */
  public static final byte SUSPEND = 13;

  /**
   * "JINX%video:USER_OKAY%"
   * Reply by server.  Codes 0x0E through 0x11 are mutually exclusive.
   * This notification informs you that your sending, network, and receiving
   * rates are ideal.
   */
  public static final byte USER_OKAY = 14;

  /**
   * "JINX%video:USER_SLOW%"
   * Reply by server.  Codes 0x0E through 0x11 are mutually exclusive.
   * This notification informs you that your sending, network, and/or receiving
   * rates are below desired levels.
   */
  public static final byte USER_SLOW = 15;

  /**
   * "JINX%video:USER_VERY_SLOW%"
   * Reply by server.  Codes 0x0E through 0x11 are mutually exclusive.
   * This notification informs you that your sending, network, and/or receiving
   * rates are very bad and you should stop receiving video and/or stop sending
   * video as well.
   */
  public static final byte USER_VERY_SLOW = 16;

  /**
   * "JINX%video:USER_SUSPENDED%"
   * Reply by server.  Codes 0x0E through 0x11 are mutually exclusive.
   * This notification informs you that the video service has been suspended
   * for your local resources.  The video service must be resumed after the
   * resource problems subside (manually or timed out).
   */
  public static final byte USER_SUSPENDED = 17;

  /**
   * "JINX%video:VIDEO_DATA_ACK%"
   * Sent by each recipient for video broadcast registration block.  Registration
   * is destroyed once all ack notifications are received and all recipient bitsets
   * in the registration are clear.
   */
  public static final byte VIDEO_DATA_ACK = 18;

  /**
   * "JINX%video:FRAME_RATE% count:1"
   * Reply by server.  Sent to inform the client of its current frame rate
   * limit.  This is the maximum frame rate allocated for this client.
   */
  public static final byte FRAME_RATE = 19;

  /**
   * "JINX%video:MAIN_FILMER% userAddress:2"
   * Broadcast to a channel to indicate who local users should watch.
   */
  public static final byte MAIN_FILMER = 20;

  /**
   * "JINX%video:MAIN_FILMER_ALL%"
   * Broadcast to a channel to indicate that local users should watch all
   * registered filmers.
   */
  public static final byte MAIN_FILMER_ALL = 21;

  /**
   * "JINX%video:VIEW_LEADER% userAddress:2"
   * Broadcast to a channel to indicate that local users should follow the view
   * of the specified user.
   */
  public static final byte VIEW_LEADER = 22;

  /**
   * "JINX%video:FRAME_SYNC%"
   * Used to synchronize frame rate adjustments across all clients.
   */
  public static final byte FRAME_SYNC = 23;


  // Data ranges:

  /**
   * "JINX%video:VIDEO_DATA%"
   * The first of the video data command codes.
   */
  public static final int VIDEO_DATA = 0x40;

  /**
   * "JINX%video:VIDEO_DATA_WITH_CRC%"
   * The first of the video data command codes with a CRC byte.
   */
  public static final int VIDEO_DATA_WITH_CRC = 0xA0;

  /**
   * This bit in the command code indicates that the frame is ended by this
   * command.
   */
  public static final byte FRAME_END_FLAG = 1;

  /**
   * This bit in the command code indicates that the frame is started by this
   * command.
   */
  public static final byte FRAME_START_FLAG = 2;

  /**
   * This bit in the command code indicates that a positive acknowledgement is
   * required after processing the frame.
   */
  public static final byte NEED_ACK_FLAG = 4;

  /**
   * The number of bits in the video flags portion of the command code.
   */
  public static final byte VIDEO_FLAGS_CNT = 3;

  /**
   * Bits representing the video flags portion of the command code.
   */
  public static final byte VIDEO_FLAGS_MASK = FRAME_END_FLAG
                                              | FRAME_START_FLAG
                                              | NEED_ACK_FLAG;



  // Specific channel data commands:

  /**
   * Video frame middle packet. 4-byte registration # (MSB)
   * plus data fragment (LE quasi-ZigZag).
   * Also VIDEO_FRAME_MIDDLE_NEED_ACK.
   * The number of data bytes is variable, and is determined by subtracting
   * the 5-byte total of command code, registration #, and CRC from the packet
   * length.
   */
  public static final byte VIDEO_FRAME_MIDDLE = (byte)(VIDEO_DATA
                                                       + (0 & VIDEO_FLAGS_MASK));
  /**
   * Flags add into the low three bits of VIDEO_DATA (0x40), which are zero, so the addition equals
   * a bitwise OR. This code is 0x44 and VIDEO_FRAME_MIDDLE is 0x40.
   */
  public static final byte VIDEO_FRAME_MIDDLE_NEED_ACK = (byte)(VIDEO_DATA
                                                                + (NEED_ACK_FLAG & VIDEO_FLAGS_MASK));

  /**
   * Video frame part end packet. 4-byte registration # (MSB)
   * plus data fragment (LE quasi-ZigZag).
   * Also VIDEO_FRAME_END_NEED_ACK.
   * The number of data bytes is variable, and is determined by subtracting
   * the 5-byte total of command code, registration #, and CRC from the packet
   * length.
   */
  public static final byte VIDEO_FRAME_END = (byte)(VIDEO_DATA
                                                    + (FRAME_END_FLAG & VIDEO_FLAGS_MASK));
  /**
   * 0x40 + (1 | 4) = 0x45; VIDEO_FRAME_END is 0x41.
   */
  public static final byte VIDEO_FRAME_END_NEED_ACK = (byte)(VIDEO_DATA
                                                             + ((FRAME_END_FLAG | NEED_ACK_FLAG) & VIDEO_FLAGS_MASK));

  /**
   * Video frame part start packet. 4-byte registration #
   * (MSB) plus data fragment (LE quasi-ZigZag).
   * Also VIDEO_FRAME_START_NEED_ACK.
   * The number of data bytes is variable, and is determined by subtracting
   * the 5-byte total of command code, registration #, and CRC from the packet
   * length.
   */
  public static final byte VIDEO_FRAME_START = (byte)(VIDEO_DATA
                                                      + (FRAME_START_FLAG & VIDEO_FLAGS_MASK));
  /**
   * 0x40 + (2 | 4) = 0x46; VIDEO_FRAME_START is 0x42.
   */
  public static final byte VIDEO_FRAME_START_NEED_ACK = (byte)(VIDEO_DATA
                                                               + ((FRAME_START_FLAG | NEED_ACK_FLAG) & VIDEO_FLAGS_MASK));

  /**
   * Video frame part only packet. 4-byte registration #
   * (MSB) plus data fragment (LE quasi-ZigZag).
   * Also VIDEO_FRAME_NEED_ACK.
   * The number of data bytes is variable, and is determined by subtracting
   * the 5-byte total of command code, registration #, and CRC from the packet
   * length.
   */
  public static final byte VIDEO_FRAME = (byte)(VIDEO_DATA
                                                + ((FRAME_START_FLAG | FRAME_END_FLAG) & VIDEO_FLAGS_MASK));
  /**
   * 0x40 + 7 = 0x47 is the highest of the eight codes. All of them are below 0x80, so the byte
   * cast keeps them positive.
   */
  public static final byte VIDEO_FRAME_NEED_ACK = (byte)(VIDEO_DATA
                                                         + ((FRAME_START_FLAG | FRAME_END_FLAG | NEED_ACK_FLAG) & VIDEO_FLAGS_MASK));


  // Property names and channel options:

  /**
   * Not allowed in file transfers. Enabled by client and server.
   */
  public static final String ACTIVE_PROPERTY = "videoActive";

  /**
   * Not allowed in file transfers. Development only.  Enabled by client and server.
   */
  public static final String DEBUG_STATE_MACHINE_PROPERTY = "videoStateMachine";

  /**
   * Not allowed in file transfers. Disabled by default by server.
   */
  public static final String ENABLE_PROPERTY = "videoEnable";

  /**
   * Not allowed in file transfers.
   */
  public static final String FLOOR_PROPERTY = "videoFloor";

  /**
   * "videoMaxTalkers count:1"
   * Sent by server to change the limit of simultaneous broadcasters.
   */
  public static final String MAX_FILMERS_PROPERTY = "videoMaxTalkers";
  /**
   * Defined below with default DEFAULT_MAX_FILMERS_LIMIT (6). VideoConstants.MAX_FILMERS_LIMIT (9)
   * is documented as its maximum.
   */
  public static final String MAX_FILMERS_LIMIT_PROPERTY = "videoMaxFilmersLimit";

  /**
   * Number of milliseconds out that we should be receiving registration packets
   * if someone is broadcasting to us.
   */
  public static final String WATCH_DOG_DELAY_PROPERTY = "videoWatchdogDelay";

  /**
   * "JINX%video:videoStatus%"
   * Value numbers range from 0 to 3:
   * <pre>
   * 0 - Clear
   * 1 - Red
   * 2 - Yellow
   * 3 - Yellow/Red
   * </pre>
   */
  public static final String STATUS_PROPERTY = "videoStatus";

  /** Status value signifying no problems. */
  public static final int STATUS_CLEAR = 0;

  /** Status value signifying more sender trouble (overflow). */
  public static final int STATUS_RED = 1;

  /** Status value signifying more receiver trouble (underflow). */
  public static final int STATUS_YELLOW = 2;

  /** Status value signifying both sender and receiver trouble (overflow). */
  public static final int STATUS_YELLOW_RED = 3;



  public VideoProtocol()
  {
    // With no argument, ENABLE_PROPERTY and FLOOR_PROPERTY both start false.
    this(false);
  }


  /**
   * defaultAccess seeds the default of both ENABLE_PROPERTY and FLOOR_PROPERTY.
   */
  public VideoProtocol(boolean defaultAccess)
  {
    // Registered under the bare name "video" at priority 2.
    defineChannel(CHANNEL, PRIORITY);
    // Defaults: active and state-machine debugging off, one filmer, filmer limit 6, and a 5000 ms
    // watchdog delay.
    defineProperty(ACTIVE_PROPERTY, (byte)0, Boolean.FALSE);
    defineProperty(DEBUG_STATE_MACHINE_PROPERTY, (byte)1, Boolean.FALSE);
    defineProperty(ENABLE_PROPERTY, (byte)1, new Boolean(defaultAccess));
    defineProperty(FLOOR_PROPERTY, (byte)0, new Boolean(defaultAccess));
    defineProperty(MAX_FILMERS_PROPERTY, (byte)1, new Integer(VideoConstants.DEFAULT_MAX_FILMERS));
    defineProperty(MAX_FILMERS_LIMIT_PROPERTY, (byte)1, new Integer(VideoConstants.DEFAULT_MAX_FILMERS_LIMIT));
    defineProperty(WATCH_DOG_DELAY_PROPERTY, (byte)1, new Integer(5000));
  }


  public static String commandName(byte command)
  {
    // Masked to unsigned so codes at 0x80 and above, such as the 0xA0 CRC range, are not read as
    // negative and sent to the control switch.
    if ((command & 0xFF) < VIDEO_DATA)
    {
      // Control codes are all below 0x40, so matching the signed byte directly is exact here.
      switch (command)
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
        case VIEW_LEADER:
          return "VIEW_LEADER";
        default:
          return "[Unknown video command: " + command + "]";
      }
    }

    else
    {
      // Each filmer gets a run of eight codes, and the low three bits are the flags. Example: 0x4D
      // gives (77 - 64) / 8 = filmer 1 and flags 77 & 7 = 5, which is VIDEO_FRAME_END_NEED_ACK.
      // Codes in the CRC range are numbered from VIDEO_DATA as well, so 0xA0 reports filmer 12.
      int filmerNum = ((command & 0xFF) - (VIDEO_DATA & 0xFF)) / 8;
      // Map the flag bits back onto the base video data command codes
      switch ((command & 7) + VIDEO_DATA)
      {
        case VIDEO_FRAME_MIDDLE:
          return "VIDEO_FRAME_MIDDLE_" + filmerNum;
        case VIDEO_FRAME_END:
          return "VIDEO_FRAME_END_" + filmerNum;
        case VIDEO_FRAME_START:
          return "VIDEO_FRAME_START_" + filmerNum;
        case VIDEO_FRAME:
          return "VIDEO_FRAME_" + filmerNum;
        case VIDEO_FRAME_MIDDLE_NEED_ACK:
          return "VIDEO_FRAME_MIDDLE_NEED_ACK_ #" + filmerNum;
        case VIDEO_FRAME_END_NEED_ACK:
          return "VIDEO_FRAME_END_NEED_ACK_" + filmerNum;
        case VIDEO_FRAME_START_NEED_ACK:
          return "VIDEO_FRAME_START_NEED_ACK_" + filmerNum;
        case VIDEO_FRAME_NEED_ACK:
          return "VIDEO_FRAME_NEED_ACK_" + filmerNum;
        default:
          return "[Unknown video command: " + command + "]";
      }
    }
  }


  public String commandToString(byte command)
  {
    // Delegates to the static form, so names match with or without an instance.
    return commandName(command);
  }


  public ProtocolResponder getResponder()
  {
    // Every call builds a new responder with its own filmer table.
    return new VideoResponder();
  }


  public String messageToString(byte command,
                                DataInputStream in)
  {
    // Every command gets a name; only grant, revoke and frame rate also show their payload.
    String ret = commandToString(command);

    try
    {
      switch (command)
      {
        case FLOOR_GRANT:
        case FLOOR_REVOKE:
          // DataInputStream.readShort reads two bytes big-endian as a signed value.
          short user = in.readShort();
          ret += " - " + user;
          break;

        case FRAME_RATE:
          // Masked so rates from 128 to 255 print as positive numbers.
          int fRate = ((int)in.readByte()) & 0xFF;
          ret += " = " + fRate;
          break;
      }
    }
    catch (Exception ex)
    {
      // A short or malformed payload, such as an EOFException, is appended to the text instead of
      // thrown, so formatting a message never fails.
      ret += " - [Exception while decoding message - " + ex + "]";
    }

    return ret;
  }

}
