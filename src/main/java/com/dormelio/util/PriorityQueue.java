package com.dormelio.util;

import java.util.NoSuchElementException;

/**
 * This class implements a queued object processor in which you can specify
 * the priority of each object queued to the processor. The general idea is that
 * objects of equal priority are processed in the order they were enqueued,
 * and each priority queue gets a deadline that is later by a fixed
 * interval for each step of lesser priority (higher priority number).  The
 * interval is settable using the {@link #setPriorityIncrementInterval}
 * method.<p>
 *
 * This class can be used in two ways, either with or without a priority
 * scheduler. Without a priority scheduler, the head of the queue with the
 * earliest deadline is processed next.<p>
 *
 * With a priority scheduler, this class will rely on the priority scheduler
 * to determing the proper relative processing priority of objects in queues.
 * If the priority scheduler is engaged, then a priority computed from the
 * selected queue's deadline will be given to the scheduler when objects are
 * being crunched for processing.  If the scheduler does not specify a delay,
 * then the object is processed right away, otherwise deferred processing
 * will be initiated using the given delay.
 */
public class PriorityQueue implements Runnable {

    /////////////////////////////////////////////////////////////////////////
    //
    // Public constants.
    //
    /////////////////////////////////////////////////////////////////////////

    /** This is the first and most urgent queue.  Higher numbers are lesser
     *  priorities.
     */
    public static final byte IMMEDIATE_PRIORITY = 0;

    /** This is the second queue.  Higher numbers are lesser priorities.
     */
    public static final byte HIGH_PRIORITY = 1;

    /** This is the third queue.  Higher numbers are lesser priorities.
     */
    public static final byte NORMAL_PRIORITY = 2;

    /** This is the fourth queue.  Higher numbers are lesser priorities.
     */
    public static final byte LOW_PRIORITY = 3;

    /** This is the fifth and least-priority queue.
     */
    public static final byte BACKGROUND_PRIORITY = 4;

    /** This is the number of queues.
     */
    public static final int N_QUEUES = 5;

    /** largest possible value for the deadline of an empty queue */
    private static final long MAX_DEADLINE = Long.MAX_VALUE;

    /** Value for wait timeout meaning don't wait at all */
    public static final long DONT_WAIT = -1;

    /** Value for wait timeout meaning wait forever */
    public static final long WAIT_FOREVER = 0;



    /////////////////////////////////////////////////////////////////////////
    //
    // Private constants.
    //
    /////////////////////////////////////////////////////////////////////////

    /** Names for message priorities */
    private static final String PRIORITIES[] = new String[] {
        "immediate", "high", "normal", "low", "background"
    };

    /** Default name for queue's internal thread */
    public static final String DEFAULT_NAME = "PriorityQueue";



    /////////////////////////////////////////////////////////////////////////
    //
    // Instance members.
    //
    /////////////////////////////////////////////////////////////////////////

    /** This is the processor to process objects in the queue. */
    private QueuedProcessor processor = null;

    /** This is the optional priority scheduler to use when choosing objects for
     *  processing.
     */
    private PriorityScheduler scheduler = null;

    /** This is the queues. */
    private QueueHead queue[] = new QueueHead[N_QUEUES];

    /** This is the processing thread. */
    private Thread thread = null;

    /** This is the thread's priority. */
    private volatile int threadPriority = Thread.NORM_PRIORITY;

    /** This is the thread stack size, zero for don't care */
    private int stackSize = 0;

    /** This is the thread group. */
    private ThreadGroup group = null;

    /** This is the processor name, used to name the thread. */
    private String name = null;

    /** This is the time interval for priority increment. */
    private long priIncMsecs = 2000000000000L;

    /** This is a counter bumped whenever the queues change.  Threads hitting
     *  the queued-object head like to know this, just in case someone else
     *  has come in and screwed with the queues.
     */
    private int changeClock = 0;

    /** This is true if the processing thread is processing. */
    private volatile boolean active = false;

    /** This is true if the queue is running. */
    private volatile boolean running = false;

    /** This is true if the queue is in shutdown mode. */
    private volatile boolean shutdown = false;

    /** This is true if the queue is enabled. */
    private volatile boolean enabled = true;

    /** This is the current idle task, if any. */
    private Runnable idle = null;

    /** This is false if the thread has executed something and the processor
     *  has not been told about going idle since.
     */
    private boolean isIdle = true;

    /** This is the duration between tries of running the idle task. */
    private volatile long idleInterval = 5000;

