/*
 * Keeps an ordered set of client addresses tied to a connection's client list. The package-private
 * constructor loads the array from a client-list property and, through validate, can drop
 * addresses that have no ClientInfo. Add and remove build a new array and write it back under that
 * property. The public constructor takes caller-supplied data with no property, so its changes are
 * never stored. Lookups and ChairIterator map addresses to ClientInfo through the same client
 * list.
 */
package com.dormelio.groupware;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.util.Debug;

import java.util.Iterator;

public class Chair
{
   Connection connection = null;
   ClientList clients = null;
   /**
    * Member addresses in insertion order. Add and remove replace this array rather than altering
    * it, and it is never null once construction finishes.
    */
   short[] list = null;
   /**
    * Name of the client-list property that holds the array. When it is null, changes stay local
    * and are never written back.
    */
   String prop = null;
   
   Chair(Connection theConnection, String property) 
   {
      connection = theConnection;
      prop = property;
      
      if (connection == null) {
         clients = new ClientList();
         list = null;
      }
      else {
         clients = connection.getClientList();
         list = (short[]) clients.getProperty(prop);
      }

      // A null connection and a missing property both end up here, so every method can safely read
      // list.length.
      if (list == null)
         list = new short[0];
      
      validate();
   }
   
   public Chair(Connection theConnection, Object listData) 
   {
      connection = theConnection;
      prop = null;
      
      if (connection == null) {
         clients = new ClientList();
         list = null;
      }
      else {
         clients = connection.getClientList();
         
         try {
            list = (short[]) listData;
         }
         catch (Exception ex) {
            list = null;
         }
      }

      if (list == null)
         list = new short[0];
   }
   
   public boolean isMe()
   {
   	if (connection == null)
   		return (false);
   	
   	return (contains(connection.getAddress()));
   }

   public boolean contains(short address)
   {
   	// The value -32767 is never reported as a member, even when it is stored in the array.
   	if (address == -32767)
   		return (false);
   	
   	for (int i = 0; i < list.length; i++)
   		if (address == list[i])
   			return (true);
   	
   	return (false);
   }
   
   public short[] getAddresses()
   {
      return (list);
   }
   
   public int getCount()
   {
      return (list.length);
   }
   
   public ClientInfo[] getClients()
   {
      ClientInfo[] info = new ClientInfo[list.length];
      
      for (int i = 0; i < list.length; i++)
         info[i] = clients.get(list[i]);
      
      return (info);
   }
   
   public void add(short clientAddress)
   {
      if (contains(clientAddress))
         return;
      
      short[] newList = new short[list.length + 1];
      
      System.arraycopy(list, 0, newList, 0, list.length);
      newList[list.length] = clientAddress;
      
      list = newList;
      
      if (prop != null)
         clients.setProperty(prop, list);
      
   }
   
   public void remove(short clientAddress)
   {
      if (!contains(clientAddress))
         return;
      
      short[] newList = new short[list.length - 1];
      int j = 0;
      
      for (int i = 0; i < list.length; i++)
         if (list[i] != clientAddress)
            newList[j++] = list[i];
         
      // An address stored twice leaves fewer entries than expected. For example, removing 3 from
      // {3,5,3} fills only j=1 of the two slots, so the result is trimmed to {5}.
      if (j != newList.length) {
         Debug.error(this, "remove", "Duplicates in chair list: " + clientAddress);
         list = newList;
         newList = new short[j];
         System.arraycopy(list, 0, newList, 0, j);
      }
   
      list = newList;
      
      if (prop != null)
         clients.setProperty(prop, list);
   }
   
   public boolean isEmpty()
   {
      return (list.length == 0);
   }
   
   public Iterator iterator()
   {
      return (new ChairIterator(this));
   }
   
   private void validate()
   {
      if (prop == null) // not needed if unable to set properties
         return;
      
      if (connection == null)
         return;
      
      // Pruning happens only when the local connection address is 0.
      if (connection.getAddress() != 0)
         return;
      
      ClientList clients = connection.getClientList();
      int shift = 0;
      
      // Compacts in place. For {4,9,7} where 9 has no ClientInfo, shift becomes 1 and 7 moves to
      // index 1; the array is then cut to {4,7} and stored back under the property.
      for (int i = 0; i < list.length; i++) {
         ClientInfo ci = clients.get(list[i]);
         
         if (ci == null) {
            Debug.error(this, "validate", "Removing bogus " + prop + " entry " + list[i]);
            shift++;
         }
         else if (shift > 0)
            list[i - shift] = list[i];
      }
      
      if (shift > 0) {
         short[] newList = new short[list.length - shift];
         
         System.arraycopy(list, 0, newList, 0, newList.length);
         
         list = newList;
         
         clients.setProperty(prop, list);
      }
   }
}
