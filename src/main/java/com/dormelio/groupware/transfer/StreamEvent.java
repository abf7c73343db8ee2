package com.dormelio.groupware.transfer;

import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

/**
 * This high-performance class holds stream data.
 *
 *  OPTIMIZE:  This class is pooled to avoid garbage collection of Stream
 * objects.
 *
 */
public class StreamEvent extends PooledObject
{
    private static Object streamPoolLock = new Object();
    /**
     * Created lazily on the first alloc(), once, under streamPoolLock.
     */
    private static ObjectPool streamPool = null;
    private Object source;
    private StreamCache cache;
    private int streamID;
    private ProtocolBuffer buffer;

    public void StreamEvent()
    {}

    /**
     * Initialize a pooled instance - use getInstance() instead.
     */
    private void init(Object src, int id, ProtocolBuffer buf)
    {
        source = src;
        // cache is set only for a StreamCache source. poCleanup() nulls it, so a reused instance
        // never reports a previous event's cache.
        if (source instanceof StreamCache) {
            cache = (StreamCache)source;
        }
        streamID = id;
        buffer = buf;
    }

    /**
     * Allocate an instance.
     * @return a pooled stream event.
     */
    private static StreamEvent alloc()
    {
        if (streamPool == null) {
            synchronized (streamPoolLock) {
                if (streamPool == null) {
                    ObjectPool op = ObjectPool.getInstance(
                        streamEventClass == null
                            ? (streamEventClass = classForName(
                                "com.dormelio.groupware.transfer.StreamEvent"))
                            : streamEventClass);
                    streamPool = op;
                }
            }
        }
        return (StreamEvent)streamPool.alloc();
    }

    /**
     * Clean-up when object is released.
     */
    public void poCleanup()
    {
        // Drops references so a pooled instance does not keep objects alive between uses.
        source = null;
        cache = null;
        buffer = null;
    }

    /**
     * Create an object-pooled stream data object.
     */
    public static StreamEvent getInstance(
        Object src,
        int id,
        ProtocolBuffer buf)
    {
        StreamEvent event = alloc();
        event.init(src, id, buf);
        return event;
    }

    /**
     * Return the <code>Object</code> that originated this event.
     */
    public Object getSource()
    {
        return source;
    }

    /**
     * Return the associated {@link StreamCache} if the source for this
     * event is a StreamCache or null otherwise.
     */
    public StreamCache getCache()
    {
        return cache;
    }

    /**
     * Return the data buffer.
     */
    public ProtocolBuffer getBuffer()
    {
        return buffer;
    }

    /**
     * Return the stream ID.
     */
    public int getStreamID()
    {
        return streamID;
    }

    /**
     * Called when done with this stream.
     */
    public void dispose()
    {
        // Releases the buffer, then returns this event to its pool. Neither may be used
        // afterwards. Call this only once, because a second call finds buffer null.
        buffer.dispose();
        buffer = null;
        super.dispose();
    }

    static Class streamEventClass;

    static Class classForName(String className)
    {
      try
      {
        return Class.forName(className);
      }
      catch (ClassNotFoundException cnf)
      {
        // Turns the checked exception into an error, so callers need no throws clause.
        throw new NoClassDefFoundError(cnf.getMessage());
      }
    }

}
