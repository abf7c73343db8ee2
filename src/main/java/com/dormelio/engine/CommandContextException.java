/*
 * Subclass of CommandExecutionException that adds no state of its own.
 */
package com.dormelio.engine;

public class CommandContextException extends CommandExecutionException
{
    public CommandContextException()
    {
        super();
    }

    public CommandContextException(String message)
    {
        super(message);
    }

    /**
     * Passes both strings unchanged to the parent's two-argument constructor.
     */
    public CommandContextException(String message, String displayMessage)
    {
        super(message, displayMessage);
    }
}
