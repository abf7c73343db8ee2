package com.dormelio.framework.session;

import java.util.List;

/**
 * The instance of a permission held by one session, room or participant. Its value and default
 * are kept by the permission's {@link CRPermissionDelegate}.
 */
public class CRPermission
{
    private final CRPermissionFactory factory;
    private final short id;

    CRPermission(CRPermissionFactory factory, short id)
    {
        this.factory = factory;
        this.id = id;
    }

    public String getName()
    {
        return factory.getName();
    }

    public String getGroup()
    {
        return factory.getGroup();
    }

    public CRPermissionScope getScope()
    {
        return factory.getScope();
    }

    /**
     * @return The id of the holder of this instance
     */
    public short getID()
    {
        return id;
    }

    /**
     * @return true if the permission has one value shared by all participants
     */
    public boolean globalPermissionSupported()
    {
        return factory.delegate.globalPermissionSupported();
    }

    public boolean getValue()
    {
        return factory.delegate.getValue(id);
    }

    public void setValue(boolean value)
    {
        factory.delegate.setValue(this, value);
    }

    /**
     * Sets the value of all the given instances of this permission at once.
     */
    public void setValue(List<CRPermission> permissions, boolean value)
    {
        factory.delegate.setValue(permissions, value);
    }

    public boolean getDefault()
    {
        return factory.delegate.getDefault();
    }

    public void setDefault(boolean value)
    {
        factory.delegate.setDefault(this, value);
    }

    public boolean canSet()
    {
        return factory.delegate.canSet(id);
    }

    public boolean canSetDefault()
    {
        return factory.delegate.canSetDefault(id);
    }

    @Override
    public String toString()
    {
        return "[Permission: " + getName() + ", ID = " + id + "]";
    }
}
