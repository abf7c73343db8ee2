package com.dormelio.groupware.agenda.event;

import com.dormelio.groupware.agenda.Agenda;

import java.util.EventObject;

/**
 * Represents various events that occur with an agenda library.
 *
 * @see AgendaLibraryListener
 */
public class AgendaLibraryEvent extends EventObject
{
    /**
     * Values returned by getID(). They overlap the codes of AgendaEvent and TransferEvent, so
     * compare only within this class.
     */
    public static final int AGENDA_ADDED = 1;
    public static final int AGENDA_REMOVED = 2;
    public static final int AGENDA_ACTIVATED = 3;
    public static final int AGENDA_DEACTIVATED = 4;
    public static final int AGENDA_AUTOLOADED = 5;
    private int id;
    /**
     * The agenda is held apart from the event source, unlike AgendaEvent, where the source itself
     * is the agenda.
     */
    private Agenda agenda;
    /**
     * A client address of the same short type as ClientInfo.getAddress(). It may be meaningless
     * for some ids.
     */
    private short requester;

    /**
     * Constructs a new instance with the specified id, agenda, and requesting client's address.
     *
     * @param source the object where the event originated
     * @param id the type of event
     * @param agenda the agenda that changed
     * @param requester the address of the client that requested the change
     */
    public AgendaLibraryEvent(Object source, int id, Agenda agenda, short requester)
    {
        super(source);
        this.id = id;
        this.agenda = agenda;
        this.requester = requester;
    }

    /**
     * Returns the type of this event.
     *
     * @return the event type
     */
    public int getID()
    {
        return id;
    }

    /**
     * Returns the agenda affected by this event.
     *
     * @return the agenda associated with the event
     */
    public Agenda getAgenda()
    {
        return agenda;
    }

    /**
     * Returns the address of the client that requested the change.  The value may not be
     * meaningful for every event type.
     *
     * @return the address of the client that requested the change
     */
    public short getRequester()
    {
        return requester;
    }
}
