package com.dormelio.groupware.whiteboard.responder;

import com.dormelio.groupware.whiteboard.GroupListener;
import com.dormelio.groupware.whiteboard.InitializeWhiteboard;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardProtocol;
import com.dormelio.groupware.whiteboard.conference.ParticipantData;
import com.dormelio.groupware.whiteboard.conference.WhiteboardDataProcessor;
import com.dormelio.groupware.whiteboard.interfaces.StreamableObject;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * The conference server's side of the whiteboard: a master whiteboard context (neither a client
 * nor a playback) at address 0. The clients send their changes to address 0; the master context
 * keeps the public screens, applies each change and passes it on to the other participants, and
 * brings a joining client up to date: a client's ClientOnline (2) is answered with ServerOnline
 * (3), its ClientSendsScreenSynch (6) with the ServerSendsScreenSynch of the public screens, and
 * its ClientSynchComplete (4) ends the synchronisation.
 * <p>
 * {@link WhiteboardResponder} is the recorder's side of the same protocol (a playback context that
 * only listens); this one is the server's.
 */
public class WhiteboardServerResponder extends DefaultProtocolResponder
    implements ChannelDataListener, ChannelListener, ClientListener
{
    private final WhiteboardContext context;
    private ClientList clients;
    /** The addresses sent a ServerOnline since they joined. */
    private final Set<Short> answered = new HashSet<Short>();
    /** Keeps a screen group for each breakout room (the board's own listener, in a master context). */
    private GroupListener groupListener;

    /**
     * @param protocol the whiteboard protocol whose channels the responder joins
     */
    public WhiteboardServerResponder(JinxProtocol protocol)
    {
        super(protocol);
        setChannelListener(this);
        setChannelDataListener(this);

        context = new WhiteboardContext(false, false);
        WhiteboardDataProcessor dataProcessor = new WhiteboardDataProcessor(context);
        dataProcessor.setChannel(null);
        context.setDataProcessor(dataProcessor);
        // A joining client whose conference UID matches rejoins with its former id and screens.
        context.setConferenceUID(System.currentTimeMillis());
    }

    /**
     * @return the master context (for tests)
     */
    public WhiteboardContext getContext()
    {
        return context;
    }

    private void setClientList(ClientList list)
    {
        if (clients == list)
            return;
        if (clients != null)
            clients.removeClientListener(this);
        clients = list;
        if (list != null)
        {
            context.setClientList(list);
            // Registers the templates and makes the public screen group with its first screen.
            InitializeWhiteboard.registerIntrinsicObjects(context);
            list.addClientListener(this);
        }
    }

    public void join(Connection connection, String chan)
    {
        setClientList(connection.getClientList());
        if (groupListener == null)
        {
            groupListener = new GroupListener(context);
            connection.addClientGroupListener(groupListener);
        }
        super.join(connection, chan);
    }

    public void leave(String chan)
    {
        super.leave(chan);
        if (getChannel(WhiteboardProtocol.CommandChannel) == null
            && getChannel(WhiteboardProtocol.DataChannel) == null)
        {
            context.setRegistryOnline(false);
            setClientList(null);
            context.svcStop();
        }
    }

    public void onAddClient(ClientEvent e)
    {
    }

    private List<ClientInfo> clientsToAnswer()
    {
        List<ClientInfo> list = new ArrayList<ClientInfo>();
        if (clients == null)
            return list;
        synchronized (answered)
        {
            for (Iterator it = clients.iterator(); it.hasNext();)
            {
                ClientInfo ci = (ClientInfo) it.next();
                if (!ci.isMe() && !answered.contains(Short.valueOf(ci.getAddress())))
                    list.add(ci);
            }
        }
        return list;
    }

    public void onRemoveClient(ClientEvent e)
    {
        synchronized (answered)
        {
            answered.remove(Short.valueOf(e.getAddress()));
        }
        // The departed client's screens stay; its viewing and cached data go.
        context.getDataExporter().offLineParticipant(Short.valueOf(e.getAddress()));
    }

    public void onChannelData(ChannelDataEvent e)
    {
        if (WhiteboardProtocol.CommandChannel.equals(e.getChannel()))
        {
            switch (e.getCommand())
            {
                case WhiteboardProtocol.ClientOnline:
                    // The client then sends its ClientSendsScreenSynch.
                    serverOnline(e.getSourceAddress());
                    return;
                case WhiteboardProtocol.ClientSynchComplete:
                    // The client has the list of the public screens and tools: their data follows
                    // on the data channel.
                    release(e.getSourceAddress());
                    return;
                case WhiteboardProtocol.ValidateData:
                    return;
                case WhiteboardProtocol.LOAD_REMOTE:
                    // A whiteboard file the server itself fetches and loads (the load command's
                    // agenda/http/ftp URL): this server does not fetch files.
                    Debug.message(this, "onChannelData", "load of a remote whiteboard file from "
                        + e.getSourceAddress() + " is not served");
                    return;
                default:
                    break;
            }
        }
        context.getDataProcessor().onChannelData(e);
    }

    private void serverOnline(short address)
    {
        synchronized (answered)
        {
            answered.add(Short.valueOf(address));
        }
        context.getDataProcessor().sendDirective(WhiteboardProtocol.ServerOnline, (StreamableObject) null,
            address);
    }

    /**
     * Starts sending a synchronised client what it lacks, after the synchronisation the data
     * processor handled before (on the same thread, in order).
     */
    private void release(final short address)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                Short id = context.getIDProcessor().getClientId(Short.valueOf(address));
                ParticipantData data = id == null ? null : context.getDataExporter().getParticipantData(id);
                if (data != null)
                    data.getDataCodec().doWork();
            }
        });
    }

    public void channelStateChanged(ChannelEvent e)
    {
        switch (e.getState())
        {
            case 1:
                if (e.getSource() instanceof Channel)
                    context.getDataProcessor().setChannel((Channel) e.getSource());
                if (context.getDataProcessor().areChannelsUp() && !context.isOnline())
                {
                    context.setRegistryOnline(true);
                    // Clients whose ClientOnline came before the server's channels were up are
                    // asked to synchronise now.
                    for (ClientInfo ci : clientsToAnswer())
                        serverOnline(ci.getAddress());
                }
                break;
            case 2:
                context.setRegistryOnline(false);
                if (e.getSource() instanceof Channel)
                    context.getDataProcessor().setChannel(null);
                break;
            default:
                break;
        }
    }
}
