/*
 * A cluster message for reload requests: it starts as a request, a receiver marks it with ack or
 * nack, and isAck reads that mark back under the same EVENT_TYPE key.
 */
package com.dormelio.cluster;

public class ReloadEvent extends ClusterMsg
{
    private static final long serialVersionUID = 1L;

    private static final short VERSION = 1;
    public  static final short EVENT_TYPE = 1;

    public static final short RELOAD_REQUEST = 1;
    public static final short RELOAD_ACK     = 2;
    public static final short RELOAD_NACK    = 3;

    protected ReloadEvent()
    {
        super(VERSION, EVENT_TYPE, RELOAD_REQUEST);
    }

    public void ack()
    {
        setArgPairs(ReloadEvent.EVENT_TYPE, ReloadEvent.RELOAD_ACK);
    }

    public void nack()
    {
        setArgPairs(ReloadEvent.EVENT_TYPE, ReloadEvent.RELOAD_NACK);
    }

    public boolean isAck()
    {
        // Only RELOAD_ACK counts, so a nacked or untouched request both give false.
        return getFieldAsLong(ReloadEvent.EVENT_TYPE) == ReloadEvent.RELOAD_ACK;
    }

    @Override
    public String toString()
    {
        return toString0() + ")";
    }

    protected String toString0()
    {
        return getClass().getSimpleName() + "(v" + getVersion() + ")";
    }
}
