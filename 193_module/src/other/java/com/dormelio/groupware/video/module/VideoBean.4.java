/*
 * Builds and drives a video panel: jbInit assembles the component tree and an auxiliary popup menu
 * offering six quality levels, a camera-selection item and an advanced camera properties item, and
 * layoutWindow lays out a main video view above a centred grid of thumbnails. Its size depends on
 * mainViewSize and on the desktop height. Camera work (selecting, connecting, disconnecting,
 * showing the properties dialog) is queued on serialThread, and Swing updates come back through
 * Debug.swingInvokeLater. The handlers share state: cameraIsOpen, cameraIsConnected and
 * currentCameraHandle/Name. loadPreferences restores camera, quality, view size, slider value and
 * debug flags from prefixed settings.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoBlock;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.component.CToolBarToggleButton;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as a Swing container itself: jbInit gives it a BorderLayout and adds beanBox, and getDialog
 * returns the enclosing dialog that layoutWindow packs and the advanced flow refocuses.
 */
public class VideoBean extends ApplicationBean implements ChannelDataListener, ChannelListener, ImageAcceptAccessibleListener, PropertyChangeListener, ReceiveListener
{
    /**
     * Resolves text both by StringsProperties keys and by legacy keys built at run time, such as
     * "VideoBean.qualityDesc" plus an index.
     */
    private final I18n i18n = new I18n(this);

    /** Icon for the aux selector while the auxiliary content is shown. */
    private final ImageIcon AuxHideIcon;

    /** Icon for the aux selector while the auxiliary content is hidden. */
    private final ImageIcon AuxShowIcon;

    /** Icon for the more-dialog button while the secondary panel is shown. */
    private final ImageIcon LessDlgIcon;

    /** Icon for the more-dialog button while the secondary panel is hidden. */
    private final ImageIcon MoreDlgIcon;

    /** Count of pending button updates; the advanced dialog is not opened while any are pending. */
    private volatile int buttonUpdatesPending = 0;

    /** Flag that the transmit hotkey is to be ignored while set. */
    private volatile boolean ignoreTransmitHotkey = false;

