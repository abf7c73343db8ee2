package com.dormelio.framework.session;

import com.dormelio.framework.session.listener.CRPermissionChangeListener;

import java.util.List;

/**
 * Keeps the values of one permission, usually in a client property of each participant and a
 * default for all, and tells its listeners when they change.
 */
public interface CRPermissionDelegate
{
    /**
     * @return The name of the client property that holds the permission's values
     */
    String getPropertyName();

    void addListener(CRPermissionChangeListener listener);

    void removeListener(CRPermissionChangeListener listener);

    /**
     * @return true if the permission has one value shared by all participants
     */
    boolean globalPermissionSupported();

    boolean getValue(short id);

    void setValue(CRPermission permission, boolean newValue);

    void setValue(List<CRPermission> permissions, boolean newValue);

    boolean getDefault();

    void setDefault(CRPermission permission, boolean newValue);

    boolean canSet(short id);

    boolean canSetDefault(short id);
}
