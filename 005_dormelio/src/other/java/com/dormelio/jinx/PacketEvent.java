package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An event for packets that are non-control messages.
 */
public class PacketEvent extends PooledObject implements Cloneable {

    /**
     * Guards creation of the shared pool; every PacketEvent handed out by newInstance comes from
     * this one pool.
     */
    private static Object packetPoolLock = new Object();
    private static volatile ObjectPool packetPool = null;

    private Object source = null;
    /**
     * Addresses and group start at -32767 and priority at 2; each newInstance overwrites all of
     * them through packetInitInstance.
     */
    private short from = -32767;
    private short to = -32767;
    private short group = -32767;
    private byte priority = 2;
    private ProtocolBuffer buffer = null;

    /**
     * Constructs a PacketEvent instance - only invoked from pool management
     */
    public PacketEvent() {
    }

    /**
     * Pooled instances are reused, and fields are not cleared here; newInstance always overwrites
     * them through one of the packetInitInstance overloads.
     */
    @Override
    public void poInit() {
        super.poInit();
    }

    /**
     * Allocates a PacketEvent packet from an object pool.
     *
     * @return An instance of this class.
     */
    @SuppressWarnings({"SynchronizeOnStaticField"})
    private static PacketEvent alloc() {
        // The pool is built in a local and published only once complete, and the re-test under the
        // lock stops two concurrent first callers from each creating a pool.
        if (packetPool == null) {
            synchronized (packetPoolLock) {
                if (packetPool == null) {
                    // The Class object is looked up once and cached in packetEventClass;
                    // classForName turns the checked exception into an Error so the lookup fits
                    // inside this expression.
                    ObjectPool newPool =
                        new ObjectPool(packetEventClass == null ?
                            (packetEventClass = classForName(
                                "com.dormelio.jinx.PacketEvent")) :
                            packetEventClass);

                    packetPool = newPool;
                }
            }
        }

        return ((PacketEvent)packetPool.alloc());
    }

    /**
     * Creates a PacketEvent with a supplied buffer for the content of the
     * packet.
     *
     * @param source The source of this event.
     * @param from The sender's address.
     * @param to The destination address of the message.
     * @param group The group ID that the packet was sent to.
     * @param priority The priority of the packet.
     * @param payload The packet's payload.
     */
    public static PacketEvent newInstance(Object source, short from,
        short to, short group, byte priority, byte[] payload) {
        PacketEvent e = alloc();

        e.packetInitInstance(source, from, to, group, priority, payload);

        return e;
    }

    /**
     * Initializes a new PacketEvent.  Use newInstance() to get a
     * PacketEvent instance.
     *
     * @param source The source of this event.
     * @param from The sender's address.
     * @param to The destination address of the message.
     * @param group The group ID that the packet was sent to.
     * @param priority The priority of the packet.
     * @param payload The packet's payload.
     */
    protected void packetInitInstance(Object source, short from,
        short to, short group, byte priority, byte[] payload) {
        this.source = source;
        this.from = from;
        this.to = to;
        this.group = group;
        this.priority = priority;
        // The byte array is copied into a new buffer, so the caller keeps ownership of payload and
        // may reuse it.
        buffer = ProtocolBuffer.getInstance(payload);
    }

    /**
     * Creates a PacketEvent with a supplied buffer for the content of the
     * packet.
     *
     * @param source The source of this event.
     * @param from The sender's address.
     * @param to The destination address of the message.
     * @param group The group ID that the packet was sent to.
     * @param priority The priority of the packet.
     * @param payload The packet's payload.
     * @param payloadOffset The start of the payload in the supplied buffer.
     * @param payloadLength The length of the payload in the supplied buffer.
     */
    public static PacketEvent newInstance(Object source, short from,
        short to, short group, byte priority, byte[] payload,
        int payloadOffset, int payloadLength) {
        PacketEvent e = alloc();

        e.packetInitInstance(source, from, to, group, priority, payload,
            payloadOffset, payloadLength);

        return e;
    }

