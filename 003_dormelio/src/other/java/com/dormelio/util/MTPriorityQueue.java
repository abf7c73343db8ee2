package com.dormelio.util;

import java.util.NoSuchElementException;

/**
 * A simple, efficient priority queue with multiple worker threads and a
 * fixed set of priorities.
 * 
 */
public class MTPriorityQueue {
    /** The return value when a queued object is not found. */
    public static final byte NOT_FOUND            = (byte)-1;

    /** The priority for highest priority entries. */
    public static final byte IMMEDIATE_PRIORITY   = (byte)0;

    /** The priority for higher priority entries. */
    public static final byte HIGH_PRIORITY        = (byte)1;

    /** The priority for normal or most common entries. */
    public static final byte NORMAL_PRIORITY      = (byte)2;

    /** The priority for lower priority entries. */
    public static final byte LOW_PRIORITY         = (byte)3;

    /** The priority for lowest priority entries. */
    public static final byte BACKGROUND_PRIORITY  = (byte)4;

    /** The number of queues, one for each priority. */
    public static final int  N_QUEUES             = 5;

    /** The maximum deadline value if a queue is empty. */
    private static final long MAX_DEADLINE        = Long.MAX_VALUE;

    /**
     * Constant for <code>stop()</code> calls to immediately trigger stoppage
     * without waiting.
     */
    public static final long DONT_WAIT            = -1;

    /** Constant for <code>stop()</code> calls to trigger stoppage
        without any time constraints. */
    public static final long WAIT_FOREVER         = 0;

    /** Constant for <code>stopIfIdle()</code> calls to return an
        abort indication if the queue is active, busy, or has non-empty
        queues at the time of the call. */
    public static final long ABORT_IF_BUSY        = -2;

    /** Human-readable equivalents of priority numbers. */
    private static final String PRIORITIES[]      = {
        "immediate",
        "high",
        "normal",
        "low",
        "background"
    };

    /** The default name to use for the queue. */
    public static final String DEFAULT_NAME       = "PriorityQueue";

    /** The object that will process dequeued entries. */
    private QueuedProcessor    processor          = null;

    /** The object that will schedule processing timings. */
    private PriorityScheduler  scheduler          = null;

    /** The queues, one for each priority. */
    private QueueHead          queue[]            = new QueueHead[N_QUEUES];

    /** The pool of threads for processing. */
    private ProcessingThread   threadPool[]       = null;

    /** The number of threads processing. */
    private int                poolSize           = 0;

    /** The priority of threads processing. */
    private volatile int       threadPriority     = Thread.NORM_PRIORITY;

    /** The stack size of threads processing. */
    private long               threadStackSize   = 0;

    /** The thread group to put the threads in. */
    private ThreadGroup        group              = null;

    /** The name to use for the thread when it starts. */
    private String             name               = null;

    /** The number of milliseconds aging priority to use. */
    private long               priIncMsecs        = 2000000000000L;

    /** The value to allow us to recognize changes in our lists. */
    private int                changeClock        = 0;

    /** Flag for whether threads should be daemon threads. */
    private boolean            daemon             = false;

    /** Flag for whether our threads should currently be running. */
    private volatile boolean   running            = false;

    /** Flag for whether we are shutting down. */
    private volatile boolean   shutdown           = false;

    /**
     * Flag for whether this queue is enabled (default <code>true</code>). If
     * not enabled, new requests are not allowed and are discarded.
     */
    private volatile boolean   enabled            = true;

    /** The idle state processor. */
    private Runnable           idle               = null;

    /** Whether the processor is in the idle state. */
    private boolean            isIdle             = true;

    /** The time at which the last idle call started. */
    private long               lastIdleTime       = 0;

    /**
     * The time interval to wait between idle calls (default is 5 seconds).
     */
    private volatile long      idleInterval       = 5000;

    /**
     * Whether to idle if we are delaying processing due to an enqueued item
     * not having reached its delay deadline.
     */
    private volatile boolean   idleWhenDelayed    = false;

    /** Class object for the QueueEntry object. */
    static Class               queueEntryClass;

    /**
     * Creates a priority queue using the default name and a single processing
     * thread.
     *
     * @param proc the object to use to process dequeued entries.
     */
    public MTPriorityQueue(QueuedProcessor proc)
    {
        this(DEFAULT_NAME, proc, null, 1);
    }

    /**
     * Creates a priority queue with a multiple processcing threads and
     * using the default name.
     *
     * @param proc the object to use to process dequeued entries.
     * @param nThreads the number of processing threads to use.
     */
    public MTPriorityQueue(QueuedProcessor proc, int nThreads)
    {
        this(DEFAULT_NAME, proc, null, nThreads);
    }

    /**
     * Creates a priority queue using the default name and a single processing
     * thread, but with a priority processor to determine priority increment
     * times during processing.
     *
     * @param proc the object to use to process dequeued entries.
     * @param sched the object to use to schedule processing times.
     */
    public MTPriorityQueue(QueuedProcessor proc, PriorityScheduler sched)
    {
        this(DEFAULT_NAME, proc, sched, 1);
    }

    /**
     * Creates a priority queue with a multiple processcing threads and
     * using the default name, but with a priority scheduler object
     * to determine priority increment times during processing.
     *
     * @param proc the object to use to process dequeued entries.
     * @param sched the object to use to schedule processing times.
     * @param nThreads the number of processing threads to use.
     */
    public MTPriorityQueue(QueuedProcessor proc, PriorityScheduler sched,
                           int nThreads)
    {
        this(DEFAULT_NAME, proc, sched, nThreads);
    }

    /**
     * Creates a named (for debugging) priority queue using a single
     * processing thread.
     *
     * @param nm the name to use for the queue (i.e., debugging purposes).
     * @param proc the object to use to process dequeued entries.
     */
    public MTPriorityQueue(String nm, QueuedProcessor proc)
    {
        this(nm, proc, null, 1);
    }

    /**
     * Creates a named (for debugging) priority queue using multiple
     * processing threads.
     *
     * @param nm the name to use for the queue (i.e., debugging purposes).
     * @param proc the object to use to process dequeued entries.
     * @param nThreads the number of processing threads to use.
     */
    public MTPriorityQueue(String nm, QueuedProcessor proc, int nThreads)
    {
        this(nm, proc, null, nThreads);
    }

