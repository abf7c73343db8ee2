package com.dormelio.groupware.notes.module.util;

import java.awt.event.KeyEvent;

/**
 * This class creates a NotesListUtil object.  This type of NotesListUtil
 * object is based on the current KeyEvent type.
 */
public class NotesListUtilFactory
{
    /**
     * Factory Method that returns the NotesListUtil object based on the
     * KeyEvent key type.
     * @param keyEventID is the key type for a list of KeyEvent.<KEY> found
     * in KeyEvent.class.
     * @return NotesListUtil object.
     */
    public static NotesListUtil getInstance(int keyEventID)
    {
        // Each call returns a new instance, and any other id gets NotesListNull, never null.
        switch (keyEventID)
        {
            case KeyEvent.KEY_PRESSED: return new NotesListKeyPressed();
            case KeyEvent.KEY_RELEASED: return new NotesListKeyReleased();
            case KeyEvent.KEY_TYPED: return new NotesListKeyTyped();
        }
        // Return a NULL object
        return new NotesListNull();
    }

}
