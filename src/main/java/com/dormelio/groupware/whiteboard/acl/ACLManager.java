/*
 * Caches ACL entries by their key string, each paired with the distinct ACL terms that refer to
 * it, and re-evaluates those terms when clients, groups, roles or accessibility change. Terms join
 * the cache through add and leave through remove or removeTerm. Each event handler takes the data
 * model's monitor and then calls one of the notifyTermsOf methods. That method picks the cached
 * entries the change could affect and hands the set of their terms to notifyTerms, which
 * re-evaluates each term once. The static validate walks an ACL list and its nested child screens
 * to check term parents and per-screen term copies.
 */
package com.dormelio.groupware.whiteboard.acl;

import com.dormelio.groupware.whiteboard.AccessibleChangeListener;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.Validator;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ACLManager implements AccessibleChangeListener
{
   WhiteboardContext context;
   /**
    * Maps an ACLEntry key string from getEntry() to its ACLMapEntry; read and changed only under
    * the data model's monitor in the locking methods here.
    */
   HashMap termCache = new HashMap();
   /**
    * Terms registered through termEvaluatesClients; notifyTerms re-evaluates them alongside every
    * notification and then empties the set, so a registration lasts for one notification only.
    */
   HashSet evaluateClientsSet = new HashSet();
   /**
    * Static, so one counter is shared by every ACLManager in the JVM; it advances once per newly
    * cached key.
    */
   static int aclSequenceNumber = 1;

   /**
    * Pairs the first ACLEntry cached for a key with the terms referring to it, kept without
    * duplicates.
    */
   public class ACLMapEntry
   {
      ACLEntry aclEntry;
      /**
       * Starts as the shared empty list and gets its own list on the first addReference, so the
       * shared list itself is never added to.
       */
      ArrayList refs = WhiteboardContext.EMPTY_ARRAYLIST;

      public ACLMapEntry(ACLEntry aclEntry)
      {
         this.aclEntry = aclEntry;
      }

      public void addReference(ACLTerm aclTerm)
      {
         if (refs == WhiteboardContext.EMPTY_ARRAYLIST)
         {
            refs = new ArrayList();
         }
         // contains compares with equals, so a term that is added twice is stored only once.
         if (!refs.contains(aclTerm))
         {
            refs.add(aclTerm);
         }
      }

      public void removeReference(ACLTerm aclTerm)
      {
         if (refs == WhiteboardContext.EMPTY_ARRAYLIST)
         {
            return;
         }
         refs.remove(aclTerm);
         // Falls back to the shared empty list when the last term goes, so isEmpty reports true;
         // the entry stays in termCache until removeTerm prunes it.
         if (refs.size() == 0)
         {
            refs = WhiteboardContext.EMPTY_ARRAYLIST;
         }
      }

      public Iterator aclTermIterator()
      {
         return refs.iterator();
      }

      public ACLEntry getACLEntry()
      {
         return aclEntry;
      }

      public boolean isEmpty()
      {
         return refs.isEmpty();
      }

   }

   public ACLManager(WhiteboardContext context)
   {
      this.context = context;
      context.addAccessibleChangeListener(this);
   }

   /**
    * Returns the cached ACLEntry for the key, which is not the argument when the key is already
    * cached, so callers should use the result. For example, two terms adding entries with the same
    * key both get the first object back, and the counter advances only once.
    */
   public ACLEntry add(ACLEntry aclEntry, ACLTerm aclTerm)
   {
      ACLEntry result = null;

      Debug.lockEnter(this,
                      "ACLManager.add",
                      "DataModel",
                      context.getDataModel());
      synchronized(context.getDataModel())
      {
         ACLMapEntry mapEntry = (ACLMapEntry)termCache.get(aclEntry.getEntry());
         if (mapEntry == null)
         {
            mapEntry = new ACLMapEntry(aclEntry);
            // Client id and sequence are stamped only on the entry that first creates a key.
            aclEntry.setClientId(context.getObjectManager().
                                 getClientId());
            aclEntry.setSequence(aclSequenceNumber++);
            termCache.put(aclEntry.getEntry(), mapEntry);
         }
         mapEntry.addReference(aclTerm);
         result = mapEntry.getACLEntry();
      }
      Debug.lockLeave(this,
                      "ACLManager.add",
                      "DataModel",
                      context.getDataModel());
      return result;
   }

   public void remove(ACLEntry aclEntry, ACLTerm aclTerm)
   {
      Debug.lockEnter(this,
                      "ACLManager.remove",
                      "DataModel",
                      context.getDataModel());
      synchronized(context.getDataModel())
      {
         ACLMapEntry mapEntry = (ACLMapEntry)termCache.get(aclEntry.getEntry());
         if (mapEntry != null)
         {
            mapEntry.removeReference(aclTerm);
         }
         // The term is re-evaluated with a null argument even when the key was never cached.
         aclTerm.reEvaluateTerm(null);
      }
      Debug.lockLeave(this,
                      "ACLManager.remove",
                      "DataModel",
                      context.getDataModel());
   }

   public void termEvaluatesClients(ACLTerm masterACLTerm)
   {
      if (!evaluateClientsSet.contains(masterACLTerm))
      {
         evaluateClientsSet.add(masterACLTerm);
      }
   }

   public void removeTerm(ACLTerm aclTerm)
   {
      Debug.lockEnter(this,
                      "ACLManager.removeTerm",
                      "DataModel",
                      context.getDataModel());
      synchronized(context.getDataModel())
      {
         // Removes the term from every cached entry, then drops entries that have no terms left;
         // this is the only path that takes keys out of termCache.
         for (Iterator iter = termCache.values().iterator(); iter.hasNext(); )
         {
            ACLMapEntry aclMapEntry = (ACLMapEntry)iter.next();
            for (Iterator termIterator = aclMapEntry.aclTermIterator(); termIterator.hasNext(); )
            {
               if (aclTerm.equals(termIterator.next()))
               {
                  // Removing through the iterator edits the refs list directly, without going
                  // through removeReference.
                  termIterator.remove();
               }
            }
            if (aclMapEntry.isEmpty())
            {
               iter.remove();
            }
         }
      }
      Debug.lockLeave(this,
                      "ACLManager.removeTerm",
                      "DataModel",
                      context.getDataModel());
   }

   public void addClient(ClientEvent e)
   {
      Debug.lockEnter(this,
                      "ACLManager.addClient",
                      "DataModel",
                      context.getDataModel());
      synchronized(context.getDataModel())
      {
         notifyTermsOfClientChange(e.getName());
      }
      Debug.lockLeave(this,
                      "ACLManager.addClient",
                      "DataModel",
                      context.getDataModel());
   }

   /**
    * Resolves the address to a name first; with no client list, or no client at that address,
    * nothing is notified and the lock is never taken.
    */
   public void addClient(short clientAddress)
   {
      if (context.getClientList() != null)
      {
         ClientInfo clientInfo = context.getClientList().get(clientAddress);
         if (clientInfo != null)
         {

            String name = clientInfo.getName();

            Debug.lockEnter(this,
                            "ACLManager.addClient",
                            "DataModel",
                            context.getDataModel());
            synchronized(context.getDataModel())
            {
               notifyTermsOfClientChange(name);
            }
            Debug.lockLeave(this,
                            "ACLManager.addClient",
                            "DataModel",
                            context.getDataModel());
         }
      }
   }

   public void removeClient(ClientEvent e)
   {
      Debug.lockEnter(this,
                      "ACLManager.removeClient",
                      "DataModel",
                      context.getDataModel());
      synchronized(context.getDataModel())
      {
         notifyTermsOfClientChange(e.getName());
      }
      Debug.lockLeave(this,
                      "ACLManager.removeClient",
                      "DataModel",
                      context.getDataModel());
   }

   /**
    * Expects the caller to hold the data model's monitor. Selects entries that are either not
    * participant-specific or name this participant. Collecting into a set means a term that refers
    * to both the participant's entry and a general entry is re-evaluated once, not twice.
    */
   public void notifyTermsOfClientChange(String participantName)
   {
      HashSet termSet = new HashSet();

      for (Iterator iter = termCache.values().iterator(); iter.hasNext(); )
      {
         ACLMapEntry aclMapEntry = (ACLMapEntry)iter.next();
         ACLEntry aclEntry = aclMapEntry.getACLEntry();

         if ((aclEntry.isParticipantSpecific() &&
               aclEntry.participant.equals(participantName)) ||
             !aclEntry.isParticipantSpecific())
         {
            for (Iterator termIterator = aclMapEntry.aclTermIterator(); termIterator.hasNext(); )
            {
               ACLTerm aclTerm = (ACLTerm)termIterator.next();

               if (!termSet.contains(aclTerm))
               {
                  termSet.add(aclTerm);
               }
            }
         }
      }
      notifyTerms(termSet);
   }

   public void addGroup(ClientGroupEvent e)
   {
      Debug.lockEnter(this,
                      "ACLManager.addGroup",
                      "DataModel",
                      context.getDataModel());
      synchronized(context.getDataModel())
      {
         notifyTermsOfGroupChange(e.getGroup().getName());
      }
      Debug.lockLeave(this,
                      "ACLManager.addGroup",
                      "DataModel",
                      context.getDataModel());
   }

   public void changeGroup(ClientGroupEvent e)
   {
      Debug.lockEnter(this,
                      "ACLManager.changeGroup",
                      "DataModel",
                      context.getDataModel());
      // Only newGroupName is passed on; it first holds the previous group's name and then the new
      // group's name.
      String oldGroupName = "";
      String newGroupName = "";

      synchronized(context.getDataModel())
      {
         if (e.getPreviousGroup() != null)
         {
            newGroupName = e.getPreviousGroup().getName();
         }

         // Terms are notified for the previous group first, then for the new one; a null previous
         // group leaves the name empty.
         notifyTermsOfGroupChange(newGroupName);

         if (e.getGroup() != null)
         {
            newGroupName = e.getGroup().getName();
         }

         notifyTermsOfGroupChange(newGroupName);
      }
      Debug.lockLeave(this,
                      "ACLManager.changeGroup",
                      "DataModel",
                      context.getDataModel());
      // Called after the lock is released, because changeRole takes the monitor itself.
      changeRole(ACLEntry.GROUP_CREATOR_ROLE);
   }

   public void removeGroup(ClientGroupEvent e)
   {
      String groupName = "";

      Debug.lockEnter(this,
                      "ACLManager.removeGroup",
                      "DataModel",
                      context.getDataModel());
      synchronized(context.getDataModel())
      {
         if (e.getGroup() != null)
         {
            groupName = e.getGroup().getName();
         }

         notifyTermsOfGroupChange(groupName);
      }
      Debug.lockLeave(this,
                      "ACLManager.removeGroup",
                      "DataModel",
                      context.getDataModel());
   }

   /**
    * Same selection as the participant case, on group membership; a null group in the event yields
    * an empty name.
    */
   public void notifyTermsOfGroupChange(String groupName)
   {
      HashSet termSet = new HashSet();

      for (Iterator iter = termCache.values().iterator(); iter.hasNext(); )
      {
         ACLMapEntry aclMapEntry = (ACLMapEntry)iter.next();
         ACLEntry aclEntry = aclMapEntry.getACLEntry();

         if ((aclEntry.isGroupSpecific() &&
               aclEntry.group.equals(groupName)) ||
             !aclEntry.isGroupSpecific())
         {
            for (Iterator termIterator = aclMapEntry.aclTermIterator(); termIterator.hasNext(); )
            {
               ACLTerm aclTerm = (ACLTerm)termIterator.next();

               if (!termSet.contains(aclTerm))
               {
                  termSet.add(aclTerm);
               }
            }
         }
      }
      notifyTerms(termSet);
   }

   public void changeRole(Short role)
   {
      Debug.lockEnter(this,
                      "ACLManager.changeRole",
                      "DataModel",
                      context.getDataModel());
      synchronized(context.getDataModel())
      {
         // A role value r maps to ROLE_NAMES[r + 1]. For example, with four names, r from 0 to 2
         // is accepted and r = 3 or any negative value is ignored with no notification.
         if ((role.shortValue() >= 0) &&
             (role.shortValue() + 1 < ACLEntry.ROLE_NAMES.length))
         {
            notifyTermsOfRoleChange(ACLEntry.ROLE_NAMES[role.shortValue() + 1]);
         }
      }
      Debug.lockLeave(this,
                      "ACLManager.changeRole",
                      "DataModel",
                      context.getDataModel());
   }

   /**
    * The flag is not read; every accessibility change notifies terms for the ACCESSIBLE role.
    */
   public void onAccessibleChange(boolean accessible)
   {
      changeRole(ACLEntry.ACCESSIBLE);
   }

   /**
    * Runs under the caller's lock, as changeRole holds it; entries that are not role-specific
    * always match.
    */
   public void notifyTermsOfRoleChange(String roleName)
   {
      HashSet termSet = new HashSet();

      for (Iterator iter = termCache.values().iterator(); iter.hasNext(); )
      {
         ACLMapEntry aclMapEntry = (ACLMapEntry)iter.next();
         ACLEntry aclEntry = aclMapEntry.getACLEntry();

         if ((aclEntry.isRoleSpecific() &&
               aclEntry.role.equals(roleName)) ||
             !aclEntry.isRoleSpecific())
         {
            for (Iterator termIterator = aclMapEntry.aclTermIterator(); termIterator.hasNext(); )
            {
               ACLTerm aclTerm = (ACLTerm)termIterator.next();

               if (!termSet.contains(aclTerm))
               {
                  termSet.add(aclTerm);
               }
            }
         }
      }
      notifyTerms(termSet);
   }

   /**
    * Collects every referring term without filtering; it takes no lock itself.
    */
   public void reEvaluateAllTerms()
   {
      HashSet termSet = new HashSet();
      for (Iterator iter = termCache.values().iterator(); iter.hasNext(); )
      {
         ACLMapEntry aclMapEntry = (ACLMapEntry)iter.next();
         aclMapEntry.getACLEntry();
         for (Iterator termIterator = aclMapEntry.aclTermIterator(); termIterator.hasNext(); )
         {
            ACLTerm aclTerm = (ACLTerm)termIterator.next();
            if (!termSet.contains(aclTerm))
            {
               termSet.add(aclTerm);
            }
         }
      }
      notifyTerms(termSet);
   }

   private void notifyTerms(HashSet notifySet)
   {
      ACLTerm[] notifyObjects = new ACLTerm[ 0];
      // When client-evaluating terms are pending, the notify set is merged into them, so both
      // groups are re-evaluated and a term in both runs only once.
      if (!evaluateClientsSet.isEmpty())
      {
         evaluateClientsSet.addAll(notifySet);
         // toArray with a zero-length typed array allocates a new array of the right size and
         // type.
         notifyObjects = (ACLTerm[])evaluateClientsSet.toArray(notifyObjects);
      }
      else
      {
         notifyObjects = (ACLTerm[])notifySet.toArray(notifyObjects);
      }
      for (int i = 0; i < notifyObjects.length; i++)
      {
         // Every term picked for this notification is re-evaluated with FALSE.
         notifyObjects[i].reEvaluateTerm(Boolean.FALSE);
      }
      if (!evaluateClientsSet.isEmpty())
      {
         // Clearing after the loop means a term registered during re-evaluation is dropped as
         // well.
         evaluateClientsSet.clear();
      }
   }

   public String toString()
   {
      StringBuffer result = new StringBuffer();

      Debug.lockEnter(this,
                      "ACLManager.toString",
                      "DataModel",
                      context.getDataModel());
      synchronized(context.getDataModel())
      {
         // Reads the cache under the same monitor as the mutating methods, so the listing sees a
         // consistent state.
         result.append("ACLManager holds " + termCache.size() + " entries.\n");
         Set keys = termCache.keySet();
         for (Iterator iter = keys.iterator(); iter.hasNext(); )
         {
            String key = (String)iter.next();
            result.append("  ACLEntry: '" + key + "'  ");
            ACLMapEntry mapEntry = (ACLMapEntry)termCache.get(key);
            for (Iterator termIter = mapEntry.aclTermIterator(); termIter.hasNext(); )
            {
               ACLTerm term = (ACLTerm)termIter.next();
               result.append(term + " ");
            }
            result.append("\n\n");
         }
      }
      Debug.lockLeave(this,
                      "ACLManager.toString",
                      "DataModel",
                      context.getDataModel());
      return result.toString();
   }

   /**
    * Uses `&=` and no early return, so every term and screen is checked and every problem logged.
    * Returns false if any check fails.
    */
   public static boolean validate(ACLList parent, ACLTerm[] terms)
   {
      boolean valid = true;

      for (int i = 0; i < terms.length; i++)
      {
         ACLTerm term = terms[ i];
         // Compares by reference, so an equal but separate parent object still fails the check.
         if (term.getParent() != parent)
         {
            Validator.logAlways("ACLTerm: " +
                                term.getName() +
                                ", child of: " +
                                WBUtils.objectName(parent) +
                                ", has null parent.");
            valid = false;
         }
         // Only WBNode parents have child screens to descend into.
         if (parent instanceof WBNode)
         {
            valid &= validateACLChildren(parent,
                                         ( (WBNode)parent).iterateScreens(),
                                         term);
         }
      }
      return valid;
   }

   /**
    * Descends depth-first through the whole screen tree. Each screen must hold its own term with
    * the same name, and that copy is checked with aclTerm.validate against the screen.
    */
   private static boolean validateACLChildren(ACLList parent, Iterator iter, ACLTerm aclTerm)
   {
      boolean valid = true;
      for (; iter.hasNext(); )
      {
         ACLList aclList = (ACLList)iter.next();

         ACLTerm childACLTerm = aclList.getACLTerm(aclTerm.getName());
         // A screen lacking the term is reported and marks the result invalid, but its own
         // children are still visited below.
         if (childACLTerm == null)
         {
            Debug.message(parent,
                          "validateACLChildren",
                          "term: '" + aclTerm.getName() +
                          "', finds parent: " + WBUtils.objectName(parent) +
                          ", with child screen: " + WBUtils.objectName(aclList) +
                          ", without term.");
            valid = Validator.setValid(valid, false);
         }
         else
         {
            valid &= aclTerm.validate(aclList);
         }
         if (aclList instanceof WBNode)
         {
            valid &= validateACLChildren(aclList,
                                         ( (WBNode)aclList).iterateScreens(),
                                         aclTerm);
         }
      }
      return valid;
   }

}
