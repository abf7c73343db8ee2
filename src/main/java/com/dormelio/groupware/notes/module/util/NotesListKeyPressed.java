package com.dormelio.groupware.notes.module.util;

/**
 * A class to determine if a list has a new entry on the KEY_PRESSED action
 *
 *
 */
public class NotesListKeyPressed extends NotesListUtil {


        /**
         * determine if the current text will be a list entry
         * @param data - text to test
         * @return if the data specifies a new line list entry - true, otherwise false
         */
        public boolean isEnteringList(String data) {
            String lineItem;

            if (data == null)
                return false;

            lineItem = "";
            // Only the text after the last newline is tested: "a\n1) x" gives "1) x".
            int indexCR = data.lastIndexOf('\n');
            // With no newline the whole string is the current line.
            if (indexCR == -1) {
                lineItem = data;
            } else {
                // If data ends with '\n' this is the empty string, and that is what checkIsList
                // receives.
                lineItem = data.substring(indexCR + 1);
            }

            return super.checkIsList(lineItem);
        }
}
