package com.dormelio.jinx;

import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.ManagedObjectPool;

/**
 * This class is a specialized packet event for passing messages of the
 * infrastructure protocol between the connection and responders.  This
 * class defines common protocol fields for the channel and command fields.
 * The internal buffer of the MessageEvent should continue immediately
 * after the channel and command fields.
 *
 */
public class MessageEvent
    extends PacketEvent
    implements Cloneable
{
    /**
     * This pool is separate from the PacketEvent pool, and its lock guards only its lazy creation.
     */
    private static Object msgPoolLock = new Object();
    private static AbstractObjectPool msgPool = null;

    private byte channel = 0;
    private byte command = 0;

    public void poInit() {
        super.poInit();
    }

    /**
     * The pool is created on first use and is then shared by every MessageEvent allocation,
     * including clone.
     */
    private static MessageEvent alloc() {
        if (msgPool == null) {
            synchronized (msgPoolLock) {
                if (msgPool == null) {
                    AbstractObjectPool pool;
                    pool = new ManagedObjectPool(
                        (messageEventClass == null) ?
                            (messageEventClass=classForName("com.dormelio.jinx.MessageEvent")) : messageEventClass );
                    msgPool = pool;
                }
            }
        }
        return (MessageEvent) msgPool.alloc();
    }

    public static MessageEvent getInstance(Object source,
                                           short  from,
                                           short  to,
                                           short  grpID,
                                           byte   priority,
                                           byte   chnl,
                                           byte   cmd,
                                           byte[] buffer)
    {
        // Pooled instances are reused, so every field must be set here. packetInitInstance sets
        // the packet fields, and channel and command are set below.
        MessageEvent e = MessageEvent.alloc();
        e.packetInitInstance(source,from,to,grpID,priority,buffer);

        e.channel = chnl;
        e.command = cmd;
        return e;
    }

    public static MessageEvent getInstance(Object source,
                                           short  from,
                                           short  to,
                                           short  grpID,
                                           byte   priority,
                                           byte   chnl,
                                           byte   cmd,
                                           ProtocolBuffer buffer)
    {
        MessageEvent e = MessageEvent.alloc();
        e.packetInitInstance(source,from,to,grpID,priority,buffer);

        e.channel = chnl;
        e.command = cmd;
        return e;
    }

    public byte getChannel() { return this.channel; }
    public byte getCommand() { return this.command; }

    /***
     * Create a clone of this MessageEvent.
     */
    public Object clone() {
        // Relies on msgPool having been created by an earlier alloc. The buffer is duplicated in
        // PacketEvent.cloneInto.
        MessageEvent e = (MessageEvent) msgPool.alloc();
        cloneInto(e);
        return e;
    }

    /***
     * Clone the fields of this MessageEvent into the other.
     */
    protected void cloneInto(MessageEvent e) {
        super.cloneInto(e);
        e.channel = this.channel;
        e.command = this.command;
    }

    /***
     * Return a string describing the contents of this MessageEvent,
     * including the channel and command bytes, as well as the total
     * number of bytes in this packet.  The verbose flag is ignored.
     */
    public String toString(boolean verbose) {
        // Unlike PacketEvent.toString(true), this does not read the header. len is the whole
        // content size.
        int len = getContent().getSize();
        String str = "MessageEvent, source: "+getSource()+
                              ", from: "+getSourceAddress()+
                              ", to: "+getDestinationAddress()+
                              ", group: "+getGroupID()+
                              ", priority: "+getPriority()+
                              "[chnl="+channel+",cmd="+command+",len="+len+"]";
        return str;
     }


    // cached class reference used to create the object pool
    static Class messageEventClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException exCNF) {
            // Turns the checked exception into an Error, so pool creation needs no throws clause.
            throw new NoClassDefFoundError(exCNF.getMessage());
        }
    }

}
