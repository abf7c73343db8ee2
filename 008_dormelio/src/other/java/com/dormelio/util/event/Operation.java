package com.dormelio.util.event;

import com.dormelio.util.WorkerThread;

import javax.swing.event.EventListenerList;

/**
 * A class that takes care of running an event such as creation, opening or
 * closing a file or connection, sending network message etc.  The start()
 * method should be called to launch the opreation asynchronously.  A Thread
 * object will be created inside the object and run() will be called.
 *
 * <p>The abstract method perform() must be overridden by the subclass,
 * this method performs the actual work of the operation.</p>
 *
 * <p>Operation progress can be monitored by registering an OperationListener.
 * The progressStarted(), progressChanged() and progressFinished() methods will
 * be called at the appropriate times, or the progressCanceled() method if the
 * operation in canceled or the progressError() method if an error prevents
 * the operation from completing.</p>
 *
 * <p>The perform() method should call the checkCanceled() method periodically.
 * If this method detects that the operation has been canceled it will throw
 * an OperationCanceledException, which run() reports to the listeners as a
 * cancellation.</p>
 *
 */
public abstract class Operation
   implements Runnable
{
   /**
    * size is -1 when unknown. running, finished and canceled are written by start() and cancel()
    * on the caller's thread, and by run() on the worker thread.
    */
   private Object object;
   private String name;
   private long size;
   private String progressStatus;
   private long progressSize;
   private boolean running = false;
   private boolean finished = false;
   private volatile boolean canceled = false;
   private EventListenerList listenerList = new EventListenerList();
   private Thread thread;
   /**
    * Per-instance counter, used only to give the worker thread of each start() a distinct name.
    */
   private long nextThreadIndex = 1;

   /**
    * Constructs an unsized Operation to perform an operation on an object.
    *
    * @param object the object the operation requires
    * @param name a readable name for the operation
    */
   public Operation(final Object object, final String name)
   {
      this(object, name, -1);
   }

   /**
    * Constructs a sized Operation to perform an operation on an object.
    *
    * @param object the object the operation requires
    * @param name a readable name for the operation
    * @param size the size of the operation, if known
    */
   public Operation(final Object object, final String name, final long size)
   {
      this.object = object;
      this.name = name;
      this.size = size;
   }

   /**
    * Get the object the operation acts on.
    *
    * @return the object.
    */
   public Object getObject()
   {
      return object;
   }

   /**
    * Get the name of the operation for displaying to the user.
    *
    * @return the operation name.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Get the size of the operation.  If the size is unknown then -1 should be
    * returned.
    *
    * @return the size of the operation.
    */
   public long getSize()
   {
      return size;
   }

   /**
    * Set the size of the operation.
    *
    * @param size the operation's size
    */
   protected void setSize(final long size)
   {
      this.size = size;
   }

   /**
    * Get a text string describing the progress of the operation.
    *
    * @return the progress status.
    */
   public String getProgressStatus()
   {
      return progressStatus;
   }

   /**
    * Set the progress status.
    *
    * @param progressStatus the new progress status
    */
   protected void setProgressStatus(final String progressStatus)
   {
      this.progressStatus = progressStatus;
      // Listeners are called synchronously on the calling thread, normally the worker thread
      // inside perform().
      fireProgressEvent(2);
   }

   /**
    * Get the amount of progress that has been made on the operation.
    *
    * @return the current amount of progress
    */
   public long getProgressSize()
   {
      return progressSize;
   }

   /**
    * Set the amount of progress that has been made so far.
    * <p>The OperationListener progressChanged() methods will be called.</p>
    *
    * @param progressSize the new current size
    */
   protected void setProgressSize(final long progressSize)
   {
      this.progressSize = progressSize;
      fireProgressEvent(2);
   }

   /**
    * Set new progress status and size.
    *
    * @param progressStatus the progress status
    * @param progressSize   the progress size.
    */
   protected void setProgress(final String progressStatus, final long progressSize)
   {
      this.progressStatus = progressStatus;
      this.progressSize = progressSize;
      fireProgressEvent(2);
   }

   /**
    * Start the operation on a new worker thread.
    */
   public synchronized void start()
   {
      // Only one run at a time. After a run ends, the same Operation can be started again, and its
      // flags are cleared here.
      if(running)
         throw new IllegalStateException("Operation is already in progress");

      canceled = false;
      finished = false;
      running = true;
      // The thread is given this object as its Runnable, so run() does the work and fires the
      // events.
      thread = new WorkerThread(this, "Operation-" + nextThreadIndex);
      thread.start();
      ++nextThreadIndex;
   }

   /**
    * Runs the operation on the Thread which this method has been called
    * (called by the Thread created by this object by the start() method).
    * This method takes care of calling listeners' progressStarted(),
    * progressChanged() and progressFinished() methods and calls the abstract
    * perform() method which should do the actual work of the operation.
    */
   @Override
   public void run()
   {
      // One of IDs 3, 4 or 5 follows ID 1. The exception is when perform() throws some other
      // unchecked exception: then no end event fires, the exception leaves run(), and the finally
      // block still clears running.
      try {
         fireProgressEvent(1);
         perform();
         // finished is set before ID 3 is fired, so a listener sees isFinished() return true.
         finished = true;
         fireProgressEvent(3);
      }
      catch(OperationCanceledException ex) {
         fireProgressEvent(4);
      }
      catch(OperationProgressException ex) {
         fireProgressEvent(5);
      }
      finally {
         // Cleared on every exit so that start() can be called again.
         running = false;
         thread = null;
      }
   }

   /**
    * Checks if the operation is running.
    *
    * @return true if running, false otherwise.
    */
   public boolean isRunning()
   {
      return running;
   }

   /**
    * Checks if the operation finished running successfully.
    *
    * @return true if finished, false otherwise.
    */
   public boolean isFinished()
   {
      return finished;
   }

   /**
    * Performs the operation on the current Thread.  This method should not
    * be called outside of the Operation object.  This method must be
    * overridden in the subclass to do the actual work of the operation.
    *
    * @throws OperationProgressException on a progress error
    */
   protected abstract void perform()
      throws OperationProgressException;

   /**
    * Tell the operation to cancel as soon as possible.  The perform() method 
    * should call checkCanceled() periodically to see if it should cancel and 
    * if so throw an OperationCanceledException so that the current state 
    * remains intact.
    */
   public synchronized void cancel()
   {
      if(running) {
         // Does nothing when not running. The interrupt wakes a perform() that is blocked in a
         // wait or sleep. canceled stays true until the next start().
         canceled = true;
         if(thread != null)
            thread.interrupt();
      }
   }

   /**
    * Checks if the operation is being canceled.
    *
    * @return true if canceled, false otherwise.
    */
   public boolean isCanceled()
   {
      return canceled;
   }

   /**
    * Checks if the operation is being canceled and
    * throws an exception if so.  This method should be called by the perform()
    * method periodically to see if it should stop.
    *
    * @throws OperationCanceledException if the operation is canceled.
    */
   public void checkCanceled()
      throws OperationCanceledException
   {
      // Checks only the flag set by cancel(), not the thread's interrupt status.
      if(canceled)
         throw new OperationCanceledException();
   }

   /**
    * Adds a progress listener so that that listener receives notification
    * when progress events occur.
    *
    * @param l the progress listener
    */
   public void addOperationListener(final OperationListener l)
   {
      listenerList.add(OperationListener.class, l);
   }

   /**
    * Removes a progress listener which was previously added with the
    * addOperationListener() method.
    *
    * @param l the progress listener
    */
   public void removeOperationListener(final OperationListener l)
   {
      listenerList.remove(OperationListener.class, l);
   }

   /**
    * Fires a progress event to all registered listeners.
    *
    * @param eventID the event ID (1 started, 2 changed, 3 finished,
    *    4 canceled, 5 error)
    */
   protected void fireProgressEvent(final int eventID)
   {
      OperationEvent e = new OperationEvent(this, eventID);
      // The returned array holds (class, listener) pairs. Walking it from the end notifies the
      // most recently added listener first. An ID outside 1 to 5 notifies no one.
      final Object[] ls = listenerList.getListenerList();
      for(int i = ls.length - 2; i >= 0; i -= 2) {
         if(ls[i] == OperationListener.class) {
            OperationListener l = (OperationListener)ls[i + 1];
            switch(eventID) {
               case 1: l.progressStarted(e);  break;
               case 2: l.progressChanged(e);  break;
               case 3: l.progressFinished(e); break;
               case 4: l.progressCanceled(e); break;
               case 5: l.progressError(e);    break;
            }
         }
      }
   }
}
