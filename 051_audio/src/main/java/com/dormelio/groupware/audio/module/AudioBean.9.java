package com.dormelio.groupware.audio.module;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.ParticipantSelectorAPI;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The audio bean. Handles the floor and mike request flow, saving preferences,
 * the device selection dialogs, status and volume messaging, talk button state
 * updates, and client wiring for the audio menus.
 */
@Singleton
public class AudioBean extends ApplicationBean_Audio implements ChannelDataListener, ChannelListener, InputListener,
        ItemListener, PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener {

    private static final int NO_TALKER = -1;
    /**
     * Sentinel for volAckPending; sendVolumeAdjustment never sends to this address, so it cannot
     * be mistaken for a real pending target.
     */
    private static final short NO_VOL_ACK_PENDING = Short.MIN_VALUE + 1;

    private static I18n i18n = I18n.create(AudioBean.class);

    /**
     * Counts talk button updates queued for the Swing thread by setButtonState.
     */
    private volatile int buttonUpdatesPending = 0;
    private volatile int myTalkerIdx = NO_TALKER;
    /**
     * Read under stateLock when deciding whether input selection is allowed.
     */
    private volatile int state = 6;
    private volatile boolean timedOutRequestingMike = false;

    private JMenu audioSubmenu = new JMenu();
    private boolean enableAGC = true;
    private boolean enableWebrtcAGC = true;
    private boolean enableBoostRestore = true;
    private boolean enablePeakLimit = true;

    private AudioEngine engine = null;

    private boolean haveTheFloor = false;

    private LightweightTimer loadTestTimer = null;
    private long loadTestTimerDesiredStart = 0;

    private ECELPCodec mikeCodec = new ECELPCodec();

    private AudioModule module = null; // back pointer to module

    private BufferedOutputStream outgoingSaveStrm = null;

    private JMenuItem remoteMuteWhenTalkingMenuItem = new JMenuItem();
    private ClientInfo remoteMuteWhenTalkingClient = null;
    private JMenuItem remoteModeChangeMenuItem = new JMenuItem();
    private ClientInfo remoteModeChangeClient = null;
    private JMenuItem remoteUnmuteWhenTalkingMenuItem = new JMenuItem();

    private ParticipantSelectorAPI selector = null;

    private int spkrStatus = -1;

    private Object stateLock = new Object();

    private short volAckPending = NO_VOL_ACK_PENDING;

    private JMenuItem waitForListenersMenuItem = new JMenuItem();
    private ActionListener waitForListenersListener;
    private boolean waitForSelected = false;
    private JMenuItem waitForSelectedListenersMenuItem = new JMenuItem();

    private AudioPermissionDelegate audioPermissionDelegate;
    private NumericFeature<Integer> micLevelSliderFeature;
    private NumericFeature<Integer> volumeLevelSliderFeature;
    private DeviceSelectionPanel inputSelectionPanel;
    private DeviceSelectionPanel outputSelectionPanel;

    /**
     * Send a request for the floor.
     *
     */
    private void requestFloor() {
        if (AudioDebug.SUPPRESS_FLOOR_REQUEST.isEnabled()) {
            // No request is sent, so this attempt ends only through the 5000 ms watchdog.
            startWatchdog(5000);
            stateMessage("Suppressing AudioProtocol.FLOOR_REQUEST"); //$NON-NLS-1$
        }

        else if (AudioDebug.DENY_FLOOR_REQUEST.isEnabled()) {
            // Fakes a denial by moving to state 7 at 2500 ms, half the watchdog period, so the
            // denial runs before the watchdog expires.
            startWatchdog(5000);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Faking floor request denial"); //$NON-NLS-1$
                    updateState(7, null);
                }
            }).scheduleIn(2500);
        }

        else if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled()) {
            // Nothing is sent or scheduled; only the watchdog is armed.
            startWatchdog(5000);
        }

        else if (AudioDebug.DELAY_FLOOR_REQUEST.isEnabled()) {
            // Delayed floor request: the request goes out at 5000 ms, so the watchdog is doubled
            // to 10000 ms to leave the usual 5000 ms for the reply.
            startWatchdog(10000);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Firing AudioProtocol.FLOOR_REQUEST"); //$NON-NLS-1$
                    fireChannelData((byte) 1);
                }
            }).scheduleIn(5000);
        }

        else {
            startWatchdog(5000);

            stateMessage("Firing AudioProtocol.FLOOR_REQUEST"); //$NON-NLS-1$
            fireChannelData((byte) 1);
        }
    }

    /**
     * Send a request for the mike.
     *
     */
    private void requestMike() {
        // Cleared first, since a previous request to the server may have timed out.
        timedOutRequestingMike = false; // A previous request to the server may have timed out.
        clearQueuedECELP(); // Initialize for new audio stream.
        // The load test arms no watchdog and never calls engine.startInput().
        if (AudioDebug.LOAD_TEST.isEnabled()) {
            loadLoadTestAudioQueue();

            // The load test timer is created once and reused by later requests.
            if (loadTestTimer == null) {
                loadTestTimer = new LightweightTimer(new Runnable() {
                    public void run() {
                        loadTestTimerTask();
                    }
                });
            }

            // The first tick is scheduled 1 ms from now; the target time is kept in
            // loadTestTimerDesiredStart.
            loadTestTimerDesiredStart = Platform.currentTimeMillis() + 1;
            loadTestTimer.scheduleAt(loadTestTimerDesiredStart);
        }

        else if (AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled()) {
            startWatchdog(5000);
            stateMessage("Suppressing engine.startInput()"); //$NON-NLS-1$
        }

        else if (AudioDebug.DENY_MIKE_REQUEST.isEnabled()) {
            // Fakes a mike denial by moving to state 12 at 2500 ms, before the 5000 ms watchdog.
            startWatchdog(5000);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Faking mike request denial"); //$NON-NLS-1$
                    updateState(12, null);
                }
            }).scheduleIn(2500);
        }

        else if (AudioDebug.STALL_MIKE_REQUEST.isEnabled()) {
            // Stalled mike request: input starts at 5100 ms, 100 ms after the 5000 ms watchdog, so
            // the watchdog always fires first.
            startWatchdog(5000);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Calling engine.startInput()"); //$NON-NLS-1$
                    engine.startInput();
                }
            }).scheduleIn(5100);
        }

        else if (AudioDebug.DELAY_MIKE_REQUEST.isEnabled()) {
            // Delayed mike request: input starts at 5000 ms, and the 10000 ms watchdog still
            // leaves the usual 5000 ms after it.
            startWatchdog(10000);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Calling engine.startInput()"); //$NON-NLS-1$
                    engine.startInput();
                }
            }).scheduleIn(5000);
        }

        else {
            startWatchdog(5000);

            stateMessage("Calling engine.startInput()"); //$NON-NLS-1$
            engine.startInput();
        }
    }

    public void savePreferences(String prefix, Preferences preferences) {
        // Without an engine nothing is written, including the AGC and debug flags.
        if (engine == null) {
            return;
        }

        // The mike level is saved only when the slider feature exists and is enabled.
        if (micLevelSliderFeature != null && micLevelSliderFeature.isEnabled()) {
            preferences.setSetting(prefix + ".mikeLevel", micLevelSliderFeature.getValue().intValue()); //$NON-NLS-1$
        }

        // Each device is saved in its own try, so a failure on input still lets output and the
        // remaining settings be written.
        try {
            if (engine.isInputDeviceSelectionSupported()) {
                String device = engine.getInputDevice();

                // A null device clears the stored setting, so an older device name is not kept.
                if (device != null) {
                    preferences.setSetting(prefix + ".defInputDevice", device); //$NON-NLS-1$
                } else {
                    preferences.clearSetting(prefix + ".defInputDevice");
                }
            }
        } catch (Throwable t) {
            LogSupport.message(this, "savePreferences", "Cannot save audio input device: " + t); //$NON-NLS-1$
        }

        try {
            if (engine.isOutputDeviceSelectionSupported()) {
                String device = engine.getOutputDevice();

                if (device != null) {
                    preferences.setSetting(prefix + ".defOutputDevice", device); //$NON-NLS-1$
                } else {
                    preferences.clearSetting(prefix + ".defOutputDevice");
                }
            }
        } catch (Throwable t) {
            LogSupport.message(this, "savePreferences", "Cannot save audio output device: " + t); //$NON-NLS-1$
        }

        if (volumeLevelSliderFeature.isEnabled()) {
            preferences.setSetting(prefix + ".spkrLevel", volumeLevelSliderFeature.getValue().intValue()); //$NON-NLS-1$
        }

        // These flags are written on every save, whatever the device results.
        preferences.setSetting(prefix + ".agc", enableAGC); //$NON-NLS-1$
        preferences.setSetting(prefix + ".webrtc.agc", enableWebrtcAGC); //$NON-NLS-1$
        preferences.setSetting(prefix + ".enableboostRestore", enableBoostRestore); //$NON-NLS-1$
        preferences.setSetting(prefix + ".peakLimit", enablePeakLimit); //$NON-NLS-1$
        preferences.setSetting(prefix + ".loadTest", AudioDebug.LOAD_TEST.isEnabled()); //$NON-NLS-1$
        preferences.setSetting(prefix + ".native", AudioDebug.NATIVE.isEnabled()); //$NON-NLS-1$
        preferences.setSetting(prefix + ".useWaveAudio", AudioDebug.USE_WAVE_AUDIO.isEnabled()); //$NON-NLS-1$
    }

    /**
     * Allow user to select the audio input device.
     *
     */
    public void selectAudioInput() {
        if (engine == null) {
            return;
        }

        // Input selection is refused while the audio state machine is in a talking state.
        synchronized (stateLock) {
            switch (state) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 8:
                case 9:
                case 10:
                case 11:
                    ModalDialog.showMessageDialogAsync(10, getAppFrame(),
                            i18n.getString(StringsProperties.AUDIOBEAN_INPUTSELECTIONWHILETALKINGMSG),
                            i18n.getString(StringsProperties.AUDIOBEAN_AUDIOSETUPERRORCAP), 0);
                    return;
            }
        }

        String title = i18n.getString(StringsProperties.AUDIOBEAN_INPUTSELECTIONDLGTITLE);
        EasyDialog d = new EasyDialog(getAppFrame(), title);

        // OK starts disabled; the button is handed to the engine's selection panel below.
        JButton okBtn = d.makeButton(1);
        okBtn.setEnabled(false);
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Boost UI and mike slider are updated only after apply, so they reflect the newly
                // applied device.
                inputSelectionPanel.apply();

                module.exposeMikeBoostUI(AudioBean.this.hasMikeBoost());
                updateMikeLevelSlider();
            }
        });

        // The panel is stored in a field because the OK listener, added above, reads
        // inputSelectionPanel only when clicked; the panel must be assigned before the dialog is
        // shown.
        inputSelectionPanel = engine.getInputDeviceSelectionPanel(okBtn, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
        d.setContent(inputSelectionPanel.getSelectionPanel());

        d.addActionButton(okBtn, true);
        d.addCancelButton(d.makeButton(0));

        d.setInitialFocus(inputSelectionPanel.getSelectionPanel());
        d.show();
    }

    /**
     * Allow user to select the audio output device.
     *
     */
    public void selectAudioOutput() {
        if (engine == null) {
            return;
        }

        String title = i18n.getString(StringsProperties.AUDIOBEAN_OUTPUTSELECTIONDLGTITLE);
        EasyDialog d = new EasyDialog(getAppFrame(), title);

        JButton okBtn = d.makeButton(1);
        okBtn.setEnabled(false);
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                outputSelectionPanel.apply();
                updateSpkrLevelSlider();
            }
        });

        // Same order as for input: the OK listener added above reads outputSelectionPanel, which
        // is assigned only here.
        outputSelectionPanel = engine.getOutputDeviceSelectionPanel(okBtn, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
        d.setContent(outputSelectionPanel.getSelectionPanel());

        d.addActionButton(okBtn, true);
        d.addCancelButton(d.makeButton(0));

        d.setInitialFocus(outputSelectionPanel.getSelectionPanel());

        // Temporarily stop speaker while testing the audio output device.

        engine.suspendSpkr();
        // The speaker stays suspended until show() returns, and is resumed after it.
        d.show();
        engine.resumeSpkr();
    }

    /**
     * Checks whether the selected listeners have not yet quiesced.
     *
     * @return the result of waiting for the selected clients, or false if there is no selector
     */
    private boolean selectedListenersNotQuiesced() {
        List<ClientInfo> who = null;
        boolean result = false;

        // Without a selector this returns false, so the wait-for-listeners action starts no
        // muting.
        if (selector == null) {
            return false;
        }

        who = selector.getSelectedClients();
        result = waitForClients(who);

        return result;
    }

    /**
     * Encode audio from the engine as ECELP and send it off to the clients.
     *
     * @param samples audio samples to encode
     */
    private void sendECELPData(short[] samples) {
        byte[] ecelpData = mikeCodec.encode(samples);

        // Sent under myTalkerIdx; a copy goes to the save file only while that stream is open.
        fireChannelData(myTalkerIdx, ecelpData);

        if (outgoingSaveStrm != null) {
            writeOutgoingSaveFile(ecelpData);
        }
    }

    /**
     * Send my status to all Clients.
     *
     * @param status the speaker status to send
     */
    private void sendStatus(int status) {
        // Unchanged status is not resent. spkrStatus starts at -1, so the first status other than
        // -1 is always sent.
        if (status == spkrStatus) {
            return;
        }

        // Recorded before the write below; if the write throws, the same status is still treated
        // as sent and is not retried.
        spkrStatus = status;
        showStatus(clients.getMyClient(), status);

        try {
            // Event on address 0 with opcode 5.
            ChannelDataEvent cde = ChannelDataEvent.getInstance(this, (short) 0, (byte) 5);
            DataOutputStream ostr = cde.write();

            // Payload is a count of 1 followed by one address and status: 2 + 2 + 1 = 5 bytes.
            ostr.writeShort(1);
            ostr.writeShort(client.getAddress());
            ostr.writeByte(status);

            ostr.close();
            fireChannelData(cde);

            if (AudioDebug.STATUS.show()) {
                LogSupport.message(this, "sendStatus", "Sent " + AudioProtocol.decodeStatus(status)); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (IOException ioe) {
            LogSupport.exception(this, "sendStatus", ioe, true); //$NON-NLS-1$
        }
    }

    /**
     * Send a remote volume adjustment command to a client. Only the chair may do this.
     *
     * @param op volume adjustment opcode
     * @param who address of the client to adjust
     */
    private void sendVolumeAdjustment(byte op, short who) {
        // Only the chair may adjust volume; everyone else returns without sending.
        Chair chair = ChairProtocol.getChair(clients);

        if (!chair.isMe()) {
            return;
        }

        // lockEnter and lockLeave bracket the synchronized block for lock debugging.
        Debug.lockEnter(this, "sendVolumeAdjustment", "stateLock", stateLock);
        synchronized (stateLock) {
            // A target equal to the sentinel is ignored, and no event, pending ack or button
            // refresh happens.
            if (who != NO_VOL_ACK_PENDING) {
                ChannelDataEvent cde = ChannelDataEvent.getInstance(this, who, op);
                fireChannelData(cde);

                // Recorded after the event is fired, then the button is refreshed so the pending
                // ack shows in the UI.
                volAckPending = who;
                refreshButtonState();
            }
        }
        Debug.lockLeave(this, "sendVolumeAdjustment", "stateLock", stateLock);
    }

    /**
     * Provide parameters to update the talk button; the update itself runs later on the
     * Swing thread.
     *
     * @param context the method we're running in
     * @param talkEnabled <code>true</code> to enable talk button
     * @param talkSelected <code>true</code> to select talk button
     * @param talkIcon new button icon
     * @param talkText new button text
     * @param talkTip new button tooltip
     * @param volAdjEnabled enable volume adjust menus
     * @param telModeBtnEnabled enable mode change context menu item
     */
    private void setButtonState(final String context, final boolean talkEnabled, final boolean talkSelected,
            final ImageIcon talkIcon, final String talkText, final String talkTip, final boolean volAdjEnabled,
            final boolean telModeBtnEnabled) {
        // Counted before queuing, so it already includes this update when invokeLater returns.
        buttonUpdatesPending++;
        // The value from stateMessage is carried to updateButton as deferredFrom.
        final int deferredFrom = stateMessage(context + " InvokeLater");
        // Parameters are final so the Runnable can capture them for the Swing thread.
        SwingRunnerSupport.invokeLater(new Runnable() {
            public void run() {
                updateButton(context, talkEnabled, talkSelected, talkIcon, talkText, talkTip, volAdjEnabled,
                        telModeBtnEnabled, deferredFrom);
            }
        });
    }

    /**
     * Provide parameters to update the talk button.
     *
     * @param context the method we're running in
     * @param talkEnabled <code>true</code> to enable talk button
     * @param talkSelected <code>true</code> to select talk button
     * @param talkText new button text
     * @param talkTip new button tooltip
     * @param volAdjEnabled enable volume adjust menus
     * @param telModeBtnEnabled enable mode change context menu item
     */
    private void setButtonState(final String context, final boolean talkEnabled, final boolean talkSelected,
            String talkText, String talkTip, final boolean volAdjEnabled, final boolean telModeBtnEnabled) {
        // This form passes no icon.
        setButtonState(context, talkEnabled, talkSelected, null, talkText, talkTip, volAdjEnabled, telModeBtnEnabled);
    }

    /**
     * Setup the audio bean.
     *
     * @param theClient a <code>Client</code> value
     */
    @Override
    public void setClient(Client theClient) {
        // Called before the registrations below, which all go through clients.
        setClient(theClient, new AudioProtocol(false), this, this, this);
        clients.addPropertyChangeListener("chair", this);

        // The permission delegate listens both as a regular and as a default listener for the same
        // property.
        clients.addPropertyChangeListener(audioPermissionDelegate.getPropertyName(), (byte) 0, audioPermissionDelegate);

        clients.addDefaultPropertyChangeListener(audioPermissionDelegate.getPropertyName(), (byte) 0,
                audioPermissionDelegate);

        clients.addPropertyChangeListener((byte) 0, new AudioAnnotationProvider());

        remoteMuteWhenTalkingMenuItem.setText(i18n.getString(StringsProperties.AUDIOBEAN_MUTESELECTEDTALKERSSPKRS));
        remoteMuteWhenTalkingMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Nothing happens without a selected client, and the property is set only on a Yes
                // answer.
                if (remoteMuteWhenTalkingClient == null) {
                    return;
                }

                int rc = ModalDialog.showConfirmDialog(getAppFrame(),
                        i18n.getString(StringsProperties.AUDIOBEAN_CONFIRMSPKRMUTE,
                                new Object[] { remoteMuteWhenTalkingClient.getDisplayName() }),
                        i18n.getString(StringsProperties.AUDIOSYSTEM_QUERYTITLE), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);

                if (rc == JOptionPane.YES_OPTION) {
                    remoteMuteWhenTalkingClient.setProperty("audioMuteWhenTalking", true);
                }
            }
        });
        remoteUnmuteWhenTalkingMenuItem.setText(i18n.getString(StringsProperties.AUDIOBEAN_UNMUTESELECTEDTALKERSSPKRS));
        remoteUnmuteWhenTalkingMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Unmute acts on the same client field as the mute item, and does nothing when it
                // is null.
                if (remoteMuteWhenTalkingClient == null) {
                    return;
                }

                int rc = ModalDialog.showConfirmDialog(getAppFrame(),
                        i18n.getString(StringsProperties.AUDIOBEAN_CONFIRMSPKRUNMUTE,
                                new Object[] { remoteMuteWhenTalkingClient.getDisplayName() }),
                        i18n.getString(StringsProperties.AUDIOSYSTEM_QUERYTITLE), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);

                if (rc == JOptionPane.YES_OPTION) {
                    remoteMuteWhenTalkingClient.setProperty("audioMuteWhenTalking", false);
                }
            }
        });

        waitForListenersMenuItem.setText(
                i18n.getString(StringsProperties.AUDIOBEAN_WAITFORLISTENERS,
                        new Object[] { LabelProps.get(clients, "Label.participants") })); //$NON-NLS-1$
        // One listener serves both menu items; the event source tells whether only selected
        // listeners are waited for.
        waitForListenersListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean beginMuting = false;

                // Ignored unless this client has the floor; muting starts only if some listeners
                // have not quiesced.
                if (haveTheFloor) {
                    // Kept in a field, so the choice of selected or group listeners outlives this
                    // event.
                    waitForSelected = e.getSource() == waitForSelectedListenersMenuItem;
                    beginMuting = waitForSelected ? selectedListenersNotQuiesced() : groupListenersNotQuiesced();

                    if (beginMuting) {
                        updateState(9, null);
                    }
                }
            }
        };
        waitForListenersMenuItem.addActionListener(waitForListenersListener);

        waitForSelectedListenersMenuItem
                .setText(i18n.getString(StringsProperties.AUDIOBEAN_WAITFORSELECTEDLISTENERS,
                        new Object[] { LabelProps.get(clients, "Label.participants") })); //$NON-NLS-1$
        waitForSelectedListenersMenuItem.addActionListener(waitForListenersListener);

        // Toggles the selected client between audio modes 1 and 2.
        ActionListener remoteModeChangeListener = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (remoteModeChangeClient == null) {
                    return;
                }

                short addr = remoteModeChangeClient.getAddress();
                // With no module the mode stays 0, and only modes 1 and 2 are toggled; any other
                // mode sends nothing.
                int clientMode = 0;
                if (module != null) {
                    clientMode = module.getAudioMode(addr);
                }

                if (clientMode == 2) {
                    fireModeChange(addr, (byte) 1);
                } else if (clientMode == 1) {
                    fireModeChange(addr, (byte) 2);
                }
            }

            private void fireModeChange(short target, byte mode) {
                // Opcode 8 with a single byte payload holding the new mode.
                byte op = 8;
                byte[] data = new byte[] { mode };
                ChannelDataEvent event = ChannelDataEvent.getInstance(this, target, op, data);
                fireChannelData(event);
            }
        };
        remoteModeChangeMenuItem.addActionListener(remoteModeChangeListener);

        audioSubmenu.setText(i18n.getString(StringsProperties.AUDIOMODULE_MENUTEXT));

        audioSubmenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent me) {
            }

            public void menuDeselected(MenuEvent me) {
            }

            // The submenu is rebuilt each time it is opened.
            public void menuSelected(MenuEvent me) {
                populateAudioSubmenu();
            }
        });
    }

}