    /**
     * Creates a named (for debugging), single-threaded priority queue with
     * an explicit scheduler object for scheduling processing times.
     *
     * @param nm the name to use for the queue (i.e., debugging purposes).
     * @param proc the object to use to process dequeued entries.
     * @param sched the object to use to schedule processing times.
     */
    public MTPriorityQueue(String nm, QueuedProcessor proc,
                           PriorityScheduler sched)
    {
        this(nm, proc, sched, 1);
    }

    /**
     * Creates a named (for debugging), multi-threaded priority queue with
     * an explicit scheduler object for scheduling processing times.
     *
     * @param nm the name to use for the queue (i.e., debugging purposes).
     * @param proc the object to use to process dequeued entries.
     * @param sched the object to use to schedule processing times.
     * @param nThreads the number of processing threads to use.
     */
    public MTPriorityQueue(String nm, QueuedProcessor proc,
                           PriorityScheduler sched, int nThreads)
    {
        name = nm;
        processor = proc;
        scheduler = sched;
        poolSize = nThreads;
        for (int i = 0; i < N_QUEUES; i++) {
            queue[i] = new QueueHead();
            // Each priority's deadline is offset by its index times the increment, so a lower
            // priority wins only once its head has waited that much longer. With the default
            // 2000000000000 ms increment the offsets run from 0 to 8000000000000 ms, which keeps
            // strict priority order in practice. With 1000 ms, a normal head (offset 2000) that
            // became head at 10000 has deadline 12000 and goes before an immediate item arriving
            // at 12500.
            queue[i].setBaseDeadline(i * priIncMsecs);
        }
    }

    /**
     * Causes subsequently created processing threads to be treated like daemon
     * threads.
     *
     * @param on <code>true</code> to set the queue threads as daemon threads.
     */
    public void setDaemon(boolean on)
    {
        // Daemon status is applied as threads are created, so it is fixed once the pool exists.
        if (threadPool != null) {
            throw new IllegalThreadStateException
                ("Processing thread pool has been started.");
        }
        daemon = on;
    }

    /**
     * Gets whether this queue's threads are daemon threads.
     *
     * @return <code>true</code> if the queue threads are daemon threads.
     */
    public boolean isDaemon()
    {
        return daemon;
    }

    /**
     * Gets the processing object.
     *
     * @return the processing object.
     */
    public QueuedProcessor getProcessor()
    {
        return (processor);
    }

    /**
     * Gets the scheduling object used to schedule deadlines for aging
     * of queue entries. If <code>null</code>, default scheduling is
     * in effect.
     *
     * @return the priority scheduler object; may be <code>null</code> if
     * the processor is just using default queue deadline aging.
     */
    public PriorityScheduler getScheduler()
    {
        return (scheduler);
    }

    /**
     * Sets the threads group to use for the processing threads for
     * this queue. This must be done before any items are enqueued
     * or changed in priority.
     *
     * @param grp the thread group to use.
     */
    public void setThreadGroup(ThreadGroup grp)
    {
        // Only threads created after this call join the group; existing workers keep theirs.
        group = grp;
    }

    /**
     * Gets the priority to use on processing threads.
     *
     * @return the processing thread priority.
     */
    public int getThreadPriority()
    {
        return threadPriority;
    }

    /**
     * Sets the priority to use on processing threads. Running threads
     * pick up the change before taking their next entry.
     *
     * @param priority the new priority.
     */
    public void setThreadPriority(int priority)
    {
        threadPriority = priority;
    }

    /**
     * Gets the stack size to use on subsequently created processing threads.
     *
     * @return the processing thread stack size.
     */
    public int getThreadStackSize()
    {
        // Stored as a long but returned as an int.
        return (int)threadStackSize;
    }

    /**
     * Sets the stack size to use on subsequently created processing
     * threads, if the VM support it. It is only valid as a suggestion to
     * the VM.
     *
     * @param size the new stack size.
     */
    public void setThreadStackSize(int size)
    {
        threadStackSize = (long)size;
    }

    /**
     * Gets the incremental value, in milliseconds, of the priority aging
     * for this queue.
     *
     * @return the priority aging increment value.
     */
    public long getPriorityIncrementInterval()
    {
        return (priIncMsecs);
    }

    /**
     * Sets the incremental value, in milliseconds, of the priority aging
     * for this queue.
     *
     * @param msecs the priority aging increment value.
     */
    public void setPriorityIncrementInterval(long msecs)
    {
        priIncMsecs = msecs;
        for (int i = 0; i < queue.length; i++) {
            // Heads already queued keep the deadline computed under the old increment; the new
            // offset applies when a queue next gets a new head.
            queue[i].setBaseDeadline(i * priIncMsecs);
        }
    }

    /**
     * Sets the task to execute when idle, if any.
     * This also starts a running idle queue if one is not already
     * running.
     *
     * @param task the task to run when idle, or <code>null</code>
     * to reset the idle task to nothing.
     */
    public void setIdleTask(Runnable task)
    {
        Debug.lockEnter(this, "setidleTask", null, this);
        synchronized (this) {
            idle = task;
            if (!enabled) return;
            if (idle == null) return;
            // A non-null idle task starts the workers even with nothing queued, so they can run it
            // on its interval.
            startThreads();
            notify();
        }
        Debug.lockLeave(this, "setidleTask", null, this);
    }

    /**
     * Gets the idle task, if any.
     *
     * @return the idle task.
     */
    public Runnable getIdleTask()
    {
        return idle;
    }

    /**
     * Sets the interval at which to execute the idle task, if any.
     * This also starts a running idle queue if one is not already
     * running.
     *
     * @param interval the time, in milliseconds, to wait between
     * idle calls.
     */
    public void setIdleInterval(long interval)
    {
        idleInterval = interval;
        Debug.lockEnter(this, "setIdleInterval", null, this);
        synchronized (this) {
            if (!enabled) return;
            if (idle == null) return;
            startThreads();
            notify();
        }
        Debug.lockLeave(this, "setIdleInterval", null, this);
    }

    /**
     * Gets the interval at which to execute the idle task.
     *
     * @return the interval, in milliseconds in between idle calls.
     */
    public long getIdleInterval()
    {
        return (idleInterval);
    }

    /**
     * Sets whether to execute the idle task when contents are
     * present but are held off because the processing thread
     * is waiting for a delayed processing timeout.
     *
     * @param whenDelayed <code>true</code> to idle while
     * we're waiting for a delayed processing.
     */
    public void setIdleWhenDelayed(boolean whenDelayed)
    {
        idleWhenDelayed = whenDelayed;
    }

