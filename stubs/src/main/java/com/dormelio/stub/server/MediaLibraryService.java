/*
 * Stand-in for the conference server's multimedia library, which is not in
 * the repository: what the multimedia module's client (ClientMediaLibrary,
 * IDClient, MultimediaBean) asks of the server on the "multimedia" channel.
 * It hands out media IDs (49, answered by 50 with a Diffie-Hellman reply, the
 * shared secret authenticating the upload); keeps the library: a moderator's
 * upload (18, then its data 22, each acknowledged with 23) or a media address
 * the server loads itself (17) is announced (18) and its data passed on (22) to
 * the others in the room, with the progress (26); a newcomer (21) gets the
 * whole library; a moderator deletes an entry (20) and plays (33) or stops (34)
 * media for the room; a player's urgent request (24) goes to the uploader;
 * errors go back as 25 with a message key of the multimedia bundle.
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.io.IOUtilities;
import com.dormelio.util.DiffieHellman;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The media library of one conference. Called with the conference's lock
 * held; a media address is read on a thread of its own.
 */
class MediaLibraryService
{
    static final String CHANNEL = "multimedia";

    private static final byte LIB_LOAD = 17;
    private static final byte LIB_PUSH = 18;
    private static final byte LIB_RESUME = 19;
    private static final byte LIB_DELETE = 20;
    private static final byte LIB_SYNC = 21;
    private static final byte LIB_DATA = 22;
    private static final byte LIB_ACK = 23;
    private static final byte LIB_URGENT = 24;
    private static final byte LIB_ERROR = 25;
    private static final byte LIB_STATUS = 26;
    private static final byte EVENT_PLAY = 33;
    private static final byte EVENT_STOP = 34;
    private static final byte ID_REQUEST = 49;
    private static final byte ID_ASSIGN = 50;

    /** Bytes of media per data message. */
    private static final int CHUNK = 480;

    /** The percent thresholds of the progress counts (MultimediaProtocol.STATUS_PCT). */
    private static final int[] STATUS_PCT = {49, 74, 94, 99, 100};

    /** One media stream of the library. */
    private static class Entry
    {
        int id;
        String name;
        String mime;
        long length;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        /** The uploading member, while it uploads. */
        Member source;
        /** The room it was announced to. */
        short group;
    }

    private final Conference conference;
    private final Map<Integer, Entry> entries = new LinkedHashMap<Integer, Entry>();
    /** The shared secret of each media ID handed out and not yet uploaded. */
    private final Map<Integer, BigInteger> secrets = new LinkedHashMap<Integer, BigInteger>();
    private int nextID = 1;

    MediaLibraryService(Conference conference)
    {
        this.conference = conference;
    }

