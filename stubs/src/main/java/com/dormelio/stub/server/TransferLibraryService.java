/*
 * Stand-in for the conference server's file library, which is not in the
 * repository: what the file transfer module's client (ClientTransferLibrary,
 * FIDClient, StreamProxy, TransferBean) asks of the server on its
 * "transfer.<instance>" channels. It hands out file IDs (33, answered by 34
 * with a Diffie-Hellman reply, the shared secret authenticating the upload);
 * keeps the library: an upload (2, then its data 6, each acknowledged with 7)
 * or an address the server reads itself (1) is announced (2) and its data
 * passed on (6) to everyone in the room on the channel, with the progress (10: how much
 * the server holds and how many hold how much, from their acknowledgements
 * 7); a newcomer (5) gets the whole library and is asked to go on with an
 * upload of its own that stopped (3); the owner or a moderator deletes an
 * entry (4) or changes its attributes (9, e.g. "query" to prompt everyone to
 * save it); a request to hurry a file (8) goes to its uploader. Requests are
 * answered with 11, or 15 with a message of the transfer library's bundle.
 * Adding files takes a moderator or a participant with "transfer.file.access";
 * the server gives the moderators that access.
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.io.IOUtilities;
import com.dormelio.util.Debug;
import com.dormelio.util.DiffieHellman;
import com.dormelio.util.I18nMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The file libraries of one conference, one per transfer channel. Called
 * with the conference's lock held; an address is read on a thread of its own.
 */
class TransferLibraryService
{
    /** The channels of the file libraries are named this plus the instance. */
    static final String CHANNEL_PREFIX = "transfer.";

    private static final byte LIB_LOAD = 0x01;
    private static final byte LIB_PUSH = 0x02;
    private static final byte LIB_RESUME = 0x03;
    private static final byte LIB_DELETE = 0x04;
    private static final byte LIB_SYNC = 0x05;
    private static final byte LIB_DATA = 0x06;
    private static final byte LIB_ACK = 0x07;
    private static final byte LIB_URGENT = 0x08;
    private static final byte LIB_ATTRIBUTE = 0x09;
    private static final byte LIB_STATUS = 0x0a;
    private static final byte LIB_OK = 0x0b;
    private static final byte LIB_ERROR = 0x0f;
    private static final byte ID_REQUEST = 0x21;
    private static final byte ID_ASSIGN = 0x22;

    /** Priority of the library's messages (TransferProtocol.BASE_PRIORITY). */
    private static final byte PRIORITY = 2;

    /** The per-client property that lets a participant add files (TransferProtocol.PROPERTY). */
    private static final String ACCESS_PROPERTY = "transfer.file.access";

    /** The bundle of the library's error messages. */
    private static final String MESSAGES = "com.dormelio.groupware.transfer.TransferLibrary";

    /** Bytes of file data per data message. */
    private static final int CHUNK = 480;

    /** The percent thresholds of the progress counts (TransferProtocol.STATUS_PERCENT). */
    private static final int[] STATUS_PERCENT = {49, 74, 94, 99, 100};

    /** One file of a library. */
    private static class Entry
    {
        int id;
        byte chnl;
        String name;
        String mime;
        String owner;
        long length;
        Map<String, String> attrs = new TreeMap<String, String>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        /** The uploading member, while it uploads. */
        Member source;
        /** The room it was announced to. */
        short group;
        /** Bytes each member has acknowledged, by address. */
        final Map<Short, Long> received = new HashMap<Short, Long>();
    }

    private final Conference conference;
    private final Map<Integer, Entry> entries = new LinkedHashMap<Integer, Entry>();
    /** The shared secret of each file ID handed out and not yet uploaded. */
    private final Map<Integer, BigInteger> secrets = new HashMap<Integer, BigInteger>();
    private int nextID = 1;
    /** The moderators the server gave the file access. */
    private final Set<Member> granted = new HashSet<Member>();

    TransferLibraryService(Conference conference)
    {
        this.conference = conference;
    }

    /**
     * Handles transfer channel data sent to the server.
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
                case LIB_LOAD:
                    load(from, chnl, in.readInt(), in.readUTF(), readAttrs(in));
                    break;
                case LIB_PUSH:
                    push(from, chnl, in);
                    break;
                case LIB_DATA:
                    data(from, chnl, msg);
                    break;
                case LIB_ACK:
                    ack(from, in.readInt(), in.readInt());
                    break;
                case LIB_DELETE:
                    delete(from, chnl, in.readInt(), in.readInt());
                    break;
                case LIB_SYNC:
                    sync(from, chnl, in);
                    break;
                case LIB_URGENT:
                    urgent(in.readInt(), in.readByte());
                    break;
                case LIB_ATTRIBUTE:
                    attribute(from, chnl, in.readInt(), in.readInt(), readAttrs(in));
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
     * Forgets a member's uploads and acknowledgements when it leaves; what
     * arrived stays.
     */
    void left(Member m) throws IOException
    {
        granted.remove(m);
        for (Entry e : entries.values())
        {
            boolean changed = e.received.remove(Short.valueOf(m.address)) != null;
            if (e.source == m)
            {
                e.source = null;
                changed = true;
            }
            if (changed)
                progress(e);
        }
    }

