package com.dormelio.groupware.appshare.module;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.HotKeyMgr;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.component.StatusBarPane;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.IntKeyedCollection;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;

/**
 * This is the main bean for the AppShare module, it listens on the module's
 * channels and handles tile packets.
 */
public final class AppShareBean extends ApplicationBean
    implements ChannelListener, ChannelDataListener, AppShareMessageHandler,
               TilesEncodingListener, CursorMoveListener,
               CursorDefinitionListener, CursorChangeListener,
               KeyInputListener, ButtonInputListener, MouseMoveListener,
               ScrollWheelListener, AOIChangeListener, ShutDownListener,
               RunningApplictaionListener, ModularAppSizeNegotiator
{
    /**
     * updateUI treats state 1 as idle. The share menu handler moves it to 4 while hosting starts
     * and back to 1 afterwards.
     */
    private int state = 1;

    private int hostType = 0;

    boolean hasBorder = false;

    Color borderColour = null;

    String watermark = null;

    I18n i18n = new I18n(this);

    AppShareModule appMod = null;

    AppSharingObserverPanel appView = new AppSharingObserverPanel();

    AppSharingHost appHost = null;

    AppShareHostActions hostActions = new AppShareHostActions();

    JToggleButton previewTool =
        new JToggleButton(i18n.getIcon("AppShareBean.previewIcon"));

    JMenuItem previewItem = new JMenuItem();

    JMenuItem sendOtherMenuItem = new CMenuItem(i18n.getString(
        "AppShareBean.sendOtherKeyItem"));

    JMenuItem sendOtherPopupItem = new CMenuItem(i18n.getString(
        "AppShareBean.sendOtherKeyItem"));

    JButton keySendTool =
        new JButton(i18n.getIcon("AppShareBean.keySendToolIcon"));

    JPopupMenu keySendPopup =
        new CPopupMenu(i18n.getString("AppShareBean.sendKeyMenu"));

    JMenu keySendMenu = new CMenu(i18n.getString("AppShareBean.sendKeyMenu"));

    JMenuItem shareDesktopItem = new CMenuItem(i18n.getString(
        "AppShareBean.shareDesktopMenuItem"));

    JMenu shareAppsMenu =
        new CMenu(i18n.getString("AppShareBean.shareAppsMenu"));

    JMenuItem noAppsItem = new CMenuItem(i18n.getString(
        "AppShareBean.shareAppsNoneItem"));
    boolean extraPrivilegesAvailable = false;
    boolean haveExtraPrivileges = false;
    JMenuItem requestExtraPrivilegesItem = new CMenuItem(i18n.getString(
        "AppShareBean.requestExtraPrivileges"));
    JMenuItem releaseExtraPrivilegesItem = new CMenuItem(i18n.getString(
        "AppShareBean.releaseExtraPrivileges"));

    LightweightTimer shareAppsUpdater = new LightweightTimer(
        (byte) 2, updateAppMenu);

    ArrayList liveKeystrokes = new ArrayList();

    IntKeyedCollection filterKeystrokes = null;

    /**
     * Status bar pane around the view scroller; its show mode is switched
     * in updateUI depending on whether we control or present.
     */
    private StatusBarPane statusPane = new StatusBarPane(
        appViewScroller, statusBar, 0);

    private JButton reqControl = new JButton(i18n.getIcon(
        "AppShareBean.statusBar.reqControlIcon"));

    private JButton markupTool =
        new JButton(i18n.getIcon("AppShareBean.markupToolIcon"));

    private JSeparator markupSep = new JSeparator();

    private JMenuItem markupItem = new CMenuItem(i18n.getString(
        "AppShareBean.markupMenuItem"));

    private JMenuItem delayMarkupItem = new CMenuItem(i18n.getString(
        "AppShareBean.delayMarkupMenuItem"));

    private JLabel hostInfoLbl = new JLabel("");

    private JToggleButton previewSelector =
        new JToggleButton(i18n.getIcon("AppShareBean.auxPreviewIcon"));

    private JButton auxStopBtn =
        new JButton(i18n.getIcon("AppShareBean.auxStopIcon"));

    private JToggleButton auxPauseBtn =
        new JToggleButton(i18n.getIcon("AppShareBean.auxPauseIcon"));

    private JButton auxMarkupBtn =
        new JButton(i18n.getIcon("AppShareBean.auxMarkupIcon"));

    MonitorPane monitor = null;

    ImageAcceptAPI imageAcceptor = null;

    /**
     * Menu item that sends one simulated keystroke through the bean when chosen, labelled with
     * that keystroke's own text.
     */
    private static class KeySendMenuItem extends JMenuItem
        implements ActionListener
    {
        SimulatedKeyStroke key;

        private final AppShareBean bean;

        KeySendMenuItem(AppShareBean bean, int code, int mods)
        {
            this(bean, new SimulatedKeyStroke(code, mods));
        }

        KeySendMenuItem(AppShareBean bean, SimulatedKeyStroke key)
        {
            super(key.getKeystroke());
            this.bean = bean;

            this.key = key;

            addActionListener(this);
        }

        public void actionPerformed(ActionEvent ev)
        {
            fireKey();
        }

        public void fireKey()
        {
            bean.simulateKey(this, key.getKeyCode(), key.getKeyModifiers());
        }
    }

    Component getShareDesktopMenuItem()
    {
        return shareDesktopItem;
    }

    Component getShareAppsMenuItem()
    {
        return shareAppsMenu;
    }

    Component getRequestExtraPrivilegesMenuItem()
    {
        // Returns null when extra privileges are not available, so callers must allow for no item.
        return extraPrivilegesAvailable ? requestExtraPrivilegesItem : null;
    }

    Component getReleaseExtraPrivilegesMenuItem()
    {
        return extraPrivilegesAvailable ? releaseExtraPrivilegesItem : null;
    }

    private void populateSharedAppsMenu(ApplicationInformation[] appList)
    {
        // A null or empty list leaves only the placeholder item.
        if ((appList == null) || (appList.length < 1)) {
            shareAppsMenu.removeAll();
            shareAppsMenu.add(noAppsItem);
        } else {
            Component[] components = shareAppsMenu.getPopupMenu()
                                                  .getComponents();

            for (int ix = 0; ix < appList.length; ix++) {
                final ApplicationInformation app = appList[ix];

                // A null entry is skipped. An entry whose key matches an existing item keeps that
                // item, so an open menu is not rebuilt from scratch. A second entry with the same
                // key finds its match already taken and gets its own item.
                if ((app == null) || removeComponentIfMatched(components, app)) {
                    continue;
                }

                AppJMenuItem item = new AppJMenuItem(app.toString(),
                        app.getKey());

                ActionListener ilisten =
                    new ActionListener() {
                        public void actionPerformed(ActionEvent ev) {
                            shareAppsUpdater.cancel();

                            if (appMod != null) {
                                PresentationModeAPI presentationAPI = appMod
                                    .getPresentationAPI();

                                // While another module is being presented, choosing an application
                                // does nothing. updateUI also disables the share menus in that
                                // case.
                                if (
                                    (presentationAPI != null) &&
                                        presentationAPI.isPresenting() &&
                                        (presentationAPI.getPresentedModule() !=
                                             appMod)
                                )
                                {
                                    return;
                                }
                            }

                            // Hosting starts only if changeState accepts the move from state 1 to
                            // 4. Otherwise the click does nothing.
                            if (!changeState(1, 4)) {
                                return;
                            }

                            // The finally block returns the state to 1 even when startHosting
                            // throws, so the bean is not left in state 4.
                            try {
                                startHosting(new Object[] { app }, null);
                            } finally {
                                changeState(4, 1);
                            }
                        }
                    };
                item.addActionListener(ilisten);
                shareAppsMenu.add(item);
            }

            // Whatever is left no longer matches a running application.
            for (int i = 0; i < components.length; i++) {
                if (components[i] != null) {
                    shareAppsMenu.remove(components[i]);
                }
            }

            // An open popup is revalidated and repainted so it shows the changed items at once.
            if (shareAppsMenu.isPopupMenuVisible()) {
                shareAppsMenu.getPopupMenu().revalidate();
                shareAppsMenu.getPopupMenu().repaint();
            }
        }
    }

    private boolean removeComponentIfMatched(
        Component[]                       components,
        ApplicationInformation            app)
    {
        for (int i = 0; i < components.length; i++) {
            if ((components[i] != null) &&
                    (components[i] instanceof AppJMenuItem))
            {
                AppJMenuItem menuItem = (AppJMenuItem)components[i];

                if (
                    (menuItem.getPID() != null) &&
                        menuItem.getPID().equals(app.getKey())
                )
                {
                    // Clearing the slot means this item cannot match a second time and is not
                    // removed by the cleanup loop in populateSharedAppsMenu. Items with a null PID
                    // never match.
                    components[i] = null;
                    return true;
                }
            }
        }

        return false;
    }

    /**
    * Saves the host action preferences.
    *
    * @param prefix the prefix for all keys written by this module instance
    * @param preferences the preferences to write to
    * @see com.dormelio.groupware.ApplicationBean#savePreferences(String, Preferences)
    */
    public void savePreferences(String prefix, Preferences preferences)
    {
        if (hostActions != null) {
            hostActions.savePreferences(prefix, preferences);
        }
    }

    /**
    * Loads the host action preferences, first migrating old hot key
    * settings on platform 2.
    *
    * @param prefix the preferences instance prefix
    * @param preferences the preferences to read from
    * @see com.dormelio.groupware.ApplicationBean#loadPreferences(String, Preferences)
    */
    public void loadPreferences(String prefix, Preferences preferences)
    {
        if (Platform.getPlatform() == 2) {
            // The last dot-separated part is dropped, so "x.y.2" becomes "x.y". A prefix with no
            // dot, or with only a leading one, is used whole.
            int instanceSep = prefix.lastIndexOf('.');
            String sansInstance = prefix;

            if (instanceSep > 0) {
                sansInstance = prefix.substring(0, instanceSep);
            }

            remapHotKey(sansInstance, "snapImageKey", "snap2WbdKey",
                preferences, 154, 61440);
            remapHotKey(sansInstance, "stopHotKey", "stopHostingHotKey",
                preferences, 19, 35);
        }

        // Migration runs first so the settings it writes already exist when the host actions load
        // theirs.
        if (hostActions != null) {
            hostActions.loadPreferences(prefix, preferences);
        }
    }

    private void remapHotKey(
        String             prefix,
        String             oldName,
        String             newName,
        Preferences        preferences,
        int                oldDefault,
        int                newDefault)
    {
        String oldKey = new StringBuffer().append(prefix).append(".").append(
                oldName).toString();
        String oldVal = preferences.getSetting(oldKey);
        String newKey = new StringBuffer().append(prefix).append(".").append(
                newName).toString();
        String newVal = preferences.getSetting(newKey);

        // Migration runs only if the old name has a value and the new one has none, so a setting
        // already stored under the new name is never overwritten.
        if ((oldVal != null) && (newVal == null)) {
            long encoded = HotKeyMgr.parseHotKey(oldVal);
            int  key = HotKeyMgr.deserializeHotKeyCode(encoded);
            int  mod = HotKeyMgr.deserializeHotKeyModifiers(encoded);

            // Only a key still on its old default code is moved to the new default, keeping its
            // modifiers. Any other key is copied to the new name as it was.
            if (key == oldDefault) {
                key       = newDefault;
                encoded   = HotKeyMgr.serializeHotKey(key, mod);

                Debug.message(this, "loadPreferences",
                    new StringBuffer().append("Remapping hot key ").append(
                        oldName).append(" from ").append(oldVal).append(" to ").append(
                        HotKeyMgr.formatHotKey(
                            encoded)).toString());
            }

            newVal = HotKeyMgr.formatHotKey(encoded);
            preferences.setSetting(newKey, newVal);
        }

        // The old setting is removed whenever it existed under a different name, even if the new
        // one was already set. A later call therefore finds nothing to migrate.
        if ((oldVal != null) && !oldKey.equals(newKey)) {
            preferences.clearSetting(oldKey);
        }
    }

    void loadFilteredKeystrokes()
    {
        String data = appMod.getPreferences().getSetting(new StringBuffer()
                                                             .append(appMod
                                                                         .getPrefix())
                                                             .append(
                ".keyfilter").toString());
        ArrayList keys;

        if (data != null) {
            keys = FilteredKeyStroke.parseSet(data);
        } else {
            keys = FilteredKeyStroke.makeDefaultSet();
        }

        // The collection is filled before it is assigned, so filterKeystrokes is only ever
        // replaced by a complete set. With no stored setting, the default set is used.
        IntKeyedCollection coll = new IntKeyedCollection(keys.size());
        coll.addAll(keys);
        filterKeystrokes = coll;
    }

    void reloadSimulatedKeystrokes()
    {
        updateLiveKeystrokes();

        // The menus and trigger keys are refreshed only while controlling. Otherwise only the live
        // list changes.
        if (isControlling()) {
            populateKeystrokeMenu();
            appView.defineTriggerKeys(liveKeystrokes);
        }
    }

    private void updateLiveKeystrokes()
    {
        // A hostType of 1, 2 or 3 keeps keystrokes of that same type plus those of any type
        // outside 1 to 3. Any other hostType, including the initial 0, keeps them all. For
        // example, hostType 2 drops keys of types 1 and 3.
        boolean addWin = (hostType != 2) &&
            (hostType != 3);
        boolean addMac = (hostType != 1) &&
            (hostType != 3);
        boolean addX11 = (hostType != 2) &&
            (hostType != 1);
        // The list is cleared and refilled in place, and this same object is the one passed to
        // appView.defineTriggerKeys.
        liveKeystrokes.clear();

        String data = appMod.getPreferences().getSetting(new StringBuffer()
                                                             .append(appMod
                                                                         .getPrefix())
                                                             .append(
                ".keystrokes").toString());
        ArrayList keys;

        if (data != null) {
            keys = SimulatedKeyStroke.parseSet(data);
        } else {
            keys = SimulatedKeyStroke.makeDefaultSet();
        }

        // Keep only the keystrokes that apply to the current host type.
        Iterator it = keys.iterator();

        while (it.hasNext()) {
            SimulatedKeyStroke key  = (SimulatedKeyStroke)it.next();

            switch (key.getHostType()) {
            case 1:

                if (addWin) {
                    liveKeystrokes.add(key);
                }

                break;

            case 2:

                if (addMac) {
                    liveKeystrokes.add(key);
                }

                break;

            case 3:

                if (addX11) {
                    liveKeystrokes.add(key);
                }

                break;

            default:
                liveKeystrokes.add(key);
            }
        }
    }

    private void populateKeystrokeMenu()
    {
        keySendMenu.removeAll();
        keySendPopup.removeAll();

        boolean hasKeys = false;

        // The update clause sets hasKeys after each pass, so it ends true only if at least one
        // keystroke was added. With none, no separator comes before the send-other item.
        for (
            Iterator it = liveKeystrokes.iterator(); it.hasNext();
                hasKeys = true
        )
        {
            SimulatedKeyStroke key = (SimulatedKeyStroke)it.next();

            // The menu and the popup each get their own item because a Swing component can sit in
            // only one container.
            keySendMenu.add(new KeySendMenuItem(this, key));
            keySendPopup.add(new KeySendMenuItem(this, key));
        }

        if (hasKeys) {
            keySendMenu.addSeparator();

            keySendPopup.addSeparator();
        }

        keySendMenu.add(sendOtherMenuItem);
        keySendPopup.add(sendOtherPopupItem);
    }

    void updateUI(AppShareModule.UIElementList list)
    {
        boolean enabled = clients.getProperty("AppShare.enabled", false);
        boolean access = false;

        Chair chair = ChairProtocol.getChair(clients);
        ClientInfo me = clients.getMyClient();

        if (me != null) {
            access = me.getProperty("AppShare.access", false);
        }

        boolean       playback = isPlayback();
        boolean       hosting = isHosting();
        boolean       paused = isPaused();
        boolean       controller = isRemoteController();
        boolean       canHost = access && enabled && canHost();
        boolean       canMarkup = (imageAcceptor != null) &&
            imageAcceptor.isAccessible(1);
        // Remote stop is offered to the chair or the remote starter while viewing, and never
        // during playback.
        boolean       canRemoteStop = isViewing() &&
            (chair.isMe() || isRemoteStarter()) && !playback;
        boolean       idle = (state == 1);
        boolean       presentingOther = false;
        boolean       presentingMe = false;
        PresentationModeAPI  presentationAPI = null;

        if (appMod != null) {
            presentationAPI = appMod.getPresentationAPI();

            if ((presentationAPI != null) && presentationAPI.isPresenting()) {
                // presentingMe requires this module to be the presented one and the presentation
                // to be engaged. presentingOther blocks starting a new share further down.
                presentingOther = presentationAPI.getPresentedModule() != appMod;
                presentingMe = !presentingOther &&
                    presentationAPI.isPresentationEngaged();
            }
        }

        if (AppShareDebug.UI.show()) {
            Debug.message(this, "updateUI",
                new StringBuffer().append("access=").append(access).append(
                    " enabled=").append(enabled).append(" host=").append(hosting).append(
                    " paused=").append(paused).append(" presentingOther=").append(
                    presentingOther).append(" controller=").append(
                    controller).append(" canHost=").append(canHost).append(
                    " canHostApps=").append(canHostApps()).append(
                    " markup=").append(canMarkup).append(" idle=").append(
                    idle).toString());
        }

        list.addItem(controller, 2, 2, keySendTool);
        list.addItem(hosting, 2, 2, previewTool);
        list.addItem(hosting, 2, 2, markupTool);
        list.addItem(canHost, 1, 2, markupSep);
        list.addItem(enabled && !playback, 1, 2, keySendMenu);
        list.addItem(canHost, 1, 2, previewItem);
        list.addItem(canHost, 1, 2, markupItem);
        list.addItem(canHost, 1, 2, delayMarkupItem);

        if (canHost && (appHost != null)) {
            appHost.updateUI(list);
        }

        list.addItem(hosting, 5, 3, previewSelector);
        list.addItem(hosting || canRemoteStop, 5, 2, auxStopBtn);
        list.addItem(hosting, 5, 2, auxPauseBtn);
        list.addItem(hosting, 5, 2, auxMarkupBtn);
        list.addItem(hosting, 4, 11, hostInfoLbl);

        // The status bar uses show mode 1 while controlling or presenting this module, and mode 2
        // otherwise.
        if (controller) {
            populateKeystrokeMenu();
            statusPane.setShowMode(1);
        } else if (presentingMe) {
            statusPane.setShowMode(1);
        } else {
            statusPane.setShowMode(2);
        }

        if (hosting) {
            if (previewTool.isSelected()) {
                previewTool.setToolTipText(i18n.getString(
                        "AppShareBean.previewHideToolTip"));
                previewItem.setToolTipText(i18n.getString(
                        "AppShareBean.previewHideToolTip"));
                Mnemonic.setTextAndMnemonic(previewItem,
                    i18n.getString("AppShareBean.previewHideMenuItem"));
            } else {
                previewTool.setToolTipText(i18n.getString(
                        "AppShareBean.previewShowToolTip"));
                previewItem.setToolTipText(i18n.getString(
                        "AppShareBean.previewShowToolTip"));
                Mnemonic.setTextAndMnemonic(previewItem,
                    i18n.getString("AppShareBean.previewShowMenuItem"));
            }

            auxPauseBtn.setSelected(paused);

            if (paused) {
                auxPauseBtn.setToolTipText(i18n.getString(
                        "AppShareBean.auxPauseSelectedTip"));
            } else {
                auxPauseBtn.setToolTipText(i18n.getString(
                        "AppShareBean.auxPauseTip"));
            }

            if (
                previewSelector.isSelected() && (appMod != null) &&
                    (appMod.getAuxAPI() != null) && (monitor != null)
            )
            {
                appMod.getAuxAPI().updateAuxiliaryContent(appMod, monitor);
            }
        } else if (previewSelector.isSelected()) {
            previewSelector.setSelected(false);
        }

        if (canRemoteStop) {
            auxStopBtn.setToolTipText(i18n.getString(
                    "AppShareBean.auxRemoteStopTip"));
        } else {
            auxStopBtn.setToolTipText(i18n.getString("AppShareBean.auxStopTip"));
        }

        Color  viewColour;
        String viewWatermark;

        if (idle) {
            viewColour     = null;
            viewWatermark = null;
        } else if (controller) {
            viewColour     = Color.MAGENTA;
            viewWatermark = i18n.getString("AppShareBean.controllingWatermark",
                    getHostName());
        } else {
            viewColour     = Color.YELLOW;
            viewWatermark = i18n.getString("AppShareBean.viewingWatermark",
                    getHostName());
        }

        if (viewColour != borderColour) {
            borderColour = viewColour;
        }

        // This comparison handles null on either side. A repaint happens only when the watermark
        // text actually changes, not when an equal string is built again.
        if (
            (viewWatermark != watermark) &&
                ((viewWatermark == null) || (watermark == null) ||
                !viewWatermark.equals(watermark))
        )
        {
            watermark = viewWatermark;

            repaint();
        }

        // The border shows while presenting this module or controlling. A repaint follows only
        // when that flag changes.
        if ((presentingMe || controller) != hasBorder) {
            hasBorder = presentingMe || controller;

            repaint();
        }

        // Sharing the desktop or applications is allowed only while idle (state 1) and while no
        // other module is presented.
        shareDesktopItem.setEnabled(canHost && idle && !presentingOther);
        shareAppsMenu.setEnabled(
            (canHost && canHostApps()) && (idle && !presentingOther));

        // At most one of the two privilege items is enabled, chosen by haveExtraPrivileges.
        requestExtraPrivilegesItem.setEnabled(canHost && idle &&
                !haveExtraPrivileges);
        releaseExtraPrivilegesItem.setEnabled(
            canHost && idle && haveExtraPrivileges);

        markupItem.setEnabled(hosting && canMarkup);
        delayMarkupItem.setEnabled(hosting && canMarkup);
        previewItem.setEnabled(hosting);
        keySendMenu.setEnabled(controller);
        markupTool.setEnabled(hosting && canMarkup);
        auxMarkupBtn.setEnabled(hosting && canMarkup);
        previewSelector.setEnabled(hosting);

        reqControl.setEnabled((access && enabled) && !playback);
        reqControl.setToolTipText(
            i18n.getString("AppShareBean.statusBar.reqControlTip"));
    }

    void removeUI(Module module, ModularApp app)
    {
        // Each removal uses the same location codes as the matching addItem call in updateUI. Keep
        // the two in step.
        app.removeInterfaceItem(module, 4, 11, hostInfoLbl);
        app.removeInterfaceItem(module, 5, 2, auxMarkupBtn);
        app.removeInterfaceItem(module, 5, 2, auxPauseBtn);
        app.removeInterfaceItem(module, 5, 2, auxStopBtn);
        app.removeInterfaceItem(module, 5, 3, previewSelector);
        app.removeInterfaceItem(module, 2, 2, markupTool);
        app.removeInterfaceItem(module, 2, 2, previewTool);
        app.removeInterfaceItem(module, 2, 2, keySendTool);
        app.removeInterfaceItem(module, 1, 2, delayMarkupItem);
        app.removeInterfaceItem(module, 1, 2, markupItem);
        app.removeInterfaceItem(module, 1, 2, previewItem);
        app.removeInterfaceItem(module, 1, 2, markupSep);
        app.removeInterfaceItem(module, 1, 2, keySendMenu);

        if (appHost != null) {
            appHost.removeUI(module, app);
        }
    }

    public void setAppFrame(Frame top)
    {
        super.setAppFrame(top);

        // The frame is passed on to the host only when one exists, after the base class has taken
        // it.
        if (appHost != null) {
            appHost.setAppFrame(top);
        }
    }

}
