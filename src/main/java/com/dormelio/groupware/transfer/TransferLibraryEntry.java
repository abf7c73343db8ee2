package com.dormelio.groupware.transfer;

import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.groupware.imps.filetransfer.FileTransferProgressListener;
import com.dormelio.groupware.imps.filetransfer.TransferActivityListener;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.RecvWindow;
import com.dormelio.jinx.RecvWindowListener;
import com.dormelio.jinx.ShortList;
import com.dormelio.util.Debug;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A file in the transfer library. It is either known only by its server identifiers or backed by a
 * local StreamCache. It tracks the server load progress, a per-bucket status histogram, the set of
 * users active on it, and any pending asynchronous writes of its data.
 */
public class TransferLibraryEntry implements FileTransferItem
{
   /**
    * Shared by all entries, so request IDs are unique across the whole library. Guarded by
    * requestLock and starts at 1.
    */
   private static int nextRequest = 1;

   private int uid;
   private String name;
   private String mime;
   private long length;
   private BigInteger auth;
   private StreamCache cache = null;
   private short source = 0;
   private RecvWindow window = null;
   private String owner = null;
   private HashMap attrs = null;
   /** The path of the file last written from this entry, or null. */
   private String saveLocation = null;

   /**
    * The sign encodes the state: 100 is complete, 0 to 99 is loading, negative is incomplete.
    */
   private byte serverPct = 0;
   /**
    * One count per STATUS_PERCENT bucket, so its length fixes how many shorts encodeProgress and
    * decodeProgress move per entry.
    */
   private short[] status = new short[TransferProtocol.STATUS_PERCENT.length];
   private HashMap requests = new HashMap();
   private Urgency urgency = null;

   /**
    * Also the lock for activeListeners. That array is replaced and never changed in place, so
    * setActive can iterate a snapshot without holding the lock.
    */
   private HashSet activeUsers = new HashSet();
   private TransferActivityListener[] activeListeners =
      new TransferActivityListener[0];

   /**
    * With BASE_PRIORITY at 2 this starts at -2.
    */
   private byte priority = (byte)(TransferProtocol.BASE_PRIORITY - 4);

   static private Object requestLock = new Object();

   /**
    * Copies the entry's cached stream to a file or a caller stream on its own thread, receiving
    * the data as a StreamListener of the cache. It stays in the entry's requests map from
    * construction until finish, which is how cancelWrite and dispose reach it.
    */
   static class WriteRequest extends WorkerThread implements StreamListener
   {
      private int req;
      private File file = null;
      private DataOutputStream stream = null;
      private final TransferLibraryEntry entry;
      private FileTransferProgressListener listener = null;
      private long nWritten = 0;
      private int percent = 0;

      public WriteRequest(
         TransferLibraryEntry entry,  File f, FileTransferProgressListener lst
      )
      {
         super("Transfer Write Thread - " + entry.name, Thread.NORM_PRIORITY);
         this.entry = entry;
         Integer key = getNextRequest();

         req = key.intValue();
         file = f;
         listener = lst;

         // Registered before start() so the returned ID can be cancelled at once, even before run
         // has attached to the cache.
         synchronized (entry.requests)
         {
            entry.requests.put(key, this);
         }

         start();
      }

      public WriteRequest(
         TransferLibraryEntry entry, OutputStream out,
         FileTransferProgressListener lst
      )
      {
         super("Transfer Write Thread - " + entry.name, Thread.NORM_PRIORITY);
         this.entry = entry;

         Integer key = getNextRequest();

         req = key.intValue();
         // A caller-supplied stream is never closed by finish, which closes file targets only.
         stream = new DataOutputStream(out);
         listener = lst;

         synchronized (entry.requests)
         {
            entry.requests.put(key, this);
         }

         start();
      }

      public int getRequestID()
      {
         return req;
      }

