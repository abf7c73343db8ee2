package com.dormelio.groupware.multimedia;

import com.dormelio.compatibility.TempFile;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * StreamCache provides a consumer of streaming data. Each consumer
 * writes data to a temp file, and re-broadcasts the data to listener
 * objects as it is added to the cache. Listeners can suspend and
 * restart the stream at will, in order to either manage the master
 * streaming rate or handle a non-streaming user interface. StreamCache
 * can handle incremental and complete stream caching in the same
 * fashion.
 */
public class StreamCache implements StreamListener {
	/**
	 * Block size to use for transmitting.
	 */
	private final static int BLOCK_SIZE = 99 * 4;

	/**
	 * Property name to use when notifying listeners of changes in
	 * cache location.
	 */
	public final static String LOCATION_PROP = "location";

	/*
	 * Class StreamCache.SubscriberData
	 */

	/**
	 * SubscriberData objects cache per-Subscriber data, and also
	 * transmit data to their Subscriber as it is received (and as the
	 * Subscriber is available).
	 */
	class SubscriberData {
		// -------------
		// Data structures....

		// Listener being supported...

		private StreamListener listener = null;

		// Suspended flag...

		private boolean suspended = true;

		// Transmitting flag...

		private boolean transmitting = false;

		// Current position in the file where data is next needed...

		private long position = 0L;

		// Last cache position to send....

		private long last = size;

		/*
		 *********
		 * Object Lifecycle Methods
		 *********
		 */


		/**
		 * Construct subscriber data allowing the specified listener.
		 *
		 * @param  lst  the listener to notify of stream data
		 */
		public SubscriberData(StreamListener lst) {
			listener = lst;
		}

		/*
		 *********
		 * General Methods
		 *********
		 */


		/**
		 * Turn streaming from the cache to this SubscriberData on and
		 * resume any interrupted transmission.
		 */
		public void resume() {
			boolean doTransmit;

			synchronized(this) {
				// suspended starts true, so the first resume() starts a transmit. A resume while a
				// loop is running only clears the flag and lets that loop go on.
				doTransmit = suspended && !transmitting;
				suspended = false;
			}

			if(doTransmit) {
				transmit();
			}
		}

		/**
		 * Turn streaming from the cache to this SubscriberData off. Any
		 * incoming data will be transmitted as soon as this is resumed.
		 */
		public void suspend() {
			synchronized(this) {
				suspended = true;
			}
		}

		/**
		 * check whether data updates to this Subscriber are currently
		 * suspended.
		 *
		 * @return true if cache data updates are suspended
		 */
		public boolean isSuspended() {
			boolean susp;

			synchronized(this) {
				susp = suspended;
			}
			return susp;
		}

		/**
		 * return whether the Subscriber has received all data for its
		 * range. You may set up a Subscriber that does not receive all the
		 * contents of the stream, as well as a Subscriber that is still
		 * receiving data.
		 */
		public boolean isComplete() {
			boolean complete;

			synchronized(this) {
				// A subscriber whose range is empty, with from equal to to, is complete from the
				// start.
				complete = (position == last);
			}
			return complete;
		}

		/**
		 * transmit data from the cache file to this Subscriber, if we have
		 * appropriate data available.
		 */
		public void transmit() {
			synchronized(this) {
				if(listener == null) {
					return;
				}

				if(transmitting) {
					return;
				}
				// The flag allows one send loop per subscriber; a second caller returns at once
				// and the running loop picks up the new data.
				transmitting = true;
			}

			// Send the data

			int nBytes;

			while((nBytes = getTransmitSize()) > 0) {
				// Transmit data to our listener

				ProtocolBuffer buf = ProtocolBuffer.getInstance();

				// This is the same lock streamingData writes under, so a seek and read cannot
				// interleave with a seek and write on the shared file.
				synchronized(lock) {
					try {
						store.seek(position);
						buf.readFrom(store, 0, nBytes);
					} catch(IOException ex) {
						buf.dispose();

						// dispose() closes and deletes the file, so a read failing after that ends
						// the loop without logging.
						if(!file.exists()) {
							return; // suppress error when cache terminated early
						}
						Debug.message("reading " + nBytes + " bytes at " +
							position + " (file contains " +
							cursor + "/" + size + ")");
						Debug.exception(this, "transmit", ex, true);
						return;
					}
					// Update our state information

					synchronized(this) {
						position += nBytes;
					}
				}

				// Delivered outside both locks. The listener owns the event and must dispose it,
				// which also frees buf.
				listener.streamingData(StreamEvent.getInstance(StreamCache.this,
					id, buf));
			}
		}

