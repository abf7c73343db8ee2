/*
 * Stand-in for the conference server's audio service, which is not in the
 * repository: the floor control and the forwarding of voice the audio module's
 * client (AudioBean) expects. A client asks for the floor (1) and gets it (3,
 * its address and a talker index, to everyone in its room) while it holds the
 * audioFloor permission and its room has fewer talkers than
 * audioMaxVOIPTalkers; otherwise it is told its request is revoked (4). Voice
 * (64 + talker index) sent to the server goes to the others in the talker's
 * room; releasing (2), leaving or losing the permission takes the floor back
 * (4 to the room). Talkers are marked with audioActive, listener statuses (5)
 * are passed to the room, and a talker's speaking event (12) announces it as
 * the speaker (13).
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The floor and voice of one conference's audio channel. Called with the
 * conference's lock held.
 */
class AudioFloor
{
    static final String CHANNEL = "audio";
    static final String FLOOR_PROPERTY = "audioFloor";
    static final String ACTIVE_PROPERTY = "audioActive";
    static final String MAX_TALKERS_PROPERTY = "audioMaxVOIPTalkers";

    private static final byte FLOOR_REQUEST = 1;
    private static final byte FLOOR_RELEASE = 2;
    private static final byte FLOOR_GRANT = 3;
    private static final byte FLOOR_REVOKE = 4;
    private static final byte STATUS_CHANGED = 5;
    private static final byte SPEAKING = 12;
    private static final byte SPEAKER = 13;
    private static final int AUDIO_DATA = 64;

    /** Talker indices the clients keep. */
    private static final int TALKER_SLOTS = 34;

    private final Conference conference;

    /** The member talking on each talker index. */
    private final Member[] talkers = new Member[TALKER_SLOTS];

    /** The speaker last announced in each room. */
    private final Map<Short, Member> speakers = new HashMap<Short, Member>();

    AudioFloor(Conference conference)
    {
        this.conference = conference;
    }

    /**
     * Handles audio channel data sent to the server.
     */
    void receive(Member from, MessageEvent msg) throws IOException
    {
        int cmd = msg.getCommand() & 0xFF;
        if (cmd >= AUDIO_DATA)
        {
            int index = cmd - AUDIO_DATA;
            if (index < TALKER_SLOTS && talkers[index] == from)
                toRoom(from, msg.getChannel(), msg.getCommand(), msg.getContent(), false);
            return;
        }
        switch (cmd)
        {
            case FLOOR_REQUEST:
                request(from, msg.getChannel());
                break;
            case FLOOR_RELEASE:
                release(from, msg.getChannel());
                break;
            case STATUS_CHANGED:
                toRoom(from, msg.getChannel(), msg.getCommand(), msg.getContent(), false);
                break;
            case SPEAKING:
                if (indexOf(from) >= 0 && speakers.get(Short.valueOf(from.group)) != from)
                {
                    speakers.put(Short.valueOf(from.group), from);
                    toRoom(from, msg.getChannel(), SPEAKER, addressOf(from, -1), true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tells a member that brings the audio channel up who is talking in its
     * room.
     */
    void channelUp(Member m, byte chnl) throws IOException
    {
        for (int i = 0; i < TALKER_SLOTS; i++)
        {
            if (talkers[i] != null && talkers[i].group == m.group && talkers[i] != m)
                send(m, chnl, FLOOR_GRANT, addressOf(talkers[i], i));
        }
    }

    /**
     * Takes the floor back from a member that leaves.
     */
    void left(Member m, byte chnl) throws IOException
    {
        if (indexOf(m) >= 0)
            release(m, chnl);
        speakers.values().remove(m);
    }

    /**
     * Takes the floor back from the talkers whose permission to talk is
     * withdrawn.
     */
    void floorChanged(byte chnl) throws IOException
    {
        for (int i = 0; i < TALKER_SLOTS; i++)
        {
            if (talkers[i] != null && !mayTalk(talkers[i]))
                release(talkers[i], chnl);
        }
    }

    private void request(Member from, byte chnl) throws IOException
    {
        int index = indexOf(from);
        if (index < 0 && mayTalk(from) && talkersIn(from.group) < maxTalkers())
        {
            for (index = 0; talkers[index] != null; index++)
                ;
            talkers[index] = from;
            conference.setProperty(ACTIVE_PROPERTY, from.address, Boolean.TRUE);
        }
        if (index < 0)
            send(from, chnl, FLOOR_REVOKE, addressOf(from, -1));
        else
            toRoom(from, chnl, FLOOR_GRANT, addressOf(from, index), true);
    }

    private void release(Member from, byte chnl) throws IOException
    {
        int index = indexOf(from);
        if (index < 0)
            return;
        talkers[index] = null;
        conference.setProperty(ACTIVE_PROPERTY, from.address, Boolean.FALSE);
        toRoom(from, chnl, FLOOR_REVOKE, addressOf(from, -1), true);
    }

    private boolean mayTalk(Member m)
    {
        return Boolean.TRUE.equals(conference.getProperty(FLOOR_PROPERTY, m.address));
    }

    private int maxTalkers()
    {
        Object max = conference.getProperty(MAX_TALKERS_PROPERTY, Conference.NONE);
        return (max instanceof Integer) ? ((Integer) max).intValue() : 1;
    }

    private int talkersIn(short group)
    {
        int n = 0;
        for (int i = 0; i < TALKER_SLOTS; i++)
        {
            if (talkers[i] != null && talkers[i].group == group)
                n++;
        }
        return n;
    }

    private int indexOf(Member m)
    {
        for (int i = 0; i < TALKER_SLOTS; i++)
        {
            if (talkers[i] == m)
                return i;
        }
        return -1;
    }

    /**
     * A talker's address, followed by its talker index when there is one.
     */
    private ProtocolBuffer addressOf(Member m, int index) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeShort(m.address);
        if (index >= 0)
            out.writeByte(index);
        out.close();
        return buf;
    }

    /**
     * Sends to the members of a member's room that have the channel up, the
     * member itself too or not.
     */
    private void toRoom(Member from, byte chnl, byte cmd, ProtocolBuffer content, boolean self)
    {
        for (Member m : conference.inGroup(from.group))
        {
            if ((self || m != from) && m.isUp(chnl))
                send(m, chnl, cmd, (ProtocolBuffer) content.clone());
        }
    }

    private void send(Member to, byte chnl, byte cmd, ProtocolBuffer content)
    {
        to.send(MessageEvent.getInstance(this, Conference.SERVER, to.address, to.group, (byte) 0, chnl, cmd, content));
    }
}
