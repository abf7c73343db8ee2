/*
 * Keeps the flat list of rooms and participants that a Swing list shows, with each room followed
 * by its visible members in sorted order. Every change becomes an add or remove job on a queue,
 * and a repeating timer applies one job per tick to the visible list, then fires a
 * contents-changed event for the touched row. Each participant's chair flag and room are cached in
 * its state when its add job runs, and the comparators read that cache rather than the live
 * objects. The list view's selection is saved before the first job of a batch and restored when
 * the timer stops after the queue has emptied. Collapsing a room hides its participants, but room
 * rows are always shown.
 */
package com.dormelio.classroom.swing.participant;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermissionStore;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.util.LightweightTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.AbstractListModel;
import javax.swing.JSeparator;

class ParticipantListModel extends AbstractListModel
{
    public static final int SORT_NAME = 1;
    public static final int SORT_HAND = 2;
    /**
     * Every known room and participant. Rooms map to null and participants to their cached sort
     * state, so a null value means the key is a room or is unknown.
     */
    private final Map<CRPermissionStore, ParticipantState> entireSet = new HashMap<CRPermissionStore, ParticipantState> ();
    /**
     * Rows in display order. It is also the lock shared by the job task and the Swing read
     * methods, and it may hold JSeparator rows, which the add job treats as a boundary.
     */
    private final List<Object> visibleList = new LinkedList<Object> ();
    /**
     * Rooms absent from this map count as expanded.
     */
    private Map<CRRoom, Boolean> expandedRooms = new HashMap<CRRoom, Boolean> ();
    private int sortKey = SORT_HAND;
    private final LinkedBlockingQueue<ParticipantJobData> jobQueue = new  LinkedBlockingQueue<ParticipantJobData> ();
    /**
     * Scheduled by addToVisibleList and removeFromVisibleList when it is not already running; the
     * task it runs cancels it once the queue has stayed empty.
     */
    private final LightweightTimer jobTimer = new LightweightTimer ((byte) 2,
                                                                    new ParticipantModelUpdateTask ());

    /**
     * Interval at which the timer processes queued jobs.
     */
    private static final int DELAY_BETWEEN_JOBS = 3;

    /**
     * With a limit of 3, the timer is cancelled on the fourth empty poll counted since the last
     * cancel; processing a job does not reset the counter.
     */
    private static final int MAX_COUNTER_TO_STOP_TIMER = 3;
    private int counterToStopTimer = 0;

    /**
     * The list view whose selection is kept across model updates.
     */
    private ParticipantList participantList = null;
    
    /**
     * The selection saved before a batch of jobs changes the list; restored once the queue has drained.
     */
    private Object[] selectedValues = null;

    public ParticipantListModel ()
    {
    }

    /**
     * Stores fresh state with chair false and room null; the real values are cached only when this
     * participant's add job runs, so until then comparisons treat it as roomless. The add job is
     * queued only if it has no room or its room is expanded.
     */
    public synchronized void add (CRParticipant participant)
    {
        entireSet.put (participant, new ParticipantState ());

        if (isVisible (participant))
            addToVisibleList (participant);
    }

    /**
     * The expanded flag is recorded at once so later visibility checks for the room's members see
     * it; the room itself is queued without a check because rooms are always visible.
     */
    public synchronized void add (CRRoom room, boolean expanded)
    {
        entireSet.put (room, null);
        expandedRooms.put (room, expanded);
        addToVisibleList (room);
    }

    /**
     * The row goes away only when the queued job runs; if the entry is not in the visible list by
     * then, that job changes nothing.
     */
    public synchronized void remove (CRParticipant participant)
    {
        entireSet.remove (participant);
        removeFromVisibleList (participant);
    }

    public synchronized void remove (CRRoom room)
    {
        entireSet.remove (room);
        expandedRooms.remove (room);
        removeFromVisibleList (room);
    }

    /**
     * @return participantList, the participant list view
     */
    public ParticipantList getParticipantList ()
    {
        return participantList;
    }

    /**
     * @param participantList Set participantList, the participant list view
     */
    public void setParticipantList (ParticipantList participantList)
    {
        this.participantList = participantList;
    }

    /**
     * Clears the saved selection.
     */
    public void clearSelection ()
    {
        selectedValues = null;
    }

    /**
     * Returns the current row or -1; queued jobs that have not run yet are not reflected.
     */
    public int rowOf (CRParticipant participant)
    {
        return visibleList.indexOf (participant);
    }

