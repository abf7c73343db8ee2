/*
 * Stand-in for the conference server, which is not in the repository: the
 * server's own member at address 0 (or the recorder's, for its own
 * responders), in which the modules' server-side
 * responders (a protocol's getResponder(), such as the whiteboard's, audio's or
 * the quiz's) join the conference through a Client of the project's own, as
 * they join a connection on the real server. Data sent to address 0 on their
 * channels reaches them, and their index entries go into the recording.
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.Client;
import com.dormelio.jinx.Connector;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.NotableEventEvent;
import com.dormelio.jinx.NotableEventListener;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.Debug;

import java.io.ObjectInputStream;
import java.util.LinkedList;
import java.util.Map;
import java.util.TooManyListenersException;

/**
 * Hosts the responders of one conference. Messages for them are handed over
 * on a thread of the host's own, in order, so that a responder answering
 * never runs inside the conference's own handling.
 */
class ResponderHost extends Member implements NotableEventListener, Runnable
{
    /** Category of the responders' notable events that mark the recording's index. */
    static final String RECORDING_INDEX = "recording.index";

    private final Conference conference;
    /** The responders, each with the channel it joins under. */
    private final Map<ProtocolResponder, String> responders;
    private final LinkedList<MessageEvent> queue = new LinkedList<MessageEvent>();
    private final Link link = new Link();
    private final Client connection = new Client()
    {
        {
            connector = link;
        }

        /**
         * The server has already passed the change on to everyone, so the
         * change set filled here is not sent again.
         */
        protected boolean decodeProperty(PropertyChangeSet changeSet, short from, ObjectInputStream stream)
        {
            return super.decodeProperty(getPropertyChangeSet(), from, stream);
        }
    };
    private boolean open = true;
    /** The member whose messages the responders' are: the host itself, or the recorder. */
    private final Member owner;

    /**
     * The connector between the responders' client and the conference.
     */
    class Link extends Connector
    {
        private final long connectedAt = System.currentTimeMillis();

        public short getAddress()
        {
            return address;
        }

        public short getGroupID()
        {
            return group;
        }

        public void setGroupID(short id)
        {
        }

        public String getName()
        {
            return name;
        }

        public long getConnectedMillis()
        {
            return System.currentTimeMillis() - connectedAt;
        }

        public boolean isEnabled()
        {
            return open;
        }

        public void disconnect()
        {
            close();
        }

        /** A responder's message, passed to the conference as the server's. */
        public void onMessage(MessageEvent message)
        {
            // A closed host's responders leave unheard: the owner may have a new host.
            if (open)
                conference.receive(owner, message);
            message.dispose();
        }

        public void onTransmitStatus(TransmitStatusEvent event)
        {
        }

        void deliver(MessageEvent message)
        {
            fireOnMessage(message);
        }
    }

    /**
     * @param conference the conference served
     * @param owner the member the responders join in (the recorder), or null
     *        for the server's own at address 0
     * @param responders the responders to join to it, each with the name of its
     *        protocol's first channel
     */
    ResponderHost(Conference conference, Member owner, Map<ProtocolResponder, String> responders)
    {
        super(owner == null ? "server" : owner.name, owner == null ? Conference.SERVER : owner.address);
        this.owner = owner == null ? this : owner;
        this.conference = conference;
        this.responders = responders;
        try
        {
            link.addMessageListener((byte) 0, connection);
        }
        catch (TooManyListenersException ex)
        {
            Debug.exception(this, "ResponderHost", ex, true);
        }
    }

    /**
     * The host is in no member list but its own.
     */
    boolean isListed()
    {
        return false;
    }

    /**
     * Starts handing over messages; the responders join once the messages
     * already queued (the conference as it stands) are delivered.
     */
    void start()
    {
        new Thread(this, "Responders(" + conference.name + ")").start();
    }

    public void run()
    {
        MessageEvent message;
        while ((message = next(false)) != null)
            deliver(message);
        for (Map.Entry<ProtocolResponder, String> r : responders.entrySet())
        {
            try
            {
                r.getKey().addNotableEventListener(this);
                r.getKey().join(connection, r.getValue());
            }
            catch (Throwable t)
            {
                Debug.exception(this, "run", t, true);
            }
        }
        while ((message = next(true)) != null)
            deliver(message);
        for (Map.Entry<ProtocolResponder, String> r : responders.entrySet())
        {
            try
            {
                r.getKey().leave(r.getValue());
            }
            catch (Throwable t)
            {
                Debug.exception(this, "run", t, true);
            }
        }
    }

    /**
     * Takes the next message for the responders.
     *
     * @param wait whether to wait for one
     * @return the message, or null when none is waiting or the host is closed
     */
    private MessageEvent next(boolean wait)
    {
        synchronized (queue)
        {
            while (wait && open && queue.isEmpty())
            {
                try
                {
                    queue.wait();
                }
                catch (InterruptedException ex)
                {
                    return null;
                }
            }
            if (!open || queue.isEmpty())
                return null;
            return queue.removeFirst();
        }
    }

    private void deliver(MessageEvent message)
    {
        try
        {
            link.deliver(message);
        }
        catch (Throwable t)
        {
            Debug.exception(this, "deliver", t, true);
        }
    }

    void send(MessageEvent message)
    {
        synchronized (queue)
        {
            if (open)
            {
                queue.add(message);
                queue.notify();
                return;
            }
        }
        message.dispose();
    }

    void close()
    {
        synchronized (queue)
        {
            open = false;
            for (MessageEvent m : queue)
                m.dispose();
            queue.clear();
            queue.notify();
        }
    }

    public void takeNote(NotableEventEvent event)
    {
        if (RECORDING_INDEX.equals(event.getCategory()) && event.getData() instanceof VCRFile.IndexEntry)
            conference.index((VCRFile.IndexEntry) event.getData());
    }

    public String toString()
    {
        return "ResponderHost(" + conference.name + ")";
    }
}