    /** This is true if the idle task will be run when delayed.  That is, when
     *  the scheduler asks for processing of the next object to be delayed.
     */
    private volatile boolean idleWhenDelayed = false;

    /** This is the processing context. */
    private volatile Object context = null;

    /** Cached class of the queue entries, used for the entry pool. */
    static Class queueEntryClass;



    /////////////////////////////////////////////////////////////////////////
    //
    // Public constructors.
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new instance of this class, and associates the specified queue
     * processor with the instance. Uses the default queue thread name.
     * A queue thread will be created when there is queued work for the
     * processor.
     *
     * @param   p      the queue processor
     */

    public PriorityQueue(QueuedProcessor p)
    {
        this(DEFAULT_NAME, p, null);
    }



    /**
     * Creates a new instance of this class, and associates the specified queue
     * processor with the instance. Uses the default queue thread name.
     * A queue thread will be created when there is queued work for the
     * processor.
     *
     * @param   p      the queue processor
     * @param   s      a priority scheduler
     */

    public PriorityQueue(QueuedProcessor p, PriorityScheduler s)
    {
        this(DEFAULT_NAME, p, s);
    }



    /**
     * Creates a new instance of this class, with the specified queue thread
     * name.
     * A queue thread will be created when there is queued work for the
     * processor.
     *
     * @param   name   the queue thread name
     * @param   p      the queue processor
     */

    public PriorityQueue(String name, QueuedProcessor p)
    {
        this(name, p, null);
    }



    /**
     * Creates a new instance of this class, with the specified queue thread
     * name and priority scheduler.
     * A queue thread will be created when there is queued work for the
     * processor.
     *
     * @param   name   the queue thread name
     * @param   p      the queue processor
     * @param   s      a priority scheduler
     */

    public PriorityQueue(String name, QueuedProcessor p, PriorityScheduler s)
    {
        this.name = name;
        this.processor = p;
        this.scheduler = s;
        for (int i = 0; i < N_QUEUES; i++) {
            queue[i] = new QueueHead();
            // Each queue's deadline offset grows by one interval per step of lesser priority. With
            // the default 2000000000000 ms, the offsets are 0, 2e12 up to 8e12. A waiting lower
            // queue can then only beat a higher one after decades, so in practice the order is
            // strict priority. Adding currentTimeMillis to 8e12 still fits in a long.
            queue[i].setBaseDeadline(i * priIncMsecs);
        }
    }



    /////////////////////////////////////////////////////////////////////////
    //
    // Public and protected methods.
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * Returns this queue's processor.
     *
     * @return                  the processor for this queue
     */

    public QueuedProcessor  getProcessor()
    {
        return processor;
    }



    /**
     * Returns this Q's scheduler.
     *
     * @return                  the scheduler for this queue
     */

    public PriorityScheduler  getScheduler()
    {
        return scheduler;
    }



    /**
     * Set the Q's thread group, used when the Q's thread is created.
     *
     * @param   group           thread group for this Q
     */

    public void setThreadGroup(ThreadGroup group)
    {
        this.group = group;
    }



    /**
     * Returns the Q's thread priority.
     *
     * @return                  thread priority
     */

    public int getThreadPriority()
    {
        return threadPriority;
    }



    /**
     * Set the thread priority for the Q's thread, even if the thread
     * is running. Default priority is Thread.NORM_PRIORITY.
     *
     * @param   priority        thread priority
     */

    public void setThreadPriority(int priority)
    {
        threadPriority = priority;
    }



    /**
     * Returns the stack size requested for this thread.
     *
     * @return                  the thread stack size
     */

    public int getThreadStackSize()
    {
        return stackSize;
    }



    /**
     * Sets a stack size to request for this queue's thread.  The thread must
     * not already have been dispatched.  A size of zero asks for a default
     * (don't care) size.
     *
     * @param   size            the thread stack size
     */

    public void setThreadStackSize(int size)
    {
        stackSize = size;
    }



    /**
     * Returns the current priority delay increment interval, in milliseconds.
     *
     * @return                  the interval msecs
     */

    public long getPriorityIncrementInterval()
    {
        return priIncMsecs;
    }



    /**
     * Sets the current priority delay increment interval, in milliseconds.
     *
     * @param   msecs           the interval msecs
     */

    public void setPriorityIncrementInterval(long msecs)
    {
        // Only the bases change here. A head that already has a deadline keeps the one computed
        // from the old interval until it is removed.
        priIncMsecs = msecs;
        for (int i = 0; i < queue.length; i++) {
            queue[i].setBaseDeadline(i * priIncMsecs);
        }
    }



