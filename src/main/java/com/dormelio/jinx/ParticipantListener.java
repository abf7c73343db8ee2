package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Implemented by classes that are notified when a participant joins or
 * leaves a channel.
 *
 * @see Channel#addParticipantListener(ParticipantListener)
 */
public interface ParticipantListener extends EventListener
{
    public void joinChannel(ParticipantEvent event);

    public void leaveChannel(ParticipantEvent event);
}
