package com.dormelio.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * A queue structure which orders items by priority and age. The deadline of an
 * item is the time it was entered, plus an assigned deadline. For items of the
 * same assigned priority, the item with the earliest deadline is returned by
 * <code>getFirst()</code>. However, by aging, items with a lower base priority
 * can possibly get ahead of elements with a higher priority, as items with a
 * lower priority have an earlier deadline than new items with a higher
 * priority. Thus, all items will eventually be serviced, although based on the
 * size of the time increment used by the assigned deadlines, items with higher
 * base priorities will approximately be serviced several times more often than
 * a lower priority item. Thus, the ratio of the frequency that priority
 * <code>a</code>, is serviced in relation to priority <code>b</code> is
 * <em>((a + D) / (b + D))</em>, where <em>D</em> is the delta between
 * deadlines, in milliseconds.
 */
public class PriorityDeadlineQueue
{
    /**
     * A special constant which can be used to set the deadline increment scheme
     * to NOT add any time per priority point.
     */
    public static final long NO_DEADLINE = -1L;

    /**
     * Leaves 1024 below Long.MAX_VALUE so that an empty row's deadline, MAX_DEADLINE plus its
     * priority (at most 127 for a byte), cannot overflow. Empty rows therefore sort after every
     * real deadline, and among themselves by priority.
     */
    private static final long MAX_DEADLINE = Long.MAX_VALUE - 1024L;

    /**
     * Indexed by base priority and never reordered.
     */
    private QueueHead[] byBase;
    /**
     * Holds the same QueueHead objects as byBase, sorted by ascending deadline. Index 0 is always
     * the row to serve next, and empty rows collect at the end.
     */
    private QueueHead[] byDeadline;
    private long deadlineIncrement;

    /**
     * Volatile so getChangeClock can read it without the lock. It is only written while the lock
     * is held.
     */
    private volatile int changeClock = 0;

    private Object lock = new Object();
    private volatile DiscardHook discardHook = null;

    private int count = 0;


    /**
     * Construct a priority queue with the specified number and ranges of
     * priorities. Priorities are integers in the range 0 ... maxPriority,
     * where lower values represent higher priorities.
     *
     * @param maxPriority the highest possible ordered priority.
     * @param increment  the value of each priority point, in milliseconds.
     *                   Set to {@link #NO_DEADLINE} to enter each priority
     *                   element without any bias for order of entry.
     */
    public PriorityDeadlineQueue(byte maxPriority, long increment)
    {
        // maxPriority must be at least 0. For example, 5 gives six rows, priorities 0 to 5.
        int n = maxPriority + 1;

        deadlineIncrement = increment;
        byBase = new QueueHead[n];
        byDeadline = new QueueHead[n];

        for (int i = 0; i < n; i++)
        {
            // Both arrays share one QueueHead per priority. Priority order is also a valid
            // deadline order here, since every row starts empty with deadline MAX_DEADLINE plus
            // its priority.
            byBase[i] = byDeadline[i] = new QueueHead((byte) i, increment);
        }
    }


    /**
     * Return the first, queued element in the queue, possibly removing it.
     *
     * @param remove if <code>true</code> the returned element is removed from
     * the queue.
     * @return the first element, or <code>null</code> when the queue is empty.
     * @see java.util.Vector#firstElement
     */
    public Object getFirst(boolean remove)
    {
        Object o = null;

        synchronized (lock)
        {
            if (count > 0)
            {
                if (remove)
                {
                    // Removing the head gives this row a later deadline (the next entry is timed
                    // from now) or the empty value. Only this row can be out of place, so one pass
                    // of adjacent swaps sinks it back into order.
                    o = byDeadline[0].removeFirst();
                    count -= 1;
                    changeClock += 1;

                    // The strict comparison leaves rows with equal deadlines in their current
                    // order.
                    for (int i = 0;
                         (i < (byDeadline.length - 1))
                            && (byDeadline[i].getDeadline() > byDeadline[i + 1].getDeadline());
                         i++)
                    {
                        swap(byDeadline, i, i+1);
                    }
                }
                else
                {
                    o = byDeadline[0].getFirst();
                }
            }
        }

        return o;
    }


