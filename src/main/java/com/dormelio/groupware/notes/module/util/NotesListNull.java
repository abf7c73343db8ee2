package com.dormelio.groupware.notes.module.util;

/**
 * A class to handle the Null case
 *
 *
 */
public class NotesListNull extends NotesListUtil {

    public boolean isEnteringList(String data) {
        // Always false, for any input including null.
        return false;
    }
}
