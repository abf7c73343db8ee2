/*
 * Adds no state to CommandExecutionException; the two-string constructor hands message and
 * displayMessage to the parent unchanged.
 */
package com.dormelio.engine;

public class CommandNotOnlineException extends CommandExecutionException
{
    public CommandNotOnlineException()
    {
        super();
    }

    public CommandNotOnlineException(String message)
    {
        super(message);
    }

    public CommandNotOnlineException(String message, String displayMessage)
    {
        super(message, displayMessage);
    }
}
