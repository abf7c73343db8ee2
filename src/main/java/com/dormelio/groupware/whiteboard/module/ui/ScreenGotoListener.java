package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

/**
 * Told when the canvas goes to another screen.
 */
public interface ScreenGotoListener
{
    void onScreenGoto(ScreenModel oldScreen, ScreenModel newScreen);
}
