package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Implemented by classes that are notified when a connection is
 * established, enabled or disconnected.
 *
 * @see ConnectionEvent
 */
public interface ConnectionListener extends EventListener
{
    /**
     * Invoked when the state of a connection changes.
     *
     * @param event the state change
     * @throws JinxConnectionException if the listener cannot follow the change
     */
    public void connectionStatusChanged(ConnectionEvent event)
        throws JinxConnectionException;
}
