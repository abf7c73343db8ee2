package com.dormelio.groupware.agenda.module.event;

import com.dormelio.groupware.agenda.AgendaNode;

import java.util.EventObject;

/**
 * Event indicating that something occurred on an agenda editor.
 */
public class AgendaEditorEvent
    extends EventObject
{
    /** Object representing the status graphic in an agenda node has been clicked */
    public static final int NODE_STATUS_CLICKED       = 1;

    /** Object representing an agenda node has been clicked */
    public static final int NODE_CLICKED              = 2;

    /** Object representing the duration field in an agenda node has been clicked */
    public static final int NODE_DURATION_CLICKED     = 3;

    /** Object representing the current indicator has been dragged */
    public static final int CURRENT_INDICATOR_MOVED   = 4;

    /** Object representing the node has been moved */
    public static final int NODE_MOVED                = 5;

    /**
     * Normally one of the constants above, 1 to 5. The constructor stores any int without checking
     * it.
     */
    private int id;
    private AgendaNode agendaNode;
    private int modifiers;

    /**
     * Creates a new AgendaEditorEvent instance.
     *
     * @param source event source
     * @param id event ID
     * @param agendaNode affected agenda node
     */
    public AgendaEditorEvent(Object source, int id, AgendaNode agendaNode)
    {
        // EventObject rejects a null source with IllegalArgumentException, so every event must
        // name the editor it came from.
        super(source);
        this.id = id;
        this.agendaNode = agendaNode;
    }

    /**
     * Constructs an event caused by a mouse click with the given modifier keys.
     *
     * @param modifiers the click's modifier keys, as InputEvent.getModifiers() gives them
     */
    public AgendaEditorEvent(Object source, int id, AgendaNode agendaNode, int modifiers)
    {
        this(source, id, agendaNode);
        this.modifiers = modifiers;
    }

    /**
     * @return the modifier keys of the click that caused the event, or 0
     */
    public int getModifiers()
    {
        return modifiers;
    }

    /**
     * Gets the id.
     *
     * @return Returns an int
     */
    public int getID()
    {
        return id;
    }

    /**
     * Gets the agendaNode.
     *
     * @return Returns a AgendaNode
     */
    public AgendaNode getAgendaNode()
    {
        return agendaNode;
    }
}
