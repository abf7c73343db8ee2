package com.dormelio.framework.session;

import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.framework.session.listener.event.CRRoomEvent;
import com.dormelio.framework.session.listener.event.CRRoomEventType;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;

/**
 * Keeps the session's rooms in step with the client groups of the connection, and moves a
 * participant whose client changes group to the room of the new group.
 */
class CRSessionGroupListener implements ClientGroupListener
{
    private final CRSession session;

    CRSessionGroupListener(CRSession session)
    {
        this.session = session;
    }

    public void clientGroupCreated(ClientGroupEvent event)
    {
        session.addRoom(new CRRoom(session, event.getGroup()));
    }

    public void clientGroupDeleted(ClientGroupEvent event)
    {
        session.removeRoom(event.getGroupID());
    }

    /**
     * The participant leaves the room it is in and joins the room of its new group, or the main
     * room if that group has none.
     */
    public void clientGroupChanged(ClientGroupEvent event)
    {
        CRParticipant participant = session.getParticipantById(event.getClient().getAddress());
        if (participant == null)
        {
            return;
        }
        CRRoom to = session.getRoomById(event.getGroupID());
        if (to == null)
        {
            to = session.getMainRoom();
        }
        CRRoom from = participant.getRoom();
        if (to == null || to == from)
        {
            return;
        }
        if (from != null)
        {
            CRParticipantEvent left = from.removeParticipant(participant);
            session.fireParticipantEvent(left);
        }
        session.fireParticipantEvent(to.addParticipant(participant));
    }

    public void clientGroupRenamed(ClientGroupEvent event)
    {
        CRRoom room = session.getRoomById(event.getGroupID());
        if (room != null)
        {
            session.fireRoomEvent(new CRRoomEvent(CRRoomEventType.RENAMED, room));
        }
    }
}
