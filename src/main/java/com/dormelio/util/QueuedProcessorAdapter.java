package com.dormelio.util;

/**
 * A {@link QueuedProcessor} that drops discarded objects and ignores idle
 * queues, so that a subclass needs only {@link #process(Object, Object)}.
 */
public abstract class QueuedProcessorAdapter implements QueuedProcessor
{
    public void discard(Object o)
    {
    }

    public void idle()
    {
    }
}