    /**
     * Returns whether to execute the idle task when contents are
     * present but are held off because the processing thread
     * is waiting for a delayed processing timeout.
     *
     * @return <code>true</code> if we should idle while
     * we're waiting for a delayed processing.
     */
    public boolean isIdleWhenDelayed()
    {
        return (idleWhenDelayed);
    }

    /**
     * Determines if the current thread is one of our processing threads.
     *
     * @return <code>true</code> if called from a processing thread,
     * <code>false</code> otherwise.
     */
    public boolean isProcessingThread()
    {
        // Compares by reference against a snapshot of the pool; false before any worker has been
        // started.
        ProcessingThread[]      pool = threadPool;

        if (pool == null) return (false);
        for (int ix = 0; ix < pool.length; ix++) {
            if (pool[ix] == Thread.currentThread()) return (true);
        }
        return (false);
    }

    /**
     * Activates or deactivates processing on this queue. If inactive, then
     * no new requests for processing are allowed and additional requests are
     * discarded.
     *
     * @param isEnabled <code>true</code> to enable processing.
     */
    public void setEnabled(boolean isEnabled)
    {
        enabled = isEnabled;
    }

    /**
     * Gets whether this queue is enabled for processing.
     *
     * @return <code>true</code> if enabled, false otherwise.
     */
    public boolean isEnabled()
    {
        return (enabled);
    }

    /**
     * Sets the state for the context for the data currently being processed.
     * This context data will be passed to the processor if it is for the queue
     * processing the current thread. This must be called from within the data
     * processing method (see {@link QueuedProcessor#process QueuedProcessor}
     * or a <code>RuntimeException</code> will be thrown.
     *
     * @param data the context data.
     *
     * @exception RuntimeException
     * if not called from a processing thread, or the processing thread was
     * involved with a different queue.
     */
    public void setContext(Object data)
    {
        ProcessingThread[] pool = threadPool;

        if (pool != null) {
            for (int ix = 0; ix < pool.length; ix++) {
                ProcessingThread pt = (ProcessingThread)pool[ix];
                // Only a worker of this queue may set context; it is kept per thread and passed
                // with each item that thread processes.
                if (pt == Thread.currentThread()) {
                    pt.setContext(data);
                    return;
                }
            }
        }
        throw (new RuntimeException("Not processing thread"));
    }

    /**
     * Determines if processing threads are currently active. Note that the
     * processing threads may be efficiently recycled if the queue becomes
     * empty as soon as they finish processing the current item, so a false
     * reading here needs to be qualified with whether the queue is empty.
     *
     * @return <code>true</code> if processing threads are currently alive.
     */
    public boolean isProcessing()
    {
        ProcessingThread[]      pool = threadPool;
        ProcessingThread        pt;

        if (pool == null) return (false);

        for (int ix = 0; ix < pool.length; ix++) {
            pt = (ProcessingThread)pool[ix];
            if (pt == null) continue;
            if (pt.isAlive()) return (true);
        }
        return (false);
    }

    /**
     * Determines if this queue is currently busy processing an entry or just
     * waiting for processing items. Note that if no items are on the queue
     * and it is busy, it most likely is running an idle task.
     *
     * @return <code>true</code> if this processing thread was spawned via
     * <code>process()</code> is still busy, <code>false</code> if the thread
     * is idle.
     */
    public boolean isBusy()
    {
        // Read without the lock, so the answer can already be stale.
        return ((isIdle) ? false : true);
    }

    /**
     * Adds an item to the processing queue at the normal priority level.
     *
     * @param o the object being queued.
     *
     * @return <code>true</code> if it was accepted into the queue, or
     * <code>false</code> if the object is being refused.
     * 
     * @see #process(Object, byte)
     */
    public boolean process(Object o)
    {
        return (process(o, NORMAL_PRIORITY));
    }

    /**
     * Adds an item to the processing queue.
     *
     * @param o the object being queued.
     * @param priority the processing priority (0 = immediate, 1 = high,
     * 2 = normal, 3 = low, 4 = background).
     *
     * @return <code>true</code> if it was accepted into the queue, or
     * <code>false</code> if the queue has been shut down or the object
     * cannot be accepted.
     */
    public boolean process(Object o, byte priority)
    {
        // These checks run without the lock; disabling does not remove items already queued.
        if (shutdown) return (false);
        if (!enabled) return (false);
        // Out-of-range priorities are clamped, not rejected: -5 becomes immediate, 9 becomes
        // background.
        if (priority < 0) priority = IMMEDIATE_PRIORITY;
        if (priority > BACKGROUND_PRIORITY) priority = BACKGROUND_PRIORITY;

        Debug.lockEnter(this, "process", null, this);
        synchronized (this) {
            queue[priority].addLast(o);
            // Bumping the clock makes a worker between scanning and waiting rescan instead of
            // sleeping past this item.
            changeClock++;
            startThreads();
            // One worker is woken per enqueued item.
            notify();
        }
        Debug.lockLeave(this, "process", null, this);
        return (true);
    }

    /**
     * Removes an object from the queue.
     *
     * @param o the object to remove
     * @param priority the priority the object was queued at. If you do not
     * know it, you will need to call {@link #isQueued isQueued()} and then
     * remove the object from the specific queue it was found in.
     *
     * @see #isQueued
     */
    public void remove(Object o, byte priority)
    {
        if (priority < 0) priority = IMMEDIATE_PRIORITY;
        if (priority > BACKGROUND_PRIORITY) priority = BACKGROUND_PRIORITY;

        Debug.lockEnter(this, "remove", null, this);
        synchronized (this) {
            // Identity match, first occurrence only at that priority; unlike clear(), the
            // processor's discard is not called.
            queue[priority].findAndRemove(o);
            changeClock++;
        }
        Debug.lockLeave(this, "remove", null, this);
    }

    /**
     * Determines the position of the first occurrence of the specified
     * object in the queue, if any.
     *
     * @param o the object to check for.
     *
     * @return the index of the queue the object is enqueued to, or
     * {@link #NOT_FOUND} if it is not enqueued.
     */
    public int isQueued(Object o)
    {
        Debug.lockEnter(this, "isQueued", null, this);
        try {
            synchronized (this) {
                for (int ix = 0; ix < queue.length; ix++) {
                    // Scans from immediate to background, so an object queued at several
                    // priorities reports the highest one.
                    if (queue[ix].isQueued(o)) return (ix);
                }
                return ((int)NOT_FOUND);
            }
        } finally {
            Debug.lockLeave(this, "isQueued", null, this);
        }
    }

