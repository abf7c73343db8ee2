/*
 * A lock-free LIFO chain of Chained objects, backed by an array of Indirect boxes threaded into
 * two stacks through their next indices: a free list and the content list. The subclasses pack a
 * stamp above the index bits of each atomic head, so a compare-and-set fails if the head was
 * popped and pushed back in between. insert pops a free box, stores the object and pushes the box
 * onto the list; remove pops a box, clears it and frees it. beginScavenge parks the list head at
 * SCAVENGE_INDEX so other pushes and pops spin until endScavenge installs the list the iterator
 * has edited; the two calls must be paired.
 */
package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.util.Iterator;

public abstract class UnlockedChainHead extends ChainHead
{
    /**
     * While the list head holds this value, doRemove and doInsert spin instead of touching the
     * list.
     */
    public static final int SCAVENGE_INDEX=-2;
    /**
     * Ends a chain of next indices and marks an empty list head.
     */
    public static final int NULL_INDEX=-1;

    // ************************************************************************
    // Indirect
    // ************************************************************************

    protected static class Indirect
    {
        /**
         * ref is the held object, or null while the box is free; next is the index of the
         * following box in whichever stack holds it. Both are volatile so that other threads see
         * updates.
         */
        volatile Chained ref=null;
        volatile int next;

        public Indirect(int nxt)
        {
            next=nxt;
        }

    }

    // ****************************************************************************
    // ScavengeIterator
    // ****************************************************************************

    protected final class ScavengeIterator implements Iterator
    {
        private int head=NULL_INDEX;
        private int curr=NULL_INDEX;
        private int prev=NULL_INDEX;
        private int next=NULL_INDEX;

        ScavengeIterator()
        {
        }

        /**
         * With the 32-bit head, NULL_INDEX masked with the index mask gives 131071, which is at
         * least pool.length for pools of at most 131071 entries, so an empty list maps back to
         * NULL_INDEX.
         */
        void reset(int head)
        {
            // If there are no entries, head is >= pool size
            if (head>=pool.length)
            {
                head=NULL_INDEX;
            }

            this.head=head;
            curr=NULL_INDEX;
            prev=NULL_INDEX;
            next=head;
        }

        int getHead()
        {
            return head;
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext()
        {
            // Any negative index means the walk is over.
            return next>=0;
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#next()
         */
        public Object next()
        {
            // Keeps prev and curr in step so that remove can unlink curr by patching prev.
            prev=curr;
            curr=next;

            // Set up "next", detecting the common case where the index is
            // okay and the next index is bogus.
            if (curr>=0)
            {
                next=pool[curr].next;
                // A next index at or beyond poolSize is treated as the end of the list.
                if (next>=poolSize)
                {
                    next=-1;
                }
            }
            else
            {
                next=-1;
            }
            // An index outside the pool yields null rather than an exception.
            if ((curr>=0)&&(curr<poolSize))
            {
                return pool[curr].ref;
            }
            else
            {
                return null;
            }
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#remove()
         */
        public void remove()
        {
            // Remove the current object from the list.
            if (prev<0)
            {
                // When curr is the first element, head moves past it so endScavenge publishes the
                // shortened list.
                head=next;
            }
            else
            {
                pool[prev].next=next;
            }
            // The box is cleared and returned to the free list under a fresh stamp.
            pool[curr].ref=null;
            free(curr,nextStamp());
            // curr falls back to prev, so the following next() keeps the surviving predecessor as
            // prev.
            curr=prev;
        }
    }

    // ************************************************************************
    // Properties
    // ************************************************************************

    protected static final Object sharedPoolLock=new Object();
    /**
     * One pool array reused by every instance built with a negative size; sharedPoolLock guards
     * its creation.
     */
    protected static Indirect[] sharedPool=null;

    protected int poolSize;
    protected Indirect[] pool=null;
    /**
     * One iterator per instance is reused on each scavenge, so only one scavenge can be open at a
     * time.
     */
    protected ScavengeIterator iterator=new ScavengeIterator();

    // ************************************************************************
    // getInstance
    // ************************************************************************

    public static UnlockedChainHead getInstance(int size)
    {
        // A negative size means the ObjectPoolSize tuning value and the shared pool. The 32-bit
        // head is picked when n is at most its maximum of 131071; for example, 200000 picks the
        // 64-bit head. The constructor receives size as given, so a negative value still selects
        // the shared pool there.
        int n=size;
        if (size<0)
        {
            n=UtilTuning.ObjectPoolSize.getIntValue();
        }
        if (n<=UnlockedChainHead32.getMaxSize())
        {
            return new UnlockedChainHead32(size);
        }
        else
        {
            return new UnlockedChainHead64(size);
        }
    }

    // ************************************************************************
    // Methods
    // ************************************************************************

    protected abstract void free(int index,long id);

    /**
     * Pops a free box index, or returns -1 when none is left.
     */
    protected abstract int alloc(long id);

    protected abstract void listInsert(int index,long id);

    protected abstract int listRemove(long id);

    /**
     * Returns a fresh stamp, already shifted above the index bits.
     */
    protected abstract long nextStamp();

    /**
     * Chains box i to i+1 and ends the last one with NULL_INDEX, so a free list starting at 0
     * holds every box; size 3 gives 0→1→2→-1. Size must be at least 1, since pool[poolSize-1] is
     * written.
     */
    protected void createPool(int size)
    {
        poolSize=size;
        pool=new Indirect[poolSize];
        for (int i=0; i<poolSize; i++)
        {
            pool[i]=new Indirect(i+1);
        }
        pool[poolSize-1].next=NULL_INDEX;
    }

    public abstract Iterator beginScavenge();

    public abstract void endScavenge();

    /**
     * One stamp serves both the pop from the free list and the push onto the content list.
     */
    public final void insert(Chained c)
    {
        long id=nextStamp();
        int box=alloc(id);
        if (box<0)
        {
            // With no free box the object is dropped and nothing is returned to the caller; it is
            // logged only when the debug flag is on.
            if (UtilDebug.OBJECT_POOL.show())
            {
                LogSupport.message(this,"insert","Dropped "+c.getClass().getName());
            }
            return;
        }
        // Add the chained object to the indirect box.
        pool[box].ref=c;
        // Push the indirect box onto the list.
        listInsert(box,id);
    }

    public final Chained remove()
    {
        // Get a unique ID.
        long id=nextStamp();

        int box=listRemove(id);
        // An empty list yields null.
        if (box<0)
        {
            return null;
        }

        // Remove the chained object from the indirect box.
        Chained c=pool[box].ref;

        // Clear the object from the pool and return it.
        pool[box].ref=null;

        // Return the indirect box to the pool.
        free(box,id);

        return c;
    }
}
