package com.dormelio.groupware.whiteboard.acl;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.ScreenGroups;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.Validator;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The ACLTerm class is the primary container for the access control system.
 * <p>
 * The ACLTerm class is used to represent a term that controls access for a
 * particular function. An ACLTerm is comprised of an appropriate parent
 * (owner), a name, a defaultAllow boolean, a denySelf boolean, and three
 * ArrayLists of ACLEntries.
 * <p>
 * The defaultAllow boolean specifies the default access for the controlled
 * functionality in the absence of any override.
 * </p>
 * <p>
 * The denySelf boolean specifies whether the local client denies itself the
 * controlled functionality. It overrides the accept and deny entries.
 * </p>
 * <p>
 * If a term is empty, the search for the effective term continues up the
 * chain of ACLList parents.
 * </p>
 * <p>
 * The three ArrayLists of ACLEntries are the definingList (evaluated first),
 * acceptList and denyList (evaluated second). Each entry represents a user
 * description and an access value.
 * </p>
 * The accept and deny lists are evaluated together, merged by the order value
 * of their entries.
 */
public abstract class ACLTerm {

  /** Byte flag for defaultAllow within the encoded status byte. */
  private static final byte DEFAULT_ALLOW_FLAG = (byte) 0x80;
  /** Byte flag for denySelf within the encoded status byte. */
  private static final byte DENY_SELF_FLAG = (byte) 0x40;

  /**
   * Binary flag for definingList set to empty. If used alone, the existing
   * definingList is deleted.
   */
  private static final byte DEFINING_LIST_EMPTY = (byte) 0x20;
  /**
   * Binary flag for acceptList set to empty. If used alone, the existing
   * acceptList is deleted.
   */
  private static final byte ACCEPT_LIST_EMPTY = (byte) 0x10;
  /**
   * Binary flag for denyList set to empty. If used alone, the existing denyList
   * is deleted.
   */
  private static final byte DENY_LIST_EMPTY = (byte) 0x08;
  /** Binary flag for definingList entries found. */
  private static final byte DEFINING_LIST_ENTRIES = (byte) 0x04;
  /** Binary flag for acceptList entries found. */
  private static final byte ACCEPT_LIST_ENTRIES = (byte) 0x02;
  /** Binary flag for denyList entries found. */
  private static final byte DENY_LIST_ENTRIES = (byte) 0x01;

  /** A ACLEntry to indicate access by the session chair. */
  public static final ACLEntry CHAIR_ENTRY = new ACLEntry(null, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE);
  /** A ACLEntry to indicate access by the session recorder. */
  public static final ACLEntry RECORDER_ENTRY = new ACLEntry(null, ACLEntry.RECORDER_ROLE, ACLEntry.ALL_GROUPS, null, ACLEntry.ACCESSIBLE);
  /** A ACLEntry to indicate access for all clients. */
  public static final ACLEntry ALL_ENTRY = new ACLEntry(null, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.ALL_ROLES);
  /**
   * A ACLEntry to indicate access for all group creating clients.
   */
  public static final ACLEntry GROUP_CREATOR_ENTRY = new ACLEntry(null, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.GROUP_CREATOR_ROLE);
  /**
   * A ACLEntry to indicate an accessible entry in any group.
   */
  public static final ACLEntry ACCESSIBLE_ENTRY = new ACLEntry(null, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.ACCESSIBLE);
  /**
   * A ACLEntry to indicate a not accessible entry in any group.
   */
  public static final ACLEntry NOT_ACCESSIBLE_ENTRY = new ACLEntry(null, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.NOT_ACCESSIBLE);

  /** Name of the controlled functionality. */
  private String name;

  /**
   * Owner of this term. Children of the owner inherit this term's access if
   * they have no term of their own.
   */
  private ACLList parent;

  /**
   * Flag to indicate that unless prohibited, the action is allowed.
   */
  private boolean defaultAllow;

  /**
   * Flag to indicate that the local client denies itself this function.
   */
  private boolean denySelf;

  /** Defining (primary list of access) ACLEntrys. */
  private ArrayList definingList = null;
  /** Accept (secondary list of access) ACLEntrys. */
  private ArrayList acceptList = null;
  /** Deny (secondary list) ACLEntrys. */
  private ArrayList denyList = null;

  /** Holds the result of the most recent term denial/acception evaluation. */
  private Boolean allow = null;
  /**
   * Emptiness flag, set if definingList, acceptList and denyList are all null.
   */
  private boolean empty = true;

  /**
   * An array of valid client IDs for the conference as allowed by this term.
   * This list does NOT contain the local client ID even if it is valid under
   * this term!!
   */
  private Short[] otherClientsList = null;
  /**
   * If this boolean is true, the otherClientsList must be recalculated if it is
   * accessed.
   */
  private boolean evaluateOtherClients = true;

