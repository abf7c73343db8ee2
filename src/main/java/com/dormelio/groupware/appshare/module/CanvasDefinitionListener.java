package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * A listener told when a host defines the shared canvas (its bounds, background and history size).
 *
 * @see     CanvasDefinitionEvent
 */
public interface CanvasDefinitionListener
    extends EventListener
{
    public void canvasDefined(CanvasDefinitionEvent evt);
}
