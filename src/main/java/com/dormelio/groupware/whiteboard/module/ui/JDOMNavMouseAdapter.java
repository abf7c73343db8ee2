package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.platform.Platform;

import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * Mouse handling for the explorer tree. It shows a popup on the platform trigger and clears the
 * selection on a release over empty space. A double-click reaches selectScreen, which does nothing
 * here.
 */
public class JDOMNavMouseAdapter extends AbstractNavMouseAdapter {
    /**
     * Constructor for the NavMouseAdapter object
     *
     * @param context   the whiteboard context
     * @param navigator the navigator this adapter serves
     */
    public JDOMNavMouseAdapter(WhiteboardContext context, AbstractNavigator navigator) {
        super(context, navigator);
    }

    /**
     * Handles mouse press events on the tree.
     *
     * @param e the mouse event
     */
    public void mousePressed(MouseEvent e) {
        // The popup trigger is tested on press only. Platform.isPopupTrigger decides what counts
        // as a trigger on each platform.
        if (Platform.isPopupTrigger(e)) {
            if (context.getController().isRightButton(false, e))
                context.getController().consumeRightButton();
            managePopup(e);
        }
    }

    /**
     * Handles Mouse click events on the tree.
     *
     * @param e the mouse event
     */
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Overrides mouseReleased event on the tree to handle screen selection.
     *
     * @param e the mouse event
     */
    public void mouseReleased(MouseEvent e) {
        DndTree tree = (DndTree) e.getSource();
        int row = tree.getRowForLocation(e.getX(), e.getY());
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        // A row of -1 means the release landed on no row.
        if (row != -1) {
            if (e.getClickCount() == 2) {
                selectScreen(row, path);
            }
        } else {
            tree.clearSelection();
        }
    }

    /**
     * Handles mouseEntered
     *
     * @param e the mouse event
     */
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Handles mouseExited
     *
     * @param e the mouse event
     */
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Shows the popup menu for the current tree selection.
     *
     * @param e the triggering mouse event
     */
    private void managePopup(MouseEvent e) {
        DndTree host = (DndTree) e.getSource();
        TreePath[] paths = host.getSelectionPaths();
        // The menu gets the selection as it is at the moment of the press.
        JDOMNavPopup popup = new JDOMNavPopup(host, context, "Explore", paths);
        popup.show(host, e.getX(), e.getY());
        navigator.registerPopup(popup);
    }

    /**
     * Does nothing for this adapter.
     *
     * @param enable ignored
     */
    public void setEnabled(boolean enable) {
    }

    /**
     * Overridden event handling so we can interrogate paths of the tree to see
     * if we're over an object - called while a button is held down
     *
     * @param e mouse event from the mouse adapter
     */
    public void mouseDragged(MouseEvent e) {
        DndTree host = (DndTree) e.getSource();
        int row = host.getRowForLocation(e.getX(), e.getY());
        // A row is found, but the drag has no effect in this adapter.
        if (row < 0) {
            return;
        }
    }

    /**
     * Overridden event handling - called when the mouse moves with no
     * buttons down.
     *
     * @param e mouse event from the mouse adapter
     */
    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Selects a screen upon double click on the tree
     *
     * @param row  selected row
     * @param path selected path
     */
    public void selectScreen(int row, TreePath path) {
    }
}