  /**
   * An array of valid client IDs for the conference as allowed by this term.
   */
  private Short[] clientsList = null;
  /**
   * If this boolean is true, the clientsList must be recalculated if it is
   * accessed.
   */
  private boolean evaluateClients = true;

  /** The system's WhiteboardContext. */
  private WhiteboardContext context;

  /**
   * Ctor for ACLTerm.
   * 
   * @param name
   *          name of the controlled function
   * @param newParent
   *          parent of this term (owner)
   * @param parentContext
   *          the system's WhiteboardContext
   * @param newDefaultAllow
   *          default approval unless found denied
   */
  public ACLTerm(String name, ACLList newParent,
      WhiteboardContext parentContext, boolean newDefaultAllow) {
    this.name = name;
    this.parent = newParent;
    this.defaultAllow = newDefaultAllow;
    // If set, client can lockout self even in absence of user set denyList
    // entries
    this.denySelf = false;
    this.context = parentContext;

    // add ourself to parents hash of terms
    newParent.addACLTerm(this);
  }

  /**
   * Ctor for ACLTerm.
   * 
   * @param name
   *          name of the controlled function
   * @param newParent
   *          parent of this term (owner)
   * @param parentContext
   *          the system's WhiteboardContext
   * @param newDefaultAllow
   *          default approval unless found denied
   * @param defining
   *          an ACLEntry to be added to the definingList
   */
  public ACLTerm(String name, ACLList newParent,
      WhiteboardContext parentContext, boolean newDefaultAllow,
      ACLEntry defining) {
    this(name, newParent, parentContext, newDefaultAllow);
    addDefiningEntry(defining);
  }

  /**
   * Delete this term.
   */
  public void delete() {
    synchronized (context.getDataModel()) {
      // Entry references are released before the term itself is removed from the ACL manager.
      removeRefs(definingList);
      removeRefs(acceptList);
      removeRefs(denyList);
      context.getACLManager().removeTerm(this);
    }
  }

  /**
   * Releases each entry's manager reference and empties the list, but leaves the list object in
   * place.
   */
  private void removeRefs(ArrayList list) {
    if (list != null) {
      for (Iterator iter = list.iterator(); iter.hasNext();) {
        ACLEntry entry = (ACLEntry) iter.next();
        iter.remove();
        context.getACLManager().remove(entry, this);
      }
    }
  }

  /**
   * Return the flag which is set if the client is allowed by this ACLTerm.
   * Don't really want to loop through everything unless we have to. If we
   * haven't already set allow, then evaluate client ;)
   * 
   * @return the flag which is set if the client is allowed by this ACLTerm
   */
  public boolean allows() {
    // The field is read once into a local. A concurrent reEvaluateTerm that resets it to null then
    // cannot cause a null dereference between the check and the use, since this path takes no
    // lock.
    Boolean allowable = this.allow;

    if (allowable == null) {
      return validateClient();
    } else {
      try {
        return allowable.booleanValue();
      } catch (Exception ex) {
        return validateClient();
      }
    }
  }

  /**
   * Return the name of this ACLTerm.
   * 
   * @return the name of the term
   */
  public String getName() {
    return name;
  }

  /**
   * Return the flag set true if the defining, accepting, and denying lists are
   * all empty.
   * 
   * @return the flag set true if the defining, accepting, and denying lists are
   *         all empty
   */
  public boolean isEmpty() {
    return empty;
  }

  /**
   * Return the parent of this ACLTerm (owner).
   * 
   * @return the parent of this ACLTerm (owner)
   */
  public ACLList getParent() {
    return parent;
  }

  /**
   * Reevaluate the term. Called any time the term defining, accepting, or
   * denying lists have changed.
   * 
   * @param allow
   *          the reevaluated permission
   */
  public void reEvaluateTerm(Boolean allow) {
    synchronized (context.getDataModel()) {
      // Empty if all three lists are empty or 'deleted'.
      this.empty = (definingList == null && acceptList == null && denyList == null);
      // Clearing the cached answer and both client caches makes the next allows, getValidClients
      // or getOtherValidClients call recompute.
      this.allow = null;

      // Force reevalution of the client List if it is needed
      evaluateClients = true;
      evaluateOtherClients = true;

      // Listeners are notified while the data model lock is still held.
      notifyACLChange(allow);
    }
  }

  /**
   * Notify concerned parties that ACEs of this term have changed.
   * 
   * @param allow
   *          the reevaluated permission
   */
  public abstract void notifyACLChange(Boolean allow);

  /**
   * Return the defaultAllow setting of this ACLTerm.
   * 
   * @return the defaultAllow setting of this ACLTerm
   */
  public boolean getDefaultAllow() {
    return defaultAllow;
  }

  /**
   * Set the defaultAllow setting of this ACLTerm.
   * 
   * @param newDefaultAllow
   *          the defaultAllow setting of this ACLTerm
   */
  public void setDefaultAllow(boolean newDefaultAllow) {
    synchronized (context.getDataModel()) {
      // Reevaluates and notifies only on an actual change. Listeners receive the new value.
      if (newDefaultAllow != this.defaultAllow) {
        this.defaultAllow = newDefaultAllow;
        reEvaluateTerm(new Boolean(newDefaultAllow));
      }
    }
  }

