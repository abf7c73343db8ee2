/*
 * Connects a video feature to the host groupware application and keeps its toolbar buttons, menu
 * items, info column and window in step with shared session state. The constructor builds the UI
 * pieces, the transmit hot key and the preference panels. configure then creates the VideoBean and
 * subscribes to connection events and to the client list's "chair", "videoEnable" and
 * "videoMaxFilmersLimit" properties. Those property changes decide which items are added to or
 * removed from the application. Toggles made by the user flow back to the shared "videoEnable"
 * property, and flags guard against re-entry and echo. installHook and uninstallHook dereference
 * the bean, so they need configure to have run first and unconfigure not to have run yet.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.imps.AuxiliaryControllerAPI;
import com.dormelio.gui.Mnemonic;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * The class is its own listener for connection, item, action and property-change events, so each
 * handler dispatches on the event source or the property name.
 */
public class VideoModule extends ModuleAdapter implements ConnectionListener, ItemListener, ActionListener,
        PropertyChangeListener {

    /**
     * Request hot key name for the transmit toggle function
     */
    private static final String XMIT_KEY = "xmitHotKey";

    /**
     * Accelerator for the Show Video menu item
     */
    final static KeyStroke SHOW_VIDEO_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK);

    /**
     * Disable/Enable icons belong to the enable toggle button and Show/Hide to the view toggle
     * button; the selected icon shows the action the next click would take.
     */
    private final ImageIcon DisableIcon;
    private final ImageIcon EnableIcon;
    private final ImageIcon HideIcon;

    private final ImageIcon ShowIcon;
    private final ImageIcon VideoIcon;
    /**
     * Tooltips are swapped whenever a button's selection changes, so each tip describes the
     * opposite of the current state.
     */
    private final String ToolbarDisableTip;

    private final String ToolbarEnableTip;
    private final String ToolbarHideTip;
    private final String ToolbarShowTip;

    /**
     * Set only while a remote "videoEnable" change is being applied to the buttons, so that
     * itemStateChanged updates the controls without writing the same value back to the client
     * list.
     */
    private volatile boolean processingEnablePropChange = false;
    /**
     * API to the auxiliary controller.
     */
    private AuxiliaryControllerAPI auxAPI = (AuxiliaryControllerAPI) Imps.findBest(AuxiliaryControllerAPI.class);

    /**
     * Null until configure and again after unconfigure, which is why most uses are null-checked.
     */
    private VideoBean bean = null;
    private ClientList clients = null;
    private I18n i18n = new I18n(this);
    /**
     * Re-entry guard: the setSelected calls inside itemStateChanged can fire further item events
     * synchronously, and this flag makes those nested calls return at once.
     */
    private boolean itemStateChangedActive = false;
    /**
     * The exposing flags record whether each group of items is currently added to the application,
     * so the expose methods can skip repeated requests instead of adding or removing twice.
     */
    private boolean exposingEnableUI = false;
    private boolean exposingMaxFilmersUI = false;
    private boolean exposingViewUI = false;
    private FrameRatePrefsPanel frameRatePrefsPanel;
    /**
     * Starts at 6, the same default used when the property is read; the set-max-filmers menu item
     * is exposed only while this is above 1.
     */
    private int maxFilmersLimit = 6;
    private JToggleButton toolbarEnableBtn = null;
    private JToggleButton toolbarViewBtn = null;
    private boolean updateUIActive = false;
    private VideoInfoColumn videoInfCol = null;
    private JCheckBoxMenuItem videoMenuEnableItem = null;

    private JMenuItem videoMenuSetMaxFilmersItem = null;

    private JCheckBoxMenuItem viewMenuVideoItem = null;

    public VideoModule() {
        super("Video");
        VersionManager.getInstance().registerComponent(this);

        if (AttendeeService.isEchoingData()) {
            registerModuleType(6);
        } else {
            registerModuleType(3);
        }

        registerTitleAndMnemonic(i18n.getString(StringsProperties.VIDEOMODULE_MODULETITLE));

        DisableIcon = i18n.getIcon("VideoModule.disableIcon");
        HideIcon = i18n.getIcon("VideoModule.hideIcon");
        ShowIcon = i18n.getIcon("VideoModule.showIcon");
        EnableIcon = i18n.getIcon("VideoModule.enableIcon");
        VideoIcon = i18n.getIcon("VideoModule.videoIcon");

        ToolbarDisableTip = i18n.getString(StringsProperties.VIDEOMODULE_TOOLBARDISABLETIP);
        ToolbarEnableTip = i18n.getString(StringsProperties.VIDEOMODULE_TOOLBARENABLETIP);
        ToolbarHideTip = i18n.getString(StringsProperties.VIDEOMODULE_TOOLBARHIDETIP);
        ToolbarShowTip = i18n.getString(StringsProperties.VIDEOMODULE_TOOLBARSHOWTIP);

        videoInfCol = new VideoInfoColumn(i18n.getString(StringsProperties.VIDEOMODULE_VICCOLUMNTITLE), i18n
                .getIcon("VideoModule.vicHeaderIcon"));
        registerUserInfoColumn(videoInfCol, false);

        // Selected means video is enabled, so the selected state shows the disable icon.
        toolbarEnableBtn = new JToggleButton(EnableIcon);
        toolbarEnableBtn.setSelectedIcon(DisableIcon);
        toolbarEnableBtn.setPreferredSize(new Dimension(28, 28));
        toolbarEnableBtn.addItemListener(this);
        // Selected means the video window is shown; it starts unselected with the "show" tip.
        toolbarViewBtn = new JToggleButton(ShowIcon);
        toolbarViewBtn.setSelectedIcon(HideIcon);
        toolbarViewBtn.setPreferredSize(new Dimension(28, 28));
        toolbarViewBtn.setToolTipText(ToolbarShowTip);
        toolbarViewBtn.addItemListener(this);
        viewMenuVideoItem = new JCheckBoxMenuItem();
        viewMenuVideoItem.setAccelerator(SHOW_VIDEO_ACCELERATOR);
        Mnemonic.setTextAndMnemonic(viewMenuVideoItem, i18n.getString(StringsProperties.VIDEOMODULE_MODULETITLE));
        viewMenuVideoItem.setToolTipText(i18n.getString(StringsProperties.VIDEOMODULE_VIEWMENUVIDEOTIP));
        viewMenuVideoItem.addActionListener(this);
        videoMenuEnableItem = new JCheckBoxMenuItem();
        Mnemonic.setTextAndMnemonic(videoMenuEnableItem, i18n.getString(StringsProperties.VIDEOMODULE_VIDEOMENUENABLEITEM));
        videoMenuEnableItem.setToolTipText(i18n.getString(StringsProperties.VIDEOMODULE_VIDEOMENUENABLETIP));
        videoMenuEnableItem.addItemListener(this);
        videoMenuSetMaxFilmersItem = new JMenuItem();
        Mnemonic.setTextAndMnemonic(videoMenuSetMaxFilmersItem, i18n
                .getString(StringsProperties.VIDEOMODULE_VIDEOMENUSETMAXFILMERSITEM));
        videoMenuSetMaxFilmersItem.setToolTipText(i18n
                .getString(StringsProperties.VIDEOMODULE_VIDEOMENUSETMAXFILMERSITEMTIP));
        videoMenuSetMaxFilmersItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Clicks that arrive before configure has created the bean are ignored.
                if (bean != null) {
                    bean.showMaxFilmersDialog();
                }
            }
        });

        registerIcon(VideoIcon);

        // Hot key handler: when the auxiliary window is showing, select it or toggle the video transmit;
        // otherwise show the video window if it is hidden, or toggle the video transmit.
        Runnable xmitAction = new Runnable() {
            public void run() {
                // The hot key does nothing until a "videoEnable" change has exposed the view UI.
                // With the auxiliary window showing, the first press selects the aux source and a
                // second press toggles transmit.
                if (!exposingViewUI) {
                    return;
                }
                if (bean == null) {
                    return;
                }
                if ((auxAPI != null) && auxAPI.isAuxiliaryShowing()) {
                    if (!bean.isAuxSelected()) {
                        bean.setAuxSelected(true);
                    } else {
                        bean.toggleTransmit();
                    }
                } else if (!isVisible()) {
                    showVideoWindow(true);
                } else {
                    bean.toggleTransmit();
                }
            }
        };
        // Registered under XMIT_KEY with Ctrl+F3 as its default binding.
        registerHotKey(XMIT_KEY, i18n.getString(StringsProperties.VIDEOMODULE_XMITHOTKEYDESC), xmitAction,
                KeyEvent.VK_F3, InputEvent.CTRL_MASK);

        frameRatePrefsPanel = new FrameRatePrefsPanel(this, i18n);

        registerInterfaceItem(7, 3, new DeviceDisconnectionPrefsPanel(this, i18n));
        registerInterfaceItem(7, 3, frameRatePrefsPanel);
        registerInterfaceItem(7, 3, new WindowSettingsPrefsPanel(this, i18n));
    }

    public Class[] getCommandClasses() {
        return new Class[] { PreviewVideoCmd.class, StopVideoCmd.class, TransmitVideoCmd.class,
                SetMaximumCamerasCmd.class };
    }

    /**
     * This is called when the View -> Video menu item is selected.
     * 
     * @param e
     *            the action event associated with the command selection.
     *            <p>
     *            Implementation of the ActionListener interface.
     *            </p>
     */
    public void actionPerformed(ActionEvent e) {
        // Only the View menu item reaches this handler; the set-max-filmers item has its own
        // listener.
        if (e.getSource() == viewMenuVideoItem) {
            showVideoWindow(true);
        }
    }

    public void configure() {
        // The no-argument form always throws, because the module needs a client and a frame.
        throw new RuntimeException("Standalone operation not supported.");
    }

    /**
     * Module configuration method. Creates the module bean and registers for connection and client list property
     * changes.
     * 
     * @param client
     *            the client to use for communication with the Groupware server
     * @param appFrame
     *            the top-level application frame
     * @throws ModuleException
     *             if module configuration cannot be completed
     */
    public void configure(Client client, Frame appFrame) throws ModuleException {
        // The bean is given its frame, client and module before setBean hands it to the adapter.
        bean = new VideoBean();
        bean.setAppFrame(appFrame);
        bean.setClient(client);
        bean.setModule(this);
        client.addConnectionListener(this);

        clients = client.getClientList();
        // These names must match the ones tested in propertyChange and the one written in
        // itemStateChanged.
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("videoEnable", this);
        clients.addPropertyChangeListener("videoMaxFilmersLimit", this);

        setBean(bean);
    }

    public void connectionStatusChanged(ConnectionEvent e) {
        // Only an action value of 2 counts as connected; any other action resets the enable button
        // to off and removes the chair-only items.
        final boolean connected = (e.getAction() == 2);
        if (!connected) {
            // The reset is queued for the Swing thread because connection events may arrive on
            // another thread.
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    toolbarEnableBtn.setSelected(false);
                    toolbarEnableBtn.setToolTipText(ToolbarEnableTip);
                    exposeEnableUI(false);
                    exposeMaxFilmersUI(false);
                }
            });
        }
    }

    private void exposeEnableUI(boolean expose) {
        // Repeated calls with the current state are ignored.
        if (expose == exposingEnableUI) {
            return;
        }
        if (expose) {
            app.addInterfaceItem(VideoModule.this, 1, 3, videoMenuEnableItem);
            // When the view button is already on the toolbar, it is removed and added back after
            // the enable button, so the enable button goes in ahead of it.
            if (exposingViewUI) {
                app.removeInterfaceItem(VideoModule.this, 2, 1, toolbarViewBtn);
                app.addInterfaceItem(VideoModule.this, 2, 3, toolbarEnableBtn);
                app.addInterfaceItem(VideoModule.this, 2, 1, toolbarViewBtn);
            } else {
                app.addInterfaceItem(VideoModule.this, 2, 3, toolbarEnableBtn);
            }
        } else {
            app.removeInterfaceItem(VideoModule.this, 1, 3, videoMenuEnableItem);
            app.removeInterfaceItem(VideoModule.this, 2, 3, toolbarEnableBtn);
        }
        exposingEnableUI = expose;
    }

    private void exposeMaxFilmersUI(boolean expose) {
        // Repeated calls with the current state are ignored.
        if (expose == exposingMaxFilmersUI) {
            return;

        }
        if (expose) {
            app.addInterfaceItem(VideoModule.this, 1, 3,
                    videoMenuSetMaxFilmersItem);
        } else {
            app.removeInterfaceItem(VideoModule.this, 1, 3,
                    videoMenuSetMaxFilmersItem);
        }
        exposingMaxFilmersUI = expose;
    }

    private void exposeViewUI(boolean expose) {
        // Repeated calls with the current state are ignored.
        if (expose == exposingViewUI) {
            return;

        }
        if (expose) {
            // Exposing adds the info column, the view button, the View menu item and the bean's
            // aux selector.
            setColumnVisible(true);
            app.addInterfaceItem(VideoModule.this, 2, 1, toolbarViewBtn);
            app.addInterfaceItem(VideoModule.this, 1, 1, viewMenuVideoItem);
            app.addInterfaceItem(VideoModule.this, 6, 3, bean
                    .getAuxSelector());
            // The window takes the view button's current state: if the user had the window open
            // (button selected) before video was disabled, re-enabling reopens it; otherwise it
            // stays hidden.
            final boolean moduleVisible = toolbarViewBtn.isSelected();
            showVideoWindow(moduleVisible);
            if (bean != null) {
                bean.setContentVisible(moduleVisible);
            }
        } else {
            // Hiding removes the same items and always closes the window and hides the bean's
            // content.
            setColumnVisible(false);
            app.removeInterfaceItem(VideoModule.this, 2, 1, toolbarViewBtn);
            app.removeInterfaceItem(VideoModule.this, 1, 1, viewMenuVideoItem);
            if (bean != null) {
                app.removeInterfaceItem(VideoModule.this, 6, 3, bean
                        .getAuxSelector());
            }
            showVideoWindow(false);
            if (bean != null) {
                bean.setContentVisible(false);
            }
        }
        exposingViewUI = expose;
    }

    AuxiliaryControllerAPI getAuxAPI() {
        // May return null, since the hot-key action tests auxAPI for null before using it.
        return auxAPI;
    }

    /**
     * Returns the layout hint associated with a specific layout position, if the layout position is handled here.
     * Otherwise returns the super class's hint.
     * 
     * @param layoutHintKey
     *            the layout hint key
     * @return the layout hint
     */
    public Object getLayoutHint(int layoutHintKey) {
        Object ret = null;
        // Keys 2, 5 and 6 answer FALSE and key 7 answers TRUE; any other key goes to the
        // superclass.
        switch (layoutHintKey) {
        case 2:
        case 5:
        case 6:
            ret = Boolean.FALSE;
            break;
        case 7:
            ret = Boolean.TRUE;
            break;
        default:
            ret = super.getLayoutHint(layoutHintKey);
        }
        return ret;
    }

    public void installHook() {
        // Dereferences bean without a check, so configure must have run first.
        bean.videoInit();
    }

    public boolean isNonLinear() {
        // Non-linear mode is stored as the bean's muted state; before configure it reports false.
        return ((bean != null) && bean.isMuted());
    }

    public void setSeeking(boolean state) {
        if (bean != null) {
            bean.setSeeking(state);
        }
    }

    /**
     * This is called when the Tools -> Enable Video menu item, the video enable tool bar button or the video view tool
     * bar button is toggled.
     * 
     * @param e
     *            the item event associated with the toggle.
     *            <p>
     *            Implementation of the ItemListener interface.
     *            </p>
     */
    public void itemStateChanged(final ItemEvent e) {
        // Example: clicking the toolbar enable button fires SELECTED here; setting the menu item
        // selected fires a nested event that returns at this check, so "videoEnable" is written
        // exactly once.
        if (itemStateChangedActive) {
            return;
        }
        itemStateChangedActive = true;
        if (e.getSource() == videoMenuEnableItem || e.getSource() == toolbarEnableBtn) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                toolbarEnableBtn.setSelected(true);
                toolbarEnableBtn.setToolTipText(ToolbarDisableTip);
                videoMenuEnableItem.setSelected(true);
                // Skipped when the change came from propertyChange, so a remote update is not
                // written back as if it were a local one.
                if (!processingEnablePropChange) {
                    clients.setProperty("videoEnable", true);
                }
            } else {
                toolbarEnableBtn.setSelected(false);
                toolbarEnableBtn.setToolTipText(ToolbarEnableTip);
                videoMenuEnableItem.setSelected(false);
                if (!processingEnablePropChange) {
                    clients.setProperty("videoEnable", false);
                }
            }
        } else if (e.getSource() == toolbarViewBtn) {
            // The view button maps straight to showing or hiding the window.
            showVideoWindow((e.getStateChange() == ItemEvent.SELECTED));
        }
        itemStateChangedActive = false;
    }

    public void propertyChange(PropertyChangeEvent e) {
        String pName = e.getPropertyName();
        // Only the chair sees the enable controls; the max-filmers item also needs a limit above
        // 1, so with a limit of 1 even the chair does not see it.
        if (pName.equals("chair")) {
            Chair chair = ChairProtocol.getChair(clients);
            exposeEnableUI(chair.isMe());
            exposeMaxFilmersUI(chair.isMe() && (maxFilmersLimit > 1));
        } else if (pName.equals("videoEnable")) {
            // A null new value is treated as disabled.
            final boolean enabled = (e.getNewValue() != null) && ((Boolean) e.getNewValue()).booleanValue();
            Debug.swingInvokeLater(new Runnable() {

                public void run() {
                    // The flag brackets setSelected: the item event that follows syncs the menu
                    // item but does not set "videoEnable" again.
                    processingEnablePropChange = true;
                    exposeViewUI(enabled);
                    toolbarEnableBtn.setSelected(enabled);
                    toolbarEnableBtn.setToolTipText(enabled ? ToolbarDisableTip : ToolbarEnableTip);
                    processingEnablePropChange = false;
                }
            });
        } else if (pName.equals("videoMaxFilmersLimit")) {
            // Falls back to 6 when the client list has no value for the property.
            maxFilmersLimit = clients.getProperty("videoMaxFilmersLimit", 6);
            Chair chair = ChairProtocol.getChair(clients);
            exposeMaxFilmersUI(chair.isMe() && (maxFilmersLimit > 1));
        }
    }

    /**
     * Module requests close method. Hides the video window and always allows the close.
     * 
     * @return true
     */
    public boolean requestClose() {
        // The window is hidden and the close always goes ahead.
        showVideoWindow(false);
        return true;
    }

    public void setNonLinear(boolean nonlinear) {
        if (bean != null) {
            bean.setMuted(nonlinear);
        }
    }

    /**
     * Show or close the video window.
     * 
     * @param showWindow
     *            true to show the video window and false to close it.
     */
    public void showVideoWindow(final boolean showWindow) {
        // Both branches keep the view button, the View menu checkbox, the module's visibility and
        // the bean's content visibility in agreement, and run their updates on the Swing event
        // thread.
        if (showWindow) {
            Debug.swingInvokeOnEventThread(new Runnable() {
                public void run() {
                    toolbarViewBtn.setSelected(true);
                    toolbarViewBtn.setToolTipText(ToolbarHideTip);
                    viewMenuVideoItem.setSelected(true);
                    setVisible(true);
                    if (bean != null) {
                        bean.setContentVisible(true);
                    }
                }
            });
        } else {
            Debug.swingInvokeOnEventThread(new Runnable() {
                public void run() {
                    toolbarViewBtn.setSelected(false);
                    toolbarViewBtn.setToolTipText(ToolbarShowTip);
                    viewMenuVideoItem.setSelected(false);
                    setVisible(false);
                    if (bean != null) {
                        bean.setContentVisible(false);
                    }
                }
            });
        }
    }

    public void unconfigure() {
        // Safe to call more than once; after the first call bean is null and the close is skipped.
        if (bean != null) {
            bean.close();
            bean = null;
        }
    }

    public void uninstallHook() {
        // Dereferences bean without a check, so this must run before unconfigure clears it; the UI
        // groups are then removed in turn.
        bean.videoDeinit();
        exposeMaxFilmersUI(false);
        exposeEnableUI(false);
        exposeViewUI(false);
    }
}
