package com.dormelio.groupware.module;

import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.jinx.JinxProtocolChnl;
import com.dormelio.jinx.JinxProtocolProp;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

import java.beans.PropertyChangeListener;

/**
 * This base class allows code that makes use of the Jinx protocol to do so
 * generically. The services of this class include channel management and some
 * useful housekeeping tasks.
 */
public class JinxTerminal
{
	/**
	 * The connection to the internet for this terminal.
	 */
	protected Client client = null;

	/**
	 * The list of clients currently managed
	 * by the server, including ourselves.
	 */
	protected ClientList clients = new ClientList(null);

	/**
	 * A provider for a properly prepared {@link Client} instance.  {@link Client}
	 * instances are not available in the early initialization of the client so
	 * we get one provided as a dependency.
	 */
	private ClientProvider clientProvider = null;

	/**
	 * The Jinx protocol being implemented on this channel.
	 */
	private JinxProtocol protocol = null;

	/**
	 * The channels managed by this object.
	 */
	private Channel[] channels = null;

	/**
	 * Capture a client provider from the injector when available.
	 *
	 * @param clProvider the client provider
	 */
	@Inject
	public void initClientProvider(ClientProvider clProvider)
	{
		this.clientProvider = clProvider;
	}

	/**
	 * Set the protocol for this module.
	 *
	 * @param proto the {@link JinxProtocol} for this module
	 */
	public void initProtocol(JinxProtocol proto)
	{
		this.protocol = proto;
	}

	/**
	 * There are cases where we need a {@link Client} instance but they are not
	 * available early in the initialization phase but would be later.  In
	 * order to get one without keeping the injector around (<tt>#ick</tt>)
	 * we look for a {@link ClientProvider} to use to get our {@link Client}
	 * instance later on.  This method gets one and then unrolls any additional
	 * initialization necessary for the client.
	 */
	private void finishClientInitialization()
	{
		// The provider is kept until it yields a client. Until then, client stays null and clients
		// remains the empty placeholder list.
		if(clientProvider != null)
		{
			client = clientProvider.get();
			if(client != null)
			{
				clients = client.getClientList();
				// Dropping the provider fixes the client, so later calls return this same
				// instance.
				clientProvider = null;
			}
		}
	}

	/**
	 * Apply the current protocol. This generally is invoked after changing the
	 * protocol to associate channels with the new protocol.
	 */
	protected void applyProtocol()
	{
		// Does nothing until channels have been created.
		if (channels != null)
		{
			for (int i = 0; i < channels.length; i++)
				channels[i].setProtocol(protocol);
		}
	}

	/**
	 * <p>Does nothing; the client is obtained from the injected provider.</p>
	 *
	 */
	public void setClient(Client theClient)
	{
	}

	/**
	 * Indicates whether the client is playing back session data or working in a
	 * live session.
	 *
	 * @return <code>true</code> if the client is playing back session data,
	 * <code>false</code> if the client is working in a live session
	 */
	public boolean isPlayback()
	{
		finishClientInitialization();
		// Before a client is available, this reports a live session.
		if (client == null)
			return false;
		else
			return client.isPlayback();
	}

	/**
	 * Get the client instance.
	 *
	 * @return client instance
	 */
	public Client getClient()
	{
		finishClientInitialization();
		return client;
	}

	/**
	 * Get the client list.
	 *
	 * @return client list
	 */
	public ClientList getClientList()
	{
		finishClientInitialization();
		return clients;
	}

	/**
	 * Set the new protocol. This only takes effect when loading channels after
	 * this call.
	 *
	 * @param proto the new protocol to set
	 */
	public void setProtocol(JinxProtocol proto)
	{
		this.protocol = proto;
	}

	/**
	 * Set a new protocol. This fully sets up the protocol within the client and
	 * channels.
	 *
	 * @param proto the new protocol to implement
	 * @param channelListener the channel listener for the protocol
	 * @param channelDataListener the channel data listener
	 * @param clientPropertyListener the client property change listener
	 */
	public void setProtocolAndListeners(JinxProtocol proto,
		ChannelListener channelListener,
		ChannelDataListener channelDataListener,
		PropertyChangeListener clientPropertyListener)
	{
		protocol = proto;
		// Property listeners are attached before the channels are created.
		if(clientPropertyListener != null)
			addProtocolPropertyListeners(clientPropertyListener);
		createChannels(channelListener, channelDataListener);
	}

	/**
	 * Add a property change listener to receive notifications of changes to
	 * properties defined in the current protocol.
	 *
	 * @param proplister the property change listener to add
	 */
	public void addProtocolPropertyListeners(PropertyChangeListener proplister)
	{
		finishClientInitialization();
		if (proplister != null)
		{
			// Requires a protocol to be set. A null protocol throws here.
			for (JinxProtocolProp p : protocol.getProperties())
				clients.addPropertyChangeListener(p.getName(), p.getScope(), proplister);
		}
	}

	/**
	 * Remove a property change listener to receive notifications of changes to
	 * properties defined in the current protocol.
	 *
	 * @param proplister the property change listener to remove
	 */
	public void removeProtocolPropertyListeners(PropertyChangeListener proplister)
	{
		finishClientInitialization();
		if (proplister != null)
		{
			for (JinxProtocolProp p : protocol.getProperties())
				clients.removePropertyChangeListener(p.getName(), p.getScope(), proplister);
		}
	}

