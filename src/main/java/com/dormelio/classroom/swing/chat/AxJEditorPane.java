package com.dormelio.classroom.swing.chat;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleText;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/** Subclass of JEditorPane with row-wise caret movement and span tooltips **/
class AxJEditorPane extends JEditorPane implements KeyListener
{

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for AxJEditorPane
	 **/
	public AxJEditorPane()
	{

		// The pane listens to its own key events to handle up and down arrows itself.
		addKeyListener(this);

	}

	/** Used to guarantee thread safety to oldCaretPosition **/
	private final Object lock = new Object();

	/** Keeps track of the old caret position within the document **/
	private int oldCaretPosition = -1;

	/**
	 * Records the new caret position and notifies caret listeners.
	 * @param e the event
	 */
	@Override
	protected void fireCaretUpdate(CaretEvent e) {
		// Records the position, then lets the superclass notify registered CaretListeners.
		updateCaretPosition(e);
		super.fireCaretUpdate(e);
	}

	/**
	 * Updates the oldCaretPosition
	 * @param e CaretEvent that represents the caret position to update old position
	 */
	private void updateCaretPosition(CaretEvent e) {

		// The same lock guards the whole row search in moveCaretToAdjecentRowContent.
		synchronized(lock) {

			int suggestedPosition = e.getDot();
			oldCaretPosition = suggestedPosition;

		}

	}