    public int rowOf (CRRoom room)
    {
        return visibleList.indexOf (room);
    }

    /**
     * With visibility true the participant is re-queued at its sorted place, or hidden if its room
     * is collapsed; with false only its row is repainted and the order stays as it is.
     * Participants that were never added are ignored.
     */
    public void update (CRParticipant participant, boolean visibility)
    {
        if (visibility)
        {
            // update visible list only if participant is in entire set
            if (entireSet.containsKey (participant))
            {
                updateVisibleList (participant);
                // expand the room if the participant is me
                if (participant.isMe ())
                {
                    CRRoom r = participant.getRoom ();

                    // Only a collapsed breakout room is expanded; setRoomExpanded then queues a
                    // job for each of its members.
                    if ((r != null) && !r.isMain () && !isRoomExpanded (r))
                        setRoomExpanded (r, true);
                }
            }
        }
        else
        {
            synchronized (visibleList)
            {
                int index = visibleList.indexOf (participant);

                if (index != -1)
                    fireContentsChanged (this, index, index);
            }
        }
    }

    public void update (CRRoom room, boolean visibility)
    {
        if (visibility)
        {
            if (entireSet.containsKey (room))
            {
                // remove participants from visible list first, then update the room and add participants again
                // because updating the room will replace the participant's index in the visible list
                List<CRParticipant> ps = new ArrayList<CRParticipant> ();

                if (isRoomExpanded (room))
                {
                    Iterator<CRParticipant> itr = room.getParticipantIterator ();

                    while (itr.hasNext ())
                    {
                        CRParticipant p = itr.next ();

                        ps.add (p);
                        visibleList.remove (p);
                    }
                }

                updateVisibleList (room);

                // Queued after the room's job, so by the time each runs the room row is already at
                // its new place and the member sorts right after it.
                for (CRParticipant p : ps)
                    addToVisibleList (p);
            }
        }
        else
        {
            synchronized (visibleList)
            {
                int index = visibleList.indexOf (room);

                if (index != -1)
                    fireContentsChanged (this, index, index);
            }
        }
    }

    /**
     * True when thing is directly followed by a room row or is the final row, compared by
     * identity. Example: for rows RoomA, p1, p2, RoomB, p3 it is true for p2 and p3 and false for
     * RoomA and p1; a room with no visible members followed by another room also gives true.
     */
    public boolean isLastVisibleEntityInRoom (Object thing)
    {
        if (!((thing instanceof CRParticipant) || (thing instanceof CRRoom)))
            return false;

        synchronized (visibleList)
        {
            Object prevObject = null;

            for (Object obj : visibleList)
            {
                if ((obj instanceof CRRoom) && (prevObject == thing))
                    return true;

                prevObject = obj;
            }

            return prevObject == thing;
        }
    }

    /**
     * Unknown rooms default to expanded, which isVisible relies on for participants whose room was
     * never added.
     */
    public boolean isRoomExpanded (CRRoom room)
    {
        if (expandedRooms.containsKey (room))
            return expandedRooms.get (room);
        else
            return true;
    }

    /**
     * Only member rows are re-queued; the room row stays where it is. Each member goes through
     * updateVisibleList, so it is added when expanded and removed when collapsed. Example:
     * collapsing a room with three members queues three remove jobs.
     */
    public synchronized void setRoomExpanded (CRRoom room, boolean expanded)
    {
        expandedRooms.put (room, expanded);

        // update room participants
        if (room.getNumberOfParticipants () > 0)
        {
            Iterator<CRParticipant> itr = room.getParticipantIterator ();

            while (itr.hasNext ())
                updateVisibleList (itr.next ());
        }
    }

    public int getSortKey ()
    {
        return sortKey;
    }

    /**
     * Re-queues every room and participant; because each add job removes the old row first, the
     * whole list is re-sorted one entry per timer tick.
     */
    public void setSortKey (int sortKey)
    {
        this.sortKey = sortKey;

        // get new order
        updateVisibleList ();
    }

    /**
     * A queued request to insert or remove one room or participant, applied later by
     * ParticipantModelUpdateTask.
     */
    private class ParticipantJobData
    {
        private static final int ADD_TASK = 0;
        private static final int REMOVE_TASK = 1;
        
        private CRPermissionStore object;
        private short id;
        private int type;

