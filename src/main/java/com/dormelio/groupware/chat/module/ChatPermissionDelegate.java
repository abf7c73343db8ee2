package com.dormelio.groupware.chat.module;

import com.dormelio.framework.session.CRAbstractPermissionDelegate;
import com.dormelio.groupware.chat.ChatProtocol;

/**
 * The permission delegate for the chat permission, held in each participant's
 * "directMessagingFloor" property.
 */
public class ChatPermissionDelegate extends CRAbstractPermissionDelegate
{
    @Override
    protected String getPermissionName()
    {
        return "ChatPermission";
    }

    @Override
    public String getPropertyName()
    {
        return ChatProtocol.ACCESS_PROPERTY;
    }
}
