/*
 * Classifies words of a DefaultStyledDocument as hyperlinks or plain text after edits, and reports
 * each styling change as a ParseEvent to registered ParseListeners. After an insert,
 * processMultipleCharacters splits the new text at spaces and newlines and widens the first and
 * last tokens to the whole words they touch. Each token goes to checkHyperlink, and tokens that
 * don't parse as a VClassURI are reset by normalize. Both walks read character elements from the
 * document held here, so the existingText passed in must match the document's current contents and
 * offsets.
 */
package com.dormelio.gui.textparser;

import com.dormelio.gui.textparser.attributeset.HyperlinkAttributeSet;
import com.dormelio.gui.textparser.attributeset.ParsedTextAttributeSet;
import com.dormelio.gui.textparser.attributeset.SmileyAttributeSet;
import com.dormelio.gui.textparser.helper.ParseEvent;
import com.dormelio.gui.textparser.helper.ParseListener;
import com.dormelio.gui.textparser.helper.SmileyPosition;
import com.dormelio.util.I18n;
import com.dormelio.util.net.VClassURI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.event.EventListenerList;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

public class TextParser
{
    private static I18n i18n = I18n.create(TextParser.class);

    /**
     * Table of smiley patterns and their icons. getAllSmileys reports matches grouped in this
     * order, and getSmiley returns the first entry whose pattern equals its argument.
     */
    private static final SmileyAttributeSet[] SMILEY_ATTRIBUTES = new SmileyAttributeSet[] {
        new SmileyAttributeSet(":-)", i18n.getIcon("TextParser.smilies.laughingIcon"), null),
        new SmileyAttributeSet(":)", i18n.getIcon("TextParser.smilies.laughingIcon"), null),
        new SmileyAttributeSet(":D", i18n.getIcon("TextParser.smilies.laughingIcon"), null),
        new SmileyAttributeSet(":S", i18n.getIcon("TextParser.smilies.confusedIcon"), null),
        new SmileyAttributeSet(":s", i18n.getIcon("TextParser.smilies.confusedIcon"), null),
        new SmileyAttributeSet(":-o", i18n.getIcon("TextParser.smilies.surpriseIcon"), null),
        new SmileyAttributeSet(":-O", i18n.getIcon("TextParser.smilies.surpriseIcon"), null),
        new SmileyAttributeSet(":-0", i18n.getIcon("TextParser.smilies.surpriseIcon"), null),
        new SmileyAttributeSet(":^)", i18n.getIcon("TextParser.smilies.surpriseIcon"), null),
        new SmileyAttributeSet(":o", i18n.getIcon("TextParser.smilies.surpriseIcon"), null),
        new SmileyAttributeSet(":O", i18n.getIcon("TextParser.smilies.surpriseIcon"), null),
        new SmileyAttributeSet(";-)", i18n.getIcon("TextParser.smilies.winkingIcon"), null),
        new SmileyAttributeSet(";)", i18n.getIcon("TextParser.smilies.winkingIcon"), null),
        new SmileyAttributeSet(":-(", i18n.getIcon("TextParser.smilies.sadIcon"), null),
        new SmileyAttributeSet(":(", i18n.getIcon("TextParser.smilies.sadIcon"), null),
        new SmileyAttributeSet(":@", i18n.getIcon("TextParser.smilies.angryIcon"), null),
        new SmileyAttributeSet(":-@", i18n.getIcon("TextParser.smilies.angryIcon"), null),
       };

    /**
     * Trailing characters that removeEndPunctuationFromHyperlink strips from a link, together with
     * space and newline.
     */
    private static final char[] PUNCTUATION_ARRAY = new char[] {
		'.', ',', ';', ':'
       };

	/**
	 * Template copied onto each element's attributes when checkHyperlink reports a link run.
	 */
	private static final ParsedTextAttributeSet LINK_ATTRIBUTES =
		new HyperlinkAttributeSet(null);

	/**
	 * Holds ParseListener registrations as class/listener pairs, which fireParseEvent reads back.
	 */
	private EventListenerList listeners = new EventListenerList();
    private DefaultStyledDocument doc;