        ParticipantJobData (CRPermissionStore object, int type)
        {
            this.object = object;
            this.id = object.getID ();
            this.type = type;
        }

        /**
         * The hash covers the model, id and type but not the object's class, which equals also
         * checks; equal jobs still share a hash.
         */
        @Override
        public int hashCode ()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType ().hashCode ();
            result = prime * result + this.id;
            result = prime * result + type;
            return result;
        }

        @Override
        public boolean equals (Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass () != obj.getClass ())
                return false;
            ParticipantJobData other = (ParticipantJobData) obj;
            if (!getOuterType ().equals (other.getOuterType ()))
                return false;
            if (this.id != other.id)
                return false;
            if (this.type != other.type)
                return false;
            if (this.object.getClass () != other.object.getClass ())
                return false;
            return true;
        }

        private ParticipantListModel getOuterType ()
        {
            return ParticipantListModel.this;
        }
    }

    /**
     * Processes the queued add and remove jobs, one job per timer tick.
     */
    private class ParticipantModelUpdateTask implements Runnable
    {
        @Override
        public void run ()
        {
            // Peek rather than poll: the job stays at the head until it has been applied under the
            // visibleList lock, and is taken off the queue only then.
            ParticipantJobData job = jobQueue.peek ();

            if (job == null)
            {
                /**
                 * Count empty polls and stop the timer once the limit is exceeded.
                 * */
                counterToStopTimer ++;
                if (counterToStopTimer > MAX_COUNTER_TO_STOP_TIMER)
                {
                    counterToStopTimer = 0;
                    jobTimer.cancel ();
                    
                    // Restore the saved selection
                    if (selectedValues != null)
                    {
                        /**
                         * Map the saved values to their current rows.
                         */
                        List<Integer> indexes = new ArrayList<Integer> ();

                        // Values that are no longer visible are dropped, so the restored selection
                        // can be smaller than the saved one.
                        synchronized (visibleList)
                        {
                            for (Object obj : selectedValues)
                            {
                                int index = visibleList.indexOf (obj);

                                if (index >= 0)
                                    indexes.add (index);
                            }
                        }

                        int[] indices = new int [indexes.size ()];

                        for (int idx = 0; idx < indexes.size (); idx ++)
                            indices [idx] = indexes.get (idx);
                        // participantList must have been set through setParticipantList before any
                        // job runs, since both saving and restoring the selection go through it.
                        participantList.setSelectedIndices (indices);
                        selectedValues = null;
                    }
                }
                return;
            }
            // Save the selection before the first job of a batch changes the list.
            if (selectedValues == null)
                selectedValues = participantList.getSelectedValues ();
            // index serves as the insertion point for an add and the removed row for a remove, and
            // it is the row reported in the change event.
            int jobType = job.type;
            boolean isModelChanged = false; 
            int index = 0;

            synchronized (visibleList)
            {
                CRPermissionStore object = job.object;
                
                switch (jobType)
                {
                    case ParticipantJobData.ADD_TASK:
                    {
                        // Dropping the old row first makes a re-queued entry move rather than
                        // appear twice.
                        int old = visibleList.indexOf (object);
                        
                        if (old != -1)
                            visibleList.remove (old);
                        
                        // Refresh the cached room and chair state used for sorting.
                        ParticipantState st = entireSet.get (object);
                        
                        if ((st != null) && (object instanceof CRParticipant))
                        {
                            CRParticipant p = (CRParticipant) object;
                            
                            st.chair = p.isChair ();
                            st.room = p.getRoom ();
                        }

                        boolean added = false;

                        // Linear scan for the first row the object sorts before; the loop breaks
                        // right after inserting, so the iterator is not used after the list
                        // changes. Example: for rows RoomA, p1, RoomB and a p in RoomA sorting
                        // after p1, compare gives 1 for RoomA and p1 and a negative value for
                        // RoomB, so p goes in at index 2.
                        for (Object obj : visibleList)
                        {
                            if (obj instanceof JSeparator)
                            {
                                // Only main-room chairs go before a separator; every other entry
                                // skips past it and is sorted among the rows that follow.
                                if ((st != null) && (st.room != null) && st.room.isMain () && st.chair)
                                {
                                    // main room chairs go before the separator
                                    visibleList.add (index, object);
                                    added = true;
                                    break;
                                }
                            }
                            else if (compare (object, (CRPermissionStore) obj) < 0)
                            {
                                visibleList.add (index, object);
                                added = true;
                                break;
                            }

                            index++;
                        }

                        // No row sorts after the object, so it is appended; index then equals the
                        // old size, which is the new row's index.
                        if (!added)
                        {
                            visibleList.add (object);
                            added = true;
                        }
                        
                        isModelChanged = added;
                        break;
                    }
                    case ParticipantJobData.REMOVE_TASK:
                    {
                        index = visibleList.indexOf (object);

                        if (index != -1)
                        {
                            visibleList.remove (index);
                            isModelChanged = true;
                        }
                        break;
                    }
                }
                
                jobQueue.remove ();
            }
            
            // The event is fired outside the lock and reports a single row, the one inserted or
            // removed.
            if (isModelChanged)
                fireContentsChanged (ParticipantListModel.this, index, index);
        }
    }

    /**
     * A LinkedBlockingQueue made without a capacity is bounded only by Integer.MAX_VALUE, so put
     * does not wait in practice. The timer is restarted here if it was cancelled after the queue
     * emptied.
     */
    private void addToVisibleList (CRPermissionStore object)
    {
        try
        {
            ParticipantJobData job =
                    new ParticipantJobData (object, ParticipantJobData.ADD_TASK);
            jobQueue.put (job);
            
            if (!jobTimer.isScheduled ())
                jobTimer.scheduleEvery (DELAY_BETWEEN_JOBS);
        }
        catch (InterruptedException e)
        {
        }
    }

    private void removeFromVisibleList (CRPermissionStore object)
    {
        try
        {
            ParticipantJobData job =
                new ParticipantJobData (object, ParticipantJobData.REMOVE_TASK);
            jobQueue.put (job);
            
            if (!jobTimer.isScheduled ())
                jobTimer.scheduleEvery (DELAY_BETWEEN_JOBS);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Re-checks the visibility of every known entry; rooms are always queued as adds.
     */
    private synchronized void updateVisibleList ()
    {
        Iterator<CRPermissionStore> itr = entireSet.keySet ().iterator ();

        while (itr.hasNext ())
            updateVisibleList (itr.next ());
    }

    private void updateVisibleList (CRPermissionStore object)
    {
        if (isVisible (object))
            addToVisibleList (object);
        else
            removeFromVisibleList (object);
    }

    /**
     * Rooms are always visible; a participant is visible when it has no room or its room is
     * expanded. Anything that is not a room is cast to CRParticipant.
     */
    private boolean isVisible (CRPermissionStore object)
    {
        if (object instanceof CRRoom)
        {
            return true;
        }
        else
        {
            CRRoom r = ((CRParticipant) object).getRoom ();

            if (r == null)
                return true;
            else
                return isRoomExpanded (r);
        }
    }

    @Override
    public int getSize ()
    {
        // Locking the list keeps Swing reads from interleaving with the job task's changes.
        synchronized (visibleList)
        {
            return visibleList.size ();
        }
    }

    @Override
    public Object getElementAt (int index)
    {
        synchronized (visibleList)
        {
            return visibleList.get (index);
        }
    }

    /**
     * Orders rows so each room comes before its own members and rooms follow one another by name;
     * a participant is placed by its cached room, not its live one. Two participants in the same
     * cached room (by reference), or a roomless one compared with one in the main room, are
     * ordered by compareParticipants; otherwise their rooms decide.
     */
    private int compare (CRPermissionStore object1, CRPermissionStore object2)
    {
        if ((object1 instanceof CRRoom) && (object2 instanceof CRRoom))
        {
            CRRoom r1 = (CRRoom) object1;
            CRRoom r2 = (CRRoom) object2;

            return compareRooms (r1, r2);
        }
        else if ((object1 instanceof CRParticipant) && (object2 instanceof CRParticipant))
        {
            CRParticipant p1 = (CRParticipant) object1;
            CRParticipant p2 = (CRParticipant) object2;
            CRRoom r1 = ((entireSet.get (p1) != null) ? entireSet.get (p1).room : null);
            CRRoom r2 = ((entireSet.get (p2) != null) ? entireSet.get (p2).room : null);

            if (r1 == r2)
            {
                return compareParticipants (p1, p2);
            }
            else if ((r1 == null) && (r2 != null) && r2.isMain ())
            {
                return compareParticipants (p1, p2);
            }
            else
            {
                return compareRooms (r1, r2);
            }
        }
        else if (object1 instanceof CRRoom)
        {
            // object2 is participant
            CRRoom r1 = (CRRoom) object1;
            CRParticipant p2 = (CRParticipant) object2;
            CRRoom r2 = ((entireSet.get (p2) != null) ? entireSet.get (p2).room : null);

            // A room sorts before its own members; against a member of another room it is compared
            // with that member's room.
            if (r1 == r2)
                return -1;
            else
                return compareRooms (r1, r2);
        }
        else if (object1 instanceof CRParticipant)
        {
            // object2 is room
            CRParticipant p1 = (CRParticipant) object1;
            CRRoom r1 = (entireSet.get (p1) != null) ? entireSet.get (p1).room : null;
            CRRoom r2 = (CRRoom) object2;

            if (r1 == r2)
                return 1;
            else
                return compareRooms (r1, r2);
        }
        else
        {
            // should not run here
            return 0;
        }
    }

    /**
     * Names are compared ignoring case, and a null room or name sorts before any named room.
     * Example: "lab" against "Annex" gives a positive result, so Annex comes first.
     */
    private int compareRooms (CRRoom room1, CRRoom room2)
    {
        String name1 = (room1 != null) ? room1.getName () : null;
        String name2 = (room2 != null) ? room2.getName () : null;

        if ((name1 != null) && (name2 != null))
            return name1.compareToIgnoreCase (name2);
        else if ((name1 == null) && (name2 == null))
            return 0;
        else if (name1 != null)
            return 1;
        else
            return -1;
    }

    /**
     * Entries with cached state sort before those without, then chairs before non-chairs, then
     * names starting with "Teleconference#"; the first argument is checked for that prefix before
     * the second. Only then does the current sort key decide.
     */
    private int compareParticipants (CRParticipant participant1, CRParticipant participant2)
    {
        ParticipantState st1 = entireSet.get (participant1);
        ParticipantState st2 = entireSet.get (participant2);

        if ((st1 != null) && (st2 == null))
        {
            return -1;
        }
        else if ((st1 == null) && (st2 != null))
        {
            return 1;
        }
        else if ((st1 == null) && (st2 == null))
        {
            return 0;
        }

        // chairs sort first
        if (st1.chair && !st2.chair)
        {
            return -1;
        }
        else if (!st1.chair && st2.chair)
        {
            return 1;
        }

        // teleconference entries come next, then the user defined sort key
        String part1Name = participant1.getName ();
        String part2Name = participant2.getName ();

        if (part1Name.startsWith ("Teleconference#"))
            return -1;
        else if (part2Name.startsWith ("Teleconference#"))
            return 1;

        switch (sortKey)
        {
            case SORT_NAME:
            {
                return compareNames (participant1, participant2);
            }
            case SORT_HAND:
            {
                return compareHands (participant1, participant2);
            }
            default:
            {
                // should never run here
                return 0;
            }
        }
    }

    private int compareNames (CRParticipant participant1, CRParticipant participant2)
    {
        return participant1.getDisplayName ().compareToIgnoreCase (participant2.getDisplayName ());
    }

    /**
     * A hand counts as raised when its annotation is a non-zero Number. Raised hands come first in
     * ascending order, and ties or two unraised hands fall back to the display name. Example:
     * orders 2 and 5 give -1, 3 and 0 give -1, 0 and 0 compare names.
     */
    private int compareHands (CRParticipant participant1, CRParticipant participant2)
    {
        Object hand1 = participant1.getAnnotationValue ("HandRaiseAnnotation");
        Object hand2 = participant2.getAnnotationValue ("HandRaiseAnnotation");

        int order1 = 0;

        if (hand1 instanceof Number)
            order1 = ((Number) hand1).intValue ();

        int order2 = 0;

        if (hand2 instanceof Number)
            order2 = ((Number) hand2).intValue ();

        if ((order1 != 0) && (order2 != 0))
        {
            if (order1 < order2)
                return -1;
            else if (order1 > order2)
                return 1;
        }
        else if ((order1 != 0) && (order2 == 0))
        {
            return -1;
        }
        else if ((order1 == 0) && (order2 != 0))
        {
            return 1;
        }

        // equal hand orders or no raised hands: compare the names
        return compareNames (participant1, participant2);
    }

    /**
     * Sort data cached for each participant when its add job runs: the chair flag and the room it
     * had at that moment.
     */
    private static class ParticipantState
    {
        public boolean chair;
        public CRRoom room;
    }
}
