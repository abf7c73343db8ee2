/*
 * An ACL term that reports changes to its ACL property by passing the Boolean straight to the
 * navigator pane's notifyNavigable; the superclass receives the property, list, context and
 * initial enabled flag.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;

/**
 * Used to monitor the ability to navigate the navigator
 */
class NavigableTerm extends ACLTerm
{
   private final NavigatorPane navigatorPane;


   NavigableTerm(NavigatorPane navigatorPane,
                 String aclProperty,
                 ACLList acl,
                 WhiteboardContext context,
                 boolean enabled)
   {
      super(aclProperty, acl, context, enabled);
      this.navigatorPane = navigatorPane;
   }


   public void notifyACLChange(Boolean enabled)
   {
      navigatorPane.notifyNavigable(enabled);
   }
}
