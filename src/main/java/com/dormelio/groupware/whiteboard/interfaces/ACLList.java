package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.acl.ACLTerm;

/**
 * An owner of access control terms, looked up by name. A term that an owner lacks is looked up
 * in its ACL parent.
 */
public interface ACLList
{
    /**
     * @return the term of that name, or <code>null</code>
     */
    ACLTerm getACLTerm(String name);

    void addACLTerm(ACLTerm aclTerm);

    void removeACLTerm(String name);

    /**
     * @return the owner that terms this one lacks are looked up in, or <code>null</code>
     */
    ACLList getACLParent();
}
