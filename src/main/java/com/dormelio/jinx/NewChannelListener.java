package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Implemented by classes that are notified when a channel is created on the
 * server.
 */
public interface NewChannelListener extends EventListener
{
    /**
     * Invoked with the name of the new channel.
     *
     * @param event the new channel event
     */
    public void channelCreated(NewChannelEvent event);
}
