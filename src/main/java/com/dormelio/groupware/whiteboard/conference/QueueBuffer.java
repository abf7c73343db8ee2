package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.compatibility.CThread;
import com.dormelio.util.Debug;

import java.util.LinkedList;

/**
 * This class processes a queue of objects.
 */
public class QueueBuffer
{
    private static final boolean DEBUG = false;

    /**
     * hiPriQueue is also the lock and wait monitor that guards both queues and addCount.
     */
    private LinkedList hiPriQueue = new LinkedList();
    private long       hiPriDepthSum = 0;
    private int        hiPriDepthMax = 0;
    private int        hiPriCallCount = 0;

    private LinkedList loPriQueue = new LinkedList();
    private long       loPriDepthSum = 0;
    private int        loPriDepthMax = 0;
    private int        loPriCallCount = 0;

    private volatile boolean running = false;
    private boolean wakeEvery = false;
    private boolean wakeOnSwing = false;
    private Runnable runnable = null;
    /**
     * Counts every add. The worker runs the delegate again only after this has changed since the
     * previous run, so the delegate should drain the queues through getNextElement.
     */
    private long addCount = 0;

    private volatile Thread worker = null;

    private boolean isCurrentWorker() {
        return running && worker == Thread.currentThread();
    }

    private Runnable runner = new Runnable() {
        public final void run() {
            long wakeCount = 0;

            while (isCurrentWorker()) {

                // Wait until elements are queued and something was
                // added since the delegate was last started.
                synchronized (hiPriQueue) {
                    // Waits while both queues are empty or nothing new has arrived since the last
                    // run. Spurious wakeups and interrupts just re-test the condition.
                    while (isCurrentWorker() && ((hiPriQueue.isEmpty() && loPriQueue.isEmpty()) || addCount == wakeCount)) {
                        try {

                            if (isCurrentWorker()) {
                                hiPriQueue.wait();
                            }
                        } catch (InterruptedException ie) {}
                    }
                }

                //  If this is still running, then run the code
                if (isCurrentWorker() && (!hiPriQueue.isEmpty() || !loPriQueue.isEmpty())) {

                    wakeCount = addCount;

                    // With invokeLater the worker does not wait for the delegate to finish before
                    // waiting again.
                    if (wakeOnSwing)
                        Debug.swingInvokeLater(runnable);
                    else
                        runnable.run();
                }
            }
        }
    };

    private String name;


    /**
     * This creates a QueueBuffer with a delegate to process it's items.
     *
     * @param runnable The delegate for running code on the queue
     */
    public QueueBuffer(String name, Runnable runnable, boolean wakeEvery,
                       boolean wakeOnSwing)
    {
        this.name = name;
        this.runnable = runnable;
        this.wakeEvery = wakeEvery;
        this.wakeOnSwing = wakeOnSwing;
    }


    /**
     * This adds an object to the queue.
     *
     * @param element A non-null object
     */
    public void addElement(Object element, boolean priority)
    {
        synchronized (hiPriQueue) {

            if (priority)
                hiPriQueue.addLast(element);
            else
                loPriQueue.addLast(element);

            addCount++;

            // The worker starts lazily on the first add, and again after halt. It is a daemon, so
            // it does not keep the JVM alive.
            if (!running) {
                running = true;

                worker = new CThread(runner, name);
                worker.setDaemon(true);
                worker.setPriority(Thread.NORM_PRIORITY);
                worker.start();

            } else {
                hiPriQueue.notifyAll();
            }
        }
    }


    /**
     * Gets the next element in the queue, taking high priority elements
     * first.  Developers should consider this element to be read-only.
     *
     * @return the next queued element, or null if both queues are empty
     */
    public Object getNextElement()
    {
        Object element = null;

        synchronized (hiPriQueue) {

            if (hiPriQueue.isEmpty() && loPriQueue.isEmpty()) {
                // Wake any thread waiting on the queue
                hiPriQueue.notifyAll();

                return null;

            } else if (!hiPriQueue.isEmpty()) {
                hiPriDepthMax = Math.max(hiPriDepthMax, hiPriQueue.size());

                element = hiPriQueue.removeFirst();
                hiPriCallCount++;
                // Records the depth left after removal. Taking one item from a queue of three adds
                // 2.
                hiPriDepthSum += hiPriQueue.size();

            } else if (!loPriQueue.isEmpty()) {
                loPriDepthMax = Math.max(loPriDepthMax, loPriQueue.size());

                element = loPriQueue.removeFirst();
                loPriCallCount++;
                loPriDepthSum += loPriQueue.size();
            }
        }

        return element;
    }


    /**
     * Dispose of the queue thread. If this method is not called the Queue thread
     * will live as long as the JVM.
     */
    public void dispose()
    {
        synchronized (hiPriQueue) {
            halt();
            hiPriQueue.clear();
        }
    }


    /**
     * Stops the worker thread.
     */
    public void halt()
    {
        synchronized (hiPriQueue) {
            if (running && worker != null) {
                running = false;
                worker.interrupt();
                hiPriQueue.notifyAll();
            }
        }
    }


    /**
     * Reveal the statistics gathered on the queues.
     *
     * @return a string describing the object's state
     */
    public String toString()
    {
        return (worker != null ? worker.getName() : name) + ", QueueBuffer.halt:" +
                "\n     High Pri Max: " + hiPriDepthMax +
                ", High Pri Calls: " + hiPriCallCount +
                ", High Pri Ave Depth: " +
                (hiPriDepthSum / Math.max(hiPriCallCount, 1.0)) +
                "\n     Low Pri Max: " + loPriDepthMax +
                ", Low Pri Calls: " + loPriCallCount +
                ", Low Pri Ave Depth: " +
                (loPriDepthSum / Math.max(loPriCallCount, 1.0));
    }

}