      public void streamingData(StreamEvent e)
      {
         ProtocolBuffer buf = e.getBuffer();

         try
         {
            buf.writeTo(stream);
         }
         catch (IOException iox)
         {
            // A failed write ends the request: the listener hears the error, cancel deletes any
            // partial file, and the buffer is still disposed.
            listener.exceptionNotify(req, iox);
            cancel();
            e.dispose();
            return;
         }

         nWritten += buf.getSize();

         // Integer percent, e.g. 500 of 2000 bytes gives 25. Listeners hear only when this changes
         // or the last byte arrives, so a write makes at most about 101 notifications.
         int nPct = (int)(nWritten * 100 / entry.length);
         // Completion needs the byte count to match the length exactly.
         boolean done = (nWritten == entry.length);

         if (nPct != percent || done)
         {
            listener.progressNotify(req, nPct, done);
            percent = nPct;

            if (done)
            {
               finish(false);
            }
         }

         e.dispose();
      }

      public void streamAbort(StreamEvent e)
      {
         finish(true);
         listener.exceptionNotify(req, new IOException("Stream aborted"));
      }

      public void run()
      {
         // Only the file constructor leaves stream null. The file is opened here, so a failure
         // reaches the listener rather than the constructor's caller.
         if (stream == null)
         {
            try
            {
               stream = new DataOutputStream(new FileOutputStream(file));
            }
            catch (IOException iox)
            {
               listener.exceptionNotify(req, iox);
               cancel();
               return;
            }
         }

         entry.cache.addStreamListener(this);

         // An empty cache delivers no data, so the request is completed here instead of waiting
         // for streamingData.
         if (entry.cache.getLength() == 0)
         {
            finish(false);
            listener.progressNotify(req, 100, true);
         }
      }

      public void cancel()
      {
         finish(true);
      }

      /**
       * Unregisters the request and detaches it from the cache. Only a file target is closed, and
       * with delete set the file is removed, so a cancelled or failed write leaves no partial
       * file.
       */
      public void finish(boolean delete)
      {
         synchronized (entry.requests)
         {
            entry.requests.remove(new Integer(req));
         }

         entry.cache.removeStreamListener(this);

         if (file != null)
         {
            if (stream != null)
            {
               try
               {
                  stream.close();
               }
               catch (IOException iox)
               {}
            }

            if (delete)
            {
               file.delete();
            }
         }
      }
   }

   /**
    * Turns an asynchronous write into a blocking one. The listener callbacks record completion or
    * the first error, and waitFor sleeps until either is seen.
    */
   class RequestWaiter implements FileTransferProgressListener
   {
      private int req;
      private IOException iox = null;
      private boolean done = false;

      public RequestWaiter(File f)
      {
         req = write(f, this);
      }

      public RequestWaiter(OutputStream out)
      {
         req = write(out, this);
      }

      public void exceptionNotify(int req, IOException iox)
      {
         synchronized (this)
         {
            this.iox = iox;
            notifyAll();
         }
      }

      public void progressNotify(int req, int pct, boolean done)
      {
         // Intermediate progress is ignored; only the final notification wakes the waiter.
         if (!done)
         {
            return;
         }

         synchronized (this)
         {
            this.done = true;
            notifyAll();
         }
      }

      public void waitFor() throws IOException
      {
         IOException x = null;

         synchronized (this)
         {
            while (!done && iox == null)
            {
               try
               {
                  wait();
               }
               catch (InterruptedException ix)
               {
                  // An interrupt cancels the underlying write and ends the wait with
                  // InterruptedIOException.
                  cancelWrite(req);
                  iox = new InterruptedIOException();
               }
            }

            x = iox;
         }

         if (x != null)
         {
            throw x;
         }
      }
   }

