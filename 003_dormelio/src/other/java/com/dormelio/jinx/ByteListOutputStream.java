/*
 * An OutputStream that writes straight through to a ByteList, taken from a shared pool that is
 * built on first use. getInstance binds the list and records its generation. Each write and
 * getByteList passes that generation to list.validate before delegating. close calls an optional
 * close listener and then returns the stream to the pool through its proxy, and poCleanup clears
 * the list and listener when it is reused.
 */
package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;

import java.io.IOException;
import java.io.OutputStream;

public class ByteListOutputStream
  extends OutputStream
  implements IndirectPooledObject
{
  private static Object poolLock = new Object();
  private static IndirectObjectPool pool = null;

  private static ByteListOutputStream alloc()
  {
    if (pool == null)
    {
      synchronized (poolLock)
      {
        if (pool == null)
        {
          IndirectObjectPool iop = new IndirectObjectPool(
            byteListOutputStreamClass == null
            ? byteListOutputStreamClass = classForName("com.dormelio.jinx.ByteListOutputStream")
            : byteListOutputStreamClass);

          pool = iop;
        }
      }
    }

    return (ByteListOutputStream) pool.alloc();
  }

  public static ByteListOutputStream getInstance(ByteList lst)
  {
    ByteListOutputStream stream = alloc();
    stream.setByteList(lst);
    return stream;
  }

  private ByteList list;
  private long signature;
  private ByteListCloseListener closeListener = null;
  private IndirectPoolProxy proxy;

  private void setByteList(ByteList lst)
  {
    this.list = lst;
    // The generation read here is the value every later write, getByteList and close passes to
    // list.validate.
    signature = list.poGetGeneration();
  }

  public void poInit()
  {
  }

  public void poCleanup()
  {
    list = null;
    closeListener = null;
  }

  public void poSetProxy(IndirectPoolProxy proxy)
  {
    this.proxy = proxy;
  }

  public void setCloseListener(ByteListCloseListener lst)
  {
    closeListener = lst;
  }

  public void write(int b)
    throws IOException
  {
    list.validate(signature);
    list.write(b);
  }

  public void write(byte[] buf, int off, int len)
    throws IOException
  {
    list.validate(signature);
    list.write(buf, off, len);
  }

  public ByteList getByteList()
  {
    list.validate(signature);
    return list;
  }

  public void close()
    throws IOException
  {
    // A stream whose list was cleared by poCleanup returns here, so the listener is not called and
    // the proxy is not disposed again.
    if (list == null)
    {
      return;
    }

    list.validate(signature);
    super.close();

    if (closeListener != null)
    {
      // The listener runs before the proxy is disposed, while list is still set and getByteList
      // still works.
      closeListener.streamClosed(this);
    }

    proxy.dispose();
  }

  static Class byteListOutputStreamClass;
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // Turns the checked ClassNotFoundException into an Error, so the lazy class lookup can sit
      // inside a field initialiser expression.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
