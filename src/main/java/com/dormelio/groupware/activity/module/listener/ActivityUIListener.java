package com.dormelio.groupware.activity.module.listener;

/**
 * Told by the activity model when the activity window is shown or hidden.
 */
public interface ActivityUIListener
{
    /**
     * @param visible whether the activity window is now visible
     */
    void visibilityChange(boolean visible);
}
