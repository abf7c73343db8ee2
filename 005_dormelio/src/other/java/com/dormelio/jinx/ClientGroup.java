package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents the name and list of clients belonging to a shared
 * <code>ClientList</code> identifiable network group.  The member list is
 * replaced as a whole on change, so it may be iterated safely.
 *
 */
public class ClientGroup {
    private short grp = -32767;
    private String name = null;
    private ArrayList clients = new ArrayList();
    private boolean isTransient = false;

    /**
     * Constructs a reference to a client group.
     *
     * @param id         the group identifier.
     * @param nm         the group name.
     * @param closeOnEmpty the transient flag.
     */
    ClientGroup(short id, String nm, boolean closeOnEmpty) {
        grp = id;
        name = nm;
        isTransient = closeOnEmpty;
    }

    /**
     * Gets the group identifier.
     */
    public short getGroupID() {
        return grp;
    }

    /**
     * Gets the group name.
     */
    public String getName() {
        return name;
    }

    /**
     * Whether or not the group is transient.
     */
    public boolean isTransient() {
        return isTransient;
    }

    /**
     * Gets an iterator over the current members of the group.
     *
     * @return an ClientInfo {@link Iterator}.
     */
    public Iterator iterator() {
        return clients.iterator();
    }

    /**
     * Gets the number of members in the group.
     */
    public int size() {
        return clients.size();
    }

    /**
     * Whether the group has no members.
     */
    public boolean isEmpty() {
        return clients.isEmpty();
    }

    /**
     * Adds a client to the group, whether or not the client currently
     * belongs to this group, another group, or no group.  If the client
     * already belongs to this group it is unaffected.
     *
     * @param ci the information for the client being added to the group.
     */
    void add(ClientInfo ci) {
        if (clients.contains(ci)) {
            return;
        }

        Debug.lockEnter(this, "add", null, this);

        synchronized (this) {
            ArrayList copy = (ArrayList) clients.clone();
            copy.add(ci);

            // keep the client's own group id in step with this group
            if (ci.getGroupID() != grp) {
                ci.setGroupID(grp);
            }

            clients = copy;
        }

        Debug.lockLeave(this, "add", null, this);
    }

    /**
     * Removes a client from the group, leaving it with no client group
     * association.
     *
     * @param ci the information for the client being removed.
     */
    void remove(ClientInfo ci) {
        Debug.lockEnter(this, "remove", null, this);

        synchronized (this) {
            ArrayList copy = (ArrayList) clients.clone();
            if (!copy.remove(ci)) {
                Debug.lockLeave(this, "remove", null, this);
                return;
            }

            // clear the client's own group id if it still points here
            if (ci.getGroupID() == grp) {
                ci.setGroupID((short) -32767);
            }

            clients = copy;
        }

        Debug.lockLeave(this, "remove", null, this);
    }
}
