package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

/**
 * Common-infrastructure timer object.
 */
public class LightweightTimer
   implements Runnable
{
   /** Constant indicating that the timeout will be executed in a context owned
    * by the same thread group as the code that created the timer.
    */
   public static final byte CONTEXT_WORKER_STRICT = 0;

   /**Constant indicating that the timeout will be executed in a lightweight
    * context owned by the timer queue object.
    */
   public static final byte CONTEXT_WORKER = 1;

   /** Constant indicating that the timeout will be executed in the swing
    * event dispatching thread.
    */
   public static final byte CONTEXT_SWING = 2;

   /**
    * Lock guarding creation of the default timer queue.
    */
   private static Object queueLock = new Object();

   /**
    * Default timer queue. For most uses just use this instance to avoid the needless
    * complications of maintaining multiple timer queues. Use <code>forceStart</code>
    * to force the queue to be started in current or chosen thread group.
    */
   private static LightweightTimerQueue defaultQueue = null;

   /**
    * The timer queue used to schedule this timer.
    */
   private LightweightTimerQueue queue = null;

   /**
    * The timer context.  Immutable.
    */
   byte context;

   /** The Runnable object to be executed.  This is immutable. */
   private Runnable target = null;

   /** The name of of the thread from which the timer was last constructed or scheduled. */
   String forThread = null;

   /** The name of of the thread group from which the timer was constructed.  This is immutable. */
   String forGroup = null;

   /** The next time at which the timer is set to execute.  This value may change. */
   long runAt = 0;

   /** The time period at which the timer will repeat.  This value may change. */
   long interval = 0;

   /** Index of this LightweightTimer in the LightweightTimerQueue. */
   int heapIndex = -1;

   /**
    * Create a LightweightTimer that will run in the worker context of the
    * default timer queue.
    *
    * @param r the code to be executed when the timer expires
    */
   public LightweightTimer(Runnable r)
   {
      // The timer uses the default queue and the worker context.
      this(CONTEXT_WORKER, r);
   }

   /**
    * Create a LightweightTimer in a specified execution context,
    * conrolled by the default timer queue object.
    *
    * @param ctx context of the timer
    * @param r the code to be executed when the timer expires
    */
   public LightweightTimer(byte ctx, Runnable r)
   {
      // The creating thread's name and group are kept so that failures in run() are logged against
      // them.
      Thread t = Thread.currentThread();
      // This ensures defaultQueue exists before it is read on the next line.
      forceStart();
      queue = defaultQueue;
      context = ctx;
      forThread = t.getName();
      forGroup = t.getThreadGroup().getName();
      // A null Runnable throws, after the other fields have been set.
      if (r != null)
      {
         target = r;
         return;
      }
      throw new RuntimeException("Null Runnable supplied to LightweightTimer constuctor");
   }

   /**
    * Create a LightweightTimer in a specified execution context that is
    * subordinate to a specified timer queue.
    *
    * @param q the timer queue object for which this timer is serviced
    * @param ctx context of the timer
    * @param r the code to be executed when the timer expires
    */
   public LightweightTimer(LightweightTimerQueue q, byte ctx, Runnable r)
   {
      Thread t = Thread.currentThread();
      queue = q;
      context = ctx;
      forThread = t.getName();
      forGroup = t.getThreadGroup().getName();
      if (r != null)
      {
         target = r;
         return;
      }
      throw new RuntimeException("Null Runnable supplied to LightweightTimer constuctor");
   }

   /**
    * Get the time at which this timer is scheduled to run.  The result is only
    * valid if the timer is currently scheduled.
    *
    * @return the scheduled run time
    */
   public long getRunTime()
   {
      return runAt;
   }

   /**
    * Start execution of the Runnable immediately.  The call returns
    * immediately; execution occurs independently.  Scheduling information for
    * the timer is unchanged.
    */
   public void invoke()
   {
      // The target runs whether or not the timer is scheduled, and the schedule is left alone.
      queue.execute(this);
   }
   
   /**
    * Return true if the timer is currently scheduled to run in the future.
    * @return true if the timer is currently scheduled to run in the future.
    */
   public boolean isScheduled()
   {
      // A positive interval counts as scheduled even while heapIndex is -1.
      return(heapIndex >= 0 || interval > 0);
   }
   
   /**
    * Schedule the timer for a single execution at a specific time.  Cancels
    * any existing schedule information.
    *
    * @param time the time at which execution will occur
    */
   public void scheduleAt(long time)
   {
      forThread = Thread.currentThread().getName();
      // Cancelling first means the timer is never queued twice; an interval of 0 marks a one-shot
      // run.
      queue.cancelTask(this);
      queue.scheduleTask(this, time, 0);
   }

   /**
    * Schedule the timer for a single execution after a specific interval.
    * Cancels any existing schedule information.
    *
    * @param delta the interval over which to schedule execution
    */
   public void scheduleIn(long delta)
   {
      forThread = Thread.currentThread().getName();
      // delta is in milliseconds; scheduleIn(200) targets about 200 ms from now.
      scheduleAt(System.currentTimeMillis() + delta);
   }

   /**
    * Schedule the timer for periodic execution.
    * Cancels any existing schedule information.
    *
    * @param delta the interval at which it will recur
    */
   public void scheduleEvery(long delta)
   {
      forThread = Thread.currentThread().getName();
      queue.cancelTask(this);
      // The first run is one interval from now; scheduleEvery(1000) runs after 1 s and then every
      // 1 s.
      queue.scheduleTask(this, System.currentTimeMillis() + delta, delta);
   }

   /**
    * Cancel any future execution of the Runnable.
    * @return true if the job was actually scheduled
    */
   public boolean cancel()
   {
      boolean cancelled = queue.cancelTask(this);
      return (cancelled);
   }

   /**
    * Run the target, logging any exception it throws.
    */
   public void run()
   {
      try
      {
         // Any Throwable from the target is logged against the creating group and the last
         // scheduling thread, and is not rethrown.
         target.run();
      }
      catch (Throwable t)
      {
         LogSupport.proxyException(forGroup, forThread, this, "run", t, true,
            "Executing timer");
      }
   }

   /**
    * Returns a diagnostic string representation of the timer.  The string contains
    * the target class, the execution context, the schedule, and the thread and
    * thread group the timer was created for.
    * 
    * @return a diagnostic string representation of the timer.
    */
   @Override
   public String toString()
   {
      StringBuffer buf = new StringBuffer();

      buf.append(getClass().getName());
      buf.append("[");
      buf.append(target.getClass().getName());
      
      // CONTEXT_WORKER_STRICT has no case, so it adds no context label.
      switch (context)
      {
         case CONTEXT_WORKER :
            buf.append(",WORKER,");
            break;

         case CONTEXT_SWING :
            buf.append(",SWING,");
            break;
      }
      // This checks only heapIndex, unlike isScheduled(), which also counts a positive interval.
      if (heapIndex < 0)
      {
         buf.append("unscheduled,");
      }
      else
      {
         if (interval > 0)
         {
            buf.append("every ");
            buf.append(interval);
            buf.append(",");
            buf.append(runAt);
            buf.append(",");
         }
         else
         {
            buf.append("at ");
            buf.append(runAt);
            buf.append(",");
         }
      }
      buf.append(forThread);
      buf.append('.');
      buf.append(forGroup);
      buf.append("]");
      return (buf.toString());
   }

   /**
    * Instantiate the default timer queue.
    */
   public static boolean forceStart()
   {
      return forceStart(null);
   }

   /**
    * Instantiate the default timer queue in a specified thread group.
    */
   public static boolean forceStart(ThreadGroup grp)
   {
      // Only the first caller creates the queue; a later grp argument is ignored once a queue
      // exists.
      synchronized (queueLock)
      {
         if (defaultQueue == null)
         {
            defaultQueue = new LightweightTimerQueue(grp);
         }
      }
      return defaultQueue.isRunning();
   }

   /**
    * Dump the default queue to the current trace context.  This method
    * might be useful in situations where debug tracing is not otherwise
    * available.
    */
   public static void dumpQueue()
   {
      // The default queue is created first, if needed, so dump() always has a queue.
      forceStart(null);
      defaultQueue.dump();
   }
}
