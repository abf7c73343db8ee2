package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

/**
 * Handles uncaught exceptions in a thread.  Uncaught exceptions mean our code
 * isn't as solid as it should be.  Note well that once we enter this handler
 * the thread is defunct. It cannot be recovered.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
   /* (non-Javadoc)
    * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
    */
   public void uncaughtException(Thread t, Throwable e)
   {
      // ThreadDeath is the deliberate end of a thread via Thread.stop, so it is not logged.
      if (!(e instanceof ThreadDeath))
      {
         LogSupport.exception(this, "uncaughtException", e, true,
            "Uncaught exception on thread: "+t);
      }
   }
}