   /**
    * Creates a new library entry having the given identifiers. This constructor
    * indicates that the data is not available locally (i.e. server only).
    *
    * @param id file ID number.
    * @param length total length of the file.
    * @param auth authorization code for the file, may be null.
    * @param name name of the file.
    * @param type mime type of the file data.
    * @param owner handle of the user who does the upload.
    * @param attrs attributes map.
    * @param lst listener to handle timeouts on the reliable transfer, can be
    * null to disable reliable transfer.
    * @param urgency window for high-priority requests.
    */
   public TransferLibraryEntry(
      int id, long length, BigInteger auth, String name, String type,
      String owner,Map attrs, RecvWindowListener lst, Urgency urgency
   )
   {
      uid = id;
      this.name = name;
      mime = type;
      this.length = length;
      this.auth = auth;
      this.owner = owner;
      this.urgency = urgency;

      // The attributes are copied into a new map, so later changes to the caller's map do not show
      // here. A null map gives an empty one.
      if (attrs != null)
         this.attrs = new HashMap(attrs);
      else
         this.attrs = new HashMap();

      // With no listener there is no receive window, and write and reset skip it.
      if (lst != null)
         window = new RecvWindow(
            TransferProtocol.WINDOW_MSEC, TransferProtocol.WINDOW_MIN,
            TransferProtocol.WINDOW_MAX, lst, this
         );

      // An empty file counts as complete on the server at once: 100 percent and one count in the
      // last bucket.
      if (this.length == 0)
      {
         serverPct = 100;
         status[status.length - 1] = 1;
      }
   }

   /**
    * Creates a new library entry with the given identifiers and storage. This
    * constructor indicates that the data is available locally (i.e. complete
    * or incomplete file traffic).
    *
    * @param cache stream cache for the content.
    * @param auth authorization code for the file, may be null.
    * @param name name of the file.
    * @param type mime type of the file data.
    * @param owner handle of the user who does the upload.
    * @param attrs attributes map.
    * @param lst listener to handle timeouts on the reliable transfer, can be
    * null to disable reliable transfer.
    * @param urgency window for high-priority requests.
    */
   public TransferLibraryEntry(
      StreamCache cache, BigInteger auth, String name, String type,
      String owner, Map attrs, RecvWindowListener lst, Urgency urgency
   )
   {
      this.cache = cache;
      // The identifier and length come from the cache, so the entry matches the stream it stores.
      // The empty-file rule below is the same as in the other constructor.
      uid = cache.getStreamID();
      this.auth = auth;
      this.name = name;
      mime = type;
      length = cache.getLength();
      this.owner = owner;
      this.urgency = urgency;

      if (attrs != null)
         this.attrs = new HashMap(attrs);
      else
         this.attrs = new HashMap();

      if (lst != null)
         window =
            new RecvWindow(
               TransferProtocol.WINDOW_MSEC, TransferProtocol.WINDOW_MIN,
               TransferProtocol.WINDOW_MAX, lst, this
            );

      if (length == 0)
      {
         serverPct = 100;
         status[status.length - 1] = 1;
      }
   }

   /**
    * Gets the file name.
    *
    * @return descriptive name string.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Gets the file data mime type.
    *
    * @return mime type string.
    */
   public String getMimeType()
   {
      return mime;
   }

   /**
    * Gets the unique identifier associated with the file.
    *
    * @return UID value of the file.
    */
   public int getUID()
   {
      return uid;
   }

   /**
    * Gets the total file size in bytes.
    *
    * @return number of bytes in the file.
    */
   public long getLength()
   {
      return length;
   }

   /**
    * Gets the current file location (i.e. the number of complete bytes in the
    * file from offset zero). If there is no storage associated with the file,
    * this method returns zero.
    *
    * @return current number of locally stored file bytes.
    */
   public long getPosition()
   {
      return (cache == null ? 0 : cache.getLocation());
   }

   public boolean isComplete()
   {
      // With no cache the position is 0, so only a zero-length entry counts as complete.
      return (getLength() == getPosition());
   }

   /**
    * Sets the cache for the entry.
    *
    * @param c new stream cache reference.
    */
   public void setCache(StreamCache c)
   {
      cache = c;
   }

   /**
    * Gets the stream cache associated with this library entry.
    *
    * @return stream cache, or null if this entry is not locally stored.
    */
   public StreamCache getCache()
   {
      return cache;
   }

   /**
    * Passes received library data to the stream cache, if any, and records
    * its size on the receive window.
    *
    * @param b ProtocolBuffer containing the data to store in the file.
    */
   public void write(ProtocolBuffer b)
   {
      // The cache gets a clone rather than b itself. The window is credited with b's size whether
      // or not a cache exists.
      if (cache != null)
         cache.streamingData(StreamEvent.getInstance(this, uid, (ProtocolBuffer)b.clone()));

      if (window != null)
         window.recv(b.getSize());
   }

