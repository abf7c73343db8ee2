package com.dormelio.groupware;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.util.Debug;

import java.util.Iterator;

/**
 * A Chair object represents a set of clients who are currently chairing the
 * conference. It's instantiated by giving it a {@link Connection} to use and a
 * {@link java.lang.String} property key to monitor. Whenever a new client is
 * added to/removed from the chair, the property is updated in the client list.
 * <p>
 * The purpose of this class is to serve as a central place to keep track of the
 * clients that represent the Chair, and allow them to be modified.
 * 
 */

public class Chair
{
  Connection connection = null;

  ClientList clients = null;

  /**
   * Never null once a constructor finishes. It holds client addresses, and add keeps them free of
   * duplicates.
   */
  short[] list = null;

  String prop = null;

  /**
   * Constructor for a {@link Chair} object.
   * 
   * 
   * @param theConnection
   *          {@link Connection} to use.
   * 
   * @param property
   *          Property key where the chairs array is.
   */

  Chair(Connection theConnection, String property)
  {
    // With no connection, the chair is backed by a fresh, empty client list. A missing property
    // becomes an empty array.
    connection = theConnection;
    prop = property;

    if (connection==null)
    {
      clients = new ClientList();
      list = null;
    }
    else
    {
      clients = connection.getClientList();
      // Throws ClassCastException if the property holds anything other than a short array.
      list = (short[]) clients.getProperty(prop);
    }
    if (list==null) list = new short[0];
    validate();
  }

  /**
   * Constructor for a {@link Chair} object that is not bound to a property.
   * 
   * 
   * @param theConnection
   *          {@link Connection} to use.
   * 
   * @param obj
   *          The chairs array (a short array of client addresses).
   */

  public Chair(Connection theConnection, Object obj)
  {
    // Not bound to a property, so add and remove change only this object and never write back.
    // validate is not run. Without a connection, obj is ignored.
    connection = theConnection;
    prop = null;

    if (connection==null)
    {
      clients = new ClientList();
      list = null;
    }
    else
    {
      clients = connection.getClientList();
      try
      {
        // A value that is not a short array is treated as an empty chair.
        list = (short []) obj;
      }
      catch (Exception ex)
      {
        list = null;
      }
    }
    if (list==null) list = new short[0];
  }

  /**
   * Method to determine if the current connection's address is a member of the
   * chairs list.
   * 
   * 
   * @return
   *          <code>true</code> if the client represents the the chair;
   *          <code>false</code> otherwise.
   */

  public boolean isMe()
  {
    if (connection==null) return(false);
    else return(contains(connection.getAddress()));
  }

  /**
   * Method to determine if the chairs list contains the given client
   * address.
   * 
   * 
   * @return
   *          <code>true</code> if the client is a member of the chair;
   *          <code>false</code> otherwise.
   */

  public boolean contains(short addr)
  {
    //	This address is never a member of the chair.
    if (addr==-32767) return(false);
    for (int i=0; i<list.length; i++)
    {
      if (addr==list[i]) return(true);
    }
    return(false);
  }

  /**
   * Returns the complete set of client addresses for the chair.
   * 
   * 
   * @return
   *          short array of client addresses.
   */

  public short[] getAddresses()
  {
    // Returns the internal array itself. add and remove build new arrays, so an array returned
    // earlier is not altered by them.
    return(list);
  }

  /**
   * Retrieve the current number of elements in the chair list.
   * 
   * 
   * @return
   *          The number of elements in the chair list.
   */

  public int getCount()
  {
    return(list.length);
  }

  /**
   * Method to return a {@link ClientInfo} array of all clients in the chair.
   * 
   * 
   * @return
   *          {@link ClientInfo} array.
   */

  public ClientInfo[] getClients()
  {
    ClientInfo[] info = new ClientInfo[list.length];
    for (int i=0; i<list.length; i++)
    {
      // A slot is null when its address has no entry in the client list.
      info[i] = clients.get(list[i]);
    }
    return(info);
  }

  /**
   * Method to add a client to the {@link Chair}.
   * 
   * 
   * @param addr
   *          The address of the client to add.
   */

  public void add(short addr)
  {
    if (contains(addr)) return;

    short[] newList = new short[list.length + 1];
    System.arraycopy(list, 0, newList, 0, list.length);
    newList[list.length] = addr;
    list = newList;
    // Writes the new array back so the shared property reflects the change.
    if (prop!=null) clients.setProperty(prop, list);
  }

  /**
   * Method to remove a client from the chair.
   * 
   * 
   * @param addr
   *          the address of the client to remove.
   */

  public void remove(short addr)
  {
    if (!contains(addr)) return;

    // Sized for exactly one occurrence of addr.
    short[] newList = new short[list.length - 1];
    int j = 0;

    for (int i=0; i<list.length; i++)
    {
      if (list[i]!=addr)
      {
        newList[j++] = list[i];
      }
    }
    // Trims when addr occurred more than once. For example, removing 3 from {3,5,3} fills a 2-slot
    // array with only {5}, leaving j=1, so the result is cut to {5}.
    if (j!=newList.length)
    {
      Debug.error(this, "remove", "Duplicates in chair list: " + addr);
      list = newList;
      newList = new short[j];
      System.arraycopy(list, 0, newList, 0, j);
    }
    list = newList;
    if (prop!=null) clients.setProperty(prop, list);
  }

  /**
   * Method to determine if the {@link Chair} is empty.
   * 
   * 
   * @return
   *          <code>true</code> if the chair is empty; <code>false</code>
   *          otherwise.
   */

  public boolean isEmpty()
  {
    return(list.length==0);
  }

  /**
   * Method to return an {@link Iterator} of clients in this Chair.
   * 
   * 
   * @return
   *          Filled out {@link Iterator}.
   */

  public Iterator iterator()
  {
    return(new Iterator()
    {
      private int idx = 0;

      public boolean hasNext()
      {
        return(idx < list.length);
      }

      public Object next()
      {
        // Reads the current list on each call. Calling past the end throws
        // ArrayIndexOutOfBoundsException, not NoSuchElementException.
        return(clients.get(list[idx++]));
      }

      public void remove()
      {
        throw new UnsupportedOperationException();
      }

    });
  }

  /**
   * Internal method to validate the current property store, removing
   * addresses that have no client in the client list.
   */

  private void validate()
  {

    //	These are local modes of operation. No need to validate...
    if (prop==null) return;
    if (connection==null) return;
    // Cleanup runs only when this connection's address is 0.
    if (connection.getAddress()!=0) return;

    //	Clean up the list
    ClientList clients = connection.getClientList();
    int shift = 0;
    // Compacts in place. shift counts the dropped entries, and survivors move left by that amount.
    // For example, {4,9,7} with 9 unknown becomes {4,7,7}, which is then cut to {4,7}.
    for (int i=0; i<list.length; i++)
    {
      ClientInfo ci = clients.get(list[i]);
      if (ci==null)
      {
        Debug.error(this, "validate",
                    "Removing bogus " + prop + " entry " + list[i]);
        shift++;
      }
      else if (shift>0)
        list[i - shift] = list[i];
    }

    //	Fix up the chair list item in the properties.
    if (shift>0)
    {
      short[] newList = new short[list.length - shift];
      System.arraycopy(list, 0, newList, 0, newList.length);
      list = newList;
      // This `clients` is the local copy taken from the connection, not the field.
      clients.setProperty(prop, list);
    }
  }
}
