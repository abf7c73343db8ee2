package com.dormelio.util;

import java.util.Date;

/**
 * An entry of a {@link TimerQueue}: a runnable, the time to run it, its
 * advisory identifier, and the links to its neighbours in the queue.
 */
class TimerQueueElement
{
    private final Date date;
    private final Object id;
    private final Runnable runnable;
    private TimerQueueElement next = null;
    private TimerQueueElement prev = null;

    TimerQueueElement(Date date, Object id, Runnable runnable)
    {
        this.date = date;
        this.id = id;
        this.runnable = runnable;
    }

    Date getDate()
    {
        return date;
    }

    Object getID()
    {
        return id;
    }

    Runnable getRunnable()
    {
        return runnable;
    }

    TimerQueueElement next()
    {
        return next;
    }

    TimerQueueElement prev()
    {
        return prev;
    }

    void setNext(TimerQueueElement next)
    {
        this.next = next;
    }

    void setPrev(TimerQueueElement prev)
    {
        this.prev = prev;
    }
}
