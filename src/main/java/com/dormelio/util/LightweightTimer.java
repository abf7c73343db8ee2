package com.dormelio.util;

/**
 *  Provides a lightweight scheduled task execution facility.  This class
 *  manages a global queue of tasks to be executed, sorted by the time they're
 *  due to run.  Each task is represented by a LightweightTimer instance,
 *  wrapping a Runnable that implements the task work.  Each LightweightTimer
 *  instance may be scheduled at most once, meaning that only one future
 *  execution can be pending.  If an attempt is made to schedule a timer that
 *  is already scheduled, the prior scheduling request is immediately
 *  cancelled.
 *  <pre><code>
 *
 *    private Integer threadCount = new Integer(0);
 *    private LightweightTimer timer = new LightweightTimer(new Runnable() {
 *      public void run() {
 *        threadCount = new Integer(threadCount.intValue() + 1);
 *        System.out.println("DEMO-THREAD-" + threadCount);
 *      }
 *    });
 *
 *    public void setTimeout(int timeout)
 *    {
 *      timer.scheduleIn(new Integer(timeout).longValue());
 *    }
 *
 *  </code></pre>
 *  The Runnable supplied may be invoked in one of three ways:
 *  <ul>
 *    <li>Specifying CONTEXT_WORKER_STRICT context means that the Runnable will
 *    be invoked in a Worker thread of the shared timer Worker Pool, using
 *    priority 1.</li>
 *    <li>Specifying CONTEXT_WORKER context means that the Runnable will
 *    be invoked in a Worker thread of the shared timer Worker Pool, using
 *    priority 2.</li>
 *    <li>Specifying CONTEXT_SWING context means that the Runnable will be
 *    invoked asynchronously in the Swing/AWT event handler thread.  No threads
 *    will be created to service this context.</li>
 *  </ul>
 */
public class LightweightTimer
{
    /**
     *  The runnable will be run in a worker thread.
     */
    public static final byte CONTEXT_WORKER_STRICT = 0;

    /**
     *  The runnable will be run in a worker thread.
     */
    public static final byte CONTEXT_WORKER = 1;

    /**
     *  The runnable will be run in the Swing/AWT event handling thread.
     */
    public static final byte CONTEXT_SWING = 2;

    /**
     *  The number by which the timer heap grows.
     */
    public static final int SIZE_INCREMENT = 16;

    /**
     * Shared by every timer: a queue of 256 served by a pool of 4 workers. Both worker contexts
     * submit to it and differ only in the flags argument (1 urgent, 2 queue or spawn).
     */
    public static final CircularWorkQueue pool =
        new CircularWorkQueue(256);

    static
    {
        new WorkerPool("Lightweight Timer Worker", pool, 4);
    }

//
//  Inner Classes
//////////////////

