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
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.log.LogSupport;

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
 * Interface to the <I>File Transfer</I> protocol. A
 * <code>TransferLibrary</code> represents the download library and other data
 * shared through the <I>File Transfer</I> protocol.
 */
public abstract class TransferLibrary
    implements ChannelDataListener, TransmitStatusListener, Urgency
{
    /**
     * The size of the transfer "window".
     */
    protected final static int WINDOW_SIZE = 32000;

    /**
     * Value for request ID indicating that no request was generated.
     */
    public final static int NULL_REQUEST = -1;

    /**
     * I18n support for this class and offspring.
     */
    protected I18n i18n = I18n.create(this);

    /**
     * The channel associated with this object.
     */
    protected Channel channel = null;

    /**
     * Map of transfer entries
     */
    private HashMap entries;

    /**
     * The request id.
     */
    private int requestID;

    /**
     * The request id lock.
     */
    private Object requestLock;

    /**
     * The transfer listeners.
     */
    private LinkedList listeners;

    /**
     * The listener list lock.
     */
    private Object listenerLock;

    /**
     * Outstanding requests.
     */
    private HashMap requests;

    /**
     * The debug logging flag.
     */
    private DebugFlag logFlag;

    /**
     * The <code>RecvWindowListener</code> which causes acks to be sent.
     */
    protected RecvWindowListener windowListener =
        new RecvWindowListener() {
            // The window's context object is the library entry the acks are for.
            public void sendAck(Object src, Object context)
            {
                doSendAck((RecvWindow)src, (TransferLibraryEntry)context);
            }
        };

    /**
     * Create an instance of TransferLibrary.
     */
    public TransferLibrary(Channel chnl)
    {
        entries = new HashMap();
        listeners = new LinkedList();
        listenerLock = new Object();
        requestLock = new Object();
        // Starting at 1 keeps generated IDs clear of NULL_REQUEST.
        requestID = 1;
        requests = new HashMap();
        channel = chnl;
        // The debug flag follows the channel name: channel "files" uses "log.files", and no
        // channel uses "log.transfer".
        if(chnl == null)
            logFlag = DebugFlag.get("log.transfer");
        else
            logFlag = DebugFlag.get("log." + chnl.getName());
    }

    /**
     * Set the channel of this library; <code>null</code> is allowed.
     */
    public void setChannel(Channel chnl)
    {
        channel = chnl;
        if(chnl == null)
            logFlag = DebugFlag.get("log.transfer");
        else
            logFlag = DebugFlag.get("log." + chnl.getName());
    }

    /**
     * Obtain an iterator over the entries.
     * @return entry iterator
     * @see com.dormelio.groupware.imps.filetransfer.FileTransferItem
     */
    public Iterator iterator()
    {
        // insert and delete replace the map rather than change it, so this iterator keeps the
        // contents it started with.
        return Collections.unmodifiableCollection(entries.values()).iterator();
    }

    /**
     * Obtain a copy of the keys.
     * @return key set
     */
    public Set keys()
    {
        // This is a copy, so callers may change it without touching the table.
        return new HashSet(entries.keySet());
    }

    /**
     * Obtain the entry corresponding to <code>id</code>.
     * @return the entry, or <code>null</code> if <code>id</code> does not
     * correspond to an existing entry.
     * @see com.dormelio.groupware.imps.filetransfer.FileTransferItem
     */
    public TransferLibraryEntry get(int id)
    {
        return (TransferLibraryEntry)entries.get(new Integer(id));
    }

    /**
     * Add a file transfer listener.
     *
     * @param ftl FileTransferListener to add.
     */
    public void addFileTransferListener(FileTransferListener ftl)
    {
        // The listener list is copy-on-write. The fire methods iterate without the lock, and a
        // listener that is already present is not added twice.
        synchronized(listenerLock) {
            if(!listeners.contains(ftl)) {
                LinkedList nl = (LinkedList)listeners.clone();
                nl.add(ftl);
                listeners = nl;
            }
        }
    }

    /**
     * Remove a file transfer listener.
     *
     * @param ftl FileTransferListener to remove.
     */
    public void removeFileTransferListener(FileTransferListener ftl)
    {
        // Removing a listener that isn't registered still swaps in an identical copy.
        synchronized(listenerLock) {
            LinkedList nl = (LinkedList)listeners.clone();
            nl.remove(ftl);
            listeners = nl;
        }
    }

    /**
     * Fire the file added event.
     */
    protected void fireFileAdded(FileTransferItem item)
    {
        // This iterates the list as it was when the call began. A throwing listener is logged and
        // the rest are still notified.
        Iterator i = listeners.iterator();

        while(i.hasNext()) {
            FileTransferListener ftl = (FileTransferListener)i.next();
            try {
                ftl.fileAdded(item);
            } catch(Throwable t) {
                LogSupport.exception(this, "fireFileAdded", t, true);
            }

            if(logFlag.show()) {
                String chnl = channel != null ? channel.getName() : "transfer";
                String owner = item.getOwner();
                // An owner of " ---" is logged as a preload.
                if(owner.equals(" ---"))
                    owner = "preload";
                else
                    owner = "\"" + owner + "\"";

                LogSupport.log(item.getName() + "(" + item.getMimeType() +
                               "," + item.getLength() + "b) added to the " +
                               chnl + " library by " + owner);
            }
        }
    }

    /**
     * Fire the file removed event.
     */
    protected void fireFileRemoved(FileTransferItem item)
    {
        Iterator i = listeners.iterator();

        while(i.hasNext()) {
            FileTransferListener ftl = (FileTransferListener)i.next();
            try {
                ftl.fileRemoved(item);
            } catch(Throwable t) {
                LogSupport.exception(this, "fireRemoveFile", t, true);
            }
        }
    }

    /**
     * Fire the file attribute changed event.
     */
    protected void fireFileAttributeChanged(FileTransferItem item, String attr)
    {
        Iterator i = listeners.iterator();

        while(i.hasNext()) {
            FileTransferListener ftl = (FileTransferListener)i.next();
            try {
                ftl.fileAttributeChanged(item, attr);
            } catch(Throwable t) {
                LogSupport.exception(this, "fireFileAttributeChanged", t, true);
            }
        }
    }

    /**
     * Fire the file changed event.
     */
    protected void fireFileChanged(FileTransferItem item)
    {
        Iterator i = listeners.iterator();
        while(i.hasNext()) {
            FileTransferListener ftl = (FileTransferListener)i.next();
            try {
                ftl.fileChanged(item);
            } catch(Throwable t) {
                LogSupport.exception(this, "fireFileChanged", t, true);
            }
        }
    }

    /**
     * Fire the transfer error event.
     */
    protected void fireTransferError(FileTransferException ex)
    {
        Iterator i = listeners.iterator();
        while(i.hasNext()) {
            FileTransferListener ftl = (FileTransferListener)i.next();
            try {
                ftl.transferError(ex);
            } catch(Throwable t) {
                LogSupport.exception(this, "fireTransferError", t, true);
            }
        }
    }

    /**
     * Add an entry to the table.
     *
     * @param id  key
     * @param entry entry
     */
    protected void insert(int id, TransferLibraryEntry entry)
    {
        // The map is cloned and swapped under the lock, and listeners are notified after the lock
        // is released.
        synchronized(this) {
            HashMap newEntries = (HashMap)entries.clone();
            newEntries.put(new Integer(id), entry);
            entries = newEntries;
        }
        fireFileAdded(entry);
    }

    /**
     * Delete a entry in the table.
     *
     * @param id key
     * @return the removed entry
     */
    protected TransferLibraryEntry delete(int id)
    {
        TransferLibraryEntry ent = null;

        synchronized(this) {
            HashMap newEntries = (HashMap)entries.clone();
            ent = (TransferLibraryEntry) newEntries.remove(new Integer(id));
            entries = newEntries;
        }
        // If id was absent, ent is null and listeners receive null.
        fireFileRemoved(ent);
        return ent;
    }

    /**
     * Edit the attributes on an an entry in the table.
     *
     * @param id key
     * @return the modified entry
     */
    protected TransferLibraryEntry setAttributes(int id, Map attrs)
    {
        TransferLibraryEntry ent = null;

        // Unlike insert and delete, this changes the entry in place and notifies listeners while
        // holding the lock. The id must exist unless attrs is empty; with empty attrs, the lookup
        // result (possibly null) is returned.
        synchronized(this) {
            ent = (TransferLibraryEntry)entries.get(new Integer(id));
            Iterator i = attrs.keySet().iterator();
            while(i.hasNext()) {
                String attr = (String)i.next();
                String val = (String)attrs.get(attr);
                ent.setAttribute(attr, val);
                fireFileAttributeChanged(ent, attr);
            }
        }
        return ent;
    }

    /**
     * Determine if a given entry is contained in the table.
     *
     * @param id key
     * @return true if the id is in the table, and false otherwise
     */
    public boolean contains(int id)
    {
        // Reads go to the current map reference without locking.
        return entries.containsKey(new Integer(id));
    }

    /**
     * Check for the empty table.
     *
     * @return true if the table is empty, and false otherwise
     */
    public boolean isEmpty()
    {
        return entries.isEmpty();
    }

    /**
     * Return the number of items in the table
     *
     * @return the size of the table
     */
    public int size()
    {
        return entries.size();
    }

    /**
     * Load a file into the library.
     *
     * @param file file to load.
     * @param init initial attributes for the file.
     * @param callback object to notify of completion
     *
     * @return request ID for this operation.
     */
    public abstract int load(File file,
                             Map init,
                             FileTransferRequestListener callback);

    /**
     * Load a file into the library.
     *
     * @param url location of the file to load.
     * @param init initial attributes for the file.
     * @param callback object to notify of completion
     *
     * @return request ID for this operation.
     */
    public abstract int load(URL url,
                             Map init,
                             FileTransferRequestListener callback);

    /**
     * Remove a file from the library.
     *
     * @param id the ID of the library entry to remove
     * @param callback object to notify of completion
     * @return request ID for this operation.
     */
    public abstract int remove(int id,
                               FileTransferRequestListener callback);

    /**
     * Set the attributes on an item in the library.
     *
     * @param id the ID of the library entry to modify
     * @param init attributes to add or modify
     * @param callback object to notify of completion
     * @return request ID for this operation.
     */
    public abstract int setAttributes(int id,
                                      Map init,
                                      FileTransferRequestListener callback);

    /**
     * Flag a transfer from the library as urgent.
     *
     * @param id of entry to flag as urgent
     * @param urgent true if the transfer should be priority
     */
    public abstract void setUrgent(int id, boolean urgent);

    /**
     * Send an acknowledegment to the transfer source.
     */
    protected abstract void doSendAck(RecvWindow w, TransferLibraryEntry e);

    /**
     * Implementation of the <code>ChannelDataListener</code> interface.
     *
     * @see com.dormelio.jinx.ChannelDataListener
     */
    public abstract void onChannelData(ChannelDataEvent e);

    /**
     * Callback for transmit status change events.
     * @param event the TransmitStatusEvent
     *
     * @see com.dormelio.jinx.TransmitStatusListener
     */
    public abstract void transmitStatusChange(TransmitStatusEvent event);

    /**
     * Add a stream proxy for the given address.
     *
     * @param addr address
     */
    public abstract void addProxy(short addr);

    /**
     * Remove the stream proxy associated with the given address.
     *
     * @param addr address
     */
    public abstract void removeProxy(short addr);

    /**
     * @return get the connection for this channel.
     */
    protected Connection getConnection()
    {
        if(channel == null) return null;
        return channel.getConnection();
    }

    /**
     * @return get the lock to use when synchronizing.
     */
    public Object getLock()
    {
        // Without a channel the library locks on itself; otherwise it uses the connection's
        // message lock.
        if(channel == null)
            return this;
        else
            return getConnection().getMessageLock();
    }

    /**
     * Dispose of the library, removing and disposing of all entries.
     */
    public void dispose()
    {
        // Entries are taken out of the map under the lock and disposed after it is released. No
        // fileRemoved events are fired.
        ArrayList disposal = new ArrayList();
        synchronized(this) {
            Iterator i = entries.values().iterator();
            while(i.hasNext()) {
                TransferLibraryEntry entry = (TransferLibraryEntry)i.next();
                i.remove();
                disposal.add(entry);
            }
        }

        Iterator i = disposal.iterator();
        while(i.hasNext()) {
            TransferLibraryEntry entry = (TransferLibraryEntry)i.next();
            i.remove();
            entry.dispose();
        }
    }

    /**
     * Notify this library that a proxy is being disposed.
     */
    protected void disconnectProxy(StreamProxy proxy)
    {
        // Every entry is disconnected from this proxy. Entries sourced from its address take
        // -32767, which sendOK and sendError treat as local, like 0.
        short addr = proxy.getAddress();
        synchronized(this) {
            Iterator i = entries.values().iterator();
            while(i.hasNext()) {
                TransferLibraryEntry entry = (TransferLibraryEntry)i.next();

                proxy.disconnect(entry);

                if(entry.getSource() == addr)
                    entry.setSource((short)-32767);
            }
        }
    }

    /**
     * Send a positive confirmation.
     */
    protected void sendOK(short addr, int seq, int id)
    {
        try {
            // For a local address the request completes directly instead of sending a type 11
            // message.
            if(addr == -32767 || addr == 0) {
                completeRequest(seq, id);
            } else {
                ChannelDataEvent e =
                    ChannelDataEvent.getInstance(this, addr,
                                                 (byte)11);
                DataOutputStream str = e.write();
                str.writeInt(seq);
                str.writeInt(id);
                str.close();
                channel.onChannelData(e);
            }
        } catch(IOException iox) {
            LogSupport.exception(this, "sendOK", iox, true);
        }
    }

    /**
     * Send a negative confirmation - an error.
     */
    protected void sendError(short addr, int seq, I18nMessage msg)
    {
        try {
            if(addr == -32767 || addr == 0) {
                // A negative seq means nothing was registered, so the error goes to every file
                // transfer listener instead.
                if(seq >= 0) {
                    completeRequest(seq, new FileTransferException(seq, msg));
                } else {
                    fireTransferError(new FileTransferException(seq, msg));
                }
            } else {
                ChannelDataEvent e =
                    ChannelDataEvent.getInstance(this, addr,
                                                 (byte)15);
                DataOutputStream str = e.write();
                str.writeInt(seq);
                // The message follows the sequence number.
                msg.write(str);
                str.close();
                channel.onChannelData(e);
            }
        } catch(IOException ex) {
            LogSupport.exception(this, "sendError", ex, true);
        }
    }

    /**
     * Send a negative confirmation - an error.
     */
    protected void sendError(short addr, int seq,
                             String msg, String context, String details)
    {
        // context and details become the message's arguments.
        sendError(addr, seq,
                  new I18nMessage(TransferLibrary.class,
                                  msg,
                                  new String[] {context, details}));
    }

    /**
     * Register a file transfer request.
     */
    protected void beginRequest(int id, FileTransferRequestListener lst)
    {
        // Negative IDs are rejected, so NULL_REQUEST is never registered.
        if(id < 0)
            throw new IllegalArgumentException("Invalid Request id: " + id);
        synchronized(requests) {
            requests.put(new Integer(id), lst);
        }
    }

    /**
     * Notify of a file transfer completion.
     */
    protected void completeRequest(int id, int uid)
    {
        // Requests without an ID are ignored. Removing the entry means each request completes at
        // most once, and the listener is called outside the requests lock.
        if(id < 0)
            return;
        FileTransferRequestListener lst;
        synchronized(requests) {
            lst = (FileTransferRequestListener)requests.remove(new Integer(id));
        }
        if(lst != null) {
            try {
                lst.notifyComplete(id, uid);
            } catch(Throwable t) {
                LogSupport.exception(this, "completeRequest", t, true);
            }
        }
    }

    /**
     * Look up a file transfer request.
     */
    protected FileTransferRequestListener getRequest(int id)
    {
        // Unlike completeRequest, this leaves the request registered.
        FileTransferRequestListener req = null;
        synchronized(requests) {
            req = (FileTransferRequestListener)requests.get(new Integer(id));
        }
        return req;
    }

    /**
     * Notify of a file transfer exception.
     */
    protected void completeRequest(int id, FileTransferException ex)
    {
        if(id < 0)
            return;
        FileTransferRequestListener lst;
        synchronized(requests) {
            lst = (FileTransferRequestListener)requests.remove(new Integer(id));
        }
        if(lst != null) {
            try {
                lst.notifyException(id, ex);
            } catch(Throwable t) {
                LogSupport.exception(this, "completeRequest", t, true);
            }
        }
    }

    /**
     * Get the next request ID.
     */
    protected int getNextRequestID() {
        int id;
        synchronized(requestLock) {
            // After Integer.MAX_VALUE, the counter wraps to negative values, which beginRequest
            // rejects.
            id = requestID++;
        }
        return id;
    }
}
