/*
 * Stand-in for the conference server, which is not in the repository: one
 * participant of a conference as the server sees it (a client on the network,
 * the recorder at address 1, or the server's own responders at address 0).
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.MessageEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The server's record of one participant: its name, address and room, the
 * channels it has up or watches, and its own values of the per-client
 * properties.
 */
abstract class Member
{
    /** Login name, unique in the conference. */
    final String name;

    /** Conference address given in the handshake. */
    final short address;

    /** Current room; 0 is the main room. */
    short group = 0;

    /** Breakout room left when everyone was returned to the main room. */
    short previousGroup = -32767;

    /** Channel ids this member has brought up. */
    final Set<Byte> channelsUp = new HashSet<Byte>();

    /** Channel ids whose joins and leaves this member watches. */
    final Set<Byte> watched = new HashSet<Byte>();

    /** Whether this member is told of newly defined channels. */
    boolean watchingNew = false;

    /** This member's values of the per-client properties, by property id. */
    final Map<Short, Serializable> properties = new HashMap<Short, Serializable>();

    Member(String name, short address)
    {
        this.name = name;
        this.address = address;
    }

    /**
     * Whether the other members are told of this one.
     *
     * @return true for a participant or the recorder
     */
    boolean isListed()
    {
        return true;
    }

    /**
     * Whether this member receives data sent on a channel.
     *
     * @param chnl the channel id
     * @return true if the member has the channel up
     */
    boolean isUp(byte chnl)
    {
        return channelsUp.contains(Byte.valueOf(chnl));
    }

    /**
     * Delivers a message to this member, which then owns it.
     *
     * @param message the message, addressed as the member will see it
     */
    abstract void send(MessageEvent message);

    /**
     * Ends this member's part in the conference.
     */
    abstract void close();
}
