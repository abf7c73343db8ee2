package com.dormelio.groupware.appshare.module;

import com.dormelio.framework.session.CRAbstractPermissionDelegate;
import com.dormelio.groupware.appshare.AppShareProtocol;

/**
 * The permission delegate for the application sharing permission, held in
 * each participant's "AppShare.access" property.
 */
public class AppSharePermissionDelegate extends CRAbstractPermissionDelegate
{
    @Override
    protected String getPermissionName()
    {
        return "AppSharePermission";
    }

    @Override
    public String getPropertyName()
    {
        return AppShareProtocol.ACCESS_PROPERTY;
    }
}
