package com.dormelio.util;

/**
 * Work queue whose pending work is held in a fixed-size circular buffer.
 */
public class CircularWorkQueue extends WorkQueue
{
    /** Flag used to start urgent work immediately */
    public static final short EX_URGENT = 1;
    /** Flag used to start the oldest pending work when the queue is full */
    public static final short EX_QUEUE_SPAWN = 2;
    /** Flag used to block when no workers and queue is full */
    public static final short EX_QUEUE_BLOCK = 3;
    /** Flag used to return immediately when no workers and queue is full */
    public static final short EX_QUEUE_RETURN = 4;

    /** pending queue of work. this is a circular queue */
    private Runnable[] pending;
    /** number of actual objects in the pending queue */
    private int nPending;
    /** position of the head */
    private int pendingHead = 0;
    /** position of the tail */
    private int pendingTail = 0;

    /**
     * Instantiates a new circular work queue.
     *
     * @param size queue size
     */
    public CircularWorkQueue(int size)
    {
        // Capacity is fixed here and never grows; a size of 0 means queueWork always reports the
        // queue as full.
        pending = new Runnable[size];
        nPending = 0;
    }

    /** {@inheritDoc} */
    @Override
    public int size()
    {
        return nPending;
    }

    /**
     * Executes the work using EX_QUEUE_SPAWN.
     */
    public boolean execute(Runnable r)
    {
        return execute(r, EX_QUEUE_SPAWN);
    }

    /**
     * Executes the work, handling a full queue according to the flags.
     */
    public boolean execute(Runnable r, short flags)
    {
        synchronized (lock)
        {
            // Work started directly counts as both queued and processed. The urgent flag is passed
            // only for EX_URGENT.
            if (startNow(r, flags == EX_URGENT))
            {
                ++nQueued;
                ++nProcessed;
                return true;
            }

            if (queueWork(r))
            {
                // Buffered work counts as processed only later, when getWork hands it out.
                ++nQueued;
                return true;
            }

            switch (flags)
            {
                case EX_QUEUE_BLOCK:
                {
                    // Woken by getWork's notify when a slot frees. The loop re-checks because
                    // another thread may take that slot first. An interrupt returns false without
                    // queueing and clears the interrupt status.
                    do
                    {
                        try
                        {
                            lock.wait();
                        }
                        catch (InterruptedException ix)
                        {
                            // interrupted while waiting for room
                            return false;
                        }
                    } while (!queueWork(r));

                    ++nQueued;
                    return true;
                }

                case EX_QUEUE_SPAWN:
                {
                    // When the queue is full, the oldest work is taken out and r goes into the
                    // freed slot. The result says only whether the oldest work started; r stays
                    // queued either way.
                    ++nQueued;
                    Runnable r2 = getWork();
                    queueWork(r);
                    return startNow(r2, true);
                }
                case EX_QUEUE_RETURN:
                default:
                    // EX_QUEUE_RETURN, unknown flags, and EX_URGENT work that could not start are
                    // dropped and return false.
                    break;
            }

            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Runnable getWork()
    {
        synchronized (lock)
        {
            Runnable r = null;
            if (nPending == 0)
            {
                return null;
            }

            r = pending[pendingHead];
            // The slot is cleared so the buffer does not keep a reference to handed-out work.
            pending[pendingHead] = null;
            // The head wraps to 0 past the end; with size 4, head 3 moves to 0.
            pendingHead++;

            if (pendingHead == pending.length)
            {
                pendingHead = 0;
            }

            nPending--;
            // Wakes a single thread waiting in EX_QUEUE_BLOCK, since exactly one slot has been
            // freed.
            lock.notify();
            nProcessed++;
            return r;
        }
    }

    /**
     * Insert this work in the queue if there is room
     */
    private boolean queueWork(Runnable r)
    {
        // Re-entering the lock already held by execute is allowed because Java monitors are
        // reentrant.
        synchronized (lock)
        {
            // A separate count is kept because head == tail alone cannot tell a full buffer from
            // an empty one.
            if (nPending == pending.length)
            {
                return false;
            }

            pending[pendingTail++] = r;
            if (pendingTail == pending.length)
            {
                pendingTail = 0;
            }

            nPending++;
            return true;
        }
    }

}
