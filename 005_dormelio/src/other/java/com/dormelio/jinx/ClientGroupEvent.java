package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Describes a client group related event.
 *
 */
public class ClientGroupEvent
        extends EventObject {
    private ClientGroup group = null;
    private ClientGroup previous = null;
    private ClientInfo client = null;

    /**
     * Constructs a client group event.
     *
     * @param src the source of the event.
     * @param grp the client group.
     */
    public ClientGroupEvent(Object src, ClientGroup grp) {
        super(src);
        group = grp;
    }

    /**
     * Constructs a client group event.
     *
     * @param src  the source of the event.
     * @param who  the client the event concerns.
     * @param from the client's previous group.
     * @param to   the client's current group.
     */
    public ClientGroupEvent(Object src,
                            ClientInfo who,
                            ClientGroup from,
                            ClientGroup to) {
        super(src);
        group = to;
        previous = from;
        client = who;
    }

    /**
     * Gets the client the event concerns.
     *
     * @return the client information for the client.
     */
    public ClientInfo getClient() {
        return client;
    }

    /**
     * Gets the client group the event concerns.
     *
     * @return a client group.
     */
    public ClientGroup getGroup() {
        return group;
    }

    /**
     * Gets the client group identifier.
     *
     * @return the client group ID of the group the event concerns.
     */
    public short getGroupID() {
        return groupToID(group);
    }

    /**
     * Gets the previous client group when the client changed groups.
     *
     * @return a client group, possibly null.
     */
    public ClientGroup getPreviousGroup() {
        return previous;
    }

    /**
     * Gets the previous client group ID when the client changed groups.
     *
     * @return a client group ID, possibly no group.
     */
    public short getPreviousGroupID() {
        return groupToID(previous);
    }

    private short groupToID(ClientGroup grp) {
        if (grp == null) {
            return -32767;
        }

        return grp.getGroupID();
    }
}
