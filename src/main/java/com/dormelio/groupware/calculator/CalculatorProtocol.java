package com.dormelio.groupware.calculator;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * The protocol associated with calculator objects.
 */
public class CalculatorProtocol
  extends JinxProtocolAdapter
{
  /**
   * Set function command. Payload is - int16 <B>SRC</B>, int8 <B>FNNBR</B>,
   * UTF <B>EXPRESSION</B>, boolean <B>VISIBLE</B>, int16 <B>RED</B>, int16
   * <B>GREEN</B>, int16 <B>BLUE</B>.
   */
  public static final byte SET_FUNCTION = 1;

  /**
   * Set coordinate space command. Payload is - int16 <B>SRC</B>, double
   * <B>MINX</B>, double <B>MAXX</B>, double <B>MINY</B>, double <B>MAXY</B>.
   */
  public static final byte SET_COORD_SPACE = 2;

  /**
   * Set gridline spacing. Payload is - int16 <B>SRC</B>, double <B>SPACING</B>.
   */
  public static final byte SET_GRID = 3;

  /**
   * Set mark command. Payload is - int16 <B>SRC</B>, double <B>X</B>,
   * double <B>Y</B>.
   */
  public static final byte SET_MARK = 4;

  /**
   * Clear mark command. Payload is - int16 <B>SRC</B>.
   */
  public static final byte CLEAR_MARK = 5;


  /**
   * The default calculator channel name.
   */
  public static final String CHANNEL = "calculator";

  /**
   * The default priority to give to the calculator channel.
   */
  public static final byte PRIORITY = 2;


  /**
   * Access property - true if current calculator can be altered by this client.
   */
  public static final String ACCESS_PROPERTY  = "calculatorAccess";

  /**
   * Active property - true if this calculator is currently active.
   */
  public static final String ACTIVE_PROPERTY  = "calculatorActive";

  /**
   * Locked Property - true if the default calculator display is locked.
   */
  public static final String LOCKED_PROPERTY  = "calculatorLocked";

  /**
   * Visible Property - true if the default calculator display is visible.
   */
  public static final String VISIBLE_PROPERTY = "calculatorVisible";

  /**
   * Shared Property - true if the default calculator display is shared.
   */
  public static final String SHARE_PROPERTY   = "calculatorShared";


/**
 * Constructs a new CalculatorProtocol object.
 */
  public CalculatorProtocol()
  {
    // Without an explicit value, clients start without calculator access.
    this(false);
  }

/**
 * Constructs a new CalculatorProtocol object.
 *
 * @param dftAccess the default calculator access property value
 */
  public CalculatorProtocol(boolean dftAccess)
  {
    // Define the channel...
    defineChannel(CHANNEL, PRIORITY);

    // Our channel properties
    defineProperty(ACCESS_PROPERTY, (byte)0, dftAccess?
      Boolean.TRUE : Boolean.FALSE);
    // Every property starts out FALSE, except access, which follows dftAccess.
    defineProperty(ACTIVE_PROPERTY, (byte)0, Boolean.FALSE);
    defineProperty(LOCKED_PROPERTY, (byte)1, Boolean.FALSE);
    defineProperty(VISIBLE_PROPERTY, (byte)1, Boolean.FALSE);
    defineProperty(SHARE_PROPERTY, (byte)1, Boolean.FALSE);
  }

  /**
   * Return string-ized command
   *
   * @param  cmd  which command ID
   * @return String formatted name of command.
   */
  public String commandToString(byte cmd)
  {
    // Unknown IDs are reported with their numeric value so bad traffic can still be logged.
    switch (cmd)
    {
      case SET_FUNCTION:
        return("SetFunction");

      case SET_COORD_SPACE:
        return("SetCoordSpace");

      case SET_GRID:
        return("SetGrid");

      case SET_MARK:
        return("SetMark");

      case CLEAR_MARK:
        return("ClearMark");

      default:
        return("Invalid calculator protocol command - " + cmd);
    }
  }

  /**
   * Return string-ized message.
   *
   * @param  command  command(int ) type
   * @param  str      message's data stream
   * @return String formatted name of command.
   */
  public String messageToString(byte command, DataInputStream str)
  {
    // The command name is always part of the result, even if payload decoding fails below.
    String cmd = commandToString(command);

    try
    {
      // Every command's payload begins with the int16 source, including CLEAR_MARK, whose payload
      // is only that field. It must be read before the command-specific fields.
      cmd = cmd +
        "(" + str.readShort() + ")"; // payload source identifier

      switch (command)
      {
        // Java evaluates string concatenation left to right, so these reads happen in wire order.
        // Reordering the expression would misread the payload.
        case SET_FUNCTION:
          cmd = cmd +
            " - #" + str.readByte() + // fn number
            ": '" + str.readUTF() + "' " + (str.readBoolean() ?
              "enabled" : "disabled") + // function expr and visibility state
            " RGB=" + str.readShort() + "," + str.readShort() + "," +
            str.readShort(); // function RGB values

          break;

        case SET_COORD_SPACE:
          cmd = cmd +
            " - X=" + str.readDouble() + ".." + str.readDouble() + ", Y=" +
            str.readDouble() + ".." + str.readDouble();

          break;

        case SET_GRID:
          cmd = cmd +
            " - " + str.readDouble();

          break;

        case SET_MARK:
          cmd = cmd +
            " - " + str.readDouble() + "," + str.readDouble();

          break;

        // CLEAR_MARK and unknown commands have nothing beyond the source field to show.
        default:
          break;
      }
    }
    catch (Exception ex)
    {
      // A short or malformed payload ends up here, so this method never throws and returns
      // whatever was decoded so far.
      cmd = cmd + " - Exception while decoding message - " + ex;
    }

    return(cmd);
  }


  /**
   * Create the responder for this protocol.
   *
   * @return a responder to handle the protocol
   */
  public ProtocolResponder getResponder()
  {
    // Each call returns a fresh responder with its own index-tracking state.
    return(new CalculatorResponder());
  }
}
