/*
 * A named channel with a fixed priority that sits on a Connection and converts between channel
 * data events and message events. Outgoing data enters onChannelData, gets a priority clamped to 0
 * to 4, and goes as a MessageEvent to the single MessageListener. Incoming messages enter
 * onMessage, are copied into a ChannelDataEvent and go to the ChannelDataListener. The controller
 * from getController drives state: up sets the id and address, down resets the id to -1, and both
 * notify the ChannelListener and switch the connection watch when participant listeners exist.
 * With Swing delivery on, channel and data events are passed to Swing.invokeLater rather than
 * called directly.
 */
package com.dormelio.jinx;

import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ManagedObjectPool;
import com.dormelio.util.PooledObject;
import com.dormelio.util.Swing;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TooManyListenersException;

public class Channel
  implements MessageListener, ChannelDataListener
{
  /**
   * Urgency values are subtracted from the channel priority, so a larger urgency gives a smaller
   * priority number; showChannelData also reads -1 and -2 as destinations.
   */
  public static final byte BULK_DATA = -2;
  public static final byte NON_URGENT_DATA = -1;
  public static final byte NORMAL_DATA = 0;
  public static final byte EXPEDITED_DATA = 1;
  public static final byte URGENT_DATA = 2;
  /**
   * Static, so setSwingDelivery on any one channel switches the delivery mode for every channel;
   * non-null means Swing delivery.
   */
  private static AbstractObjectPool runPool = null;
  String name = null;
  byte priority = URGENT_DATA;
  /**
   * Stays -1 until up assigns an id; a negative id or a missing message listener counts as the
   * channel being down.
   */
  byte id = -1;
  /**
   * Holds -32767 until up sets it; showChannelData prints no source for that value.
   */
  short address = -32767;
  JinxProtocol protocol = null;
  DebugFlag trace = null;
  MessageListener mListener = null;
  ChannelListener cListener = null;
  ChannelDataListener dListener = null;
  TransmitStatusListener tListener = null;
  /**
   * Copy-on-write: add and remove build a new list under listenLock and swap it in, so join and
   * leave iterate a stable snapshot without holding the lock.
   */
  ArrayList pListener = new ArrayList();
  Object listenLock = new Object();
  Connection connection = null;
  Channel(String name, byte priority, ChannelListener channelListener, ChannelDataListener dataListener, Connection conn)
  {
    this.name = name;
    this.priority = priority;
    cListener = channelListener;
    dListener = dataListener;
    connection = conn;
    protocol = null;
    trace = Debug.getDebugFlag("jinx.protocol." + name);
  }

  public String getName()
  {
    return name;
  }

  public byte getChannelID()
  {
    return id;
  }

  public byte getPriority()
  {
    return priority;
  }

  public void setProtocol(JinxProtocol proto)
  {
    protocol = proto;
  }

  public JinxProtocol getProtocol()
  {
    return protocol;
  }

  public Connection getConnection()
  {
    return connection;
  }

  public void setSwingDelivery(boolean useSwing)
  {
    if (useSwing != getSwingDelivery())
    {
      if (useSwing)
      {
        runPool = new ManagedObjectPool(
          delivererClass == null
          ? delivererClass = classForName("com.dormelio.jinx.Channel$Deliverer")
          : delivererClass);
      }
      else
      {
        runPool = null;
      }
    }
  }

  public boolean getSwingDelivery()
  {
    return runPool != null;
  }

  public void addMessageListener(MessageListener lst)
    throws java.util.TooManyListenersException
  {
    // Only one message listener is kept; adding again fails while one is set, even with the same
    // object.
    if (mListener != null)
    {
      throw new TooManyListenersException(
        "Only one MessageListener allowed on a Channel");
    }

    Debug.lockEnter(this, "addMessageListener", "listenLock", listenLock );
    synchronized (listenLock)
    {
      mListener = lst;
    }
    Debug.lockLeave(this, "addMessageListener", "listenLock", listenLock );
  }

  public void removeMessageListener(MessageListener lst)
  {
    Debug.lockEnter(this, "removeMessageListener", "listenLock", listenLock );
    synchronized (listenLock)
    {
      // Only the current listener clears the slot; any other argument is ignored.
      if (mListener == lst)
      {
        mListener = null;
      }
    }
    Debug.lockLeave(this, "removeMessageListener", "listenLock", listenLock );
  }

  public void addTransmitStatusListener(TransmitStatusListener lst)
    throws TooManyListenersException
  {
    if (tListener != null)
    {
      throw new TooManyListenersException(
        "Only one TransmitStatusListener allowed on a Channel");
    }

    Debug.lockEnter(this, "addTransmitStatusListener", "listenLock", listenLock );
    synchronized (listenLock)
    {
      tListener = lst;
    }
    Debug.lockLeave(this, "addTransmitStatusListener", "listenLock", listenLock );
  }

  public void removeTransmitStatusListener(TransmitStatusListener lst)
  {
    Debug.lockEnter(this, "removeTransmitStatusListener", "listenLock", listenLock );
    synchronized (listenLock)
    {
      if (tListener == lst)
      {
        tListener = null;
      }
    }
    Debug.lockLeave(this, "removeTransmitStatusListener", "listenLock", listenLock );
  }

  public void onChannelData(ChannelDataEvent event)
  {
    onChannelData(event, NORMAL_DATA);
  }

  public void onChannelData(ChannelDataEvent event, byte urgency)
  {
    // Example: priority URGENT_DATA (2) with urgency EXPEDITED_DATA (1) gives 1, while priority
    // NORMAL_DATA (0) with urgency URGENT_DATA gives -2, which the check below raises to 0.
    byte pri = (byte) (priority - urgency);

    if ((id < 0) || (mListener == null))
    {
      throw new IllegalStateException(
        "Invalid state - Channel " + name + " is down.");
    }

    if (pri < 0)
    {
      pri = 0;
    }

    if (pri > 4)
    {
      pri = 4;
    }

    if (trace.show() || DebugFlags.PROTOCOL.show())
    {
      Debug.message(this, "onChannelData",
                    "xmit(" + pri + ") - " + showChannelData(event));
    }

    // The buffer is taken out of the data event with removeBuffer and moved into the message, and
    // the data event is disposed once the message has been fired.
    MessageEvent e = MessageEvent.getInstance(this, address,
                                              event.getDestinationAddress(),
                                              event.getGroupID(connection.getGroupID()), pri,
                                              id, event.getCommand(),
                                              event.removeBuffer());
    fireOnMessage(e);
    event.dispose();
  }

  public void requestCompletionNotify(short addr)
  {
    requestCompletionNotify(addr, NORMAL_DATA, null);
  }

  public void requestCompletionNotify(short addr, Object context)
  {
    requestCompletionNotify(addr, NORMAL_DATA, context);
  }

  public void requestCompletionNotify(short addr, byte urgency)
  {
    requestCompletionNotify(addr, urgency, null);
  }

  public void requestCompletionNotify(short addr, byte urgency, Object context)
  {
    byte pri = (byte) (priority - urgency);

    if ((id < 0) || (mListener == null))
    {
      throw new IllegalStateException(
        "Invalid state - Channel " + name + " is down.");
    }

    // Negative values such as -1 and -2, which showChannelData prints as All and Others, are
    // refused as completion targets.
    if (addr < 0)
    {
      throw new IllegalArgumentException(
        "Invalid address " + addr + " for completion notification.");
    }

    if (pri < 0)
    {
      pri = 0;
    }

    if (pri > 4)
    {
      pri = 4;
    }

    TransmitStatusEvent e = new TransmitStatusEvent(this, pri,
                                                    address, addr, id, context);

    try
    {
      // Exceptions from the listener are logged and not passed back to the caller.
      mListener.onTransmitStatus(e);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "requestCompletionNotify", ex, true);
    }
  }

  public void onMessage(MessageEvent msg)
  {
    // The data event gets a clone of the content and is disposed right after firing; the message's
    // own content is left for the message's caller.
    ChannelDataEvent e = ChannelDataEvent.getInstance(this,
                                                      msg.
                                                      getDestinationAddress(),
                                                      msg.getSourceAddress(),
                                                      msg.getGroupID(), name,
                                                      msg.getPriority(),
                                                      msg.getCommand(),
                                                      (ProtocolBuffer) msg.
                                                      getContent().
                                                      clone());
    fireChannelDataEvent(msg.getPriority(), e);
    e.dispose();
  }

  public void onTransmitStatus(TransmitStatusEvent event)
  {
    // Reading the field once means a concurrent remove cannot set it to null between the check and
    // the call.
    TransmitStatusListener lst = tListener; // in case it changes...
    if (lst == null)
    {
      return;
    }

    try
    {
      lst.transmitStatusChange(event);
    }
    catch (Throwable t)
    {
      Debug.exception(this, "onTransmitStatus", t, true);
    }
  }

  public boolean isUp()
  {
    return (id >= 0) && (mListener != null);
  }

  protected ChannelController getController()
  {
    // Each call returns a new controller, and it is the only way in to the private up, down,
    // abort, join and leave methods.
    return new ChannelController()
    {
      public void chnlUp(short addr, byte id)
      {
        up(addr, id);
      }

      public void chnlDown()
      {
        down();
      }

      public void chnlAbort()
      {
        abort();
      }

      public void chnlJoin(short addr)
      {
        join(addr);
      }

      public void chnlLeave(short addr)
      {
        leave(addr);
      }

    };
  }

  private void up(short addr, byte id)
  {
    this.id = id;
    address = addr;
    // Channel event action codes used here: 1 for up, 2 for down, 3 for abort.
    fireChannelEvent(1);

    // If participant listeners were registered earlier, the connection is asked to watch the new
    // id.
    if (!pListener.isEmpty())
    {
      connection.setWatch(id, true);
    }
  }

  private void down()
  {
    // Only a channel that is up goes down, so repeated calls fire one event; the watch is cleared
    // while the old id is still known.
    if (id >= 0)
    {
      if (!pListener.isEmpty())
      {
        connection.setWatch(id, false);
      }

      id = -1;
      fireChannelEvent(2);
    }
  }

  private void abort()
  {
    fireChannelEvent(3);
  }

  private void join(short addr)
  {
    ParticipantEvent pe = new ParticipantEvent(this, this, addr);

    for (Iterator i = pListener.iterator(); i.hasNext();)
    {
      try
      {
        ParticipantListener pl = (ParticipantListener) i.next();
        pl.joinChannel(pe);
      }
      catch (Exception ex)
      {
        Debug.exception(this, "join", ex, true);
      }
    }
  }

  private void leave(short addr)
  {
    ParticipantEvent pe = new ParticipantEvent(this, this, addr);

    for (Iterator i = pListener.iterator(); i.hasNext();)
    {
      try
      {
        ParticipantListener pl = (ParticipantListener) i.next();
        pl.leaveChannel(pe);
      }
      catch (Exception ex)
      {
        Debug.exception(this, "leave", ex, true);
      }
    }
  }

  public void addParticipantListener(ParticipantListener pl)
  {
    boolean setWatch = false;
    Debug.lockEnter(this, "addParticipantListener", "listenLock", listenLock );
    synchronized (listenLock)
    {
      // Tested before adding, so only the first listener turns the watch on; the connection call
      // happens after the lock is released.
      setWatch = pListener.isEmpty();

      if (!pListener.contains(pl))
      {
        ArrayList copy = (ArrayList) pListener.clone();
        copy.add(pl);
        pListener = copy;
      }
    }
    Debug.lockLeave(this, "addParticipantListener", "listenLock", listenLock );

    if (setWatch)
    {
      connection.setWatch(id, true);
    }
  }

  public void removeParticipantListener(ParticipantListener pl)
  {
    boolean clrWatch = false;
    Debug.lockEnter(this, "removeParticipantListener", "listenLock", listenLock );
    synchronized (listenLock)
    {
      if (pListener.contains(pl))
      {
        ArrayList copy = (ArrayList) pListener.clone();
        copy.remove(pl);
        // The watch is cleared only when this removal leaves the list empty.
        clrWatch = copy.isEmpty();
        pListener = copy;
      }
    }
    Debug.lockLeave(this, "removeParticipantListener", "listenLock", listenLock );

    if (clrWatch)
    {
      connection.setWatch(id, false);
    }
  }

  private void fireChannelEvent(int action)
  {
    if (cListener == null)
    {
      return;
    }

    ChannelEvent event = new ChannelEvent(this, name, action);

    if (DebugFlags.CHANNELS.show())
    {
      Debug.message(this, "fireChannelEvent", event.toString());
    }

    if (runPool != null)
    {
      // Swing mode: the listener is not called here but later, through a SwingChannelEvent passed
      // to Swing.invokeLater.
      Swing.invokeLater(new SwingChannelEvent(cListener, event));
    }
    else
    {
      try
      {
        cListener.channelStateChanged(event);
      }
      catch (Exception ex)
      {
        Debug.exception(this, "fireChannelEvent", ex, true);
      }
    }
  }

  private void fireChannelDataEvent(byte pri, ChannelDataEvent event)
  {
    if (dListener == null)
    {
      return;
    }

    if (trace.show() || DebugFlags.PROTOCOL.show())
    {
      Debug.message(this, "fireChannelDataEvent",
                    "recv(" + pri + ") - " + showChannelData(event));
    }

    if (runPool != null)
    {
      // Because init stores a clone, onMessage can dispose its own event as soon as this returns;
      // the Deliverer disposes the clone and itself after running.
      Deliverer runnable = (Deliverer) runPool.alloc();
      runnable.init(dListener, event, this);
      Swing.invokeLater(runnable);
    }
    else
    {
      try
      {
        dListener.onChannelData(event);
      }
      catch (Throwable t)
      {
        Debug.exception(this, "fireChannelDataEvent", t, true,
                        "processing " + showChannelData(event));
      }
    }
  }

  private void fireOnMessage(MessageEvent event)
  {
    if (mListener == null)
    {
      event.dispose();
      return;
    }

    try
    {
      mListener.onMessage(event);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireOnMessage", ex, true);
    }
  }

  private String showChannelData(ChannelDataEvent e)
  {
    StringBuffer b = new StringBuffer();
    DataInputStream stream = e.read();
    short from = e.getSourceAddress();
    short to = e.getDestinationAddress();

    // Source 0 prints as Server; any other source except -32767 prints as a number.
    switch (from)
    {
      case 0:
        b.append("from Server");
        break;
      case -32767:
        break;
      default:
        b.append("from ");
        b.append(from);
        break;
    }

    b.append(" to ");

    // Destination codes: -1 prints as All, 0 as Server, -2 as Others, and anything else as a
    // number.
    switch (to)
    {
      case NON_URGENT_DATA:
        b.append("All");
        break;
      case 0:
        b.append("Server");
        break;
      case BULK_DATA:
        b.append("Others");
        break;
      default:
        b.append(to);
        break;
    }

    b.append(" on ");
    b.append(name);

    if (protocol != null)
    {
      b.append(": ");
      b.append(protocol.messageToString(e.getCommand(), stream));
    }

    // The stream is only used for the protocol text; close errors are ignored so that tracing
    // cannot fail the delivery.
    try
    {
      stream.close();
    }
    catch (Exception ex)
    {
    }

    return b.toString();
  }
  static Class delivererClass;

  /**
   * Runnable carrying one state-change event to the channel listener; it is created fresh for each
   * event and not pooled, unlike Deliverer.
   */
  class SwingChannelEvent
    implements Runnable
  {
    private ChannelListener listener;
    private ChannelEvent event;

    public SwingChannelEvent(ChannelListener listener,
                             ChannelEvent event)
    {
      this.listener = listener;
      this.event = event;
    }

    public void run()
    {
      try
      {
        listener.channelStateChanged(event);
      }
      catch (Exception ex)
      {
        Debug.exception(this, "run", ex, true);
      }
    }
  }

  /**
   * Pooled runnable allocated from runPool that carries one data event to the data listener on a
   * later Swing run.
   */
  static class Deliverer
    extends PooledObject
    implements Runnable
  {
    private ChannelDataListener listener;
    private ChannelDataEvent event;
    private Channel channel;

    public void init(ChannelDataListener listener,
                     ChannelDataEvent event, Channel channel)
    {
      this.listener = listener;
      this.event = (ChannelDataEvent) event.clone();
      this.channel = channel;
    }

    public void poCleanup()
    {
      listener = null;
      event = null;
      channel = null;
    }

    public void run()
    {
      try
      {
        listener.onChannelData(event);
      }
      catch (Throwable t)
      {
        Debug.exception(this, "run", t, true,
                        "processing " + channel.showChannelData(event));
      }

      // Disposing the event clone and then this returns both to their pools; poCleanup then clears
      // the three fields.
      event.dispose();
      dispose();
    }
  }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
