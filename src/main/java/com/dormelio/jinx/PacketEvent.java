package com.dormelio.jinx;

import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.Debug;
import com.dormelio.util.ManagedObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInputStream;

/**
 * The event class used to deliver an incoming packet to its destination.
 *
 * A <code>PacketEvent</code> is a generic class that contains information
 * about the source and type of the transport layer, including multi-address
 * and group ID, plus a <code>ProtocolBuffer</code> containing the contents
 * of the packet with no framing data.
 *
 */
public class PacketEvent
    extends PooledObject
    implements Cloneable
{
    private static Object packetPoolLock = new Object();
    private static volatile AbstractObjectPool packetPool = null;

    /**
     * These are the values of a fresh instance only. A reused pooled instance keeps earlier
     * addressing until packetInitInstance sets it again.
     */
    private Object source = null;
    private short from = -32767;
    private short to = -32767;
    private short group = -32767;
    private byte  priority = 2;
    private ProtocolBuffer buffer = null;

    public void poInit() {
        super.poInit();
    }

    /**
     * Drops the source and buffer references so a pooled instance keeps neither reachable. The
     * buffer is not disposed here; dispose() does that.
     */
    public void poCleanup() {
        source = null;
        buffer = null;
    }

    /**
     * The pool is created on first use under packetPoolLock, then shared by newInstance and clone.
     */
    private static PacketEvent alloc() {
        if (packetPool == null) {
            synchronized (packetPoolLock) {
                if (packetPool == null) {
                    AbstractObjectPool pool;
                    pool = new ManagedObjectPool((packetEventClass == null) ?
                            (packetEventClass=classForName("com.dormelio.jinx.PacketEvent")) : packetEventClass);
                    packetPool = pool;
                }
            }
        }
        return (PacketEvent) packetPool.alloc();
    }

    /**
     * Create a new PacketEvent instance.
     *
     * @param source the source of the packet as delivered to the PacketListener.
     * @param from the physical address this packet was received on, either
     *      a unicast address on the server or a multicast address on a client
     *      with joined groups.
     * @param to the physical address this packet was sent to.
     * @param grpID the multicasting group for the packet, or
     *      <code>ADDRESS_ANY</code> if not sent as multicast.
     * @param priority the MTPriority_Queue priority of the incoming packet.
     * @param buffer the bytes of the incoming packet, with any framing
     *      (e.g. length hdr) already removed.
     */
    public static PacketEvent newInstance(Object source,
                                       short from,
                                       short to,
                                       short grpID,
                                       byte priority,
                                       byte[] buffer)
    {
        // Every newInstance overload goes through packetInitInstance, which sets all fields,
        // because the pooled instance may hold stale values.
        PacketEvent e = PacketEvent.alloc();
        e.packetInitInstance(source,from,to,grpID,priority,buffer);
        return e;
    }


    /**
     * Create a new PacketEvent instance.
     *
     * @param source the source of the packet as delivered to the PacketListener.
     * @param from the physical address this packet was received on, either
     *      a unicast address on the server or a multicast address on a client
     *      with joined groups.
     * @param to the physical address this packet was sent to.
     * @param grpID the multicasting group for the packet, or
     *      <code>ADDRESS_ANY</code> if not sent as multicast.
     * @param priority the MTPriority_Queue priority of the incoming packet.
     * @param buffer the bytes of the incoming packet, with any framing
     *      (e.g. length hdr) already removed.
     *
     * @param offset the offset into the buffer where the start of content
     *      data can be found.
     *
     * @param length the length of content data within this buffer, from the
     *      offset position.
     */
    public static PacketEvent newInstance(Object source,
                                          short from,
                                          short to,
                                          short grpID,
                                          byte priority,
                                          byte[] buffer,
                                          int offset,
                                          int length)
    {
        PacketEvent e = PacketEvent.alloc();
        e.packetInitInstance(source,from,to,grpID,priority,buffer,offset,length);
        return e;
    }

    protected void packetInitInstance(Object source,
                                   short from,
                                   short to,
                                   short grpID,
                                   byte priority,
                                   byte[] buffer)
    {
        this.source = source;
        this.from = from;
        this.to = to;
        this.group = grpID;
        this.priority = priority;
        this.buffer = ProtocolBuffer.getInstance(buffer);
    }

    protected void packetInitInstance(Object source,
                                   short from,
                                   short to,
                                   short grpID,
                                   byte priority,
                                   byte[] buffer,
                                   int offset,
                                   int length)
    {
        this.source = source;
        this.from = from;
        this.to = to;
        this.group = grpID;
        this.priority = priority;
        this.buffer = ProtocolBuffer.getInstance(buffer,offset,length);
    }

    /**
     * Create a new PacketEvent instance.
     *
     * @param source the source of the packet as delivered to the PacketListener.
     * @param from the physical address this packet was received on, either
     *      a unicast address on the server or a multicast address on a client
     *      with joined groups.
     * @param to the physical address this packet was sent to.
     * @param grpID the multicasting group for the packet, or
     *      <code>ADDRESS_ANY</code> if not sent as multicast.
     * @param priority the MTPriority_Queue priority of the incoming packet.
     * @param buffer the bytes of the incoming packet, with any framing
     *      (e.g. length hdr) already removed.
     */
    public static PacketEvent newInstance(Object source,
                                          short from,
                                          short to,
                                          short grpID,
                                          byte priority,
                                          ProtocolBuffer buffer)
    {
        PacketEvent e = PacketEvent.alloc();
        e.packetInitInstance(source,from,to,grpID,priority,buffer);
        return e;
    }

    protected void packetInitInstance(Object source,
                                   short from,
                                   short to,
                                   short grpID,
                                   byte priority,
                                   ProtocolBuffer buffer)
    {
        this.source = source;
        this.from = from;
        this.to = to;
        this.group = grpID;
        this.priority = priority;
        // The given buffer is stored as-is and becomes owned by this event. dispose() disposes it.
        this.buffer = buffer;
    }

    /**
     * Returns the object that delivered this PacketEvent.
     *
     * @return the source of this PacketEvent.
     */
    public Object getSource() { return source; }

    public void setSource(Object obj) { this.source = obj; }

    /**
     * Returns the address of the source of this packet.
     *
     * @return the key address this packet was received on.
     */
    public short getSourceAddress() { return from; }

    public short getDestinationAddress() { return to; }

    /**
     * Returns the multicast address for this packet, if applicable.
     */
    public short getGroupID() { return group; }

    /**
     * Returns the priority of this packet.
     *
     * @return the priority of this packet.
     */
    public byte getPriority() { return priority; }

    /**
     * Returns the packet contents.  The actual return type is a
     * ProtocolBuffer which has support for easily converting the contents
     * into formatted data.
     *
     * @return  a ProtocolBuffer containing the packet data.
     */
    public ProtocolBuffer getContent() {
        return buffer;
    }

    /***
     * Removes and returns the contents of this PacketEvent and clears the
     * internal reference.  This should only be used in those cases where the
     * receiver is somehow able to deal with the PacketEvent going invalid and
     * losing its buffer.
     */
    public ProtocolBuffer removeContent() {
        // After this, getContent() returns null and dispose() leaves the buffer alone. The caller
        // now owns it and must dispose it.
        ProtocolBuffer buf = buffer;
        buffer = null;
        return buf;
    }

    /***
     * Returns a stream reading the payload of this PacketEvent's
     * ProtocolBuffer.  The returned stream should always be closed.
     */
    public DataInputStream read() {
        // Requires content to be present; this fails after removeContent() or dispose().
        return buffer.readPayload();
    }

    /**
     * Create a clone of this PacketEvent.  The resulting PacketEvent
     * instance will have a duplicate of the ProtocolBuffer of the original.
     *
     * @return a duplicate of this PacketEvent with the same addressing and
     *      data contents, or <code>null</code> if cloning fails.
     */
    public Object clone() {
        PacketEvent copy;
        try {
            // Subclasses override this to allocate from their own pool. Any failure, including a
            // missing buffer, is logged and gives null.
            copy = (PacketEvent) packetPool.alloc();
            cloneInto(copy);
            return copy;
        }
        catch (Exception ex) {
            Debug.exception(this, "clone", ex, true);
            return null;
        }
    }

    /**
     * Helper method for cloning a PacketEvent or a MessageEvent.
     */
    protected void cloneInto(PacketEvent copy) {
        copy.source   = this.source;
        copy.from     = this.from;
        copy.to       = this.to;
        copy.group    = this.group;
        copy.priority = this.priority;
        // Each event holds its own buffer reference, so the original and the copy are each
        // disposed separately.
        copy.buffer   = (ProtocolBuffer) this.buffer.clone();
    }

    /**
     * Dispose of this PacketEvent and its buffer.
     */
    public void dispose() {
        // Nulling the field stops a second dispose() from disposing the buffer again.
        if (buffer != null) {
            buffer.dispose();
            buffer = null;
        }
        super.dispose();
    }

    /**
     * Returns a string describing this PacketEvent.  This function is
     * useful solely for debugging or containment in error messages or logs.
     *
     * @return a string describing this PacketEvent.
     */
    public String toString() {
        return toString(false);
    }

    /**
     * Returns a string describing this PacketEvent.  This function is
     * useful solely for debugging or containment in error messages or logs.
     *
     * @param verbose if <code>true</code> then the message header read from
     *      the buffer is included.
     * @return a string describing this PacketEvent.
     */
    public String toString(boolean verbose) {
        String str = "PacketEvent, source: "+source+
                     ", from: "+from+
                     ", to: "+to+
                     ", group: "+group+
                     ", priority: "+priority;

        if (verbose) {
            try {
                // The header is id (1 byte), left (2), chnl (1) and cmd (1), 5 bytes in all. For
                // example, a 25-byte buffer gives len 20.
                DataInputStream istr = buffer.readPayload();
                byte msgID = istr.readByte();
                short left  = istr.readShort();
                byte chnl  = istr.readByte();
                byte cmd   = istr.readByte();
                int len = buffer.getSize() - 5;

                // Closed as read() asks.
                istr.close();

                str += "[id="+msgID+",left="+left+",chnl="+chnl+",cmd="+cmd+",len="+len+"]";

            } catch (Throwable ex) {
                // Any failure, including a short or missing buffer, is added to the text instead
                // of being thrown.
                str += "[Exception reading header - "+ex+"]";
            }
        }

        return str;
    }


    // cached class reference used to create the object pool
    static Class packetEventClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException exCNF) {
            throw new NoClassDefFoundError(exCNF.getMessage());
        }
    }


}
