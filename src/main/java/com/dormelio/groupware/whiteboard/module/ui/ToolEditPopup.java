/*
 * Builds the context menu shown over the tool navigator for one screen. The constructor creates
 * action objects in a fixed order, with separators between groups: tool creation, alignment,
 * cut/copy/paste, delete and select-all, stacking order, then properties. Each action gets this
 * popup and the screen. The creation group appears only if the screen has selected tools when the
 * popup is built. The align menu is registered as a popup-menu listener only while the popup is
 * visible.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolBackwardAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolBottomAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolForwardAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolTopAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ObjectAlignMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolCopyAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolCreatorAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolCutAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolDeleteAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPasteAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolSelectAllAction;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.util.I18n;

import javax.swing.JComponent;

public class ToolEditPopup extends CPopupMenu 
{
    I18n i18n = I18n.create(this);
    JComponent host = null;
    ScreenModel screen = null;
    WhiteboardContext context = null;
    private ObjectAlignMenu alignMenu;
    
    public ToolEditPopup(JComponent host, WhiteboardContext context, String title, ScreenModel screen)
    {
        super(title);
        this.context = context;
        this.host = host;
        this.screen = screen;
        // A lightweight popup is drawn inside the window's layered pane instead of in a separate
        // native window.
        setLightWeightPopupEnabled(true);

        // With zero selected tools the menu starts with the align menu and has no leading
        // separator.
        if (screen.getSelectedToolCount() > 0)
        {
            new ToolCreatorAction(context, this, screen);
            this.addSeparator();
            
        }

        // Kept in a field because setVisible adds and removes it as a listener.
        alignMenu = new ObjectAlignMenu(context, this, screen);
        this.addSeparator();
        new ToolCutAction(context, this, screen);
        new ToolCopyAction(context, this, screen);
        new ToolPasteAction(context, this, screen);
        this.addSeparator();
        new ToolDeleteAction(context, this, screen);
        new ToolSelectAllAction(context, this, screen);
        this.addSeparator();
        new MoveToolTopAction(context, this, screen);
        new MoveToolForwardAction(context, this, screen);
        new MoveToolBackwardAction(context, this, screen);
        new MoveToolBottomAction(context, this, screen);
        this.addSeparator();
        new ToolPropertiesAction(context, this, screen);
    }

    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // Added before super.setVisible(true), so the align menu is registered when the
            // becoming-visible event fires.
            addPopupMenuListener(alignMenu);
        }
        else
        {
            // Removed before the base hide, so the align menu does not receive the
            // becoming-invisible event.
            removePopupMenuListener(alignMenu);
        }
        super.setVisible(visible);
    }
}
