package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Reports the address of a participant that joined or left a channel.
 *
 * @see ParticipantListener
 */
public class ParticipantEvent extends EventObject
{
    private Channel channel;
    private short address;

    public ParticipantEvent(Object source, Channel channel, short address)
    {
        super(source);
        this.channel = channel;
        this.address = address;
    }

    public Channel getChannel()
    {
        return channel;
    }

    public short getAddress()
    {
        return address;
    }
}
