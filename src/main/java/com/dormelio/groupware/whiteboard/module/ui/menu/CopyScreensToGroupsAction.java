/*
 * Offers a menu action, for the chair only, that copies the selected screens from the root with
 * group ID 0 into other group roots. setPaths turns the tree selection into screen nodes and
 * decides whether the action is enabled. actionPerformed asks the user for target groups through a
 * dialog, duplicates the stored screens into them, then directs each target group to its first
 * screen. Both methods call getCurrentGroups, which rescans the data model on every call.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.GoToScreen;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenGroups;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.module.ui.GroupSelectionDialog;
import com.dormelio.util.I18n;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.tree.TreePath;

/**
 * Copies the selected main room screens to the chosen groups.
 */
class CopyScreensToGroupsAction
        extends WBAbstractAction {
    /**
     * Localized strings
     */
    private I18n i18n = I18n.create(CopyScreensToGroupsAction.class);
    /**
     * Screens taken from the latest setPaths call; actionPerformed copies exactly these, so the
     * selection must be set before the action fires.
     */
    private ScreenModel[] selectedScreens;

    public CopyScreensToGroupsAction(WhiteboardContext context, Object menu,
                                     TreePath[] selectedScreens) {
        super(context, menu, "CopyScreensToGroupsAction");
        // Computes the screen list and enabled state at once, so a new action is usable without a
        // separate setPaths call.
        setPaths(selectedScreens);
    }

    public void setPaths(TreePath[] selectedScreens) {
        ArrayList scrs = new ArrayList();
        // Nodes that are not screens are skipped; the flag turns false as soon as one selected
        // screen belongs to a root whose group ID is not 0.
        boolean onlyMainRoomSelected = true;
        WBNode nodes[] = ActionUtilities.pathsToNodes(selectedScreens);
        if (nodes != null) {
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] instanceof ScreenModel) {
                    scrs.add(nodes[i]);
                    // The tree root of each screen is its ScreenRoot, and its group ID tells which
                    // root the screen sits under.
                    ScreenRoot root = (ScreenRoot) ((ScreenModel) nodes[i]).getRoot();
                    if (root.getGroupID() != 0)
                        onlyMainRoomSelected = false;
                }
            }
        }
        this.selectedScreens = (ScreenModel[]) scrs.toArray(new ScreenModel[0]);
        // Enabled only for the chair, with at least one screen, all from group ID 0, and at least
        // one other group to copy to; e.g. two screens from group 0 plus a non-screen node, with
        // three groups present, enables it, while one screen from group 3 disables it.
        setEnabled(context.isChair() && onlyMainRoomSelected && this.selectedScreens != null &&
                   this.selectedScreens.length > 0 && getCurrentGroups().length != 0);
    }

    public void actionPerformed(ActionEvent e) {
        GroupSelectionDialog d = new GroupSelectionDialog(context.getDialogParentFrame(),
                i18n.getString(StringsProperties.COPYSCREENSTOGROUPS_DIALOGTITLE),
                getCurrentGroups());
        d.setPrompt(i18n.getString(StringsProperties.COPYSCREENSTOGROUPS_DIALOGPROMPT));
        d.setButtonText(i18n.getString(StringsProperties.COPYSCREENSTOGROUPS_DIALOGCOPYBUTTON));
        d.setVisible(true);
        if (!d.wasCanceled()) {
            ScreenRoot[] grps = d.getSelectedGroups();
            ActionUtilities.duplicateScreensToGroups(context, selectedScreens, grps);
            // Send a go-to-screen directive to the first screen of each group that received copies.
            for (int i = 0; i < grps.length; i++) {
                ScreenRoot grp = grps[i];
                ScreenModel scr = (ScreenModel) grp.getScreenAt(0);
                // The directive carries both the screen's object ID and the group ID, so each
                // target group is switched on its own.
                GoToScreen gotoScreen = new GoToScreen(context, scr.getObjectID(), grp.getGroupID());
                context.getDataProcessor().sendDirective((byte) 5, gotoScreen);
            }
        }
    }

    /**
     * Lists the candidate target groups: every child of the data-model root whose group ID is not
     * 0, in child order, or an empty array when there is none, which keeps the action disabled.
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
