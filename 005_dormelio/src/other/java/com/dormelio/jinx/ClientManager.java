package com.dormelio.jinx;

/**
 * An interface for managing the ClientList.
 *
 */
public interface ClientManager
{
    /**
     * Clear the client list.
     */
    void clientClear ();

    /**
     * Add a client information block to the list.
     *
     * @param name the name of the client.
     * @param addr the network address of the client.
     * @param grp the group the client joins.
     */
    void clientAdd (String name, short addr, short grp);

    /**
     * Add a reservation to prepare for a client add.
     *
     * @param name the name of the client.
     * @param addr the network address of the client.
     * @param grp the group the client joins.
     */
    void clientReserve (String name, short addr, short grp);

    /**
     * Commit a client information block to the list.
     *
     * @param addr the network address of the client.
     */
    void clientCommit (short addr);

    /**
     * Remove a client from the list.
     *
     * @param addr the network address of the client to remove.
     */
    void clientRemove (short addr);

    /**
     * Create a new client group.
     *
     * @param id the group id to create.
     * @param name the group's name.
     * @param isTransient <CODE>true</CODE> if this is a transient
     * group.
     */
    void groupCreate (short id, String name, boolean isTransient);

    /**
     * Delete a client group.
     *
     * @param id the id number to delete.
     */
    void groupDelete (short id);

    /**
     * Change a clients group membership.
     *
     * @param grp the new group to for the client.
     * @param addr the network address of the client to move.
     */
    void groupJoin (short grp, short addr);

    /**
     * Send the current property definitions to the indicated client.
     *
     * @param to the indended recipient.
     */
    public void clientSendPropertyDefs (short to);

    /**
     * Send the current property values to the indicated client.
     *
     * @param to the indended recipient.
     */
    public void clientSendProperties (short to);
}
