/*
 * Lets threads block until another thread reports a client's item created, or the whole client
 * changed or removed. waitFor registers a Waiter for each client and item in a nested map under
 * the clients lock, then waits on that Waiter's monitor; update and remove set its result, notify
 * and drop the entry. No code here takes the clients lock while holding a Waiter's lock.
 */
package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.util.ShortList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Lets callers wait until a profile item of a client is updated.
 */
public class UpdateQueue
{
   /**
    * WAITING never leaves waitFor; CREATED comes from update(client, id), CHANGED from
    * update(client) and DELETED from remove, while waitFor sets INTERRUPT and TIMEOUT itself.
    */
   public static final byte
         WAITING = 0,  // Still waiting for an update
         CREATED = 1,  // Created
         DELETED = 2,  // Deleted
         CHANGED = 3,  // Changed
         INTERRUPT = 4,  // Waiting operation was interrupted
         TIMEOUT = 5;

   class Waiter
   {
      byte result = WAITING;
   }

   private Map<Short, Map<ProfileItemID, Waiter>> clients =
      new HashMap<Short, Map<ProfileItemID, Waiter>>();

   public byte waitFor(short client, ProfileItemID id)
   {
      return waitFor(client, id, -1L);
   }

   public byte waitFor(short client, ProfileItemID id, long timeout)
   {
      Waiter w = null;
      byte result = WAITING;
      Short key = ShortList.get(client);

      synchronized (clients)
      {
         Map<ProfileItemID, Waiter> c = clients.get(key);

         if (c == null)
         {
            c = new HashMap<ProfileItemID, Waiter>();
            clients.put(key, c);
         }

         // Reusing an existing Waiter lets a single notifyAll wake every thread waiting for the
         // same item.
         w = c.get(id);

         if (w == null)
         {
            w = new Waiter();
            c.put(id, w);
         }
      }

      synchronized (w)
      {
         long limit;

         // A timeout of zero or less, such as the -1 from the two-argument overload, means no
         // limit; a timeout of 500 ms at time 1000 gives a limit of 1500.
         if (timeout > 0L)
            limit = System.currentTimeMillis() + timeout;
         else
            limit = Long.MAX_VALUE;

         while (result == WAITING)
         {
            try
            {
               long delay = limit - System.currentTimeMillis();
               // Checking before waiting catches an update made after the clients lock was
               // released but before this lock was taken, which would otherwise be missed.
               if (w.result != WAITING)
                  result = w.result;
               else if (delay <= 0L)
                  result = TIMEOUT;
               else
               {
                  // Without a timeout, wait until notified
                  w.wait(timeout > 0L ? delay : 0L);
                  if (w.result != WAITING)
                     result = w.result;
               }
            }
            catch (InterruptedException ix)
            {
               result = INTERRUPT;
            }
         }
      }

      return result;
   }

   public void update(short client)
   {
      setClientState(client, CHANGED);
   }

   public void update(short client, ProfileItemID id)
   {
      synchronized (clients)
      {
         Map<ProfileItemID, Waiter> c = clients.get(ShortList.get(client));

         if (c != null)
         {
            Waiter w = c.get(id);

            if (w != null)
            {
               synchronized (w)
               {
                  w.result = CREATED;
                  w.notifyAll();
               }
               // Removing the entry means a later waitFor gets a fresh Waiter instead of returning
               // CREATED at once.
               c.remove(id);
            }
         }
      }
   }

   public void remove(short client)
   {
      setClientState(client, DELETED);
   }

   private void setClientState(short client, byte state)
   {
      Short key = ShortList.get(client);
      synchronized (clients)
      {
         HashMap c = (HashMap)clients.get(key);

         if (c != null)
         {
            Iterator i = c.values().iterator();
            while (i.hasNext())
            {
               Waiter w = (Waiter)i.next();
               synchronized (w)
               {
                  w.result = state;
                  w.notifyAll();
               }
            }
            // Dropping the client's map makes later waits for that client start over with new
            // Waiters.
            clients.remove(key);
         }
      }
   }
}
