package com.dormelio.util;

import java.util.NoSuchElementException;

/**
<P>
This class implements a set of queues of objects, where the oldest object on
each queue has a deadline. This allows the object processing to be prioritized.
<P>
<B>Priority</B>   -- There are 5 distinct queues: IMMEDIATE, HIGH, NORMAL, LOW,
                     and BACKGROUND.<BR>
<B>Threading</B>  -- Objects in the queues are given to a single processing
                     thread for processing. The thread is created when the
                     first object is queued.<BR>
<B>Deadlines</B>  -- When an object reaches the head of a queue, that queue
                     is given a deadline of the current time plus an offset
                     which grows with each lower priority level (see
                     setPriorityIncrementInterval). The queue with the
                     earliest deadline is served first.<BR>
<B>Scheduler</B>  -- An optional PriorityScheduler can delay the processing
                     of the next candidate object, and is notified before
                     each object is processed.<BR>
<B>Processor</B>  -- The objects are given to a QueuedProcessor for
                     processing. Objects removed by clearing or stopping the
                     queue are passed to the processor's discard method.<BR>
<B>Thread</B>     -- The processor thread runs at normal priority by default.
                     Its priority can be changed with the setThreadPriority()
                     method.<BR>
<B>Idle</B>       -- An idle task can be specified. If supplied, it is run
                     whenever the processing thread has nothing to process,
                     and then every idle interval while it stays that way.<BR>
<P>
<B>Stopping the queue.</B>
<P>
<B>stop()</B> discards all pending objects and ends the processing thread
without waiting for it. <B>stop(true)</B> rejects new objects, lets the
remaining objects be processed and waits for the thread to exit.
<B>stop(byte minPriority)</B> discards the objects in queues of lower
priority than minPriority, then drains the rest. A maximum wait can be given:
<UL>
  <LI>WAIT_FOREVER (0): wait until the processing thread exits.</LI>
  <LI>DONT_WAIT (-1): request the stop and return.</LI>
  <LI>n: wait at most n milliseconds for the processing thread to exit.</LI>
</UL>
*/


