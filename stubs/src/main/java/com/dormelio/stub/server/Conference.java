/*
 * Stand-in for the conference server, which is not in the repository: one
 * conference, kept as the client's own code expects it from the server
 * (com.dormelio.jinx.Client and ControlProtocol): members, rooms, channels and
 * shared properties, with channel data relayed by destination and room.
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolProp;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A conference: the state the server keeps and the control protocol on
 * channel 0. All its methods run under the conference's lock, so each
 * sender's messages are handled, and passed on, in the order they came.
 */
class Conference
{
    /** Address of the server. */
    static final short SERVER = 0;
    /** Address of the recorder. */
    static final short RECORDER = 1;
    /** First address given to a client. */
    static final short FIRST_CLIENT = 2;
    /** No address, no room, or the owner of a conference-wide property. */
    static final short NONE = -32767;
    /** No address, as the conference is locked. */
    static final short LOCKED = -32768;
    /** Destinations: everyone, everyone but the sender, and the same within a room. */
    static final short ALL = -1;
    static final short OTHERS = -2;
    static final short ALL_IN_GROUP = -3;
    static final short OTHERS_IN_GROUP = -4;
    /** The main room. */
    static final short MAIN_GROUP = 0;
    static final String MAIN_ROOM = "Main Room";
    /** Control command renaming a room (the client's Client handles it as 52). */
    static final byte RENAME_GROUP = 52;
    /** Property scopes: a value per member, one for the conference, a value per room. */
    static final byte CLIENT_SCOPE = 0;
    static final byte GLOBAL_SCOPE = 1;
    static final byte GROUP_SCOPE = 2;
    /** Owner of the default value of a per-member or per-room property. */
    static final short DEFAULTS = -1;

    /** Channels whose data to address 0 the stand-in answers itself. */
    static final String BREAKOUT_CHANNEL = "breakout";
    static final String RECORDER_CHANNEL = "recorder";
    static final String HAND_CHANNEL = "hand";
    static final String CHAIR_CHANNEL = "chair";
    /** Breakout commands (BreakoutProtocol). */
    static final byte CREATE_ROOM = 1;
    static final byte DELETE_ROOM = 2;
    static final byte JOIN_ROOM = 3;
    static final byte RENAME_ROOM = 4;
    static final byte REJOIN = 16;
    static final byte REDISTRIBUTE = 17;
    /** Hand commands (HandProtocol). */
    static final byte RAISE_HAND = 1;
    static final byte LOWER_HAND = 2;
    static final byte LOWER_ALL_HANDS = 3;
    static final byte LOWER_GROUP_HANDS = 4;
    /** Chair command (ChairProtocol). */
    static final byte REMOVE_PARTICIPANT = 1;
    /** Recorder commands (RecorderProtocol). */
    static final byte CLEAR_RECORDING = 1;
    static final byte CLEAR_ERROR = 2;
    static final byte ADD_INDEX = 3;
    /** Properties the stand-in acts on. */
    static final String CHAIR_PROPERTY = "chair";
    static final String CHAIR_ROLE_PROPERTY = "chair.role";
    static final String CHAIR_OF_RECORD_PROPERTY = "chair.ofRecord";
    static final String RECORDING_PROPERTY = "recorder.enabled";
    static final String LOCKED_PROPERTY = "chair.locked";
    static final String HAND_PROPERTY = "hand.index";
    static final String HAND_COUNT_PROPERTY = "hand.count";

    /** A room. */
    static class Group
    {
        final short id;
        String name;
        final boolean isTransient;
        /** The room's values of the per-room properties, by property id. */
        final Map<Short, Serializable> properties = new HashMap<Short, Serializable>();

        Group(short id, String name, boolean isTransient)
        {
            this.id = id;
            this.name = name;
            this.isTransient = isTransient;
        }
    }

    /**
     * A shared property, with its value for a conference-wide one, else the
     * default that members and rooms start with.
     */
    static class Definition
    {
        final short id;
        final String name;
        final byte scope;
        final Serializable initial;
        Serializable value;

        Definition(short id, JinxProtocolProp prop)
        {
            this.id = id;
            name = prop.getName();
            scope = prop.getScope();
            initial = prop.getDefaultValue();
            value = initial;
        }
    }

    private final ConferenceServer server;
    final String name;

    /** Announced members by address: the clients and the recorder. */
    private final TreeMap<Short, Member> members = new TreeMap<Short, Member>();
    /** Names given an address in the handshake that have not joined yet. */
    private final Map<String, Short> reserved = new HashMap<String, Short>();
    /** Channel names; a channel's id is its index plus one. */
    private final List<String> channels = new ArrayList<String>();
    private final LinkedHashMap<Short, Group> groups = new LinkedHashMap<Short, Group>();
    private short lastGroup = MAIN_GROUP;
    private final List<Definition> definitions = new ArrayList<Definition>();
    private final Map<String, Definition> byName = new HashMap<String, Definition>();
    private Recorder recorder = null;
    /** The recording paused in this conference, taken up again when recording is turned back on. */
    private Recorder paused = null;
    /** The server's own member, hosting the modules' responders, if any. */
    private ResponderHost host = null;
    /** The profiles members exchange. */
    private final ProfileService profiles = new ProfileService(this);
    private final AudioFloor audio = new AudioFloor(this);
    private final TelephonyBridge telephony = new TelephonyBridge(this);
    private final VideoFloor video = new VideoFloor(this);
    private final MediaLibraryService media = new MediaLibraryService(this);
    private final TransferLibraryService transfer = new TransferLibraryService(this);
    private final AgendaService agenda = new AgendaService(this);
    private final WebTour web = new WebTour(this);
    private final QuizService quiz = new QuizService(this);
    private final AppShareRelay appShare = new AppShareRelay(this);
    private final CalculatorRelay calculator = new CalculatorRelay(this);

