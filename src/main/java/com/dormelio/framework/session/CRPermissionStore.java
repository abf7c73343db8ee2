package com.dormelio.framework.session;

import com.dormelio.jinx.Connection;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the session, its rooms and its participants: an id on a connection, and the
 * permission instances held at one {@link CRPermissionScope}, by permission name. The map is
 * replaced rather than changed, so readers take no lock.
 */
public class CRPermissionStore
{
    private Connection connection;
    private short id;
    private Map<String, CRPermission> permissions = new HashMap<String, CRPermission>();
    private final Object storeLock = new Object();

    /**
     * @param scope The scope of the permissions held here
     */
    protected void init(Connection connection, short id, CRPermissionScope scope)
    {
        this.connection = connection;
        this.id = id;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public short getID()
    {
        return id;
    }

    /**
     * A permission of the same name replaces the one held before; null is ignored.
     */
    void addPermission(CRPermission permission)
    {
        if (permission == null)
        {
            return;
        }
        synchronized (storeLock)
        {
            Map<String, CRPermission> copy = new HashMap<String, CRPermission>(permissions);
            copy.put(permission.getName(), permission);
            permissions = copy;
        }
    }

    /**
     * @return The instance of the named permission held here, or null
     */
    public CRPermission getPermission(String permissionName)
    {
        return permissions.get(permissionName);
    }

    void removePermission(String permissionName)
    {
        synchronized (storeLock)
        {
            Map<String, CRPermission> copy = new HashMap<String, CRPermission>(permissions);
            copy.remove(permissionName);
            permissions = copy;
        }
    }

    void removeAllPermissions()
    {
        synchronized (storeLock)
        {
            permissions = new HashMap<String, CRPermission>();
        }
    }
}
