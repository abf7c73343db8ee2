/*
 * Wraps any InputStream in a reusable DataInputStream: getInstance takes an instance from an
 * IndirectObjectPool created on first use and points its inherited stream field at the given
 * stream, and close closes that stream and then calls dispose on the proxy the pool supplied
 * through poSetProxy.
 */
package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PooledDataInputStream
    extends DataInputStream
    implements IndirectPooledObject
{
    static Class pooledClass = null;

    private static Object poolLock = new Object ();

    private static IndirectObjectPool pool = null;

    private static PooledDataInputStream alloc ()
    {
        if (pool == null)
        {
            synchronized (poolLock)
            {
                // The second null check, made under poolLock, keeps two threads that both saw null
                // from each building a pool.
                if (pool == null)
                {
                    pool = new IndirectObjectPool
                        (pooledClass != null?pooledClass :(pooledClass =
                        loadClass ("com.dormelio.jinx.PooledDataInputStream")));
                }
            }
        }
        return (PooledDataInputStream)pool.alloc ();
    }

    private IndirectPoolProxy proxy = null;

    public PooledDataInputStream ()
    {
        // Instances start with no stream because the pool creates them; getInstance fills in the
        // stream later.
        super (null);
    }

    // Implementation of IndirectPooledObject method.
    // There are no member variables to be cleared.
    public void poInit () { }
    public void poCleanup () { }


    public void poSetProxy (IndirectPoolProxy p)
    {
        proxy = p;
    }

    public static PooledDataInputStream getInstance (InputStream is)
    {
        PooledDataInputStream pdis = alloc ();
        // Sets FilterInputStream's protected field directly, so one pooled object can be reused
        // with a new stream each time.
        pdis.in = is;
        return pdis;
    }

    public void close ()
        throws IOException
    {
        super.close ();
        // Runs after the stream is closed; proxy is null unless poSetProxy was called, so close
        // needs an instance that came from the pool.
        proxy.dispose ();
    }
    static Class loadClass (String className)
    {
        try
        {
            // The unchecked NoClassDefFoundError lets alloc call this without a throws clause.
            return Class.forName (className);
        }
        catch (ClassNotFoundException x)
        {
            // Convert ClassNotFoundException into a NoClassDefFoundError
            throw new java.lang.NoClassDefFoundError (x.getMessage ());
        }
    }
}
