package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * A listener told when a host shuts down sharing, with the reason.
 *
 * @see     ShutDownEvent
 */
public interface ShutDownListener
    extends EventListener
{
    public void shutDown(ShutDownEvent evt);
}