		/**
		 * get the transmit size for the current data position and status.
		 * Returns the size, and automatically updates the transmitting flag
		 * and listener state.
		 */
		private synchronized int getTransmitSize() {
			long remaining = (last - position);
			long avail = (Math.min(cursor, last) - position);
			int nBytes = 0;

			if(remaining == 0) {
				// Once the range has been sent the listener is dropped, so later transmit calls
				// return at once.
				listener = null;
				return 0;
			}

			// Only whole 396-byte blocks go out, except the tail. Example: last 1000, position
			// 792: with cursor 1000, avail equals remaining 208 and 208 bytes are sent; with
			// cursor 900, avail 108 is held back.
			if(!isSuspended() && ((avail >= BLOCK_SIZE) || (avail == remaining))) {
				nBytes = (int) Math.min(avail, BLOCK_SIZE);
			}

			if(nBytes == 0) {
				// Cleared under the same lock as the size check, so the next resume or transmit
				// can start a new loop.
				transmitting = false;
			}
			return nBytes;
		}
	}

	// Temporary file used for provided data...

	private File file = null;

	// Storage for data....

	private RandomAccessFile store = null;

	// Integer ID used in creating StreamEvents.

	private int id;

	// Current size of the file, as a byte count.

	private long size = 0L;

	// Write position of the file from StreamListener calls while filling
	// the temp file.

	private long cursor = 0L;

	// List of subscribers needing data from this cache...

	private HashMap subscribers = new HashMap();

	// Locking object for listener transactions...

	private Object listenerLock = new Object();

	// Locking object for data store transactions...

	private Object lock = new Object();

	// Private change handler...

	private CPropertyChangeSupport cSupport = new CPropertyChangeSupport(this);

	/*
	 *********
	 * Object Lifecycle Methods
	 *********
	 */


	/**
	 * Construct a cache, given a fixed ID for the data provided via this
	 * listener.
	 *
	 * @param  uid     ID used for the stream in all StreamEvents
	 * @param  length  size of the stream in bytes
	 */
	public StreamCache(int uid, long length)
		throws IOException {
		this(uid, com.dormelio.compatibility.TempFile.get("StreamCache", ".media"),
			length);
		// The temp file is also deleted at exit, not only by dispose().
		com.dormelio.compatibility.TempFile.deleteOnExit(file);
	}

	/**
	 * Construct a cache, given a fixed ID for the data provided via this
	 * listener and a temp file to use.
	 *
	 * @param  uid     ID used for the stream in all StreamEvents
	 * @param  f       file where stream data should be cached
	 * @param  length  size of the stream in bytes
	 */
	public StreamCache(int uid, File f, long length)
		throws IOException {
		file = f;
		// Mode "rw" creates the file if it does not exist.
		store = new RandomAccessFile(file, "rw");
		size = length;
		id = uid;

		// Encode the stream ID in a buffer....

		ByteArrayOutputStream bstr = new ByteArrayOutputStream(4);
		DataOutputStream dstr = new DataOutputStream(bstr);
		dstr.writeInt(id);
		dstr.close();
	}

	/*
	 *********
	 * General Methods
	 *********
	 */


	/**
	 * Set an external locking object for data transfers to/from the
	 * data store. If the cache will be used with other processes
	 * operating on the same store, a common lock must be used to
	 * avoid corruption of the data.
	 *
	 * @param  o  external locking object to use in operations
	 */
	public void setLock(Object o) {
		// Must be called before data moves; transfers already under way hold the previous lock.
		lock = o;
	}

	/**
	 * Return the integer ID used for this cache's data in the context
	 * of StreamEvent data.
	 *
	 * @return ID for this cache in StreamEvents
	 */
	public int getStreamID() {
		return id;
	}

	/**
	 * Set the current cache write location.
	 */
	public void setLocation(long where) {
		long prev = cursor;
		cursor = where;
		// LOCATION_PROP listeners receive the previous and the new write position.
		cSupport.firePropertyChange(LOCATION_PROP, prev, cursor);
	}

	/**
	 * Return the current cache write locaiton.
	 */
	public long getLocation() {
		return cursor;
	}

	/**
	 * Return the length of the cached data. For incremental-length streams,
	 * this will be the current running length.
	 *
	 * @return current length of data in this cache.
	 */
	public long getLength() {
		return size;
	}

	/**
	 * Add a stream listener to this cache, which will receive the
	 * complete contents of the stream being cached.
	 *
	 * @param  lst  the listener to add
	 */
	public void addStreamListener(StreamListener lst) {
		// to is the size at the time of the call; a later change to size does not move it.
		addStreamListener(lst, 0L, size);
	}

	/**
	 * Add a stream listener to the server, given a byte offset at which to
	 * start sending data.
	 *
	 * @param  lst   the listener to add
	 * @param  from  offset in bytes to start sending data
	 */
	public void addStreamListener(StreamListener lst, long from) {
		addStreamListener(lst, from, size);
	}

