package com.dormelio.util;

import java.util.EventListener;

/**
 * <code>BufferFillListener</code> is the interface to describe listeners to
 * receive notification of buffer fill events during the RandomAccess URL fill
 * thread.
 * 
 * @see RandomAccessURL
 */
public interface BufferFillListener extends EventListener {
    /**
     * Receive notification that raw URL data was read into the buffer.
     * 
     * @param ev
     *            the event which has just occurred.
     */
    public abstract void onBufferWrite(BufferFillEvent ev);

    /**
     * Receive notification that the url buffer fill thread is in some way
     * exiting.
     * 
     * @param ev
     *            the event generated as the buffer fill ends.
     */
    public abstract void onBufferDone(BufferFillEvent ev);

    /**
     * Receive notification that the buffer has been reset.
     * 
     * @param ev
     *            the event generated as the buffer is reset.
     */
    public abstract void onBufferReset(BufferFillEvent ev);
}
