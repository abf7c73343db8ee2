package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Provides a basic, default implementation of ProtocolResponder using a JinxProtocol object to make
 * the responder channel enumeration generic, so that it can be changed simply by changing the
 * protocol value. This responder also provides features to drive Channel listeners, thereby
 * reducing the required code to handle both channel data and status even further.
 *
 * @see ProtocolResponder
 * @see Connection
 */
public class DefaultProtocolResponder
    implements ProtocolResponder
{
    /** Our protocol object. Set by the {@link #DefaultProtocolResponder(JinxProtocol)} ctor. */
    private JinxProtocol protocol = null;

    /**
     * Our channel name if we're only responding on one channel. Set by the {@link
     * #DefaultProtocolResponder(String)} ctor.
     */
    private String cName = null;

    /**
     * The <code>Connection</code> we're connected to. Set by the {@link #join(Connection, String)}
     * method.
     */
    protected Connection connection;

    /** The channels that we're bound to. */
    protected LinkedList channels = new LinkedList();

    /** A listener to grab the new channel objects. */
    private ChannelListener chnListener = null;

    /** A data listener attached to the channel. */
    private ChannelDataListener dataListener = null;

    /**
     * Our set of NotableEventListeners.
     */
    private ArrayList notableListeners = null;

    /**
     * A lock object for synchronizing additions and removals of {@link NotableEventListener
     * NotableEventListeners}.
     */
    private Object listenerLock = new Object();

    /**
     * Create a new responder that reacts only to a single channel.
     *
     * @param channelName the name of the channel to respond to.
     */
    public DefaultProtocolResponder( String channelName )
    {
        cName = channelName;
    }

    /**
     * Create a new responder that responds to all channels named in the protocol.
     *
     * @param proto the protocol to use to look up channels.
     */
    public DefaultProtocolResponder( JinxProtocol proto )
    {
        protocol = proto;
    }

    /**
     * Get the client list associated with the <code>Connection</code> this responder is connected
     * to.
     *
     * @return the client list.
     */
    protected ClientList getClientList()
    {
        if (connection == null)
            return null;
        else
            return connection.getClientList();
    }

    /**
     * Set the channel listener for the channel.
     *
     * @param lst the channel listener to use when processing channels.
     */
    protected void setChannelListener( ChannelListener lst )
    {
        chnListener = lst;
    }

    /**
     * Set the channel data listener we passed to the Channel.
     *
     * @param lst the listener to use when processing channel data.
     */
    protected void setChannelDataListener( ChannelDataListener lst )
    {
        dataListener = lst;
    }

    /**
     * Acquire our channels on the given connection.
     *
     * @param connection the connection we're being attached to.
     * @param channel    ignored.
     *
     * @see ProtocolResponder#join(Connection, String)
     */
    public void join( Connection connection, String channel )
    {
        // This is stored before any channel is acquired, because getClientList and leave read it.
        this.connection = connection;

        Channel chnl;

        // Each constructor sets only one of cName and protocol, so at most one branch runs. If the
        // constructor got null, nothing is acquired.
        if (cName != null) {
            try {
                // Single-channel mode always uses NORMAL priority. The listeners passed are
                // whatever setChannelListener and setChannelDataListener set before join; by
                // default they are null.
                chnl = connection.acquireChannel(
                    cName, JinxPriority.NORMAL, chnListener, dataListener
                );
                channels.add(chnl);
            } catch (JinxChannelException ex) {
                // A failed acquire is logged, and the responder carries on without that channel.
                LogSupport.exception(this, "join", ex, true);
            }
        } else if (protocol != null) {
            for (Iterator i = protocol.getChannels().iterator() ; i.hasNext() ; ) {
                JinxProtocolChnl info = (JinxProtocolChnl) i.next();

                try {
                    // Each protocol channel uses its own priority. A failure on one channel is
                    // logged and the remaining channels are still tried.
                    chnl = connection.acquireChannel(
                        info.getName(), info.getPriority(), chnListener, dataListener
                    );
                    channels.add(chnl);
                } catch (JinxChannelException ex) {
                    LogSupport.exception(this, "join", ex, true);
                }
            }
        }
    }

    /**
     * Release all channels acquired by this responder.
     *
     * @see ProtocolResponder#leave(String)
     */
    public void leave( String channel )
    {
        // Every acquired channel is released whatever the argument says. The list ends up empty,
        // so a second call does nothing.
        for (Iterator i = channels.iterator() ; i.hasNext() ; ) {
            Channel chnl = (Channel) i.next();
            connection.releaseChannel(chnl);
            i.remove();
        }
    }

    /**
     * Retrieve the specified channel from our list of channels.
     *
     * @param cName the channel to retrieve
     * @return the located channel or <code>null</code> if not found.
     */
    public Channel getChannel( String cName )
    {
        // A null name never matches; it returns null rather than searching.
        if (cName == null)
            return null;

        for (Iterator i = channels.iterator() ; i.hasNext() ; ) {
            Channel chnl = (Channel) i.next();
            if (cName.equals(chnl.getName()))
                return chnl;
        }

        return null;
    }

    /**
     * Retrieve the first channel from the list of channels.
     *
     * @return the first channel or null if that doesn't exist.
     */
    public Channel getChannel()
    {
        // The first channel is the earliest one acquired in join, in protocol order or the single
        // named channel.
        if (channels.isEmpty())
            return null;
        else
            return (Channel) channels.getFirst();
    }

    /**
     * Deliver data to the named channel as though it had been received on it.
     *
     * @param cName the name of the channel to send the data on.
     * @param data  the data to send.
     *
     * @throws IllegalArgumentException if the channel is not found.
     */
    public void sendDataOnChannel( String cName, ChannelDataEvent data )
    {
        Channel chnl = getChannel(cName);
        if (chnl == null)
            throw new IllegalArgumentException("Channel not found: " + cName);

        chnl.onChannelData(data);
    }

    /**
     * Registers the given listener to receive notable events that are either created by, or passed
     * through, this responder. Implementors of {@link ProtocolResponder} that wish to support these
     * listeners should delegate to this method.
     *
     * @param l The listener to register. <code>null</code> is ignored.
     */
    public void addNotableEventListener( NotableEventListener l )
    {
        if (l == null)
            return;

        // Copy-on-write: a new list is built and swapped in, so firing can iterate a snapshot
        // without taking the lock.
        synchronized (listenerLock) {
            ArrayList neoList;

            if (notableListeners != null) {
                // A listener that is already registered is not added a second time.
                if (notableListeners.contains(l))
                    return;

                neoList = new ArrayList(notableListeners.size() + 1);
                neoList.addAll(notableListeners);
            } else
                neoList = new ArrayList();

            neoList.add(l);
            notableListeners = neoList;
        }
    }

    /**
     * Unregisters the given listener so that it no longer receives notable events from this
     * responder. Implementors of {@link ProtocolResponder} that wish to support these listeners
     * should delegate to this method.
     *
     * @param l The listener to unregister. <code>null</code> is ignored. Note that if this
     *          parameter is not one of the listeners in this responders's listener queue, then
     *          there is no effect and this method returns silently.
     */
    public void removeNotableEventListener( NotableEventListener l )
    {
        if (l == null)
            return;

        synchronized (listenerLock) {
            if (notableListeners == null)
                return;
            if (!notableListeners.contains(l))
                return;

            // Copy-on-write as in add. An unregistered listener returns earlier and leaves the
            // list untouched.
            ArrayList neoList = new ArrayList(notableListeners);
            neoList.remove(l);
            notableListeners = neoList;
        }
    }

    /**
     * Sends a new NotableEvent containing the given category and data to all {@link
     * NotableEventListener NotableEventListeners} attached to this responder.
     *
     * @param category The NotableEvent category.
     * @param data     The NotableEvent data.
     */
    protected void fireNotableEventListeners( String category,
                                              Object data )
    {
        fireNotableEventListeners(this, category, data);
    }

    /**
     * Sends a new NotableEvent with the given source, category and data to all attached
     * listeners. Exceptions thrown by a listener are logged and do not stop delivery to the rest.
     */
    protected void fireNotableEventListeners( Object src,
                                              String category,
                                              Object data )
    {
        NotableEventEvent ev = null;
        // The field is read once. Listeners added or removed during delivery take effect on the
        // next fire, not this one.
        ArrayList listeners = notableListeners;

        if (listeners == null)
            return;

        for (Iterator iter = listeners.iterator() ; iter.hasNext() ; ) {
            Object cur = iter.next();

            if (!(cur instanceof NotableEventListener))
                continue;

            try {
                NotableEventListener nel = (NotableEventListener) cur;

                if (nel == null)
                    continue;

                // The event is built only when there is a listener to receive it, and all
                // listeners share that one instance.
                if (ev == null)
                    ev = new NotableEventEvent(src, category, data);

                nel.takeNote(ev);
            } catch (Throwable t) {
                LogSupport.exception(this, "fireNotableEventListeners", t, true);
            }
        }
    }
}

/* end of source file */
