package com.dormelio.jinx;

import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.StringComparator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The set of clients currently attached to the conference.
 *
 */
public class ClientList
    extends PropertyStore
{
    /** The comparator used for sorting entries in the map. */
    private Comparator comparator =
        new StringComparator(false, true);

    /** The information required to send data on this link. */
    private Connection connection = null;

    /** Internal map for keeping the instances of our clients. */
    private TreeMap
        /** By name and in sorted order. */
        byName,
        /** The visible clients keyed by name but in sorted order. */
        visible;
    /**
     * byName, byAddr and visible are never changed in place. Writers clone the map, change the
     * copy and swap the reference while holding this object's monitor, so an iterator a reader
     * already holds keeps walking an unchanged snapshot. groups follows the same rule under
     * groupLock, and listeners under listenerLock.
     */
    private HashMap
        /** By network address. */
        byAddr,
        /** Client groups. */
        groups;

    /** The default property store. */
    private DefaultPropertyStore defaultProps;

    /** The default property store of the client groups. */
    private DefaultPropertyStore groupDefaults;

    /** The scope of each shared property, by property id. */
    private HashMap scopes = new HashMap ();

    /** The listeners to changes of default property values. */
    private CPropertyChangeSupport defaultSupport = new CPropertyChangeSupport (this);

    /** The instance representing me. */
    private ClientInfo me = null;

    /**
     * The list of client connection listeners.
     *
     * @see #listenerLock
     */
    private ArrayList listeners = new ArrayList();

    /**
     * The lock object for listener operations.
     *
     * @see #listeners
     */
    private Object listenerLock = new Object();

    /**
     * The lock object for group operations.
     *
     * @see #groups
     */
    private Object groupLock = new Object();

    /**
     * Create an empty list with a fake Connection.
     */
    public ClientList ()
    {
        // This Connection ignores every event, so a list can exist without a live link.
        super (new Connection ()
        {
            public void connectionStatusChanged (ConnectionEvent evt)
            {
            }

            public void onMessage (MessageEvent evt)
            {
            }

            public void onTransmitStatus (TransmitStatusEvent evt)
            {
            }

            public void deactivateChannel (Channel chn)
            {
            }

            public void activateChannel (Channel chn)
            {
            }
        });
        // The field takes the connection the superclass holds, so both refer to the same instance.
        connection = super.getConnection ();

        // Both name maps use the same comparator, so byName and visible agree on name equality and
        // order.
        byName = new TreeMap (comparator);
        byAddr = new HashMap ();
        visible = new TreeMap (comparator);
        groups = new HashMap ();
        defaultProps = new Defaults (connection, CLIENT_SCOPE);
        groupDefaults = new Defaults (connection, GROUP_SCOPE);
    }

    /**
     * Create an empty list.
     *
     * @param cnx the information required to send data on this link.
     */
    public ClientList (Connection cnx)
    {
        super (cnx);
        
        connection = cnx;

        byName = new TreeMap (comparator);
        byAddr = new HashMap ();
        visible = new TreeMap (comparator);
        groups = new HashMap ();
        defaultProps = new Defaults (cnx, CLIENT_SCOPE);
        groupDefaults = new Defaults (cnx, GROUP_SCOPE);
    }

    /**
     * A default property store that reports the changes of its values to
     * the default property change listeners of this list.
     */
    private class Defaults
        extends DefaultPropertyStore
    {
        Defaults (Connection cnx, byte scope)
        {
            super (cnx, scope);
        }

        protected void firePropertyChange (PropertyChangeEvent e)
        {
            defaultSupport.firePropertyChange (e);
        }
    }

    /**
     * Add a client connection listener.
     *
     * @param lst the client connection listener to add.
     */
    public void addClientListener (ClientListener lst)
    {
        Debug.lockEnter (this, "addClientListener", "listenerLock", listenerLock);
        synchronized (listenerLock) {
            // The list is cloned and only swapped in when it actually changes. A listener already
            // present is not added twice.
            ArrayList newListeners = (ArrayList)listeners.clone ();

            if (!newListeners.contains (lst)) {
                newListeners.add (lst);
                listeners = newListeners;
            }
        }
        Debug.lockLeave (this, "addClientListener", "listenerLock", listenerLock);
    }

    /**
     * Remove a client connection listener.
     *
     * @param lst the client connection listener to remove.
     */
    public void removeClientListener (ClientListener lst)
    {
        Debug.lockEnter (this, "removeClientListener", "listenerLock", listenerLock);
        synchronized (listenerLock) {
            // Same copy-then-swap rule as in addClientListener. An absent listener leaves the list
            // untouched.
            ArrayList newListeners = (ArrayList)listeners.clone ();

            if (newListeners.contains (lst)) {
                newListeners.remove (lst);
                listeners = newListeners;
            }
        }
        Debug.lockLeave (this, "removeClientListener", "listenerLock", listenerLock);
    }

    /**
     * Send an add client event to all registered listeners.
     *
     * @param who who just connected.
     */
    void fireAddClient (ClientInfo who)
    {
        ClientEvent e = new ClientEvent (this, who.getAddress(),
                                         who.getName (), who.isMe ());

        if (DebugFlags.CLIENTS.show ()) {
            Debug.message (this, "fireAddClient", "Adding " + e);
        }

        // No lock is taken because listeners is only ever replaced, never modified. This iterator
        // sees the list as it stood when the event started, even if a listener adds or removes
        // listeners from inside its callback.
        Iterator i = listeners.iterator ();

        while (i.hasNext ()) {
            ClientListener lst = (ClientListener)i.next ();

            // A failing listener is logged and skipped so the remaining listeners still receive
            // the event.
            try {
                lst.onAddClient (e);
            } catch (Exception ex) {
                Debug.message (this, "fireAddClient",
                               "In onAddClient from " + lst);
                Debug.exception (this, "fireAddClient", ex, true);
            }
        }
    }

    /**
     * Send a remove client event to all registered listeners.
     *
     * @param who who just disconnected.
     */
    void fireRemoveClient (ClientInfo who)
    {
        ClientEvent e = new ClientEvent (this, who.getAddress(),
                                         who.getName (), who.isMe ());

        if (DebugFlags.CLIENTS.show ()) {
            Debug.message (this, "fireRemoveClient", "Removing " + e);
        }

        Iterator i = listeners.iterator ();

        while (i.hasNext ()) {
            ClientListener lst = (ClientListener)i.next ();

            try {
                lst.onRemoveClient (e);
            } catch (Exception ex) {
                Debug.message (this, "fireRemoveClient",
                               "In onRemoveClient from " + lst);
                Debug.exception (this, "fireRemoveClient", ex, true);
            }
        }
    }

    /**
     * Return the information required to send data on this link.
     *
     * @return the connection.
     */
    public Connection getConnection ()
    {
        return connection;
    }

    /**
     * Get the manager interface.
     *
     * @return the manager interface.
     */
    protected ClientManager getManager ()
    {
        // A new adapter is built on each call, and every method forwards to this list.
        return
            new ClientManager ()
            {
                public void clientClear ()
                {
                    clear ();
                }

                public void clientAdd (String name, String dispName,
                                       short addr, short grp)
                {
                    ClientList.this.add (name, addr, grp);

                    ClientInfo ci = get (addr);

                    // A display name sent by the server replaces the one taken from the name.
                    if ((ci != null) && (dispName != null) && (dispName.length () > 0)) {
                        ci.setDisplayName (dispName);
                    }
                }

                public void clientReserve (String name, short addr, short grp)
                {
                    ClientList.this.reserve (name, addr, grp);
                }

                public void clientCommit (short addr)
                {
                    ClientList.this.commit (addr);
                }

                public void clientRemove (short addr)
                {
                    ClientList.this.remove (addr);
                }

                public void groupCreate (short addr, String name,
                                         boolean isTransient)
                {
                    ClientList.this.createGroup (addr, name, isTransient);
                }

                public void groupDelete (short addr)
                {
                    ClientList.this.deleteGroup (addr);
                }

                public void groupRename (short addr, String name)
                {
                    ClientList.this.renameGroup (addr, name);
                }

                public void groupJoin (short group, short addr)
                {
                    joinGroup (group, addr);
                }

                public void clientSendPropertyDefs (short to)
                {
                    sendPropertyDefs (to);
                }

                public void clientSendProperties (short to)
                {
                    sendProperties (to);
                }
            };
    }

    /* == Client Group Stuff ============================================== */

    /**
     * Return the client group information for the group with the
     * specified id.
     *
     * @param id the id number of the group.
     * @return a ClientGroup instance or <CODE>null</CODE> if the id
     * corresponds to the "no group" id (-32767).
     * @exception IllegalArgumentException if the specified id is not
     * for a known group and is not the "no group" id.
     */
    public ClientGroup getClientGroup (short id)
    {
        // -32767 is the "no group" id
        if (id == -32767) {
            return null;
        }

        ClientGroup grp = (ClientGroup)groups.get (new Short (id));

        if (grp == null) {
            // Unknown ids throw rather than return null, so null always means "no group".
            throw new IllegalArgumentException
                ("Unknown client group - " + id);
        }

        return grp;
    }

    /**
     * Return the client group information for the group with the
     * specified name.
     *
     * @param name the name of the group.
     * @return a ClientGroup instance or <CODE>null</CODE> if name is
     * <CODE>null</CODE> indicating the "no group" group.
     * @exception IllegalArgumentException if the specified name is not
     * a known group and is not <CODE>null</CODE>.
     */
    public ClientGroup getClientGroup (String name)
    {
        if (name == null) {
            return null;
        }

        // A linear scan that returns the first match. createGroup keeps names unique.
        Iterator i = groups.values ().iterator ();

        while (i.hasNext ()) {
            ClientGroup grp = (ClientGroup)i.next ();

            if (name.equals (grp.getName ())) {
                return grp;
            }
        }

        throw new IllegalArgumentException
            ("Unknown client group - " + name);
    }

    /**
     * Get an iterator over the group information.
     *
     * @return an iterator for fetching ClientGroup instances.
     */
    public Iterator groupIterator ()
    {
        return groups.values ().iterator ();
    }

    /**
     * Get the number of distinct groups.
     *
     * @return the number of groups.
     */
    public int getGroupCount ()
    {
        return groups.size ();
    }

    /**
     * Create a client group.
     *
     * @param id the id number.
     * @param name the name of the group
     * @param isTransient <CODE>true</CODE> if this is a transient
     * group.
     * @exception IllegalArgumentException if the group id or name is
     * already in use.
     */
    final void createGroup (short id, String name, boolean isTransient)
    {
        ClientGroup newGrp = new ClientGroup (connection, id, name, isTransient);

        // A new group starts with the group property defaults and their listeners.
        groupDefaults.copy (newGrp);

        Debug.lockEnter (this, "createGroup", "groupLock", groupLock);
        try {
            synchronized (groupLock) {
                Iterator i = groupIterator ();

                while (i.hasNext ()) {
                    ClientGroup grp = (ClientGroup)i.next ();

                    // Both the id and the name must be unique among existing groups. A clash
                    // throws before the map is touched.
                    if (id == grp.getGroupID ()) {
                        throw new IllegalArgumentException
                            ("Client group id " + id + " already exists.");
                    }

                    if (name.equals (grp.getName ())) {
                        throw new IllegalArgumentException
                            ("Client group named '" + name + "' already exists.");
                    }
                }

                HashMap newGroups = (HashMap)groups.clone ();

                newGroups.put (new Short (id), newGrp);
                groups = newGroups;
            }
        } finally {
            // The finally keeps the lock trace balanced when a duplicate throws.
            Debug.lockLeave (this, "createGroup", "groupLock", groupLock);
        }

        // The create event fires only after the new map is in place and outside groupLock.
        connection.fireCreateGroup (newGrp);
    }

    /**
     * Delete a client group, moving its members out of any group.
     *
     * @param id the id number to delete.
     */
    final void deleteGroup (short id)
    {
        ClientGroup grp = getClientGroup (id);

        // getClientGroup throws for unknown ids and returns null only for -32767, so members are
        // moved out only for a real group. Each one goes through joinGroup so a join event fires
        // for it before the group itself is dropped.
        if (grp != null) {
            Iterator i = grp.iterator ();

            while (i.hasNext ()) {
                ClientInfo ci = (ClientInfo)i.next ();

                joinGroup ((short) -32767, ci.getAddress ());
            }
        }

        connection.fireDeleteGroup (grp);

        Debug.lockEnter (this, "deleteGroup", "groupLock", groupLock);
        synchronized (groupLock) {
            HashMap groupsCopy = (HashMap)groups.clone ();

            groupsCopy.remove (new Short (id));
            groups = groupsCopy;
        }
        Debug.lockLeave (this, "deleteGroup", "groupLock", groupLock);
    }

    /**
     * Rename a client group.
     *
     * @param id the id number of the group.
     * @param name the new name.
     */
    final void renameGroup (short id, String name)
    {
        ClientGroup grp = getClientGroup (id);

        if (grp == null) {
            return;
        }

        String old = grp.getName ();

        grp.setName (name);
        connection.fireRenameGroup (grp, old);
    }

    /**
     * Move the client describe by the specified address to the
     * indicated group.
     *
     * @param id the id of the group to join.
     * @param addr the address of the client to move from it's current
     * group.
     */
    final void joinGroup (short id, short addr)
    {
        ClientInfo ci = get (addr);

        // Rejoining the current group does nothing and fires no event.
        if (ci.getGroupID () == id) {
            return;
        }

        Debug.lockEnter (this, "joinGroup", "groupLock", groupLock);
        ClientGroup grp, prev;

        synchronized (groupLock) {
            grp = getClientGroup (id);
            prev = getClientGroup (ci.getGroupID ());

            // The client leaves its old group before joining the new one. Either side is null when
            // it is the "no group" id (-32767).
            if (prev != null) {
                prev.remove (ci);
            }

            if (grp != null) {
                grp.add (ci);
            }
        }
        Debug.lockLeave (this, "joinGroup", "groupLock", groupLock);

        // Fired after groupLock is released, so listeners never run while the group lock is held.
        connection.fireJoinGroup (ci, prev, grp);
    }

    /* == Managerial Operations =========================================== */

    /**
     * Add a client information block to the list.
     *
     * @param name the name of the client.
     * @param addr the network address of the client.
     * @param grp the client group the client belongs to.
     */
    final void add (String name, short addr, short grp)
    {
        // Adding is a reservation committed at once, so listeners hear of the client immediately.
        reserve (name, addr, grp);
        commit (addr);
    }

    /**
     * Reserve the given name/address pair.
     *
     * @param name the client name to reserve.
     * @param addr the temporary address to assign to this client.
     * @param grp the client group the client belongs to.
     */
    final void reserve (String name, short addr, short grp)
    {
        boolean isMe = false;

        if (DebugFlags.CLIENTS.show ()) {
            Debug.message (this, "reserve",
                           "Reserving " + name + " on client list");
        }

        // The entry whose address matches our own connection becomes "me". Removing that entry
        // later clears the whole list.
        if (addr == connection.getAddress ()) {
            isMe = true;
        }

        ClientInfo info = new ClientInfo (connection, name, addr, isMe);

        info.setGroupID (grp);

        Debug.lockEnter (this, "reserve", null, this);
        synchronized (this) {
            if (isMe) {
                me = info;
            }

            TreeMap byNameCopy = (TreeMap)byName.clone ();
            HashMap byAddrCopy = (HashMap)byAddr.clone ();

            byNameCopy.put (name, info);
            byAddrCopy.put (new Short (addr), info);
            byName = byNameCopy;
            byAddr = byAddrCopy;

            // Only clients visible at reservation time enter the visible map. remove() takes the
            // name out of it either way.
            if (info.isVisible ()) {
                TreeMap visibleCopy = (TreeMap)visible.clone ();

                visibleCopy.put (name, info);
                visible = visibleCopy;
            }

            // state 1: reserved
            info.setState ((byte) 1);
        }
        Debug.lockLeave (this, "reserve", null, this);
    }

    /**
     * Commit a reservation previously created via a call to
     * {@link #reserve(java.lang.String,short,short)}.
     *
     * @param addr the temporary address to reserve.
     */
    final void commit (short addr)
    {
        ClientInfo ci = get (addr);

        if (ci == null) {
            return;
        }

        if (DebugFlags.CLIENTS.show ()) {
            Debug.message (this, "commit",
                           "Committing " + ci.getName () + " on client list");
        }

        // A client must pass through reserve first, so committing twice or committing a removed
        // entry throws here. An unknown address was already ignored silently above.
        if (ci.getState () != 1) {
            throw new IllegalStateException
                ("Commit of client " + ci.getName () + " when not in the " +
                 "Reserved state.");
        }

        // state 2: committed
        ci.setState ((byte) 2);
        // Default property values are copied into the client before the add event, so listeners
        // already see the defaults on it.
        defaultProps.copy (ci);
        fireAddClient (ci);
    }

    /**
     * Remove a client from the list.  Removing this client clears
     * the whole list.
     *
     * @param addr the network address of the client to remove.
     */
    final void remove (short addr)
    {
        ClientInfo ci = get (addr);

        if (ci == null) {
            return;
        }

        String name = ci.getName ();

        if (DebugFlags.CLIENTS.show ()) {
            Debug.message (this, "remove",
                           "Removing " + name + " from client list.");
        }

        // Losing our own entry clears the whole list, including every group, instead of removing
        // just this one entry.
        if (me == ci) {
            clear ();
        } else {
            ci.setGroupID ((short) -32767);

            // Only committed clients (state 2) were announced through fireAddClient, so a client
            // still reserved is dropped without a remove event.
            if (ci.getState () == 2) {
                ci.resetProperties ();
                fireRemoveClient (ci);
            }

            Debug.lockEnter (this, "remove", null, this);
            synchronized (this) {
                TreeMap byNameCopy = (TreeMap)byName.clone ();
                HashMap byAddrCopy = (HashMap)byAddr.clone ();
                TreeMap visibleCopy = (TreeMap)visible.clone ();

                byNameCopy.remove (name);
                byAddrCopy.remove (new Short (ci.getAddress ()));
                visibleCopy.remove (name);
                byName = byNameCopy;
                byAddr = byAddrCopy;
                visible = visibleCopy;
            }
            Debug.lockLeave (this, "remove", null, this);

            // state 3: removed
            ci.setState ((byte) 3);
        }
    }

    /**
     * Get an iterator over the client information.
     *
     * @return an iterator for fetching ClientInfo instances.
     */
    public Iterator iterator ()
    {
        return byName.values ().iterator ();
    }

    /**
     * Get an iterator over the client information for just the
     * visible clients.
     *
     * @return an iterator for fetching ClientInfo instances.
     */
    public Iterator visibleIterator ()
    {
        return visible.values ().iterator ();
    }

    /**
     * Find and return an instance corresponding to a given client name.
     *
     * @param name the index into the list.
     * @return the client information block.
     */
    public ClientInfo get (String name)
    {
        Debug.lockEnter (this, "get", null, this);
        ClientInfo ci;

        synchronized (this) {
            ci = (ClientInfo)byName.get (name);
        }
        Debug.lockLeave (this, "get", null, this);

        return ci;
    }

    /**
     * Find and return an instance corresponding to a given client
     * network address.
     *
     * @param who the index into the list.
     * @return the client information block.
     */
    public ClientInfo get (short who)
    {
        Debug.lockEnter (this, "get", null, this);
        ClientInfo ci;

        synchronized (this) {
            ci = (ClientInfo)byAddr.get (ShortList.get (who));
        }
        Debug.lockLeave (this, "get", null, this);

        return ci;
    }

    /**
     * Find and return the visible client of the given name.
     *
     * @param name the name of the client.
     * @return the client information block, or <CODE>null</CODE>.
     */
    public ClientInfo getVisible (String name)
    {
        return (ClientInfo)visible.get (name);
    }

    /**
     * Get the number of entries in the list.
     *
     * @return the count of entries in the list.
     */
    public int size ()
    {
        Debug.lockEnter (this, "size", null, this);
        int count;

        synchronized (this) {
            count = byName.size ();
        }
        Debug.lockLeave (this, "size", null, this);

        return count;
    }

    /**
     * Get the number of visible entries in the list.
     *
     * @return the count of visible entries in the list.
     */
    public int getVisibleSize ()
    {
        Debug.lockEnter (this, "getVisibleSize", null, this);
        int count;

        synchronized (this) {
            count = visible.size ();
        }
        Debug.lockLeave (this, "getVisibleSize", null, this);

        return count;
    }

    /**
     * Remove all groups and clients from the list, sending remove
     * events for committed clients.
     */
    final void clear ()
    {
        // deleteGroup replaces the groups map each time, so a fresh iterator is taken on every
        // pass instead of reusing one.
        while (!groups.isEmpty ()) {
            Short id = (Short)groups.keySet ().iterator ().next ();

            try {
                deleteGroup (id.shortValue ());
            } catch (Exception e) {
                Debug.exception (this, "clear", e, true);

                Debug.lockEnter (this, "clear", "groupLock", groupLock);
                synchronized (groupLock) {
                    HashMap groupsCopy = (HashMap)groups.clone ();

                    groupsCopy.remove (id);
                    groups = groupsCopy;
                }
                Debug.lockLeave (this, "clear", "groupLock", groupLock);
            }
        }

        // This walks the snapshot taken before the maps are replaced below. Committed clients get
        // a remove event, and every client ends in state 3.
        Iterator i = byName.values ().iterator ();

        while (i.hasNext ()) {
            ClientInfo ci = (ClientInfo)i.next ();

            if (ci.getState () == 2) {
                ci.resetProperties ();
                fireRemoveClient (ci);
            }

            ci.setState ((byte) 3);
        }

        Debug.lockEnter (this, "clear", null, this);
        // Fresh maps are assigned rather than emptied, so iterators already handed out keep their
        // old contents.
        synchronized (this) {
            byName = new TreeMap (comparator);
            byAddr = new HashMap ();
            visible = new TreeMap (comparator);
            groups = new HashMap ();
            me = null;
        }
        Debug.lockLeave (this, "clear", null, this);
    }

    /**
     * Get the instance of this client.
     *
     * @return the instance representing the current client or
     * <CODE>null</CODE> if no client has been identified.
     */
    public ClientInfo getMyClient ()
    {
        return me;
    }

    /**
     * Get this client's name.
     *
     * @return the name of this client or <CODE>null</CODE> if no
     * client has been identified.
     */
    public String getMyName ()
    {
        // me is read once into a local because clear() may set it to null between the check and
        // the use.
        ClientInfo ci = me;

        return (ci == null) ? null : ci.getName ();
    }

    /**
     * Return this client's network address.
     *
     * @return the address of the current client, or -32767 if no
     * client has been identified.
     */
    public short getMyAddress ()
    {
        ClientInfo ci = me;

        return (ci == null) ? (short) -32767 : ci.getAddress ();
    }

    /**
     * Get this client's display name.
     *
     * @return the display name of this client or <CODE>null</CODE> if no
     * client has been identified.
     */
    public String getMyDisplayName ()
    {
        ClientInfo ci = me;

        return (ci == null) ? null : ci.getDisplayName ();
    }

    /**
     * Return the id of this client's group.
     *
     * @return the group id, or -32767 if no client has been identified.
     */
    public short getMyGroupID ()
    {
        ClientInfo ci = me;

        return (ci == null) ? (short) -32767 : ci.getGroupID ();
    }

    /**
     * Return this client's group.
     *
     * @return the group, or <CODE>null</CODE> if this client is in none.
     */
    public ClientGroup getMyGroup ()
    {
        return getClientGroup (getMyGroupID ());
    }

    /**
     * Determine if this client is the server.
     *
     * @return <CODE>true</CODE> if this client is the server.
     */
    public boolean isServer ()
    {
        ClientInfo ci = me;

        return ci == null ? false : ci.isServer ();
    }

    /* == Property Handling =============================================== */

    /**
     * Check to see if the specified property key is defined.
     *
     * @param key the property key to check.
     * @return <CODE>true</CODE> if the member has a property
     * defined for the specified key.
     */
    public boolean isPropertyDefined (String key)
    {
        return contains (key) || defaultProps.contains (key);
    }

    /**
     * Tell if the specified property is global rather than per-client.
     *
     * @param key the property key to check.
     * @return <CODE>true</CODE> if the property key is defined as
     * global.
     */
    public boolean isPropertyGlobal (String key)
    {
        return contains (key);
    }

    /**
     * Tell if the specified property is a shared property.
     *
     * @param key the property key to check.
     * @return <CODE>true</CODE> if the property key is defined as
     * a shared property.
     */
    public boolean isPropertyShared (String key)
    {
        return isShared (key) || defaultProps.isShared (key);
    }

    /**
     * Declare a shared property.  It is initialized with the specified
     * default value.
     *
     * @param key the property key.
     * @param global <CODE>true</CODE> if this property is shared
     * globally or <CODE>false</CODE> if each client has an individual
     * value.
     * @param def the initial or default value.
     * @exception IllegalStateException if this function is called by
     * anyone other then the server.
     * @exception IllegalArgumentException if the key is already defined.
     */
    public void declareSharedProperty (String key, boolean global,
                                       Serializable def)
    {
        if (!isServer ()) {
            throw new IllegalStateException
                ("Shared properties may only be declared on the server.");
        }

        // A key may not be redeclared in either the global store or the per-client defaults.
        if (contains (key) || defaultProps.contains (key)) {
            throw new IllegalArgumentException
                ("Property " + key + " is already declared.");
        }

        if (global) {
            super.declareSharedProperty (key, def);
        } else {
            Iterator i = byName.values ().iterator ();
            // The defaults store allocates the id, and every existing client defines the property
            // under that same id.
            short id = defaultProps.declareSharedProperty (key, def);

            while (i.hasNext ()) {
                ClientInfo ci = (ClientInfo)i.next ();

                ci.defineSharedProperty (key, id, def);
            }
        }
    }

    /**
     * Set the access controller for the specified property to the one given.
     * This can only be done on the server and only for shared properties.
     *
     * @param key the property key.
     * @param ctl the access controller for this property.
     */
    public void setPropertyAccessController (String key,
                                             PropertyAccessController ctl)
    {
        if (!isServer ()) {
            throw new IllegalStateException
                ("Shared properties may only have access controllers on the " +
                 "server.");
        }

        if (!isPropertyDefined (key)) {
            throw new IllegalArgumentException
                ("Property '" + key + "' is not defined.");
        }

        if (!isPropertyShared (key)) {
            throw new IllegalArgumentException
                ("The '" + key + "' property is not shared and may not have " +
                 "an access controller defined for it.");
        }

        // Global keys live in this store itself. Per-client keys need the controller on the
        // defaults and on each current client.
        if (isPropertyGlobal (key)) {
            super.setAccessController (key, ctl);
        } else {
            defaultProps.setAccessController (key, ctl);

            Iterator i = byAddr.values ().iterator ();

            while (i.hasNext ()) {
                ClientInfo ci = (ClientInfo)i.next ();

                ci.setAccessController (key, ctl);
            }
        }
    }

    /**
     * Send the current property definitions to the indicated client.
     *
     * @param to the indended recipient.
     */
    final void sendPropertyDefs (short to)
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance ();
        int count = 0;

        try {
            ObjectOutputStream out =
                new ObjectOutputStream (buf.addPayload ());

            count += encodePropertyDefs (out);
            count += defaultProps.encodePropertyDefs (out);

            // Nothing is sent when neither store has a definition. The stream is closed and the
            // buffer disposed instead.
            if (count > 0) {
                connection.sendPropertyDef (out, buf, to);
            } else {
                out.close ();
                buf.dispose ();
            }
        } catch (IOException ex) {
            Debug.exception (this, "sendPropertyDefs", ex, true);
        }
    }

    /**
     * Send the current property values to the indicated client.
     *
     * @param to the indended recipient.
     */
    final void sendProperties (short to)
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance ();
        int count = 0;

        try {
            ObjectOutputStream out =
                new ObjectOutputStream (buf.addPayload ());
            Iterator i = iterator ();

            while (i.hasNext ()) {
                ClientInfo ci = (ClientInfo)i.next ();

                // The recipient's own values are left out of what it is sent.
                if (ci.getAddress () != to) {
                    count += ci.encodeProperties (out);
                }
            }

            // As with definitions, an empty result sends nothing and releases the buffer.
            if (count > 0) {
                connection.sendProperty (out, buf, to);
            } else {
                out.close ();
                buf.dispose ();
            }
        } catch (IOException ex) {
            Debug.exception (this, "sendProperties", ex, true);
        }
    }

    /**
     * Declare a remote property.
     *
     * @param key the property key.
     * @param global <CODE>true</CODE> if this property is shared
     * globally or <CODE>false</CODE> if each client has an individual
     * value.
     * @param id the property id to assign.
     * @param def the default value, which may be <CODE>null</CODE>.
     */
    void onDefineProperty (String key, short id, byte scope,
                           Serializable def)
    {
        Debug.lockEnter (this, "onDefineProperty", "groupLock", groupLock);
        synchronized (groupLock) {
            HashMap scopesCopy = (HashMap)scopes.clone ();

            scopesCopy.put (ShortList.get (id), new Byte (scope));
            scopes = scopesCopy;
        }
        Debug.lockLeave (this, "onDefineProperty", "groupLock", groupLock);

        // This mirrors declareSharedProperty but takes the id as given instead of allocating one.
        // Per-client definitions go to every current client and to the defaults.
        if (scope == GLOBAL_SCOPE) {
            super.defineSharedProperty (key, id, def);
        } else if (scope == GROUP_SCOPE) {
            Iterator i = groupIterator ();

            while (i.hasNext ()) {
                ClientGroup grp = (ClientGroup)i.next ();

                grp.defineSharedProperty (key, id, def);
            }

            groupDefaults.defineSharedProperty (key, id, def);
        } else {
            Iterator i = iterator ();

            while (i.hasNext ()) {
                ClientInfo ci = (ClientInfo)i.next ();

                ci.defineSharedProperty (key, id, def);
            }

            defaultProps.defineSharedProperty (key, id, def);
        }
    }

    /**
     * Find the store that holds the value of a shared property for the
     * given owner: a client, a client group, or with owner -1 the defaults
     * of the property's scope.
     *
     * @param id the property id.
     * @param which the owner address or group id.
     * @return the store, or <CODE>null</CODE> if there is none.
     */
    AbstractPropertyStore getPropertyStore (short id, short which)
    {
        Byte scope = (Byte)scopes.get (ShortList.get (id));

        if ((scope != null) && (scope.byteValue () == GROUP_SCOPE)) {
            if (which == -1) {
                return groupDefaults;
            }

            return (ClientGroup)groups.get (ShortList.get (which));
        }

        if (which == -1) {
            return defaultProps;
        }

        return get (which);
    }

    /**
     * Get the default value of a per-client property.
     *
     * @param key the property key.
     * @return the default value, or <CODE>null</CODE> if there is none.
     */
    public Object getClientPropertyDefault (String key)
    {
        return defaultProps.getProperty (key);
    }

    /**
     * Set the default value of a per-client property.
     *
     * @param key the property key.
     * @param value the new default value.
     */
    public void setClientPropertyDefault (String key, Object value)
    {
        defaultProps.setProperty (key, value);
    }

    /**
     * Tell if a property change event comes from the default values.
     *
     * @param src the source of the property change event.
     * @return <CODE>true</CODE> if the source is a default property store.
     */
    public boolean isDefaultPropertyValue (Object src)
    {
        return (src == defaultProps) || (src == groupDefaults);
    }

    /**
     * Add a listener to the changes of a default property value.
     *
     * @param key the property key.
     * @param scope the scope of the property.
     * @param lst the listener.
     */
    public void addDefaultPropertyChangeListener (String key, byte scope,
                                                  PropertyChangeListener lst)
    {
        defaultSupport.addPropertyChangeListener (key, lst);
    }

    /**
     * Add a property change listener for all the properties of a scope:
     * those of every client, of this list, or of every client group.
     *
     * @param scope the scope of the properties.
     * @param lst the listener.
     */
    public void addPropertyChangeListener (byte scope, PropertyChangeListener lst)
    {
        if (scope == CLIENT_SCOPE) {
            addClientPropertyChangeListener (lst);
        } else if (scope == GROUP_SCOPE) {
            Iterator i = groupIterator ();

            groupDefaults.addPropertyChangeListener (lst);

            while (i.hasNext ()) {
                ((ClientGroup)i.next ()).addPropertyChangeListener (lst);
            }
        } else {
            addPropertyChangeListener (lst);
        }
    }

    /**
     * Add a property change listener for one property of a scope.
     *
     * @param key the property key.
     * @param scope the scope of the property.
     * @param lst the listener.
     */
    public void addPropertyChangeListener (String key, byte scope,
                                           PropertyChangeListener lst)
    {
        if (scope == CLIENT_SCOPE) {
            addClientPropertyChangeListener (key, lst);
        } else if (scope == GROUP_SCOPE) {
            addGroupPropertyChangeListener (key, lst);
        } else {
            addPropertyChangeListener (key, lst);
        }
    }

    /**
     * Remove a property change listener for one property of a scope.
     *
     * @param key the property key.
     * @param scope the scope of the property.
     * @param lst the listener.
     */
    public void removePropertyChangeListener (String key, byte scope,
                                              PropertyChangeListener lst)
    {
        if (scope == CLIENT_SCOPE) {
            removeClientPropertyChangeListener (key, lst);
        } else if (scope == GROUP_SCOPE) {
            removeGroupPropertyChangeListener (key, lst);
        } else {
            removePropertyChangeListener (key, lst);
        }
    }

    /**
     * Add a property change listener for a specific key to the group
     * defaults and to every client group.
     *
     * @param key the property key to listen to.
     * @param lst the listener for group property changes.
     */
    public void addGroupPropertyChangeListener (String key,
                                                PropertyChangeListener lst)
    {
        Iterator i = groupIterator ();

        groupDefaults.addPropertyChangeListener (key, lst);

        while (i.hasNext ()) {
            ((ClientGroup)i.next ()).addPropertyChangeListener (key, lst);
        }
    }

    /**
     * Add a property change listener to the group defaults and to every
     * client group.
     *
     * @param lst the listener for group property changes.
     */
    public void addGroupPropertyChangeListener (PropertyChangeListener lst)
    {
        Iterator i = groupIterator ();

        groupDefaults.addPropertyChangeListener (lst);

        while (i.hasNext ()) {
            ((ClientGroup)i.next ()).addPropertyChangeListener (lst);
        }
    }

    /**
     * Remove a property change listener from the group defaults and from
     * every client group.
     *
     * @param lst the listener for group property changes.
     */
    public void removeGroupPropertyChangeListener (PropertyChangeListener lst)
    {
        Iterator i = groupIterator ();

        groupDefaults.removePropertyChangeListener (lst);

        while (i.hasNext ()) {
            ((ClientGroup)i.next ()).removePropertyChangeListener (lst);
        }
    }

    /**
     * Remove a property change listener for a specific key from the group
     * defaults and from every client group.
     *
     * @param key the property key to listen to.
     * @param lst the listener for group property changes.
     */
    public void removeGroupPropertyChangeListener (String key,
                                                   PropertyChangeListener lst)
    {
        Iterator i = groupIterator ();

        groupDefaults.removePropertyChangeListener (key, lst);

        while (i.hasNext ()) {
            ((ClientGroup)i.next ()).removePropertyChangeListener (key, lst);
        }
    }

    /**
     * Get the client group a property change belongs to.
     *
     * @param src the source of the property change event.
     * @return the id of the group, or of the client's group for a client
     * property; -32767 for any other source.
     */
    public short getPropertyGroup (Object src)
    {
        if (src instanceof ClientGroup) {
            return ((ClientGroup)src).getGroupID ();
        } else if (src instanceof ClientInfo) {
            return ((ClientInfo)src).getGroupID ();
        }

        return -32767;
    }

    /**
     * Add a property change listener to the defaults and to every client.
     *
     * @param lst the listener for all client property changes.
     */
    public void addClientPropertyChangeListener (PropertyChangeListener lst)
    {
        Iterator i = iterator ();

        // The listener goes on the defaults as well as on every client present now.
        defaultProps.addPropertyChangeListener (lst);

        while (i.hasNext ()) {
            ClientInfo ci = (ClientInfo)i.next ();

            ci.addPropertyChangeListener (lst);
        }
    }

    /**
     * Add a property change listener for a specific key to the defaults
     * and to every client.
     *
     * @param key the property key to listen to.
     * @param lst the listener for client property changes.
     */
    public void addClientPropertyChangeListener (String key,
                                                 PropertyChangeListener lst)
    {
        Iterator i = iterator ();

        defaultProps.addPropertyChangeListener (key, lst);

        while (i.hasNext ()) {
            ClientInfo ci = (ClientInfo)i.next ();

            ci.addPropertyChangeListener (key, lst);
        }
    }

    /**
     * Remove a property change listener from the defaults and from
     * every client.
     *
     * @param lst the listener for client property changes.
     */
    public void removeClientPropertyChangeListener (PropertyChangeListener lst)
    {
        Iterator i = iterator ();

        defaultProps.removePropertyChangeListener (lst);

        while (i.hasNext ()) {
            ClientInfo ci = (ClientInfo)i.next ();

            ci.removePropertyChangeListener (lst);
        }
    }

    /**
     * Remove a property change listener for a specific key from the
     * defaults and from every client.
     *
     * @param key the property key to listen to.
     * @param lst the listener for client property changes.
     */
    public void removeClientPropertyChangeListener (
        String key, PropertyChangeListener lst)
    {
        Iterator i = iterator ();

        defaultProps.removePropertyChangeListener (key, lst);

        while (i.hasNext ()) {
            ClientInfo ci = (ClientInfo)i.next ();

            ci.removePropertyChangeListener (key, lst);
        }
    }

    /**
     * Get the address owning properties of the given source; -32767
     * for this list itself.
     */
    public short getPropertyOwner (Object src)
    {
        // The list's own properties are reported under -32767, the same value used for "no group"
        // and by getMyAddress with no client. Any other source must be a ClientInfo or the cast
        // fails.
        if (src == this) {
            return -32767;
        } else {
            ClientInfo ci = (ClientInfo)src;

            return ci.getAddress ();
        }
    }
}
