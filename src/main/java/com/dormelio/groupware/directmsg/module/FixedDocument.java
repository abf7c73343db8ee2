package com.dormelio.groupware.directmsg.module;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A model that limits the length of the model's contents. Trailing characters past the maximum are ignored.
 *
 */
class FixedDocument extends PlainDocument
{
    private static final Color MESSAGE_FLASH_COLOUR = Color.YELLOW;
    private int limit;


    /**
     * The listener attached to the model that will be notified when characters were over the limit.
     */
    private LimitListener limitListener;

    /**
     * Create a model that caps the character limit.
     *
     * @param limit         the maximum no. of characters allowed in the model
     * @param limitListener an object that will be notified when the over-limit condition has occurred
     */
    public FixedDocument(int limit, LimitListener limitListener) {
        this.limit = limit;
        this.limitListener = limitListener;
    }


    // inherit javadoc
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        // Characters still allowed. This is zero or negative once the document is full.
        int max = limit - getLength();

        // Only the leading part that fits is inserted, and the listener is told. For example,
        // limit 10 with length 8 keeps "he" of "hello". A full document inserts nothing but still
        // notifies.
        if (text.length() > max) {
            if (max > 0) {
                super.insertString(offset, text.substring(0, max), attributes);
            }

            if (limitListener != null) {
                limitListener.overLimit();
            }
        } else {
            super.insertString(offset, text, attributes);
        }
    }
}
