package com.dormelio.groupware.whiteboard.listeners;

/**
 * Listener notified of client-ID changes.
 */
public interface ClientIDListener
{
    /**
     * Indicates that the client-ID value has changed.
     *
     * @param type 0 when the client was added, 1 when it was removed, 2 when it is finally removed
     */
    public void onClientID(int type, Short clientId, Short address);
}