    private static class Queue
        implements Runnable
    {
        private Thread thread = new WorkerThread(this, "Lightweight Timer Queue", Thread.NORM_PRIORITY + 1);
        private Object heapLock = new Object();
        /**
         * Binary min-heap ordered by getRunTime(): heap[0] is always the earliest task. Each
         * entry's heapIndex equals its slot, and is -1 once it leaves. Touched only while holding
         * heapLock.
         */
        private LightweightTimer[] heap = new LightweightTimer[SIZE_INCREMENT];
        private int heapSize = 0;
        private boolean dumpQueue = false;

        private Queue()
        {
            // Daemon thread, so a pending timer never keeps the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Blocks until the root task is due, then removes and returns it; never returns null.
         * Interrupts and early wakeups just loop and re-check, so a notify only prompts a fresh
         * look at the root.
         */
        LightweightTimer getNextTask()
        {
            LightweightTimer task = null;

            Debug.lockEnter(this, "getNextTask", "heapLock", heapLock);
            synchronized (heapLock)
            {
                while (true)
                {
                    if (dumpQueue)
                    {
                        for (int i = 0; i < heapSize; i++)
                            Debug.message(this, "run", heap[i].toString());
                        dumpQueue = false;
                    }

                    if (heapSize == 0)
                    {
                        try  { heapLock.wait(); }
                        catch (InterruptedException ex)  { }
                    }
                    else
                    {
                        long now = System.currentTimeMillis();
                        task = heap[0];
                        long delay = (task.getRunTime() - now);
                        if (delay <= 0)
                        {
                            // Move the last entry into the root and sift it down. heapSize is
                            // decremented first, so heap[heapSize] below is the vacated slot;
                            // nulling it drops the reference.
                            if (heapSize > 1)
                            {
                                heap[0] = heap[--heapSize];
                                heap[0].setHeapIndex(0);
                                heapPushDown(0);
                            }
                            else
                                heapSize = 0;

                            heap[heapSize] = null;
                            task.setHeapIndex(-1);
                            break;
                        }

                        // Root not yet due: forget it, since an earlier root may arrive before the
                        // timed wait ends.
                        task = null;
                        try { heapLock.wait(delay); }
                        catch (InterruptedException ex) { }
                    }
                }
            }
            Debug.lockLeave(this, "getNextTask", "heapLock", heapLock);

            return task;
        }

        void dump()
        {
            synchronized (heapLock)
            {
                dumpQueue = true;
                heapLock.notify();
            }
        }

        /**
         * A timer already in the heap is removed first, so it never occupies two slots.
         */
        void scheduleTask(LightweightTimer t)
        {
            Debug.lockEnter(this, "scheduleTask", "heapLock", heapLock);
            synchronized (heapLock)
            {
                if (t.isScheduled())
                    cancelTask(t);

                // Full: grow by SIZE_INCREMENT, e.g. 16 slots to 32.
                if (heap.length == heapSize)
                {
                    LightweightTimer[] reheap =
                        new LightweightTimer[heap.length + SIZE_INCREMENT];
                    System.arraycopy(heap, 0, reheap, 0, heapSize);
                    heap = reheap;
                }

                heap[heapSize] = t;
                t.setHeapIndex(heapSize);
                heapPushUp(heapSize);
                ++heapSize;

                // Only a new root shortens the queue thread's current wait; a later task needs no
                // wakeup.
                if (t.getHeapIndex() == 0)
                    heapLock.notify();
            }
            Debug.lockLeave(this, "scheduleTask", "heapLock", heapLock);
        }

        /**
         * Returns true only if t was in the heap. The last entry fills the hole and is sifted
         * down or up. Removing the root wakes the queue thread so it recomputes its wait.
         */
        boolean cancelTask(LightweightTimer t)
        {
            boolean cancelled = false;

            Debug.lockEnter(this, "cancelTask", "heapLock", heapLock);
            synchronized (heapLock)
            {
                if (t.getHeapIndex() >= 0)
                {
                    int last = --heapSize;
                    int curr = t.getHeapIndex();

                    if (last > curr)
                    {
                        heap[curr] = heap[last];
                        heap[curr].setHeapIndex(curr);
                        heapPushDown(curr);
                        heapPushUp(curr);
                        if (curr == 0)
                            heapLock.notify();
                    }

                    heap[last] = null;
                    t.setHeapIndex(-1);
                    cancelled = true;
                }
            }
            Debug.lockLeave(this, "cancelTask", "heapLock", heapLock);

            return cancelled;
        }

        /**
         * Children of i are 2i+1 and 2i+2 (i = 3 gives 7 and 8). Swaps with the earlier child
         * until neither is earlier; equal times stay put.
         */
        void heapPushDown(int i)
        {
            int l = i + i + 1;
            int r = l + 1;
            int min = i;

            if (l < heapSize &&
                heap[l].getRunTime() < heap[min].getRunTime())
                min = l;
            if (r < heapSize &&
                heap[r].getRunTime() < heap[min].getRunTime())
                min = r;

            if (min != i)
            {
                LightweightTimer t = heap[i];
                heap[i] = heap[min];
                heap[min] = t;
                heap[i].setHeapIndex(i);
                heap[min].setHeapIndex(min);
                heapPushDown(min);
            }
        }

        /**
         * Parent of i is (i-1)/2, so slots 7 and 8 both lead to 3. Reads no heapSize, so
         * scheduleTask may call it before incrementing.
         */
        void heapPushUp(int i)
        {
            if (i == 0)
                return;

            final int p = (i - 1) / 2;
            if (heap[p].getRunTime() > heap[i].getRunTime())
            {
                LightweightTimer t = heap[p];
                heap[p] = heap[i];
                heap[i] = t;
                heap[p].setHeapIndex(p);
                heap[i].setHeapIndex(i);
                heapPushUp(p);
            }
        }

        public void run()
        {
            while (!Thread.interrupted())
            {
                LightweightTimer task = getNextTask();

                task.invoke();

                // Runs missed while busy are skipped by advancing whole intervals past now, e.g.
                // runAt 1000, interval 300, now 1650 gives 1900.
                long interval = task.interval;
                if (interval > 0)
                {
                    long now = System.currentTimeMillis();
                    long runAt = task.runAt;
                    if (runAt <= now)
                        runAt += ((now - runAt) / interval + 1) * interval;
                    task.runAt = runAt;

                    scheduleTask(task);
                }
                task = null;
            }
        }
    }


//
//  Member Variables
/////////////////////

    private static Queue queue = new Queue();

    /**
     * runAt is wall-clock milliseconds; interval > 0 marks a repeating timer.
     */
    private long runAt = 0;
    private long interval = 0;
    private Runnable target = null;
    private int heapIndex = -1;
    private byte context;
    private String threadGroup;

//
//  Member Methods
///////////////////

    /**
     *  Create a timer for the given Runnable that will be executed using a
     *  worker thread.
     *
     *  @param  r  the Runnable to be executed.
     */
    public LightweightTimer(Runnable r)
    {
        this(CONTEXT_WORKER, r);
    }

    /**
     *  Create a timer for the given Runnable that will be executed using the
     *  specified execution context.
     *
     *  @param  context  the execution context for the Runnable.
     *  @param  r        the Runnable to be executed.
     */
    public LightweightTimer(byte context, Runnable r)
    {
        this.context = context;
        // Group name of the creating thread, used only by toString().
        this.threadGroup = Thread.currentThread().getThreadGroup().getName();

        if (r != null)
            target = r;
        else
            throw new RuntimeException("Null Runnable supplied to " +
                                       "LightweightTimer constuctor");
    }


    public long getRunTime()
    {
        return runAt;
    }

    /**
     * An unknown context does nothing. Throwables are reported, not thrown, so a failing task
     * cannot end the queue thread's loop.
     */
    public void invoke()
    {
        try
        {
            Thread t = null;

            switch (context)
            {
                case CONTEXT_WORKER_STRICT:
                    pool.execute(target, CircularWorkQueue.EX_URGENT);
                    break;

                case CONTEXT_WORKER:
                    pool.execute(target, CircularWorkQueue.EX_QUEUE_SPAWN);
                    break;

                case CONTEXT_SWING:
                    Debug.swingInvokeLater(target);
                    break;
            }
        }
        catch (Throwable t)
        {
            Debug.exception(this, "invoke", t, true);
        }
    }

    void setHeapIndex(int idx)
    {
        heapIndex = idx;
    }

    int getHeapIndex()
    {
        return heapIndex;
    }

    /**
     * A repeating timer counts as scheduled even while out of the heap during its run.
     */
    public boolean isScheduled()
    {
        return heapIndex >= 0 || interval > 0;
    }

    public void scheduleAt(long time)
    {
        // Must leave the heap before runAt changes, or the heap order would break.
        queue.cancelTask(this);
        interval = 0;
        runAt = time;
        queue.scheduleTask(this);
    }

    public void scheduleIn(long delta)
    {
        // A delta of zero or less runs at the queue's next pass.
        scheduleAt(System.currentTimeMillis() + delta);
    }

    /**
     * First run is one delta from now. A delta of zero or less leaves interval non-positive, so
     * the timer runs only once.
     */
    public void scheduleEvery(long delta)
    {
        queue.cancelTask(this);
        interval = delta;
        runAt = System.currentTimeMillis() + delta;
        queue.scheduleTask(this);
    }

    public boolean cancel()
    {
        boolean cancelled = queue.cancelTask(this);
        runAt = -1;
        interval = 0;

        return cancelled;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName());
        buf.append("[");
        buf.append(target.getClass().getName());

        switch (context)
        {
            case CONTEXT_WORKER:
                buf.append(",WORKER,");
                break;
            case CONTEXT_SWING:
                buf.append(",SWING,");
                break;
        }

        if (heapIndex < 0)
            buf.append("unscheduled,");
        else if (interval > 0)
        {
            buf.append("every ");
            buf.append(interval);
            buf.append(",");
            buf.append(runAt);
            buf.append(",");
        }
        else
        {
            buf.append("at ");
            buf.append(runAt);
            buf.append(",");
        }
        buf.append(threadGroup);
        buf.append("]");

        return buf.toString();
    }

    /**
     *  Static method to force the heap maintenance thread to start.
     *
     *  @return  true if the thread was successfully started.
     */
    public static boolean forceStart()
    {
        // Calling any static method initializes the class, which builds the queue and starts its
        // thread; the result is then always true.
        return (queue.thread != null);
    }

    public static void dumpQueue()
    {
        queue.dump();
    }
}