    /**
     * Returns true if the Q processor is enabled.
     *
     * @return                  true if Q handler is enabled
     */

    public boolean isEnabled()
    {
        return enabled;
    }



    /**
     * Turn the Q processor on or off.  When off, queued objects are
     * discarded.  If the Q is being turned off while the Q thread is
     * processing an object, the thread will continue working.
     *
     * @param   flag            if true then on, else off
     */

    public void setEnabled(boolean flag)
    {
        synchronized (this) {
            this.enabled = flag;
        }
    }



    /**
     * Sets this queue's idle task.  If the thread is idle when you call
     * this, it will be restarted to run the idle task.
     *
     * @param   task        the new idle task
     */

    public void setIdleTask(Runnable task)
    {
        // Starts the thread even with nothing queued, so the idle task can run.
        Debug.lockEnter(this, "setidleTask", null, this);
        synchronized (this) {
            idle = task;
            if (!enabled) {
                return;
            }
            if (idle == null) {
                return;
            }
            if (thread == null) {
                thread = ThreadUtils.getInstance(group, this, name, threadPriority, stackSize);
                running = true;
                thread.start();
            }
            notify();
        }
        Debug.lockLeave(this, "setidleTask", null, this);
    }



    /**
     * Returns this queue's current idle task.
     *
     * @return              this queue's idle task
     */

    public Runnable getIdleTask()
    {
        return idle;
    }



    /**
     * Sets the idle interval in milliseconds.  This is the interval that will
     * pass between idle task executions if there is no work to process.
     *
     * @param   interval    the new interval in milliseconds
     */

    public void setIdleInterval(long interval)
    {
        Debug.lockEnter(this, "setIdleInterval", null, this);
        synchronized (this) {
            idleInterval = interval;
            if (!enabled) {
                return;
            }
            if (idle == null) {
                return;
            }
            if (thread == null) {
                thread = ThreadUtils.getInstance(group, this, name, threadPriority, stackSize);
                running = true;
                thread.start();
            }
            notify();
        }
        Debug.lockLeave(this, "setIdleInterval", null, this);
    }



    /**
     * Returns the current idle interval in milliseconds
     *
     * @return              the idle interval in milliseconds
     */

    public long getIdleInterval()
    {
        return idleInterval;
    }



    /**
     * Sets the idle-task-when-delayed flag.  That is, if this is true, then
     * the idle task will be run in the case where a loaded queue is waiting
     * for some interval, as when enforcing priority scheduling by specifying
     * inter-process delays.
     *
     * @param   whenDelayed         true if idle task will be run when delayed
     */

    public void setIdleWhenDelayed(boolean whenDelayed)
    {
        this.idleWhenDelayed = whenDelayed;
    }



    /**
     * Returns true if the idle task will be run when a delay is in progress.
     *
     * @return                      true if idle will run when delayed
     */

    public boolean isIdleWhenDelayed()
    {
        return idleWhenDelayed;
    }



    /**
     * Tells whether or not the current thread is the thread that's processing
     * things in the queue.
     *
     * @return                      true if the calling thread is the
     *      processingthread
     */

    public boolean isProcessingThread()
    {
        return (thread == Thread.currentThread());
    }



    /**
     * Sets the current processing context.  Use this to do things like
     * dispatch and object that can provide exclusive access to a particular
     * resource.  This method throws a runtime exception unless called from
     * the context thread.
     *
     * @param   data                the context to set
     * @exception                   RuntimeException if setting context from a
     *      thread that is not the context thread
     */

    public void setContext(Object data)
    {
        // The context is passed to every processor.process() call, so it may only be changed on
        // the queue thread.
        if (!isProcessingThread()) {
            throw new RuntimeException("Not processing thread");
        }
        this.context = data;
    }



    /**
     * Queues an object for processing in this Q.  If the queue is a priority
     * queue, the object will be put in NORMAL priority.  Silently discard the
     * object if the queue has been stopped or disabled.
     *
     * @param   o                   the object to queue
     */

    public void process(Object o)
    {
        process(o, NORMAL_PRIORITY);
    }



    /**
     * Queues an object for processing in this Q, at a given priority.
     * Silently discard the object if the queue has been stopped or
     * disabled.  If the queue has previously been stop(true)ed, the
     * object is discarded.
     *
     * @param   o                   the object to queue
     * @param   priority            priority for processing
     */

