package com.dormelio.groupware.agenda;

/**
 * Thrown when an error occurs during a timed progress.
 */
public class ProgressException
    extends Exception
{
    /**
     * Creates a new ProgressException.
     */
    public ProgressException()
    {
        super();
    }

    /**
     * Creates a new ProgressException.
     *
     * @param message the message for the exception
     */
    public ProgressException(String message)
    {
        // Subclasses pass IOException.getMessage() here, which may be null.
        super(message);
    }
}
