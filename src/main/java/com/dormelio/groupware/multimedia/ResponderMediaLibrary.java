package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.util.Debug;
import com.sun.java.util.collections.Iterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ResponderMediaLibrary maintains a local collection of information
 * about server media library entries. The primary change made from
 * MediaLibrary is overriding the media cache, since proxy entries
 * don't handle caches directly.
 */
public class ResponderMediaLibrary extends MediaLibrary {

	/*
	 * Class RMLEntry
	 */

	/**
	 * RMLEntry objects are proxies for media library entries used by
	 * ResponderMediaLibrary. Proxies maintain a stream ID and size for
	 * a complete stream, but do not contain a StreamCache - which
	 * can only be used by ResponderMediaLibrary in conjunction with
	 * storage capacity external to the entry.
	 */
	class RMLEntry extends MediaLibraryEntry {
		// Data structures....

		long posn = 0L;

		/*
		 *********
		 * Object Lifecycle Methods
		 *********
		 */


		/**
		 * construct a new entry, which will have a null cache since no
		 * external storage is available for this proxy yet.
		 *
		 * @param  id    unique ID for the stream
		 * @param  len   length in bytes of the stream data
		 * @param  name  descriptive name for the stream
		 * @param  type  MIME type of the stream
		 */
		public RMLEntry(int id, long len, String name, String type) {
			// The cache argument is null, and getCache and setCache below keep it that way. posn
			// starts at 0 and counts the bytes received for the stream.
			super(id, len, null, name, type);
		}

		/*
		 *********
		 * Accessor Methods
		 *********
		 */


		/**
		 * return the current playback position. This value is transmitted
		 * from the server to any mid-stream clients joining this resource.
		 */
		public long getPosition() {
			return posn;
		}

		/**
		 * save the current playback position.
		 *
		 * @param  where  position in stream of latest received data
		 */
		public void setPosition(long where) {
			posn = where;
		}

		/*
		 *********
		 * MediaLibraryEntry Overrides
		 *********
		 */

		/**
		 * return the current data cache for this stream. Returns null,
		 * since external storage is not available for this entry.
		 */
		public StreamCache getCache() {
			return null;
		}

		/**
		 * ignore attempts to set the stream cache. Caches cannot be
		 * manipulated using this proxy.
		 *
		 * @param  cache  Not used.
		 */
		public void setCache(StreamCache cache) {}
	}

	/*
	 *********
	 * Object Lifecycle Methods
	 *********
	 */


	/**
	 * construct an empty proxy library.
	 */
	public ResponderMediaLibrary() {
		super(null);
	}

	/*
	 *********
	 * MediaLibrary Overrides
	 *********
	 */

	/**
	 * removing entries from a proxy library is not supported. Use the
	 * supplied <tt>onChannelData(ChannelDataEvent)</tt> method
	 * to manipulate the library.
	 *
	 * @param  id  unique stream ID for the entry
	 */
	public void remove(int id) {
		// Always throws; entries leave this library only through the delete message handled in
		// onChannelData.
		throw new RuntimeException("Remove operation not supported from responders.");
	}