   /**
    * Writes library data from the stream to the given file synchronously. This
    * method blocks until the file write is complete.
    *
    * @param f new file to receive the data.
    * @exception IOException thrown if the file write fails.
    * @exception InterruptedIOException thrown if the thread is interrupted
    * while waiting for the file write to complete.
    */
   public void write(File f) throws IOException
   {
      // The write starts inside the RequestWaiter constructor. waitFor then blocks until
      // completion, an error or an interrupt.
      saveLocation = f.getPath();
      RequestWaiter w = new RequestWaiter(f);

      w.waitFor();
   }

   /**
    * Writes library data from the stream to the given stream synchronously.
    * This method blocks until the file write is complete.
    *
    * @param out new stream to receive the data.
    * @exception IOException thrown if the stream write fails.
    * @exception InterruptedIOException thrown if the thread is interrupted
    * while waiting for the stream write to complete.
    */
   public void write(OutputStream out) throws IOException
   {
      RequestWaiter w = new RequestWaiter(out);

      w.waitFor();
   }

   /**
    * Writes library data from the stream to the given file asynchronously. The
    * listener is notified upon completion or interruption of the file write.
    *
    * @param f new file to receive the data.
    * @param lst listener to be notified of progress or completion
    *
    * @return request ID for the data stream to the file.
    */
   public int write(File f, FileTransferProgressListener lst)
   {
      saveLocation = f.getPath();
      WriteRequest request = new WriteRequest(this, f, lst);

      return request.getRequestID();
   }

   /**
    * Writes library data from the stream to the given stream asynchronously.
    * The listener is notified upon completion or interruption of the stream
    * write.
    *
    * @param out new stream to be written
    * @param lst listener to be notified of progress or completion
    *
    * @return request ID for the data stream to the output stream.
    */
   public int write(OutputStream out, FileTransferProgressListener lst)
   {
      WriteRequest request = new WriteRequest(this, out, lst);

      return request.getRequestID();
   }

   /**
    * Cancels the specified ongoing write to file operation. If a partial file
    * has been written, it is deleted.
    *
    * @param req request ID associated with the write operation to be
    * cancelled.
    */
   public void cancelWrite(int req)
   {
      WriteRequest request = null;

      synchronized (requests)
      {
         // cancel is called after the lock is released. An unknown or already finished ID does
         // nothing.
         request = (WriteRequest)requests.get(new Integer(req));
      }

      if (request != null)
      {
         request.cancel();
      }
   }

   /**
    * Gets the value of a named attribute. If the named attribute is not
    * present, this method returns null.
    *
    * @param nm attribute name.
    *
    * @return attribute value, or null if no value is defined.
    */
   public String getAttribute(String nm)
   {
      return (String)attrs.get(nm);
   }

   /**
    * Gets the attributes values as a read-only Map of Strings indexed by
    * Strings.
    *
    * @return attribute map.
    */
   public Map getAttributes()
   {
      return Collections.unmodifiableMap(attrs);
   }

   /**
    * Sets the value of a named attribute.
    *
    * @param nm attribute name.
    * @param val attribute value.
    */
   public void setAttribute(String nm, String val)
   {
      attrs.put(nm, val);
   }

   /**
    * Gets the file the data of this entry was last written to.
    *
    * @return the path of that file, or null if the data was not written to a file.
    */
   public String getSaveLocation()
   {
      return saveLocation;
   }

   /**
    * Gets the optional authorization code for the file.
    *
    * @return authorization code.
    */
   public BigInteger getAuthCode()
   {
      return auth;
   }

   /**
    * Sets the source of the upload data.
    *
    * @param src client user handle code.
    */
   public void setSource(short src)
   {
      this.source = src;
   }

   /**
    * Gets the source of the upload data.
    *
    * @return user handle code of the uploader.
    */
   public short getSource()
   {
      return source;
   }

