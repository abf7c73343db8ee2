/*
 * Stand-in for the conference server, which is not in the repository: its part
 * in the web tour (WebProtocol, channel "www"). The client's web tour
 * (com.dormelio.groupware.web.module.WebBean) sends its commands to the server
 * and acts only on what the server sends back: a URL pushed to everyone's own
 * browser (1), the tour's page (2) or a frame's page (4), the tour's end (3),
 * and who guides the tour (5: the guide's address, -32767 for none). The server
 * passes each command of a member holding the webTourFloor permission to
 * everyone in that member's room, the sender too; a member claims the guide
 * for itself, and only the guide gives it up. It keeps each room's page and
 * guide for members whose channel comes up later, marks the guide
 * webTourActive, and gives the guide up for one that leaves.
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The web tours of one conference's rooms. Called with the conference's lock
 * held.
 */
class WebTour
{
    static final String CHANNEL = "www";
    static final String FLOOR_PROPERTY = "webTourFloor";
    static final String ACTIVE_PROPERTY = "webTourActive";

    private static final byte TOUR_MOVE = 2;
    private static final byte TOUR_CLOSE = 3;
    private static final byte TOUR_GUIDE = 5;
    private static final short NO_GUIDE = -32767;

    private final Conference conference;

    /** The page each room's tour shows, by room. */
    private final Map<Short, String> pages = new HashMap<Short, String>();

    /** The guide of each room's tour, by room. */
    private final Map<Short, Member> guides = new HashMap<Short, Member>();

    WebTour(Conference conference)
    {
        this.conference = conference;
    }

    /**
     * Handles web tour data sent to the server.
     */
    void receive(Member from, MessageEvent msg) throws IOException
    {
        if (!Boolean.TRUE.equals(conference.getProperty(FLOOR_PROPERTY, from.address)))
            return;
        Short room = Short.valueOf(from.group);
        byte cmd = msg.getCommand();
        if (cmd == TOUR_GUIDE)
        {
            DataInputStream in = ((ProtocolBuffer) msg.getContent().clone()).readPayload();
            short addr = in.readShort();
            in.close();
            if (addr == from.address)
                setGuide(room, from, msg.getChannel());
            else if (addr == NO_GUIDE && guides.get(room) == from)
                setGuide(room, null, msg.getChannel());
            return;
        }
        if (cmd == TOUR_MOVE)
        {
            DataInputStream in = ((ProtocolBuffer) msg.getContent().clone()).readPayload();
            pages.put(room, in.readUTF());
            in.close();
        }
        else if (cmd == TOUR_CLOSE)
            pages.remove(room);
        for (Member m : conference.inGroup(from.group))
        {
            if (m.isUp(msg.getChannel()))
                send(m, msg.getChannel(), cmd, (ProtocolBuffer) msg.getContent().clone());
        }
    }

    /**
     * Shows a member whose web tour channel comes up its room's tour and guide.
     */
    void channelUp(Member m, byte chnl) throws IOException
    {
        Short room = Short.valueOf(m.group);
        String page = pages.get(room);
        if (page != null)
        {
            ProtocolBuffer buf = ProtocolBuffer.getInstance();
            DataOutputStream out = buf.addPayload();
            out.writeUTF(page);
            out.close();
            send(m, chnl, TOUR_MOVE, buf);
        }
        Member guide = guides.get(room);
        if (guide != null)
            send(m, chnl, TOUR_GUIDE, address(guide.address));
    }

    /**
     * Gives up the guide of a member that leaves.
     */
    void left(Member m, byte chnl) throws IOException
    {
        Short room = Short.valueOf(m.group);
        if (guides.get(room) == m)
            setGuide(room, null, chnl);
    }

    private void setGuide(Short room, Member guide, byte chnl) throws IOException
    {
        Member old = guides.remove(room);
        if (old != null)
            conference.setProperty(ACTIVE_PROPERTY, old.address, Boolean.FALSE);
        if (guide != null)
        {
            guides.put(room, guide);
            conference.setProperty(ACTIVE_PROPERTY, guide.address, Boolean.TRUE);
        }
        ProtocolBuffer buf = address(guide == null ? NO_GUIDE : guide.address);
        for (Member m : conference.inGroup(room.shortValue()))
        {
            if (m.isUp(chnl))
                send(m, chnl, TOUR_GUIDE, (ProtocolBuffer) buf.clone());
        }
    }

    private ProtocolBuffer address(short addr) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeShort(addr);
        out.close();
        return buf;
    }

    private void send(Member to, byte chnl, byte cmd, ProtocolBuffer content)
    {
        to.send(MessageEvent.getInstance(this, Conference.SERVER, to.address, to.group, (byte) 2, chnl, cmd, content));
    }
}
