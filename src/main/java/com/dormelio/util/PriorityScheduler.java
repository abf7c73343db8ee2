package com.dormelio.util;

/**
 * Paces a processing queue: it tells how long the queue should hold an
 * object back before processing it, and learns of each object processed so
 * that it can work out the next delays.
 */
public interface PriorityScheduler
{
    /**
     * Returns how long the object should wait before it is processed.
     *
     * @param priority the priority the object was queued at
     * @param obj      the object
     * @return the delay in milliseconds; zero or less to process it now
     */
    public long getProcessDelay(int priority, Object obj);

    /**
     * Tells the scheduler that the object is being processed.
     *
     * @param obj the object
     */
    public void processingNotify(Object obj);
}
