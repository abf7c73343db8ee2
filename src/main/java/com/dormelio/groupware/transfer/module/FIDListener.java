package com.dormelio.groupware.transfer.module;

import java.util.EventListener;

/**
 * Receives the file identifiers that the server assigns to the requests of a
 * {@link FIDClient}.
 */
public interface FIDListener extends EventListener
{
    /**
     * Called when the server has assigned an identifier to a request.
     *
     * @param e the assignment: request, identifier and authorization code
     */
    void assignedFID(FIDEvent e);
}
