package com.dormelio.groupware.agenda;

// ----------------------------------------------------------------------------
/**
 * Thrown when an operation is canceled.
 */
 public class OperationCanceledException
     extends ProgressException
 {
    /**
     * Creates a new OperationCanceledException.
     */
    public OperationCanceledException()
    {
    }

    /**
     * Creates a new OperationCanceledException.
     *
     * @param message the message for the exception
     */
    public OperationCanceledException(String message)
    {
        // As a ProgressException it fits perform()'s throws clause; catch it before
        // ProgressException to tell a cancel from an error.
        super(message);
    }
}
