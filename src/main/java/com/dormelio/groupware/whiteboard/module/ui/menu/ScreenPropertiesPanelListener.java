package com.dormelio.groupware.whiteboard.module.ui.menu;

/**
 * Told when a value of the screen properties panel changes.
 */
public interface ScreenPropertiesPanelListener
{
    void onScreenPropertiesPanel();
}
