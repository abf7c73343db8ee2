/*
 * Subclass of CommandExecutionException adding no fields; each constructor calls the parent
 * constructor of the same shape.
 */
package com.dormelio.engine;

public class CommandNotChairException extends CommandExecutionException
{
    public CommandNotChairException()
    {
        super();
    }

    public CommandNotChairException(String message)
    {
        super(message);
    }

    public CommandNotChairException(String message, String displayMessage)
    {
        super(message, displayMessage);
    }
}
