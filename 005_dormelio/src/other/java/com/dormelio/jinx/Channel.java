package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;
import com.dormelio.util.Swing;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TooManyListenersException;

/**
 * A group communication channel, supporting transmit, receive, and membership
 * change operations.
 * 
 */
public class Channel
	implements MessageListener, ChannelDataListener
{
	// Public Constants

	/**
	 * Delivery urgency value for "bulk data" messages, the lowest urgency
	 * level, below {@link #NON_URGENT_DATA}.
	 */
	public static final byte BULK_DATA = (byte) -2;

	/**
	 * Delivery urgency value for "non-urgent" messages.  Non-urgent messages
	 * have a lower priority than "normal" messages.
	 */
	public static final byte NON_URGENT_DATA = (byte) -1;

	/**
	 * Delivery urgency value for "normal" messages.  This is the urgency used
	 * when none is specified.
	 */
	public static final byte NORMAL_DATA = 0;
	/**
	 * Delivery urgency value for "expedited" messages.  Expedited messages
	 * have a higher priority than normal messages, but a lower priority than
	 * "urgent" messages.
	 */
	public static final byte EXPEDITED_DATA = 1;
	/**
	 * Delivery urgency value for "urgent" messages, the highest urgency level.
	 */
	public static final byte URGENT_DATA = 2;

	// Private Class Variables

	private static ObjectPool runPool = null;

	// Instance Variables

	String name = null;
	byte priority = URGENT_DATA;
	/**
	 * Stays -1 until up() assigns an ID. isUp() and the send methods test for a negative value.
	 */
	byte id = -1;
	/**
	 * Stays -32767 until up() sets this channel's address, which is used as the source address of
	 * sent messages.
	 */
	short address = -32767;
	JinxProtocol protocol = null;
	DebugFlag trace = null;

	MessageListener mListener = null;
	ChannelListener cListener = null;
	ChannelDataListener dListener = null;
	TransmitStatusListener tListener = null;
	ArrayList pListener = new ArrayList();
	Object listenLock = new Object();

	Connection connection = null;

	// Constructor

	Channel(String name, byte priority,
		ChannelListener cl, ChannelDataListener dl, Connection con)
	{
		this.name = name;
		this.priority = priority;
		this.cListener = cl;
		this.dListener = dl;
		this.connection = con;
		this.protocol = null;

		this.trace = Debug.getDebugFlag("jinx.protocol." + name);
	}

	// Public Instance Methods

	/**
	 * Get the channel name.
	 * @return A string containing the channel's name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get the ID of this channel.
	 *
	 * @return A byte containing the channel ID when the channel is up, -1
	 * 	otherwise.
	 *
	 * @see #isUp
	 */
	public byte getChannelID()
	{
		return id;
	}

	/**
	 * Get the channel priority.  Transmit urgency values are subtracted from
	 * this priority to obtain the message priority.
	 *
	 * @return	the channel priority.
	 */
	public byte getPriority()
	{
		return priority;
	}

	/**
	 * Set the protocol used with this channel.  When protocol tracing is
	 * enabled (DebugFlags.PROTOCOL, or the channel's own jinx.protocol.xxx
	 * flag), the protocol is used to format message contents.
	 *
	 * @param	proto	the protocol for this channel.
	 */
	public void setProtocol(JinxProtocol proto)
	{
		protocol = proto;
	}

	/**
	 * Get the protocol for this channel.
	 *
	 * @return	the protocol for this channel.
	 */
	public JinxProtocol getProtocol()
	{
		return protocol;
	}

	/**
	 * Get the connection associated with this channel.
	 *
	 * @return	the connection associated with this channel.
	 */
	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * Set the Swing delivery flag for channel events.  If true, events will be
	 * queued on the Swing event queue when delivered, if false, they are
	 * delivered directly from the receiver thread <em>(the default)</em>.
	 * The flag is shared by all channels.
	 *
	 * @param	enable true to enable delivery using the swing queue
	 *
	 * @see com.dormelio.util.Swing#invokeLater(Runnable)
	 */
	public void setSwingDelivery(boolean enable)
	{
		// A non-null runPool is the Swing delivery flag. Because it is static, the setting applies
		// to every channel.
		if (enable == getSwingDelivery())
			return;
		// The Deliverer class is looked up once and cached in the static field.
		if (enable)
			runPool = new ObjectPool(deliverer == null
				? (deliverer = classForName(
					"com.dormelio.jinx.Channel$Deliverer")) : deliverer);
		else
			runPool = null;
	}

	/**
	 * Get the Swing delivery flag for channel events.  If true, events will be
	 * queued using Swing delivery, if false, they are delivered directly from
	 * the receiver thread <em>(the default)</em>.
	 *
	 * @return	true if Swing delivery is enabled.
	 *
	 * @see com.dormelio.util.Swing#invokeLater(Runnable)
	 */
	public boolean getSwingDelivery()
	{
		return runPool != null;
	}

	/**
	 * Sets the MessageListener that receives the messages transmitted on this
	 * channel.  Only one MessageListener may be added.
	 *
	 * @param	lst	the MessageListener to add.
	 *
	 * @throws TooManyListenersException if there is already a MessageListener
	 * 	added to this Channel.
	 */
	public void addMessageListener(MessageListener lst)
		throws TooManyListenersException
	{
		if (mListener != null)
			throw new TooManyListenersException(
				"Only one MessageListener allowed on a Channel");

		Debug.lockEnter(this, "addMessageListener", "listenLock", listenLock);
		synchronized (listenLock)
		{
			mListener = lst;
		}
		Debug.lockLeave(this, "addMessageListener", "listenLock", listenLock);
	}

	/**
	 * Removes the MessageListener from this channel.  If the specified
	 * MessageListener is not the current one, this has no effect.
	 *
	 * @param	lst	the MessageListener to remove.
	 */
	public void removeMessageListener(MessageListener lst)
	{
		Debug.lockEnter(this, "removeMessageListener",
			"listenLock", listenLock);
		synchronized (listenLock)
		{
			if (mListener == lst)
				mListener = null;
		}
		Debug.lockLeave(this, "removeMessageListener",
			"listenLock", listenLock);
	}

	public void addTransmitStatusListener(TransmitStatusListener lst)
		throws TooManyListenersException
	{
		if (tListener != null)
			throw new TooManyListenersException(
				"Only one TransmitStatusListener allowed on a Channel");

		Debug.lockEnter(this, "addTransmitStatusListener",
			"listenLock", listenLock);
		synchronized (listenLock)
		{
			tListener = lst;
		}
		Debug.lockLeave(this, "addTransmitStatusListener",
			"listenLock", listenLock);
	}

	public void removeTransmitStatusListener(TransmitStatusListener lst)
	{
		Debug.lockEnter(this, "removeTransmitStatusListener",
			"listenLock", listenLock);
		synchronized (listenLock)
		{
			if (tListener == lst)
				tListener = null;
		}
		Debug.lockLeave(this, "removeTransmitStatusListener",
			"listenLock", listenLock);
	}

	// Public Methods: ChannelDataListener

	/**
	 * Send a ChannelDataEvent on this channel, uses normal transmit urgency.
	 *
	 * @param	event	the ChannelDataEvent to send over the channel.
	 */
	public void onChannelData(ChannelDataEvent event)
	{
		onChannelData(event, NORMAL_DATA);
	}

	/**
	 * Send a ChannelDataEvent on this channel at the indicated urgency level.
	 * The message priority is the channel priority minus the urgency, limited
	 * to the range 0-4.
	 *
	 * @param	event	the ChannelDataEvent to send over the channel.
	 * @param	urgency	the urgency desired, higher values are more urgent
	 *
	 * @throws IllegalStateException if the channel is down.
	 */
	public void onChannelData(ChannelDataEvent event, byte urgency)
	{
		// Lower numbers mean higher priority. With channel priority 3, URGENT_DATA (2) gives 1,
		// NORMAL_DATA gives 3, and BULK_DATA (-2) gives 5, which is clamped to 4 below.
		byte pri = (byte)(priority - urgency);

		// Here a channel counts as down when it has no ID or no MessageListener to send through.
		if (id < 0 || mListener == null)
			throw new IllegalStateException(
				"Invalid state - Channel " + name + " is down.");

		// Trace before building the MessageEvent. showChannelData reads the payload through
		// event.read(), and removeBuffer() below leaves the event with no buffer.
		if (trace.show() || DebugFlags.PROTOCOL.show())
			Debug.message(this, "onChannelData", "xmit - " +
				showChannelData(event));

		if (pri < 0)
			pri = 0;
		else if (pri > 4)
			pri = 4;

		// removeBuffer() hands the payload to the MessageEvent. Because of that, event.dispose()
		// below releases only the event and not the buffer the message now owns.
		MessageEvent e = MessageEvent.getInstance(this,
			address, event.getDestinationAddress(),
			event.getGroupID(connection.getGroupID()),
			pri, id, event.getCommand(), event.removeBuffer());

		fireOnMessage(e);
		// The event is disposed here, so the caller must not touch it after sending.
		event.dispose(); e = null;
	}

	/**
	 * Request completion notification at normal transmit urgency.
	 *
	 * @param	addr	the address to be used in generating this type of
	 * 	notification
	 *
	 * @see com.dormelio.jinx.Channel#requestCompletionNotify(short, byte, Object)
	 */
	public void requestCompletionNotify(short addr)
	{
		requestCompletionNotify(addr, NORMAL_DATA, null);
	}
	/**
	 * Request completion notification at normal transmit urgency.
	 *
	 * @param	addr	the address to be used in generating this type of
	 * 	notification
	 * @param	context	the context for this transaction
	 *
	 * @see com.dormelio.jinx.Channel#requestCompletionNotify(short, byte, Object)
	 */
	public void requestCompletionNotify(short addr, Object context)
	{
		requestCompletionNotify(addr, NORMAL_DATA, context);
	}
	/**
	 * Request completion notification at specified urgency.
	 *
	 * @param	addr	the address to be used in generating this type of
	 * 	notification
	 * @param	urgency	the urgency desired, higher values are more urgent
	 *
	 * @see com.dormelio.jinx.Channel#requestCompletionNotify(short, byte, Object)
	 */
	public void requestCompletionNotify(short addr, byte urgency)
	{
		requestCompletionNotify(addr, urgency, null);
	}
	/**
	 * Request completion notification at specified urgency.
	 *
	 * @param	addr	the address to be used in generating this type of
	 * 	notification
	 * @param	urgency	the urgency desired, higher values are more urgent
	 * @param	context	the context for this transaction
	 *
	 * @throws IllegalStateException if the channel is down.
	 * @throws IllegalArgumentException if the address is negative.
	 */
	public void requestCompletionNotify(short addr, byte urgency, Object context)
	{
		byte pri = (byte)(priority - urgency);

		if (id < 0 || mListener == null)
			throw new IllegalStateException(
				"Invalid state - Channel " + name + " is down.");

		// Only zero or positive addresses are accepted.
		if (addr < 0)
			throw new IllegalArgumentException(
				"Invalid address " + addr + " for completion notification.");

		if (pri < 0)
			pri = 0;
		else if (pri > 4)
			pri = 4;

		// The notification goes to the MessageListener at the same clamped priority as data.
		// Exceptions from it are logged, not thrown.
		TransmitStatusEvent e = new TransmitStatusEvent(this, pri,
			address, addr, id, context);

		try
		{
			mListener.onTransmitStatus(e);
		} catch (Exception ex)
		{
			Debug.exception(this, "requestCompletionNotify", ex, true);
		}
	}

	// Public Methods: MessageListener

	/**
	 * Receive a message and deliver it to the ChannelDataListener as a
	 * ChannelDataEvent.
	 *
	 * @param	msg	the Message received, in Message format
	 */
	public void onMessage(MessageEvent msg)
	{
		// The content is cloned because this getInstance overload keeps the buffer it is given and
		// e.dispose() releases it. Without the copy, msg's own buffer would be released.
		ChannelDataEvent e = ChannelDataEvent.getInstance(this,
			msg.getDestinationAddress(), msg.getSourceAddress(),
			msg.getGroupID(), name, msg.getCommand(),
			(ProtocolBuffer)msg.getContent().clone());

		fireChannelDataEvent(e);
		// It is fine to dispose right after delivery. Direct listeners have finished by now, and
		// the Swing path queues a Deliverer that holds its own clone.
		e.dispose(); e = null;
	}

	/**
	 * Deliver status to the TransmitStatusListener registered on this channel.
	 *
	 * @param	event	the TransmitStatusEvent to be delivered
	 *
	 * @see com.dormelio.jinx.Channel#addTransmitStatusListener(TransmitStatusListener)
	 * @see com.dormelio.jinx.Channel#removeTransmitStatusListener(TransmitStatusListener)
	 */
	public void onTransmitStatus(TransmitStatusEvent event)
	{
		// Read tListener once, so a removeTransmitStatusListener between the null check and the
		// call cannot cause a NullPointerException.
		TransmitStatusListener lst = tListener;
		if (lst == null)
			return;

		try
		{
			lst.transmitStatusChange(event);
		} catch (Throwable t)
		{
			Debug.exception(this, "onTransmitStatus", t, true);
		}
	}

	/**
	 * Tell whether this channel is up.
	 *
	 * @return	true if the channel has a valid ID.
	 */
	public boolean isUp()
	{
		return(id >= 0);
	}

	// Package Methods

	/**
	 * Create the controller used to control the state of this channel.
	 *
	 * @return	a ChannelController instance
	 */
	protected ChannelController getController()
	{
		// The controller's up() maps this channel on the connection, and its down() passes the
		// channel's current ID.
		return new ChannelController(this)
		{
			@Override
			public void up()
			{
				connection.setChannelMappings(this);
			}

			@Override
			public void down()
			{
				connection.doDownChannel(channel.id);
			}
		};
	}

	final void up(short addr, byte id)
	{
		// The ID and address are set before the up event, so listeners already see isUp() as true.
		this.id = id;
		this.address = addr;
		fireChannelEvent(1);	// channel up
		// The watch is needed only when participant listeners exist; otherwise
		// addParticipantListener turns it on later.
		if (!pListener.isEmpty())
			connection.setWatch(id, true);
	}

	final void down()
	{
		if (id >= 0)
		{
			// Clear the watch while id still holds the channel ID, before it is reset to -1.
			if (!pListener.isEmpty())
				connection.setWatch(id, false);
			id = -1;
			fireChannelEvent(2);	// channel down
		}
	}

	final void abort()
	{
		fireChannelEvent(3);	// channel aborted
	}

	final void join(short addr)
	{
		ParticipantEvent pe =
			new ParticipantEvent(this, this, addr);

		// Iterating without listenLock is fine because add/removeParticipantListener replace
		// pListener with a new list instead of changing it. The list being walked therefore never
		// changes. A throwing listener is logged and the rest are still called.
		for (Iterator i = pListener.iterator(); i.hasNext(); )
		{
			try
			{
				ParticipantListener pl = (ParticipantListener)i.next();
				pl.joinChannel(pe);
			} catch (Exception ex)
			{
				Debug.exception(this, "join", ex, true);
			}
		}
	}

	final void leave(short addr)
	{
		ParticipantEvent pe =
			new ParticipantEvent(this, this, addr);

		for (Iterator i = pListener.iterator(); i.hasNext(); )
		{
			try
			{
				ParticipantListener pl = (ParticipantListener)i.next();
				pl.leaveChannel(pe);
			} catch (Exception ex)
			{
				Debug.exception(this, "leave", ex, true);
			}
		}
	}

	public void addParticipantListener(ParticipantListener pl)
	{
		boolean setWatch = false;
		Debug.lockEnter(this, "addParticipantListener",
			"listenLock", listenLock);
		synchronized (listenLock)
		{
			// This is true only when the list was empty, so the watch is turned on with the first
			// listener. setWatch runs after the lock is released.
			setWatch = pListener.isEmpty();
			if (!pListener.contains(pl))
			{
				// Copy-on-write: build the new list and swap it in, so join and leave calls
				// already iterating keep the old list.
				ArrayList copy = (ArrayList)pListener.clone();
				copy.add(pl);
				pListener = copy;
			}
		}
		Debug.lockLeave(this, "addParticipantListener",
			"listenLock", listenLock);
		if (setWatch)
			connection.setWatch(id, true);
	}

	public void removeParticipantListener(ParticipantListener pl)
	{
		boolean clrWatch = false;
		Debug.lockEnter(this, "removeParticipantListener",
			"listenLock", listenLock);
		synchronized (listenLock)
		{
			if (pListener.contains(pl))
			{
				ArrayList copy = (ArrayList)pListener.clone();
				copy.remove(pl);
				// Clear the watch only when the last listener has gone.
				clrWatch = copy.isEmpty();
				pListener = copy;
			}
		}
		Debug.lockLeave(this, "removeParticipantListener",
			"listenLock", listenLock);
		if (clrWatch)
			connection.setWatch(id, false);
	}
	// Private Instance Methods

	/**
	 * Deliver a ChannelEvent with the given action to the ChannelListener,
	 * through the Swing queue when Swing delivery is enabled.
	 *
	 * @param	action	the channel state action
	 *
	 * @see com.dormelio.util.Swing#invokeLater(Runnable)
	 */
	private void fireChannelEvent(int action)
	{
		if (cListener == null)
			return;
		ChannelEvent e = new ChannelEvent(this, name, action);

		if (DebugFlags.CHANNELS.show())
			Debug.message(this, "fireChannelEvent", e.toString());
		// Channel events get a new SwingChannelEvent each time; only data events use the pooled
		// Deliverer.
		if (runPool != null)
			Swing.invokeLater(new SwingChannelEvent(cListener, e));
		else
		{
			try
			{
				cListener.channelStateChanged(e);
			} catch (Exception ex)
			{
				Debug.exception(this, "fireChannelEvent", ex, true);
			}
		}

		e = null;
	}

	/**
	 * Deliver a ChannelDataEvent to the ChannelDataListener, through the
	 * Swing queue when Swing delivery is enabled.  The event is traced when
	 * protocol tracing is enabled.
	 *
	 * @param	event	the ChannelDataEvent to be delivered
	 *
	 * @see com.dormelio.util.Swing#invokeLater(Runnable)
	 */
	private void fireChannelDataEvent(ChannelDataEvent event)
	{
		if (dListener == null)
			return;

		if (trace.show() || DebugFlags.PROTOCOL.show())
			Debug.message(this, "fireChannelDataEvent", "recv - " +
				showChannelData(event));

		if (runPool != null)
		{
			Deliverer runnable = (Deliverer)runPool.alloc();
			runnable.init(dListener, event);
			Swing.invokeLater(runnable);
		} else
		{
			try
			{
				dListener.onChannelData(event);
			} catch (Exception ex)
			{
				Debug.exception(this, "fireChannelDataEvent", ex, true);
			}
		}
	}

	private void fireOnMessage(MessageEvent event)
	{
		// With no listener, the message is disposed here so its buffer is released.
		if (mListener == null)
		{
			event.dispose();
			return;
		}

		try
		{
			mListener.onMessage(event);
		} catch (Exception ex)
		{
			Debug.exception(this, "fireOnMessage", ex, true);
		}
	}

	/**
	 * Get a string representation of a ChannelDataEvent for debug output,
	 * showing its source, destination and the channel name.  If this channel
	 * has a protocol, the message contents as formatted by the protocol are
	 * included.
	 *
	 * @param	e	the ChannelDataEvent to be converted
	 *
	 * @return	the text form of the message.
	 */
	private String showChannelData(ChannelDataEvent e)
	{
		StringBuffer b = new StringBuffer();
		// The stream reads the live payload, so this must run while the event still has its
		// buffer. The stream is closed before returning.
		DataInputStream str = e.read();
		short from = e.getSourceAddress();
		short to = e.getDestinationAddress();

		// -32767 is the value addresses start with before they are set, and it prints no "from"
		// part.
		switch (from)
		{
			case 0:
				b.append("from Server");
				break;

			case -32767:
				break;

			default:
				b.append("from ");
				b.append(from);
				break;
		}

		b.append(" to ");

		switch (to)
		{
			case -2:
				b.append("Others");
				break;

			case -1:
				b.append("All");
				break;

			case 0:
				b.append("Server");
				break;

			default:
				b.append(to);
				break;
		}

		b.append(" on ");
		b.append(name);

		if (protocol != null)
		{
			b.append(": ");
			b.append(protocol.messageToString(e.getCommand(), str));
		}

		try
		{
			str.close();
		} catch (Exception ex)
		{
			;	/* IGNORED */
		}

		return b.toString();
	}

	// Inner Classes

	class SwingChannelEvent implements Runnable
	{
		private ChannelListener l;
		private ChannelEvent e;

		public SwingChannelEvent(ChannelListener l, ChannelEvent e)
		{
			this.l = l;
			this.e = e;
		}

		public void run()
		{
			try
			{
				l.channelStateChanged(e);
			} catch (Exception ex)
			{
				Debug.exception(this, "run", ex, true);
			}
		}
	}

	static class Deliverer extends PooledObject implements Runnable
	{
		private ChannelDataListener l;
		private ChannelDataEvent e;

		public void init(ChannelDataListener l, ChannelDataEvent e)
		{
			this.l = l;
			// Clone the event because the caller disposes its own as soon as fireChannelDataEvent
			// returns, before the Swing queue runs this.
			this.e = (ChannelDataEvent)e.clone();
		}

		public void run()
		{
			try
			{
				l.onChannelData(e);
			} catch (Throwable t)
			{
				Debug.exception(this, "run", t, true);
			}
			// This runs even when the listener throws, releasing the clone and then returning this
			// Deliverer to the pool.
			e.dispose();
			dispose();
		}
	}

	// Class of the Deliverer object pool, resolved on first use.

	static Class deliverer = null;

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
	 * throws clause.
	 */
	static Class classForName(String className)
	{
		Class klass = null;

		try
		{
			klass = Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}

		return klass;
	}

}
