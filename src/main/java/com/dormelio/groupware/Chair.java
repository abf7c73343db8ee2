package com.dormelio.groupware;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.jinx.PropertyValue;
import com.dormelio.util.log.LogSupport;

import java.util.Iterator;

/**
 * This class provides an API for manipulating which clients are currently designated as chair(s). The chair list is
 * stored in a property in the {@link ClientList}.
 */
public class Chair implements Iterable<ClientInfo>
{
   /*-- INSTANCE MEMBERS ---------------------------------------------------*/

   Connection connection = null;
   ClientList clients = null;
   /**
    * Chair addresses. Both constructors end with this non-null, possibly empty, so no method
    * checks it for null.
    */
   short[] list = null;
   String prop = null;

   /**
    * Construct a new {@code Chair} object. If the connection is null, then a new {@code ClientList} will be created
    * and the chair list will be empty. Validation will be performed if the connection is the server's.
    * 
    * @param theConnection a connection to use to read/write the list.
    * @param property the property containing the chair list.
    */
   Chair(Connection theConnection, String property)
   {
      prop = property;
      // With no connection there is nothing to read, so the chair list stays empty against a fresh
      // ClientList.
      if ((connection = theConnection) == null)
         clients = new ClientList();
      else
      {
         clients = connection.getClientList();
         // This is null when the property has never been set, and the check below turns that into
         // an empty list.
         list = (short[]) clients.getProperty(prop);
      }

      if (list == null)
         list = new short[0];

      // This validates only when a property name is set, the connection is non-null and its
      // address is 0. Other callers get the list unchanged.
      validate();
   }

   /**
    * Construct a local snapshot of a given chair list. The snapshot will not validate itself against the ClientList.
    * 
    * @param theConnection a connection to use to read the chair property.
    * @param obj the candidate chair list (of type short[]).
    */
   public Chair(Connection theConnection, Object obj)
   {
      // This snapshot constructor never validates. With a null connection, obj is ignored and the
      // list is empty.
      if ((connection = theConnection) == null)
      {
         clients = new ClientList();
         list = null;
      }
      else
      {
         clients = connection.getClientList();
         try
         {
            // A value that is not a short[] throws ClassCastException here. It is caught and the
            // snapshot becomes an empty list.
            list = (short[]) obj;
         }
         catch (Exception ex)
         {
            list = null;
         }
      }

      if (list == null)
         list = new short[0];
   }

   /**
    * Returns whether my client address is in the chair list.
    * 
    * @return true if my client address is in the list.
    */
   public boolean isMe()
   {
      if (connection == null)
         return false;
      else
         return contains(connection.getAddress());
   }

   /**
    * Determines if the specified address is in the chair list. The pending address (-32767) is never in the list.
    * 
    * @param addr the address to check for.
    * @return true if addr is in the list.
    */
   public boolean contains(short addr)
   {
      // need to check for "pending" client
      if (addr == -32767)
         return false;

      for (int i = 0; i < list.length; i++)
         if (addr == list[i])
            return true;

      return false;
   }

   /**
    * Return whether the list contains any of the specified clients. If a ClientInfo is null, it is ignored.
    * 
    * @param who the set of clients to check for in the list.
    * @return true if the list contains any of these clients.
    */
   public boolean containsAny(ClientInfo[] who)
   {
      if (who == null)
         return false;

      for (int ix = 0; ix < who.length; ix++)
         if (who[ix] != null && contains(who[ix].getAddress()))
            return true;

      return false;
   }

   /**
    * Return whether the list contains all of the specified clients. If a ClientInfo is null, returns false.
    * 
    * @param who the set of clients to check for in the list.
    * @return true if the list contains all of these clients.
    */
   public boolean containsEvery(ClientInfo[] who)
   {
      if (who == null)
         return false;

      for (int ix = 0; ix < who.length; ix++)
      {
         // One null entry fails the whole check. An empty array returns true, because no entry is
         // missing.
         if (who[ix] == null)
            return false;
         else if (!contains(who[ix].getAddress()))
            return false;
      }

      return true;
   }

   /**
    * Get a list of the client addresses in the chair list.
    * 
    * @return the chair list addresses (non-null).
    */
   public short[] getAddresses()
   {
      // This is the internal array itself, so changes made by the caller show up in this object.
      return list;
   }

   /**
    * Get the number of chairs in the chair list.
    * 
    * @return the number of addresses in the chair list.
    */
   public int getCount()
   {
      return list.length;
   }

   /**
    * Get a list of the ClientInfos of the clients in the chair list. Some of the entries may be null if the chair list
    * contains dropped clients.
    * 
    * @return the chair list clients (non-null).
    */
   public ClientInfo[] getClients()
   {
      ClientInfo[] info = new ClientInfo[list.length];

      for (int i = 0; i < list.length; i++)
         info[i] = clients.get(list[i]);

      return info;
   }

