package com.dormelio.groupware.view;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.jinx.ClientList;

/**
 * ViewSwitchEnabledRule
 * <p>
 * Enables a view switch for chairs and for users holding any of the given permissions.
 * </p>
 * 
 */
public class ViewSwitchEnabledRule
{
  private String[] permissions;

  /**
   * With no permissions given, only chairs are enabled.
   */
  public ViewSwitchEnabledRule(String ...permissions)
  {
    this.permissions = permissions;
  }
  
  /**
   * Determine if users with the specified permissions is enabled.
   * @param participant The CRParticipant object.
   * @return boolean
   */
  public boolean isEnabledFor(CRParticipant participant)
  {
    if (participant == null)
      return false;
    // Chairs are always enabled, whatever permissions were given.
    if(participant.isChair())
      return true;
    
    // Holding any one of the permissions is enough.
    for(String p: permissions)
      if (participant.hasPermission(p))
        return true;
    
    return false;
    
  }

  /**
   * Determine if this rule is currently in effect based on the client permissions.
   * 
   * @param addr
   * @param clients
   * 
   * @return boolean
   */
  public boolean isEnabledFor(short addr, ClientList clients)
  {
    
    if (isChair(addr,clients))
      return true;

    
    for(String p: permissions)
    {
      Object v = clients.get(addr).getProperty(p);
      System.out.println(p+":"+v);
      // Only a value whose text is "true", in any case, grants the permission; a missing property
      // does not.
      if (v != null && Boolean.valueOf(v.toString()))
        return true;
    }
    
    return false;
  }

  boolean isChair(short addr, ClientList clients)
  {
    return ChairProtocol.getChair(clients).contains(addr);
  }
}
