package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * A listener for key presses and releases meant for the shared screen.
 *
 * @see     KeyInputEvent
 */
public interface KeyInputListener
    extends EventListener
{
    public void keyInput(KeyInputEvent evt);
}
