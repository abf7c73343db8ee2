/*
 * Checked CommandException subtype carrying only an optional message, which is forwarded to the
 * parent.
 */
package com.dormelio.engine;

public class CommandNotFoundException extends CommandException
{
    public CommandNotFoundException()
    {
        super();
    }

    public CommandNotFoundException(String message)
    {
        super(message);
    }
}
