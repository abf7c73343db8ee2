package com.dormelio.groupware.notes.module.util;

import java.util.regex.Pattern;

/**
 * A class to determine if a line item should be identified as an numbered list item.
 * Supported list types:
 *  #)...
 *  #...
 *
 *
 */
public class NumberedListItem implements NotesList {

    /**
     * determine if the current line is an numeric entry
     * @param lineItem
     * @return true if the current line is an numeric entry, otherwise false
     */
    public boolean isList(String lineItem) {
        if (lineItem == null)
            return false;

        // One or more digits, then ')' or '.', so "12) x" and "1.5" both match.
        String regexBrace = "^[\\s]*[0-9]+\\).*";
        String regexDot  = "^[\\s]*[0-9]+\\..*";

        // A string containing '\n' never matches, because '.' does not match line terminators.
        if (Pattern.matches(regexBrace, lineItem))
            return true;

        if (Pattern.matches(regexDot, lineItem))
            return true;

        return false;
    }

}
