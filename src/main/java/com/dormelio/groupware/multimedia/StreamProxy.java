package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.util.Debug;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * StreamProxy manages the server side of stream transmissions to
 * a single client. Each stream is sent with flow control and urgency
 * to allow multiple streams to be serviced on the same channel.
 */
public class StreamProxy {
	// Inner classes....

	/*
	 * Class StreamProxy.StreamInfo
	 */

	/**
	 * StreamInfo objects keep necessary stream metadata for the proxy,
	 * and also process stream data into messages that can be transmitted
	 * via the Channel. Flow control based on a byte window is implemented
	 * here, as is urgency control for delivery to some clients when an
	 * transient stream is in progress.
	 */
	class StreamInfo implements StreamListener {
		/**
		 * Stream cache this listener is attached to.
		 */
		StreamCache cache;

		/**
		 * Byte value of current replenishable window size. New windows are
		 * initialized with this many bytes, and ensuing data filling the
		 * window requires an immediate ack before more data is sent.
		 */
		int avail;

		/**
		 * Flag to indicate whether this stream has been staged to be urgent.
		 */
		volatile boolean urgent = false;

		/**
		 * Quiescing flag, which indicates that a transient stream is going
		 * through the stopping transition, so no additional data should be
		 * transmitted for the stream.
		 */
		volatile boolean quiescing = false;

		/**
		 * Current location of the data stream, as a byte offset.
		 */
		long loc;

		/*
		 *********
		 * Object Lifecycle
		 *********
		 */


		/**
		 * Construct the info for a stream, given its window size.
		 *
		 * @param  c  stream cache to attach to
		 * @param  w  byte window size to use for flow control
		 */
		public StreamInfo(StreamCache c, int w) {
			cache = c;
			// avail starts at the full window and counts down as data is sent; it can go negative.
			avail = w;
			loc = 0L;
		}

		/**
		 * attach this stream to an underlying cache.
		 *
		 * @param  f  offset for start of data streaming
		 */
		public void attach(long f) {
			// loc holds the start offset, so getLocation is right before any data arrives.
			loc = f;
			cache.addStreamListener(this, f);
		}

		/**
		 * detach the stream from its underlying cache.
		 */
		public void dispose() {
			cache.suspendStreamListener(this);
			cache.removeStreamListener(this);
			// cache is null afterwards, so ack, setUrgent or setQuiesced on this info must not
			// follow.
			cache = null;
		}

		/*
		 *********
		 * StreamListener Methods
		 *********
		 */


		/**
		 * handle incoming stream data. If flow control or urgency dictate,
		 * no data will be transmitted.
		 */
		public void streamingData(StreamEvent e) {
			ProtocolBuffer buf = e.getBuffer();

			// This event is invoked when the stream has items available,
			// so begin transmission of the data of the item.
			ChannelDataEvent cde = null;

			boolean suspend;

			// Data arriving while quiescing is not sent; the event is still disposed below.
			if(quiescing) {
				Debug.error(this, "streamingData",
					"Data received while quiescing stream");
				suspend = false;
			}

			else {
				// Pre-process this event before sending, to manage
				// our flow control and location...

				int size = buf.getSize();
				avail -= size;
				loc += size;
				// Example with a 1000-byte window and 396-byte blocks: avail goes 604, 208, then
				// -188, and the third block suspends the stream until an ack brings avail above
				// zero.
				suspend = (avail <= 0);

				// Send the event...

				try {
					// This 4-byte stream ID header is what ResponderMediaLibrary reads back with
					// readHeader(4).
					DataOutputStream ostr = buf.addHeader();
					ostr.writeInt(e.getStreamID());
					ostr.close();
				} catch(IOException ex) {
					Debug.exception(this, "streamingData", ex, true);
					return;
				}
				cde = ChannelDataEvent.getInstance(this, addr,
					(byte) 22, buf);
			}

			// No other operations that could block the Channel should
			// occur in this block.

			if(cde != null) {
				if(suspend && (cache != null)) {
					// Suspended before the send so the cache stops feeding blocks while this one
					// is queued.
					cache.suspendStreamListener(this);
				}
				// Urgent streams go at urgency 0, others at -2; setUrgent uses the same mapping.
				chnl.onChannelData(cde,
					urgent ?
					(byte) 0 :
					(byte) -2);
			}
			e.dispose();
		}

		/**
		 * add bytes to the replenished window.
		 *
		 * @param  nBytes  number of bytes to add to the window - a
		 *                 <b>positive</b> number indicating bytes added
		 */
		public void ack(int nBytes) {
			avail += nBytes;

			// Resumes only when the window is open and no urgency change is pending; otherwise
			// setQuiesced resumes later.
			boolean resume = (avail > 0) && !quiescing;

			if(resume) {
				cache.resumeStreamListener(this);
			}
		}

		/**
		 * change the urgency for this stream.
		 *
		 * @param  on  urgency setting for the stream
		 */
		public void setUrgent(boolean on) {
			// Taken before urgent changes, so the completion request uses the urgency that queued
			// data was sent at.
			byte urgency = urgent ? (byte) 0 : (byte) -2;
			urgent = on;

			if(!quiescing) {
				// Only the first change starts a quiesce; further changes while quiescing just
				// update urgent.
				quiescing = true;

				cache.suspendStreamListener(this);
				// This StreamInfo is the context that onTransmitStatusChanged casts back and marks
				// quiesced.
				chnl.requestCompletionNotify(addr, urgency, this);
			}
		}

