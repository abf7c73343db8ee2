package com.dormelio.groupware.imps;

/**
 * Thrown by {@link AccessibilityCLIAPI#processCLICommand} when a command line could not be
 * carried out. The display message, where given, tells the user why.
 */
public class AccessibilityCLIException extends Exception
{
    private String displayMessage;

    public AccessibilityCLIException(String message, String displayMessage)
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
