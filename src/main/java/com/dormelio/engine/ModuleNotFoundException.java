package com.dormelio.engine;

import com.dormelio.groupware.ModuleException;

/**
 * Thrown by {@link ConferencingEngine#loadModule} when no module class of the name is on the
 * class path.
 */
public class ModuleNotFoundException extends ModuleException
{
    public ModuleNotFoundException(String message)
    {
        super(message);
    }
}
