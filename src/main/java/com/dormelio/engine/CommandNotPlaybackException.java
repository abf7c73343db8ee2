/*
 * Plain CommandExecutionException subtype whose three constructors mirror the parent's and forward
 * their arguments without change.
 */
package com.dormelio.engine;

public class CommandNotPlaybackException extends CommandExecutionException
{
    public CommandNotPlaybackException()
    {
        super();
    }

    public CommandNotPlaybackException(String message)
    {
        super(message);
    }

    public CommandNotPlaybackException(String message, String displayMessage)
    {
        super(message, displayMessage);
    }
}
