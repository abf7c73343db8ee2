package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.Address;
import com.dormelio.groupware.directmsg.DirectMessage;
import com.dormelio.groupware.module.ParticipantSelector;
import com.dormelio.jinx.ClientInfo;
import com.google.inject.Inject;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The filter is the set of criteria used to decide whether a specific direct
 * message should be displayed or not.  The filter is defined by a "scope" and
 * a "mode".  The scope is the set of types of messages to show (e.g. public or
 * private).  The mode controls how the names specify properties to filter on
 * (e.g. all names or any of the names).
 *
 */
public class DirectMsgFilter {

  /**
   * No filtering.
   */
  public final static byte MODE_UNFILTERED = 0;

  /**
   * Any of the specified attributes will match.
   */
  public final static byte MODE_ANY = 1;

  /**
   * All of the specified attributes will match.
   */
  public final static byte MODE_ALL = 2;

  /**
   * Show public messages.
   */
  public final static byte SCOPE_PUBLIC = 1;

  /**
   * Show private messages.
   */
  public final static byte SCOPE_PRIVATE = 2;

  /**
   * Show any messages.
   */
  public final static byte SCOPE_ALL = SCOPE_PUBLIC | SCOPE_PRIVATE;

  private final DirectMsgBean dmBean;

  private byte mode = MODE_UNFILTERED;
  private byte scope = SCOPE_ALL;
  /**
   * Holds String names. Duplicates are allowed and their order does not change the result of
   * showMessage.
   */
  private LinkedList names = new LinkedList();

  /**
   * Constructor
   * @param dmBean parent bean providing the filter selection strings
   */
  @Inject
  public DirectMsgFilter(DirectMsgBean dmBean){
    this.dmBean = dmBean;
  }

  /**
   * Clear names from the filter.
   */
  public void clearNames(){
    names.clear();
  }

  /**
   * Add a name to the filter.
   * @param name name to add
   */
  public void addName(String name){
    names.add(name);
  }

  /**
   * Return whether the specified message should be shown.
   * @param msg message to check
   * @return true if message should be shown
   */
  public boolean showMessage(DirectMessage msg){

    // First check scope
    byte msgScope = msg.isPrivate() ? SCOPE_PRIVATE : SCOPE_PUBLIC;
    // Scope is a bit mask, and a message passes only if its bit is set. SCOPE_ALL (1 | 2 = 3)
    // passes both public and private messages.
    if((scope & msgScope) == 0)
      return false;

    // Check filter
    if(mode == MODE_UNFILTERED)
      return true;

    // The originator must not be null once a name fails to match a recipient, because it is
    // dereferenced below.
    Address from = msg.getOriginator();

    Iterator iterator = names.iterator();
    while(iterator.hasNext()){
      String name = (String) iterator.next();

      // See if originator or a recipient is specified
      Address addr = msg.findRecipient(name);
      // A recipient match takes precedence, and the originator is tried only when no recipient has
      // this name.
      if(addr == null && name.equals(from.getName()))
        addr = from;

      // Skip name(s) that don't apply to message
      if(addr != null){

        // In any mode, if this name matched, we're good
        byte type = addr.getType();
        // An address of type 6 never satisfies ANY mode by itself. Any other type ends the search
        // at the first hit.
        if(type != 6 && mode == MODE_ANY)
          return true;

        // In ALL mode, if room was in the list, it won't match
        if(type == 6 && mode == MODE_ALL)
          return false;
      }


      // In ALL mode, if any name didn't match, the message is invalid
      else if(mode == MODE_ALL)
        return false;
    }

    // In ANY mode no name matched; in ALL mode every name matched
    if(mode != MODE_ANY && !names.isEmpty())
      return true;

    // This is reached in ANY mode when no name matched, and in ALL mode when names is empty. An
    // empty ALL selection therefore hides every message.
    return false;
  }

  /**
   * Set the filter.
   * @param selected item selected
   * @param partSelect selected names (used for ALL_SELECTED and ANY_SELECTED)
   * @return true if the filter uses the selected participants; false otherwise
   */
  public boolean setFilter(String selected, ParticipantSelector partSelect){

    boolean selectedInList = true;

    // Start with no names
    clearNames();

    // Matching uses equals against the bean's label strings, so selected must not be null. Any
    // other text, such as a display name, falls to the last branch as a single-name ANY filter.
    if(selected.equals(dmBean.ALL)){

      // Return to default
      scope = SCOPE_ALL;
      mode = MODE_UNFILTERED;
      selectedInList = false;

    } else if(selected.equals(dmBean.PUBLIC)){

      scope = SCOPE_PUBLIC;
      mode = MODE_UNFILTERED;
      selectedInList = false;

    } else if(selected.equals(dmBean.PRIVATE)){

      scope = SCOPE_PRIVATE;
      mode = MODE_UNFILTERED;
      selectedInList = false;

    } else if(selected.equals(dmBean.ALL_SELECTED)){

      scope = SCOPE_ALL;
      mode = MODE_ALL;

      // Add names from selection
      addUsers(partSelect);

    } else if(selected.equals(dmBean.ANY_SELECTED)){

      scope = SCOPE_ALL;
      mode = MODE_ANY;

      // Add names from selection
      addUsers(partSelect);

    } else {

      // Make it a filter on the selected user
      scope = SCOPE_ALL;
      mode = MODE_ANY;
      addName(selected);
      selectedInList = false;
    }

    // This is true only for the ALL_SELECTED and ANY_SELECTED branches, where the names come from
    // partSelect.
    return selectedInList;
  }

  /**
   * Add the names of all the selected users to the filter.
   * @param partSelect selector for names
   */
  private void addUsers(ParticipantSelector partSelect){

    // Add all selected users to list
    ClientInfo[] users = partSelect.getSelectedParticipants();
    for(int i = 0; i < users.length; i++){
      // These display names are compared with address names using exact equals in showMessage.
      addName(users[i].getDisplayName());
    }
  }
}
