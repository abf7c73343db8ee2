/*
 * Holds one answer to a question: either a selected answer index or free text, and each
 * constructor sets only one of them. The text constructor leaves selection at NONE (-1), which is
 * how hasSelection tells the two kinds apart.
 */
package com.dormelio.groupware.quiz;

/**
 * A Response object indicates a student's response to a question.
 */
public class Response
{
    public static final short NONE = -1;
    short                     selection = NONE;                 // selected answer
    String                    text = null;                     // text of the response

    public Response(short selection)
    {
        this.selection = selection;
    }

    public Response(String text)
    {
        this.text = text;
    }

    public boolean hasSelection()
    {
        return selection != NONE;
    }

    public short getSelection()
    {
        return selection;
    }

    public boolean hasText()
    {
        return text != null;
    }

    public String getText()
    {
        return text;
    }

    public boolean equals(Object o)
    {
        if (o instanceof Response)
        {
            Response r = (Response) o;
            // Because hasText is compared first, the reference check covers two null texts, so
            // text.equals is reached only when both texts are non-null.
            return r.selection == selection &&
                    r.hasText() == hasText() &&
                    (r.text == text || text.equals(r.text));
        }

        return false;
    }

    public int hashCode()
    {
        // Equal responses share selection and text, so they produce equal hashes.
        return selection + (text != null ? text.hashCode() : 0);
    }

    public String toString()
    {
        if (hasSelection())
        {
            return Short.toString(selection);
        }
        else
        {
            return "\"" + text + "\"";
        }
    }
}
