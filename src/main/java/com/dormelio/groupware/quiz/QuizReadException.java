package com.dormelio.groupware.quiz;

import com.dormelio.util.I18n;

import java.io.DataOutputStream;

/**
 * A QuizReadException is thrown when there is a problem reading a Quiz
 * object from XML text.
 *
 * @see Quiz
 */
public class QuizReadException extends QuizException
{
    private static I18n                  i18n    =
            new I18n(QuizReadException.class);

    private String                       source;
    private String                       message;
    private Object                       argument;

    public QuizReadException(String src, String msg)
    {
        this(src, msg, null);
    }

    public QuizReadException(String src, String msg, Object arg)
    {
        // Every read exception gets the same reason code, whatever message key it carries.
        reason = 96;
        source = src;
        message = msg;
        argument = arg;
    }

    public String getSource()
    {
        return source;
    }

    @Override
    public String getMessage()
    {
        return toString();
    }

    @Override
    public void encode(DataOutputStream out, boolean close)
    {
        // These are raised only while parsing XML text, so there is no wire form to write.
        throw new UnsupportedOperationException("QuizReadExceptions are not " +
                "networked.");
    }

    /**
     * Return a message explaining what caused this read exception.
     */
    @Override
    public String toString()
    {
        // The message key is appended to "QuizReadException." to form the resource key; source and
        // argument fill its parameters.
        return i18n.getString("QuizReadException." + message, source, argument);
    }
}