    /**
     * Return the queued priority of the first element in the queue.
     *
     * @return the queued priority of the first element, or -1 if there's
     * nothing in the queue.
     */
    public byte getQueuedPriority()
    {
        byte p = -1;

        synchronized (lock)
        {
            if (count > 0)
            {
                // This is the row's base priority, not the aged value.
                p = byDeadline[0].getPriority();
            }
        }

        return p;
    }


    /**
     * Return the effective priority of the first element in the queue.
     *
     * @return the current priority of the first element, or -1 if there's
     * nothing in the queue. Higher priorities are returned with lower numerical
     * values.
     */
    public byte getEffectivePriority()
    {
        return getEffectivePriority(System.currentTimeMillis());
    }


    /**
     * Return the effective priority of the first element in the queue.
     *
     * @param tm the time value to use for the effective priority calculation.
     * This provides the ability to look at a future value of priority, for when
     * the queue will be capable of allowing an element of a different priority
     * to get out of the queue.
     * @return the current priority of the first element, or -1 if there's
     * nothing in the queue. Higher priorities are returned with lower numerical
     * values.
     */
    public byte getEffectivePriority(long tm)
    {
        byte p = -1;

        synchronized (lock)
        {
            if (count > 0)
            {
                // This also caches the computed value in the row.
                p = byDeadline[0].getEffectivePriority(tm);
            }
        }

        return p;
    }


    /**
     * Return the deadline of the first element in the queue.
     *
     * @return the earliest deadline, in milliseconds since the epoch, or
     * {@link #MAX_DEADLINE} if there's nothing in the queue.
     */
    public long getDeadline()
    {
        // For an empty queue this is MAX_DEADLINE itself, just below any empty row's own deadline
        // of MAX_DEADLINE plus priority.
        long d = MAX_DEADLINE;

        synchronized (lock)
        {
            if (count > 0)
            {
                d = byDeadline[0].getDeadline();
            }
        }

        return d;
    }


    /**
     * Apply an evaluator to each element in the list, in dispatch order.
     * Iteration stops when the evaluator returns <code>false</code>, or the list
     * is exhausted. Elements of the same priority are iterated in the order
     * they were added to the queue.
     *
     * @param e the evaluator.
     */
    public final void evaluate(Evaluator e)
    {
        boolean more = true;
        // One time stamp is used for all rows, so the effective priorities within one pass agree.
        long now = System.currentTimeMillis();
        QueueEntry ent = null;

        synchronized (lock)
        {
            if (count == 0)
            {
                return;
            }

            // Since count is above 0, bx starts at a non-empty row. nextBase returns byBase.length
            // once every row has been passed.
            int bx = nextBase(-1);
            Object o;
            byte eff;
            int dx = 0;

            // Stops at the first empty row, relying on empty rows sorting last. Only non-empty
            // rows get a fresh effective priority.
            for (int i = 0;
                 (i < byDeadline.length) && !byDeadline[i].isEmpty();
                 i++)
            {
                byDeadline[i].computeEffectivePriority(now);
            }

            while (more)
            {
                /* If there is an element from a previous higher priority, get
                 * it now.
                 */
                if (ent != null)
                {
                    // Entries after a row's first one are reported with the base priority bx, not
                    // an aged value.
                    o = ent.getData();
                    more = e.eval((byte) bx, o);

                    // At the end of this row's chain, move to the next non-empty base row.
                    ent = ent.getNext();

                    if (ent == null)
                    {
                        bx = nextBase(bx);
                    }

                    continue;
                }

                /* Else, if evaluation hasn't iterated through all priorities,
                 * then get the next element in deadline order.
                 */
                if ((dx < byDeadline.length) && !byDeadline[dx].isEmpty())
                {
                    eff = byDeadline[dx].getEffectivePriority();

                    /* Special case is if the user has turned on "no deadline"
                     * operation, which means we need to get items by strict base
                     * priority order, and then by order of entry. The "fastest"
                     * way to do this is to compare the first element in the
                     * deadline queue with the first element in the base queue,
                     * and if the base queue's first element has a higher
                     * priority, ignore the deadline queue and start returning
                     * elements from the base queue. However, two non-uniform
                     * things are happenning: 1) normally, the first element of
                     * the base queue would be retrieved and the deadline heads
                     * would NOT be tampered with, and 2) the current "next"
                     * element of the base queue is a secondary element and
                     * NOT the first element.
                     */
                    if ((byDeadline[dx] != byBase[bx]) && (eff > bx))
                    {
                        // The deadline row at dx still ranks below base bx after aging, so the
                        // rest of bx's entries are reported first. dx is not advanced.
                        ent = byBase[bx].getSecond();

                        if (ent == null)
                        {
                            bx = nextBase(bx);
                        }

                        continue;
                    }

                    // Only the first entry of each row comes from this branch, reported with its
                    // aged priority.
                    o = byDeadline[dx].getFirst();
                    more = e.eval(eff, o);
                    dx += 1;

                    continue;
                }

                // Else, the deadline list is exhausted, so iterate elements of
                // the bases queues.
                else if (bx < byBase.length)
                {
                    // Every deadline head has been reported. The remaining entries of each base
                    // row follow in base order, starting from the second, since the first ones
                    // were already reported.
                    ent = byBase[bx].getSecond();

                    if (ent == null)
                    {
                        bx = nextBase(bx);
                    }

                    continue;
                }
                else
                {
                    more = false;
                }
            }
        }
    }


