package com.dormelio.groupware.agenda.module.event;

import java.util.EventListener;

/**
 * Definition of an interface that listens for events from an {@link AgendaValidator}
 */
public interface AgendaValidatorListener extends EventListener
{
    /**
     * A problem has been found with an agenda and recorded by an {@link AgendaValidator}.
     *
     * @param ev The {@link AgendaValidatorEvent} that describes the problem, including the agenda,
     *           and, if relevant, specific agenda item.
     */
    void problemFound(AgendaValidatorEvent ev);

    /**
     * A problem that was discovered by an {@link AgendaValidator} has been corrected.
     *
     * @param ev The {@link AgendaValidatorEvent} that describes the problem that was subsequently
     *           resolved, including the agenda, and, if relevant, specific agenda item.
     */
    void problemResolved(AgendaValidatorEvent ev);
}
