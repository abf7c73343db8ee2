package com.dormelio.groupware;

import java.util.EventListener;

/**
 * Interface definining an object that serves as a listener for participant
 * selection events sent by objects that implement the ParticipantSelector
 * interface.
 */
public interface ParticipantSelectionListener extends EventListener
{
    /**
     * Called for begin, end and plain selection events alike; use getType to tell them apart.
     */
    public void participantSelectionChanged(ParticipantSelectionEvent pse);
}

// ParticipantSelectionListener