    /**
     * Handles multimedia channel data sent to the server.
     */
    void receive(Member from, MessageEvent msg) throws IOException
    {
        byte chnl = msg.getChannel();
        DataInputStream in = msg.read();
        try
        {
            switch (msg.getCommand())
            {
                case ID_REQUEST:
                    assignID(from, chnl, in.readInt(), in.readUTF());
                    break;
                case LIB_PUSH:
                    push(from, chnl, in);
                    break;
                case LIB_DATA:
                    data(from, chnl, msg.getContent());
                    break;
                case LIB_LOAD:
                    if (conference.isChair(from))
                        load(from, chnl, in.readUTF());
                    break;
                case LIB_DELETE:
                    if (conference.isChair(from))
                        delete(from, chnl, in.readInt());
                    break;
                case LIB_SYNC:
                    sync(from, chnl, in);
                    break;
                case LIB_URGENT:
                    urgent(chnl, in.readInt());
                    break;
                case EVENT_PLAY:
                case EVENT_STOP:
                    if (conference.isChair(from))
                        toRoom(from.group, null, chnl, msg.getCommand(), msg.getContent());
                    break;
                default:
                    break;
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Forgets a member's uploads when it leaves; what arrived stays.
     */
    void left(Member m)
    {
        for (Entry e : entries.values())
        {
            if (e.source == m)
                e.source = null;
        }
    }

    private void assignID(Member from, byte chnl, int request, String challenge) throws IOException
    {
        DiffieHellman dh = new DiffieHellman();
        dh.setResponse(challenge);
        int id = nextID++;
        secrets.put(Integer.valueOf(id), dh.getSecret());
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(request);
        out.writeInt(id);
        out.writeUTF(dh.getChallenge());
        out.close();
        send(from, chnl, ID_ASSIGN, buf);
    }

    /**
     * A moderator's upload begins: its ID and secret are checked, then the
     * entry is announced to the room.
     */
    private void push(Member from, byte chnl, DataInputStream in) throws IOException
    {
        int id = in.readInt();
        String name = in.readUTF();
        String mime = in.readUTF();
        long length = in.readLong();
        in.readLong();
        String key = in.readUTF();
        BigInteger secret = secrets.get(Integer.valueOf(id));
        if (!conference.isChair(from))
        {
            error(from, chnl, "Multimedia.unauthorizedLoad", name, "");
            return;
        }
        if (secret == null || entries.containsKey(Integer.valueOf(id)))
        {
            error(from, chnl, "Multimedia.invalidMediaID", name, Integer.toString(id));
            return;
        }
        if (!DiffieHellman.checkKeyString(key, secret, Short.toString(from.address)))
        {
            error(from, chnl, "Multimedia.authFailed", name, "");
            return;
        }
        secrets.remove(Integer.valueOf(id));
        Entry e = new Entry();
        e.id = id;
        e.name = name;
        e.mime = mime;
        e.length = length;
        e.source = from;
        e.group = from.group;
        entries.put(Integer.valueOf(id), e);
        toRoom(e.group, from, chnl, LIB_PUSH, status(e));
        progress(chnl, e);
    }

    /**
     * Upload data: kept, passed on to the room and acknowledged to the
     * uploader, so that it sends more.
     */
    private void data(Member from, byte chnl, ProtocolBuffer content) throws IOException
    {
        byte[] bytes = content.getPayload();
        if (bytes.length < 4)
            return;
        int id = new DataInputStream(new java.io.ByteArrayInputStream(bytes)).readInt();
        Entry e = entries.get(Integer.valueOf(id));
        if (e == null || e.source != from)
            return;
        e.data.write(bytes, 4, bytes.length - 4);
        toRoom(e.group, from, chnl, LIB_DATA, content);
        ProtocolBuffer ack = ProtocolBuffer.getInstance();
        DataOutputStream out = ack.addPayload();
        out.writeInt(id);
        out.writeInt(bytes.length - 4);
        out.close();
        send(from, chnl, LIB_ACK, ack);
        progress(chnl, e);
    }

    /**
     * A media address: the server reads it and adds it like an upload.
     */
    private void load(final Member from, final byte chnl, final String address)
    {
        final int id = nextID++;
        new Thread("MediaLibraryService.load")
        {
            public void run()
            {
                byte[] media = null;
                String mime = null;
                String problem = null;
                try
                {
                    URLConnection c = new URL(address).openConnection();
                    mime = c.getContentType();
                    InputStream in = c.getInputStream();
                    media = IOUtilities.readStream(in);
                    in.close();
                }
                catch (Exception ex)
                {
                    problem = ex.toString();
                }
                synchronized (conference)
                {
                    try
                    {
                        if (media == null)
                            error(from, chnl, "Multimedia.cantConnect", address, problem);
                        else
                            loaded(from.group, chnl, id, address, mime, media);
                    }
                    catch (IOException ex)
                    {
                        com.dormelio.util.Debug.exception(MediaLibraryService.this, "load", ex, true);
                    }
                }
            }
        }.start();
    }

    private void loaded(short group, byte chnl, int id, String address, String mime, byte[] media)
        throws IOException
    {
        Entry e = new Entry();
        e.id = id;
        String path = new URL(address).getPath();
        e.name = path.substring(path.lastIndexOf('/') + 1);
        if (e.name.length() == 0)
            e.name = address;
        e.mime = (mime == null || mime.startsWith("text/")) ? URLConnection.guessContentTypeFromName(e.name) : mime;
        if (e.mime == null)
            e.mime = "application/octet-stream";
        e.length = media.length;
        e.group = group;
        e.data.write(media);
        entries.put(Integer.valueOf(id), e);
        toRoom(group, null, chnl, LIB_PUSH, status(e));
        sendData(group, null, chnl, e);
        progress(chnl, e);
    }

    private void delete(Member from, byte chnl, int id) throws IOException
    {
        Entry e = entries.remove(Integer.valueOf(id));
        if (e == null)
        {
            error(from, chnl, "Multimedia.invalidMediaID", Integer.toString(id), "");
            return;
        }
        toRoom(e.group, null, chnl, LIB_DELETE, idOf(id));
    }

    /**
     * A member (re)joins the channel, listing its own entries: it gets the
     * others, and is asked to go on with an upload of its that is incomplete.
     */
    private void sync(Member from, byte chnl, DataInputStream in) throws IOException
    {
        java.util.Set<Integer> own = new java.util.HashSet<Integer>();
        for (int id = in.readInt(); id != 0; id = in.readInt())
        {
            in.readUTF();
            in.readUTF();
            in.readLong();
            in.readLong();
            in.readUTF();
            own.add(Integer.valueOf(id));
        }
        for (Entry e : entries.values())
        {
            if (own.contains(Integer.valueOf(e.id)))
            {
                if (e.data.size() < e.length)
                {
                    e.source = from;
                    ProtocolBuffer buf = idOf(e.id);
                    DataOutputStream out = buf.addPayload();
                    out.writeLong(e.data.size());
                    out.close();
                    send(from, chnl, LIB_RESUME, buf);
                }
                continue;
            }
            send(from, chnl, LIB_PUSH, status(e));
            sendData(from.group, from, chnl, e);
            progress(chnl, e);
        }
    }

    private void urgent(byte chnl, int id) throws IOException
    {
        Entry e = entries.get(Integer.valueOf(id));
        if (e != null && e.source != null)
            send(e.source, chnl, LIB_URGENT, idOf(id));
    }

    /**
     * The stored data of an entry, to one member or (only null) to the room.
     */
    private void sendData(short group, Member only, byte chnl, Entry e) throws IOException
    {
        byte[] media = e.data.toByteArray();
        for (int off = 0; off < media.length; off += CHUNK)
        {
            ProtocolBuffer buf = idOf(e.id);
            DataOutputStream out = buf.addPayload();
            out.write(media, off, Math.min(CHUNK, media.length - off));
            out.close();
            if (only != null)
                send(only, chnl, LIB_DATA, buf);
            else
                toRoom(group, null, chnl, LIB_DATA, buf);
        }
    }

    /**
     * Tells the room how much of an entry the library holds and how many
     * members hold how much of it (all it has passed on).
     */
    private void progress(byte chnl, Entry e) throws IOException
    {
        int pct = (e.length <= 0) ? 100 : (int) (e.data.size() * 100 / e.length);
        int bucket = 0;
        while (bucket < STATUS_PCT.length - 1 && pct > STATUS_PCT[bucket])
            bucket++;
        short[] counts = new short[STATUS_PCT.length];
        for (Member m : conference.inGroup(e.group))
        {
            if (m != e.source && m.address != Conference.SERVER)
                counts[bucket]++;
        }
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(e.id);
        out.writeByte(pct);
        for (short n : counts)
            out.writeShort(n);
        out.writeInt(0);
        out.close();
        toRoom(e.group, null, chnl, LIB_STATUS, buf);
    }

    private ProtocolBuffer status(Entry e) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(e.id);
        out.writeUTF(e.name);
        out.writeUTF(e.mime);
        out.writeLong(e.length);
        out.writeLong(0L);
        out.writeUTF("");
        out.close();
        return buf;
    }

    private static ProtocolBuffer idOf(int id) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(id);
        out.close();
        return buf;
    }

    private void error(Member to, byte chnl, String key, String context, String details) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeUTF(key);
        out.writeUTF(context);
        out.writeUTF(details == null ? "" : details);
        out.close();
        send(to, chnl, LIB_ERROR, buf);
    }

    /**
     * Sends to the members of a room that have the channel up, but one
     * (except, or null for none).
     */
    private void toRoom(short group, Member except, byte chnl, byte cmd, ProtocolBuffer content)
    {
        for (Member m : conference.inGroup(group))
        {
            if (m != except && m.address != Conference.SERVER && m.isUp(chnl))
                send(m, chnl, cmd, (ProtocolBuffer) content.clone());
        }
    }

    private void send(Member to, byte chnl, byte cmd, ProtocolBuffer content)
    {
        to.send(MessageEvent.getInstance(this, Conference.SERVER, to.address, to.group, (byte) 0, chnl, cmd, content));
    }
}
