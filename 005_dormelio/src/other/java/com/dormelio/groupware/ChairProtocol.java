package com.dormelio.groupware;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
 * The protocol used to control various parts of the Chair role.
 * 
 */

public class ChairProtocol extends JinxProtocolAdapter
{
  /**
   * A command to remove a participant. The DataInputStream will contain an
   * 'address' short, identifying the client in question.
   */

  public static final byte REMOVE_PARTICIPANT = 1;

  /**
   * Key value for setting/getting the active chair.
   * 
   */
  public static final String PROPERTY = "chair";

  /**
   * Key value for setting/getting the recorded chair.
   * 
   */
  public static final String CHAIR_OF_RECORD = "chairOfRecord";

  /**
   * Key value for the chair locked flag.
   * 
   */
  public static final String LOCKED_PROPERTY = PROPERTY + ".locked";

  /**
   * The text representation of the Chair Control Channel.
   * 
   */
  public static final String CHANNEL = PROPERTY;

  /**
   * The priority value for the Chair channel.
   * 
   */
  public static final byte PRIORITY = 2;

  //	The commands for this protocol
  private static final String[] CMDS =
  {
	"RemoveParticipant"
	};

  /**
   * Constructor that defines the chair channel and properties.
   */

  public ChairProtocol()
  {
    // Both chair lists start as empty short arrays and the lock starts false, so Chair never reads
    // null from a defined property.
    defineChannel(CHANNEL, PRIORITY);

    defineProperty(PROPERTY, true, new short[0]);
    defineProperty(CHAIR_OF_RECORD, true, new short[0]);
    defineProperty(LOCKED_PROPERTY, true, Boolean.FALSE);
  }

  //	Convert various pieces of information into strings.
  public String commandToString(byte cmd)
  {
    // Commands are numbered from 1: REMOVE_PARTICIPANT (1) maps to CMDS[0]. Any other value,
    // including 0 and negatives, indexes out of range and falls into the catch.
    try
    { return(CMDS[cmd-1]); }
    catch (Exception ex)
    { return("[ invalid chair protocol command - " + cmd + " ]"); }
  }

  //	A handy utility for debugging commands.
  public String messageToString(byte cmd, DataInputStream stream)
  {
    String desc = commandToString(cmd);
    // Consumes one short from the stream, so the stream is advanced past the address. A short read
    // yields the placeholder text instead.
    if (cmd==REMOVE_PARTICIPANT)
    {
      try
      { desc += "(" + stream.readShort() + ")"; }
      catch (Exception ex)
      { desc += "[missing address]"; }
    }
    return(desc);
  }

  /**
   * A handy method to get a {@link Chair} object built from a
   * {@link Connection} that you already have around.
   * 
   */

  public static Chair getChair(Connection connection)
  { return(new Chair(connection, PROPERTY)); }

  /**
   * A handy method to get a {@link Chair} object built from a
   * {@link ClientList} that you already have around.
   * 
   */

  public static Chair getChair(ClientList clients)
  {
    // A null list gives a chair with no connection, backed by its own empty client list. Its
    // changes reach no shared property.
    Connection connection = null;
    if (clients!=null) connection = clients.getConnection();
    return(new Chair(connection, PROPERTY));
  }

  /**
   * A handy method to get a {@link Chair} object built from a
   * {@link Connection} that you already have around.
   * 
   */

  public static Chair getChairOfRecord(Connection connection)
  { return(new Chair(connection, CHAIR_OF_RECORD)); }

  /**
   * A handy method to get a {@link Chair} object built from a
   * {@link ClientList} that you already have around.
   * 
   */

  public static Chair getChairOfRecord(ClientList clients)
  { return(new Chair(clients.getConnection(), CHAIR_OF_RECORD)); }

}