    private final int nextBase(int b)
    {
        // Returns the first index after b whose row is non-empty, or byBase.length if there is
        // none. nextBase(-1) finds the best non-empty row.
        do
        {
            b += 1;
        } while ((b < byBase.length) && byBase[b].isEmpty());

        return b;
    }


    /**
     * Equivalent to the {@link java.util.Vector#addElement} method. The priority
     * value is clamped to 0 or the maximum priority.
     *
     * @param pri  the element priority, where lower numbers represent better
     *             priorities ranging from 0 to the maximum set in the
     *             constructor.
     * @param data the element's data
     * @return <code>true</code> if the item became queued, as a result of being
     * the first queued item.
     */
    public boolean put(byte pri, Object data)
    {
        // Out-of-range priorities are clamped instead of rejected. With maxPriority 5, priority 9
        // goes into row 5 and -3 into row 0.
        if (pri < 0)
        {
            pri = 0;
        }

        if (pri >= byBase.length)
        {
            pri = (byte) (byBase.length - 1);
        }

        boolean empty;

        synchronized (lock)
        {
            // The return value reflects the whole queue before this call, not this row.
            empty = count == 0;

            // addLast returns true only when this row was empty. Only then does its deadline
            // change, from the empty value to now plus base. Appending to a non-empty row leaves
            // the order untouched.
            if (byBase[pri].addLast(data))
            {
                // queue went from empty to non-empty
                for (int i = pri; i < byDeadline.length; i++)
                {
                    // Searching from index pri is enough. An empty row sorts after every non-empty
                    // row and after every empty row with a smaller priority, so it never sits
                    // above index pri.
                    if (byDeadline[i].getPriority() == pri)
                    {
                        // Find the row with this priority, whose deadline has
                        // just become earlier, and move it up in the sorted
                        // order.
                        long current = byDeadline[i].getDeadline();

                        // The strict comparison leaves a row with a tied deadline below the row
                        // already there.
                        for (int j = i - 1;
                             (j >= 0) && (current < byDeadline[j].getDeadline());
                             j--)
                        {
                            swap(byDeadline, j, j+1);
                        }

                        break;
                    }
                }
            }

            changeClock += 1;
            count += 1;
        }

        return empty;
    }


    /**
     * Return <code>true</code> if this list contains the given object. This
     * locates the given object using the <code>==</code> predicate.
     *
     * @param o the object
     * @return <code>true</code> if the object is in the queue, or
     * <code>false</code> otherwise.
     */
    public boolean contains(Object o)
    {
        boolean found = false;

        synchronized(lock)
        {
            for (int i = 0; !found && (i < byBase.length); i++)
            {
                found = byBase[i].isQueued(o);
            }
        }

        return found;
    }


