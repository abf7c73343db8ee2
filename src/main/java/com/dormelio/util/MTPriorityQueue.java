package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

/**
 * A priority queue and processing therad combined. These prioity queues have
 * priorities in the range of [0,<I>priorityLimit</I>], with 0 the most urgent
 * and <I>priorityLimit</I> the least urgent. Priorities specified to items that
 * are placed on the queue which are larger than <I>priorityLimit</I> will be
 * brought back into range.
 * 
 */
public class MTPriorityQueue
{
    private QueuedProcessor processor = null;
    private PriorityScheduler scheduler = null;
    private PriorityDeadlineQueue queue = null;
    private ProcessingThread[] threadPool = null;
    private int poolSize = 0;
    private volatile int threadPriority = Thread.NORM_PRIORITY;
    private long threadStackSize = 0;
    private ThreadGroup group = null;
    private String name = null;
    private boolean daemon = false;
    private byte priorityLimit = 0;
    private byte priorityDefault = 0;
    /**
     * Defaults to DFT_PRI_INC, 2000*1000*1000*1000L = 2,000,000,000,000 ms. The first three
     * factors, 2,000,000,000, still fit in an int before the long multiply widens the result.
     */
    private long priorityInc = DFT_PRI_INC;
    private volatile boolean running = false;
    private volatile boolean shutdown = false;
    private volatile boolean enabled = true;
    private volatile boolean restartable = false;
    private Runnable idle = null;
    /**
     * This flag is shared by all pool threads. It is true until the first item is taken, and it
     * becomes true again only when every pool thread is idle.
     */
    private boolean isIdle = true;
    /**
     * Zero means no busy-to-idle transition has been timed yet, and getIdleTime then reports 0.
     */
    private long timeBecameIdle = 0;
    /**
     * This is reset to 0 for each processed item, so the next idle task run is due at once.
     */
    private long lastIdleTime = 0L;
    private volatile long idleInterval = 5000L;
    private volatile boolean idleWhenDelayed = false;
    /**
     * The default priority increment interval
     */
    private final static long DFT_PRI_INC = 2000 * 1000 * 1000 * 1000L;
    /**
     * Do not wait at all for the processing thread to terminate before
     * returning.
     */
    public final static long DONT_WAIT = -1L;
    /**
     * Wait forever for the processing thread to terminate before returning.
     */
    public final static long WAIT_FOREVER = 0L;
    /**
     * Stop and clear the queue only if the thread is idle and the queue is
     * empty.
     */
    public final static long ABORT_IF_BUSY = -2L;
    /**
     * The default name used if none is specified upon creation
     */
    public static final String DEFAULT_NAME = "PriorityQueue";

    /** Human-readable equivalents of priority numbers. */
    private static final String PRIORITIES[] = {
        "immediate",
        "high",
        "normal",
        "low",
        "background"
    };

    /**
     * Returns the name of a priority number.
     *
     * @param pri the priority
     * @return the name of it; "immediate" if below the known range,
     * "background" if above it.
     */
    public static String getPriorityName(byte pri)
    {
        if (pri < 0) return (PRIORITIES[0]);
        if (pri >= PRIORITIES.length) return (PRIORITIES[PRIORITIES.length - 1]);
        return (PRIORITIES[pri]);
    }

    /**
     * Create a default MTPriorityQueue. The thread pool size will default to 1
     * so that every queue has at least one thread.
     * 
     * @param proc the processor of data objects in the queue
     */
    public MTPriorityQueue(QueuedProcessor proc)
    {
        this(DEFAULT_NAME, proc, null, 1);
    }

    /**
     * Create a default MTPriorityQueue
     * 
     * @param proc the processor of data objects in the queue
     * @param nThreads the number of processing threads to run
     */
    public MTPriorityQueue(QueuedProcessor proc, int nThreads)
    {
        this(DEFAULT_NAME, proc, null, nThreads);
    }

    /**
     * Create a default MTPriorityQueue. The thread pool size will default to 1
     * so that every queue has at least one thread.
     * 
     * @param proc the processor of data objects in the queue
     * @param sched the scheduler for priority management
     */
    public MTPriorityQueue(QueuedProcessor proc, PriorityScheduler sched)
    {
        this(DEFAULT_NAME, proc, sched, 1);
    }

    /**
     * Create a default MTPriorityQueue
     * 
     * @param proc the processor of data objects in the queue
     * @param sched the scheduler for priority management
     * @param nThreads the number of processing threads to run
     */
    public MTPriorityQueue(QueuedProcessor proc, PriorityScheduler sched,
            int nThreads)
    {
        this(DEFAULT_NAME, proc, sched, nThreads);
    }

    /**
     * Create a default MTPriorityQueue. The thread pool size will default to 1
     * so that every queue has at least one thread.
     * 
     * @param nm the name of the processing thread to create
     * @param proc the processor of data objects in the queue
     */
    public MTPriorityQueue(String nm, QueuedProcessor proc)
    {
        this(nm, proc, null, 1);
    }

    /**
     * Create a MTPriorityQueue with the given number of processing threads.
     * 
     * @param nm the name of the processing thread to create
     * @param proc the processor of data objects in the queue
     * @param nThreads the number of processing threads to run
     */
    public MTPriorityQueue(String nm, QueuedProcessor proc, int nThreads)
    {
        this(nm, proc, null, nThreads);
    }

