package com.dormelio.util;

/**
 * The pending work of a {@link WorkerPool}. The pool hands each runnable to an
 * idle worker when it can; a subclass decides how work that finds no worker
 * waits, and gives it out again through {@link #getWork()}.
 */
public abstract class WorkQueue
{
    /** Guards the queue; the pool synchronizes on it too. */
    protected final Object lock = new Object();

    /** Number of runnables accepted. */
    protected int nQueued = 0;

    /** Number of runnables handed to a worker. */
    protected int nProcessed = 0;

    /** The pool whose workers run the work. */
    private WorkerPool pool = null;

    /**
     * Attaches the pool whose workers take this queue's work.
     *
     * @param pool the worker pool
     */
    public void setWorkerPool(WorkerPool pool)
    {
        this.pool = pool;
    }

    /**
     * Returns the lock that guards the queue.
     *
     * @return the lock object
     */
    public Object getLock()
    {
        return lock;
    }

    /**
     * Hands a runnable to a worker of the pool at once.
     *
     * @param r     the work
     * @param spawn whether to start a worker beyond the pool size if none is idle
     * @return true if a worker took the work
     */
    protected boolean startNow(Runnable r, boolean spawn)
    {
        return (pool != null) && pool.startNow(r, spawn);
    }

    /**
     * Takes the next waiting runnable.
     *
     * @return the work, or null if none waits
     */
    public abstract Runnable getWork();

    /**
     * Returns the number of runnables waiting.
     *
     * @return the queue length
     */
    public abstract int size();
}
