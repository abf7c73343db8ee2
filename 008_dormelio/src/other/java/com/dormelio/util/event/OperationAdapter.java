package com.dormelio.util.event;

/**
 * An adapter which provides default beheviour for the OperationListener
 * interface in which none of the methods do anything.  This class is subclassed
 * by classes that are only interested in implementing a some of the
 * OperationListener methods.
 *
 */
public abstract class OperationAdapter
   implements OperationListener
{
   /**
    * Called when an operation is first started.
    *
    * @param e the progress event
    */
   public void progressStarted(final OperationEvent e)
   {
   }

   /**
    * Called when an operation's progress has been updated.
    *
    * @param e the progress event
    */
   public void progressChanged(final OperationEvent e)
   {
   }

   /**
    * Called when an operation has successfully completed.
    *
    * @param e the progress event
    */
   public void progressFinished(final OperationEvent e)
   {
   }

   /**
    * Called when an operation is canceled.
    *
    * @param e the progress event
    */
   public void progressCanceled(final OperationEvent e)
   {
   }

   /**
    * Called when an operation failed due to an error.
    *
    * @param e the progress event
    */
   public void progressError(final OperationEvent e)
   {
   }
}
