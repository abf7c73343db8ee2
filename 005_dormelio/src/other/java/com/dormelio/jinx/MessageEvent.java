package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;

/**
 * MessageEvent provides a wrapper for JINX system messages that can be
 * send between network entities (clients and the server).  A received
 * instance is created when a message is fully received (all segments) and
 * a command/message is available.  Channel messaging is based on
 * constructing the payload of these MessageEvent instances.
 *
 */

public class MessageEvent
       extends PacketEvent
       implements Cloneable
{
// Private data members
    private byte channel;
    /**
     * Pooled instances are reused, so getInstance() must assign channel and command on every
     * allocation.
     */
    private byte command;



    /**
     * Performs pooled instance initialization prior to instances
     * returned on the alloc() method.
     */

    public void poInit()
    {
        // Adds nothing beyond the superclass reset; this is the hook where subtypes reset their
        // own fields.
        super.poInit();
    }



// Message event pool
    private static Object msgPoolLock = new Object();
    /**
     * A single pool is shared by every MessageEvent; it is created lazily on the first alloc().
     */
    private static ObjectPool msgPool = null;

    @SuppressWarnings("unchecked")
    private static MessageEvent alloc()
    {
        // The pool is built into a local variable and assigned only when complete. The second
        // check under the lock stops two threads from each creating a pool.
        if (msgPool == null) {
            synchronized (msgPoolLock) {
                if (msgPool == null) {
                    // The Class object is looked up by name once and cached in messageEventClass.
                    ObjectPool pool =
                        new ObjectPool((messageEventClass == null ?
                                        (messageEventClass =
                                            classForName("com.dormelio.jinx.MessageEvent")) :
                                        messageEventClass));
                    msgPool = pool;
                }
            }
        }
        // The returned instance may be a reused one, so callers overwrite every field.
        return ((MessageEvent)msgPool.alloc());
    }


    /**
     * Creates an instance of the MessageEvent object that contains the
     * specified message information.  The created object is only
     * a crude wrapper for the indicated information, but it is all that is
     * required to represent the message internally between transmissions.
     *
     * @param source the sourcing object of the message.
     * @param src the source client of the message.
     * @param dst the destination client of the message.
     * @param grp the group message destination (if broadcast).
     * @param pri the message stream priority.
     * @param chnl the message channel within the stream.
     * @param cmd the command of the message.
     * @param payload the payload of the message.
     * @return newly constructed instance of the message event.
     */

    public static MessageEvent getInstance(Object source, short src,
                                           short dst, short grp,
                                           byte pri, byte chnl, byte cmd,
                                           byte[] payload)
    {
        MessageEvent e = alloc();
        // Source, addresses, priority and payload are set by PacketEvent before the message-level
        // fields.
        e.packetInitInstance(source, src, dst, grp, pri, payload);
        e.channel = chnl;
        e.command = cmd;
        return (e);
    }



    /**
     * Creates an instance of the MessageEvent object that contains the
     * specified message information.  The created object is only
     * a crude wrapper for the indicated information, but it is all that is
     * required to represent the message internally between transmissions.
     *
     * @param source the sourcing object of the message.
     * @param src the source client of the message.
     * @param dst the destination client of the message.
     * @param grp the group message destination (if broadcast).
     * @param pri the message stream priority.
     * @param chnl the message channel within the stream.
     * @param cmd the command of the message.
     * @param payload the payload of the message.
     * @return newly constructed instance of the message event.
     */

    public static MessageEvent getInstance(Object source, short src,
                                           short dst, short grp,
                                           byte pri, byte chnl, byte cmd,
                                           ProtocolBuffer payload)
    {
        MessageEvent e = alloc();
        e.packetInitInstance(source, src, dst, grp, pri, payload);
        e.channel = chnl;
        e.command = cmd;
        return (e);
    }



    /**
     * Returns the channel ID in which the message was received.
     *
     * @return the message channel ID.
     */

    public byte getChannel()
    {
        return (channel);
    }



    /**
     * Returns the command associated with the message.
     *
     * @return the message command ID.
     */

    public byte getCommand()
    {
        return (command);
    }



    /**
     * Clones the current message event by copying its content to
     * a newly pool allocated instance.  The newly allocated instance
     * must be disposed of at some point.
     *
     * @return a cloned message event with copied content.
     */

    public Object clone()
    {
        // This uses msgPool directly, so alloc() must already have run; the caller owns the copy
        // and must dispose of it.
        MessageEvent e = (MessageEvent)msgPool.alloc();
        cloneInto(e);
        return (e);
    }



    /**
     * Does all the work of the basic clone of this instance and
     * a supplied destination.   This method is provided for the benefit of
     * subtypes that need to do pre/post cloning processing.
     *
     * @param event placeholder for the MessageEvent to be filled
     */

    protected void cloneInto(MessageEvent event)
    {
        // Packet fields are copied first, then channel and command; subtypes that override this
        // should call it to keep both copied.
        super.cloneInto(event);
        event.channel = channel;
        event.command = command;
    }

    static Class messageEventClass;

    @SuppressWarnings("unchecked")
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }

        catch(ClassNotFoundException e) {
            // Turns the checked exception into an Error so class lookup needs no throws clause at
            // call sites.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
