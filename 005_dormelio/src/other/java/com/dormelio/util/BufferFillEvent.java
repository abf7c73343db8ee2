package com.dormelio.util;

import java.util.EventObject;

/**
 * Event that is used to notify listeners of buffered data being handled.
 *
 */
public class BufferFillEvent extends EventObject
{
    /**
     * Reports progress as current of total bytes, plus the chunk whose write caused this event.
     */
    private long currentLength;
    private long totalLength;
    private byte[] lastBuffer;
    private int lastLength;

    /**
     * Creates a BufferFillEvent with the source and the number of bytes
     * written so far.
     * <p>
     * @param object source of the event
     * @param current bytes written so far
     * @param total bytes in the buffer
     * @param last array of bytes written last
     * @param lastlen number of valid bytes in the array
     */
    public BufferFillEvent(Object object, long current, long total, byte[] last, int lastlen)
    {
        super(object);
        currentLength = current;
        totalLength = total;
        // The array is kept as passed, not copied, so later writes to it by the source show
        // through. Only its first lastLength bytes are valid.
        lastBuffer = last;
        lastLength = lastlen;
    }

    /**
     * Get the current number of bytes written so far.
     * @return  current bytes
     */
    public long getCurrentLength()
    {
        return currentLength;
    }

    /**
     * Get the total number of bytes in the buffer.
     * @return total length of the buffer.
     */
    public long getTotalLength()
    {
        return totalLength;
    }

    /**
     * Get the bytes last fed into the buffer that just caused this event.
     * @return the last bytes written
     */
    public byte[] getLastBuffer()
    {
        return lastBuffer;
    }

    /**
     * Get the number of valid bytes in the last buffer that this event
     * is for.
     * @return number of valid bytes starting from the beginning of the
     *      buffer byte array.
     */
    public int getLastLength()
    {
        return lastLength;
    }
}