    /**
     * Create a default MTPriorityQueue. The thread pool size will default to 1
     * so that every queue has at least one thread.
     * 
     * @param nm the name of the processing thread to create
     * @param proc the processor of data objects in the queue
     * @param sched the scheduler for priority management
     */
    public MTPriorityQueue(String nm, QueuedProcessor proc,
            PriorityScheduler sched)
    {
        this(nm, proc, sched, 1);
    }

    /**
     * Create a default MTPriorityQueue.
     * 
     * @param nm the name of the processing thread to create
     * @param proc the processor of data objects in the queue
     * @param sched the scheduler for priority management
     * @param nThreads the number of processing threads to run
     */
    public MTPriorityQueue(String nm, QueuedProcessor proc,
            PriorityScheduler sched, int nThreads)
    {
        this.name = nm;
        this.processor = proc;
        this.scheduler = sched;
        // nThreads is taken as given; startThreads builds a pool of exactly this many slots.
        this.poolSize = nThreads;
    }

    /**
     * Set whether these processing threads should be daemon threads
     */
    public void setDaemon(boolean on)
    {
        // The daemon flag is applied only as threads are created, so it cannot change once the
        // pool exists.
        if (threadPool != null)
            throw new IllegalThreadStateException(
                    "Processing thread pool has been started.");

        daemon = on;
    }

    /**
     * Is the thread set to be a daemon thread?
     */
    public boolean isDaemon()
    {
        return daemon;
    }

    /**
     * Has this queue been set to be restartable?
     * 
     * @see #setRestartable
     */
    public boolean isRestartable()
    {
        return restartable;
    }

    /**
     * Can this queue be restarted after being stopped using one of the stop()
     * methods? Normally, a "stopped" queue remains in a stopped state and
     * process() add calls are discarded. If a queue has been set as
     * "restartable", then process() calls are accepted and processing restarts
     * automatically.
     * 
     * @see #isRestartable
     */
    public void setRestartable(boolean on)
    {
        restartable = on;
    }

    /**
     * Get the processor that will be used with this queue.
     */
    public QueuedProcessor getProcessor()
    {
        return processor;
    }

    /**
     * Get the priority scheduler that will be used with this queue.
     */
    public PriorityScheduler getScheduler()
    {
        return scheduler;
    }

    /**
     * Set the thread group that the new threads should be created in. If a
     * thread group is not set, the group will be the group of the thread that
     * starts the processing threads. This must be called before start().
     * 
     * @see #start()
     */
    public void setThreadGroup(ThreadGroup grp)
    {
        group = grp;
    }

    /**
     * Get the priority used for the processing threads.
     * 
     * @return the Java Thread priority of the processing threads.
     */
    public int getThreadPriority()
    {
        return threadPriority;
    }

    /**
     * Set the priority for the processing threads. Running threads pick up the
     * change before they fetch their next item.
     * 
     * @param priority the Java Thread priority to set for existing and future
     *            processing threads.
     */
    public void setThreadPriority(int priority)
    {
        threadPriority = priority;
    }

    /**
     * Get the stack size that will be used for the next processing thread to be
     * created, 0 if no explicit thread stack size limit has been specified. 0L
     * is the default.
     * 
     * @return the stack size to set for the next processing thread that is
     *         created.
     */
    public int getThreadStackSize()
    {
        // The setter takes an int, so this narrowing cast loses nothing.
        return (int) threadStackSize;
    }

    /**
     * Set the stack size in bytes to apply to each thread in the pool. Values
     * less than or equal to zero result in the default thread stack size.
     * Setting this value will have no effect on threads that were already
     * created and running. After the queue is started or restarted the before
     * process() or start() methods are called or after a thread pool is resized
     * the set stack size will be applied to all threads in this pool.
     * 
     * @param size the stack size to set for future processing threads
     */
    public void setThreadStackSize(int size)
    {
        threadStackSize = size;
    }

    /**
     * Set the largest priority index available in the queue. This must be
     * called before any data is processed if anything other than the default
     * of 0 is needed.
     * 
     * @param limit the largest priority index
     * 
     * @see #getPriorityRange()
     * @see #start()
     */
    public void setPriorityRange(byte limit)
    {
        // The queue is built with priorityLimit, so the range is fixed once the queue exists.
        if (queue != null)
            throw new IllegalStateException("MTPriorityQueue priority range "
                    + "must be set before any data is processed");
        priorityLimit = limit;
    }

    /**
     * Get the largest priority index available in the queue.
     * 
     * @return the largest priority index that is acceptable in the queue.
     * 
     * @see #setPriorityRange(byte)
     */
    public byte getPriorityRange()
    {
        return priorityLimit;
    }

    /**
     * Set default priority to be used when data is put on the queue without an
     * explicit priority. The initial default is 0 (most urgent).
     * 
     * @param dft the default priority
     * @throws IllegalArgumentException if the priority is less than 0 or
     *             greater than the priority range
     */
    public void setDefaultPriority(byte dft)
    {
        if (dft < 0)
            throw new IllegalArgumentException("Default priority " + dft
                    + " is less than 0");
        // This is checked against the current limit, so the range must be set before the default.
        if (dft > priorityLimit)
        {
            throw new IllegalArgumentException("Default priority " + dft
                    + " is greater than the max of " + priorityLimit);
        }
        priorityDefault = dft;
    }

    /**
     * Get the default priority to be used when data is put on the queue without
     * an explicit priority. The initial default is 0 (most urgent).
     * 
     * @return the default priority
     */
    public byte getDefaultPriority()
    {
        return priorityDefault;
    }