  /**
   * Return the denySelf setting of this ACLTerm.
   * 
   * @return the denySelf setting of this ACLTerm
   */
  public boolean getDenySelf() {
    return denySelf;
  }

  /**
   * Set the denySelf setting of this ACLTerm.
   * 
   * @param newDenySelf
   *          the denySelf setting of this ACLTerm
   */
  public void setDenySelf(boolean newDenySelf) {
    synchronized (context.getDataModel()) {
      if (newDenySelf != this.denySelf) {
        this.denySelf = newDenySelf;
        // Listeners receive the current defaultAllow, not the new denySelf value.
        reEvaluateTerm(new Boolean(defaultAllow));
      }
    }
  }

  /**
   * Add an ACLEntry to the definingList. If the ACLEntry already exists in the
   * definingList the new ACLEntry is ignored.
   * <p>
   * The definingList is sorted after successfully adding a new ACLEntry.
   * </p>
   * 
   * @param aclEntry
   *          a ACLEntry to be added to the definingList
   * 
   * @return the result of adding the ACLEntry
   */
  public boolean addDefiningEntry(ACLEntry aclEntry) {
    synchronized (context.getDataModel()) {
      // The list is created even if the entry turns out to be a duplicate, so the reevaluation
      // below marks the term non-empty.
      if (definingList == null) {
        definingList = new ArrayList(2);
      }

      // The entry returned by the manager, not the argument, is what gets stored and checked for
      // duplicates. A duplicate still triggers reevaluation and listener notification below.
      aclEntry = context.getACLManager().add(aclEntry, this);

      boolean added = (definingList.contains(aclEntry) == false) ? definingList.add(aclEntry) : false;
      if (added) {
        // Kept sorted because validate walks the lists in stored order when merging them.
        Collections.sort(definingList);
      }

      reEvaluateTerm(new Boolean(defaultAllow));
      return added;
    }
  }

  /**
   * Add an ACLEntry to the acceptList. If the ACLEntry already exists in the
   * acceptList the new ACLEntry is ignored.
   * <p>
   * The acceptList is sorted after successfully adding a new ACLEntry.
   * </p>
   * 
   * @param aclEntry
   *          a ACLEntry to be added to the acceptList
   * 
   * @return the result of adding the ACLEntry
   */
  public boolean addAcceptEntry(ACLEntry aclEntry) {
    synchronized (context.getDataModel()) {
      if (acceptList == null) {
        acceptList = new ArrayList(2);
      }

      aclEntry = context.getACLManager().add(aclEntry, this);

      boolean added = (acceptList.contains(aclEntry) == false) ? acceptList.add(aclEntry) : false;
      if (added) {
        Collections.sort(acceptList);
      }

      reEvaluateTerm(new Boolean(defaultAllow));
      return added;
    }
  }

  /**
   * Add an ACLEntry to the denyList. If the ACLEntry already exists in the
   * denyList the new ACLEntry is ignored.
   * <p>
   * The denyList is sorted after successfully adding a new ACLEntry.
   * </p>
   * 
   * @param aclEntry
   *          a ACLEntry to be added to the denyList
   * 
   * @return the result of adding the ACLEntry
   */
  public boolean addDenyEntry(ACLEntry aclEntry) {
    synchronized (context.getDataModel()) {
      if (denyList == null) {
        denyList = new ArrayList(2);
      }

      aclEntry = context.getACLManager().add(aclEntry, this);

      boolean added = (denyList.contains(aclEntry) == false) ? denyList.add(aclEntry) : false;
      if (added) {
        Collections.sort(denyList);
      }

      reEvaluateTerm(new Boolean(defaultAllow));
      return added;
    }
  }

  /**
   * Remove all entries from the defining, accept, and deny lists.
   * 
   * @return if the term was changed
   */
  public boolean clearAll() {
    synchronized (context.getDataModel()) {
      // No call reevaluates. The term is reevaluated once, after the fields are nulled, if any
      // list changed.
      boolean forceEvaluate = clearEntry(definingList, false, false);
      forceEvaluate |= clearEntry(acceptList, false, false);
      forceEvaluate |= clearEntry(denyList, false, false);

      // Nulling the fields, rather than only emptying them, is what lets a later reevaluation mark
      // the term empty.
      definingList = null;
      acceptList = null;
      denyList = null;
      if (forceEvaluate) {
        reEvaluateTerm(new Boolean(defaultAllow));
      }
      return forceEvaluate;
    }
  }

  /**
   * Remove all entries from the defining list.
   * 
   * @return if the defining list was changed
   */
  public boolean clearDefining() {
    synchronized (context.getDataModel()) {
      boolean result = clearEntry(definingList, true, false);
      definingList = null;
      return result;
    }
  }