    public void process(Object o, byte priority)
    {
        // Checked before the lock. After stop(true), new objects are dropped while queued ones
        // still drain.
        if (shutdown) {
            return;
        }
        // Out-of-range priorities are clamped to the most or least urgent queue rather than
        // rejected.
        if (priority < IMMEDIATE_PRIORITY) {
            priority = IMMEDIATE_PRIORITY;
        }
        if (priority > BACKGROUND_PRIORITY) {
            priority = BACKGROUND_PRIORITY;
        }
        Debug.lockEnter(this, "process", null, this);
        synchronized (this) {
            if (!enabled) {
                return;
            }
            queue[priority].addLast(o);
            changeClock++;
            // The thread is created lazily on first work. running is set before start() so that
            // run() does not exit at once.
            if (thread == null) {
                thread = ThreadUtils.getInstance(group, this, name, threadPriority, stackSize);
                running = true;
                thread.start();
            }
            // The queue thread's waits in get() are the only waits on this monitor in this class,
            // so a single notify() reaches it.
            notify();
        }
        Debug.lockLeave(this, "process", null, this);
    }



    /**
     * Retrieves the next object to process.
     *
     * @return                      the next object to process, or null if
     *      the queue is no longer running
     */

    private Object get()
    {
        while (running) {
            Object o = null;
            int q = -1;
            long earliest = MAX_DEADLINE;
            int oldClock = 0;

            // Scan the priority queues for the one with the earliest deadline.
            Debug.lockEnter(this, "get", null, this);
            try {
                synchronized (this) {
                    for (byte i = 0 ; i < N_QUEUES; i++) {
                        // If this queue's deadline is more urgent than what
                        // we've seen so far, then remember it.
                        long deadline = queue[i].getDeadline();
                        // Strict < means that on equal deadlines the lower index, which is the
                        // more urgent queue, wins.
                        if (deadline < earliest) {
                            earliest = deadline;
                            q = i;
                        }
                    }

                    if (q != -1) {
                        // If there's no scheduler, just remove the head of the Q.
                        if (scheduler == null) {
                            return queue[q].removeFirst();
                        }

                        // Otherwise, peek at the head of the selected queue.
                        o = queue[q].getFirst();
                    }

                    // Remember the change clock so we can tell later whether
                    // someone has changed the queues since we looked.
                    oldClock = changeClock;
                }
            } finally {
                Debug.lockLeave(this, "get", null, this);
            }

            // Check with our behavior scheduler to see if we should delay
            // processing this entry.
            if (o != null) {
                // Find out how long until the queue's deadline and
                // compute a priority for the scheduler.
                long now = System.currentTimeMillis();
                earliest -= now;
                if (earliest < 0) {
                    earliest = 0;
                }
                // Rounds the time left before the head's deadline up to whole increment intervals,
                // giving the scheduler a priority where 0 is most urgent. For example, with
                // priIncMsecs = 1000, 2500 ms left gives (2500 + 999) / 1000 = 3, and an overdue
                // head gives 0. If the interval has not changed since the head got its deadline,
                // the time left is at most the queue's base, so the result is no larger than the
                // queue index. priIncMsecs must not be zero here.
                byte priority = (byte) ((earliest + priIncMsecs - 1) / priIncMsecs);

                // This is pretty sloppy.  If this queue is non-empty when
                // queried it's ok.  By the time the thread gets processed,
                // maybe not.
                long delay = scheduler.getProcessDelay(priority, o);
                if (delay <= 0) {
                    Debug.lockEnter(this, "get", null, this);
                    try {
                        synchronized (this) {
                            // Something changed very recently. Go try again.
                            if (changeClock != oldClock) {
                                // The object was only peeked while the lock was released and the
                                // scheduler was consulted. Any queue change since then may have
                                // replaced the head or made another queue earlier, so the scan
                                // starts over.
                                continue;
                            }

                            // Make sure upper-Q has objects before removing
                            // the object.  If not, something REALLY screwd up.
                            if (queue[q].isEmpty()) {
                                continue;
                            } else {
                                queue[q].removeFirst();
                                // Bumped here too, so a concurrent get() holding an older clock
                                // value rescans. The no-scheduler path at 641 removes the head
                                // without bumping the clock.
                                changeClock++;
                                return o;
                            }
                        }
                    } finally {
                        Debug.lockLeave(this, "get", null, this);
                    }
                }

                // Notify the processor the first time we have to block for a
                // non-zero time after a previous execution.
                idleNotify();

                // If we're being asked to run the idle task while delayed,
                // then run it.  Calculate our arbitrary end time gven the
                // delay now, before running the task, so execution time above
                // the minimum necesssary delay time will be less likely to
                // screw things up.
                long endTime = 0;
                if (idleWhenDelayed && (idle != null)) {
                    // The end time is fixed before the idle task runs, so time spent in the task
                    // counts against the scheduler's delay. The remaining delay may become zero or
                    // negative, in which case no wait happens.
                    endTime = System.currentTimeMillis() + delay;
                    runIdleTask();
                    delay = endTime - System.currentTimeMillis();
                    // Caps the wait so the idle task gets another chance to run at least every
                    // idleInterval while the delay lasts.
                    delay = Math.min(delay, idleInterval);
                }

                // Now, wait for a decent delay time, unless someone has
                // informed us that something has happened since we looked.
                // Here, an InterruptedException means we should re-run.
                try {
                    Debug.lockEnter(this, "get", null, this);
                    synchronized (this) {
                        // Waiting only while changeClock still matches the scan prevents a lost
                        // wakeup. A process() or stop() that ran after the scan has already called
                        // notify(), so waiting now would sleep through it. The delay > 0 test
                        // matters because wait(0) would block with no timeout.
                        if ((delay > 0) && (changeClock == oldClock)) {
                            wait(delay);
                        }
                    }
                    Debug.lockLeave(this, "get", null, this);
                } catch (InterruptedException ex) {
                    // @todo: sometime make InterruptedException handling more precise
                }

                continue;
            }

            // If we're getting shut down, run the idle task once more, then
            // stop running and let any waiters know.
            if (shutdown) {
                runIdleTask();
                synchronized (this) {
                    running = false;
                    changeClock++;
                    notify();
                }
                continue;
            }

            // Here, we idle if we've got a task; otherwise, we just wait.
            // The wait may be cut short by someone changing changeClock
            // and notifying us.  Either way, we continue to the top of the
            // main loop.
            if (idle != null) {
                idleNotify();
                runIdleTask();
                try {
                    Debug.lockEnter(this, "get", null, this);
                    synchronized (this) {
                        if (changeClock == oldClock) {
                            wait(idleInterval);
                        }
                    }
                    Debug.lockLeave(this, "get", null, this);
                } catch (InterruptedException ex) {
                    // @todo: sometime make InterruptedException handling more precise
                }
            } else {
                idleNotify();
                try {
                    Debug.lockEnter(this, "get", null, this);
                    synchronized (this) {
                        if (changeClock == oldClock) {
                            // Without an idle task, the wait is still capped at two minutes so the
                            // loop rechecks running and shutdown even if no notify arrives.
                            wait(120000);
                        }
                    }
                    Debug.lockLeave(this, "get", null, this);
                } catch (InterruptedException ex) {
                    // @todo: sometime make InterruptedException handling more precise
                }
            }
        }
        return null;
    }