	/**
	 * Add a stream listener to the server, given a byte offset at which to
	 * start sending data and the offset at which to stop.
	 *
	 * @param  lst   the listener to add
	 * @param  from  offset in bytes to start sending data
	 * @param  to    offset in bytes to stop sending data
	 */
	public void addStreamListener(StreamListener lst, long from, long to) {
		SubscriberData sd = new SubscriberData(lst);
		sd.position = from;
		sd.last = to;

		synchronized(listenerLock) {
			// Copy-on-write: transmit() and the suspend and resume lookups read a snapshot without
			// taking listenerLock. Adding the same listener again replaces its earlier subscriber
			// data.
			HashMap newMap = (HashMap) subscribers.clone();
			newMap.put(lst, sd);
			subscribers = newMap;
		}
		// Starts sending any data already cached, on the caller's thread, before returning.
		sd.resume();
	}

	/**
	 * Remove a previously added stream listener from this cache. The
	 * listener will no longer receive cache data updates.
	 *
	 * @param  lst  the listener object to remove
	 */
	public void removeStreamListener(StreamListener lst) {
		SubscriberData sd = null;

		synchronized(listenerLock) {
			HashMap newMap = (HashMap) subscribers.clone();
			sd = (SubscriberData) newMap.remove(lst);
			subscribers = newMap;
		}

		if(sd != null) {
			// Suspending ends a send loop already running for this subscriber at its next size
			// check.
			sd.suspend();
		}
	}

	/**
	 * Suspend updates to a particular listener. Data stored to the
	 * cache will be sent to the listener as soon as it is resumed.
	 *
	 * @param  lst  the listener object to suspend
	 */
	public void suspendStreamListener(StreamListener lst) {
		SubscriberData sd = (SubscriberData) subscribers.get(lst);

		if(sd != null) {
			sd.suspend();
		}
	}

	/**
	 * Resume updates to a suspended listener. Data stored to the
	 * cache while the listner was suspended will be sent to the
	 * listener.
	 *
	 * @param  lst  the listener object to resume
	 */
	public void resumeStreamListener(StreamListener lst) {
		SubscriberData sd = (SubscriberData) subscribers.get(lst);

		if(sd != null) {
			sd.resume();
		}
	}

	/*
	 *********
	 * StreamListener Overrides
	 *********
	 */

	/**
	 * Store streaming data in the cache and pass it on to the subscribers.
	 * If the data cannot be written, the stream length is cut to the
	 * current write location.
	 *
	 * @param  e  the stream event object containing data to cache
	 */
	public void streamingData(StreamEvent e) {
		ProtocolBuffer buf = e.getBuffer();

		synchronized(lock) {
			try {
				store.seek(cursor);
				buf.writeTo(store);
				setLocation(cursor + buf.getSize());
			} catch(IOException ex) {
				// On a write failure the length is cut to what was written; subscribers added
				// afterwards stop there.
				size = cursor;
			}
		}
		// The data is already in the file, so the event and its buffer go back to the pool before
		// subscribers are fed.
		e.dispose();
		transmit();
	}

	/**
	 * Terminate the stream. The stream length is fixed at the current
	 * length of the cache file.
	 *
	 * @param  e  stream event from the stream aborting the cache fill
	 */
	public void streamAbort(StreamEvent e) {
		try {
			// If the length cannot be read, size stays unchanged.
			size = store.length();
		} catch(IOException ignored) {
		}
		transmit();
	}

	/**
	 * disconnect listeners from this cache and dispose all resources. The
	 * temp file used to store the cache data will be closed and deleted.
	 */
	public void dispose() {
		SubscriberData sd;
		Iterator i = subscribers.values().iterator();

		while(i.hasNext()) {
			sd = (SubscriberData) i.next();
			i.remove();
		}

		try {
			store.close();
		} catch(IOException ignored) {
		}
		// Subscribers still sending stop quietly when their next read fails on the closed file.
		file.delete();
	}

	/*
	 *********
	 * Property Change Handling
	 *********
	 */

	/**
	 * Add a property change listener to this cache.
	 *
	 * @param  l  the listener to add
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		cSupport.addPropertyChangeListener(l);
	}

	/**
	 * Add a property change listener to this cache.
	 *
	 * @param  prop  the property name to listen for, or null for any
	 * property
	 * @param  l     the listener to add
	 */
	public void addPropertyChangeListener(String prop, PropertyChangeListener l) {
		cSupport.addPropertyChangeListener(prop, l);
	}

	/**
	 * Remove a property change listener from this cache.
	 *
	 * @param  l  the listener to remove
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		cSupport.removePropertyChangeListener(l);
	}

	/**
	 * Remove a property change listener from this cache.
	 *
	 * @param  prop  the property name, or null for the "any" property
	 * @param  l     the listener to remove
	 */
	public void removePropertyChangeListener(String prop, PropertyChangeListener l) {
		cSupport.removePropertyChangeListener(prop, l);
	}

	/*
	 *********
	 * Private Methods
	 *********
	 */


	/**
	 * Retransmit data to the complete list of stream clients.
	 */
	private void transmit() {
		Iterator i = subscribers.values().iterator();
		SubscriberData sd;

		while(i.hasNext()) {
			sd = (SubscriberData) i.next();

			// Suspended subscribers are skipped; their data waits in the file until they resume.
			if(!sd.isSuspended()) {
				sd.transmit();
			}
		}
	}
}