    /**
     * Return <code>true</code> if this list is empty.
     *
     * @return <code>true</code> if this list is empty, or <code>false</code>
     * otherwise.
     */
    public boolean isEmpty()
    {
        boolean empty;

        synchronized (lock)
        {
            empty = count == 0;
        }

        return empty;
    }


    /**
     * Remove a given object from the list. This locates the given object using
     * the <code>==</code> predicate.
     *
     * @param o the object
     * @return <code>true</code> if the given object was found and removed from
     * the list, or <code>false</code> otherwise.
     */
    public boolean remove(Object o)
    {
        boolean found = false;
        int reorderRow = -1;

        synchronized (lock)
        {
            // Matching is by identity. Only the first matching entry is removed, and the loop
            // stops after the row where it was found.
            for (int i = 0; !found && (i < byDeadline.length); i++)
            {
                if (!byDeadline[i].isEmpty())
                {
                    // Only removing a row's first entry changes its deadline. Entries further back
                    // leave the order intact.
                    Object first = byDeadline[i].getFirst();

                    if (first == o)
                    {
                        reorderRow = i;
                    }
                }

                found = byDeadline[i].findAndRemove(o);
            }

            if (found)
            {
                changeClock += 1;
                count -= 1;
            }

            if (reorderRow >= 0)
            {
                // A removed head restarts the row's deadline from now, or sets the empty value, so
                // the row can only move down.
                long current = byDeadline[reorderRow].getDeadline();

                // The rows below are sorted, so once one is not earlier than current, none further
                // down are. The remaining iterations swap nothing.
                for (int i = reorderRow + 1; i < byDeadline.length; i++)
                {
                    // walk top-down looking for lower rows that now have an
                    // earlier deadline than the row we just modified.
                    if (byDeadline[i].getDeadline() < current)
                    {
                        swap(byDeadline, i-1, i);
                    }
                }
            }
        }

        return found;
    }


    /**
     * Return the amount of increment to use to increment the priority of each
     * element in the queue. This increment is used in combination with it's age
     * to dynamically elevate the priority of lower priority elements.
     *
     * @return the absolute priority point increment <em>D</em>, in milliseconds.
     */
    public long getPriorityIncrementInterval()
    {
        return deadlineIncrement;
    }


    /**
     * Return the clock value representing the number of changes to this queue.
     * The value increases by one for each added element, each removed element
     * and each call to clear().
     *
     * @return the change clock value.
     */
    public int getChangeClock()
    {
        return changeClock;
    }


    /**
     * Set the amount of increment to use to increment the priority of each
     * element in the queue. This increment is used in combination with it's age
     * to dynamically elevate the priority of lower priority elements.
     *
     * @param increment The increment to priority
     */
    public void setPriorityIncrementInterval(long increment)
    {
        // Existing deadlines and the byDeadline order are kept. A row uses the new base only when
        // its head next changes.
        deadlineIncrement = increment;

        for (int i = 0; i < byBase.length; i++)
        {
            byBase[i].setDeadlineIncrement(increment);
        }
    }


    /**
     * Remove all objects from the list.
     */
    public void clear()
    {
        // -127 is below every valid priority (0 and up), so every row is cleared.
        clear((byte) -127);
    }


    /**
     * Remove all objects from the list whose priority is greater than the
     * given minimum priority. Remaining priorities are unaffected. All discarded
     * objects are offered to an installed discard hook.
     *
     * @param min the minimum priority, with 0 being the highest priority and
     * increasing numbers representing lower priorities. Values greater than the
     * minimum will be discarded. Set to {@link Byte#MIN_VALUE} to discard all of
     * the queue.
     */
    public void clear(byte min)
    {
        LinkedList discardList = null;

        // The list is built only if a hook is installed when the call starts.
        if (discardHook != null)
        {
            discardList = new LinkedList();
        }

        synchronized (lock)
        {
            // The clock advances by one per call, however many entries are dropped.
            changeClock += 1;
            count = 0;

            for (int i = 0; i < byBase.length; i++)
            {
                if (byBase[i].getPriority() > min)
                {
                    byBase[i].clear(discardList);
                }
                else
                {
                    // count is rebuilt from the rows that are kept.
                    count += byBase[i].count;
                }
            }

            // Cleared rows now carry the empty deadline, so the deadline order is rebuilt.
            sort();
        }

        // Discarded objects are offered after the lock is released, so hook code runs without the
        // queue lock. They arrive in base priority order.
        if (discardList != null)
        {
            Iterator i = discardList.iterator();

            while (i.hasNext())
            {
                fireDiscardHook(i.next());
            }
        }
    }


