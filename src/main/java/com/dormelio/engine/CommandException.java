/*
 * Checked exception base, extended directly by the instantiation and not-found command exceptions.
 */
package com.dormelio.engine;

public class CommandException extends Exception
{
    public CommandException()
    {
        super();
    }

    public CommandException(String message)
    {
        super(message);
    }
}
