package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.util.ExternalDataBean;

/**
 * What a {@link PasteClerk} needs of the tool slip to paste or drop data onto the canvas.
 */
public interface PasteClerkContext
{
    /**
     * @return the screen shown
     */
    ScreenModel getScreen();

    /**
     * @return a new tool of that name holding the data, or <code>null</code>
     */
    AbstractToolModel getToolByName(String toolName, ScreenModel screen, ExternalDataBean toolData);

    void pasteTools(ScreenModel screen, DPoint location, WBNode[] nodes);

    /**
     * Returns the tool slip to select mode.
     */
    void setLocalSelectMode();
}
