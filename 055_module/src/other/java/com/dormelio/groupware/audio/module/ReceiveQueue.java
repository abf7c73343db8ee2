package com.dormelio.groupware.audio.module;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.TreeMap;

/**
 * Manage the queue for incoming audio.
 */
public class ReceiveQueue
{
   /** The client listener. */
   private ReceiveListener listener = null;
   
   /** The queue. */
   private MTPriorityQueue queue = null;

   /**
    * Count the number of queued stream events per source address.
    */
   private TreeMap streamCntMap = new TreeMap(
         new Comparator()
         {
            // Orders keys by their int value; the keys are Integer source addresses.
            public int compare(Object o1, Object o2)
            {
               int iv1 = ((Integer) o1).intValue();
               int iv2 = ((Integer) o2).intValue();

               return iv1 - iv2;
            }
         });

   //######################
   //# Construction
   //######################
   
   /**
    * Creates a new instance of ReceiveQueue.
    */
   public ReceiveQueue() 
   {     
      // Events are processed through the queue, apart from the callers of queueEvent, so the
      // per-source counts are shared and every access locks the map.
      queue = new MTPriorityQueue(
            "Audio receive queue", 
            new QueuedProcessorAdapter()
            {
               public void process(Object object, Object context)
               {
                  doProcess(object);
               }
            });
      
      // The receive queue runs at the highest thread priority so incoming audio is handled ahead
      // of normal-priority work.
      queue.setThreadPriority(Thread.MAX_PRIORITY);
   }
   
   //######################
   //# Actions
   //######################
   
   /** 
    * Stop the queue prematurely and clear all pending items.  
    */
   public void abort() 
   {
      // Stop the queue
      queue.stop(true);
   }
   
   /** 
    * Add a listener to receive notification of incoming streams.
    * 
    * @param l the listener
    * @throws TooManyListenersException if there is a listener already
    */ 
   public void addReceiveListener(ReceiveListener l)
      throws TooManyListenersException
   {
      // Only one listener is supported; a second add fails until the first is removed.
      if (listener != null)
      {
         throw new TooManyListenersException("Too many receive queue listeners.");
      }
      listener = l;
   }
   
   /**
    * Process the queued event.
    * 
    * @param event the queued event
    */
   final void doProcess(Object event)   
   {
      try
      {
         ChannelDataEvent cde = (ChannelDataEvent) event;
         
         // Only events with command 65 are counted; queueEvent applies the same test, so each
         // counted event is decremented exactly once here.
         if (cde.getCommand() == 65)
         {
            Debug.lockEnter(this, "doProcess", "streamCntMap", streamCntMap);
            synchronized (streamCntMap)
            {
               Integer key = new Integer(cde.getSourceAddress());
               Integer value = (Integer) streamCntMap.get(key);

               if (value == null)
               {
                  // A counted event with no matching entry means the counts are out of step; it is
                  // logged and the event is still delivered.
                  Debug.error(this, "doProcess", "Unknown stream");
               }
               else
               {
                  int count = value.intValue();

                  // The entry is removed when its count would reach zero, so the map holds only
                  // sources with events still pending. For example, two queued events from one
                  // source give a count of 2; after both are processed the key is gone.
                  if (count > 1)
                  {
                     streamCntMap.put(key, new Integer(count - 1));
                  }
                  else
                  {
                     streamCntMap.remove(key);
                  }
               }
            }
            Debug.lockLeave(this, "doProcess", "streamCntMap", streamCntMap);
         }

         // Without a listener the event is logged and still disposed.
         if (listener == null)
         {
            Debug.error(this, "doProcess", "No listener.");
         }
         else
         {
            // Permit listener to process the event.
            try
            {
               listener.onReceive(cde);
            }
            catch (Throwable t) 
            {
               // Listener failures are caught here so the dispose below still runs.
               Debug.exception(this, "doProcess", t, true);
            }
         }
         
         // Disposes the copy made in queueEvent; the caller keeps its own event.
         cde.dispose();
      }
      catch (Throwable t)
      {
         // Catches everything else, such as an object that is not a ChannelDataEvent, so nothing
         // escapes to the queue's processor.
         Debug.exception(this, "doProcess", t, true);
      }
   }

   /**
    * Find the longest stream queue length. This represents the user that needs
    * more data as quickly as we can provide it.
    * 
    * @return the longest stream length
    */
   public int getLongestStreamCount()
   {
      // Returns 0 when no counted events are pending.
      int longestStreamCnt = 0;

      Debug.lockEnter(this, "queueEvent", "streamCntMap", streamCntMap);
      synchronized (streamCntMap)
      {
         Iterator it = streamCntMap.values().iterator();

         while (it.hasNext())
         {
            Integer value = (Integer) it.next();
            int count = value.intValue();

            if (longestStreamCnt < count)
            {
               longestStreamCnt = count;
            }
         }
      }
      Debug.lockLeave(this, "queueEvent", "streamCntMap", streamCntMap);

      return longestStreamCnt;
   }

   /**
    * Add an event to the queue.
    * 
    * @param cde the channel data event
    */
   public void queueEvent(ChannelDataEvent cde)
   {
      // Counting happens before the event is queued, so the decrement in doProcess finds the entry
      // already there.
      if (cde.getCommand() == 65)
      {
         Debug.lockEnter(this, "queueEvent", "streamCntMap", streamCntMap);
         synchronized (streamCntMap)
         {
            Integer key = new Integer(cde.getSourceAddress());
            Integer value = (Integer) streamCntMap.get(key);

            if (value == null)
            {
               // First pending event from this source.
               streamCntMap.put(key, new Integer(1));
            }
            else
            {
               int count = value.intValue();

               streamCntMap.put(key, new Integer(count + 1));
            }
         }
         Debug.lockLeave(this, "queueEvent", "streamCntMap", streamCntMap);
      }
     
      // Queue a copy of the event.
      queue.process(cde.clone());
   }
   
   /** 
    * Remove a listener from receiving notifications of incoming streams.
    * 
    * @param l the listener
    */ 
   public void removeReceiveListener(ReceiveListener l)
   {
      // Only the current listener can be removed; any other argument is ignored.
      if (listener == l) 
      {
         listener = null;
      }
   }
}
