package com.dormelio.groupware.agenda.event;

import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.Transfer;

import java.util.EventObject;

/**
 * Represents various events that occur with an agenda.
 *
 * @see AgendaListener
 */
public class AgendaEvent extends EventObject
{
    /**
     * Values returned by getID(). Other event classes reuse 1 to 5, so compare only against this
     * class's constants.
     */
    public static final int EDITOR_CHANGED = 1;
    public static final int AGENDA_PROPERTY_CHANGED = 2;
    public static final int ITEM_ADDED = 3;
    public static final int ITEM_REMOVED = 4;
    public static final int ITEM_PROPERTY_CHANGED = 5;
    public static final int TIMER_STARTED = 6;
    public static final int TIMER_STOPPED = 7;
    public static final int TRANSFER_ADDED = 8;
    public static final int TRANSFER_REMOVED = 9;
    /**
     * item, property and transfer are null when they do not apply. getProperty() is meaningful for
     * the two *_PROPERTY_CHANGED ids, and getTransfer() for the TRANSFER_* ids.
     */
    private int id;
    private AgendaItem item;
    private String property;
    /**
     * Meaningful only for ITEM_ADDED and ITEM_REMOVED. For other ids it is whatever the
     * constructor was given.
     */
    private int index;
    private Transfer transfer;

    /**
     * Constructs a new agenda event representing a change to an agenda.
     *
     * @param source the object where the event originated
     * @param id the type of event
     * @param item relevant agenda item or <code>null</code> if not applicable
     * @param property the name of the changed property or <code>null</code> if not applicable
     * @param index the old index for an item addition/removal
     * @param transfer relevant transfer or <code>null</code> if not applicable
     */
    public AgendaEvent(Object source, int id, AgendaItem item, String property, int index, Transfer transfer)
    {
        super(source);
        this.id = id;
        this.item = item;
        this.property = property;
        this.index = index;
        this.transfer = transfer;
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
     * the agenda where this event occured.
     *
     * @return the agenda associated with the event
     */
    public Agenda getAgenda()
    {
        // The source must be an Agenda. Any other source throws ClassCastException here.
        return (Agenda) source;
    }

    /**
     * the relevant agenda item or <code>null</code> if there is none involved with the event.
     *
     * @return the agenda item associated with the event
     */
    public AgendaItem getItem()
    {
        return item;
    }

    /**
     * the name of the property that changed for events with an id of
     * <code>AGENDA_PROPERTY_CHANGED</code> or <code>ITEM_PROPERTY_CHANGED</code>.  Returns
     * <code>null</code> otherwise.
     *
     * @return the name of the property
     */
    public String getProperty()
    {
        return property;
    }

    /**
     * the former index of an agenda item that was added to or removed from the agenda if
     * relevant.
     *
     * @return the index within the agenda that was changed
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * the transfer for an event if there is one.
     *
     * @return the transfer related to the event
     */
    public Transfer getTransfer()
    {
        return transfer;
    }
}
