package com.dormelio.groupware.imps;

import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.imps.ImpsAPI;
import com.dormelio.jinx.ClientGroup;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Listeners are asked isMoveAllowed about a move and told through participantsMoved when it is
 * handled; each event carries the selection, target group and a completion flag.
 */
public interface ParticipantMotionAPI extends ImpsAPI
{
    /**
     * Add the passed listener to a list of listeners who are to be notified when
     * participants are moved.
     *
     * @param listener the listener to add
     */
    void addParticipantMotionListener(ParticipantMotionListener listener);


    /**
     * Remove the passed listener from the list of listeners who are to be notified
     * when participants are moved.
     *
     * @param listener the listener to remove
     */
    void removeParticipantMotionListener(ParticipantMotionListener listener);


    /**
     * Returns true if any listener has been registered, false otherwise.
     */
    boolean isParticipantMotionListenerRegistered();


    /**
     * Returns an array of ParticipantMotionListeners for this API.
     */
    ParticipantMotionListener[] getParticipantMotionListeners();


    /**
     * EventListener implemented by classes needing to receive notification
     * of ParticipantMotionEvents.
     */
    public interface ParticipantMotionListener extends EventListener
    {
        /**
         * Asks the listener whether the described move is allowed.
         *
         * @param pme the event object
         * @return indication of whether the move is allowed
         */
        boolean isMoveAllowed(ParticipantMotionEvent pme);


        /**
         * Handles a move using the described source selection and target.
         *
         * @param pme the event object
         */
        void participantsMoved(ParticipantMotionEvent pme);
    }


    /**
     * A mutable event: consume sets a flag that is never cleared, so every later listener handed
     * the same object sees it as consumed.
     */
    public static class ParticipantMotionEvent extends EventObject
    {
        private ParticipantSelector selected = null;
        private ClientGroup destination = null;
        /**
         * Fixed by the constructor's done argument; no setter changes it later.
         */
        private boolean complete = false;
        private boolean consumed = false;
        /**
         * Set from System.currentTimeMillis at construction, so it marks when the event was built,
         * not when it was delivered.
         */
        private long timestamp = 0L;

        public ParticipantMotionEvent(ParticipantMotionAPI src,
            ParticipantSelector who, ClientGroup to, boolean done)
        {
            super(src);

            selected = who;
            destination = to;
            complete = done;
            consumed = false;
            timestamp = System.currentTimeMillis();
        }

        public ParticipantMotionAPI getParticipantMotionSource()
        {
            // Cannot fail for events from the public constructor, which only accepts a
            // ParticipantMotionAPI source.
            return (ParticipantMotionAPI)getSource();
        }

        public ParticipantSelector getSelected()
        {
            return selected;
        }

        public boolean isComplete()
        {
            return complete;
        }

        public boolean isConsumed()
        {
            return consumed;
        }

        public void consume()
        {
            consumed = true;
        }

        public ClientGroup getDestination()
        {
            return destination;
        }

        public long getTimestamp()
        {
            return timestamp;
        }

        @Override
        public String toString()
        {
            // Relies on the toString of the selector and group; timestamp and flags are left out.
            return "ParticipantMotionEvent: selected=" + selected + " destination=" + destination;
        }
    }
}