    /**
     * Opens a conference with the main room and the shared properties.
     *
     * @param server the server
     * @param name the conference name
     * @param props the properties to declare
     */
    Conference(ConferenceServer server, String name, List<JinxProtocolProp> props)
    {
        this.server = server;
        this.name = name;
        groups.put(Short.valueOf(MAIN_GROUP), new Group(MAIN_GROUP, MAIN_ROOM, false));
        for (JinxProtocolProp prop : props)
        {
            if (byName.containsKey(prop.getName()))
                continue;
            Definition d = new Definition((short) (definitions.size() + 1), prop);
            definitions.add(d);
            byName.put(d.name, d);
        }
    }

    // == Joining and leaving ===============================================

    /**
     * Gives a name an address, unless a member has that name.
     *
     * @param user the login name
     * @param wanted the address asked for on a rejoin, or NONE
     * @return the address, or NONE if the name is in use
     */
    synchronized short reserve(String user, short wanted)
    {
        if (reserved.containsKey(user))
            return NONE;
        Member stale = null;
        for (Member m : members.values())
        {
            // A client rejoining after its link dropped takes its place back.
            if (m.name.equals(user) && (m.address != wanted || !(m instanceof NetworkMember)))
                return NONE;
            if (m.name.equals(user))
                stale = m;
        }
        if (stale != null)
        {
            remove(stale);
            stale.close();
        }
        short addr = wanted;
        if (addr < FIRST_CLIENT || isTaken(addr))
        {
            addr = FIRST_CLIENT;
            while (isTaken(addr))
                addr++;
        }
        reserved.put(user, Short.valueOf(addr));
        return addr;
    }

    private boolean isTaken(short addr)
    {
        return members.containsKey(Short.valueOf(addr)) || reserved.containsValue(Short.valueOf(addr));
    }

    /**
     * Tells whether the chair has locked the conference against newcomers.
     *
     * @return true if locked
     */
    synchronized boolean isLocked()
    {
        Definition locked = byName.get(LOCKED_PROPERTY);
        return locked != null && Boolean.TRUE.equals(locked.value);
    }

    /**
     * Drops a reservation whose handshake failed.
     *
     * @param user the login name
     */
    void cancel(String user)
    {
        synchronized (this)
        {
            reserved.remove(user);
        }
        server.removeIfEmpty(this);
    }

    /**
     * Tells whether nobody is in the conference or joining it.
     *
     * @return true if the conference is empty
     */
    synchronized boolean isEmpty()
    {
        return members.isEmpty() && reserved.isEmpty();
    }

    /**
     * Adds a client whose handshake is done: it gets the conference's state,
     * the others hear of it, and the first one in becomes the chair.
     *
     * @param m the new member
     */
    synchronized void join(NetworkMember m)
    {
        reserved.remove(m.name);
        Debug.message(this, "join", m + " joined " + name);
        try
        {
            if (!hasClients())
                startResponders();
            members.put(Short.valueOf(m.address), m);
            m.start();
            welcome(m);
            announce(m);
            appointChair(m);
        }
        catch (IOException ex)
        {
            Debug.exception(this, "join", ex, true);
        }
    }

    /**
     * Removes a member: its channels are released and the others are told.
     *
     * @param m the member leaving
     */
    void leave(Member m)
    {
        remove(m);
        server.removeIfEmpty(this);
    }

    private synchronized void remove(Member m)
    {
        if (members.get(Short.valueOf(m.address)) != m)
            return;
        members.remove(Short.valueOf(m.address));
        Debug.message(this, "remove", m + " left " + name);
        profiles.left(m);
        try
        {
            audio.left(m, channelID(AudioFloor.CHANNEL));
            video.left(m, channelID(VideoFloor.CHANNEL));
            media.left(m);
            transfer.left(m);
            web.left(m, channelID(WebTour.CHANNEL));
            quiz.left(m);
            appShare.left(m, channelID(AppShareRelay.CHANNEL));
            for (Byte id : new ArrayList<Byte>(m.channelsUp))
                releaseChannel(m, id.byteValue());
            ProtocolBuffer buf = ProtocolBuffer.getInstance();
            DataOutputStream out = buf.addPayload();
            out.writeShort(m.address);
            out.close();
            broadcast(ControlProtocol.REMOVE_MEMBER, buf);
            dropChair(m);
            hands(m, null, LOWER_HAND, MAIN_GROUP);
            deleteEmptyRooms();
            if (!hasClients())
            {
                if (recorder != null)
                    stopRecorder();
                if (host != null)
                {
                    members.remove(Short.valueOf(SERVER));
                    host.close();
                    host = null;
                }
            }
        }
        catch (IOException ex)
        {
            Debug.exception(this, "remove", ex, true);
        }
    }

