package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.ProtocolWindow;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.HotKey;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public final class AppShareBean
        extends ApplicationBean
        implements ChannelListener, ChannelDataListener, AppShareMessageHandler,
                       TilesEncodingListener, CursorMoveListener,
                       CursorDefinitionListener, CursorChangeListener,
                       KeyInputListener, ButtonInputListener, MouseMoveListener,
                       ScrollWheelListener, AOIChangeListener,
                       ShutDownListener, RunningApplictaionListener,
                       ModularAppSizeNegotiator {

    // Background color used by the host
    public static final Color BACKGROUND_COLOR = Color.darkGray;

    /**
     * The state codes are passed to changeState. The handlers test 2 and 3 for viewing or
     * controlling, and 8 for being controlled.
     */
    private int state = 1;
    private volatile boolean flushing = false;
    private boolean hidden = false;
    private boolean suspended = false;
    private Runnable resumeHostingAction = null;
    /**
     * -32767 is the value tested to mean no controller, host or remote starter. handleStop resets
     * all three to it.
     */
    private short controller = -32767;
    private short host = -32767;
    private short remoteStarter = -32767;
    private int hostType = 0;

    I18n i18n = new I18n(this);
    AppShareModule appMod = null;
    AppSharingObserverPanel appView = new AppSharingObserverPanel();
    AppSharingHost appHost = null;
    AppShareHostActions hostActions = new AppShareHostActions();
    Object hostState = null;
    short bgColor = 0;
    /**
     * This takes the cache size from StartAck, is passed to appHost.setHistoryCount, and is zeroed
     * on stop.
     */
    private int hostHistoryLen = 0;
    ProtocolWindow xmitWindow = new ProtocolWindow();
    ProtocolWindow recvWindow = new ProtocolWindow();
    SerializerThread asyncHelper = new SerializerThread("AppSharing Async Helper");
    short lastX = 0;
    short lastY = 0;
    volatile Rectangle aoiRect = null;
    volatile long aoiTime = 0;
    long startTime = 0;
    int nAssembled = 0;
    LightweightTimer tileTask = null;
    LightweightTimer aoiTask = null;
    LightweightTimer statsTask = null;
    SubscriptionManager subscription = null;
    volatile ShareSelectDialog selector = null;
    Rectangle region = null;
    Object[] sharedApps = null;
    ArrayList keysDown = null;
    boolean[] buttonsDown = null;
    int modifiersDown = 0;
    //for applications which receive shortcut keys
    ArrayList liveKeystrokes = new ArrayList();

    private JLabel hostInfoLbl = new JLabel("");
    private JCheckBoxMenuItem previewDoubleItem = new CCheckBoxMenuItem(
            i18n.getString("AppShareBean.auxDoublePreviewItem"));
    MonitorPane monitor = null;
    private CDialog previewDialog = null;

    public void handleStartAck(final AppShareMessage.StartAck msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            return;

        if (msg.isGranted()) {
            // Update state and proceed
            if (changeState(5, 6)) {
                // Prepare optimization subsystem
                recvWindow.reset(msg.getWindowSize());
                xmitWindow.reset(msg.getWindowSize());
                hostHistoryLen = msg.getCacheSize();

                // The stats timer starts before sharing is confirmed, and the failure branch below
                // cancels it.
                statsTask.scheduleEvery(1000);
                lastX = lastY = 0;
                nAssembled = 0;
                aoiTime = 0;
                resumeHostingAction = null;
                suspended = false;
                startTime = System.currentTimeMillis();
                controller = -32767;
                host = -32767;
                try {
                    // apply runs and blocks on the Swing thread. The result is kept in hostState
                    // because every revert path needs it. If the wait is interrupted, the
                    // interruption is swallowed.
                    Debug.swingInvokeAndWait(new Runnable() {

                        public void run() {
                            hostState =
                                    hostActions
                                    .apply(appMod.getTopFrame(),
                                            appMod.getPrefix(),
                                            appMod.getPreferences());
                        }
                    });
                } catch (InterruptedException ignored) {
                }

                // Setup host to notify bean of events
                appHost.addTilesEncodingListener(this);
                appHost.addCursorChangeListener(this);
                appHost.addCursorDefinitionListener(this);
                appHost.addCursorMoveListener(this);
                appHost.addAOIChangeListener(this);
                appHost.addShutDownListener(this);
                appHost.addRunningApplictaionListener(this);

                // Try to install the windows to share
                appHost.setHistoryCount(hostHistoryLen);
                appHost.setBackgroundColor(BACKGROUND_COLOR);

                startMonitor();

                // See whether we were able to setup the share
                boolean failed = true;
                String infoText = "";
                // A region whose size matches the screen is reported as desktop sharing, and so is
                // a null region. For example, 800x600 on a 1920x1080 screen gives the region
                // message, while 1920x1080 gives the desktop message.
                Dimension scrnSize = Toolkit.getDefaultToolkit()
                        .getScreenSize();

                try {
                    if (sharedApps == null) {
                        appHost.showRegion(region);
                        // A region smaller than the screen is reported as region sharing
                        if (region != null && !region.getSize().equals(scrnSize))
                            infoText =
                                    i18n.getString("AppShareBean.regionHostingStatusMsg");
                        else
                            infoText =
                                    i18n.getString("AppShareBean.desktopHostingStatusMsg");
                    } else {
                        String prefix = appMod.getPrefix();
                        Preferences prefs = appMod.getPreferences();
                        int actions = AppShareHostActions.getActions(prefix, prefs);
                        appHost.showApplications(sharedApps,
                                AppShareHostActions.isRaiseActionEnabled(actions));
                        infoText = i18n.getString("AppShareBean.appHostingStatusMsg",
                                getShareDescription(sharedApps));
                    }

                    // If we get this far, we successfully began sharing
                    failed = false;
                } catch (RuntimeException ex) {
                    // Only RuntimeException counts as a failed start here. The stack trace is
                    // logged only when HOST debugging is on.
                    failed = true;
                    if (AppShareDebug.HOST.show())
                        Debug.message(this, "handleStartAck",
                                Debug.getStackTrace(ex));
                }

                // Notify user if hosting was successfully setup
                if (failed) {
                    // Revert the applied host settings
                    try {
                        // The revert runs on the Swing thread, where apply ran, and hostState is
                        // dropped afterwards.
                        Debug.swingInvokeAndWait(new Runnable() {

                            public void run() {
                                hostActions.revert(hostState);
                                hostState = null;
                            }
                        });
                    } catch (InterruptedException ignored) {
                    }

                    // Clean-up any listeners installed above
                    stopMonitor();
                    // These removals mirror the additions after changeState(5, 6) and the removals
                    // in handleStop. A new listener type must be added to all three lists.
                    appHost.removeTilesEncodingListener(this);
                    appHost.removeCursorChangeListener(this);
                    appHost.removeCursorDefinitionListener(this);
                    appHost.removeCursorMoveListener(this);
                    appHost.removeAOIChangeListener(this);
                    appHost.removeShutDownListener(this);
                    appHost.removeRunningApplictaionListener(this);

                    // Notify the server that we're back in the initial state
                    AppShareMessage reply = new AppShareMessage.Stop();
                    // The Stop goes to 0, the service, so the service also leaves the pending
                    // start. The stats timer started above is cancelled only on this path.
                    reply.send((short) 0, this);

                    // Revert to the initial state
                    changeState(1);
                    statsTask.cancel();
                }
                else {
                    // If this host request was started remotely, give control
                    if (remoteStarter != -32767) {
                        // Give the user control
                        HotKey revokeKey =
                                appMod.getRevokeKey();
                        String opt = RemoteControl.getEffectiveOption(appMod
                                .getPrefix(), appMod.getPreferences());
                        giveControl(remoteStarter, revokeKey,
                                (opt != "always") &&
                                (opt != "password"));

                        // Send good news
                        AppShareMessage reply = new AppShareMessage
                                .RemoteReply(29,
                                        1,
                                        new I18nMessage(null, ""));
                        reply.send(remoteStarter, this);
                    }

                    // Notify user of hosting if requested
                    final String infoMsg = infoText;
                    Debug.swingInvokeLater(new Runnable() {

                        public void run() {
                            hostInfoLbl.setText(infoMsg);
                        }
                    });
                    String prefix = appMod.getPrefix();
                    Preferences prefs = appMod.getPreferences();
                    int actions = AppShareHostActions.getActions(prefix, prefs);
                    if (AppShareHostActions.isNotifyActionEnabled(actions) ||
                            AppShareDebug.HOST_NOTIFY.show()) {
                        // The modal dialog blocks until dismissed or timed out, so it runs on the
                        // serializer thread rather than in this handler.
                        asyncHelper.invokeLater(new Runnable() {

                            public void run() {
                                Component parent = null;

                                LayoutAPI layoutMgr = (LayoutAPI)Imps
                                        .findBest(LayoutAPI.class);
                                // The dialog is parented to the app frame only when the current
                                // layout's position is locked. Otherwise the parent is null.
                                if (layoutMgr != null) {
                                    String cur = layoutMgr.getCurrentLayout();
                                    if (layoutMgr.isPositionLocked(cur))
                                        parent = getAppFrame();
                                }

                                String title = i18n
                                        .getString("AppShareBean.hostingNotifyTitle");
                                JCheckBox neverShowAgain = new JCheckBox(i18n
                                        .getString("AppShareBean.hostingNotifyCheckBox"));
                                Font f = neverShowAgain.getFont();
                                // The checkbox font is the same face, plain, one point smaller;
                                // for example, size 12 becomes 11.
                                f = new Font(f.getName(), Font.PLAIN,
                                        f.getSize() - 1);
                                neverShowAgain.setFont(f);

                                String prefix = appMod.getPrefix();
                                Preferences prefs = appMod.getPreferences();
                                int actions =
                                        AppShareHostActions.getActions(prefix,
                                            prefs);
                                // The box starts checked only when notify is disabled, which
                                // happens when HOST_NOTIFY debugging forced the dialog.
                                neverShowAgain.setSelected(!AppShareHostActions
                                        .isNotifyActionEnabled(actions));

                                final Object[] content = {
                                    infoMsg, Box.createVerticalStrut(4),
                                    neverShowAgain, Box.createVerticalStrut(4)
                                };

                                ModalDialog.showMessageDialogTimeout(
                                        20, parent,
                                        content, title,
                                        JOptionPane.INFORMATION_MESSAGE);

                                // The preferences are read again after the dialog closes and
                                // rewritten from the checkbox, so unchecking it re-enables the
                                // notice.
                                actions = AppShareHostActions
                                        .setNotifyActionEnabled(actions,
                                                !neverShowAgain.isSelected());
                                AppShareHostActions.setActions(prefix, prefs,
                                        actions);
                            }
                        });
                    }

                    // Subscribe to authorization requests
                    subscription.subscribe(1, this);
                }
            } else
            // Notify the server that we're back in the initial state
            {
                // This branch runs when changeState(5, 6) did not succeed. The service is still
                // told to stop, and this client returns to state 1.
                AppShareMessage reply = new AppShareMessage.Stop();
                reply.send((short) 0, this);

                // Revert to the initial state
                changeState(1);
            }
        } else {
            // Hosting denied so revert to initial state
            changeState(5, 1);
            // The denial reason is logged only with REASON debugging on and only when the message
            // carries a reason.
            if (AppShareDebug.REASON.show() && msg.hasReason())
                Debug.message(this, "handleStartAck",
                        "Hosting request denied by service: " + msg.getReason());
        }
    }

    // Create the Live Preview window and the components that show up in the aux
    // area
    private void startMonitor() {
        // The preview uses display mode 1 when the double-preview item is checked, and mode 2
        // otherwise.
        monitor = new MonitorPane(bgColor);
        if (previewDoubleItem.isSelected())
            monitor.setDisplayMode(1);
        else
            monitor.setDisplayMode(2);
        monitor.start(region);

        appHost.addMonitorListener(monitor);
        // Aux content is updated only when both the module and its aux API are present.
        if (appMod != null && appMod.getAuxAPI() != null)
            appMod.getAuxAPI().updateAuxiliaryContent(appMod,
                    monitor);
    }

    // Stop listening to the host and discard the data
    private void stopMonitor() {
        // The preview panel and dialog are torn down before the monitor stops listening to the
        // host.
        hidePreviewAuxPanel();
        hidePreviewDialog();
        if (previewDialog != null) {
            previewDialog.dispose();
            previewDialog = null;
        }

        // The field is copied, then rechecked under the copy's lock, so two overlapping calls
        // detach and stop the pane only once. A null monitor makes the call a no-op, which lets
        // both the failed-start path and handleStop call it.
        MonitorPane mp = monitor;
        if (mp == null)
            return;

        Debug.lockEnter(this, "stopMonitor", null, this);
        synchronized (mp) {
            if (monitor == mp) {
                appHost.removeMonitorListener(mp);
                mp.stop();
                monitor = null;
            }
        }
        Debug.lockLeave(this, "stopMonitor", null, this);
    }

    public void handleStop(AppShareMessage.Stop msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }
        else
        {
            if (AppShareDebug.START.show())
                Debug.message(this, "handleStop", msg.toString());
        }

        // The presentation flag is cleared whether this client was hosting, viewing, or neither.
        if (appMod != null) {
            // remove the bean from the presentation API.
            PresentationModeAPI presentationAPI = null;
            presentationAPI = appMod.getPresentationAPI();
            if (presentationAPI != null) {
                presentationAPI.setPresentable(appMod, false);
            }
        }
        if (isHosting()) {
            subscription.shutdown(this);

            // Update clients and clean up
            clients.deleteProperty("AppSharing.hostUpToDate");
            // Held keys and buttons must be released before keysDown and buttonsDown are nulled,
            // since nulling them discards the record of what the controller is holding.
            releaseRemoteKeys();
            releaseRemoteButtons();
            keysDown = null;
            buttonsDown = null;
            modifiersDown = 0;
            appHost.stop(1);
            tileTask.cancel();
            statsTask.cancel();
            aoiTask.cancel();

            // Cleanup monitor
            stopMonitor();
            appHost.removeTilesEncodingListener(this);
            appHost.removeCursorChangeListener(this);
            appHost.removeCursorDefinitionListener(this);
            appHost.removeCursorMoveListener(this);
            appHost.removeAOIChangeListener(this);
            appHost.removeShutDownListener(this);
            appHost.removeRunningApplictaionListener(this);
            try {
                // This reverts the host settings applied at start; hostState is cleared so the
                // settings are not reverted twice.
                Debug.swingInvokeAndWait(new Runnable() {

                    public void run() {
                        hostActions.revert(hostState);
                        hostState = null;
                    }
                });
            } catch (InterruptedException ignored) {
            }
        } else if (isViewing()) {
            appView.enableInput(false);
            appView.shutdown();
            aoiRect = null;
        }
        // The dialog is read once and the field is nulled before disposal, so other readers see
        // null. Disposal runs on the Swing thread.
        final ShareSelectDialog tmpdlog = selector;
        if (tmpdlog != null) {
            selector = null;
            try {
                Debug.swingInvokeAndWait(new Runnable() {

                    public void run() {
                        tmpdlog.dispose();
                    }
                });
            } catch (InterruptedException ignored) {
            }
        }

        // Reset to the initial state
        hidden = false;
        controller = -32767;
        host = -32767;
        remoteStarter = -32767;
        hostType = 0;
        // The list is cleared on the Swing thread, the same thread that hands it to the viewer in
        // handleControl.
        Debug.swingInvokeLater(new Runnable() {

            public void run() {
                liveKeystrokes.clear();
            }
        });

        hostHistoryLen = 0;
        changeState(1);
        appMod.updateUI();
    }

    /**
     * Visibility changes come only from a registered host while viewing. A message matching the
     * current state changes nothing.
     */
    public void handleFront(AppShareMessage.Front msg) {
        // Hasn't this client registered yet?
        ClientInfo ci = clients.get(msg.getSender());
        if (ci == null)
            // Ignore it
        {
            return;
        }        // Is this sender actually the host?
        else if (!ci.getProperty("AppShare.host", false))
            // Should never happen ...
        // Server's subscription tracking must be broken
        {
            return;
        }        // Are we viewing?
        else if (!isViewing())
            // Not applicable
        {
            return;
        }        // Are we already front/back?
        else
        if (hidden == !msg.isVisible())
            // Nothing to do
            {
                return;
            }

        // Update state
        hidden = !msg.isVisible();

        if (appMod != null) {
            appMod.updateUI();
        }
    }

    public void handleFlush(AppShareMessage.Flush msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }        // Is the appHost currently connected?
        else if (isHosting()) {
            // Flush the appHosts caches
            if (appHost != null)
                appHost.flush();
        } else {
            // This is logged unconditionally, not behind a debug switch.
            Debug.message(this, "handleFlush",
                    "Server requested client FLUSH, ignored.");
        }
    }

    public void handleFlushAck(AppShareMessage.FlushAck msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }        // Are we hosting?
        else if (isHosting())
            // Not applicable
        {
            return;
        }        // Did we really request a flush?
        else if (!flushing)
            // Ignore it
        {
            return;
        }        // Clear the history
        else {
            // History is purged before flushing is cleared, so no incoming screen data is applied
            // on top of the stale history.
            appView.purgeHistory();
            flushing = false;
        }
    }

    public void handleRefresh(AppShareMessage.Refresh msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }        // Are we hosting?
        else if (!isHosting())
            // Not applicable
        {
            return;
        }        // Send out a FULL screen update
        else {
            if (appHost != null)
                appHost.resend(region);
        }
    }

    public void handleAOIMove(AppShareMessage.AOIMove msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }        // Are we viewing or controlling?
        else if ((state != 2) && (state != 3))
            // Then we don't care
        {
            return;
        }        // If we've got a viewer, pass this to it ...
        else if (appView != null) {
            if (AppShareDebug.AOI.show())
                Debug.message(this, "handleAOIMove",
                        "New AOI: " + msg.getBounds());

            Rectangle bounds = msg.getBounds();
            // The scale is captured before areaChanged so the "scale" property change carries both
            // the old and the new value.
            int prevScale = appView.getScalePercent();
            boolean ok = false;
            try {
                // Any Throwable from the viewer is handled like a false return, which asks the
                // service for a full Refresh.
                ok = appView.areaChanged(bounds);
            } catch (Throwable t) {
                ok = false;
                Debug.exception(this, "handleAOIMove", t, true);
            }

            if (!ok) {
                Debug.message(this, "handleAOIMove",
                        "Display failed to update for AOI, requesting REFRESH.");
                AppShareMessage.Refresh refresh = new AppShareMessage.Refresh();
                refresh.send((short) 0, this);
            }
            firePropertyChange("scale", prevScale, appView.getScalePercent());
            // The new bounds are recorded and the observer is resized even when the display update
            // failed.
            aoiRect = bounds;

            // Resize the observer window to the new area
            resizeObserver(bounds.getSize());
        }
    }

    public void handleAOIRemove(AppShareMessage.AOIRemove msg) {
        // No need for anything yet
    }

    public void handleAOIAdd(AppShareMessage.AOIAdd msg) {
        // No need for anything yet
    }

    public void handleScreenData(AppShareMessage.ScreenData msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }        // If we are not viewing then ignore it
        else if (!isViewing())
            // Not to worry, it's valid when we aren't sharing
        {
            return;
        }        // Ignore the data while flushing
        else if (flushing)
            // Not to worry, we're discarding it
        {
            return;
        }
        else {
            try {
                appView.tilesEncoded(
                        new TilesEncodingEvent(this, msg.getTileData()));
            } catch (Throwable t) {
                // If an exception occured, then no updates are being applied
                // and the viewer window is in an inconsistent state, so we
                // throw away the tile data history and flush
                try {
                    Debug.message(this, "handleScreenData",
                            Debug.getStackTrace(t) + "\nProcessing tile data: " +
                            msg.getAsString(true));
                } catch (Throwable t2) {
                    try {
                        Debug.message(this, "handleScreenData", t.toString());
                    } catch (Throwable ignored) {
                    }
                }

                // Clear the local history
                appView.purgeHistory();

                // Request a flush from the server
                AppShareMessage whine = new AppShareMessage.Flush();
                whine.send((short) 0, this);
                // While flushing is true, handleScreenData drops all screen data. Only the
                // service's FlushAck, handled in handleFlushAck, clears it again.
                flushing = true;
            }
        }
    }

    public void handleScreenDataAck(AppShareMessage.ScreenDataAck msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }
        else
            // Update the send window and schedule next packet
        {
            Debug.lockEnter(this, "handleScreenDataAck", null, this);
            // The ack and the window update happen under this lock. setHostWindow receives the
            // before and after open flags so it can act on the transition.
            synchronized (this) {
                boolean wasOpen = xmitWindow.isOpen();
                boolean isOpen = xmitWindow.acknowledge(msg);

                if (AppShareDebug.HOST_WIN.show())
                    Debug.message("ACK    " + "(b=" + xmitWindow.getBytes() +
                            ",a=" + xmitWindow.getAcked() + ",s=" +
                            xmitWindow.getSpan() + ",w=" +
                            xmitWindow.getSize() + ",t=" +
                            xmitWindow.getCurrentTimeClosed() + ")" + " [was=" +
                            wasOpen + ",is=" + isOpen + ",n=" + msg.getBytes() +
                            "]");

                setHostWindow(wasOpen, isOpen, xmitWindow);
            }
            Debug.lockLeave(this, "handleScreenDataAck", null, this);
        }
    }

    public void handleCursor(AppShareMessage.Cursor msg) {
        // Is this from the service?
        if (msg.getSender() != 0)
            // Ignore it
        {
            return;
        }        // Are we a viewer?
        else if (!isViewing())
            // Ignore it
        {
            return;
        }        // This is valid for viewers
        else {
            // Either update the cursor map
            if (msg.hasID()) {
                if (msg.hasImage()) {
                    CursorDefinitionEvent def = null;

                    // Generate an appropriate event subtype
                    switch (msg.getMode()) {
                        // Mode 1 carries short pixel data and mode 2 carries int pixel data. Any
                        // other mode is logged and dispatches no definition, but the cursor change
                        // and move still follow.
                        case 1:
                            def = new CursorDefinitionEvent(this, msg.getID(),
                                    msg.getWidth(), msg.getHeight(),
                                    msg.getHotSpotX(), msg.getHotSpotY(),
                                    msg.getImageDataShort());
                            break;

                        case 2:
                            def = new CursorDefinitionEvent(this, msg.getID(),
                                    msg.getWidth(), msg.getHeight(),
                                    msg.getHotSpotX(), msg.getHotSpotY(),
                                    msg.getImageDataInt());
                            break;

                        default:
                            Debug.message(this, "handleCursor",
                                    "Malformed cursor message: " + msg);
                            break;
                    }

                    // Dispatch the definition
                    if (def != null)
                        appView.cursorDefined(def);
                }

                // A change is sent whenever an ID is present, even without an image, so the ID
                // must already have been defined earlier.
                appView.cursorChanged(new CursorChangeEvent(this, msg.getID()));
            }

            // and move the cursor image.
            appView.cursorMoved(new CursorMoveEvent(this, msg.getX(),
                    msg.getY()));
        }
    }

    /**
     * Control is taken only from a registered host in this client's group, only when addressed to
     * this client, and only if state 2 moves to 3.
     */
    public void handleControl(AppShareMessage.Control msg) {
        // Hasn't this client registered yet?
        ClientInfo ci = clients.get(msg.getSender());
        if (ci == null)
            // Ignore it
        {
            return;
        }        // Is this sender actually the host?
        else if (!ci.getProperty("AppShare.host", false))
            // Should never happen ...
        // Server's subscription tracking must be broken
        {
            return;
        }        // Is it from a different group?
        else if (ci.getGroupID() != client.getGroupID())
            // Not applicable
        {
            return;
        }        // Is it addressed to a different user?
        else if (msg.getUser() != client.getAddress())
            // Then not applicable at all
        {
            return;
        }        // Can the user actually control this host?
        else
        if (changeState(2, 3)) {
            // At this point, the user should be able to control the server
            host = msg.getSender();

            // Tell the viewer it can accept input and feed it with our triggerKeys
            appView.enableInput(true);

            // The trigger keys are passed on the Swing thread, where liveKeystrokes is cleared.
            Debug.swingInvokeLater(new Runnable() {

                public void run() {
                    appView.defineTriggerKeys(liveKeystrokes);
                }
            });
            appMod.updateUI();
        }
    }

    /**
     * Only the service or the current controller may release control.
     */
    public void handleRelease(AppShareMessage.Release msg) {
        // Is this from the service or the controller?
        if ((msg.getSender() != 0) && (msg.getSender() != controller))
            // Not applicable
        {
            return;
        } else if (changeState(8, 6)) {
            // Cut off the controller
            if (appHost != null) {
                // Remote keys and buttons are released only when a host is connected. The
                // held-input records are reset either way.
                releaseRemoteKeys();
                releaseRemoteButtons();
                appHost.setSharing(false);
            }
            keysDown = null;
            buttonsDown = null;
            modifiersDown = 0;

            // Clearing the controller makes handleMouseMove and handleRelease reject later
            // messages from the former controller.
            controller = -32767;
        }
    }

    /**
     * Only the service or the host that granted control may revoke it.
     */
    public void handleRevoke(AppShareMessage.Revoke msg) {
        // Is this from the service or the host?
        if ((msg.getSender() != 0) && (msg.getSender() != host))
            // Not applicable
        {
            return;
        } else if (changeState(3, 2)) {
            appView.enableInput(false);
            appMod.updateUI();
        }
    }

    /**
     * Mouse moves are applied only while being controlled, only from the current controller, and
     * only with a connected host.
     */
    public void handleMouseMove(AppShareMessage.MouseMove msg) {
        // If we are the host and message is from controller then move mouse
        if (state != 8)
            // Not being controlled
        {
            return;
        }        // Is the sender the controller?
        else if (msg.getSender() != controller)
            // Should not happen
        {
            return;
        }        // If host is not connected what good is a mousemove!
        else if (appHost == null)
            // Then nothing to do
        {
            return;
        } else {
            if (AppShareDebug.CURSOR.show())
                Debug.message(this, "handleMouseMove", msg.toString());

            // Now move the pointer there
            appHost.mouseMoved(new MouseMoveEvent(this, msg.getX(), msg.getY()));
        }
    }

}
