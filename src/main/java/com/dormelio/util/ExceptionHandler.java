package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

/**
 * The default Exception handler.
 */
public class ExceptionHandler
        implements Thread.UncaughtExceptionHandler
{
  /**
   * This is called when an uncaught exception occurs.  This implementation
   * just logs the exception, ignoring ThreadDeath.
   */
  public void uncaughtException( Thread t, Throwable e )
  {
    // ThreadDeath is what Thread.stop throws to end a thread, so it is not logged as a failure.
    if ( ! (e instanceof ThreadDeath) )
    {
      LogSupport.exception( this, "uncaughtException", e, true,
                            "Uncaught exception on thread: " + t );
    }
  }
}