   /**
    * Gets the user handle of the owner of the file. This may be the handle
    * string of any user, not just the peer whose library it is in.
    *
    * @return handle string describing the owner.
    */
   public String getOwner()
   {
      return owner;
   }

   /**
    * Gets the completion state of the file load on the server. This method
    * returns true if the file was fully received and saved on the server or is
    * zero bytes in length.
    *
    * @return true if the file load is complete on the server, false otherwise.
    */
   public boolean isServerComplete()
   {
      return ((serverPct == 100) | (length == 0));
   }

   /**
    * Determines if the file is actively being loaded on the server. This method
    * returns true if the file is currently being transferred.
    *
    * @return true if the file is currently loading on the server, false if the
    * file is complete, incomplete, or not being uploaded.
    */
   public boolean isLoading()
   {
      return ((serverPct >= 0) && (serverPct < 100) && (length > 0));
   }

   /**
    * Determines if the file upload on the server is incomplete. This method
    * returns true if the server percentage is negative and the file is not
    * empty.
    *
    * @return true if the file upload is incomplete, and no upload activity is
    * taking place.
    */
   public boolean isIncomplete()
   {
      return ((serverPct < 0) && (length > 0));
   }

   /**
    * Determines if the file is being uploaded by this client. This method
    * returns true if the file has an authorization code and is not complete on
    * the server.
    *
    * @return true if the file is an upload in progress.
    */
   public boolean isUploading()
   {
      return (auth != null) && (!auth.equals("")) && !isServerComplete();
   }

   /**
    * Gets the percent of the file upload completed on the server. This method
    * always returns 100 if the total length of the file is zero.
    *
    * @return transfer completion percent on the server.
    */
   public int getServerPercent()
   {
      return ((length == 0) ? (byte)100 : serverPct);
   }

   public boolean setServerPercent(byte pct)
   {
      // Returns true only when the value differs, so callers can tell whether anything changed.
      boolean changed = serverPct != pct;

      serverPct = pct;

      return changed;
   }

   public short[] getStatusHist()
   {
      return status.clone();
   }

   public void getStatusHist(short[] hist)
   {
      // Copies as many counts as both arrays hold. A longer hist keeps its extra entries
      // untouched.
      System.arraycopy(status, 0, hist, 0, Math.min(status.length, hist.length));
   }

   public short getStatusCount(int idx)
   {
      // idx must be below STATUS_PERCENT.length, or the array access throws.
      return status[idx];
   }

   public boolean setStatusCount(int idx, short n)
   {
      boolean changed = status[idx] != n;

      status[idx] = n;

      return changed;
   }

   /**
    * Causes the given listener to be notified when the state of this entry
    * changes with respect to the given client. A set of client handles is
    * managed by this entry, and listeners are notified as the user state moves
    * between active and inactive, relative to the given user handle.
    *
    * @param lst listener to receive events.
    */
   public void addActivityListener(TransferActivityListener lst)
   {
      // Adding the same listener twice does nothing: the loop returns before the new array is
      // installed.
      synchronized (activeUsers)
      {
         int n = activeListeners.length;
         TransferActivityListener[] copy = new TransferActivityListener[n + 1];

         for (int i = 0; i < n; i++)
         {
            TransferActivityListener l = activeListeners[i];

            if (l == lst)
            {
               return;
            }

            copy[i] = l;
         }

         copy[n] = lst;
         activeListeners = copy;
      }
   }

   /**
    * Removes a listener from the active set. The listener will not be notified
    * when later changes in state occur.
    *
    * @param lst listener to remove.
    */
   public void removeActivityListener(TransferActivityListener lst)
   {
      synchronized (activeUsers)
      {
         int n = activeListeners.length;

         if (n == 0)
         {
            return;
         }

         TransferActivityListener[] copy = new TransferActivityListener[n - 1];
         int j = 0;

         for (int i = 0; i < n; i++)
         {
            TransferActivityListener l = activeListeners[i];

            if (l != lst)
            {
               // Once n-1 non-matching listeners have been kept, lst is not in the array, so the
               // method returns unchanged. E.g. with n = 3 and lst absent, the third listener
               // would overflow the 2-slot copy.
               if (j >= n - 1 )
               {
                  return;
               }

               copy[j++] = l;
            }
         }

         activeListeners = copy;
      }
   }

