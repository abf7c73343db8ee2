package com.dormelio.groupware;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyAccessController;
import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;

/**
 * Default {@link PropertyAccessController} implementation for bean
 * properties. Each instance represents a list of roles that are allowed
 * to change properties.
 */
public class PropertyACL implements PropertyAccessController
{
    /**
     * Predefined constant indicating the conference owner
     */
    public static final int OWNER = -100000;

    /**
     * Predefined constant indicating a chair
     */
    public static final int CHAIR = -100001;

    /**
     * PropertyACL for predefined "Server only" policy
     */
    public static final PropertyACL ServerACL = new PropertyACL();

    /**
     * PropertyACL for predefined "Server or Chair only" policy
     */
    public static final PropertyACL ChairACL = new PropertyACL(CHAIR);

    /**
     * PropertyACL for predefined "Server or Owner only" policy
     */
    public static final PropertyACL OwnerACL = new PropertyACL(OWNER);

    /**
     * Empty means only the server, address 0, may change properties. OWNER and CHAIR lie outside
     * the short range of -32768 to 32767, so they can never equal a real client address.
     */
    private int[] allowed = new int[0];

    /**
     * Empty constructor for "server only" instance
     */
    public PropertyACL()
    {
    }

    /**
     * Creates a policy that allows the server and one other role
     *
     * @param first first allowed role (e.g. OWNER, CHAIR or a client address)
     */
    public PropertyACL(int first)
    {
        allowed = new int[1];
        allowed[0] = first;
    }

    /**
     * Creates a policy that allows the server and two other roles
     *
     * @param first first allowed role (e.g. OWNER or CHAIR)
     * @param second second allowed role
     */
    public PropertyACL(int first, int second)
    {
        allowed = new int[2];
        allowed[0] = first;
        allowed[1] = second;
    }

    /**
     * Creates a policy that allows the server and three other roles
     *
     * @param first first allowed role
     * @param second second allowed role
     * @param third third allowed role
     */
    public PropertyACL(int first, int second, int third)
    {
        allowed = new int[3];
        allowed[0] = first;
        allowed[1] = second;
        allowed[2] = third;
    }

    /**
     * Decides whether the given client address can make the change
     * described by a property change event.
     *
     * @param from client address
     * @param e the property change event
     * @return true if the address is allowed, else false
     */
    public boolean propertyChangeAllowed(short from, PropertyChangeEvent e)
    {
        Chair chair = null;

        // address 0 is the server, which is always allowed
        if (from == 0)
            return true;

        // Entries are tried in order, and the first one that matches grants the change.
        for (int i = 0; i < allowed.length; ++i) {
            switch (allowed[i]) {
            case CHAIR:
                if (checkChair(from, e))
                    return true;
                break;
            case OWNER:
                if (checkOwner(from, e))
                    return true;
                break;
            default:
                // A plain entry matches only the exact client address, with from widened to int.
                if (from == allowed[i])
                    return true;
                break;
            }
        }

        return false;
    }

    /**
     * The event source must be a ClientList or ClientInfo; any other source yields null.
     */
    private ClientList getClientList(Object src)
    {
        if (src instanceof ClientList)
            return (ClientList) src;
        else if (src instanceof ClientInfo)
            return ((ClientInfo) src).getClientList();
        else
            return null;
    }

    private boolean checkChair(short addr, PropertyChangeEvent e)
    {
        ClientList clients = getClientList(e.getSource());
        Chair chair = ChairProtocol.getChair(clients);
        return chair.contains(addr);
    }

    /**
     * The source is expected to be the owner's ClientInfo. Any other source throws inside the try,
     * which is logged and denied.
     */
    private boolean checkOwner(short addr, PropertyChangeEvent e)
    {
        boolean allow = false;

        try {
            ClientInfo ci = (ClientInfo) e.getSource();
            allow = (addr == ci.getAddress());
        } catch (Exception ex) {
            Debug.exception(this, "checkOwner", ex, true);
        }

        return allow;
    }
}
