package com.dormelio.framework.session;

import com.dormelio.framework.session.listener.CRPermissionChangeListener;

/**
 * Describes a permission for {@link CRSession#registerPermission(CRPermissionFactory)}: its name,
 * its group, the scope that holds its instances and the delegate that keeps its values. It
 * creates the instance for each holder.
 */
public class CRPermissionFactory
{
    private final String name;
    private final String group;
    private final CRPermissionScope scope;
    final CRPermissionDelegate delegate;

    /**
     * @param name The permission name
     * @param group The group the permission is shown in
     * @param scope What holds the permission's instances
     * @param delegate Keeps the permission's values
     */
    public CRPermissionFactory(String name, String group, CRPermissionScope scope,
        CRPermissionDelegate delegate)
    {
        this.name = name;
        this.group = group;
        this.scope = scope;
        this.delegate = delegate;
    }

    public String getName()
    {
        return name;
    }

    public String getGroup()
    {
        return group;
    }

    public CRPermissionScope getScope()
    {
        return scope;
    }

    /**
     * @param id The id of the session, room or participant that holds the instance
     */
    public CRPermission getPermissionInstance(short id)
    {
        return new CRPermission(this, id);
    }

    void addListener(CRPermissionChangeListener listener)
    {
        delegate.addListener(listener);
    }

    void removeListener(CRPermissionChangeListener listener)
    {
        delegate.removeListener(listener);
    }
}
