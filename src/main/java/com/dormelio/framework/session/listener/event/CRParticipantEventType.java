package com.dormelio.framework.session.listener.event;

/**
 * What happened to the participant of a {@link CRParticipantEvent}.
 */
public enum CRParticipantEventType
{
    ADDED, REMOVED, RENAMED, JOINED, LEFT, ME_ADDED, ME_REMOVED
}
