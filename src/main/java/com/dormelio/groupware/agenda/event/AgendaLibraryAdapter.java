package com.dormelio.groupware.agenda.event;

/**
 * An abstract adapter class for receiving various agenda library events. The methods in this class
 * are empty; this class is provided as a convenience for easily creating listeners by extending
 * this class and overriding only the methods of interest.  <p> This class exists as convenience for
 * creating listener objects.
 *
 * @see AgendaLibraryEvent
 * @see AgendaLibraryListener
 */
public abstract class AgendaLibraryAdapter implements AgendaLibraryListener
{
    /**
     * Invoked when an agenda has been added to the library.
     *
     * @param event the agenda event
     */
    public void agendaAdded(AgendaLibraryEvent event)
    {
    }

    /**
     * Invoked when an agenda has been removed from the library.
     *
     * @param event the agenda event
     */
    public void agendaRemoved(AgendaLibraryEvent event)
    {
    }

    /**
     * Invoked when the active agenda has been changed to a different agenda.
     *
     * @param event the event that characterizes the change.
     */
    public void agendaActivated(AgendaLibraryEvent event)
    {
    }

    /**
     * Invoked when the active agenda becomes no longer active.
     *
     * @param event the event that characterizes the change.
     */
    public void agendaDeactivated(AgendaLibraryEvent event)
    {
    }

    /**
     * Invoked when an agenda has been loaded automatically as a result of the session becoming
     * established.
     *
     * @param event the event that characterizes the change.
     */
    public void agendaAutoloaded(AgendaLibraryEvent event)
    {
    }
}
