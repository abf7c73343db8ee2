package com.dormelio.groupware.appshare.module;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.groupware.appshare.ProtocolWindow;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.HotKey;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.SerializerThread;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public final class AppShareBean extends ApplicationBean implements ChannelListener,
        ChannelDataListener, AppShareMessageHandler,
        TilesEncodingListener, CursorMoveListener, CursorDefinitionListener,
        CursorChangeListener, KeyInputListener, ButtonInputListener,
        MouseMoveListener, ScrollWheelListener, AOIChangeListener,
        ShutDownListener, RunningApplictaionListener, ModularAppSizeNegotiator {

    private static final Point ORIGIN_POINT = new Point(0, 0);

    /**
     * 1 is the base state, 2 observing, 3 remote-controlling, 4 selecting. 6 to 9 are hosting: 7 a
     * control handoff, 8 shared with a remote controller, 9 paused.
     */
    private int state = 1;

// flag to indicate if protocol is currently flushing
    private volatile boolean flushing = false;

    private boolean hidden = false;
    private boolean suspended = false;
    private Runnable resumeHostingAction = null;

    // host/controller address variables (-32767 means unset)
    private short controller = -32767;
    private short host = -32767;
    private short remoteStarter = -32767;
    private int hostType = 0;

    I18n i18n = new I18n(this);

    AppShareModule appMod = null;
    JScrollPane appViewScroller = new JScrollPane();
    AppSharingObserverPanel appView = new AppSharingObserverPanel();

    // our actual sharer/observer parts
    AppSharingHost appHost = null;
    AppShareHostActions hostActions = new AppShareHostActions();
    Object hostState = null;
    private int hostHistoryLen = 0;

    // used to limit size of network xmission/receipt queue
    ProtocolWindow xmitWindow = new ProtocolWindow();
    ProtocolWindow recvWindow = new ProtocolWindow();

    // asynchronous work scheduler thread
    SerializerThread asyncHelper = new SerializerThread("AppSharing Async Helper");

    /* cursor tracking */
    short lastX = 0;
    short lastY = 0;

    /** the current area of interest */
    volatile Rectangle aoiRect = null;

    // managed timer tasks
    LightweightTimer tileTask = null;
    LightweightTimer aoiTask = null;
    LightweightTimer statsTask = null;

    // message queue
    MTPriorityQueue msgQueue = null;
    AppShareMessage pendingMsg = null;

    // subscription management
    SubscriptionManager subscription = null;

    volatile ShareSelectDialog selector = null;

    /// input data structures
    Rectangle region = null;
    ArrayList keysDown = null;
    boolean[] buttonsDown = null;
    int modifiersDown = 0;

    /**
     * Read once at class load from the system property com.dormelio.appshare.cache; the default
     * is 20 * 1024 = 20480.
     */
    public static final int MAX_CACHE_SIZE = Integer.getInteger("com.dormelio.appshare.cache", 20 * 1024).intValue();

    /**
     * Identifies if an initial resize has been fired.
     */
    volatile boolean initialSizing = false;

    private JLabel hostInfoLbl = new JLabel("");

    /**
     * Stop the hosting session.
     *
     * @param reason the reason
     */
    public void stopHosting(int reason) {
        if (!isHosting()) {
            return;
        }
        if (appHost != null) {
            // Remote keys and buttons are released before the host stops, so no key or button
            // pressed by a remote controller stays held down in the shared application.
            releaseRemoteKeys();
            releaseRemoteButtons();

            appHost.stop(reason);

            appHost.removeTilesEncodingListener(this);
            appHost.removeCursorChangeListener(this);
            appHost.removeCursorDefinitionListener(this);
            appHost.removeCursorMoveListener(this);
            appHost.removeAOIChangeListener(this);
            appHost.removeShutDownListener(this);
            appHost.removeRunningApplictaionListener(this);

        }
        if (appMod != null) {
            PresentationModeAPI presentationAPI = null;
            presentationAPI = appMod.getPresentationAPI();
            if (presentationAPI != null) {
                presentationAPI.setPresentable(appMod, false);
            }

        }

        // From here on, subscription and the three timer tasks are assumed to be set whenever the
        // state is a hosting state.
        subscription.shutdown(this);
        clients.deleteProperty("AppSharing.hostUpToDate");
        // STOP is only sent while the channel is up; local teardown continues either way.
        if (getChannel().isUp()) {
            AppShareMessage msg = new AppShareMessage.Stop();
            msg.send((short) 0, this);
        }

        tileTask.cancel();
        statsTask.cancel();
        aoiTask.cancel();

        // The state goes back to 1 before the addresses are reset to the unset value -32767.
        changeState(1);

        controller = host = remoteStarter = -32767;

        hostType = 0;
        hostHistoryLen = 0;
        keysDown = null;
        buttonsDown = null;
        modifiersDown = 0;
        resumeHostingAction = null;
        suspended = false;

        stopMonitor();

        // Host actions are reverted on the Swing thread, so hostState is only touched there.
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                hostActions.revert(hostState);
                hostState = null;
                hostInfoLbl.setText("");
            }
        });
    }

    /**
     * Suspend or resume hosting. Suspending reverts the host actions and stops
     * presenting this module; the presentation is restored when hosting is
     * resumed.
     *
     * @param b true to suspend hosting, false to resume previous session
     */
    protected void suspendHosting(boolean b) {
        if (!isHosting()) {
            return;
        }
        if (b == suspended) {
            return; // no change
        }
        suspended = b;

        if (suspended) {
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    hostActions.revert(hostState);
                    hostState = null;
                }
            });

            boolean presentingMe = false;
            PresentationModeAPI presentationAPI = null;
            if (appMod != null) {
                presentationAPI = appMod.getPresentationAPI();
                if (presentationAPI != null && presentationAPI.isPresenting()) {
                    presentingMe = presentationAPI.getPresentedModule() == appMod;
                }
            }
            if (presentingMe) {
                presentationAPI.present(null, false);
                // The resume action is created only once per suspension, so suspending again keeps
                // the first one. It re-presents this module only if presentation is still
                // permitted when hosting resumes.
                if (resumeHostingAction == null) {
                    resumeHostingAction = new Runnable() {
                        public void run() {
                            PresentationModeAPI presentationAPI = appMod.getPresentationAPI();
                            if (presentationAPI == null) {
                                return;
                            }
                            if (presentationAPI.isPresentationPermitted()) {
                                presentationAPI.present(appMod, false);
                            }
                        }
                    };
                }
            }
            AppShareMessage msg = new AppShareMessage.Front(false);
            msg.send((short) -4, this);
            return;
        } //else resume hosting
        // hostState is rebuilt on the Swing thread, matching where it is reverted. Without a
        // module it is left null.
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                if (appMod == null) {
                    return; //can't apply host state if we don't have a module
                }
                hostState = hostActions.apply(appMod.getTopFrame(), appMod.getPrefix(),
                        appMod.getPreferences());
            }
        });

        AppShareMessage msg = new AppShareMessage.Front(true);
        msg.send((short) -4, this);
        // The resume action runs once on the calling thread and is then cleared.
        if (resumeHostingAction != null) {
            resumeHostingAction.run();
            resumeHostingAction = null;
        }

    }

    public void setPaused(boolean pause) {
        // Checked outside the lock. With no host object, pausing is ignored.
        if (appHost == null) {
            return;
        }
        Debug.lockEnter(this, "setPaused", null, this);
        try {
            // A return inside this block still passes through the finally, so lockLeave always
            // pairs with lockEnter.
            synchronized (this) {
                if (isPaused() == pause) {
                    return; // no change
                }
                if (!isHosting()) {
                    return;
                }
                if (pause) {
                    // Any remote controller is revoked first (state 8 to 6), so the pause starts
                    // from plain hosting.
                    takeControl();
                    changeState(9);
                    // Sending is only paused or resumed while the transmit window is open.
                    if (xmitWindow.isOpen()) {
                        if (AppShareDebug.HOST_WIN.show()) {
                            Debug.message("Paused (b=" + xmitWindow.getBytes() + ",a=" +
                                    xmitWindow.getAcked() + ",s=" + xmitWindow.getSpan() + ",w=" +
                                    xmitWindow.getSize() + ")");

                        }
                        appHost.pauseSending();
                    }
                } else {
                    changeState(9, 6);
                    if (xmitWindow.isOpen()) {
                        if (AppShareDebug.HOST_WIN.show()) {
                            Debug.message("Resume (b=" + xmitWindow.getBytes() + ",a=" +
                                    xmitWindow.getAcked() + ",s=" + xmitWindow.getSpan() + ",w=" +
                                    xmitWindow.getSize() + ")");
                        }
                        appHost.resumeSending();
                    }
                }
                Debug.swingInvokeLater(new Runnable() {
                    public void run() {
                        if (appMod != null) {
                            appMod.updateUI();
                        }
                    }
                });
            }
        } finally {
            Debug.lockLeave(this, "setPaused", null, this);
        }
        // Unpausing also resumes a suspended session. This is done after the lock is left, since
        // suspendHosting sends messages and may start presenting.
        if (!pause && suspended) {
            suspendHosting(false);
        }

    }

    /**
     * Sends a REMOTE_START message to a sharer.
     *
     * @param to the address to send request to
     * @param mode the type of action requested
     * @param flags flags used to further modify the request
     */
    public void sendRemoteStart(short to, int mode, int flags) {
        sendRemoteStart(to, mode, flags, null);
    }

    /**
     * Sends a REMOTE_START message to a sharer, with an optional password.
     *
     * @param to the address to send request to
     * @param mode the type of action requested
     * @param flags flags used to further modify the request
     * @param passwd the password, or null for none
     */
    public void sendRemoteStart(short to, int mode, int flags, byte[] passwd) {
        AppShareMessage.RemoteStart msg = new AppShareMessage.RemoteStart(mode, flags);
        if (passwd != null) {
            msg.setPassword(passwd);
        }
        msg.send(to, this);
    }

    /**
     * Used to send a REMOTE_START message with the stop action to host. Same as
     * <code>sendRemoteStart( host, 5, 0 )</code>.
     */
    public void sendRemoteStop() {
        // An unset host is looked up and cached. If it is still unknown, nothing is sent.
        if (host == -32767) {
            host = findHostAddress();
        }
        if (host == -32767) {
            return;
        }
        sendRemoteStart(host, 5, 0);
    }

    /**
     * Give remote control of app to a sharer client.
     *
     * @param to address of sharer granting control to
     * @param revokeKey optional key that is to be used to revoke control
     * @param prompt whether or not a prompt should be shown
     * @return true if the give succeeded, false if not
     */
    public boolean giveControl(final short to, final HotKey revokeKey, final boolean prompt) {
        // The client is looked up before the checks. Giving control to the current controller, or
        // to an unknown address, returns false.
        final ClientInfo ci = clients.get(to);
        if (appHost == null) {
            return false;
        }
        if (!isHosting()) {
            return false;
        }
        if (controller == to) {
            return false;
        }
        if (ci == null) {
            return false;
        }

        if (AppShareDebug.CONTROL.show()) {
            Debug.message(this, "giveControl", "Give control to: " + to);
        }
        // Any existing remote controller is revoked first, so only one client holds control at a
        // time.
        takeControl();

        // State 7 marks a handoff in progress; it only starts from plain hosting (6).
        if (changeState(6, 7)) {
            if (prompt && revokeKey != null && revokeKey.isValid()) {
                // With a prompt, the handoff finishes on the async helper thread, and true is
                // returned before control has actually passed.
                Runnable prompter = new Runnable() {
                    public void run() {
                        try {
                            ModalDialog.showMessageDialogTimeout(120, getAppFrame(), i18n.getString("AppShareBean.giveControlMsg", ci.getDisplayName(), revokeKey.getKeyDesc()), i18n.getString("AppShareBean.giveControlTitle"), 1);
                            // While the dialog was open (up to 120), the handoff may have been
                            // cancelled or hosting stopped. Either one aborts it.
                            if (state != 7) {
                                //the action was denied
                                return;
                            }
                            if (appHost == null) {
                                //we are no longer hosting
                                return;
                            }

                            //now give control to the new address
                            AppShareMessage msg = new AppShareMessage.Control(to);
                            // Control goes to the new controller and to address 0, the sender that
                            // START must come from.
                            msg.send(to, AppShareBean.this);
                            msg.send((short) 0, AppShareBean.this);
                            
                            controller = to;
                            // Fresh input tracking for the new controller: held keys and three
                            // mouse buttons.
                            keysDown = new ArrayList(8); // use a small value... usually only one or two keys are held
                            buttonsDown = new boolean[3];
                            modifiersDown = 0;
                            appHost.setSharing(true);
                            changeState(7, 8);
                        } catch (Throwable t) {
                            // On any failure the handoff is rolled back to plain hosting.
                            changeState(7, 6);
                            Debug.exception(this, "run", t, true);
                        }
                    }
                };
                asyncHelper.invokeLater(prompter);
                return true;
            } else {
                try {
                    AppShareMessage msg = new AppShareMessage.Control(to);
                    msg.send(to, this);
                    msg.send((short) 0, this);
                    controller = to;
                    if (AppShareDebug.CONTROL.show()) {
                        Debug.message(this, "giveControl", "Set controller to: " + controller + ", state=" + getStateName(state));
                    }
                    keysDown = new ArrayList(8); // use a small value... usually only one or two keys are held
                    buttonsDown = new boolean[3];
                    modifiersDown = 0;
                    appHost.setSharing(true);
                    changeState(7, 8);
                } finally {
                    // changeState with two states is used above as a test-and-set transition.
                    // After a successful handoff the state is already 8, so this only applies if
                    // the handoff stopped while still in state 7.
                    changeState(7, 6);
                }
                return true;

            }
        }
        return false;
    }

    /**
     * Take back control of app from sharer client. Control will be given
     * (back) to hosting user.
     */
    public void takeControl() {
        // This only acts when a remote client has control (state 8).
        if (changeState(8, 6)) {
            if (AppShareDebug.CONTROL.show()) {
                Debug.message(this, "takeControl", "Take back control from: " + controller);
            }
            if (appHost != null) {
                releaseRemoteKeys();
                releaseRemoteButtons();
                appHost.setSharing(false);
            }
            keysDown = null;
            buttonsDown = null;
            modifiersDown = 0;
            AppShareMessage msg = new AppShareMessage.Revoke();
            // REVOKE goes to the old controller before controller is reset to unset.
            msg.send(controller, this);
            msg.send((short) 0, this);
            controller = -32767;
        }
    }

    /**
     * Send request to sharing client that we want control of his or her app.
     * Only sent while observing and the host address is known.
     */
    public void requestControl() {
        short hostAddr = findHostAddress();
        // Control is only requested while observing (state 2) with a known host.
        if (state == 2 && hostAddr != -32767) {
            sendRemoteStart(hostAddr, 4, 0);
        }
    }

    /**
     * Release control of sharing back to the sharing user and return to
     * observing.
     */
    public void releaseControl() {
        // This only acts while remote-controlling (state 3). Local input is disabled before
        // RELEASE is sent.
        if (changeState(3, 2)) {
            appView.enableInput(false);
            AppShareMessage msg = new AppShareMessage.Release();
            msg.send(host, this);
            msg.send((short) 0, this);
            appMod.updateUI();
        }
    }

    /**
     * Stops the AppSharing module. Stops hosting, stops viewing, base state.
     */
    public void stop() {
        // Runs prioritized with a purge, so queued messages are dropped and the teardown is not
        // delayed behind them. The presentable flag below is cleared at once on the calling
        // thread, not when the queued action runs.
        queueAction(new Runnable() {
            public void run() {
                stopHosting(0);
                appView.enableInput(false);
                appView.shutdown();
                aoiRect = null;
                changeState(1);
            }
        }, true, true);

        if (appMod != null) {
            PresentationModeAPI presentationAPI = null;
            presentationAPI = appMod.getPresentationAPI();
            if (presentationAPI != null) {
                presentationAPI.setPresentable(appMod, false);
            }
        }
    }

    /**
     * @return true if module is playing back a recording, false otherwise
     */
    public boolean isPrerecorded() {
        return isPlayback();
    }

    /**
     * Returns true if hosting is paused.
     *
     * @return true if state is paused
     */
    public boolean isPaused() {
        return state == 9;
    }

    /**
     * Returns true if in one of the viewing states.
     *
     * @return true if state is one of the viewing states
     */
    public boolean isViewing() {
        return (state == 2 || state == 3);
    }

    /**
     * Tells if AppShare is currently actively presenting a shared app.
     *
     * @return true if hosted application is currently being presented, else
     * false
     */
    public boolean isPresented() {
        // aoiRect is volatile and may be nulled by stop(), so it is read once into a local.
        Rectangle r = aoiRect;
        return isViewing() && !hidden && r != null && !r.isEmpty();
    }

    /**
     * @return true if app sharing is currently in the user selection state.
     */
    public boolean isSelecting() {
        return (state == 4);
    }

    /**
     * Returns true if the viewer is hosting
     *
     * @return true if the viewer is currently hosting
     */
    public boolean isHosting() {
        return (state == 6 ||
                state == 7 ||
                state == 8 ||
                state == 9);
    }

    /**
     * Returns true if the local client is in control, either as the host or as
     * a remote controller.
     *
     * @return true if the local client is in control
     */
    public boolean isControlling() {
        // The paused state 9 is not counted as controlling.
        return (state == 3 ||
                state == 7 ||
                state == 8 ||
                state == 6);
    }

    /**
     * Returns true if this local client is permitted to issue control commands
     * to the host (ie, we are currently controlling a remote application).
     *
     * @return true if controlling a remote application
     */
    public boolean isRemoteController() {
        return (state == 3);
    }

    /**
     * Returns true if viewing is shared
     *
     * @return true if viewing is shared
     */
    public boolean isShared() {
        return (state == 8);
    }

    /**
     * Builds a description of currently shared application(s). The returned
     * string is suitable for display to the user.
     *
     * @param appInfo the Object[] that specifies what is being shared (or null
     * for desktop). This will vary depending on the current sharing state.
     *
     * @return host description or null if not hosting
     */
    public String getShareDescription(Object[] appInfo) {
        if (!isHosting()) {
            return null;
        }
        // A null appInfo means the whole desktop, described as an empty string. Two entries give,
        // for example, "a, b".
        if (appInfo == null) {
            // presenting entire desktop
            return "";
        }
        StringBuffer info = new StringBuffer();
        for (int ix = 0; ix < appInfo.length; ix++) {
            String s = null;
            if (appInfo[ix] instanceof ApplicationInformation) {
                s = ((ApplicationInformation) appInfo[ix]).getAppName();
            } else {
                s = appInfo[ix].toString();
            }
            if (ix > 0) {
                info.append(", ");
            }
            info.append(s);
        }
        return info.toString();
    }

    /**
     * Returns true if the local client started the hosting session through a
     * REMOTE_START message.
     *
     * @return a boolean value whether the local client started the recently
     * recieved action.
     */
    public boolean isRemoteStarter() {
        ClientInfo ci = clients.getMyClient();
        if (ci == null) {
            return false;
        }

        // Values below 2, including the unset -32767, never match a client address.
        if (remoteStarter < 2) {
            return false;
        }
        return (remoteStarter == ci.getAddress() && !isPrerecorded());
    }

    /**
     * Returns true if an app sharing session was initiated by a remote
     * REMOTE_START message and the session was not initiated directly by local
     * user manually. This tells if we are in the host state, rather than
     * isRemoteStarter which returns whether this local client was responsible
     * for invoking the start host action.
     *
     * @return true if hosting for a remote start
     */
    public boolean isHostingForRemoteStart() {
        if (isPrerecorded()) {
            return false;
        }
        return (isHosting() && remoteStarter >= 2 && !isRemoteStarter());
    }

    /**
     * Returns the address of the remote user that started the local hosting
     * session via a remote start command, or the unset address (-32767).
     *
     * @return address of a user that requested this session, or -32767
     */
    public short getRemoteStarter() {
        return remoteStarter;
    }

    /**
     * @return True if the local system is capable of hosting.  This value can
     *         change during the session.
     */
    public boolean canHost() {
        // Capability levels are ordered: nonzero allows hosting, 2 and above adds regions, 3 and
        // above adds applications.
        return !isPrerecorded() && appHost != null && appHost.getCapabilities() != 0;
    }

    /**
     * @return True if hosting regions is supported.  This value can
     *         change during the session.
     */
    public boolean canHostRegions() {
        return !isPrerecorded() && appHost != null && appHost.getCapabilities() >= 2;
    }

    /**
     * @return True if hosting specific applications is supported.  This value can
     *         change during the session.
     */
    public boolean canHostApps() {
        return !isPrerecorded() && appHost != null && appHost.getCapabilities() >= 3;
    }

    /**
     * channelStateChanged, stops app sharing when the channel reports state 2.
     *
     * @param e ChannelEvent
     */
    public void channelStateChanged(ChannelEvent e) {
        if (e.getState() == 2) {
            stop();
        }
    }

    /* onChannelData, Handler for when AppSharing protocol deals with data.
     * @param event ChannelDataEvent holds the data.
     */
    public void onChannelData(ChannelDataEvent event) {
        AppShareMessage msg = AppShareMessage.construct(event, this);
        queueMessage(msg);
    }

    /**
     * Queues an incoming message, unpacking multi-message containers.
     *
     *  @param msg the incoming message
     */
    private void queueMessage(AppShareMessage msg) {
        // Area-of-interest messages (command 8) go in at priority 0, ahead of ordinary traffic.
        // Command 1 is a container; it is unpacked recursively, so nested containers are flattened
        // too.
        if (msg.getCommand() == 8) {
            msgQueue.process(msg, (byte) 0);
        } else if (msg.getCommand() == 1) {
            AppShareMessage.Multiple mm = (AppShareMessage.Multiple) msg;
            for (int ix = 0; ix < mm.getCount(); ix++) {
                queueMessage(mm.getMessage(ix));
            }
        } else {
            msgQueue.process(msg);
        }
    }

    /**
     * Execute a runnable action in the message queue.
     *
     * @param action the action to execute
     * @param prioritize should the action be executed quickly (before other
     * pending actions)
     * @param purge should pending actions be discarded?
     */
    void queueAction(Runnable action, boolean prioritize, boolean purge) {
        // Priority 0 runs before 1. With purge set, pending messages and actions are discarded
        // first. A failure while clearing is ignored and the action is still queued.
        byte priority = 1;
        if (prioritize) {
            priority = 0;
        }
        try {
            if (purge) {
                msgQueue.clear();
            }
        } catch (Throwable ignored) {
        }
        msgQueue.process(action, priority);
    }

    /**
     * Process a mesage or action in the message queue. Called by Message queue
     * when it's time to process a message.
     *
     * @param data an object may be an AppShareMessage or a Runnable
     */
    final void processMessage(Object data) {
        if (data instanceof AppShareMessage) {
            AppShareMessage msg = (AppShareMessage) data;
            // AOI messages are held back while more work is queued;
            // only the latest held one is dispatched
            recvWindow.receive(msg);
            // Area-of-interest updates supersede each other. While more work is queued, only the
            // newest one is kept in pendingMsg and any older held one is dropped. The last one is
            // dispatched once the queue drains.
            if (msg.getCommand() == 8) {
                if (!msgQueue.isEmpty()) {
                    if (AppShareDebug.AOI.show() && pendingMsg != null) {
                        Debug.message(this, "processMessage", "Discarding: " + pendingMsg);
                    }
                    pendingMsg = msg;
                } else {
                    if (AppShareDebug.AOI.show() && pendingMsg != null) {
                        Debug.message(this, "processMessage", "Discarding: " + pendingMsg);
                    }
                    pendingMsg = null;
                    msg.dispatch();
                }
            } else {
                // A held area-of-interest message is dispatched before any later message, so the
                // order seen by handlers matches the order of receipt.
                if (pendingMsg != null) {
                    AppShareMessage tmp = pendingMsg;
                    pendingMsg = null;
                    tmp.dispatch();
                }
                msg.dispatch();
            }
        } else if (data instanceof Runnable) {
            Runnable r = (Runnable) data;
            // Queued actions also flush the held area-of-interest message first, so an action such
            // as stop() sees the latest area before it runs.
            if (pendingMsg != null) {
                AppShareMessage tmp = pendingMsg;
                pendingMsg = null;
                tmp.dispatch();
            }
            r.run();
        } else {
            Debug.message(this, "process", "Discarding invalid message type " +
                    data.getClass().getName() + ": " + data);
        }

    }

    /* sendMessage, Method used to send AppSharing command. */
    public void sendMessage(ChannelDataEvent msg) {
        fireChannelData(msg);
    } // sendMessage

    // incoming AppShareMessage handlers
    /**
     * Processes a START from the server and begins observing the host app.
     * Responds with START_ACK.
     *
     * @param msg the message to handle
     */
    public void handleStart(AppShareMessage.Start msg) {
        // START is only accepted from address 0.
        if (msg.getSender() != 0) {
            // reject START command, not from server
            return;
        }

        if (AppShareDebug.START.show()) {
            Debug.message(this, "handleStart", String.valueOf(msg));
        }

        if (msg.getFormat() != 2) {
            if (AppShareDebug.REASON.show()) {
                Debug.message(this, "handleStart", "Rejecting app share START for unsupported version. Expecting 2, received " + msg.getFormat());
            }
            return;
        }

        boolean start = false;

        Debug.lockEnter(this, "handleStart", null, this);
        // START is only accepted when not observing or hosting already: states 1, 5 or 4.
        synchronized (this) {
            // if we're idle and receive a START command, we're observing now
            start = (state == 1 ||
                    state == 5 ||
                    state == 4);

        }
        Debug.lockLeave(this, "handleStart", null, this);

        if (!start) {
            // reject START - not expected
            return;
        }

        changeState(2);

        // close possible open select app dialog
        final ShareSelectDialog tmpDlg = selector;
        if (tmpDlg != null) {
            // The selector is cleared before disposal so it is not disposed twice. invokeAndWait
            // keeps the dialog gone before observing continues.
            selector = null;
            try {
                Debug.swingInvokeAndWait(new Runnable() {
                    public void run() {
                        tmpDlg.dispose();
                    }
                });
            } catch (InterruptedException ignored) {
            }
        }

        // The window is capped by the local transmit speed when one is known. For example, an
        // offered 64 with a speed-derived 32 gives 32. The cache request is capped by
        // MAX_CACHE_SIZE, so 50000 becomes 20480 by default.
        int speed = client.getMaxXmitSpeed();
        int window = msg.getWindowSize();
        int reqCache = Math.min(MAX_CACHE_SIZE, msg.getCacheSize());
        if (speed >= 0) {
            window = Math.min(window, AppShareProtocol.getWindowSize(speed));
        }

        flushing = false;
        hidden = false;
        controller = -32767;
        host = -32767;
        lastX = 0;
        lastY = 0;
        Debug.lockEnter(this, "handleStart", null, this);
        // Both windows are reset together under the lock to the same size.
        synchronized (this) {
            recvWindow.reset(window);
            xmitWindow.reset(window);
        }
        Debug.lockLeave(this, "handleStart", null, this);

        // If interrupted, START_ACK is not sent. Thread.interrupted() also clears the interrupt
        // flag.
        if (Thread.interrupted()) {
            return;
        }

        AppShareMessage reply = new AppShareMessage.StartAck(reqCache, window);
        reply.send(msg.getSender(), this);

        // initialize parameters
        hostType = msg.getType();

        Rectangle region = null;
        // The viewed region is the union of all areas of interest. For example, (0,0,100,100) and
        // (200,50,100,100) give (0,0,300,150). With no areas it is the full width by height.
        if (msg.getNumAOI() > 0) {
            for (int i = 0; i < msg.getNumAOI(); i++) {
                AppShareMessage.AoiInfo info = msg.getAOI(i);
                Rectangle rect = new Rectangle(info.x, info.y, info.w, info.h);
                if (region == null) {
                    region = rect;
                } else {
                    region = region.union(rect);
                }
            }
        } else {
            region = new Rectangle(0, 0, msg.getWidth(), msg.getHeight());
        }

        appView.enableInput(false);

        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                updateLiveKeystrokes();
                appViewScroller.getViewport().setViewPosition(ORIGIN_POINT);
            }
        });

        final int prevScale = appView.getScalePercent();
        appView.canvasDefined(new CanvasDefinitionEvent(this, region.x, region.y, region.width, region.height, msg.getBaseColour(), reqCache));
        aoiRect = region;
        // The old value is an empty Dimension, so the size change is always reported.
        firePropertyChange("size", new Dimension(), region.getSize());
        firePropertyChange("scale", prevScale, appView.getScalePercent());

        // Set before resizeObserver so the resize is treated as the first one.
        initialSizing = true;
        resizeObserver(region.getSize());
    }
}
