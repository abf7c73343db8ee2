package com.dormelio.groupware.agenda.module;

import java.awt.dnd.DropTargetAdapter;

/**
 * Drop target listener that AgendaEditor attaches to its current DropTarget.
 */
class DropListener extends DropTargetAdapter {
    private final AgendaEditor editor;

    DropListener(AgendaEditor editor) {
        this.editor = editor;
    }
}