	/**
	 * The document supplies the text and character elements that normalize and checkHyperlink
	 * walk.
	 */
	public TextParser(DefaultStyledDocument doc)
    {
        this.doc = doc;
    }

	/**
	 * Recolors the attribute set in place, then fires an event carrying the trimmed text. A set
	 * that isn't mutable is left alone and no event fires.
	 */
	public void setHyperlinkSelected(boolean isSelected, int offset, String text, AttributeSet attr) {

		if(attr instanceof MutableAttributeSet)
		{
			if(isSelected) {
            	StyleConstants.setForeground((MutableAttributeSet)attr, HyperlinkAttributeSet.SELECTED_COLOR);
            } else {
            	StyleConstants.setForeground((MutableAttributeSet)attr, HyperlinkAttributeSet.UNSELECTED_COLOR);
           	}

            ParseEvent eventLink = new ParseEvent(this, offset, text.trim(), attr);
            fireParseEvent(eventLink);
        }
	}

	/**
	 * True when the text starts with any scheme in VClassURI.SCHEMES. Unlike checkHyperlink, it
	 * doesn't parse the rest, so a bare scheme prefix passes.
	 */
	public boolean isPotentialHyperlink(String text) {

		String[] linkSchemes = VClassURI.SCHEMES;

		for(int i = 0; i < linkSchemes.length; i++)
		{
            if(text.startsWith(linkSchemes[i]))
                return true;
		}

		return false;
	}

    /**
     * Finds every occurrence of every pattern, including overlapping ones, since each next search
     * starts one past the last match. Results are grouped by table order rather than sorted by
     * position, and the list is empty when nothing matches.
     */
    public List getAllSmileys(String text) {

        List attrs = new ArrayList();

        for(int i = 0; i < SMILEY_ATTRIBUTES.length; i++) {

            int smileyIndex = text.indexOf(SMILEY_ATTRIBUTES[i].getTextPattern());

            while(smileyIndex > -1)
            {
                attrs.add(new SmileyPosition(smileyIndex, SMILEY_ATTRIBUTES[i].getTextPattern(), SMILEY_ATTRIBUTES[i], text));
                smileyIndex = text.indexOf(SMILEY_ATTRIBUTES[i].getTextPattern(), smileyIndex + 1);
            }
        }

        return attrs;
    }

    public static SmileyAttributeSet getSmiley(String pattern)
    {
        for(int i = 0; i < SMILEY_ATTRIBUTES.length; i++) {
            if(SMILEY_ATTRIBUTES[i].getTextPattern().equals(pattern))
                return SMILEY_ATTRIBUTES[i];
        }

        return null;
    }

	/**
	 * Returns the part of the word that ends at offset. For "foo bar" and offset 5, textBefore is
	 * "foo b", the last separator is at 3, and the result is "b". With no space or newline before
	 * offset the whole prefix is returned, and offset 0 gives "".
	 */
	public String getWordBeforeOffset(String existingText, int offset) {

    	String textBefore = existingText.substring(0, offset);

		int lastSeparatorIndexBefore = getLastSeparatorIndexBeforeOffset(textBefore);

        String wordBefore = textBefore;

        if(lastSeparatorIndexBefore > -1) {
	        wordBefore = textBefore.substring(lastSeparatorIndexBefore + 1);
		}

        return wordBefore;
	}
            
    /**
     * A set counts as a link only if it is mutable and its text-type attribute equals 1; an absent
     * attribute or an immutable set gives false.
     */
    public boolean isHyperlinkAttribute(AttributeSet attr) {

    	if(attr instanceof MutableAttributeSet) {

    	    MutableAttributeSet mAttr = (MutableAttributeSet)attr;

        	if(mAttr.getAttribute("ParsedTextAttributeSet_TextType") != null) {
				return ((Integer)mAttr.getAttribute("ParsedTextAttributeSet_TextType")).intValue() == 1;
			}
    	}

        return false;
    }

