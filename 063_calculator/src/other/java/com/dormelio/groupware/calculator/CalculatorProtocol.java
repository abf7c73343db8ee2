package com.dormelio.groupware.calculator;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
 * Implementation of the protocol used by the Calculator tool.
 */
public class CalculatorProtocol
  extends JinxProtocolAdapter
{
  /** Calculator variant of SET_FUNCTION command */
  public static final byte SET_FUNCTION 	= 1;
  /** Calculator variant of SET_COORD_SPACE command */
  public static final byte SET_COORD_SPACE 	= 2;
  /** Calculator variant of SET_GRID command */
  public static final byte SET_GRID		= 3;
  /** Calculator variant of SET_MARK command */
  public static final byte SET_MARK		= 4;
  /** Calculator variant of CLEAR_MARK command */
  public static final byte CLEAR_MARK		= 5;

  /** Calculator client/server protocol channel */
  public static final String CHANNEL				= "calculator";
  /** Priority of the calculator protocol channel */
  public static final byte PRIORITY				= 2;

  /** The property used to indicate that an attendee has permission to use the calculator */
  public static final String ACCESS_PROPERTY 	= "calculatorAccess";
  /** The property used to indicate that an attendee is using the calculator. */
  public static final String ACTIVE_PROPERTY	= "calculatorActive";
  /** The property used to indicate that the calculator is locked against annotation changes */
  public static final String LOCKED_PROPERTY	= "calculatorLocked";
  /** The property used to indicate whether the calculator is visible. */
  public static final String VISIBLE_PROPERTY	= "calculatorVisible";

  /**
   * Create a new calculator protocol defining the standard calculator channel
   * and properties.
   */
  public CalculatorProtocol()
  {
    // Access is off by default, so attendees start without calculator permission.
    this(false);
  }

  /**
   * Create a new calculator protocol defining the standard calculator channel
   * and properties using dftAccess as the default access permission.
   *
   * @param dftAccess initial access permission (<I>true</I> ensures each person
   *                  has calculator access by default)
   */
  public CalculatorProtocol(boolean dftAccess)
  {
    defineChannel(CHANNEL, PRIORITY);

    defineProperty(ACCESS_PROPERTY, (byte) 0, (dftAccess) ? Boolean.TRUE : Boolean.FALSE);
    defineProperty(ACTIVE_PROPERTY, (byte) 0, Boolean.FALSE);
    defineProperty(LOCKED_PROPERTY, (byte) 1, Boolean.FALSE);
    defineProperty(VISIBLE_PROPERTY, (byte) 1, Boolean.FALSE);
  }

  /**
   * Return a String containing the name of the command. If cmd is not a
   * member of the protocol, return the String <I>Invalid calculator protocol
   * command - cmd</I>.
   *
   * @param cmd the command id
   * @return the name of the command as a string
   */
  public String commandToString(byte cmd)
  {
    // Unknown ids are reported as text rather than thrown, so logging a message never fails on a
    // bad command.
    switch (cmd)
    {
      case SET_FUNCTION:
        return "SetFunction";
      case SET_COORD_SPACE:
        return "SetCoordSpace";
      case SET_GRID:
        return "SetGrid";
      case SET_MARK:
        return "SetMark";
      case CLEAR_MARK:
        return "ClearMark";
      default: 
        return "Invalid calculator protocol command - " + cmd;
    }
  }

  /**
   * Convert the specified message to a String. The result holds the name of
   * the command, the leading short of the message in parentheses and, for
   * commands with content, a description of that content. If the content
   * can't be decoded, the exception is appended instead.
   *
   * @param cmd the command id of the message
   * @param in the input stream to use when reading the contents of the message
   *
   * @return the message as a String
   */
  public String messageToString(byte cmd, DataInputStream in)
  {
    String command = commandToString(cmd);

    try
    {
      // Every message starts with a short, whatever its command, so it is read before the command
      // is checked. Invalid commands still consume it.
      command += "(" + in.readShort() + ")";

      switch (cmd)
      {
        case SET_FUNCTION:
          // Fields must be read in the order they were written: a byte, a UTF string, a boolean,
          // then three shorts for red, green and blue.
          command += " - #" + in.readByte() + ": '" + in.readUTF() + "' " + (in.readBoolean() ? "enabled" : "disabled") + " RGB=" + in.readShort() + "," + in.readShort() + "," + in.readShort();
          break;

        case SET_COORD_SPACE:
          // Four doubles, printed as the X range and then the Y range.
          command += " - X=" + in.readDouble() + ".." + in.readDouble() + ", Y=" + in.readDouble() + ".." + in.readDouble(); 
          break;

        case SET_GRID:
          command += " - " + in.readDouble();             
          break;

        case SET_MARK:
          // Two doubles, printed separated by a comma.
          command += " - " + in.readDouble() + "," +  in.readDouble();
          break;

        // CLEAR_MARK carries nothing after the leading short.
        case CLEAR_MARK:
          break;
      }
    }
    catch (Exception ex)
    {
      // A short or truncated message ends here with EOFException, and the text decoded so far is
      // kept in front of the error.
      command += " - Exception while decoding message - " + ex;
    }

    return command;
  }

}
