package com.dormelio.groupware;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.DebugFlag;

import java.io.DataInputStream;

/**
 * This protocol class provides protocol constants and methods used to implement the chair feature of Jinx clients.
 * <p>
 * The protocol channel for sending commands and notifications is "chair". It uses a priority of 2 and defines no
 * directed commands. The protocol defines the following list of group commands/notifications.
 * <dl>
 * <dt><b>RemoveParticipant</b> {@code 1 : Short clientAddr}</dt>
 * <dd>Remove the designated client.</dd>
 * </dl>
 * <p>
 * The protocol defines the following client properties.
 * <dl>
 * <!-- ---------------------------------------------------------------------- -->
 * <dt><b>"chair.role"</b> (Boolean)</dt>
 * <dd>Designates whether any particular client is either in or out of the Chair role represented by this protocol.
 * By default the property is set to FALSE for every new client.</dd>
 * </dl>
 */
public class ChairProtocol extends JinxProtocolAdapter
{
  /*-- CLASS MEMBERS ------------------------------------------------------*/

  /** Enable debug logging. */
  public static final DebugFlag LOGGING = DebugFlag.get("chair");

  /** Command to remove a participant. */
  public static final byte REMOVE_PARTICIPANT = 1;

  /** Chair property prefix. */
  public static final String PROPERTY = "chair";

  /** Chair lock property. */
  public static final String LOCKED_PROPERTY = PROPERTY + ".locked";

  /** Chair role property. */
  public static final String CHAIR_ROLE = PROPERTY + ".role";

  /**
   * CHAIR_OF_RECORD TRUE or FALSE. Marks the "chair of record".
   */
  public static final String CHAIR_OF_RECORD = PROPERTY + ".ofRecord";

  /**
   * Channel on which chair protocol commands are sent.
   */
  public static final String CHANNEL = PROPERTY;

  /**
   * Priority used for chair messages.
   */
  public static final byte PRIORITY = 2;

  /**
   * Name used for System.Permissions dialog.
   */
  public static final String PERMISSION_CTL_NAME = PROPERTY;

  /**
   * Group commands for the "chair" channel.
   */
  private static final String[] CMDS = new String[]
                                               {
    "RemoveParticipant"
                                               };

  /*-- INSTANCE MEMBERS ---------------------------------------------------*/

  /**
   * Create a new chair protocol object.
   */
  public ChairProtocol()
  {
    // This sets up the "chair" channel at priority 2, matching CHANNEL and PRIORITY.
    defineChannel(CHANNEL, PRIORITY);

    // All three properties default to FALSE. LOCKED_PROPERTY is the only one defined with 1 as its
    // second argument.
    defineProperty(LOCKED_PROPERTY, (byte) 1, Boolean.FALSE);
    defineProperty(CHAIR_ROLE, (byte) 0, Boolean.FALSE);
    defineProperty(CHAIR_OF_RECORD, (byte) 0, Boolean.FALSE);
  }

  /**
   * Returns a description for the identified command.
   *
   * @param cmd the command.
   *
   * @return a description of the command (non-null).
   */
  public String commandToString(byte cmd)
  {
    try
    {
      // Commands are numbered from 1, so command 1 maps to CMDS[0]. Any other value, such as 0, a
      // negative number or 2, goes out of bounds and ends up in the catch. Example result: "[
      // invalid chair protocol command - 2 ]".
      return CMDS[cmd - 1];
    }
    catch (Exception ex)
    {
      return "[ invalid chair protocol command - " + cmd + " ]";
    }
  }

  /**
   * Returns a description of the specified command message.
   *
   * @param cmd the command.
   * @param str the message contents.
   *
   * @return a String description of the message.
   */
  public String messageToString(byte cmd, DataInputStream str)
  {
    String desc = commandToString(cmd);

    if (cmd == REMOVE_PARTICIPANT)
    {
      try
      {
        // The REMOVE_PARTICIPANT payload is a single short address, giving for example
        // "RemoveParticipant(5)". If the stream ends early, "[missing address]" is appended
        // instead. Other commands are not decoded.
        desc += "(" + str.readShort() + ")";
      }
      catch (Exception ex)
      {
        desc += "[missing address]";
      }
    }

    return desc;
  }

