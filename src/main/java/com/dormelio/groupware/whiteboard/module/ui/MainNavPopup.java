package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.CanvasChangeListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.ui.menu.ImportWBDAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveScreenBackwardAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveScreenBottomAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveScreenForwardAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.MoveScreenTopAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavExportAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavGoToAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavNewMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.ScreenEditMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.ScreenPropertiesAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPasteToScreenAction;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.util.I18n;

import java.awt.Point;

import javax.swing.event.PopupMenuListener;
import javax.swing.tree.TreePath;

/**
 * Context menu for the navigator tree. It listens for canvas changes only while visible, to keep
 * its items pointed at the selected paths.
 */
public class MainNavPopup extends CPopupMenu implements CanvasChangeListener {
    // the internationalization class to select the language strings from
    I18n i18n = I18n.create(this);

    // the tree the menu is shown over
    DndTree host = null;

    // the current paths that are selected
    TreePath[] paths = null;

    // the current whiteboard context
    WhiteboardContext context = null;

    private ScreenEditMenu screenEditMenu;
    private NavNewMenu navNewMenu;
    private ImportWBDAction importWBDAction;
    private NavExportAction navExportAction;

    private MoveScreenTopAction moveScreenTopAction;

    private MoveScreenForwardAction moveScreenForwardAction;

    private MoveScreenBackwardAction moveScreenBackwardAction;

    private MoveScreenBottomAction moveScreenBottomAction;
    private NavGoToAction navGoToAction;
    private ToolPasteToScreenAction toolPasteToScreenAction;
    private ScreenPropertiesAction screenPropertiesAction;

    /**
     * Create the popup menu for the navigator window
     *
     * @param host  the navigator tree
     * @param context  the current whiteboard context
     * @param title menu title
     * @param paths the currently selected paths
     */
    @SuppressWarnings({"JavaDoc", "OverridableMethodCallInConstructor"})
    public MainNavPopup(DndTree host, WhiteboardContext context, String title, TreePath[] paths) {
        super(title);
        this.context = context;
        this.host = host;
        this.paths = paths;
        setLightWeightPopupEnabled(true);

        // Every item gets this menu and the same paths array. Separators are added between
        // constructions, so the groups appear in the order they are built here.
        screenEditMenu = new ScreenEditMenu(context, this, paths, host);
        addSeparator();
        navNewMenu = new NavNewMenu(context, this, paths);
        importWBDAction = new ImportWBDAction(context, this, paths, "ImportWBDAction");
        navExportAction = new NavExportAction(context, this, paths, Integer.MAX_VALUE);
        addSeparator();
        navGoToAction = new NavGoToAction(context, this, paths);
        addSeparator();
        toolPasteToScreenAction = new ToolPasteToScreenAction(context, this, paths);
    }

    /**
     * general method to show a CPopupMenu
     *
     * @param loc position to show the menu at
     * @param l   PopupMenuListener the listener to activate for the menu
     */
    public void show(Point loc, PopupMenuListener l) {
        setOpaque(true);
        setLightWeightPopupEnabled(true);
        if (l != null)
            addPopupMenuListener(l);
        // The menu is always shown relative to the host tree, with loc in the tree's coordinates.
        super.show(host, loc.x, loc.y);
    }

    /**
     * Overridden..controls the adding state of CanvasChangeListeners
     *
     * @param visible true/false the visibility of the CPopupMenu
     */
    public void setVisible(boolean visible) {
        // The listener is registered only while shown and removed on hide, so a hidden menu is
        // never refreshed.
        if (visible)
            context.addCanvasChangeListener(this);
        else
            context.removeCanvasChangeListener(this);
        super.setVisible(visible);
    }

    /**
     * recieves the CanvasChangeListeners nofitications that apply to any menu
     * linked to a CanvasChangeListeners list
     */
    public void onCanvasChange() {
        // The paths pushed here are the array given to the constructor. The tree's current
        // selection is not read again.
        setPaths();
    }

    /*
    *Updates the paths reference that the all navigator menu items reference
    */
    public void setPaths() {
        screenEditMenu.setPaths(paths);
        navNewMenu.setPaths(paths);
        importWBDAction.setPaths(paths);
        navExportAction.setPaths(paths);
        navGoToAction.setPaths(paths);
        toolPasteToScreenAction.setPaths(paths);
        // The constructor never creates this action, so it may be null.
        if (screenPropertiesAction != null)
            screenPropertiesAction.setPaths(paths);
    }



}
