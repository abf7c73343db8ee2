package com.dormelio.groupware.agenda.event;

/**
 * An abstract adapter class for receiving various agenda events. The methods in this class are
 * empty; this class is provided as a convenience for easily creating listeners by extending this
 * class and overriding only the methods of interest.  <p> This class exists as convenience for
 * creating listener objects.
 *
 * @see AgendaEvent
 * @see AgendaListener
 */
public abstract class AgendaAdapter implements AgendaListener
{
    /**
     * Invoked when the agenda's editor has been changed.
     *
     * @param event the agenda event
     */
    public void editorChanged(AgendaEvent event)
    {
    }

    /**
     * Invoked when a property of the agenda has been changed.
     *
     * @param event the agenda event
     */
    public void agendaPropertyChanged(AgendaEvent event)
    {
    }

    /**
     * Invoked when an agenda item has been added to the agenda.
     *
     * @param event the agenda event
     */
    public void itemAdded(AgendaEvent event)
    {
    }

    /**
     * Invoked when an agenda item has been removed from the agenda.
     *
     * @param event the agenda event
     */
    public void itemRemoved(AgendaEvent event)
    {
    }

    /**
     * Invoked when an item property of the agenda has been changed.
     *
     * @param event the agenda event
     */
    public void itemPropertyChanged(AgendaEvent event)
    {
    }

    /**
     * Invoked when a timer has been started.
     *
     * @param event the agenda event
     */
    public void timerStarted(AgendaEvent event)
    {
    }

    /**
     * Invoked when a timer has been stopped.
     *
     * @param event the agenda event
     */
    public void timerStopped(AgendaEvent event)
    {
    }

    /**
     * Invoked when a transfer has been added to an agenda.
     *
     * @param event the agenda event
     */
    public void transferAdded(AgendaEvent event)
    {
    }

    /**
     * Invoked when a transfer has been removed from an agenda.
     *
     * @param event the agenda event
     */
    public void transferRemoved(AgendaEvent event)
    {
    }
}
