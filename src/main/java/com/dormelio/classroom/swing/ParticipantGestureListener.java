package com.dormelio.classroom.swing;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;

import java.util.EventListener;

/**
 * This listener can be registered as a user gesture listener for participant
 * events.
 *
 */
public interface ParticipantGestureListener extends EventListener
{
    /**
     * User has requested that some participants should move to another
     * room.
     *
     * @param  participants  participants to move
     * @param  currentRoom   room to move from
     *
     * @return if attempt was able to be processed.
     */
    abstract boolean moveParticipants(
        CRParticipant[] participants,
        CRRoom          currentRoom);

    /**
     * User has requested that some participants should be promoted.
     *
     * @param  participants  participants to promote
     *
     * @return if attempt was able to be processed.
     */
    abstract boolean promoteParticipants(
        CRParticipant[] participants);

    /**
     * User has requested that some participants should be demoted.
     *
     * @param  participants  participants to demote
     *
     * @return if attempt was able to be processed.
     */
    abstract boolean demoteParticipants(
        CRParticipant[] participants);

    /**
     * User has requested a private chat with participants.
     *
     * @param  participants  participants to chat with
     *
     * @return if attempt was able to be processed.
     */
    abstract boolean chatToParticipants(
        CRParticipant[] participants);
}
