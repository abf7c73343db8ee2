package com.dormelio.groupware.whiteboard.listeners;

import com.dormelio.groupware.whiteboard.dataModel.ScreenChangeEvent;

/**
 * Told when a part of a screen must be shown again.
 */
public interface ScreenChangeListener
{
    void onScreenChange(ScreenChangeEvent event);
}