	/**
	 * KeyPressed method that moves the caret to the adjacent row on the up and down arrow keys
	 * @param e KeyEvent
	 */
	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		try {

			//get document when keyPressed is detected and assign values that are used in the switch statement
			//Create an HTMLDocument by casting a generic Document
			//Create a string from the substring start to caret position
			//get the index that marks the beginning of current row
			//After acquiring index, get the character element at that index
			//and find position within a row by subtracting index of beginning from caretPosition
			Document doc = getDocument();
			HTMLDocument htmlDoc = (HTMLDocument)doc;
			// Every key press computes the current row. Example: with text "ab\ncd" and caret 5,
			// the last newline is at 2, the row starts at 3 and posInRow is 2.
			String text = doc.getText(0, oldCaretPosition);
			int indexOfStartOfCurrString = text.lastIndexOf("\n") + 1;
			// The character element at the row start is what the element walk looks for to find
			// the current row.
			Element characterElement = htmlDoc.getCharacterElement(indexOfStartOfCurrString);
			int posInRow = oldCaretPosition - indexOfStartOfCurrString;

			switch(keyCode) {
			case KeyEvent.VK_DOWN:
				moveCaretToAdjecentRowContent(htmlDoc, characterElement, true, posInRow);
				break;
			case KeyEvent.VK_UP:
				moveCaretToAdjecentRowContent(htmlDoc, characterElement, false, posInRow);
				break;

			}


		} catch (BadLocationException ex) {
			// Also reached before any caret update, while oldCaretPosition is still -1, and when a
			// slice reaches past the end. The key press then moves nothing.
			System.out.println("suggested position greater than the size of the document, not to worry");
		}
	}

	/**
	 * Moves Caret to the next row of content in direction shiftDown
	 * @param htmlDoc Document
	 * @param findElement Character element
	 * @param shiftDown Direction
	 * @param posInRow Position within a row
	 * @throws BadLocationException
	 */
	private void moveCaretToAdjecentRowContent(HTMLDocument htmlDoc, Element findElement, boolean shiftDown, int posInRow) throws BadLocationException {
		// Walks elements in document order. The latest TR or DIV is row, and the one before it is
		// prevRow.
		ElementIterator it = new ElementIterator(htmlDoc);
		int newCaretPosition = oldCaretPosition;
		Element prevRow = null;
		Element row = null;
		synchronized(lock) {

			rowLoop:
				while(true) {
					Element element = it.next();
					if(element == null)
						break;
					AttributeSet childAttributes = element.getAttributes();
					if(childAttributes.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.TR || childAttributes.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.DIV) {
						prevRow = row;
						row = element;
					} else if(childAttributes.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.CONTENT) {
						if(element.equals(findElement)) {
							if(shiftDown) {

								// Moving down scans forward to the next TR or DIV and uses that
								// row's first content element. If no row follows, the caret is not
								// moved.
								contentLoop:
									while(true) {
										Element contentElem = it.next();
										if(contentElem == null)
											break;
										AttributeSet contentAttributeSet = contentElem.getAttributes();
										if(contentAttributeSet.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.TR || contentAttributeSet.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.DIV)
											while(true) {
												Element contentElem2 = it.next();
												if(contentElem2 == null)
													continue contentLoop;
												AttributeSet contentAttributeSet2 = contentElem2.getAttributes();
												if(contentAttributeSet2.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.CONTENT) {
													newCaretPosition = contentElem2.getStartOffset();
													// Keeps the column but stops at the target row's
													// newline. Example: for a target row "hi\n" and
													// posInRow 5, the newline is at 2, so the caret goes
													// to the row start + 2.
													if(getDocument().getText(newCaretPosition, posInRow).indexOf("\n") == -1)
														newCaretPosition += posInRow;
													else
														newCaretPosition += getDocument().getText(newCaretPosition, posInRow).indexOf("\n");
													// Recorded now, because the actual setDot is
													// deferred and a following key press must start from
													// the new row.
													oldCaretPosition = newCaretPosition;
													moveCaret(shiftDown, newCaretPosition);
													return;
												}
											}
									}

							} else {
								// A null prevRow means the current row is the first one, so moving
								// up does nothing.
								if(prevRow != null) {
									ElementIterator prevRowIterator = new ElementIterator(prevRow);
									while(true) {
										Element prevRowElem = prevRowIterator.next();
										if(prevRowElem == null)
											continue rowLoop;
										AttributeSet prevRowAttributes = prevRowElem.getAttributes();
										if(prevRowAttributes.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.CONTENT) {
											newCaretPosition = prevRowElem.getStartOffset();
											if(getDocument().getText(newCaretPosition, posInRow).indexOf("\n") == -1)
												newCaretPosition += posInRow;
											else
												newCaretPosition += getDocument().getText(newCaretPosition, posInRow).indexOf("\n");
											oldCaretPosition = newCaretPosition;
											moveCaret(shiftDown, newCaretPosition);
											return;
										}
									}
								}
							}
						}
					}
				}
		}
	}

	/**
	 * Move Caret indicating update in the view of a document 
	 * @param toTheRight direction to move the caret
	 * @param e CaretEvent
	 */
	private void moveCaret(boolean toTheRight, CaretEvent e) {
		int newPosition = e.getDot(); 
		moveCaret(toTheRight, newPosition);
	}

	private void moveCaret(boolean toTheRight, int newPosition) {
		// Clamps to 0 through length - 1. An empty document gives -1, which then becomes 0.
		if(newPosition >= this.getDocument().getLength())
			newPosition = this.getDocument().getLength() - 1;
		if(newPosition < 0)
			newPosition = 0;
		final int finalPosition = newPosition;
		if(this.getDocument() != null) {
			// Deferred so the dot is set after the pane's own handling of the same key event.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					AxJEditorPane.this.getCaret().setDot(finalPosition);
				}
			});
		}
	}

	/**
	 * Invoked when a key has been released .		
	 * @param e KeyEvent
	 */
	@Override
	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Invoked when a key is typed. 
	 * @param e KeyEvent
	 */
	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Gets the AccessibleContext associated with this JEditorPane.
	 * 
	 * @return an AccessibleContext that serves as the AccessibleText for a JEditorPane
	 */
	public AccessibleContext getAccessibleContext() {
		// Created once and cached in the inherited field. The HTML variant is used only when the
		// current editor kit is HTML.
		if (accessibleContext == null) {
			if (getEditorKit() instanceof HTMLEditorKit) {
				accessibleContext = new ModifiedAccessibleJEditorPaneHTML();
			} else {
				accessibleContext = super.getAccessibleContext();
			}
		}
		return accessibleContext;
	}

	/**
	 * This class provides support for AccessibleHypertext,
	 * and is used in instances where the EditorKit installed
	 * in this JEditorPane is an instance of a HTMLEditorKit.
	 */
	class ModifiedAccessibleJEditorPaneHTML extends JEditorPane.AccessibleJEditorPaneHTML
	{

		private static final long serialVersionUID = 1L;
		/**
		 * Lazily created accessible hypertext support
		 */
		private JEditorPane.JEditorPaneAccessibleHypertextSupport textSupport;

		ModifiedAccessibleJEditorPaneHTML() 
		{
			super();

		}

		/**
		 * Gets the AccessibleText associated with this object presentation,
		 * creating the hypertext support on first use.
		 *
		 * @return The AccessibleText for this object
		 * @see AccessibleText
		 */
		public AccessibleText getAccessibleText() 
		{
			// The hypertext support is created on first request and then reused.
			if (textSupport != null) 
				return textSupport;
			textSupport = new JEditorPaneAccessibleHypertextSupport ();
			return textSupport;
		}

	}

	/**
	 * Returns the alt text of a span with class "tooltip" at this point, if there is one.
	 */
	public String getToolTipText(MouseEvent event) 
	{
		JEditorPane source = (JEditorPane) event.getSource ();
		Point pt=new Point(event.getX(), event.getY ());
		int pos= source.viewToModel(pt);

		final Document doc = this.getDocument();
		// Assumes an HTML document; any other document type fails the cast.
		HTMLDocument htmlDoc = (HTMLDocument)doc;
		Element characterElement = htmlDoc.getCharacterElement(pos);
		AttributeSet attributes = characterElement.getAttributes();

		if(attributes.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.CONTENT )
		{
			Object span = attributes.getAttribute (HTML.Tag.SPAN);
			if (span != null)
			{
				// The SPAN attribute of a content element holds the span's own attributes.
				SimpleAttributeSet sas = (SimpleAttributeSet) span;
				Object classAttribute = sas.getAttribute (HTML.Attribute.CLASS);
				Object valueAtribute = sas.getAttribute (HTML.Attribute.ALT);
				// Only a span whose class is exactly "tooltip" and that has alt text gives the
				// tooltip. Otherwise the default applies.
				if (classAttribute != null && classAttribute.equals ("tooltip") && valueAtribute != null)
					return (String) valueAtribute;
			}
		}
		return super.getToolTipText (event);
	}

}
