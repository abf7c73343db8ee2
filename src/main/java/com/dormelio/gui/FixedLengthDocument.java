package com.dormelio.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain text document that holds at most a fixed number of characters;
 * text inserted beyond that is cut off.
 */
public class FixedLengthDocument extends PlainDocument
{
    /** Most characters the document may hold. */
    private final int maxLength;

    /**
     * @param maxLength most characters the document may hold
     */
    public FixedLengthDocument(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void insertString(int offs, String str, AttributeSet a)
        throws BadLocationException
    {
        if (str == null)
            return;
        int room = maxLength - getLength();
        if (room <= 0)
            return;
        super.insertString(offs, (str.length() > room) ? str.substring(0, room) : str, a);
    }
}
