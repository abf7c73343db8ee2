package com.dormelio.util;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The head packs a box index in bits 0..30 and a stamp in bits 32..62. Bit 31 is unused and bit 63
 * stays clear, so a real head never equals SCAVENGE_INDEX.
 */
final class UnlockedChainHead64 extends UnlockedChainHead
{
    // ************************************************************************
    // Permanent settings
    // ************************************************************************

    public static long POOL_SIZE=0x000000007FFFFFFFL;
    /**
     * Adds 1 at bit 32. The stamp wraps to 0 after 2^31 steps.
     */
    public static long STAMP_DELTA=0x0000000100000000L;
    public static long INDEX_MASK=0x000000007FFFFFFFL;
    public static long STAMP_MASK=0x7FFFFFFF00000000L;

    // ************************************************************************
    // Properties
    // ************************************************************************

    // Head of list of free entries in the pool.
    private static AtomicLong sharedPoolHead;
    private static AtomicLong sharedStamp;

    private AtomicLong listHead;
    private AtomicLong poolHead;
    private AtomicLong stamp;

    /**
     * The first negative-size instance creates the shared pool. Later ones reuse its boxes, free
     * head and stamp. Every instance keeps its own list head.
     */
    public UnlockedChainHead64(int size)
    {
        // Created shared pool if requested size is < 0
        if (size<0)
        {
            size=UtilTuning.ObjectPoolSize.getIntValue();
            synchronized (sharedPoolLock)
            {
                if (sharedPoolHead==null)
                {
                    createPool(size);
                    sharedPool=pool;
                    sharedPoolHead=new AtomicLong(0);
                    sharedStamp=new AtomicLong(0);
                }
                else
                {
                    pool=sharedPool;
                    poolSize=size;
                }
                poolHead=sharedPoolHead;
                stamp=sharedStamp;
            }
        }
        else
        {
            createPool(size);
            poolHead=new AtomicLong(0);
            stamp=new AtomicLong(0);
        }
        // NULL_INDEX masks to 0x7FFFFFFF, past any pool, so the list starts empty.
        listHead=new AtomicLong(NULL_INDEX);
    }

    public Iterator beginScavenge()
    {
        // Swap out the current list from the head of the list.
        long was;
        // SCAVENGE_INDEX is swapped in unconditionally. The old value shows whether a scavenge was
        // already running.
        for (was=listHead.get(); !listHead.compareAndSet(was,SCAVENGE_INDEX); was=listHead.get())
        {
        }
        if (was==SCAVENGE_INDEX)
        {
            throw new RuntimeException("beginScavenge while scavenging.");
        }
        iterator.reset((int)(was&INDEX_MASK));
        return iterator;
    }

    public void endScavenge()
    {
        // Increment the stamp and add it to the new stack index.
        long newHead=iterator.getHead();
        long id=nextStamp();
        // The int head is sign-extended. A head of NULL_INDEX masks to 0x7FFFFFFF, which reads as
        // an empty list.
        long next=id|(newHead&INDEX_MASK);
        if (!listHead.compareAndSet(SCAVENGE_INDEX,next))
        {
            throw new RuntimeException("endScavenge when not scavenging.");
        }
    }

    public int alloc(long id)
    {
        return doRemove(poolHead,id);
    }

    public void free(int index,long id)
    {
        doInsert(poolHead,id,index);
    }

    public void listInsert(int index,long id)
    {
        doInsert(listHead,id,index);
    }

    public int listRemove(long id)
    {
        return doRemove(listHead,id);
    }

    /**
     * Pops the top box, or returns -1 when the stack is empty. The new head gets the caller's
     * stamp, so a head value read earlier by another thread no longer matches.
     */
    private int doRemove(AtomicLong head,long id)
    {
        while (true)
        {
            // Read the current stack index as a single atomic operation.
            long was=head.get();
            // If we are scavenging, wait.
            if (was==SCAVENGE_INDEX)
            {
                // Retries until endScavenge replaces SCAVENGE_INDEX.
                synchronized (this)
                {
                    continue;
                }
            }
            // If the 31-bit index is out of bounds, break.
            int widx=(int)(was&INDEX_MASK);
            if ((widx<0) || (widx>=poolSize))
            {
                return -1;
            }
            // Construct the new index with the stamp.
            long next=id|(pool[widx].next&INDEX_MASK);
            // If the head has not changed, break.
            if (head.compareAndSet(was,next))
            {
                return widx;
            }
        }
    }

    /**
     * Links idx above the current top, then publishes it. On a lost race it relinks and retries,
     * so the result is always true.
     */
    private boolean doInsert(AtomicLong head,long id,int idx)
    {
        while (true)
        {
            // Read the current stack index as a single atomic operation.
            long was=head.get();
            // If we are scavenging, wait.
            if (was==SCAVENGE_INDEX)
            {
                synchronized (this)
                {
                    continue;
                }
            }
            // Construct the last 31 bits of the index.
            int widx=(int)(was&INDEX_MASK);
            // Set the pointer of the element to the last 31 bits of the index.
            pool[idx].next=widx;
            // Construct the new index with the stamp.
            long next=id|idx;
            // If the head has not changed, break.
            if (head.compareAndSet(was,next))
            {
                return true;
            }
        }
    }

    /**
     * One counter serves both the free stack and the list, so pushes and pops on either stack get
     * distinct stamps until it wraps.
     */
    protected long nextStamp()
    {
        // Increment the stamp in the upper 32 bits of the head.
        long prev=stamp.get();
        long next=((prev+STAMP_DELTA)&STAMP_MASK);
        while (!stamp.compareAndSet(prev,next))
        {
            prev=stamp.get();
            next=((prev+STAMP_DELTA)&STAMP_MASK);
        }
        return next;
    }

    public static int getMaxSize()
    {
        // 0x7FFFFFFF is Integer.MAX_VALUE, so the cast keeps the value.
        return (int)POOL_SIZE;
    }

}
