package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reusable wrapper for a DataOutputStream that avoids heap allocation of
 * DataOutputStream instances by taking them from a pool.
 */
public class PooledDataOutputStream extends DataOutputStream
    implements IndirectPooledObject {

    /**
     * Guards creation of the pool shared by all instances of this class.
     */
    private static Object poolLock = new Object();
    private static IndirectObjectPool pool = null;
    private IndirectPoolProxy proxy = null;

    /**
     * Allocates a PooledDataOutputStream from an object pool
     *
     * @return An instance of this class.
     */
    @SuppressWarnings({"SynchronizeOnStaticField"})
    private static PooledDataOutputStream alloc() {
        // Built in a local and assigned only once complete; the second null test under the lock
        // prevents two pools on a concurrent first call.
        if (pool == null) {
            synchronized (poolLock) {
                if (pool == null) {
                    IndirectObjectPool iop =
                        new IndirectObjectPool(pooledDataOutputStreamClass ==
                            null ?
                            (pooledDataOutputStreamClass = classForName(
                                "com.dormelio.jinx.PooledDataOutputStream")) :
                            pooledDataOutputStreamClass);

                    pool = iop;
                }
            }
        }

        return ((PooledDataOutputStream)pool.alloc());
    }

    /**
     * Creates a PooledDataOutputStream.  This class should only be used
     * with as a returned instance from 
     * {@link #getInstance(java.io.OutputStream)}.
     * 
     * @see DataOutputStream#DataOutputStream
     */
    public PooledDataOutputStream() {
        // No target stream yet; getInstance fills the inherited field out before handing the
        // instance out.
        super(null);
    }

    /**
     * Creates an instance of DataOutputStream from a pool.  This is intended to
     * be largely transparent.
     * 
     * @param stream The stream to wrap
     */
    public static PooledDataOutputStream getInstance(OutputStream stream) {
        PooledDataOutputStream s = alloc();

        // Overwrites any stream left by the previous user of this pooled instance.
        s.out = stream;

        return (s);
    }

        /**
         * Initializes the PooledDataOutputStream.  Nothing needs to be done.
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
            // Kept so that close() can give this instance back to its pool.
            this.proxy = proxy;
        }

    /**
     * Closes the stream and returns this instance to its pool.
     *
     * @throws IOException if the close fails.
     */
    public void close()
               throws IOException {
        super.close();
        // The wrapped stream is closed, and through it any close listener runs, before the
        // instance goes back to the pool; do not use it afterwards.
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
    static Class pooledDataOutputStreamClass;
}
