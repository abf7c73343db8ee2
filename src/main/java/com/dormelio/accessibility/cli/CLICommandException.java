package com.dormelio.accessibility.cli;

/**
 * Thrown when a command typed at the accessibility command line cannot be carried out. Failures
 * of the engine command are wrapped as the cause.
 */
public class CLICommandException extends Exception
{
    public CLICommandException()
    {
        super();
    }

    public CLICommandException(String message)
    {
        super(message);
    }

    public CLICommandException(Throwable cause)
    {
        super(cause);
    }
}
