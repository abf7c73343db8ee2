package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * A listener for the livemodule to send us signals when the mouse pointer
 * has moved.
 *
 * @see     MouseMoveEvent
 */
public interface MouseMoveListener
    extends EventListener
{
    /**
     *  Set the location of the mouse tracker to the given position.
     *
     *  @param  evt                     the move location
     */
    public void mouseMoved(MouseMoveEvent evt);
}

// end of MouseMoveListener.java
