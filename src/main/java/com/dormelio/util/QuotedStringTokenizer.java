package com.dormelio.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A tokenizer that understands quote and escape characters.  The tokenizer
 * splits on delimiters (default " \t\n\r") but treats the escape (default \)
 * and quote (default ") characters specially.  A quoted section runs up to
 * the closing quote, and any delimiters inside it become part of the token.
 * An escape character causes the following character to be taken literally,
 * both inside and outside of quotes.  The quote and escape characters
 * themselves are not part of the returned token.  After a successful
 * <code>nextToken</code> operation, the input string cursor points just past
 * the token; we do not trim any whitespace from the token. <p>
 *
 * <b>Note:</b> This class is not synchronized.  It is the responsibility of
 * the caller to provide synchronization when accessed by multiple threads
 * concurrently.
 */
public class QuotedStringTokenizer implements Enumeration
{
    /**
     * Creates a QuotedStringTokenizer for the specified string with the
     * default delimiter characters and with the quote and escape characters
     * set to " and \.
     */
    public QuotedStringTokenizer(String base)
    {
	this(base, " \r\n\t", '"', '\\', false);
    }

    /**
     * Creates a QuotedStringTokenizer for the specified string with the
     * specified delimiter characters and with the quote and escape
     * characters set to " and \.
     */
    public QuotedStringTokenizer(String base, String delimiters)
    {
	this(base, delimiters, '"', '\\', false);
    }

    /**
     * Creates a QuotedStringTokenizer for the specified string with the
     * specified delimiter characters and with the quote and escape characters
     * set to the specified character for both parts.
     */
    public QuotedStringTokenizer(String base, String delimiters, char escape)
    {
	this(base, delimiters, escape, escape,  false);
    }

    /**
     * Creates a QuotedStringTokenizer for the specified string with the
     * specified delimiter characters and the specified quote and escape
     * characters.
     *
     * @param  base         base string from which tokens will be returned.
     * @param  delimiters   delimiter string.
     * @param  quote        character used as a quote character.
     * @param  escape       characters used as an escape character.
     */
    public QuotedStringTokenizer(String base,
				 String delimiters,
				 char quote,
				 char escape)
    {
	this(base, delimiters, quote, escape, false);
    }

    /**
     * Creates a QuotedStringTokenizer for the specified string with the
     * specified delimiter characters, the increased type set (quotes and
     * escapes), and a flag to return the delimiters as part of the tokens.
     *
     * @param  base         base string from which tokens will be returned.
     * @param  delimiters   delimiter string.
     * @param  quote        character used as a quote character.
     * @param  escape       characters used as an escape character.
     * @param  returnDelims flag for returning delimiters themselves as part
     *                      of the token (as opposed to only returning the
     *                      characters between delimiters, the default).
     */
    public QuotedStringTokenizer(String base,
				 String delimiters,
				 char quote,
				 char escape,
				 boolean returnDelims)
    {
	string = base;
	max = base.length();
	this.delimiters = delimiters;
	this.quote = quote;
	this.escape = escape;
	this.returnDelims = returnDelims;

	maxDelim = getMaxDelim(this.delimiters);
    }

    /**
     * Return <code>true</code> if there is at least one token remaining,
     * <code>false</code> otherwise.
     */
    public boolean hasMoreTokens()
    {
	int offset = skipDelimiters(cursor, maxDelim, delimiters);
	return offset < max;
    }

    /**
     * Return <code>true</code> if there is at least one token remaining,
     * <code>false</code> otherwise.  The specified delimiters are used in
     * place of delimiters supplied in constructors or subsequently.  Changes
     * made here are only valid for this call.
     */
    public boolean hasMoreTokens(String delims)
    {
	int offset = skipDelimiters(cursor, getMaxDelim(delims), delims);
	return offset < max;
    }

    /**
     * Return the next token that begins at the current string cursor.  The
     * token extends until a delimiter character is found outside of any
     * quoted or escaped portion. <p>
     *
     * If the string is exhausted before a token is found, a
     * <code>NoSuchElementException</code> is thrown.
     *
     * @return  the token, never <code>null</code>.
     */
    public String nextToken()
    {
	if (count > 0) {
	    --count;
	}

	return getNextToken(delimiters, maxDelim);
    }

    /**
     * Return the next token that begins at the current string cursor.
     * Matching of delimiters is accomplished with the delimiters in the
     * passed in variable.  Obviously changing this to be different than the
     * defaults (and super to <code>hasMoreTokens()</code>) will complicate
     * things. <p>
     *
     * If the string is exhausted before a token is found, a
     * <code>NoSuchElementException</code> is thrown.
     *
     * @return  the token, never <code>null</code>.
     */
    public String nextToken(String delims)
    {
	count = -1; // count should probably be extended to include delims

	return getNextToken(delims, getMaxDelim(delims));
    }

    /**
     * Returns the next token using the specified delimiters.
     *
     * @param  delim   the delimiters.
     * @param  dMax    the maximum delimiter character value.
     *
     * @return  the next token.
     */
    private String getNextToken(String delim, int dMax)
    {
	int start = skipDelimiters(cursor, dMax, delim);
	StringBuffer buf = null;
	boolean escaped = false;
	boolean quoted = false;

	cursor = start + 1;
	if (start >= max) {
	    throw new NoSuchElementException();
	}

	char c = string.charAt(start);
	if (c == escape) {
	    // the escape is the first thing, so we know we have to store
	    // the replaced values
	    escaped = true;
	    buf = new StringBuffer();
	} else if (c == quote) {
	    // the quote is the first thing, so we know we have to store the
	    // fact that we are quoted here and hold off storing until the
	    // escape or quote
	    quoted = true;
	    buf = new StringBuffer();
	} else if (returnDelims && (c <= dMax) && (delim.indexOf(c) >= 0)) {
	    // make sure we get at least one character
	    return string.substring(start, cursor);
	}

	while (cursor < max) {
	    c = string.charAt(cursor);
	    if (escaped) {
		// the last character was an escape, so copy this character no
		// quarter
		buf.append(c);
		escaped = false;
	    } else if (quoted) {
		if (c == escape) {
		    escaped = true;
		} else if (c == quote) {
		    quoted = false;
		} else {
		    // totally occlude the delimiter here as an escape would
		    buf.append(c);
		}
	    } else {
		if (c == escape) {
		    // initialize the buffer if required
		    if (buf == null) {
			buf = new StringBuffer(string.substring(start, cursor));
		    }
		    escaped = true;
		} else if (c == quote) {
		    // initialize the buffer if required
		    if (buf == null) {
			buf = new StringBuffer(string.substring(start, cursor));
		    }
		    quoted = true;
		} else if ((c <= dMax) && (delim.indexOf(c) >= 0)) {
		    // we did not escape or quote, so we know we have found
		    // the end regardless
		    break;
		} else {
		    // we are currently buffering
		    if (buf != null) {
			buf.append(c);
		    }
		}
	    }
	    ++cursor;
	}

	// a trailing escape at the end of the string is kept literally
	if (escaped) {
	    buf.append(escape);
	}

	return (buf != null) ? buf.toString() :
			       string.substring(start, cursor);
    }


    /**
     * Returns the remaining portion of the token string that has not yet
     * been tokenized.  This can be used to return the final portion of a
     * string.  If <code>skip</code> is set, any delimiters at the cursor
     * are skipped first.
     */
    public String getRemaining(boolean skip)
    {
	// this can be used to return the final portion of a string
	if (skip) {
	    cursor = skipDelimiters(cursor, maxDelim, delimiters);
	}
	return (cursor >= max) ? "" : string.substring(cursor);
    }

    /**
     * Calculates the number of times that this tokenizer will return a valid
     * token before the elements are exhausted.  The value is not fully
     * calculated until the first time you try to access the token count.
     * The cursor retains its previous value.
     *
     * @return  the number of tokens remaining in the string using the current
     *          delimiter set.
     */
    public int countTokens()
    {
	if (count >= 0) {
	    return count;
	}

	int n = 0;
	int saved = cursor;
	while (hasMoreTokens()) {
	    ++n;
	    nextToken();
	}
	cursor = saved;
	count = n;

	return count;
    }


    /**
     * Returns the same value as for <code>hasMoreTokens()</code>.
     */
    public boolean hasMoreElements()
    {
	return hasMoreTokens();
    }

    /**
     * Returns the same value as for <code>nextToken()</code>.
     */
    public Object nextElement()
    {
	return nextToken();
    }

    /**
     * Returns the maximum char value in the specified delimiters.  This
     * speeds up checking for a delimiter during the search and allows us to
     * avoid checking every one then.
     *
     * @param  delim   delimiter string for which the max character value
     *                 will be calculated.
     */
    private char getMaxDelim(String delim)
    {
	char dMax = '\u0000';
	for (int i = 0; i < delim.length();  ++i) {
	    char c = delim.charAt(i);
	    if (c > dMax) {
		dMax = c;
	    }
	}

	return dMax;
    }

    /**
     * Skips forward past any delimiters starting at the specified position.
     * Nothing is skipped when delimiters are returned as tokens.
     *
     * @param  here    position to start with
     *
     * @return  The first non-delimiter found at or after the starting point,
     *          or the length of the string if there are none.
     */
    private int skipDelimiters(int here, int dMax, String delims)
    {
	if (!returnDelims) {
	    while (here < max) {
		char c = string.charAt(here);
		if (c > dMax || delims.indexOf(c) < 0) {
		    break;
		}
		++here;
	    }
	}
	return here;
    }

    private String string;
    private String delimiters;     // used for finding the next token
    private char maxDelim;         // used for speeding up delimiter matches
    private boolean returnDelims;
    private int max;
    private int cursor = 0;
    private int count = -1;        // number of tokens counted on demand

// defs for quoted strings
    private char quote;
    private char escape;
}
