package com.dormelio.groupware.agenda.event;

import java.util.EventListener;

/**
 * Is notified of events that occur with the chair list.
 *
 * @see ChairEvent
 */
public interface ChairListener extends EventListener
{
    /**
     * Invoked when a chair has been added.
     *
     * @param event the event that characterizes this change
     */
    void chairAdded(ChairEvent event);

    /**
     * Invoked when a chair has been removed.
     *
     * @param event the event that characterizes the change.
     */
    void chairRemoved(ChairEvent event);
}
