package com.dormelio.groupware.notes.module.util;

/**
 * Implementations receive one line without its '\n' and return false for null.
 */
public interface NotesList
{
    /**
     * Indicates whether the data is a list object.
     * @param lineItem is the current line of data at the
     *  beginning of the newly added line.
     * @return boolean true if the data matches a list item.
     */
    public boolean isList(String lineItem);

}
