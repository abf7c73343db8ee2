package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * A listener told when a host defines a cursor image.
 *
 * @see     CursorDefinitionEvent
 */
public interface CursorDefinitionListener
    extends EventListener
{
    public void cursorDefined(CursorDefinitionEvent evt);
}
