package com.dormelio.gui.textparser;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * TextParserAppender is an interface implemented by a class which has
 * a superInsertString() method, through which text can be inserted using
 * the superclass's insertion.
 *
 */
public interface TextParserAppender
{
	/**
	 * Lets callers compute an offset, such as the end, on the same object that superInsertString
	 * writes to.
	 */
	public int getLength();
	public void superInsertString(int offset, String text, AttributeSet attributes) throws BadLocationException;
}