	/**
	 * handle incoming Channel messages, to dispatch and maintain the
	 * data stream with the server.
	 *
	 * @param  event  the incoming message
	 */
	public void onChannelData(ChannelDataEvent event) {
		DataInputStream istr = null;
		DataOutputStream ostr = null;
		RMLEntry entry = null;
		String name = null;
		String type = null;
		ChannelDataEvent resp = null;
		ProtocolBuffer buf = null;

		try {
			istr = event.read();

			switch(event.getCommand()) {
			case 18:
				// Adding a single entry, close to (but not exactly) a
				// push of the local library to the new proxy client.

				int id = istr.readInt();
				// Fields must be read in this order: ID, name, type, length, position, then a
				// string that is read only to consume it.
				name = istr.readUTF();
				type = istr.readUTF();
				long len = istr.readLong();
				long posn = istr.readLong();
				istr.readUTF();

				// The cast holds because entries are inserted only here. A repeated insert for a
				// known ID keeps the first length, name and type and only updates the position.
				entry = (RMLEntry) get(id);

				if(entry == null) {
					entry = new RMLEntry(id, len, name, type);
					insert(id, entry);
				}
				entry.setPosition(posn);
				break;

			case 20:
				// Deleting an entry

				id = istr.readInt();
				delete(id);
				break;

			case 22:
				// Stream data, prefixed by the stream ID
				buf = event.getBuffer();
				// The stream ID is a 4-byte header on the buffer, added by
				// StreamProxy.streamingData. istr is set to null so the cleanup at the end does
				// not close it twice.
				istr.close();
				istr = buf.readHeader(4);
				id = istr.readInt();
				istr.close();
				istr = null;
				entry = (RMLEntry) get(id);

				// Data for an unknown ID is dropped and never acknowledged.
				if(entry == null) {
					break;
				}
				posn = entry.getPosition() + buf.getSize();
				entry.setPosition(posn);

				// Example: position 40000 with 20000 acknowledged gives 20000 unacked, which
				// passes the 16000 threshold; the message carries 20000 and the acknowledged mark
				// moves to 40000.
				long unacked = entry.getPosition() - entry.getAcknowledged();

				// acknowledge received data once enough has accumulated
				if(unacked >= 16000) {
					resp = ChannelDataEvent.getInstance(this, (short) 0,
						(byte) 23);
					ostr = resp.write();
					ostr.writeInt(entry.getID());
					ostr.writeInt((int) unacked);
					ostr.close();
					// Sent to address 0, the server.
					super.channel.onChannelData(resp);
					entry.setAcknowledged(entry.getPosition());
				}

				break;
			}
		} catch(IOException ex) {
			Debug.exception(this, "onChannelData", ex, true);
		}

		// Closes the input on every path, including the early break for an unknown ID and a logged
		// IOException.
		if(istr != null) {
			try {
				istr.close();
			} catch(IOException ignored) {
			}
		}
	}

	/*
	 *********
	 * TransmitStatusListener Overrides
	 *********
	 */

	/**
	 * handle changes in the Channel transmit status. This receiver does
	 * not acknowledge status, so change are ignored.
	 *
	 * @param  e  the status change object
	 */
	public void transmitStatusChange(TransmitStatusEvent e) {}

	/*
	 *********
	 * ClientProxy Overrides
	 *********
	 */

	/**
	 * remove a proxy client from the library. This object ignores
	 * remove operations since there are no other client proxies.
	 *
	 * @param  addr  address of the client to remove.
	 */
	public void removeProxy(short addr) {}

	/**
	 * start receiving stream data for the entry. This override requests
	 * additional data from the server if there are any more bytes to
	 * receive for the stream.
	 *
	 * @param  id  unique ID number for the stream
	 */
	public void startHook(int id) {
		MediaLibraryEntry ent = get(id);

		if(ent == null) {
			return;
		}

		// No request goes out for unknown or complete entries; the request carries only the stream
		// ID.
		if(ent.isComplete()) {
			return;
		}
		ChannelDataEvent e = ChannelDataEvent.getInstance(this, (short) 0,
			(byte) 24);

		try {
			DataOutputStream ostr = e.write();
			ostr.writeInt(id);
			ostr.close();
		} catch(IOException ex) {
			Debug.exception(this, "startHook", ex, true);
			return;
		}
		super.channel.onChannelData(e);
	}

	/**
	 * respond to notification that the client has joined the
	 * protocol. This override sends the status of every library entry
	 * to the server, which acts as the only proxy.
	 *
	 * @param  addr  address of the connecting client
	 */
	public void addProxy(short addr) {
		// we can only act as a proxy for the server
		if(addr != 0) {
			throw new IllegalArgumentException("Only the server may be a client proxy.");
		}

		// The channel must be set before the joined state arrives, otherwise this throws out of
		// channelStateChanged.
		if(super.channel == null) {
			throw new IllegalStateException("Cannot add procy when not connected.");
		}

		ChannelDataEvent e =
			ChannelDataEvent.getInstance(this, (short) 0,
			(byte) 21);

		try {
			DataOutputStream ostr = e.write();
			Iterator i = iterator();
			while(i.hasNext()) {
				MediaLibraryEntry ent =
					(MediaLibraryEntry) i.next();

				// Each entry's status is written and its acknowledged mark reset to its position,
				// so later acks count only bytes received after this point.
				ent.encodeStatus(ostr, getConnection().getAddress());
				ent.setAcknowledged(ent.getPosition());
			}
			// A zero int follows the last entry.
			ostr.writeInt(0);
			ostr.close();
			super.channel.onChannelData(e);
		} catch(IOException ex) {
			Debug.exception(this, "addProxy", ex, true);
		}
	}

}
