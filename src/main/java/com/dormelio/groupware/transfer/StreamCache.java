package com.dormelio.groupware.transfer;

import com.dormelio.compatibility.TempFile;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class provides store-and-forward caching of data streamed over any
 * network transport.  Data written to the cache is forwarded to each
 * subscribing StreamListener.
 *
 */
public class StreamCache
    implements StreamListener
{
    /**
     * The size of the block to deliver in each StreamEvent.
     */
    private static final int BLOCK_SIZE = 396;

    /**
     * The file backing the cache.
     */
    private File file = null;

    /**
     * The actual cache.
     */
    private RandomAccessFile store = null;

    /**
     * The ID of this stream.
     */
    private int id;

    /**
     * The length of the entire stream.
     */
    private long size = 0;

    /**
     * The current position of the writer.
     */
    private long cursor = 0;

    /**
     * The objects subscribing to this stream.
     */
    private HashMap subscribers = new HashMap();

    /**
     * A lock object for use with listener map.
     */
    private Object listenerLock = new Object();

    /**
     * Lock for access to the store.
     */
    private Object lock = new Object();

    /**
     * Support for PropertyChangeListeners.
     */
    private CPropertyChangeSupport cSupport = new CPropertyChangeSupport(this);

    //
    // Property names
    //
    public static final String LOCATION_PROP = "location";

    /**
     * Create a cache.
     * @throws IOException if a temporary file couldn't be allocated
     */
    public StreamCache(int uid, long len)
        throws IOException
    {
        // Only this constructor, which allocates its own file, hands it to TempFile.deleteOnExit;
        // a file passed to the other constructor stays on disk until dispose() deletes it.
        this(uid, TempFile.get("StreamCache", ".xfer"), len);
        TempFile.deleteOnExit(file);
    }

    /**
     * Create a cache.
     */
    public StreamCache(int uid, File f, long len)
        throws IOException
    {
        file = f;
        // One file handle serves both the writer at cursor and every subscriber reading at its own
        // position, so each seek plus read or write runs under lock.
        store = new RandomAccessFile(file, "rw");
        size = len;
        id = uid;

        ByteArrayOutputStream bstr = new ByteArrayOutputStream(4);
        DataOutputStream dstr = new DataOutputStream(bstr);
        dstr.writeInt(id);
        dstr.close();
    }

    /**
     * Override the internal access lock.
     */
    public void setLock(Object o)
    {
        // Lets several caches share one lock. Set it before any data flows: a thread already
        // inside synchronized (lock) holds the old object and does not exclude one entering with
        // the new object.
        lock = o;
    }

    /**
     * Return our stream ID.
     */
    public int getStreamID()
    {
        return id;
    }

    /**
     * Set the current file location.
     */
    public void setLocation(long where)
    {
        // cursor marks how far the file holds valid data; subscribers never read past it. When
        // called from streamingData, listeners are notified on the writing thread while lock is
        // held.
        long prev = cursor;
        cursor = where;
        cSupport.firePropertyChange(LOCATION_PROP, prev, cursor);
    }

    /**
     * Return the location up to which data is valid.
     */
    public long getLocation()
    {
        return cursor;
    }

    /**
     * Return the length of the entire stream.
     */
    public long getLength()
    {
        return size;
    }

    /**
     * Add a stream listener for this cache.  The listener will be immediately
     * called with any data available in the cache.
     */
    public void addStreamListener(StreamListener lst)
    {
        addStreamListener(lst, 0, size);
    }

    /**
     * Add a stream listener for this cache which will start from a given
     * location.
     */
    public void addStreamListener(StreamListener lst, long from)
    {
        addStreamListener(lst, from, size);
    }

    /**
     * Add a stream listener for this cache which will traverse a
     * given segment of the stream.
     */
    public void addStreamListener(StreamListener lst, long from, long to)
    {
        // The subscriber covers positions from up to, but not including, to. A listener already
        // present is replaced by this entry, so one listener has at most one range.
        SubscriberData sd = new SubscriberData(lst);
        sd.position = from;
        sd.last = to;

        synchronized (listenerLock) {
            // Copy-on-write: transmit(), suspendStreamListener and resumeStreamListener read
            // subscribers without listenerLock, so they must see either the old or the new map and
            // never one being changed.
            HashMap newMap = (HashMap)subscribers.clone();
            newMap.put(lst, sd);
            subscribers = newMap;
        }

        // Done after publishing, on the caller's thread. The new entry starts suspended, and
        // resume() sends whatever the file already holds for its range.
        sd.resume();
    }

    /**
     * Remove a stream listener from this cache.
     */
    public void removeStreamListener(StreamListener lst)
    {
        SubscriberData sd = null;
        synchronized (listenerLock) {
            HashMap newMap = (HashMap)subscribers.clone();
            sd = (SubscriberData)newMap.remove(lst);
            subscribers = newMap;
        }
        if (sd != null) {
            // Suspending after removal stops a delivery loop that is already running at its next
            // getTransmitSize() check.
            sd.suspend();
        }
    }

    /**
     * Suspend delivery of stream data to a given StreamListener.
     */
    public void suspendStreamListener(StreamListener lst)
    {
        SubscriberData sd = (SubscriberData)subscribers.get(lst);
        if (sd != null) {
            sd.suspend();
        }
    }

    /**
     * Restart delivery of stream data to a given StreamListener.
     */
    public void resumeStreamListener(StreamListener lst)
    {
        SubscriberData sd = (SubscriberData)subscribers.get(lst);
        if (sd != null) {
            sd.resume();
        }
    }

    /**
     * StreamListener implementation.
     */
    public void streamingData(StreamEvent e)
    {
        ProtocolBuffer buf = e.getBuffer();
        boolean failed = false;
        synchronized (lock) {
            try {
                // Blocks are appended at cursor. For example, with cursor at 1000 a 396-byte
                // buffer fills 1000 to 1395 and moves cursor to 1396.
                store.seek(cursor);
                buf.writeTo(store);
                setLocation(cursor + buf.getSize());
            } catch (IOException ex) {
                // The block is lost, so the stream ends at what was written, and the subscribers
                // waiting for the rest are told below that it aborted.
                size = cursor;
                failed = true;
            }
        }
        // The data is now copied into the file, so the pooled event and its buffer are released
        // before forwarding. Forwarding runs outside lock, and each block read takes it again.
        e.dispose();
        transmit();
        if (failed) {
            Iterator i = subscribers.values().iterator();
            while (i.hasNext()) {
                ((SubscriberData)i.next()).dispose();
            }
        }
    }

    /**
     * StreamListener implementation.
     */
    public void streamAbort(StreamEvent e)
    {
        try {
            // Trims the expected length to what the file actually holds. size bounds only
            // listeners added later; existing subscribers keep their own last.
            size = store.length();
        } catch (IOException ex) {
        }
        transmit();
    }

    /**
     * Get rid of this cache.
     */
    public void dispose()
    {
        // Each unfinished subscriber is sent streamAbort. Once the file is closed and deleted, a
        // running delivery loop fails its read, finds no file and stops without logging.
        Iterator i = subscribers.values().iterator();
        while (i.hasNext()) {
            SubscriberData sd = (SubscriberData)i.next();
            i.remove();
            sd.dispose();
        }
        try {
            store.close();
        } catch (IOException ex) {
        }
        file.delete();
    }

    /**
     * Add a PropertyChangeListener to this StreamCache.
     */
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        cSupport.addPropertyChangeListener(l);
    }

    /**
     * Add a PropertyChangeListener to this StreamCache for a particular
     * property.
     */
    public void addPropertyChangeListener(String prop, PropertyChangeListener l)
    {
        cSupport.addPropertyChangeListener(prop, l);
    }

    /**
     * Remove a PropertyChangeListener from this StreamCache.
     */
    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        cSupport.removePropertyChangeListener(l);
    }

    /**
     * Remove a PropertyChangeListener from this StreamCache for a particular
     * property.
     */
    public void removePropertyChangeListener(
        String prop,
        PropertyChangeListener l)
    {
        cSupport.removePropertyChangeListener(prop, l);
    }

    /**
     * Run through all of our listeners and transmit all available data.
     */
    private void transmit()
    {
        // Iterates a snapshot of the map. A listener added during the loop is not seen here, but
        // addStreamListener starts that listener's delivery itself.
        Iterator i = subscribers.values().iterator();
        while (i.hasNext()) {
            SubscriberData sd = (SubscriberData)i.next();
            if (!sd.isSuspended()) {
                sd.transmit();
            }
        }
    }

    /*
     * Actual data associated with a listener or a particular
     * subscriber.
     */
    class SubscriberData
    {
        /**
         * Set to null once position reaches last. That marks the subscriber finished, and
         * transmit() and dispose() then do nothing.
         */
        private StreamListener listener = null;
        private boolean suspended = true;
        /**
         * Allows one delivery loop per subscriber. A second caller returns at once, and the loop
         * already running picks up the data.
         */
        private boolean transmitting = false;
        private long position = 0;
        private long last = size;

        public SubscriberData(StreamListener lst)
        {
            listener = lst;
        }

        public void resume()
        {
            boolean doTransmit;
            synchronized (this) {
                // Only a change from suspended while no loop is running starts delivery. Otherwise
                // the running loop sees the cleared flag at its next getTransmitSize().
                doTransmit = suspended && !transmitting;
                suspended = false;
            }
            if (doTransmit) {
                if (XferDebug.CACHE.show()) {
                    Debug.message("Stream " + id + " resumed.");
                }
                transmit();
            }
        }

        public void suspend()
        {
            if (XferDebug.CACHE.show()) {
                Debug.message("Stream " + id + " suspended.");
            }
            synchronized (this) {
                // Takes effect at the loop's next getTransmitSize(); a block already read is still
                // delivered.
                suspended = true;
            }
        }

        public boolean isSuspended()
        {
            synchronized (this) {
                return suspended;
            }
        }

        public boolean isComplete()
        {
            synchronized (this) {
                return position == last;
            }
        }

        public void transmit()
        {
            synchronized (this) {
                if (listener == null) {
                    return;
                }
                if (transmitting) {
                    return;
                }
                transmitting = true;
            }

            int nBytes;
            while ((nBytes = getTransmitSize()) > 0) {
                ProtocolBuffer buf = ProtocolBuffer.getInstance();
                synchronized (lock) {
                    try {
                        // streamingData moves the same file pointer, so the seek and read must not
                        // interleave with a write.
                        store.seek(position);
                        buf.readFrom(store, 0, nBytes);
                    } catch (IOException ex) {
                        buf.dispose();
                        if (!file.exists()) {
                            // something weird happened, possibly the
                            // cache has been disposed. We'll pack up
                            // and quit.
                            break;
                        }
                        Debug.message(
                            "reading "
                                + nBytes
                                + " bytes at "
                                + position
                                + " (file contains "
                                + cursor
                                + "/"
                                + size
                                + ")");
                        Debug.exception(this, "transmit", ex, true);
                        break;
                    }
                    synchronized (this) {
                        // position advances only after a successful read.
                        position += nBytes;
                    }
                }
                // Called outside both locks, so the listener may call back into this cache, as
                // StreamProxy does to suspend itself. The listener receives the pooled event and
                // buffer and releases them.
                listener.streamingData(
                    StreamEvent.getInstance(
                        StreamCache.this,
                        id,
                        buf));
            }
        }

        /**
         * Return the amount of data which can be transmitted.
         */
        private synchronized int getTransmitSize()
        {
            // Only full BLOCK_SIZE blocks are sent, except a final short block that ends the
            // range. With last 1000 and position 792, remaining is 208: cursor 1000 sends 208
            // bytes, while cursor 900 (avail 108) waits.
            long remaining = last - position;
            long avail = Math.min(cursor, last) - position;
            int nBytes = 0;

            if (remaining == 0) {
                // transmitting stays true here, so a finished subscriber never starts another
                // loop.
                listener = null;
                return 0;
            }

            if (!isSuspended()) {
                if (avail >= BLOCK_SIZE || avail == remaining) {
                    nBytes = (int)Math.min(avail, BLOCK_SIZE);
                }
            }
            if (nBytes == 0) {
                // Cleared in the same monitor that resume() uses. A resume() racing the end of the
                // loop therefore either sees the loop continue or sees transmitting false and
                // starts a new one, so no wake-up is lost.
                transmitting = false;
            }
            return nBytes;
        }

        public void dispose()
        {
            // Only unfinished subscribers are told of the abort; their event carries a fresh empty
            // buffer.
            if (listener != null) {
                ProtocolBuffer buf = ProtocolBuffer.getInstance();
                StreamEvent event = StreamEvent.getInstance(
                    StreamCache.this,
                    id,
                    buf);
                listener.streamAbort(event);
            }
        }
    }
}
