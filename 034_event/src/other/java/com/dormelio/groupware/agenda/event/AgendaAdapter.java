/*
 * Gives AgendaListener empty bodies for its editor, property, item, timer and transfer callbacks,
 * so a subclass overrides only the events it needs and quietly ignores the rest.
 */
package com.dormelio.groupware.agenda.event;

/**
 * The adapter class for AgendaListener listeners.
 *
 */
public abstract class AgendaAdapter
    implements AgendaListener
{

    public void editorChanged(AgendaEvent event)
    {

    }

    public void agendaPropertyChanged(AgendaEvent event)
    {

    }

    public void itemAdded(AgendaEvent event)
    {

    }

    public void itemRemoved(AgendaEvent event)
    {
    }

    public void itemPropertyChanged(AgendaEvent event)
    {
    }

    public void timerStarted(AgendaEvent event)
    {
    }

    public void timerStopped(AgendaEvent event)
    {
    }

    public void transferAdded(AgendaEvent event)
    {
    }

    public void transferRemoved(AgendaEvent event)
    {
    }
}
