/*
 * Stand-in for the conference server's application sharing service, which is
 * not in the repository: what the app share module's client (AppShareBean)
 * expects of address 0. A host's START (2) is granted (START_ACK, 3, with the
 * host's cache and window sizes) when nobody shares in its room, else refused
 * (START_ACK with a reason); the room's other members get the START from the
 * server and the host is marked with AppShare.host. The host's screen data
 * (11), cursor (13) and area-of-interest (8-10) messages go to them from the
 * server, and each is acknowledged to the host (DATA_ACK, 12) so that its
 * transmit window stays open. A member that joins the room, or brings the
 * channel up, while someone shares gets the START and the host is asked to
 * send everything again (FLUSH, 6); a viewer that asks for a flush (6) or a
 * refresh (33) is answered (FLUSH_ACK, 7) and the host is asked the same. The
 * host's CONTROL (14), REVOKE (16) and the controller's RELEASE (15) set
 * AppShare.control; the host's STOP (4), or its leaving, ends the share in the
 * room (STOP to the others). Everything else (remote control input, remote
 * start, control grants) goes between the clients directly.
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
 * The shares of one conference's app share channel, one per room. Called with
 * the conference's lock held.
 */
class AppShareRelay
{
    static final String CHANNEL = "AppSharing";
    static final String HOST_PROPERTY = "AppShare.host";
    static final String CONTROL_PROPERTY = "AppShare.control";

    /** The priority of the app share channel. */
    private static final byte PRIORITY = 3;

    private static final byte START = 2;
    private static final byte START_ACK = 3;
    private static final byte STOP = 4;
    private static final byte FLUSH = 6;
    private static final byte FLUSH_ACK = 7;
    private static final byte AOI_MOVE = 8;
    private static final byte AOI_REMOVE = 9;
    private static final byte AOI_ADD = 10;
    private static final byte SCREEN_DATA = 11;
    private static final byte DATA_ACK = 12;
    private static final byte CURSOR = 13;
    private static final byte CONTROL = 14;
    private static final byte RELEASE = 15;
    private static final byte REVOKE = 16;
    private static final byte REFRESH = 33;

    /** Largest count one DATA_ACK carries (an unsigned short). */
    private static final int MAX_ACK = 0xFFFF;

    private final Conference conference;

    /** One room's share: its host, the START that began it, its controller. */
    private static class Share
    {
        Member host;
        byte[] start;
        short controller = Conference.NONE;
    }

    /** The shares, by room. */
    private final Map<Short, Share> shares = new HashMap<Short, Share>();

    AppShareRelay(Conference conference)
    {
        this.conference = conference;
    }

    /**
     * Handles app share channel data sent to the server.
     */
    void receive(Member from, MessageEvent msg) throws IOException
    {
        byte chnl = msg.getChannel();
        byte cmd = msg.getCommand();
        Share share = shares.get(Short.valueOf(from.group));
        boolean fromHost = share != null && share.host == from;
        switch (cmd)
        {
            case START:
                start(from, chnl, bytes(msg));
                break;
            case STOP:
                if (fromHost)
                    stop(share, chnl);
                break;
            case SCREEN_DATA:
            case CURSOR:
            case AOI_MOVE:
            case AOI_ADD:
            case AOI_REMOVE:
                if (fromHost)
                {
                    byte[] data = bytes(msg);
                    toViewers(share, chnl, cmd, data);
                    acknowledge(from, chnl, data.length + 2);
                }
                break;
            case FLUSH:
            case REFRESH:
                if (share != null && !fromHost)
                {
                    send(from, chnl, FLUSH_ACK, new byte[0]);
                    send(share.host, chnl, cmd, new byte[0]);
                }
                break;
            case CONTROL:
                if (fromHost)
                {
                    DataInputStream in = msg.read();
                    short user = in.readShort();
                    in.close();
                    setController(share, user);
                }
                break;
            case REVOKE:
                if (fromHost)
                    setController(share, Conference.NONE);
                break;
            case RELEASE:
                if (share != null && share.controller == from.address)
                    setController(share, Conference.NONE);
                break;
            default:
                break;
        }
    }

