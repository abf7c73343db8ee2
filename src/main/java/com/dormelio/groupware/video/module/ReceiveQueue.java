package com.dormelio.groupware.video.module;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;

import java.util.TooManyListenersException;

/**
 * Queue for channel data received by the video module.  This queue should
 * always be processed on its own thread, so video queuings and processing can
 * happen concurrently.
 */
public class ReceiveQueue
{
    private ReceiveListener listener = null;
    private MTPriorityQueue queue = null;
    private int queueLength = 0;
    private int queueCount = 0;
    private int queueMax = 0;
    private long queueSum = 0;

    /**
     * Constructor for a ReceiveQueue.
     */
    public ReceiveQueue()
    {
        // Items are handled on the queue's own thread, so listener work runs concurrently with
        // queueEvent callers.
        queue =
                new MTPriorityQueue("Video receive queue", new QueuedProcessorAdapter()
        {
            public void process(Object object, Object context)
            {
                // Clamped at zero so that a late delivery after abort has reset the count cannot
                // push it negative.
                queueLength--;
                if (queueLength < 0) queueLength = 0;
                doProcess(object);
            } // of process()
        });
        queue.setThreadPriority(java.lang.Thread.NORM_PRIORITY);
    }

    /**
     * Stop the queue thread and reset the queue length.
     */
    public void abort()
    {
        queue.stop(false);
        queueLength = 0;
    }

    /**
     * Add a receive listener.  Only one receive listener is supported.
     *
     * @param rl the listener
     *
     * @exception TooManyListenersException if a listener is already added
     */
    public void addReceiveListener(ReceiveListener rl)
            throws TooManyListenersException
    {
        if (listener != null)
            throw new TooManyListenersException(
                    "Too many receive queue listeners.");
        listener = rl;
    }

    /**
     * Perform the appropriate processing for an object from the queue.
     *
     * @param object object from the queue
     */
    private void doProcess(Object object)
    {
        try
        {
            ChannelDataEvent cde = (ChannelDataEvent)object;
            if (listener == null)
                Debug.error(this, "doProcess", "No listener.");
            else
            {
                try
                {
                    listener.onReceive(cde);
                }
                catch (Throwable t)
                {
                    // The listener's failure is caught here so that the event is still disposed
                    // below.
                    Debug.exception(this, "doProcess", t, true);
                }
            }
            // The event is disposed after the listener returns or throws, and also when there is
            // no listener. Listeners must not keep it past onReceive.
            cde.dispose();
        }
        catch (Throwable t)
        {
            Debug.exception(this, "doProcess", t, true);
        }
    }

    /**
     * Get the length of the queue.
     *
     * @return an int representing the queue length
     */
    public int getQueueLength()
    {
        return queueLength;
    }

    /**
     * Queue given video event.
     *
     * @param cde the channel data event to be queued
     */
    public void queueEvent(ChannelDataEvent cde)
    {
        // The depth is summed before this event is counted, so the average is the number of items
        // waiting ahead. For example, depths 0, 1 and 2 give a sum of 3 over 3 queuings, an
        // average of 1.
        queueSum += queueLength;
        queueCount++;
        queueLength++;
        if (queueLength > queueMax) queueMax = queueLength;
        // A clone is queued and later disposed in doProcess; the event passed in is not disposed
        // here.
        queue.process(cde.clone());
    }

    /**
     * Remove a receive queue listener.
     *
     * @param rl the listener to remove
     */
    public void removeReceiveListener(ReceiveListener rl)
    {
        // The listener is removed only if it is the registered one; any other argument is ignored.
        if (listener == rl) listener = null;
    }

    public String toString()
    {
        // Integer division truncates the average; for example, a sum of 5 over 2 queuings reports
        // 2.
        return "Receive Queue Stats: Queuings: " + queueCount +
                ", Peak Depth: " + queueMax + ", Ave: " +
                (queueCount == 0 ? 0 : queueSum / queueCount);
    }

}
