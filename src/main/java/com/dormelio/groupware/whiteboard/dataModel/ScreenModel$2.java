/*
 * ACL term bound to one screen model; each change of its state is handed to that model's
 * accessible handler.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;

class ScreenModel$2 extends ACLTerm {
   private final ScreenModel screenModel;
   
   ScreenModel$2(ScreenModel screenModel, String name, ACLList aclList, WhiteboardContext context, boolean flag) {
      super(name, aclList, context, flag);
      this.screenModel = screenModel;
   }
   
   public void notifyACLChange(Boolean state) {
      // The Boolean passes on unchanged, so null reaches the model as is.
      this.screenModel.notifyAccessibleACL(state);
   }
}
