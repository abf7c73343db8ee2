package com.dormelio.framework.session.listener.event;

/**
 * What happened to the room of a {@link CRRoomEvent}.
 */
public enum CRRoomEventType
{
    CREATED, DELETED, RENAMED
}
