/*
 * Keeps a notes editor in step with note changes from a notes document, telling an edit, an
 * addition and a removal apart by which of the event's old and new values are set.
 */
package com.dormelio.groupware.notes.module;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Updates the notes editor when the notes of a document change.
 */
public class NotesEditorChangeListener implements PropertyChangeListener
{
    private NotesEditor editor;

    public NotesEditorChangeListener(NotesEditor editor)
    {
        this.editor = editor;
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        String changedProperty = e.getPropertyName();
        // Other property names are ignored; the event source must be a NotesDocument, or the cast
        // throws ClassCastException.
        if (changedProperty.equals(NotesDocument.NOTE_PROPERTY)) {
            changeNoteProperty(e.getOldValue(),
                               e.getNewValue(),
                               (NotesDocument)e.getSource());
        }
    }

    private void changeNoteProperty(Object oldValue, Object newValue,
                                    NotesDocument notesDoc)
    {
        // Both values set means an edit, and only an old value of "time" or "offset" forces
        // relayout and repaint.
        if (oldValue != null && newValue != null) {
            if (oldValue.equals("time") ||
                oldValue.equals("offset")) {
                editor.revalidate();
                editor.repaint();
            }
        } else if (newValue != null) {
            editor.addNewNoteComponent((Note)newValue);
            editor.setAuthorDisplayInDocument(notesDoc);
        } else if (oldValue != null) {
            NoteComponent ncomp =
                    editor.getNoteComponent((Note)oldValue);
            // A removed note with no component in the editor is skipped, and the author display is
            // left unchanged.
            if (ncomp != null) {
                editor.remove(ncomp);
                editor.setAuthorDisplayInDocument(notesDoc);
            }
        }
    }
}
