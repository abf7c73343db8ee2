/*
 * Binds inherited permission-delegate behaviour to two fixed names: one property name and one
 * permission name.
 */
package com.dormelio.groupware.web.module;

import com.dormelio.framework.session.CRAbstractPermissionDelegate;

public class WebTourPermissionDelegate
        extends CRAbstractPermissionDelegate
{
    @Override
    public String getPropertyName()
    {
        return "webTourFloor";
    }

    /**
     * Protected, so only subclasses and same-package code can read this name.
     */
    @Override
    protected String getPermissionName()
    {
        return "WebTourPermission";
    }    
}