    private boolean hasClients()
    {
        for (Member m : members.values())
        {
            if (m instanceof NetworkMember)
                return true;
        }
        return false;
    }

    /**
     * Hangs up every member.
     */
    void close()
    {
        List<Member> all;
        synchronized (this)
        {
            all = new ArrayList<Member>(members.values());
        }
        for (Member m : all)
            m.close();
        synchronized (this)
        {
            if (recorder != null)
                stopRecorder();
        }
    }

    /**
     * Sends a member the conference as it stands: the rooms, the property
     * definitions, every member (itself included, which makes a client ask for
     * its channels), the members' own property values and the rooms they are in.
     */
    private void welcome(Member m) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeShort(groups.size());
        for (Group g : groups.values())
        {
            out.writeShort(g.id);
            out.writeUTF(g.name);
            out.writeBoolean(g.isTransient);
        }
        out.close();
        m.send(control(m.address, ControlProtocol.CREATE_GROUP, buf));

        if (!definitions.isEmpty())
        {
            buf = ProtocolBuffer.getInstance();
            ObjectOutputStream objOut = new ObjectOutputStream(buf.addPayload());
            for (Definition d : definitions)
            {
                objOut.writeShort(d.id);
                objOut.writeUTF(d.name);
                objOut.writeByte(d.scope);
                ControlProtocol.encodePropertyValue(objOut, d.value);
            }
            objOut.writeShort(-1);
            objOut.close();
            m.send(control(m.address, ControlProtocol.DEFINE_PROPERTIES, buf));
        }

        List<Member> listed = new ArrayList<Member>();
        for (Member other : members.values())
        {
            if (other.isListed() || other == m)
                listed.add(other);
        }
        m.send(control(m.address, ControlProtocol.ADD_MEMBER, memberList(listed)));

        List<Object[]> values = new ArrayList<Object[]>();
        for (Member other : listed)
        {
            for (Map.Entry<Short, Serializable> e : other.properties.entrySet())
                values.add(new Object[] {e.getKey(), Short.valueOf(other.address), e.getValue()});
        }
        for (Group g : groups.values())
        {
            for (Map.Entry<Short, Serializable> e : g.properties.entrySet())
                values.add(new Object[] {e.getKey(), Short.valueOf(g.id), e.getValue()});
        }
        if (!values.isEmpty())
            m.send(control(m.address, ControlProtocol.SET_PROPERTIES, propertyValues(values)));

