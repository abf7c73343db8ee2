package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.ui.ScreenRelationPanel;

import javax.swing.tree.TreePath;

/**
 * Class ImportSelectionDialog
 */
public class ImportSelectionDialog extends PathSelectionDialog
{
    /**
     * Constructor ImportSelectionDialog
     *  @param context
     * @param paths
     */
    public ImportSelectionDialog(WhiteboardContext context, TreePath[] paths)
    {
        super(context, 2, true, false, true);

        this.paths = paths;

        // The extent panel is dropped, and the relation panel takes the first user-panel slot
        // instead.
        dialogPanel.remove(extentPanel);

        creationLocation = new ScreenRelationPanel(
            i18n.getString("ImportSelectionDialog.creationTitle"),
            1, true);

        addUserPanel(creationLocation, 0);
    }

    /**
     * Enable or disable buttons
     *
     * @param bEnable set to true to enable
     * @param buttons        which buttons
     */
    public void enableButtons(boolean bEnable, int buttons)
    {
        creationLocation.enableButtons(bEnable, buttons);
    }

    /**
     * Set the button text. This is for callers who want to use different labels
     * for the buttons displayed by the panel.
     *
     * @param str       Text to display
     * @param whichButton Which button text is changed
     */
    public void setButtonText(String str, int whichButton)
    {
        creationLocation.setButtonText(str, whichButton);
        // Repacks because a new label can change the dialog's preferred size.
        pack();
    }

    /**
     * Get the selected relation.
     *
     * @return the relation selected in the creation location panel
     */
    public int getImportRelation()
    {
        return creationLocation.getSelectedRelation();
    }

    /**
     * Make the dialog visible or hide the dialog
     *
     * @param bFlag true to show, false to hide
     */
    public void setVisible(boolean bFlag)
    {
        // After a cancel, the settings snapshotted before showing are restored, so cancelled
        // choices do not persist.
        super.setVisible(bFlag);

        if (isCancelled()) {
            restoreSettings();
        }
    }

    /**
     * Sets the visible attribute of the ImportSelectionDialog object
     *  @param paths
     */
    public void setVisible(TreePath[] paths)
    {
        // The target selection panel is shown only when no paths are given, so the user must pick
        // targets there.
        selectPanel.setVisible(paths == null);
        // Snapshots the relation choice before showing, which is what a cancel restores to.
        creationLocation.saveSettings();
        // Shown through the superclass overload.
        setVisible(paths, 1);
    }

    /**
     * Method saveSettings
     */
    public void saveSettings()
    {
        // Superclass and relation panel settings are always saved together, so that
        // restoreSettings can undo both.
        super.saveSettings();
        creationLocation.saveSettings();
    }

    /**
     * Method restoreSettings
     */
    public void restoreSettings()
    {
        // Restores both parts, matching saveSettings.
        super.restoreSettings();
        creationLocation.restoreSettings();
    }

    //~ Instance fields --------------------------------------------------------

    /**
     * ScreenRelationPanel
     */
    ScreenRelationPanel    creationLocation;
    /**
     * TreePath[] - TreePath[] paths
     */
    TreePath[] paths;
}
