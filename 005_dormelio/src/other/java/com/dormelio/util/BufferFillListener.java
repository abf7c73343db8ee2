package com.dormelio.util;

import java.util.EventListener;

/**
 * Listener that is used to notify interested parties that bytes are being
 * sent or received via a buffer.
 *
 */
public interface BufferFillListener extends EventListener
{
    /**
     * Event fired each time some bytes are written into a buffer.
     * <p>
     * @param event indicating the length of the buffer so far and last bytes
     *      written into the buffer.
     */
    public void onBufferWrite(BufferFillEvent event);
}