   /**
    * Add the designated address to the chair list (maybe).
    * <P>
    * If the address is not in the client list or already has the chair role, nothing is done.
    * 
    * @param addr the address of the chair to be added.
    */
   public void add(short addr)
   {
      // The add and remove methods set the CHAIR_ROLE property on the client. They do not touch
      // this object's list, so a Chair snapshot does not change.
      ClientInfo ci = clients.get(addr);
      if (ci == null)
         return;
      if (ci.getProperty(ChairProtocol.CHAIR_ROLE, false))
         return;

      ci.setProperty(ChairProtocol.CHAIR_ROLE, true);
   }

   /**
    * Add the designated clients to the chair list.
    * <P>
    * If the {@code Chair} object was not created by a {@code Connection}, nothing is done.
    * 
    * @param who the clients to be added to the chair list.
    */
   public void add(ClientInfo[] who)
   {
      if (connection == null)
         return;
      // All role changes go into one change set and are published by the single commit below. who
      // and each of its entries must be non-null.
      PropertyChangeSet cset = connection.getPropertyChangeSet();
      for (ClientInfo ci : who)
         if (!ci.getProperty(ChairProtocol.CHAIR_ROLE, false))
            ci.setProperty(cset, ChairProtocol.CHAIR_ROLE, true);
      cset.commit();
   }

   /**
    * Remove the designated client from the chair list (maybe).
    * <P>
    * If the address is not in the client list or does not have the chair role, nothing is done.
    * 
    * @param addr the address of the chair to be removed.
    */
   public void remove(short addr)
   {
      ClientInfo ci = clients.get(addr);
      if (ci == null)
         return;
      if (!ci.getProperty(ChairProtocol.CHAIR_ROLE, false))
         return;

      ci.setProperty(ChairProtocol.CHAIR_ROLE, false);
   }

   /**
    * Remove the designated clients from the chair list.
    * <P>
    * If the {@code Chair} object was not created by a {@code Connection}, nothing is done.
    * 
    * @param who the clients to be removed from the chair list.
    */
   public void remove(ClientInfo[] who)
   {
      if (connection == null)
         return;
      // This is batched like add(ClientInfo[]): only clients that currently hold the role are
      // changed, and there is one commit at the end.
      PropertyChangeSet cset = connection.getPropertyChangeSet();
      for (ClientInfo ci : who)
         if (ci.getProperty(ChairProtocol.CHAIR_ROLE, false))
            ci.setProperty(cset, ChairProtocol.CHAIR_ROLE, false);
      cset.commit();
   }

   /**
    * Returns whether the chair list is empty.
    * 
    * @return true if the chair list contains no addresses.
    */
   public boolean isEmpty()
   {
      return list.length == 0;
   }

   /**
    * Returns an iterator over the ClientInfo objects in the chair list. Some of the values may be null if the chair
    * property contains a client that has dropped.
    * 
    * @return an Iterator<ClientInfo> over the chair list.
    */
   @Override
   public Iterator<ClientInfo> iterator()
   {
      return new Iterator<ClientInfo>()
      {
         private int idx = 0;

         @Override
         public boolean hasNext()
         {
            return idx < list.length;
         }

         @Override
         public ClientInfo next()
         {
            // This reads the list field each time it is called. Values are null for addresses that
            // have no client.
            return clients.get(list[idx++]);
         }

         @Override
         public void remove()
         {
            throw new UnsupportedOperationException();
         }
      };
   }

   /**
    * Remove entries from the chair list that are not in the client list. If the connection is not the server's,
    * nothing is done.
    */
   private void validate()
   {
      if (prop == null)
         return;

      if (connection == null)
         return;

      // Only the server, at address 0, prunes the list. Clients keep what they read.
      if (connection.getAddress() != 0) // not the server address
         return;

      ClientList clients = connection.getClientList();
      int shift = 0;

      // This compacts in place and keeps the order. Example: {3, 9, 5} with 9 unknown sets shift
      // to 1 at i=1, then moves 5 to index 1, giving {3, 5}.
      for (int i = 0; i < list.length; i++)
      {
         ClientInfo ci = clients.get(list[i]);
         if (ci == null)
         {
            LogSupport.error(this, "validate", "Removing bogus " + prop + " entry " + list[i]);
            shift++;
         }
         else if (shift > 0)
         {
            list[i - shift] = list[i];
         }
      }

      if (shift > 0)
      {
         short[] newList = new short[list.length - shift];
         System.arraycopy(list, 0, newList, 0, newList.length);
         list = newList;
         // The compacted list is written back, so the property no longer holds the removed
         // addresses.
         clients.setProperty(prop, new PropertyValue(list));
      }
   }

   @Override
   public String toString()
   {
      StringBuffer buf = new StringBuffer();

      // Example output: "Chair (chair), 3, 5", or "Chair (chair), no chairs" when the list is
      // empty.
      buf.append("Chair (" + prop + ")");
      if (list.length == 0)
         buf.append(", no chairs");
      else
      {
         for (int i = 0; i < list.length; i++)
            buf.append(", " + list[i]);
      }

      return buf.toString();
   }
}