	/**
	 * Returns the part of the word that starts at offset, up to the nearest space or newline. Each
	 * index is -1 when absent, so min alone would pick -1; when either is missing, max picks the
	 * other. For "ab cd\ne" at 0 the indexes are 2 and 5, giving "ab"; for "ab\ncd" they are -1
	 * and 2, also giving "ab". With neither separator the whole rest is returned.
	 */
	public String getWordAfterOffset(String existingText, int offset) {

		String textAfter = existingText.substring(offset);

		int firstSpaceIndexAfter = textAfter.indexOf(" ");
        int firstNewLineIndexAfter = textAfter.indexOf("\n");

        int firstSeparatorIndexAfter =
			Math.min(firstSpaceIndexAfter, firstNewLineIndexAfter);

        if((firstSpaceIndexAfter == -1) || (firstNewLineIndexAfter == -1)) {
	    	firstSeparatorIndexAfter =
	        	Math.max(firstSpaceIndexAfter, firstNewLineIndexAfter);
        }

        String wordAfter = textAfter;

        if(firstSeparatorIndexAfter > -1) {
	        wordAfter = textAfter.substring(0, firstSeparatorIndexAfter);
        }

        return wordAfter;
	}

	/**
	 * Restores the saved default foreground and underline, then strips the parser's own keys so
	 * the run reads as plain text. It mutates the set in place and ignores immutable sets.
	 */
	public void normalizeAttributeSet(AttributeSet attr) {

 	   	if(attr instanceof MutableAttributeSet) {

	    	MutableAttributeSet mAttr = (MutableAttributeSet)attr;

	    	if(attr.getAttribute("ParsedTextAttributeSet_Default_Color") != null) {
				StyleConstants.setForeground(mAttr, (Color)attr.getAttribute("ParsedTextAttributeSet_Default_Color"));
			}

			if(attr.getAttribute("ParsedTextAttributeSet_Default_Underline") != null) {
				StyleConstants.setUnderline(mAttr, (Boolean)attr.getAttribute("ParsedTextAttributeSet_Default_Underline"));
			}

			mAttr.removeAttribute("ParsedTextAttributeSet_TextType");
			mAttr.removeAttribute("ParsedTextAttributeSet_Default_Color");
			mAttr.removeAttribute("ParsedTextAttributeSet_Default_Icon");
			mAttr.removeAttribute("ParsedTextAttributeSet_Default_Underline");
			mAttr.removeAttribute("SmileyAttributeSet_Pattern");
    	}
	}

	/**
	 * Same as the full overload with forceEvent false and normalization on.
	 */
	public void processMultipleCharacters(int offset, String insertedText, String existingText) throws javax.swing.text.BadLocationException {
		processMultipleCharacters(offset, insertedText, existingText, false);
	}

	/**
	 * Same as the full overload with normalization on.
	 */
	public void processMultipleCharacters(int offset, String insertedText, String existingText, boolean forceEvent) throws javax.swing.text.BadLocationException {
		processMultipleCharacters(offset, insertedText, existingText, forceEvent, true);
	}

	/**
	 * The tokenizer returns spaces and newlines as tokens too, so tokenOffset advances over every
	 * character of insertedText. Example: for existingText "ab cXd" after inserting "X" at 4, the
	 * only token becomes "c" + "X" + "d" = "cXd" at offset 3. It isn't a URI, so it is normalized
	 * over 3 to 6.
	 */
	public void processMultipleCharacters(int offset, String insertedText, String existingText, boolean forceEvent, boolean doNormalization) throws javax.swing.text.BadLocationException {

		StringTokenizer st = new StringTokenizer(insertedText, " \n", true);

        int tokenIndex = 0;
        int tokenOffset = offset;

        while(st.hasMoreTokens())
        {
        	String token = st.nextToken();

        	// if this is the first token in the string, then prepend the string with
            // the portion of the current word preceeding the offset.
            if(tokenIndex == 0) {
            	String wordBefore = getWordBeforeOffset(existingText, offset);
                token = wordBefore + token;
                // Moving the offset back keeps it at the start of the widened token, so element
                // lookups line up with the token text.
                tokenOffset -= wordBefore.length();
            }

            // if this is last token in the string, then append the string with
            // the portion of the current word following the offset, i.e., that
            // part of the original word which was split into two Elements by
			// the position of the inserted text.
            if(!st.hasMoreTokens()) {
            	// existingText must already contain insertedText, since the word after is read
            	// from the end of the insertion.
            	String wordAfter = getWordAfterOffset(existingText, offset + insertedText.length());
	    		token = token + wordAfter;
			}

            // A token that parses as a link has its events fired inside checkHyperlink; other
            // tokens are reset to plain text unless doNormalization is false.
            if(!checkHyperlink(token, tokenOffset, forceEvent)) {
				if (doNormalization)
				{
					normalize(tokenOffset, tokenOffset + token.length());
				}
			}

            // Uses the widened length, so the next token starts right after the word-after part
            // added to this one.
            tokenOffset += token.length();
        	tokenIndex++;
        }
	}

