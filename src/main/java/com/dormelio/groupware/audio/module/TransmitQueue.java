/*
 * Feeds InputEvents through a multithreaded priority queue and hands each one, on the queue's
 * thread, to at most one TransmitListener. queueEvent enqueues, the adapter calls doProcess, and
 * abort stops the queue.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;
import com.dormelio.util.log.LogSupport;

import java.util.TooManyListenersException;

/**
 * Queues audio input events and hands them to a single transmit listener.
 */
public class TransmitQueue
{
    public TransmitQueue()
    {
        this.queue = new MTPriorityQueue("Audio transmit queue",
        new QueuedProcessorAdapter()
        {
            public void process(Object object, Object context)
            {
                doProcess(object);
            }
        });

        // 10 is Thread.MAX_PRIORITY.
        queue.setThreadPriority(10);
    } // TransmitQueue

    public void abort()
    {
        queue.stop(true);
    } // abort

    public void addTransmitListener(TransmitListener l)
        throws TooManyListenersException
    {
        // A second registration throws even if it is the same listener.
        if (listener != null)
            throw new TooManyListenersException("Too many transmit queue listeners.");

        listener = l;
    } // addTransmitListener

    private void doProcess(Object obj)
    {
        // The outer catch also covers a queued object that is not an InputEvent, so the event is
        // logged instead of stopping processing.
        try
        {
            InputEvent tmpEvt = (InputEvent) obj;
            // Call out to the interested listener.
            if (listener != null)
            {
                // A listener failure is logged and processing moves on to the next event. With no
                // listener, events are logged and dropped.
                try
                {
                    listener.onTransmit(tmpEvt);
                }
                catch (Throwable tx)
                {
                    LogSupport.exception(this, "doProcess", tx, true);
                }
            }
            else LogSupport.error(this, "doProcess", "No listener.");
        }
        catch (Throwable tx)
        {
            LogSupport.exception(this, "doProcess", tx, true);
        }

    } // doProcess

    public void queueEvent(InputEvent evt)
    {
        queue.process(evt);
    } // queueEvent

    public void removeTransmitListener(TransmitListener l)
    {
        if (listener == l)
            listener = null;
    } // removeTransmitListener

    private TransmitListener listener = null;
    private MTPriorityQueue queue = null;

} // class TransmitQueue