  /**
   * Remove all entries from the denying list.
   * 
   * @return if the denying list was changed
   */
  public boolean clearDeny() {
    synchronized (context.getDataModel()) {
      boolean result = clearEntry(denyList, true, false);
      denyList = null;
      return result;
    }
  }

  /**
   * Remove all entries from the accepting list.
   * 
   * @return if the accepting list was changed
   */
  public boolean clearAccept() {
    synchronized (context.getDataModel()) {
      boolean result = clearEntry(acceptList, true, false);
      acceptList = null;
      return result;
    }
  }

  /**
   * Remove all entries from a list, and force a term reevaluation if the list
   * was changed.
   * 
   * @param list
   *          the list to be cleared
   * @param reevaluate
   *          if the list is changed, do we force a reevaluation?
   * @param forceEvaluate
   *          reevaluate even if this list was not changed
   * 
   * @return if the list was changed
   */
  private boolean clearEntry(List list, boolean reevaluate,
      boolean forceEvaluate) {
    boolean removed = false;

    if (list == null) {
      return false;
    }

    // Each entry's manager reference is released as it leaves the list, balancing the manager add
    // done by the add methods.
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      ACLEntry aclEntry = (ACLEntry) iter.next();
      context.getACLManager().remove(aclEntry, this);
      iter.remove();
      removed = true;
    }

    if ((removed || forceEvaluate) && reevaluate) {
      reEvaluateTerm(new Boolean(defaultAllow));
    }

