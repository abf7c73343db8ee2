/*
 * Hands incoming channel data events to a single listener through a priority queue whose thread
 * runs at maximum priority, while tracking how many content bytes are still waiting for each audio
 * stream. queueEvent adds an event's byte count to its stream total and queues a clone of the
 * event. doProcess, run by the queue, subtracts the same count, calls the listener and disposes
 * the clone. Commands 64 and above map to stream id command minus 64; lower commands skip the
 * accounting but still reach the listener. getLongestStreamSize reports the largest pending total,
 * and all map access is synchronized on the map.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;
import com.dormelio.util.log.LogSupport;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.TreeMap;

public class ReceiveQueue
{
   private ReceiveListener listener = null;
   private MTPriorityQueue queue = null;
   /**
    * Maps stream id to bytes queued but not yet processed, ordered by integer value; an entry is
    * dropped once its count falls to zero or below.
    */
   private TreeMap streamCntMap = new TreeMap(new Comparator()
   {
      public int compare(Object o1, Object o2)
      {
         int iv1 = ((Integer)o1).intValue();
         int iv2 = ((Integer)o2).intValue();

         return iv1 - iv2;
      }
   });

   public ReceiveQueue()
   {
      queue = new MTPriorityQueue("Audio receive queue",
                                  new QueuedProcessorAdapter()
                                  {
                                     public void process(Object object, Object context)
                                     {
                                        doProcess(object);
                                     }
                                  });
      queue.setThreadPriority(Thread.MAX_PRIORITY);
   }

   /**
    * Stops the queue.
    */
   public void abort(boolean drain)
   {
      queue.stop(drain);
   }

   /**
    * Only one listener is held: a second add throws until the first one is removed.
    */
   public void addReceiveListener(ReceiveListener l)
      throws TooManyListenersException
   {
      if (listener != null)
         throw new TooManyListenersException(
            "Too many receive queue listeners.");

      listener = l;
   }

   private void doProcess(Object event)
   {
      try
      {
         ChannelDataEvent cde = (ChannelDataEvent)event;
         int cmd = cde.getCommand() & 0xff;

         // commands from 64 up carry audio data; the stream id is the offset
         if (cmd >= 64)
         {
            Debug.lockEnter(this, "doProcess", "streamCntMap", streamCntMap);
            synchronized (streamCntMap)
            {
               // Example: command 66 is stream 2. Two queued 160-byte events leave a total of 320;
               // the first processed event leaves 160, and the second removes the entry.
               Integer key = new Integer(cmd - 64);
               Integer value = (Integer)streamCntMap.get(key);

               // A stream missing from the map is logged, but the event still reaches the
               // listener.
               if (value == null)
                  LogSupport.error(this, "doProcess", "Unknown stream: " + key);
               else
               {
                  byte[] ecelpData = cde.getContents();
                  int count = value.intValue() - ecelpData.length;

                  if (count > 0)
                     streamCntMap.put(key, new Integer(count));
                  else
                     streamCntMap.remove(key);
               }
            }
            Debug.lockLeave(this, "doProcess", "streamCntMap", streamCntMap);
         }

         if (listener == null)
            LogSupport.error(this, "doProcess", "No listener.");
         else
         {
            // Listener failures are caught here so the dispose below still runs for this event.
            try
            {
               listener.onReceive(cde);
            }
            catch (Throwable t)
            {
               LogSupport.exception(this, "doProcess", t, true);
            }
         }

         // Disposes the clone that queueEvent queued, after the listener has used it.
         cde.dispose();
      }
      catch (Throwable t)
      {
         LogSupport.exception(this, "doProcess", t, true);
      }
   }

   /**
    * Returns the largest pending byte count over all streams, or 0 when no stream has bytes
    * pending.
    */
   public int getLongestStreamSize()
   {
      int longestStreamCnt = 0;

      Debug.lockEnter(this, "queueEvent", "streamCntMap", streamCntMap);
      synchronized (streamCntMap)
      {
         Iterator iter = streamCntMap.values().iterator();

         while (iter.hasNext())
         {
            Integer value = (Integer)iter.next();
            int count = value.intValue();

            if (longestStreamCnt < count)
               longestStreamCnt = count;
         }
      }
      Debug.lockLeave(this, "queueEvent", "streamCntMap", streamCntMap);

      return longestStreamCnt;
   }

   public void queueEvent(ChannelDataEvent cde)
   {
      // track stream accounting
      int cmd = cde.getCommand() & 0xff;

      if (cmd >= 64)
      {
         Debug.lockEnter(this, "queueEvent", "streamCntMap", streamCntMap);
         synchronized (streamCntMap)
         {
            Integer key = new Integer(cmd - 64);
            Integer value = (Integer)streamCntMap.get(key);

            if (value == null)
            {
               streamCntMap.put(key, new Integer(cde.getContents().length));
            }
            else
            {
               byte[] ecelpData = cde.getContents();
               int count = value.intValue() + ecelpData.length;

               streamCntMap.put(key, new Integer(count));
            }
         }
         Debug.lockLeave(this, "queueEvent", "streamCntMap", streamCntMap);
      }

      // The event is cloned before it is queued, and doProcess disposes only that clone.
      queue.process(cde.clone());
   }

   public void removeReceiveListener(ReceiveListener l)
   {
      if (listener == l)
         listener = null;
   }
}
