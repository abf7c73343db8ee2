/*
 * Offers a menu action, for the chair only, that copies selected screens from group roots into the
 * root with group ID 0. setPaths filters the tree selection down to screens and sets the enabled
 * state. actionPerformed hands the stored screens to ActionUtilities for duplication, with no
 * dialog.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenGroups;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.util.I18n;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.tree.TreePath;

/**
 * Copies the selected group screens to the main room.
 */
class CopyScreensToMainGroupAction
        extends WBAbstractAction {
    /**
     * Localized strings
     */
    private I18n i18n = I18n.create(CopyScreensToGroupsAction.class);
    /**
     * Screens from the latest setPaths call, copied as they are when the action runs.
     */
    private ScreenModel[] selectedScreens;

    public CopyScreensToMainGroupAction(WhiteboardContext context, Object menu, TreePath[] selectedScreens) {
        super(context, menu, "CopyScreensToMainGroupAction");
        setPaths(selectedScreens);
    }

    public void setPaths(TreePath[] selectedScreens) {
        ArrayList scrs = new ArrayList();
        // Starts true and becomes false if any selected screen lives under a root with group ID 0,
        // so a mixed selection disables the action.
        boolean onlyRoomsSelected = true;
        WBNode nodes[] = ActionUtilities.pathsToNodes(selectedScreens);
        if (nodes != null) {
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] instanceof ScreenModel) {
                    scrs.add(nodes[i]);
                    ScreenRoot root = (ScreenRoot) ((ScreenModel) nodes[i]).getRoot();
                    if (root.getGroupID() == 0)
                        onlyRoomsSelected = false;
                }
            }
        }
        this.selectedScreens = (ScreenModel[]) scrs.toArray(new ScreenModel[0]);
        // Requires the chair role, at least one screen, none of them from group ID 0, and at least
        // one group; e.g. screens from groups 2 and 4 enable it.
        setEnabled(context.isChair() && onlyRoomsSelected && this.selectedScreens != null &&
                   this.selectedScreens.length > 0 && getCurrentGroups().length != 0);
    }

    public void actionPerformed(ActionEvent e) {
        // Copies every stored screen in one call; unlike the copy to groups, it sends no
        // go-to-screen directive afterwards.
        ActionUtilities.duplicateScreensToMainGroup(context, selectedScreens);
    }

    /**
     * Collects all top-level roots with a group ID other than 0; here only the length of the
     * result is used, as a check that some group exists.
     */
    private ScreenRoot[] getCurrentGroups() {
        ArrayList groups = new ArrayList();

        ScreenGroups roots = (ScreenGroups) context.getDataModel().getRoot();
        for (int i = 0; i < roots.getChildCount(); i++) {
            ScreenRoot root = (ScreenRoot) roots.getChildAt(i);
            if (root.getGroupID() != 0) {
                groups.add(root);
            }
        }
        return (ScreenRoot[]) groups.toArray(new ScreenRoot[0]);
    }
}
