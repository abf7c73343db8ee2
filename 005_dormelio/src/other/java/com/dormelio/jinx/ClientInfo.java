package com.dormelio.jinx;

/**
 * A subclass of {@link PropertyStore} for storing client information and
 * properties.
 *
 */
public class ClientInfo
        extends PropertyStore {
    /**
     * Invalid client address.
     */
    public static final byte INVALID = 0;
    /**
     * Client addressed reserved for use.
     */
    public static final byte RESERVED = 1;
    /**
     * Client is connected.
     */
    public static final byte CONNECTED = 2;
    /**
     * Client is disposed.
     */
    public static final byte DISPOSED = 3;

    private String name = null;
    private short addr = -32767;
    private short grp = -32767;
    private boolean me = false;
    private byte state = INVALID;

    /**
     * Constructs client information and properties.
     */
    ClientInfo(Connection connection, String name, short addr, boolean me) {
        super(connection, addr);
        this.name = name.intern();
        this.addr = addr;
        this.me = me;
    }

    /**
     * Gets the client name.
     *
     * @return a name, possibly {@code null}.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the client name.
     *
     * @param name the client name, possibly {@code null}.
     */
    void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the client address, unique within the property connection.
     *
     * @return the client's address.
     */
    public short getAddress() {
        return addr;
    }

    /**
     * Gets the client's assigned group ID.
     *
     * @return the client's group.
     */
    public short getGroupID() {
        return grp;
    }

    /**
     * Sets the client's group membership.  This updates the client group
     * containing the client if appropriate.
     *
     * @param group the client's new group.
     */
    void setGroupID(short group) {
        if (group == grp) {
            return;
        }

        ClientList clients = getClientList();
        ClientGroup oldGroup = clients.getClientGroup(grp);
        ClientGroup newGroup = clients.getClientGroup(group);

        grp = group;

        if (oldGroup != null) {
            oldGroup.remove(this);
        }

        if (newGroup != null) {
            newGroup.add(this);
        }
    }

    /**
     * Gets the client list which uses the client property store.
     *
     * @return the <code>ClientList</code> uses this client.
     */
    public ClientList getClientList() {
        return getConnection().getClientList();
    }

    /**
     * Sets the client information state.
     */
    void setState(byte newState) {
        state = newState;
    }

    /**
     * Gets the client information state.
     *
     * @return a state one of {@link #INVALID}, {@link #RESERVED},
     *         {@link #CONNECTED} or {@link #DISPOSED}.
     */
    public byte getState() {
        return state;
    }

    /**
     * Whether this client represents something that the application
     * expects to be displayed to the user.
     */
    public boolean isVisible() {
        try {
            return (name.charAt(0) != ' ');
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Whether this client represents a special server information for the
     * connection.
     */
    public boolean isServer() {
        return (addr == 0);
    }

    /**
     * Whether this client represents the local user.
     */
    public boolean isMe() {
        return me;
    }

    public String toString() {
        return ("ClientInfo, name: " + name
                + ", addr: " + addr
                + ", group: " + grp);
    }
}
