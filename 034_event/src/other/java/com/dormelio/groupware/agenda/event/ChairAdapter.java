package com.dormelio.groupware.agenda.event;

/**
 * The adapter class for ChairListener listeners.
 *
 */
public abstract class ChairAdapter implements ChairListener
{

    /**
     * Both handlers are empty, so override only the chair event needed.
     */
    public void chairAdded(ChairEvent event)
    {

    }

    public void chairRemoved(ChairEvent event)
    {

    }

}
