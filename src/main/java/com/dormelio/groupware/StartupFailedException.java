package com.dormelio.groupware;

/**
 * Indicates the inability to successfully begin the main phase of execution
 * due to some configuration or setup error.  The details of the failure are
 * carried in the exception's message.
 */
public class StartupFailedException extends RuntimeException
{
    /**
     * Stays null when the one-argument constructor is used, so callers of getPreferredWindowTitle
     * need their own fallback title.
     */
    private String winTitle = null;

    public StartupFailedException(String message)
    {
        super(message);
    }

    public StartupFailedException(String message, String title)
    {
        super(message);
        winTitle = title;
    }

    public String getPreferredWindowTitle()
    {
        return winTitle;
    }
}

// StartupFailedException