    /**
     * Besides being disabled during the advanced flow, this button is the parent for error dialogs
     * and for the camera chooser in that flow.
     */
    private JButton advancedBtn = new JButton();
    private JMenuItem auxAdvancedMenuItem = null;
    private JMenuItem auxDeviceMenuItem = null;
    /**
     * A PopupGestureHandler built in jbInit that opens auxPopupMenu when a popup gesture happens
     * over auxSelector.
     */
    private MouseListener auxMouseListener = null;
    private JPopupMenu auxPopupMenu = new CPopupMenu();
    /** The menu items representing video quality (indexed by quality). */
    private CCheckBoxMenuItem[] auxQualityItem = new CCheckBoxMenuItem[6];
    private JToggleButton auxSelector = new CToolBarToggleButton();
    private Box beanBox = Box.createVerticalBox();
    /** Flag indicating the camera is connected. */
    private boolean cameraIsConnected = false;
    /**
     * While true, both the device item and the advanced item refuse with an error dialog instead
     * of touching the camera.
     */
    private boolean cameraIsOpen = false;
    /** Unique handle to the currently selected camera. */
    private String currentCameraHandle = null;
    /** Name of the currently selected camera. */
    private String currentCameraName = null;
    private JPanel deviceAdvancedPanel = new JPanel(deviceAdvancedLayout);
    private JButton deviceBtn = new JButton();
    private JButton expandViewBtn = new JButton();
    private JCheckBox followMeCheckBox = new JCheckBox();
    private JPanel followMePanel = new JPanel(new BorderLayout());
    private JPanel iconBtnsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    private boolean largeMainViewAllowed = false;
    private GridBagLayout mainControlsLayout = new GridBagLayout();
    private JPanel mainControlsPanel = new JPanel(mainControlsLayout);
    private ViewInf mainView = null;
    /**
     * 1 is small (160x120), 2 is medium (320x240) and 3 is large (640x480); layoutWindow lowers 3
     * to 2 when the desktop is too short.
     */
    private int mainViewSize = 1;
    /**
     * The follow-me checkbox is offered only when this exceeds 1 and myAddr is among the chair
     * addresses.
     */
    private int maxFilmers = 1;
    private VideoModule module = null;
    private JButton moreDlgBtn = new JButton();
    /**
     * Starts at -32767 and is compared against the chair list when layoutWindow decides whether to
     * show follow-me.
     */
    private short myAddr = -32767;
    private JToggleButton previewBtn = new JToggleButton();
    private JPanel previewTransmitPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    private Box primaryPanel = Box.createVerticalBox();
    private JMenu qualityMenu = null;
    private JPanel qualityPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 2));
    private GridBagLayout secondaryCoreLayout = new GridBagLayout();
    private JPanel secondaryCore = new JPanel(secondaryCoreLayout);
    private Box secondaryPanel = Box.createVerticalBox();
    /**
     * Runs camera operations one at a time off the event thread, so a slow device call does not
     * freeze the UI and two operations never overlap.
     */
    private SerializerThread serialThread = new SerializerThread("Video Access Thread");
    /**
     * Read only when usingAuxCon is false; layoutWindow then shows or hides secondaryPanel and
     * swaps the button icon and tooltip to match.
     */
    private boolean showMoreDlg = false;
    private JButton shrinkViewBtn = new JButton();
    private JPanel sigChgPanel = new JPanel();
    private JSlider sigChgSlider = null;
    /**
     * Guards the disconnect-and-clear of cameraIsConnected when the user switches to a different
     * camera.
     */
    private Object stateLock = new Object();
    private JToggleButton transmitBtn = new JToggleButton();
    /**
     * When true, layoutWindow hands primaryPanel to the module's aux API and skips the more/less
     * toggle and the dialog pack.
     */
    private boolean usingAuxCon = false;
    private VideoSupport videoSupport = null;
    /**
     * layoutWindow sizes and places entries 1 to paneCnt-1 as thumbnails, so countActiveViews must
     * stay within the array's 10 slots.
     */
    private ViewInf[] viewsInf = new ViewInf[10];
    private GridBagLayout viewsLayout = new GridBagLayout();
    private JPanel viewsPanel = new JPanel(viewsLayout);

    // UI Component Methods

    private void jbInit()
    {
        // Builds the bean's own component tree first, then the aux popup (quality submenu, device
        // item, advanced item) and the aux selector toggle.
        setLayout(new BorderLayout());

        buildBeanBox();
        add(beanBox, BorderLayout.CENTER);

        qualityMenu = new JMenu(i18n.getString(StringsProperties.VIDEOBEAN_AUXIMAGEQUALITYMENU));
        auxPopupMenu.add(qualityMenu);

        // The group keeps one quality item selected; selecting one deselects the previous item,
        // which fires its own ItemEvent.
        ButtonGroup auxQualityGroup = new ButtonGroup();
        ItemListener auxQualityListener = new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent ev)
            {
                final CCheckBoxMenuItem btn = (CCheckBoxMenuItem)ev.getSource();
                // Skips the event fired by the item being deselected, so setVideoQuality runs once
                // per change, for the newly chosen item only.
                if(!btn.isSelected()) return;

                // Maps the source item back to its array index, which is the quality value;
                // choosing the third item calls setVideoQuality(2).
                for(int q = 0; q < auxQualityItem.length; q++)
                {
                    if(btn == auxQualityItem[q])
                    {
                        setVideoQuality(q);
                        break;
                    }
                }
            }
        };
        // Labels come from legacy keys VideoBean.qualityDesc0 through VideoBean.qualityDesc5, in
        // index order.
        for(int ix = 0; ix < auxQualityItem.length; ix++)
        {
            CCheckBoxMenuItem item = null;
            item = new CCheckBoxMenuItem(
                i18n.getStringLegacy("VideoBean.qualityDesc" + ix));
            item.addItemListener(auxQualityListener);
            qualityMenu.add(item);
            auxQualityGroup.add(item);
            auxQualityItem[ix] = item;
        }

        auxDeviceMenuItem = new JMenuItem(i18n.getString(StringsProperties.VIDEOBEAN_AUXDEVICEMENU));
        auxDeviceMenuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                final Component cmp = (Component)ev.getSource();
                // Selection and any disconnect run on serialThread, so they queue behind camera
                // work already in progress.
                serialThread.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(cameraIsOpen)
                        {
                            String msg = i18n.getString(StringsProperties.VIDEOBEAN_NOTWHENOPENMSG);
                            String title = i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE);
                            ModalDialog.showMessageDialog(
                                advancedBtn,
                                msg,
                                title,
                                JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        // Disconnects only when selectCamera succeeds and the handle changed; this
                        // relies on a successful selectCamera leaving currentCameraHandle
                        // non-null, and a null oldCamera counts as a change.
                        String oldCamera = currentCameraHandle;
                        if(selectCamera(cmp, false) &&
                            !currentCameraHandle.equals(oldCamera))
                        {
                            // The flag is cleared only when disconnect returns normally; on an
                            // exception it stays true and the error is logged. lockEnter and
                            // lockLeave bracket the block for lock tracing.
                            Debug.lockEnter(this, "actionPerformed", "stateLock", stateLock);
                            synchronized(stateLock)
                            {
                                if(cameraIsConnected)
                                {
                                    try
                                    {
                                        videoSupport.disconnect();
                                        cameraIsConnected = false;
                                    }
                                    catch(Throwable t)
                                    {
                                        Debug.exception(this, "actionPerformed", t, false);
                                    }
                                }
                            }
                            Debug.lockLeave(this, "actionPerformed", "stateLock", stateLock);
                        }
                    }
                });
            }
        });
        auxPopupMenu.add(auxDeviceMenuItem);

        auxAdvancedMenuItem = new JMenuItem(i18n.getString(StringsProperties.VIDEOBEAN_AUXADVANCEDMENU));
        auxAdvancedMenuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // These checks run on the event thread, before any camera work is queued.
                if(cameraIsOpen)
                {
                    String msg = i18n.getString(StringsProperties.VIDEOBEAN_NOTWHENOPENMSG);
                    String title = i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE);
                    ModalDialog.showMessageDialog(
                        advancedBtn,
                        msg,
                        title,
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // A click while button updates are pending is dropped without any message.
                if(buttonUpdatesPending > 0) return;

                showAuxContent(true);

                // Disables the four camera buttons so no second camera operation can be started
                // while the dialog flow runs; the event-thread callback at the end re-enables them
                // through refreshButtonState on every outcome.
                stateMessage("disabling buttons before properties dialog");
                advancedBtn.setEnabled(false);
                deviceBtn.setEnabled(false);
                previewBtn.setEnabled(false);
                transmitBtn.setEnabled(false);

                serialThread.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Connects on demand: if no camera is connected, the user picks one
                            // (second argument true) and a connection is attempted before the
                            // dialog.
                            if(!cameraIsConnected)
                            {
                                if(selectCamera(advancedBtn, true))
                                {
                                    try
                                    {
                                        videoSupport.connect(currentCameraHandle);
                                        cameraIsConnected = true;
                                    }
                                    catch(Throwable t)
                                    {
                                        String title;
                                        String msg = i18n.getString(
                                            StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
                                            new Object[]{currentCameraName, t.toString()});
                                        title = i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE);
                                        // The flag is held true only for as long as the modal
                                        // error dialog is up, so the transmit hotkey is ignored
                                        // during it.
                                        ignoreTransmitHotkey = true;
                                        ModalDialog.showMessageDialog(
                                            advancedBtn,
                                            msg,
                                            title,
                                            JOptionPane.ERROR_MESSAGE);
                                        ignoreTransmitHotkey = false;
                                    }
                                }
                            }

                            // Reached with the flag false when selection was cancelled or
                            // connecting failed; the dialog is then skipped and only the button
                            // restore below runs.
                            if(cameraIsConnected)
                            {
                                if(videoSupport.havePropsDialog())
                                {
                                    try
                                    {
                                        // The main view's display pane serves as parent for the
                                        // device's properties dialog.
                                        videoSupport.showPropsDialog(mainView.viewPane);
                                    }
                                    catch(Throwable t)
                                    {
                                        String msg = i18n.getString(
                                            StringsProperties.VIDEOBEAN_DIALOGFAILEDMSG,
                                            new Object[]{currentCameraName, t.toString()});
                                        String title = i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE);
                                        ModalDialog.showMessageDialog(
                                            advancedBtn,
                                            msg,
                                            title,
                                            JOptionPane.ERROR_MESSAGE);
                                    }
                                }
                                else
                                {
                                    String msg = i18n.getString(
                                        StringsProperties.VIDEOBEAN_DIALOGMISSINGMSG,
                                        new Object[]{currentCameraName});
                                    String title = i18n.getString(StringsProperties.VIDEOBEAN_ADVANCED);
                                    ModalDialog.showMessageDialog(
                                        advancedBtn,
                                        msg,
                                        title,
                                        JOptionPane.INFORMATION_MESSAGE);
                                }
                            }
                        }
                        catch(Throwable t)
                        {
                            // Catching everything here guarantees the restore step below is still
                            // queued after any failure.
                            Debug.exception(this, "actionPerformed", t, false);
                        }

                        // Button state and focus are Swing work, so they are posted back to the
                        // event thread; focus goes to the dialog first, then to advancedBtn.
                        Debug.swingInvokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                stateMessage("restoring buttons after properties dialog");
                                refreshButtonState();

                                Dialog ourFrame = getDialog();
                                if(ourFrame != null) ourFrame.requestFocus();
                                advancedBtn.requestFocus();
                            }
                        });
                    }
                });
            }
        });
        auxPopupMenu.add(auxAdvancedMenuItem);

        // Starts in the hidden state: not selected, with the show icon and the hidden tooltip.
        auxSelector.setSelected(false);
        auxSelector.setToolTipText(i18n.getString(StringsProperties.VIDEOBEAN_AUXSELECTORHIDDENTIP));
        auxSelector.setIcon(AuxShowIcon);
        auxMouseListener = new PopupGestureHandler(auxPopupMenu);
        auxSelector.addMouseListener(auxMouseListener);
        auxSelector.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent ev)
            {
                // ChangeListener fires on any button-model change, such as rollover or press, so
                // showAuxContent may be called again with the same value; nothing happens before
                // module is set.
                if(module == null) return;

                if(auxSelector.isSelected())
                {
                    showAuxContent(true);
                    auxSelector.setIcon(AuxHideIcon);
                }
                else
                {
                    showAuxContent(false);
                    auxSelector.setIcon(AuxShowIcon);
                }
            }

        });
    }

    private void layoutWindow()
    {
        // Called off the event thread, it reposts itself there and returns, so callers on any
        // thread may use it.
        if(!SwingUtilities.isEventDispatchThread())
        {
            Debug.swingInvokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    layoutWindow();
                }
            });
            return;
        }

        // check if we should allow large main view
        largeMainViewAllowed = Compatibility.getDesktopBounds().height >= 768;
        if(mainViewSize == 3 && !largeMainViewAllowed)
        {
            mainViewSize = 2;
        }

        // adjust follow me checkbox
        boolean showFollowMe = maxFilmers > 1 &&
            ChairProtocol.getChair(clients).contains(myAddr);
        // Acts only when visibility changes, and then clears the checkbox, so follow-me never
        // remains selected across a show or hide.
        if(followMePanel.isVisible() != showFollowMe)
        {
            followMeCheckBox.setSelected(false);
            followMePanel.setVisible(showFollowMe);
        }

        // determine main view (video pane) and thumbnail dimensions
        int mainViewHeight, mainViewWidth;
        int thumbnailHeight, thumbnailWidth;
        if(mainViewSize == 3)
        {
            mainViewHeight = 480;
            mainViewWidth = 640;
            thumbnailHeight = 120;
            thumbnailWidth = 160;
            expandViewBtn.setEnabled(false);
            shrinkViewBtn.setEnabled(true);
        }
        else if(mainViewSize == 2)
        {
            mainViewHeight = 240;
            mainViewWidth = 320;
            thumbnailHeight = 80;
            thumbnailWidth = 107;
            expandViewBtn.setEnabled(largeMainViewAllowed);
            shrinkViewBtn.setEnabled(true);
        }
        else // small
        {
            mainViewHeight = 120;
            mainViewWidth = 160;
            thumbnailHeight = 60;
            thumbnailWidth = 80;
            expandViewBtn.setEnabled(true);
            shrinkViewBtn.setEnabled(false);
        }

        // the thumbnail panes are 2 grid columns wide, each column half a thumbnail wide
        int maxThumbnailsPerRow = (2 * mainViewWidth + thumbnailWidth) / (2 * thumbnailWidth);
        int paneCnt = countActiveViews();
        // Never below 1, so the main view is laid out even when no view counts as active.
        if(paneCnt < 1) paneCnt = 1;

        // build main panel grid
        viewsPanel.removeAll();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        // add a row of struts above the main view
        for(int i = 0; i < 2 * maxThumbnailsPerRow; i++)
        {
            Component strut = Box.createHorizontalStrut(thumbnailWidth / 2);
            viewsLayout.setConstraints(strut, gbc);
            viewsPanel.add(strut);
            gbc.gridx++;
        }
        // add the main view
        mainView.viewPane.setPanelSize(mainViewWidth, mainViewHeight);
        gbc.gridx = 0;
        gbc.gridy++;
        // The main view spans every column of the strut row above it.
        gbc.gridwidth = 2 * maxThumbnailsPerRow;
        gbc.gridheight = 1;
        viewsLayout.setConstraints(mainView.viewPanel, gbc);
        viewsPanel.add(mainView.viewPanel);
        // add the thumbnail panes
        gbc.insets = new Insets(1, 0, 0, 1);
        // Example in medium with paneCnt 5: four thumbnails, lastRow = 4/3 = 1, holesInLastRow =
        // 6-4 = 2, so thumbnail 4 starts at column 2, centred. With paneCnt 4 lastRow is 1, but no
        // thumbnail reaches row 1.
        int lastRow = (paneCnt - 1) / maxThumbnailsPerRow;
        int holesInLastRow = ((lastRow + 1) * maxThumbnailsPerRow) - (paneCnt - 1);
        for(int i = 1; i < paneCnt; i++)
        {
            ViewInf viewInf = viewsInf[i];
            viewInf.viewPane.setPanelSize(thumbnailWidth, thumbnailHeight);
            // The computed per-row maximum is 2 to 4, so i%max == 1 marks the first thumbnail of
            // each row (with 3: i = 1, 4, 7).
            if(i % maxThumbnailsPerRow == 1)
            {
                gbc.gridx = 0;
                // Moves down by the previous height of 1, so the first thumbnail row sits directly
                // under the main view.
                gbc.gridy += gbc.gridheight;
                // handle filling in holes in last row
                int row = (i - 1) / maxThumbnailsPerRow;
                if(row == lastRow)
                {
                    // Each empty slot is two half-width columns, so shifting by the number of
                    // holes (in columns) centres the partly filled last row.
                    gbc.gridx += holesInLastRow;
                }
            }
            else
            {
                // Continues the row, moving right by the previous thumbnail's width of two
                // columns.
                gbc.gridx += gbc.gridwidth;
            }
            gbc.gridwidth = 2;
            gbc.gridheight = 1;
            viewsLayout.setConstraints(viewInf.viewPanel, gbc);
            viewsPanel.add(viewInf.viewPanel);
        }

        // layout main controls
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 3, 0, 3);
        mainControlsLayout.setConstraints(iconBtnsPanel, gbc);
        // In small mode the preview/transmit buttons go below the icon buttons; in larger modes
        // they sit beside them, two columns wide.
        if(mainViewSize == 1)
        {
            gbc.gridwidth = 1;
            gbc.gridx = 0;
            gbc.gridy = 1;
        }
        else
        {
            gbc.gridwidth = 2;
            gbc.gridx = 1;
            gbc.gridy = 0;
        }
        mainControlsLayout.setConstraints(previewTransmitPanel, gbc);
        // Constraints changed on components already added, so the panel must be revalidated for
        // them to take effect.
        mainControlsPanel.revalidate();

        // layout displayed debugging controls
        boolean showSigChgPanel = VideoDebug.ADJUST_DELTA_FILTER.isEnabled();
        if(sigChgPanel.isVisible() != showSigChgPanel)
        {
            sigChgPanel.setVisible(showSigChgPanel);
            sigChgPanel.revalidate();
        }

        // layout secondary core panel
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        secondaryCoreLayout.setConstraints(qualityPanel, gbc);
        if(mainViewSize == 1)
        {
            gbc.gridwidth = 1;
            gbc.gridx = 0;
            gbc.gridy = 1;
        }
        else
        {
            gbc.gridwidth = 2;
            gbc.gridx = 1;
            gbc.gridy = 0;
        }
        secondaryCoreLayout.setConstraints(deviceAdvancedPanel, gbc);
        secondaryCore.revalidate();

        // check if using auxiliary controls
        if(usingAuxCon)
        {
            // In this branch the dialog is not packed; the aux API gets the primary panel to
            // display instead.
            module.getAuxAPI().updateAuxiliaryContent(module, primaryPanel);
        }
        else
        {
            // adjust more dialog
            if(showMoreDlg)
            {
                secondaryPanel.setVisible(true);
                moreDlgBtn.setIcon(LessDlgIcon);
                moreDlgBtn.setToolTipText(i18n.getString(StringsProperties.VIDEOBEAN_LESSDLGTIP));
            }
            else
            {
                secondaryPanel.setVisible(false);
                moreDlgBtn.setIcon(MoreDlgIcon);
                moreDlgBtn.setToolTipText(i18n.getString(StringsProperties.VIDEOBEAN_MOREDLGTIP));
            }
            moreDlgBtn.revalidate();

            // validate and resize window
            beanBox.revalidate();
            // Pack failures are logged and not rethrown, so layout changes still finish.
            try
            {
                Dialog ourFrame = getDialog();
                if(ourFrame != null) ourFrame.pack();
            }
            catch(Throwable t)
            {
                Debug.exception(this, "layoutWindow", t, false);
            }
        }
    }

    // Preferences

    public void loadPreferences(String prefix, Preferences preferences)
    {
        // The display name is looked up only when videoSupport exists; any failure clears both
        // handle and name.
        try
        {
            currentCameraHandle = preferences.getSetting(prefix + ".defaultCamera", null);
            if(videoSupport != null)
            {
                currentCameraName = videoSupport.getDisplayName(currentCameraHandle);
            }
        }
        catch(Throwable t)
        {
            currentCameraHandle = null;
            currentCameraName = null;
            Debug.exception(this, "loadPreferences", t, true);
        }
        if(VideoDebug.GENERAL.show()) Debug.message(this, "loadPreferences",
            "default camera: " + currentCameraName +
            (currentCameraHandle != currentCameraName ? " (" + currentCameraHandle + ")" : ""));

        // Codes map to indices as cg 0, cc 1, mg 2, mc 3, fg 4, fc 5; a missing setting reads "?"
        // and, like any unknown code, gives 0.
        String qualityStr = preferences.getSetting(prefix + ".defaultQuality", "?");
        if(qualityStr.equals("cc"))
            setVideoQuality(1);
        else if(qualityStr.equals("cg"))
            setVideoQuality(0);
        else if(qualityStr.equals("fc"))
            setVideoQuality(5);
        else if(qualityStr.equals("fg"))
            setVideoQuality(4);
        else if(qualityStr.equals("mc"))
            setVideoQuality(3);
        else if(qualityStr.equals("mg"))
            setVideoQuality(2);
        else
            setVideoQuality(0);

        // sigChgSlider starts null and must be assigned before this runs; its default value is
        // VideoBlock.sigChg.
        showMoreDlg = preferences.getBooleanSetting(prefix + ".showMoreDlg", true);
        sigChgSlider.setValue(preferences.getIntegerSetting(prefix + ".sigChg", VideoBlock.sigChg));

        // "l" gives 3, "m" or a missing setting gives 2, and any other value gives 1; layoutWindow
        // may still lower 3 to 2.
        String mainViewSizeStr = preferences.getSetting(prefix + ".mainViewSize", "m");
        if(mainViewSizeStr.equals("l"))
            mainViewSize = 3;
        else if(mainViewSizeStr.equals("m"))
            mainViewSize = 2;
        else
            mainViewSize = 1;

        // enable special case debug options
        if(preferences.getBooleanSetting(prefix + ".adjustDeltaFilter", false))
            VideoDebug.ADJUST_DELTA_FILTER.setEnabled(true);
        if(preferences.getBooleanSetting(prefix + ".logStats", false))
            VideoDebug.LOG_STATS.setEnabled(true);
        if(preferences.getBooleanSetting(prefix + ".testPattern", false))
            VideoDebug.TEST_PATTERN.setEnabled(true);
        if(preferences.getBooleanSetting(prefix + ".useAverageFilter", false))
            VideoDebug.USE_AVERAGE_FILTER.setEnabled(true);
        if(preferences.getBooleanSetting(prefix + ".useDeltaFilter", false))
            VideoDebug.USE_DELTA_FILTER.setEnabled(true);

        // Passes the same prefix, so the support object reads its settings under this bean's
        // namespace.
        if(videoSupport != null)
        {
            videoSupport.loadPreferences(prefix, preferences);
        }
    }

    // Private Helper Classes

    class ViewInf
    {
        /** Address of the filmer associated with this view panel. */
        short filmerAddr = -32767;
        /** The video display panel of this view. */
        VideoDisplayPanel viewPane = null;
        /** The panel that places this view in the views layout. */
        JPanel viewPanel = null;

        /** Clears the display panel of this view. */
        void clearViewPane()
        {
            // Clearing while holding receiveVideoDataLock keeps it from interleaving with any
            // other code that synchronizes on that lock.
            synchronized(receiveVideoDataLock)
            {
                viewPane.clear();
            }
        }
    }
}
