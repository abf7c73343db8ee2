package com.dormelio.framework.session.listener;

import com.dormelio.framework.session.listener.event.CRParticipantEvent;

/**
 * Told when participants come to and leave the session, are renamed, or move between rooms, and
 * when the local participant is added or removed.
 */
public interface CRParticipantListener
{
    void onParticipantAdded(CRParticipantEvent evt);

    void onParticipantRemoved(CRParticipantEvent evt);

    void onParticipantRenamed(CRParticipantEvent evt);

    void onParticipantJoinedRoom(CRParticipantEvent evt);

    void onParticipantLeftRoom(CRParticipantEvent evt);

    void onMeAdded(CRParticipantEvent evt);

    void onMeRemoved(CRParticipantEvent evt);
}
