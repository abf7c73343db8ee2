package com.dormelio.groupware.audio.module;

import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;

import java.util.TooManyListenersException;

/**
 * Continuous queuing and dispatching of {@link InputEvent}s.
 */
public class TransmitQueue
{
    private TransmitListener listener = null;
    private MTPriorityQueue queue = null;

    public TransmitQueue()
    {
        queue = new MTPriorityQueue("Audio transmit queue",
                new QueuedProcessorAdapter()
        {
            public void process(Object object, Object context)
            {
                doProcess(object);
            }
        });
        // The dispatch thread runs at the highest thread priority.
        queue.setThreadPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Abort any events currently in the queue.
     */
    public void abort()
    {
        queue.stop(true);
    }

    /**
     * Add the TransmitListener to the queue. Only one listener is supported.
     *
     * @param l the TransmitListener
     */
    public void addTransmitListener(TransmitListener l)
        throws TooManyListenersException
        {
        // Only one listener is allowed. Any second add throws, even with the same instance, until
        // removeTransmitListener clears it.
        if (listener != null)
        {
            throw new TooManyListenersException(
                    "Too many transmit queue listeners.");
        }
        listener = l;
    }

    /**
     * Every Throwable is logged here and not rethrown, including a failed cast of a
     * non-InputEvent. When there is no listener, the event is logged and dropped.
     */
    final void doProcess(Object event)
    {
        try
        {
            InputEvent ie = (InputEvent)event;

            if (listener != null)
            {
                try
                {
                    listener.onTransmit(ie);
                }
                catch (Throwable t)
                {
                    Debug.exception(this, "doProcess", t, true);
                }
            }
            else
            {
                Debug.error(this, "doProcess", "No listener.");
            }
        }
        catch (Throwable t)
        {
            Debug.exception(this, "doProcess", t, true);
        }
    }

    /**
     * Add an {@link InputEvent} to the queue. The InputEvents will be sent to
     * the listener in the order queued.
     *
     * @param event the InputEvent
     *
     */
    public void queueEvent(InputEvent event)
    {
        // What goes on the queue, and later reaches the listener, is the result of event.clone(),
        // not the caller's own object.
        queue.process(event.clone());
    }

    /**
     * Remove the TransmitListener from the queue.
     *
     * @param l the TransmitListener
     */
    public void removeTransmitListener(TransmitListener l)
    {
        // Only the registered listener can clear itself; passing any other listener does nothing.
        if (listener == l)
        {
            listener = null;
        }
    }
}