    /**
     * Stops this Q from processing objects on the queue.  Note that if this Q
     * is currently processing a queued object, it will continue processing
     * that object.
     */

    public void stop()
    {
        stop(false);
    }



    /**
     * Stops this Q from processing objects on the queue, if there are any.
     * If drain is true, then any objects in the queue will be processed.  In
     * this case, a busy (as opposed to idle) queue will not be stopped and
     * will eventually empty and stop itself.<p>
     *
     * If drain is true, the calling thread will be blocked until the queue
     * thread has stopped.  THIS IS VERY IMPORTANT! Fail to keep this
     * semantic and you will cause nasty deadlocks in the system.  If drain
     * is false, the call returns without waiting.<p>
     *
     * Note that if this Q is currently processing a queued object, it
     * will continue processing that object.
     *
     * @param   drain        if true, finish up all waiting work
     */

    public void stop(boolean drain)
    {
        if (drain) {
            stop(drain, WAIT_FOREVER);
        } else {
            stop(drain, DONT_WAIT);
        }
    }



    /**
     * Stops this Q from processing objects on the queue, if there are any.
     * If drain is true, then any objects in the queue will be processed.  In
     * this case, a busy (as opposed to idle) queue will not be stopped and
     * will eventually empty and stop itself.<p>
     *
     * The calling thread will wait up to the specified interval for the
     * queue thread to stop.  A value of -1 for the interval will cause the
     * method to return immediately.  A value of 0 will cause the caller to
     * block until the queue thread has stopped.<p>
     *
     * @param   drain           if true, finish up all waiting work
     * @param   waitInterval    the maximum number of milliseconds to wait
     */

