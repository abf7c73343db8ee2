/*
 * Implements both ModuleListener callbacks as empty methods, so a subclass overrides only the ones
 * it needs.
 */
package com.dormelio.engine.event;

public class ModuleAdapter implements ModuleListener
{
    // ModuleListener Interface ///////////////////////////////////////////////
    @Override
    public void moduleItemShown(ModuleEvent event)
    {
    }

    @Override
    public void windowItemShown(ModuleEvent event)
    {
    }
}
