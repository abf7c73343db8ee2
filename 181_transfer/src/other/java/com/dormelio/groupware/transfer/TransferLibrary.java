package com.dormelio.groupware.transfer;

import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.RecvWindow;
import com.dormelio.jinx.RecvWindowListener;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.jinx.TransmitStatusListener;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base for transfer libraries.  Handles administrating the entries table
 * and implements the ChannelDataListener and TransmitStatusListener interfaces for
 * association with a suitable Channel.
 *
 */
public abstract class TransferLibrary
   implements ChannelDataListener, TransmitStatusListener, Urgency
{
   /** generic upload/download window size */
   protected static final int WINDOW_SIZE = 32000;

   /**
    * Request identifier indicating a request involves no local operation and will
    * have no associated {@link FileTransferRequestListener}
    */
   public static final int NULL_REQUEST = -1;

   protected I18n i18n = new I18n(this);

   // The channel this library is associated with
   protected Channel channel = null;

   // id -> TransferLibraryEntry
   private HashMap entries = new HashMap();

   // unique id for requests
   private int requestID = 1;
   /**
    * Separate lock so id allocation does not wait on the entry or request locks.
    */
   private Object requestLock = new Object();

   // objects interested in library changes
   private LinkedList listeners = new LinkedList();
   private Object listenerLock = new Object();

   /**
    * In-progress requests:
    * request id -> FileTransferRequestListener interested in request notifications
    */
   private HashMap requests = new HashMap();

   private DebugFlag logFlag = null;

   /**
    * The Window listener all subclasses will use so as to be able to issue
    * "sendAck()" messages to their peers
    */
   protected RecvWindowListener windowListener = new RecvWindowListener()
   {
      // src is the RecvWindow and context the TransferLibraryEntry it was created with; other
      // types fail the casts below.
      public void sendAck(Object src, Object context)
      {
         TransferLibrary.this.doSendAck((RecvWindow)src,
            (TransferLibraryEntry)context);
      }
   };

   /**
    * Constructor
    *
    * @param chnl the channel to use for communication with peers
    */
   public TransferLibrary(Channel chnl)
   {
      channel = chnl;

      // The debug flag is named after the channel, e.g. a channel "files" uses "log.files";
      // without a channel "log.transfer" is used.
      if (chnl == null)
         logFlag = Debug.getDebugFlag("log.transfer");
      else
         logFlag = Debug.getDebugFlag("log." +
            chnl.getName());
   }

   public void setChannel(Channel chnl)
   {
      channel = chnl;
      if (chnl == null)
         logFlag = Debug.getDebugFlag("log.transfer");
      else
         logFlag = Debug.getDebugFlag("log." +
            chnl.getName());
   }

   public Iterator iterator()
   {
      // Read-only view over the current snapshot; later inserts or deletes replace the map and are
      // not reflected.
      return Collections.unmodifiableCollection(entries.values()).iterator();
   }

   public Set keys()
   {
      // Returns a copy, so callers may modify it freely.
      return new HashSet(entries.keySet());
   }

   public TransferLibraryEntry get(int id)
   {
      // Null when no entry has this id.
      return (TransferLibraryEntry)entries.get(new Integer(id));
   }

   public void addFileTransferListener(FileTransferListener ftl)
   {
      synchronized (listenerLock)
      {
         if (!listeners.contains(ftl))
         {
            // Copy-on-write: readers iterate the old list without locking, so a listener added
            // here is not seen by a fire in progress.
            LinkedList nl = (LinkedList)listeners.clone();
            nl.add(ftl);
            listeners = nl;
         }
      }
   }

   public void removeFileTransferListener(FileTransferListener ftl)
   {
      synchronized (listenerLock)
      {
         // Copied even when ftl is absent, keeping iteration in the fire methods lock-free.
         LinkedList nl = (LinkedList)listeners.clone();
         nl.remove(ftl);
         listeners = nl;
      }
   }

   protected void fireFileAdded(FileTransferItem item)
   {
      /* Iterate across the group and propogate the event */
      Iterator i = listeners.iterator();
      while (i.hasNext())
      {
         FileTransferListener ftl = (FileTransferListener)i.next();
         try { ftl.fileAdded(item); }
         catch(Throwable t) { Debug.exception(this, "fireFileAdded", t, true); }

         if (logFlag.show())
         {
            String chnl = ((channel != null) ? channel.getName() : "transfer");
            String owner = item.getOwner();
            // An owner of " ---" is logged as "preload"; any other owner is quoted.
            if (owner.equals(" ---"))
            {
               owner = "preload";
            }
            else
            {
               owner = ("\"" + owner + "\"");
            }
            Debug.log(item.getName() + "(" + item.getMimeType() +
               "," + item.getLength() + "b) added to the " +
               chnl + " library by " + owner);
         }
      }
   }

   protected void fireFileRemoved(FileTransferItem item)
   {
      /* Iterate across the group and propogate the event */
      Iterator i = listeners.iterator();
      while (i.hasNext())
      {
         FileTransferListener ftl = (FileTransferListener)i.next();
         try { ftl.fileRemoved(item); }
         catch(Throwable t) { Debug.exception(this, "fireRemoveFile", t, true); }
      }
   }

   protected void fireFileChanged(FileTransferItem item)
   {
      /* Iterate across the group and propogate the event */
      Iterator i = listeners.iterator();
      while (i.hasNext())
      {
         FileTransferListener ftl = (FileTransferListener)i.next();
         try { ftl.fileChanged(item); }
         catch(Throwable t) { Debug.exception(this, "fireRemoveFile", t, true); }
      }
   }

   protected void fireTransferError(FileTransferException ex)
   {
      /* Iterate across the group and propogate the event */
      Iterator i = listeners.iterator();
      while (i.hasNext())
      {
         FileTransferListener ftl = (FileTransferListener)i.next();
         try { ftl.transferError(ex); }
         catch(Throwable t) { Debug.exception(this, "fireTransferError", t, true); }
      }
   }

   protected void insert(int id, TransferLibraryEntry entry)
   {
      synchronized (this)
      {
         // Entries are replaced with a fresh map rather than edited, so iterator(), size() and the
         // unlocked readers always see a consistent snapshot.
         HashMap newEntries = (HashMap)entries.clone();
         newEntries.put(new Integer(id), entry);

         entries = newEntries;
      }

      /* Propogate a file addition event */
      fireFileAdded(entry);
   }

   protected TransferLibraryEntry delete(int id)
   {
      TransferLibraryEntry ent = null;

      synchronized (this)
      {
         HashMap newEntries = (HashMap)entries.clone();
         // Yields null when the id is not present.
         ent = (TransferLibraryEntry)newEntries.remove(new Integer(id));

         entries = newEntries;
      }

      /* Propogate a file removed event */
      fireFileRemoved(ent);

      return ent;
   }

   public boolean contains(int id)
   {
      return entries.containsKey(new Integer(id));
   }

   public boolean isEmpty()
   {
      return entries.isEmpty();
   }

   public int size()
   {
      return entries.size();
   }

   // Abstract load(file) : requestID
   public abstract int load(File file, Map info, FileTransferRequestListener rl);
   public abstract int load(URL file, Map info, FileTransferRequestListener rl);

   public abstract int remove(int id, FileTransferRequestListener rl);

   // Abstract urgency mutators (from Urgency interface)
   public abstract void setUrgent(int id, boolean urgent);

   /**
    * Sends an incremental "OK" message from the local recv window
    * designated by "entry" to its peer (or host for downloads).
    * @param window the receive window
    * @param entry the TransferLibraryEntry the window belongs to
    */
   protected abstract void doSendAck(RecvWindow window, TransferLibraryEntry entry);

   // Abstract method to handle an incoming message
   public abstract void onChannelData(ChannelDataEvent e);
   // Abstract method to handle local transmit status changes
   public abstract void transmitStatusChange(TransmitStatusEvent e);
   // Abstract method to add a proxy for the given address
   public abstract void addProxy(short addr);
   // Abstract method to remove the proxy for the given address
   public abstract void removeProxy(short addr);

   protected Connection getConnection()
   {
      if (channel == null) return null;
      return channel.getConnection();
   }

   public Object getLock()
   {
      // Without a channel the library itself is the lock; otherwise all libraries on the
      // connection share its message lock.
      if (channel == null) return this;
      return getConnection().getMessageLock();
   }

   public void dispose()
   {
      ArrayList disposal = new ArrayList();

      /* do state changes quickly */
      synchronized (this)
      {
         for (Iterator i = entries.values().iterator(); i.hasNext(); )
         {
            TransferLibraryEntry entry = (TransferLibraryEntry)i.next();
            i.remove();
            disposal.add(entry);
         }
      }

      /* do heavy duty disposal afterwards (close files, etc.) */
      for (Iterator i = disposal.iterator(); i.hasNext(); )
      {
         TransferLibraryEntry entry = (TransferLibraryEntry)i.next();
         i.remove();
         entry.dispose();
      }
   }

   protected void disconnectProxy(StreamProxy proxy)
   {
      short addr = proxy.getAddress();

      synchronized (this)
      {
         for (Iterator i = entries.values().iterator(); i.hasNext(); )
         {
            TransferLibraryEntry entry = (TransferLibraryEntry)i.next();

            proxy.disconnect(entry);

            // An entry fed by the departing proxy is re-marked with -32767, the source value
            // sendOK and sendError treat as having no remote address.
            if (entry.getSource() == addr)
            {
               entry.setSource((short)-32767);
            }
         }
      }
   }

   protected void sendOK(short addr, int seq, int id)
   {
      // local requests (no remote address) complete directly
      if (addr == -32767 || addr == 0)
      {
         completeRequest(seq, id);
         return;
      }

      try
      {
         /* Send the completion acknowledgement */
         ChannelDataEvent e = ChannelDataEvent.getInstance(this, addr,
            (byte)11);
         DataOutputStream str = e.write();
         // Payload order is the request sequence, then the transfer id; the peer must read them in
         // this order.
         str.writeInt(seq);   // request sequence identifier
         str.writeInt(id);   // completed transfer identifier
         str.close();
         channel.onChannelData(e);
      }
      catch (IOException iox)
      {
         Debug.exception(this, "sendOK", iox, true);
      }
   }

   protected void sendError(short addr, int seq, I18nMessage msg)
   {
      // local requests (no remote address) are reported directly
      if (addr == -32767 || addr == 0)
      {
         // A negative seq, such as NULL_REQUEST, has no registered listener, so the error is
         // broadcast to every FileTransferListener instead.
         if (seq >= 0)
            completeRequest(seq, new FileTransferException(seq, msg));
         else
            fireTransferError(new FileTransferException(seq, msg));
         return;
      }

      try
      {
         ChannelDataEvent e = ChannelDataEvent.getInstance(this, addr,
            (byte)15);
         DataOutputStream str = e.write();
         // Payload order is the request sequence, then the serialized message.
         str.writeInt(seq);   // request sequence identifier
         msg.write(str);      // error message
         str.close();
         channel.onChannelData(e);
      }
      catch (IOException ex)
      {
         Debug.exception(this, "sendError", ex, true);
      }
   }

   protected void sendError(short addr, int seq, String msg, String context, String details)
   {
      sendError(addr, seq, new I18nMessage(TransferLibrary.class, msg, context, details));
   }

   protected void beginRequest(int id, FileTransferRequestListener lst)
   {
      // Negative ids are reserved (NULL_REQUEST is -1), so they can never be registered and
      // completeRequest ignores them.
      if (id < 0)
         throw new IllegalArgumentException("Invalid Request id: " + id);

      synchronized (requests)
      {
         requests.put(new Integer(id), lst);
      }
   }

   protected void completeRequest(int id, int uid)
   {
      // Negative ids were never registered, so there is nothing to notify.
      if (id < 0) return;

      FileTransferRequestListener lst;
      synchronized (requests)
      {
         // Removing the listener means each request is notified at most once; a later completion
         // for the same id finds nothing.
         lst = (FileTransferRequestListener)requests.remove(new Integer(id));
      }

      if (lst != null)
         try { lst.notifyComplete(id, uid); }
         catch (Throwable t) { Debug.exception(this, "completeRequest", t, true); }
   }

   protected FileTransferRequestListener getRequest(int id)
   {
      FileTransferRequestListener req = null;
      synchronized (requests)
      {
         req = (FileTransferRequestListener)requests.get(new Integer(id));
      }

      return req;
   }

   protected void completeRequest(int id, FileTransferException ex)
   {
      if (id < 0) return;

      FileTransferRequestListener lst;
      synchronized (requests)
      {
         // Same single-shot rule as the success path: the listener is removed before being told of
         // the failure.
         lst = (FileTransferRequestListener)requests.remove(new Integer(id));
      }

      if (lst != null)
         try { lst.notifyException(id, ex); }
         catch (Throwable t) { Debug.exception(this, "completeRequest", t, true); }
   }

   protected int getNextRequestID()
   {
      int id;

      synchronized (requestLock)
      {
         // Ids start at 1 and increase by one per call; after 2147483647 calls the value wraps
         // negative, which beginRequest rejects.
         id = requestID++;
      }

      return id;
   }
}
