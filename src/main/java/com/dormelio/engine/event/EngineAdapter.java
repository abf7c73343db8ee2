/*
 * Implements both EngineListener callbacks as empty methods, so a subclass overrides only the ones
 * it needs.
 */
package com.dormelio.engine.event;

public class EngineAdapter implements EngineListener
{
    // EngineListener Interface ///////////////////////////////////////////////

    @Override
    public void openDocument(EngineEvent event)
    {
    }


    @Override
    public void documentOpened(EngineEvent event)
    {
    }
}
