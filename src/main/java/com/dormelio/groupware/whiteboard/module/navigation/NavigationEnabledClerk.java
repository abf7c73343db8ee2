package com.dormelio.groupware.whiteboard.module.navigation;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.util.log.LogSupport;

/**
 * This clerk handles the necessary checks for determining if the navigator
 * toolbar items should be enabled.
 * 
 */
public class NavigationEnabledClerk
{
  /**
   * The context of the module.
   */
  private WhiteboardContext context;

  /**
   * If true then the navigation arrows will be displayed.
   */
  private boolean enableNavArrows = true;

  /**
   * Enablement of this clerk; when false the navigation arrows are reported
   * as disabled.
   */
  private boolean enabled = true;

  /**
   * <code>TRUE</code> if the Navigator module should respond to user interaction.
   * <code>FALSE</code> otherwise.
   */
  private boolean navEnabled = true;

  /** is this module being used in a breakout room */
  private boolean isBreakoutRoom = false;

  /**
   * Creates a new NavigationEnabledClerk object.
   * 
   * @param context The context for the module.
   */
  public NavigationEnabledClerk(WhiteboardContext context)
  {
    // The context must be set before establishACLs, which passes it to the term and every entry.
    this.context = context;

    establishACLs();
  }

  /**
   * Enables or disables all navigation, independently of the
   * <code>Navigable</code> ACL.
   * 
   * @param navEnabled <code>true</code> if the whiteboard's navigation components should respond.
   */
  public void enableNavigation(boolean navEnabled)
  {
    // Recomputes at once, so the arrows follow the new value without waiting for an ACL change.
    this.navEnabled = navEnabled;

    // Update our enablement status to reflect the new state.
    validateNavigable();
  }

  /**
   * The ACL term that determines whether navigation is allowed.
   */
  private ACLTerm navigableACL = null;

  /**
   * Creates ACLs controlling this Clerk.
   */
  private void establishACLs()
  {
    // Any change to the Navigable term recomputes enableNavArrows; the state argument is not used.
    navigableACL = new ACLTerm("Navigable", new NullParentACLList(), context,
        false) {
      public void notifyACLChange(Boolean state)
      {
        NavigationEnabledClerk.this.validateNavigable();
      }
    };

    // The chair role defines the term; the accept entries then cover the null group, the current
    // group, group creators, chairs and offline users.
    navigableACL.addDefiningEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS,
        ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
    navigableACL.addAcceptEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS,
        ACLEntry.NULL_GROUP, null, ACLEntry.ALL_ROLES));
    navigableACL.addAcceptEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS,
        ACLEntry.CURRENT_GROUP, null, ACLEntry.ALL_ROLES));
    navigableACL.addAcceptEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS,
        ACLEntry.ALL_GROUPS, null, ACLEntry.GROUP_CREATOR_ROLE));
    navigableACL.addAcceptEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS,
        ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
    // Offline users are accepted as well.
    navigableACL.addAcceptEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS,
        ACLEntry.ALL_GROUPS, null, ACLEntry.OFFLINE_ROLE));
  }

  /**
   * Calculates navigable states.
   */
  private void validateNavigable()
  {
    try
    {
      // While navigableACL is null, enableNavArrows keeps its previous value, which starts as
      // true.
      if (navigableACL != null)
        enableNavArrows = (navigableACL.allows() && enabled && navEnabled);
    }
    catch (Exception ex)
    {
      // On an exception enableNavArrows keeps its previous value.
      LogSupport.exception(this, "constructor", ex, true);
    }
  }

  /**
   * Gets if the navigation arrows should be visible.
   * 
   * @return this.enableNavArrows
   */
  public boolean isNavArrowsEnabled()
  {
    // The enabled flag is checked again here because setEnabled does not recompute
    // enableNavArrows; with enabled false this returns false whatever the ACL says.
    return enableNavArrows && enabled;
  }

  /**
   * False until setWhiteboardAcessible is called; nothing in this class reads it besides the
   * getter.
   */
  private boolean whiteboardAccessible = false;

  /**
   * Turns on or off access to the whiteboard module.
   * 
   * @param b <code>true</code> if the whiteboard module should be accessible
   */
  public void setWhiteboardAcessible(boolean b)
  {
    whiteboardAccessible = b;
  }

  /**
   * Checks if the whiteboard is accessible.
   * 
   * @return <code>true</code> if the whiteboard should be accessible
   */
  public boolean isWhiteboardAcessible()
  {
    return whiteboardAccessible;
  }

  /**
   * Sets the enablement of this clerk. When disabled this clerk will not report
   * that any of these features should be enabled.
   * 
   * @param b whether to enable the navigation module tracking or not
   */
  public void setEnabled(boolean b)
  {
    // Takes effect in isNavArrowsEnabled at once, and in enableNavArrows at the next validation.
    enabled = b;
  }

  /**
   * Reports if the parent module is in breakout room configuration
   * 
   * @return <code>true</code>  if in breakout room
   */
  public boolean isBreakoutRoom()
  {
    return isBreakoutRoom;
  }

  /**
   * Sets the breakout room status
   * @param breakoutRoom <code>true</code> if in breakout room
   */
  public void setBreakoutRoom(boolean breakoutRoom)
  {
    isBreakoutRoom = breakoutRoom;
  }
}
