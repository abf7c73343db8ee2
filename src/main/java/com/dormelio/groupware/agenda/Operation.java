package com.dormelio.groupware.agenda;

import com.dormelio.compatibility.CThread;
import com.dormelio.groupware.agenda.event.ProgressEvent;
import com.dormelio.groupware.agenda.event.ProgressListener;

import javax.swing.event.EventListenerList;

// ----------------------------------------------------------------------------
/**
 * An operation runs as a background task and may be canceled by a user.
 */
public abstract class Operation
    implements Runnable
{
    /** Current object being operated on */
    private Object object;

    /** Operation name */
    private String name;

    /** Approximate size of operation */
    private long size;

    /** Current progress status message */
    private String progressStatus;

    /** Current size of completed progress */
    private long progressSize;

    /** If the operation is running */
    private boolean running = false;

    /** If the operation has finished */
    private boolean finished = false;

    /** If the operation has been canceled */
    private volatile boolean canceled = false;

    /** List of registered event listeners */
    private EventListenerList listenerList = new EventListenerList();

    /** Next thread index number */
    private long nextThreadIndex = 1;


    // public constructors----------------------------------------------------

    /**
     * Creates a new Operation instance whose size is not yet known (-1).
     *
     * @param object the current object being operated on
     * @param name the operation name
     */
    public Operation(Object object, String name)
    {
        // A size of -1 means unknown until a subclass calls setSize().
        this(object, name, -1);
    }

    /**
     * Creates a new Operation instance. Use this constructor if the approximate
     * size of the operation can be determined.
     *
     * @param object the current object being operated on
     * @param name the operation name
     * @param size approximate size of the operation
     */
    public Operation(Object object, String name, long size)
    {
        this.object = object;
        this.name = name;
        this.size = size;
    }

    // public properties ------------------------------------------------------

    /**
     * Returns the object being operated on
     *
     * @return the current object being operated on
     */
    public Object getObject()
    {
        return object;
    }

    /**
     * Returns the operation name
     *
     * @return the operation name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the approximate size of the operation.
     *
     * @return the approximate operation size.
     */
    public long getSize()
    {
        return size;
    }

    /**
     * Sets the approximate size of the operation.
     *
     * @param size the operation size
     */
    protected void setSize(long size)
    {
        this.size = size;
    }

    /**
     * Returns the current progress status message.
     *
     * @return the current progress status
     */
    public String getProgressStatus()
    {
        return progressStatus;
    }

    /**
     * Sets the current progress status message.
     *
     * @param progressStatus the current progress status
     */
    protected void setProgressStatus(String progressStatus)
    {
        this.progressStatus = progressStatus;
        // Each setter fires one changed event (id 2); setProgress() updates both values with a
        // single event.
        fireProgressEvent(ProgressEvent.PROGRESS_CHANGED);
    }

    /**
     * Returns the current size of progress on the operation.
     *
     * @return the current size of progress
     */
    public long getProgressSize()
    {
        return progressSize;
    }

    /**
     * Sets the current size of progress on the operation. Informs listeners that
     * progress has been updated.
     *
     * @param progressSize the current size of progress
     */
    protected void setProgressSize(long progressSize)
    {
        this.progressSize = progressSize;
        fireProgressEvent(ProgressEvent.PROGRESS_CHANGED);
    }

    /**
     * Sets the current progress status and size in one method, firing a single
     * change event.
     *
     * @param progressStatus the current progress status
     * @param progressSize the current size of progress
     */
    protected void setProgress(String progressStatus, long progressSize)
    {
        this.progressStatus = progressStatus;
        this.progressSize = progressSize;
        fireProgressEvent(ProgressEvent.PROGRESS_CHANGED);
    }

    // public methods ---------------------------------------------------------

    /**
     * Starts the operation.
     *
     * @throws IllegalStateException if the operation is already running
     */
    public synchronized void start()
    {
        // running is set here, before the thread starts, so a second start() right after the first
        // already throws. The index gives each start of this instance its own thread name:
        // Operation-1, then Operation-2.
        if (running) {
            throw new IllegalStateException("Operation is already in progress");
        }
        canceled = false;
        finished = false;
        running = true;
        CThread th = new CThread(this, "Operation-" + nextThreadIndex);
        th.setPriority(Thread.NORM_PRIORITY);
        th.start();
        nextThreadIndex++;
    }

    /**
     * Runs the operation in a background thread.
     */
    public void run()
    {
        // Event ids are 1 started, 2 changed, 3 finished, 4 canceled, 5 error. The
        // OperationCanceledException catch has to precede the one for its superclass
        // ProgressException, or it would not compile. finished stays false after a cancel or an
        // error.
        try {
            // notify listeners of progress: started
            fireProgressEvent(ProgressEvent.PROGRESS_STARTED);

            // perform the task
            perform();

            // complete
            finished = true;

            // notify listeners of progress: finished
            fireProgressEvent(ProgressEvent.PROGRESS_FINISHED);
        } catch (OperationCanceledException ex) {
            // notify listeners of progress: canceled
            fireProgressEvent(ProgressEvent.PROGRESS_CANCELED);
        } catch (ProgressException ex) {
            // notify listeners of progress: error
            fireProgressEvent(ProgressEvent.PROGRESS_ERROR);
        } finally {
            // Cleared even when perform() throws an unchecked exception, which then leaves run()
            // with no closing event.
            running = false;
        }
    }

    /**
     * Returns if the operation is running.
     *
     * @return true if the operation is running
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * Returns if the operation has finished.
     *
     * @return true if the operation has finished
     */
    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Task implementation. Runs the actual task.
     *
     * @throws ProgressException on error or cancellation
     */
    protected abstract void perform()
        throws ProgressException;

    /**
     * Requests cancellation of a running operation. The task stops at its next
     * call to {@link #checkCanceled()}.
     */
    public synchronized void cancel()
    {
        // A cancel while not running is dropped, and start() clears the flag anyway, so it never
        // carries over to the next run.
        if (running) {
            canceled = true;
        }
    }

    /**
     * Returns if the operation has been canceled.
     *
     * @return true if the operation has been canceled
     */
    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * Checks to see if the operation has been canceled, and if so throws an
     * {@link OperationCanceledException}. Typically called by client operation
     * subclasses.
     *
     * @throws OperationCanceledException if the operation has been canceled
     */
    public void checkCanceled()
        throws OperationCanceledException
    {
        // Cancellation is cooperative: perform() stops only at the points where it calls this.
        if (canceled) {
            throw new OperationCanceledException();
        }
    }

    /**
     * Adds a progress change listener.
     *
     * @param l the listener to add
     */
    public void addProgressListener(ProgressListener l)
    {
        listenerList.add(ProgressListener.class, l);
    }

    /**
     * Removes a progress change listener.
     *
     * @param l the listener to remove
     */
    public void removeProgressListener(ProgressListener l)
    {
        listenerList.remove(ProgressListener.class, l);
    }

    /**
     * Notifies all listeners that have registered interest for notification on this
     * event type.
     *
     * @param eventID the ProgressEvent ID
     */
    protected void fireProgressEvent(final int eventID)
    {
        ProgressEvent e = new ProgressEvent(this, eventID);
        // The list holds class and listener pairs, hence the step of 2 from the end, so the
        // listener added last is notified first. Listeners run on the calling thread, which is the
        // worker thread for events fired from run().
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ProgressListener.class) {
                ProgressListener l = (ProgressListener) listeners[i + 1];
                // An id outside 1 to 5 reaches no listener.
                switch (eventID) {
                    case ProgressEvent.PROGRESS_STARTED:
                        l.progressStarted(e);
                        break;

                    case ProgressEvent.PROGRESS_CHANGED:
                        l.progressChanged(e);
                        break;

                    case ProgressEvent.PROGRESS_FINISHED:
                        l.progressFinished(e);
                        break;

                    case ProgressEvent.PROGRESS_CANCELED:
                        l.progressCanceled(e);
                        break;

                    case ProgressEvent.PROGRESS_ERROR:
                        l.progressError(e);
                        break;
                }
            }
        }
    }
}
