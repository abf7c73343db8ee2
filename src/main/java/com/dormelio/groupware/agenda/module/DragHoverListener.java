package com.dormelio.groupware.agenda.module;

import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

/**
 * Listens for drag events so it can record the editor row that is hovered
 * over.
 */
class DragHoverListener extends DropTargetAdapter {
    private final AgendaEditor editor;

    /**
     * Creates a drag hover listener for the given editor.
     *
     * @param editor the editor to record the hovered row on
     */
    DragHoverListener(AgendaEditor editor){
        this.editor = editor;
    }

    /**
     * Called when the mouse is dragged over the Agenda editor.  We take this
     * opportunity to determine the row that's dragged over and save it in the
     * editor.
     *
     * @param evt the drag event
     */
    public void dragOver(DropTargetDragEvent evt) {
        // This runs on every drag movement. The stored row is always the one under the pointer at
        // the latest dragOver, and it stays there after the drag ends.
        editor.dragHoveredRow = editor.rowAtPoint(evt.getLocation());
    }

    /**
     * Called when a drop event arrives for this component; nothing is done
     * here.
     *
     * @param evt the drop event
     */
    public void drop(DropTargetDropEvent evt) {
    }
}
