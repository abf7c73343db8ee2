package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Shows that a participant has just changed the whiteboard.
 */
public interface ActivityDisplay
{
    /**
     * @param clientId the whiteboard id of the participant
     * @param node the node changed, or <code>null</code>
     */
    void noteActivity(Short clientId, WBNode node);
}
