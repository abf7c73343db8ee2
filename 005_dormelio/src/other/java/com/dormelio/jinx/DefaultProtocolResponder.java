package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * DefaultProtocolResponer implements the ProtocolResponder interface
 * for use with the JinxProtocolAdapter class.  Normally, when using the
 * adapter class, subtypes will not need to implement their own responders
 * provided that this default behavior is sufficient.
 * <p>
 * There is also a constructor that allows you to override the channel
 * configuration of the protocol to implement an alternate channel
 * acquisition/configuration mechanism.  In this case, the default protocol
 * channels of the adapter are ignored and only the channel provided in the
 * overriding constructor is referenced.
 *
 */
public class DefaultProtocolResponder
    implements ProtocolResponder
{
    /**
     * At most one of protocol and cName is set, one per constructor; join() uses cName first when
     * it is present.
     */
    private JinxProtocol protocol = null;
    private String cName = null;
    protected Connection connection;
    /**
     * Holds only the channels that were acquired successfully; leave() empties it so the same
     * responder can join again.
     */
    protected LinkedList channels = new LinkedList();
    private ChannelDataListener listener = null;



    /**
     * Public constructor that links responder to the associated protocol.
     *
     * @param proto the protocol to which the responder is associated.
     */

    public DefaultProtocolResponder(JinxProtocol proto) {
        protocol = proto;
    }



    /**
     * Piblic constructor that allows overriding of the protocol channel
     * configuration and replacing with the provided channel name.
     *
     * @param channelName the name of the channel to acquire.
     */

    public DefaultProtocolResponder(String channelName) {
        cName = channelName;
    }



    /**
     * Protected method that provides subtypes with the ability to register
     * a listener that is associated with all channels acquired by the
     * responder.
     *
     * @param lst the listener to associate with registered channels.
     */

    protected void setChannelDataListener(ChannelDataListener lst) {
        listener = lst;
    }



    /**
     * Default implementation of the ProtocolResponder interface's join
     * method that acquires channel resources from the provided connection.
     * An overriding channel is acquired with priority 2, protocol channels
     * with their defined priority, and any associated listener is
     * registered with the channel.
     *
     * @param connection the connection describing the JINX connection
     * link on which the protocol is active.
     */

    public void join(Connection connection) {
        this.connection = connection;
        // An override name replaces the protocol's channel list entirely, and its channel is
        // always requested at priority 2.
        if (cName != null) {
            try {
                // The listener is bound when the channel is acquired, so setChannelDataListener()
                // must be called before join() to have any effect.
                Channel chnl = connection.acquireChannel(cName, (byte) 2, null,
                                                         listener);
                channels.add(chnl);
            }
            catch (JinxChannelException ex) {
                // A failed acquisition is logged and skipped; the responder still joins, just
                // without this channel.
                Debug.exception(this, "join", ex, true);
            }
        }
        else
        if (protocol != null) {
            Iterator i = protocol.getChannels().iterator();
            while (i.hasNext()) {
                JinxProtocolChnl info = (JinxProtocolChnl)i.next();
                try {
                    Channel chnl = connection.acquireChannel(info.getName(),
                                                             info.getPriority(),
                                                             null, listener);
                    channels.add(chnl);
                }
                catch (JinxChannelException ex) {
                    // One failing channel does not stop the rest, so channels may end up shorter
                    // than the protocol's list.
                    Debug.exception(this, "join", ex, true);
                }
            }
        }
    }



    /**
     * Default implementation of the ProtocolResponder interface's leave
     * method that releases the channel resources previously acquired by
     * the join method.  This releases all channels acquired by the
     * join() method.
     *
     */

    public void leave() {
        // With nothing acquired the loop never runs, so connection is never used here.
        Iterator i = channels.iterator();
        while (i.hasNext()) {
            Channel chnl = (Channel)i.next();
            connection.releaseChannel(chnl);
            // Removing through the iterator leaves the list empty, so a second leave() releases
            // nothing twice.
            i.remove();
        }
    }
}