    private final void sort()
    {
        // Starts from priority order, then insertion-sorts by deadline. The strict comparison
        // keeps tied rows in priority order.
        for (int i = 0; i < byDeadline.length; i++)
        {
            byDeadline[i] = byBase[i];
        }

        for (int i = 1; i < byDeadline.length; i++)
        {
            long current = byDeadline[i].getDeadline();

            for (int j = i - 1;
                 (j >= 0) && (current < byDeadline[j].getDeadline());
                 j--)
            {
                swap(byDeadline, j, j+1);
            }
        }
    }


    private final void swap(QueueHead[] list, int a, int b)
    {
        QueueHead tmp = list[a];
        list[a] = list[b];
        list[b] = tmp;
    }


    /**
     * Set an object discard hook instance, or <code>null</code> to remove the
     * previous hook. This hook gets called with each object which is removed or
     * purged from the queue via the {@link #clear()} method.
     *
     * @param hook the discard hook, or <code>null</code>.
     */
    public void setDiscardHook(DiscardHook hook)
    {
        synchronized (lock)
        {
            discardHook = hook;
        }
    }


    private void fireDiscardHook(Object o)
    {
        // Read once, so a concurrent setDiscardHook(null) cannot change it between the check and
        // the call.
        DiscardHook d = discardHook;

        try
        {
            if (d != null)
            {
                d.itemDiscarded(o);
            }
        }
        catch (Throwable t)
        {
            // A throwing hook is passed to Debug.exception and does not stop the remaining
            // discards.
            Debug.exception(this, "fireDiscardHook", t, true);
        }
    }


    public String toString()
    {
        StringBuffer buf = new StringBuffer(super.toString());

        buf.append(" [\n");

        for (int i = 0; i < byBase.length; i++)
        {
            buf.append("    ");
            buf.append(byBase[i].toString());
        }

        return buf.toString();
    }


    // <test>

    private void test()
    {
        populate();

        iterate();
        extract();
    }


    private void populate()
    {
        put((byte) 3, "Pri 3 - 1");
        dump();
        put((byte) 3, "Pri 3 - 2");
        dump();
        put((byte) 3, "Pri 3 - 3");
        dump();

        try
        {
            Thread.sleep(1200);
        }
        catch (InterruptedException ix)
        {
        }

        put((byte) 2, "Pri 2 - 1");
        dump();

        put((byte) 2, "Pri 2 - 2");
        dump();

        put((byte) 1, "Pri 1 - 1");
        dump();
    }


    private void iterate()
    {
        Evaluator eval = new Evaluator()
        {
            public boolean eval(byte pri, Object o)
            {
                System.out.println(pri + ": " + o);
                return true;
            }
        };

        evaluate(eval);
    }


    private void extract()
    {
        while (!isEmpty())
        {
            Object o = getFirst(true);
            System.out.println(o);
        }
    }


    private void dump()
    {
        System.out.println(count + " elements");
        System.out.println("  Queues:");

        for (int i = 0; i < byDeadline.length; i++)
        {
            System.out.println(
                "    Pri " + byDeadline[i].getPriority() +
                ", deadline " + byDeadline[i].getDeadline() +
                ", " + byDeadline[i].count + " items");
        }
    }


    public static void main(String[] args)
    {
        // With increment 1000 and the 1200 ms pause, the deadlines are: priority 3 at t+3000,
        // priority 2 at t+3200, priority 1 at t+2200. extract yields the priority 1 item, then a
        // priority 3 item before priority 2. After that removal, row 3's next head is timed from
        // about t+1200, giving t+4200.
        PriorityDeadlineQueue pdq = new PriorityDeadlineQueue((byte) 5, 1000L);

        pdq.test();
        System.exit(0);
    }

