package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;
import com.dormelio.util.ObjectPool;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  A streaming output interface for ByteList.  Instantiation is handled by the
 *  factory as this class is pooled.
 */
public class ByteListOutputStream
    extends OutputStream
    implements IndirectPooledObject
{
   // Object pool lock
   private static Object poolLock = new Object();

   // Indirect object pool for ByteListOutputStream instances
   private static IndirectObjectPool pool = null;

   // Set when object pooling is disabled; streams are then created new
   private static boolean unpooled = false;

   // The list to write bytes
   private ByteList list;

   // A listener for streamClosed events
   private ByteListCloseListener closeListener = null;

   // Set by the first close, so a second one does nothing
   private boolean closed = false;

   // Underlying object generation (for ByteList object)
   private long signature;

   // Indirect pool proxy for cleanup
   private IndirectPoolProxy proxy;


   /**
    *  Attempts to allocate an output stream if one is available, otherwise one
    *  is created
    *
    * @return a new byte list output stream
    */
   private static ByteListOutputStream alloc()
   {
      // Once pooling is found disabled, every later call creates a fresh stream without locking.
      if (unpooled)
         return new ByteListOutputStream();

      if (pool == null)
      {
         synchronized (poolLock)
         {
            if (ObjectPool.isEnabled())
            {
               // Re-checked under the lock so racing threads create only one pool.
               if (pool == null)
               {
                  IndirectObjectPool iop =
                     new IndirectObjectPool(ByteListOutputStream.class);
                  pool = iop;
               }
            }
            else
            {
               unpooled = true;
               return new ByteListOutputStream();
            }
         }
      }
      return (ByteListOutputStream)pool.alloc();
   } // alloc()


   /**
    *  Creates an output stream for a byte list.
    *
    * @param lst list to assume control of
    *
    * @return a new byte list output stream
    */
   public static ByteListOutputStream getInstance(ByteList lst)
   {
      ByteListOutputStream s = alloc();
      s.closed = false;
      s.setByteList(lst);
      return s;

   } // getInstance()


   private void setByteList(ByteList lst)
   {
      list = lst;
      // lst must be non-null; reading its generation fails otherwise.
      signature = list.poGetGeneration();

   } // setByteList()


   /**
    *  Pooled object implementation.
    */
   public void poInit()
   {
   } // poInit()


   /**
    *  Pooled object implementation.
    */
   public void poCleanup()
   {
      list = null;
      // Cleared so a reused stream never notifies a previous owner's listener.
      closeListener = null;

   } // poCleanup()


   /**
    *  Assumes a proxy for the indirect-pooled object.  The proxy is disposed
    *  of when the parent stream is closed.
    *
    * @param proxy indirect object proxy for disposing this object
    */
   public void poSetProxy(IndirectPoolProxy proxy)
   {
      this.proxy = proxy;
   } // poSetProxy()


   /**
    *  Sets the close listener for this output stream.  Only one close listener
    *  can be assigned to the object at a time.
    *
    * @param lst the close listener
    */
   public void setCloseListener(ByteListCloseListener lst)
   {
      closeListener = lst;
   } // setCloseListener()


   /**
    *  Writes the byte value to the underlying byte buffer
    *
    * @param b a byte
    *
    * @throws IOException if the data could not be written
    */
   public void write(int b)
      throws IOException
   {
      list.write(b);
   } // write()


   /**
    *  Writes a portion of the buffer to the underlying byte list
    *
    * @param buf byte buffer
    * @param off first byte to write
    * @param len number of bytes to write
    *
    * @throws IOException if the data could not be written
    */
   public void write(byte[] buf, int off, int len)
      throws IOException
   {
      list.write(buf, off, len);
   } // write()


   /**
    * Getter for the list.
    *
    * @return Returns the list.
    */
   public ByteList getByteList()
   {
      return list;
   } // getByteList()


   /**
    *  Closes the output stream.  If there are no listeners the data can be
    *  lost forever.
    *
    * @throws IOException if something goes wrong.
    */
   public void close()
      throws IOException
   {
      if (closed)
         return;
      closed = true;
      super.close();

      // The listener runs before pool release and can still read getByteList().
      if (closeListener != null)
         closeListener.streamClosed(this);

      // Streams created without the pool have no proxy and are simply dropped.
      if (proxy != null)
         proxy.dispose();

   } // close()


} // ByteListOutputStream
