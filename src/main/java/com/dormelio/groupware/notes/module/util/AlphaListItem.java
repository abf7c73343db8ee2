package com.dormelio.groupware.notes.module.util;

import java.util.regex.Pattern;

/**
 * A class to determine if a line item should be identified as an alphabetical list item
 * Supported list types:
 *  ?)...
 *  ?...
 *
 *
 */
public class AlphaListItem implements NotesList {

    /**
     * determine if the current line is an alphabetical entry
     * @param lineItem
     * @return true if the current line is an alphabetical entry, otherwise false
     */
    public boolean isList(String lineItem) {
        if (lineItem == null)
            return false;
        // The marker is one or more characters that are neither digits nor whitespace, directly
        // followed by ')' or '.', so "  ab) x" matches but "a b." does not.
        String regexBrace = "^[\\s]*[^0-9\\s]+\\).*";
        String regexDot  = "^[\\s]*[^0-9\\s]+\\..*";

        // Pattern.matches must match the whole string, and '.' does not match a line terminator,
        // so a line containing '\n' never matches.
        if (Pattern.matches(regexBrace, lineItem))
            return true;

        if (Pattern.matches(regexDot, lineItem))
            return true;

        return false;
    }

}
