package com.dormelio.jinx;

/**
 * Client information object
 *
 */

public class ClientInfo
   extends PropertyStore
{
   /** Constant returned to indicate an invalid client state query */
   public final static byte INVALID = 0x00;

   /** Constant returned to indicate a reserved but not connected client */
   public final static byte RESERVED = 0x01;
   
   /** Constant returned to indicate a connected client */
   public final static byte CONNECTED = 0x02;
   
   /** Constant returned to indicate a disposed client */
   public final static byte DISPOSED = 0x03;
   
   private static ClientInfo.Obfuscator obfuscator = null;
   
   public static void setObfuscator(ClientInfo.Obfuscator obf)
   {
      synchronized (ClientInfo.class)
      {
         if (obfuscator != null)
            throw new RuntimeException("Obfuscator already set");
         obfuscator = obf;
      }
   }

   public static void resetObfuscator()
   {
      if (obfuscator != null)
         obfuscator.resetObfuscator();
   }
   
   private String name = null;
   private String displayName = null;
   private short addr = -32767;
   private short grp = -32767;
   private boolean me = false;
   private byte state = INVALID;
   private ClientStats stats = null;

   ClientInfo(Connection connection, String name, short addr, boolean me)
   {
      super(connection, (byte)0, addr);
      this.name = name.intern();
      this.addr = addr;
      this.me = me;
      int idx = name.indexOf('#');
      if (idx > 0)
      {
         displayName = name.substring(0, idx).intern();
      }
      else
         displayName = name;
   }

   /**
    * Obtain the name of this client.
    * @return the name of this client.
    */
   public String getName()
   {
      return  name;    
   }
   
   void setName(String name)
   {
      this.name = name.intern();
   }
   
   /**
    * Obtain the final (display) name of this client.
    * @return the final (display) name of this client.
    */
   public String getDisplayName()
   {
      synchronized (ClientInfo.class)
      {
         if (obfuscator != null)
            return obfuscator.obfuscate(this, displayName);
      }
      return  displayName;    
   }
   
   public void setDisplayName(String nm)
   {
      displayName = nm.intern();
   }

   /**
    * Obtain the address of this client.
    * @return the address of this client.
    */
   public short getAddress()
   {
      return  addr;    
   }

   /**
    * Obtain the group id of this client.
    * @return the group id of this client.
    */
   public short getGroupID()
   {
      return  grp;
   }

   /**
    * Obtain the group object in which this client is currently.
    * @return the group object in which this client is currently.
    */
   public ClientGroup getGroup()
   {
      return  getClientList().getClientGroup(grp);
   }

   /**
    * Set the group id of this client.
    * @param group The new group value
    */
   void setGroupID(short group)
   {
      if (group == grp)
         return;
      ClientList clients = getClientList();
      ClientGroup oldGroup = null;
      ClientGroup newGroup = null;

      if (grp != -32767)
         oldGroup = clients.getClientGroup(grp);
      if (group != -32767)
         newGroup = clients.getClientGroup(group);
      grp = group;         
      if (oldGroup != null)
         oldGroup.remove(this);
      if (newGroup != null)
         newGroup.add(this);
   }
   
   /**
    * Obtain the ClientList representing our parent.
    * @return the ClientList representing our parent
    */
   public ClientList getClientList()
   {
      return getConnection().getClientList();
   }

   /**
    * Set the state of this client.
    * @param newState The new state value
    */
   void setState(byte newState)
   {
      state = newState;    
   }

   /**
    * Obtain the state of this client.
    * @return the state of this client.
    */
   public byte getState()
   {
      return  state;    
   }
   
   /**
    * Obtain a <code>boolean</code> representation of the visibility of this
    * client.  Visibility is determined by the lack of a leading space 
    * (' ') in the client name. 
    * @return true if this client may be seen by the current client
    */
   public boolean isVisible()
   {
      try
      {
         return name.charAt(0) != ' ';
      }
      catch (Exception ex)
      {
         // empty name
      }
      return false;
   }

   /**
    * Obtain a <code>boolean</code> representation of whether or not this
    * client is the server.
    * @return  true if this client is the server
    */
   public boolean isServer()
   {
      return addr == 0; 
   }

   /**
    * Obtain a <code>boolean</code> representation of whether or not this
    * client is the current client.
    * @return  true if this client is the current client
    */
   public boolean isMe()
   {
      return me;    
   }
   
   public void setClientStats(ClientStats stats)
   {
      this.stats = stats;
   }
   
   public ClientStats getClientStats()
   {
      return stats;
   }

   /**
    * Obtain a string representation of this object.
    * @return a string representation of this object.
    */
   public String toString()
   {
      return ("ClientInfo [name='" + name + "', addr=" + addr + ", group=" +
       grp + "]");    
   }
   
   public interface Obfuscator
   {
      String  obfuscate(ClientInfo client, String name);
      void    resetObfuscator();
   }
}
