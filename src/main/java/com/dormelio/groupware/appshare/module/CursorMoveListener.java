package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * A listener told when the host's cursor moves.
 *
 * @see     CursorMoveEvent
 */
public interface CursorMoveListener
    extends EventListener
{
    public void cursorMoved(CursorMoveEvent evt);
}