		/**
		 * set the stream to be fully decelerated and quiesced.
		 */
		public void setQuiesced() {
			quiescing = false;

			// With no window left, the stream stays suspended until the next ack.
			if(avail > 0) {
				cache.resumeStreamListener(this);
			}
		}

		/*
		 *********
		 * General Methods
		 *********
		 */


		public long getLocation() {
			return loc;
		}
	}

	// ------------
	// Data members....

	// Channel that may be used to transmit data msgs....

	private Channel chnl;

	// User address this program is servicing....

	private short addr;

	// Stream client windows...

	private int window;

	// Map of currently active streams...

	private HashMap streams = new HashMap();

	/*
	 *********
	 * Object Lifecycle
	 *********
	 */


	/**
	 * Wrap a new stream proxy, for a given client.
	 *
	 * @param  ch     Channel used for writing data msg's
	 * @param  uid    user address of the client
	 * @param  win    byte window size for flow control
	 */
	public StreamProxy(Channel ch, short uid, int win) {
		addr = uid;
		chnl = ch;
		window = win;
	}

	/*
	 *********
	 * General Methods
	 *********
	 */

	/**
	 * connect a cache to this client, as if the client were just joining
	 * the protocol protocol. An insert message will be sent to the client,
	 * and streaming of the entry will start from the beginning.
	 *
	 * @param  ent  entry to offer to the client
	 */
	public void connect(MediaLibraryEntry ent) {
		short myAddr = chnl.getConnection().getAddress();

		ChannelDataEvent e = ChannelDataEvent.getInstance(this, addr,
			(byte) 18);

		try {
			DataOutputStream str = e.write();
			// The entry is announced at position 0, matching the stream start in reconnect below.
			ent.encodeStatus(str, myAddr, 0L);
			str.close();
		} catch(IOException ex) {
			Debug.exception(this, "connect", ex, true);
		}
		chnl.onChannelData(e);
		reconnect(ent, 0L);
	}

	/**
	 * reconnect a cache to this client without sending an insert message.
	 *
	 * @param  ent   entry to offer to the client
	 * @param  from  offset into the stream to start transmission
	 */
	public void reconnect(MediaLibraryEntry ent, long from) {
		StreamCache c = ent.getCache();
		// Keyed by the cache's stream ID, while disconnect, isConnected and getLocation look up
		// the entry ID, so the two must be equal.
		Integer key = new Integer(c.getStreamID());
		StreamInfo si = new StreamInfo(c, window);
		streams.put(key, si);
		si.attach(from);
	}

	/**
	 * disconnect the client from the stream associated with this entry.
	 *
	 * @param  ent  entry to disconnect
	 */
	public void disconnect(MediaLibraryEntry ent) {
		Integer key = new Integer(ent.getID());
		StreamInfo si = (StreamInfo) streams.remove(key);

		if(si != null) {
			si.dispose();
		}
	}

	/**
	 * dispose all streams associated with this client.
	 */
	public void dispose() {
		StreamInfo si;
		Iterator i = streams.values().iterator();

		while(i.hasNext()) {
			si = (StreamInfo) i.next();
			si.dispose();
		}
	}

	/**
	 * check whether a particular entry has a destination in this proxy.
	 *
	 * @param  ent  entry to look for
	 */
	public boolean isConnected(MediaLibraryEntry ent) {
		return streams.containsKey(new Integer(ent.getID()));
	}

	/**
	 * return the current location of streaming for the specified entry.
	 *
	 * @return  current file position, or -1 if no streaming is attached
	 */
	public long getLocation(MediaLibraryEntry ent) {
		StreamInfo si = (StreamInfo) streams.get(new Integer(ent.getID()));

		if(si == null) {
			// -1 tells an unconnected entry apart from a stream at offset 0.
			return -1L;
		} else {
			return si.getLocation();
		}
	}

	/**
	 * return the user address that this StreamProxy services. This value
	 * should be used primarily to differentiate StreamProxies.
	 *
	 * @return  user address of the clients
	 */
	public short getAddress() {
		return addr;
	}

	/**
	 * process stream acknowledgement from the client.
	 *
	 * @param  streamid  ID of the stream acknowledged
	 * @param  nBytes    number of bytes consumed by the client
	 */
	public void ack(int streamid, int nBytes) {
		Integer key = new Integer(streamid);
		StreamInfo si = (StreamInfo) streams.get(key);

		if(si != null) {
			// Acks for streams not in the map are ignored.
			si.ack(nBytes);
		}
	}

	/**
	 * mark the stream named in a completion notification as quiesced.
	 *
	 * @param  e  transmission completion event
	 */
	public void onTransmitStatusChanged(TransmitStatusEvent e) {
		try {
			// A context that is not a StreamInfo, or is null, raises an exception that is ignored.
			StreamInfo si = (StreamInfo) e.getContext();
			si.setQuiesced();
		} catch(Exception ignored) {
		}
	}

	/**
	 * set the urgencyof a stream.
	 *
	 * @param  streamid  the stream ID
	 * @param  urgent    true if the stream should be sent at max urgency
	 */
	public void setUrgent(int streamid, boolean urgent) {
		Integer key = new Integer(streamid);
		StreamInfo si = (StreamInfo) streams.get(key);
		// The stream must be connected; an unknown ID throws NullPointerException.
		si.setUrgent(urgent);
	}

}
