package com.dormelio.util;

import java.util.Iterator;

/**
 * Abstract implementation of linked-list chain head for use in object pools.
 * <p/>
 * ChainHead should have the following characteristics:
 * <ul>
 * <li>Provides insert & remove operations to be atomic w/r/t each other</li>
 * <li>Provides an iterator used for scavenge</li>
 * </ul>
 */
public abstract class ChainHead
{
    /**
     * Marker entry available to scavenge implementations.
     */
    protected static final Chained SCAVENGE_MARKER = new Chained();

    /**
     * Returns an interface to iterate and possibly remove entries from the
     * managed list.
     */
    public abstract Iterator beginScavenge();

    /**
     * Marks the end of a scavenging operation started by
     * {@link #beginScavenge beginScavenge}.
     */
    public abstract void endScavenge();

    /**
     * Places a Chained entry in the list. Must be atomic w/respect to remove()
     * and to iteration.
     */
    public abstract void insert(Chained c);

    /**
     * Takes an entry from the list. Must be atomic w/respect to insert().
     */
    public abstract Chained remove();

    /**
     * Iterator over a singly linked list of Chained entries, supporting
     * removal of the current entry.
     */
    protected class ChainedIterator implements Iterator
    {
        /**
         * Head of the list
         */
        private Chained head = null;

        /**
         * Previous point in list
         */
        private Chained prev = null;

        /**
         * Current point in list
         */
        private Chained curr = null;

        /**
         * Next point in list
         */
        private Chained next = null;

        ChainedIterator()
        {
        }

        /**
         * Restarts the iteration at the start of the given list.
         */
        void reset(Chained list)
        {
            // Setting next to the list makes the first next() return the head; next() must precede
            // remove().
            this.head = list;
            this.prev = null;
            this.curr = null;
            this.next = list;
        }

        /**
         * Returns the current head of the list, which reflects any removals
         * done through this iterator.
         */
        Chained getHead()
        {
            return this.head;
        }

        /**
         * Returns true if the iteration has more elements.
         */
        public boolean hasNext()
        {
            return this.next != null;
        }

        /**
         * Returns the next element in the iteration, or null at the end.
         */
        public Object next()
        {
            // prev always trails curr by one entry so that remove() can relink around curr.
            this.prev = this.curr;
            this.curr = this.next;

            // Calling next() past the end returns null instead of throwing.
            if (this.curr != null)
            {
                this.next = this.curr.poNext;
            }
            else
            {
                this.next = null;
            }

            return this.curr;
        }

        /**
         * Performs removal on the most recently scanned iteration object.
         */
        public void remove()
        {
            // Relink the list for removal of the current object
            if (this.prev == null)
            {
                // Removing the first entry moves the head, which getHead then reports.
                this.head = this.curr.poNext;
            }
            else
            {
                // The removed entry keeps its own poNext; only its predecessor is relinked.
                this.prev.poNext = this.curr.poNext;
            }

            // Back up one position and relink the list to the next point
            this.curr = this.prev;

            // curr steps back to prev, so a second remove() without an intervening next() would
            // unlink prev as well. Call remove() at most once per next().
            if (this.curr != null)
            {
                this.next = this.prev.poNext;
            }
            else
            {
                // When the first entry was removed, iteration continues at the new head.
                this.next = this.head;
            }
        }
    }

    /**
     * Protected utility method used by ChainHead implementations to create
     * ChainedIterator objects.
     */
    protected ChainedIterator getIter()
    {
        return new ChainedIterator();
    }

    /**
     * Accessor method to get the head of the list as the iterator sees it.
     * Allows ChainedIterator fields to be private while allowing sub-classes
     * access to the list.
     */
    protected Chained iterHead(ChainedIterator iter)
    {
        return iter.getHead();
    }

    /**
     * Resets the iterator to the start of the given list.
     */
    protected void resetIter(ChainedIterator iter, Chained list)
    {
        iter.reset(list);
    }

    /**
     * Allows the client to update the list references for the supplied
     * Chained instance.
     */
    protected void setNext(Chained c, Chained n)
    {
        c.poNext = n;
    }

    /**
     * Allows the client to extract the next Chained reference from the
     * supplied Chained instance.
     */
    protected Chained getNext(Chained c)
    {
        return c.poNext;
    }

    /**
     * Returns a chain head of the specified size.
     */
    public static ChainHead getInstance(int sz)
    {
        return UnlockedChainHead.getInstance(sz);
    }

    /**
     * Returns a chain head sized from UtilTuning. When
     * UtilTuning.ObjectPoolMode is 1, a size of -1 is used.
     */
    public static ChainHead getInstance()
    {
        // Mode 1 selects a size of -1; every other mode uses ObjectPoolSize.
        if (UtilTuning.ObjectPoolMode.getIntValue() == 1)
        {
            return getInstance(-1);
        }
        return getInstance(UtilTuning.ObjectPoolSize.getIntValue());
    }
}
