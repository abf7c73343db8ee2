/*
 * Stand-in for the conference server, which is not in the repository: its part
 * in the exchange of profiles (ProfileProtocol). A member sends its profile to
 * the server (PROFILE: its address, then the profile); the server passes it on
 * to the members with the profile channel up, from address 0, the only source
 * the client takes profiles from (ProfileModule.onChannelData), and gives a
 * member whose channel comes up the profiles already there. Which profiles go
 * out follows the conference's "profile.distribution": 3 everyone's, 1 the
 * moderators', 0 none (the client keeps the same ones, ProfileModule
 * distributionChanged); when it changes, the profiles now shown are sent again.
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The profiles of one conference. Called with the conference's lock held.
 */
class ProfileService
{
    /** The profile channel, its priority and property (ProfileProtocol). */
    static final String CHANNEL = "profile";
    static final byte PRIORITY = 4;
    static final String PROPERTY = "profile.distribution";
    private static final byte PROFILE = 1;
    private static final byte MODE_MODERATORS = 1;
    private static final byte MODE_ALL = 3;

    private final Conference conference;

    /** The members with the profile channel up, and the channel's id. */
    private final List<Member> up = new ArrayList<Member>();
    private byte channel;

    /** Each member's last profile, as sent (the profile after the address). */
    private final Map<Member, byte[]> profiles = new LinkedHashMap<Member, byte[]>();

    ProfileService(Conference conference)
    {
        this.conference = conference;
    }

    /**
     * Keeps a member's profile and passes it on, if it is shown.
     */
    void receive(Member from, MessageEvent msg) throws IOException
    {
        if (msg.getCommand() != PROFILE)
            return;
        DataInputStream in = msg.read();
        in.readShort();
        byte[] profile = in.readAllBytes();
        in.close();
        profiles.put(from, profile);
        if (isShown(from))
        {
            for (Member to : up)
                send(to, from, profile);
        }
    }

    /**
     * A member's profile channel is up: it gets the profiles shown.
     */
    void channelUp(Member m, byte id) throws IOException
    {
        channel = id;
        up.add(m);
        for (Map.Entry<Member, byte[]> p : profiles.entrySet())
        {
            if (p.getKey() != m && isShown(p.getKey()))
                send(m, p.getKey(), p.getValue());
        }
    }

    /**
     * A member has left: its profile goes.
     */
    void left(Member m)
    {
        up.remove(m);
        profiles.remove(m);
    }

    /**
     * The distribution has changed: the profiles now shown are sent again.
     */
    void distributionChanged() throws IOException
    {
        for (Map.Entry<Member, byte[]> p : profiles.entrySet())
        {
            if (!isShown(p.getKey()))
                continue;
            for (Member to : up)
                send(to, p.getKey(), p.getValue());
        }
    }

    private boolean isShown(Member owner)
    {
        Serializable mode = conference.getProperty(PROPERTY, owner.address);
        byte m = mode instanceof Number ? ((Number) mode).byteValue() : MODE_ALL;
        return m == MODE_ALL || (m == MODE_MODERATORS && conference.isChair(owner));
    }

    private void send(Member to, Member owner, byte[] profile) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeShort(owner.address);
        out.write(profile);
        out.close();
        to.send(MessageEvent.getInstance(ProfileService.class, Conference.SERVER, to.address, to.group, PRIORITY,
            channel, PROFILE, buf));
    }
}
