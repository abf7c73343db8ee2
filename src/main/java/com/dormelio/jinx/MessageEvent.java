package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;

/**
  * MessageEvent is an extension of the {@link PacketEvent PacketEvent}
  * class that is used to communicate network messages which may be larger
  * than a single packet. In the protocol stack, a {@link
  * NetworkConnector NetworkConnector} instance performs message
  * segmentation upon transmission and message reassembly upon reception. The
  * <tt>NetworkConnector</tt> translates these messages into individual
  * {@link PacketEvent PacketEvent} messages prior to transmission via a
  * {@link Transceiver Transceiver} instance.
  * 
  * <tt>MessageEvent</tt> instances are <i>pooled</i>. That is, they are
  * allocated from a static pool of instances associated with this class
  * instead of being created anew for each use. Use of <tt>MessageEvent</tt>
  * instances in this way necessitates careful auditing of the code for
  * eliminating unresolved references. The instance methods {@link
  * PacketEvent#dispose dispose} and {@link PacketEvent#poInit poInit} are
  * the API for this policy.
  * 
  * <P>A static factory method ({@link #getInstance getInstance}) is used to
  * create new <tt>MessageEvents</tt>.</P>
  * 
  * <P>Each message carries an application-defined channel and command
  * identifier in addition to the packet attributes. Messages whose content
  * reaches the network segmentation threshold are sent as a sequence of
  * <tt>PacketEvents</tt> and reconstructed from the incoming sequence before
  * being delivered to registered <tt>MessageListeners</tt>.</P>
  * 
  * @see ProtocolBuffer
  * @see NetworkConnector
  * @see PacketEvent
  * @see com.dormelio.util.ObjectPool
  */

public class MessageEvent extends PacketEvent implements Cloneable
{
    /** An identifier object shared by static pool allocation methods.  */
    private static Object msgPoolLock = new Object();
    /** A static pool of <tt>MessageEvents.</tt>  */
    private static ObjectPool msgPool = null;

    /** An application-defined numeric channel identifier.      */
    private byte channel = 0;
    /** An application-defined numeric command identifier  */
    private byte command = 0;

    /**
     * Sets these <tt>MessageEvent</tt> attributes to their default
     * values. This method should be invoked on instances returned
     * from the pool.
     */
    public void poInit()
    {
        // Channel and command are not reset here, because both getInstance factories always
        // overwrite them before returning.
        super.poInit();
        // no other attributes need initialization
    }

    /**
     * Allocate a <tt>MessageEvent</tt> instance from the static <tt>MessageEvent</tt>
     * pool, creating the pool on first use.
     *
     * @return a <tt>MessageEvent</tt> instance
     */
    private static MessageEvent alloc()
    {
        // The outer check skips the lock once the pool exists; the inner check stops two threads
        // that both saw null from each creating a pool.
        if (msgPool == null)
            synchronized (msgPoolLock)
                {
                if (msgPool == null)
                    msgPool = ObjectPool.getInstance(MessageEvent.class);
                }
        return (MessageEvent)msgPool.alloc();
    }

    /**
      * Allocates a <tt>MessageEvent</tt> instance from within the static <tt>MessageEvent</tt>
      * environment, initializes the attributes as directed by the arguments.
      * <tt>MessageEvent</tt> instances are <i>pooled</i>. That is, they are taken from a static
      * pool of instances associated with this class instead of being
      * created anew for each use.
      *
      * @param msg the payload content
      * @param source a unique reference to the source of this message
      * @param from the address of the entity originating this packet
      * @param to the address of the entity for which this packet is destined
      * @param group specifies the group ID to which the destination belongs
      * @param priority specifies the packet delivery priority
      * @param chnl the packet channel
      * @param cmd the packet command
      * @return a reference to a <tt>MessageEvent</tt> instance
      */
    public static MessageEvent getInstance(Object source, short from,
                                           short to, short group,
                                           byte priority, byte chnl,
                                           byte cmd, byte[] msg)
    {
        MessageEvent e = alloc();
        // Packet attributes are set first; channel and command are assigned after, so they never
        // keep values from an earlier use of this pooled instance.
        e.packetInitInstance(source, from, to, group, priority, msg);

        e.channel = chnl;
        e.command = cmd;

        return e;
    }

    /**
      * Allocates a <tt>MessageEvent</tt> instance from within the static <tt>MessageEvent</tt>
      * environment, initializes the attributes as directed by the arguments.
      * <tt>MessageEvent</tt> instances are <i>pooled</i>. That is, they are taken from a static
      * pool of instances associated with this class instead of being
      * created anew for each use.
      *
      * @param msg the payload content buffer reference
      * @param source a unique reference to the source of this message
      * @param from the address of the entity originating this packet
      * @param to the address of the entity for which this packet is destined
      * @param group specifies the group ID to which the destination belongs
      * @param priority specifies the packet delivery priority
      * @param chnl the packet channel
      * @param cmd the packet command
      * @return a reference to a <tt>MessageEvent</tt> instance
      */
    public static MessageEvent getInstance(Object source, short from,
                                           short to, short group,
                                           byte priority, byte chnl,
                                           byte cmd, ProtocolBuffer msg)
    {
        MessageEvent e = alloc();
        e.packetInitInstance(source, from, to, group, priority, msg);

        e.channel = chnl;
        e.command = cmd;

        return e;
    }

    public byte getChannel() { return channel; }
    public byte getCommand() { return command; }

     /**
      * Returns a copy of this <tt>MessageEvent</tt> instance allocated from the
      * static <tt>MessageEvent</tt> pool.
      */
    public Object clone()
    {
        // The copy is a pooled instance like those from getInstance, so it goes back to the pool
        // through dispose in the same way.
        MessageEvent e = (MessageEvent)msgPool.alloc();
        cloneInto(e);
        return e;
    }

    protected void cloneInto(MessageEvent e)
    {
        // The packet attributes are copied by the superclass; only the two message identifiers are
        // added here.
        super.cloneInto(e);

        e.channel = channel;
        e.command = command;
    }

    public String toString(boolean verbose)
    {
        // The length is the content size at the time of the call, so a message already split into
        // segments may report a different size.
        int len = getContent().getSize();
        String s = "MessageEvent, source: " + getSource()
                   + ", from: " + getSourceAddress()
                   + ", to: " + getDestinationAddress()
                   + ", group: " + getGroupID()
                   + ", priority: " + getPriority()
                   + "[chnl=" + channel + ",cmd=" + command
                   + ",len=" + len + "]";

        return s;
    }
}