    /**
     * Get the interval, in milliseconds, used to increment the priorities in
     * the queue. Incrementing priorities allows older items that are initially
     * of lower priority to eventually inch up to a higher and potentially
     * auto-processed level, given enough time.
     * 
     * @return the increment interval in milliseconds
     * 
     * @see #setPriorityIncrementInterval
     * @see PriorityDeadlineQueue
     */
    public long getPriorityIncrementInterval()
    {
        return priorityInc;
    }

    /**
     * Set the interval used to increment priorities in the queue. If the queue
     * already exists, the new interval is passed on to it as well.
     * 
     * @param msecs the number of milliseconds between increments
     */
    public void setPriorityIncrementInterval(long msecs)
    {
        priorityInc = msecs;
        if (queue != null)
            queue.setPriorityIncrementInterval(msecs);
    }

    /**
     * Set a task that will be run when the thread is not busy on an item from
     * the queue.
     */
    public void setIdleTask(Runnable task)
    {
        Debug.lockEnter(this, "setidleTask", null, this);
        synchronized (this)
        {
            idle = task;
            // Registering a task starts the pool even with nothing queued, so the idle task can
            // run. The notify wakes a thread that is already waiting.
            if (!enabled)
                return;
            if (idle == null)
                return;
            checkQueue();
            startThreads();
            notify();
        }
        Debug.lockLeave(this, "setidleTask", null, this);
    }

    /**
     * Get the Runnable that will be run when the thread is idle. This will be
     * null if no idle task has been registered.
     */
    public Runnable getIdleTask()
    {
        return idle;
    }

    /**
     * Change the interval between executions of the idle task. This method may
     * be called while the thread is processing.
     * 
     * @param interval the time (in milliseconds) between successive idle
     *            executions
     */
    public void setIdleInterval(long interval)
    {
        idleInterval = interval;

        // This is an unlocked pre-check. idle is read again under the lock because it may be
        // cleared in between.
        if (idle != null)
        {
            Debug.lockEnter(this, "setIdleInterval", null, this);

            synchronized (this)
            {
                if (!enabled)
                    return;

                if (idle == null)
                    return;

                checkQueue();

                startThreads();

                notify();
            }

            Debug.lockLeave(this, "setIdleInterval", null, this);
        }
    }

    /**
     * Get the interval between executions of the idle task (if executed at all
     * - there may be no idle task
     */
    public long getIdleInterval()
    {
        return idleInterval;
    }

    /**
     * Get the amount of time the task has been idle, in milliseconds or zero if
     * the task is busy.
     */
    public long getIdleTime()
    {
        long t0 = timeBecameIdle;

        // timeBecameIdle stays 0 until the first busy-to-idle transition. So a queue that has
        // never processed anything reports 0, even though isIdle starts true.
        if (isIdle && t0 >= 1L)
            return System.currentTimeMillis() - t0;
        else
            return 0L;
    }

    /**
     * Set whether the queue should be considered to be idle if an item is on
     * the queue but cannot be processed because of its scheduler. If false,
     * then the queue does not switch to idle state until the delay in the
     * scheduler has passed and the item has been taken off the queue and passed
     * to the processor.
     */
    public void setIdleWhenDelayed(boolean whenDelayed)
    {
        idleWhenDelayed = whenDelayed;
    }

    /**
     * Get whether the queue is signalled idle when data on the queue can't be
     * processed because of a scheduling delay.
     * <P>
     * The returned value indicates whether the queue should be considered to be
     * idle if an item is on the queue but cannot be processed because of its
     * scheduler. If false, then the queue does not switch to idle state until
     * the delay in the scheduler has passed and the item has been taken off the
     * queue and passed to the processor.
     */
    public boolean isIdleWhenDelayed()
    {
        return idleWhenDelayed;
    }

    /**
     * Is the calling thread a processing thread in this queue?
     */
    public boolean isProcessingThread()
    {
        // The pool is copied to a local so that a replaced pool array cannot change mid-scan.
        ProcessingThread[] pool = threadPool;
        if (pool == null)
            return false;
        for (int ix = 0; ix < pool.length; ix++)
        {
            if (pool[ix] == Thread.currentThread())
                return true;
        }
        return false;
    }

    /**
     * Set whether this thread is enabled for queue processing. Disabled threads
     * simply discard all requests until they are re-enabled.
     */
    public void setEnabled(boolean isEnabled)
    {
        this.enabled = isEnabled;
    }

    /**
     * Is this thread enabled? This defaults to true when the queue is created.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Set the current context object for this thread. The context will be made
     * available to the processor.
     */
    public void setContext(Object data)
    {
        ProcessingThread[] pool = threadPool;
        if (pool != null)
        {
            for (int ix = 0; ix < pool.length; ix++)
            {
                ProcessingThread pt = pool[ix];
                if (pt == Thread.currentThread())
                {
                    pt.setContext(data);
                    return;
                }
            }
        }
        // Reached when no pool exists or the caller is not one of its threads.
        throw new RuntimeException("Not processing thread");
    }

    /**
     * Is a processing thread currently active?
     */
    public boolean isProcessing()
    {
        ProcessingThread[] pool = threadPool;

        if (pool == null)
            return false;

        for (int ix = 0; ix < pool.length; ix++)
        {
            ProcessingThread pt = pool[ix];

            if (pt != null && pt.isAlive())
                return true;
        }

        return false;
    }

    /**
     * Is a processing thread currently busy at some task? This is distinct from
     * {@link #isProcessing()} in that a thread can be alive but not yet doing
     * any processing at a given moment.
     */
    public boolean isBusy()
    {
        return !isIdle;
    }

