package com.dormelio.util;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The head packs a box index in bits 0..16 and a stamp in bits 17..30. Bit 31 stays clear, so a
 * real head never equals SCAVENGE_INDEX.
 */
final class UnlockedChainHead32 extends UnlockedChainHead
{
    // ************************************************************************
    // Permanent settings
    // ************************************************************************

    public static int POOL_SIZE=0x0001FFFF;
    /**
     * The stamp wraps after 16384 steps: 0x7FFE0000 plus 0x20000 is 0x80000000, which masks to 0.
     */
    public static int STAMP_DELTA=0x00020000;
    public static int INDEX_MASK=0x0001FFFF;
    public static int STAMP_MASK=0x7FFE0000;

    // ************************************************************************
    // Properties
    // ************************************************************************

    // Head of list of free entries in the pool.
    private static AtomicInteger sharedPoolHead;
    private static AtomicInteger sharedStamp;

    private AtomicInteger listHead;
    private AtomicInteger poolHead;
    private AtomicInteger stamp;

    /**
     * The first negative-size instance creates the shared pool. Later ones reuse its boxes, free
     * head and stamp. Every instance keeps its own list head.
     */
    public UnlockedChainHead32(int size)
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
                    sharedPoolHead=new AtomicInteger(0);
                    sharedStamp=new AtomicInteger(0);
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
            poolHead=new AtomicInteger(0);
            stamp=new AtomicInteger(0);
        }
        // NULL_INDEX masks to 0x1FFFF, past any pool, so the list starts empty.
        listHead=new AtomicInteger(NULL_INDEX);
    }

    public Iterator beginScavenge()
    {
        // Swap out the current list from the head of the list.
        int was;
        // SCAVENGE_INDEX is swapped in unconditionally. The old value shows whether a scavenge was
        // already running.
        for (was=listHead.get(); !listHead.compareAndSet(was,SCAVENGE_INDEX); was=listHead.get())
        {
        }
        if (was==SCAVENGE_INDEX)
        {
            throw new RuntimeException("beginScavenge while scavenging.");
        }
        iterator.reset(was&INDEX_MASK);
        return iterator;
    }

    public void endScavenge()
    {
        // Increment the stamp and add it to the new stack index.
        int newHead=iterator.getHead();
        int id=(int)nextStamp();
        // A head of NULL_INDEX masks to 0x1FFFF, which reads as an empty list.
        int next=id|(newHead&INDEX_MASK);
        if (!listHead.compareAndSet(SCAVENGE_INDEX,next))
        {
            throw new RuntimeException("endScavenge when not scavenging.");
        }
    }

    public int alloc(long id)
    {
        // The cast keeps every stamp bit, because the stamp fits below bit 31.
        return doRemove(poolHead,(int)id);
    }

    public void free(int index,long id)
    {
        doInsert(poolHead,(int)id,index);
    }

    public void listInsert(int index,long id)
    {
        doInsert(listHead,(int)id,index);
    }

    public int listRemove(long id)
    {
        return doRemove(listHead,(int)id);
    }

    /**
     * Pops the top box, or returns -1 when the stack is empty. The new head gets the caller's
     * stamp, so a head value read earlier by another thread no longer matches.
     */
    private int doRemove(AtomicInteger head,int id)
    {
        while (true)
        {
            // Read the current stack index as a single atomic operation.
            int was=head.get();
            // If we are scavenging, wait.
            if (was==SCAVENGE_INDEX)
            {
                // Retries until endScavenge replaces SCAVENGE_INDEX.
                synchronized (this)
                {
                    continue;
                }
            }
            // If the index is out of bounds, break.
            int widx=was&INDEX_MASK;
            if ((widx<0) || (widx>=poolSize))
            {
                return -1;
            }
            // Construct the new index with the stamp.
            int next=id|(pool[widx].next&INDEX_MASK);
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
    private boolean doInsert(AtomicInteger head,int id,int idx)
    {
        while (true)
        {
            // Read the current stack index as a single atomic operation.
            int was=head.get();
            // If we are scavenging, wait.
            if (was==SCAVENGE_INDEX)
            {
                synchronized (this)
                {
                    continue;
                }
            }
            // Extract the index bits of the head.
            int widx=was&INDEX_MASK;
            // Set the pointer of the element to the index bits of the head.
            pool[idx].next=widx;
            // Construct the new index with the stamp.
            int next=id|idx;
            // If the head has not changed, break.
            if (head.compareAndSet(was,next))
            {
                return true;
            }
        }
    }

    /**
     * One counter serves both the free stack and the list. Starting from 0, it yields 0x20000,
     * 0x40000 and so on.
     */
    protected long nextStamp()
    {
        // Increment the stamp in the bits above the index.
        int prev=stamp.get();
        int next=((prev+STAMP_DELTA)&STAMP_MASK);
        while (!stamp.compareAndSet(prev,next))
        {
            prev=stamp.get();
            next=((prev+STAMP_DELTA)&STAMP_MASK);
        }
        return next;
    }

    public static int getMaxSize()
    {
        // 0x1FFFF, that is 131071 boxes.
        return POOL_SIZE;
    }
}