  /**
   * Returns a {@code Chair} object on the current chair list.
   *
   * @param connection the local {@code Connection}.
   *
   * @return a {@code Chair} object.
   */
  @Deprecated
  public static Chair getChair(Connection connection)
  {
    return new Chair(connection, PROPERTY);
  }

  /**
   * Returns a {@code Chair} object on the current chair list.
   *
   * @param clients the local {@code ClientList}.
   *
   * @return a {@code Chair} object.
   */
  @Deprecated
  public static Chair getChair(ClientList clients)
  {
    // If clients is null, or it has no connection, the result is an empty, unvalidated Chair over
    // a new ClientList.
    Connection connection = null;
    if (clients != null)
      connection = clients.getConnection();
    return new Chair(connection, PROPERTY);
  }

  /**
   * Returns a {@code Chair} object on the chair of record list.
   *
   * @param clients the local {@code ClientList}.
   *
   * @return a {@code Chair} object.
   */
  public static Chair getChairOfRecord(ClientList clients)
  {
    Connection connection = null;
    if (clients != null)
      connection = clients.getConnection();
    return new Chair(connection, CHAIR_OF_RECORD);
  }

  /**
   * Determines if the specified address is currently in the designated chair list.
   *
   * @param clients the local {@code ClientList}.
   * @param addr the address to search for.
   *
   * @return true if the address is in the local chair list, otherwise false.
   */
  public boolean isChair(ClientList clients, short addr)
  {
    // This reads the per-client CHAIR_ROLE flag, not the list stored under PROPERTY. An unknown
    // address gives false. clients must be non-null.
    ClientInfo ci = clients.get(addr);
    if (ci == null)
      return false;
    return ci.getProperty(CHAIR_ROLE, false);
  }

  /**
   * Determines if we are currently a member of the designated chair list.
   *
   * @param clients the local {@code ClientList}.
   *
   * @return true if the local {@code Client} is in the local chair list, otherwise false.
   */
  public boolean amChair(ClientList clients)
  {
    // If the list has no entry for this client, the result is false.
    ClientInfo ci = clients.getMyClient();
    if (ci == null)
      return false;
    return ci.getProperty(CHAIR_ROLE, false);
  }

  /**
   * Returns a list of all the current chair client addresses from the local {@code ClientList}.
   *
   * @param clients the local {@code ClientList}.
   *
   * @return an array of addresses that represents the local chair list.
   */
  public short[] getChairList(ClientList clients)
  {
    // This returns null when the property is unset. A value that is not a short[] throws
    // ClassCastException.
    return (short[]) clients.getProperty(PROPERTY);
  }

  /**
   * Returns a {@code Chair} object on the current chair list.
   *
   * @param clients the local {@code ClientList}.
   *
   * @return a {@code Chair} object.
   */
  public Chair fetchChair(ClientList clients)
  {
    // This goes through the deprecated static factory, so the list is validated when the
    // connection is the server's.
    return getChair(clients);
  }

  /**
   * Returns a {@code Chair} object on the current chair list.
   *
   * @param client the server's {@code Connection}.
   *
   * @return a {@code Chair} object.
   */
  public Chair fetchChair(Connection client)
  {
    return getChair(client);
  }

  /**
   * Returns a {@code Chair} object using the passed property value as the chair list.
   *
   * @param theConnection a client or server Connection. The {@code ClientList} will be obtained from this connection.
   *          If the connection is null, then a new {@code ClientList} will be created.
   * @param obj the property value (which must be short[]) to use as the chair list.
   *
   * @return a {@code Chair} object.
   */
  public Chair makeChair(Connection theConnection, Object obj)
  {
    // This is an unvalidated snapshot of obj; see the Chair(Connection, Object) constructor.
    return new Chair(theConnection, obj);
  }

  /**
   * Returns a {@code Chair} object on the current chair list.
   *
   * @param theConnection a client or server Connection. The {@code ClientList}, chair list, and Chair object all will
   *          be obtained from this connection. If the connection is null, then a new {@code ClientList} will be created
   *          and an empty chair list will be returned.
   *
   * @return a {@code Chair} object.
   */
  public Chair makeChair(Connection theConnection)
  {
    // The result is the validated list read from the "chair" property.
    return new Chair(theConnection, PROPERTY);
  }
}