    /**
     * Submit an object to the queue's processor at the default priority.
     * 
     * @see #isBusy()
     */
    public boolean process(Object o)
    {
        return process(o, priorityDefault);
    }

    /**
     * Submit an object to the queue's processor at an explicit priority
     * 
     * @see #isBusy()
     */
    public boolean process(Object o, byte priority)
    {
        // shutdown is only ever set, and only by a draining stop. After one, every submission is
        // refused, whether or not the queue is restartable.
        if (shutdown)
            return false;

        if (!enabled)
            return false;

        // Out-of-range priorities are clamped. For example, -3 becomes 0, and with a limit of 4, 9
        // becomes 4.
        if (priority < 0)
            priority = 0;

        if (priority > priorityLimit)
            priority = priorityLimit;

        Debug.lockEnter(this, "process", null, this);

        synchronized (this)
        {
            // The queue is created lazily; once it exists, setPriorityRange throws.
            if (queue == null)
                checkQueue();

            // The item is queued before threads are started, so a newly started thread finds it.
            queue.put(priority, o);

            // && binds tighter than ||. Threads start when no pool exists yet, or when the queue
            // is stopped and restartable. A stopped, non-restartable queue still accepts the item
            // but starts no thread for it.
            if (threadPool == null || !running && restartable)
                startThreads();

            // One item needs only one woken thread.
            notify();
        }

        Debug.lockLeave(this, "process", null, this);

        return true;
    }

    /**
     * Remove an item from the active queue
     */
    public void remove(Object o)
    {
        PriorityDeadlineQueue q = queue;
        if (q != null)
            q.remove(o);
    }

    /**
     * Search the queue and find out if an item is there.
     */
    public boolean contains(Object o)
    {
        PriorityDeadlineQueue q = queue;

        if (q == null)
            return false;

        return q.contains(o);
    }

