package com.dormelio.framework.session.listener.event;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;

import java.util.EventObject;

/**
 * A change to a participant: its type, the participant, and the room concerned, which for joins
 * and leaves is the room joined or left.
 */
public class CRParticipantEvent extends EventObject
{
    private final CRParticipantEventType type;
    private final CRRoom room;

    /**
     * The room is the one the participant is in now.
     */
    public CRParticipantEvent(CRParticipantEventType type, CRParticipant participant)
    {
        this(type, participant, participant.getRoom());
    }

    public CRParticipantEvent(CRParticipantEventType type, CRParticipant participant, CRRoom room)
    {
        super(participant);
        this.type = type;
        this.room = room;
    }

    public CRParticipantEventType getEventType()
    {
        return type;
    }

    public CRParticipant getParticipant()
    {
        return (CRParticipant) getSource();
    }

    public CRRoom getRoom()
    {
        return room;
    }

    @Override
    public String toString()
    {
        return type + " " + getParticipant() + " " + room;
    }
}
