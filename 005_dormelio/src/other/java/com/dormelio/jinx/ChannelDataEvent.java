package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * An event representing a message sent or received on a channel.  Each
 * message carries a command byte, the source, destination and group
 * addresses, and a payload buffer.
 * <p>
 * <code>read()</code> provides the payload as a <code>DataInputStream</code>,
 * and <code>write()</code> provides a <code>DataOutputStream</code> to add
 * payload data.
 * <p>
 * This class is a pooled object.  Use a factory method to create instances of
 * this class.
 * 
 */
public class ChannelDataEvent
	extends PooledObject
	implements Cloneable
{
	// Private Class Variables

	private static Object cdePoolLock = new Object();

	/**
	 * Shared by all events and created lazily by alloc().
	 */
	private static ObjectPool cdePool = null;

	// Private Instance Variables

	private Object eventSrc = null;

	private short source = -32767;
	private short dest = -32767;
	private short group = -32767;

	private String channel = null;

	private byte command = 0;

	private ProtocolBuffer buffer = null;

	private boolean hasGroup = false;

	// Pooled Object Initialization

	public void poInit()
	{
		// Only these fields are reset here. eventSrc, dest, command and buffer are set by every
		// getInstance overload instead.
		super.poInit();
		source = -32767;
		group = -32767;
		channel = null;
		hasGroup = false;
	}

	/**
	 * Function to allocate a <code>ChannelDataEvent</code> object from the
	 * pool.
	 *
	 * @return	an "allocated" <code>ChannelDataEvent</code> object
	 */
	private static ChannelDataEvent alloc()
	{
		// The pool is created once, on first allocation, under cdePoolLock. The second check stops
		// two threads from both creating it.
		if (cdePool == null)
			synchronized (cdePoolLock)
			{
				if (cdePool == null)
				{
					ObjectPool pool = new ObjectPool(channelDataEventClass == null
						? (channelDataEventClass = classForName(
							"com.dormelio.jinx." + "ChannelDataEvent")) : channelDataEventClass);
					// The pool is fully built in a local before it is published to cdePool.
					cdePool = pool;
				}
			}
		return (ChannelDataEvent)cdePool.alloc();
	}

	/**
	 * Allocates a ChannelDataEvent instance from the pool.
	 *
	 * @param	src	the object originating this message, as an Object.
	 * @param	to	the address to be targeted, as a short.
	 * @param	cmd	the command, as a byte, used to describe the contained
	 * 	message.
	 *
	 * @return	a ChannelDataEvent containing the passed information.
	 */
	public static ChannelDataEvent getInstance(Object src, short to, byte cmd)
	{
		ChannelDataEvent e = alloc();
		e.eventSrc = src;
		e.dest = to;
		e.command = cmd;
		e.buffer = ProtocolBuffer.getInstance();
		return e;
	}

	/**
	 * Allocates a ChannelDataEvent instance from the pool.
	 *
	 * @param	src	the object originating this message, as an Object.
	 * @param	to	the address to be targeted, as a short.
	 * @param	cmd	the command, as a byte, used to describe the contained
	 * 	message.
	 * @param	data	the data to be packed into this message, as a array of
	 * 	bytes.
	 *
	 * @return	a ChannelDataEvent containing the passed information.
	 */
	public static ChannelDataEvent getInstance(Object src, short to, byte cmd,
		byte[] data)
	{
		ChannelDataEvent e = alloc();
		e.eventSrc = src;
		e.dest = to;
		e.command = cmd;
		e.buffer = ProtocolBuffer.getInstance(data);
		return e;
	}

	/**
	 * Allocates a ChannelDataEvent instance from the pool.
	 *
	 * @param	src	the object originating this message, as an Object.
	 * @param	to	the address to be targeted, as a short.
	 * @param	cmd	the command, as a byte, used to describe the contained
	 * 	message.
	 * @param	data	the data to be packed into this message, as a array of
	 * 	bytes.
	 * @param	dataOff	index into the "data" array at which the
	 * 	contained message begins.
	 * @param	dataLen	length of the contained message.
	 *
	 * @return	a ChannelDataEvent containing the passed information.
	 */
	public static ChannelDataEvent getInstance(Object src, short to, byte cmd,
		byte[] data, int dataOff, int dataLen)
	{
		ChannelDataEvent e = alloc();
		e.eventSrc = src;
		e.dest = to;
		e.command = cmd;
		e.buffer = ProtocolBuffer.getInstance(data, dataOff, dataLen);
		return e;
	}

	/**
	 * Allocates a ChannelDataEvent instance from the pool.
	 *
	 * @param	src	the object originating this message, as an Object.
	 * @param	to	the address to be targeted, as a short.
	 * @param	cmd	the command, as a byte, used to describe the contained
	 * 	message.
	 * @param	data	the buffer whose copy is packed into this message.
	 *
	 * @return	a ChannelDataEvent containing the passed information.
	 */
	public static ChannelDataEvent getInstance(Object src, short to, byte cmd,
		ProtocolBuffer data)
	{
		ChannelDataEvent e = alloc();
		e.eventSrc = src;
		e.dest = to;
		e.command = cmd;
		// Copies the buffer so the caller keeps its own; the event disposes only the copy.
		e.buffer = (ProtocolBuffer)data.clone();
		return e;
	}

	/**
	 * Allocates a ChannelDataEvent instance with a group from the pool.
	 *
	 * @param	src	the object taking responsibility for this message, as an
	 * 	Object.
	 * @param	to	the Address to be targeted, as a short.
	 * @param	grp	the group ID, as a short.
	 * @param	cmd	the command, as a byte.
	 *
	 * @return	a ChannelDataEvent containing the passed information.
	 */
	protected static ChannelDataEvent getInstance(Object src,
		short to, short grp, byte cmd)
	{
		ChannelDataEvent e = alloc();
		e.eventSrc = src;
		e.dest = to;
		e.group = grp;
		e.command = cmd;
		e.buffer = ProtocolBuffer.getInstance();
		e.hasGroup = true;
		return e;
	}

	/**
	 * Allocates a ChannelDataEvent instance with a group from the pool.
	 *
	 * @param	src	the object taking responsibility for this message, as an
	 * 	Object.
	 * @param	to	the Address to be targeted, as a short.
	 * @param	grp	the group ID, as a short.
	 * @param	cmd	the command, as a byte.
	 * @param	data	the buffer whose copy is packed into this message.
	 *
	 * @return	a ChannelDataEvent containing the passed information.
	 */
	protected static ChannelDataEvent getInstance(Object src,
		short to, short grp, byte cmd, ProtocolBuffer data)
	{
		ChannelDataEvent e = alloc();
		e.eventSrc = src;
		e.dest = to;
		e.group = grp;
		e.command = cmd;
		e.buffer = (ProtocolBuffer)data.clone();
		e.hasGroup = true;
		return e;
	}

	/**
	 * Allocates a ChannelDataEvent instance for a received message from the
	 * pool.  The given buffer is used directly, not copied.
	 *
	 * @param	src	the object taking responsibility for this message, as an
	 * 	Object.
	 * @param	to	the destination Address, as a short.
	 * @param	from	the source Address, as a short.
	 * @param	grp	the group ID, as a short.
	 * @param	chnl	the channel name.
	 * @param	cmd	the command, as a byte.
	 * @param	buf	the buffer holding the message data.
	 *
	 * @return	a ChannelDataEvent containing the passed information.
	 */
	static ChannelDataEvent getInstance(Object src,
		short to, short from, short grp, String chnl, byte cmd,
		ProtocolBuffer buf)
	{
		ChannelDataEvent e = alloc();
		e.eventSrc = src;
		e.source = from;
		e.dest = to;
		e.group = grp;
		e.channel = chnl;
		e.command = cmd;
		// Unlike the public overloads, this one does not copy the buffer. The event takes
		// ownership and dispose() releases it, so the caller must give the buffer up.
		e.buffer = buf;
		e.hasGroup = true;
		return e;
	}

	// Public Instance Methods

	/**
	 * Get the object that originated this event.
	 *
	 * @return	A reference to the source of this ChannelDataEvent.
	 */
	public Object getSource()
	{
		return eventSrc;
	}

	/**
	 * Get the client Address that generated this ChannelDataEvent.
	 *
	 * @return	the source of this ChannelDataEvent as a "short".
	 */
	public short getSourceAddress()
	{
		return source;
	}

	/**
	 * Get the client Address targeted by this ChannelDataEvent.
	 *
	 * @return	the destination of this ChannelDataEvent as a "short".
	 */
	public short getDestinationAddress()
	{
		return dest;
	}

	/**
	 * Get the group ID of this ChannelDataEvent.
	 *
	 * @return	the group ID of this ChannelDataEvent as a "short", or -32767
	 * 	if it has no group.
	 */
	public short getGroupID()
	{
		// -32767 is the same value the address fields start with.
		return getGroupID((short)-32767);
	}

	/**
	 * Returns dft when the event has no group. Channel passes the connection's group ID, so events
	 * without a group are sent with that one.
	 */
	short getGroupID(short dft)
	{
		if (hasGroup)
			return group;
		return dft;
	}

	/**
	 * Get the channel name of this ChannelDataEvent.
	 *
	 * @return	the channel name of this ChannelDataEvent as a "String".
	 */
	public String getChannel()
	{
		return channel;
	}

	/**
	 * Get the command of this ChannelDataEvent.
	 *
	 * @return	the command of this ChannelDataEvent as a byte value.
	 */
	public byte getCommand()
	{
		return command;
	}

	/**
	 * Get the current size of the payload that this ChannelDataEvent
	 * references.
	 *
	 * @return	the number of bytes accessible by the buffer referenced by this
	 * 	ChannelDataEvent.
	 */
	public int size()
	{
		return buffer.getSize();
	}

	/**
	 * Get the contents of the payload that this ChannelDataEvent references.
	 *
	 * @return	the payload bytes, as returned by the buffer.
	 */
	public byte[] getContents()
	{
		return buffer.getPayload();
	}

	/**
	 * Get a DataInputStream that reads the payload of this ChannelDataEvent.
	 *
	 * @return	a DataInputStream that can read the data contained by the
	 * 	ChannelDataEvent.
	 */
	public DataInputStream read()
	{
		return buffer.readPayload();
	}

	/**
	 * Get a DataOutputStream that adds data to the payload of this
	 * ChannelDataEvent.
	 *
	 * @return	a DataOutputStream that can write message contents
	 * 	to the ChannelDataEvent.
	 */
	public DataOutputStream write()
	{
		return buffer.addPayload();
	}

	public ProtocolBuffer getBuffer()
	{
		return buffer;
	}

	/**
	 * Transfers ownership of the buffer to the caller. Afterwards size(), getContents(), read()
	 * and write() have no buffer to use, and dispose() no longer releases it.
	 */
	ProtocolBuffer removeBuffer()
	{
		ProtocolBuffer buf = buffer;
		this.buffer = null;
		return buf;
	}

	// Standard Overrides (Object)

	/**
	 * Creates a pooled copy of this event with a copy of its buffer.
	 */
	public Object clone()
	{
		// Uses cdePool directly; the pool exists once any instance has been allocated through
		// alloc().
		ChannelDataEvent copy = (ChannelDataEvent)cdePool.alloc();

		copy.eventSrc = eventSrc;
		copy.source = source;
		copy.dest = dest;
		copy.group = group;
		copy.channel = channel;
		copy.command = command;
		copy.hasGroup = hasGroup;

		// The copy gets its own buffer, so the original and the copy can be disposed
		// independently.
		copy.buffer = (ProtocolBuffer)buffer.clone();

		return copy;
	}

	/**
	 * Release this ChannelDataEvent instance and its associated buffer into
	 * the pool.
	 */
	public void dispose()
	{
		// The null check covers events whose buffer was taken by removeBuffer().
		if (buffer != null)
		{
			buffer.dispose();
			buffer = null;
		}

		// Returns this instance to the pool, so it must not be used after this call.
		super.dispose();
	}

	/**
	 * Get a string representation of this event for debugging purposes.
	 *
	 * @return A String representing this instance of the class.
	 */
	public String toString()
	{
		return("ChannelDataEvent, source: "+source+
				", dest: "+dest+
				", group: "+group+
				", channel: "+channel+
				", command: "+command+
				", hasGroup: "+hasGroup);
	}

	// Internal Methods

	static Class classForName(String className)
	{
		// Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
		// throws clause.
		Class klass;
		try
		{
			klass = Class.forName(className);
		}
		catch (ClassNotFoundException x)
		{
			throw new NoClassDefFoundError(x.getMessage());
		}
		return klass;
	}

	// Class of the event object pool, resolved on first use.

	static Class channelDataEventClass = null;

}
