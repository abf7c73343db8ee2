package com.dormelio.groupware;

import java.util.EventObject;

/**
 * Object that describes a change in the selection of participants in a client
 * participant list.  Objects of this type are generically transmitted to all
 * object implementing the {@link ParticipantSelectionListener} interface; the
 * invoking object is responsible for providing useful data for the
 * incoming parameters.
 */
public class ParticipantSelectionEvent extends EventObject
{
    /**
     * Event type indicating that the select object will begin updates
     * of selected participants.  Suppression of propagation of individual
     * selections may be performed while this notification is in effect.
     */
    public static final int BeginSelectionNotification = 1;

    /**
     * Event type indicating that a participant selection update is followed
     * with a completion notification.  Events of this type indicate that
     * the view presented to the user is "final" if that is desired.
     */
    public static final int EndSelectionNotification = 2;

    /**
     * Event type indicating simply that a selection update is being propagated.
     * these updates may be suppressed via an earlier and subsequent issued of
     * an Advance or Completion notifications.
     */
    public static final int SelectionNotification = 3;

    /**
     * One of BeginSelectionNotification, EndSelectionNotification or SelectionNotification, though
     * the constructor stores any int it is given without checking.
     */
    private int type;
    /**
     * The selector is stored as passed, not copied, so listeners query it for the selected
     * participants and groups.
     */
    private ParticipantSelector selector;

    public ParticipantSelectionEvent(Object src, int what,
        ParticipantSelector selection) {
        super(src);
        type = what;
        selector = selection;
    }

    public int getType()                    {return type;}
    public ParticipantSelector getParticipantSelector()
        {return selector;}
}

// ParticipantSelectionEvent
