package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The default implementation of the ProtocolResponder interface.  This
 * class must be extended to add handling for the messages of each protocol
 * channel it is responding to.
 *
 */
public class DefaultProtocolResponder
    implements ProtocolResponder
{
    private JinxProtocol    protocol = null;
    private String          cName = null;
    protected Connection    connection;
    protected LinkedList    channels = new LinkedList();
    private ChannelListener chnListener = null;
    private ChannelDataListener dataListener = null;
    /**
     * Copy-on-write list. Writers replace it with a new list under listenerLock and never change a
     * list once it is assigned, so firing can iterate it without the lock.
     */
    private ArrayList       notableListeners = null;
    private Object          listenerLock = new Object();

    /**
     * Create a protocol responder for the specified protocol.
     *
     * @param protocol the protocol to respond to.
     */
    public DefaultProtocolResponder(JinxProtocol protocol) {
        // Protocol mode: join acquires every channel the protocol defines.
        this.protocol = protocol;
    }

    /**
     * Create a protocol responder for a single specified channel.
     *
     * @param channelName the name of the channel to respond to.
     */
    public DefaultProtocolResponder(String channelName) {
        // Single-channel mode: in join, a non-null channel name wins over the protocol.
        this.cName = channelName;
    }

    protected ClientList getClientList() {
        if (connection == null) {
            return null;
        }
        return connection.getClientList();
    }

    /**
     * Must be set before join. The listeners are handed to acquireChannel there, and later changes
     * do not reach channels already acquired.
     */
    protected void setChannelListener(ChannelListener lst) {
        this.chnListener = lst;
    }

    protected void setChannelDataListener(ChannelDataListener lst) {
        this.dataListener = lst;
    }

    /**
     * Join the channel(s) specified by this responder.  This
     * function acquires the single named channel, or each channel
     * defined by the protocol, and then adds it to the set of channels
     * currently active.
     *
     * @param connection the connection to use when joining the channel.
     * @param group the client group to join into.
     */
    public void join(Connection connection, String group) {
        Channel chnl;

        // Kept for leave, which releases the channels through this same connection.
        this.connection = connection;

        if (cName != null) {
            try {
                // Single-channel joins always use priority 2, the same default as the short
                // JinxProtocolAdapter constructor.
                chnl = connection.acquireChannel(cName,
                                (byte) 2, chnListener,
                                dataListener);
                channels.add(chnl);
            }
            catch (JinxChannelException ex) {
                // A channel that cannot be acquired is logged and skipped. The channels list holds
                // only the ones actually acquired.
                Debug.exception(this, "join", ex, true);
            }

        } else if (protocol != null) {
            Iterator         i = protocol.getChannels().iterator();
            JinxProtocolChnl info;

            while (i.hasNext()) {
                info = (JinxProtocolChnl) i.next();
                try {
                    chnl = connection.acquireChannel(info.getName(),
                                                        info.getPriority(),
                                                        chnListener,
                                                        dataListener
                                                        );
                    channels.add(chnl);
                }
                catch (JinxChannelException ex) {
                    // A failure here does not stop the loop, so the remaining protocol channels
                    // are still joined.
                    Debug.exception(this, "join", ex, true);
                }
            }
        }
    }

    /**
     * Leave the channels that this responder is communicating on.  This
     * function releases each channel using the connection specified when
     * joining.
     */
    public void leave(String oldGroup) {
        // oldGroup is not used. channels only becomes non-empty in join, which also sets the
        // connection used here. The list is empty afterwards.
        Iterator i = channels.iterator();
        Channel chnl;

        while (i.hasNext()) {
            chnl = (Channel) i.next();
            connection.releaseChannel(chnl);
            i.remove();
        }
    }

    /**
     * Finds the channel with the specified name in the set of currently
     * active channels.
     *
     * @param cName the name of the channel to find.
     * @return the Channel instance or <code>null</code> if not found.
     */
    public Channel getChannel(String cName) {
        // A null name matches no channel.
        if (cName == null) {
            return null;
        }

        Iterator i = channels.iterator();
        Channel  chnl;

        while (i.hasNext()) {
            chnl = (Channel) i.next();
            if (cName.equals(chnl.getName())) {
                return chnl;
            }
        }
        return null;
    }

    /**
     * Returns the first channel currently active in this protocol responder.
     *
     * @return the Channel instance or <code>null</code> if no channels
     *     are active.
     */
    public Channel getChannel() {
        // The first channel acquired, in join order. In protocol mode that is the order of the
        // protocol's getChannels().
        return channels.isEmpty() ? null : (Channel) channels.getFirst();
    }

    /**
     * Utility function for sending data to the specified channel.  This
     * function checks to see that the specified channel is currently active
     * and if so calls its <code>Channel.onChannelData()</code>
     * with the data event.
     *
     * @param chnlName the name of the channel to send data to.
     * @param data the data to send to the specified channel.
     */
    public void sendDataOnChannel(String chnlName, ChannelDataEvent data) {
        Channel chnl = getChannel(chnlName);

        // A null name or an inactive channel is reported as an exception rather than ignored.
        if (chnl == null) {
            throw new IllegalArgumentException("Channel not found: "+chnlName);
        }
        chnl.onChannelData(data);
    }

    /**
     * Add a
     * <code>NotableEventListener</code>
     * to receive events fired by this instance.
     *
     * @param   l   the listener to add.
     */
    public void addNotableEventListener(NotableEventListener l) {
        if (l == null) {
            return;
        }

        synchronized (listenerLock) {
            ArrayList neoList;

            if (notableListeners != null) {
                // Duplicates are detected with equals(), so the same listener is never registered
                // twice.
                if (notableListeners.contains(l)) {
                    return; // already present, so bail
                }

                // create a *new* copy of the list, so that firing can
                //  iterate the old one without locking

                neoList = new ArrayList( notableListeners.size() + 1 );
                neoList.addAll(notableListeners);

            } else {
                neoList = new ArrayList();
            }

            neoList.add(l);
            notableListeners = neoList;
        }
    }

    /**
     * Remove the specified listener.  This method does nothing if the given
     * listener is not listed in this responder.
     *
     * @param   l   the listener to be removed.
     */
    public void removeNotableEventListener(NotableEventListener l) {
        if (l == null) {
            return; // ignore nulls
        }

        synchronized (listenerLock) {
            if (notableListeners != null) {
                if (!notableListeners.contains(l)) {
                    return; // not present, so bail
                }

                // create a *new* copy of the list, so that firing can
                //  iterate the old one without locking

                ArrayList neoList = new ArrayList(notableListeners);
                // Removes a single occurrence. Because add rejects duplicates, that is the only
                // one.
                neoList.remove(l);
                notableListeners = neoList;
            }
        }
    }

    /**
     * Helper function to use within the responder whenever a notable event
     * occurs.  This will create
     * <code>NotableEventEvents</code> and
     * deliver them to all registered listeners.
     *
     * @param   category    the category where this event occurred.
     * @param   data        any data associated with this event.
     */
    protected void fireNotableEventListeners(String category, Object data) {
       fireNotableEventListeners(this, category, data);
    }

    /**
     * Helper function used whenever a notable event occurs.  This will
     * create
     * <code>NotableEventEvents</code>
     * and deliver them to all registered listeners.
     *
     * @param   source      the source Object for the event.
     * @param   category    the category associated with this event.
     * @param   data        any data associated with this event.
     */
    protected void fireNotableEventListeners(Object source,
                                             String category,
                                             Object data)
    {
        NotableEventEvent    ev = null;
        // Reads the field once. Listeners added or removed while firing do not affect this round,
        // since the list being iterated is never modified.
        ArrayList            listeners = notableListeners;  // local copy
        Iterator             iter;
        NotableEventListener nel;
        Object               cur;

        if (listeners == null) {
            return; // no listeners registered
        }

        // use the local copy constantly

        iter = listeners.iterator();
        while (iter.hasNext()) {
            cur = iter.next();

            if (!(cur instanceof NotableEventListener)) {
                continue;
            }

            try {
                nel = (NotableEventListener)cur;
                if (nel == null) {
                    continue;
                }

                // Built only once a listener is found, and the one event is shared by all
                // listeners. An empty list allocates nothing.
                if (ev == null) {
                    ev = new NotableEventEvent(source, category, data);
                }
                nel.takeNote(ev);

            } catch (Throwable t) {
                // A listener that throws is logged, and the remaining listeners are still
                // notified.
                Debug.exception(this, "fireNotableEventListeners", t, true);
            }
        }
    }
}
