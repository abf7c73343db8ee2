/*
 * Copies selected screens into groups the user picks in a dialog. The constructor reduces the
 * selected tree paths to screens. It enables the action only for the chair, only when no selected
 * screen lies in a root with a nonzero group ID, and only if such group roots exist. On
 * confirmation, actionPerformed duplicates the screens into each chosen group and sends a
 * GoToScreen directive pointing that group at its first screen.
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

class CopyScreensToGroupsAction extends WBAbstractAction
{
	private I18n i18n = I18n.create(CopyScreensToGroupsAction.class);
	private ScreenModel[] selectedScreens;

	public CopyScreensToGroupsAction(WhiteboardContext context, Object menu, TreePath[] selectedScreens)
	{
		super(context,menu, "CopyScreensToGroupsAction");
		boolean onlyMainRoomSelected = true;

		ArrayList scrs = new ArrayList();
		// Non-screen nodes in the selection are dropped; a null result leaves the list empty and
		// the action disabled.
		WBNode[] nodes = ActionUtilities.pathsToNodes(selectedScreens);
		if (nodes!=null)
			for (int i=0;i<nodes.length;i++)
				if (nodes[i] instanceof ScreenModel)
				{
					scrs.add(nodes[i]);

					//Determine whether the selected screen is on the main screen
					ScreenRoot root = (ScreenRoot)((ScreenModel)nodes[i]).getRoot();
					// A screen whose root is null does not clear the flag, so only screens under a
					// nonzero group root block the action.
					if (root != null && root.getGroupID() != 0)
						onlyMainRoomSelected = false;
				}

		this.selectedScreens = (ScreenModel[])scrs.toArray(new ScreenModel[0]);

		setEnabled(context.isChair() && onlyMainRoomSelected && this.selectedScreens!=null && this.selectedScreens.length>0 && getCurrentGroups().length!=0);
	}

	public void actionPerformed(ActionEvent e)
	{
		//Create the group selection dialog
		GroupSelectionDialog d = new GroupSelectionDialog(context.getDialogParentFrame(),
																			i18n.getString(StringsProperties.COPYSCREENSTOGROUPS_DIALOGTITLE),getCurrentGroups());
		d.setPrompt(i18n.getString(StringsProperties.COPYSCREENSTOGROUPS_DIALOGPROMPT));
		d.setButtonText(i18n.getString(StringsProperties.COPYSCREENSTOGROUPS_DIALOGCOPYBUTTON));
		d.setVisible(true);

		// Nothing is copied when the dialog was cancelled.
		if (!d.wasCanceled())
		{
			//Copy each selected screen to the other selected groups
			ScreenRoot grps[] = d.getSelectedGroups();
			ActionUtilities.duplicateScreensToGroups(context, selectedScreens, grps);

			//After a copy, jump to the first screen in the group
			for (int i = 0; i < grps.length; i++) {
				ScreenRoot grp = grps[i];
				ScreenModel scr = (ScreenModel) grp.getScreenAt(0);
				GoToScreen gotoScreen = new GoToScreen(context, scr.getObjectID(), grp.getGroupID());
				context.getDataProcessor().sendDirective((byte) 5,gotoScreen);
			}
		}
	}

	/**
	 * Collects the data model's top-level roots whose group ID is nonzero; the constructor
	 * disables the action when none exist, and the dialog offers them as choices.
	 */
	private ScreenRoot[] getCurrentGroups()
	{
		ArrayList groups = new ArrayList();
		ScreenGroups roots = (ScreenGroups)context.getDataModel().getRoot();
		for (int i = 0; i < roots.getChildCount(); i++)
		{
			ScreenRoot root = (ScreenRoot)roots.getChildAt(i);
			if (root.getGroupID() != 0)
				groups.add(root);
		}
		return (ScreenRoot[])groups.toArray(new ScreenRoot[0]);
	}
}
