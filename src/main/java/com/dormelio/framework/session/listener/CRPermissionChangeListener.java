package com.dormelio.framework.session.listener;

import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;

/**
 * Told when a participant's value, or the default value, of a permission changes.
 */
public interface CRPermissionChangeListener
{
    void onPermissionValueChange(CRPermissionChangeEvent event);

    void onPermissionDefaultChange(CRPermissionChangeEvent event);
}