	/**
	 * Resets the whole word around the deletion point. For example, "ab cd" with deleteOffset 4
	 * takes "c" before and "d" after, covering offsets 3 to 5.
	 */
	public void normalizeAfterDelete(String existingText, int deleteOffset) throws BadLocationException {

        String wordBefore = getWordBeforeOffset(existingText, deleteOffset);
        String wordAfter = getWordAfterOffset(existingText, deleteOffset);

        normalize(deleteOffset - wordBefore.length(), deleteOffset + wordAfter.length());
	}

    public void addParseListener(ParseListener listener) {
        listeners.add(ParseListener.class, listener);
    }

    public void removeParseListener(ParseListener listener) {
        listeners.remove(ParseListener.class, listener);
    }

    /**
     * The list stores class/listener pairs, so index i is the class and i+1 the listener. Stepping
     * back by two notifies listeners in reverse registration order.
     */
    private void fireParseEvent(ParseEvent event)
    {
        Object[] listenersArray = listeners.getListenerList();

        // process listeners last to first, notifying those that are interested (notionally "backwards")
        for(int i = listenersArray.length - 2; i >= 0; i -= 2)
        {
            if(listenersArray[i] == ParseListener.class)
            {
                ((ParseListener)listenersArray[i + 1]).textTypeChanged(event);
            }
        }
    }

    /**
     * Position of the last space or newline, or -1 if neither occurs.
     */
    private int getLastSeparatorIndexBeforeOffset(String textBeforeOffset) {

        int lastSpaceIndexBefore = textBeforeOffset.lastIndexOf(" ");
        int lastNewLineIndexBefore = textBeforeOffset.lastIndexOf("\n");

        return Math.max(lastSpaceIndexBefore, lastNewLineIndexBefore);
    }

    /**
     * Walks the character elements from startOffset. Each element that ends before maxOffset is
     * reset whole and reported; any rest up to maxOffset is then reported as one part, cut at
     * maxOffset even if its element runs further. If the first element already reaches maxOffset,
     * only the tail branch runs.
     */
    private void normalize(int startOffset, int maxOffset) throws BadLocationException {

    	// The text is read once; offsets into it match the element offsets because both come from
    	// the same document.
    	String text = doc.getText(0, doc.getLength());
        Element element = doc.getCharacterElement(startOffset);
        int endOffset = element.getEndOffset();
        int lastProcessedEndOffset = startOffset;
        String wordPart = "";

        while(endOffset < maxOffset)
        {
            wordPart = text.substring(startOffset, endOffset);
            AttributeSet elementAttr = element.getAttributes();

            // change the TextType attribute to Normal
            normalizeAttributeSet(elementAttr);

            ParseEvent eventLink =
                new ParseEvent(this, startOffset, wordPart, elementAttr);
            fireParseEvent(eventLink);

            lastProcessedEndOffset = endOffset;
            startOffset = endOffset;
            element = doc.getCharacterElement(startOffset);
            endOffset = element.getEndOffset();
        }

        // This also covers the case where the loop never ran, so a non-empty range always gets at
        // least one event.
        if(lastProcessedEndOffset < maxOffset )
        {
            wordPart = text.substring(
                lastProcessedEndOffset, maxOffset);
            AttributeSet elementAttr = element.getAttributes();

            // change the TextType attribute to Normal
            normalizeAttributeSet(elementAttr);

            ParseEvent eventLink =
                new ParseEvent(this, lastProcessedEndOffset, wordPart, elementAttr);
            fireParseEvent(eventLink);
        }
	}
            
