package com.dormelio.groupware.notes.module.util;

/**
 * A class to determine if a list has a new entry on the KEY_RELEASED action
 *
 *
 */
public class NotesListKeyReleased extends NotesListUtil {

        /**
         * determine if the current text will be a list entry
         * @param data - text to test
         * @return if the data specifies a list entry - true, otherwise false
         */
        public boolean isEnteringList(String data) {
            String lineItem;

            if (data == null)
                return false;

            lineItem = "";
            // One trailing newline is dropped so the line just finished is tested: "x\n1) item\n"
            // gives "1) item".
            if (data.length() > 0 && data.charAt(data.length() - 1) == '\n')
                data = data.substring(0, data.length() - 1);
            // Only one newline is stripped, so "1)\n\n" leaves an empty last line.
            int indexCR = data.lastIndexOf('\n');
            if (indexCR == -1) {
                lineItem = data;
            } else {
                lineItem = data.substring(indexCR + 1);
            }

            return super.checkIsList(lineItem);
        }
}
