/*
 * Builds the right-click menu for a whiteboard screen. The constructor fills it top to bottom in a
 * fixed order, with separators between groups: an optional tool-creation entry, an alignment
 * submenu, clipboard actions, delete and select-all, four stacking-order actions, a screen
 * submenu, and properties. Every action and submenu receives the same context, this popup and the
 * screen. The only state kept after construction is the alignment menu. setVisible registers it as
 * a popup-menu listener while the menu is shown and removes it when the menu is hidden.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolBackwardAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolBottomAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolForwardAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveToolTopAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ObjectAlignMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.ScreenEditMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolCopyAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolCreatorAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolCutAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolDeleteAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPasteAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolSelectAllAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.WBAbstractAction;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.util.I18n;

import javax.swing.JMenuItem;
import javax.swing.tree.TreePath;

public class ControllerPopup extends CPopupMenu
{
    /**
     * Used only to look up the localized label for the screen submenu.
     */
    I18n i18n = I18n.create(this);
    private ControllerPane controllerPane = null;
    private WBAbstractAction toolCut;
    private JMenuItem toolCutMenuItem;
    private WBAbstractAction toolCopy;
    private JMenuItem toolCopyMenuItem;
    private WBAbstractAction toolPaste;
    private JMenuItem toolPasteMenuItem;
    private WBAbstractAction toolDelete;
    private JMenuItem toolDeleteMenuItem;
    private WBAbstractAction toolSelectAll;
    private JMenuItem toolSelectAllMenuItem;
    private WBAbstractAction toolEmptyClipboard;
    private JMenuItem toolEmptyClipboardMenuItem;
    private WhiteboardContext context = null;
    private ObjectAlignMenu alignMenu;

    /**
     * The action objects are not stored. Each constructor receives this popup, so the popup's
     * contents depend on what those constructors do with it, in the order they are called.
     */
    public ControllerPopup(ControllerPane controllerPane, WhiteboardContext context, String title, ScreenModel screen)
    {
        super(title);
        this.controllerPane = controllerPane;
        this.context = context;

        // ScreenEditMenu takes tree paths rather than a screen. A one-element path is built around
        // a new DisplayNode whose user object is the screen, so it looks like a navigator-tree
        // selection.
        TreePath[] paths = new TreePath[1];
        DisplayNode pathPeer = new DisplayNode();
        pathPeer.setUserObject(screen);
        paths[0] = new TreePath(pathPeer);

        setLightWeightPopupEnabled(true);

        // The creator entry and its separator are added only when the screen has at least one
        // selected tool. With zero selected tools the menu starts directly with the alignment
        // submenu.
        if (screen.getSelectedToolCount() > 0)
        {
            new ToolCreatorAction(context, this, screen);
            addSeparator();
        }
        // Layout menu
        alignMenu = new ObjectAlignMenu(context, this, screen);

        addSeparator();

        new ToolCutAction(context, this, screen);
        new ToolCopyAction(context, this, screen);
        new ToolPasteAction(context, this, screen);

        addSeparator();

        new ToolDeleteAction(context, this, screen);
        new ToolSelectAllAction(context, this, screen);

        addSeparator();


        // Move to top
        new MoveToolTopAction(context, this, screen);
        new MoveToolForwardAction(context, this, screen);
        new MoveToolBackwardAction(context, this, screen);
        new MoveToolBottomAction(context, this, screen);

        addSeparator();

        ScreenEditMenu screenMenu = new ScreenEditMenu(context, this, paths);
        screenMenu.setTextAndMnemonic(i18n.getString("ControllerPopup.screenMenuTag"));
        addSeparator();

        new ToolPropertiesAction(context, this, screen);

    }

    /**
     * The align menu is attached as a popup-menu listener only while the popup is visible and
     * detached on hide. Repeated show/hide cycles therefore do not pile up duplicate listeners.
     * The listener change happens before the superclass call, so the listener is in place when the
     * menu is shown.
     */
    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            addPopupMenuListener(alignMenu);
        }
        else
        {
            removePopupMenuListener(alignMenu);
        }
        super.setVisible(visible);
    }

}
