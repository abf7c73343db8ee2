package com.dormelio.groupware.hand;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
 * This class defines the protocol and client properties required by the Hand
 * component.
 *
 * The property "hand.index" is of type Short and has an initial value of
 * NONE.  A client with no raised hand has the value NONE.
 *
 * The commands raise a hand, lower a single hand, lower all hands and lower
 * the hands of a group.
 */
public class HandProtocol extends JinxProtocolAdapter
{
  /** Command to raise a hand */
  static public final byte RAISE_HAND = 1;

  /** Command to lower a hand */
  static public final byte LOWER_HAND = 2;

  /** Command to lower all hands */
  static public final byte LOWER_ALL_HANDS = 3;

  /** Command to lower the hands of a group */
  static public final byte LOWER_GROUP_HANDS = 4;

  /** Empty hand emotion */
  public final static char EMOTION_NONE = ' ';

  /** Laugh hand emotion */
  public final static char EMOTION_LAUGH = 'l';

  /** Claps hand emotion */
  public final static char EMOTION_CLAP = 'c';

  /** Confused hand emotion */
  public final static char EMOTION_CONFUSED = '?';

  /** angry hand emotion */
  public final static char EMOTION_ANGRY = 'a';

  /** Property name string */
  public static final String PROPERTY = "hand.index";

  /** Property name string */
  public static final String COUNT_PROPERTY = "hand.count";

  /** Property name string */
  public static final String EMOTION_PROPERTY = "hand.emotion";

  /** Property name string */
  public static final String NOTIFY_ON_JOIN_PROPERTY = "hand.notifyOnJoin";

  /** The hand channel constant */
  public final static String CHANNEL = "hand";

  /** The hand priority constant */
  public final static byte PRIORITY = 2;

  /** This is the value for the property when there is no raised hand. */
  public static final short NONE = 0;

  /** Command names, indexed by command number - 1 */
  private static final String[] COMMANDS =
  {
    "RaiseHand",
    "LowerHand",
    "LowerAllHands",
    "LowerGroupHands"
  };


  /**
   * <CODE>HandProtocol</CODE> constructor
   */
  public HandProtocol()
  {
    defineChannel(CHANNEL, PRIORITY);
    // hand.index starts at NONE (0), so a client for whom the property was never set reads as
    // having no raised hand.
    defineProperty(PROPERTY, (byte) 0, Short.valueOf(NONE));
    defineProperty(COUNT_PROPERTY, (byte) 1, Short.valueOf(NONE));
    defineProperty(EMOTION_PROPERTY, (byte) 0,
      Character.valueOf(EMOTION_NONE));
    defineProperty(NOTIFY_ON_JOIN_PROPERTY, (byte) 1, Boolean.FALSE);
  }


  /**
   * Returns the string name of the given command number.
   *
   * @param   cmd  the command number to be converted to a string
   * @return string representation of this command
   */
  public String commandToString(byte cmd)
  {
    String result = null;

    try
    {
      // Commands are numbered from 1, so RAISE_HAND (1) maps to slot 0. A cmd of 0, a negative cmd
      // or one above 4 falls outside the array and is caught below.
      result = COMMANDS[cmd - 1];
    }
    catch (Exception ex)
    {
      // Any unknown command number becomes a readable placeholder instead of an exception, so
      // describing a message never fails.
      result = "[ invalid hand protocol command - " + cmd + " ]";
    }

    return (result);
  }


  /**
   * Override of super class method in order to provide meaningful nicknames
   * for this components messages.
   *
   * @param   cmd  the command for the message
   * @param   in  input stream containing the data
   * @return a nice String that describes this message
   */
  @Override
  public String messageToString(byte cmd, DataInputStream in)
  {
    String desc = commandToString(cmd);

    switch (cmd)
    {
      // Only these two commands carry a payload, a single short: the client address for LOWER_HAND
      // and the group id for LOWER_GROUP_HANDS, as HandInfoColumn writes them.
      case LOWER_HAND:
      case LOWER_GROUP_HANDS:
        try
        {
          short arg = in.readShort();
          desc += " - " + arg;
        }
        catch (Exception ex)
        {
          // A short or missing payload is reported in the text rather than thrown, so a bad
          // message can still be described.
          desc += " - **** encoding error ****";
        }

        break;

      // These commands carry no payload, so nothing is read from the stream.
      case RAISE_HAND:
      case LOWER_ALL_HANDS:
      default:
        break;
    }

    return (desc);
  }


  /**
   * Determine if the specified client has a hand raised
   *
   * @param cinfo the client to test
   * @return true if the client cinfo has a raised hand
   */
  public static boolean isHandRaised(ClientInfo cinfo)
  {
    // Any non-zero index counts as raised. A client without the property gets the default NONE and
    // counts as lowered.
    return cinfo.getProperty(PROPERTY, NONE) != NONE;
  }
}