    /**
     * The chair changed: the server gives each moderator the file access
     * (the library window shows its adding buttons by it), and takes it back
     * from one it gave it to that is no longer a moderator.
     */
    void chairChanged(Collection<Member> members) throws IOException
    {
        for (Member m : new ArrayList<Member>(members))
        {
            boolean chair = conference.isChair(m);
            if (chair && granted.add(m))
                conference.setProperty(ACCESS_PROPERTY, m.address, Boolean.TRUE);
            else if (!chair && granted.remove(m))
                conference.setProperty(ACCESS_PROPERTY, m.address, Boolean.FALSE);
        }
    }

    private boolean mayAdd(Member m)
    {
        return conference.isChair(m) || Boolean.TRUE.equals(conference.getProperty(ACCESS_PROPERTY, m.address));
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
     * An upload begins: the uploader's right, the ID and its key are checked,
     * then the entry is confirmed to the uploader and announced to the others.
     */
    private void push(Member from, byte chnl, DataInputStream in) throws IOException
    {
        int seq = in.readInt();
        int id = in.readInt();
        String name = in.readUTF();
        String mime = in.readUTF();
        String owner = in.readUTF();
        long length = in.readLong();
        in.readLong();
        String key = in.readUTF();
        Map<String, String> attrs = readAttrs(in);
        BigInteger secret = secrets.get(Integer.valueOf(id));
        if (!mayAdd(from))
        {
            error(from, chnl, seq, "Transfer.unauthorizedLoad", name, "");
            return;
        }
        if (secret == null || entries.containsKey(Integer.valueOf(id)))
        {
            error(from, chnl, seq, "Transfer.invalidFileID", name, Integer.toString(id));
            return;
        }
        if (!DiffieHellman.checkKeyString(key, secret, Short.toString(from.address)))
        {
            error(from, chnl, seq, "Transfer.authFailed", name, "");
            return;
        }
        secrets.remove(Integer.valueOf(id));
        Entry e = new Entry();
        e.id = id;
        e.chnl = chnl;
        e.name = name;
        e.mime = mime;
        e.owner = owner;
        e.length = length;
        e.attrs = attrs;
        e.source = from;
        e.group = from.group;
        entries.put(Integer.valueOf(id), e);
        ok(from, chnl, seq, id);
        toChannel(e, from, LIB_PUSH, PRIORITY, status(e));
        progress(e);
    }

    /**
     * Upload data: kept, passed on to the others on the channel and
     * acknowledged to the uploader, so that it sends more.
     */
    private void data(Member from, byte chnl, MessageEvent msg) throws IOException
    {
        byte[] bytes = msg.getContent().getPayload();
        if (bytes.length < 4)
            return;
        int id = new DataInputStream(new ByteArrayInputStream(bytes)).readInt();
        Entry e = entries.get(Integer.valueOf(id));
        if (e == null || e.source != from)
            return;
        int before = percent(e.data.size(), e.length);
        e.data.write(bytes, 4, bytes.length - 4);
        toChannel(e, from, LIB_DATA, msg.getPriority(), msg.getContent());
        ProtocolBuffer ack = ProtocolBuffer.getInstance();
        DataOutputStream out = ack.addPayload();
        out.writeInt(id);
        out.writeInt(bytes.length - 4);
        out.close();
        send(from, chnl, LIB_ACK, ack);
        if (e.data.size() >= e.length)
            e.source = null;
        if (percent(e.data.size(), e.length) != before)
            progress(e);
    }

    /**
     * A member acknowledges file data it received: the progress counts
     * follow it.
     */
    private void ack(Member from, int id, int nBytes) throws IOException
    {
        Entry e = entries.get(Integer.valueOf(id));
        if (e == null)
            return;
        Short key = Short.valueOf(from.address);
        Long had = e.received.get(key);
        long before = (had == null) ? 0L : had.longValue();
        e.received.put(key, Long.valueOf(before + nBytes));
        if (bucket(percent(before, e.length)) != bucket(percent(before + nBytes, e.length)))
            progress(e);
    }

    /**
     * An address: the server reads it and adds it like an upload of the
     * member who asked.
     */
    private void load(final Member from, final byte chnl, final int seq, final String address,
                      final Map<String, String> attrs) throws IOException
    {
        if (!mayAdd(from))
        {
            error(from, chnl, seq, "Transfer.unauthorizedLoad", address, "");
            return;
        }
        final int id = nextID++;
        new Thread("TransferLibraryService.load")
        {
            public void run()
            {
                byte[] file = null;
                String mime = null;
                String problem = null;
                try
                {
                    URLConnection c = new URL(address).openConnection();
                    mime = c.getContentType();
                    InputStream in = c.getInputStream();
                    file = IOUtilities.readStream(in);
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
                        if (file == null)
                            error(from, chnl, seq, "Transfer.cantConnect", address, problem);
                        else
                            loaded(from, chnl, seq, id, address, mime, attrs, file);
                    }
                    catch (IOException ex)
                    {
                        Debug.exception(TransferLibraryService.this, "load", ex, true);
                    }
                }
            }
        }.start();
    }

