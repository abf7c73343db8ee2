package com.dormelio.groupware.agenda.module;

import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;

/**
 * Drop target listener that AgendaEditor attaches to its current DropTarget.
 */
class DropListener extends DropTargetAdapter {
    private final AgendaEditor editor;

    DropListener(AgendaEditor editor) {
        this.editor = editor;
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        // The transfer handler's own listener on the same target does the drop.
    }
}
