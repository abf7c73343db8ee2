package com.dormelio.groupware.participant.module;

import com.google.inject.Inject;

import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceMotionListener;

/**
 * Listens to drag actions from the {@link DragSourceDragEvent}s and performs
 * unique behavior dictated by the Participant Module.
 */
public class ProfileDragListener implements DragSourceMotionListener
{
    private ProfilePopupClerk ppc;


    /**
     * Constructor that takes the popup clerk.
     *
     * @param ppc popup clerk to trigger changes to
     */
    @Inject
    public ProfileDragListener(ProfilePopupClerk ppc)
    {
        this.ppc = ppc;
    }

    /**
     * Listener event when the mouse moves on the drag source.
     *
     * @param ev drag event
     */
     public void dragMouseMoved(DragSourceDragEvent ev)
    {
        // Dragging a participant cancels any pending profile popup and removes a visible one after
        // the short hide delay.
        ppc.hide();
    }
}