    /**
     * Gets the first object with the highest priority and nearest deadline
     * (the lowest priority number first).
     *
     * @return the next entry to be processed, or <code>null</code> if the
     * queue has been shut down.
     */
    private Object get()
    {
        Object  next = null;

        // Entries are returned from inside the loop; falling out of it means running went false,
        // and the caller then gets null.
        main_loop:
        while (next == null && running) {
            long   deadline;
            int    q = -1;
            Object candidate = null;
            int    oldClock = 0;

            Debug.lockEnter(this, "get", null, this);
            try {
                synchronized (this) {
                    deadline = Long.MAX_VALUE;
                    for (byte priority = IMMEDIATE_PRIORITY;
                         priority <= BACKGROUND_PRIORITY;
                         priority++)
                    {
                        long qDeadline = queue[priority].getDeadline();
                        // Strict less-than keeps the lower-numbered priority on equal deadlines.
                        // Empty queues report Long.MAX_VALUE, so when every queue is empty q stays
                        // -1.
                        if (qDeadline < deadline) {
                            q = priority;
                            deadline = qDeadline;
                        }
                    }
                    // q is an int and NOT_FOUND the byte -1, so this compares -1 with -1.
                    if (q != NOT_FOUND) {
                        if (scheduler == null) {
                            // Without a scheduler the earliest deadline is taken at once; this
                            // path does not advance changeClock.
                            return (queue[q].removeFirst());
                        }
                        candidate = queue[q].getFirst();
                    }
                    oldClock = changeClock;
                }
            } finally {
                Debug.lockLeave(this, "get", null, this);
            }
            if (candidate != null) {
                long now = System.currentTimeMillis();
                deadline -= now;
                if (deadline < 0) deadline = 0;
                // Maps the time left before this queue's deadline onto a priority level, rounding
                // up to whole increments, and passes it to the scheduler. With a 1000 ms increment
                // and 1500 ms left, (1500 + 999) / 1000 gives 2; a deadline already reached gives
                // 0. With the default increment the result stays within 0 to 4.
                byte priority = (byte)((deadline + priIncMsecs - 1) / priIncMsecs);
                long delay = scheduler.getProcessDelay(priority, candidate);
                if (delay <= 0) {
                    Debug.lockEnter(this, "get", null, this);
                    try {
                        synchronized (this) {
                            // The lock was released while the scheduler was consulted, so another
                            // worker, process(), remove() or clear() may have changed the queues.
                            // A recorded change or a different head restarts the selection, so the
                            // removed entry is always the one that was checked.
                            if (changeClock != oldClock) continue main_loop;
                            if (queue[q].isEmpty()) continue main_loop;
                            if (queue[q].getFirst() != candidate) continue main_loop;
                            queue[q].removeFirst();
                            changeClock++;
                        }
                    } finally {
                        Debug.lockLeave(this, "get", null, this);
                    }
                    return (candidate);
                }
                // A candidate held back by the scheduler counts as idle time for this worker.
                idleNotify();
                if (isIdle && idleWhenDelayed && idle != null) {
                    // Runs the idle task while the head item is held back. Afterwards it waits
                    // only for what is left of the original delay, or until the idle task is due
                    // again if that is sooner. Example: a 3000 ms delay and a task taking 1000 ms
                    // leave 2000 ms.
                    long target = System.currentTimeMillis() + delay;
                    long idleDelay = runIdleTask(false);
                    delay = target - System.currentTimeMillis();
                    delay = Math.min(delay, idleDelay);
                }
                try {
                    Debug.lockEnter(this, "get", null, this);
                    synchronized (this) {
                        // Waiting only while the clock is unchanged means a notify() sent while
                        // the lock was released is not slept through. The delay > 0 test matters
                        // because wait(0) has no timeout, and the delay can reach zero or less
                        // after the idle task has run.
                        if ((delay > 0) && (changeClock == oldClock))
                            this.wait(delay);
                    }
                    Debug.lockLeave(this, "get", null, this);
                }
                catch (InterruptedException ex) { }
            } else if (shutdown) {
                // Reached on a draining stop once every queue is empty. The idle task runs one
                // last time regardless of its interval, then running is cleared and all workers
                // are woken so each leaves its loop.
                runIdleTask(true);
                synchronized (this) {
                    running = false;
                    changeClock++;
                    notifyAll();
                }
            } else if (idle != null) { // we're in idle mode
                idleNotify();
                long idleDelay = runIdleTask(false);
                try {
                    Debug.lockEnter(this, "get", null, this);
                    synchronized (this) {
                        // idleDelay is the time until the idle task is next due, or the whole
                        // interval when it has just run; an idleInterval of zero makes this wait
                        // untimed.
                        if (changeClock == oldClock)
                            this.wait(idleDelay);
                    }
                    Debug.lockLeave(this, "get", null, this);
                }
                catch (InterruptedException ex) { }
            } else {
                idleNotify();
                try {
                    Debug.lockEnter(this, "get", null, this);
                    synchronized (this) {
                        // The clock check skips the wait if anything changed since the queues were
                        // scanned.
                        if (changeClock == oldClock)
                            this.wait(120000); // maintained every couple minutes
                    }
                    Debug.lockLeave(this, "get", null, this);
                }
                catch (InterruptedException ex) { }
            }
        }

        if (running) {
            return (next);
        }
        return (null);
    }

    /** Starts the processing threads if not already started. */
    private void startThreads()
    {
        // Called with the lock held from process(), setIdleTask() and setIdleInterval(). The pool
        // array is sized once from poolSize. Each call refills slots whose thread has died, so a
        // lost worker is replaced on the next enqueue. With a pool size of zero no worker is ever
        // started.
        if (threadPool == null) {
            threadPool = new ProcessingThread[poolSize];
        }
        // After a non-draining stop() only running was cleared, so a later enqueue starts the
        // workers again. A draining stop also sets shutdown, which makes process() refuse items.
        running = true;
        for (int ix = 0; ix < threadPool.length; ix++) {
            if (threadPool[ix] != null) {
                if (threadPool[ix].isAlive()) continue;
                threadPool[ix] = null;
            }
            ProcessingThreadBody body = new ProcessingThreadBody(ix);
            ProcessingThread     t =
                createProcessingThread(group, body, name, ix);
            if (daemon) {
                t.setDaemon(true);
            }
            t.start();
            threadPool[ix] = t;
        }
    }

