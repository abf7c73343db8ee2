package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.ReceiveListener;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/** SOL audio bean. */
public class AudioBean
        extends ApplicationBean
        implements ChannelDataListener, ChannelListener, InputListener,
        ItemListener, PropertyChangeListener, ReceiveListener,
        StreamingMediaAPI, TransmitListener {
    /** Supplies localized strings for the audio module.. */
    private static I18n i18n = new I18n(AudioBean.class);

    /** Number of button state updates queued on the Swing thread. */
    private volatile int buttonUpdatesPending = 0;

    /** Audio submenu for SOL UI.. */
    private JMenu audioSubmenu = new JMenu();

    /** The engine. */
    private AudioEngine engine = null;

    /** Do we have "the floor"?. */
    private boolean haveTheFloor = false;

    /** The GUI module.. */
    private AudioModule module = null;

    /** Is transmitter muted?. */
    private boolean mute = false;

    /** Remote mute when talking menu item.. */
    private JMenuItem remoteMuteWhenTalkingMenuItem = new JMenuItem();

    /** Remote mute when talking client.. */
    private ClientInfo remoteMuteWhenTalkingClient = null;

    /** Change remote participant mode menu item.. */
    private JMenuItem remoteModeChangeMenuItem = new JMenuItem();

    /** Client object involved in the mode change. */
    private ClientInfo remoteModeChangeClient = null;

    /** "Decrease talker volume" button.. */
    private JButton remoteTalkerDecBtn = new JButton();

    /** "Increase talker volume" button.. */
    private JButton remoteTalkerIncBtn = new JButton();

    /** Remote unmute when talking menu item.. */
    private JMenuItem remoteUnmuteWhenTalkingMenuItem = new JMenuItem();

    /** Embedded participant selector.. */
    private ParticipantSelector selector = null;

    /** Are we currently in the process of setting the button state?. */
    private boolean settingButtonState = false;

    /** Current speaker status, or -1 if never set. */
    private int spkrStatus = -1;

    /** Speaker VU meter. */
    private SpkrVUMeter spkrVUMeter = new SpkrVUMeter(34);

    /** For state related items. */
    private Object stateLock = new Object();

    /** "Select to talk" button.. */
    private JToggleButton talkBtn = new JToggleButton();

    /** Additional talk toggle buttons kept in step with the talk button. */
    private JToggleButton[] talkButtons = new JToggleButton[0];

    /** Progressively smaller fonts for fitting the talk button text. */
    private Font[] talkFonts =
            {talkBtn.getFont(), null, null, null, null};

    /** Telephony mode button. */
    private JButton telephonyModeBtn = new JButton();

    /** Client to whom we are trying to send a volume adjustment.. */
    private short volAckPending = -32767;

    /** Menu item to wait for all listeners. */
    private JMenuItem waitForListenersMenuItem = new JMenuItem();

    /** Listener applied to the wait for listeners menu items.. */
    private ActionListener waitForListenersListener;

    /** Are we waiting for selected, or all listeners?. */
    private boolean waitForSelected = false;

    /** Menu item to wait for the selected listeners. */
    private JMenuItem waitForSelectedListenersMenuItem = new JMenuItem();

    /** Pops up the output selection dialog. */
    public void selectAudioOutput() {
        // Without an engine there are no devices to offer, so nothing is shown.
        if (engine == null) {
            return;
        }

        String title = i18n.getString("AudioBean.outputSelectionDlgTitle");
        EasyDialog dialog = new EasyDialog(getAppFrame(), title);
        JButton okBtn = dialog.makeButton(1);
        // OK starts disabled. The engine's selection panel is handed this button below.
        okBtn.setEnabled(false);

        okBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // After OK, the speaker level slider is refreshed for the chosen output.
                    updateSpkrLevelSlider();
                }
            });

        JComponent content = engine.getOutputDeviceSelectionPanel(okBtn);
        dialog.setContent(content);
        dialog.addActionButton(okBtn, true);
        dialog.addCancelButton(dialog.makeButton(0));
        dialog.setInitialFocus(content);
        // Speaker output is suspended around the dialog and resumed once show returns, whether the
        // user chose OK or Cancel.
        engine.suspendSpkr();
        dialog.show();
        engine.resumeSpkr();
    }

    /** Returns true if we are waiting for selected clients in the
     * participant selector to quiesce.
     */
    private boolean selectedListenersNotQuiesced() {
        ClientInfo[] who = null;

        // With no selector there is nothing selected to wait for.
        if (selector == null) {
            return false;
        }

        who = selector.getSelectedParticipants();

        return waitForClients(who);
    }

    /** A participant selection has changed.
     *
     * @param e selection event data.
     */
    public void selectionNotification(ParticipantSelectionEvent e) {
        enableAudioSubmenu();
    }

    /** Send a status message.  If the status hasn't changed, don't
     * send anything.
     */
    private void sendStatus(int status) {
        // Unchanged status is not resent. spkrStatus starts at -1, so the first real status is
        // always sent.
        if (status == spkrStatus) {
            return;
        }

        spkrStatus = status;
        // The local display is updated before the message is sent, and it stays updated even if
        // the write fails.
        showStatus(clients.getMyClient(), status);

        try {
            // Sent on address 0 with op 5. The payload is a short 1, this client's address as a
            // short, then the status byte.
            ChannelDataEvent cde =
                    ChannelDataEvent.getInstance(this, (short) 0, (byte) 5);
            DataOutputStream ostr = cde.write();
            ostr.writeShort(1);
            ostr.writeShort(client.getAddress());
            ostr.writeByte(status);
            ostr.close();
            fireChannelData(cde);

            if (AudioDebug.STATUS.show()) {
                Debug.message(this, "sendStatus",
                        "Sent " + AudioProtocol.decodeStatus(status));
            }
        } catch (IOException ioe) {
            Debug.exception(this, "sendStatus", ioe, true);
        }
    }

    /** Send a volume adjustment message. */
    private void sendVolumeAdjustment(byte op, short who) {
        Chair chair = ChairProtocol.getChair(clients);

        // Only the chair sends volume adjustments. Anyone else returns without touching the lock.
        if (!chair.isMe()) {
            return;
        }

        Debug.lockEnter(this, "sendVolumeAdjustment", "stateLock", stateLock);

        synchronized (stateLock) {
            // -32767 marks "no client" here, the same value volAckPending starts with, so nothing
            // is sent for it.
            if (who != -32767) {
                ChannelDataEvent cde =
                        ChannelDataEvent.getInstance(this, who, op);
                fireChannelData(cde);
                // The target is recorded as awaiting acknowledgement before the button state is
                // recomputed, all under stateLock.
                volAckPending = who;
                refreshButtonState();
            }
        }

        Debug.lockLeave(this, "sendVolumeAdjustment", "stateLock", stateLock);
    }

    /** Set the state of the talk button and other related controls. */
    private void setButtonState(String context, final boolean talkEnabled,
        final boolean talkSelected, final ImageIcon talkIcon, final String talkText,
        final String talkTip, final boolean volAdjEnabled, final boolean telModeBtnEnabled) {
        // Counts updates queued but not yet applied. It goes up here before queuing and down only
        // at the end of the deferred run below.
        buttonUpdatesPending++;

        // Captured before queuing so the deferred log entry can name the message it was queued
        // from.
        final int deferredFrom =
                stateMessage(context + " InvokeLater");
        Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    stateMessage("setButtonState: " + context +
                            " deferred from " + deferredFrom +
                            "\ntalkEnabled: " + talkBtn.isEnabled() +
                            " -> " + talkEnabled + "\ntalkIcon: " +
                            talkBtn.getIcon() + " -> " + talkIcon +
                            "\ntalkSelected: " + talkBtn.isSelected() +
                            " -> " + talkSelected + "\ntalkText: " +
                            talkBtn.getText() + " -> " + talkText +
                            "\nvolAdjEnabled: " +
                            remoteTalkerIncBtn.isEnabled() + " -> " +
                            volAdjEnabled + "\n" + "telModeBtnEnabled: " +
                            telephonyModeBtn.isEnabled() + " -> " +
                            telModeBtnEnabled);

                    /* The talk buttons stay disabled during recording
                     * playback. */
                    boolean playingRecording = (getClient() != null) &&
                            (((Object) getClient()).toString().indexOf(".PlaybackClient") >=
                            0);

                    // True only while this run applies the changes below; it is cleared just
                    // before the pending count drops.
                    settingButtonState = true;

                    boolean shouldBeEnabled = talkEnabled && !playingRecording &&
                            (engine != null);

                    if (talkBtn.isEnabled() != shouldBeEnabled) {
                        // While AttendeeService is capturing data, the main talk button's enabled
                        // state is left as it is and only logged. The extra talk buttons below are
                        // not gated this way.
                        if (!AttendeeService.isCapturingData()) {
                            talkBtn.setEnabled(shouldBeEnabled);
                            stateMessage("Ignore browser server talkEnabled = " +
                                    shouldBeEnabled);
                        } else {
                            stateMessage("Set talkEnabled = " + shouldBeEnabled);
                        }
                    }

                    if (talkBtn.isSelected() != talkSelected) {
                        talkBtn.setSelected(talkSelected);
                        stateMessage("Set talkSelected = " + talkSelected);
                    }

                    // Icons are compared by identity. The disabled icon is cleared so Swing
                    // derives a new one from the new icon instead of keeping the old one.
                    if (talkBtn.getIcon() != talkIcon) {
                        talkBtn.setDisabledIcon(null);
                        talkBtn.setIcon(talkIcon);
                        stateMessage("Set talkIcon = " + talkIcon);
                    }

                    // A null text clears the label. Non-null text is compared by value, so
                    // unchanged text skips the font fitting.
                    if (talkText == null) {
                        if (talkBtn.getText() != null) {
                            talkBtn.setText(null);
                            stateMessage("Set talkText = null");
                        }
                    } else if (!talkText.equals(talkBtn.getText())) {
                        Insets ins = new Insets(0, 0, 0, 0);
                        Border brdr = talkBtn.getBorder();

                        if (brdr != null) {
                            ins = brdr.getBorderInsets(talkBtn);
                        }

                        Insets marg = talkBtn.getMargin();
                        // Width left for text inside border and margin. For example, width 100,
                        // border insets 4+4 and margin 14+14 leave 64. A button not yet laid out
                        // has width 0, so the result is negative, nothing fits, and the smallest
                        // font is used.
                        int maxTextWidth = ((talkBtn.getWidth() - ins.left -
                                ins.right) - marg.left) - marg.right;
                        /* Use the largest font in which the text fits;
                         * the smallest one is used if none fits. */
                        Font base = talkFonts[0];

                        // Fonts are made lazily, each one point smaller than the base. A 12 pt
                        // base gives 12, 11, 10, 9 and 8, and each font is cached in talkFonts for
                        // later calls.
                        for (int fontIdx = 0; fontIdx < talkFonts.length;
                                fontIdx++) {
                            if (talkFonts[fontIdx] == null) {
                                talkFonts[fontIdx] =
                                        new Font(base.getName(),
                                                base.getStyle(),
                                                base.getSize() - fontIdx);
                            }

                            // The last, smallest font is taken without measuring, so some font is
                            // always set.
                            if (fontIdx == (talkFonts.length - 1)) {
                                talkBtn.setFont(talkFonts[fontIdx]);

                                break;
                            }

                            FontMetrics metrics =
                                    getFontMetrics(talkFonts[fontIdx]);
                            int len = metrics.stringWidth(talkText);

                            if (len <= maxTextWidth) {
                                talkBtn.setFont(talkFonts[fontIdx]);

                                break;
                            }
                        }

                        // The font is chosen before the text is set, so the new text is drawn in
                        // the fitted font.
                        talkBtn.setText(talkText);
                        stateMessage("Set talkText = " + talkText);
                    }

                    String tt = talkBtn.getToolTipText();

                    if (talkTip == null) {
                        if (tt != null) {
                            talkBtn.setToolTipText(null);
                            stateMessage("Set talkTip = null");
                        }
                    } else if (!talkTip.equals(tt)) {
                        talkBtn.setToolTipText(talkTip);
                        stateMessage("Set talkTip = " + talkTip);
                    }

                    // Extra talk buttons follow the enabled, selected and tooltip state, but not
                    // the text, icon or font.
                    for (int btnIdx = 0; btnIdx < talkButtons.length;
                            btnIdx++) {
                        AbstractButton btn = talkButtons[btnIdx];

                        if (btn.isEnabled() != shouldBeEnabled) {
                            btn.setEnabled(shouldBeEnabled);
                            stateMessage("Set aux" + btnIdx + " enabled = " +
                                    shouldBeEnabled);
                        }

                        if (btn.isSelected() != talkSelected) {
                            btn.setSelected(talkSelected);
                            stateMessage("Set aux" + btnIdx + " selected = " +
                                    talkSelected);
                        }

                        tt = btn.getToolTipText();

                        if (talkTip == null) {
                            if (tt != null) {
                                btn.setToolTipText(null);
                                stateMessage("Set aux" + btnIdx +
                                        " talkTip = null");
                            }
                        } else if (!talkTip.equals(tt)) {
                            btn.setToolTipText(talkTip);
                            stateMessage("Set aux" + btnIdx + " talkTip = " +
                                    talkTip);
                        }
                    }

                    // Only the increase button is checked, since both volume buttons are always
                    // set together here.
                    if (remoteTalkerIncBtn.isEnabled() != volAdjEnabled) {
                        remoteTalkerIncBtn.setEnabled(volAdjEnabled);
                        remoteTalkerDecBtn.setEnabled(volAdjEnabled);
                        stateMessage("Set volAdjEnabled = " + volAdjEnabled);
                    }

                    if (telephonyModeBtn.isEnabled() != telModeBtnEnabled) {
                        telephonyModeBtn.setEnabled(telModeBtnEnabled);

                        // The audio mode menu item mirrors the telephony button whenever a module
                        // is set.
                        if (module != null) {
                            module.audioModeItem.setEnabled(telModeBtnEnabled);
                        }

                        stateMessage("Set telModeBtnEnabled = " +
                                telModeBtnEnabled);
                    }

                    settingButtonState = false;
                    buttonUpdatesPending--;
                }
            });
    }

    /** Set the state of the talk button and other related controls. */
    private void setButtonState(String context, final boolean talkEnabled,
        final boolean talkSelected, final String talkText,
        final String talkTip, final boolean volAdjEnabled, final boolean telModeBtnEnabled) {
        // Text-only form: the icon is passed as null.
        setButtonState(context, talkEnabled, talkSelected, null, talkText,
            talkTip, volAdjEnabled, telModeBtnEnabled);
    }

    /** Set the state of the talk button and other related controls. */
    private void setButtonState(String context, final boolean talkEnabled,
        final boolean talkSelected, final ImageIcon icon, final String talkTip,
        final boolean volAdjEnabled, final boolean telModeBtnEnabled) {
        // Icon-only form: the text is passed as null, which clears any label.
        setButtonState(context, talkEnabled, talkSelected, icon, null,
            talkTip, volAdjEnabled, telModeBtnEnabled);
    }

    /** Associate a client with this bean and create listeners to snag
     * the various events.
     *
     * @param theClient The new client value
     */
    public void setClient(Client theClient) {
        // This bean serves as its own data, channel and receive listener.
        setClient(theClient, new AudioProtocol(false), this, this, this);

        // Chair changes arrive through propertyChange on this bean.
        clients.addPropertyChangeListener("chair", this);

        remoteMuteWhenTalkingMenuItem.setText(i18n.getString(
                "AudioBean.muteSelectedTalkersSpkrs"));
        remoteMuteWhenTalkingMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // Mute and unmute both act on remoteMuteWhenTalkingClient. With none chosen,
                    // the item does nothing.
                    if (remoteMuteWhenTalkingClient == null) {
                        return;
                    }

                    // Only a dialog result of 0 applies the property change.
                    if (ModalDialog.showConfirmDialog(
                                getAppFrame(), i18n.getString(
                                    "AudioBean.confirmSpkrMute",
                                    remoteMuteWhenTalkingClient.getDisplayName()),
                                i18n.getString("AudioSystem.queryTitle"),
                                0,
                                3) == 0) {
                        remoteMuteWhenTalkingClient.setProperty("audioMuteWhenTalking",
                            true);
                    }
                }
            });

        remoteUnmuteWhenTalkingMenuItem.setText(i18n.getString(
                "AudioBean.unmuteSelectedTalkersSpkrs"));
        remoteUnmuteWhenTalkingMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (remoteMuteWhenTalkingClient == null) {
                        return;
                    }

                    if (ModalDialog.showConfirmDialog(getAppFrame(),
                                i18n.getString("AudioBean.confirmSpkrUnmute",
                                    remoteMuteWhenTalkingClient.getDisplayName()),
                                i18n.getString("AudioSystem.queryTitle"),
                                0,
                                3) == 0) {
                        remoteMuteWhenTalkingClient.setProperty("audioMuteWhenTalking",
                            false);
                    }
                }
            });

        waitForListenersMenuItem.setText(i18n.getString(
                "AudioBean.waitForListeners",
                LabelProps.get(clients, "Label.participants")));
        waitForListenersListener =
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Waiting for listeners only applies while this client holds the floor.
                        // The source item tells which of the two menu items, sharing this
                        // listener, was used.
                        if (haveTheFloor) {
                            waitForSelected = (e.getSource() == waitForSelectedListenersMenuItem);

                            boolean beginMuting = waitForSelected
                                ? selectedListenersNotQuiesced()
                                : groupListenersNotQuiesced();

                            // State 9 is entered only if some listener has not yet quiesced.
                            // Otherwise nothing changes.
                            if (beginMuting) {
                                updateState(9, null);
                            }
                        }
                    }
                };
        waitForListenersMenuItem.addActionListener(waitForListenersListener);

        waitForSelectedListenersMenuItem.setText(i18n.getString("AudioBean.waitForSelectedListeners",
                LabelProps.get(clients, "Label.participants")));
        waitForSelectedListenersMenuItem.addActionListener(waitForListenersListener);

        ActionListener remoteModeChangeListener = new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    if (remoteModeChangeClient == null) {
                        return;
                    }

                    short addr = remoteModeChangeClient.getAddress();
                    // Without a module the mode counts as 0, and nothing is sent.
                    int clientMode = 0;

                    if (module != null) {
                        clientMode = module.getAudioMode(addr);
                    }

                    // Mode toggles between 1 and 2. Any other mode sends no change.
                    if (clientMode == 2) {
                        fireModeChange(addr, (byte) 1);
                    } else if (clientMode == 1) {
                        fireModeChange(addr, (byte) 2);
                    }
                }

                private void fireModeChange(short target, byte mode) {
                    byte op = 8;
                    byte[] data = { mode };
                    // Op 8 addressed to the target with a one-byte mode. The event source here is
                    // this listener, not the bean.
                    ChannelDataEvent event =
                            ChannelDataEvent.getInstance(this, target, op, data);
                    fireChannelData(event);
                }
            };
        remoteModeChangeMenuItem.addActionListener(remoteModeChangeListener);

        audioSubmenu.setText(i18n.getString("AudioModule.menuText"));
        audioSubmenu.addMenuListener(new MenuListener() {
                public void menuCanceled(MenuEvent me) {
                    // ignored
                }

                public void menuDeselected(MenuEvent me) {
                    // ignored
                }

                public void menuSelected(MenuEvent me) {
                    // Rebuilt each time the menu opens, so the items reflect the current selection
                    // and floor state.
                    populateAudioSubmenu();
                }
            });
    }

    /** Indicate whether we have the floor or not. */
    private void setHaveTheFloor(boolean haveTheFloor) {
        boolean changed = haveTheFloor != this.haveTheFloor;
        this.haveTheFloor = haveTheFloor;

        // The submenu is re-enabled only on an actual change of floor.
        if (changed) {
            enableAudioSubmenu();
        }
    }

    /** Sets the microphone boost in the engine and notifies change
     * listeners.
     */
    public void setMikeBoost(boolean boost) {
        if (engine == null) {
            return;
        }

        // Boost maps to an engine level of 100, and no boost to 0.
        engine.setMikeBoost(boost ? 100 : 0);

        fireChangeEvent();
    }

    /** Set the module.. */
    protected void setModule(AudioModule module) {
        // Same module: return early so the hot key listener is not added twice.
        if (this.module == module) {
            return;
        }

        if (this.module != null) {
            // The talk hot key listener moves from the old module to the new one. A module without
            // a hot key is skipped.
            ManagedHotKey hk = this.module.getTalkHotKey();

            if (hk != null) {
                hk.removePropertyChangeListener(this);
            }
        }

        this.module = module;

        if (this.module != null) {
            ManagedHotKey hk = this.module.getTalkHotKey();

            if (hk != null) {
                hk.addPropertyChangeListener(this);
            }
        }
    }

    /** Specify whether the transmitter is muted or not. */
    public void setMuted(boolean muted) {
        mute = muted;

        // The meter is reset only on muting. Unmuting leaves it untouched.
        if (muted) {
            spkrVUMeter.reset();
        }
    }

    /** Associate the embedded selector. */
    public void setParticipantSelector(ParticipantSelector selector) {
        this.selector = selector;
    }

    /** Adds the preferred setting for whether we want AGC set by
     * default.
     */
    protected static void setPreferredAGC(String prefix,
        Preferences preferences, boolean setting) {
        // Keys are the prefix plus a suffix. A prefix of "audio" gives "audio.agc"; the other
        // setters follow the same pattern.
        preferences.setSetting(prefix + ".agc", setting);
    }

    /** Adds the preferred setting for whether we want mike boost set
     * by default.
     */
    protected static void setPreferredMikeBoost(String prefix,
        Preferences preferences, boolean boost) {
        preferences.setSetting(prefix + ".mikeBoost", boost);
    }

    /** Adds the preferred setting for 'local' mike sampling rate to
     * the preferences.
     */
    protected static void setPreferredMikeSampleRate(String prefix,
        Preferences preferences, int rate) {
        preferences.setSetting(prefix + ".mikeSampRate", rate);
    }

    /** Adds the preferred setting for whether we want the peak limiter
     * set by default.
     */
    protected static void setPreferredPeakLimiter(String prefix,
        Preferences preferences, boolean setting) {
        preferences.setSetting(prefix + ".peakLimit", setting);
    }

    /** Adds the preferred setting for whether we want silence
     * suppression set by default.
     */
    protected static void setPreferredSilenceSuppression(String prefix,
        Preferences preferences, boolean mute) {
        preferences.setSetting(prefix + ".suppressSilence", mute);
    }

    /** Adds the preferred setting for whether we want 'muteWhenTalking'
     * set by default.
     */
    protected static void setPreferredSpeakerMute(String prefix,
        Preferences preferences, boolean mute) {
        preferences.setSetting(prefix + ".muteWhenTalking", mute);
    }

    /** Adds the preferred setting for sampling rate to the
     * preferences.
     */
    protected static void setPreferredSpeakerSampleRate(String prefix,
        Preferences preferences, int rate) {
        preferences.setSetting(prefix + ".spkrSampRate", rate);
    }
}
