/*
 * Distinct CommandExecutionException subtype that can be caught on its own; its constructors only
 * pass their arguments to the parent.
 */
package com.dormelio.engine;

public class CommandParameterException extends CommandExecutionException
{
    public CommandParameterException()
    {
        super();
    }

    public CommandParameterException(String message)
    {
        super(message);
    }

    public CommandParameterException(String message, String displayMessage)
    {
        super(message, displayMessage);
    }
}
