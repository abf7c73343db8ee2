package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.TooManyListenersException;

/**
 * A Channel represents a logical string of messages sent to and received from
 * other clients using the same Channel.
 *
 * @see Connection
 * @see ChannelDataEvent
 */
public class Channel
		implements MessageListener, ChannelDataListener
{

	/** Used to send a message, or delivery mark, as quickly as possible. */
	public static final byte BULK_DATA = -2;

	/** Used to send a message which has no special priority. */
	public static final byte NON_URGENT_DATA = -1;

	/** Used to send a message with high priority. */
	public static final byte NORMAL_DATA = 0;

	/** Used to send a message with very high priority. */
	public static final byte EXPEDITED_DATA = 1;

	/** Used to send a message with priority above normal. */
	public static final byte URGENT_DATA = 2;

	/** The ObjectPool for alloction of Deliverer objects. */
	private static ObjectPool runPool = null;


	String
		name = null;			// Symbolic name of channel

	byte
		priority = URGENT_DATA;	// Relative priority (higher # == higher)

	byte
		id = -1;				// Channel ID or -1 if not allocated

	short
		address = -32767;		// Local address on channel

	JinxProtocol
		protocol = null;		// Low-level channel protocol

	DebugFlag
		trace = null;			// Tracing flag for this channel

	MessageListener
		mListener = null;		// listener for low-level messages

	ChannelListener
		cListener = null;		// External listener for state changes

	ChannelDataListener
		dListener = null;		// External listener for channel events

	TransmitStatusListener
		tListener = null;		// Listener for channel transmit events

	ArrayList<ParticipantListener>
		pListener = new ArrayList<ParticipantListener>();
								// Listeners for channel join/leaves

	Object
		listenLock = new Object();
								// Locker to synchronize listener changes.

	Connection
		connection = null;		// The associated connection


	/**
	 * Constructor.  Perform the core of the construction of a channel. Most
	 * initialization happens when the channel is actually added to a
	 * connection.
	 *
	 * @param	name				The symbolic name of the channel.
	 * @param	priority			Send priority of channel.
	 * @param	cl					ChannelListener for state changes.
	 * @param	dl					ChannelDataListener for channel data.
	 * @param   con					Connection channel is connected to.
	 */
	Channel(
			String				name,
			byte				priority,
			ChannelListener		cl,
			ChannelDataListener	dl,
			Connection			con)
	{
		// Most setup happens later through up() once the connection assigns an id and local
		// address. Until then id stays -1 and address stays -32767.
		this.name = name;
		this.priority = priority;
		cListener = cl;
		dListener = dl;
		connection = con;

		protocol = null;	// Default no protocol
		// Each channel gets its own trace flag named after it; a channel named "x" is traced by
		// "jinx.protocol.x". It is checked alongside the global PROTOCOL flag.
		trace = DebugFlag.get("jinx.protocol." + name);
	} // Channel


	/**
	 * Get the symbolic name of the channel.
	 *
	 * @return	The name of the channel.
	 */
	public String getName()
	{
		return (name);
	} // getName

	/**
	 * Get the channel ID.
	 *
	 * @return	The assigned channel ID in the range 0 - N. A negative
	 *			number indicates that the channel is down;
	 */
	public byte getChannelID()
	{
		return (id);
	} // getChannelID


	/**
	 * Get the send priority of the channel.
	 *
	 * @return	The priority of this channel relative to other channels on
	 *			the same connection.  A higher numeric value is a higher
	 *			priority.
	 */
	public byte getPriority()
	{
		return (priority);
	} // getPriority


	/**
	 * Set the protocol for this channel.
	 *
	 * @param	proto			The JinxProtocol interface to be used with
	 * 							this channel.
	 */
	public void setProtocol(JinxProtocol proto)
	{
		protocol = proto;
	} // setProtocol


	/**
	 * Get the protocol for this channel.
	 *
	 * @return		The JinxProtocol interface that is used with this
	 *				channel, or null if no protocol is assigned.
	 */
	public JinxProtocol getProtocol()
	{
		return (protocol);
	} // getProtocol


	/**
	 * Get the connection associated with this channel. This provides a
	 * convenient way to get the connection and get access to other channels
	 * associated with a connection.
	 *
	 * @return			The Connection for this channel, or null if the
	 *					channel is not associated with a connection.
	 */
	public Connection getConnection()
	{
		return (connection);
	} // getConnection


	/**
	 * Control whether events received on the channel are delivered via
	 * SwingRunnerSupport.invokeLater() or are delivered on the same thread
	 * that notifies the event as soon as the event is received.  Note that
	 * this also affects ChannelEvents delivered to the client for the
	 * channel.
	 *
	 * <P>Changes to this setting should be made immediately after the
	 * Connection is created and before any channels are added.
	 *
	 * @param	useSwing	If true, dispatch events via
	 *						SwingRunnerSupport.invokeLater(). If false, events
	 *						will be dispatched as soon as they are received.
	 */
	public void setSwingDelivery(boolean useSwing)
	{
		// runPool is static, so this switches delivery mode for every Channel, not just this one.
		// Calling it with the current mode changes nothing.
		if (useSwing == getSwingDelivery())
		{
			return;
		}

		if (useSwing)
		{
			runPool = ObjectPool.getInstance(Deliverer.class);
		}
		else
		{
			runPool = null;
		}
	} // setSwingDelivery


	/**
	 * Determine if SwingRunnerSupport.invokeLater() will be used to deliver
	 * events during event callouts.
	 *
	 * @return	True if event callouts are made in the Swing event loop.
	 */
	public boolean getSwingDelivery()
	{
		return (runPool != null);
	} // getSwingDelivery


	/**
	 * Add a Message Listener to be notified of messages sent by the channel
	 * and otherwise meet the function of a Message Listener.  Only one
	 * listener can be added to a given channel. It is expected that the
	 * listener will be used to process messages and prioritize in the client
	 * application domain.
	 *
	 * @param	lst						Message listener to add to the
	 *									channel.
	 *
	 * @exception	TooManyListenersException	Thrown if a listener
	 * 											is already set.
	 */
	public void addMessageListener(MessageListener lst)
			throws TooManyListenersException
	{
		// A second listener is refused rather than replacing the first; call removeMessageListener
		// before adding another.
		if (mListener != null)
		{
			throw (new TooManyListenersException(
				"Only one MessageListener allowed on a Channel"));
		}
		
		Debug.lockEnter(this, "addMessageListener", "listenLock", listenLock);
		synchronized (listenLock)
		{
			mListener = lst;
		}
		Debug.lockLeave(this, "addMessageListener", "listenLock", listenLock);
	} // addMessageListener


	/**
	 * Remove a Message Listener. The listener will no longer be notified of
	 * messages.
	 *
	 * @param	lst				The listener to remove from the Channel.
	 */
	public void removeMessageListener(MessageListener lst)
	{
		Debug.lockEnter(this, "removeMessageListener", "listenLock", listenLock);
		synchronized (listenLock)
		{
			// Removal is by identity; passing any other listener leaves the current one in place.
			if (mListener == lst)
			{
				mListener = null;
			}
		}
		Debug.lockLeave(this, "removeMessageListener", "listenLock", listenLock);
	} // removeMessageListener


	/**
	 * Add a Transmit Status Listener to be notified when Jinx has
	 * transmitted a message on the Channel to the final destination. Only
	 * one listener can be added to a given channel.
	 *
	 * @param	lst						Transmit Status listener to add to
	 * 									the channel.
	 * @exception	TooManyListenersException	Thrown if a listener
	 * 											is already set.
	 */
	public void addTransmitStatusListener(TransmitStatusListener lst)
			throws TooManyListenersException
	{
		// Same single-listener rule as addMessageListener.
		if (tListener != null)
		{
			throw (new TooManyListenersException(
				"Only one TransmitStatusListener allowed on a Channel"));
		}
		
		Debug.lockEnter(this, "addTransmitStatusListener", "listenLock", listenLock);
		synchronized (listenLock)
		{
			tListener = lst;
		}
		Debug.lockLeave(this, "addTransmitStatusListener", "listenLock", listenLock);
	} // addTransmitStatusListener


	/**
	 * Remove a Transmit Status Listener. The listener will no longer be
	 * notified of transmit events.
	 *
	 * @param	lst				The listener to remove from the Channel.
	 */
	public void removeTransmitStatusListener(TransmitStatusListener lst)
	{
		Debug.lockEnter(this, "removeTransmitStatusListener", "listenLock", listenLock);
		synchronized (listenLock)
		{
			if (tListener == lst)
			{
				tListener = null;
			}
		}
		Debug.lockLeave(this, "removeTransmitStatusListener", "listenLock", listenLock);
	} // removeTransmitStatusListener


	/**
	 * Send the message on the channel. The message is sent with Normal
	 * priority.
	 *
	 * @param	event			The ChannelDataEvent to send to all other
	 * 							clients participating on this channel.
	 */
	public void onChannelData(ChannelDataEvent event)
	{
		onChannelData(event, NORMAL_DATA);
	} // onChannelData


	/**
	 * Send the message on the channel at a priority specified by the caller.
	 * The implicitly specified priority is deducted from the normal priority
	 * of the channel.
	 *
	 * @param	event			The ChannelDataEvent to send to all other
	 * 							clients participating on this channel.
	 * @param	urgency			The priority at which this message should be sent
	 * 							and is used to scale the channel priority.  Use
	 * 							NORMAL_DATA to honor the normal channel
	 * 							priority.
	 */
	public void onChannelData(ChannelDataEvent event, byte urgency)
	{
		// Priority is the channel priority minus the urgency. With channel priority URGENT_DATA
		// (2): NORMAL_DATA gives 2, EXPEDITED_DATA gives 1, BULK_DATA (-2) gives 4.
		byte pri = (byte)(priority - urgency);	// Effective priority

		// Same test as isUp(): both an assigned id and a message listener are required before
		// anything is sent.
		if (id < 0 || mListener == null)	// If not up...
			throw (new IllegalStateException(	// Really it's a usage error.
				"Invalid state - Channel " + name + " is down."));

		// The result is clamped to 0..4; a channel priority of 2 with URGENT_DATA gives 0, and -1
		// would also become 0.
		if (pri < 0)					// Force range
			pri = 0;
		else if (pri > 4)
			pri = 4;

		if (trace.show() || DebugFlags.PROTOCOL.show())
		{
			LogSupport.message(this, "onChannelData",
				"xmit(" + pri + ") - " + showChannelData(event));
		}

		short from = event.getSourceAddress();
		// -32767 is the unassigned source address; the local address received in up() is
		// substituted.
		if (from == -32767)			// Unassigned?
			from = address;			// Use our address

		// removeBuffer() hands the payload to the MessageEvent. The dispose() below then releases
		// only the ChannelDataEvent, because dispose() skips a null buffer. Disposing before this
		// call would lose the payload.
		MessageEvent e = MessageEvent.getInstance(this, from,
			event.getDestinationAddress(), event.getGroupID(connection.getGroupID()),
			pri, id, event.getCommand(), event.removeBuffer());

		// If no listener is found here, the MessageEvent is disposed inside fireOnMessage.
		fireOnMessage(e);				// Queue up event to listener
			
		event.dispose();
	} // onChannelData


	/**
	 * Request to be notified when a message is actually sent on the channel at
	 * the normal channel priority.  Only the specific client at the specified
	 * address will be notified when the message is actually sent.
	 *
	 * @param	addr	Address of client which should be notified when the
	 * 					message is sent by the server.
	 */
	public void requestCompletionNotify(short addr)
	{
		requestCompletionNotify(addr, NORMAL_DATA, null);
	} // requestCompletionNotify


	/**
	 * Request to be notified when a message is actually sent on the channel at
	 * the normal channel priority.  Only the specific client at the specified
	 * address will be notified when the message is actually sent.  A client
	 * context object may be specified which is likely to be needed by the
	 * client to identify the transmit event.
	 *
	 * @param	addr		Address of client which should be notified when
	 * 						the message is sent by the server.
	 * @param	context		Context object that should be delivered with the
	 *						transmit event.
	 */
	public void requestCompletionNotify(
			short	addr,
			Object	context)
	{
		requestCompletionNotify(addr, NORMAL_DATA, context);
	} // requestCompletionNotify


	/**
	 * Request to be notified when a message is actually sent on the channel.
	 * Only the specific client at the specified address
	 * will be notified when the message is actually sent.  A priority value
	 * can be specified to effectivly set the transmit priority of the message.
	 * If BULK_DATA is specified, then the message will be transmitted as
	 * quickly as possible when the message is sent, though in the general case
	 * there could still be queued messages ahead of the notification.
	 *
	 * @param	addr		Address of client which should be notified when
	 * 						the message is sent by the server.
	 * @param	urgency		The urgency that this request will be sent with.
	 *						Values of BULK_DATA, NON_URGENT_DATA,
	 *						NORMAL_DATA, URGENT_DATA, and EXPEDITED_DATA
	 *						describe the priority.  A value of zero means that
	 *						the packet should be sent at the packet send
	 *						priority of the default send queue for the
	 *						channel.
	 */
	public void requestCompletionNotify(
			short	addr,
			byte	urgency)
	{
		requestCompletionNotify(addr, urgency, null);
	} // requestCompletionNotify
	
	
	/**
	 * Request to be notified when a message is actually sent on the channel.
	 * Only the specific client at the specified address
	 * will be notified when the message is actually sent.  A priority value
	 * can be specified to effectivly set the transmit priority of the message.
	 * If BULK_DATA is specified, then the message will be transmitted as
	 * quickly as possible when the message is sent, though in the general case
	 * there could still be queued messages ahead of the notification.  A
	 * client context object may be specified which is likely to be needed by
	 * the client to identify the transmit event.
	 *
	 * @param	addr		Address of client which should be notified when
	 * 						the message is sent by the server.  Negative
	 *						addresses are rejected.
	 * @param	urgency		The urgency that this request will be sent with.
	 *						Values of BULK_DATA, NON_URGENT_DATA,
	 *						NORMAL_DATA, URGENT_DATA, and EXPEDITED_DATA
	 *						describe the priority.  A value of zero means that
	 *						the packet should be sent at the packet send
	 *						priority of the default send queue for the
	 *						channel.
	 * @param	context		Context object that should be delivered with the
	 *						transmit event.
	 */
	public void requestCompletionNotify(
			short	addr,
			byte	urgency,
			Object	context)
	{
		byte pri = (byte)(priority - urgency);	// Effective priority
		if (id < 0 || mListener == null)	// If not up...
			throw (new IllegalStateException(	// Really it's a usage error.
				"Invalid state - Channel " + name + " is down."));

		// Only non-negative addresses can be notified, so -1 (All) and -2 (Others) are refused
		// here.
		if (addr < 0)					// If invalid address
			throw (new IllegalArgumentException("Invalid address " +
				addr + " for completion notification."));

		if (pri < 0)					// Force range
			pri = 0;
		else if (pri > 4)
			pri = 4;

		// The request goes out through the message listener as a TransmitStatusEvent. The eventual
		// reply arrives through onTransmitStatus below and is passed to tListener.
		TransmitStatusEvent e = new TransmitStatusEvent(this,
			pri, address, addr, id, context);
			
		try
		{
			// Failures are logged, not rethrown, so the caller never sees a listener exception.
			mListener.onTransmitStatus(e);
		}
		catch (Exception ex)
		{
			LogSupport.exception(this, "requestCompletionNotify", ex, true);
		}
	} // requestCompletionNotify


	/**
	 * Process a message given to the channel. This represents a message
	 * received from the server which is to be processed by the channel.  The
	 * message is turned into a ChannelDataEvent and is dispatched to the
	 * listener for the channel.
	 *
	 * @param	msg			The message which is to be processed by the
	 * 						channel.
	 */
	public void onMessage(
			MessageEvent msg)
	{
		// The content is cloned so this event owns its own buffer. The MessageEvent and its buffer
		// stay with the caller.
		ChannelDataEvent e = ChannelDataEvent.getInstance(this,
			msg.getDestinationAddress(), msg.getSourceAddress(),
			msg.getGroupID(), name, msg.getPriority(),
			msg.getCommand(), (ProtocolBuffer)msg.getContent().clone());
		
		fireChannelDataEvent(msg.getPriority(), e);

		// Safe even with Swing delivery, because Deliverer.init works on a clone. This releases
		// the cloned buffer too.
		e.dispose();
	} // onMessage


	/**
	 * Process the indication that a prior message had been sent to
	 * connected clients. The event is forwarded to the client listener if
	 * one is assigned.
	 *
	 * @param	event				The event with the status of the
	 *								message.
	 */
	public void onTransmitStatus(
		TransmitStatusEvent	event)
	{
		// The field is read once, so a removal between the null test and the call cannot cause a
		// NullPointerException.
		TransmitStatusListener lst = tListener;		// Get reference in case changed
		if (lst == null)
		{
			return;					// This may be an issue
		}

		try
		{
			lst.transmitStatusChange(event);
		}
		catch (Throwable t)
		{
			LogSupport.exception(this, "onTransmitStatus", t, true);
		}
	} // onTransmitStatus


	/**
	 * Determine if the channel is up. This means that opening communications
	 * handshake for the channel has occured and the channel is available for
	 * use.
	 *
	 * @return		True if the channel is up and may be used.
	 */
	public boolean isUp()
	{
		return (id >= 0 && mListener != null);
	} // isUp


	/**
	 * Get the controller interface to be used by the connection to send
	 * state change and channel data for the channel.
	 *
	 * @return		The ChannelController interface for this connection
	 */
	protected ChannelController getController()
	{
		// Each call returns a new controller; all of them drive the same private methods of this
		// channel.
		return (new ChannelController() {

			/**
			 * Process the channel up event.
			 *
			 * @param	addr		The local Address on the channel.
			 * @param	id			The channel id.
			 */
			public void chnlUp(
					short	addr,
					byte	id)
			{
				up(addr, id);
			} // chnlUp


			/**
			 * Process the channel down event.
			 */
			public void chnlDown()
			{
				down();
			} // chnlDown


			/**
			 * Process the abort of a channel.
			 */
			public void chnlAbort()
			{
				abort();
			} // chnlAbort
			
			
			/**
			 * Process the join of a participant to a channel.
			 */
			public void chnlJoin(short addr)
			{
				join(addr);
			} // chnlJoin
			
			
			/**
			 * Process the leave of a participant on a channel.
			 */
			public void chnlLeave(short addr)
			{
				leave(addr);
			} // chnlLeave
		}
		);
	} // getController


	/**
	 * Process the channel up event. This is an internal version of the
	 * channelStateChanged event.  It allows us to notify the client
	 * without exposing this interface to the application level.
	 *
	 * @param	addr		The local Address on the channel.
	 * @param	id			The channel id.
	 */
	private void up(
			short	addr,
			byte	id)
	{
		// The id and address are stored before UP is fired, so a listener that queries the channel
		// sees the new values.
		this.id = id;
		address = addr;
		fireChannelEvent(ChannelEvent.UP);

		// Participant listeners added before the channel came up get their watch set again here
		// with the real id.
		if (!pListener.isEmpty())
		{
			connection.setWatch(id, true);
		}
	} // up


	/**
	 * Process the channel down event. This is an internal version of the
	 * channelStateChanged event.  It allows us to notify the client
	 * without exposing this interface to the application level.
	 */
	private void down()
	{
		// A negative id is treated as already down, so no DOWN event is fired for it.
		if (id < 0)
		{
			return;			// Nothing to take down
		}

		// The watch is cleared while id still holds the assigned value; after the next line it
		// would be -1.
		if (!pListener.isEmpty())
		{
			connection.setWatch(id, false);
		}

		id = -1;
		fireChannelEvent(ChannelEvent.DOWN);
	} // down


	/**
	 * Process the abort channel event.  Handling is similar to down()
	 * but state change is set to ChannelEvent.UNAVAILABLE.
	 */
	private void abort()
	{
		// Unlike down(), the id and the participant watch are left untouched.
		fireChannelEvent(ChannelEvent.UNAVAILABLE);
	} // abort


	/**
	 * Process the join channel event.  Notify any participant listeners
	 * that a participant has joined a channel.
	 *
	 * @param	addr		The address of the participant that joined the
	 * 						channel.
	 */
	private void join(short addr)
	{
		// One event object is shared by all participant listeners.
		ParticipantEvent pe = new ParticipantEvent(this, this, addr);
		// No lock is needed to iterate, because add and remove swap in a new list instead of
		// changing this one. An exception in one listener is logged and the rest are still called.
		for (ParticipantListener pl : pListener)
		{
			try
			{
				pl.joinChannel(pe);
			}
			catch (Exception ex)
			{
				LogSupport.exception(this, "join", ex, true);
			}
		}
	} // join


	/**
	 * Process the leave channel event.  Notify any participant listeners
	 * that a participant has left channel.
	 *
	 * @param	addr		The address of the participant that left the
	 * 						channel.
	 */
	private void leave(short addr)
	{
		ParticipantEvent pe = new ParticipantEvent(this, this, addr);
		for (ParticipantListener pl : pListener)
		{
			try
			{
				pl.leaveChannel(pe);
			}
			catch (Exception ex)
			{
				LogSupport.exception(this, "leave", ex, true);
			}
		}
	} // leave


	/**
	 * Add a participant listener to the channel.  This listener will be
	 * notified of significant events like a participant joining or
	 * leaving the channel.
	 *
	 * @param	pl		The ParticipantListener to notify of channel join/leaves.
	 */
	public void addParticipantListener(ParticipantListener pl)
	{
		boolean setWatch = false;
		Debug.lockEnter(this, "addParticipantListener", "listenLock", listenLock);
		synchronized (listenLock)
		{
			// The watch is turned on only when the list goes from empty to one listener. A
			// repeated add of the same listener changes nothing.
			setWatch = pListener.isEmpty();
			if (!pListener.contains(pl))
			{
				// Copy-on-write: a join() or leave() already looping over the old list is not
				// disturbed.
				ArrayList<ParticipantListener> copy =
					new ArrayList<ParticipantListener>(pListener);
				copy.add(pl);
				pListener = copy;
			}
		}
		Debug.lockLeave(this, "addParticipantListener", "listenLock", listenLock);
		
		if (setWatch)
		{
			// This runs outside the lock. If the channel is not up yet, id is -1 here and up()
			// sets the watch again.
			connection.setWatch(id, true);
		}
	} // addParticipantListener


	/**
	 * Remove a participant listener from the channel.
	 *
	 * @param	pl		The ParticipantListener to remove from the channel.
	 */
	public void removeParticipantListener(ParticipantListener pl)
	{
		boolean clrWatch = false;
		Debug.lockEnter(this, "removeParticipantListener", "listenLock", listenLock);
		synchronized (listenLock)
		{
			if (pListener.contains(pl))
			{
				ArrayList<ParticipantListener> copy =
					new ArrayList<ParticipantListener>(pListener);
				copy.remove(pl);
				// The watch is turned off only when the last listener is removed. Removing an
				// unknown listener does nothing.
				clrWatch = copy.isEmpty();
				pListener = copy;
			}
		}
		Debug.lockLeave(this, "removeParticipantListener", "listenLock", listenLock);
		
		if (clrWatch)
		{
			connection.setWatch(id, false);
		}
	} // removeParticipantListener


	/**
	 * Given a client listener, fire the specified event.  If Swing delivery
	 * is enable, the event will be delivered using
	 * SwingRunnerSupport.invokeLater, otherwise it is delivered immediately.
	 * 
	 * @param	action			The type of event action that occurred
	 *							(e.g. ChannelEvent.UP)
	 */
	private void fireChannelEvent(int action)
	{
		if (cListener == null)			// No client listener?
			return;

		ChannelEvent
			e = new ChannelEvent(this, name, action);

		if (DebugFlags.CHANNELS.show())		// If trace enabled
			LogSupport.message(this, "fireChannelEvent", e.toString());

		// A non-null runPool is the Swing delivery flag. Channel events are not pooled; a new
		// runnable is built each time.
		if (runPool != null)			// Event delivery via GUI loop?
		{
			SwingRunnerSupport.invokeLater(
				new SwingChannelEvent(cListener, e));
		}
		else
		{
			try
			{
				cListener.channelStateChanged(e);
			}
			catch (Exception ex)
			{
				LogSupport.exception(this, "fireChannelEvent", ex, true);
			}
		}
	} // fireChannelEvent


	/**
	 * This runnable object contains all the data needed to deliver a
	 * event callout in the Swing event loop.
	 */
	class SwingChannelEvent
			implements Runnable
	{
		/** Listener to be notified */
		private ChannelListener listener;

		/** Event to be delivered */
		private ChannelEvent event;

		
		/**
		 * Constructor. Builds the packet of information needed to
		 * deliver the event.
		 *
		 * @param listener			Who to tell about the event.
		 * @param event				What to tell them about.
		 */
		public SwingChannelEvent(
				ChannelListener	listener,
				ChannelEvent	event)
		{
			// The listener is captured when the event is fired, so a later change to cListener
			// does not redirect it.
			this.listener = listener;
			this.event = event;
		} // SwingChannelEvent

		
		/**
		 * Notify the listener of the channel event.
		 */
		public void run()
		{
			try
			{
				listener.channelStateChanged(event);
			}
			catch (Exception ex)
			{
				LogSupport.exception(this, "run", ex, true);
			}
		} // run
		
	} // SwingChannelEvent


	/**
	 * Given a ChannelDataEvent, notify the listener of the event. If
	 * Swing event notification is enabled, the event is delivered
	 * via this mechanism, otherwise delivery is immediate.
	 *
	 * @param   pri			The priority of the message.
	 * @param	event		The ChannelDataEvent to fire notification for.
	 */
	private void fireChannelDataEvent(byte pri, ChannelDataEvent event)
	{
		if (dListener == null)			// No listener?  Give up
			return;

		if (trace.show() || DebugFlags.PROTOCOL.show())
			LogSupport.message(this, "fireChannelDataEvent",
				"recv(" + pri + ") - " + showChannelData(event));

		// A pooled Deliverer is used because the caller disposes the event as soon as this method
		// returns.
		if (runPool != null)			// Should dispatch via GUI loop?
		{
			Deliverer
				runnable = (Deliverer)runPool.alloc();
		
			runnable.init(dListener, event, this);

			SwingRunnerSupport.invokeLater(runnable);
		}
		else
		{
			try
			{
				dListener.onChannelData(event);
			}
			catch (Throwable t)
			{
				LogSupport.exception(this, "fireChannelDataEvent", t, true,
					"processing " + showChannelData(event));
			}
		}
	} // fireChannelDataEvent


	/**
	 * Given a MessageEvent, notify the listener of the event.
	 *
	 * @param	event			The MessageEvent to fire notification for.
	 */
	private void fireOnMessage(MessageEvent event)
	{
		// With no listener the event is disposed here. After a delivery it is not disposed here,
		// so it stays with the listener.
		if (mListener == null)			// No listener?  Give up
		{
			event.dispose();
			return;
		}
		
		try
		{
			mListener.onMessage(event);
		}
		catch (Exception ex)
		{
			LogSupport.exception(this, "fireOnMessage", ex, true);
		}
	} // fireOnMessage


	/**
	 * Given a ChannelDataEvent, produce a concise printable
	 * representation of the event.
	 *
	 * @param	e			The ChannelDataEvent to show.
	 *
	 * @return	A string that contains useful information
	 * 			about the event.
	 */
	private String showChannelData(
			ChannelDataEvent	e)
	{
		StringBuffer
			sb = new StringBuffer();

		// The payload stream is opened even when no protocol is set, and is closed below in either
		// case.
		DataInputStream
			input = e.read();

		short
			from = e.getSourceAddress(),
			to = e.getDestinationAddress();
		
		// Example: source 3 with destination -2 on channel "x" prints "from 3 to Others on x". An
		// unassigned source prints only " to ...".
		switch (from)
		{
			case -32767:				// Special value is unassigned?
				break;					// Nothing to print

			case 0:						// Server (is this used?)
				sb.append("from Server");
				break;

			default:					// General address
				sb.append("from ");
				sb.append(from);
				break;
		}

		sb.append(" to ");

		// Destination codes: -1 means All, -2 means Others, 0 means the server; any other value is
		// printed as a number.
		switch (to)
		{
			case -1:
				sb.append("All");
				break;

			case 0:						// Server
				sb.append("Server");
				break;

			case -2:
				sb.append("Others");
				break;

			default:
				sb.append(to);
				break;
		}

		sb.append(" on ");
		sb.append(name);

		if (protocol != null)
		{
			sb.append(": ");
			sb.append(protocol.messageToString(e.getCommand(), input));
		}

		try
		{
			// Errors on close are ignored, so building a log line can never fail on them.
			input.close();
		}
		catch (Exception ex)
		{
		}

		return (sb.toString());
	} // showChannelData


	/**
	 * This structure handles the dispatch of the ChannelDataEvent in
	 * a Swing event loop if that is desired.
	 */
	static class Deliverer
			extends PooledObject
			implements Runnable
	{
		/** Listener to be notified */
		private
			ChannelDataListener listener;

		/** What to tell them */
		private
			ChannelDataEvent event;

		/** Which channel this came on */
		private
			Channel channel;

		
		/**
		 * Fill in the information needed to deliver the event.  The
		 * event is cloned.
		 *
		 * @param listener			Who to tell about the event.
		 * @param event				What to tell them about.
		 * @param channel			What channel the data came in on.
		 */
		public void init(
				ChannelDataListener	listener,
				ChannelDataEvent	event,
				Channel				channel)
		{
			this.listener = listener;
			// A clone is needed because the original is disposed by Channel.onMessage before this
			// runnable runs.
			this.event =
				(ChannelDataEvent)event.clone();
			this.channel = channel;
		} // init


		/**
		 * Perform special (and redundant) cleanup of this object
		 * during reclaimation.
		 */
		@Override
		public void poCleanup()
		{
			// This drops references so a pooled Deliverer does not keep a listener, event or
			// channel reachable.
			listener = null;
			event = null;
			channel = null;
		} // poCleanup
		
		
		/**
		 * Notify the listener of the channel data and dispose of the
		 * event and this object.
		 */
		public void run()
		{
			try
			{
				listener.onChannelData(event);
			}
			catch (Throwable t)
			{
				LogSupport.exception(this, "run", t, true,
					"processing " + channel.showChannelData(event));
			}
			
			// The event is disposed before this object. poCleanup nulls the fields, so the event
			// must be released while it is still referenced.
			event.dispose();
			this.dispose();
		} // run
	} // Deliverer

} // Channel