    public void stop(boolean drain, long waitInterval)
    {
        // Mark ourselves as shutting down, or remove any tasks from the
        // queue and stop running.  Note that dequeuing work properly calls
        // completion-status methods.
        if (drain) {
            // Draining only sets the flag. The queue thread stops itself in get() once all queues
            // are empty.
            shutdown = true;
        } else {
            Debug.lockEnter(this, "stop", null, this);
            synchronized (this) {
                // A non-draining stop discards queued objects through processor.discard and ends
                // the run loop after any object currently being processed.
                clear();
                running = false;
                changeClock++;
            }
            Debug.lockLeave(this, "stop", null, this);
        }

        // If we're being called from the queue thread, just go on.  Otherwise,
        // wait for the deadline or thread death, whichever comes first.  We
        // also notify the thread so it'll get out of a wait forever.
        if (isProcessingThread()) {
            return;
        }
        // Only used for a positive waitInterval. DONT_WAIT (-1) and WAIT_FOREVER (0) never read
        // it.
        long deadline = System.currentTimeMillis() + waitInterval;
        Thread t = null;
        Debug.lockEnter(this, "stop", null, this);
        synchronized (this) {
            t = thread;
            // Wakes the queue thread from any wait so it sees running or shutdown right away.
            notify();
        }
        Debug.lockLeave(this, "stop", null, this);
        // A null thread means no thread was started or it has already exited, so there is nothing
        // to join.
        if (t == null) {
            return;
        }

        boolean checkDeadline = true;
        while (checkDeadline) {
            if (waitInterval == DONT_WAIT) {
                checkDeadline = false;
            } else if (waitInterval == WAIT_FOREVER) {
                try {
                    t.join();
                    checkDeadline = false;
                } catch (Exception ex) {
                    // Interrupted: try joining again.
                }
            } else {
                // Each retry after an interrupt waits only for the time remaining until the
                // original deadline.
                long timeout = deadline - System.currentTimeMillis();
                if (timeout > 0) {
                    try {
                        t.join(timeout);
                        checkDeadline = false;
                    } catch (Exception ex) {
                        // Interrupted: try joining again with the time left.
                    }
                } else {
                    checkDeadline = false;
                }
            }
        }
    }


    /**
     * Stops this Q from processing objects on the queue below the given
     * priority level, and waits until the queue thread has stopped.
     */

    public void stop(byte maxPriority)
    {
        stop(maxPriority, WAIT_FOREVER);
    }



    /**
     * Stops this Q, discarding objects on the queue below the given
     * priority level, waiting up to the given time interval for the thread
     * to stop.  If timeout is zero, the caller will wait indefinitely.  If
     * timeout is -1, the caller will not wait.
     *
     * @param   maxPriority         the least urgent priority to keep
     * @param   timeout             maximum milliseconds to wait
     */

    public void stop(byte maxPriority, long timeout)
    {
        // Remove anything below the given priority.
        Debug.lockEnter(this, "stop", null, this);
        synchronized (this) {
            // Keeps maxPriority and everything more urgent. For example, NORMAL_PRIORITY discards
            // only the LOW and BACKGROUND queues, while BACKGROUND_PRIORITY discards nothing.
            for (int i = maxPriority + 1; i < N_QUEUES; i++) {
                queue[i].clear(processor);
            }
            changeClock++;
        }
        Debug.lockLeave(this, "stop", null, this);

        // Call the real stop method with the given timeout period.
        stop(true, timeout);
    }



    /**
     * Removes all the contents of the queue. If the queue is being processed,
     * go on processing until the queue is cleared.
     */

    public void clear()
    {
        Debug.lockEnter(this, "clear", null, this);
        synchronized (this) {
            for (int i = 0; i < N_QUEUES; i++) {
                queue[i].clear(processor);
            }
            changeClock++;
        }
        Debug.lockLeave(this, "clear", null, this);
    }



    /**
     * Removes all the contents of the queue, and if a work is going on in the
     * Thread, interrupt it. If the queue is being processed,
     * go on processing until the queue is cleared.<p><i>
     *
     * Note: If the process is working in some I/O, this may cause the
     * process() method to hang. You may be asking for exceptions.
     * </i>
     */

    public void clearAndInterrupt()
    {
        Debug.lockEnter(this, "clear", null, this);
        synchronized (this) {
            for (int i = 0; i < N_QUEUES; i++) {
                queue[i].clear(processor);
            }
            changeClock++;
            // Interrupts only while processor.process() is running. An interrupt during get()'s
            // waits is just swallowed and the loop goes round again.
            if ((thread != null) && active) {
                thread.interrupt();
            }
        }
        Debug.lockLeave(this, "clear", null, this);
    }



