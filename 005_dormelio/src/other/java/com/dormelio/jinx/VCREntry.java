/*
 * Holds one immutable recorded entry: a time, index and offset plus either a MessageEvent, marked
 * VCR_MESSAGE, or a bare marker byte such as VCR_DISCONNECT.
 */
package com.dormelio.jinx;

public class VCREntry
{
    public static final byte VCR_MESSAGE=0x00;//indicates entry contains a MessageEvent
    public static final byte VCR_DISCONNECT=0x01;//indicates Disconnect event

    private long time;
    private long index;
    private long offset;
    private byte mark;
    private MessageEvent msg;

    public VCREntry(long aTime, long anIndex, long anOffset, MessageEvent aMsg)
    {
        time=aTime;
        index=anIndex;
        offset=anOffset;
        mark=VCR_MESSAGE;
        msg=aMsg;
    }

    /**
     * getMessage returns null for entries built here, even when the marker passed is VCR_MESSAGE,
     * so check getMarker before reading the message.
     */
    public VCREntry(long aTime, long anIndex, long anOffset, byte marker)
    {
        time=aTime;
        index=anIndex;
        offset=anOffset;
        mark=marker;
        msg=null;
    }

    public long getTime() {return(time);}
    public long getIndex() {return(index);}
    public long getOffset() {return(offset);}
    public MessageEvent getMessage() {return(msg);}
    public byte getMarker() {return(mark);}
}
