package com.dormelio.groupware.whiteboard.listeners;

/**
 * Told when an object is deleted from the whiteboard.
 */
public interface DeleteListener
{
    /**
     * @param objectId the unique id of the object deleted
     */
    void onDelete(Long objectId);
}
