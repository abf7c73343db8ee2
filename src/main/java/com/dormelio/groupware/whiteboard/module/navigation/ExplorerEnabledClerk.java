package com.dormelio.groupware.whiteboard.module.navigation;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import javax.swing.SwingUtilities;

/**
 * This class manages various ACLs that determine enablement of the Explorer
 * and follow moderator issues.
 */
public class ExplorerEnabledClerk
{
  /** Whiteboard context for using ACLs. */
  private WhiteboardContext context;

  /** Determines if follow moderator is permitted to function. */
  private ACLTerm followLeaderACL = null;

  /** Determines if follow moderator is permitted to be accessed. */
  private ACLTerm followLeaderAccessACL = null;

  /** This term defines whether of not the explorer is permitted to function.*/
  private ACLTerm roamAbleACL = null;

  /** This term defines whether of not the explorer is permitted to access.*/
  private ACLTerm roamAbleAccessACL = null;

  /**
   * Written only by ValidateFollowLeaderRunnable; stays false until the first follow leader
   * validation has run.
   */
  private boolean followEnabled;

  /**
   * Written only by ValidateRoamRunnable; stays false until the first roam validation has run.
   */
  private boolean roamEnabled;

  /**
   * True whenever either roam ACL allows, so it is never false while roamEnabled is true after a
   * validation.
   */
  private boolean roamAccessEnabled;

  /**
   * True whenever either follow ACL allows, so it is never false while followEnabled is true after
   * a validation.
   */
  private boolean followAccessEnabled;

  /** Tracks if explorer is active or not. */
  private boolean explorerSelected = false;

  /** Tracks if follow is active or not. */
  private boolean followSelected = true;

  /**
   * Creates a new ExplorerEnabledClerk object.
   * 
   * @param context whiteboard context for access to the ACL Terms.
   */
  public ExplorerEnabledClerk(WhiteboardContext context)
  {
    this.context = context;
    // The context must be assigned first, because every ACLTerm and ACLEntry built in
    // establishACLs is given it.
    establishACLs();
  }

