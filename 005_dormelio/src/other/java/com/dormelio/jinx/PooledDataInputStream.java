package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reusable wrapper for a DataInputStream that avoids heap allocation of
 * DataInputStream instances by taking them from a pool.
 */
public class PooledDataInputStream extends DataInputStream implements IndirectPooledObject {

    /**
     * Guards creation of the pool shared by all instances of this class.
     */
    private static Object poolLock = new Object();
    private static IndirectObjectPool pool = null;
    private IndirectPoolProxy proxy = null;

    /**
     * Allocates a PooledDataInputStream from an object pool
     *
     * @return An instance of this class.
     */
    @SuppressWarnings({"SynchronizeOnStaticField"})
    private static PooledDataInputStream alloc() {
        // The pool is built in a local and published only once complete; the re-check under the
        // lock keeps concurrent first callers from creating two pools.
        if (pool == null) {
            synchronized (poolLock) {
                if (pool == null) {
                    IndirectObjectPool iop =
                        new IndirectObjectPool(pooledDataInputStreamClass ==
                            null ?
                            (pooledDataInputStreamClass = classForName(
                                "com.dormelio.jinx.PooledDataInputStream")) :
                            pooledDataInputStreamClass);

                    pool = iop;
                }
            }
        }

        return ((PooledDataInputStream)pool.alloc());
    }

    /**
     * Creates a PooledDataInputStream.  This class should only be used
     * with as a returned instance from 
     * {@link #getInstance(java.io.InputStream)}.
     * 
     * @see DataInputStream#DataInputStream
     */
    public PooledDataInputStream() {
        // No stream yet; getInstance sets the inherited field in before the instance is handed
        // out.
        super(null);
    }

    /**
     * Initializes the PooledDataInputStream.  Nothing needs to be done.
     */
    public void poInit() {
    }

    /**
     * Sets the IndirectPoolProxy that was used to associate this instance
     * with its pool.
     * 
     * @param proxy The proxy object associated with this instance.
     */
    public void poSetProxy(IndirectPoolProxy proxy) {
        // Stored so that close() can return this instance to its pool.
        this.proxy = proxy;
    }

    /**
     * Creates an instance of DataInputStream from a pool.  This is intended to
     * be largely transparent.
     * 
     * @param stream The stream used to implement the DataInputStream
     * 
     * @return An instance
     */
    public static PooledDataInputStream getInstance(InputStream stream) {
        PooledDataInputStream s = alloc();

        // Replaces whatever stream a previous user of this pooled instance had set.
        s.in = stream;

        return (s);
    }

    /**
     * Closes the stream and returns this instance to its pool.
     *
     * @throws IOException if the close fails.
     */
    public void close()
               throws IOException {
        // Closes the wrapped stream first, then returns this instance to the pool; it must not be
        // used after close().
        super.close();
        proxy.dispose();
    }
    /**
     * Fetches a class object using {@link Class#forName(String)}, but
     * handles exceptions to allow the result to be used in an
     * expression.
     *
     * @param   className The name of the class to load.
     * @return  The class object for the desired class.
     * @see     Class#forName(String)
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    static Class pooledDataInputStreamClass;
}
