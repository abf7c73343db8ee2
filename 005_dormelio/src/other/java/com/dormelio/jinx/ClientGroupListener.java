package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Interface for receiving client group notification information.
 *
 */
public interface ClientGroupListener
        extends EventListener {
    /**
     * Invoked when a new client group has been added.
     *
     * @param event information about the client group that has been created.
     */
    public void clientGroupCreated(ClientGroupEvent event);

    /**
     * Invoked when a client group has been removed.
     *
     * @param event information about the client group that has been destroyed.
     */
    public void clientGroupDeleted(ClientGroupEvent event);

    /**
     * Invoked when the membership of a client group has changed.
     *
     * @param event information about the client group that has changed.
     */
    public void clientGroupChanged(ClientGroupEvent event);

}
