package com.dormelio.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A Java <code>StringTokenizer</code> clone which uses quotes to differentiate
 * between literal and special characters. Also under the protection of quotes,
 * the escape character can be used to isolate quotes. Outside of the quotes,
 * the escape character can be used to isolate from embedded delimiters.
 * Initially, the delimiters are set to space, carriage return, newline and tab.
 * The quote and escape characters initially default to '"' and '\\',
 * respectively.
 *
 * @see java.util.StringTokenizer
 */
public class QuotedStringTokenizer implements Enumeration
{

    //-----------------------------------------------------------
    // Data Members
    //-----------------------------------------------------------

    private String string;
    private int cursor = 0;
    /**
     * The start index found by the last hasMoreTokens call, or -1 once nextToken has used it.
     */
    private int cached;
    private int max;
    private String delimiters;
    /**
     * Any character above the largest delimiter cannot be a delimiter, which skips the indexOf
     * search.
     */
    private char maxDelim;
    private boolean returnDelims;
    private char quote;
    private char escape;

    //-----------------------------------------------------------
    // Initialization
    //-----------------------------------------------------------

    /**
     * Constructor
     *
     * @param base the base string to tokenize.
     */
    public QuotedStringTokenizer(String base)
    {
        this(base, " \r\n\t", '"', '\\', false);
    }


    /**
     * Constructor
     *
     * @param base   the base string to tokenize.
     * @param delims the delimiter characters.
     */
    public QuotedStringTokenizer(String base, String delims)
    {
        this(base, delims, '"', '\\', false);
    }


    /**
     * Constructor
     *
     * @param base   the base string to tokenize.
     * @param delims the delimiter characters.
     * @param escape the escape/quote character.
     */
    public QuotedStringTokenizer(String base, String delims, char escape)
    {
        // Escape is tested before quote throughout nextToken, so this shared character only ever
        // acts as an escape.
        this(base, delims, escape, escape, false);
    }


    /**
     * Constructor
     *
     * @param base   the base string to tokenize.
     * @param delims the delimiter characters.
     * @param quote  the quote character.
     * @param escape the escape character.
     */
    public QuotedStringTokenizer(String base, String delims, char quote, char escape)
    {
        this(base, delims, quote, escape, false);
    }


    /**
     * Constructor
     *
     * @param base      the base string to tokenize.
     * @param delims    the delimiter characters.
     * @param quote     the quote character.
     * @param escape    the escape character.
     * @param retDelims <code>true</code> to return delimiters as tokens.
     *                  <code>false</code> will cause the tokenizer to skip any
     *                  delimiter encountered in the base string.
     */
    public QuotedStringTokenizer(String base, String delims, char quote, char escape,
      boolean retDelims)
    {
        string = base;
        max = base.length();
        delimiters = delims;
        this.quote = quote;
        this.escape = escape;
        returnDelims = retDelims;
        setMaxDelim();
    }


    //-----------------------------------------------------------
    // Public Methods
    //-----------------------------------------------------------

    /**
     * Return <code>true</code> if there are further tokens.
     *
     * @return <code>true</code> if there are further tokens.
     * @see java.util.StringTokenizer#hasMoreTokens
     */
    public boolean hasMoreTokens()
    {
        // Does not move the cursor, so repeated calls give the same answer.
        cached = skipDelimiters(cursor);

        return cached < max;
    }


    /**
     * Return the next token.
     *
     * @return the next token.
     * @see java.util.StringTokenizer#nextToken
     */
    public String nextToken()
    {
        // A cached start of 0 is recomputed from cursor, which gives the same index.
        int start = cached > 0 ? cached : skipDelimiters(cursor);
        StringBuffer buf = null;
        boolean escaped = false;
        boolean quoted = false;

        // For a returned delimiter, the token is the single character from start to cursor.
        cursor = start + 1;
        cached = -1;

        if (start >= max)
        {
            throw new NoSuchElementException();
        }

        char c = string.charAt(start);

        if (c == escape)
        {
            escaped = true;
            buf = new StringBuffer();
        }
        else if (c == quote)
        {
            quoted = true;
            buf = new StringBuffer();
        }
        else if (returnDelims && (c <= maxDelim) && (delimiters.indexOf(c) >= 0))
        {
            // Only with returnDelims. Each delimiter character is its own token, including
            // adjacent ones.
            return string.substring(start, cursor);
        }

        while (cursor < max)
        {
            c = string.charAt(cursor);

            if (escaped)
            {
                buf.append(c);
                escaped = false;
            }
            else if (quoted)
            {
                // Inside quotes, delimiters are kept. The escape makes the next character literal,
                // even a quote. A quote ends the quoted part but not the token, so a"b c"d yields
                // ab cd.
                if (c == escape)
                {
                    escaped = true;
                }
                else if (c == quote)
                {
                    quoted = false;
                }
                else
                {
                    buf.append(c);
                }
            }
            else if (c == escape)
            {
                if (buf == null)
                {
                    // At the first escape or quote outside quotes, the plain prefix is copied so
                    // the rest can be built with the special characters dropped.
                    buf = new StringBuffer(string.substring(start, cursor));
                }

                escaped = true;
            }
            else if (c == quote)
            {
                if (buf == null)
                {
                    buf = new StringBuffer(string.substring(start, cursor));
                }

                quoted = true;
            }
            else if ((c <= maxDelim) && (delimiters.indexOf(c) >= 0))
            {
                // The token ends here. The delimiter stays at cursor for the next call to skip or
                // return.
                break;
            }
            else
            {
                if (buf != null)
                {
                    buf.append(c);
                }
            }

            cursor++;
        }

        // A trailing escape with nothing after it is kept literally, so ab\ yields ab\.
        if (escaped)
        {
            buf.append(escape);
        }

        // buf is non-null even when empty, so "" yields an empty token. An unterminated quote
        // keeps its contents to the end of the string.
        if (buf != null)
        {
            return buf.toString();
        }
        else
        {
            return string.substring(start, cursor);
        }
    }


    public boolean hasMoreElements()
    {
        return hasMoreTokens();
    }


    public Object nextElement()
    {
        return nextToken();
    }


    //-----------------------------------------------------------
    // Private Methods
    //-----------------------------------------------------------

    private void setMaxDelim()
    {
        char c;

        maxDelim = 0;

        for (int i = 0; i < delimiters.length(); i++)
        {
            c = delimiters.charAt(i);

            if (c > maxDelim)
            {
                maxDelim = c;
            }
        }
    }


    private int skipDelimiters(int here)
    {
        char c;

        if (!returnDelims)
        {
            // With returnDelims, nothing is skipped, because delimiters are tokens themselves.
            for (; here < max; here++)
            {
                c = string.charAt(here);

                if ((c > maxDelim) || (delimiters.indexOf(c) < 0))
                {
                    break;
                }
            }
        }

        return here;
    }
}
