package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;

/**
 * ACL term bound to one screen model; each change of its state goes to notifyAccessToolsACL.
 */
class ScreenModel$6 extends ACLTerm {
   private final ScreenModel screenModel;
   
   ScreenModel$6(ScreenModel screenModel, String name, ACLList aclList, WhiteboardContext context, boolean flag) {
      super(name, aclList, context, flag);
      this.screenModel = screenModel;
   }
   
   public void notifyACLChange(Boolean state) {
      this.screenModel.notifyAccessToolsACL(state);
   }
}
