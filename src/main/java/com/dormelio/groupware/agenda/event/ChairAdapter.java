package com.dormelio.groupware.agenda.event;

/**
 * An abstract adapter class for receiving various chair events. The methods in this class are empty;
 * this class is provided as a convenience for easily creating listeners by extending this class and
 * overriding only the methods of interest.  <p> This class exists as convenience for creating listener
 * objects.
 *
 * @see ChairEvent
 * @see ChairListener
 */
public abstract class ChairAdapter implements ChairListener
{
    /**
     * Called when a chair has been added to a participant list.
     *
     * @param event the chair event
     */
    public void chairAdded(ChairEvent event)
    {
    }

    /**
     * Called when a chair has been removed from a participant list.
     *
     * @param event the chair event
     */
    public void chairRemoved(ChairEvent event)
    {
    }
}
