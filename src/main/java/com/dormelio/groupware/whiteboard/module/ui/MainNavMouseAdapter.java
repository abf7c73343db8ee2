package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.platform.Platform;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * Mouse handling for the main navigator tree. It shows the popup, sets a move cursor while
 * dragging over rows, and goes to a screen on double-click.
 */
public class MainNavMouseAdapter extends AbstractNavMouseAdapter {
    TreePath selPath = null;
    Cursor oldCursor = null;
    boolean enabled = true;
    MainNavPopup popup = null;

    /**
     * Constructor for the NavMouseAdapter object
     *
     * @param context   the whiteboard context
     * @param navigator the navigator this adapter serves
     */
    public MainNavMouseAdapter(WhiteboardContext context, AbstractNavigator navigator) {
        super(context, navigator);
    }

    /**
     * Handles mouse press events on the tree.
     *
     * @param e the mouse event
     */
    public void mousePressed(MouseEvent e) {
        DndTree tree = (DndTree) e.getSource();
        // Saved on every press so that mouseReleased can undo the move cursor set by mouseDragged.
        oldCursor = tree.getCursor();
        if (Platform.isPopupTrigger(e)) {
            if (context.getController().isRightButton(false, e))
                context.getController().consumeRightButton();
            managePopup(e);
            // Consumed so that later listeners which check isConsumed can skip this press.
            e.consume();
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
        // Cleared after restoring, so a later release cannot restore a stale cursor.
        if (oldCursor != null) {
            DndTree tree = (DndTree) e.getSource();
            tree.setCursor(oldCursor);
            oldCursor = null;
        }
        DndTree tree = (DndTree) e.getSource();
        int row = tree.getRowForLocation(e.getX(), e.getY());
        selPath = tree.getPathForLocation(e.getX(), e.getY());
        if (row != -1) {
            if (e.getClickCount() == 2) {
                selectScreen(row, selPath);
            }
        } else if (!e.isConsumed()) {
            tree.clearSelection();
        }
        // Focus returns to the tree so the navigator's key handling receives the next keys.
        tree.requestFocus();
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
     * Overridden event handling so we can interrogate paths of the tree to see
     * if we're over an object - called while a button is held down
     *
     * @param e mouse event from the mouse adapter
     */
    public void mouseDragged(MouseEvent e) {
        DndTree host = (DndTree) e.getSource();
        int row = host.getRowForLocation(e.getX(), e.getY());
        if (row < 0) {
            return;
        }
        // Dragging over empty space leaves the cursor unchanged.
        host.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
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
     * Enables or disables the popup; disabling hides any open popup.
     *
     * @param enable true to enable the popup
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
        // Disabling hides and drops the open popup. Enabling again does not bring it back.
        if (popup != null && !enable) {
            popup.setVisible(false);
            popup = null;
        }
    }

    /**
     * Shows the popup menu for the current tree selection, if enabled.
     *
     * @param e the triggering mouse event
     */
    private void managePopup(MouseEvent e) {
        if (!enabled) {
            return;
        }
        DndTree host = (DndTree) e.getSource();
        TreePath[] paths = host.getSelectionPaths();
        // Kept in a field so that setEnabled and enableItems can reach the latest popup.
        popup = new MainNavPopup(host, context, "Navigation", paths);
        popup.show(host, e.getX(), e.getY());
        navigator.registerPopup(popup);
    }

    /**
     * Selects a screen upon double click on the tree
     *
     * @param row  selected row
     * @param path selected path
     */
    public void selectScreen(int row, TreePath path) {
        Object lpc = path.getLastPathComponent();
        if (lpc instanceof DisplayNode) {
            DisplayNode node = (DisplayNode) lpc;
            // The node's peer must be a ScreenModel. Any other peer throws ClassCastException.
            context.getController().gotoUIScreen(((ScreenModel) node.whiteboardPeer())
                    .getObjectID(), false);
        }
    }

    /**
     * Updates the CPopupMenuItems reference to the currently selected paths.
     * This is called when one of the CPopupMenuItems is to be made actively
     * visible
     */
    public void enableItems() {
        // Does nothing before any popup exists, or after setEnabled(false) has dropped it.
        if (popup != null)
            popup.setPaths();
    }
}
