/*
 * Callbacks for a buffer fill: each write, completion and reset, each passed a BufferFillEvent.
 */
package com.dormelio.util.event;

import java.util.EventListener;

public interface BufferFillListener extends EventListener
{   public void onBufferWrite(BufferFillEvent bfe);

    public void onBufferDone(BufferFillEvent bfe);

    public void onBufferReset(BufferFillEvent bfe);
}
