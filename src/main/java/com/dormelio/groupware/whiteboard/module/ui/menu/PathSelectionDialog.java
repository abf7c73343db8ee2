package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.module.ui.DisplayUtilities;
import com.dormelio.groupware.whiteboard.module.ui.DndTree;
import com.dormelio.groupware.whiteboard.module.ui.ScreenCellRenderer;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

/**
 * Dialog for choosing which screens to operate on and to what depth.
 */
public class PathSelectionDialog extends EasyDialog implements WindowListener
{
    static I18n i18n = I18n.create(new Object() {});

    /**
     * Bit flags for the default choice. If several bits are set, selectButtonDefault checks them
     * in the order CURRENT_GROUP, CURRENT_SCREEN, SELECTED_SCREENS; 0x0003, for example, selects
     * the current group.
     */
    public static final int CURRENT_GROUP    = 0x0001;
    public static final int CURRENT_SCREEN   = 0x0002;
    public static final int SELECTED_SCREENS = 0x0004;

    /**
     * Rows of the dialog panel's single grid column, from top to bottom. User panels are placed
     * between the fixed panels, and row 0 is the only row without a top gap.
     */
    public static final int USER_PANEL_TOP = 0;
    static final int SELECT_PANEL  = 1;
    static final int EXTENT_PANEL  = 2;
    public static final int USER_PANEL_MID = 3;
    static final int TREE_PANEL    = 4;
    public static final int USER_PANEL_BOTTOM = 5;
    static final int BUTTON_PANEL  = 6;

    JPanel dialogPanel = new JPanel();

    /**
     * The depth limit from the last accepted field value or from setVisible(paths, depth); it
     * starts at 1.
     */
    int depth = 1;
    TreePath[] paths = null;
    boolean cancelled = false;

    //Ok/Cancel buttons.
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();

    //Select Panel
    JPanel selectPanel = new JPanel();
    JRadioButton currentRadioButton = new JRadioButton();
    JRadioButton currentScreenGroupButton = new JRadioButton();
    JRadioButton selectedRadioButton = new JRadioButton();

    //Extent panel
    JPanel extentPanel = new JPanel();
    JRadioButton allDeepRadiobutton = new JRadioButton();
    JRadioButton depthLimitRadio = new JRadioButton();
    JTextField depthTextField = new JTextField();
    ButtonGroup selectGroup = new ButtonGroup();
    ButtonGroup extentGroup = new ButtonGroup();

    //User panels.
    JPanel userTopPanel = null;
    JPanel userMidPanel = null;
    JPanel userBottomPanel = null;
    boolean conversionError = false;

    WhiteboardContext context;

    //Screen nav tree.
    DndTree navTree = null;
    JScrollPane navScrollPane = new JScrollPane();

    /**
     * Selections recorded by saveSettings each time the dialog is shown, for restoreSettings.
     */
    private ButtonModel lastSelectGroup;
    private ButtonModel lastExtentGroup;

    //For handling focus listening on the depthField
    FocusListener depthFocusListener = new FocusListener()
    {
        public void focusGained(FocusEvent e)
        {
        }

        // Leaving the depth field validates its text and stores the depth.
        public void focusLost(FocusEvent e)
        {
            processDepthField();
        }
    };

    /**
     * The tree model is bound on the first show only.
     */
    boolean initTree = true;

    /**
     * The extent panel appears only when this is true and the current screen group is not chosen.
     */
    boolean needDepth = false;

    /**
     * Constructor for the screen path selection dialog box.
     *
     * @param context the current application context
     * @param defaultButton bit mask of CURRENT_GROUP, CURRENT_SCREEN,
     *  SELECTED_SCREENS
     * @param enableCurrent <code>true</code> if current screen choice is
     *   enabled
     * @param enableCurrentScreenGroup <code>true</code> if current tree choice
     *   is enabled
     * @param enableSelected <code>true</code> if selected screen choice
     *   is enabled
     */
    public PathSelectionDialog(WhiteboardContext context, int defaultButton,
            boolean enableCurrent, boolean enableCurrentScreenGroup,
            boolean enableSelected)
    {
        super(context.getBean().getAppFrame(),
            i18n.getString("PathSelectionDialog.title"), true);
        this.context = context;
        // A failure while building is logged rather than thrown, so the dialog may be only partly
        // built. In that case the window listener is never added.
        try {
            jbInit(defaultButton, enableCurrent, enableCurrentScreenGroup,
                    enableSelected);
            addWindowListener(this);
        } catch (Exception ex)
        {
            Debug.exception(this, "constructor", ex, true);
        }
    }