    /**
     * Initializes a new PacketEvent.  Use newInstance() to get a
     * PacketEvent instance.
     *
     * @param source The source of this event.
     * @param from The sender's address.
     * @param to The destination address of the message.
     * @param group The group ID that the packet was sent to.
     * @param priority The priority of the packet.
     * @param payload The packet's payload.
     * @param payloadOffset The start of the payload in the supplied buffer.
     * @param payloadLength The length of the payload in the supplied buffer.
     */
    protected void packetInitInstance(Object source, short from,
        short to, short group, byte priority, byte[] payload,
        int payloadOffset, int payloadLength) {
        this.source = source;
        this.from = from;
        this.to = to;
        this.group = group;
        this.priority = priority;
        // Copies payloadLength bytes starting at payloadOffset; the array itself stays with the
        // caller.
        buffer = ProtocolBuffer.getInstance(payload, payloadOffset,
            payloadLength);
    }

    /**
     * Creates a PacketEvent with a supplied buffer for the content of the
     * packet.  The <b>ownership of the supplied ProtocolBuffer instance
     * transfers to this PacketEvent</b>; it is disposed together with
     * the PacketEvent.
     *
     * @param source The source of this event.
     * @param from The sender's address.
     * @param to The destination address of the message.
     * @param group The group ID that the packet was sent to.
     * @param priority The priority of the packet.
     * @param payload The packet's payload.
     */
    public static PacketEvent newInstance(Object source, short from,
        short to, short group, byte priority, ProtocolBuffer payload) {
        PacketEvent e = alloc();

        e.packetInitInstance(source, from, to, group, priority, payload);

        return e;
    }

    /**
     * Initializes a new PacketEvent.  Use newInstance() to get a
     * PacketEvent instance.
     *
     * @param source The source of this event.
     * @param from The sender's address.
     * @param to The destination address of the message.
     * @param group The group ID that the packet was sent to.
     * @param priority The priority of the packet.
     * @param payload The packet's payload.
     */
    protected void packetInitInstance(Object source, short from,
        short to, short group, byte priority, ProtocolBuffer payload) {
        this.source = source;
        this.from = from;
        this.to = to;
        this.group = group;
        this.priority = priority;
        // No copy is made: the event now owns payload and disposes it in dispose(), so the caller
        // must not dispose it as well.
        buffer = payload;
    }

    /**
     * Gets the source of the event.
     *
     * @return The source of the event.
     */
    public Object getSource() {
        return source;
    }

    /**
     * Sets the source of a PacketEvent.
     *
     * @param obj The new source object for this PacketEvent.
     */
    public void setSource(Object obj) {
        source = obj;
    }

    /**
     * Gets the address of the sender of the packet.
     *
     * @return A client address indicating the address of the sender.
     */
    public short getSourceAddress() {
        return from;
    }

    /**
     * Gets the destination address.
     *
     * @return The destination of the packet.
     */
    public short getDestinationAddress() {
        return to;
    }

    /**
     * Gets the group ID that the packet was sent to.
     *
     * @return The group ID of the packet.
     */
    public short getGroupID() {
        return group;
    }

    /**
     * Gets the priority of this event.
     *
     * @return The priority for this event.
     */
    public byte getPriority() {
        return priority;
    }

    /**
     * The payload of the packet, if any.
     *
     * @return The payload of the packet.
     */
    public ProtocolBuffer getContent() {
        return buffer;
    }

    /**
     * Removes the payload of the packet so that its owner may dispose the packet.
     *
     * @return The payload of the packet.
     */
    public ProtocolBuffer removeContent() {
        // Clearing the field hands ownership to the caller; a later dispose() then skips the
        // buffer, and getContent() returns null.
        ProtocolBuffer buf = buffer;

        buffer = null;

        return (buf);
    }

