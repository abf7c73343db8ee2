package com.dormelio.groupware.view;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.jinx.ClientList;

import java.util.HashMap;
import java.util.Map;

/**
 * The View Switch Policy decides which view modes are available to a user,
 * using one rule per view mode.
 * 
 */
public class ViewSwitchPolicy
{
  
  private Map<ViewMode, ViewSwitchEnabledRule> rules = new HashMap<ViewMode, ViewSwitchEnabledRule>();
  
  private ViewSwitchPolicyListener listener;
  
  public void addRule(ViewMode view, ViewSwitchEnabledRule rule)
  {
    // A view holds one rule; adding another for it replaces the first.
    this.rules.put(view, rule);
  }
  
  /**
   * Evaluate the policy enabling all permitted view modes
   * @param participant the instance of the logged in participant.
   */
  public void evalPolicy(CRParticipant participant)
  {
    
    // Only views with a rule are reported, in no defined order. The listener must be set before
    // this is called.
    for (ViewMode view : this.rules.keySet())
    {
      listener.enableViewSwitch(view, canSwitchTo(view, participant));
    }
  }
  
  public void setViewSwitchPolicyListener(ViewSwitchPolicyListener listener)
  {
    this.listener = listener;
  }
  
  public boolean canSwitchTo(ViewMode view, CRParticipant participant)
  {
    ViewSwitchEnabledRule rule = this.rules.get(view);
    // A view without a rule is never switchable.
    if (rule == null)
      return false;
    return rule.isEnabledFor(participant);
  }

  /**
   * Test if the user is authorised to view the specified view mode.
   * 
   * @param view
   * @param addr
   * @param clients
   * 
   * @return boolean
   */
  public boolean canSwitchTo(ViewMode view, short addr, ClientList clients)
  {
    ViewSwitchEnabledRule rule = this.rules.get(view);
    // As above, a view without a rule is refused.
    if (rule == null)
      return false;
    return rule.isEnabledFor(addr, clients);
  }
  
}
