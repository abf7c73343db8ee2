/*
 * An ACL term tied to a navigator pane: when its watched ACL property changes, the new Boolean is
 * passed unchanged to the pane's notifyNavigableAccess.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;

/**
 * Forwards navigable-access ACL changes to the navigator pane.
 */
class NavigableAccessTerm extends ACLTerm
{
   private final NavigatorPane navigatorPane;


   NavigableAccessTerm(NavigatorPane navigatorPane,
                       String aclProperty,
                       ACLList acl,
                       WhiteboardContext context,
                       boolean enabled)
   {
      super(aclProperty, acl, context, enabled);
      this.navigatorPane = navigatorPane;
   }


   public void notifyACLChange(Boolean performingOn)
   {
      navigatorPane.notifyNavigableAccess(performingOn);
   }
}
