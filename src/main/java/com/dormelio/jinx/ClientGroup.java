package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.util.HashSet;
import java.util.Iterator;

/**
 * ClientGroup provides access to an enumeration of the ClientInfo objects
 * representing clients currently in that group.  Iteration of the
 * clients visible to the current client may be done through an iterator 
 * available via the {@link #visibleIterator()} method.
 * <br/>
 * The list of ClientInfo objects represented by an instance of ClientGroup may
 * be enumerated using the iterator returned by the {@link #iterator()}.  Use
 * the {@link #size()} method to obtain the current number of ClientInfo objects
 * in the list.
 *
 */

public class ClientGroup
   extends PropertyStore
{
   private short grp = -32767;
   private String name = null;
   private HashSet members = new HashSet();
   private HashSet visible = new HashSet();
   private boolean isTransient = false;

   /**
    * Create a PropertyHolder for the client grp specified.
    * @param connection
    * @param grpID
    * @param nm
    */
   ClientGroup(Connection connection, short grpID, String nm, boolean closeOnEmpty)
   {
      super(connection, (byte)2, grpID);
      grp = grpID;
      name = nm;
      isTransient = closeOnEmpty;
   }
   
   public String toString()
   {
      return super.toString() + " grp=" + grp + " name=" + name + 
         " isTransient=" + isTransient;
   }
   
   void setName(String nm)
   {
      name = nm;
   }

   /**
    * Obtain the ID of the group represented by this object.
    * @return the ID of the group represented by this object.
    */
   public short getGroupID()
   {
      return grp;
   }

   /**
    * Obtain the name of this group.
    * @return the name of this group.
    */
   public String getName()
   {
      return  name;
   }
   
   /**
    * Obtain a boolean indicating if this group is transient or not.  A 
    * transient group clears itself of its members when no members remain and
    * does not generate a formal delete event for the group.
    * @return true if this is a self terminating group
    */
   public boolean isTransient()
   {
      return isTransient;
   }
   
   /**
    * Obtain the ClientList objects representing the parent of this representing
    * the client group.
    * @return the ClientList representing our parent
    */
   public ClientList getClientList()
   {
      return getConnection().getClientList();
   }
   
   /**
    * Obtain an array of ClientInfo objects representing the current members of
    * the group.
    * @return an array of ClientInfo objects.
    */
   public ClientInfo[] getMembers()
   {
      return  (ClientInfo[]) members.toArray(new ClientInfo[members.size()]);
   }
   
   /**
    * Return an iterator for this group's members.
    * @return an iterator for this group's members.
    */
   public Iterator iterator()
   {
      return  members.iterator();
   }

   /**
    * Obtain the number of clients currently in this client group.
    * @return the number of clients currently in this client group.
    */
   public int size()
   {
      return  members.size();
   }
   
   /**
    * Return an iterator for this group's visible members.
    * @return an iterator for this group's visible members.
    */
   public Iterator visibleIterator()
   {
      return  visible.iterator();
   }
   
   /**
    * Obtain the number of visible clients currently in this client group.
    * @return the number of visible clients currently in this client group.
    */
   public int getVisibleSize()
   {
      return  visible.size();
   }
   
   /**
    * Obtain a boolean that indicates if the group instance is empty.
    * @return true if the instance holds no clients
    */
   public boolean isEmpty()
   {
      return members.isEmpty();
   }

   /**
    * Add ClientInfo ci to the group.
    * @param ci
    */
   void add(ClientInfo ci)
   {
      HashSet copy;
      
      if (members.contains(ci))
         return;
      Debug.lockEnter(this, "add", null, this);
      synchronized (this)
      {
         copy = (HashSet)members.clone();
         copy.add(ci);
         if (ci.getGroupID() != grp)
            ci.setGroupID(grp);
         members = copy;
         if (ci.isVisible())
         {
            copy = (HashSet)visible.clone();
            copy.add(ci);
            visible = copy;
         }
      }
      Debug.lockLeave(this, "add", null, this);
   }

   /**
    * Remove ClientInfo ci from the group.
    * @param ci
    */
   void remove(ClientInfo ci)
   {
      HashSet copy;

      Debug.lockEnter(this, "remove", null, this);
      synchronized (this)
      {
         copy = (HashSet)members.clone();
         if (copy.remove(ci))
         {
            if (ci.getGroupID() == grp)
               ci.setGroupID((short)-32767);
            members = copy;
            copy = (HashSet)visible.clone();
            if (copy.remove(ci))
               visible = copy;
         }
      }
      Debug.lockLeave(this, "remove", null, this);
   }
}
