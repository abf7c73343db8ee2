package com.dormelio.util.log;

import com.dormelio.util.WorkerThread;
import com.google.inject.Singleton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/******************************************************************************
 *
 * A single instance of this class exists per application which uses the Log
 * class.  It runs in a separate thread to handle the creation and formatting
 * of log messages to be written to the console.  It also is involved in the
 * handling of file-based logging and rotating of log files.
 *
 ******************************************************************************/
@Singleton
public class LogEmitter
      implements Runnable
{
   /** The thread that will actually handle all of the logging. */
   private final Thread processor;

   /** Indicates whether processing is still active. */
   private boolean running = false;

   /** A place-holder lock for syncing. */
   private final Object lock = new Object();

   /** Indicates whether to terminate the logging thread. */
   private boolean terminal = false;

   /** The head of the list of log entries to be handled. */
   private LogEntry head = null;

   /** The tail of the list of log entries to be handled. */
   private LogEntry tail = null;

   /**
    * Generates a new instance for logging.
    */
   LogEmitter()
   {
      // Daemon thread, so a pending log queue never keeps the JVM from exiting.
      processor = new WorkerThread(this, "Default LogEmitter");
      processor.setDaemon(true);
      processor.start();
      // At the JVM's exit what is queued is still written, such as the error that a start ends with.
      Runtime.getRuntime().addShutdownHook(new Thread("LogEmitter drain")
      {
         public void run()
         {
            terminate();
            try
            {
               processor.join(1000L);
            }
            catch (InterruptedException ex)
            {
            }
         }
      });
   }

   /***************************************************************************
    * Signals the logging thread to terminate and stops accepting new entries.
    ***************************************************************************/
   void terminate()
   {
      synchronized (lock)
      {
         terminal = true;

         // Wakes the worker so it can drain what is already queued and then stop.
         lock.notify();
      }
   }

   /***************************************************************************
    * Queues a log entry for writing to the log destination(s).
    *
    * @param   context     an optional context string or <code>null</code>
    * @param   message     the message to be written
    * @param   time        a timestamp value in milliseconds
    * @param   mode        the timestamp format mode used for <code>time</code>
    ***************************************************************************/
   void add(String context, String message, long time, byte mode)
   {
      // Built before taking the lock so the lock is held only for the list update.
      final LogEntry e = new LogEntry(context, message, time, mode);

      synchronized (lock)
      {
         // Once terminated, new entries are silently dropped.
         if (terminal)
            return;

         if (tail == null)
         {
            tail = e;
            head = e;
         }
         else
         {
            tail.next = e;
            tail = e;
         }

         lock.notify();
      }
   }

   /***************************************************************************
    * Removes the first queued log entry and returns it.  Waits if none are
    * pending.
    *
    * @return  the next log entry or <code>null</code> if none is available
    ***************************************************************************/
   private LogEntry getNextEntry()
   {
      synchronized (lock)
      {
         while ((head == null) && (!terminal) &&
                (!Thread.currentThread().isInterrupted()))
         {
            try
            {
               // Timed wait, so the interrupt and terminal flags are re-checked every 500 ms even
               // without a notify.
               lock.wait(500L);
            }
            catch (InterruptedException intx)
            {
               // Catching the exception clears the interrupt flag, so the interrupt is recorded as
               // termination here.
               terminal = true;
            }
         }

         // interrupted() also clears the flag; an interrupt that arrived outside the wait still
         // ends logging.
         if (Thread.interrupted())
            terminal = true;

         // Queued entries are returned before termination takes effect, so the queue drains fully
         // first. A null return only happens once terminal is set, and it also ends the run loop.
         if (head == null)
         {
            if (terminal)
               running = false;
            return null;
         }

         LogEntry e = head;

         head = e.next;
         // Unlinks the entry so it no longer holds the rest of the list.
         e.next = null;

         if (head == null)
            tail = null;

         return e;
      }
   }

   //----------------------------------------------------------------------
   // Implementation of the Runnable interface
   //----------------------------------------------------------------------

   /***************************************************************************
    * Runs in a thread, managing all aspects of message logging.
    ***************************************************************************/
   @Override
   public void run()
   {
      // One buffer is reused for every entry; only this thread touches it.
      StringBuilder buf = new StringBuilder();

      try
      {
         running = true;

         while (running)
         {
            final LogEntry cur = getNextEntry();

            // A failure in one entry, such as a null message, is printed and the loop goes on to
            // the next.
            try
            {
               if (cur != null)
               {
                  cur.emit(buf);
               }
            }
            catch (final Throwable t)
            {
               t.printStackTrace();
            }
         }
      }
      catch (final Throwable t)
      {
         t.printStackTrace();
      }
      finally
      {
         System.err.println("Logging terminated: " +
                            Thread.currentThread());
      }
   }

   //----------------------------------------------------------------------
   // Nested Classes
   //----------------------------------------------------------------------

   /**************************************************************************
    * Represents a single log entry with completed text, time and mode settings.
    **************************************************************************/
   private static class LogEntry
         implements LogConstants
   {
      /** The next log entry in the list. */
      private LogEntry next = null;

      /** The time at which the entry was logged. */
      private long logTime = -1L;

      /** The mode for the logged time. */
      private byte timeMode = TS_OFF;

      /** The log context string or <code>null</code>. */
      private String context = null;

      /** The log message to be written. */
      private String message = null;

      /**
       * Generates a new instance with a message and a context.
       */
      LogEntry(String context, String message, long time, byte mode)
      {
         logTime = time;

         timeMode = mode;

         this.context = context;
         this.message = message;
      }

      /***********************************************************************
       * Formats the log entry and writes it to the log destination(s).
       ***********************************************************************/
      void emit(StringBuilder buf)
      {
         buf.setLength(0);

         // A time of zero or less, or an unknown mode, gives no timestamp.
         if (logTime > 0L)
         {
            switch (timeMode)
            {
               case TS_TIME:
               {
                  final Date date = new Date(logTime);
                  final DateFormat fmt = new SimpleDateFormat("HH:mm:ss SSS");

                  buf.append(fmt.format(date));
                  buf.append(" ");
               }
               break;

               case TS_DATETIME:
               {
                  final Date date = new Date(logTime);
                  final DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

                  buf.append(fmt.format(date));
                  buf.append(" ");
               }
               break;

               case TS_MILLISECONDS:
               {
                  buf.append(logTime);
                  buf.append(' ');
               }
               break;

               case TS_DATETIME_MSEC:
               {
                  final Date date = new Date(logTime);
                  final DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");

                  buf.append(fmt.format(date));
                  buf.append(" ");
               }
               break;
            }
         }

         if (context != null)
         {
            buf.append(context);
            buf.append(": ");
         }

         // Every line gets the prefix width plus a newline. For example, prefix 10 and "ab\ncd" (5
         // chars, 2 lines) give 5 + 2 * 11 = 27.
         final int prefixLen = buf.length();
         int len = message.length();
         int prefixCount = 1;

         for (int last = message.indexOf('\n');
              last >= 0;
              last = message.indexOf("\n", last + 1))
         {
            prefixCount++;
         }

         len += prefixCount * (prefixLen + 1);
         // The estimate is passed on before any line of the entry is printed.
         LogSupport.checkAndRotate(len);

         int nl = 0;
         int prev = 0;

         while ((nl = message.indexOf('\n', prev)) >= 0)
         {
            buf.append(message.substring(prev, nl));
            System.err.println(buf.toString());

            buf.setLength(0);

            // Continuation lines are indented by the prefix width so the text lines up. Spaces are
            // added in chunks of at most 32, e.g. a width of 40 gives 32 + 8.
            for (int i = prefixLen; i > 0; )
            {
               if (i > WHITESPACE.length())
               {
                  buf.append(WHITESPACE);
                  i -= WHITESPACE.length();
               } else
               {
                  buf.append(WHITESPACE.substring(0, i));
                  break;
               }
            }

            prev = nl + 1;
         }

         // Text after the last newline; a trailing newline yields a line of padding only.
         buf.append(message.substring(prev));
         System.err.println(buf.toString());
      }

      /***********************************************************************
       * Generates a string representation of this object.
       ***********************************************************************/
      @Override
      public String toString()
      {
         return "LogEntry: [" + context + "] @" + logTime + " '" + message + "'";
      }
   }

   //----------------------------------------------------------------------
   // Other Definitions
   //----------------------------------------------------------------------

   /** 32 spaces as a constant. */
   private final static String WHITESPACE = "                                ";
}
