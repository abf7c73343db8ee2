package com.dormelio.util;

/**
 * Handles the objects that a processing queue ({@link MTPriorityQueue},
 * {@link PriorityQueue}) takes off its queue.
 */
public interface QueuedProcessor
{
    /**
     * Processes an object taken off the queue.
     *
     * @param o       the queued object
     * @param context the queue's context object
     */
    public void process(Object o, Object context);

    /**
     * Disposes of an object that the queue drops without processing it.
     *
     * @param o the dropped object
     */
    public void discard(Object o);

    /**
     * Called when the queue has run empty.
     */
    public void idle();
}