        for (Group g : groups.values())
        {
            List<Member> in = inGroup(g.id);
            in.retainAll(listed);
            if (!in.isEmpty())
                m.send(control(m.address, ControlProtocol.JOIN_GROUP, groupJoin(g.id, in)));
        }
    }

    /**
     * Tells the other members of a newcomer.
     */
    private void announce(Member m) throws IOException
    {
        List<Member> one = new ArrayList<Member>();
        one.add(m);
        for (Member other : members.values())
        {
            if (other != m)
            {
                other.send(control(other.address, ControlProtocol.ADD_MEMBER, memberList(one)));
                other.send(control(other.address, ControlProtocol.JOIN_GROUP, groupJoin(m.group, one)));
            }
        }
    }

    private ProtocolBuffer memberList(java.util.Collection<Member> list) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(list.size());
        for (Member m : list)
        {
            out.writeUTF(m.name);
            out.writeUTF(m.name);
            out.writeShort(m.address);
            out.writeShort(m.group);
        }
        out.close();
        return buf;
    }

    // == Messages from members =============================================

    /**
     * Handles a message from a member: control commands to the server on
     * channel 0, data to address 0 for the server's own answers, and all other
     * channel data relayed.
     *
     * @param from the sender
     * @param msg the message; the caller disposes it
     */
    synchronized void receive(Member from, MessageEvent msg)
    {
        if (members.get(Short.valueOf(from.address)) != from)
            return;
        try
        {
            if (msg.getChannel() == 0)
            {
                if (msg.getDestinationAddress() == SERVER)
                    control(from, msg);
            }
            else if (msg.getDestinationAddress() == SERVER)
                serverData(from, msg);
            else
                relay(from, msg);
        }
        catch (Exception ex)
        {
            Debug.exception(this, "receive", ex, true);
        }
    }

    private void control(Member from, MessageEvent msg) throws Exception
    {
        DataInputStream in = msg.read();
        try
        {
            switch (msg.getCommand())
            {
                case ControlProtocol.REQUEST_CHANNEL:
                    requestChannel(from, in.readUTF());
                    break;
                case ControlProtocol.RELEASE_CHANNEL:
                    releaseChannel(from, in.readByte());
                    break;
                case ControlProtocol.WATCH_CHANNELS:
                    watchChannels(from, in.readBoolean());
                    break;
                case ControlProtocol.CHANNEL_UP:
                    channelUp(from, in.readByte());
                    break;
                case ControlProtocol.WATCH_CHANNEL:
                    watchChannel(from, in.readByte(), in.readBoolean());
                    break;
                case ControlProtocol.SET_PROPERTIES:
                    setProperties(from, new ObjectInputStream(in));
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
     * Passes channel data on to the members that have the channel up: one
     * member, everyone, everyone else, or the same within the room the message
     * names.
     */
    private void relay(Member from, MessageEvent msg)
    {
        byte chnl = msg.getChannel();
        short to = msg.getDestinationAddress();
        if (to > 0)
        {
            Member m = members.get(Short.valueOf(to));
            if (m != null && m.isUp(chnl))
                m.send((MessageEvent) msg.clone());
            return;
        }
        if (to < OTHERS_IN_GROUP)
            return;
        for (Member m : members.values())
        {
            if (!m.isUp(chnl))
                continue;
            if ((to == OTHERS || to == OTHERS_IN_GROUP) && m == from)
                continue;
            if ((to == ALL_IN_GROUP || to == OTHERS_IN_GROUP) && m.group != msg.getGroupID())
                continue;
            m.send((MessageEvent) msg.clone());
        }
    }

    /**
     * Answers channel data sent to the server: the breakout rooms and the
     * recorder. Data for other channels has no answer here.
     */
    private void serverData(Member from, MessageEvent msg) throws IOException
    {
        String chnl = channelName(msg.getChannel());
        if (BREAKOUT_CHANNEL.equals(chnl))
            breakout(msg);
        else if (RECORDER_CHANNEL.equals(chnl))
            recorderCommand(from, msg);
        else if (HAND_CHANNEL.equals(chnl))
            hand(from, msg);
        else if (ProfileService.CHANNEL.equals(chnl))
            profiles.receive(from, msg);
        else if (CHAIR_CHANNEL.equals(chnl) && msg.getCommand() == REMOVE_PARTICIPANT && isChair(from))
        {
            DataInputStream in = msg.read();
            Member m = members.get(Short.valueOf(in.readShort()));
            in.close();
            if (m instanceof NetworkMember)
                m.close();
        }
        else if (TelephonyBridge.CHANNEL.equals(chnl))
            telephony.receive(from, msg);
        else if (AgendaService.CHANNEL.equals(chnl) && from != host)
            agenda.receive(from, msg);
        else
        {
            if (AudioFloor.CHANNEL.equals(chnl) && from != host)
                audio.receive(from, msg);
            if (VideoFloor.CHANNEL.equals(chnl) && from != host)
                video.receive(from, msg);
            if (MediaLibraryService.CHANNEL.equals(chnl) && from != host)
                media.receive(from, msg);
            if (chnl != null && chnl.startsWith(TransferLibraryService.CHANNEL_PREFIX) && from != host)
                transfer.receive(from, msg);
            if (WebTour.CHANNEL.equals(chnl) && from != host)
                web.receive(from, msg);
            if (QuizService.CHANNEL.equals(chnl) && from != host)
                quiz.receive(from, msg);
            if (AppShareRelay.CHANNEL.equals(chnl) && from != host)
                appShare.receive(from, msg);
            if (CalculatorRelay.CHANNEL.equals(chnl) && from != host)
                calculator.receive(from, msg);
            if (host != null && host.isUp(msg.getChannel()))
                host.send((MessageEvent) msg.clone());
        }
    }

    /**
     * Joins the modules' server-side responders to the conference, in the
     * server's own member at address 0.
     */
    private void startResponders() throws IOException
    {
        Map<ProtocolResponder, String> responders = server.newResponders(false);
        if (responders.isEmpty())
            return;
        host = new ResponderHost(this, null, responders);
        members.put(Short.valueOf(SERVER), host);
        welcome(host);
        host.start();
    }

    // == Channels ==========================================================

    private byte channelID(String name)
    {
        return (byte) (channels.indexOf(name) + 1);
    }

    private String channelName(byte id)
    {
        if (id < 1 || id > channels.size())
            return null;
        return channels.get(id - 1);
    }

    private void requestChannel(Member from, String chnl) throws IOException
    {
        int index = channels.indexOf(chnl);
        if (index < 0)
        {
            if (channels.size() == Byte.MAX_VALUE)
            {
                ProtocolBuffer buf = ProtocolBuffer.getInstance();
                DataOutputStream out = buf.addPayload();
                out.writeUTF(chnl);
                out.close();
                from.send(control(from.address, ControlProtocol.ABORT_CHANNEL, buf));
                return;
            }
            channels.add(chnl);
            index = channels.size() - 1;
            newChannel(chnl, (byte) (index + 1));
        }
        MessageEvent define = control(from.address, ControlProtocol.DEFINE_CHANNEL, defineChannel(chnl, (byte) (index + 1)));
        // The recording holds every channel's definition already (defineForRecorder).
        if (from == recorder)
            recorder.answer(define);
        else
            from.send(define);
    }

    private ProtocolBuffer defineChannel(String chnl, byte id) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeUTF(chnl);
        out.writeByte(id);
        out.close();
        return buf;
    }

    /**
     * Tells the members watching for new channels, and brings the channel up
     * for the recorder.
     */
    private void newChannel(String chnl, byte id) throws IOException
    {
        for (Member m : members.values())
        {
            if (m.watchingNew)
            {
                List<String> one = new ArrayList<String>();
                one.add(chnl);
                m.send(control(m.address, ControlProtocol.NEW_CHANNEL, channelNames(one)));
            }
        }
        if (recorder != null)
            defineForRecorder(chnl, id);
    }

    private void defineForRecorder(String chnl, byte id) throws IOException
    {
        recorder.send(control(RECORDER, ControlProtocol.DEFINE_CHANNEL, defineChannel(chnl, id)));
        channelUp(recorder, id);
    }

    private ProtocolBuffer channelNames(List<String> names) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeByte(names.size());
        for (String n : names)
            out.writeUTF(n);
        out.close();
        return buf;
    }

    private void watchChannels(Member from, boolean on) throws IOException
    {
        from.watchingNew = on;
        if (on && !channels.isEmpty())
            from.send(control(from.address, ControlProtocol.NEW_CHANNEL, channelNames(channels)));
    }

    private void channelUp(Member from, byte id) throws IOException
    {
        if (channelName(id) != null && from.channelsUp.add(Byte.valueOf(id)))
        {
            tellWatchers(ControlProtocol.JOIN_CHANNEL, id, from);
            if (ProfileService.CHANNEL.equals(channelName(id)))
                profiles.channelUp(from, id);
            if (ChatService.CHANNEL.equals(channelName(id)))
                from.send(ChatService.welcome(from, id));
            if (AudioFloor.CHANNEL.equals(channelName(id)))
                audio.channelUp(from, id);
            if (VideoFloor.CHANNEL.equals(channelName(id)))
                video.channelUp(from, id);
            if (WebTour.CHANNEL.equals(channelName(id)))
                web.channelUp(from, id);
            if (QuizService.CHANNEL.equals(channelName(id)))
                quiz.channelUp(from, id);
            if (AppShareRelay.CHANNEL.equals(channelName(id)))
                appShare.channelUp(from, id);
            if (CalculatorRelay.CHANNEL.equals(channelName(id)))
                calculator.channelUp(from, id);
        }
    }

    private void releaseChannel(Member from, byte id) throws IOException
    {
        if (from.channelsUp.remove(Byte.valueOf(id)))
            tellWatchers(ControlProtocol.LEAVE_CHANNEL, id, from);
    }

    private void watchChannel(Member from, byte id, boolean on) throws IOException
    {
        if (!on)
        {
            from.watched.remove(Byte.valueOf(id));
            return;
        }
        from.watched.add(Byte.valueOf(id));
        List<Member> up = new ArrayList<Member>();
        for (Member m : members.values())
        {
            if (m.isUp(id))
                up.add(m);
        }
        if (!up.isEmpty())
            from.send(control(from.address, ControlProtocol.JOIN_CHANNEL, channelMembers(id, up)));
    }

    private void tellWatchers(byte cmd, byte id, Member who) throws IOException
    {
        List<Member> one = new ArrayList<Member>();
        one.add(who);
        for (Member m : members.values())
        {
            if (m.watched.contains(Byte.valueOf(id)))
                m.send(control(m.address, cmd, channelMembers(id, one)));
        }
    }

    private ProtocolBuffer channelMembers(byte id, List<Member> list) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeByte(id);
        out.writeShort(list.size());
        for (Member m : list)
            out.writeShort(m.address);
        out.close();
        return buf;
    }

    // == Properties ========================================================

    /**
     * Applies the property values a member sets, and sends them back to
     * everyone, the sender included: a client's change takes effect when the
     * server returns it.
     */
    private void setProperties(Member from, ObjectInputStream in) throws Exception
    {
        List<Object[]> changes = new ArrayList<Object[]>();
        for (short id = in.readShort(); id > 0; id = in.readShort())
        {
            short owner = in.readShort();
            Serializable value = ControlProtocol.decodePropertyValue(in);
            if (id <= definitions.size())
                apply(definitions.get(id - 1), owner, value, changes);
        }
        commit(changes);
    }

    /**
     * Sets a value: the conference's, a member's, a room's, or the default a
     * per-member or per-room property starts with.
     */
    private void apply(Definition d, short owner, Serializable value, List<Object[]> changes)
    {
        if (d.scope == GLOBAL_SCOPE)
        {
            owner = NONE;
            d.value = value;
        }
        else if (owner == DEFAULTS)
            d.value = value;
        else if (d.scope == CLIENT_SCOPE)
        {
            Member m = members.get(Short.valueOf(owner));
            if (m == null)
                return;
            m.properties.put(Short.valueOf(d.id), value);
        }
        else
        {
            Group g = groups.get(Short.valueOf(owner));
            if (g == null)
                return;
            g.properties.put(Short.valueOf(d.id), value);
        }
        changes.add(new Object[] {Short.valueOf(d.id), Short.valueOf(owner), value});
    }

    /**
     * Sends changed values to everyone, then acts on those the server follows.
     */
    private void commit(List<Object[]> changes) throws IOException
    {
        if (changes.isEmpty())
            return;
        broadcast(ControlProtocol.SET_PROPERTIES, propertyValues(changes));
        Definition recording = byName.get(RECORDING_PROPERTY);
        Definition floor = byName.get(AudioFloor.FLOOR_PROPERTY);
        Definition videoFloor = byName.get(VideoFloor.FLOOR_PROPERTY);
        for (Object[] change : changes)
        {
            if (recording != null && ((Short) change[0]).shortValue() == recording.id)
                recording(Boolean.TRUE.equals(recording.value));
            String changed = definitions.get(((Short) change[0]).shortValue() - 1).name;
            if (ProfileService.PROPERTY.equals(changed) || CHAIR_PROPERTY.equals(changed))
                profiles.distributionChanged();
            if (CHAIR_PROPERTY.equals(changed))
            {
                quiz.chairChanged();
                transfer.chairChanged(members.values());
            }
            if (floor != null && ((Short) change[0]).shortValue() == floor.id)
                audio.floorChanged(channelID(AudioFloor.CHANNEL));
            if (videoFloor != null && ((Short) change[0]).shortValue() == videoFloor.id)
                video.floorChanged(channelID(VideoFloor.CHANNEL));
        }
    }

    private ProtocolBuffer propertyValues(List<Object[]> values) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        ObjectOutputStream out = new ObjectOutputStream(buf.addPayload());
        for (Object[] v : values)
        {
            out.writeShort(((Short) v[0]).shortValue());
            out.writeShort(((Short) v[1]).shortValue());
            ControlProtocol.encodePropertyValue(out, (Serializable) v[2]);
        }
        out.writeShort(-1);
        out.close();
        return buf;
    }

    /**
     * Makes a joining client the chair when the conference has none, since no
     * login here says who leads.
     */
    private void appointChair(Member m) throws IOException
    {
        Definition chair = byName.get(CHAIR_PROPERTY);
        if (chair == null || !(chair.value instanceof short[]) || ((short[]) chair.value).length > 0)
            return;
        List<Object[]> changes = new ArrayList<Object[]>();
        apply(chair, NONE, new short[] {m.address}, changes);
        Definition role = byName.get(CHAIR_ROLE_PROPERTY);
        if (role != null)
            apply(role, m.address, Boolean.TRUE, changes);
        Definition ofRecord = byName.get(CHAIR_OF_RECORD_PROPERTY);
        if (ofRecord != null)
            apply(ofRecord, m.address, Boolean.TRUE, changes);
        commit(changes);
    }

    /**
     * Takes a member that left out of the chair list.
     */
    private void dropChair(Member m) throws IOException
    {
        Definition chair = byName.get(CHAIR_PROPERTY);
        if (chair == null || !(chair.value instanceof short[]))
            return;
        short[] list = (short[]) chair.value;
        short[] kept = new short[list.length];
        int n = 0;
        for (int i = 0; i < list.length; i++)
        {
            if (list[i] != m.address)
                kept[n++] = list[i];
        }
        if (n == list.length)
            return;
        short[] changed = new short[n];
        System.arraycopy(kept, 0, changed, 0, n);
        List<Object[]> changes = new ArrayList<Object[]>();
        apply(chair, NONE, changed, changes);
        commit(changes);
    }

    boolean isChair(Member m)
    {
        Definition chair = byName.get(CHAIR_PROPERTY);
        if (chair != null && chair.value instanceof short[])
        {
            short[] list = (short[]) chair.value;
            for (int i = 0; i < list.length; i++)
            {
                if (list[i] == m.address)
                    return true;
            }
        }
        Definition role = byName.get(CHAIR_ROLE_PROPERTY);
        return role != null && Boolean.TRUE.equals(m.properties.get(Short.valueOf(role.id)));
    }

    /**
     * Returns a property's value: a member's own or, lacking one, the default
     * (for a conference-wide property the owner does not matter).
     */
    Serializable getProperty(String name, short owner)
    {
        Definition d = byName.get(name);
        if (d == null)
            return null;
        Member m = members.get(Short.valueOf(owner));
        Serializable value = (d.scope == CLIENT_SCOPE && m != null) ? m.properties.get(Short.valueOf(d.id)) : null;
        return (value != null) ? value : d.value;
    }

    /**
     * Sets a property as the server, telling everyone.
     */
    void setProperty(String name, short owner, Serializable value) throws IOException
    {
        Definition d = byName.get(name);
        if (d == null)
            return;
        List<Object[]> changes = new ArrayList<Object[]>();
        apply(d, owner, value, changes);
        commit(changes);
    }

    /**
     * Adds a participant of the server's own, such as the telephone bridge,
     * under the address it reserved.
     */
    synchronized void admit(Member m) throws IOException
    {
        reserved.remove(m.name);
        members.put(Short.valueOf(m.address), m);
        announce(m);
    }

    // == Hands =============================================================

    /**
     * Raises and lowers hands as the hand module asks.
     */
    private void hand(Member from, MessageEvent msg) throws IOException
    {
        DataInputStream in = msg.read();
        try
        {
            switch (msg.getCommand())
            {
                case RAISE_HAND:
                    hands(null, from, RAISE_HAND, MAIN_GROUP);
                    break;
                case LOWER_HAND:
                    hands(members.get(Short.valueOf(in.readShort())), null, LOWER_HAND, MAIN_GROUP);
                    break;
                case LOWER_ALL_HANDS:
                    hands(null, null, LOWER_ALL_HANDS, MAIN_GROUP);
                    break;
                case LOWER_GROUP_HANDS:
                    hands(null, null, LOWER_GROUP_HANDS, in.readShort());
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
     * Keeps the raised hands in order: each member's "hand.index" is its place
     * in the queue (0 when down), and "hand.count" the number raised.
     *
     * @param lowered a member whose hand goes down, or null
     * @param raised a member whose hand goes up, or null
     * @param cmd the hand command, telling which hands go down
     * @param grp the room whose hands go down for LOWER_GROUP_HANDS
     */
    private void hands(Member lowered, Member raised, byte cmd, short grp) throws IOException
    {
        Definition index = byName.get(HAND_PROPERTY);
        Definition count = byName.get(HAND_COUNT_PROPERTY);
        if (index == null || count == null)
            return;
        Short id = Short.valueOf(index.id);
        TreeMap<Short, Member> queue = new TreeMap<Short, Member>();
        for (Member m : members.values())
        {
            Object place = m.properties.get(id);
            if (place instanceof Short && ((Short) place).shortValue() > 0)
                queue.put((Short) place, m);
        }
        List<Member> up = new ArrayList<Member>(queue.values());
        List<Member> down = new ArrayList<Member>();
        for (Member m : up)
        {
            if (m == lowered || cmd == LOWER_ALL_HANDS || (cmd == LOWER_GROUP_HANDS && m.group == grp))
                down.add(m);
        }
        up.removeAll(down);
        if (raised != null && !up.contains(raised))
            up.add(raised);
        List<Object[]> changes = new ArrayList<Object[]>();
        for (Member m : down)
            apply(index, m.address, Short.valueOf((short) 0), changes);
        for (int i = 0; i < up.size(); i++)
        {
            Member m = up.get(i);
            if (!Short.valueOf((short) (i + 1)).equals(m.properties.get(id)))
                apply(index, m.address, Short.valueOf((short) (i + 1)), changes);
        }
        if (!Short.valueOf((short) up.size()).equals(count.value))
            apply(count, NONE, Short.valueOf((short) up.size()), changes);
        commit(changes);
    }

    // == Rooms =============================================================

    /**
     * Carries out the breakout module's requests to the server.
     */
    private void breakout(MessageEvent msg) throws IOException
    {
        DataInputStream in = msg.read();
        try
        {
            switch (msg.getCommand())
            {
                case CREATE_ROOM:
                {
                    String room = in.readUTF();
                    boolean isTransient = in.readBoolean();
                    List<Member> who = readMembers(in);
                    for (Group g : groups.values())
                    {
                        if (g.name.equals(room))
                            return;
                    }
                    do
                        lastGroup++;
                    while (lastGroup <= MAIN_GROUP || groups.containsKey(Short.valueOf(lastGroup)));
                    Group g = new Group(lastGroup, room, isTransient);
                    groups.put(Short.valueOf(g.id), g);
                    ProtocolBuffer buf = ProtocolBuffer.getInstance();
                    DataOutputStream out = buf.addPayload();
                    out.writeShort(1);
                    out.writeShort(g.id);
                    out.writeUTF(g.name);
                    out.writeBoolean(g.isTransient);
                    out.close();
                    broadcast(ControlProtocol.CREATE_GROUP, buf);
                    move(g.id, who);
                    break;
                }
                case DELETE_ROOM:
                    deleteRoom(in.readShort());
                    break;
                case JOIN_ROOM:
                {
                    short id = in.readShort();
                    if (groups.containsKey(Short.valueOf(id)))
                        move(id, readMembers(in));
                    break;
                }
                case RENAME_ROOM:
                {
                    Group g = groups.get(Short.valueOf(in.readShort()));
                    String room = in.readUTF();
                    if (g == null || g.id == MAIN_GROUP)
                        return;
                    g.name = room;
                    ProtocolBuffer buf = ProtocolBuffer.getInstance();
                    DataOutputStream out = buf.addPayload();
                    out.writeShort(g.id);
                    out.writeUTF(room);
                    out.close();
                    broadcast(RENAME_GROUP, buf);
                    break;
                }
                case REJOIN:
                {
                    List<Member> who = new ArrayList<Member>();
                    for (Member m : members.values())
                    {
                        if (m.group != MAIN_GROUP)
                        {
                            m.previousGroup = m.group;
                            who.add(m);
                        }
                    }
                    move(MAIN_GROUP, who);
                    break;
                }
                case REDISTRIBUTE:
                {
                    boolean moderators = in.readBoolean();
                    for (Member m : new ArrayList<Member>(members.values()))
                    {
                        if (m.group == MAIN_GROUP && groups.containsKey(Short.valueOf(m.previousGroup))
                            && (moderators || !isChair(m)))
                        {
                            List<Member> one = new ArrayList<Member>();
                            one.add(m);
                            move(m.previousGroup, one);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        finally
        {
            in.close();
        }
    }

    private List<Member> readMembers(DataInputStream in) throws IOException
    {
        List<Member> who = new ArrayList<Member>();
        for (int n = in.readShort(); n > 0; n--)
        {
            Member m = members.get(Short.valueOf(in.readShort()));
            if (m != null)
                who.add(m);
        }
        return who;
    }

    List<Member> inGroup(short id)
    {
        List<Member> in = new ArrayList<Member>();
        for (Member m : members.values())
        {
            if (m.group == id)
                in.add(m);
        }
        return in;
    }

    /**
     * Moves members to a room and tells everyone.
     */
    private void move(short id, List<Member> who) throws IOException
    {
        if (who.isEmpty())
            return;
        for (Member m : who)
        {
            appShare.left(m, channelID(AppShareRelay.CHANNEL));
            m.group = id;
        }
        broadcast(ControlProtocol.JOIN_GROUP, groupJoin(id, who));
        for (Member m : who)
            appShare.joined(m, channelID(AppShareRelay.CHANNEL));
        deleteEmptyRooms();
    }

    private ProtocolBuffer groupJoin(short id, List<Member> who) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeShort(id);
        out.writeShort(who.size());
        for (Member m : who)
            out.writeShort(m.address);
        out.close();
        return buf;
    }

    /**
     * Closes a room: its members go back to the main room first.
     */
    private void deleteRoom(short id) throws IOException
    {
        if (id == MAIN_GROUP || groups.remove(Short.valueOf(id)) == null)
            return;
        List<Member> who = inGroup(id);
        for (Member m : who)
            m.group = MAIN_GROUP;
        if (!who.isEmpty())
            broadcast(ControlProtocol.JOIN_GROUP, groupJoin(MAIN_GROUP, who));
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeShort(1);
        out.writeShort(id);
        out.close();
        broadcast(ControlProtocol.DELETE_GROUP, buf);
    }

    /**
     * A transient room lasts while someone is in it.
     */
    private void deleteEmptyRooms() throws IOException
    {
        for (Group g : new ArrayList<Group>(groups.values()))
        {
            if (g.isTransient && inGroup(g.id).isEmpty())
                deleteRoom(g.id);
        }
    }

    // == Recorder ==========================================================

    /**
     * Starts or pauses the recorder as the recorder module's property asks; a
     * paused recording goes on in the same file.
     */
    private void recording(boolean on) throws IOException
    {
        if (on && recorder == null)
        {
            recorder = paused != null && paused.resume() ? paused : server.newRecorder(this);
            paused = null;
            if (recorder == null)
                return;
            members.put(Short.valueOf(RECORDER), recorder);
            startRecording();
            announce(recorder);
        }
        else if (!on && recorder != null)
        {
            paused = recorder;
            stopRecorder();
        }
    }

    /**
     * Records the conference as the recorder joins it, brings every channel
     * up for the recorder, and joins the recorder's own responders (the
     * whiteboard's, which synchronises the recording with the server's board).
     */
    private void startRecording() throws IOException
    {
        recorder.channelsUp.clear();
        ResponderHost own = new ResponderHost(this, recorder, server.newResponders(true));
        recorder.host(own);
        welcome(recorder);
        for (int i = 0; i < channels.size(); i++)
            defineForRecorder(channels.get(i), (byte) (i + 1));
        own.start();
    }

    private void stopRecorder()
    {
        Recorder r = recorder;
        recorder = null;
        remove(r);
        r.close();
    }

    /**
     * Adds a responder's entry to the recording's index.
     *
     * @param entry the entry
     */
    synchronized void index(VCRFile.IndexEntry entry)
    {
        if (recorder != null)
            recorder.index(entry.getModuleIntl(), entry.getKindIntl(), entry.getDetailIntl());
    }

    private void recorderCommand(Member from, MessageEvent msg) throws IOException
    {
        if (recorder == null)
        {
            // clearing a paused recording throws it away: the next start begins a new one
            if (paused != null && msg.getCommand() == CLEAR_RECORDING)
            {
                paused.discard();
                paused = null;
            }
            return;
        }
        if (msg.getCommand() == CLEAR_RECORDING)
        {
            if (recorder.clear())
                startRecording();
            else
                from.send(MessageEvent.getInstance(this, SERVER, from.address, from.group, (byte) 2,
                    msg.getChannel(), CLEAR_ERROR, ProtocolBuffer.getInstance()));
        }
        else if (msg.getCommand() == ADD_INDEX)
        {
            DataInputStream in = msg.read();
            recorder.index(new I18nMessage("Recorder"), new I18nMessage("Index"), new I18nMessage(in.readUTF()));
            in.close();
        }
    }

    // == Sending ===========================================================

    private MessageEvent control(short to, byte cmd, ProtocolBuffer buf)
    {
        return MessageEvent.getInstance(this, SERVER, to, MAIN_GROUP, ControlProtocol.PRIORITY, (byte) 0, cmd, buf);
    }

    /**
     * Sends a control message to every member.
     */
    private void broadcast(byte cmd, ProtocolBuffer buf)
    {
        MessageEvent msg = control(ALL, cmd, buf);
        for (Member m : members.values())
            m.send((MessageEvent) msg.clone());
        msg.dispose();
    }

    public String toString()
    {
        return "Conference(" + name + ")";
    }
}
