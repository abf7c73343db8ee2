package com.dormelio.groupware.transfer;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.NotableEventListener;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;

import java.util.HashMap;

/**
 * TransferResponder provides a means of identifying the transfer service's
 * control channel to all of the participants in the group.
 */
public class
    TransferResponder
    implements ProtocolResponder
{
    /**
     * The client with which this responder is associated
     */
    private Connection client = null;

    /**
     * A hash map of context for each session
     */
    private HashMap contexts = new HashMap();

    /**
     * This class associates the control channel with the channel
     * library.
     */
    class
	Context
	implements ChannelListener
    {
	/**
	 * The client is kept so shutdown can release the channel on the same connection that acquired
	 * it.
	 */
	Connection client;
	Channel chnl;
	ResponderTransferLibrary lib;

	public
	Context(Connection client, String name)
	{
	    this.client = client;

	    lib = new ResponderTransferLibrary();
	    try {
		chnl = client.acquireChannel(name,
		                             (byte) 2, this,
					     lib);
	    } catch (JinxChannelException cx) {
		// If acquisition fails the context stays without a channel, and neither the protocol nor
		// the library channel is set.
		Debug.exception(this, "<init>", cx, true);
		return;
	    }

	    // The protocol and the library's channel are set only once the channel has been acquired.
	    chnl.setProtocol(new TransferProtocol());
	    lib.setChannel(chnl);
	}

	public void
	channelStateChanged(ChannelEvent e)
	{
	    // Only address 0 is ever added or removed as a proxy here; any other state is ignored.
	    switch (e.getState()) {
		case 1:		// Channel up
		    lib.addProxy((short) 0);
		    break;
		case 2:		// Channel down
		    lib.removeProxy((short) 0);
		    break;
	    }
	}

	public void
	shutdown()
	{
	    // The library is detached from the channel before the channel is released, and the
	    // reference is cleared afterwards.
	    lib.setChannel(null);
	    client.releaseChannel(chnl);
	    chnl = null;
	}
    }	// end of class Context

    /**
     * This notifies this responder of a change in session state
     *
     * @param client the client associated with the session
     * @param session the id of the session
     */

    public void
    join(Connection client, String session)
    {
	// A repeated join for the same session is ignored, so the first context and its channel are
	// kept.
	if (contexts.containsKey(session)) {
	    return;
	}
	contexts.put(session, new Context(client, session));
    }

    /**
     * This notifies this responder of a change in session state
     *
     * @param session the id of the session
     */

    public void
    leave(String session)
    {
	// The context leaves the map before it is shut down; leaving an unknown session does nothing.
	Context c = (Context) contexts.remove(session);
	if (c != null) {
	    c.shutdown();
	}
    }

    /**
     * This responder reports no notable events, so both listener methods do nothing.
     */
    public void addNotableEventListener(NotableEventListener l)
    {
    }

    public void removeNotableEventListener(NotableEventListener l)
    {
    }
}
