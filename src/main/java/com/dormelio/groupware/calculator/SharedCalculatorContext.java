package com.dormelio.groupware.calculator;

import com.dormelio.groupware.ActivityTimer;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * Adds network connectivity to a local shared context. This class is tied to
 * the connection protocol and the channel implementation and so should not be
 * too widely used.  Any commands received from the server are assumed to be
 * already properly ordered. By the same token, any commands processed from the
 * local user are totally ordered and sent immediately without any additional
 * synchronization.  A situation exists though when the user drags an object
 * under the mouse.  In this case replaying the data stream would result in
 * 'jumpy' graphing and so some of these events have to be delayed.  While
 * dragging, function, coordinate space, grid and mark changes are held back
 * until the drag is completed.
 */
public class SharedCalculatorContext
  extends LocalCalculatorContext
  implements PropertyChangeListener, ChannelDataListener
{
  /**
   * Bits 0 and 1 are function slots, matching setPending(1 << index): slot 0 gives 0x01 and slot 1
   * gives 0x02. setDragging flushes only these two slots.
   */
  private static final int FUNC_0_MASK = 0x01;
  private static final int FUNC_1_MASK = 0x02;
  private static final int SPACE_MASK = 0x04;
  private static final int MARK_MASK = 0x08;
  private static final int GRID_MASK = 0x10;

  /**
   * The JINX channel used to transfer events on between clients.
   */
  private Channel channel = null;

  /**
   * Our client list so we can find out who's sending.
   */
  protected ClientList clients = null;

  /**
   * A set of bits identify the values currently dirty while displaying a drag.
   */
  private int pendingMask = 0;

  /**
   * Object used to lock access to modify the pending mask.
   */
  private Object pendingLock = new Object();

  /**
   * Our overall activity timer used to trigger the calculators 'active'
   * property.
   */
  private ActivityTimer activityMgr = null;


/**
 * Construct an empty calculator context instance. A connection must be made
 * using the connect() method before any data is useful.
 */
  public SharedCalculatorContext()
  {
  }

  /**
   * Connect this context to a channel and its associated client list.
   *
   * @param chnl the channel to associate
   * @param clnts ClientList associated with the channel
   */
  public void connect(Channel chnl, ClientList clnts)
  {
    // Both fields are replaced together. A later disconnect() clears both.
    channel = chnl;
    clients = clnts;

    // Only track activity when the local address is non-zero.
    if (clients.getMyAddress() != 0)
    {
      // Activity is only tracked when the local address is non-zero. Otherwise readFrom skips
      // reporting.
      activityMgr = new ActivityTimer(clients,
        CalculatorProtocol.ACTIVE_PROPERTY);
    }
  }

  /**
   * Disconnect from the channel and its associated client list.
   */
  public void disconnect()
  {
    channel = null;
    clients = null;

    // Get a local copy so the Timer can be closed 'offline'
    ActivityTimer tm = activityMgr;
    // The field is cleared before shutdown, so readFrom sees null rather than a timer being shut
    // down.
    activityMgr = null;

    // Now shutdown that entry.
    if (tm != null)
    {
      tm.shutdown();
    }
  }

  /**
   * Get the 'connected' state of this context.
   *
   * @return true if the object is associated with an active channel
   */
  public boolean isConnected()
  {
    return channel != null;
  }

  /**
   * Get the writable property for this context. If no client information is
   * present for the local user the result is false. Otherwise the result
   * depends upon access permissions held by the local user.
   *
   * @return the writable state of this context
   */
  public boolean isWritable()
  {
    // No local client entry means no write access.
    ClientInfo me = clients.getMyClient();

    if (me == null)
    {
      return false;
    }

    return me.getProperty(CalculatorProtocol.ACCESS_PROPERTY, false);
  }

  /**
   * Set the current coordinate space. This method is <b>NOT</b> thread-safe.
   *
   * @param spc new coordinate space
   */
  public void setCoordSpace(CoordSpace spc)
  {
    // The local state is set first because the send reads the current value back through the
    // getter.
    super.setCoordSpace(spc);

    if (isDragging())
    {
      setPending(SPACE_MASK);
    }
    else if (isConnected())
    {
      // Local changes are sent with our own address as source and destination 0.
      sendSetSpace(clients.getMyAddress(), (short)0);
    }
  }

  /**
   * Set the spacing between function calculations and gridline displays. This
   * method is <b>NOT</b> thread-safe.
   *
   * @param spacing new gridline spacing
   */
  public void setGridSpacing(double spacing)
  {
    super.setGridSpacing(spacing);

    if (isDragging())
    {
      setPending(GRID_MASK);
    }
    else if (isConnected())
    {
      sendSetGrid(clients.getMyAddress(), (short)0);
    }
  }

  /**
   * Set the new position for the marker. This method is <b>NOT</b> thread-safe.
   *
   * @param mark new marker location
   */
  public void setMark(CoordPair mark)
  {
    super.setMark(mark);

    if (isDragging())
    {
      setPending(MARK_MASK);
    }
    else if (isConnected())
    {
      sendSetMark(clients.getMyAddress(), (short)0);
    }
  }

  /**
   * Set the expression display for this context. This method is <b>NOT</b>
   * thread-safe.
   *
   * @param index function number
   * @param name expression entered
   *
   * @throws ParseException if unrecognized text is encountered
   */
  public void setFunctionName(int index, String name)
    throws ParseException
  {
    super.setFunctionName(index, name);

    if (isDragging())
    {
      // While dragging, only the slot's bit is recorded. The final values are sent once the drag
      // ends.
      setPending(1 << index);
    }
    else if (isConnected())
    {
      sendSetFunction(index, clients.getMyAddress(), (short)0);
    }
  }

  /**
   * Set the color used to display output for this expression. This method is
   * <b>NOT</b> thread-safe.
   *
   * @param index function number
   * @param color new color to apply
   */
  public void setFunctionColor(int index, Color color)
  {
    super.setFunctionColor(index, color);

    if (isDragging())
    {
      setPending(1 << index);
    }
    else if (isConnected())
    {
      sendSetFunction(index, clients.getMyAddress(), (short)0);
    }
  }

  /**
   * Set the visibility state of this expression. This method is <b>NOT</b>
   * thread-safe.
   *
   * @param index function number
   * @param visible new state of value
   */
  public void setFunctionVisible(int index, boolean visible)
  {
    super.setFunctionVisible(index, visible);

    if (isDragging())
    {
      setPending(1 << index);
    }
    else if (isConnected())
    {
      sendSetFunction(index, clients.getMyAddress(), (short)0);
    }
  }

  /**
   * Set the dragging state for this context. Any data queued due to dragging
   * will be sent when the state is cleared. <B>WARNING:</B> This method is not
   * thread-safe.
   *
   * @param state of the dragging flag to apply
   */
  public void setDragging(boolean state)
  {
    // Pending changes are flushed only on a true-to-false transition. super.setDragging runs after
    // this block, so isDragging() is still true while flushing.
    Debug.lockEnter(this, "setDragging", "pendingLock", pendingLock);
    synchronized (pendingLock)
    {
      // The flush order is functions, then space, grid and mark. Each send carries the value
      // current at flush time, not the value at the time of the change.
      if (isDragging() && !state && isConnected())
      {
        if ((pendingMask & FUNC_0_MASK) != 0)
        {
          sendSetFunction(0, clients.getMyAddress(), (short)0);
        }

        if ((pendingMask & FUNC_1_MASK) != 0)
        {
          sendSetFunction(1, clients.getMyAddress(), (short)0);
        }

        if ((pendingMask & SPACE_MASK) != 0)
        {
          sendSetSpace(clients.getMyAddress(), (short)0);
        }

        if ((pendingMask & GRID_MASK) != 0)
        {
          sendSetGrid(clients.getMyAddress(), (short)0);
        }

        if ((pendingMask & MARK_MASK) != 0)
        {
          sendSetMark(clients.getMyAddress(), (short)0);
        }

        // The mask is cleared only after all pending sends have been issued.
        pendingMask = 0;
      }
    }
    Debug.lockLeave(this, "setDragging", "pendingLock", pendingLock);

    super.setDragging(state);
  }

  /**
   * Update the local graphing state in response to a change in the active
   * channel data.  Only messages with a zero source address are considered
   * relative to the local context.
   *
   * @param e data reflecting the change(s)
   */
  public void onChannelData(final ChannelDataEvent e)
  {
    // Only messages with a zero source address are applied here. All others are dropped.
    if (e.getSourceAddress() != 0)
    {
      return;
    }

    // -32767 is the "do not relay" sentinel that the parse methods check.
    dispatch(e, (short)-32767);
  }

  /**
   * Dispatch the events in the detailed sequence of commands. This method is
   * used by subclasses to process network messages.
   *
   * @param e data reflecting the change(s)
   * @param relay the remote address to relay to if any
   */
  protected void dispatch(ChannelDataEvent e, short relay)
  {
    switch (e.getCommand())
    {
      case CalculatorProtocol.SET_FUNCTION:
      {
        parseSetFunction(e, relay);

        break;
      }

      case CalculatorProtocol.SET_COORD_SPACE:
      {
        parseSetSpace(e, relay);

        break;
      }

      case CalculatorProtocol.SET_GRID:
      {
        parseSetGrid(e, relay);

        break;
      }

      case CalculatorProtocol.SET_MARK:
      {
        parseSetMark(e, relay);

        break;
      }

      case CalculatorProtocol.CLEAR_MARK:
      {
        parseClearMark(e, relay);

        break;
      }

      default:
      {
        // Unknown commands are logged and otherwise ignored.
        LogSupport.error(this, "onChannelData",
          "Unexpected/unknown calculator command - " + e.getCommand());
      }
    }
  }

  /**
   * Sets the specified mask to trigger a send operation on the next setDragging
   * call. This is a local dragging mechanism and not a network mechanism.
   *
   * @param mask the pending mask bits to apply
   */
  protected void setPending(int mask)
  {
    Debug.lockEnter(this, "setPending", "pendingLock", pendingLock);
    synchronized (pendingLock)
    {
      // Bits accumulate, so several changes to one value during a drag produce a single send.
      pendingMask |= mask;
    }
    Debug.lockLeave(this, "setPending", "pendingLock", pendingLock);
  }

  /**
   * Initialize a new event instance. All the events generated by this class
   * have the event and sender set to this instance. A subclass can override
   * this method if special handling of channel data is necessary.
   *
   * @param to the data destination address
   * @param cmd the event command to associate
   *
   * @return a previously initialized event
   */
  protected ChannelDataEvent getEvent(short to, byte cmd)
  {
    return ChannelDataEvent.getInstance(this, to, cmd);
  }

  /**
   * Translate a SET_FUNCTION event into the underlying definition.
   *
   * @param e the event to store
   * @param relay recipient of message if to be relayed. To set relay state just
   * apply the address in relay, otherwise pass <b>-32767</b>
   */
  protected void parseSetFunction(ChannelDataEvent e, short relay)
  {
    DataInputStream str = e.read();

    try
    {
      short from = readFrom(e, str);
      // The slot number is read as a signed byte and is not range-checked before use.
      int index = str.readByte();
      String name = str.readUTF();
      boolean visible = str.readBoolean();
      int r = str.readShort();
      int g = str.readShort();
      int b = str.readShort();

      // The color is built before any state is applied. A component outside 0..255 throws here and
      // leaves the context untouched.
      Color c = new Color(r, g, b);

      // The superclass setters are called so that incoming changes update local state without
      // being sent back out by this class's overrides.
      super.setFunctionName(index, name);
      super.setFunctionColor(index, c);
      super.setFunctionVisible(index, visible);

      // If we are supposed to relay/fix it up we will need to send this off.
      if (relay != -32767)
      {
        // Relayed messages keep the original source rather than our own address.
        sendSetFunction(index, from, relay);
      }

      // The stream is closed only on success. A decode failure goes straight to the log.
      str.close();
    }
    catch (Exception ex)
    {
      LogSupport.exception(this, "parseSetFunction", ex, true);
    }
  }

  /**
   * Sends the equivalent of the SET_FUNCTION event to inform remote clients of
   * the change in an expression.
   *
   * @param index the function slot to send
   * @param from source of the message
   * @param to destination address
   */
  protected void sendSetFunction(int index, short from, short to)
  {
    String name = getFunctionName(index);
    Color c = getFunctionColor(index);

    // Sends are silently dropped while the channel is down. Nothing is queued for later.
    if (!channel.isUp())
    {
      return;
    }

    ChannelDataEvent e = getEvent(to, CalculatorProtocol.SET_FUNCTION);
    DataOutputStream str = e.write();

    try
    {
      str.writeShort(from);
      str.writeByte(index);
      // A null expression goes out as an empty string, because writeUTF does not accept null.
      str.writeUTF(name == null? "" : name);
      str.writeBoolean(isFunctionVisible(index));
      // The RGB components go out as int16 values, matching what parseSetFunction reads.
      str.writeShort(c.getRed());
      str.writeShort(c.getGreen());
      str.writeShort(c.getBlue());
      str.close();
    }
    catch (IOException ex)
    {
      LogSupport.exception(this, "sendSetFunction", ex, true);

      return;
    }

    // Sending happens outside the try block, so an encoding failure sends nothing.
    channel.onChannelData(e);
  }

  /**
   * Translate a SET_COORD_SPACE event into the underlying definition.
   *
   * @param e the event to store
   * @param relay recipient of message if to be relayed. To set relay state just
   * apply the address in relay, otherwise pass <b>-32767</b>
   */
  protected void parseSetSpace(ChannelDataEvent e, short relay)
  {
    DataInputStream str = e.read();

    try
    {
      short from = readFrom(e, str);
      double minX = str.readDouble();
      double maxX = str.readDouble();
      double minY = str.readDouble();
      double maxY = str.readDouble();

      // Argument order is minX, maxX, minY, maxY, the same as the wire order.
      CoordSpace space = new CoordSpace(minX, maxX, minY, maxY);

      super.setCoordSpace(space);

      // If we are supposed to relay/fix it up we will need to send this off.
      if (relay != -32767)
      {
        sendSetSpace(from, relay);
      }

      str.close();
    }
    catch (Exception ex)
    {
      LogSupport.exception(this, "parseSetSpace", ex, true);
    }
  }

  /**
   * Sends the equivalent of the SET_COORD_SPACE event to inform remote clients
   * of the change in the coordinate space.
   *
   * @param from source of the message
   * @param to destination address
   *
   */
  protected void sendSetSpace(short from, short to)
  {
    CoordSpace space = getCoordSpace();

    if (!channel.isUp())
    {
      return;
    }

    ChannelDataEvent e = getEvent(to, CalculatorProtocol.SET_COORD_SPACE);
    DataOutputStream str = e.write();

    try
    {
      str.writeShort(from);
      str.writeDouble(space.getMinX());
      str.writeDouble(space.getMaxX());
      str.writeDouble(space.getMinY());
      str.writeDouble(space.getMaxY());
      str.close();

      channel.onChannelData(e);
    }
    catch (IOException ex)
    {
      LogSupport.exception(this, "sendSetSpace", ex, true);
    }
  }

  /**
   * Translate a SET_MARK event into the underlying definition.
   *
   * @param e the event to store
   * @param relay recipient of message if to be relayed. To set relay state just
   * apply the address in relay, otherwise pass <b>-32767</b>
   */
  protected void parseSetMark(ChannelDataEvent e, short relay)
  {
    DataInputStream str = e.read();

    try
    {
      short from = readFrom(e, str);
      double x = str.readDouble();
      double y = str.readDouble();

      CoordPair mark = new CoordPair(x, y);

      super.setMark(mark);

      // If we are supposed to relay/fix it up we will need to send this off.
      if (relay != -32767)
      {
        sendSetMark(from, relay);
      }

      str.close();
    }
    catch (Exception ex)
    {
      LogSupport.exception(this, "parseSetMark", ex, true);
    }
  }

  /**
   * Translate a CLEAR_MARK event into the underlying definition.
   *
   * @param e the event to store
   * @param relay recipient of message if to be relayed. To set relay state just
   * apply the address in relay, otherwise pass <b>-32767</b>
   */
  protected void parseClearMark(ChannelDataEvent e, short relay)
  {
    DataInputStream str = e.read();

    try
    {
      short from = readFrom(e, str);

      // A null mark means "no mark". sendSetMark turns it back into CLEAR_MARK.
      super.setMark(null);

      // If we are supposed to relay/fix it up we will need to send this off.
      if (relay != -32767)
      {
        // With the mark now null, this relays a CLEAR_MARK rather than a SET_MARK.
        sendSetMark(from, relay);
      }

      str.close();
    }
    catch (Exception ex)
    {
      LogSupport.exception(this, "parseClearMark", ex, true);
    }
  }

  /**
   * Sends the equivalent of the SET_MARK/CLEAR_MARK event to inform remote
   * clients of the mark's state.
   *
   * @param from source of the message
   * @param to destination address
   *
   */
  protected void sendSetMark(short from, short to)
  {
    CoordPair mark = getMark();

    if (!channel.isUp())
    {
      return;
    }

    if (mark != null)
    {
      ChannelDataEvent e = getEvent(to, CalculatorProtocol.SET_MARK);
      DataOutputStream str = e.write();

      try
      {
        str.writeShort(from);
        str.writeDouble(mark.x);
        str.writeDouble(mark.y);
        str.close();

        channel.onChannelData(e);
      }
      catch (Exception ex)
      {
        LogSupport.exception(this, "setSendMark", ex, true);
      }
    }
    else
    {
      // This event is created directly, not through getEvent(), so a subclass override of
      // getEvent() does not apply to CLEAR_MARK.
      ChannelDataEvent e = ChannelDataEvent.getInstance(this, to,
        CalculatorProtocol.CLEAR_MARK);
      DataOutputStream str = e.write();

      try
      {
        str.writeShort(from);
        str.close();

        channel.onChannelData(e);
      }
      catch (Exception ex)
      {
        LogSupport.exception(this, "setSendMark", ex, true);
      }
    }
  }

  /**
   * Translate a SET_GRID event into the underlying definition.
   *
   * @param e the event to store
   * @param relay recipient of message if to be relayed. To set relay state just
   * apply the address in relay, otherwise pass <b>-32767</b>
   */
  protected void parseSetGrid(ChannelDataEvent e, short relay)
  {
    DataInputStream str = e.read();

    try
    {
      short from = readFrom(e, str);
      double grid = str.readDouble();

      super.setGridSpacing(grid);

      // If we are supposed to relay/fix it up we will need to send this off.
      if (relay != -32767)
      {
        sendSetGrid(from, relay);
      }

      str.close();
    }
    catch (Exception ex)
    {
      LogSupport.exception(this, "parseSetGrid", ex, true);
    }
  }

  /**
   * Sends the equivalent of the SET_GRID event to inform remote clients
   * of the change in the graph gridline spacing.
   *
   * @param from source of the message
   * @param to destination address
   *
   */
  protected void sendSetGrid(short from, short to)
  {
    double grid = getGridSpacing();

    if (!channel.isUp())
    {
      return;
    }

    ChannelDataEvent e = getEvent(to, CalculatorProtocol.SET_GRID);
    DataOutputStream str = e.write();

    try
    {
      str.writeShort(from);
      str.writeDouble(grid);
      str.close();

      channel.onChannelData(e);
    }
    catch (Exception ex)
    {
      LogSupport.exception(this, "setSendMark", ex, true);
    }
  }

  /**
   * Extract the source identifier from the stream.  In addition the activity
   * manager is notified of activity from that source.
   *
   * @param e the message containing any payload
   * @param str stream presumed to be at correct point in message
   *
   * @return the source address of the message
   */
  private short readFrom(ChannelDataEvent e, DataInputStream str)
  {
    // If the source field cannot be read, the error is logged and -32767 is returned. The caller
    // then continues reading its remaining fields.
    short from = -32767;

    try
    {
      from = str.readShort();
    }
    catch (IOException ex)
    {
      LogSupport.exception(this, "readFrom", ex, true);
    }

    // A non-zero sender address on the event takes precedence over the address carried in the
    // payload.
    if (e.getSourceAddress() != 0)
    {
      from = e.getSourceAddress();
    }

    if (activityMgr != null)
    {
      // Activity is credited to whichever source was settled on above, including the -32767
      // fallback.
      activityMgr.activity(from);
    }

    return from;
  }
}
