package com.dormelio.jinx;

/**
 * ClientInfo - A class to encapsulate information about a single client.
 * 
 */
public class ClientInfo extends PropertyStore
{
  public static final byte INVALID = (byte)0;
  public static final byte RESERVED = (byte)1;
  public static final byte CONNECTED = (byte)2;
  public static final byte DISPOSED = (byte)3;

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
      displayName = name.substring(0, idx).intern();
    else
      displayName = name;
  }
  
  /**
   * Get the name associated with this client information set.
   * 
   * @return  the unique client name for this client information object.
   */
  public String getName()
  {
    return name;
  }
  
  void setName(String name)
  {
    this.name = name.intern();
  }
  
  /**
   * Get the display name associated with this client information set.
   * The display name is typically used to represent a client for 
   * interface purposes.  This is initially the part of the name prior
   * to a '#' in the name, or the whole name if there is none, unless a
   * name was explicitly specified for the client.
   * 
   * @return  the client name as used for display in the interface or
   *          relevant messages.
   */
  public String getDisplayName()
  {
    return displayName;
  }
  
  public void setDisplayName(String nm)
  {
    displayName = nm.intern();
  }
    
  /**
   * Get the client's unique address.
   * 
   * @return  the client's address.
   */
  public short getAddress()
  {
    return addr;
  }  
  
  /**
   * Set the current group ID for this client.
   * 
   * @param group  the client's current group address.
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
    
    /*
     * the order of the remove and add is important the remove can cause the
     * group to be removed from the original group list causing it to be
     * re-added to the group list if the order is reversed
     */
    if (oldGroup != null)
      oldGroup.remove(this);
      
    if (newGroup != null)
      newGroup.add(this);
  }
  
  /**
   * Get the client's current group address. If no group has been set
   * for the client, -32767 will be returned.
   * 
   * @return  the client's current group address.
   */
  public short getGroupID()
  {
    return grp;
  }  

  /**
   * Get the current active group for a client. If this client is not
   * in a group this method will return <code>null</code>. 
   * 
   * @return  this client's currently joined group.
   */
  public ClientGroup getGroup()
  {
    return getClientList().getClientGroup(grp);
  }

  public ClientList getClientList()
  {
    return getConnection().getClientList();
  }
    
  void setState(byte newState)
  {
    state = newState;
  }
  
  public byte getState()
  {
    return state;
  }
  
  /**
   * Get a flag indicating whether this client name is visible.  This is a clue
   * provided by the multicast server to indicate that a client should be
   * visibly presented to users.  The algorithm for this is as follows:
   * <ul>
   * <li> a leading space in the name indicates the client should be hidden.
   * <li> a name of null or zero length indicates the client should be hidden.
   * <li> a lack of any leading space indicates it should be presented.
   * </ul>
   * 
   * @return  true if the client name should be presented to users, false
   *          otherwise.
   */
  public boolean isVisible()
  {
    try
    {
      return name.charAt(0) != ' ';
    }
    catch (Exception ex)
    {
      return false;
    }
  }
  
  /**
   * Get a flag indicating whether this particular client is the server.
   * 
   * @return  true if this client is the server; false if it isn't.
   */
  public boolean isServer()
  {
    return addr == 0;
  }
    
  /**
   * Get a flag indicating whether this particular client is the
   * local client.
   * 
   * @return  true if this client is the local client; false if it isn't.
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

  public String toString()
  {
    return "ClientInfo, name: " + name + ", addr: " + addr +
            ", group: " + grp;
  }
}
