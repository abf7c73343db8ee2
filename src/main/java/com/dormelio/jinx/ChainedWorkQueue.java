package com.dormelio.jinx;

import com.dormelio.util.WorkQueue;

/**
 * A pooled thread-method is chained with work queues that exist for different
 * applications.  A single thread can process multiple work queues until it
 * becomes inactive.
 */
public class ChainedWorkQueue
    extends WorkQueue
{
   // Size to increase list head
   private int sizeDelta = 64;
   // Terminator of chained runnables or null
   private PooledRunnable endMarker = null;
   // Queues (stored as the first runnable of each chain)
   private PooledRunnable[] queues = null;
   // List head
   private int frontQueue = 0;
   // Number of queues
   private int nQueues = 0;
   // Size of queue
   private int size = -1;


   /**
    * Creates a new ChainedWorkQueue object.
    */
   public ChainedWorkQueue()
   {
      queues = new PooledRunnable[sizeDelta];
   } // ChainedWorkQueue()


   /**
    * Creates a new ChainedWorkQueue object.
    *
    * @param init   Initial size list head
    */
   public ChainedWorkQueue(int init)
   {
      // init must be at least 1, since the first queued chain is stored at index 0.
      sizeDelta = init;
      queues = new PooledRunnable[sizeDelta];
   } // ChainedWorkQueue()


   /**
    * Sets the end marker.
    *
    * @param marker marker placed at the end of queues
    */
   public void setEndMarker(PooledRunnable marker)
   {
      endMarker = marker;
   } // setEndMarker()


   /**
    * Runnables are stored in a list.  This method places the runnable on the
    * queue.
    *
    * @param runnable runnable to run.
    */
   public void schedule(PooledRunnable runnable)
   {
      synchronized (lock)
      {
         // When nothing is queued, runnables are started directly. The first one startNow declines
         // becomes the head of the only queue, together with the rest of its chain.
         if (nQueues <= 0)
         {
            while (runnable != endMarker)
            {
               PooledRunnable next = runnable.getNext();
               if (!startNow(runnable, false))
               {
                  frontQueue = 0;
                  queues[frontQueue] = runnable;
                  nQueues = 1;
                  size = -1;
                  break;
               }
               runnable = next;
            }
         }
         else
         {
            if (nQueues == queues.length)
            {
               // Copying with i modulo each length keeps every queue at the same logical position.
               // For example, length 4, front 2, four queues: old slots 2,3,0,1 go to new slots
               // 2,3,4,5.
               PooledRunnable[] nq = new PooledRunnable[nQueues + sizeDelta];
               for (int i = frontQueue; i < (frontQueue + nQueues); ++i)
                  nq[i % nq.length] = queues[i % queues.length];
               queues = nq;
            }

            int q = (frontQueue + nQueues) % queues.length;

            queues[q] = runnable;
            nQueues++;
            // -1 marks the cached count stale so size() recounts.
            size = -1;
         }
      }
   } // schedule()


   /**
    * Returns the next runnable to run -- accessed by a thread from the thread
    * pool.
    *
    * @return the next runnable to run.
    */
   public Runnable getWork()
   {
      PooledRunnable work = null;

      synchronized (lock)
      {
         if (nQueues != 0)
         {
            work = queues[frontQueue]; // Current work

            PooledRunnable next = work.getNext(); // Next link

            // A slot is released only when its chain reaches endMarker.
            if (next != endMarker)
            {
               // Another link
               queues[frontQueue] = next;
            }
            else
            {
               // End of queue
               queues[frontQueue] = null;
               nQueues--;

               if (nQueues == 0)
               {
                  frontQueue = 0;
               }
               else
               {
                  frontQueue = (frontQueue + 1) % queues.length;
               }
            }
            // Keeps a known count current. A stale count stays -1.
            if (size > 0)
            {
               size--;
            }
         }
      }
      return work;
   } // getWork()


   /**
    * Determines the number of runnables currently queued.
    *
    * @return number queued runnables
    */
   public int size()
   {
      synchronized (lock)
      {
         if (size < 0)
         {
            size = 0;
            for (int i = 0; i < nQueues; ++i)
            {
               int q = (frontQueue + i) % queues.length;
               PooledRunnable a = queues[q];
               // endMarker may be null, in which case chains end at null.
               while (a != endMarker)
               {
                  size++;
                  a = a.getNext();
               }
            }
         }
         return size;
      }
   } // size()


} // ChainedWorkQueue
