package com.dormelio.groupware.whiteboard.module.ui;

/**
 * Told when the size entered in a {@link ScreenSizePanel} changes.
 */
public interface ScreenSizePanelListener
{
    void onScreenSizePanelChange();
}
