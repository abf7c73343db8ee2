/*
 * Supplies do-nothing bodies for AgendaLibraryListener's add, remove, activate, deactivate and
 * autoload callbacks; being abstract, it is only used through a subclass that overrides the events
 * it needs.
 */
package com.dormelio.groupware.agenda.event;

/**
 * The adapter class for AgendaLibraryListener listeners.
 *
 */
public abstract class AgendaLibraryAdapter
    implements AgendaLibraryListener
{

    public void agendaAdded(AgendaLibraryEvent event)
    {

    }

    public void agendaRemoved(AgendaLibraryEvent event)
    {

    }

    public void agendaActivated(AgendaLibraryEvent event)
    {

    }

    public void agendaDeactivated(AgendaLibraryEvent event)
    {

    }

    public void agendaAutoloaded(AgendaLibraryEvent event)
    {

    }
}