    private void loaded(Member from, byte chnl, int seq, int id, String address, String mime,
                        Map<String, String> attrs, byte[] file) throws IOException
    {
        Entry e = new Entry();
        e.id = id;
        e.chnl = chnl;
        String path = new URL(address).getPath();
        e.name = path.substring(path.lastIndexOf('/') + 1);
        if (e.name.length() == 0)
            e.name = address;
        e.mime = (mime == null) ? URLConnection.guessContentTypeFromName(e.name) : mime;
        if (e.mime == null)
            e.mime = "application/octet-stream";
        e.owner = from.name;
        e.group = from.group;
        e.length = file.length;
        e.attrs = attrs;
        e.data.write(file);
        entries.put(Integer.valueOf(id), e);
        toChannel(e, null, LIB_PUSH, PRIORITY, status(e));
        sendData(null, e);
        ok(from, chnl, seq, id);
        progress(e);
    }

    /**
     * The owner or a moderator deletes an entry from everyone's library.
     */
    private void delete(Member from, byte chnl, int seq, int id) throws IOException
    {
        Entry e = entries.get(Integer.valueOf(id));
        if (e == null)
        {
            error(from, chnl, seq, "Transfer.unknownItem", Integer.toString(id), "");
            return;
        }
        if (!conference.isChair(from) && !from.name.equals(e.owner))
        {
            error(from, chnl, seq, "Transfer.permissionDenied", e.name, "");
            return;
        }
        entries.remove(Integer.valueOf(id));
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(seq);
        out.writeInt(id);
        out.close();
        toChannel(e, null, LIB_DELETE, PRIORITY, buf);
        ok(from, chnl, seq, id);
    }

    /**
     * The owner or a moderator changes attributes of an entry, for everyone.
     */
    private void attribute(Member from, byte chnl, int seq, int id, Map<String, String> attrs) throws IOException
    {
        Entry e = entries.get(Integer.valueOf(id));
        if (e == null)
        {
            error(from, chnl, seq, "Transfer.unknownItem", Integer.toString(id), "");
            return;
        }
        if (!conference.isChair(from) && !from.name.equals(e.owner))
        {
            error(from, chnl, seq, "Transfer.permissionDenied", e.name, "");
            return;
        }
        e.attrs.putAll(attrs);
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(seq);
        out.writeInt(id);
        writeAttrs(out, attrs);
        out.close();
        toChannel(e, null, LIB_ATTRIBUTE, PRIORITY, buf);
        ok(from, chnl, seq, id);
    }

    /**
     * A member (re)joins the channel, listing its own entries: it gets the
     * others, and is asked to go on with an upload of its that stopped.
     */
    private void sync(Member from, byte chnl, DataInputStream in) throws IOException
    {
        Set<Integer> own = new HashSet<Integer>();
        for (int id = in.readInt(); id != 0; id = in.readInt())
        {
            in.readUTF();
            in.readUTF();
            in.readUTF();
            in.readLong();
            in.readLong();
            in.readUTF();
            readAttrs(in);
            own.add(Integer.valueOf(id));
        }
        for (Entry e : entries.values())
        {
            if (e.chnl != chnl || e.group != from.group)
                continue;
            if (own.contains(Integer.valueOf(e.id)))
            {
                if (e.data.size() < e.length && from.name.equals(e.owner))
                {
                    e.source = from;
                    ProtocolBuffer buf = ProtocolBuffer.getInstance();
                    DataOutputStream out = buf.addPayload();
                    out.writeInt(e.id);
                    out.writeLong(e.data.size());
                    out.close();
                    send(from, chnl, LIB_RESUME, buf);
                }
                continue;
            }
            send(from, chnl, LIB_PUSH, status(e));
            sendData(from, e);
            progress(e);
        }
    }

