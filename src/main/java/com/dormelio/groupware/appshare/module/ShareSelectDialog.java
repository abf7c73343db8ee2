/*
 * Modeless dialog where the user picks what to share: the whole desktop through a checkbox, one or
 * more applications from a tree on the first tab, or a rectangle on the second tab, drawn in a
 * region browser or typed into four coordinate fields. show() reads the host's capability level
 * and skips the dialog entirely at levels 0 and 1; otherwise it enables the tabs and restores the
 * last used one. While the dialog is visible, an UpdaterTask on a LightweightTimer polls the host
 * for the application list or the window rectangles, applies each result on the Swing thread, and
 * then reschedules itself one second later. The controller is told the outcome at most once,
 * through selectApps, selectRegion or cancel, because every path that calls one of these first
 * sets the ctl field to null. The last window bounds, the last tab and the snapshot setting are
 * static, so they carry over to the next instance of the dialog.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.gui.component.AlphaIcon;
import com.dormelio.gui.swing.CTabbedPane;
import com.dormelio.gui.swing.CTree;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.imps.Imps;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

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
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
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

public class ShareSelectDialog extends EasyDialog implements RegionListener
{
    private static I18n i18n = new I18n(ShareSelectDialog.class);

    /**
     * Tab indices passed to setEnabledAt and compared with getSelectedIndex; they hold only
     * because jbInit adds the apps panel first and the region panel second.
     */
    private static final int APPS_TAB = 0;
    private static final int REGION_TAB = 1;
    /**
     * Zoom sizes handed to region.setZoomSize when the small or large radio button is selected;
     * the off button sets a size of 0 instead.
     */
    private static final int SMALL_ZOOM_SIZE = 64;
    private static final int LARGE_ZOOM_SIZE = 128;

    /**
     * Static, so the snapshot choice survives across dialog instances; the user can change it only
     * when the REGION_SNAP debug switch shows the checkbox, and otherwise the default of true is
     * applied.
     */
    private static boolean usingScreenShot = true;
    /**
     * Bounds recorded by hide(); the constructor clips them to the current desktop before reusing
     * them.
     */
    private static Rectangle prevBounds = null;
    /**
     * Tab index recorded by hide(); -1 means nothing is recorded yet, which sends show() to its
     * default branch.
     */
    private static int prevTab = -1;

    /**
     * Replaces the loading text once the first application list arrives; setApplications compares
     * it by reference, so this one String instance must be the one assigned.
     */
    private static final String emptyListBkgText =
            i18n.getString("ShareSelectDialog.emptyListText");

    private static final String expandAllName =
            i18n.getString("ShareSelectDialog.expandAllBtn");
    private static final String expandAllTip =
            i18n.getString("ShareSelectDialog.expandAllTip");
    private static final String collapseAllName =
            i18n.getString("ShareSelectDialog.collapseAllBtn");
    private static final String collapseAllTip =
            i18n.getString("ShareSelectDialog.collapseAllTip");

    //------------------------------------------------------------------------
    //  Instance variables
    JButton okBtn = new JButton();
    JButton cancelBtn = new JButton();
    JButton optionsBtn = new JButton();
    JPanel regionPanel = new JPanel();
    BorderLayout regionLayout = new BorderLayout();
    JCheckBox desktop = new JCheckBox();
    JPanel regionBox = new JPanel();
    BorderLayout regionBoxLayout = new BorderLayout();
    RegionBrowser region = new RegionBrowser();
    JPanel browserPanel = new JPanel();
    BorderLayout browserLayout = new BorderLayout();
    JPanel coordPanel = new JPanel();
    JTextField rgnX = new JTextField();
    JTextField rgnY = new JTextField();
    JTextField rgnW = new JTextField();
    JTextField rgnH = new JTextField();
    GridBagLayout coordlayout = new GridBagLayout();
    /**
     * Result slots read through getRegion and getApplications after the dialog hides; doOkApply
     * fills them, and doCancel nulls returnRegion.
     */
    Rectangle returnRegion = null;
    Object[] returnApps = null;
    JLabel positionLabel = new JLabel();
    JLabel sizeLabel = new JLabel();
    JLabel zoomLabel;
    ButtonGroup zoomGroup = new ButtonGroup();
    JRadioButton zoomOff = new JRadioButton();
    JRadioButton zoomSmall = new JRadioButton();
    JRadioButton zoomLarge = new JRadioButton();
    JCheckBox snapShotCheckBox = new JCheckBox();
    CTabbedPane tabs = new CTabbedPane();
    /**
     * The invisible root's direct children are application nodes whose user object is an
     * ApplicationInformation; window nodes sit one level below, so a TreePath of length 2 always
     * ends at an application node.
     */
    DefaultMutableTreeNode appRoot = new DefaultMutableTreeNode();
    DefaultTreeModel appTreeModel = new DefaultTreeModel(appRoot);
    AppTreeCellRenderer appRenderer = new AppTreeCellRenderer();
    AppTree appTree = new AppTree(appTreeModel);
    JScrollPane appScroller = new JScrollPane();
    JPanel appPanel = new JPanel();
    BorderLayout appLayout = new BorderLayout();
    JCheckBox excludeMenuBar = new JCheckBox();
    JButton appExpander = null;
    JCheckBox presentShare = new JCheckBox();

    /**
     * host supplies the capability level, the application list, the window rectangles and the
     * menu-bar setting; ctl receives the single outcome and is nulled just before it is told, so a
     * later hide, dispose or close cannot report a second one.
     */
    AppSharingHost host = null;
    AppShareController ctl = null;
    /**
     * The array last passed to setApplications; it is handed back to host.getApplicationList and
     * compared by reference to skip rebuilds, and show() resets it to null so that the first list
     * after showing always rebuilds the tree.
     */
    ApplicationInformation[] prevApps = null;
    Frame top = null;
    /**
     * Constructor arguments: appName is passed to getApplicationList, and appIcon replaces the
     * icon of an application row whose name is this same String object.
     */
    String appName = null;
    Icon appIcon = null;

    /**
     * Create, but don't initialize the timer.  This will be done on show().
     */
    UpdaterTask timerTask = new UpdaterTask();

    /**
     * cancel also stops the task, so a result still queued on the Swing thread sees running ==
     * false and does not schedule another round after the timer was cancelled.
     */
    LightweightTimer timer = new LightweightTimer(timerTask)
    {
        public boolean cancel()
        {
            timerTask.stop();
            return super.cancel();
        }
    };

    //------------------------------------------------------------------------

    /**
     * Construct the dialog
     */
    public ShareSelectDialog(Frame parent, String title,
                             String appName, Icon appIcon,
                             AppSharingHost host, AppShareController ctl)
    {
        super(parent, title, false);

        setResizable(true);

        top = parent;
        this.appName = appName;
        this.appIcon = appIcon;
        this.host = host;
        this.ctl = ctl;

        // Initialize the components created in builder...
        try
        {
            // Runs only after host and ctl are assigned, because jbInit reads both: ctl picks the
            // Cancel or Close label, decides whether OK and Options are added and enables the
            // region editors, and host decides whether the menu-bar listener is attached.
            jbInit();

            // The menu-bar option is shown only when the host supports it, and it starts with the
            // host's current setting.
            excludeMenuBar.setVisible(host.isExcludeMenuBarSupported());
            excludeMenuBar.setSelected(host.getExcludeMenuBar());

            // Add other misc listeners for ShareSelectDialog...
            region.addRegionListener(this);
            // An action fired by the region browser commits the same way the OK button does.
            region.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    doOk();
                }
            });

            // Add a listener to the selection model...
            appTree.getSelectionModel().
                    addTreeSelectionListener(new TreeSelectionListener()
                    {
                        // Collapses window rows into their application rows first, so the OK state
                        // below reflects application selections only; OK is enabled exactly when
                        // at least one row stays selected.
                        public void valueChanged(TreeSelectionEvent ev)
                        {
                            normalizeAppSelection();
                            if (appTree.getSelectionCount() == 0)
                            {
                                okBtn.setEnabled(false);
                            }
                            else
                            {
                                okBtn.setEnabled(true);
                            }
                        }
                    });

            appTree.addMouseListener(new MouseAdapter()
            {
                /**
                 * Check <i>ev</i> to see whether it indicates an expand/collapse click on an
                 * application tree node.  If it does, reveal (hide) the menubar inclusion option.
                 *
                 * @param ev the event to check
                 */
                public void mouseReleased(MouseEvent ev)
                {
                    Point pt = new Point(ev.getX(), ev.getY());
                    // If the click was within the tree proper, see where it landed...
                    TreePath tp = appTree.getPathForLocation(pt.x, pt.y);
                    // A path of length 2 is an application row; clicks on window rows or on empty
                    // space leave the option's visibility as it is, and expanding an application
                    // hides nothing when the host lacks support.
                    if (tp != null && tp.getPathCount() == 2)
                    {
                        // Path is an app node...
                        if (appTree.isExpanded(tp))
                        {
                            excludeMenuBar.setVisible(host.isExcludeMenuBarSupported());
                        }
                        else
                        {
                            excludeMenuBar.setVisible(false);
                        }
                    }
                }
            });

            tabs.addChangeListener(new ChangeListener()
            {
                // Switching tabs discards every pending choice, so a selection made on one tab can
                // never be committed from the other; unchecking desktop also runs
                // desktop_itemStateChanged, which re-enables the controls it had disabled.
                public void stateChanged(ChangeEvent ev)
                {
                    okBtn.setEnabled(false);
                    desktop.setSelected(false);
                    region.setRegion(new Rectangle());
                    appTree.clearSelection();
                }
            });

            pack();
        }
        catch (Exception ex)
        {
            // A failure while building the dialog is only logged; the constructor still returns,
            // possibly with a half-built layout.
            Debug.exception(this, "ShareSelectDialog", ex, true);
        }

        // Restores the last size clipped to today's desktop: prevBounds (1800,100,400,300) on a
        // (0,0,1920,1080) desktop becomes (1800,100,120,300), while bounds lying wholly off the
        // desktop give an empty intersection and the packed size is kept.
        if (prevBounds != null)
        {
            Rectangle dt = Compatibility.getDesktopBounds();
            Rectangle r = dt.intersection(prevBounds);
            if (!r.isEmpty())
            {
                setBounds(r);
            }
        }
    }

    /**
     * Dispose
     */
    public void dispose()
    {
        // The finally clause ensures super.dispose runs even if releasing the browser or the timer
        // throws.
        try
        {
            region.dispose();

            // Stop the timer task
            timer.cancel();

            // If no outcome was delivered yet, disposing reports a cancel; after OK or Cancel, ctl
            // is already null and nothing more is sent.
            if (ctl != null)
            {
                AppShareController tmp = ctl;
                ctl = null;

                tmp.cancel();
            }
        }
        finally
        {
            super.dispose();
        }
    }

    /**
     * Override the <i>show()</i> method so we can determine what capabilities
     * are available and enable/disable components accordingly.
     */
    public void show()
    {
        int capabilities = host.getCapabilities();

        // Level 0 means nothing can be shared: the controller is cancelled and the dialog is never
        // shown.
        if (capabilities == 0)
        {
            // No share capabilities -- cancel.
            if (ctl != null)
            {
                AppShareController tmp = ctl;
                ctl = null;

                tmp.cancel();
            }
            return;
        }

        else if (capabilities == 1)
        {
            // Only the whole desktop can be shared -- select it directly.
            if (ctl != null)
            {
                AppShareController tmp = ctl;
                ctl = null;

                tmp.selectRegion(getScreenRect());
            }
            return;
        }

        // Regions need capability 2 or better, applications need 3 or better
        tabs.setEnabledAt(REGION_TAB, capabilities >= 2);
        tabs.setEnabledAt(APPS_TAB, capabilities >= 3);

        // Select the last selected tab (if enabled), or choose the first enabled tab
        switch (prevTab)
        {
            case APPS_TAB:
                if (capabilities >= 3)
                {
                    tabs.setSelectedComponent(appPanel);
                }
                break;

            case REGION_TAB:
                if (capabilities >= 2)
                {
                    tabs.setSelectedComponent(regionPanel);
                }
                break;

            default:
                if (capabilities < 3)
                {
                    tabs.setSelectedComponent(regionPanel);
                }
                else
                {
                    tabs.setSelectedComponent(appPanel);
                }
                break;
        }

        super.show();

        // Forces the next application list to rebuild the tree even if the host returns the array
        // it returned last time.
        prevApps = null;

        // Start the timer in 1/4 second
        // (notice that the parameter, delay, is in millisecs)
        // This task is rescheduled in the tasks's run() method
        timer.scheduleIn(250);
    }

    /**
     * Override the <i>hide()</i> method to record the last used size.
     */
    public void hide()
    {
        // Bounds are read before hiding, while the window still reports its on-screen geometry.
        Rectangle bounds = getBounds();

        super.hide();

        // Record the most recently used size.
        if (prevBounds == null)
        {
            prevBounds = new Rectangle(bounds);
        }
        else
        {
            prevBounds.setBounds(bounds);
        }

        prevTab = tabs.getSelectedIndex();

        // Stop the timer task
        timer.cancel();

        // Closing without a committed choice reports a cancel; doOkApply nulls ctl before hiding,
        // so a hide that follows OK sends nothing more.
        if (ctl != null)
        {
            AppShareController tmp = ctl;
            ctl = null;

            tmp.cancel();
        }
    }

    /**
     * Overide the window process event method to handle window close.
     */
    protected void processWindowEvent(WindowEvent e)
    {
        // The window's close box goes through doCancel, so closing counts as a cancel and clears
        // returnRegion.
        super.processWindowEvent(e);

        switch (e.getID())
        {
            case WindowEvent.WINDOW_CLOSING:
                doCancel();
                break;
        }
    }

    //----------------------------------------------------------------------
    // Component initialization
    //----------------------------------------------------------------------
    void jbInit() throws Exception
    {
        // OK starts disabled and is enabled only by a tree selection, a non-empty region, the
        // desktop checkbox or the select-all shortcut.
        okBtn.setEnabled(false);
        okBtn.setText(i18n.getString("ShareSelectDialog.OK"));
        okBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                okBtn_actionPerformed(e);
            }
        });

        // Button label is "Cancel" when there is a controller, "Close" otherwise
        if (ctl == null)
        {
            cancelBtn.setText(i18n.getString("ShareSelectDialog.close"));
        }
        else
        {
            cancelBtn.setText(i18n.getString("ShareSelectDialog.cancel"));
        }

        cancelBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancelBtn_actionPerformed(e);
            }
        });

        optionsBtn.setText(i18n.getString("ShareSelectDialog.options"));
        optionsBtn.setToolTipText(i18n.getString("ShareSelectDialog.optionsTip"));
        optionsBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                // The Options button is added to the dialog only when ctl was non-null during
                // construction.
                ctl.showOptions(ShareSelectDialog.this);
            }
        });

        desktop.setText(i18n.getString("ShareSelectDialog.shareDesktop"));
        desktop.setToolTipText(i18n.getString("ShareSelectDialog.shareDesktopTip"));
        desktop.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                desktop_itemStateChanged(e);
            }
        });

        regionLayout.setVgap(6);
        regionPanel.setLayout(regionLayout);

        regionPanel.setBorder(BorderFactory.createEmptyBorder(4, 10, 10, 10));

        // Add handler that allows the user to select the entire desktop
        // on the regions tab via accelerator
        ActionMap aMap = regionPanel.getActionMap();
        InputMap iMap = regionPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        Action selectAllAction = new AbstractAction("select-entire-desktop")
        {
            public void actionPerformed(ActionEvent ev)
            {
                Rectangle bnds = getScreenRect();
                region.setRegion(bnds);
                okBtn.setEnabled(true);
                rgnX.setText(Integer.toString(bnds.x));
                rgnY.setText(Integer.toString(bnds.y));
                rgnW.setText(Integer.toString(bnds.width));
                rgnH.setText(Integer.toString(bnds.height));
            }
        };
        aMap.put(selectAllAction.getValue(Action.NAME), selectAllAction);
        int accelMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        KeyStroke ctrlA = KeyStroke.getKeyStroke(KeyEvent.VK_A, accelMask);
        iMap.put(ctrlA, selectAllAction.getValue(Action.NAME));

        browserLayout.setVgap(6);
        browserPanel.setLayout(browserLayout);
        // Without a controller the region browser and the coordinate fields are disabled, so the
        // region tab becomes view-only.
        region.setEnabled(ctl != null);

        coordPanel.setLayout(coordlayout);
        positionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        positionLabel.setText(i18n.getString("ShareSelectDialog.position"));
        sizeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        sizeLabel.setText(i18n.getString("ShareSelectDialog.size"));

        // Zoom row: the label in column 0, the three choices in a grid in column 1, and glue with
        // weight 1.0 in column 2 that takes the extra width, keeping the controls at the left.
        JPanel zoomPanel = new JPanel(new GridBagLayout());

        zoomLabel = new JLabel(i18n.getString("ShareSelectDialog.zoomLabel"));

        zoomOff.setText(i18n.getString("ShareSelectDialog.zoomOff"));
        zoomSmall.setText(i18n.getString("ShareSelectDialog.zoomSmall"));
        zoomLarge.setText(i18n.getString("ShareSelectDialog.zoomLarge"));

        zoomGroup.add(zoomOff);
        zoomGroup.add(zoomSmall);
        zoomGroup.add(zoomLarge);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        zoomPanel.add(zoomLabel, gbc);

        JPanel zoomChoicesPanel = new JPanel(new GridLayout(1, 0, 6, 0));

        zoomChoicesPanel.add(zoomOff);
        zoomChoicesPanel.add(zoomSmall);
        zoomChoicesPanel.add(zoomLarge);

        gbc.gridx = 1;
        gbc.insets.left = 6;
        zoomPanel.add(zoomChoicesPanel, gbc);

        gbc.gridx = 2;
        gbc.weightx = 1.0;
        zoomPanel.add(Box.createHorizontalGlue(), gbc);

        presentShare.setText(i18n.getString("ShareSelectDialog.presentShareCheckBox"));
        presentShare.setToolTipText(i18n.getString("ShareSelectDialog.presentShareTip"));

        PresentationModeAPI presentMode =
                (PresentationModeAPI) Imps.findBest(PresentationModeAPI.class);
        // Only offer presenting the share when presentation mode is available and permitted
        presentShare.setVisible(presentMode != null &&
                presentMode.isAvailable() &&
                presentMode.isPresentationPermitted());

        // Set before the change listeners are attached, so this initial selection does not call
        // setZoomSize.
        zoomOff.setSelected(true);
        // Set the actual zoom property value:
        region.setZoom(false);

        // Shared by all three buttons; it recomputes the size from whichever button is selected
        // rather than from the event source, so any state change on any of them leaves a
        // consistent value (small 64, large 128, off 0).
        ChangeListener zoomChanged = new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                if (zoomSmall.isSelected())
                {
                    region.setZoomSize(SMALL_ZOOM_SIZE);
                }
                else if (zoomLarge.isSelected())
                {
                    region.setZoomSize(LARGE_ZOOM_SIZE);
                }
                else
                {
                    region.setZoomSize(0);
                }
            }
        };

        zoomOff.addChangeListener(zoomChanged);
        zoomSmall.addChangeListener(zoomChanged);
        zoomLarge.addChangeListener(zoomChanged);

        zoomOff.setToolTipText(i18n.getString("ShareSelectDialog.zoomOffTip"));
        zoomSmall.setToolTipText(i18n.getString("ShareSelectDialog.zoomSmallTip"));
        zoomLarge.setToolTipText(i18n.getString("ShareSelectDialog.zoomLargeTip"));

        JPanel snapShotPanel = new JPanel(new GridBagLayout());

        snapShotCheckBox.setText(i18n.getString("ShareSelectDialog.snapShotBtn"));
        snapShotCheckBox.setToolTipText(i18n.getString("ShareSelectDialog.snapShotTip"));
        // Set the actual property value:
        region.setUsingSnapShot(usingScreenShot);

        // When the debug switch shows the checkbox, the listener is run once with a null event to
        // bring the zoom buttons in line with the stored setting: with usingScreenShot false, zoom
        // is forced off and small and large are disabled.
        if (AppShareDebug.REGION_SNAP.show())
        {
            snapShotCheckBox.setSelected(usingScreenShot);

            ActionListener snapShotCheckAction = new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    usingScreenShot = snapShotCheckBox.isSelected();
                    if (!usingScreenShot)
                    {
                        zoomOff.setSelected(true);
                    }
                    zoomSmall.setEnabled(usingScreenShot);
                    zoomLarge.setEnabled(usingScreenShot);
                    region.setUsingSnapShot(usingScreenShot);
                }
            };

            snapShotCheckBox.addActionListener(snapShotCheckAction);
            snapShotCheckAction.actionPerformed(null);
        }
        else
        {
            snapShotCheckBox.setEnabled(false);
            snapShotCheckBox.setVisible(false);
        }

        // The snapshot checkbox fills its own row and stays at the leading edge, with the extra
        // width going to the cell rather than the box.
        gbc = new GridBagConstraints();

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.weightx = 1.0;

        snapShotPanel.add(snapShotCheckBox, gbc);

        Box regionOptionsPanel = Box.createVerticalBox();

        regionOptionsPanel.add(zoomPanel);
        regionOptionsPanel.add(snapShotPanel);

        regionPanel.add(regionOptionsPanel, BorderLayout.SOUTH);

        regionBox.setLayout(regionBoxLayout);
        regionBox.setBorder(BorderFactory.createLineBorder(Color.gray, 1));

        region.setToolTipText(i18n.getString("ShareSelectDialog.regionBrowserTip"));

        regionBox.add(region, BorderLayout.CENTER);

        regionPanel.add(browserPanel, BorderLayout.CENTER);
        browserPanel.add(regionBox, BorderLayout.CENTER);
        browserPanel.add(coordPanel, BorderLayout.SOUTH);

        // Coordinate row of six columns: position label, x, y, size label, width, height; the
        // labels keep weight 0 and the four fields share the extra width, and the wider 10-pixel
        // inset before the size label separates the two pairs.
        gbc = new GridBagConstraints();

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.weightx = 0.0;

        coordPanel.add(positionLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.insets.left = 6;

        coordPanel.add(rgnX, gbc);

        gbc.gridx = 2;
        gbc.weightx = 1.0;
        gbc.insets.left = 6;

        coordPanel.add(rgnY, gbc);

        gbc.gridx = 3;
        gbc.weightx = 0.0;
        gbc.insets.left = 10;

        coordPanel.add(sizeLabel, gbc);

        gbc.gridx = 4;
        gbc.weightx = 1.0;
        gbc.insets.left = 6;

        coordPanel.add(rgnW, gbc);

        gbc.gridx = 5;
        gbc.weightx = 1.0;
        gbc.insets.left = 6;

        coordPanel.add(rgnH, gbc);

        rgnX.setToolTipText(i18n.getString("ShareSelectDialog.xPositionTip"));
        // Focusing a field selects its text so that typing replaces the value; edits take effect
        // only when Enter fires the action listener, and leaving the field does not apply them.
        rgnX.addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                rgnX.selectAll();
            }
        });

        rgnX.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                rgnXchanged();
            }
        });

        rgnY.setToolTipText(i18n.getString("ShareSelectDialog.yPositionTip"));
        rgnY.addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                rgnY.selectAll();
            }
        });

        rgnY.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                rgnYchanged();
            }
        });

        rgnW.setToolTipText(i18n.getString("ShareSelectDialog.widthTip"));
        rgnW.addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                rgnW.selectAll();
            }
        });

        rgnW.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                rgnWchanged();
            }
        });

        rgnH.setToolTipText(i18n.getString("ShareSelectDialog.heightTip"));
        rgnH.addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                rgnH.selectAll();
            }
        });

        rgnH.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                rgnHchanged();
            }
        });

        appLayout.setVgap(6);
        appPanel.setLayout(appLayout);

        appPanel.setBorder(BorderFactory.createEmptyBorder(4, 10, 10, 10));

        // Multiple, non-adjacent rows can be selected so that several applications can be shared
        // at once; the hidden root with handles makes each application look like a top-level entry
        // with its own toggle.
        appTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        appTree.setRootVisible(false);
        appTree.setShowsRootHandles(true);
        // Loading text painted by AppTree while the root has no children; setApplications swaps it
        // for the empty-list text once a list arrives.
        appTree.emptyText = i18n.getString("ShareSelectDialog.getAppListText");
        appTree.setCellRenderer(appRenderer);
        appTree.setRenderersHaveToolTips(true);
        appTree.setToolTipText(i18n.getString("ShareSelectDialog.appsTreeTip"));
        appTree.setRowHeight(18);

        appExpander = new JButton(expandAllName);
        appExpander.setToolTipText(expandAllTip);
        // doExpand lives in this listener instance and flips on every press, so the button
        // alternates between expand-all and collapse-all and its label and tip always name the
        // next action.
        appExpander.addActionListener(new ActionListener()
        {
            boolean doExpand = true;

            public void actionPerformed(ActionEvent ev)
            {
                if (doExpand)
                {
                    appExpander.setText(collapseAllName);
                    appExpander.setToolTipText(collapseAllTip);
                    doExpand = false;
                    appTree.expandAll();
                }
                else
                {
                    appExpander.setText(expandAllName);
                    appExpander.setToolTipText(expandAllTip);
                    doExpand = true;
                    appTree.collapseAll();
                }
            }
        });

        appScroller.setViewportView(appTree);
        appScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        appScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        appScroller.getViewport().setPreferredSize(new Dimension(100, 100));
        // Matching the viewport background to the tree makes the area below the last row look like
        // part of the tree.
        appScroller.getViewport().setBackground(appTree.getBackground());

        appScroller.getViewport().addMouseListener(new MouseAdapter()
        {
            /**
             * If the click occurred in an area of the scrollpane not covered by the tree,
             * clear the selection.
             *
             * @param ev the event to check
             */
            public void mouseClicked(MouseEvent ev)
            {
                if (appTree.getRowCount() == 0)
                {
                    appTree.clearSelection();
                }
                else
                {
                    appTree.clearSelection();
                }
            }
        });

        // Look-and-feel specific adjustment of the scroller's background and border
        if (Platform.getLAF() == Platform.LAF_AQUA)
        {
            appScroller.setBackground(null);
            appScroller.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(2, 2, 2, 2),
                    appScroller.getBorder()));
        }

        appPanel.add(appScroller, BorderLayout.CENTER);

        excludeMenuBar.setText(i18n.getString("ShareSelectDialog.excludeMenuBar"));
        excludeMenuBar.setToolTipText(i18n.getString("ShareSelectDialog.excludeMenuBarTip"));

        // The listener is attached only when the host supports the option, and it pushes the state
        // to the host only while the checkbox is visible.
        if (host.isExcludeMenuBarSupported())
        {
            excludeMenuBar.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent ev)
                {
                    if (excludeMenuBar.isVisible())
                    {
                        host.setExcludeMenuBar(excludeMenuBar.isSelected());
                    }
                }
            });
        }

        JPanel appBtnPane = new JPanel(new BorderLayout());

        appBtnPane.add(excludeMenuBar, BorderLayout.WEST);
        appBtnPane.add(appExpander, BorderLayout.EAST);

        appPanel.add(appBtnPane, BorderLayout.SOUTH);

        // Adding order fixes the tab indices, so it must stay in step with APPS_TAB and
        // REGION_TAB.
        tabs.add(appPanel, i18n.getString("ShareSelectDialog.apps"));
        tabs.add(regionPanel, i18n.getString("ShareSelectDialog.region"));
        tabs.setToolTipTextAt(APPS_TAB, i18n.getString("ShareSelectDialog.appsTip"));
        tabs.setToolTipTextAt(REGION_TAB, i18n.getString("ShareSelectDialog.regionTip"));

        rgnX.setEnabled(ctl != null);
        rgnY.setEnabled(ctl != null);
        rgnW.setEnabled(ctl != null);
        rgnH.setEnabled(ctl != null);

        // The region browser asks for a quarter of the screen in each dimension: a 1920x1080
        // screen gives a preferred size of 480x270.
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();

        scr.width /= 4;
        scr.height /= 4;

        region.setPreferredSize(scr);
        region.setBackground(Color.lightGray);

        JPanel desktopPane = new JPanel(new FlowLayout(FlowLayout.LEADING));

        desktopPane.add(desktop);

        JPanel content = new JPanel(new BorderLayout(0, 6));

        content.add(desktopPane, BorderLayout.NORTH);
        content.add(tabs, BorderLayout.CENTER);

        // presentShare's visibility was settled earlier from the presentation-mode checks, so its
        // row is added only when presenting is offered.
        if (presentShare.isVisible())
        {
            JPanel presentPane = new JPanel(new FlowLayout(FlowLayout.LEADING));

            presentPane.add(presentShare);

            content.add(presentPane, BorderLayout.SOUTH);
        }

        setContent(content);

        // Without a controller, the dialog gets only the Close button; OK and Options are never
        // added.
        if (ctl != null)
        {
            addPassiveComponent(optionsBtn);
            addActionButton(okBtn, true);
        }
        addCancelButton(cancelBtn);

        setInitialFocus(appTree);
    }

    //----------------------------------------------------------------------
    // RegionListener interface
    //----------------------------------------------------------------------
    /**
     * Invoked when the selected region changes.
     */
    public void regionChanged(RegionEvent e)
    {
        // An all-zero rectangle blanks the fields to 0 and disables OK; any other rectangle is
        // copied into the fields, and OK is enabled only when it is non-empty, so (100,50,0,200)
        // shows its numbers but keeps OK disabled because the width is 0.
        Rectangle region = e.getRegion();
        boolean zero = region.x == 0 && region.y == 0 &&
                region.width == 0 && region.height == 0;

        if (zero)
        {
            rgnX.setText("0");
            rgnY.setText("0");
            rgnW.setText("0");
            rgnH.setText("0");
            okBtn.setEnabled(false);
        }
        else
        {
            rgnX.setText(Integer.toString(region.x));
            rgnY.setText(Integer.toString(region.y));
            rgnW.setText(Integer.toString(region.width));
            rgnH.setText(Integer.toString(region.height));
            okBtn.setEnabled(!region.isEmpty());
        }
    }

    //----------------------------------------------------------------------

    /**
     * Called from the updater to set the rectangles describing
     * each of the shared application windows.
     */
    void setWindows(Rectangle[] windows)
    {
        // Runs on the Swing thread, posted there by UpdaterTask.updateRegion.
        region.setWindows(windows);
    }

    /**
     * Called from the updater to set the array of available
     * applications to select from.  Updates appTree with the values.
     */
    void setApplications(ApplicationInformation[] curApps)
    {
        // Once a list has arrived, show the empty-list text instead of
        // the loading text
        if (appTree.emptyText != emptyListBkgText)
        {
            appTree.emptyText = emptyListBkgText;
        }

        //
        // If the list hasn't changed, there is nothing to do
        //
        if (curApps == prevApps)
        {
            return;
        }

        //
        // Otherwise, save off the expanded & selected states,
        // update the tree structure, then reset expanded & selected
        //
        Object[] expanded = getExpandedApps();
        Object[] selected = getSelectedApps();

        repopulateAppTree(curApps);

        setSelectedApps(selected);
        expandApps(expanded);

        prevApps = curApps;
    }

    /**
     * Completely reconstruct the tree of applications given the current
     * enumeration of shareable applications.
     *
     * @param curApps The applications
     */
    private void repopulateAppTree(ApplicationInformation[] curApps)
    {
        // Remove all the old child nodes & repopulate
        appRoot.removeAllChildren();

        // One application node per entry, in the order the host returned them.
        for (int ix = 0; ix < curApps.length; ix++)
        {
            appRoot.add(createAppNode(curApps[ix]));
        }

        // Notify the listeners of the change...
        appTreeModel.nodeStructureChanged(appRoot);
    }

    /**
     * Build the subtree describing the application <i>app</i>.
     * The subtree is returned in its root node.  When the application
     * has more than one window, a childless node is constructed for
     * every window.
     *
     * @param app the application to describe
     * @return the app's subroot
     */
    private MutableTreeNode createAppNode(ApplicationInformation app)
    {
        // The node holds the ApplicationInformation itself; window children are added only when
        // there are two or more windows, so a three-window application gets three window nodes and
        // a one-window application stays a leaf.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(app, true);
        int nWins = app.getWindowCount();

        if (nWins > 1)
        {
            for (int ix = 0; ix < nWins; ix++)
            {
                node.add(new WindowTreeNode(app.getWindowTitle(ix), app.getAppName(),
                        app.getWindowIcon(ix)));
            }
        }
        return node;
    }

    /**
     * The currently selected items might contain both application nodes and
     * window nodes.  Every selection is replaced by the application node it
     * belongs to, so each application is selected at most once.
     */
    private void normalizeAppSelection()
    {
        // Selection rows come back in row order; null or empty means nothing is selected, and the
        // selection is left untouched.
        int[] indices = appTree.getSelectionRows();

        if (indices == null || indices.length == 0)
        {
            return;
        }

        ArrayList selectedPaths = new ArrayList(indices.length);

        for (int ix = 0; ix < indices.length; ix++)
        {
            TreePath path = appTree.getPathForRow(indices[ix]);

            // Paths shorter than 2 reach only the hidden root and are ignored.
            if (path.getPathCount() < 2)
            {
                continue;
            }

            // Walk the path up to where path.getPathCount() == 2
            for (; path.getPathCount() > 2; path = path.getParentPath())
            {
            }

            if (!selectedPaths.contains(path))
            {
                selectedPaths.add(path);
            }
        }

        // If no row led to an application, the whole selection is cleared rather than left partly
        // valid.
        if (selectedPaths.isEmpty())
        {
            appTree.clearSelection();
        }
        else
        {
            TreePath[] paths = new TreePath[selectedPaths.size()];

            paths = (TreePath[]) selectedPaths.toArray(paths);
            appTree.setSelectionPaths(paths);
        }
    }

    /**
     * Walk the current appTree selections and collect the
     * selected items.
     *
     * @return an Object[] of the user objects of the selected
     * application nodes if there are any; otherwise null
     */
    private Object[] getSelectedApps()
    {
        // Returns the selected applications in row order, or null when none are selected; this
        // null is what makes doOkApply refuse to commit.
        int[] indices = appTree.getSelectionRows();

        if (indices == null || indices.length == 0)
        {
            return null;
        }

        ArrayList items = new ArrayList(indices.length);

        for (int i = 0; i < indices.length; i++)
        {
            TreePath path = appTree.getPathForRow(indices[i]);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

            // ONLY return APPS info, omit nodes describing windows!
            if (appRoot.isNodeChild(node))
            {
                items.add(node.getUserObject());
            }
        }

        if (items.size() == 0)
        {
            return null;
        }

        return items.toArray();
    }

    /**
     * If there are matching items in the tree, these nodes will be
     * reselected to reflect their previous selection states.
     *
     * @param selected the array of selected items to match
     */
    private void setSelectedApps(Object[] selected)
    {
        // Starts from an empty selection, so applications missing from the new list simply drop
        // out; null or empty input leaves the selection empty.
        appTree.clearSelection();

        if (selected == null)
        {
            return;
        }

        if (selected.length == 0)
        {
            return;
        }

        ArrayList selectedPaths = new ArrayList(selected.length);

        for (int ix = 0; ix < selected.length; ix++)
        {
            TreePath path = getPathToApp(selected[ix]);

            if (path != null)
            {
                selectedPaths.add(path);
            }
        }

        if (selectedPaths.size() == 0)
        {
            return;
        }

        TreePath[] paths = new TreePath[selectedPaths.size()];

        paths = (TreePath[]) selectedPaths.toArray(paths);

        appTree.setSelectionPaths(paths);
    }

    /**
     * Walk the tree to gather the subset of expanded nodes
     * that contain user objects of interest.<p>
     * NB: Because of the way <i>getExpandedDescendants()</i>
     * works, we will even pick up windows nodes that aren't
     * explicitly expanded . . . . We need to filter such
     * windows nodes out of the enumeration and insure that
     * we add only unique values to the user object list.
     * Checking to determine whether the newly discovered user
     * object is unique is cheapest if we wait until we find
     * one.
     *
     * @return the array of expanded user objects or null
     */
    private Object[] getExpandedApps()
    {
        ArrayList expandedApps = new ArrayList();

        TreePath path = new TreePath(new Object[]{appRoot});
        // Returns null when the tree reports no expanded descendants of the root, in which case
        // nothing is restored.
        Enumeration e = appTree.getExpandedDescendants(path);

        if (e == null)
        {
            return null;
        }

        while (e.hasMoreElements())
        {
            path = (TreePath) e.nextElement();

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

            // ONLY return APPS info, omit nodes describing windows!
            if (!appRoot.isNodeChild(node))
            {
                continue;
            }

            Object app = node.getUserObject();

            // contains relies on the user object's equals, so an application reached through
            // several expanded paths is recorded once.
            if (app != null && !expandedApps.contains(app))
            {
                expandedApps.add(app);
            }
        }

        if (expandedApps.isEmpty())
        {
            return null;
        }

        return expandedApps.toArray();
    }

    /**
     * Walk the expanded user object list <i>toExpand</i> and
     * expand the corresponding node in the tree.
     *
     * @param toExpand the array of user objects whose nodes
     *                 should be expanded
     */
    private void expandApps(Object[] toExpand)
    {
        // Paths that no longer resolve are skipped, so applications that vanished from the list
        // are ignored.
        if (toExpand == null)
        {
            return;
        }

        for (int ix = 0; ix < toExpand.length; ix++)
        {
            TreePath path = getPathToApp(toExpand[ix]);

            if (path != null)
            {
                appTree.expandPath(path);
            }
        }
    }

    /**
     * Walk the tree looking for the node containing user object <i>app</i> and
     * return the TreePath to the node.
     *
     * @param app to find
     * @return the path to <i>app</i> or null
     */
    private TreePath getPathToApp(Object app)
    {
        // Searches only the root's direct children and returns the first match, so window nodes
        // are never returned.
        if (app == null)
        {
            return null;
        }

        Object appKey = null;

        // Matching by key lets a fresh ApplicationInformation for the same application, taken from
        // a newer list, take over the old object's selected or expanded state; a key that differs
        // or is null on the node side means no match.
        if (app instanceof ApplicationInformation)
        {
            appKey = ((ApplicationInformation) app).getKey();
        }

        for (int ix = 0; ix < appRoot.getChildCount(); ix++)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) appRoot.getChildAt(ix);
            Object user = node.getUserObject();

            if (user == null)
            {
                continue;
            }

            boolean mustAdd = false;

            // appKey is set only if app is an instance of ApplicationInformation.
            // Otherwise, app itself is the identity for the life of this test object.

            if (appKey != null && user instanceof ApplicationInformation)
            {
                Object userKey = ((ApplicationInformation) user).getKey();

                mustAdd = appKey.equals(userKey);
            }

            else if (app.equals(user))
            {
                mustAdd = true;
            }

            if (mustAdd)
            {
                return new TreePath(node.getPath());
            }
        }
        return null;
    }

    //----------------------------------------------------------------------
    // Accessors
    //----------------------------------------------------------------------
    /**
     * Return the region
     */
    Rectangle getRegion()
    {
        // Null until a desktop or region choice is committed, and reset to null by doCancel; it is
        // not set when applications are chosen.
        return returnRegion;
    }

    /**
     * Return the rectangle describing the entire desktop.
     *
     * @return the screen rectangle
     */
    Rectangle getScreenRect()
    {
        // Full extent of the default screen at the origin: a 1920x1080 screen gives
        // (0,0,1920,1080).
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();

        return new Rectangle(0, 0, size.width, size.height);
    }

    /**
     * Return the applications
     */
    Object[] getApplications()
    {
        // Applications committed from the apps tab, or null when no application choice was
        // committed.
        return returnApps;
    }

    //
    // Access methods for the state variables controlling
    // initial presentation state
    //

    boolean isToPresent()
    {
        // True only when the checkbox is offered, enabled and checked, so a hidden checkbox can
        // never request presentation.
        return presentShare.isVisible() && presentShare.isEnabled() && presentShare.isSelected();
    }

    //----------------------------------------------------------------------
    // Button listeners
    //----------------------------------------------------------------------
    /**
     * Ok button pressed
     */
    void okBtn_actionPerformed(ActionEvent e)
    {
        doOk();
    }

    void doOk()
    {
        // The dialog hides only when doOkApply commits; with an empty or invalid choice it stays
        // open and OK can be pressed again.
        if (doOkApply())
        {
            setVisible(false);
        }
    }

    /**
     * Cancel button pressed
     */
    void cancelBtn_actionPerformed(ActionEvent e)
    {
        doCancel();
    }

    void doCancel()
    {
        // ctl is cleared before setVisible(false), so the hide that follows does not cancel the
        // controller a second time.
        returnRegion = null;

        if (ctl != null)
        {
            AppShareController tmp = ctl;
            ctl = null;

            tmp.cancel();
        }
        setVisible(false);
    }

    void desktop_itemStateChanged(ItemEvent e)
    {
        // Checking desktop disables every selection control on both tabs and makes the full screen
        // the region. clearSelection runs before OK is enabled, because clearing a non-empty
        // selection fires the tree listener, which disables OK.
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            appScroller.setEnabled(false);
            appTree.setEnabled(false);
            appExpander.setEnabled(false);
            excludeMenuBar.setEnabled(false);
            region.setEnabled(false);
            positionLabel.setEnabled(false);
            rgnX.setEnabled(false);
            rgnY.setEnabled(false);
            sizeLabel.setEnabled(false);
            rgnW.setEnabled(false);
            rgnH.setEnabled(false);
            region.setRegion(getScreenRect());
            zoomLabel.setEnabled(false);
            zoomOff.setEnabled(false);
            zoomSmall.setEnabled(false);
            zoomLarge.setEnabled(false);
            appTree.clearSelection();
            okBtn.setEnabled(true);
        }
        else
        {
            // Unchecking desktop re-enables the controls, empties the region and clears the tree
            // selection, so OK stays disabled until a new choice is made.
            appScroller.setEnabled(true);
            appTree.setEnabled(true);
            appExpander.setEnabled(true);
            excludeMenuBar.setEnabled(true);
            region.setEnabled(true);
            positionLabel.setEnabled(true);
            rgnX.setEnabled(true);
            rgnY.setEnabled(true);
            sizeLabel.setEnabled(true);
            rgnW.setEnabled(true);
            rgnH.setEnabled(true);
            tabs.setEnabled(true);
            region.setRegion(new Rectangle());
            zoomLabel.setEnabled(true);
            zoomOff.setEnabled(true);
            zoomSmall.setEnabled(true);
            zoomLarge.setEnabled(true);
            appTree.clearSelection();
            okBtn.setEnabled(false);
        }
    }

    /**
     * The Ok button was pressed.  Capture the user's input
     * and save it in the dialog's slots.  Return true if the
     * input was valid and if we're committed.
     *
     * @return true if the settings are committed
     */
    boolean doOkApply()
    {
        try
        {
            // The desktop checkbox takes precedence over whatever is selected on either tab.
            if (desktop.isSelected())
            {
                Rectangle tmpRegion = getScreenRect();

                if (tmpRegion != null && !tmpRegion.isEmpty())
                {
                    returnRegion = tmpRegion;
                    if (ctl != null)
                    {
                        AppShareController tmp = ctl;
                        ctl = null;
                        tmp.selectRegion(returnRegion);
                    }
                }
                else
                {
                    return false;
                }
            }
            else
            {
                switch (tabs.getSelectedIndex())
                {
                    // Window rows are folded into their applications before collecting, so
                    // clicking only a window still shares its application; an empty result keeps
                    // the dialog open.
                    case APPS_TAB:
                    {
                        normalizeAppSelection();

                        returnApps = getSelectedApps();

                        if (returnApps == null || returnApps.length == 0)
                        {
                            return false;
                        }

                        if (ctl != null)
                        {
                            AppShareController tmp = ctl;
                            ctl = null;
                            tmp.selectApps(returnApps);
                        }
                        break;
                    }
                    // The browser's current rectangle is committed only when it has positive width
                    // and height.
                    case REGION_TAB:
                    {
                        Rectangle tmpRegion = region.getRegion();

                        if (tmpRegion != null && !tmpRegion.isEmpty())
                        {
                            returnRegion = tmpRegion;
                            if (ctl != null)
                            {
                                AppShareController tmp = ctl;
                                ctl = null;
                                tmp.selectRegion(returnRegion);
                            }
                        }
                        else
                        {
                            return false;
                        }
                        break;
                    }
                    // No tab selected (index -1) means nothing can be committed.
                    default:
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        catch (Throwable t)
        {
            // Any failure, including one thrown by the controller, is logged and reported as not
            // committed, so the dialog stays open.
            Debug.exception(this, "doOkApply", t, true);

            return false;
        }
    }

    //----------------------------------------------------------------------
    // Region spec. stuff
    //----------------------------------------------------------------------

    void rgnXchanged()
    {
        // A missing region is treated as an empty one at the origin. The returned rectangle is
        // changed and then passed back through setRegion, which updates the browser and, through
        // regionChanged, the fields.
        Rectangle rgn = region.getRegion();

        if (rgn == null)
        {
            rgn = new Rectangle(0, 0, 0, 0);
        }

        int x;

        // Invalid input returns -1 and leaves the region as it is. With a 1920-wide screen and a
        // width of 400, x = 1700 shrinks the width to 220, while x = 2000 is past the edge and
        // moves x to 1520, keeping the width.
        if ((x = getValue(rgnX, rgn.x)) >= 0)
        {
            Rectangle screen = getScreenRect();

            if (x >= screen.width)
            {
                x = screen.width - rgn.width;
            }
            else if (x > screen.width - rgn.width)
            {
                rgn.width = screen.width - x;
            }

            rgn.x = x;
            region.setRegion(rgn);
        }
    }

    void rgnYchanged()
    {
        Rectangle rgn = region.getRegion();

        if (rgn == null)
        {
            rgn = new Rectangle(0, 0, 0, 0);
        }

        int y;

        // Vertical twin of rgnXchanged: with a 1080-high screen and a height of 300, y = 900
        // shrinks the height to 180, while y = 1200 moves y to 780.
        if ((y = getValue(rgnY, rgn.y)) >= 0)
        {
            Rectangle screen = getScreenRect();

            if (y >= screen.height)
            {
                y = screen.height - rgn.height;
            }
            else if (y > screen.height - rgn.height)
            {
                rgn.height = screen.height - y;
            }

            rgn.y = y;
            region.setRegion(rgn);
        }
    }

    void rgnHchanged()
    {
        Rectangle rgn = region.getRegion();

        if (rgn == null)
        {
            rgn = new Rectangle(0, 0, 0, 0);
        }

        int h;

        // Caps the height at the screen bottom: with y = 800 on a 1080-high screen, typing 500
        // stores 280.
        if ((h = getValue(rgnH, rgn.height)) >= 0)
        {
            Rectangle screen = getScreenRect();

            if (h > screen.height - rgn.y)
            {
                h = screen.height - rgn.y;
            }

            rgn.height = h;
            region.setRegion(rgn);
        }
    }

    void rgnWchanged()
    {
        Rectangle rgn = region.getRegion();

        if (rgn == null)
        {
            rgn = new Rectangle(0, 0, 0, 0);
        }

        int w;

        // Caps the width at the screen's right edge: with x = 1500 on a 1920-wide screen, typing
        // 600 stores 420.
        if ((w = getValue(rgnW, rgn.width)) >= 0)
        {
            Rectangle screen = getScreenRect();

            if (w > screen.width - rgn.x)
            {
                w = screen.width - rgn.x;
            }

            rgn.width = w;
            region.setRegion(rgn);
        }
    }

    /**
     * Parse the value of the edited <i>JTextField</i> <i>fld</i>.
     * An invalid value restores the field's old value.
     *
     * @param fld the field which was edited
     * @param dft the field's old value
     * @return the parsed value, 0 for an empty field, or -1 if invalid
     */
    int getValue(JTextField fld, int dft)
    {
        // An empty field returns 0 and leaves its text alone. Text that does not parse (such as
        // "12a", or a number that overflows int) and negative numbers such as "-5" reset the field
        // to dft and return a negative value, which each caller treats as a rejection.
        String text = fld.getText();
        int value = -1;

        if (text == null || text.equals(""))
        {
            return 0;
        }
        try
        {
            value = Integer.parseInt(text, 10);
        }
        catch (Exception ex)
        {
            value = -1;
        }
        if (value < 0)
        {
            fld.setText(Integer.toString(dft));
        }
        return value;
    }

    //------------------------------------------------------------------------

    class AppTree extends CTree
    {
        /**
         * Text painted when the root has no children; null or empty paints nothing, so the tree
         * stays blank until jbInit sets the loading text.
         */
        String emptyText;

        AppTree(TreeModel model)
        {
            super(model);
            emptyText = null;
        }

        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            /*
             * If the root node has no children, then draw this message
             * centered horizontally at the top of the tree.
             */
            if (emptyText != null && emptyText.length() > 0 &&
                    appRoot.getChildCount() == 0)
            {
                // Centres the text horizontally inside the insets, with its baseline one line
                // below the top: a 300-wide tree with no insets and a 120-wide string draws at x =
                // 90. Drawing goes through a copy of the Graphics, so the grey colour does not
                // leak into later painting.
                Insets insets = getInsets();
                Dimension dim = new Dimension(getWidth(), getHeight());

                dim.width -= (insets.left + insets.right);
                dim.height -= (insets.top + insets.bottom);

                Graphics gc = g.create();

                gc.setColor(Color.GRAY);

                Font f = getFont();

                gc.setFont(f);

                FontMetrics fm = gc.getFontMetrics();
                int w = fm.stringWidth(emptyText);
                int x = insets.left + (dim.width - w) / 2;
                int y = insets.top + fm.getLeading() + fm.getAscent();

                gc.drawString(emptyText, x, y);
            }
        }
    }

    /* ================================================================= */

    private class AppTreeCellRenderer extends DefaultTreeCellRenderer
    {
        /**
         * Configures the renderer based on the passed in components.
         */
        public Component getTreeCellRendererComponent(JTree tree, Object val,
                                                      boolean selected, boolean expanded,
                                                      boolean leaf, int row,
                                                      boolean hasFocus)
        {
            /*
             * We need to know whether the node represents an application
             * or just a sharable window.  We will also need the name and
             * an Application Information instance here.
             */
            ApplicationInformation app = null;
            // Picks the row label: a window row uses its application name, or its title when that
            // name is null; an application row uses the application name, then the first window
            // title, then toString; any other value uses toString; and a null value shows "???".
            WindowTreeNode winInfo = null;
            String name = null;
            boolean isApp = false;

            if (val instanceof WindowTreeNode)
            {
                winInfo = (WindowTreeNode) val;
                name = winInfo.getAppName();
                if (name == null)
                {
                    name = val.toString();
                }
            }
            else if (val instanceof DefaultMutableTreeNode)
            {
                Object userObj = ((DefaultMutableTreeNode) val).getUserObject();

                if (userObj instanceof ApplicationInformation)
                {
                    isApp = true;
                    app = (ApplicationInformation) userObj;
                    name = app.getAppName();
                    if (name == null)
                    {
                        if (app.getWindowCount() > 0)
                        {
                            name = app.getWindowTitle(0);
                        }
                        else
                        {
                            name = app.toString();
                        }
                    }
                }
                else
                {
                    name = val.toString();
                }
            }
            else if (val != null)
            {
                name = val.toString();
            }
            else
            {
                name = "???";
            }

            // The default renderer first sets the text, colours and default icons for this row;
            // since one renderer instance paints every row, the icon and disabled icon below are
            // set on every call, even when null, so they never carry over from another row.
            Component comp =
                    super.getTreeCellRendererComponent(tree, val, selected, expanded, leaf, row, hasFocus);

            if (comp instanceof JLabel)
            {
                JLabel lbl = (JLabel) comp;
                Icon icon = null;
                Icon disabled = null;

                if (isApp)
                {
                    // Compares by reference, so the constructor's appIcon replaces the app's own
                    // icon only when the name is the very String object passed as appName.
                    if (name == appName)
                    {
                        icon = appIcon;
                    }
                    else
                    {
                        icon = app.getAppIcon();
                    }
                }
                else if (winInfo != null)
                {
                    icon = winInfo.getWindowIcon();
                    // Window rows are drawn grey; the default renderer sets the foreground again
                    // on each call, so the grey does not spread to application rows.
                    comp.setForeground(Color.GRAY);
                }
                if (icon != null)
                {
                    // The disabled icon wraps the same icon in an AlphaIcon at .5f; JLabel shows
                    // it whenever the tree is disabled, for example while the desktop checkbox is
                    // checked.
                    disabled = new AlphaIcon(icon, .5f);
                }
                lbl.setIcon(icon);
                lbl.setDisabledIcon(disabled);
            }
            /*
             * Construct a tooltip directly relating the object whose view is
             * being requested.
             */
            if (comp instanceof JComponent)
            {
                String tip;

                // Leaves, meaning window rows and single-window applications, get the plain tip;
                // applications with windows get the open or closed tip depending on their
                // expansion state.
                if (leaf)
                {
                    tip = i18n.getString("ShareSelectDialog.appsTreeAppTip", name);
                }
                else if (expanded)
                {
                    tip = i18n.getString("ShareSelectDialog.appsTreeAppOpenTip", name);
                }
                else
                {
                    tip = i18n.getString("ShareSelectDialog.appsTreeAppClosedTip", name);
                }
                ((JComponent) comp).setToolTipText(tip);
            }

            return comp;
        }
    }

    /**
     * Updater task for passive updating of the app lists and
     * the window's regions.
     */
    class UpdaterTask implements Runnable
    {
        /**
         * failed remembers whether the previous round threw; running is volatile because stop()
         * and the rescheduling checks can run on different threads.
         */
        private boolean failed = false;
        private volatile boolean running = true;

        private UpdaterTask()
        {
        }

        void stop()
        {
            running = false;
        }

        /**
         * Gather the data for the selected tab; the next round is scheduled
         * once the result has been handed to the Swing thread.  The timer is
         * cancelled after two failures in a row.
         */
        public void run()
        {
            try
            {
                // With no tab selected, neither fetch runs, nothing is posted and nothing
                // reschedules, so polling stops until show() starts the timer again.
                switch (tabs.getSelectedIndex())
                {
                    case APPS_TAB:
                        updateApps();
                        break;

                    case REGION_TAB:
                        updateRegion();
                        break;
                }
                failed = false;
            }
            catch (Throwable t)
            {
                Debug.exception(this, "run", t, true);
                // The first failure retries after a second, as long as the task is still running;
                // a second failure in a row cancels the timer. Any successful fetch in between
                // resets the count.
                if (failed)
                {
                    timer.cancel();
                }
                else if (running)
                {
                    timer.scheduleIn(1000);
                }
                failed = true;
            }
        }

        private void updateRegion()
        {
            // The host is queried on the timer's thread, and the result is applied on the Swing
            // thread. The next round is scheduled only after it has been applied, so rounds never
            // overlap.
            final Rectangle[] rects = host.getWindowRects();
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    setWindows(rects);

                    // Schedule again, if we haven't been canceled
                    if (running)
                    {
                        timer.scheduleIn(1000);
                    }
                }
            });
        }

        private void updateApps()
        {
            // Passes the previous array and the constructor's appName to the host; the returned
            // array is compared by reference in setApplications, so handing back the same array
            // skips the rebuild.
            final ApplicationInformation[] curApps =
                    host.getApplicationList(prevApps, appName);

            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    setApplications(curApps);

                    // Schedule again, if we haven't been canceled
                    if (running)
                    {
                        timer.scheduleIn(1000);
                    }
                }
            });
        }
    }

    /**
     * Wrap the window styled tree node with an <i>Icon</i> and
     * its application name.
     */
    private static class WindowTreeNode extends DefaultMutableTreeNode
    {
        /**
         * A leaf-only node whose user object is the window title, so the title is what toString
         * returns; the application name and icon are kept for the renderer.
         */
        String app = null;
        Icon icon = null;

        WindowTreeNode(String title, String appName, Icon winIcon)
        {
            super(title, false);
            app = appName;
            icon = winIcon;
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
