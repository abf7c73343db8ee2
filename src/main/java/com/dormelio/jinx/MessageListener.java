package com.dormelio.jinx;

import java.util.EventListener;

/**
 * This is the interface implemented by classes that listen for application
 * specific messages delivered by Jinx connectors.
 */
public interface MessageListener extends EventListener
{
    /**
     * Invoked when a complete message is received.
     *
     * @param event a reference to the message event data
     */
    public void onMessage(MessageEvent event);

    /**
     * Invoked to report the transmit status of a message.
     *
     * @param event a reference to the completion event data
     */
    public void onTransmitStatus(TransmitStatusEvent event);
}