    // </test>


    /**
     * A pooled queue element, linked to the next entry of the same base
     * priority queue.
     */
    private static class QueueEntry extends PooledObject
    {

        //-----------------------------------------------------------
        // Data Members
        //-----------------------------------------------------------

        private Object data;


        //-----------------------------------------------------------
        // Initialization
        //-----------------------------------------------------------

        public QueueEntry()
        {
            poInit();
        }

        //-----------------------------------------------------------
        // Implementation of PooledObject
        //-----------------------------------------------------------

        public void poCleanup()
        {
            data = null;
        }


        //-----------------------------------------------------------
        // Public Methods
        //-----------------------------------------------------------

        public void init(Object obj)
        {
            // Clears the link so a recycled entry never carries a stale successor.
            poNext = null;
            data = obj;
        }


        public Object getData()
        {
            return data;
        }


        public QueueEntry getNext()
        {
            // The queue link is kept in the pooled object's poNext field.
            return (QueueEntry) poNext;
        }


        public void setNext(QueueEntry qe)
        {
            poNext = qe;
        }

    }


    /**
     * A first-in first-out queue of the entries of a single base priority,
     * tracking the deadline of its first entry.
     */
    private static class QueueHead
    {
        //-----------------------------------------------------------
        // Construction
        //-----------------------------------------------------------

        public QueueHead(byte pri, long inc)
        {
            // An empty row's deadline is MAX_DEADLINE plus its priority, keeping empty rows last
            // and in priority order.
            max = MAX_DEADLINE + pri;
            deadline = max;
            priority = pri;
            increment = inc;

            if (inc <= 0)
            {
                // Rows are spread far enough apart that age never reorders them, without overflow.
                base = (MAX_DEADLINE / (Byte.MAX_VALUE + 1)) * pri;
            }
            else
            {
                // For example, increment 1000 and priority 3 give base 3000, so a head that became
                // first at time t has deadline t+3000.
                base = inc * pri;
            }
        }


        //-----------------------------------------------------------
        // General Members
        //-----------------------------------------------------------

        private static ObjectPool pool =
          ObjectPool.getInstance(queueEntryClass == null ? (queueEntryClass = classForName("com.dormelio.util.PriorityDeadlineQueue$QueueEntry")) : queueEntryClass);

        private QueueEntry head = null;
        private QueueEntry tail = null;
        private long base = 0L;
        private long max;
        private long deadline;
        private long increment;
        /**
         * The time the current first entry became first, not when it was added. It is 0 while the
         * row is empty.
         */
        private long tQueued = 0L;
        /**
         * Read directly by the enclosing class when it recounts after clear.
         */
        private int count = 0;
        private byte priority;
        /**
         * Cached by computeEffectivePriority and read by evaluate.
         */
        private byte effective;
        //-----------------------------------------------------------
        // Implementation
        //-----------------------------------------------------------

        public boolean addLast(Object obj)
        {
            boolean empty = (head == null);
            QueueEntry ent = alloc(obj);

            ent.init(obj);
            addEntry(ent);

            return empty;
        }

        private void addEntry(QueueEntry ent)
        {
            // Only the first entry of an empty row sets the deadline. Appending behind existing
            // entries keeps it.
            if (head == null)
            {
                head = ent;
                tQueued = System.currentTimeMillis();
                deadline = tQueued + base;
            }
            else
            {
                tail.setNext(ent);
            }

            tail = ent;
            ent.setNext(null);
            count += 1;
        }


        public Object getFirst()
        {
            if (head == null)
            {
                throw new NoSuchElementException();
            }

            return head.getData();
        }


        public Object removeFirst()
        {
            QueueEntry first = removeEntry();
            Object data = first.getData();

            // The data is cleared before the entry goes back to the pool.
            first.init(null);
            first.dispose();

            return data;
        }


        /**
         * Null both for an empty row and for a row with one entry.
         */
        public QueueEntry getSecond()
        {
            if (head == null)
            {
                return null;
            }

            return head.getNext();
        }


