package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

/**
 * StreamEvent represents a single block of data received from a media
 * provider. StreamEvent can be recycled for efficiency - and it is
 * imperative that StreamEvents are disposed as soon as they are no
 * longer in use by a recipient.
 */
public class StreamEvent extends PooledObject {

	// Global object pool for stream events.

	private static Object streamPoolLock   = new Object();
	/**
	 * Created on the first alloc() and shared by all events.
	 */
	private static ObjectPool streamPool = null;

	// Member data...

	private Object source;
	private StreamCache cache;
	private int streamID;
	private ProtocolBuffer buffer;

	static Class streamEventClass;
	/*
	 *********
	 * Object Lifecycle
	 *********
	 */


	/**
	 * Does nothing; instances are found or created via the
	 * <tt>getInstance(...)</tt> methods.
	 */
	public void StreamEvent() {}

	/**
	 * initialize the stream event context, following either pool allocation
	 * or instantiation.
	 *
	 * @param  src     originator object, used for event dispatching
	 * @param  id      numeric identification for the stream
	 * @param  buf     ProtocolBuffer containing stream data
	 */
	private void init(Object src, int id, ProtocolBuffer buf) {
		source = src;

		// cache is set only for StreamCache sources, and then it is the same object as source.
		if(source instanceof StreamCache) {
			cache = (StreamCache) source;
		}
		streamID = id;
		buffer = buf;
	}

	/**
	 * alloc - allocate an event intended to pool the events. The caller
	 * should proceed to init the event.
	 */
	private static StreamEvent alloc() {
		if(streamPool == null) {
			synchronized(streamPoolLock) {
				// Checked again under the lock so two first callers create only one pool.
				if(streamPool == null) {
					// The Class object is looked up once and kept in streamEventClass.
					ObjectPool op = new ObjectPool(streamEventClass == null ? (streamEventClass = loadClass("com.dormelio.groupware.multimedia.StreamEvent")) : streamEventClass);
					streamPool = op;
				}
			}
		}
		return (StreamEvent) streamPool.alloc();
	}

	/**
	 * getInstance - return an already-initialized event. The object will have
	 * constructed data cached with it.
	 */
	public static StreamEvent getInstance(Object src, int id,
		ProtocolBuffer buf) {
		StreamEvent event = StreamEvent.alloc();
		// Instances may come back from the pool, so init sets source, stream ID and buffer on
		// every allocation.
		event.init(src, id, buf);

		return event;
	}

	/*
	 *********
	 * Accessor Methods
	 *********
	 */


	/**
	 * Return the object that originated this event. StreamCache will be
	 * the normal source, however there is a provision for other stream
	 * originators to be useful too.
	 *
	 * @return  originator object of this event
	 */
	public Object getSource() {
		return source;
	}

	/**
	 * Return the cache that processed the media stream for this event. This will
	 * null if the source object of this event was not a StreamCache. For all
	 * StreamCache sources, the event source and the stream cache are the same
	 * object.
	 *
	 * @return the stream cache for this event, or null
	 */
	public StreamCache getCache() {
		return cache;
	}

	/**
	 * return the protocol buffer containing stream data. The buffer is
	 * disposed together with the event.
	 *
	 * @return  the ProtocolBuffer containing the stream data.
	 */
	public ProtocolBuffer getBuffer() {
		return buffer;
	}

	/**
	 * return the unique stream ID.
	 *
	 * @return  unique stream ID of the data
	 */
	public int getStreamID() {
		return streamID;
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose() {
		// The buffer is disposed with the event, so a receiver must finish with getBuffer() first.
		// buffer is null afterwards, so a second dispose throws NullPointerException.
		buffer.dispose();
		buffer = null;
		super.dispose();
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(java.lang.ClassNotFoundException e) {
			// A missing class surfaces as an Error rather than a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
