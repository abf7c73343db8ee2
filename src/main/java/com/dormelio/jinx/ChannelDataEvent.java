package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A ChannelDataEvent contains the data that is sent from a client
 * to the server to forward to channel listeners.
 *
 * @see Connection
 * @see Channel
 */
public class ChannelDataEvent
		extends PooledObject
		implements Cloneable
{
	/** Lock to allocation & release of cdePool */
	private static Object
		cdePoolLock = new Object();

	/** The ObjectPool for these ChannelDataEvents */
	private static ObjectPool
		cdePool = null;


	/** Object which generated we generated from */
	private Object
		eventSrc = null;

	/** The originator client's Address */
	private short
		source = -32767;

	/** The destination client's Address */
	private short
		dest = -32767;

	/** The Group associated with this data */
	private short
		group = -32767;

	/** Symbolic name of the Channel which sent the data */
	private String
		channel = null;

	/** The command for the data */
	private byte
		command = 0;

	/** The buffer with the data */
	private ProtocolBuffer
		buffer = null;

	/** Indicates that group ID was in amessage */
	private boolean
		hasGroup = false;

	/** The actual message priority */
	private byte
		priority = Channel.NON_URGENT_DATA;


	/**
	 * Initialize/reinitialize this object to ready it for allocation out
	 * of a ChannelDataEvent ObjectPool.
	 */
	@Override
	public void poInit()
	{
		// dest and command are not reset, because every getInstance sets them. eventSrc and buffer
		// are cleared in poCleanup.
		super.poInit();							// Do superclass init

		source = -32767;
		group = -32767;
		channel = null;
		hasGroup = false;
		priority = Channel.NON_URGENT_DATA;
	} // poInit


	/**
	 * Perform special (and redundant) cleanup of this object during
	 * reclaimation.
	 */
	@Override
	public void poCleanup()
	{
		eventSrc = null;
		buffer = null;
	} // poCleanup


	/**
	 * Allocate a ChannelDataEvent object. Allows either a new instance
	 * or a reused instance from the ObjectPool for efficiency and
	 * reduced memory management burden.
	 *
	 * @return		A newly allocated or reused ChannelDataEvent object.
	 *				If reused, the object will be initialized to a quiescent
	 *				state. The object came out of the ObjectPool for
	 *				ChannelDataEvents.
	 */
    private static ChannelDataEvent alloc()
    {
    	// The pool is created lazily under cdePoolLock. The second test stops a thread that waited
    	// for the lock from creating it again.
    	if (cdePool == null)
    	{
			synchronized (cdePoolLock)
			{
				if (cdePool == null)
				{
					ObjectPool
						pool = ObjectPool.getInstance(ChannelDataEvent.class);

					// The local is filled first, so the field is set only once the pool is
					// complete.
					cdePool = pool;		// Now it's set
				}
			}
    	}

    	return ((ChannelDataEvent)cdePool.alloc());
    } // alloc
	

	/**
	 * Get an Instance of this object. The instance is used
	 * as soon as possible and disposed of via the dispose() method to
	 * ensure correct memory usage.
	 *
	 * @param	src			The Object which generated this event.
	 * @param	to			Destination client's Address.
	 * @param	cmd			The command associated with this event.
	 *
	 * @return		A ChannelDataEvent with null content.
	 */
	public static ChannelDataEvent
			getInstance(Object src, short to, byte cmd)
	{
		ChannelDataEvent
			e = alloc();
		
		e.eventSrc = src;
		e.dest = to;
		e.command = cmd;
		// An event always starts with a buffer, empty when no data is given. Only removeBuffer or
		// dispose make it null.
		e.buffer = ProtocolBuffer.getInstance();

		return (e);
	} // getInstance


	/**
	 * Get an Instance of this object. The object is initialized with the
	 * specified data.  The object contents are copied and the instance is used
	 * as soon as possible and disposed of via the dispose() method to
	 * ensure correct memory usage.
	 *
	 * @param	src			The Object which generated this event.
	 * @param	to			Destination client's Address.
	 * @param	cmd			The command associated with this event.
	 * @param	data		Data to be contained in the event.
	 *
	 * @return		A ChannelDataEvent with the specified data.
	 */
	public static ChannelDataEvent
			getInstance(Object src, short to, byte cmd,
				byte[] data)
	{
		ChannelDataEvent
			e = alloc();
		
		e.eventSrc = src;
		e.dest = to;
		e.command = cmd;
		e.buffer = ProtocolBuffer.getInstance(data);

		return (e);
	} // getInstance
	

	/**
	 * Get an instance of this object with buffered data. The data for this
	 * object is copied into a private byte array in the supporting
	 * ProtocolBuffer object. The event and buffer is used
	 * as soon as possible and disposed of via the dispose() method to
	 * ensure correct memory usage.
	 *
	 * @param	src			The Object which generated this event.
	 * @param	to			Destination client's Address.
	 * @param	cmd			The command associated with this event.
	 * @param	data		Byte array containing the data.
	 * @param	dataOff		Where in the byte array the data is.
	 * @param	dataLen		Length of data in the byte array.
	 *
	 * @return		A ChannelDataEvent with the data in the byte array
	 *				at the specified offset.
	 */
	public static ChannelDataEvent
			getInstance(Object src, short to, byte cmd,
				byte[] data, int dataOff, int dataLen)
	{
		ChannelDataEvent
			e = alloc();
		
		e.eventSrc = src;
		e.dest = to;
		e.command = cmd;
		e.buffer = ProtocolBuffer.getInstance(data, dataOff, dataLen);

		return (e);
	} // getInstance


	/**
	 * Get an instance of this object with the specified data.
	 * We perform a clone of the buffer because there might
	 * be unintended aliasing of the buffer otherwise.
	 *
	 * @param	src			The Object which generated this event.
	 * @param	to			Destination client's Address.
	 * @param	cmd			The command associated with this event.
	 * @param	data		ProtocolBuffer which contains the data for
	 * 						this event.
	 *
	 * @return		A ChannelDataEvent with the data for this event.
	 */
	public static ChannelDataEvent
			getInstance(Object src, short to, byte cmd,
				ProtocolBuffer data)
	{
		ChannelDataEvent
			e = alloc();
		
		e.eventSrc = src;
		e.dest = to;
		e.command = cmd;
		// The buffer is cloned, so the caller still owns its ProtocolBuffer and must dispose it.
		e.buffer = (ProtocolBuffer)data.clone();

		return (e);
	} // getInstance


	/**
	 * Get an Instance of this object with the specified Group and command.
	 * The object is used as soon as possible and disposed of via the
	 * dispose() method to ensure correct memory usage.
	 *
	 * @param	src			The Object which generated this event.
	 * @param	to			Destination client's Address.
	 * @param	grp			The group ID for the event.
	 * @param	cmd			The command identifier.
	 *
	 * @return		A ChannelDataEvent with a valid group ID, but no content.
	 */
	public static ChannelDataEvent
			getInstance(Object src, short to, short grp,
				byte cmd)
	{
		ChannelDataEvent
			e = alloc();
		
		e.eventSrc = src;
		e.dest = to;
		e.group = grp;
		e.command = cmd;
		e.buffer = ProtocolBuffer.getInstance();
		// hasGroup is what makes getGroupID return group instead of the default.
		e.hasGroup = true;

		return (e);
	} // getInstance


	/**
	 * Get an Instance of this object with buffered data. The data for this
	 * object is copied into a private byte array in the supporting
	 * ProtocolBuffer object. The event and buffer is used
	 * as soon as possible and disposed of via the dispose() method to
	 * ensure correct memory usage.
	 *
	 * @param	src				The Object which generated this event.
	 * @param	to				Destination client's Address.
	 * @param	grp			The group ID for the event.
	 * @param	cmd				The command associated with this event.
	 * @param	data			Byte array containing the data.
	 * @param	dataOff			Where in the byte array the data is.
	 * @param	dataLen			Length of data in the byte array.
	 *
	 * @return		A ChannelDataEvent with the data in the byte array
	 *				at the specified offset.  The event will have a group
	 *				ID associated with it.
	 */
	public static ChannelDataEvent
			getInstance(Object src, short to, short grp, byte cmd,
				byte[] data, int dataOff, int dataLen)
	{
		ChannelDataEvent
			e = alloc();
		
		e.eventSrc = src;
		e.dest = to;
		e.group = grp;
		e.command = cmd;
		e.buffer = ProtocolBuffer.getInstance(data, dataOff, dataLen);
		e.hasGroup = true;

		return (e);
	} // getInstance


	/**
	 * Get an instance of this object with the specified data. The
	 * ProtocolBuffer is cloned as the event may or may not be dispatched
	 * immediately.
	 *
	 * @param	src				The Object which generated this event.
	 * @param	to				Destination client's Address.
	 * @param	grp			The group ID for the event.
	 * @param	cmd				The command associated with this event.
	 * @param	data			ProtocolBuffer which contains the data for
	 * 							this event.
	 *
	 * @return		A ChannelDataEvent with the data for this event.  The event
	 *				will have a group ID associated with it.
	 */
	public static ChannelDataEvent
			getInstance(Object src, short to, short grp, byte cmd,
				ProtocolBuffer data)
	{
		ChannelDataEvent
			e = alloc();
		
		e.eventSrc = src;
		e.dest = to;
		e.group = grp;
		e.command = cmd;
		e.buffer = (ProtocolBuffer)data.clone();
		e.hasGroup = true;

		return (e);
	} // getInstance


	/**
	 * Get an Instance of this object with the specified Group and command.
	 * The object is used as soon as possible and disposed of via the
	 * dispose() method to ensure correct memory usage.  The from and to
	 * fields are the most significant difference between this form and other
	 * methods of obtaining this type of object.  Otherwise, they differ mostly
	 * in context of usage (client vs server).
	 *
	 * @param	src			The Object which generated this event.
	 * @param	from		Originator client's Address.
	 * @param	to			Destination client's Address.
	 * @param	grp			The group ID for the event.
	 * @param	cmd			The command identifier.
	 *
	 * @return		A ChannelDataEvent with a valid group ID, but no content.
	 */
	protected static ChannelDataEvent
			getInstance(Object src, short from, short to, short grp,
				byte cmd)
	{
		ChannelDataEvent
			e = alloc();
		
		e.eventSrc = src;
		e.source = from;
		e.dest = to;
		e.group = grp;
		e.command = cmd;
		e.buffer = ProtocolBuffer.getInstance();
		e.hasGroup = true;

		return (e);
	} // getInstance


	/**
	 * Used by the server to construct a new event based on the key information
	 * including the actual sender.
	 *
	 * @param	src				The Object which generated this event.
	 * @param	from			Originator client's Address.
	 * @param	to				Destination client's Address.
	 * @param	grp				Group ID for the event.
	 * @param	cmd				Command for the Event.
	 * @param	data			ProtocolBuffer which contains the data for
	 * 							this event.
	 *
	 * @return		A ChannelDataEvent implied by the current state of the
	 *				data.
	 */
	public static ChannelDataEvent
			getInstance(Object src, short from, short to, short grp,
				byte cmd, ProtocolBuffer data)
	{
		ChannelDataEvent
			e = alloc();
		
		e.eventSrc = src;
		e.source = from;
		e.dest = to;
		e.group = grp;
		e.command = cmd;
		e.buffer = (ProtocolBuffer)data.clone();
		e.hasGroup = true;

		return (e);
	} // getInstance


	/**
	 * Used by the client to pick apart an incoming message to provide a
	 * standard client event.  Fields are pretty much just initialized.
	 *
	 * @param	src			The Object which generated this event.
	 * @param	to			Destination client's Address.
	 * @param	from		Originator client's Address.
	 * @param	grp			Group ID for the event.
	 * @param	chnl		Symbolic name of the Channel sent on.
	 * @param	pri			Actual priority of the message.
	 * @param	cmd			Command for the Event.
	 * @param	buf			The data buffer associated with the event.
	 *
	 * @return		A ChannelDataEvent implied by the current state of the
	 *				components.
	 */
	static ChannelDataEvent
			getInstance(Object src, short to, short from, short grp,
				String chnl, byte pri, byte cmd, ProtocolBuffer buf)
	{
		ChannelDataEvent
			e = alloc();
		
		e.eventSrc = src;
		e.source = from;
		e.dest = to;
		e.group = grp;
		e.channel = chnl;
		e.priority = pri;
		e.command = cmd;
		// The buffer is taken without cloning: the event becomes its owner and disposes it.
		// Channel.onMessage passes in a clone.
		e.buffer = buf;
		e.hasGroup = true;

		return (e);
	} // getInstance


	/**
	 * Used by the client routingchannel to make a cloned event that is
	 * redirected to the indicated source.
	 *
	 * @param	src			The Object which generated this event.
	 * @param	to			Destination client's Address.
	 * @param   from		The address of the source of data within the
	 * 						context of the source event.
	 * @param	ds			The original message event sent by the sender.
	 *
	 * @return		A ChannelDataEvent implied by the current state of the
	 *				data.
	 */
	public static ChannelDataEvent
			getInstance(Object src, short to, short from,
				ChannelDataEvent ds)
	{
		ChannelDataEvent
			e = alloc();
		
		e.eventSrc = src;
		e.source = from;
		e.dest = to;
		e.group = ds.group;
		e.channel = ds.channel;
		e.command = ds.command;
		// Priority is not copied, so the new event keeps the pool default of NON_URGENT_DATA (-1).
		e.buffer = (ProtocolBuffer)ds.buffer.clone();
		e.hasGroup = ds.hasGroup;

		return (e);
	} // getInstance


	/**
 	 * Get the event source.
 	 *
 	 * @return  	The Object generating this event.
 	 */
	public Object getSource()
	{
		return (eventSrc);
	} // getSource


	/**
	 * Get the source client's Address.
 	 *
	 * @return  	The unassigned value -32767 if the source is
	 *				unknown. Otherwise, the ClientAddress of the sending
	 *				client.
	 */
 	public short getSourceAddress()
	{
		return (source);
	} // getSourceAddress


	/**
 	 * Get the destination client address.
 	 *
 	 * @return  	The address of the destination client.
 	 */
	public short getDestinationAddress()
	{
		return (dest);
	} // getDestinationAddress


	/**
	 * Return the server's group ID for this data.
	 *
	 * @return		The ID of the group associated with this data or
	 *				-32767 if no group is valid for this data.
	 */
	public short getGroupID()
	{
		// With no group this returns -32767.
		return (getGroupID((short) -32767));
	} // getGroupID


	/**
	 * Return the server's group ID for this data.  If the packet did not
	 * have a group ID associated with it, then the specified default
	 * group ID is provided.
	 *
	 * @param	dft			The default group ID to return if no group is
	 * 						specified as Connection data.
	 *
	 * @return		The ID of the group ID associated with this data.
	 */
	short getGroupID(short dft)
	{
		// Example: an event without a group, called with dft 7, returns 7; Channel.onChannelData
		// passes the connection group.
		if (hasGroup)			// If packet had a group ID?
		{
			return (group);
		}

		return (dft);		// Use default
	} // getGroupID


	/**
	 * Return symbolic channel name. Note that this data is not generally
	 * available -- it is only set as a consequence of checking a
	 * ChannelDataEvent in the context of Message callout.
	 *
	 * @return		The symbolic name of the Channel or null if the
	 *				information is not available.
	 */
	public String getChannel()
	{
		return (channel);
	} // getChannel


	/**
	 * Return the priority of the message if known. Note that this data is not
	 * generally available -- it is only set as a consequence of checking a
	 * ChannelDataEvent in the context of Message callout.
	 *
	 * @return		The priority which the message was sent at.  The value -1
	 *				is returned if the priority is not available.
	 */
	public byte getPriority()
	{
		return (priority);
	} // getPriority


	/**
	 * Get the command for this event.
	 *
	 * @return		The command to which This event is associated.
	 */
	public byte getCommand()
	{
		return (command);
	} // getCommand


	/**
	 * Get the size in bytes of the content of this event.
	 * Note that this value will change if read data is added
	 * to an event, or by writing to the payload section
	 * of the event.
	 *
	 * @return		The event size. The minimum event will return zero.
	 */
	public int size()
	{
		// After removeBuffer or dispose the buffer is null, and this and the other payload
		// accessors throw NullPointerException.
		return (buffer.getSize());
	} // size


	/**
	 * Get the content of this event.  It is up to referencing
	 * object to know what the size is, etc.
	 *
	 * @return		A reference to the actual contents.
	 */
	public byte[] getContents()
	{
		return (buffer.getPayload());
	} // getContents


	/**
	 * Gets a DataInputStream to read the payload of the event. The
	 * DataInputStream does not copy the underlying byte buffer.
	 *
	 * @return		A DataInputStream suitable for reading the
	 *				entire event payload.
	 *
	 * @see dispose
	 */
	public DataInputStream read()
	{
		return (buffer.readPayload());
	} // read


	/**
	 * Gets a DataOutputStream to add or change the contents of the event.
	 * The DataOutputStream does not copy the underlying byte buffer.
	 *
	 * @return		A DataOutputStream suitable for writing the
	 *				event payload.
	 *
	 * @see dispose
	 */
	
	public DataOutputStream write()
	{
		return (buffer.addPayload());
	} // write


	/**
	 * Return the buffer associated with the event.
	 *
	 * @return		The buffer associated with this event or null
	 *				if no buffer is available.
	 */
	public ProtocolBuffer getBuffer()
	{
		return (buffer);
	} // getBuffer

	
	/**
	 * Return the buffer associated with the event and take the buffer
	 * away from the event.
	 *
	 * @return		The buffer associated with this event.
	 */
	ProtocolBuffer removeBuffer()
	{
		ProtocolBuffer
			buf = buffer;
			
		// The caller now owns the buffer; a later dispose() of this event no longer releases it.
		buffer = null;		// Take away the buffer
		
		return (buf);
	} // removeBuffer


	/**
	 * Create an instance of this object that is a clone of this one.
	 * The buffer is cloned as well.
	 *
	 * @return		An object reference to the clone.  The reference needs
	 *				to be cast to a ChannelDataEvent.  The object came
	 *				out of the ObjectPool for ChannelDataEvents.
	 */
	@Override
	public Object clone()
	{
		ChannelDataEvent
			copy;
			
		// The pool is used directly. It must already exist, because this instance came from
		// alloc().
		copy = (ChannelDataEvent)cdePool.alloc();

		copy.eventSrc = eventSrc;
		copy.source = source;
		copy.dest = dest;
		copy.group = group;
		copy.channel = channel;
		copy.command = command;
		copy.hasGroup = hasGroup;

		copy.buffer = (ProtocolBuffer)buffer.clone();
		
		return (copy);
	} // clone


	// From PooledObject - dispose of object.
	@Override
	public void dispose()
	{
		// The null test allows disposal after removeBuffer; only a buffer still held is released.
		if (buffer != null)
		{
			buffer.dispose();
			buffer = null;
		}
		
		super.dispose();
	} // dispose


	@Override
	public String toString()
	{
		// Priority and payload are left out of the text.
		return ("ChannelDataEvent, source: " + source + ", dest: " + dest
			+ ", group: " + group + ", channel: " + channel
			+ ", command: " + command + ", hasGroup: " + hasGroup);
	} // toString
	
} // ChannelDataEvent
