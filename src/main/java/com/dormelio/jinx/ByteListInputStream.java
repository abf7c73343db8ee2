package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;
import com.dormelio.util.ObjectPool;

import java.io.IOException;
import java.io.InputStream;

/**
 *  A streaming I/O interface for the ByteList lightweight input-stream.
 */
public class ByteListInputStream
    extends InputStream
    implements IndirectPooledObject
{
   /** Object pool lock. */
   private static Object poolLock = new Object();

   /** Indirect object pool for ByteListInputStream instances.  */
   private static IndirectObjectPool pool = null;

   /** Set when object pooling is disabled; streams are then created new. */
   private static boolean unpooled = false;

   /** Data source.  */
   private ByteList list;

   /** amount of data yet to be read by stream consumers.  */
   private int remaining;

   /** Number of bytes that need to be consumed.  */
   private int remove;

   /** Cursor at which to seek.  */
   private int cursor;

   /** Underlying object generation (for ByteList object). */
   private long signature;

   /** Indirect pool proxy for cleanup.  */
   private IndirectPoolProxy proxy;


   /**
    *  Pooled ByteListInput stream does not need this method.  The data block
    *  is initless.
    */
   public void poInit()
   {
   } // poInit()


   /**
    *  Removes reference to underlying byte list.
    */
   public void poCleanup()
   {
      list = null;
   } // poCleanup()


   /**
    *  Applies a pool proxy to the input stream instance.
    *
    * @param proxy indirect object proxy for disposing this object
    */
   public void poSetProxy(IndirectPoolProxy proxy)
   {
      this.proxy = proxy;
   } // poSetProxy()


   /**
    *  Attempts to allocate an input stream from the pool, otherwise one
    *  is created.
    *
    * @return a new byte list input stream
    */
   private static ByteListInputStream alloc()
   {
      // Once pooling is found disabled, every later call creates a fresh stream without touching
      // the lock.
      if (unpooled)
         return new ByteListInputStream();

      // The pool is created lazily under poolLock. The inner null check stops two racing threads
      // from both creating it.
      if (pool == null)
      {
         synchronized (poolLock)
         {
            if (ObjectPool.isEnabled())
            {
               if (pool == null)
               {
                  IndirectObjectPool op =
                     new IndirectObjectPool(ByteListInputStream.class);
                  pool = op;
               }
            }
            else
            {
               unpooled = true;
               return new ByteListInputStream();
            }
         }
      }
      // Pooled streams are returned through their proxy in close().
      return (ByteListInputStream)pool.alloc();
   }


   /**
    *  Takes an instance of ByteList and applies it
    *
    * @param lst     byte-list to assume control of
    * @param length  number of bytes to read from the input stream
    * @param consume if bytes are to be removed from the list at close, then
    *                <code>true</code>
    *
    * @return a new byte list input stream
    */
   static ByteListInputStream getInstance(
                  ByteList lst, int length, boolean consume)
   {
      ByteListInputStream s = alloc();
      s.list = lst;
      s.remaining = length;
      s.cursor = 0;
      s.signature = lst.poGetGeneration();
      // When consuming, close() removes exactly length bytes from the list, however many were
      // actually read.
      if (consume)
         s.remove = length;
      else
         s.remove = 0;
      return s;

   } // getInstance()


   /**
    *  Attempts to read the next byte from the byte-list.
    *
    * @return next byte
    *
    * @throws IOException if the stream is closed
    */
   public int read()
      throws IOException
   {
      if (list == null)
         throw new IOException("Stream is closed.");

      // End of stream once length bytes have been read.
      if (remaining <= 0)
         return -1;

      // cursor is an offset into the list. Reading never removes bytes; removal happens only in
      // close().
      int value = list.read(cursor);
      ++cursor;
      --remaining;
      return value;

   } // read()


   /**
    *  Attempts to read at most len bytes of data from the input stream into
    *  the specified array.  The first byte read is stored into element
    *  <code>buf[off]</code>, the next one into <code>buf[off+1]</code>, and so
    *  on.  The number of bytes read is, at most, equal to <code>len</code>.
    *  Let k be the number of bytes actually read; these bytes will be stored
    *  in elements <code>buf[off]</code> through <code>buf[off+k-1]</code>,
    *  leaving elements <code>buf[off+k]</code> through
    *  <code>buf[off+len-1]</code> unaffected.
    *
    * @param buf area to write data into
    * @param off offset into the buffer
    * @param len amount of data to put into the buffer
    *
    * @return amount of data actually read
    *
    * @throws IOException closed stream
    */
   public int read(byte[] buf, int off, int len)
      throws IOException
   {
      int nBytes = 0;

      if (list == null)
         throw new IOException("Stream is closed.");
      // End of stream once length bytes have been read.
      if (remaining == 0)
         return -1;

      // Never reads past this stream's length. For example, len 100 with 30 remaining asks for at
      // most 30.
      len = Math.min(len, remaining);

      nBytes = list.read(cursor, buf, off, len);

      // Counters move only on a positive count, so a zero or negative return leaves the position
      // unchanged.
      if (nBytes > 0)
      {
         cursor += nBytes;
         remaining -= nBytes;
      }

      return nBytes;

   } // read()


   /**
    *  Closes the input stream, consumes the stream's bytes from the byte list
    *  if requested, and releases the stream through its pool proxy.
    */
   public void close()
   {
      // A second close does nothing because list is cleared below.
      if (list != null)
      {
         if (remove > 0)
            list.consume(remove);

         list = null;

         // Streams created without the pool have no proxy.
         if (proxy != null)
            proxy.dispose();
      }
   } // close()


   /**
    *  Gets the amount of bytes remaining in the stream.
    *
    * @return number of bytes remaining
    */
   public int available()
   {
      return remaining;
   } // available()


   /**
    * Getter for the list.
    *
    * @return Returns the list.
    */
   public ByteList getByteList()
   {
      return list;
   } // getByteList()


} // ByteListInputStream
