package com.dormelio.jinx;

import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.ManagedObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * ChannelDataEvent - An event class used to indicate the receipt of a
 * message over a <code>Channel</code>.   This class uses the builtin
 * pooling system to avoid continually reallocating the same objects.
 * 
 */
public class ChannelDataEvent extends PooledObject implements Cloneable
{
  private Object eventSrc = null;
  private short source = -32767;
  private short dest = -32767;
  private short group = -32767;
  private String channel = null;
  private byte command = 0;
  private ProtocolBuffer buffer = null;
  
  private boolean hasGroup = false;
  private byte priority = -1;

  public void poInit()
  {
    super.poInit();
    source = -32767;
    group = -32767;
    channel = null;
    hasGroup = false;
    priority = -1;
  }
  
  public void poCleanup()
  {
    eventSrc = null;
    buffer = null;
  }

  private static Object cdePoolLock = new Object();
  private static AbstractObjectPool cdePool = null;
  
  private static ChannelDataEvent alloc()
  {
    if (cdePool == null) synchronized (cdePoolLock)
    {
      if (cdePool == null)
        cdePool = new ManagedObjectPool(channelDataEventClass == null ? 
            channelDataEventClass = classForName("com.dormelio.jinx.ChannelDataEvent")
          : channelDataEventClass);
    }
    
    return (ChannelDataEvent)cdePool.alloc();
  }

  /**
   * Get an instance of <code>ChannelDataEvent</code> representing an
   * outgoing message.
   * 
   * @param src the object from which the event originates.
   * @param to the destination address of the message.
   * @param cmd the command of the message.
   */
  public static ChannelDataEvent getInstance(Object src, 
                                             short to, 
                                             byte cmd)
  {
    ChannelDataEvent e = alloc();

    e.eventSrc = src;
    e.dest = to;
    e.command = cmd;
    e.buffer = ProtocolBuffer.getInstance();
    return e;
  }

  /**
   * Get an instance of <code>ChannelDataEvent</code> representing an
   * outgoing message.
   * 
   * @param src the object from which the event originates.
   * @param to the destination address of the message.
   * @param cmd the command of the message.
   * @param data the raw protocol data.
   */
  public static ChannelDataEvent getInstance(Object src,
                                             short to, 
                                             byte cmd, 
                                             byte[] data)
  {
    ChannelDataEvent e = alloc();

    e.eventSrc = src;
    e.dest = to;
    e.command = cmd;
    e.buffer = ProtocolBuffer.getInstance(data);
    return e;
  }

  /**
   * Get an instance of <code>ChannelDataEvent</code> representing an
   * outgoing message.
   * 
   * @param src the object from which the event originates.
   * @param to the destination address of the message.
   * @param cmd the command of the message.
   * @param data is the protocol data.
   * @param dataOff is the starting offset within the buffer of interest.
   * @param dataLen is the number of byte starting at the offset to use.
   */
  public static ChannelDataEvent getInstance(Object src, 
                                             short to, 
                                             byte cmd, 
                                             byte[] data, 
                                             int dataOff, 
                                             int dataLen)
  {
    ChannelDataEvent e = alloc();

    e.eventSrc = src;
    e.dest = to;
    e.command = cmd;
    e.buffer = ProtocolBuffer.getInstance(data, dataOff, dataLen);
    return e;
  }

  /**
   * Get an instance of <code>ChannelDataEvent</code> representing an
   * outgoing message.
   * 
   * @param src the object from which the event originates.
   * @param to the destination address of the message.
   * @param cmd the command of the message.
   * @param data the buffer containing application data.
   */
  public static ChannelDataEvent getInstance(Object src, 
                                             short to, 
                                             byte cmd, 
                                             ProtocolBuffer data)
  {
    ChannelDataEvent e = alloc();

    e.eventSrc = src;
    e.dest = to;
    e.command = cmd;
    e.buffer = (ProtocolBuffer)data.clone();
    return e;
  }

  /**
   * Get an instance of <code>ChannelDataEvent</code> representing an
   * outgoing message.
   * 
   * @param src the object from which the event originates.
   * @param to the destination address of the message.
   * @param grp the group ID to use in the message.
   * @param cmd the command of the message.
   * 
   * @internal
   */
  protected static ChannelDataEvent getInstance(Object src, 
                                                short to, 
                                                short grp, 
                                                byte cmd)
  {
    ChannelDataEvent e = alloc();

    e.eventSrc = src;
    e.dest = to;
    e.group = grp;
    e.command = cmd;
    e.buffer = ProtocolBuffer.getInstance();
    
    e.hasGroup = true;
    return e;
  }
 
  /**
   * Get an instance of <code>ChannelDataEvent</code> representing an
   * outgoing message.
   * 
   * @param src the object from which the event originates.
   * @param to the destination address of the message.
   * @param grp the group ID to use in the message.
   * @param cmd the command of the message.
   * @param data the buffer containing application data.
   * 
   * @internal
   */
  protected static ChannelDataEvent getInstance(Object src, 
                                                short to, 
                                                short grp, 
                                                byte cmd, 
                                                ProtocolBuffer data)
  {
    ChannelDataEvent e = alloc();

    e.eventSrc = src;
    e.dest = to;
    e.group = grp;
    e.command = cmd;
    e.buffer = (ProtocolBuffer)data.clone();
    
    e.hasGroup = true;
    return e;
  }
  
