package com.dormelio.util.opt;

import com.dormelio.util.UtilTuning;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link UnlockedChainHead} using int-based stamped list heads
 * that should support up to 131071 objects in a storage pool that can be 
 * shared across many chains.
 */
final
class UnlockedChainHead32 extends UnlockedChainHead
{
    /**
     * A head packs a box index in the low 17 bits and a stamp in bits 17-30, leaving the sign bit
     * clear. Only NULL_INDEX and SCAVENGE_INDEX are negative. For example, stamp step 3 and index
     * 5 give 3*0x20000 | 5 = 0x60005.
     */
    public static int POOL_SIZE = 0x1ffff;
    public static int STAMP_DELTA = 0x20000;
    public static int INDEX_MASK = POOL_SIZE;
    public static int STAMP_MASK = 0x7ffe0000;

    /*---------------------------------------------------------------------*/

    /* Used to hold the shared pool state. */
    private static AtomicInteger sharedPoolHead;
    private static AtomicInteger sharedStamp;
    
    /* The atomically updated head of the object list. */
    private AtomicInteger listHead;
    
    /* The atomically updated head of the pool array boxes. */
    private AtomicInteger poolHead;

    /* The atomically updated stamp. */
    private AtomicInteger stamp;
    
	/**
	 * Creates a new instance of UnlockedChainHead32 with at most the
     * given size.
     *
     * @param size  the number of objects that ought to be capable of being 
     *              being stored simultaneous in this chain's storage pool; -or-
     *              a negative value to use the default size and share the
     *              default storage pool.
	 */
	public UnlockedChainHead32 (int size)
	{
        // Negative size means the first such instance creates the shared pool, and later ones
        // reuse it. Those instances share the pool head and stamp counter, while listHead is
        // always per chain.
        if ( size < 0 )
        {
            size = UtilTuning.ObjectPoolSize.getIntValue ();

            synchronized ( sharedPoolLock )
            {
                if ( sharedPoolHead == null )
                {
                    createPool (size);
                    sharedPool = pool;

                    sharedPoolHead = new AtomicInteger (0);
                    sharedStamp = new AtomicInteger (0);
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

            poolHead = new AtomicInteger (0);
            stamp = new AtomicInteger (0);
        }
        
        // Chains start empty. NULL_INDEX masks to 0x1ffff, which is at or past poolSize and so
        // reads as empty.
        listHead = new AtomicInteger (NULL_INDEX);
	}

    /**
     * @see  com.dormelio.util.opt.UnlockedChainHead#beginScavenge()
     */
    @Override
    public Iterator beginScavenge ()
    {
        int was;

        // The swap always succeeds. If the old value was already SCAVENGE_INDEX nothing changed,
        // and the exception follows.
        for ( was = listHead.get (); ; was = listHead.get () )
        {
            if ( listHead.compareAndSet (was, SCAVENGE_INDEX) ) break;
        }

        if ( was == SCAVENGE_INDEX )
        {
            throw new RuntimeException ("beginScavenge while scavenging.");
        }

        iterator.reset (was & INDEX_MASK);

        return iterator;
    }

    /**
     * @see  com.dormelio.util.opt.UnlockedChainHead#endScavenge()
     */
    @Override
    public void endScavenge ()
    {
        int newHead = iterator.getHead ();
        int id = (int) nextStamp ();
        // Republishes the surviving head with a fresh stamp. An empty result (-1) masks to
        // 0x1ffff, the empty marker.
        int next = id | (newHead & INDEX_MASK);

        if ( !listHead.compareAndSet (SCAVENGE_INDEX, next) )
        {
            throw new RuntimeException ("endScavenge when not scavenging.");
        }
    }
    
    @Override
    public int alloc (long id)
    {
        // The stamp fits in 31 bits, so the cast to int loses nothing.
        return doRemove (poolHead, (int) id);
    }
    
    @Override
    public void free (int index, long id)
    {
        doInsert (poolHead, (int) id, index);
    }
    
    @Override
    public void listInsert (int index, long id)
    {
        doInsert (listHead, (int) id, index);
    }

    @Override
    public int listRemove (long id)
    {
        return doRemove (listHead, (int) id);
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
        final AtomicInteger head,
        final int id)
    {
        for ( ; ; )
        {
            final int was = head.get ();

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
            final int widx = was & INDEX_MASK;

            if ( ( widx < 0 ) || ( widx >= poolSize ) )
            {
                // An empty list's NULL_INDEX masks to an index past the
                // end of the pool.
                return NULL_INDEX;
            }
            
            // Update the new list head index to the next index in the list.
            final int next = id | (pool[widx].next & INDEX_MASK);
            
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
        final AtomicInteger head,
        final int id,
        final int idx)
    {
        for ( ; ; )
        {
            final int was = head.get ();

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
            final int widx = was & INDEX_MASK;
            // On an empty list widx is 0x1ffff, which doRemove and the iterator treat as end of
            // list.
            pool[idx].next = widx;
            final int next = id | idx;
            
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
        // The stamp advances by 0x20000 within STAMP_MASK, giving 16384 values. 0x7ffe0000 +
        // 0x20000 masks to 0, so it wraps to 0.
        for ( int prev = stamp.get (), next = (prev + STAMP_DELTA) & STAMP_MASK ; ; 
              prev = stamp.get (), next = (prev + STAMP_DELTA) & STAMP_MASK )
        {
            if ( stamp.compareAndSet (prev, next) ) return next;
        }
    }

    /**
     * This bound decides between the 32- and 64-bit chains in getInstance.
     */
    public static int getMaxSize() { return POOL_SIZE; }
}