   public void setActive(short who, boolean active)
   {
      // Both states are read before the update, and the changes below are judged against them.
      boolean wasActive = isActive();
      boolean wasUserActive = isActive(who);

      synchronized (activeUsers)
      {
         if (active)
            activeUsers.add(ShortList.get(who));
         else
            activeUsers.remove(ShortList.get(who));
      }

      // Urgency follows the entry as a whole. It changes only when the first user becomes active
      // or the last one leaves.
      if (wasActive != isActive())
      {
         urgency.setUrgent(uid, isActive());
      }

      // Listeners hear only about a real change for this user; repeating the same state is silent.
      // One failing listener is logged and does not stop the rest.
      if (wasUserActive != active)
      {
         TransferActivityListener[] listeners = activeListeners;

         for (int i = 0; i < listeners.length; i++)
         {
            try
            {
               listeners[i].activityChange(this, who, active);
            }
            catch (Throwable t)
            {
               Debug.exception(this, "setActive", t, true);
            }
         }
      }
   }

   public boolean isActive(short who)
   {
      return activeUsers.contains(ShortList.get(who));
   }

   public boolean isActive()
   {
      return !activeUsers.isEmpty();
   }

   public void dispose()
   {
      ArrayList list;

      // The requests are copied first because cancel removes each one from the map, and that must
      // not happen while the map's values are being iterated.
      synchronized (requests)
      {
         list = new ArrayList(requests.values());
      }

      Iterator i = list.iterator();

      while (i.hasNext())
      {
         WriteRequest req = (WriteRequest)i.next();

         req.cancel();
      }

      // Afterwards getPosition returns 0 and getCache returns null.
      if (cache != null)
      {
         cache.dispose();
         cache = null;
      }
   }

   public void reset()
   {
      if (window != null)
         window.reset();
   }

   /**
    * Record layout is int uid, byte serverPct, then one short per status bucket. This matches the
    * LIB_STATUS entries decoded in TransferProtocol.
    */
   public void encodeProgress(DataOutputStream out) throws IOException
   {
      out.writeInt(uid);
      out.writeByte(serverPct);

      for (int i = 0; i < status.length; i++)
      {
         out.writeShort(status[i]);
      }
   }

   /**
    * Reads everything encodeProgress writes except the uid, which the caller must already have
    * read.
    */
   public void decodeProgress(DataInputStream in) throws IOException
   {
      serverPct = in.readByte();

      for (int i = 0; i < status.length; i++)
      {
         status[i] = in.readShort();
      }

   }

   public void encodeStatus(DataOutputStream out, short addr) throws IOException
   {
      encodeStatus(out, addr, getPosition());
   }

   /**
    * The record layout matches LIB_PUSH and LIB_SYNC entries: id, name, type, owner, length,
    * position, key string, attributes. from is sent as the position, so a status can offer data
    * from any offset.
    */
   public void encodeStatus(
      DataOutputStream out, short addr, long from
   ) throws IOException
   {
      out.writeInt(uid);
      out.writeUTF(name);
      out.writeUTF(mime);
      out.writeUTF(owner);
      out.writeLong(length);
      out.writeLong(from);

      // Without an addr or an auth code, the key field is an empty string.
      if ((addr == 0) || (auth == null))
         out.writeUTF("");
      else
         out.writeUTF(
            DiffieHellman.getKeyString(auth, Short.toString(addr))
         );

      TransferProtocol.writeAttrs(out, attrs);
   }

   public void setPriority(byte pri)
   {
      priority = pri;
   }

   public byte getPriority()
   {
      return priority;
   }

   public String toString()
   {
      return (
         name + "(" + uid + "," + mime + "," + getPosition() + "/" + getLength() +
         ")"
      );
   }

   /**
    * Boxed because the ID is also the key in each entry's requests map.
    */
   static private Integer getNextRequest()
   {
      int req;

      synchronized (requestLock)
      {
         req = nextRequest++;
      }

      return new Integer(req);
   }
}
