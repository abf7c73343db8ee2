/*
 * Shows a Swing panel where the user picks what to share: the whole desktop, as a one-row tree
 * whose node holds a check box, or one or more applications from a second tree that is refreshed
 * from the host about once a second. A timer runs UpdaterTask, which asks the host for the
 * application list and posts the result to setApplications through SwingRunnerSupport.invokeLater;
 * setApplications rebuilds both trees and restores selection and expansion by matching application
 * keys. Selection listeners keep the two trees mutually exclusive and drive the OK button. doOk
 * passes either a screen rectangle or the selected application objects to the controller, disables
 * the controls, hides the content and stops the timer. start resets this state and schedules the
 * first poll; doCancel stops polling.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.DisabledIcon;
import com.dormelio.gui.component.DropShadowBorder;
import com.dormelio.gui.swing.CTree;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ShareSelectPanel extends JPanel
{
    /**
     * Zero insets that getScreenRect uses off Unix; only the Unix branch adds to its insets, and
     * it uses a separately fetched object.
     */
    private static final Insets NO_INSETS = new Insets(0, 0, 0, 0);

    /**
     * Source of every localized string and icon used by the panel and its renderers.
     */
    private static I18n i18n = I18n.create(ShareSelectPanel.class);

    /**
     * Shared by all instances; the constructor clips it to the desktop bounds and applies it only
     * when the overlap is non-empty.
     */
    private static Rectangle prevBounds = null;

    /**
     * Placeholder that AppTree paints when there are no applications; setApplications puts it in
     * place of the "getting list" text once the first list arrives.
     */
    private static final String emptyListBkgText =
        i18n.getString(StringsProperties.SHARESELECTDIALOG_EMPTYLISTTEXT);

    /**
     * The expand and collapse labels and tips are swapped on appExpander each time it is pressed,
     * so the button always names the next action.
     */
    private static final String expandAllName =
        i18n.getString(StringsProperties.SHARESELECTDIALOG_EXPANDALLBTN);

    private static final String expandAllTip =
        i18n.getString(StringsProperties.SHARESELECTDIALOG_EXPANDALLTIP);

    private static final String collapseAllName =
        i18n.getString(StringsProperties.SHARESELECTDIALOG_COLLAPSEALLBTN);

    private static final String collapseAllTip =
        i18n.getString(StringsProperties.SHARESELECTDIALOG_COLLAPSEALLTIP);

    /**
     * Enabled only while something is selected in either tree, and placed in the layout only when
     * a controller was given.
     */
    JButton okBtn = new JButton();
    JButton cancelBtn = new JButton();

    /**
     * Never added to the layout directly. It is the user object of the single desktop tree node,
     * which supplies the row's text and icon, and its selected state mirrors the desktop tree
     * selection and decides which branch doOk takes.
     */
    JCheckBox desktop = new JCheckBox();
    /**
     * Set by doOk when the desktop is shared, cleared by doCancel, read through getRegion.
     */
    Rectangle returnRegion = null;
    /**
     * User objects of the selected top-level application nodes at the moment OK succeeded; read
     * through getApplications.
     */
    Object[] returnApps = null;

    /**
     * The root is hidden, so the tree shows only the one desktop child that repopulateDesktopTree
     * adds.
     */
    DefaultMutableTreeNode desktopRoot = new DefaultMutableTreeNode();
    DefaultTreeModel desktopTreeModel = new DefaultTreeModel(desktopRoot);
    DesktopTreeCellRenderer desktopRenderer = new DesktopTreeCellRenderer();
    AppTree desktopTree = new AppTree(desktopTreeModel);
    JScrollPane desktopScroller = new JScrollPane();

    /**
     * Root children hold ApplicationInformation objects; an application with more than one window
     * also gets one WindowTreeNode child per window.
     */
    DefaultMutableTreeNode appRoot = new DefaultMutableTreeNode();
    DefaultTreeModel appTreeModel = new DefaultTreeModel(appRoot);
    AppTreeCellRenderer appRenderer = new AppTreeCellRenderer();
    AppTree appTree = new AppTree(appTreeModel);
    JScrollPane appScroller = new JScrollPane();

    JPanel appPanel = new JPanel();

    JCheckBox excludeMenus = new JCheckBox();

    /**
     * Created in jbInit, so setContainerEnabled needs jbInit to have run first.
     */
    JButton appExpander = null;

    /**
     * Supplies the application list and the exclude-menu-bar capability and setting.
     */
    AppSharingHost host = null;

    /**
     * May be null; then no OK or Cancel buttons are added and choices are not forwarded, though
     * returnRegion and returnApps are still recorded.
     */
    AppShareController ctl = null;
    /**
     * The last array applied by setApplications. It is passed back to host.getApplicationList and
     * compared by reference to skip a rebuild. start resets it to null so that the next list
     * always rebuilds the trees.
     */
    ApplicationInformation[] prevApps = null;

    Frame top = null;
    /**
     * An application whose rendered name is this same String object is drawn with appIcon instead
     * of its own icon.
     */
    String appName = null;
    Icon appIcon = null;
    /**
     * True after a successful OK; setHosting hides the content panel while it is true.
     */
    boolean isHosting = false;

    //instantiate the runnable object for the timertask
    private class UpdaterTask implements Runnable {
        /**
         * Counts back-to-back failures: the first failure retries after one second if the task is
         * running, a second failure in a row cancels the timer, and any success resets it.
         */
        private boolean failed = false;
        /**
         * Volatile because it is written by the timer's cancel and invoke and read inside run and
         * inside the Runnable posted to the Swing event thread.
         */
        private volatile boolean running = false;

        void stop() {
            running = false;
        }

        void start() {
            running = true;
        }

        @Override
        public void run() {
            // Only the host call and the posting are guarded here. On success the next poll is
            // scheduled from the posted Runnable, after the list has been applied, so polls never
            // overlap.
            try {
                updateApps();
                failed = false;
            } catch (Throwable t) {
                LogSupport.exception(this, "run", t, true);
                // Trace: first failure with failed false reschedules in 1000 ms and sets failed
                // true; if the next run also fails, failed is true and the timer is cancelled,
                // which also clears running through UpdateTimer.cancel.
                if (failed) {
                    timer.cancel();
                } else if (running) {
                    timer.scheduleIn(1000);
                }
                failed = true;
            }
        }

        private void updateRegion() {
        }

        private void updateApps() {
            // curApps is final so that the posted Runnable can capture it.
            final ApplicationInformation[] curApps = host.getApplicationList(prevApps, appName);
            SwingRunnerSupport.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setApplications(curApps);
                    // Checked again on the event thread, so a cancel that lands between posting
                    // and running prevents a new schedule.
                    if (running) {
                        //reschedule the updating task to execute after a second
                        timer.scheduleIn(1000);
                    }
                }
            });
        }
    }

    //subclass LightweightTimer and override the cancel and run methods to keep
    //the updater task's running flag in step with the timer
    private class UpdateTimer extends LightweightTimer {
        UpdateTimer(Runnable task) {
            super(task);
        }

        /**
         * Clears running before cancelling, so a Runnable already posted, or the failure path,
         * will not reschedule the timer afterwards.
         */
        public boolean cancel() {
            timerTask.stop();
            return super.cancel();
        }

        /**
         * Raises running before delegating, so the rescheduling checks in UpdaterTask see it set.
         */
        public void invoke() {
            timerTask.start();
            super.invoke();
        }
    }

    //-- member variable for timertask

    UpdaterTask timerTask = new UpdaterTask();
    //pass the updaterTask runnable object to LightweightTimer
    LightweightTimer timer = new UpdateTimer(timerTask);

    /**
     * Builds the UI, reads the exclude-menu-bar setting, wires the tree listeners and starts with
     * nothing selected and OK disabled; it does not poll, which start does. Any exception during
     * setup is logged and swallowed, leaving the panel partly built.
     */
    public ShareSelectPanel(Frame top, String appName, Icon appIcon,
                            AppSharingHost host, AppShareController ctl)
    {
        this.top = top;
        this.appName = appName;
        this.appIcon = appIcon;
        this.host = host;
        this.ctl = ctl;

        try {
            jbInit();

            // if no one can use the menu bar, then don't show the option
            excludeMenus.setVisible(host.isExcludeMenuBarSupported());
            // Visibility is set first, so if the selection changes here, the change listener added
            // in jbInit may write this same value back to the host.
            excludeMenus.setSelected(host.getExcludeMenuBar());

            setupDesktopTreeListeners();
            setupAppTreeListeners();

            // Clearing the check box fires its item listener only if the state changes, so OK is
            // also disabled explicitly.
            desktop.setSelected(false);
            okBtn.setEnabled(false);
            appTree.clearSelection();
            desktopTree.clearSelection();
        } catch (Exception ex) {
            LogSupport.exception(this, "ShareSelectDialog", ex, true);
        }

        // Example: prevBounds (-100,0,400,300) on a desktop (0,0,1920,1080) intersects to
        // (0,0,300,300). A window that lies fully off the desktop gives an empty rectangle and
        // keeps the default bounds.
        if (prevBounds != null) {
            Rectangle dt = GuiUtils.getDesktopBounds();
            Rectangle r = dt.intersection(prevBounds);
            if (!r.isEmpty()) {
                setBounds(r);
            }
        }
    }

    private void setupAppTreeListeners()
    {
        // A double click shares the selection at once. The check on the enabled state stops it
        // after OK has disabled the tree.
        appTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent me)
            {
                if (!appTree.isEnabled()) {
                    return;
                }

                if (me.getClickCount() == 2) {
                    doOk();
                    me.consume();
                }
            }
        });

        appTree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e)
            {
                if (!appTree.isEnabled()) {
                    return;
                }

                // A null new lead path means the selection was cleared, so only the button state
                // is refreshed; a new selection here first clears the other tree.
                if (e.getNewLeadSelectionPath() == null) {
                    updateShareBtnStatus();
                } else {
                    updateAppTree();
                }
            }
        });

        // Space and Enter also trigger doOk, which returns early when nothing usable is selected.
        setupSelectionActivateKeyMap(appTree);
    }

    /**
     * Mirrors setupAppTreeListeners for the one-row desktop tree, except that a new selection
     * clears the application tree.
     */
    private void setupDesktopTreeListeners()
    {
        desktopTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent me)
            {
                if (!desktopTree.isEnabled()) {
                    return;
                }

                if (me.getClickCount() == 2) {
                    doOk();
                    me.consume();
                }
            }
        });

        desktopTree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e)
            {
                if (!desktopTree.isEnabled()) {
                    return;
                }

                if (e.getNewLeadSelectionPath() == null) {
                    updateShareBtnStatus();
                } else {
                    updateDesktopTree();
                }
            }
        });

        setupSelectionActivateKeyMap(desktopTree);
    }

    private void setupSelectionActivateKeyMap(JComponent comp)
    {
        // WHEN_IN_FOCUSED_WINDOW makes these keys act anywhere in the window, not only when this
        // tree has focus; both trees bind the same action name in their own maps.
        KeyStroke space = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        String key = "action-appshare";
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doOk();
            }
        };

        comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(space, key);
        comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(enter, key);
        comp.getActionMap().put(key, action);
    }

    private void updateShareBtnStatus()
    {
        // OK is enabled when either tree has a selection. Changing the check box below also fires
        // its item listener from jbInit, which sets OK from the check box state.
        if (desktopTree.getSelectionCount() == 0 && appTree.getSelectionCount() == 0) {
            okBtn.setEnabled(false);
        } else {
            okBtn.setEnabled(true);
        }
        desktop.setSelected(desktopTree.getSelectionCount() != 0);
    }

    private void updateDesktopTree()
    {
        // Desktop and application choices exclude each other: selecting in one tree clears the
        // other.
        appTree.clearSelection();
        updateShareBtnStatus();
    }

    private void updateAppTree()
    {
        desktopTree.clearSelection();
        // setSelectionPaths inside normalizeAppSelection fires the app tree listener again; the
        // re-entry stops once the selection is already normalized, because setting the same paths
        // fires no change.
        normalizeAppSelection();
        updateShareBtnStatus();
    }

    // reset the panel and schedule the first update
    void start()
    {
        // Reverses what doOk does: shows the content, re-enables every control, clears the app
        // selection, forces the next list to rebuild and schedules the first poll after 250 ms.
        setHosting(false);
        desktop.setSelected(false);
        setContainerEnabled(true, true, true);
        prevApps = null;
        timer.scheduleIn(250);
    }

    void jbInit() throws Exception
    {
        // desktop tree
        desktop.setText(i18n.getString(StringsProperties.SHARESELECTDIALOG_SHAREDESKTOP));
        desktop.setToolTipText(i18n.getString(StringsProperties.SHARESELECTDIALOG_SHAREDESKTOPTIP));
        desktop.setIcon(i18n.getIcon(StringsProperties.APPSHAREMODULE_DESKTOPICON));
        desktop.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // OK follows the check box: selected enables it, deselected disables it.
                okBtn.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        // buttons
        cancelBtn.setText(i18n.getString(StringsProperties.SHARESELECTDIALOG_CANCEL));
        cancelBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cancelBtn_actionPerformed(e);
            }
        });
        okBtn.setEnabled(false);
        okBtn.setText(i18n.getString(StringsProperties.SHARESELECTDIALOG_OK));
        okBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                okBtn_actionPerformed(e);
            }
        });

        // desktop tree
        int dtRowHt = Math.max(16, (desktopTree.getFont().getSize() * 5) / 4) + 2;
        // Row height grows with the font: a 12-point font gives 12*5/4 = 15, raised to 16, plus 2
        // = 18 here; the app tree adds 4 instead, giving 20.
        desktopTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        desktopTree.setRootVisible(false);
        desktopTree.setShowsRootHandles(true);
        desktopTree.setCellRenderer(desktopRenderer);
        desktopTree.setRenderersHaveToolTips(false);
        desktopTree.setRowHeight(dtRowHt);
        desktopTree.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

        // app tree
        int appRowHt = Math.max(16, (appTree.getFont().getSize() * 5) / 4) + 4;
        // Discontiguous selection lets several applications be chosen; window rows are later
        // folded into their applications by normalizeAppSelection.
        appTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        appTree.setRootVisible(false);
        appTree.setShowsRootHandles(true);
        // Shown until the first list arrives, after which setApplications replaces it with
        // emptyListBkgText.
        appTree.emptyText = i18n.getString(StringsProperties.SHARESELECTDIALOG_GETAPPLISTTEXT);
        appTree.setCellRenderer(appRenderer);
        appTree.setRenderersHaveToolTips(true);
        appTree.setToolTipText(i18n.getString(StringsProperties.SHARESELECTDIALOG_APPSTREETIP));
        appTree.setRowHeight(appRowHt);
        appTree.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

        // expand all button
        appExpander = new JButton(expandAllName);
        appExpander.setToolTipText(expandAllTip);
        appExpander.addActionListener(new ActionListener() {
            // State of this listener alone; it flips on every press and so alternates between
            // expanding and collapsing.
            boolean doExpand = true;

            @Override
            public void actionPerformed(ActionEvent ev)
            {
                if (doExpand) {
                    appExpander.setText(collapseAllName);
                    appExpander.setToolTipText(collapseAllTip);
                    doExpand = false;
                    appTree.expandAll();
                } else {
                    appExpander.setText(expandAllName);
                    appExpander.setToolTipText(expandAllTip);
                    doExpand = true;
                    appTree.collapseAll();
                }
            }
        });


        // scrollers
        desktopScroller.setViewportView(desktopTree);
        desktopScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        desktopScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The viewport is one row plus 8 pixels for the 4-pixel top and bottom border, for example
        // 18 + 8 = 26. The fixed maximum height keeps the desktop row from growing.
        desktopScroller.getViewport().setPreferredSize(new Dimension(400, dtRowHt + 8));
        desktopScroller.getViewport().setMinimumSize(new Dimension(256, dtRowHt + 8));
        desktopScroller.getViewport().setMaximumSize(new Dimension(32768, dtRowHt + 8));
        desktopScroller.getViewport().setBackground(desktopTree.getBackground());
        // A press on empty viewport space below the rows clears the selection, which disables OK
        // through the tree listener, and moves focus to the tree.
        desktopScroller.getViewport().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e)
            {
                desktopTree.clearSelection();
                desktopTree.requestFocus();
            }
        });

        appScroller.setViewportView(appTree);
        appScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        appScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Leaves room for at least three rows, for example 3 * 20 = 60 pixels.
        appScroller.getViewport().setPreferredSize(new Dimension(400, appRowHt * 3));
        appScroller.getViewport().setMinimumSize(new Dimension(256, appRowHt * 3));
        appScroller.getViewport().setBackground(appTree.getBackground());
        appScroller.getViewport().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e)
            {
                appTree.clearSelection();
                appTree.requestFocus();
            }
        });


        // options
        excludeMenus.setText(i18n.getString(StringsProperties.SHARESELECTDIALOG_EXCLUDEMENUBAR));
        excludeMenus.setToolTipText(i18n.getString(StringsProperties.SHARESELECTDIALOG_EXCLUDEMENUBARTIP));

        if (host.isExcludeMenuBarSupported()) {
            // Added only when the host supports the option, and it writes to the host only while
            // the check box is visible.
            excludeMenus.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent ev)
                {
                    if (excludeMenus.isVisible()) {
                        host.setExcludeMenuBar(excludeMenus.isSelected());
                    }
                }
            });
        }

        JPanel appBtnPaneContainer = new JPanel(new BorderLayout());
        JPanel appBtnPane = new JPanel(new FlowLayout());
        JPanel appOptionPane = new JPanel(new FlowLayout());

        if (host.isExcludeMenuBarSupported()) {
            appOptionPane.add(excludeMenus);
        }

        appBtnPaneContainer.add(appBtnPane, BorderLayout.EAST);
        appBtnPaneContainer.add(appOptionPane, BorderLayout.WEST);

        // app panel
        String description = i18n.getString(StringsProperties.APPSHAREMODULE_SELECTSHARESCREENTEXT);
        JLabel descLabel = new JLabel(description);
        String availableSharingSelections = i18n.getString(StringsProperties.APPSHAREMODULE_AVAILABLESHARINGSELECTIONSTEXT);
        JLabel titleLabel = new JLabel(availableSharingSelections);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));

        appPanel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        // Every component takes its own full-width row with 12-pixel side insets. Only the app
        // scroller gets vertical weight (0.8), so it takes the extra height. GridBagLayout copies
        // the constraints on each add, which makes it safe to change gbc between adds.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets.top = 12;
        gbc.insets.bottom = 0;
        gbc.insets.left = 12;
        gbc.insets.right = 12;

        appPanel.add(descLabel, gbc);
        appPanel.add(titleLabel, gbc);
        gbc.insets.top = 0;
        gbc.insets.bottom = 0;
        appPanel.add(desktopScroller, gbc);
        gbc.insets.top = 12;
        gbc.weighty = 0.8;
        appPanel.add(appScroller, gbc);
        gbc.insets.top = 0;
        gbc.insets.bottom = 8;
        gbc.weighty = 0.0;
        appPanel.add(appBtnPaneContainer, gbc);

        appPanel.setBorder(BorderFactory.createRaisedBevelBorder());

        // drop shadow wrapper:
        JPanel shadowDropper = new JPanel(new BorderLayout());
        shadowDropper.setOpaque(false);

        shadowDropper.add(appPanel, BorderLayout.CENTER);
        shadowDropper.setBorder(new DropShadowBorder(Color.BLACK, 0.6F, 60.0, 7));

        // grovel up a 3 column grid bag layout in which only
        // the center column has any meaningful content
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(8, 16, 24, 16));
        setLayout(new GridBagLayout());

        gbc = new GridBagConstraints();
        // Both side struts have weightx 0.5 and split the extra width equally, while the center
        // has weight 0 and stays at its preferred width, so the content is centered horizontally.
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0.5;
        gbc.weighty = 1.0;
        add(Box.createHorizontalStrut(8), gbc);
        gbc.weightx = 0.0;
        gbc.weighty = 1.0;
        add(shadowDropper, gbc);
        gbc.weightx = 0.5;
        gbc.weighty = 1.0;
        add(Box.createHorizontalStrut(8), gbc);

        // Without a controller there is nothing to confirm to, so the button pane stays empty.
        if (ctl != null) {
            appBtnPane.add(cancelBtn);
            appBtnPane.add(okBtn);
        }
    }

    void setApplications(final ApplicationInformation[] curApps)
    {
        // On the first call this swaps the "getting list" placeholder for the empty-list text, so
        // an empty tree then reads as no applications.
        if (appTree.emptyText != emptyListBkgText) {
            appTree.emptyText = emptyListBkgText;
        }

        // The same array reference as last time skips the rebuild. curApps must be non-null
        // whenever it differs from prevApps, because repopulateAppTree reads its length.
        if (curApps == prevApps) {
            return;
        }

        // save state
        Object[] expanded = getExpandedApps();
        Object[] selected = getSelectedApps();

        // populate the desktop tree (selected programatically)
        repopulateDesktopTree();

        // populate the app tree
        // This is called on the AWT EventDispatchThread
        repopulateAppTree(curApps);

        // Update the tree on the AwtEventDispatchThread
        setSelectedApps(selected);
        expandApps(expanded);

        prevApps = curApps;
    }

    /**
     * Adds one top-level node per application in array order, then calls nodeStructureChanged so
     * the tree reloads its rows.
     */
    private void repopulateAppTree(ApplicationInformation[] curApps)
    {
        // remove all old nodes
        appRoot.removeAllChildren();

        // add new nodes
        for (int ix = 0; ix < curApps.length; ix++) {
            appRoot.add(createAppNode(curApps[ix]));
        }

        // notify tree of changes
        appTreeModel.nodeStructureChanged(appRoot);
    }

    /**
     * Rebuilt on each list change; the node holds the check box and allows no children.
     */
    private void repopulateDesktopTree()
    {
        desktopRoot.removeAllChildren();

        DefaultMutableTreeNode node = new DefaultMutableTreeNode(desktop, false);
        desktopRoot.add(node);
        desktopTreeModel.nodeStructureChanged(desktopRoot);
    }

    /**
     * Only applications with more than one window get window children, so a single-window
     * application stays a leaf and gets the leaf tooltip.
     */
    private MutableTreeNode createAppNode(ApplicationInformation app)
    {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(app, true);
        int nWins = app.getWindowCount();
        if (nWins > 1) {
            for (int ix = 0; ix < nWins; ix++) {
                node.add(new WindowTreeNode(app.getWindowTitle(ix),
                                            app.getAppName(),
                                            app.getWindowIcon(ix)));
            }
        }

        return node;
    }

    /**
     * Folds every selected row up to its depth-2 path (root, application). Example: selecting rows
     * root/Editor/Win2 and root/Editor gives just root/Editor once. Paths shorter than 2 (the
     * hidden root) are dropped, and if nothing is left the selection is cleared.
     */
    private void normalizeAppSelection()
    {
        int[] indices = appTree.getSelectionRows();

        if (indices == null || indices.length == 0) {
            return;
        }

        ArrayList selectedPaths = new ArrayList(indices.length);

        for (int ix = 0; ix < indices.length; ix++) {
            TreePath path = appTree.getPathForRow(indices[ix]);

            if (path.getPathCount() < 2) {
                continue;
            }

            while (path.getPathCount() > 2) {
                path = path.getParentPath();
            }

            if (selectedPaths.contains(path)) {
                continue;
            }

            selectedPaths.add(path);
        }

        if (selectedPaths.isEmpty()) {
            appTree.clearSelection();
        } else {
            TreePath paths[] = new TreePath[selectedPaths.size()];
            paths = (TreePath[]) selectedPaths.toArray(paths);
            appTree.setSelectionPaths(paths);
        }
    }

    /**
     * Collects only rows that are direct children of appRoot, so window rows are ignored; doOk
     * normalizes first for that reason. Returns null rather than an empty array when nothing
     * qualifies.
     */
    private Object[] getSelectedApps()
    {
        int indices[] = appTree.getSelectionRows();

        if (indices == null || indices.length == 0) {
            return null;
        }

        ArrayList items = new ArrayList(indices.length);

        for (int i = 0; i < indices.length; i++) {
            TreePath path = appTree.getPathForRow(indices[i]);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            if (appRoot.isNodeChild(node)) {
                items.add(node.getUserObject());
            }
        }

        if (items.size() == 0) {
            return null;
        }

        return items.toArray();
    }

    /**
     * Clears first, then reselects each saved application still found in the rebuilt tree;
     * applications that have vanished are skipped.
     */
    private void setSelectedApps(Object[] selected)
    {
        appTree.clearSelection();

        if (selected == null) {
            return;
        }

        if (selected.length == 0) {
            return;
        }

        ArrayList selectedPaths = new ArrayList(selected.length);

        for (int ix = 0; ix < selected.length; ix++) {
            TreePath path = getPathToApp(selected[ix]);
            if (path != null) {
                selectedPaths.add(path);
            }
        }

        if (selectedPaths.size() == 0) {
            return;
        }

        TreePath paths[] = new TreePath[selectedPaths.size()];
        paths = (TreePath[]) selectedPaths.toArray(paths);
        appTree.setSelectionPaths(paths);
    }

    /**
     * Considers only expanded direct children of the root, skipping null user objects and
     * duplicates. Returns null when the root path is not expanded or no application is expanded.
     */
    private Object[] getExpandedApps()
    {
        // find out what apps are expanded
        ArrayList expandedApps = new ArrayList();

        TreePath path = new TreePath(new Object[]{ appRoot });
        Enumeration e = appTree.getExpandedDescendants(path);

        if (e == null) {
            return null;
        }

        while (e.hasMoreElements()) {
            path = (TreePath) e.nextElement();
            DefaultMutableTreeNode node =
                (DefaultMutableTreeNode) path.getLastPathComponent();
            if (!appRoot.isNodeChild(node)) {
                continue;
            }

            Object app = node.getUserObject();
            if (app == null || expandedApps.contains(app)) {
                continue;
            }

            expandedApps.add(app);
        }

        if (expandedApps.isEmpty()) {
            return null;
        }

        return expandedApps.toArray();
    }

    /**
     * A null array means nothing was expanded; applications no longer present are skipped.
     */
    private void expandApps(Object[] toExpand)
    {
        if (toExpand == null) {
            return;
        }

        for (int ix = 0; ix < toExpand.length; ix++) {
            TreePath path = getPathToApp(toExpand[ix]);
            if (path != null) {
                appTree.expandPath(path);
            }
        }
    }

    /**
     * Compares by getKey when the saved object is an ApplicationInformation with a non-null key
     * and the node also holds one; otherwise it falls back to equals. The first matching child
     * wins.
     */
    private TreePath getPathToApp(Object app)
    {
        if (app == null) {
            return null;
        }

        Object appKey = null;
        if (app instanceof ApplicationInformation) {
            appKey = ((ApplicationInformation) app).getKey();
        }

        for (int ix = 0; ix < appRoot.getChildCount(); ix++) {
            DefaultMutableTreeNode node =
                (DefaultMutableTreeNode) appRoot.getChildAt(ix);
            Object user = node.getUserObject();
            if (user == null) {
                continue;
            }

            boolean mustAdd = false;

            if (appKey != null && user instanceof ApplicationInformation) {
                Object userKey = ((ApplicationInformation) user).getKey();
                mustAdd = appKey.equals(userKey);
            } else {
                mustAdd = app.equals(user);
            }

            if (mustAdd) {
                return new TreePath(node.getPath());
            }
        }

        return null;
    }

    /**
     * Null unless the desktop was shared by the last successful OK, or after a cancel.
     */
    Rectangle getRegion()
    {
        return returnRegion;
    }

    /**
     * Covers the full primary screen from Toolkit. On Unix it is shrunk by the screen insets plus
     * 3 pixels per side. Example: a 1920x1080 screen with a top inset of 24 gives
     * (3,27,1914,1050).
     */
    Rectangle getScreenRect()
    {
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        Insets ins;
        if (Platform.getPlatform() == Platform.PLATFORM_UNIX) {
            ins = GuiUtils. getScreenInsets(null);
            ins.top += 3;
            ins.left += 3;
            ins.bottom += 3;
            ins.right += 3;
        } else {
            ins = NO_INSETS;
        }
        return new Rectangle(ins.left, ins.top,
                             size.width - ins.left - ins.right,
                             size.height - ins.top - ins.bottom);
    }

    /**
     * The objects last chosen by doOk; doCancel leaves this unchanged.
     */
    Object[] getApplications()
    {
        return returnApps;
    }

    boolean isHosting()
    {
        return isHosting;
    }

    /**
     * Hides the whole selection content while hosting and shows it again otherwise.
     */
    void setHosting(boolean isHosting)
    {
        this.isHosting = isHosting;
        appPanel.setVisible(!isHosting);
    }

    /**
     * Always disables OK. status applies to the app tree, the expander and the option, and toAll
     * extends it to the desktop tree and both scrollers. start passes (true, true, true) and doOk
     * passes (true, false, false).
     */
    private void setContainerEnabled(boolean toAll, boolean status,
                                     boolean clearSelection)
    {
        okBtn.setEnabled(false);
        appTree.setEnabled(status);
        appExpander.setEnabled(status);
        excludeMenus.setEnabled(status);
        if (clearSelection) {
            appTree.clearSelection();
        }

        if (toAll) {
            desktopScroller.setEnabled(status);
            desktopTree.setEnabled(status);
            appScroller.setEnabled(status);
        }
    }

    void cancelBtn_actionPerformed(ActionEvent e)
    {
        doCancel();
    }

    /**
     * Stops polling and clears the region before telling the controller; returnApps is left as it
     * was.
     */
    void doCancel()
    {
        returnRegion = null;
        timer.cancel();
        if (ctl != null) {
            ctl.cancel();
        }
    }

    void okBtn_actionPerformed(ActionEvent e)
    {
        doOk();
    }

    /**
     * Early returns for an empty region or no applications leave the timer running and the
     * controls enabled. On success the disabled trees ignore further clicks and keys through their
     * enabled checks. A Throwable is logged, and then timer.cancel is not reached.
     */
    void doOk()
    {
        try {
            if (desktop.isSelected()) {
                Rectangle tmpRegion = getScreenRect();

                if (tmpRegion == null) {
                    return;
                }

                if (tmpRegion.isEmpty()) {
                    return;
                }

                returnRegion = tmpRegion;
                if (ctl != null) {
                    ctl.selectRegion(returnRegion);
                }
                setContainerEnabled(true, false, false);
                setHosting(true);
            } else {
                // Window rows are first replaced by their applications so that getSelectedApps
                // sees top-level nodes.
                normalizeAppSelection();
                returnApps = getSelectedApps();
                if (returnApps == null || returnApps.length == 0) {
                    return;
                }
                if (ctl != null) {
                    ctl.selectApps(returnApps);
                }
                setContainerEnabled(true, false, false);
                setHosting(true);
            }
            timer.cancel();
        } catch (Throwable t) {
            LogSupport.exception(this, "doOk", t, true);
        }
    }

    /**
     * Empty text gives 0. Unparsable or negative text resets the field to dft and returns the
     * negative number, for example "abc" gives -1 and "-5" gives -5, while "42" gives 42.
     */
    int getValue(JTextField fld, int dft)
    {
        String text = fld.getText();
        int value = -1;

        if (text == null || text.equals("")) {
            return 0;
        }

        try {
            value = Integer.parseInt(text, 10);
        } catch (Exception ex) {
            value = -1;
        }

        if (value < 0) {
            fld.setText(Integer.toString(dft));
            return value;
        }

        return value;
    }

    // -- inner classes ------------------------------------------------------

    private class AppTree extends CTree
    {
        /**
         * Painted when appRoot has no children; a null or empty value paints nothing. The desktop
         * tree is also an AppTree but never sets this, so it never paints the text.
         */
        String emptyText = null;

        AppTree(TreeModel model)
        {
            super(model);
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            if (emptyText != null && emptyText.length() > 0) {
                if (appRoot.getChildCount() == 0) {
                    Insets insets = getInsets();
                    Dimension dim = new Dimension(getWidth(), getHeight());

                    dim.width -= insets.left + insets.right;
                    dim.height -= insets.top + insets.bottom;

                    Graphics gc = g.create();
                    gc.setColor(Color.GRAY);
                    Font f = getFont();
                    gc.setFont(f);
                    FontMetrics fm = gc.getFontMetrics();
                    int w = fm.stringWidth(emptyText);
                    // Centered horizontally within the insets, for example width 400 and text
                    // width 200 give x = 100. The baseline sits one leading plus ascent below the
                    // top inset.
                    int x = insets.left + (dim.width - w) / 2;
                    int y = insets.top + fm.getLeading() + fm.getAscent();

                    gc.drawString(emptyText, x, y);
                }
            }
        }
    }

    /**
     * Takes the row text and icon from the check box user object and derives a disabled icon, so
     * the row greys out when the tree is disabled.
     */
    private class DesktopTreeCellRenderer extends DefaultTreeCellRenderer
    {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object val,
                                                      boolean selected,
                                                      boolean expanded,
                                                      boolean leaf,
                                                      int row,
                                                      boolean hasFocus)
        {
            JCheckBox app = null;
            String name = null;

            if (val instanceof DefaultMutableTreeNode) {
                Object userObj = ((DefaultMutableTreeNode) val).getUserObject();

                if (userObj instanceof JCheckBox) {
                    app = (JCheckBox) userObj;
                    name = app.getText();
                }
            }

            Component comp =
                super.getTreeCellRendererComponent(tree, val, selected, expanded,
                                                   leaf, row, hasFocus);
            if (comp instanceof JLabel) {
                JLabel lbl = (JLabel) comp;
                Icon icon = null;
                Icon disabled = null;

                if (app != null) {
                    icon = app.getIcon();
                }

                if (icon != null && comp instanceof JComponent) {
                    disabled = DisabledIcon.getDisabledIcon(icon, (JComponent) comp);
                }

                // Set after super, which set the text from the node's toString.
                lbl.setText(name);
                lbl.setIcon(icon);
                lbl.setDisabledIcon(disabled);
            }

            return comp;
        }
    }

    /**
     * Works out a name (application name, else the first window title, else toString) that chooses
     * the icon and fills the tooltip. The label text itself stays as set by super from the node's
     * user object, so a window row shows its title.
     */
    private class AppTreeCellRenderer extends DefaultTreeCellRenderer
    {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object val,
                                                      boolean selected,
                                                      boolean expanded,
                                                      boolean leaf,
                                                      int row,
                                                      boolean hasFocus)
        {
            ApplicationInformation app = null;
            WindowTreeNode winInfo = null;
            String name = null;
            boolean isApp = false;

            if (val instanceof WindowTreeNode) {
                winInfo = (WindowTreeNode) val;
                name = winInfo.getAppName();
                if (name == null) {
                    name = val.toString();
                }
            } else if (val instanceof DefaultMutableTreeNode) {
                Object userObj = ((DefaultMutableTreeNode) val).getUserObject();

                if (userObj instanceof ApplicationInformation) {
                    isApp = true;
                    app = (ApplicationInformation) userObj;
                    name = app.getAppName();

                    if (name == null) {
                        if (app.getWindowCount() > 0) {
                            name = app.getWindowTitle(0);
                        } else {
                            name = app.toString();
                        }
                    }
                } else {
                    name = val.toString();
                }
            } else if (val != null) {
                name = val.toString();
            } else {
                name = "???";
            }

            Component comp =
                super.getTreeCellRendererComponent(tree, val, selected, expanded,
                                                   leaf, row, hasFocus);
            if (comp instanceof JLabel) {
                JLabel lbl = (JLabel) comp;
                Icon icon = null;
                Icon disabled = null;

                if (isApp) {
                    // A name that is the same String object as appName selects this panel's own
                    // appIcon.
                    if (name == appName) {
                        icon = appIcon;
                    } else {
                        icon = app.getAppIcon();
                    }
                } else if (winInfo != null) {
                    icon = winInfo.getWindowIcon();
                    // Window rows are drawn in gray. The renderer component is reused, and super
                    // sets its foreground again on each call, so the gray does not carry over to
                    // other rows.
                    comp.setForeground(Color.GRAY);
                }

                if (icon != null && comp instanceof JComponent) {
                    disabled = DisabledIcon.getDisabledIcon(icon, (JComponent) comp);
                }

                lbl.setIcon(icon);
                lbl.setDisabledIcon(disabled);
            }

            if (comp instanceof JComponent) {
                String tip;

                // Leaves, meaning window rows and single-window applications, get one tip, and
                // expanded and collapsed applications each get another, all formatted with name.
                if (leaf) {
                    tip = i18n.getString(StringsProperties.SHARESELECTDIALOG_APPSTREEAPPTIP,
                                              new Object[]{name});
                } else if (expanded) {
                    tip = i18n.getString(StringsProperties.SHARESELECTDIALOG_APPSTREEAPPOPENTIP,
                                                  new Object[]{name});
                } else {
                    tip = i18n.getString(StringsProperties.SHARESELECTDIALOG_APPSTREEAPPCLOSEDTIP,
                                                      new Object[]{name});
                }

                ((JComponent) comp).setToolTipText(tip);
            }

            return comp;
        }
    }

    /**
     * The user object is the window title, which becomes the label text. The application name and
     * icon are kept for the tooltip and icon, and the node allows no children.
     */
    private static class WindowTreeNode extends DefaultMutableTreeNode
    {
        String app = null;
        Icon icon = null;

        WindowTreeNode(String title, String appName, Icon winIcon)
        {
            super(title, false);
            this.app = appName;
            this.icon = winIcon;
        }

        String getAppName()
        {
            return app;
        }

        Icon getWindowIcon()
        {
            return icon;
        }
    }
}
