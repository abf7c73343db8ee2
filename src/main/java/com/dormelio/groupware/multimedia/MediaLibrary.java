package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.jinx.TransmitStatusListener;
import com.dormelio.util.Debug;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.Set;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This is the abstract base class for a manager of library entries.  Each
 * library contains a set of MediaLibraryEntries, some of which may in
 * various sorts of loading status.  Each MediaLibraryEntry, therefore,
 * may have a StreamCache associated with it, indicating that it is a
 * streaming file from another source.
 * <p>
 * Because it is sometimes possible for more than one library to be
 * working with a stream at the same time, we must make sure that we
 * can handle that case properly and make sure those streams stay in
 * sync.
 *
 */

abstract public class MediaLibrary
    implements ChannelDataListener, TransmitStatusListener
{
    /**
     * computeWindow returns this same value for every address.
     */
    protected static final int WINDOW_SIZE = 32000;


    protected com.dormelio.util.I18n i18n =
		new com.dormelio.util.I18n(this);
	protected Channel channel = null;
    /**
     * Copy-on-write map from Integer ID to entry. insert and delete build a new map under this
     * object's lock and then swap it in, so unlocked readers see either the old map or the new
     * one, never a half-finished change.
     */
    private HashMap entries = new HashMap();
    private PropertyChangeListener listener = null;


    /**
     * Constructs a MediaLibrary which will use the specified channel.
     *
     */

    public MediaLibrary(Channel chnl)
    {
        this.channel = chnl;

        listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e)
            {
                String nm;

                nm = e.getPropertyName();
                if (nm.equals("location")) {
                    StreamCache source = (StreamCache) e.getSource();

                }
            }
        };
    }

    /**
     * This method allows a client to change channels on the fly
     */
    public void setChannel(Channel chnl) {
        this.channel = chnl;
    }

    /**
     * This object supports iterating over the entries in the library.
     */

    public Iterator iterator()
    {
        // A read-only view over whichever map is current at the call. Later inserts or deletes
        // swap in a new map and do not show up in this iterator.
        return com.sun.java.util.collections.Collections.
            unmodifiableCollection(entries.values()).iterator();
    }

    /**
     * This object exposes its keys for review.  This can be used by
     * the UI for each multimedia applet to determine which stream
     * IDs are permited for use by which multimedia stream services.
     */

    public Set keys()
    {
        // Returns a copy, so callers may change it without touching the library.
        return new HashSet(entries.keySet());
    }

    /**
     * This class allows direct access to an entry in this library
     */

    public MediaLibraryEntry get(int id)
    {
        // Keys are boxed Integers. An unknown ID returns null.
        return (MediaLibraryEntry) entries.get(new Integer(id));
    }

    /**
     * This object allows associating entries with IDs
     */

    protected void insert(int id, MediaLibraryEntry entry)
    {
		synchronized(this)
		{
            HashMap newEntries;

            // Clone, modify, then publish. Changing the shared map in place would expose partial
            // updates to unlocked readers.
            newEntries = (HashMap) entries.clone();
			newEntries.put(new Integer(id), entry);
            entries = newEntries;
		}
    }

    /**
     * This object allows removing entries.  The entry for the associated
     * ID (or null if it is not present) is returned.
     */

    protected MediaLibraryEntry delete(int id)
    {
        MediaLibraryEntry ent = null;

		synchronized(this)
		{
            HashMap newEntries;

            newEntries = (HashMap) entries.clone();
			// Deleting an absent ID still swaps in a new map and returns null.
			ent = (MediaLibraryEntry) newEntries.remove(new Integer(id));
            entries = newEntries;
		}
        return ent;
    }

    /**
     * Determine whether this library contains an entry for the specified
     * library ID.
     */

    public boolean contains(int id)
    {
        return entries.containsKey(new Integer(id));
    }

    /**
     * Determine whether this library contains no entries
     */

    public boolean isEmpty()
    {
        return entries.isEmpty();
    }

    /**
     * Determine the number of entries in this library
     */

    public int size()
    {
        return entries.size();
    }

    /**
     * Indicate that the client has started using the specified stream.
     * The subclass is notified through startHook().
     */

    public void startPlaying(int id)
    {
        // startHook is called even when no entry exists for the ID. stopPlaying behaves the same
        // way.
        MediaLibraryEntry ent = get(id);
        if (ent != null)
            ent.startPlaying();
        startHook(id);
    }

    /**
     * Indicate that the client has stopped using the specified stream.
     * The subclass is notified through stopHook().
     */

    public void stopPlaying(int id)
    {
        MediaLibraryEntry ent = get(id);
        if (ent != null)
            ent.stopPlaying();
        stopHook(id);
    }

    /**
     * Allow the subclasses to handle notification that a stream has
     * started.  Called by startPlaying().
     */

    protected void startHook(int id) {}

    /**
     * Allow the subclasses to handle notification that a stream has
     * stopped.  Called by stopPlaying().
     */

    protected void stopHook(int id) {}

    /**
     * This method is provided to allow the user to remove entries
     * from the library
     */

    public abstract void remove(int id);

    /**
     * ChannelDataListener implementation: handle records which come
     * in from the channel through which this library is communicating.
     */

    public abstract void onChannelData(ChannelDataEvent e);

    /**
     * TransmitStatusListener implementation: handle changes in the transmit
     * buffer status, which can occur when sending data to clients.
     */

    public abstract void transmitStatusChange(TransmitStatusEvent e);

    /**
     * Report that the client has become a proxy for the specified worker,
     * so that we can send it load requests.
     */

    public abstract void addProxy(short addr);

    /**
     * Report that the client has ceased being a proxy for the specified
     * worker, so that we can not send it load requests.
     */

    public abstract void removeProxy(short addr);

    /**
     * This method will determine the size to which we want a stream window
     * to be set.
     */
    private int computeWindow(short addr) {
        return WINDOW_SIZE;
    }

    /**
     * This method extracts the running connection or, if there is no
     * channel, returns null.
     */

    protected Connection getConnection()
    {
        if (channel == null)
            return null;
        return channel.getConnection();
    }

    /**
     * This method extracts the lock from the Connection running our
     * channel.  If there is no channel, then we are just going to
     * lock this object.
     */

    public Object getLock()
    {
        // With a channel, the connection's message lock is used, so library work is serialized
        // with message handling. This requires the channel to have a connection.
        if (channel == null)
            return this;
        return getConnection().getMessageLock();
    }

	/**
	 * Dispose of this MediaLibrary so it can be garbage collected
	 */

	public void dispose() {
        // Entries are removed while this object is locked but disposed after the lock is released.
        // entry.dispose() therefore never runs while the library is locked.
        ArrayList disposal = new ArrayList();

        synchronized (this) {
            Iterator i = entries.values().iterator();

            while (i.hasNext()) {
                MediaLibraryEntry entry = (MediaLibraryEntry) i.next();

                i.remove();
                disposal.add(entry);
            }
        }
        for (Iterator i = disposal.iterator(); i.hasNext(); ) {
            MediaLibraryEntry entry = (MediaLibraryEntry) i.next();

            i.remove();
            entry.dispose();
        }
	}

    /**
     * This method disconnects a local proxy.
     */

    protected void disconnectProxy(StreamProxy proxy)
    {
        short addr = proxy.getAddress();

        synchronized (this) {
            Iterator i = entries.values().iterator();

            while (i.hasNext()) {
                MediaLibraryEntry entry = (MediaLibraryEntry) i.next();

                // Every entry is offered to the proxy. Entries whose source is this proxy's
                // address are reset to -32767, the value sendError treats as having no remote
                // recipient.
                proxy.disconnect(entry);
                if (entry.getSource() == addr)
                    entry.setSource((short) -32767);
            }
        }
    }

    /**
     * This method will send an error report back to the requester
     */

    protected void sendError(short addr, String msg, String context, String details)
    {
		ChannelDataEvent e;
		DataOutputStream str;

		// For -32767 nothing is sent; the error is only logged here.
		if (addr == -32767) {
			Debug.error(this, "sendError",
				i18n.getString(msg, context, details));
		} else {
			try {
				e = ChannelDataEvent.getInstance(this, addr,
                    MultimediaProtocol.LIB_ERROR);
				str = e.write();
                // Field order matches the LIB_ERROR layout: key, context, details.
                str.writeUTF(msg);
				str.writeUTF(context);
				str.writeUTF(details);
				str.close();
				channel.onChannelData(e);
			} catch (IOException ex) {
				Debug.exception(this, "sendError", ex, true);
			}
		}
    }
}
