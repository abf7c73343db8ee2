package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.acl.ACLTerm;

/**
 * Told when an access control term of a screen changes.
 */
public interface ACLChangeListener
{
    void onACLChange(ACLTerm aclTerm);
}
