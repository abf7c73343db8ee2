package com.dormelio.groupware;

/**
 * Thrown by a module's configure methods when the module does not apply to the current
 * environment, e.g. an online-only module in a standalone run.
 */
public class ModuleInapplicableException extends ModuleException
{
    public ModuleInapplicableException()
    {
        super();
    }

    public ModuleInapplicableException(String message)
    {
        super(message);
    }
}
