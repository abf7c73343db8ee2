package com.dormelio.groupware.agenda.event;

import java.util.EventListener;

/**
 * Is notified of events that occur with the agenda library.
 *
 * @see AgendaLibraryEvent
 */
public interface AgendaLibraryListener extends EventListener
{
    /**
     * Invoked when an agenda has been added to the library.
     *
     * @param event the event that characterizes this change
     */
    void agendaAdded(AgendaLibraryEvent event);

    /**
     * Invoked when an agenda has been removed from the library.
     *
     * @param event the event that characterizes the change.
     */
    void agendaRemoved(AgendaLibraryEvent event);

    /**
     * Invoked when the active agenda has been changed to a different agenda.
     *
     * @param event the event that characterizes the change.
     */
    void agendaActivated(AgendaLibraryEvent event);

    /**
     * Invoked when the active agenda becomes no longer active.
     *
     * @param event the event that characterizes the change.
     */
    void agendaDeactivated(AgendaLibraryEvent event);

    /**
     * Invoked when an agenda has been loaded automatically as a result of the session becoming
     * established.
     *
     * @param event the event that characterizes the change.
     */
    void agendaAutoloaded(AgendaLibraryEvent event);
}
