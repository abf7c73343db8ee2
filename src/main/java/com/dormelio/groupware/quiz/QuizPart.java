package com.dormelio.groupware.quiz;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * A part of a quiz.  A part has an index within its parent.  The text for
 * the part may be set along with a pointer to a parent part.  The
 * cooresponding HTML representation is generated if needed.
 */
public class QuizPart implements QuizListener, Cloneable
{
	///////////////////////////////////////////////////////////////////
	// Fields:
	///////////////////////////////////////////////////////////////////
	/**
	 * The text.
	 */
	private String text = null;

	/**
	 * The HTML representation of the text, if any.
	 */
	private String html = null;

	/**
	 * The parent part.
	 */
	private QuizPart parent = null;

	/**
	 * The index for this part.
	 */
	private short index = -1;

	/**
	 * The event listeners.
	 */
	private ArrayList listeners = new ArrayList();

	/**
	 * An object to protect the listener list.
	 */
	private Object listenerLock = new Object();

	///////////////////////////////////////////////////////////////////
	// Public Methods:
	///////////////////////////////////////////////////////////////////
	/**
	 * Returns the parent for this part.
	 */
	public QuizPart getParent()
	{
		return parent;
	}

	/**
	 * Sets the parent for this part.
	 */
	protected void setParent(QuizPart parent)
	{
		this.parent = parent;
	}

	/**
	 * Returns the index for this part.
	 *
	 * @return the index or -1 if it has not been set
	 */
	public short getIndex()
	{
		return index;
	}

	/**
	 * Sets the index for this part.
	 *
	 * @param idx the new index
	 */
	public void setIndex(short idx)
	{
		index = idx;
	}

	/**
	 * Returns the total number of answers submitted in the parent quiz
	 * this part represents.
	 */
	public short getStatsTotal()
	{
		// Requires a parent. On a root part this throws NullPointerException.
		return parent.getStatsTotal();
	}

	/**
	 * Returns the count of times this part was valid by the person
	 * grading the quiz answers.  This number should be between 0
	 * and the total number of answers submitted.
	 */
	public short getStatsCount()
	{
		// The base part always reports 0.
		return 0;
	}

	/**
	 * Returns true if this part has text.
	 */
	public boolean hasText()
	{
		return (text != null);
	}

	/**
	 * Clears the HTML version of the text.
	 */
	protected void clearHtml()
	{
		html = null;
	}

	/**
	 * Sets the text for this part.
	 *
	 * @param text the new text
	 */
	public void setText(String text)
	{
		this.text = text;
		// The cached HTML is discarded so getHtml rebuilds it from the new text.
		clearHtml();
		fireTextChanged();
	}

	/**
	 * Returns the text for this part.
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * Returns the HTML version of the text.
	 */
	public String getHtml()
	{
		return getHtml(null, null);
	}

	/**
	 * Returns the HTML version of the text.  Adds the prefix and postfix
	 * values to the HTML if specified.
	 *
	 * @param pre the HTML fragment to place before the text or null
	 * @param post the HTML fragment to place after the text or null
	 *
	 * @return the text in HTML
	 */
	public String getHtml(String pre, String post)
	{
		String txt = getText();
		// HTML is built only when nothing is cached. pre and post are baked into the cache, so
		// later calls with other fragments return the first result until setText clears it. Null
		// or empty text gives "".
		if (html == null && txt != null && !txt.equals("")) {
			StringBuffer buf = new StringBuffer();
			buf.append("<html>\n  <head></head>\n  <body>\n");

			if (pre != null) {
				buf.append(pre);
			}

			textToHtml(buf, txt, "    ");

			if (post != null) {
				buf.append(post);
			}

			buf.append("  </body>\n</html>\n");

			html = buf.toString();
		}

		return (html != null ? html : "");
	}

	/**
	 * Translates plain text into HTML text with line breaks.
	 *
	 * @param text the plain text
	 *
	 * @return the HTML representation
	 */
	public static String textToHtml(String text)
	{
		StringBuffer buf = new StringBuffer();
		textToHtml(buf, text, "");
		return buf.toString();
	}