    return removed;
  }

  /**
   * Remove a ACLEntry from the definingList.
   * 
   * @param aclEntry
   *          a ACLEntry to be deleted from the definingList
   * 
   * @return the result of removing the ACLEntry
   */
  private boolean removeDefiningEntry(ACLEntry aclEntry) {
    // Takes no lock of its own, unlike removeAcceptEntry and removeDenyEntry.
    boolean removed = (definingList != null) ? definingList.remove(aclEntry) : false;

    if (removed) {
      context.getACLManager().remove(aclEntry, this);
      reEvaluateTerm(new Boolean(defaultAllow));
    }
    return removed;
  }

  /**
   * Remove a ACLEntry from the acceptList.
   * 
   * @param aclEntry
   *          a ACLEntry to be deleted from the acceptList
   * 
   * @return the result of removing the ACLEntry
   */
  public boolean removeAcceptEntry(ACLEntry aclEntry) {
    synchronized (context.getDataModel()) {
      boolean removed = (acceptList != null) ? acceptList.remove(aclEntry) : false;

      if (removed) {
        context.getACLManager().remove(aclEntry, this);
        reEvaluateTerm(new Boolean(defaultAllow));
      }
      return removed;
    }
  }

  /**
   * Remove a ACLEntry from the denyList.
   * 
   * @param aclEntry
   *          a ACLEntry to be deleted from the denyList
   * 
   * @return the result of removing the ACLEntry
   */
  public boolean removeDenyEntry(ACLEntry aclEntry) {
    synchronized (context.getDataModel()) {
      boolean removed = (denyList != null) ? denyList.remove(aclEntry) : false;

      if (removed) {
        context.getACLManager().remove(aclEntry, this);
        reEvaluateTerm(new Boolean(defaultAllow));
      }
      return removed;
    }
  }

  /**
   * Validate the local client's access to the function that this ACLTerm
   * controls. An empty term defers to the same-named term of its ACLList
   * parent, if any. The result is cached until the term is reevaluated.
   * 
   * @return confirmation that the access is concurred with
   */
  public boolean validateClient() {
    synchronized (context.getDataModel()) {
      // Don't really want to loop through everything unless
      // we have to. If we haven't already set allow, then
      // evaluate client ;)
      if (allow == null) {
        // An empty term takes its answer from the same-named term of its owner's ACL parent, which
        // may in turn defer further up. Without such a term, defaultAllow applies. This walk has
        // no ScreenGroups check.
        if (isEmpty() && parent instanceof ACLList
            && parent.getACLParent() != null) {
          ACLTerm term = parent.getACLParent().getACLTerm(name);

          if (term != null) {
            allow = new Boolean(term.validateClient());
          } else {
            allow = new Boolean(defaultAllow);
          }
        } else {
          // A non-empty term, or an empty one whose owner has no ACL parent, is evaluated for the
          // local client. The answer is cached in allow until reEvaluateTerm clears it.
          allow = new Boolean(validateClient(ClientIdentification.CLIENT_LOCAL));
        }
      }
      return allow.booleanValue();
    }
  }

  /**
   * Validate the access to the function that this ACLTerm controls based on an
   * evaluation of this ACLTerm's defining, accept and deny lists.
   * <p>
   * If the caller will be in a loop it is likely to be more appropriate to call
   * {@link #getValidClients} once and then use that result to make any number
   * of client validation tests.
   * </p>
   * 
   * @param clientId
   *          clientId of the client desiring access
   * 
   * @return confirmation that the access is concurred with
   * @see #getValidClients()
   */
  public boolean validateClient(Short clientId) {
    boolean valid = false;

    synchronized (context.getDataModel()) {
      // First validate on defining entries which inherently override
      // everything
      if ((definingList != null) && !definingList.isEmpty()) {
        valid = validate(clientId, definingList, null, false, false);
      }

      // Otherwise evaluate in the parents' context
      if (!valid && (acceptList != null || denyList != null)) {
        valid = getMaster().validate(clientId, acceptList, denyList, denySelf,
            defaultAllow);
      }
      return valid;
    }
  }

  /**
   * Returns a list of the clientIds of all conference members who can currently
   * validate on this ACLTerm. This method is generally of utility only where
   * you want to validate with {@link #validateClient(Short)} on a large number
   * of clients, such as when combining ACLTerms. If you only wish to check a
   * single client it will likely be more efficient to do it directly using
   * {@link #validateClient(Short)}. The result is cached until the term is
   * reevaluated.
   * 
   * @return an array of the clientIds of all conference members who can
   *         currently validate on this ACLTerm
   */
  public Short[] getValidClients() {
    synchronized (context.getDataModel()) {
      if (this.evaluateClients) {
        ACLTerm master = getMaster();
        // The master's lists are evaluated. Because validClients runs on the master, the
        // master's denySelf and defaultAllow are used.
        this.clientsList = master.validClients(master.acceptList, master.denyList,
            ClientIdentification.NULL_CLIENT);

        this.evaluateClients = false;
      }
      return this.clientsList;
    }
  }

  /**
   * Returns a list of the clientIds of all conference members, <b>excepting the
   * local client</b>, who can currently validate on this ACLTerm. An empty
   * array is returned if there is no client list.
   * 
   * @return an array of the clientIds of all conference members who can
   *         currently validate on this ACLTerm
   */
  public Short[] getOtherValidClients() {
    synchronized (context.getDataModel()) {
      if (this.evaluateOtherClients) {
        ACLTerm master = getMaster();
        if (master != null && context.getClientList() != null) {
          // Unlike getValidClients, the master's own lists are used here, so an empty term reports
          // the clients of its master.
          otherClientsList = master.validClients(master.acceptList,
              master.denyList, ClientIdentification.CLIENT_LOCAL);
        } else {
          // The cache flag stays set on this path, so the list is computed again on the next call.
          return WhiteboardContext.NO_CLIENTS;
        }

        this.evaluateOtherClients = false;
      }
      return this.otherClientsList;
    }
  }

  /**
   * Progress upwards through the chain of ACLLists while the current term is
   * empty, taking the same-named term of each parent. The search stops at a
   * null parent or a ScreenGroups parent.
   * 
   * @return the 'truth' ACLTerm for the controlled access behavior
   */
  private ACLTerm getMaster() {
    ACLList aclParent = parent;
    ACLTerm aclTerm = this;
    ACLTerm proposedTerm = null;

    // Climbs while the term in hand is empty. A parent without a same-named term is passed over
    // and the climb goes on. The result is either the first non-empty term found or, if there is
    // none, the last same-named term seen, possibly this one.
    while (aclTerm.isEmpty() && aclParent instanceof ACLList) {
      aclParent = aclParent.getACLParent();
      // Reaching the top or a ScreenGroups parent ends the search without consulting that parent.
      if (aclParent == null || aclParent instanceof ScreenGroups) {
        break;
      }
      proposedTerm = aclParent.getACLTerm(name);
      if (proposedTerm != null) {
        aclTerm = proposedTerm;
      }
    }
    return aclTerm;
  }

  /**
   * Copy the settings and entries of another ACLTerm into this one.
   * 
   * @param aclTerm
   *          ACLTerm to copy
   */
  public void setTerm(ACLTerm aclTerm) {
    synchronized (context.getDataModel()) {
      this.defaultAllow = aclTerm.getDefaultAllow();
      this.denySelf = aclTerm.getDenySelf();

      definingList = copyRefs(definingList, aclTerm.definingList);
      acceptList = copyRefs(acceptList, aclTerm.acceptList);
      denyList = copyRefs(denyList, aclTerm.denyList);

      // Listeners receive null here rather than a permission value.
      reEvaluateTerm(null);
    }
  }

  /**
   * Reuses the old list object after releasing its entries. The new entries are registered
   * through the ACL manager's add for this term. When the source list is null or empty,
   * the old list comes back emptied but non-null.
   */
  private ArrayList copyRefs(ArrayList oldList, ArrayList newList) {
    ArrayList list = oldList;
    removeRefs(list);
    if (newList != null && !newList.isEmpty()) {
      if (list == null) {
        list = new ArrayList(2);
      }
      for (Iterator iter = newList.iterator(); iter.hasNext();) {
        ACLEntry entry = (ACLEntry) iter.next();
        list.add(context.getACLManager().add(entry, this));
      }
      Collections.sort(list);
    }
    return list;
  }

  /**
   * Returns a list of the clientIds of all conference members except for the
   * client specified that validate on the accept and deny lists specified.
   * 
   * @param acceptList
   *          the accept list to evaluate
   * @param denyList
   *          the deny list to evaluate
   * @param omitClient
   *          client <b>not</b> to add to the list
   * 
   * @return an array of the clientIds of all conference members who can
   *         currently validate on this ACLTerm
   */
  private Short[] validClients(List acceptList, List denyList, Short omitClient) {
    Short[] acceptedArray = WhiteboardContext.NO_CLIENTS;

    context.getACLManager().termEvaluatesClients(getMaster());

    // Client ids are the values of the ID processor's map entries. They are boxed Shorts, so they
    // are compared with equals.
    ArrayList accepted = new ArrayList(context.getIDProcessor().getClientCount());
    for (Iterator iter = context.getIDProcessor().getClientIdEntryIterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();

      Short client = (Short) entry.getValue();
      if (!client.equals(omitClient) && validate(client, acceptList, denyList, denySelf, defaultAllow)) {
        accepted.add(client);
      }
    }

    // When no client is accepted, the shared NO_CLIENTS array is returned instead of a new empty
    // one.
    if (!accepted.isEmpty()) {
      acceptedArray = new Short[accepted.size()];

      int i = 0;
      for (Iterator iter = accepted.iterator(); iter.hasNext(); i++) {
        acceptedArray[i] = (Short) iter.next();
      }
    }

    return acceptedArray;
  }

  /**
   * Validate on given accept and deny lists.
   * 
   * @param client
   *          client whose access to a function is being evaluated
   * @param acceptList
   *          the accept list to evaluate
   * @param denyList
   *          the deny list to evaluate
   * @param denySelf
   *          if the local client denies itself the function
   * @param defaultAllow
   *          the default access for the controlled function
   * 
   * @return the result of the validation test
   */
  private boolean validate(Short client, List acceptList, List denyList,
      boolean denySelf, boolean defaultAllow) {
    boolean accepted = false;
    boolean denied = false;

    // the local client (or an unknown one) denies itself the function
    if (denySelf
        && (client == null || context.getIDProcessor().getMyId().equals(client))) {
      return false;
    }

    // without a client only the default access applies
    if (client == null) {
      return defaultAllow;
    }

    ACLEntry acceptEntry = null;
    ACLEntry denyEntry = null;

    Iterator acceptIterator = (acceptList == null) ? WhiteboardContext.EMPTY_ARRAYLIST.iterator()
        : acceptList.iterator();
    Iterator denyIterator = (denyList == null) ? WhiteboardContext.EMPTY_ARRAYLIST.iterator()
        : denyList.iterator();

    int acceptOrder = -1;
    int denyOrder = -1;

    // Merge the two lists, comparing entries by their order.
    while (acceptIterator.hasNext() || acceptEntry != null
        || denyIterator.hasNext() || denyEntry != null) {
      if (acceptEntry == null && acceptIterator != null
          && acceptIterator.hasNext()) {
        acceptEntry = (ACLEntry) acceptIterator.next();

        if (acceptEntry != null) {
          acceptOrder = acceptEntry.getOrder();
          accepted = acceptEntry.validate(client, this, context);
        }
      }

      if (denyEntry == null && denyIterator != null && denyIterator.hasNext()) {
        denyEntry = (ACLEntry) denyIterator.next();

        if (denyEntry != null) {
          denyOrder = denyEntry.getOrder();
          denied = denyEntry.validate(client, this, context);
        }
      }

      if (acceptOrder > denyOrder) {
        // the accept entry ranks higher
        if (accepted) {
          return true;
        }
      } else if (acceptOrder < denyOrder) {
        // the deny entry ranks higher
        if (denied) {
          return false;
        }
      } else {
        // Equal orders end the evaluation at once. A single match decides, while a match in both
        // lists or in neither falls back to defaultAllow, even if later entries exist.
        boolean result = defaultAllow;

        // equal order: a single match decides, otherwise the default
        if (!accepted && denied) {
          result = false;
        } else if (accepted && !denied) {
          result = true;
        }
        return result;
      }

      // move ahead in the list whose entry ranked higher, or in both
      if (acceptOrder > denyOrder) {
        acceptEntry = null;
        acceptOrder = -1;
      } else if (denyOrder > acceptOrder) {
        denyEntry = null;
        denyOrder = -1;
      } else {
        acceptEntry = null;
        acceptOrder = -1;

        denyEntry = null;
        denyOrder = -1;
      }
    } // end while

    return defaultAllow;
  }

  /**
   * Generate a diagnostic text string of the ACLTerms state.
   * 
   * @return string representing the entries of the ACLTerm
   */
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append("'" + getName());
    // Only a ScreenModel owner adds its name to the label.
    if (parent instanceof ScreenModel) {
      ScreenModel screen = (ScreenModel) parent;
      result.append(" (" + WBUtils.objectName(screen) + ")'");
    } else {
      result.append("'");
    }

    result.append(", defaultAllow: " + defaultAllow + ", denySelf: " + denySelf);

    result.append("\n Defining List: ");
    if (definingList != null && !definingList.isEmpty()) {
      for (Iterator iter = definingList.iterator(); iter.hasNext();) {
        ACLEntry aclEntry = (ACLEntry) iter.next();
        result.append(aclEntry.toString());

        if (iter.hasNext()) {
          result.append(", ");
        }
      }
    }

    result.append("\n Accept List: ");
    if (acceptList != null && !acceptList.isEmpty()) {
      for (Iterator iter = acceptList.iterator(); iter.hasNext();) {
        ACLEntry aclEntry = (ACLEntry) iter.next();
        result.append(aclEntry.toString());

        if (iter.hasNext()) {
          result.append(", ");
        }
      }
    }

    result.append("\n Deny List: ");
    if (denyList != null && !denyList.isEmpty()) {
      for (Iterator iter = denyList.iterator(); iter.hasNext();) {
        ACLEntry aclEntry = (ACLEntry) iter.next();
        result.append(aclEntry.toString());

        if (iter.hasNext()) {
          result.append(", ");
        }
      }
    }

    result.append("\n  allows: " + allow + "\n\n");

    return result.toString();
  }

  /**
   * Write the ACLTerm to the specified stream. The ACLTerm defaultAllow,
   * denySelf and list states are encoded in one status byte with the flags
   * defined in the class constants.
   * 
   * @param ostr
   *          output stream
   * 
   * @throws Exception
   *           if could not write to the specified stream
   */
  public void objectToStream(WBOutputStream ostr) throws Exception {
    byte encodedStatus = 0;

    // Example: defaultAllow true, denySelf false, one defining entry, no accept list and two deny
    // entries give 0x80 | 0x04 | 0x10 | 0x01 = 0x95. That byte is followed by a count of 1 and one
    // entry, then a count of 2 and two entries.
    encodedStatus |= defaultAllow ? DEFAULT_ALLOW_FLAG : 0;
    encodedStatus |= denySelf ? DENY_SELF_FLAG : 0;

    // Each list sets exactly one of its EMPTY or ENTRIES bits. A null list and an empty list
    // encode the same way.
    encodedStatus |= definingList != null && !definingList.isEmpty() ? DEFINING_LIST_ENTRIES
        : DEFINING_LIST_EMPTY;
    encodedStatus |= acceptList != null && !acceptList.isEmpty() ? ACCEPT_LIST_ENTRIES
        : ACCEPT_LIST_EMPTY;
    encodedStatus |= denyList != null && !denyList.isEmpty() ? DENY_LIST_ENTRIES
        : DENY_LIST_EMPTY;

    ostr.writeByte(encodedStatus);

    // The order defining, accept, deny must match streamToObject and streamToString.
    emitList(definingList, ostr);
    emitList(acceptList, ostr);
    emitList(denyList, ostr);
  }

  /**
   * Read the ACLTerm state from the specified stream. The name and parent are
   * set beforehand.
   * 
   * @param istr
   *          input stream
   * 
   * @throws Exception
   *           if could not read from the specified stream
   */
  public void streamToObject(WBInputStream istr) throws Exception {
    // First is byte of flags which includes encoded boolean bits.
    byte encodedStatus = WBUtils.readByte(istr, "ACLTerm reads encodedStatus");

    // The flags are assigned directly, bypassing setDefaultAllow and setDenySelf, so no
    // reevaluation happens until the end.
    defaultAllow = (encodedStatus & DEFAULT_ALLOW_FLAG) != 0;
    denySelf = (encodedStatus & DENY_SELF_FLAG) != 0;

    // An EMPTY bit releases the existing entries. The list object stays, so the final reevaluation
    // does not mark the term empty.
    if ((encodedStatus & DEFINING_LIST_EMPTY) != 0) {
      removeRefs(definingList);
    }
    if ((encodedStatus & ACCEPT_LIST_EMPTY) != 0) {
      removeRefs(acceptList);
    }
    if ((encodedStatus & DENY_LIST_EMPTY) != 0) {
      removeRefs(denyList);
    }

    // Incoming entries are added to whatever the list already holds rather than replacing it. Each
    // add reevaluates and notifies, and duplicates are skipped.
    if ((encodedStatus & DEFINING_LIST_ENTRIES) != 0) {
      // The count is read as a short, matching the writeShort in emitList.
      int entryCount = WBUtils.readShort(istr, "ACLTerm reads definingList count");

      for (int i = 0; i < entryCount; i++) {
        addDefiningEntry(ACLEntry.streamToObject(istr));
      }
    }

    if ((encodedStatus & ACCEPT_LIST_ENTRIES) != 0) {
      int entryCount = WBUtils.readShort(istr, "ACLTerm reads acceptList count");

      for (int i = 0; i < entryCount; i++) {
        addAcceptEntry(ACLEntry.streamToObject(istr));
      }
    }

    if ((encodedStatus & DENY_LIST_ENTRIES) != 0) {
      int entryCount = WBUtils.readShort(istr, "ACLTerm reads denyList count");

      for (int i = 0; i < entryCount; i++) {
        addDenyEntry(ACLEntry.streamToObject(istr));
      }
    }

    // Covers the flag changes above and lists that received no new entries.
    reEvaluateTerm(new Boolean(defaultAllow));
  }

  /**
   * Write a list of ACLEntrys to the specified stream: the count followed by
   * the entries. Nothing is written if the list is null or empty.
   * 
   * @param list
   *          list to be emitted on the stream
   * @param ostr
   *          The output stream
   * 
   * @throws Exception
   *           if could not write to the specified stream
   */
  private void emitList(List list, WBOutputStream ostr) throws Exception {
    // Nothing, not even a count, is written for a null or empty list. The reader learns this from
    // the EMPTY bit.
    if (list != null && !list.isEmpty()) {
      // write '# of' and then the entries
      ostr.writeShort(list.size());

      for (Iterator iter = list.iterator(); iter.hasNext();) {
        ((ACLEntry) iter.next()).objectToStream(ostr);
      }
    }
  }

  /**
   * Describe the contents of a streamed ACLTerm.
   * 
   * @param istr
   *          containing an ACLTerm entry
   * 
   * @return string describing contents
   */
  public String streamToString(WBInputStream istr) {
    StringBuffer buf = new StringBuffer();

    try {
      // Reads the same bytes in the same order as streamToObject, so the stream is consumed just
      // as it would be when applied. A read failure is reported in the text rather than thrown.
      byte encodedStatus = WBUtils.readByte(istr, "ACLTerm reads encodedStatus");

      buf.append("ACLTerm: " + getName()
          + ", reads defaultAllow: "
          + ((encodedStatus & DEFAULT_ALLOW_FLAG) != 0 ? "true" : "false")
          + ", denySelf: "
          + ((encodedStatus & DENY_SELF_FLAG) != 0 ? "true" : "false"));

      if ((encodedStatus & DEFINING_LIST_EMPTY) != 0) {
        buf.append(", clear definingList");
      }
      if ((encodedStatus & ACCEPT_LIST_EMPTY) != 0) {
        buf.append(", clear acceptList");
      }
      if ((encodedStatus & DENY_LIST_EMPTY) != 0) {
        buf.append(", clear denyList");
      }

      if ((encodedStatus & DEFINING_LIST_ENTRIES) != 0) {
        int entryCount = WBUtils.readShort(istr, "ACLTerm reads definingList count");

        buf.append("\n  Read definingList ACLEntries: ");
        for (int i = 0; i < entryCount; i++) {
          buf.append(ACLEntry.streamToString(istr));
        }
      }

      if ((encodedStatus & ACCEPT_LIST_ENTRIES) != 0) {
        int entryCount = WBUtils.readShort(istr, "ACLTerm reads acceptList count");

        buf.append("\n  Read acceptList ACLEntries: ");
        for (int i = 0; i < entryCount; i++) {
          buf.append(ACLEntry.streamToString(istr));
        }
      }

      if ((encodedStatus & DENY_LIST_ENTRIES) != 0) {
        int entryCount = WBUtils.readShort(istr, "ACLTerm reads denyList count");

        buf.append("\n  Read denyList ACLEntries: ");
        for (int i = 0; i < entryCount; i++) {
          buf.append(ACLEntry.streamToString(istr));
        }
      }

    } catch (Exception e) {
      buf.append(" ACLTerm Exception: " + e.getMessage());
    }

    return buf.toString();
  }

  /**
   * Validate that the given parent is an ACLList owning this ACLTerm.
   * 
   * @param parent
   *          the owner of this ACLTerm
   * 
   * @return flag set true if nothing wrong
   */
  public boolean validate(Object parent) {
    boolean valid = true;

    if (parent == null) {
      Validator.log("ACLTerm: " + getName() + ", with parent: "
          + WBUtils.objectName(parent) + ", has null parent.");
      valid = Validator.setValid(valid, false);
    } else if (parent instanceof ACLList) {
      ACLList aclParent = (ACLList) parent;
      // Identity check: the parent must hold this very instance under this term's name, not merely
      // an equal one.
      if (aclParent.getACLTerm(this.getName()) != this) {
        Validator.log("ACLTerm: " + getName() + ", not a child of parent: "
            + WBUtils.objectName(parent));
        valid = Validator.setValid(valid, false);
      }
    } else {
      Validator.log("ACLTerm: " + getName() + ", with non-ACLList parent: "
          + WBUtils.objectName(parent));
      valid = Validator.setValid(valid, false);
    }

    return valid;
  }
}
