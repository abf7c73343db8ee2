/*
 * Access-control term that forwards each change of its permission to the controller pane's
 * follow-leader access handler.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;

class ControllerPane$14 extends ACLTerm {
    private final ControllerPane controllerPane;

    ControllerPane$14(final ControllerPane controllerPane, String lang, ACLList parent, WhiteboardContext whiteboardContext, boolean forceUp) {
        super(lang, parent, whiteboardContext, forceUp);
        this.controllerPane = controllerPane;
    }

    /**
     * Passes the permission value through unchanged, with no check or caching here.
     */
    public void notifyACLChange(final Boolean permission) {
        this.controllerPane.notifyFollowLeaderAccess(permission);
    }
}
