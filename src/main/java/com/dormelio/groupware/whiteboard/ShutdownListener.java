package com.dormelio.groupware.whiteboard;

/**
 * Told when the whiteboard shuts down, so that its threads and dialogs can stop.
 */
public interface ShutdownListener
{
    void onShutdown();
}