    /**
     * Opens a stream over the payload of the packet.
     *
     * @return A stream for reading the payload.
     */
    public DataInputStream read() {
        // Requires content, since buffer is null after removeContent(). The caller closes the
        // returned stream to return it to its pool.
        return buffer.readPayload();
    }

    /**
     * Creates a clone of this PacketEvent.  The content of the packet is
     * cloned as well.
     *
     * @return A clone of this PacketEvent, or null if cloning failed.
     */
    @Override
    public Object clone() {
        try {
            // The copy comes from the same pool as alloc(). Any exception, including the
            // IllegalStateException thrown by ProtocolBuffer.clone while a stream is still open on
            // the content, makes this return null.
            PacketEvent copy = (PacketEvent)packetPool.alloc();

            cloneInto(copy);

            return (copy);
        } catch (Exception ex) {
            Debug.exception(this, "clone", ex, true);

            return (null);
        }
    }

    /**
     * Clone the fields of this packet into another.  This method is
     * used for the default clone() operation and by classes that subclass
     * PacketEvent.
     *
     * @param copy The destination packet for the clone.
     */
    protected void cloneInto(PacketEvent copy) {
        // source is shared by reference; only the buffer is duplicated, so each event can dispose
        // its own content.
        copy.source = source;
        copy.from = from;
        copy.to = to;
        copy.group = group;
        copy.priority = priority;
        copy.buffer = (ProtocolBuffer)buffer.clone();
    }

    /**
     * Disposes the PacketEvent and its content.  Subclasses that hold
     * pooled data should dispose it and then call this method.
     */
    public void dispose() {
        // The buffer is released before the event goes back to its pool; it is null when
        // removeContent() has taken it.
        if (buffer != null) {
            buffer.dispose();
            buffer = null;
        }

        super.dispose();
    }

    /**
     * Returns a string that represents the value of this object. 
     *
     * @return  a string representation of this object.
     */
    @Override
    public String toString() {
        return (toString(false));
    }

    /**
     * Returns a string that represents the value of this object.  If the
     * <code>verbose</code> parameter is <code>true</code>, then this string
     * also includes the header fields read from the start of the payload.
     *
     * @param verbose If <code>true</code>, include the header fields
     * of the payload of the PacketEvent.
     *
     * @return  a string representation of this object.
     */
    public String toString(boolean verbose) {
        String result = "PacketEvent, source: " + source +
                        ", from: " + from + ", to: " + to +
                        ", group: " + group + ", priority: " + priority;

        if (verbose) {
            try {
                // Reads the first five bytes as byte, short, byte, byte (1+2+1+1), so len is what
                // follows them; a 12-byte buffer reports len=7.
                DataInputStream istr = buffer.readPayload();
                byte             msgID = istr.readByte();
                short            left = istr.readShort();
                byte             chnl = istr.readByte();
                byte             cmd = istr.readByte();
                int              len = buffer.getSize() - 5;

                // Closing returns the pooled stream to its pool.
                istr.close();

                result += "[id=" + msgID + ",left=" + left + ",chnl=" +
                          chnl + ",cmd=" + cmd + ",len=" + len + "]";
            } catch (IOException ex) {
                // Content shorter than five bytes ends here, because readByte and readShort throw
                // EOFException, which is an IOException.
                result += "[Exception reading header - " + ex + "]";
            }
        }

        return (result);
    }
    /**
     * Fetches a class object using {@link Class#forName(String)}, but
     * handles exceptions to allow the result to be used in an
     * expression.
     *
     * @param   className The name of the class to load.
     * @return  The class object for the desired class.
     * @see     Class#forName(String)
     */
    static Class classForName(String className) {
        try {
            // Used inside a conditional expression in alloc(), so the checked
            // ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Caches the Class for alloc(); it is written only inside alloc's locked block.
     */
    static Class packetEventClass;
}