  /**
   * Get an instance of <code>ChannelDataEvent</code> representing an
   * incoming message.
   * 
   * @param src the object from which the event originates.
   * @param to the destination address of the message.
   * @param frm the source of the message.
   * @param grp the group ID in the message.
   * @param chnl the channel name.
   * @param pri the message priority.
   * @param cmd the incoming command received from the peer.
   * @param buf the buffer containing application data.
   */
  static ChannelDataEvent getInstance(Object src,
                                      short to,
                                      short frm,
                                      short grp,
                                      String chnl,
                                      byte pri,
                                      byte cmd,
                                      ProtocolBuffer buf)
  {
    ChannelDataEvent e = alloc();

    e.eventSrc = src;
    e.source = frm;
    e.dest = to;
    e.group = grp;
    e.channel = chnl;
    e.priority = pri;
    e.command = cmd;
    e.buffer = buf;
    e.hasGroup = true;
    
    return e;
  }

  /**
   * Get an instance of <code>ChannelDataEvent</code> as a clone of
   * an existing message.
   * 
   * @param src the object from which the event originates.
   * @param to the destination address of the message.
   * @param frm the source of the message.
   * @param orig the original message.
   */
  public static ChannelDataEvent getInstance(Object src,
                                             short to, 
                                             short frm,
                                             ChannelDataEvent orig)
  {
    ChannelDataEvent e = alloc();

    e.eventSrc = src;
    e.source = frm;
    e.dest = to;
    e.group = orig.group;
    e.channel = orig.channel;
    e.command = orig.command;
    e.buffer = (ProtocolBuffer)orig.buffer.clone();
    e.hasGroup = orig.hasGroup;

    return e;
  }
  /**
   * Get the originator of the event.
   * 
   * @return  the source <code>Object</code>.
   */
  public Object getSource()
  {
    return eventSrc;
  }
  
  /**
   * Get the source address for this message.
   * 
   * @return  the source address for the message.
   */
  public short getSourceAddress()
  {
    return source;  
  }
  
  /**
   * Get the destination address for this message.
   * 
   * @return  the destination address for the message.
   */
  public short getDestinationAddress()
  {
    return dest;
  }
  
  /**
   * Get the group ID address used for this message if one is available.
   * If there is no group associated with this message, the result will
   * be -32767.
   * 
   * @return  the group ID address used in message.
   */
  public short getGroupID()
  {
    return getGroupID((short)-32767);
  }
  
  /*package*/ short getGroupID(short dft)
  {
    if (hasGroup)
      return group;
    else
      return dft;
  }
  
  /**
   * Get the channel over which this message was received.  This will
   * be null if there is no channel associated with this message.
   * 
   * @return  the channel name associated with this message.
   */
  public String getChannel()
  {
    return channel;
  }
  
  /**
   * Get the message priority for this message.  There is no guarantee
   * significance to any given value of this.
   * 
   * @return  the priority set on this message.
   */
  public byte getPriority()
  {
    return priority;
  }
  
  /**
   * Get the command associated with this event.
   * 
   * @return  the command.
   */
  public byte getCommand()
  {
    return command;
  }
  
  public int size()
  {
    return buffer.getSize();
  }
  
  /**
   * Get the entire contents of the datagram.
   * 
   * @return  an array containing the datagram contents.
   */
  public byte[] getContents()
  {
    return buffer.getPayload();
  }
  
  /**
   * Get a data input stream for reading the data contents.
   * <b>MUST</b> be closed by the callee.  Failure to do so will prevent
   * the underlying <code>ProtocolBuffer</code> from being properly 
   * disposed of.
   * 
   * @return  the input stream to use for reading the data.
   */
  public DataInputStream read()
  {
    return buffer.readPayload();
  }
  
  public DataOutputStream write()
  {
    return buffer.addPayload();
  }

  public ProtocolBuffer getBuffer()
  {
    return buffer;
  }
  
  ProtocolBuffer removeBuffer()
  {
    ProtocolBuffer buf = buffer;
    buffer = null;
    return buf;
  }
  
  public Object clone()
  {
    ChannelDataEvent copy = (ChannelDataEvent)cdePool.alloc();
    
    copy.eventSrc = eventSrc;
    copy.source = source;
    copy.dest = dest;
    copy.group = group;
    copy.channel = channel;
    copy.command = command;
    copy.hasGroup = hasGroup;
    copy.buffer = (ProtocolBuffer)buffer.clone();
    
    return copy;
  }

  public void dispose()
  {
    if (buffer != null)
    {
      buffer.dispose();
      buffer = null;
    }

    super.dispose();
  }
  
  public String toString()
  {
    return "ChannelDataEvent, source: " + source + ", dest: " + dest 
            + ", group: " + group + ", channel: " + channel
            + ", command: " + command + ", hasGroup: " + hasGroup;
  }


  /*
   * Cached class reference used to create the object pool.
   */
  static Class channelDataEventClass;
  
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