    /**
     * Builds the UI components for the dialog box.
     *
     * @param defaultButton bit mask of CURRENT_GROUP, CURRENT_SCREEN, SELECTED_SCREENS
     * @param enableCurrent <code>true</code> if the current screen choice
     *  button should be enabled
     * @param enableCurrentScreenGroup <code>true</code> if the current tree choice
     *  button should be enabled
     * @param enableSelected <code>true</code> if the selected tree path choice
     *  button should be enabled
     */
    private void jbInit(int defaultButton, boolean enableCurrent,
            boolean enableCurrentScreenGroup, boolean enableSelected)
            throws Exception
    {
        dialogPanel.setLayout(new GridBagLayout());

        okButton.setText(i18n.getString("PathSelectionDialog.ok"));
        cancelButton.setText(i18n.getString("PathSelectionDialog.cancel"));

        TitledBorder border;
        border = new TitledBorder(
                i18n.getString("PathSelectionDialog.screenBorder"));
        selectPanel.setBorder(BorderFactory.createCompoundBorder(border,
                BorderFactory.createEmptyBorder(0, 10, 10, 10)));
        selectPanel.setLayout(new GridBagLayout());

        currentRadioButton.setText(
                i18n.getString("PathSelectionDialog.currentScreen"));
        currentScreenGroupButton.setText(
                i18n.getString("PathSelectionDialog.currentScreenGroup"));
        selectedRadioButton.setText(
                i18n.getString("PathSelectionDialog.selectedScreens"));

        depthTextField.setHorizontalAlignment(JTextField.RIGHT);

        selectGroup.add(currentRadioButton);
        selectGroup.add(currentScreenGroupButton);
        selectGroup.add(selectedRadioButton);

        border = new TitledBorder(
                        i18n.getString("PathSelectionDialog.extentBorder"));
        extentPanel.setBorder(BorderFactory.createCompoundBorder(border,
                BorderFactory.createEmptyBorder(0, 10, 10, 10)));
        extentPanel.setLayout(new GridBagLayout());

        allDeepRadiobutton.setText(
                i18n.getString("PathSelectionDialog.allBelow"));
        depthLimitRadio.setText(
                i18n.getString("PathSelectionDialog.toDepth"));

        extentGroup.add(allDeepRadiobutton);
        extentGroup.add(depthLimitRadio);

        //Initial selections.
        currentRadioButton.setSelected(true);
        depthLimitRadio.setSelected(true);
        depthTextField.setText(Integer.toString(depth));

        //Add the select panel area. This panel is always visible.
        dialogPanel.add(selectPanel, new GridBagConstraint(0, SELECT_PANEL,
                1, 1, 1, 0, GridBagConstraint.WEST, GridBagConstraint.HORIZONTAL,
                new Insets(6, 0, 0, 0), 0, 0));

        // Each choice has its own fixed row (group 0, current 1, selected 2), so the order holds
        // whichever choices are enabled.
        if (enableCurrentScreenGroup) {
            selectPanel.add(currentScreenGroupButton,
                    new GridBagConstraint(0, 0, 1, 1, 0, 0,
                        GridBagConstraint.WEST, GridBagConstraint.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        }
        if (enableCurrent) {
            selectPanel.add(currentRadioButton,
                    new GridBagConstraint(0, 1, 1, 1, 0, 0,
                        GridBagConstraint.WEST, GridBagConstraint.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        }

        if (enableSelected) {
            selectPanel.add(selectedRadioButton,
                    new GridBagConstraint(0, 2, 1, 1, 0, 0,
                        GridBagConstraint.WEST, GridBagConstraint.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        }

        // The glue spans rows 0 to 2 and takes the spare width, which keeps the radio buttons
        // left-aligned.
        selectPanel.add(Box.createHorizontalGlue(),
                new GridBagConstraint(1, 0, 1, 3, 1, 0,
                    GridBagConstraint.WEST, GridBagConstraint.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));

        // The tree sits in row 3 across both columns and takes all extra space; setEnables shows
        // it only for the selected-screens choice.
        selectPanel.add(navScrollPane,
                new GridBagConstraint(0, 3, 2, 1, 1, 1,
                    GridBagConstraint.WEST, GridBagConstraint.BOTH,
                    new Insets(6, 0, 0, 0), 0, 0));

        //Add the extent panel area: this panel can be switched on and off
        //as appropriate.
        dialogPanel.add(extentPanel, new GridBagConstraint(0, EXTENT_PANEL,
                1, 1, 1, 0, GridBagConstraint.WEST, GridBagConstraint.HORIZONTAL,
                new Insets(6, 0, 0, 0), 0, 0));
        extentPanel.add(allDeepRadiobutton, new GridBagConstraint(0, 0, 2, 1,
                0, 0, GridBagConstraint.WEST, GridBagConstraint.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        extentPanel.add(depthLimitRadio, new GridBagConstraint(0, 1, 1, 1,
                0, 0, GridBagConstraint.WEST, GridBagConstraint.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        extentPanel.add(depthTextField, new GridBagConstraint(1, 1, 1, 1,
                1, 0, GridBagConstraint.WEST, GridBagConstraint.HORIZONTAL,
                new Insets(0, 6, 0, 0), 0, 0));
        depthTextField.addFocusListener(depthFocusListener);

        // Add action listeners for the various radio buttons. These listeners
        // are used to modify button settings and the display of optional panels.
        currentRadioButton.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setEnables();
                    }
                }
        );
        currentScreenGroupButton.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setEnables();
                    }
                }
        );
        selectedRadioButton.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setEnables();
                    }
                }
        );
        allDeepRadiobutton.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setEnables();
                    }
                }
        );
        depthLimitRadio.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setEnables();
                    }
                }
        );
        okButton.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        okButtonAction(e);
                    }
                }
        );
        cancelButton.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        cancelButtonAction(e);
                    }
                }
        );

        // Navigation tree for selecting screen paths...
        navTree = new DndTree(context.getDataModel().getDisplayModel());
        navTree.setRootVisible(false);
        navTree.setShowsRootHandles(true);
        navTree.setCellRenderer(new ScreenCellRenderer(context));
        navScrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        navScrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        navScrollPane.setPreferredSize(new Dimension(200,200));
        navScrollPane.setViewportView(navTree);

        if (Platform.getLAF() == Platform.LAF_AQUA)
        {
            navScrollPane.setBackground(null);
            // The empty margin wraps the scroll pane's existing border rather than replacing it.
            navScrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
                    navScrollPane.getBorder()));
        }

        //Hide this dialog when closed.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        //Set initial enables.
        navScrollPane.setVisible(false);
        // Both start hidden; setEnables decides their visibility when the dialog is shown.
        extentPanel.setVisible(false);

        //Set the initial default state based on the option provided
        selectButtonDefault(defaultButton);

        setContent(dialogPanel);
        addActionButton(okButton, true);
        addCancelButton(cancelButton);
    }

    /**
     * Runnable to add the <code>JPanel</code> to the dialog in the
     * Swing event thread.
     */
    class AddPanelRunnable implements Runnable
    {
        JPanel panel;
        int location;

        /**
         * Constructor.
         *
         * @param panel the <code>JPanel</code> to add to the dialog
         * @param location where to add the panel (above or below the
         *          view panel, inside the border)
         */
        public AddPanelRunnable(JPanel panel, int location)
        {
            this.panel = panel;
            this.location = location;
        }

        /**
         * Invoked in the Swing event thread, removes any previously added
         * panel then adds the panel if non null.
         */
        public void run()
        {
            // The new panel replaces whatever panel was already in the same slot. An unknown
            // location leaves the dialog unchanged.
            switch (location)
            {
            case USER_PANEL_TOP:
                if (userTopPanel != null)
                {
                    dialogPanel.remove(userTopPanel);
                }
                userTopPanel = panel;
                break;

            case USER_PANEL_MID:
                if (userMidPanel != null)
                {
                    dialogPanel.remove(userMidPanel);
                }
                userMidPanel = panel;
                break;

            case USER_PANEL_BOTTOM:
                if (userBottomPanel != null)
                {
                    dialogPanel.remove(userBottomPanel);
                }
                userBottomPanel = panel;
                break;

            default:
                return;
            }

            //Add the panel if non-null.
            if (panel != null)
            {
                Insets ins = new Insets(0, 0, 0, 0);

                // Every user slot except the top one gets a 6-pixel gap from the panel above it.
                if (location > 0)
                {
                    ins.top = 6;
                }

                // A null panel only removes the previous one.
                dialogPanel.add(panel, new GridBagConstraint(0, location,
                        1, 1, 1, 0, GridBagConstraint.WEST,
                        GridBagConstraint.HORIZONTAL, ins, 0, 0));
            }

            //Make sure the sizes are still good.
            pack();
        }
    }

    /**
     * Allows a user panel to be added to the dialog above or below the standard
     * panels (inside the border). May be called at any time before or while
     * dialog is shown.
     *
     * @param panel the <code>JPanel</code> to add to the dialog
     * @param location one of {USER_PANEL_TOP, USER_PANEL_MID, or USER_PANEL_BOTTOM}
     */
    public void addUserPanel(JPanel panel, int location)
    {
        Runnable runnable = new AddPanelRunnable(panel, location);

        // On the event thread the panel is placed at once. From any other thread it is queued, so
        // it may not be present when this method returns.
        if (SwingUtilities.isEventDispatchThread())
        {
            runnable.run();
        }
        else
        {
            Debug.swingInvokeLater(runnable);
        }
    }

    /**
     * Selects button as appropriate based on the bit mask.
     *
     * @param defaultButton bit mask of CURRENT_GROUP, CURRENT_SCREEN, or
     *      SELECTED_SCREENS.
     */
    public void selectButtonDefault(int defaultButton)
    {
        // The checks are an if/else chain, so only the highest-priority bit is honoured.
        if ((defaultButton & CURRENT_GROUP) != 0)
        {
            currentScreenGroupButton.setSelected(true);
        }
        else if ((defaultButton & CURRENT_SCREEN) != 0)
        {
            currentRadioButton.setSelected(true);
        }
        else if ((defaultButton & SELECTED_SCREENS) != 0)
        {
            selectedRadioButton.setSelected(true);
        }
    }

    /**
     * @return the current depth setting, or <code>Integer.MAX_VALUE</code>
     *   when the depth is unlimited.
     */
    public int getDepth()
    {
        // The depth field is ignored when "all below" or the current screen group is chosen.
        return ((allDeepRadiobutton.isSelected() || currentScreenGroupButton.isSelected())
            ? Integer.MAX_VALUE : depth);
    }

    /**
     * @return the paths that were selected
     */
    public TreePath[] getPaths()
    {
        // Paths supplied to setVisible(paths, depth) take priority for the current-screen choice.
        if (currentRadioButton.isSelected())
        {
            if (paths != null)
            {
                return paths;
            }
            else
            {
                TreePath[] temp = new TreePath[1];
                // A new DisplayNode wraps the current screen; it is not a node of the nav tree.
                DisplayNode pathPeer = new DisplayNode();

                pathPeer.setUserObject(context.getController().getScreen());
                temp[0] = new TreePath(pathPeer);

                return temp;
            }
        }
        else if (currentScreenGroupButton.isSelected())
        {
            TreePath[] temp = new TreePath[1];
            DisplayNode pathPeer = new DisplayNode();

            // The root of the current screen's tree is used, so the whole group is covered.
            pathPeer.setUserObject(context.getController().getScreen().getRoot());
            temp[0] = new TreePath(pathPeer);

            return temp;
        }
        else
        {
            // JTree returns null when nothing is selected, so callers may receive null here.
            TreePath[] tempPath = navTree.getSelectionPaths();

            return tempPath;
        }
    }

    /**
     * Specify whether or not the dialog should prompt for a depth.
     *
     * @param needDepth true if depth entry should be displayed.
     */
    public void setDepthNeeded(boolean needDepth)
    {
        // This takes effect at the next setEnables call, which happens on show or on any radio
        // change.
        this.needDepth = needDepth;
    }

    /**
     * @return <code>true</code> if the dialog was cancelled.
     */
    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Hides the dialog without cancelling.
     */
    private void okButtonAction(ActionEvent e)
    {
        // cancelled stays false, because setVisible(true) cleared it.
        super.setVisible(false);
    }

    /**
     *Sets the cancelled condition of this dialog.
     */
    private void cancelButtonAction(ActionEvent e)
    {
        cancelled = true;
        super.setVisible(false);
    }

    /**
     * Displays the dialog with paths and depth.
     *
     * @param paths may be passed in to be used as a starting point.
     * @param depth the initial depth number.
     */
    public void setVisible(TreePath[] paths, int depth)
    {
        // Store instance variables.
        this.paths = paths;
        // These paths are kept and reused by getPaths on later shows until replaced.
        this.depth = depth;

        // Show the dialog.
        setVisible(true);
    }

    public void setVisible(boolean show)
    {
        if (show)
        {
            // Try to ensure we have a display model to work with.
            if (context.getDataModel().getDisplayModel() == null)
            {
                context.getDataModel().setDisplayModel(
                        DisplayUtilities.createScreenTreeModel(
                                context.getDataModel().getRoot(), context));
            }

            // Update the tree model the first time the dialog is shown.
            if (initTree)
            {
                navTree.setModel(context.getDataModel().getDisplayModel());
                initTree = false;
            }

            // Expand all rows within the tree.
            for (int i=0; i<navTree.getRowCount(); i++)
            {
                if (navTree.isCollapsed(i))
                {
                    navTree.expandRow(i);
                }
            }

            cancelled = false;

            // Initialize display values.
            depthTextField.setText(Integer.toString(Math.max(1, depth)));

            conversionError = false;
        }

        // Save the last selections, handle enables.
        if (show)
        {
            // Selections are saved before setEnables repacks the dialog, and before it becomes
            // visible.
            saveSettings();
            setEnables();
        }

        // Show/hide the dialog.
        super.setVisible(show);
    }

    /**
     * Processes an attempt to assign a depth value using the text
     * field's value.
     */
    private void processDepthField()
    {
        int localDepth = 0;
        conversionError = false;

        // Skip this processor if the field is disabled. (just
        // ignores the current state of the field).
        if (!depthTextField.isEnabled())
        {
            return;
        }

        // Try to process the text value into a useable numeric value.
        try
        {
            localDepth = Integer.parseInt(depthTextField.getText());
        }
        catch(NumberFormatException ex)
        {
            conversionError = true;
        }
        // Text that is not a number, or a value below 1 such as "0", is rejected.
        if (localDepth < 1)
        {
            conversionError = true;
        }
        if (conversionError)
        {
            // The listener is detached while the message box is open, so the focus it takes does
            // not trigger this validation again in a loop.
            depthTextField.removeFocusListener(depthFocusListener);

            ModalDialog.showMessageDialog(this,
                i18n.getString("PathSelectionDialog.depthError"),
                i18n.getString("PathSelectionDialog.depthError"),
                JOptionPane.ERROR_MESSAGE);

            depthTextField.addFocusListener(depthFocusListener);
        }

        // Save the depth value.
        if (!conversionError)
        {
            depth = localDepth;
        }
    }

    /**
     * Sets the enables based on the current setting of the radio buttons.
     */
    private void setEnables()
    {
        // Extent choices apply only to the current-screen and selected-screens choices.
        if (currentRadioButton.isSelected() || selectedRadioButton.isSelected())
        {
            allDeepRadiobutton.setEnabled(true);
            depthLimitRadio.setEnabled(true);

            // The depth field is editable only when the depth-limit option is chosen.
            depthTextField.setEditable(depthLimitRadio.isSelected());

            //Set the visibility of the nav tree.
            if (navScrollPane.isVisible() != selectedRadioButton.isSelected())
            {
                navScrollPane.setVisible(selectedRadioButton.isSelected());
                navScrollPane.getViewport().setExtentSize(navTree.getPreferredSize());
            }
        }
        else
        {
            // For the current screen group, depth is always unlimited (see getDepth), so the
            // extent choices are disabled.
            allDeepRadiobutton.setEnabled(false);
            depthLimitRadio.setEnabled(false);

            depthTextField.setEditable(depthLimitRadio.isSelected());

            if (navScrollPane.isVisible())
            {
                navScrollPane.setVisible(false);
            }
        }
        extentPanel.setVisible(!currentScreenGroupButton.isSelected() && needDepth);

        //Repack the dialog.
        pack();
    }

    /**
     * Save all the last settings that were used and store them.
     */
    public void saveSettings()
    {
        lastExtentGroup = extentGroup.getSelection();
        lastSelectGroup = selectGroup.getSelection();
    }

    /**
     * Restores the last saved selections.
     */
    public void restoreSettings()
    {
        // These are the selections recorded at the last show.
        extentGroup.setSelected(lastExtentGroup, true);
        selectGroup.setSelected(lastSelectGroup, true);
    }

    /* WindowListener Implementation */

    public void windowOpened(WindowEvent e)
    {
    }

    /**
     *Sets the cancelled condition of this dialog.
     */
    public void windowClosing(WindowEvent e)
    {
        // Closing the window counts as a cancel, just like the Cancel button.
        cancelled = true;
        super.setVisible(false);
    }

    /**
     *Sets the cancelled condition of this dialog.
     */
    public void windowClosed(WindowEvent e)
    {
        cancelled = true;
        super.setVisible(false);
    }

    public void windowIconified(WindowEvent e)
    {
    }

    public void windowDeiconified(WindowEvent e)
    {
    }

    public void windowActivated(WindowEvent e)
    {
    }

    public void windowDeactivated(WindowEvent e)
    {
    }
}