    /**
     * Get the next item to be processed.
     */
    private Object get()
    {
        Object next = null;
        long now = System.currentTimeMillis();

        // The loop ends when an item is handed out or running goes false; stop and the shutdown
        // branch below clear running.
        while (next == null && running)
        {
            int q = -1;
            byte priority = priorityDefault;
            Object candidate = null;
            int oldClock = 0;

            Debug.lockEnter(this, "get", null, this);

            try
            {
                synchronized (this)
                {
                    // Without a scheduler, the first item is removed and returned at once.
                    if (scheduler == null)
                    {
                        if ((candidate = queue.getFirst(true)) != null)
                        {
                            return candidate;
                        }
                        // The change clock is read under the same lock as the empty check. The
                        // waits below compare against it, so they skip sleeping if a put happened
                        // after the lock was released, since that put's notify would have been
                        // missed.
                        oldClock = queue.getChangeClock();
                    }
                    else
                    {
                        now = System.currentTimeMillis();

                        // If we have a scheduler, peek at the candidate
                        // to see if it's ready to go.

                        candidate = queue.getFirst(false);
                        // This only peeks; the item stays queued until the scheduler lets it go.
                        priority = queue.getEffectivePriority(now);
                        oldClock = queue.getChangeClock();
                    }
                }
            }
            finally
            {
                Debug.lockLeave(this, "get", null, this);
            }

            // candidate is non-null only on the scheduler path, because the other path returns
            // directly. So scheduler is non-null here.
            if (candidate != null)
            {
                // The scheduler is asked outside the lock, so a slow scheduler does not block
                // process() callers.
                long delay = scheduler.getProcessDelay(priority, candidate);

                // If there's no delay, go ahead and remove the item and
                // return it.

                if (delay <= 0)
                {
                    Debug.lockEnter(this, "get", null, this);

                    try
                    {
                        synchronized (this)
                        {
                            // If the queue changed since the peek, the head may be a different
                            // item. continue re-peeks instead of removing the wrong one, and the
                            // finally block still records the lock release.
                            if (queue.getChangeClock() != oldClock)
                                continue;

                            queue.getFirst(true); // recompute and get it.
                        }
                    }
                    finally
                    {
                        Debug.lockLeave(this, "get", null, this);
                    }

                    return candidate;
                }

                // We have an object but the scheduler doesn't want it
                // processed just yet....

                idleNotify();

                // We have something to process but its scheduler doesn't want
                // it processed this very minute, so we'll see if we can get
                // some idle work done in the mean time. As long as the idle
                // task doesn't run too long, we'll get back to the waiting
                // data soon enough.

                if (isIdle && idleWhenDelayed && idle != null)
                {
                    // target is fixed before the idle task runs, so the task's running time comes
                    // off the wait. For example, a 500 ms delay and a 200 ms idle task leave 300
                    // ms, which is then capped by idleDelay.
                    long target = System.currentTimeMillis() + delay;
                    long idleDelay = runIdleTask(false);
                    delay = target - System.currentTimeMillis();

                    // The next delay should be the shorter of the two so that
                    // we take care of the item as soon as we can, but at the
                    // same time be allowed to revisit the idle task in the
                    // meantime (if necessary).

                    delay = Math.min(delay, idleDelay);
                }

                try
                {
                    Debug.lockEnter(this, "get", null, this);

                    synchronized (this)
                    {
                        // delay > 0 matters because wait(0) blocks until notified. The clock check
                        // avoids sleeping after a put has already happened.
                        if (delay > 0 && queue.getChangeClock() == oldClock)
                            wait(delay);
                    }

                    Debug.lockLeave(this, "get", null, this);
                }
                catch (InterruptedException ex)
                {
                }
            }
            else if (shutdown)
            {
                // This is a draining shutdown with an empty queue. The idle task is forced once
                // regardless of its interval, then running goes false.
                runIdleTask(true);

                synchronized (this)
                {
                    // Shutdown the queue.

                    running = false;
                    // notifyAll wakes every other pool thread parked in wait, so each one sees
                    // running false and exits.
                    notifyAll();
                }
            }
            else
            {
                // If we have no data to process, then wait a while. If there's
                // an idle task registered, run it and see if anything has
                // been added to the queue while we were messing about with
                // it. If there isn't an idle task, we wait a while longer
                // hoping something will be added to the queue.

                if (idle != null)
                {
                    idleNotify();

                    // runIdleTask returns the time until the task is next due, and that time
                    // bounds the wait. An idle interval of 0 makes this wait(0), which lasts until
                    // notified.
                    long idleDelay = runIdleTask(false);

                    try
                    {
                        Debug.lockEnter(this, "get", null, this);

                        synchronized (this)
                        {
                            if (queue.getChangeClock() == oldClock)
                                wait(idleDelay);
                        }

                        Debug.lockLeave(this, "get", null, this);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
                else
                {
                    // As long as we are here, there is no data and nothing to
                    // do, we will alert the processor that we are idle....

                    idleNotify();

                    try
                    {
                        Debug.lockEnter(this, "get", null, this);

                        synchronized (this)
                        {
                            // The wait is capped at 120 s so the loop rechecks running and
                            // shutdown even without a notify.
                            if (queue.getChangeClock() == oldClock)
                                wait(120 * 1000L);
                        }

                        Debug.lockLeave(this, "get", null, this);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
            }
        }

        // A null result means running went false, which ends the caller's processing loop.
        if (!running)
            return null;

        return next;
    }

    /**
     * Start the processing threads.
     */
    public void start()
    {
        Debug.lockEnter(this, "start", null, this);

        synchronized (this)
        {
            if (running)
                return;

            checkQueue();

            startThreads();

            notify();
        }

        Debug.lockLeave(this, "start", null, this);
    }

    private void startThreads()
    {
        // Dead threads from a previous run are replaced slot by slot, and live ones are kept. A
        // new array is allocated only when its length differs from poolSize.
        if (threadPool == null || threadPool.length != poolSize)
            threadPool = new ProcessingThread[poolSize];

        // running is set before any thread starts, so the new thread's run loop does not exit
        // immediately.
        running = true;

        for (int ix = 0; ix < threadPool.length; ix++)
        {
            if (threadPool[ix] != null)
            {
                if (threadPool[ix].isAlive())
                    continue;

                threadPool[ix] = null;
            }

            ProcessingThreadBody body = new ProcessingThreadBody(ix);

            ProcessingThread t = createProcessingThread(group, body, name, ix);

            if (daemon)
                t.setDaemon(true);

            // The new thread first blocks on the queue lock held by the caller, so the slot
            // assignment below is in place before it runs.
            t.start();
            threadPool[ix] = t;
        }
    }

    private void checkQueue()
    {
        if (queue == null)
        {
            queue = new PriorityDeadlineQueue(priorityLimit, priorityInc);
            // Every item the queue discards is routed to processor.discard.
            queue.setDiscardHook(new PriorityDeadlineQueue.DiscardHook()
            {
                public void itemDiscarded(Object o)
                {
                    processor.discard(o);
                }
            });
        }
    }

    /**
     * Stop the queue without processing the data that is currently on the
     * queue, and without waiting for the processing threads to terminate.
     */
    public void stop()
    {
        stop(false);
    }

    /**
     * Stop and clear the queue only if it is idle and empty.
     * 
     * @return false if the queue is still running, true if it has been
     *         successfully stopped
     */
    public boolean stopIfIdle()
    {
        // The result reads running after the attempt. running stays true when the queue was busy
        // or not empty.
        stop(false, ABORT_IF_BUSY);
        return !running;
    }

    /**
     * Stop the queue. When called from within a processing thread, this does
     * not wait for the threads to terminate.
     * 
     * @param drain whether to process all requests currently on the queue
     * 
     * @see #stop(boolean,long)
     */
    public void stop(boolean drain)
    {
        // A draining stop waits for the threads to finish; a non-draining stop returns at once.
        if (drain)
            stop(drain, WAIT_FOREVER);
        else
            stop(drain, DONT_WAIT);
    }

    /**
     * Stop the queue. When called from within a processing thread, this does
     * not wait for the threads to terminate.
     * 
     * @param drain whether to process all requests currently on the queue
     * @param wait the number of milliseconds to wait to allow the thread to
     *            terminate. Use {@link #WAIT_FOREVER} to indicate that it should
     *            wait until termination before continuing. Use {@link
     *            #DONT_WAIT} to return immediately. Use {@link
     *            #ABORT_IF_BUSY} to forcibly terminate and clear the queue
     *            <B>ONLY</B> if the queue is not busy and is empty.
     */
    public void stop(boolean drain, long wait)
    {
        if (!drain)
        {
            Debug.lockEnter(this, "stop", null, this);

            try
            {
                synchronized (this)
                {
                    // ABORT_IF_BUSY changes nothing unless the queue is idle, has been created,
                    // and is empty.
                    if (wait == ABORT_IF_BUSY)
                    {
                        if (!isIdle)
                            return;

                        if (queue == null)
                            return;

                        if (!queue.isEmpty())
                            return;
                    }

                    // A non-draining stop drops the queued items and clears running. Threads exit
                    // at their next check of running.
                    clear();
                    running = false;
                }
            }
            finally
            {
                Debug.lockLeave(this, "stop", null, this);
            }
        }
        else
            shutdown = true;

        // A pool thread joining itself would never return, so callers inside the pool do not wait.
        if (isProcessingThread())
            return;

        // target is used only for timed waits. With ABORT_IF_BUSY (-2) it is already past, so the
        // timed loop below joins nothing.
        long target = System.currentTimeMillis() + wait;
        ProcessingThread[] pool = null;

        Debug.lockEnter(this, "stop", null, this);

        synchronized (this)
        {
            pool = threadPool;
            // This wakes threads parked in wait so they see the cleared running or the shutdown
            // flag promptly.
            notifyAll();
        }

        Debug.lockLeave(this, "stop", null, this);

        if (pool == null)
            return;

        boolean waiting = true;

        while (waiting)
        {
            if (wait == DONT_WAIT)
            {
                waiting = false;
                continue;
            }
            else if (wait == WAIT_FOREVER)
            {
                waiting = false;

                for (int ix = 0; ix < pool.length; ix++)
                {
                    try
                    {
                        if (pool[ix] != null)
                            pool[ix].join();
                    }
                    catch (InterruptedException ex)
                    {
                        // An interrupted join repeats the whole pass. Joins on threads that have
                        // already finished return at once.
                        waiting = true;
                    }
                    catch (Exception ex)
                    {
                        waiting = true;
                        // Any other failure drops that slot from the local copy, and the pass is
                        // retried.
                        pool[ix] = null;
                    }
                }
            }
            else
            {
                // Each join gets only what is left of the overall deadline. For example, with 1000
                // ms in all and a first thread taking 700 ms, 300 ms remain for the rest.
                long delay = target - System.currentTimeMillis();
                waiting = false;

                for (int ix = 0; ix < pool.length && delay > 0L; ix++)
                {
                    try
                    {
                        if (pool[ix] != null)
                            pool[ix].join(delay);
                    }
                    catch (InterruptedException ex)
                    {
                        waiting = true;
                    }
                    catch (Exception ex)
                    {
                        waiting = true;
                        pool[ix] = null;
                    }

                    // Since we started out with the whole delay to be
                    // apportioned to each thread, we'll remeasure it now for
                    // each thread we have to wait for so that all stops are
                    // timed relative to when they started and not just in
                    // relation to one another.

                    delay = target - System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Stop the queue without processing data that is above a certain priority
     * level. This means that high priority items will be processed but others
     * will not be processed.
     * 
     * @param minPriority the minimum priority a data item has to have if it is
     *            to be processed
     * 
     * @see #stop(byte,long)
     */
    public void stop(byte minPriority)
    {
        stop(minPriority, WAIT_FOREVER);
    }

    /**
     * Stop the queue without processing data that is above a certain priority
     * level. This means that high priority items will be processed but others
     * will not be processed.
     * 
     * @param minPriority the minimum priority a data item has to have if it is
     *            to be processed
     * @param timeout the time to wait for the thread to terminate before
     *            returning.
     */
    public void stop(byte minPriority, long timeout)
    {
        Debug.lockEnter(this, "stop", null, this);

        synchronized (this)
        {
            // Items are trimmed by minPriority first, then the remainder is drained by a shutdown
            // stop.
            if (queue != null)
                queue.clear(minPriority);
        }

        Debug.lockLeave(this, "stop", null, this);
        stop(true, timeout);
    }

    /**
     * Clear the queue.
     */
    public void clear()
    {
        Debug.lockEnter(this, "clear", null, this);

        synchronized (this)
        {
            if (queue != null)
                queue.clear();
        }

        Debug.lockLeave(this, "clear", null, this);
    }

    /**
     * Clear the queue and interrupt the processor threads that are currently
     * processing an item.
     */
    public void clearAndInterrupt()
    {
        Debug.lockEnter(this, "clear", null, this);

        synchronized (this)
        {
            if (queue != null)
                queue.clear();

            if (threadPool != null)
            {
                for (int ix = 0; ix < threadPool.length; ix++)
                {
                    // Only threads busy on an item are interrupted. The run loop clears the flag
                    // before each new item.
                    if (threadPool[ix] != null && threadPool[ix].isActive())
                        threadPool[ix].interrupt();
                }
            }
        }

        Debug.lockLeave(this, "clear", null, this);
    }

    /**
     * Is the queue empty?
     */
    public boolean isEmpty()
    {
        PriorityDeadlineQueue q = queue;

        if (q == null)
            return true;

        return queue.isEmpty();
    }

    /**
     * Dump the status of this queue to the Log
     */
    public void dumpStatus()
    {
        StringBuffer result = new StringBuffer(4096);

        Debug.lockEnter(this, "dumpStatus", null, this);

        synchronized (this)
        {
            result.append(toString() + "\n");
            result.append("Queues:  ");
            result.append(queue.toString());
            result.append("\nThread Pool:\n");

            if (threadPool != null)
            {
                for (int ix = 0; ix < threadPool.length; ix++)
                    result.append("  " + ix + ": " + threadPool[ix] + "\n");
            }
        }

        Debug.lockLeave(this, "dumpStatus", null, this);
        LogSupport.message(this, "dumpStatus", result.toString());
    }

    /**
     * Return the String representation of this priority queue.
     */
    public String toString()
    {
        long t = System.currentTimeMillis();

        return super.toString() + " " + name + " proc=" + processor
                + " sched=" + scheduler + " idle=" + idle + " idleInterval="
                + idleInterval + (idleWhenDelayed ? " idleWhenDelayed" : "")
                + " sinceIdleTask=" + (t - lastIdleTime) + " prio="
                + threadPriority + " #threads=" + poolSize + " tgrp=" + group
                + " pool=[" + getPoolStatus() + "]"
                + (isIdle ? " idle for " + (t - timeBecameIdle) : "")
                + (running ? " running" : " stopped")
                + (shutdown ? " shutdown" : "");
    }

    private String getPoolStatus()
    {
        ProcessingThread[] pool = threadPool;

        if (pool == null)
            return "<<null>>";

        StringBuffer result = new StringBuffer(256);

        for (int ix = 0; ix < pool.length; ix++)
        {
            if (ix > 0)
                result.append(',');

            ProcessingThread cur = pool[ix];
            result.append(cur);
        }

        return result.toString();
    }

    /**
     * Create a processing thread for this queue.
     */
    private ProcessingThread createProcessingThread(ThreadGroup grp,
            ProcessingThreadBody body, String baseName, int idx)
    {
        if (threadStackSize > 0)
        {
            // Threads are numbered from 1, so slot 0 is named with " #1".
            return new ProcessingThread(grp, body, baseName + " #" + (idx + 1),
                    threadStackSize);
        }
        else
        {
            return new ProcessingThread(grp, body, baseName + " #" + (idx + 1));
        }
    }

    /**
     * A specific thread for processing queue items; this implements the ideas
     * of the queued processor for one specific thread.
     */
    private class ProcessingThread extends WorkerThread
    {
        ProcessingThreadBody body = null;

        private ProcessingThread(ThreadGroup grp,
                ProcessingThreadBody body, String name)
        {
            // The priority is read at creation; later changes are picked up by the run loop.
            super(grp, body, name, threadPriority);
            this.body = body;
        }

        private ProcessingThread(ThreadGroup grp,
                ProcessingThreadBody body, String name, long stack)
        {
            super(grp, body, name, stack, threadPriority);
            this.body = body;
        }

        /**
         * Is the thread waiting for something to process?
         */
        public boolean isIdle()
        {
            return (body == null) ? true : body.idle;
        }

        /**
         * Set whether the thread is waiting for something to process
         */
        public void setIdle(boolean idle)
        {
            body.idle = idle;
        }

        /**
         * Is the thread currently processing?
         */
        public boolean isActive()
        {
            return (body == null) ? false : body.active;
        }

        /**
         * Get the current context object for this thread.
         */
        public Object getContext()
        {
            return (body == null) ? null : body.context;
        }

        /**
         * Set the context object for this thread.
         */
        public void setContext(Object ctx)
        {
            body.context = ctx;
        }

        /**
         * Get the queue slot number for this thread, a zero-based index into
         * the queue's thread pool.
         */
        int getSlotNum()
        {
            return (body == null) ? -1 : body.slot;
        }

        /**
         * Return the String representation of this processing thread.
         */
        public String toString()
        {
            return super.toString() + " slot=" + getSlotNum() + " context="
                    + getContext() + (isIdle() ? " idle" : "")
                    + (isActive() ? " active" : "")
                    + (isInterrupted() ? " interrupted" : "")
                    + (!isAlive() ? " *** DEAD ***" : "");
        }
    }

    /**
     * The Runnable implementation that is used by the ProcessingThread threads
     * to process items from the queue. Rather than having pools of threads that
     * are cycled through for various queues, each queue has an alloted number
     * of threads that process the queue's output.
     */
    private class ProcessingThreadBody implements Runnable
    {
        volatile boolean active = false;
        volatile boolean idle = true;
        int slot = -1;
        volatile Object context = null;

        ProcessingThreadBody(int slot)
        {
            super();
            this.slot = slot;
        }

        /**
         * Return the String representation of this thread object.
         */
        public String toString()
        {
            return super.toString() + " thread: "
                    + Thread.currentThread().toString();
        }

        public void run()
        {
            int tp = Thread.currentThread().getPriority();

            Debug.lockEnter(this, "run", null, MTPriorityQueue.this);

            // This empty block waits until the starting thread releases the queue lock, so
            // startThreads has stored this thread in its slot first.
            synchronized (MTPriorityQueue.this)
            {
                // Don't start until the starting thread has released the
                // queue lock.
            }

            Debug.lockLeave(this, "run", null, MTPriorityQueue.this);

            Object o = null;
            boolean stoppedNormally = false;

            try
            {
                while (running)
                {
                    // Priority changes take effect between items, never during one.
                    if (tp != threadPriority)
                    {
                        // On failure, the shared threadPriority is set back to this thread's
                        // priority, so no pool thread keeps retrying.
                        try
                        {
                            Thread.currentThread().setPriority(threadPriority);
                            tp = threadPriority;
                        }
                        catch (Throwable t)
                        {
                            // If we cannot change the priority, we are stuck
                            // with the old one.

                            threadPriority = tp;

                            LogSupport.message(this, "run",
                                    "Could not change thread priority:\n" + t);
                        }
                    }

                    o = get();

                    if (o != null)
                    {
                        if (scheduler != null)
                            scheduler.processingNotify(o);

                        try
                        {
                            Debug.lockEnter(this, "run", null,
                                    MTPriorityQueue.this);

                            try
                            {
                                synchronized (MTPriorityQueue.this)
                                {
                                    // This clears an interrupt left by clearAndInterrupt, so it
                                    // cannot reach the new item.
                                    Thread.interrupted(); // clear flag
                                    active = true;
                                    idle = false;
                                    isIdle = false;
                                    // Zeroing lastIdleTime makes the idle task due as soon as the
                                    // queue next goes idle.
                                    lastIdleTime = 0L;
                                    timeBecameIdle = 0L;
                                }
                            }
                            finally
                            {
                                Debug.lockLeave(this, "run", null,
                                        MTPriorityQueue.this);
                            }

                            // context is this thread's value from setContext. A throwable is
                            // logged, and the loop moves on to the next item.
                            processor.process(o, context);
                            active = false;
                        }
                        catch (Throwable t)
                        {
                            active = false;
                            LogSupport.exception(this, "run", t, true,
                                    "While processing: " + o);
                        }

                        o = null;
                    }
                }
                stoppedNormally = true;
            }
            catch (Throwable t)
            {
                // Don't let anyone else kill us!

                LogSupport.exception(this, "run", t, true);
            }
            finally
            {
                // The loop exits normally only when running is false, so running still true here
                // means a throwable escaped it.
                if (running)
                {
                    LogSupport.message(this, "run", "Unexpected termination "
                            + "of processing thread: " + this);

                    if (o != null)
                        LogSupport.message(this, "run", "  while processing: "
                                + o);
                }
            }

            // Clear our context and see if we are the last thread in
            // the pool. If we are, we want to clear the queue further so
            // that we don't process something that is still there and
            // consider it to have been accepted by a real thread.

            context = null;
            Thread curThread = Thread.currentThread();

            Debug.lockEnter(this, "run", null, MTPriorityQueue.this);

            try
            {
                synchronized (MTPriorityQueue.this)
                {
                    boolean lastOneOut = false;

                    ProcessingThread[] pool = threadPool;

                    // The slot check skips a slot that startThreads has already refilled with a
                    // newer thread. Only a thread that still owns its slot frees it.
                    if (pool != null
                            && slot < pool.length
                            && slot >= 0
                            && pool[slot] == curThread)
                    {
                        pool[slot] = null;

                        // The queue was restarted after this thread left its loop, so the freed
                        // slot is refilled with a new thread.
                        if (stoppedNormally && running)
                            startThreads();

                        lastOneOut = true;

                        SLOT_CHECK: for (int i = 0; i < pool.length; i++)
                        {
                            if (pool[i] != null)
                            {
                                lastOneOut = false;
                                break SLOT_CHECK;
                            }
                        }
                    }

                    // The last thread out clears what is left, so nothing stays queued with no
                    // thread to take it.
                    if (lastOneOut && queue != null)
                        queue.clear();
                }
            }
            finally
            {
                Debug.lockLeave(this, "run", null, MTPriorityQueue.this);
            }
        }
    }

    /**
     * Run the idle task. If the queue instance is not idle, if there is no idle
     * task registered for this queue, or if the idle interval has not expired,
     * then the task is not run.
     * 
     * @param force whether to run the task if the idle interval has not yet
     *            expired
     * 
     * @return the amount of time that must pass before this task should be
     *         started again
     */
    private long runIdleTask(boolean force)
    {
        Runnable task = null;

        Debug.lockEnter(this, "runIdleTask", null, this);

        synchronized (this)
        {
            if (idle == null)
                return idleInterval;

            if (!isIdle && !force)
                return idleInterval;

            // This is the time until the task is due again. For example, a last run at 10,000 ms,
            // an interval of 5,000 ms and a time of 12,000 ms give 3,000 ms. With lastIdleTime 0
            // the result is negative and the task runs now.
            long dt = lastIdleTime + idleInterval - System.currentTimeMillis();

            if (!force && dt > 0L)
                return dt;

            task = idle;
            // The time is stamped before the run, so the interval counts from the start of each
            // run.
            lastIdleTime = System.currentTimeMillis();
        }

        Debug.lockLeave(this, "runIdleTask", null, this);

        // The task runs outside the lock so it does not block process() or the other threads.
        if (task != null)
        {
            try
            {
                task.run();
            }
            catch (Throwable t)
            {
                LogSupport.exception(this, "runIdleTask", t, true);
            }
        }

        return idleInterval;
    }

    /**
     * Notify the processor that the queue is idle. This call is only actually
     * placed if the queue was not already idle, i.e. each <I>active</I> to
     * <I>idle</I> transition results in a processor notification and subsequent
     * changes in the idle state are ignored until the next queue processing.
     */
    private void idleNotify()
    {
        Debug.lockEnter(this, "idleNotify", null, this);

        synchronized (this)
        {
            // Only a busy-to-idle transition notifies; repeated calls while already idle do
            // nothing.
            if (isIdle)
                return;

            Thread t = Thread.currentThread();

            // A pool thread marks itself idle, and the queue turns idle only once every pool
            // thread is idle. A caller outside the pool sets the queue idle directly.
            if (t instanceof ProcessingThread)
            {
                ((ProcessingThread) t).setIdle(true);

                if (threadPool != null)
                {
                    for (int ix = 0; ix < threadPool.length; ix++)
                    {
                        ProcessingThread pt = threadPool[ix];

                        if (pt != null && !pt.isIdle())
                            return;
                    }
                }
            }

            isIdle = true;
            timeBecameIdle = System.currentTimeMillis();
        }

        Debug.lockLeave(this, "idleNotify", null, this);

        try
        {
            // processor.idle() is called outside the lock, and anything it throws is logged, not
            // passed on.
            processor.idle();
        }
        catch (Throwable ex)
        {
            LogSupport.exception(this, "idleNotify", ex, true);
        }
    }
}
