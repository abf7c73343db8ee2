package com.dormelio.util.opt;

import com.dormelio.util.UtilTuning;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link UnlockedChainHead} implementation using long-based stamped list
 * heads that should support up to 2147483647 objects in a storage 
 * pool that can be shared across many chains.
 */
final
class UnlockedChainHead64 extends UnlockedChainHead
{
    /**
     * A head packs a box index in the low 31 bits and a stamp in bits 32-62, leaving the sign bit
     * clear. For example, stamp step 2 and index 7 give 0x200000007.
     */
    public static long POOL_SIZE = 0x7fffffff;
    public static long STAMP_DELTA = 0x100000000L;
    public static long INDEX_MASK = POOL_SIZE;
    public static long STAMP_MASK = 0x7fffffff00000000L;

    /*---------------------------------------------------------------------*/

    private static AtomicLong sharedPoolHead;
    private static AtomicLong sharedStamp;

    /* The head of the object list. */
    private AtomicLong listHead;
    
    /* The atomically updated head of the pool array boxes. */
    private AtomicLong poolHead;

    /* The atomically updated stamp. */
    private AtomicLong stamp;
    
    /**
     * Creates a new instance of UnlockedChainHead64 with at most the
     * given size.
     *
     * @param size  the number of objects that ought to be capable of being
     *              being stored in this chain's storage pool; -or-
     *              a negative value to use the default size and share the
     *              default storage pool.
     */
    public UnlockedChainHead64 (int size)
    {
        // Negative size means the first such instance creates the shared pool and later ones reuse
        // it, sharing the pool head and stamp counter. listHead is always per chain.
        if ( size < 0 )
        {
            size = UtilTuning.ObjectPoolSize.getIntValue ();

            synchronized ( sharedPoolLock )
            {
                if ( sharedPoolHead == null )
                {
                    createPool (size);
                    sharedPool = pool;

                    sharedPoolHead = new AtomicLong (0);
                    sharedStamp = new AtomicLong (0);
                }
                else
                {
                    pool = sharedPool;
                    poolSize = size;
                }

                poolHead = sharedPoolHead;
                stamp = sharedStamp;
            }
        }
        else
        {
            createPool (size);

            poolHead = new AtomicLong (0);
            stamp = new AtomicLong (0);
        }
        
        // Chains start empty. -1L masks to 0x7fffffff, which is at or past poolSize and so reads
        // as empty.
        listHead = new AtomicLong (NULL_INDEX);
    }
    
    @Override
    public Iterator beginScavenge ()
    {
        long was;

        for ( was = listHead.get (); ; was = listHead.get () )
        {
            if ( listHead.compareAndSet (was, SCAVENGE_INDEX) ) break;
        }

        // The swap always succeeds. If the old value was already SCAVENGE_INDEX nothing changed,
        // and the exception follows.
        if ( was == SCAVENGE_INDEX )
        {
            throw new RuntimeException ("beginScavenge while scavenging.");
        }

        // The masked index is at most 0x7fffffff, so it fits the iterator's int.
        iterator.reset ((int) (was & INDEX_MASK));
        
        return iterator;
    }

    @Override
    public void endScavenge ()
    {
        long newHead = iterator.getHead ();
        long id = nextStamp ();
        // Republishes the surviving head with a fresh stamp. An empty result (-1) masks to
        // 0x7fffffff, the empty marker.
        long next = id | (newHead & INDEX_MASK);

        if ( !listHead.compareAndSet (SCAVENGE_INDEX, next) )
        {
            throw new RuntimeException ("endScavenge when not scavenging.");
        }
    }
    
    @Override
    public int alloc (long id)
    {
        return doRemove (poolHead, id);
    }
    
    @Override
    public void free (int index, long id)
    {
        doInsert (poolHead, id, index);
    }
    
    @Override
    public void listInsert (int index, long id)
    {
        doInsert (listHead, id, index);
    }

    @Override
    public int listRemove (long id)
    {
        return doRemove (listHead, id);
    }

    /**
     * Atomically removes an object from a linked list.
     * 
     * @param head the head of the list to remove an object from.
     * @param id the new operation stamp ID.
     *
     * @return the index of the object removed, or {@value NULL_INDEX} if 
     *  the list is empty.
     */
    private int doRemove (
        final AtomicLong head,
        final long id)
    {
        for ( ; ; )
        {
            final long was = head.get ();

            // The loop keeps retrying until the scavenge ends and the head is no longer
            // SCAVENGE_INDEX.
            if ( was == SCAVENGE_INDEX )
            {
                // Cannot remove from list while it is under scavenge;
                // just retry until the scavenge is over.
                synchronized ( this )
                {
                    continue;
                }
            }

            // Determine the index of the first object boxed in this list.
            final int widx = (int) (was & INDEX_MASK);

            if ( ( widx < 0 ) || ( widx >= poolSize ) )
            {
                // An empty list's NULL_INDEX masks to an index past the
                // end of the pool.
                return NULL_INDEX;
            }
            
            // Update the new list head index to the next index in the list.
            final long next = id | (pool[widx].next & INDEX_MASK);
            
            // Atomically update the head to accept the new value and return
            // the previous first object; retry if the head changed meanwhile.
            if ( head.compareAndSet (was, next) ) return widx;
        }
    }
    
    /**
     * Atomically inserts an object into a linked list.
     * 
     * @param head the head of the list to insert an object into.
     * @param id the new operation stamp ID.
     * @param idx the index of the object to insert into the list.
     *
     * @return {@code true} once the insertion has succeeded.
     */
    private boolean doInsert (
        final AtomicLong head,
        final long id,
        final int idx)
    {
        for ( ; ; )
        {
            final long was = head.get ();

            if ( was == SCAVENGE_INDEX )
            {
                // Cannot insert into a list that is under scavenge;
                // just retry until the scavenge is over.
                synchronized ( this )
                {
                    continue;
                }
            }
            
            // Insert old head value into new head box's next index.
            final int widx = (int) (was & INDEX_MASK);
            // On an empty list widx is 0x7fffffff, which doRemove and the iterator treat as end of
            // list.
            pool[idx].next = widx;
            final long next = id | idx;
            
            // Atomically update the head of the list to be the given head.
            if ( head.compareAndSet (was, next) ) return true;
        }
    }

    /*
     * @see com.dormelio.util.opt.UnlockedChainHead#nextStamp()
     */
    @Override
    protected long nextStamp ()
    {
        // The stamp advances by 2^32 within STAMP_MASK, giving 2^31 values, and wraps to 0 after
        // 0x7fffffff00000000.
        for ( long prev = stamp.get (), next = (prev + STAMP_DELTA) & STAMP_MASK ; ; 
              prev = stamp.get (), next = (prev + STAMP_DELTA) & STAMP_MASK )
        {
            if ( stamp.compareAndSet (prev, next) ) return next;
        }
    }

    public static int getMaxSize() { return (int) POOL_SIZE; }
}