    private void urgent(int id, byte urgency) throws IOException
    {
        Entry e = entries.get(Integer.valueOf(id));
        if (e == null || e.source == null)
            return;
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(id);
        out.writeByte(urgency);
        out.close();
        send(e.source, e.chnl, LIB_URGENT, buf);
    }

    /**
     * The data the library holds of an entry, to one member or (only null)
     * to everyone in its room on the channel.
     */
    private void sendData(Member only, Entry e) throws IOException
    {
        byte[] file = e.data.toByteArray();
        for (int off = 0; off < file.length; off += CHUNK)
        {
            ProtocolBuffer buf = ProtocolBuffer.getInstance();
            DataOutputStream out = buf.addPayload();
            out.writeInt(e.id);
            out.write(file, off, Math.min(CHUNK, file.length - off));
            out.close();
            if (only != null)
                send(only, e.chnl, LIB_DATA, buf);
            else
                toChannel(e, null, LIB_DATA, PRIORITY, buf);
        }
    }

    /**
     * Tells everyone on the channel how much of an entry the library holds
     * (negative while its upload has stopped) and how many members hold how
     * much of it.
     */
    private void progress(Entry e) throws IOException
    {
        int pct = percent(e.data.size(), e.length);
        if (pct < 100 && e.source == null)
            pct = -pct;
        short[] counts = new short[STATUS_PERCENT.length];
        for (Map.Entry<Short, Long> r : e.received.entrySet())
            counts[bucket(percent(r.getValue().longValue(), e.length))]++;
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(e.id);
        out.writeByte(pct);
        for (short n : counts)
            out.writeShort(n);
        out.writeInt(0);
        out.close();
        toChannel(e, null, LIB_STATUS, PRIORITY, buf);
    }

    private static int percent(long n, long length)
    {
        return (length <= 0) ? 100 : (int) Math.min(100, n * 100 / length);
    }

    private static int bucket(int pct)
    {
        int i = 0;
        while (i < STATUS_PERCENT.length - 1 && pct > STATUS_PERCENT[i])
            i++;
        return i;
    }

    /**
     * An entry as the library announces it: request (none), ID, name, type,
     * owner, length, position, key (none) and attributes.
     */
    private ProtocolBuffer status(Entry e) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(-1);
        out.writeInt(e.id);
        out.writeUTF(e.name);
        out.writeUTF(e.mime);
        out.writeUTF(e.owner);
        out.writeLong(e.length);
        out.writeLong(0L);
        out.writeUTF("");
        writeAttrs(out, e.attrs);
        out.close();
        return buf;
    }

    private void ok(Member to, byte chnl, int seq, int id) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(seq);
        out.writeInt(id);
        out.close();
        send(to, chnl, LIB_OK, buf);
    }

    private void error(Member to, byte chnl, int seq, String key, String context, String details) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(seq);
        new I18nMessage(MESSAGES, key, new String[] {context, details == null ? "" : details}).write(out);
        out.close();
        send(to, chnl, LIB_ERROR, buf);
    }

    private static Map<String, String> readAttrs(DataInputStream in) throws IOException
    {
        Map<String, String> attrs = new TreeMap<String, String>();
        for (int n = in.readInt(); n > 0; n--)
            attrs.put(in.readUTF(), in.readUTF());
        return attrs;
    }

    private static void writeAttrs(DataOutputStream out, Map<String, String> attrs) throws IOException
    {
        out.writeInt(attrs.size());
        for (Map.Entry<String, String> a : attrs.entrySet())
        {
            out.writeUTF(a.getKey());
            out.writeUTF(a.getValue());
        }
    }

    /**
     * Sends to the members of an entry's room that have its channel up, but
     * one (except, or null for none).
     */
    private void toChannel(Entry e, Member except, byte cmd, byte pri, ProtocolBuffer content)
    {
        for (Member m : conference.inGroup(e.group))
        {
            if (m != except && m.address != Conference.SERVER && m.isUp(e.chnl))
                m.send(MessageEvent.getInstance(this, Conference.SERVER, m.address, m.group, pri, e.chnl, cmd,
                    (ProtocolBuffer) content.clone()));
        }
    }

    private void send(Member to, byte chnl, byte cmd, ProtocolBuffer content)
    {
        to.send(MessageEvent.getInstance(this, Conference.SERVER, to.address, to.group, PRIORITY, chnl, cmd, content));
    }
}
