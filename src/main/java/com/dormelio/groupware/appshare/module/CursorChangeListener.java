package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * A listener told when the host switches to another defined cursor.
 *
 * @see     CursorChangeEvent
 */
public interface CursorChangeListener
    extends EventListener
{
    public void cursorChanged(CursorChangeEvent evt);
}
