/*
 * Checked CommandException subtype with no extra state; both constructors only forward to the
 * parent.
 */
package com.dormelio.engine;

public class CommandInstantiationException extends CommandException
{
    public CommandInstantiationException()
    {
        super();
    }

    public CommandInstantiationException(String message)
    {
        super(message);
    }
}
