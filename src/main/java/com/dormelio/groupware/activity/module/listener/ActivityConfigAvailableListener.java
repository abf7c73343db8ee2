package com.dormelio.groupware.activity.module.listener;

/**
 * Told when the activity configuration has been loaded from the preferences and is ready for use.
 */
public interface ActivityConfigAvailableListener
{
    void available();
}