    /**
     * Is the queue empty?
     *
     * @return                      true if empty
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
        return empty;
    }



    /**
     * Logs information about this object's status.
     */

    public void dumpStatus()
    {
        StringBuffer sb = new StringBuffer(4096);
        Debug.lockEnter(this, "dumpStatus", null, this);
        synchronized (this) {
            sb.append(toString()+"\n");
            sb.append("Queues:\n");
            for (int ix = 0; ix < N_QUEUES; ix++) {
                sb.append(new StringBuffer("  ").append(ix).append(": ").append(queue[ix]).append("\n"));
            }
        }
        Debug.lockLeave(this, "dumpStatus", null, this);
        Debug.message(this, "dumpStatus", sb.toString());
    }

    /**
     * Returns a String describing this object.
     */

    public String toString()
    {
        String ret = super.toString();
        ret += " " + name + " proc=" + processor + " sched=" + scheduler;
        ret += " idle=" + idle + " idleInterval=" + idleInterval;
        ret +=  (idleWhenDelayed ? " idleWhenDelayed" : "");
        ret += " prio=" + threadPriority + " thread=" + thread;
        ret += ((thread != null) && (thread.isAlive()) ? " alive" : " dead");
        ret += " tgrp=" + group;
        ret += (isIdle ? " idle" : "");
        ret += (running ? " running" : "");
        ret += (shutdown ? " shutdown" : "");
        return ret;
    }



    /////////////////////////////////////////////////////////////////////////
    //
    // Implementation methods of the Runnable interface.
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * This method is called from Thread.start().  It processes queued
     * objects until the queue stops running.
     */

    public void run()
    {
        Object o;
        // Switch to the requested thread priority.  We need to do this here
        // if the Q is created by a thread of a different priority than we
        // really wanted to run.

        int tp = Thread.currentThread().getPriority();
        while (running) {
            // Checked on every loop, so setThreadPriority() takes effect on a thread that is
            // already running. If the change is refused, the field is reset to the priority the
            // thread actually has.
            if (tp != threadPriority) {
                try {
                    Thread.currentThread().setPriority(threadPriority);
                    tp = threadPriority;
                } catch (Exception ex) {
                    threadPriority = tp;
                    Debug.message(this, "run", "Cannot change thread priority:\n" + ex);
                }
            }

            // Get the object to process.  If there is no object to process, we
            // end up with a null, which will cause us to go back around,
            // hence the running flag test above.
            o = get();

            // Figure out what to do with the object
            if (o != null) {
                if (scheduler != null) {
                    scheduler.processingNotify(o);
                }
                try {
                    Debug.lockEnter(this, "run", null, this);
                    synchronized (this) {
                        // Clears any interrupt status left over, for example from
                        // clearAndInterrupt() aimed at an earlier object, so it is not delivered
                        // to the next process() call. active is set under the lock so that
                        // clearAndInterrupt() reads it consistently.
                        Thread.interrupted();
                        active = true;
                    }
                    Debug.lockLeave(this, "run", null, this);
                    // Marks that work was done, so the next idleNotify() tells the processor once.
                    isIdle = false;
                    processor.process(o, context);
                    active = false;
                } catch (Throwable t) {
                    active = false;
                    Debug.exception(this, "run", t, true);
                }
            }
        }

        // Anybody could have come in while we were finishing up, so clear out
        // the queue and let everybody know that something has happened.
        Debug.lockEnter(this, "run", null, this);
        // Objects queued after running went false are handed to processor.discard rather than left
        // behind.
        synchronized (this) {
            for (int i = 0; i < N_QUEUES; i++) {
                queue[i].clear(processor);
            }
            changeClock++;
            // Cleared under the lock, so the next process() or setIdleTask() starts a fresh thread
            // instead of notifying one that is exiting.
            thread = null;
        }
        Debug.lockLeave(this, "run", null, this);
    }



    /////////////////////////////////////////////////////////////////////////
    //
    // Private methods.
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * Runs the idle task, if any, logging anything it throws.
     */

    private void runIdleTask()
    {
        // Run the idle task if we've got one.
        if (idle != null) {
            try {
                idle.run();
            } catch (Throwable t) {
                Debug.exception(this, "runIdleTask", t, true);
            }
        }
    }



    /**
     * Tell the processor that we've gone idle after recently doing something.
     * This can be called multiple times, as repeat messages will not be
     * sent to the processor before at least one 'something' has been
     * processed in the interim.
     */