	/**
	 * Translates plain text into HTML text with line breaks.
	 *
	 * @param buf the buffer to place the text in
	 * @param text the plain text
	 * @param prefix the line prefix string
	 */
	public static void textToHtml(StringBuffer buf, String text, String prefix)
	{
		// StringTokenizer skips empty tokens, so blank lines vanish. With an empty prefix,
		// "a\n\nb" becomes "a\n<br>b". Each line after the first starts with <br>, and no newline
		// follows the last.
		StringTokenizer parser = new StringTokenizer(text, "\n");
		String brk = null;
		while (parser.hasMoreTokens()) {
			String line = parser.nextToken();
			buf.append(prefix);
			if (brk != null) {
				buf.append(brk);
			}
			buf.append(line);

			if (parser.hasMoreTokens()) {
				buf.append("\n");
			}

			brk = "<br>";
		}
	}

	/**
	 * Adds a listener for quiz events.
	 */
	public void addQuizListener(QuizListener lst)
	{
		Debug.lockEnter(this, "addQuizListener", "listenerLock", listenerLock);
		synchronized (listenerLock) {
			// A listener already present is not added again. The list is replaced rather than
			// changed, so fireQuizChangeLocal iterates without the lock.
			if (listeners.contains(lst) == false) {
				ArrayList newList = new ArrayList(listeners);
				newList.add(lst);
				listeners = newList;
			}
		}
		Debug.lockLeave(this, "addQuizListener", "listenerLock", listenerLock);
	}

	/**
	 * Removes a listener for quiz events.
	 */
	public void removeQuizListener(QuizListener lst)
	{
		Debug.lockEnter(this, "removeQuizListener", "listenerLock",
						listenerLock);
		synchronized (listenerLock) {
			if (listeners.contains(lst) == true) {
				ArrayList newList = new ArrayList(listeners);
				newList.remove(lst);
				listeners = newList;
			}
		}
		Debug.lockLeave(this, "removeQuizListener", "listenerLock",
						listenerLock);
	}

	/**
	 * Fires a quiz event reporting a change has occurred.
	 *
	 * @param action the change code
	 * @param detail the change detail code
	 * @param qIdx the question index
	 * @param arg an argument or -1
	 */
	protected void fireQuizChange(byte action, byte detail, short qIdx,
								  short arg)
	{
		fireQuizChange(new QuizEvent(this, action, detail, qIdx, arg));
	}

	/**
	 * Fires a quiz event reporting a change has occurred.
	 *
	 * @param action the change code
	 * @param qIdx the question index
	 * @param arg an argument or -1
	 */
	protected void fireQuizChange(byte action, short qIdx, short arg)
	{
		fireQuizChange(new QuizEvent(this, action, qIdx, arg));
	}

	/**
	 * Fires a quiz event reporting a change has occurred.
	 *
	 * @param action the change code
	 * @param qIdx the question index
	 */
	protected void fireQuizChange(byte action, short qIdx)
	{
		fireQuizChange(new QuizEvent(this, action, qIdx));
	}

	/**
	 * Fires a quiz event reporting a change has occurred.
	 *
	 * @param action the change code
	 */
	protected void fireQuizChange(byte action)
	{
		fireQuizChange(new QuizEvent(this, action));
	}

	/**
	 * Fires a quiz event.  If there is a parent, then the event is
	 * forwarded there.  Otherwise, the listeners are notified of the event.
	 *
	 * @param e the event
	 */
	protected void fireQuizChange(QuizEvent e)
	{
		// Events climb to the topmost part, and only its listeners are called. Listeners on a part
		// that has a parent never receive events sent this way.
		if (parent != null) {
			parent.fireQuizChange(e);
		} else {
			fireQuizChangeLocal(e);
		}
	}

	/**
	 * Calls the listeners of this part to notify them of the event.
	 *
	 * @param e the event
	 */
	protected void fireQuizChangeLocal(QuizEvent e)
	{
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			QuizListener lst = (QuizListener)i.next();
			try {
				// A listener that throws is logged, and the rest are still called.
				lst.onQuizChange(e);
			} catch (Throwable t) {
				Debug.exception(this, "fireQuizChanged", t, true,
								"while calling " + lst);
			}
		}
	}

	/**
	 * Called when the text has changed.  Does nothing by default.
	 */
	public void fireTextChanged()
	{
	}

	/**
	 * Called when the quiz has changed.
	 */
	public void onQuizChange(QuizEvent e)
	{
	}

	/**
	 * Clones this part.
	 */
	public Object clone()
	{
		try {
			QuizPart part = (QuizPart)super.clone();
			// super.clone shares text, parent, index and listenerLock. A fresh listener list keeps
			// the copy from notifying the original's listeners.
			part.listeners = new ArrayList();

			return part;

		} catch (CloneNotSupportedException ex) {
			// Not reached, since the class implements Cloneable.
			return null;
		}
	}
}
