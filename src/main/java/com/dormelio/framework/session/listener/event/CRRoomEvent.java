/*
 * Pairs a room with what happened to it; the group listener fires a RENAMED one when a client
 * group is renamed.
 */
package com.dormelio.framework.session.listener.event;

import com.dormelio.framework.session.CRRoom;

import java.util.EventObject;

/**
 * A change to a room: its type and the room.
 */
public class CRRoomEvent extends EventObject
{
    private final CRRoomEventType type;

    public CRRoomEvent(CRRoomEventType type, CRRoom room)
    {
        super(room);
        this.type = type;
    }

    public CRRoomEventType getEventType()
    {
        return type;
    }

    public CRRoom getRoom()
    {
        return (CRRoom) getSource();
    }

    @Override
    public String toString()
    {
        // Prints the type name and then the room, e.g. "RENAMED [Room: ID = 2, name=Lab]".
        return type + " " + getRoom();
    }
}
