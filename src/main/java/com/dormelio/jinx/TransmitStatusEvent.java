package com.dormelio.jinx;

import java.util.EventObject;

/**
 * A request to be told when every message queued before it at its priority
 * has been transmitted. It travels down to the transceiver like a message,
 * is marked complete when the transceiver reaches it in its queue, and comes
 * back up to the channel it was issued on.
 *
 * @see TransmitStatusListener
 */
public class TransmitStatusEvent extends EventObject
{
    private byte priority;
    private short from;
    private short to;
    private byte channel;
    private Object context;
    private boolean complete = false;

    /**
     * Create a transmit status request.
     *
     * @param source   the issuing channel
     * @param priority the priority queue the request waits in, 0 to 4
     * @param from     the local address of the issuer
     * @param to       the address of the client to notify
     * @param channel  the channel ID the request returns to
     * @param context  the issuer's context object, handed back unchanged
     */
    public TransmitStatusEvent(Object source, byte priority, short from,
        short to, byte channel, Object context)
    {
        super(source);
        this.priority = priority;
        this.from = from;
        this.to = to;
        this.channel = channel;
        this.context = context;
    }

    public byte getPriority()
    {
        return priority;
    }

    public short getSourceAddress()
    {
        return from;
    }

    public short getDestinationAddress()
    {
        return to;
    }

    public byte getChannel()
    {
        return channel;
    }

    public Object getContext()
    {
        return context;
    }

    /**
     * Mark the request as reached in the transmit queue.
     */
    public void setTransmitComplete()
    {
        complete = true;
    }

    public boolean isTransmitComplete()
    {
        return complete;
    }

    public String toString()
    {
        return getClass().getName() + "[pri=" + priority + ", from=" + from
            + ", to=" + to + ", chnl=" + channel + ", complete=" + complete
            + "]";
    }
}
