/*
 * Declares two callbacks, each receiving an EngineEvent; EngineAdapter provides empty versions of
 * both.
 */
package com.dormelio.engine.event;

import java.util.EventListener;

public interface EngineListener extends EventListener
{
    ///////////////////////////////////////////////////////////////////////////
    // Methods
    //
    public abstract void openDocument(EngineEvent event);

    public abstract void documentOpened(EngineEvent event);
}