    /**
     * Tells a member that brings the channel up about the share in its room.
     */
    void channelUp(Member m, byte chnl) throws IOException
    {
        joined(m, chnl);
    }

    /**
     * Tells a member that moved into a room about the share there.
     */
    void joined(Member m, byte chnl) throws IOException
    {
        Share share = shares.get(Short.valueOf(m.group));
        if (share != null && share.host != m && m.isUp(chnl))
        {
            send(m, chnl, START, share.start);
            send(share.host, chnl, FLUSH, new byte[0]);
        }
    }

    /**
     * Ends the share of a host that leaves.
     */
    void left(Member m, byte chnl) throws IOException
    {
        for (Share share : shares.values().toArray(new Share[0]))
        {
            if (share.host == m)
                stop(share, chnl);
            else if (share.controller == m.address)
                share.controller = Conference.NONE;
        }
    }

    private void start(Member from, byte chnl, byte[] start) throws IOException
    {
        Share share = shares.get(Short.valueOf(from.group));
        if (share != null && share.host != from)
        {
            ProtocolBuffer buf = ProtocolBuffer.getInstance();
            DataOutputStream out = buf.addPayload();
            out.writeBoolean(false);
            out.writeShort(0);
            out.writeShort(0);
            out.writeUTF(share.host.name + " is already sharing");
            out.close();
            send(from, chnl, START_ACK, buf);
            return;
        }
        share = new Share();
        share.host = from;
        share.start = start;
        shares.put(Short.valueOf(from.group), share);
        conference.setProperty(HOST_PROPERTY, from.address, Boolean.TRUE);

        // The host's own cache and window sizes (bytes 2-5 of its START) are granted.
        byte[] ack = new byte[5];
        ack[0] = 1;
        System.arraycopy(start, 2, ack, 1, 4);
        send(from, chnl, START_ACK, ack);
        toViewers(share, chnl, START, start);
    }

    private void stop(Share share, byte chnl) throws IOException
    {
        shares.remove(Short.valueOf(share.host.group));
        setController(share, Conference.NONE);
        conference.setProperty(HOST_PROPERTY, share.host.address, Boolean.FALSE);
        toViewers(share, chnl, STOP, new byte[0]);
    }

    private void setController(Share share, short user) throws IOException
    {
        if (share.controller != Conference.NONE)
            conference.setProperty(CONTROL_PROPERTY, share.controller, Boolean.FALSE);
        share.controller = user;
        if (user != Conference.NONE)
            conference.setProperty(CONTROL_PROPERTY, user, Boolean.TRUE);
    }

    private void acknowledge(Member host, byte chnl, int n) throws IOException
    {
        for (; n > 0; n -= MAX_ACK)
        {
            int count = Math.min(n, MAX_ACK);
            send(host, chnl, DATA_ACK, new byte[] { (byte) (count >> 8), (byte) count });
        }
    }

    /**
     * Sends to the others of the host's room that have the channel up.
     */
    private void toViewers(Share share, byte chnl, byte cmd, byte[] data)
    {
        for (Member m : conference.inGroup(share.host.group))
        {
            if (m != share.host && m.isUp(chnl))
                send(m, chnl, cmd, data);
        }
    }

    private static byte[] bytes(MessageEvent msg) throws IOException
    {
        DataInputStream in = msg.read();
        byte[] data = new byte[in.available()];
        in.readFully(data);
        in.close();
        return data;
    }

    private void send(Member to, byte chnl, byte cmd, byte[] data)
    {
        to.send(MessageEvent.getInstance(this, Conference.SERVER, to.address, to.group, PRIORITY, chnl, cmd,
            data.clone()));
    }

    private void send(Member to, byte chnl, byte cmd, ProtocolBuffer content)
    {
        to.send(MessageEvent.getInstance(this, Conference.SERVER, to.address, to.group, PRIORITY, chnl, cmd, content));
    }
}
