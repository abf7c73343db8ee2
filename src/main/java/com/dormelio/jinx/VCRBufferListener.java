package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Implemented by classes that follow the loading of a recording.
 *
 * @see VCRFile#addVCRBufferListener(VCRBufferListener)
 */
public interface VCRBufferListener extends EventListener
{
    public void bufferStatus(VCRBufferEvent event);
}