    private void idleNotify()
    {
        // If we've already notified, we don't want to do it again.
        if (isIdle) {
            return;
        }

        // Tell the processor we've gone idle.
        try {
            // Set before the call, so a processor.idle() that throws is still not repeated until
            // more work is processed.
            isIdle = true;
            processor.idle();
        } catch (Throwable t) {
            Debug.exception(this, "idleNotify", t, true);
        }
    }



    /////////////////////////////////////////////////////////////////////////
    //
    // Static utility methods.
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * Returns the name of a priority, given the priority number.
     */

    public static String getPriorityName(byte priority)
    {
        try {
            // Out-of-range numbers map to the nearest end name, matching the clamping in
            // process().
            return PRIORITIES[priority];
        } catch (Exception ex) {
            if (priority < 0) {
                return PRIORITIES[0];
            } else {
                return PRIORITIES[PRIORITIES.length - 1];
            }
        }
    }


    /**
     * Looks up a class by name, turning a ClassNotFoundException into a
     * NoClassDefFoundError.
     */

    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }

    }



    /////////////////////////////////////////////////////////////////////////
    //
    // Private queue entry class.
    //
    /////////////////////////////////////////////////////////////////////////

    /*-----------------*/
    /* QueueEntry      */
    /*-----------------*/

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

        public void init(Object o)
        {
            poNext = null;
            data = o;
        }

        public Object getData()
        {
            return data;
        }

        public QueueEntry getNext()
        {
            return (QueueEntry) poNext;
        }

        public void setNext(QueueEntry next)
        {
            poNext = next;
        }
    }



    /////////////////////////////////////////////////////////////////////////
    //
    // Private queue head class.
    //
    /////////////////////////////////////////////////////////////////////////

    private static class QueueHead
    {
        private static AbstractObjectPool   pool;

        static {
            // The class is looked up by its binary name and cached in the outer class's static
            // field. The string must match the nested class name.
            pool = new ManagedObjectPool(queueEntryClass == null
                                ? (queueEntryClass = classForName("com.dormelio.util.PriorityQueue$QueueEntry"))
                                : queueEntryClass);
        }

        private QueueEntry head = null;
        private QueueEntry tail = null;
        private long base = 0;
        private long deadline = MAX_DEADLINE;

        public void addLast(Object o)
        {
            // The pool entry is given the data here and again by init(), which also resets the
            // link.
            QueueEntry entry = alloc(o);
            entry.init(o);
            addEntry(entry);
        }

        private void addEntry(QueueEntry entry)
        {
            if (head == null) {
                head = entry;
                // A queue's deadline is measured from when its head entry became head, not from
                // when the entry was enqueued. The same rule applies at 1329.
                deadline = System.currentTimeMillis() + base;
            } else {
                tail.setNext(entry);
            }
            tail = entry;
            // The new tail always ends the list.
            entry.setNext(null);
        }

        public Object getFirst()
        {
            if (head == null) {
                // Callers must check isEmpty() or select a queue through its deadline first.
                throw new NoSuchElementException();
            }
            return head.getData();
        }

        public Object removeFirst()
        {
            QueueEntry entry = removeEntry();
            Object o = entry.getData();
            // Drops the reference to the caller's object before the entry goes back for reuse.
            entry.init(null);
            entry.dispose();
            return o;
        }

        private QueueEntry removeEntry()
        {
            QueueEntry old = head;
            if (old == null) {
                throw new NoSuchElementException();
            }
            head = old.getNext();
            // Unlinks the removed entry so it no longer refers to the rest of the list.
            old.setNext(null);
            if (head == null) {
                tail = null;
                // An empty queue gets MAX_DEADLINE. The strict < scan in get(), which starts at
                // MAX_DEADLINE, therefore never selects an empty queue, and q stays -1 when every
                // queue is empty.
                deadline = MAX_DEADLINE;
            } else {
                // The next entry starts its own clock now, so a long backlog in one queue does not
                // build up urgency over other queues.
                deadline = base + System.currentTimeMillis();
            }
            return old;
        }

        public boolean isEmpty()
        {
            return (head == null);
        }

        public void clear(QueuedProcessor proc)
        {
            while (head != null) {
                QueueEntry e = removeEntry();
                // With a null processor, entries are removed without any discard callback.
                if (proc != null) {
                    proc.discard(e.getData());
                }
                e.dispose();
            }
        }

        public long getDeadline()
        {
            return deadline;
        }

        public void setBaseDeadline(long base)
        {
            this.base = base;
        }

        private QueueEntry alloc(Object o)
        {
            QueueEntry entry = (QueueEntry) pool.alloc();
            entry.data = o;
            return entry;
        }
    }
}
