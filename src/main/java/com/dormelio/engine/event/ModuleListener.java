/*
 * Declares two callbacks, each receiving a ModuleEvent; ModuleAdapter provides empty versions of
 * both.
 */
package com.dormelio.engine.event;

import java.util.EventListener;

public interface ModuleListener extends EventListener
{
    ///////////////////////////////////////////////////////////////////////////
    // Methods
    //
    public abstract void moduleItemShown(ModuleEvent event);

    public abstract void windowItemShown(ModuleEvent event);
}
