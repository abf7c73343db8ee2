package com.dormelio.groupware.whiteboard.module.navigation;

import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;

import java.util.HashMap;
import java.util.Map;

/**
 * The <code>NullParentACLList</code> is an ACL List that provides a container for
 * ACL terms but does not itself have a parent list.
 * 
 */
public class NullParentACLList implements ACLList
{
  /** Maps names to ACLTerms. */
  private Map<String, ACLTerm> termMap = new HashMap<String, ACLTerm>();

  /**
   * Gets an <code>ACLTerm</code> by name.
   * 
   * @param name - the <code>String</code> name of the <code>ACLTerm</code> to
   *        get.
   */
  public ACLTerm getACLTerm(String name)
  {
    // Returns null when no term has that name.
    return termMap.get(name);
  }

  /**
   * Adds a <code>ACLTerm</code> to the list.
   * 
   * @param aclTerm - the <code>ACLTerm</code> to add.
   */
  public void addACLTerm(ACLTerm aclTerm)
  {
    // Terms are keyed by getName(), so adding a term whose name is already present replaces the
    // earlier term.
    termMap.put(aclTerm.getName(), aclTerm);
  }

  /**
   * Removes a <code>ACLTerm</code> from the list.
   * 
   * @param name - the <code>String</code> name of the <code>ACLTerm</code> to
   *        remove.
   */
  public void removeACLTerm(String name)
  {
    // Removing an absent name has no effect.
    termMap.remove(name);
  }

  /**
   * Gets the <code>ACLList</code> that this <code>ACLList</code> depends upon. Since
   * this is a null parent implementation, <code>null </code> will always be
   * returned. This will mean that only <code>ACLTerm</code>s contained within this
   * class will ever be consulted.
   */
  public ACLList getACLParent()
  {
    // With no parent, a name missing from termMap is not looked up anywhere else.
    return null;
  }
}
