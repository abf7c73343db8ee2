package com.dormelio.engine;

import com.dormelio.groupware.ModuleException;

/**
 * Thrown by {@link ConferencingEngine#loadModule} when a module class cannot be instantiated.
 */
public class ModuleInstantiationException extends ModuleException
{
    public ModuleInstantiationException(String message)
    {
        super(message);
    }
}