	/**
	 * Checks the given text to determine if it represents a valid link.
	 * 
	 * @param forceEvent  fires hyperlink events even for elements that are
	 *                    already marked as hyperlinks.
	 */
	private boolean checkHyperlink(String text, int offset, boolean forceEvent) {

        // Parsing with VClassURI is the only link test. Its failure, or any exception in the walk
        // below, makes the method return false, and the caller then normalizes the token.
        try {
            new VClassURI(text);

        	String hyperlink = text;

        	// Trailing punctuation is left out of the link range, so "x." ends one character
        	// earlier, and maxOffset is measured on the stripped text.
        	text = removeEndPunctuationFromHyperlink(hyperlink);
	        int maxOffset = offset + text.length();
	        int startOffset = offset;

	        Element element = doc.getCharacterElement(startOffset);
	        int endOffset = element.getEndOffset();
	        int lastProcessedEndOffset = startOffset;
	        String wordPart = "";

	        while(endOffset < maxOffset)
	        {
				AttributeSet elementAttr = element.getAttributes();

                // Runs already marked as links are skipped unless forceEvent is set, so repeated
                // edits don't refire events for unchanged link runs.
                if(!isHyperlinkAttribute(elementAttr) || forceEvent)
	            {
		            // Subtracting offset turns document offsets into indexes in the token text, so
		            // the slice matches this element's run.
		            wordPart = text.substring(startOffset - offset, endOffset - offset);
	                HyperlinkAttributeSet attr = (HyperlinkAttributeSet) LINK_ATTRIBUTES.copy(elementAttr);
	                ParseEvent eventLink =
	                    new ParseEvent(this, startOffset, wordPart.trim(), attr);
	                fireParseEvent(eventLink);
                }

            	lastProcessedEndOffset = endOffset;
            	startOffset = endOffset;
	        	element = doc.getCharacterElement(startOffset);
	        	endOffset = element.getEndOffset();
		    }

            if(lastProcessedEndOffset < maxOffset)
            {
				AttributeSet elementAttr = element.getAttributes();

                if(!isHyperlinkAttribute(elementAttr) || forceEvent)
	            {
	            	// The tail runs from the last processed element to the end of the stripped
	            	// text.
	            	wordPart = text.substring(lastProcessedEndOffset - offset);
	                HyperlinkAttributeSet attr = (HyperlinkAttributeSet) LINK_ATTRIBUTES.copy(elementAttr);
	                ParseEvent eventLink =
	                    new ParseEvent(this, lastProcessedEndOffset, wordPart.trim(), attr);
					fireParseEvent(eventLink);
                }
			}

        	return true;
		}
            catch(Exception e)
            {
            }

        return false;
	}

    /**
     * Strips space, newline and the listed punctuation from the end only. "a.b.," becomes "a.b",
     * and a string made of nothing else becomes "".
     */
    public String removeEndPunctuationFromHyperlink(String hyperlink) {

        String hyperlinkFinal = hyperlink;

        for(int i = hyperlink.length() - 1; i >= 0; i--)
        {
            char character = hyperlink.charAt(i);

            if(isPunctuation(character)) {
	            hyperlinkFinal = hyperlinkFinal.substring(0, i);
            } else {
	            break;
            }
        }

        return hyperlinkFinal;
    }

	/**
	 * Space and newline count as punctuation here, so trailing whitespace is stripped along with
	 * the marks.
	 */
	private boolean isPunctuation(char character) {

        if((character == ' ') || (character == '\n')) {
			return true;
        }

        for(int i = 0; i < PUNCTUATION_ARRAY.length; i++)
        {
            if(character == PUNCTUATION_ARRAY[i]) {
				return true;
            }
        }

        return false;
	}
}
