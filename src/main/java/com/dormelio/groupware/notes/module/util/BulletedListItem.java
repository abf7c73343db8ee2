package com.dormelio.groupware.notes.module.util;

import java.util.regex.Pattern;

/**
 * A class to determine if a line item should be identified as a bulleted list item
 * Supported list types:
 *  - ...
 *  * ...
 *
 *
 */
public class BulletedListItem implements NotesList {

    /**
     * determine if the current line is an bulleted entry
     * @param lineItem
     * @return true if the current line is an bulleted entry, otherwise false
     */
    public boolean isList(String lineItem) {
        if (lineItem == null)
            return false;
        // Any line whose first non-whitespace character is '-' or '*' matches, including "--x" or
        // "*5"; nothing has to follow the bullet.
        String regexBullet = "^\\s*[-*]+.*";

        if (Pattern.matches(regexBullet, lineItem))
            return true;

        return false;
    }

}
