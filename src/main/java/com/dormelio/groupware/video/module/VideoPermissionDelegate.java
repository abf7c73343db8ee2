package com.dormelio.groupware.video.module;

import com.dormelio.framework.session.CRAbstractPermissionDelegate;

/**
 * This class is the permission delegate for the video permission, exposed
 * through the "videoFloor" property.
 */
public class VideoPermissionDelegate extends CRAbstractPermissionDelegate
{
    /**
     * This delegate pairs the permission named VideoPermission with the videoFloor property.
     */
    @Override
    protected String getPermissionName()
    { return "VideoPermission"; }

    @Override
    public String getPropertyName()
    { return "videoFloor"; }
}
