package com.dormelio.jinx;

import java.util.EventObject;

/**
 * ClientGroupEvent encapsulates a change in the state of a client group.  When
 * either a group change is taking place, a client state change is taking 
 * place, or a group rename is taking place, there is some or all of the 
 * following information provided:
 * <ul>
 * <li>The group to which the event applies</li>
 * <li>The identity of the client moving between groups</li>
 * <li>The group from which a move took place</li>
 * <li>The previous name of the group being renamed</li>
 * </ul>
 *
 */

public class ClientGroupEvent extends EventObject
{
   private ClientInfo client = null;
   private ClientGroup group = null;
   private ClientGroup previous = null;
   private String grpName = null;
   private String prevName = null;
   
   /**
    * Create an event to indicate a group change.
    * @param src event source indicator object
    * @param grp group to which the event applies
    */
   public ClientGroupEvent(Object src, ClientGroup grp)
   {
      super(src);
      group = grp;
      grpName = grp.getName();
   }
   
   public ClientGroupEvent(Object src, ClientInfo who, ClientGroup from, 
    ClientGroup to)
   {
      super(src);
      group = to;
      previous = from;
      client = who;
      grpName = (group == null) ? null : group.getName();
      prevName = (previous == null) ? null : previous.getName();
   }

   /**
    * Create an event to indicate a rename operation.
    * @param src event source indicator object
    * @param grp group to which the event applies
    * @param old the name prior to the rename
    */
   public ClientGroupEvent(Object src, ClientGroup grp, String old)
   {
      super(src);
      group = grp;
      grpName = grp.getName();
      prevName = old;
   }

   public ClientInfo getClient()
   {
      return client;
   }
   
   /**
    * Obtain the current group that applies to the event being reported.
    * @return the current group that applies to the event being reported.
    */
   public ClientGroup getGroup()
   {
      return  group;
   }

   /**
    * Obtain the current group ID that applies to the event being reported.
    * @return the current group ID that applies to the event being reported.
    */
   public short getGroupID()
   {
      return  groupToID(group);
   }

   /**
    * Obtain the current name that applies to the event being reported.
    * @return the current name that applies to the event being reported.
    */
   public String getGroupName()
   {
      return  grpName;
   }
   
   public ClientGroup getPreviousGroup()
   {
      return previous;
   }

   /**
    * Obtain the previous group ID that applies to the event being reported.
    * This is valid for move operations.
    * @return the previous group ID that applies to the event being reported.
    */
   public short getPreviousGroupID()
   {
      return  groupToID(previous);
   }

   /**
    * Obtain the previous name that applied to the group being reported.
    * @return the previous name that applied to the group being reported.
    */
   public String getPreviousGroupName()
   {
      return  prevName;
   }
   
   /**
    * Return the group ID corresponding to a group.
    * @param grp the group of interest
    * @return the group ID corresponding to a group.
    */
   private short groupToID(ClientGroup grp)
   {
      if (grp == null)
         return -32767;
      return grp.getGroupID();
   }
}
