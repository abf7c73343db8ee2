package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * A listener for mouse button presses and releases meant for the shared screen.
 *
 * @see     ButtonInputEvent
 */
public interface ButtonInputListener
    extends EventListener
{
    public void buttonInput(ButtonInputEvent evt);
}