	/**
	 * Initializes the channels described by the {@link JinxProtocol} and makes
	 * them known to the {@link #client}.
	 *
	 * @param channelListener the {@link ChannelListener} to add to the new
	 * channels
	 * @param channelDataListener the {@link ChannelDataListener} to add to the
	 * new channels
	 */
	public void createChannels(ChannelListener channelListener,
		ChannelDataListener channelDataListener)
	{
		finishClientInitialization();
		// Channels are appended in protocol order. A channel that fails to open takes no slot, so
		// every later channel moves down one index.
		for (JinxProtocolChnl c : protocol.getChannels())
			addChannel(c.getName(), c.getPriority(), channelListener, channelDataListener);
	}

	/**
	 * Creates a channel described by the arguments and advertises the channel
	 * to the network. The protocol is applied if set. The channel is added to
	 * the {@link #channels} array.
	 *
	 * @param name the channel name or address
	 * @param priority the route priority of the channel
	 * @param channelListener the {@link ChannelListener} to add to the channel
	 * @param channelDataListener the {@link ChannelDataListener} to add to the
	 * channel
	 *
	 * @return the array index of the new channel, or -1 on failure
	 */
	private int addChannel(String name, byte priority,
		ChannelListener channelListener,
		ChannelDataListener channelDataListener)
	{
		// The array grows by one copy per channel. With 2 existing channels, tmp has length 3 and
		// the new channel goes in at index 2.
		int chnl = -1;

		try
		{
			Channel[] tmp = null;

			if (channels != null)
				chnl = channels.length;
			else
				chnl = 0;

			tmp = new Channel[chnl + 1];

			if (channels != null)
				System.arraycopy(channels, 0, tmp, 0, channels.length);

			// A missing client throws a NullPointerException here. It is caught below, so the
			// method returns -1 and channels keeps its old value.
			tmp[chnl] = client.acquireChannel(name, priority,
				channelListener, channelDataListener);

			if (protocol != null)
				tmp[chnl].setProtocol(protocol);

			// channels is replaced only after the new slot is filled, so a failure leaves the old
			// array intact.
			channels = tmp;
		}
		catch (Exception ex)
		{
			LogSupport.exception(this, "addChannel", ex, true);
			chnl = -1;
		}

		return chnl;
	}

	/**
	 * Retrieves the main channel.
	 *
	 * @return the main channel.
	 */
	public Channel getChannel()
	{
		// Throws if no channel has been created. An empty protocol leaves channels null.
		return channels[0];
	}

	/**
	 * Retrieves a channel.
	 *
	 * @param which the index of the channel to retrieve
	 *
	 * @return the specified channel
	 */
	public Channel getChannel(int which)
	{
		return channels[which];
	}

	/**
	 * Fires an event over the first channel. Exceptions are caught and logged.
	 *
	 * @param anEvent the event to fire over the channel.
	 */
	public void fireChannelData(ChannelDataEvent anEvent)
	{
		fireChannelData(0, anEvent, true);
	}

	/**
	 * Fires an event over the specified channel. Exceptions are caught and
	 * logged.
	 *
	 * @param which the index of the channel to use
	 * @param anEvent the event to fire over the channel
	 */
	public void fireChannelData(int which, ChannelDataEvent anEvent)
	{
		fireChannelData(which, anEvent, true);
	}


	/**
	 * Fires an event over the first channel
	 *
	 * @param e the event to fire over the channel.
	 * @param catchExceptions if true, exceptions are caught and logged.
	 */
	public void fireChannelData(ChannelDataEvent e, boolean catchExceptions)
	{
		fireChannelData(0, e, catchExceptions);
	}
	
	
	/**
	 * Fires an event over the specified channel
	 *
	 * @param which the index of the channel to use
	 * @param e the event to fire over the channel
	 * @param catchExceptions if true, exceptions are caught and logged
	 */
	public void fireChannelData(int which, ChannelDataEvent e, 
		boolean catchExceptions)
	{
		// Urgency defaults to 0.
		fireChannelData(which, e, catchExceptions, (byte)0);
	}


	/**
	 * Fires an event over the specified channel with a specific urgency 
	 * (priority).
	 *
	 * @param which the index of the channel to use
	 * @param e the event to fire over the channel
	 * @param catchExceptions if true, exceptions are caught and logged
	 * @param urgency the urgency of the event
	 */
	public void fireChannelData(
		int which, ChannelDataEvent e, boolean catchExceptions, byte urgency)
	{
		// Sending before createChannels is an error, even when catchExceptions is true.
		if (channels == null)
			throw new IllegalStateException("Channels not yet open");

		// A null slot means there is no channel to send on. The event is disposed instead of sent.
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
					// IllegalStateException is expected here. It is logged only when debugging is
					// on, and the event is disposed. Other exceptions are always logged, and the
					// event is not disposed.
					if (GroupwareDebug.EVENTS.show())
						LogSupport.exception(this, "fireChannelData", ex, false);
					e.dispose();
				}
				catch (Exception ex)
				{
					LogSupport.exception(this, "fireChanelData", ex, true);
				}
			}
			else
				channels[which].onChannelData(e, urgency);
		}
		else
		{
			if (GroupwareDebug.EVENTS.show())
				LogSupport.message(this, "fireChannelData", "No ChannelData listener.");
			e.dispose();
		}
	}
}
