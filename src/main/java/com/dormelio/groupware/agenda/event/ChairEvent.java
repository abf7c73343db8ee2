package com.dormelio.groupware.agenda.event;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.jinx.ClientInfo;

import java.util.EventObject;

/**
 * Represents various updates to the chair list.
 *
 * @see ChairListener
 */
public class ChairEvent extends EventObject
{
    /** Indicates a user has been added to the chair list. */
    public static final int CHAIR_ADDED = 1;

    /** Indicates a user has been removed from the chair list. */
    public static final int CHAIR_REMOVED = 2;
    /**
     * Expected to be CHAIR_ADDED or CHAIR_REMOVED. It is not checked.
     */
    private int id;
    /**
     * Must not be null: clientIsMe(), getClientAddress() and getChair() all dereference it.
     */
    private ClientInfo client;

    /**
     * Creates a new chair event.
     *
     * @param source the object that originated the event
     * @param id the description of the chair event
     * @param client client info for client being added or removed from the list
     * @see #getID
     */
    public ChairEvent(Object source, int id, ClientInfo client)
    {
        super(source);
        this.id = id;
        this.client = client;
    }

    /**
     * Returns the chair event description.
     *
     * @return <ul> <li><code>CHAIR_ADDED</code> <li><code>CHAIR_REMOVED</code> </ul>
     */
    public int getID()
    {
        return id;
    }

    /**
     * Returns client info for client being added or removed from the list.
     *
     * @return client info for client being added or removed from the list
     */
    public ClientInfo getClient()
    {
        return client;
    }

    /**
     * Is <code>true</code> if this event applies to the current client.
     *
     * @return <code>true</code> if this event applies to the current client, otherwise
     * <code>false</code>.
     */
    public boolean clientIsMe()
    {
        return client.isMe();
    }

    /**
     * Returns the address for client being added or removed to the list.
     *
     * @return the client's address
     */
    public short getClientAddress()
    {
        return client.getAddress();
    }

    /**
     * Returns the chair associated with this event.
     *
     * @return the affected chair
     */
    public Chair getChair()
    {
        // The chair is not stored in the event. It is looked up again from the client's list on
        // every call.
        return ChairProtocol.getChair(client.getClientList());
    }
}
