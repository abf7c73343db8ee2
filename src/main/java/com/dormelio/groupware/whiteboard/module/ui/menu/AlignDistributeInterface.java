package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

/**
 * The window that aligns and distributes the selected tools: a dialog or an internal frame.
 */
public interface AlignDistributeInterface
{
    /**
     * @param screen the screen whose selected tools are aligned
     */
    void setScreen(ScreenModel screen);

    void setVisible(boolean visible);
}
