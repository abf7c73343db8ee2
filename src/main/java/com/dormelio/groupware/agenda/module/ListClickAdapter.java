package com.dormelio.groupware.agenda.module;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JList;

/**
 * Listens for double-clicks on and clicks outside the cells of a list from
 * which an item is chosen.
 */
class ListClickAdapter extends MouseAdapter {
    /**
     * Holds the choose button so that it can be pressed as if it had been
     * selected by the user.
     */
    private final JButton chooseButton;

    /**
     * Holds the list being listened to.
     */
    private final JList list;

    /**
     * Create a list click listener for the given list that will press the
     * given button whenever the user double-clicks in the list.  Other clicks
     * that fall outside the cell nearest to them clear the selection.
     *
     * @param chooseButton the button to press on double-click
     * @param list the list to listen for clicks from
     */
    ListClickAdapter(JButton chooseButton, JList list) {
        this.chooseButton = chooseButton;
        this.list = list;
    }

    /**
     * Called when the user has pressed a mouse button.  If this is a double
     * click, then fire the choose button so that the list item is chosen.
     * Otherwise clear the list selection if the click lies outside the
     * bounds of the cell nearest to it.
     *
     * @param evt the mouse event
     */
    public void mousePressed(MouseEvent evt) {
        // A double-click presses the choose button and skips the selection check below.
        if (evt.getClickCount() == 2)
            chooseButton.doClick();
        else {
            Point pt = evt.getPoint();
            // locationToIndex returns the nearest cell, not the cell under the point, and returns
            // -1 when the list is empty.
            int row = list.locationToIndex(pt);
            // An empty list has no cell bounds to test, so the click is ignored.
            if (row == -1)
                return;
            Rectangle b = list.getCellBounds(row, row);
            // A click in the blank area below the last row maps to the last row. This containment
            // test tells that case apart from a real hit on the row.
            if (!b.contains(pt))
                list.clearSelection();
        }
    }
}
