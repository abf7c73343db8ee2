package com.dormelio.groupware.whiteboard.conference;

/**
 * Told when participants start or stop viewing screens.
 */
public interface ViewedScreensListener
{
    /**
     * @param viewers the participants viewing the screen now
     * @param clientId the participant who started viewing it
     */
    void onAddViewedScreensChange(Long screenUID, ViewedScreens.ScreenViewerList viewers, Short clientId);

    /**
     * @param viewers the participants viewing the screen now
     * @param clientId the participant who stopped viewing it
     */
    void onRemoveViewedScreensChange(Long screenUID, ViewedScreens.ScreenViewerList viewers, Short clientId);

    /**
     * Any number of viewed screens may have changed.
     */
    void onViewedChange();
}
