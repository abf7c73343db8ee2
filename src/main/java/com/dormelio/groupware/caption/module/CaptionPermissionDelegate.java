package com.dormelio.groupware.caption.module;

import com.dormelio.framework.session.CRAbstractPermissionDelegate;
import com.dormelio.groupware.caption.CaptionProtocol;

/**
 * The permission delegate for the caption permission, held in each participant's
 * "caption.access" property: a participant who holds it may send captions.
 */
public class CaptionPermissionDelegate extends CRAbstractPermissionDelegate
{
    @Override
    protected String getPermissionName()
    {
        return "CaptionPermission";
    }

    @Override
    public String getPropertyName()
    {
        return CaptionProtocol.ACCESS_PROP;
    }
}
