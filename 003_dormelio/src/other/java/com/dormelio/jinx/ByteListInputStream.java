/*
 * An InputStream over a ByteList, taken from a shared pool that is built on first use. getInstance
 * sets it up with a byte count and a consume flag. Every call first passes the generation captured
 * at setup to list.validate, then reads from a cursor that only moves forward and stops once the
 * count is used up. close can consume bytes from the list, then returns the stream to the pool
 * through its proxy, so the instance must not be used afterwards.
 */
package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;

import java.io.IOException;
import java.io.InputStream;

public class ByteListInputStream
  extends InputStream
  implements IndirectPooledObject
{
  private static Object poolLock = new Object();
  private static IndirectObjectPool pool = null;

  // IndirectPooledObject implementation

  public void poInit()
  {
  }

  public void poCleanup()
  {
    list = null;
  }

  public void poSetProxy(IndirectPoolProxy proxy)
  {
    this.proxy = proxy;
  }

  private static ByteListInputStream alloc()
  {
    // The second null test inside the lock keeps two threads that both saw null from each building
    // a pool.
    if (pool == null)
    {
      synchronized (poolLock)
      {
        if (pool == null)
        {
          IndirectObjectPool op = new IndirectObjectPool(
            byteListInputStreamClass == null
            ? byteListInputStreamClass = classForName("com.dormelio.jinx.ByteListInputStream")
            : byteListInputStreamClass);

          pool = op;
        }
      }
    }

    return (ByteListInputStream) pool.alloc();
  }

  private ByteList list;
  private int remaining;
  private int remove;
  private int cursor;
  private long signature;
  private IndirectPoolProxy proxy;

  static ByteListInputStream getInstance(ByteList lst, int length, boolean consume)
  {
    ByteListInputStream stream = alloc();
    stream.list = lst;
    stream.remaining = length;
    stream.cursor = 0;
    // Captured once here and passed to list.validate on every later call on this stream.
    stream.signature = lst.poGetGeneration();
    if (consume)
    {
      // With consume set, close passes the full length to list.consume, whether or not all of
      // those bytes were read.
      stream.remove = length;
    }
    else
    {
      stream.remove = 0;
    }

    return stream;
  }

  public int read()
    throws IOException
  {
    if (list == null)
      throw new IOException("Stream is closed.");

    list.validate(signature);

    if (remaining <= 0)
    {
      return -1;
    }

    int value = list.read(cursor);
    ++cursor;
    --remaining;
    return value;
  }

  public int read(byte[] buf, int off, int len)
    throws IOException
  {
    int nBytes = 0;

    if (list == null)
      throw new IOException("Stream is closed.");

    list.validate(signature);

    if (remaining == 0)
    {
      return -1;
    }

    // Clamps the request to what is left: len 100 with 40 remaining asks the list for at most 40,
    // and cursor and remaining advance only by what list.read returns.
    len = Math.min(len, remaining);

    nBytes = list.read(cursor, buf, off, len);
    if (nBytes > 0)
    {
      cursor += nBytes;
      remaining -= nBytes;
    }

    return nBytes;
  }

  public void close()
  {
    if (list != null)
    {
      list.validate(signature);

      if (remove > 0)
      {
        list.consume(remove);
      }

      // Clearing list first makes a second close a no-op, so the proxy is disposed only once.
      list = null;
      proxy.dispose();
    }
  }

  public int available()
  {
    return remaining;
  }

  public ByteList getByteList()
  {
    if (list != null)
    {
      list.validate(signature);
    }

    return list;
  }

  static Class byteListInputStreamClass;
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
