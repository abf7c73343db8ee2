package com.dormelio.groupware;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.jinx.JinxProtocolChnl;
import com.dormelio.jinx.JinxProtocolProp;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;

import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.JPanel;

/**
 * The superclass for all framework-based application components.
 *
 */
public abstract class ApplicationBean 
	extends JPanel 
    implements ModuleConstants, ClientListener
{
	/**
	 * The client associated with the component; should be set
	 * in <CODE>setClient</CODE>.  
	 */
	protected Client client = null;

	/**
	 * This component's client list, which is identical to
	 * <CODE>client.getClientList()</CODE> but available anytime
	 * after the <CODE>ApplicationBean</CODE> has been constructed.
	 * When an <CODE>ApplicationBean</CODE> is associated with a 
	 * playback stream and not a live client connection, 
	 * this client list is a stub.
	 */
	protected ClientList clients = new ClientList(null);

	/**
	 * The channels on which raw data events are received from the 
	 * session manager.
	 */
	private Channel[] channels = null;

	/**
	 * The containing frame.
	 */
	private Frame frame = null;

    /**
     * The protocol associated with a bean if a derived class has not 
     * re-implemented one of the <CODE>setProtocol</CODE> methods that
     * manages this otherwise.  If such a class support more than on
     * protocol via the first method defined, then this must return one
     * of the protocols that it uses internally.
     */
    private JinxProtocol protocol = null;

    /**
	 * Set the client to use for communications.  This will be
	 * an as yet uninitialized client for the <A HREF="../framework/Applet.html">
	 * applet</A> or <A HREF="../framework/Concert.html">application</A> associated
     * with the component.  Subclasses extending the <CODE>ApplicationBean</CODE>
     * class should override this method to perform any initialization that can
     * happen before the client connection is established.
	 *
	 * @param theClient the client
	 */
	public void setClient(Client theClient)
	{
	}

    /**
     * Get things set up for this module.  The named channel will be
     * opened with the callback specified.
     *
     * @param theClient the client
     * @param chnl name of the channel
     * @param pri channel priority
     * @param cLst channel lifecycle listener callback
     * @param dLst channel listener callback
     */
    protected void setClient(Client theClient, String chnl, byte pri, 
            ChannelListener cLst, ChannelDataListener dLst)
    {
        // The client must be set first, since acquireChannel goes through it. Any earlier channels
        // are replaced. If acquisition fails, the slot stays null and events fired to it are
        // disposed.
        changeClient(theClient);
        try
        {
            channels = new Channel[1];
            channels[0] = client.acquireChannel(chnl, pri, cLst, dLst); 
        }
        catch (Exception ex)
        {
            Debug.exception(this, "ApplicationBean", ex, true);
        }
    }

    /**
     * Get things set up for this module.  The channels specified in the
     * protocol passed with the arguments will be opened with the callbacks
     * specified.  For all property changes, the callback must be present.
     *
     * @param theClient the client
     * @param proto the protocol for the module
     * @param cLst channel lifecycle listener callback
     * @param dLst channel listener callback
     * @param pLst shared client property change callback
     */
    protected void setClient(Client theClient, JinxProtocol proto, 
            ChannelListener cLst, ChannelDataListener dLst, 
            PropertyChangeListener pLst)
    {
        changeClient(theClient);
        // setProtocol appends the protocol's channels after any already held.
        setProtocol(proto, cLst, dLst, pLst);
    }

    /**
     * Update all of the needed links for a new client connection.  This might 
     * be useful for subclasses repeating many run-time client/server sessions in 
     * a single testing cycle.
     *
     * @param theClient the new client connection for the instance
     */
	protected void changeClient(Client theClient)
	{
		// The same client is a no-op, so this bean is never registered twice as a listener.
		if (client == theClient)
			return;

        // Unhooks from the current list, which before the first client is the stub list.
        if (clients != null)
            clients.removeClientListener(this);

		client = theClient;
		// theClient must not be null, since it is dereferenced here.
		clients = client.getClientList();

        // A null list is kept, and the bean then listens to no list.
        if (clients != null)
            clients.addClientListener(this);
	}

	/**
	 * Return this component's client.
	 *
	 * @return the client
	 */
	public Client getClient()
	{
		return client;
	}

	/**
	 * Return this component's client list.
	 *
	 * @return the client list
	 */
	public ClientList getClientList()
	{
		return clients;
	}

	/**
	 * Return if this component's client is associated with a playback
	 * stream from a recording.
	 *
	 * @return true if this component type is for playback only
	 */
	public boolean isPlayback()
	{
		if (client == null)
			return false;

		return client.isPlayback();
	}

    /**
     * Set the protocol that defines the channels associated with this
     * component.  When a component needs multiple channels, this method
     * causes all of them to be initialized.  Any later protocol definitions 
     * must be explicitly associated with a new channel that can accept 
     * that type of data.
     *
     * @param proto the protocol for this module
     */
    public void setProtocol(JinxProtocol proto)
    {
        protocol = proto;
        // Applies to channels already acquired. Channels added later through addChannel pick up
        // the stored protocol.
        if (channels != null)
        {
            for (int i = 0; i < channels.length; i++)
                if (channels[i] != null)
                    channels[i].setProtocol(proto);
        }
    }

    /**
     * Set the protocol for use with this module.  This method allows setting
     * a protocol with channel callbacks performed.
     *
     * @param proto the protocol for this module
     * @param cLst channel lifecycle listener callback
     * @param dLst channel listener callback
     * @param pLst shared client property change callback
     */
    public void setProtocol(JinxProtocol proto, ChannelListener cLst, 
                ChannelDataListener dLst, PropertyChangeListener pLst)
    {
        protocol = proto;
        protocol = proto;
        if (channels != null)
        {
            for (int i = 0; i < channels.length; i++)
                if (channels[i] != null)
                    channels[i].setProtocol(proto);
        }

        // pLst may be null, in which case no property listeners are added. proto must not be null,
        // since its properties and channels are read.
        if (pLst != null)
        {
            for (Iterator i = protocol.getProperties().iterator(); i.hasNext();)
            {
                JinxProtocolProp p = (JinxProtocolProp)i.next();
                clients.addPropertyChangeListener(p.getName(), p.getScope(), pLst);
            }
        }

        // Each channel named by the protocol is appended after existing ones, in the protocol's
        // order.
        for (Iterator i = protocol.getChannels().iterator(); i.hasNext();)
        {
            JinxProtocolChnl c = (JinxProtocolChnl)i.next();
            int cx = addChannel(c.getName(), c.getPriority(), cLst, dLst);
            if (cx >= 0)
                channels[cx].setProtocol(protocol);
        }
    }

    /**
     * Add a channel to the protocol in use by this module.  Store the channel
     * so that the correct one can be returned to the caller later.
     *
     * @param name the channel name
     * @param priority priority for the channel
     * @param cLst channel lifecycle listener callback
     * @param dLst channel listener callback
     *
     * @return the index onto which the new channel was assigned
     */
    public int addChannel(String name, byte priority,
                ChannelListener cLst, ChannelDataListener dLst)
    {
        // The array grows by one per call, and the new index is the old length: with 2 channels,
        // the new one is at 2. On failure the array is unchanged and -1 is returned.
        try
        {
            int chnl;
            Channel[] tmp;
            if (channels != null)
            {
                chnl = channels.length;
                tmp = new Channel[channels.length + 1];
                System.arraycopy(channels, 0, tmp, 0, channels.length);
            }
            else
            {
                chnl = 0;
                tmp = new Channel[1];
            }

            tmp[chnl] = client.acquireChannel(name, priority, cLst, dLst);
            if (protocol != null)
                tmp[chnl].setProtocol(protocol);
            channels = tmp;
            return chnl;
        }
        catch (Exception ex)
        {
            Debug.exception(this, "addChannel", ex, true);
        }

        return -1;
    }

	/**
	 * Specify the containing frame to be used when creating windows.
	 *
	 * @param top the AWT frame
	 */
	public void setAppFrame(Frame top)
	{
		frame = top;
	}

	/**
	 * Return the containing frame to be used when creating windows.
	 *
	 * @return the AWT frame
	 */
	public Frame getAppFrame()
	{
		return frame;
	}

	/**
	 * Return the first channel associated with the module.
	 *
	 * @return the first channel associated with the module
     */
    public Channel getChannel()
	{
		// Valid only after a channel has been acquired; before that channels is null.
		return channels[0];
	}

	/**
	 * Return the channel at the given index.
     *
     * @param which the channel index
	 *
	 * @return the requested channel
     */
    public Channel getChannel(int which)
	{
		return channels[which];
	}

	/**
	 * Tell all listeners the data for a channel has been received.  This 
     * variation allows using the first channel associated with the module.
     * The event should be disposed by the caller if it is not performed
     * synchronously.
     *
     * @param anEvent the event
	 */
	public void fireChannelData(ChannelDataEvent anEvent)
	{
		// Defaults: exceptions are caught and urgency is 0.
		fireChannelData(0, anEvent, true, (byte)0);
	}

	/**
	 * Tell all listeners the data for a channel has been received.
     * The event should be disposed by the caller if it is not performed
     * synchronously.
     *
     * @param which the channel index
     * @param anEvent the event
	 */
	public void fireChannelData(int which, ChannelDataEvent anEvent)
	{
		fireChannelData(which, anEvent, true, (byte)0);
    }

	/**
	 * Tell all listeners the data for a channel has been received.  This 
     * variation allows using the first channel associated with the module.
     *
     * @param e the event
     * @param catchExceptions if true, then catch <CODE>IllegalStateException</CODE>
     * to ignore events occurring after a channel was closed during shutdown
	 */
    public void fireChannelData(ChannelDataEvent e, boolean catchExceptions)
    {
		fireChannelData(0, e, catchExceptions, (byte)0);
    }

	/**
	 * Tell all listeners the data for a channel has been received.
     *
     * @param which the channel index
     * @param e the event
     * @param catchExceptions if true, then catch <CODE>IllegalStateException</CODE>
     * to ignore events occurring after a channel was closed during shutdown
	 */
    public void fireChannelData(int which, ChannelDataEvent e, 
                boolean catchExceptions)
    {
		fireChannelData(which, e, catchExceptions, (byte)0);
    }

	/**
	 * Tell all listeners the data for a channel has been received.
     *
     * @param which the channel index
     * @param e the event
     * @param catchExceptions if true, then catch <CODE>IllegalStateException</CODE>
     * to ignore events occurring after a channel was closed during shutdown
     * @param urgency sent as 1 byte for urgent data types
	 */
    public void fireChannelData(int which, ChannelDataEvent e, 
                boolean catchExceptions, byte urgency)
    {
		// which must be a valid index. A null slot, left by a failed acquisition, gets its event
		// disposed.
		if (channels[which] != null)
        {
            if (catchExceptions)
            {
                try
                {
                    channels[which].onChannelData(e, urgency);
                }
                catch (IllegalStateException ex)
                {
                    // this can happen from disappearing races in JINX
                    if (GroupwareDebug.EVENTS.show())
                        Debug.exception(this, "fireChannelData", ex, false);
                    // The channel will not take the event, so it is disposed here. Other
                    // exceptions are only logged, and the event is not disposed.
                    e.dispose();
                }
                catch (Exception ex)
                {
                    Debug.exception(this, "fireChanelData", ex, true);
                }
            }
            else
                channels[which].onChannelData(e, urgency);
        }
        else
        {
            if (GroupwareDebug.EVENTS.show())
			    Debug.message(this, "fireChannelData", "No ChannelData listener.");
            e.dispose();
        }
    }

	/**
	 * Tell all listeners that a client has been added.  Override to do
	 * anything.  Do not call super as the default does nothing.
	 *
	 * @param event description of the client that was added
	 */
	public void onAddClient(ClientEvent event)
	{
	}

	/**
	 * Tell all listeners that a client has been removed.  Override to do
	 * anything.  Do not call super as the default does nothing.
	 *
	 * @param event description of the client that was removed
	 */
	public void onRemoveClient(ClientEvent event)
	{
	}

	/**
	 * Add this component's saveable properties, if any, to a Preferences 
     * object.  The base implementation does nothing; derived classes must 
     * add any applicable properties here.
	 */
	public void savePreferences(String prefix, Preferences preferences)
	{
	}

	/**
	 * Get this component's saveable properties, if any, from a Preferences 
     * object.  The base implementation does nothing.
	 */
	public void loadPreferences(String prefix, Preferences preferences)
	{
	}
}
