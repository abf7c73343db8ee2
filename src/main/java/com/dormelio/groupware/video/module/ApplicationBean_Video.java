package com.dormelio.groupware.video.module;

import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.jinx.provider.ClientProvider;
import com.google.inject.Inject;

import java.awt.Component;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * A convenience class that implements {@link ClientListener}. This makes it easy to
 * establish and maintain a relationship with a {@link JinxTerminal} instance and receive
 * {@link Client} and related events, if they're needed, without burdening client objects
 * that don't need them.
 * 
 */
public abstract class ApplicationBean_Video extends JPanel implements ClientListener
{
	private static final long		serialVersionUID	= 1L;

	protected Client				client;
	protected ClientList			clients;
	protected ClientProvider		clientProvider;
	protected JinxTerminal			terminal;

	private DialogParentProvider	parentProv;

	@Inject
	public void initClientProvider(ClientProvider clientProvider)
    {
    	this.clientProvider = clientProvider;
    }

	@Inject
	public void initJinxTerminal(JinxTerminal terminal)
    {
    	this.terminal = terminal;
    }

	@Inject
	protected void initParentProvider(
		DialogParentProvider parentProvider)
	{
		parentProv = parentProvider;
	}

	/**
	 * parentProv is set only by initParentProvider, so calling this before injection throws a
	 * NullPointerException.
	 */
	protected final Component getAppFrame()
	{
		return parentProv.getDialogParent();
	}
	
	/**
	 * changeClient also hands the client to the terminal, so the terminal has the new client
	 * before it gets the protocol and listeners.
	 */
	protected void setClient(Client theClient, JinxProtocol proto, ChannelListener cLst, ChannelDataListener dLst, PropertyChangeListener pLst)
	{
		changeClient(theClient);
		terminal.setProtocolAndListeners(proto, cLst, dLst, pLst);
    }
	
	protected Client getClient()
	{
		return client;
	}

	/**
	 * When a new client is specified, this method automatically removes this object as a
	 * listener to prevent memory leaks. If the new client is not <code>null</code>, this
	 * object is also registered as a client listener. The terminal is also given the
	 * new client.
	 */
	private void changeClient(Client theClient)
	{
		// Setting the same client again does nothing, so the listener is never registered twice
		// and the terminal is not reset.
		if (client == theClient) return;
		// Deregister from the old list before the field is replaced, or the old list keeps a
		// reference to this bean.
		if (clients != null) clients.removeClientListener(this);
		client = theClient;
		clients = client == null ? null : client.getClientList();
		// The terminal also receives null when the client is cleared.
		terminal.setClient(theClient);
		// Registers only after the terminal has the new client, so client events see a consistent
		// terminal.
		if (clients != null) clients.addClientListener(this);
	}

	public void onAddClient(ClientEvent event)
	{
		// subclasses should perform specific behavior for this event
	}

	public void onRemoveClient(ClientEvent event)
	{
		// subclasses should perform specific behavior for this event
	}

	/**
	 * Queues an outbound event to be sent over channel 0.
	 * 
	 * @param anEvent
	 *            the event to be queued
	 */
	public void fireChannelData(final ChannelDataEvent anEvent)
	{
		// The short overloads default to catching exceptions and urgency 0.
		fireChannelData(0, anEvent, true, (byte) 0);
	}

	/**
	 * Queues an outbound event to be sent over the identified channel.
	 * 
	 * @param which
	 *            the number of the channel over which the event should be sent
	 * @param anEvent
	 *            the event to be queued
	 */
	public void fireChannelData(final int which, final ChannelDataEvent anEvent)
	{
		fireChannelData(which, anEvent, true, (byte) 0);
	}
	/**
	 * Queues an outbound event to be sent over channel 0.
	 * 
	 * @param e
	 *            the event to be queued
	 * @param catchExceptions
	 *            <code>true</code> if errors during channelData event processing should
	 *            be handled by the general framework
	 */
	public void fireChannelData(ChannelDataEvent e, boolean catchExceptions)
	{
		fireChannelData(0, e, catchExceptions, (byte) 0);

	}

	/**
	 * Queues an outbound event to be sent over the identified channel.
	 * 
	 * @param which
	 *            the number of the channel over which the event should be sent
	 * @param e
	 *            the event to be queued
	 * @param catchExceptions
	 *            <code>true</code> if errors during channelData event processing should
	 *            be handled by the general framework
	 */
	public void fireChannelData(int which, ChannelDataEvent e, boolean catchExceptions)
	{
		fireChannelData(which, e, catchExceptions, (byte) 0);
	}
	
	/**
	 * Queues an outbound event to be sent over the identified channel.
	 * 
	 * @param which
	 *            the number of the channel over which the event should be sent
	 * @param e
	 *            the event to be queued
	 * @param catchExceptions
	 *            <code>true</code> if errors during channelData event processing should
	 *            be handled by the general framework
	 * @param urgency
	 *            the level of urgency that Jinx should use when transmitting this packet.
	 *            Urgency values are described by {@link ChannelDataEvent}.
	 * @see ChannelDataEvent
	 */
	public void fireChannelData(final int which, final ChannelDataEvent e,
			boolean catchExceptions, byte urgency)
	{
		// Every overload ends here, so the terminal must be injected before any send.
		terminal.fireChannelData(which, e, catchExceptions, urgency);
	}
}
