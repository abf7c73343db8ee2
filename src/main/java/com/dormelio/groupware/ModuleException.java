package com.dormelio.groupware;

/**
 * Thrown when a module cannot be configured or loaded.
 */
public class ModuleException extends Exception
{
    public ModuleException()
    {
        super();
    }

    public ModuleException(String message)
    {
        super(message);
    }
}
