package com.dormelio.groupware.agenda.module;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listens for clicks on the list of the choose application dialog.  Double
 * clicks are treated as choose button presses, and clicks outside of cells
 * have the selection cleared.
 */
class DialogListMouseAdapter extends MouseAdapter {
    /**
     * The button and list are read from the dialog on every press, so the adapter always acts on
     * the dialog's current fields.
     */
    private final Actions.ChooseApplicationDialog dialog;

    /**
     * Creates a dialog list mouse adapter for the given dialog.
     */
    DialogListMouseAdapter(Actions.ChooseApplicationDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Checks if the mouse event was a double click.  If so, the choose button
     * is clicked.  Otherwise the selection is cleared if the click event
     * didn't occur within a cell.
     *
     * @param evt the mouse event
     */
    public void mousePressed(MouseEvent evt) {
        if (evt.getClickCount() == 2)
            dialog.chooseButton.doClick();
        else {
            Point pt = evt.getPoint();
            int row = dialog.list.locationToIndex(pt);
            // -1 means the list is empty. Nothing is selected, so there is nothing to clear.
            if (row == -1)
                return;
            Rectangle b = dialog.list.getCellBounds(row, row);
            // locationToIndex picks the nearest row even for clicks past the last one. Only a
            // click inside that row's bounds keeps the selection.
            if (!b.contains(pt))
                dialog.list.clearSelection();
        }
    }
}
