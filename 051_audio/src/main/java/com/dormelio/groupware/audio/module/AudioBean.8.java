package com.dormelio.groupware.audio.module;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeListener;

/**
 * One instance per injector. It keeps the audio FSM in step with channel data, client properties,
 * and the talk and menu controls.
 */
@Singleton
public class AudioBean extends ApplicationBean_Audio implements ChannelDataListener, ChannelListener, InputListener,
        ItemListener, PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener {
    /**
     * Applies a batch of talker status changes received on the channel.
     */
    private void processStatusChanged(ChannelDataEvent cde) {
        try {
            DataInputStream str = cde.read();
            // The payload is a short count followed by that many 3-byte entries: a short address,
            // then a status byte.
            short count = str.readShort();

            for (short i = 0; i < count; i++) {
                short address = str.readShort();
                byte status = str.readByte();

                // Entries for addresses with no known client are skipped, both for logging and for
                // display.
                ClientInfo ci = clients.get(address);

                if ((ci != null) && AudioDebug.STATUS.show()) {
                    LogSupport.message(this, "processStatusChanged", AudioProtocol.decodeStatus(status) + " received for "
                            + ci.getDisplayName());
                }

                // Display talker status changes unless they originated with this
                // machine.
                if ((ci != null) && (ci != clients.getMyClient())) {
                    showStatus(ci, status);
                }
            }

            str.close();
        } catch (Throwable t) {
            LogSupport.exception(this, "processStatusChanged", t, true, "Processing STATUS_CHANGED");
        }
    }

    // Perform necessary state-updating actions to reflect the given talk
    // button status.
    private void processTalkPushed(boolean pressed) {
        if (!settingButtonState) {
            // While muted for setup, presses are dropped before the state or the audio-voip menu
            // items are touched.
            if (muteForSetup) {
                return; // ignore while the mike is muted for setup
            }

            // While button updates are pending, a press or release does not change the FSM.
            // Instead the talk button is set back to the opposite of what the user chose.
            if (buttonUpdatesPending < 1) {
                if (pressed) {
                    updateState(1, null); // talk pressed

                    //disable audio-voip menu item
                    audioVoipFeature.setEnabled(false);
                    // Both audio-voip items stay disabled until the talk button is released.
                    audioVoip2Feature.setEnabled(false);

                } else {
                    updateState(2, null); // talk released

                    //enable audio-voip menu item
                    audioVoipFeature.setEnabled(true);
                    audioVoip2Feature.setEnabled(true);
                }
            } else {
                // Any nested call to this method made while the button is being reset returns at
                // once, because this flag is checked first.
                settingButtonState = true;
                if (talkFeature != null) {
                    talkFeature.setValue(!pressed);
                }
                settingButtonState = false;
            }
        }
    }

    // Clear the volume adjust pending flag.
    private void processVolAck(short who) {
        Debug.lockEnter(this, "processVolAck", "stateLock", stateLock);
        synchronized (stateLock) {
            // Only the ack from the client we are waiting for clears the flag. Acks from other
            // clients are ignored.
            if (who == volAckPending) {
                // -32767 means no ack is pending.
                volAckPending = -32767;
                refreshButtonState();
            }
        }
        Debug.lockLeave(this, "processVolAck", "stateLock", stateLock);
    }

    // Set the maximum number of talkers allowed across all clients; only
    // the moderator may do so.
    public boolean setMaximumTalkersCmd(int maxTalkersParameter) {
        // Only 1 to 6 talkers are accepted. Out-of-range values are rejected before the chair is
        // checked.
        if ((maxTalkersParameter < 1) || (maxTalkersParameter > 6)) {
            return false;
        }

        Chair chair = ChairProtocol.getChair(clients);
        boolean isModerator = (chair != null) && chair.isMe();

        if (!isModerator) {
            return false;
        }

        // If we actually have a change, publish it via the "audioMaxVOIPTalkers"
        // property.
        if (maxTalkersParameter != maxVoIPTalkers) {
            clients.setProperty("audioMaxVOIPTalkers", new Integer(maxTalkersParameter));
        }
        return true;
    }

    // For the AudioBean to be notified of remote property changes.
    public void propertyChange(PropertyChangeEvent event) {
        // The address of the client that owns the changed property. It is compared with our own
        // address for per-client properties.
        short addr = clients.getPropertyOwner(event.getSource());
        String pName = event.getPropertyName();

        if (GroupwareDebug.EVENTS.show()) {
            LogSupport.message(this, "propertyChange", event.toString() + ": " + event.getPropertyName() + "("
                    + event.getOldValue() + "->" + event.getNewValue() + ")");
        }

        // Floor changes matter only for this client's own property. Other clients' floor changes
        // fall through and are ignored.
        if (pName.equals("audioFloor") && (addr == clients.getMyAddress())) {
            ClientInfo me = clients.getMyClient();
            if (me.getProperty("audioFloor", false)) {
                updateState(17, null); // floor acquired
            } else {
                updateState(18, null); // floor lost
            }

        } else if (pName.equals("audioMaxVOIPTalkers")) {
            // Falls back to 1 talker when the property is absent.
            maxVoIPTalkers = clients.getProperty("audioMaxVOIPTalkers", 1);
            updateOptimizationMode();
            refreshButtonState();

        } else if (pName.equals("audioMaxVOIPTalkersLimit")) {
            maxVoIPTalkersLimit = clients.getProperty("audioMaxVOIPTalkersLimit", 6);
            // A new limit lower than the current maximum pulls the maximum down. The optimization
            // mode is recomputed only when that happens.
            if (maxVoIPTalkers > maxVoIPTalkersLimit) {
                maxVoIPTalkers = maxVoIPTalkersLimit;
                updateOptimizationMode();
            }
            refreshButtonState();

        } else if (pName.equals("audioMinMillisPerPacket")) {
            minMillisPerPacket = clients.getProperty("audioMinMillisPerPacket", 20);
            // Values at or below 20, including zero and negatives, become 20. Values at or above
            // 240 become 240.
            if (minMillisPerPacket <= 20) {
                minMillisPerPacket = 20;
            } else if (minMillisPerPacket >= 240) {
                minMillisPerPacket = 240;
            } else {
                // Rounds up to the next multiple of 20 ms, so 45 becomes (45 + 19) / 20 * 20 = 60
                // and 60 stays 60. Together with the clamps above, the value is always a multiple
                // of 20 between 20 and 240.
                minMillisPerPacket = ((minMillisPerPacket) + 20 - 1) / 20 * 20;
            }

            // Optimization mode 10 takes the packet size directly.
            if ((optimizationMode == 10) && (engine != null)) {
                engine.setMikeMillisPerPacket(minMillisPerPacket);
            }

        } else if (pName.equals("audioMuteWhenTalking") && (addr == clients.getMyAddress())) {
            ClientInfo me = clients.getMyClient();

            // Toggles only when the chair's value differs from ours and we are connected. The new
            // value is saved to preferences before the user is told.
            if ((muteWhenTalking != me.getProperty("audioMuteWhenTalking", false)) && connected) {
                muteWhenTalking = !muteWhenTalking;
                Preferences prefs = module.getPreferences();
                prefs.setSetting(module.getPrefix() + ".muteWhenTalking", muteWhenTalking);
                // Shown asynchronously, so this listener is not held up waiting for the dialog.
                ModalDialog.showMessageDialogAsync(10, getAppFrame(), i18n.getString(muteWhenTalking
                        ? StringsProperties.AUDIOBEAN_SPKRSMUTEDBYCHAIR : StringsProperties.AUDIOBEAN_SPKRSUNMUTEDBYCHAIR,
                        new Object[]{LabelProps.get(clients, "Label.moderator")}), i18n
                        .getString(StringsProperties.AUDIOSYSTEM_WARNINGTITLE), JOptionPane.WARNING_MESSAGE);
            }

        } else if (pName.equals("chair")) {
            boolean wasOldChair = false;
            boolean isNewChair = false;
            // A null array is treated as an empty chair list.
            short[] newChairs = (short[]) event.getNewValue();
            short[] oldChairs = (short[]) event.getOldValue();

            if (oldChairs != null) {
                for (int i = 0; i < oldChairs.length; i++) {
                    if (myAddr == oldChairs[i]) {
                        wasOldChair = true;
                        break;
                    }
                }
            }

            if (wasOldChair) {
                if (newChairs != null) {
                    for (int i = 0; i < newChairs.length; i++) {
                        if (myAddr == newChairs[i]) {
                            isNewChair = true;
                            break;
                        }
                    }
                }

                // We may have lost our Chair status while talking!  Update the
                // audio UI, being careful to not clobber the state if we're
                // currently talking.
                if (!isNewChair && !haveTheFloor) {
                    clearStatusIndicators();
                }
            }

            // We may have gained or lost Chair status, so show/hide the volume panel.
            SwingRunnerSupport.invokeLater(new Runnable() {
                public void run() {
                    Chair chair = ChairProtocol.getChair(clients);
                    volPanel.setVisible(chair.isMe());
                    updateTelephonyUI();
                }
            });

        } else if (pName.equals("audioWebrtcCompressionGain")) {
            // The field is updated at once. The spinner, if the dialog exists, is updated later on
            // the Swing thread and reads the field then, so it shows the latest value.
            webrtcCompressionGain = clients.getProperty("audioWebrtcCompressionGain", 5);
            if (parametersDlg != null) {
                SwingRunnerSupport.invokeLater(new Runnable() {
                    public void run() {
                        webrtcCompressionGainSpinner.setValue(new Integer(webrtcCompressionGain));
                    }
                });
            }

        } else if (pName.equals("audioWebrtcTargetLevel")) {
            webrtcTargetLevel = clients.getProperty("audioWebrtcTargetLevel", 6);
            if (parametersDlg != null) {
                SwingRunnerSupport.invokeLater(new Runnable() {
                    public void run() {
                        webrtcTargetLevelSpinner.setValue(new Integer(webrtcTargetLevel));
                    }
                });
            }

        } else if (pName.equals("audioMillisBetweenBoosts")) {
            millisBetweenBoosts = clients.getProperty("audioMillisBetweenBoosts", 200);
            if (parametersDlg != null) {
                SwingRunnerSupport.invokeLater(new Runnable() {
                    public void run() {
                        millisBetweenBoostsSpinner.setValue(new Integer(millisBetweenBoosts));
                    }
                });
            }

        } else if (pName.equals("audioNonsilenceGainBoostThreshold")) {
            nonsilenceGainBoostThreshold = clients.getProperty("audioNonsilenceGainBoostThreshold", 1000);
            if (parametersDlg != null) {
                SwingRunnerSupport.invokeLater(new Runnable() {
                    public void run() {
                        nonsilenceGainBoostThresholdSpinner.setValue(new Integer(nonsilenceGainBoostThreshold));
                    }
                });
            }

        } else if (pName.equals("audioNonsilenceThreshold")) {
            nonsilenceThreshold = clients.getProperty("audioNonsilenceThreshold", 2000);
            if (parametersDlg != null) {
                SwingRunnerSupport.invokeLater(new Runnable() {
                    public void run() {
                        nonsilenceThresholdSpinner.setValue(new Integer(nonsilenceThreshold));
                    }
                });
            }

        } else if (pName.equals("audioRetainedSilenceLimit")) {
            retainedSilenceLimit = clients.getProperty("audioRetainedSilenceLimit", 20);
            if (parametersDlg != null) {
                SwingRunnerSupport.invokeLater(new Runnable() {
                    public void run() {
                        retainedSilenceLimitSpinner.setValue(new Integer(retainedSilenceLimit));
                    }
                });
            }

        } else if (pName.equals("audioSilenceSustainLimit")) {
            silenceSustainLimit = clients.getProperty("audioSilenceSustainLimit", 1500);
            if (parametersDlg != null) {
                SwingRunnerSupport.invokeLater(new Runnable() {
                    public void run() {
                        silenceSustainLimitSpinner.setValue(new Integer(silenceSustainLimit));
                    }
                });
            }

        } else if (pName.equals("audioTalkerSilenceLimit")) {
            talkerSilenceLimit = clients.getProperty("audioTalkerSilenceLimit", 2);
            if (parametersDlg != null) {
                SwingRunnerSupport.invokeLater(new Runnable() {
                    public void run() {
                        talkerSilenceLimitSpinner.setValue(new Integer(talkerSilenceLimit));
                    }
                });
            }

        } else if (pName.equals("audioMuteThreshold")) {
            muteThreshold = clients.getProperty("audioMuteThreshold", 10);
            if (parametersDlg != null) {
                SwingRunnerSupport.invokeLater(new Runnable() {
                    public void run() {
                        muteThresholdSpinner.setValue(new Integer(muteThreshold));
                    }
                });
            }

        } else if (pName.equals("audioNoiseFloorSamplePeriod")) {
            noiseFloorSamplePeriod = clients.getProperty("audioNoiseFloorSamplePeriod", 500);

            if (parametersDlg != null) {
                SwingRunnerSupport.invokeLater(new Runnable() {
                    public void run() {
                        noiseFloorSamplePeriodSpinner.setValue(new Integer(noiseFloorSamplePeriod));
                    }
                });
            }

        } else if (pName.equals("audioBoostPeakRestorePercent")) {
            boostPeakRestorePercentLimit = clients.getProperty("audioBoostPeakRestorePercent", 50);

            try {
                if (parametersDlg != null) {
                    SwingRunnerSupport.invokeLater(new Runnable() {
                        public void run() {
                            // Autoboxed, unlike the other spinners, which are given an explicit
                            // Integer.
                            boostPeakRestorePercentLimitSpinner.setValue(boostPeakRestorePercentLimit);
                        }
                    });
                }
            } catch (NumberFormatException nfe) {
            }
        }
    }

    // Cancel the watchdog timer.
    private void quenchWatchdog() {
        // Set before cancelling and whether or not the cancel succeeds, so a timeout that fires
        // anyway is ignored.
        ignoreTimeOut = true;

        // Cancel failing usually means the timer already fired or was never scheduled. Only a
        // message is logged.
        if (watchdogTimer.cancel()) {
            stateMessage("Watchdog timer quenched");
        } else {
            stateMessage("Unable to quench watchdog timer");
        }
    }

    // Sync up state with buttons and such
    private void refreshButtonState() {
        Debug.lockEnter(this, "refreshButtonState", "stateLock", stateLock);
        synchronized (stateLock) {
            // Re-applies the current state under the lock so the buttons match it.
            setState(state);
        }
        Debug.lockLeave(this, "refreshButtonState", "stateLock", stateLock);
    }

    // Release the audio floor (op 2 is FLOOR_RELEASE).
    private void releaseFloor() {
        // Suppress mode never sends FLOOR_RELEASE, so only the watchdog ends the release.
        if (AudioDebug.SUPPRESS_FLOOR_RELEASE.isEnabled()) {
            startWatchdog(5000);
            stateMessage("Suppressing AudioProtocol.FLOOR_RELEASE");
        } else if (AudioDebug.STALL_FLOOR_RELEASE.isEnabled()) {
            startWatchdog(5000);

            // Stall mode sends the release after 15 s, well past the 5 s watchdog, so the timeout
            // path runs first.
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                    fireChannelData((byte) 2);
                }
            }).scheduleIn(15000L);
        } else if (AudioDebug.DELAY_FLOOR_RELEASE.isEnabled()) {
            startWatchdog(10000);

            // Delay mode sends the release after 5 s, inside the 10 s watchdog, so the release
            // arrives late but before the timeout.
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                    fireChannelData((byte) 2);
                }
            }).scheduleIn(5000L);
        } else {
            // The watchdog is started before the release is sent, so a lost reply still ends in a
            // timeout.
            startWatchdog(5000);
            stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
            fireChannelData((byte) 2);
        }
    }

    // Release the mike
    private void releaseMike() {
        // Reset on every release, so a timeout from an earlier release does not carry over.
        timedOutReleasingMike = false;
        clearQueuedECELP();

        // Load test mode has no engine input to stop and starts no watchdog. Only the queued test
        // audio is dropped.
        if (AudioDebug.LOAD_TEST.isEnabled()) {
            Debug.lockEnter(this, "releaseMike", "loadTestAudioQueue", loadTestAudioQueue);
            synchronized (loadTestAudioQueue) {
                loadTestAudioQueue.clear();
            }
            Debug.lockLeave(this, "releaseMike", "loadTestAudioQueue", loadTestAudioQueue);
        } else {
            if (AudioDebug.SUPPRESS_MIKE_RELEASE.isEnabled()) {
                startWatchdog(5000);
                stateMessage("Suppressing engine.stopInput()");
            } else if (AudioDebug.STALL_MIKE_RELEASE.isEnabled()) {
                startWatchdog(5000);

                // The 5100 ms delay is just past the 5000 ms watchdog, so the timeout fires before
                // the mike is stopped.
                new LightweightTimer(new Runnable() {
                    public void run() {
                        stateMessage("Calling engine.stopInput()");
                        engine.stopInput();
                    }
                }).scheduleIn(5100L);
            } else if (AudioDebug.DELAY_MIKE_RELEASE.isEnabled()) {
                startWatchdog(10000);

                new LightweightTimer(new Runnable() {
                    public void run() {
                        stateMessage("Calling engine.stopInput()");
                        engine.stopInput();
                    }
                }).scheduleIn(5000L);
            } else {
                startWatchdog(5000);
                stateMessage("Calling engine.stopInput()");
                engine.stopInput();
            }
        }

        // The outgoing save file is closed only after input has been stopped or scheduled to stop.
        if (outgoingSaveStrm != null) {
            closeOutgoingSaveFile();
        }
    }

    // Remove change listener.
    public void removeChangeListener(ChangeListener lst) {
        Debug.lockEnter(this, "removeChangeListener", "changeListeners", changeListeners);
        synchronized (changeListeners) {
            changeListeners.remove(lst);
        }
        Debug.lockLeave(this, "removeChangeListener", "changeListeners", changeListeners);
    }

    // Unregister a StreamingMediaListener.
    public void removeStreamingMediaListener(StreamingMediaListener l) {
        synchronized (streamingMediaListeners) {
            streamingMediaListeners.remove(l);
        }
    }

    // Removes the specified talker from the list of users that can be heard
    // locally.
    private void removeTalker(short talkerAddr) {
        // -32767 marks a free slot in talkerAddrs (see below), so looking it up would match an
        // empty slot and free it again.
        if (talkerAddr == -32767) {
            throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");
        }

        int talkerIdx = getTalkerIndex(talkerAddr);

        // An unknown talker is only logged, so a repeated removal does nothing.
        if (talkerIdx < 0) {
            ClientInfo ci = clients.get(talkerAddr);
            LogSupport.message(this, "removeTalker", "Talker not found: "
                    + ((ci == null) ? "Unknown" : ci.getDisplayName()));
        } else {
            // Frees the slot by writing the free-slot marker, not by shifting the array, so the
            // other talkers keep their indices.
            talkerAddrs[talkerIdx] = -32767;
            updateTalkerDesc();
        }
    }

    private static I18n i18n = I18n.create(AudioBean.class);

    /** For minimizing button state updates. */
    private volatile int buttonUpdatesPending = 0;

    /** True while connected. */
    private volatile boolean connected = false;

    /** The maximum number of talkers allowed for optimizing tuning. */
    private volatile int maxVoIPTalkers = 1;

    /** Upper limit on the maximum number of talkers. */
    private volatile int maxVoIPTalkersLimit = 6;

    /**
     * The minimum number of milliseconds encoded in a single audio packet for
     * optimized input mode
     */
    private volatile int minMillisPerPacket = 20;

    /** Whether the speakers are muted while talking. */
    private volatile boolean muteWhenTalking = false;

    /** This client's address (-32767 when unknown). */
    private volatile short myAddr = -32767;

    /** Current detected optimization mode */
    private volatile byte optimizationMode = 0;

    /** The current FSM state. */
    private volatile int state = 6;

    /**
     * Have we timed out releasing the mike before?  We use this flag to
     * do fewer state transitions in these cases.
     */
    private volatile boolean timedOutReleasingMike = false;

    /** The percentage of the weight of the ideal boost to restore to limit the spikes */
    private int boostPeakRestorePercentLimit = 50;

    /** List of object to receive change events from this bean. */
    private ArrayList changeListeners = new ArrayList();

    /** The audio engine. */
    private AudioEngine engine = null;

    /** True if this client has obtained the audio floor. */
    private boolean haveTheFloor = false;

    /** If the response to a watchdog timeout should be ignored. */
    private boolean ignoreTimeOut = false;

    /** Audio queue for load test mode */
    private LinkedList loadTestAudioQueue = new LinkedList();

    /** The audio module instance. */
    private AudioModule module = null;

    /** True while the mike is muted for setup. */
    private boolean muteForSetup = false;

    /** Setting of the time between minor boost adjustments */
    private int millisBetweenBoosts = 200;

    /** Runtime accessible mute threshold in energy */
    private int muteThreshold = 10;

    /** Sampling period over which to measure the noise floor (ms) */
    private int noiseFloorSamplePeriod = 500;

    /** The energy below which gain boosts are triggered */
    private int nonsilenceGainBoostThreshold = 1000;

    /** The energy above which input is considered nonsilent */
    private int nonsilenceThreshold = 2000;

    /** If we're saving transmissions, the stream to which to save audio */
    private BufferedOutputStream outgoingSaveStrm = null;

    /** Limit on the number of silent audio packets to retain during a talking burst. */
    private int retainedSilenceLimit = 20;

    /** Flag for minimizing reentry of processTalkPushed. */
    private boolean settingButtonState = false;

    /** Limit on the accumulated duration of silence standing in for an interrupted talking episode. */
    private int silenceSustainLimit = 1500;

    /** Lock guarding the FSM state. */
    private Object stateLock = new Object();

    /** List of StreamingMediaListeners */
    private LinkedList streamingMediaListeners = new LinkedList();

    /** Limit on the number of silent audio packets to mix during a talking burst. */
    private int talkerSilenceLimit = 2;

    /** List of potential talkers */
    private short[] talkerAddrs = new short[34];

    /** Address of the client from which we require a VOLUME_ACK. */
    private short volAckPending = -32767;

    /** The volume panel. */
    private JPanel volPanel = new JPanel();

    /** The watchdog timer used to clean up when the engine fails. */
    private LightweightTimer watchdogTimer = null;

    /** WebRTC compression gain. */
    private int webrtcCompressionGain = 5;

    /** WebRTC target level. */
    private int webrtcTargetLevel = 6;

    /** SpinEditor for audioBoostPeakRestorePercent. */
    private JSpinner boostPeakRestorePercentLimitSpinner;

    /** SpinEditor for audioMillisBetweenBoosts. */
    private JSpinner millisBetweenBoostsSpinner;

    /** SpinEditor for audioMuteThreshold. */
    private JSpinner muteThresholdSpinner;

    /** SpinEditor for audioNoiseFloorSamplePeriod. */
    private JSpinner noiseFloorSamplePeriodSpinner;

    /** SpinEditor for audioNonsilenceGainBoostThreshold. */
    private JSpinner nonsilenceGainBoostThresholdSpinner;

    /** SpinEditor for audioNonsilenceThreshold. */
    private JSpinner nonsilenceThresholdSpinner;

    /** The dialog to edit audio parameters. */
    private CDialog parametersDlg = null;

    /** SpinEditor for audioRetainedSilenceLimit. */
    private JSpinner retainedSilenceLimitSpinner;

    /** SpinEditor for audioSilenceSustainLimit. */
    private JSpinner silenceSustainLimitSpinner;

    /** SpinEditor for audioTalkerSilenceLimit. */
    private JSpinner talkerSilenceLimitSpinner;

    /** SpinEditor for audioWebrtcCompressionGain. */
    private JSpinner webrtcCompressionGainSpinner;

    /** SpinEditor for audioWebrtcTargetLevel. */
    private JSpinner webrtcTargetLevelSpinner;

    /** The feature for the talk button. */
    private BooleanFeature talkFeature;

    // Audio-voip menu features, disabled while talking.
    private ActionFeature audioVoipFeature = null;
    private ActionFeature audioVoip2Feature = null;
}
