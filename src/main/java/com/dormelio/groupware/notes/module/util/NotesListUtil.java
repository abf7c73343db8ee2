package com.dormelio.groupware.notes.module.util;

/**
 * This abstract class checks if current line of text is a list.  The purpose
 * of this class is to provide a common implementation for the concrete classes
 * that will do the work of determining if the current note needs to continue
 * as a list.
 */
public abstract class NotesListUtil
{
    /**
     * Shared by all instances and subclasses; the checkers keep no fields between calls.
     */
    private static NotesList[] listCheckers =
    {
        new AlphaListItem(), new BulletedListItem(), new NumberedListItem()
    };

    /**
     * Provide a common method to provide sub-classes the default methodology.
     * ie: Check if the current line of text is an alpha, bulleted or
     * numbered list item.
     * 
     * @param lineItem is the text representing the current line.
     * @return boolean 'true' if the lineItem is a List Item, 'false' otherwise.
     */
    protected boolean checkIsList(String lineItem)
    {
        // Using the polymorphism of each checker Object, we will now check for
        // list types.  If we find a match, we return 'true'
        for (int i=0; i < listCheckers.length; i++)
        {
            // The first match ends the search, so order only affects how many patterns run. Null
            // or "" match none.
            if (listCheckers[i].isList(lineItem))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Abstract method that checks if a list is being created on
     * return.
     * @param data is the current line of data up to and including the
     *         carriage return.
     * @return boolean true if the data is of a list type.
     */
    public abstract boolean isEnteringList(String data);

}
