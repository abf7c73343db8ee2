/*
 * Tracks which clients currently hold the chair and tells listeners about each change. updateChair
 * builds a fresh map from client id to jinx address out of the given Chair, compares it with the
 * stored map, and calls fireChairListeners once for each client that gained or lost the chair. It
 * then replaces the stored map. fireChairListeners first refreshes the context's chair flag, the
 * ID processor's chair and the ACL role, and then notifies the listeners.
 */
package com.dormelio.groupware.whiteboard;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class ChairManager
{
   /**
    * Maps client id (Short) to jinx address (Short) for the current chairs. updateChair swaps in a
    * new map rather than editing this one.
    */
   HashMap chairs = new HashMap();
   /**
    * addChairListener keeps this free of duplicates, so each listener is called at most once per
    * change.
    */
   LinkedList listeners = new LinkedList();

   WhiteboardContext context;

   public ChairManager(WhiteboardContext context)
   {
      this.context = context;
   }

   public void addChairListener(WhiteboardChairListener listener)
   {
      if (!listeners.contains(listener))
      {
         listeners.add(listener);
      }
   }

   public void removeChairListener(WhiteboardChairListener listener)
   {
      listeners.remove(listener);
   }

   /**
    * Runs once for each changed client, so a change of two clients refreshes the context and ACL
    * role twice. When online, the chair is read from the connection. When offline, the ID
    * processor's chair is cleared.
    */
   void fireChairListeners(Short clientId, Short jinxAddress, boolean add, boolean chairOfRecord)
   {
      if (context.isOnline())
      {
         Chair chair = ChairProtocol.getChair(context.getClientList().getConnection());
         context.setChair(chair.isMe());
         context.getIDProcessor().setChair(chair);
      }
      else
      {
         context.setChair(context.isChair());
         context.getIDProcessor().setChair(null);
      }
      context.getACLManager().changeRole(ACLEntry.CHAIR_ROLE);

      // Listeners are called in the order they were added. Adding or removing a listener from
      // inside a callback makes the LinkedList iterator throw ConcurrentModificationException.
      Iterator iter = listeners.iterator();
      while (iter.hasNext())
      {
         WhiteboardChairListener listener = (WhiteboardChairListener)iter.next();
         listener.onWhiteboardChairChange(clientId, jinxAddress, add, chairOfRecord);
      }
   }

   public void updateChair()
   {
      updateChair(ChairProtocol.getChair(context.getClientList()));
   }

   public void updateChair(Chair chair)
   {
      // Chair-of-record addresses go into a set so that each add or remove event can be flagged
      // with whether its address is a chair of record.
      Chair chairOfRecord = ChairProtocol.getChairOfRecord(context.getClientList());
      short[] chairsOfRecord = chairOfRecord.getAddresses();
      HashSet chairsOfRecordSet = new HashSet();

      int i;
      for (i = 0; i < chairsOfRecord.length; i ++)
      {
         chairsOfRecordSet.add(new Short(chairsOfRecord[i]));
      }

      short[] addresses = chair.getAddresses();
      // This local map hides the field until the last step. Addresses the ID processor cannot
      // resolve to a client id are dropped.
      HashMap chairs = new HashMap();

      for (i = 0; i < addresses.length; i ++)
      {
         Short jinxAddress = new Short(addresses[i]);

         Short clientId = context.getIDProcessor().getClientId(jinxAddress);

         if (clientId != null)
         {
            chairs.put(clientId, jinxAddress);
         }
      }

      // Newly added chairs are the keys of the new map that are missing from the stored map. For
      // example, stored {1,2} and new {2,3} fire an add for 3 here and a remove for 1 below.
      LinkedList newChairs = new LinkedList(chairs.keySet());
      newChairs.removeAll(this.chairs.keySet());

      Short clientId;
      Short jinxAddress;

      Iterator iter = newChairs.iterator();

      while (iter.hasNext())
      {
         clientId = (Short)iter.next();

         // The address is looked up again instead of being taken from the new map, and no event
         // fires if it no longer resolves.
         jinxAddress = context.getIDProcessor().getClientAddress(clientId);

         if (jinxAddress != null)
         {
            fireChairListeners(clientId, jinxAddress, true, chairsOfRecordSet.contains(jinxAddress));
         }
      }

      LinkedList oldChairs = new LinkedList(this.chairs.keySet());
      oldChairs.removeAll(chairs.keySet());

      iter = oldChairs.iterator();

      while (iter.hasNext())
      {
         clientId = (Short)iter.next();

         // The address comes from the stored map, because a client that left may no longer resolve
         // through the ID processor.
         jinxAddress = (Short)this.chairs.get(clientId);

         if (jinxAddress != null)
         {
            fireChairListeners(clientId, jinxAddress, false, chairsOfRecordSet.contains(jinxAddress));
         }
      }

      // The stored map is replaced only after all events have fired, so listeners that iterate
      // during a callback still see the old set.
      this.chairs = chairs;
   }

   public Iterator chairClientIterator()
   {
      return chairs.keySet().iterator();
   }

   public Iterator chairJinxIterator()
   {
      return chairs.values().iterator();
   }

   public String toString()
   {
      StringBuffer buf = new StringBuffer();

      buf.append("ChairManager:\n");

      Iterator iter = chairs.entrySet().iterator();

      while (iter.hasNext())
      {
         Map.Entry entry = (Map.Entry)iter.next();

         buf.append("\tclientId: " + (Short)entry.getKey() +
                    ", jinxAddress: " + (Short)entry.getValue() + "\n");
      }

      return buf.toString();
   }
}
