package com.dormelio.groupware.agenda.event;

import java.util.EventListener;

/**
 * Listener for various events that occur with an agenda including editor changes, property changes,
 * item additions/removals, item property changes, timers starting/stopping, and transfers
 * being added/removed.
 *
 * @see AgendaEvent
 * @see AgendaAdapter
 */
public interface AgendaListener extends EventListener
{
    /**
     * Invoked when the agenda has a new editor.
     *
     * @param event the event that characterizes this change
     */
    void editorChanged(AgendaEvent event);

    /**
     * Invoked when a property of the active agenda has been changed.
     *
     * @param event the event that characterizes the change.
     */
    void agendaPropertyChanged(AgendaEvent event);

    /**
     * Invoked when an item has been added to the active agenda.
     *
     * @param event the event that characterizes this change
     */
    void itemAdded(AgendaEvent event);

    /**
     * Invoked when an item has been removed from the active agenda.
     *
     * @param event the event that characterizes this change
     */
    void itemRemoved(AgendaEvent event);

    /**
     * Invoked when an item property of the active agenda has been changed.
     *
     * @param event the event that characterizes the change.
     */
    void itemPropertyChanged(AgendaEvent event);

    /**
     * Invoked when a timer has started.
     *
     * @param event the event that characterizes this change
     */
    public void timerStarted(AgendaEvent event);

    /**
     * Invoked when a timer has completed.
     *
     * @param event the event that characterizes this change
     */
    public void timerStopped(AgendaEvent event);

    /**
     * Invoked when a transfer has been added to the agenda.
     *
     * @param event the event that characterizes this change
     */
    public void transferAdded(AgendaEvent event);

    /**
     * Invoked when a transfer has been removed from the agenda.
     *
     * @param event the event that characterizes this change
     */
    public void transferRemoved(AgendaEvent event);
}
