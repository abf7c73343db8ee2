package com.dormelio.engine;

/**
 * Thrown when the local participant lacks the permission that a command needs.
 */
public class CommandNoPermissionException extends CommandExecutionException
{
    public CommandNoPermissionException()
    {
        super();
    }

    public CommandNoPermissionException(String message)
    {
        super(message);
    }

    public CommandNoPermissionException(String message, String displayMessage)
    {
        super(message, displayMessage);
    }
}
