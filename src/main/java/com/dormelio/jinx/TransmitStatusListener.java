package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Implemented by classes that are notified when the messages sent on a
 * channel before a completion request have been transmitted.
 *
 * @see Channel#requestCompletionNotify(short, byte, Object)
 */
public interface TransmitStatusListener extends EventListener
{
    /**
     * Invoked with the completed request.
     *
     * @param event the transmit status event
     */
    public void transmitStatusChange(TransmitStatusEvent event);
}
