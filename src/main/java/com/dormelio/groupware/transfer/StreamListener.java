package com.dormelio.groupware.transfer;

import java.util.EventListener;

/**
 * Receives blocks of streamed data, and notice of a stream's termination,
 * as <CODE>StreamEvents</CODE>.
 */
public interface StreamListener extends EventListener
{
    /**
     * Called when data has been received from a streaming source.
     */
    public void streamingData(StreamEvent e);
    
    /**
     * Called when a streaming source has terminated unexpectedly.
     */
    public void streamAbort(StreamEvent e);
}
