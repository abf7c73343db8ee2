package com.dormelio.jinx;

/**
 * Thrown if one adds the same serializable annotation to more than one group simultaneously.
 *
 */
public class DuplicateAnnotationException
    extends Exception
{
    /**
     * create.
     */
    public DuplicateAnnotationException()
    {
        // No message; getMessage() returns null for this form.
        super();
    }

    /**
     * create with message.
     *
     * @param message the message to transmit
     */
    public DuplicateAnnotationException(String message)
    {
        super(message);
    }
}

/* end of source file */