        private QueueEntry removeEntry()
        {
            QueueEntry first = head;

            if (first == null)
            {
                throw new NoSuchElementException();
            }

            head = first.getNext();
            first.setNext(null);

            if (head == null)
            {
                tail = null;
                tQueued = 0L;
                deadline = max;
            }
            else
            {
                // The next entry's wait restarts at this removal, not at the time it was added.
                tQueued = System.currentTimeMillis();
                deadline = tQueued + base;
            }

            count -= 1;

            return first;
        }


        public boolean findAndRemove(Object obj)
        {
            QueueEntry cur = head;
            QueueEntry next;
            QueueEntry prev = null;

            while (cur != null)
            {
                next = cur.getNext();

                // Matching is by identity, and only the first match is removed.
                if (cur.data == obj)
                {
                    if (prev != null)
                    {
                        prev.setNext(next);
                    }
                    else
                    {
                        // Removing the head restarts the row's clock, the same as removeEntry.
                        head = next;
                        if (head != null)
                        {
                            tQueued = System.currentTimeMillis();
                            deadline = tQueued + base;
                        }
                        else
                        {
                            tQueued = 0L;
                            deadline = max;
                        }
                    }

                    if (tail == cur)
                    {
                        tail = prev;
                    }

                    cur.init(null);
                    cur.dispose();
                    count -= 1;

                    return true;
                }

                prev = cur;
                cur = next;
            }

            return false;
        }


        public boolean isQueued(Object obj)
        {
            QueueEntry cur = head;

            while (cur != null)
            {
                if (cur.data == obj)
                {
                    return true;
                }

                cur = cur.getNext();
            }

            return false;
        }


        public boolean isEmpty()
        {
            return head == null;
        }


        @SuppressWarnings("unchecked")
        public void clear(Collection list)
        {
            QueueEntry ent;

            // list may be null, in which case the data is simply dropped.
            while (head != null)
            {
                ent = removeEntry();

                if (list != null)
                {
                    list.add(ent.getData());
                }

                ent.dispose();
            }
        }


        public long getDeadline()
        {
            return deadline;
        }


        public byte getPriority()
        {
            return priority;
        }


        public byte getEffectivePriority(long now)
        {
            computeEffectivePriority(now);

            return effective;
        }


        public byte getEffectivePriority()
        {
            return effective;
        }


        public void computeEffectivePriority(long now)
        {
            // For example, priority 3 and increment 1000 with a head 2500 ms old give 3 - 2 = 1.
            // Results below 0 are raised to 0.
            long delta = now - tQueued;

            long aged = (increment > 0) ? (priority - (delta / increment)) : priority;

            effective = (byte) Math.max(aged, 0L);
        }


        public void setDeadlineIncrement(long inc)
        {
            increment = inc;
            // Only base changes. The current deadline stays until the head changes.
            base = (inc <= 0) ? (MAX_DEADLINE / (Byte.MAX_VALUE + 1)) * priority : priority * inc;
        }


        private QueueEntry alloc(Object obj)
        {
            QueueEntry ent = (QueueEntry) pool.alloc();

            ent.data = obj;

            return ent;
        }


        public String toString()
        {
            QueueEntry cur;
            boolean first = true;

            StringBuffer result = new StringBuffer(256);

            result.append(super.toString() + "pri=" + priority +
              ", deadline=" + deadline + ", count=" + count + " {");

            for (cur = head; cur != null; cur = cur.getNext())
            {
                if (!first)
                {
                    result.append(",");
                }

                first = false;
                result.append(cur.data);
            }

            result.append("}");

            return result.toString();
        }

    }


    /** This interface is used to receive discarded objects via a registered
     *  discard hook.
     */
    public interface DiscardHook
    {
        /** Called with the object removed from the queue.
         * @param item the discarded object.
         */
        public void itemDiscarded(Object item);
    }


    /** This interface is used to iterate through the queued elements in
     *  their proper order for getting the next element from the queue.
     */
    public interface Evaluator
    {
        /**
         * Called with each queued element.
         *
         * @param pri the element's effective queueing priority.
         * @param o the queued element.
         * @return <code>true</code> if evaluation should continue, or
         * <code>false</code> to stop.
         */
        public boolean eval(byte pri, Object o);
    }


    static Class queueEntryClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
