/*
 * Stand-in for the conference server's video service, which is not in the
 * repository: the floor control and the forwarding of video the video module's
 * client (VideoBean) expects. A client asks for the floor (1) and gets it (3,
 * its address and a filmer index, to everyone in its room) while it holds the
 * videoFloor permission and its room has fewer filmers than videoMaxTalkers;
 * otherwise it is told its request is revoked (4). Video data (32 and up) sent
 * to the server goes to the others in the filmer's room, and a message that
 * asks for an acknowledgement (flag 8) is answered with 18, so the filmer sends
 * its next burst; releasing (2), leaving or losing the permission takes the
 * floor back (4 to the room). The chair's choices for its room are passed on:
 * following its focus (22) and the filmer it shows (21, passed as 20).
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The floor and video of one conference's video channel. Called with the
 * conference's lock held.
 */
class VideoFloor
{
    static final String CHANNEL = "video";
    static final String FLOOR_PROPERTY = "videoFloor";
    static final String ACTIVE_PROPERTY = "videoActive";
    static final String MAX_FILMERS_PROPERTY = "videoMaxTalkers";

    private static final byte FLOOR_REQUEST = 1;
    private static final byte FLOOR_RELEASE = 2;
    private static final byte FLOOR_GRANT = 3;
    private static final byte FLOOR_REVOKE = 4;
    private static final byte VIDEO_DATA_ACK = 18;
    private static final byte MAIN_FILMER = 20;
    private static final byte MAIN_FILMER_ALL = 21;
    private static final byte FOLLOW_MODERATOR_FOCUS = 22;
    private static final int VIDEO_DATA = 0x20;
    private static final int NEED_ACK_FLAG = 0x08;

    /** Filmer indices the clients keep. */
    private static final int FILMER_SLOTS = 9;

    private final Conference conference;

    /** The member filming on each filmer index. */
    private final Member[] filmers = new Member[FILMER_SLOTS];

    VideoFloor(Conference conference)
    {
        this.conference = conference;
    }

    /**
     * Handles video channel data sent to the server.
     */
    void receive(Member from, MessageEvent msg) throws IOException
    {
        int cmd = msg.getCommand() & 0xFF;
        byte chnl = msg.getChannel();
        if (cmd >= VIDEO_DATA)
        {
            if (indexOf(from) < 0)
                return;
            toRoom(from, chnl, msg.getCommand(), msg.getContent(), false, from.address);
            if ((cmd & NEED_ACK_FLAG) != 0)
                send(from, chnl, VIDEO_DATA_ACK, ProtocolBuffer.getInstance());
            return;
        }
        switch (cmd)
        {
            case FLOOR_REQUEST:
                request(from, chnl);
                break;
            case FLOOR_RELEASE:
                release(from, chnl);
                break;
            case FOLLOW_MODERATOR_FOCUS:
                if (conference.isChair(from))
                    toRoom(from, chnl, msg.getCommand(), msg.getContent(), false, Conference.SERVER);
                break;
            case MAIN_FILMER_ALL:
                if (conference.isChair(from))
                    toRoom(from, chnl, MAIN_FILMER, msg.getContent(), false, Conference.SERVER);
                break;
            default:
                break;
        }
    }

    /**
     * Tells a member that brings the video channel up who is filming in its
     * room.
     */
    void channelUp(Member m, byte chnl) throws IOException
    {
        for (int i = 0; i < FILMER_SLOTS; i++)
        {
            if (filmers[i] != null && filmers[i].group == m.group && filmers[i] != m)
                send(m, chnl, FLOOR_GRANT, addressOf(filmers[i], i));
        }
    }

    /**
     * Takes the floor back from a member that leaves.
     */
    void left(Member m, byte chnl) throws IOException
    {
        if (indexOf(m) >= 0)
            release(m, chnl);
    }

    /**
     * Takes the floor back from the filmers whose permission to film is
     * withdrawn.
     */
    void floorChanged(byte chnl) throws IOException
    {
        for (int i = 0; i < FILMER_SLOTS; i++)
        {
            if (filmers[i] != null && !mayFilm(filmers[i]))
                release(filmers[i], chnl);
        }
    }

    private void request(Member from, byte chnl) throws IOException
    {
        int index = indexOf(from);
        if (index < 0 && mayFilm(from) && filmersIn(from.group) < maxFilmers())
        {
            for (index = 0; filmers[index] != null; index++)
                ;
            filmers[index] = from;
            conference.setProperty(ACTIVE_PROPERTY, from.address, Boolean.TRUE);
        }
        if (index < 0)
            send(from, chnl, FLOOR_REVOKE, addressOf(from, -1));
        else
            toRoom(from, chnl, FLOOR_GRANT, addressOf(from, index), true, Conference.SERVER);
    }

    private void release(Member from, byte chnl) throws IOException
    {
        int index = indexOf(from);
        if (index < 0)
            return;
        filmers[index] = null;
        conference.setProperty(ACTIVE_PROPERTY, from.address, Boolean.FALSE);
        toRoom(from, chnl, FLOOR_REVOKE, addressOf(from, -1), true, Conference.SERVER);
    }

    private boolean mayFilm(Member m)
    {
        return Boolean.TRUE.equals(conference.getProperty(FLOOR_PROPERTY, m.address));
    }

    private int maxFilmers()
    {
        Object max = conference.getProperty(MAX_FILMERS_PROPERTY, Conference.NONE);
        return (max instanceof Integer) ? Math.min(((Integer) max).intValue(), FILMER_SLOTS) : 1;
    }

    private int filmersIn(short group)
    {
        int n = 0;
        for (int i = 0; i < FILMER_SLOTS; i++)
        {
            if (filmers[i] != null && filmers[i].group == group)
                n++;
        }
        return n;
    }

    private int indexOf(Member m)
    {
        for (int i = 0; i < FILMER_SLOTS; i++)
        {
            if (filmers[i] == m)
                return i;
        }
        return -1;
    }

    /**
     * A filmer's address, followed by its filmer index when there is one.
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
     * member itself too or not, from the server or, for video, from its filmer
     * (the others take the video's filmer from the source).
     */
    private void toRoom(Member from, byte chnl, byte cmd, ProtocolBuffer content, boolean self, short source)
    {
        for (Member m : conference.inGroup(from.group))
        {
            if ((self || m != from) && m.isUp(chnl))
                m.send(MessageEvent.getInstance(this, source, m.address, m.group, (byte) 0, chnl, cmd,
                    (ProtocolBuffer) content.clone()));
        }
    }

    private void send(Member to, byte chnl, byte cmd, ProtocolBuffer content)
    {
        to.send(MessageEvent.getInstance(this, Conference.SERVER, to.address, to.group, (byte) 0, chnl, cmd, content));
    }
}
