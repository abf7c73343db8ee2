package com.dormelio.groupware.transfer.module;

import com.dormelio.framework.session.CRAbstractPermissionDelegate;
import com.dormelio.groupware.transfer.TransferProtocol;

/**
 * The permission delegate for the file transfer permission (adding files to
 * the library), held in each participant's "transfer.file.access" property.
 */
public class TransferPermissionDelegate extends CRAbstractPermissionDelegate
{
    @Override
    protected String getPermissionName()
    {
        return "TransferPermission";
    }

    @Override
    public String getPropertyName()
    {
        return TransferProtocol.PROPERTY;
    }
}
