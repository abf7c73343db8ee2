package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Implemented by classes that are notified of the state changes of a
 * <tt>Transceiver</tt>.
 */
public interface TransceiverListener extends EventListener
{
    /**
     * Invoked when the transceiver is established, enabled or disconnected.
     *
     * @param event the state change
     * @throws JinxConnectionException if the listener cannot follow the change
     */
    public void transceiverStatusChanged(TransceiverEvent event)
        throws JinxConnectionException;
}
