package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Reports the name of a channel newly created on the server.
 *
 * @see NewChannelListener
 */
public class NewChannelEvent extends EventObject
{
    private String channel;

    public NewChannelEvent(Object source, String channel)
    {
        super(source);
        this.channel = channel;
    }

    /**
     * @return the name of the new channel
     */
    public String getChannelName()
    {
        return channel;
    }
}
