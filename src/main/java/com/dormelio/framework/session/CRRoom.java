package com.dormelio.framework.session;

import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.framework.session.listener.event.CRParticipantEventType;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.PropertyAccessAPI;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A room of the session: a client group of the connection and the participants in it. The main
 * room is group 0. The participant map is replaced rather than changed, so readers take no lock.
 */
public class CRRoom extends CRPermissionStore
{
    private final CRSession session;
    private final ClientGroup group;
    private Map<Short, CRParticipant> participants = new LinkedHashMap<Short, CRParticipant>();
    private final Object lock = new Object();

    public CRRoom(CRSession session, ClientGroup group)
    {
        this.session = session;
        this.group = group;
        init(session.getConnection(), group.getGroupID(), CRPermissionScope.ROOM);
    }

    public CRSession getSession()
    {
        return session;
    }

    /**
     * @return The name of the client group, which follows its renames
     */
    public String getName()
    {
        return group.getName();
    }

    /**
     * @return The properties of the room's client group
     */
    public PropertyAccessAPI getPropertyStore()
    {
        return group;
    }

    public boolean isMain()
    {
        return getID() == 0;
    }

    public Iterator<CRParticipant> getParticipantIterator()
    {
        return participants.values().iterator();
    }

    public int getNumberOfParticipants()
    {
        return participants.size();
    }

    /**
     * Puts the participant in this room.
     *
     * @return The JOINED event, for the caller to fire
     */
    CRParticipantEvent addParticipant(CRParticipant participant)
    {
        synchronized (lock)
        {
            Map<Short, CRParticipant> copy = new LinkedHashMap<Short, CRParticipant>(participants);
            copy.put(participant.getID(), participant);
            participants = copy;
        }
        participant.setRoom(this);
        return new CRParticipantEvent(CRParticipantEventType.JOINED, participant, this);
    }

    /**
     * Takes the participant out of this room.
     *
     * @return The LEFT event, for the caller to fire
     */
    CRParticipantEvent removeParticipant(CRParticipant participant)
    {
        synchronized (lock)
        {
            Map<Short, CRParticipant> copy = new LinkedHashMap<Short, CRParticipant>(participants);
            copy.remove(participant.getID());
            participants = copy;
        }
        if (participant.getRoom() == this)
        {
            participant.setRoom(null);
        }
        return new CRParticipantEvent(CRParticipantEventType.LEFT, participant, this);
    }

    /**
     * Lets go of the participants once the room is deleted.
     */
    void dispose()
    {
        synchronized (lock)
        {
            participants = new LinkedHashMap<Short, CRParticipant>();
        }
    }

    @Override
    public String toString()
    {
        return "[Room: ID = " + getID() + ", name=" + getName() + "]";
    }
}
