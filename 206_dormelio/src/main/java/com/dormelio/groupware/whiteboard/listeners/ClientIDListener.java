package com.dormelio.groupware.whiteboard.listeners;

/**
 * Listener notified of client-ID changes.
 */
public interface ClientIDListener
{
    /**
     * Indicates that the client-ID value has changed.
     */
    public void onClientID();
}
