package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutputStream that is recycled through an IndirectObjectPool. getInstance rebinds the
 * target stream, and close returns the object to the pool.
 */
public class PooledDataOutputStream
    extends DataOutputStream
    implements IndirectPooledObject
{
    static Class pooledClass = null;

    private static Object poolLock = new Object ();

    private static IndirectObjectPool pool = null;

    private static PooledDataOutputStream alloc ()
    {
        // The pool is built once, on the first allocation, while holding poolLock.
        if (pool == null)
        {
            synchronized (poolLock)
            {
                if (pool == null)
                {
                    pool = new IndirectObjectPool
                        (pooledClass != null?pooledClass :(pooledClass = 
                        loadClass ("com.dormelio.jinx.PooledDataOutputStream")));
                }
            }
        }
        return (PooledDataOutputStream)pool.alloc ();
    }

    private IndirectPoolProxy proxy = null;

    public PooledDataOutputStream ()
    {
        // Created with no target. getInstance sets out before the stream is handed out.
        super (null);
    }

    public static PooledDataOutputStream getInstance (OutputStream os)
    {
        PooledDataOutputStream pdos = alloc ();
        pdos.out = os;
        return pdos;
    }

    // Implementation of IndirectPooledObject method.
    // There are no member variables to be cleared.
    public void poInit () { }
    public void poCleanup () { }


    public void poSetProxy (IndirectPoolProxy p)
    {
        proxy = p;
    }

    public void close ()
        throws IOException

    {
        // The target is flushed and closed before the object goes back to the pool. The object
        // must not be written to afterwards. FilterOutputStream.close does this only once per
        // object, and a pooled object is closed once per use.
        flush ();
        out.close ();
        proxy.dispose ();
    }
    static Class loadClass (String className)
    {
        try
        {
            // A missing class surfaces as NoClassDefFoundError, so callers need not handle a
            // checked exception.
            return Class.forName (className);
        }
        catch (ClassNotFoundException x)
        {
            // Convert ClassNotFoundException into a NoClassDefFoundError
            throw new java.lang.NoClassDefFoundError (x.getMessage ());
        }
    }
}