    /**
     * Tells this queue to stop processing, immediately (no waiting
     * for dequeued operations to complete). Queued objects are simply
     * discarded.
     */
    public void stop()
    {
        stop(false);
    }

    /**
     * Stops the queue if it is idle and all of its priority queues are
     * empty; otherwise the request to stop is abandoned and the queue
     * keeps running.
     *
     * @return <code>true</code> if the queue was stopped, <code>false</code>
     * if it is still running.
     */
    public boolean stopIfIdle()
    {
        stop(false, ABORT_IF_BUSY);
        // If the queue was never started, running is already false and this reports it as stopped.
        return (!running);
    }

    /**
     * Tells this queue to stop processing. A clean stop lets items in the
     * queue at the time of the shutdown be processed first and waits for
     * the processing threads to finish; otherwise it does not wait.
     *
     * @param drain <code>true</code> to shut down smoothly, adding no new
     * items and canceling idle processing.
     */
    public void stop(boolean drain)
    {
        if (drain) {
            stop (drain, WAIT_FOREVER);
        } else {
            stop(drain, DONT_WAIT);
        }
    }

    /**
     * Tells this queue to stop processing, with either a clean or dirty
     * wait and either return immediately or wait for a specific amount
     * of time.
     *
     * @param drain <code>true</code> to shut down smoothly, adding no new
     * items and canceling idle processing.
     * @param wait the time in milliseconds to wait for the thread pool to
     * terminate, {@link #DONT_WAIT} to wait hardly at all, {@link #WAIT_FOREVER}
     * to do a full <code>Thread.join()</code> wait on all current processing
     * threads, or {@link #ABORT_IF_BUSY} to abort the stop request if there
     * is any activity going on at the time of the call.
     */
    public void stop(boolean drain, long wait)
    {
        if (!drain) {
            Debug.lockEnter(this, "stop", null, this);
            try {
                synchronized (this) {
                    if (wait == ABORT_IF_BUSY) {
                        // ABORT_IF_BUSY abandons the stop when any worker is busy or any queue
                        // holds entries, leaving running as it was.
                        if (!isIdle) return;
                        for (int ix = 0; ix < queue.length; ix++) {
                            if (!queue[ix].isEmpty()) return;
                        }
                    }
                    // Non-draining stop: queued entries go to processor.discard() and running is
                    // cleared, so workers leave after their current item.
                    clear();
                    running = false;
                    changeClock++;
                }
            } finally {
                Debug.lockLeave(this, "stop", null, this);
            }
        } else {
            // Draining stop: process() now refuses new items. Workers keep taking queued entries
            // until all queues are empty, then clear running themselves.
            shutdown = true;
        }

        /*
         * If the thread trying to stop things is our queue processor, then we
         * can't wait for threads in our queue to finish or we block our queue,
         * so get out of here.
         */
        if (isProcessingThread()) return;

        // For DONT_WAIT and WAIT_FOREVER the target is unused. With ABORT_IF_BUSY it lies two
        // milliseconds in the past, so a stop that went ahead returns without joining.
        long target = System.currentTimeMillis() + wait;
        ProcessingThread[] pool = null;
        Debug.lockEnter(this, "stop", null, this);
        synchronized (this) {
            pool = threadPool;
            // Wakes workers blocked in get() so they see the cleared running flag or the shutdown
            // flag promptly.
            this.notifyAll();
        }
        Debug.lockLeave(this, "stop", null, this);
        if (pool == null) return;
        boolean waiting = true;
        while (waiting) {
            if (wait == DONT_WAIT) {
                waiting = false;
            } else if (wait == WAIT_FOREVER) {
                waiting = false;
                for (int ix = 0; ix < pool.length; ix++) {
                    try {
                        if (pool[ix] != null) pool[ix].join();
                    } catch (InterruptedException ex) {
                        // An interrupt of the stopping thread does not end a full wait; the joins
                        // are repeated.
                        waiting = true;
                    } catch (Exception ex) {
                        waiting = true;
                        // pool is the same array as threadPool, so this empties the slot in the
                        // live pool.
                        pool[ix] = null;
                    }
                }
            } else {
                // Each join gets only what remains of the overall wait, so all threads share one
                // time budget.
                long delay = target - System.currentTimeMillis();
                waiting = false;
                for (int ix = 0; (ix < pool.length) && (delay > 0); ix++) {
                    try {
                        if (pool[ix] != null) pool[ix].join(delay);
                    } catch (InterruptedException ex) {
                        waiting = true;
                    } catch (Exception ex) {
                        waiting = true;
                        pool[ix] = null;
                    }
                    delay = target - System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Stops this queue for all processing below the given priority.
     * This means that anything at lower priorities than the given one
     * will not be processed in the future!
     *
     * @param minPriority the minimum priority of processing allowed to
     * continue. All priorities lower priority than this will be stopped
     * immediately.
     */
    public void stop(byte minPriority)
    {
        stop(minPriority, WAIT_FOREVER);
    }

    /**
     * Stops this queue for all processing below the given priority.
     * This means that anything at lower priorities than the given one
     * will not be processed in the future! The processing level completes
     * any current entries at the given priority level or higher but cancels
     * any pending items at lower priority levels.
     *
     * @param minPriority the minimum priority of processing allowed to
     * continue. All priorities lower priority than this will be stopped
     * immediately.
     * @param wait the time in milliseconds to wait for these threads to
     * stop this until they complete, or {@link #DONT_WAIT} to wait for
     * none of them.
     */
    public void stop(byte minPriority, long wait)
    {
        Debug.lockEnter(this, "stop", null, this);
        synchronized (this) {
            // Discards, through the processor, entries at priority numbers above minPriority. For
            // NORMAL_PRIORITY that means the low and background queues. The rest are then drained.
            for (int i = minPriority + 1; i < N_QUEUES; i++)
                queue[i].clear(processor);
            changeClock++;
        }
        Debug.lockLeave(this, "stop", null, this);

        stop(true, wait);
    }

    /**
     * Removes all entries and prevents further ones from executing, but does
     * not shut down the queue. Queues and processors for all priorities are
     * cleared. There is no accommodation for waiting for the processor's
     * current item.
     */
    public void clear()
    {
        Debug.lockEnter(this, "clear", null, this);
        synchronized (this) {
            for (int i = 0; i < N_QUEUES; i++)
                queue[i].clear(processor);
            changeClock++;
        }
        Debug.lockLeave(this, "clear", null, this);
    }

    /**
     * Removes all entries and prevents further ones from executing, but does
     * not shut down the queue. Queues and processors for all priorities are
     * cleared. Any processing threads still working on an entry are
     * interrupted.
     */
    public void clearAndInterrupt()
    {
        Debug.lockEnter(this, "clear", null, this);
        synchronized (this) {
            for (int i = 0; i < N_QUEUES; i++)
                queue[i].clear(processor);
            changeClock++;
            if (threadPool != null) {
                for (int ix = 0; ix < threadPool.length; ix++) {
                    if ((threadPool[ix] != null)
                            && threadPool[ix].isActive())
                    {
                        // Only workers marked active, inside processor.process(), are interrupted;
                        // waiting workers are left alone.
                        threadPool[ix].interrupt();
                    }
                }
            }
        }
        Debug.lockLeave(this, "clear", null, this);
    }

    /**
     * Indicates whether this queue is empty.
     *
     * @return <code>true</code> if all priority queues are empty.
     */
    public boolean isEmpty()
    {
        boolean empty = true;

        Debug.lockEnter(this, "isEmpty", null, this);
        synchronized (this) {
            for (int i = 0; i < N_QUEUES; i++) {
                if (!queue[i].isEmpty()) {
                    empty = false;
                    break;
                }
            }
        }
        Debug.lockLeave(this, "isEmpty", null, this);
        return (empty);
    }

    /**
     * Dumps our current status and contents of our individual queues to
     * the debugging log.
     */
    public void dumpStatus()
    {
        StringBuffer result = new StringBuffer(4096);

        Debug.lockEnter(this, "dumpStatus", null, this);
        synchronized (this) {
            result.append(toString() + "\n");
            result.append("Queues:\n");
            for (int ix = 0; ix < N_QUEUES; ix++) {
                result.append("  " + ix + ": "
                              + queue[ix] + "\n");
            }

            result.append("Thread Pool:\n");
            if (threadPool != null) {
                for (int ix = 0; ix < threadPool.length; ix++) {
                    result.append("  " + ix + ": "
                                  + threadPool[ix] + "\n");
                }
            }
        }
        Debug.lockLeave(this, "dumpStatus", null, this);

        // The text is built under the lock and logged after it is released.
        Debug.message(this, "dumpStatus", result.toString());
    }

    /**
     * Gets a human-readable identification string for this queue.
     *
     * @return a text description of this queue.
     */
    public String toString()
    {
        return (super.toString() + " " + name
                + " proc=" + processor
                + " sched=" + scheduler
                + " idle=" + idle
                + " idleInterval=" + idleInterval
                + (idleWhenDelayed ? " idleWhenDelayed" : "")
                + " sinceIdle=" + (System.currentTimeMillis()-lastIdleTime)
                + " prio=" + threadPriority
                + " #threads=" + poolSize
                + " tgrp=" + group
                + " pool=[" + getPoolStatus() + "]"
                + ((isIdle) ? " idle" : "")
                + ((running) ? " running" : "")
                + ((shutdown) ? " shutdown" : ""));
    }

    /**
     * Gets a human-readable description of the pool status.
     *
     * @return a text version of the pool contents.
     */
    private String getPoolStatus()
    {
        ProcessingThread[] pool = threadPool;

        if (pool == null) return ("<<null>>");
        StringBuffer result = new StringBuffer(256);
        for (int ix = 0; ix < pool.length; ix++) {
            if (ix > 0) result.append(',');
            ProcessingThread cur = (ProcessingThread)pool[ix];
            result.append(cur);
        }
        return (result.toString());
    }

    /**
     * Creates, but does not start, a new processing thread.
     */
    private ProcessingThread createProcessingThread(ThreadGroup grp,
                                                    ProcessingThreadBody body,
                                                    String baseName,
                                                    int idx)
    {
        // The stack size is passed only when it is positive and the thread class supports it;
        // otherwise the default stack is used.
        if (ProcessingThread.SUPPORTS_STACK_SIZE
            && (threadStackSize > 0L))
        {
            // Threads are numbered from 1, so with the default name slot 0 is "PriorityQueue #1".
            return (new ProcessingThread(this,
                                         grp,
                                         body,
                                         baseName + " #" + (idx + 1),
                                         threadStackSize));
        }
        return (new ProcessingThread(this,
                                     grp,
                                     body,
                                     baseName + " #" + (idx + 1)));
    }

    /**
     * If an idle operation has been requested, runs it if the
     * idle interval has passed.
     *
     * @param force <code>true</code> to run the task even if not
     * supposed to run now.
     *
     * @return the suggested number of milliseconds to delay new work
     * till expiration of the idle task if it was not run.
     */
    private long runIdleTask(boolean force)
    {
        Runnable                task;

        Debug.lockEnter(this, "idleNotify", null, this);
        synchronized (this) {
            // Without a task, or while any worker is busy and the call is not forced, nothing runs
            // and a full interval is suggested before the next check.
            if (idle == null) return (idleInterval);
            if (!isIdle && !force) {
                return (idleInterval);
            }

            long dt = lastIdleTime + idleInterval
                - System.currentTimeMillis();
            // Runs the task at most once per interval, measured from its last start. Example: last
            // start at 10000, interval 5000 and now 12000 give dt 3000, which is returned as the
            // time to wait.
            if (!force && (dt > 0)) {
                return (dt);
            }
            task = idle;
            lastIdleTime = System.currentTimeMillis();
        }
        Debug.lockLeave(this, "idleNotify", null, this);
        // The task runs outside the lock, so callers needing the lock, such as process(), can
        // proceed meanwhile. Its failures are logged and never end the worker.
        if (task != null) {
            try {
                task.run();
            } catch (Throwable t) {
                Debug.exception(this, "runIdleTask", t, true);
            }
        }
        return (idleInterval);
    }

    /**
     * Marks the current processing thread as idle and, once all processing
     * threads are idle, tells the processor that the queue is idle.
     */
    private void idleNotify()
    {
        Thread t = Thread.currentThread();

        Debug.lockEnter(this, "idleNotify", null, this);
        synchronized (this) {
            // Returning early means processor.idle() is called once per change from busy to idle,
            // not on every empty poll.
            if (isIdle) {
                return;
            }
            if (t instanceof ProcessingThread) {
                ((ProcessingThread)t).setIdle(true);
                if (threadPool != null) {
                    for (int ix = 0; ix < threadPool.length; ix++) {
                        ProcessingThread pt = (ProcessingThread)threadPool[ix];
                        // The queue counts as idle only when every worker in the pool has marked
                        // itself idle.
                        if ((pt != null) && !pt.isIdle()) {
                            return;
                        }
                    }
                }
            }
            isIdle = true;
        }
        Debug.lockLeave(this, "idleNotify", null, this);

        try {
            // Called outside the lock; failures are logged and not passed on to the worker.
            processor.idle();
        } catch (Throwable ex) {
            Debug.exception(this, "idleNotify", ex, true);
        }
    }

    /**
     * Converts a numeric priority into its human-readable name.
     *
     * @param pri the priority number to lookup.
     *
     * @return the name of it; "immediate" if below the known range,
     * "background" if above it.
     */
    public static String getPriorityName(byte pri)
    {
        try {
            // The array bound check does the range test; out-of-range values are clamped to the
            // nearest end, so -3 gives "immediate" and 7 gives "background".
            return (PRIORITIES[pri]);
        } catch (Exception ex) {
        }
        if (pri < 0) return (PRIORITIES[0]);
        return (PRIORITIES[PRIORITIES.length - 1]);
    }

    /**
     * Simple mechanism for loadding classes.
     */
    static Class classForName(String className)
    {
        try {
            return (Class.forName(className));
        }
        catch (ClassNotFoundException e) {
            // Turns the checked exception into an error, so it can be used from a static field
            // initializer.
            throw (new NoClassDefFoundError(e.getMessage()));
        }
    }

    /**
     * A thread pooling entry.
     */
    private static class ProcessingThread extends WorkerThread
    {
        /**
         * Our body object, and useful for casting to our processing
         * thread body object.
         */
        ProcessingThreadBody body;

        /** The owning queue. */
        private final MTPriorityQueue owner;

        private ProcessingThread(MTPriorityQueue owner, ThreadGroup grp,
                                 ProcessingThreadBody body,
                                 String name)
        {
            // A new worker takes the queue's thread priority at the moment it is created.
            super(grp, body, name, owner.threadPriority);
            this.owner = owner;
            this.body = null;
            this.body = body;
        }

        private ProcessingThread(MTPriorityQueue owner, ThreadGroup grp,
                                 ProcessingThreadBody body,
                                 String name, long stack)
        {
            super(grp, body, name, stack, owner.threadPriority);
            this.owner = owner;
            this.body = null;
            this.body = body;
        }

        public boolean isIdle()
        {
            // A thread without a body counts as idle and never as active.
            return (body == null) ? true : body.idle;
        }

        public void setIdle(boolean idle)
        {
            body.idle = idle;
        }

        public boolean isActive()
        {
            return (body == null) ? false : body.active;
        }

        public Object getContext()
        {
            return (body == null) ? null : body.context;
        }

        public void setContext(Object ctx)
        {
            body.context = ctx;
        }

        int getSlotNum()
        {
            return (body == null) ? -1 : body.slot;
        }

        public String toString()
        {
            return (super.toString()
                    + " slot=" + getSlotNum()
                    + " context=" + getContext()
                    + (isIdle() ? " idle" : "")
                    + (isActive() ? " active" : "")
                    + (isInterrupted() ? " interrupted" : "")
                    + (!isAlive() ? " *** DEAD ***" : ""));
        }
    }

    /**
     * The code that will loop and call to the implementor for queued
     * items, as well as managing idle time processing events.
     */
    private class ProcessingThreadBody implements Runnable
    {
        volatile boolean active    = false;
        volatile boolean idle      = true;
        int              slot      = -1;
        volatile Object  context   = null;

        ProcessingThreadBody(int slot)
        {
            this.slot = slot;
        }

        public String toString()
        {
            return (super.toString()
                    + " thread: " + Thread.currentThread().toString());
        }

        public void run()
        {
            int                 tp;
            Object              o = null;

            tp = Thread.currentThread().getPriority();

            Debug.lockEnter(this, "run", null, MTPriorityQueue.this);
            // Empty block: startThreads() runs under this lock and stores the thread into
            // threadPool only after start(). Waiting for the lock here makes that slot assignment
            // visible before this worker calls get() or checks its slot.
            synchronized (MTPriorityQueue.this) { }
            Debug.lockLeave(this, "run", null, MTPriorityQueue.this);

            try {
                while (running) {
                    // Applies a priority change made through setThreadPriority() before taking the
                    // next entry.
                    if (tp != threadPriority) {
                        try {
                            Thread.currentThread().setPriority(threadPriority);
                            tp = threadPriority;
                        } catch (Throwable t) {
                            // If the change is refused, the shared value is set back to this
                            // thread's priority so other workers stop retrying it.
                            threadPriority = tp;
                            Debug.message(this, "run", "Could not change thread"
                                          + " priority:\n" + t);
                        }
                    }

                    o = get();
                    if (o != null) {
                        if (scheduler != null) scheduler.processingNotify(o);
                        try {
                            Debug.lockEnter(this, "run", null,
                                            MTPriorityQueue.this);
                            try {
                                synchronized (MTPriorityQueue.this) { 
                                    // Clears an interrupt left over from clearAndInterrupt() or
                                    // elsewhere so it does not reach the item about to be
                                    // processed.
                                    Thread.interrupted();
                                    // clearAndInterrupt() checks this flag, so only workers inside
                                    // processor.process() are interrupted.
                                    active = true;
                                    idle = false;
                                    isIdle = false;
                                    // Zeroing the last idle time makes the idle task due at once
                                    // the next time the queue goes idle after this item.
                                    lastIdleTime = 0;
                                }
                            }
                            finally {
                                Debug.lockLeave(this, "run", null,
                                                MTPriorityQueue.this);
                            }
                            // context is the value last passed to setContext() on this thread. It
                            // is not reset between items and is cleared only when the worker
                            // exits.
                            processor.process(o, context);
                            active = false;
                        } catch (Throwable t) {
                            active = false;
                            Debug.exception(this, "run", t, true,
                                            "While processing: " + o);
                        }
                        o = null;
                    }
                }
            } catch (Throwable t) {
                Debug.exception(this, "run", t, true);
            } finally {
                // running still being true here means the loop ended through an exception rather
                // than a stop.
                if (running) { // not supposed to terminate
                    Debug.message
                        (this, "run", "Unexpected termination"
                         + " of processing thread: " + this);
                    if (o != null) Debug.message(this, "run", "  while"
                                                 + " processing: " + o);
                }
            }

            // detach our reference to our current slot thread object
            context = null;

            Thread curThread = Thread.currentThread();

            Debug.lockEnter(this, "run", null, MTPriorityQueue.this);
            try {
                synchronized (MTPriorityQueue.this) { 
                    boolean lastOneOut = false;
                    ProcessingThread[] pool = threadPool;
                    if ((pool != null)
                        && (slot < pool.length)
                        && (slot >= 0))
                    {
                        // The slot is released only if it still holds this thread; startThreads()
                        // may already have put a replacement there.
                        if (pool[slot] == curThread) {
                            pool[slot] = null;
                            lastOneOut = true;
                            for (int i = 0; i < pool.length; i++) {
                                if (pool[i] != null) {
                                    lastOneOut = false;
                                    break;
                                }
                            }
                        }
                    }

                    // The last worker to leave discards anything still queued through the
                    // processor, so no entries remain with no thread to run them.
                    if (lastOneOut) {
                        for (int i = 0; i < N_QUEUES; i++) {
                            queue[i].clear(processor);
                        }
                        changeClock++;
                    }
                }
            }
            finally {
                Debug.lockLeave(this, "run", null, MTPriorityQueue.this);
            }
        }
    }

    /**
     * A single element in a queue.
     */
    private static class QueueEntry extends PooledObject
    {
        Object data;

        public QueueEntry()
        {
            poInit();
        }

        public void poCleanup()
        {
            data = null;
        }

        public void init(Object obj)
        {
            this.poNext = null;
            this.data = obj;
        }

        public Object getData()
        {
            return (data);
        }

        public QueueEntry getNext()
        {
            return ((QueueEntry)poNext);
        }

        public void setNext(QueueEntry qe)
        {
            this.poNext = qe;
        }
    }

    /**
     * A single queue, containing pooling entries.
     */
    private static class QueueHead
    {
        /**
         * One entry pool serves every queue of every MTPriorityQueue; the class object is looked
         * up once and kept in queueEntryClass.
         */
        private static AbstractObjectPool
            pool = new ManagedObjectPool(queueEntryClass 
                                 = (queueEntryClass != null) ?
                                    queueEntryClass :
                                    classForName("com.dormelio.util." +
                                                "MTPriorityQueue$QueueEntry"));
        private QueueEntry head = null;
        private QueueEntry tail = null;
        private long       base = 0;
        private long       deadline = Long.MAX_VALUE;
        private int        count = 0;

        public void addLast(Object obj)
        {
            QueueEntry ent = alloc(obj);

            ent.init(obj);
            addEntry(ent);
        }

        private void addEntry(QueueEntry ent)
        {
            if (head == null) {
                head = ent;
                // The deadline starts when the queue goes from empty to non-empty; items added
                // behind an existing head do not move it.
                deadline = System.currentTimeMillis() + base;
            } else {
                tail.setNext(ent);
            }

            tail = ent;
            ent.setNext(null);
            count++;
        }

        public Object getFirst()
        {
            // get() calls this only for a queue whose deadline beat Long.MAX_VALUE, which an empty
            // queue never does.
            if (head == null) throw (new NoSuchElementException());

            return (head.getData());
        }

        public Object removeFirst()
        {
            QueueEntry first = removeEntry();
            Object     data = first.getData();

            // The data reference is dropped before the entry goes back to the shared pool.
            first.init(null);
            first.dispose();

            return (data);
        }

        private QueueEntry removeEntry()
        {
            QueueEntry first = head;

            if (first == null) throw (new NoSuchElementException());

            head = first.getNext();
            first.setNext(null); // preserve safety for tell-tail objects

            if (head == null) {
                tail = null;
                deadline = MAX_DEADLINE;
            } else {
                // The next head's deadline counts from this removal, not from when it was queued.
                // Example: with a 2000 ms offset, removing at 15000 gives the next head a deadline
                // of 17000.
                deadline = base + System.currentTimeMillis();
            }
            count--;

            return (first);
        }

        public void findAndRemove(Object obj)
        {
            QueueEntry cur = head;
            QueueEntry prev = null;

            while (cur != null) {
                QueueEntry next = cur.getNext();
                // Matches by identity and removes only the first occurrence; the processor's
                // discard is not called for it.
                if (cur.data == obj) {
                    if (prev != null) {
                        prev.setNext(next);
                    } else {
                        head = next;
                    }
                    if (tail == cur) {
                        tail = prev;
                    }
                    // Removing a head that has successors leaves the deadline as it was; it
                    // changes only when the queue empties.
                    if (head == null) {
                        deadline = MAX_DEADLINE;
                    }
                    cur.init(null);
                    cur.dispose();
                    count--;
                    return;
                }
                prev = cur;
                cur = next;
            }
        }

        public boolean isQueued(Object obj)
        {
            QueueEntry cur = head;
            while (cur != null) {
                if (cur.data == obj) return (true);
                cur = cur.getNext();
            }
            return (false);
        }

        public boolean isEmpty()
        {
            return (head == null);
        }

        public void clear(QueuedProcessor proc)
        {
            while (head != null) {
                QueueEntry ent = removeEntry();
                // Each entry is reported to the processor, when one is given, before going back to
                // the pool.
                if (proc != null) proc.discard(ent.getData());
                ent.dispose();
            }
        }

        public long getDeadline()
        {
            return (deadline);
        }

        public void setBaseDeadline(long bd)
        {
            base = bd;
        }

        private QueueEntry alloc(Object obj)
        {
            QueueEntry ent = (QueueEntry)pool.alloc();
            ent.data = obj;
            return (ent);
        }

        public String toString()
        {
            boolean      first = true;
            StringBuffer result = new StringBuffer(256);

            result.append(super.toString() + " count=" + count + " {");
            QueueEntry cur = head;
            while (cur != null) {
                if (!first) result.append(",");
                first = false;
                result.append(cur.data);
                cur = cur.getNext();
            }
            result.append("}");
            return (result.toString());
        }
    }
}