public class PriorityQueue
implements Runnable
{
    /**
    In the context of a PriorityScheduler object, this constant represents the
    highest priority packet type.
    */
    public static final byte IMMEDIATE_PRIORITY = 0;


    /**
    In the context of a PriorityScheduler object, this represents a priority
    which is below IMMEDIATE_PRIORITY, but still very high
    */
    public static final byte HIGH_PRIORITY = 1;


    /**
    In the context of a PriorityScheduler object, this represents a queue level
    which is below HIGH, but "normal".
    */
    public static final byte NORMAL_PRIORITY = 2;


    /**
    In the context of a PriorityScheduler object, this represents a priority
    which is below NORMAL, but still higher than background processing.
    */
    public static final byte LOW_PRIORITY = 3;


    /**
    In the context of a PriorityScheduler object, this represents the lowest
    priority.
    */
    public static final byte BACKGROUND_PRIORITY = 4;


    /** The number of queues represented by this object */
    public static final int N_QUEUES = BACKGROUND_PRIORITY + 1;


    /**
     * Marks an empty queue. get() picks only a deadline strictly below this, so empty queues are
     * never chosen.
     */
    private static final long MAX_DEADLINE = Long.MAX_VALUE;


    /** Used to indicate that the stop() shouldn't wait. */
    public static final long DONT_WAIT = -1L;


    /** Used to indicate that the stop() should wait forever. */
    public static final long WAIT_FOREVER = 0L;


    /**
     * Indexed by the priority constants, so the order must run from IMMEDIATE_PRIORITY to
     * BACKGROUND_PRIORITY.
     */
    private static final String[] PRIORITIES =
    {"immediate", "high", "normal", "low", "background"};


    /**
    Name used when none is given.
    */
    public static final String DEFAULT_NAME = "PriorityQueue";


    /**
    The scavenge threshold for the queue's object pool.
    */
    public static final long SCAVENGE_THRESHOLD = 300000;


    /** One queue per priority level */
    private QueueHead[] queue = new QueueHead[N_QUEUES];

    /** If non-null, the priority queue's worker thread */
    private Thread thread = null;

    /** The worker thread's priority */
    private volatile int threadPriority = Thread.NORM_PRIORITY;

    /** The worker thread's group */
    private ThreadGroup group = null;

    /** The worker thread's name */
    private String name = null;

    /**
    Deadline offset in milliseconds between successive priority levels.
    */
    private long priIncMsecs = 2000000000000L;

    /** The Queue-change sequence number */
    private int changeClock = 0;

    /** True while an item is being processed. */
    private volatile boolean active = false;

    /** Set when the thread is running. Cleared to end the thread. */
    private volatile boolean running = false;

    /**
    Set by the stop() method to begin a "shutdown" of the queue task. New
    items are ignored once this is set.
    */
    private volatile boolean shutdown = false;

    /** Optional task run while there is nothing to process. */
    private Runnable idle = null;

    /**
    Cleared when the thread starts working on an item. Set when idle.
    */
    private boolean isIdle = true;

    /**
    Interval between idle task processing; default is 5 seconds.
    */
    private volatile long idleInterval = 5000;

    /**
    Designates if the idle task should be called when a candidate item
    is delayed by the scheduler.
    */
    private volatile boolean idleWhenDelayed = false;

    /**
     * Passed to the processor with every object. It is written only by the processing thread,
     * through setContext.
     */
    private volatile Object context = null;



    /**
    Builds a priority Queue without a scheduler.

    @param  proc        Provides processing for objects from this Queue.
    */
    public PriorityQueue(QueuedProcessor proc)
    {
        this(DEFAULT_NAME, proc, null);
    }


    /**
    Builds a priority Queue with a scheduler.

    @param  proc        Provides processing for objects from this Queue.
    @param  sched       Provides delay processing for objects from this Queue.
    */
    public PriorityQueue(QueuedProcessor proc, PriorityScheduler sched)
    {
        this(DEFAULT_NAME, proc, sched);
    }


    /**
    Builds a priority Queue with a name and without a scheduler.

    @param  nm          Name to use for this Queue.
    @param  proc        Provides processing for objects from this Queue.
    */
    public PriorityQueue(String nm, QueuedProcessor proc)
    {
        this(nm, proc, null);
    }


    /**
    Builds a priority Queue with a name and a scheduler.

    @param  nm          Name to use for this Queue.
    @param  proc        Provides processing for objects from this Queue.
    @param  sched       Provides delay processing for objects from this Queue.
    */
    public PriorityQueue(String nm, QueuedProcessor proc, PriorityScheduler sched)
    {
        name = nm;
        processor = proc;
        scheduler = sched;
        for (int i = 0; i < N_QUEUES; i++)
        {
            queue[i] = new QueueHead();
            // Each level's base is its index times the increment. With an increment of 1000 ms,
            // NORMAL has base 2000. An object that reaches the NORMAL head at time t gets deadline
            // t+2000, so any IMMEDIATE object arriving before then is served first.
            queue[i].setBaseDeadline(i * priIncMsecs);
        }
    }


    /** Processes and discards the queued items. */
    private QueuedProcessor processor = null;

    /** Optional scheduler which may delay processing. */
    private PriorityScheduler scheduler = null;


    /** Accessor for our processor object */
    public QueuedProcessor getProcessor()
    {
        return processor;
    }


    /** Accessor for our scheduler object */
    public PriorityScheduler getScheduler()
    {
        return scheduler;
    }


    /**
    Sets the ThreadGroup used for the internal Thread. Must be called
    before queing an object.
    */
    public void setThreadGroup(ThreadGroup grp)
    {
        group = grp;
    }


    /**
    Gets the priority level of the internal thread. By default, it is
    Thread.NORM_PRIORITY.
    */
    public int getThreadPriority()
    {
        return threadPriority;
    }


    /**
    Sets the priority level of the internal thread. By default, it is
    Thread.NORM_PRIORITY.
    */
    public void setThreadPriority(int priority)
    {
        threadPriority = priority;
    }


    /**
    Gets the number of milliseconds by which each successively lower
    priority queue's deadline is offset.
    */
    public long getPriorityIncrementInterval()
    {
        return priIncMsecs;
    }


    /**
    Sets the number of milliseconds by which each successively lower
    priority queue's deadline is offset. A smaller value lets waiting
    lower priority objects overtake newer higher priority objects sooner.
    */
    public void setPriorityIncrementInterval(long msecs)
    {
        // Only deadlines assigned after this call use the new value; a head already waiting keeps
        // the deadline it was given. get() divides by this value when a scheduler is set, so it
        // must not be zero then.
        priIncMsecs = msecs;
        for (int i = 0; i < queue.length; i++)
        {
            queue[i].setBaseDeadline(i * priIncMsecs);
        }
    }


    /**
    Assigns an idle task. It'll be called during otherwise idle periods.
    */
    public void setIdleTask(Runnable task)
    {
        Debug.lockEnter(this, "setidleTask", null, this);
        synchronized (this)
        {
            idle = task;
        }
        Debug.lockLeave(this, "setidleTask", null, this);
    }


    /**
    Returns the Object's idle task. Could be null.
    */
    public Runnable getIdleTask()
    {
        return idle;
    }


    /**
    Sets the interval in milliseconds between idle task runs.
    */
    public void setIdleInterval(long interval)
    {
        idleInterval = interval;
    }


    /**
    Returns the interval in milliseconds between idle task runs.
    */
    public long getIdleInterval()
    {
        return idleInterval;
    }


    /**
    Sets/clears the option to call the Idle task if a candidate
    Object is ready for processing, but processing is being put off
    until later. The default is false.
    */
    public void setIdleWhenDelayed(boolean whenDelayed)
    {
        idleWhenDelayed = whenDelayed;
    }


    /**
    Returns true if the Idle task is to be called when there is a Object
    ready to be processed but not handed to the processor yet.
    */
    public boolean isIdleWhenDelayed()
    {
        return idleWhenDelayed;
    }


    /**
    Reports if we are being called in this PriorityQueue's processing thread.
    */
    public boolean isProcessingThread()
    {
        return thread == Thread.currentThread();
    }


    /**
    Saves arbitrary data which is passed to the processor with each processed
    object. May only be called from the processing thread.
    */
    public void setContext(Object data)
    {
        // context is read at each processor.process call on the worker, so a value set here
        // applies from the next object on.
        if (! isProcessingThread())
        {
            throw new RuntimeException("Not processing thread");
        }

        context = data;
    }


    /**
    Queues an object for NORMAL_PRIORITY processing.
    */
    public void process(Object o)
    {
        process(o, (byte)NORMAL_PRIORITY);
    }


    /**
    Queues an object for processing. The priority parameter is a constant
    with a value between IMMEDIATE_PRIORITY and BACKGROUND_PRIORITY; values
    outside that range are clamped. The object is ignored once a shutdown
    has been requested.
    */
    public void process(Object o, byte priority)
    {
        // Checked before taking the lock. After a draining stop, new objects are dropped without
        // being passed to discard.
        if (shutdown)
        {
            return;
        }

        // Out-of-range priorities are clamped, not rejected: -2 becomes IMMEDIATE and 7 becomes
        // BACKGROUND.
        if (priority < IMMEDIATE_PRIORITY)
        {
            priority = IMMEDIATE_PRIORITY;
        }

        if (priority > BACKGROUND_PRIORITY)
        {
            priority = BACKGROUND_PRIORITY;
        }

        Debug.lockEnter(this, "process", null, this);
        synchronized (this)
        {
            queue[priority].addLast(o);
            // Every change to the queues bumps changeClock. get() compares it with a snapshot to
            // tell whether anything changed while it was outside the lock.
            changeClock++;

            // is a worker thread running?
            if (thread == null)
            {
                // no -- create one and kick it into action
                thread = new Thread(group, this, name);
                // The worker starts lazily, using the group set at this moment. running must be
                // set before start(), or run() would exit at once. thread stays non-null until
                // run() finishes its cleanup, so an object queued while a stopped worker winds
                // down starts no new thread and is discarded by that cleanup.
                running = true;
                thread.start();
            }

            // wake it up in case it's waiting
            notify();
        }
        Debug.lockLeave(this, "process", null, this);
    }


    /**
    This method is used by the worker thread to obtain the highest priority
    object ready for processing. Returns null once the queue stops running.
    */
    private Object get()
    {
        // Loops until an object is taken or running is cleared. Each pass re-selects the queue, so
        // a change seen under the lock just causes another pass.
        while (true)
        {
            Object next = null;

            if ((next == null) && running)
            {
                byte q = -1;
                long deadline = MAX_DEADLINE;
                Object candidate = null;
                int oldClock = 0;
                Debug.lockEnter(this, "get", null, this);
                try
                {
                    synchronized (this)
                    {
                        /*
                        Find the queue whose head has the earliest deadline.
                        */
                        for (byte i = IMMEDIATE_PRIORITY; i < N_QUEUES; i++)
                        {
                            long qDeadline = queue[i].getDeadline();
                            // Strict < gives ties to the higher-priority (lower index) queue and
                            // skips empty queues at MAX_DEADLINE.
                            if (qDeadline < deadline)
                            {
                                q = i;
                                deadline = qDeadline;
                            }
                        }
                        // Without a scheduler, the head is removed under the same lock that chose
                        // it, so no recheck is needed.
                        if (q != -1)
                        {
                            // no scheduling?
                            if (scheduler == null)
                            {
                                // yes -- grab it and be done with it.
                                return queue[q].removeFirst();
                            }
                            else
                            {
                                // Only peeked. The scheduler is consulted outside the lock and may
                                // defer the object, so the entry stays queued until it is taken
                                // below.
                                candidate = queue[q].getFirst();
                            }
                        }
                        // Snapshot taken under the lock; any later add, remove or clear makes
                        // changeClock differ.
                        oldClock = changeClock;
                    }
                }
                finally
                {
                    Debug.lockLeave(this, "get", null, this);
                }

                /*
                If we have a candidate for processing, is it ready to
                process? If not, figure out how long to sleep. Normally,
                we'll be summoned awake by an incoming object, and will
                have a new highest-priority candidate.
                */
                if (candidate != null)
                {
                    long now = System.currentTimeMillis();
                    // Milliseconds until the head's deadline; overdue heads count as 0.
                    long backlog = deadline - now;

                    if (backlog < 0)
                    {
                        backlog = 0;
                    }

                    // Ceiling of backlog over the increment, i.e. the object's effective priority
                    // now. With an increment of 1000, a fresh NORMAL head has backlog 2000 and
                    // gives 2. After 1200 ms the backlog is 800 and gives 1. Once overdue it gives
                    // 0 (IMMEDIATE).
                    byte priority =
                    (byte)((backlog + priIncMsecs - 1) / priIncMsecs);
                    // Called without holding the lock, so producers are not blocked while the
                    // scheduler decides.
                    long delay = scheduler.getProcessDelay(priority, candidate);

                    if (delay <= 0)
                    {
                        Debug.lockEnter(this, "get", null, this);
                        try
                        {
                            synchronized (this)
                            {
                                /*
                                If the clock hasn't changed, and the queue
                                isn't empty, grab the queued item.
                                */
                                if (changeClock == oldClock)
                                {
                                    if (!queue[q].isEmpty())
                                    {
                                        queue[q].removeFirst();
                                        changeClock++;
                                        return candidate;
                                    }
                                }
                            }
                        }
                        finally
                        {
                            Debug.lockLeave(this, "get", null, this);
                        }
                    }
                    else
                    {
                        // Tells the processor it is idle, once per transition from busy, before
                        // waiting.
                        idleNotify();

                        if (idleWhenDelayed && (idle != null))
                        {
                            // Idle work counts against the delay. Example: delay 3000 and an idle
                            // task taking 1000 leave 2000, which is then capped at idleInterval
                            // (default 5000). If the task overran, delay is 0 or less and no wait
                            // follows.
                            long target = System.currentTimeMillis() + delay;
                            runIdleTask();
                            delay = target - System.currentTimeMillis();
                            delay = Math.min(delay, idleInterval);
                        }

                        try
                        {
                            Debug.lockEnter(this, "get", null, this);
                            synchronized (this)
                            {
                                // delay > 0 matters because wait(0) would wait forever. A clock
                                // change means a notify may already have been missed, so the wait
                                // is skipped and the queue re-selected.
                                if ((delay > 0) && (changeClock == oldClock))
                                {
                                    wait(delay);
                                }
                            }
                            Debug.lockLeave(this, "get", null, this);
                        }
                        catch (InterruptedException ex)
                        {
                        }
                    }
                }
                else if (shutdown)
                {
                    // Reached only when a draining stop was requested and every queue is empty.
                    // The idle task runs one last time, then the worker ends.
                    runIdleTask();
                    synchronized (this)
                    {
                        running = false;
                        changeClock++;
                        notify();
                    }
                }
                else if (idle != null)
                {
                    /*
                    If we are here, there were no candidates available for
                    processing. Run the idle task, then wait for new items
                    for at most the idle interval.
                    */
                    idleNotify();
                    runIdleTask();
                    try
                    {
                        Debug.lockEnter(this, "get", null, this);
                        synchronized (this)
                        {
                            if (changeClock == oldClock)
                            {
                                // With idleInterval 0 this waits until notified, since wait(0)
                                // means no timeout.
                                wait(idleInterval);
                            }
                        }
                        Debug.lockLeave(this, "get", null, this);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
                else
                {
                    idleNotify();
                    /*
                    If we are here, there were no candidates available for
                    processing and there is no idle task. Wait for new items.
                    */
                    try
                    {
                        Debug.lockEnter(this, "get", null, this);
                        synchronized (this)
                        {
                            if (changeClock == oldClock)
                            {
                                // Bounded at two minutes; a timed-out or spurious wake just loops
                                // and re-checks.
                                wait(120000);
                            }
                        }
                        Debug.lockLeave(this, "get", null, this);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
            }

            // running is cleared by stop(false) or the drain branch above; run() sees null and
            // leaves its loop.
            if (!running)
            {
                return null;
            }
        }
    }


    /**
    Stops the queue, discarding all pending objects.
    This command returns immediately - it does not wait for shutdown to occur.
    */
    public void stop()
    {
        stop(false);
    }

    /**
    This method is used to stop the thread associated with this queue. If
    drain is true, no new objects are accepted, the pending objects are
    processed and the method waits for the thread to exit. Otherwise the
    pending objects are discarded and the method returns without waiting.
    */
    public void stop(boolean drain)
    {
        if (drain)
        {
            // Draining waits for the worker; discarding does not.
            stop(drain, WAIT_FOREVER);
        }
        else
        {
            stop(drain, DONT_WAIT);
        }
    }


    /**
    This method is used to stop the thread associated with this queue.
    If drain is true, no new objects are accepted and the pending objects
    are processed; otherwise they are discarded. maxWait bounds how long
    to wait for the thread to exit: WAIT_FOREVER waits until it does,
    DONT_WAIT does not wait.
    */
    public void stop(boolean drain, long maxWait)
    {
        if (drain)
        {
            // Only sets the flag. The worker keeps processing and exits once all queues are empty.
            shutdown = true;
        }
        else
        {
            /*
            First, discard whatever is already queued - then indicate that
            normal processing has ended.
            */
            Debug.lockEnter(this, "stop", null, this);
            synchronized (this)
            {
                // clear() re-enters this monitor and passes items to processor.discard. running is
                // cleared in the same locked block, so the worker cannot take an item in between.
                clear();
                running = false;
                changeClock++;
            }
            Debug.lockLeave(this, "stop", null, this);
        }

        /*
        If called from within the processing thread, ignore the wait, since
        we'd be waiting for ourselves. Otherwise, check for an optional worker
        thread.
        */
        if (isProcessingThread())
        {
            return;
        }

        // Used only for a positive maxWait. Negative values other than DONT_WAIT give a target in
        // the past and return at once.
        long target = System.currentTimeMillis() + maxWait;
        Thread t = null;
        Debug.lockEnter(this, "stop", null, this);
        synchronized (this)
        {
            t = thread;
            // Wakes a waiting worker so it sees the cleared running flag or the shutdown flag now,
            // not when its wait times out.
            notify();
        }
        Debug.lockLeave(this, "stop", null, this);

        // No worker was ever started, or it has already finished its cleanup.
        if (t == null)
        {
            return;
        }

        boolean waiting = true;

        /*
        Wait out the thread's demise
        */
        while (waiting)
        {
            if (maxWait == DONT_WAIT)
            {
                break;
            }

            if (maxWait == WAIT_FOREVER)
            {
                // InterruptedException clears this thread's interrupt status and the loop joins
                // again. Interrupts therefore neither end the wait nor survive it.
                try
                {
                    t.join();
                    break;
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                // A retried timed join uses only the remaining time.
                long delay = target - System.currentTimeMillis();
                if (delay > 0)
                {
                    try
                    {
                        t.join(delay);
                        break;
                    }
                    catch (Exception ex)
                    {
                    }
                }
                else
                {
                    break;
                }
            }
        }
    }


    /**
    Stop the queues, discarding items of lower priority than the specified
    level and draining the rest. Waits for the processing thread to exit.
    */
    public void stop(byte minPriority)
    {
        // 0 is WAIT_FOREVER.
        stop(minPriority, 0);
    }


    /**
    Stop the queues, discarding items of lower priority than the specified
    level and draining the rest. This command may wait around for the thread
    to exit.

    @param maxWait  The maximum amount of milliseconds to wait for the processing
                    thread to cleanly stop; 0 means wait forever.
    */
    public void stop(byte minPriority, long maxWait)
    {
        Debug.lockEnter(this, "stop", null, this);
        synchronized (this)
        {
            // Clears levels strictly below minPriority. NORMAL_PRIORITY discards LOW and
            // BACKGROUND, BACKGROUND_PRIORITY discards nothing, and -1 discards all. Values below
            // -1 index outside the array.
            for (int i = minPriority + 1; i < N_QUEUES; i++)
            {
                queue[i].clear(processor);
            }
            changeClock++;
        }
        Debug.lockLeave(this, "stop", null, this);

        // The remaining objects drain through the normal shutdown path.
        stop(true, maxWait);
    }


    /**
    Clear all queues in this PriorityQueue.
    */
    public void clear()
    {
        Debug.lockEnter(this, "clear", null, this);
        synchronized (this)
        {
            for (int i = 0; i < N_QUEUES; i++)
            {
                queue[i].clear(processor);
            }
            changeClock++;
        }
        Debug.lockLeave(this, "clear", null, this);
    }


    /**
    Clear all queues in this PriorityQueue, and interrupt
    the internal Thread if it is currently processing an object.
    */
    public void clearAndInterrupt()
    {
        Debug.lockEnter(this, "clear", null, this);
        synchronized (this)
        {
            for (int i = 0; i < N_QUEUES; i++)
            {
                queue[i].clear(processor);
            }
            changeClock++;
            // active is set under this same lock, so the interrupt lands only while
            // processor.process runs. An interrupt arriving just after it returns is cleared
            // before the next object.
            if ((thread != null) && active)
            {
                thread.interrupt();
            }
        }
        Debug.lockLeave(this, "clear", null, this);
    }


    /**
    Return true if this PriorityQueue is empty.
    */
    public boolean isEmpty()
    {
        boolean empty = true;
        Debug.lockEnter(this, "isEmpty", null, this);
        synchronized (this)
        {
            for (int i = 0; i < N_QUEUES; i++)
            {
                if (!queue[i].isEmpty())
                {
                    empty = false;
                    break;
                }
            }
        }
        Debug.lockLeave(this, "isEmpty", null, this);

        return empty;
    }


    /**
    Reports status through Debug.message.
    */
    public void dumpStatus()
    {
        StringBuffer result = new StringBuffer(4096);
        Debug.lockEnter(this, "dumpStatus", null, this);
        synchronized (this)
        {
            result.append(toString()).append("\n");
            result.append("Queues:\n");
            for (int ix = 0; ix < N_QUEUES; ix++)
            {
                result.append(
                    new StringBuffer("  ").append(ix).append(": ")
                        .append(queue[ix]).append("\n"));
            }
        }
        Debug.lockLeave(this, "dumpStatus", null, this);
        Debug.message(this, "dumpStatus", result.toString());
    }


    /**
    Reports basic info for this PriorityQueue.
    */
    public String toString()
    {
        return new StringBuffer(super.toString()).append(" ").append(name)
            .append(" proc=").append(processor).append(" sched=")
            .append(scheduler).append(" idle=").append(idle)
            .append(" idleInterval=").append(idleInterval)
            .append(idleWhenDelayed ? " idleWhenDelayed" : "")
            .append(" prio=").append(threadPriority).append(" thread=")
            .append(thread)
            .append(((thread != null) && thread.isAlive())
                ? " alive"
                : " dead").append(" tgrp=").append(group)
            .append(isIdle ? " idle" : "").append(running ? " running" : "")
            .append(shutdown ? " shutdown" : "").toString();
    }


    /**
    The thread does its job in this method...
    */
    public void run()
    {
        // Tracks the priority actually applied, so setThreadPriority takes effect at the next loop
        // pass, before the next get().
        int tp = Thread.NORM_PRIORITY;
        Object o;
        for (; running; )
        {
            if (tp != threadPriority)
            {
                // set thread priority
                try
                {
                    Thread.currentThread().setPriority(threadPriority);
                    tp = threadPriority;
                } catch (Exception e)
                {
                    // On failure, e.g. a value outside MIN_PRIORITY..MAX_PRIORITY, the field
                    // reverts so the change is not retried every pass.
                    threadPriority = tp;
                    Debug.message(this, "run",
                            "Cannot changethread priority:\n".concat(
                                    String.valueOf(e)));
                }
            }
            o = get();
            if (o != null)
            {
                if (scheduler != null)
                {
                    // Notified before processing and outside the lock.
                    scheduler.processingNotify(o);
                }

                try
                {
                    Debug.lockEnter(this, "run", null, this);
                    // The stale interrupt is cleared and active is set in one locked step, which
                    // pairs with clearAndInterrupt.
                    synchronized (this)
                    {
                        // reset interrupted state
                        Thread.interrupted();
                        active = true;
                    }
                    Debug.lockLeave(this, "run", null, this);

                    // Makes the next idle period call processor.idle() again.
                    isIdle = false;
                    processor.process(o, context);
                    active = false;
                }
                catch (Throwable t)
                {
                    // Any Throwable from the processor is logged and the worker keeps running.
                    active = false;
                    Debug.exception(this, "run", t, true);
                }
            }
        }

        /*
        If we get here, the queue has been shut down. Discard
        whatever remains in our possession.
        */
        Debug.lockEnter(this, "run", null, this);
        // Objects queued after running was cleared are discarded here. thread is reset under the
        // same lock, so a later process() starts a new worker. shutdown is never reset, so after a
        // draining stop the queue accepts nothing more.
        synchronized (this)
        {
            for (int i = 0; i < N_QUEUES; i++)
            {
                queue[i].clear(processor);
            }
            changeClock++;
            thread = null;
        }
        Debug.lockLeave(this, "run", null, this);
    }


    /**
    Runs the Idle task - if present. Catches and reports thrown
    objects.
    */
    private void runIdleTask()
    {
        if (idle != null)
        {
            try
            {
                idle.run();
            }
            catch (Throwable t)
            {
                Debug.exception(this, "runIdleTask", t, true);
            }
        }
    }


    /**
     * Runs on the worker only. isIdle starts true, so processor.idle() is not called before the
     * first object. The flag is set before idle(), so a throwing idle() is not retried until after
     * the next object.
     */
    private void idleNotify()
    {
        if (isIdle)
        {
            return;
        }
        try
        {
            isIdle = true;
            processor.idle();
        } catch (Throwable t)
        {
            Debug.exception(this, "idleNotify", t, true);
        }
    }


    /**
    This method is used to create convenient and consistent printable strings
    for priority levels.
    */
    public static String getPriorityName(byte pri)
    {
        try
        {
            return PRIORITIES[pri];
        }
        catch (Exception ex)
        {
            // Out-of-range values are clamped: -3 gives "immediate" and 9 gives "background".
            if (pri < IMMEDIATE_PRIORITY)
            {
                return PRIORITIES[IMMEDIATE_PRIORITY];
            }
            else
            {
                return PRIORITIES[BACKGROUND_PRIORITY];
            }
        }
    }

    /**
     * Cached Class for QueueEntry, looked up by name below.
     */
    private static Class queueEntryClass;

    /**
     * Turns the checked ClassNotFoundException into an error so the lookup can be used in a static
     * initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Singly linked FIFO of pooled entries that carries the deadline of its head. Not synchronized
     * itself: PriorityQueue calls addLast, getFirst, removeFirst and clear only while holding its
     * own monitor.
     */
    private static class QueueHead
    {
        /**
         * One pool shared by every QueueHead of every PriorityQueue. The name string must match
         * QueueEntry's binary name, or class initialization fails with NoClassDefFoundError.
         */
        private static ObjectPool pool =
            new ObjectPool(queueEntryClass == null ?
                           (queueEntryClass =
                            classForName("com.dormelio.util.PriorityQueue$QueueEntry")) :
                           queueEntryClass,
                           SCAVENGE_THRESHOLD);
        private QueueEntry head = null;
        private QueueEntry tail = null;
        private long base = 0;
        /**
         * MAX_DEADLINE exactly when the queue is empty.
         */
        private long deadline = MAX_DEADLINE;


        public QueueHead()
        {
        }


        public void addLast(Object obj)
        {
            QueueEntry ent = alloc(obj);
            // init also clears poNext, so a recycled entry carries no old link.
            ent.init(obj);
            addEntry(ent);
        }


        private void addEntry(QueueEntry ent)
        {
            if (head == null)
            {
                head = ent;
                // The deadline is set only when an entry becomes head; entries added behind it
                // leave it unchanged.
                deadline = System.currentTimeMillis() + base;
            }
            else
            {
                tail.setNext(ent);
            }
            tail = ent;
            ent.setNext(null);
        }


        public Object getFirst()
        {
            if (head == null)
            {
                throw new NoSuchElementException();
            }
            return head.getData();
        }


        public Object removeFirst()
        {
            QueueEntry first = removeEntry();
            Object data = first.getData();
            // Drops the data reference before the entry returns to the pool.
            first.init(null);
            first.dispose();
            return data;
        }


        private QueueEntry removeEntry()
        {
            QueueEntry first = head;
            if (first == null)
            {
                throw new NoSuchElementException();
            }

            head = (QueueEntry)first.getNext();
            first.setNext(null);
            if (head == null)
            {
                tail = null;
                deadline = MAX_DEADLINE;
            }
            else
            {
                // The next entry's clock starts when it reaches the head, not when it was queued.
                deadline = base + System.currentTimeMillis();
            }
            return first;
        }


        public boolean isEmpty()
        {
            return head == null;
        }


        public void clear(QueuedProcessor proc)
        {
            while (head != null)
            {
                // removeEntry keeps head, tail and deadline consistent at each step, so the queue
                // ends empty with MAX_DEADLINE. A null proc disposes entries without passing them
                // to discard.
                QueueEntry ent = removeEntry();
                if (proc != null)
                {
                    proc.discard(ent.getData());
                }
                ent.dispose();
            }
        }


        public long getDeadline()
        {
            return deadline;
        }


        public void setBaseDeadline(long bd)
        {
            base = bd;
        }


        private QueueEntry alloc(Object obj)
        {
            QueueEntry ent = (QueueEntry)pool.alloc();
            ent.data = obj;
            return ent;
        }

    }


    /**
     Pooled Object containing information about a queued item.
     */
    private static class QueueEntry
    extends PooledObject
    {
        Object data;

        public QueueEntry()
        {
            poInit();
        }


        public void init(Object obj)
        {
            poNext = null;
            data = obj;
        }


        public Object getData()
        {
            return data;
        }


        public QueueEntry getNext()
        {
            return (QueueEntry)poNext;
        }


        public void setNext(QueueEntry qe)
        {
            poNext = qe;
        }

    }

}
