package com.dormelio.engine;

/**
 * Thrown when a command fails to execute. The display message, where given, is a localized
 * text that can be shown to the user as the reason.
 */
public class CommandExecutionException extends CommandException
{
    private String displayMessage;

    public CommandExecutionException()
    {
        super();
    }

    public CommandExecutionException(String message)
    {
        super(message);
    }

    public CommandExecutionException(String message, String displayMessage)
    {
        super(message);
        this.displayMessage = displayMessage;
    }

    /**
     * @return the localized reason for the user, or null where none was given.
     */
    public String getDisplayMessage()
    {
        return displayMessage;
    }
}