  /**
   * Estlishes the ACL terms and entries.
   */
  private void establishACLs()
  {
    // Each anonymous term passes its change to a notify method, which ignores the state and
    // re-reads allows() on both related terms.
    followLeaderACL = new ACLTerm("FollowLeader", new NullParentACLList(),
        context, false) {
      public void notifyACLChange(Boolean state)
      {
        ExplorerEnabledClerk.this.notifyFollowLeader(state);
      }
    };

    followLeaderAccessACL = new ACLTerm("FollowLeaderAccess",
        new NullParentACLList(), context, false) {
      public void notifyACLChange(Boolean state)
      {
        ExplorerEnabledClerk.this.notifyFollowLeaderAccess(state);
      }
    };

    roamAbleACL = new ACLTerm("RoamAble", new NullParentACLList(), context,
        false) {
      public void notifyACLChange(Boolean state)
      {
        ExplorerEnabledClerk.this.notifyRoamAble(state);
      }
    };

    roamAbleAccessACL = new ACLTerm("RoamAbleAccess", new NullParentACLList(),
        context, false) {
      public void notifyACLChange(Boolean state)
      {
        ExplorerEnabledClerk.this.notifyRoamAbleAccess(state);
      }
    };

    // Follow leader can be modified by chair of record...
    followLeaderACL.addDefiningEntry(new ACLEntry(context,
        ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, "",
        ACLEntry.CHAIR_OF_RECORD_ROLE));

    // Follow leader can also be modified by chair.
    followLeaderACL.addAcceptEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS,
        ACLEntry.ALL_GROUPS, "", ACLEntry.CHAIR_ROLE));

    // Explorer can be modified by chair of record...
    roamAbleACL.addDefiningEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS,
        ACLEntry.ALL_GROUPS, "", ACLEntry.CHAIR_OF_RECORD_ROLE));

    // Explorer can also be modified by chair.
    roamAbleACL.addAcceptEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS,
        ACLEntry.ALL_GROUPS, "", ACLEntry.CHAIR_ROLE));

    // Follow leader access can be modified by chair of record...
    followLeaderAccessACL.addDefiningEntry(new ACLEntry(context,
        ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, "",
        ACLEntry.CHAIR_OF_RECORD_ROLE));

    // Follow leader access can also be modified by chair.
    followLeaderAccessACL.addAcceptEntry(new ACLEntry(context,
        ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, "", ACLEntry.CHAIR_ROLE));

    // Explorer access can be modified by chair of record...
    roamAbleAccessACL.addDefiningEntry(new ACLEntry(context,
        ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, "",
        ACLEntry.CHAIR_OF_RECORD_ROLE));

    // Explorer access can also be modified by chair.
    roamAbleAccessACL.addAcceptEntry(new ACLEntry(context,
        ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, "", ACLEntry.CHAIR_ROLE));
  }

  /**
   * Called by our ACL whenever it is changed.  This method will
   * ensure that our enabling status is up to date.
   * 
   * @param state The new state of the ACL.
   */
  public void notifyFollowLeader(Boolean state)
  {
    validateFollowLeader();
  }

  /**
   * Notification when the follow leader access ACL is modified.
   * 
   * @param state The new state of the ACL.
   */
  public void notifyFollowLeaderAccess(Boolean state)
  {
    validateFollowLeader();
  }

  /**
   * Accepts notifications when the roam able ACL is changed.
   * 
   * @param state The new state of the ACL.
   */
  public void notifyRoamAble(Boolean state)
  {
    validateRoam();
  }

  /**
   * Accepts notifications when the roam able access ACL is changed.
   * 
   * @param state The new state of the ACL.
   */
  public void notifyRoamAbleAccess(Boolean state)
  {
    validateRoam();
  }

  /**
   * Ensures that the followEnabled status is up to date and corresponds
   * to the follow leader ACLs.  Runs on the event dispatch thread.
   */
  private void validateFollowLeader()
  {
    // On the event dispatch thread the flags are recomputed before this returns; from any other
    // thread they change only when the queued task runs.
    if (SwingUtilities.isEventDispatchThread())
      new ValidateFollowLeaderRunnable().run();
    else
      SwingRunnerSupport.invokeLater(new ValidateFollowLeaderRunnable());
  }

  /**
   * Returns true if the Follow Moderator button is enabled, otherwise false.
   * 
   * @return boolean
   */
  public boolean isFollowEnabled()
  {
    return followEnabled;
  }

  /**
   * Returns true if the user can follow another user irrespective of whether
   * he or she has the ability to follow the moderator.
   * 
   * @return true if the user can follow another user irrespective of whether
   * he or she has the ability to follow the moderator.
   */
  public boolean isFollowAccessEnabled()
  {
    return followAccessEnabled;
  }

  /**
   * Reports if following is currently active.
   * 
   * @return true if following is selected.
   */
  public boolean isFollowSelected()
  {
    return followSelected;
  }

  /**
   * Set if following currently active or not among user.  
   * 
   * @param newValue enabled or not
   */
  public void setFollowSelected(boolean newValue)
  {
    followSelected = newValue;
  }

  /**
   * Sets explorer selected state.
   * 
   * @param newValue true or false selected state.
   */
  public void setExplorerSelected(boolean newValue)
  {
    explorerSelected = newValue;
  }

  /**
   * Tracks if explorer is active or not.
   * 
   * @return true if explorer is currently selected.
   */
  public boolean isExplorerSelected()
  {
    return explorerSelected;
  }

  /**
   * Runnable class to validate follow leader data on EDT.
   */
  class ValidateFollowLeaderRunnable implements Runnable
  {
    /**
     * Make calculations on current state and set data elements that other
     * code can query.
     */
    public void run()
    {
      try
      {
        if (followLeaderACL != null)
        {
          // Recomputed from allows() on each run, not taken from the notified state, so both flags
          // reflect the current terms.
          followEnabled = followLeaderACL.allows();

          // Access also holds whenever following itself is allowed: with FollowLeader allowing and
          // FollowLeaderAccess denying, followAccessEnabled is still true. If followLeaderACL is
          // null, neither flag changes.
          if (followLeaderAccessACL != null)
            followAccessEnabled = (followLeaderAccessACL.allows() ||
                  followLeaderACL.allows());
        }
      }
      catch (Exception ex)
      {
        // On an exception the flags keep their previous values; the failure is only logged.
        LogSupport.exception(this, "run", ex, true);
      }
    }
  }

  /**
   * Runnable class to set roam ac variables.
   */
  class ValidateRoamRunnable implements Runnable
  {
    /**
     * run the code.
     */
    public void run()
    {
      try
      {
        if (roamAbleACL != null)
        {
          roamEnabled = (roamAbleACL.allows());

          // Same rule as follow access: roamAccessEnabled is true if either RoamAble or
          // RoamAbleAccess allows.
          if (roamAbleAccessACL != null)
            roamAccessEnabled = (roamAbleAccessACL.allows() ||
                  roamAbleACL.allows());
        }
      }
      catch (Exception ex)
      {
        // On an exception the roam flags keep their previous values.
        LogSupport.exception(this, "run", ex, true);
      }
    }
  }

  /**
   * Forces computation of roaming enabled variable on EDT.
   */
  private void validateRoam()
  {
    // Always queued, even on the event dispatch thread, unlike validateFollowLeader, so callers
    // can read the old roam flags until the task runs.
    SwingRunnerSupport.invokeLater(new ValidateRoamRunnable());
  }
}
