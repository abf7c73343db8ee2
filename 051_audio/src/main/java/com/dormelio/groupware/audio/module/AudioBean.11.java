package com.dormelio.groupware.audio.module;

import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.AccessibleTextSlider;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.ShortList;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Singleton bean that ties the audio engine to the talk button, the level sliders, the audio-mode
 * menu features and the per-participant status shown to others.
 */
@Singleton
public class AudioBean extends ApplicationBean_Audio
        implements ChannelDataListener, ChannelListener, InputListener, ItemListener, PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener {
// ----------------------------------------------------------------------------
// Data members

    private static I18n i18n = I18n.create(AudioBean.class);

    /**
     * The ignore counters and feature settings let the slider setters below change a slider
     * without their own change callback acting on it again. Each set bumps the counter and records
     * the value; -1 means no value is pending.
     */
    private volatile int ignoreMikeLevelChanges = 0;
    private volatile int mikeFeatureSetting = -1;
    private volatile int ignoreSpkrLevelChanges = 0;
    private volatile int spkrFeatureSetting = -1;

    // The maximum number of talkers the user wants in VoIP mode
    private volatile int maxVoIPTalkers = 1;

    // The maximum number of talkers possible depending on whether echo cancellation is on
    private volatile int maxVoIPTalkersLimit = 6;

    // Sequence number for the state log messages
    private volatile int msgNumber = 1;

    // Internal state of the module
    private volatile int state = 6;

    // Audio engine
    private AudioEngine engine = null;

    // Whether a watchdog time-out is to be ignored
    private boolean ignoreTimeOut = false;

    // Wait only for the selected listeners, rather than the whole group,
    // to quiesce before unmuting?
    private boolean waitForSelected;

    // The audio module
    private AudioModule module = null;

    // The hash map of participants that pair the ClientInfo to the
    // ShortList of their current state
    private HashMap participantStatus = new HashMap();

    // The talk toggle button
    private JToggleButton talkBtn = new JToggleButton();

    // The watchdog timer
    private LightweightTimer watchdogTimer = null;

    //
    //   Feature infrastructure
    //

    private Imps imps;

    /**
     * Feature Broker.
     */
    private FeatureBroker broker;

    /**
     * Action Feature for VOIP audio mode.
     */
    private ActionFeature audioVoipFeature = null;

    /**
     * Action Feature for phone audio mode.
     */
    private ActionFeature audioPhoneFeature = null;

    /**
     * Second Action Feature for VOIP audio mode.
     */
    private ActionFeature audioVoip2Feature = null;

    /**
     * Second Action Feature for phone audio mode.
     */
    private ActionFeature audioPhone2Feature = null;

    /**
     * Mic level slider Feature.
     */
    private NumericFeature<Integer> micLevelSliderFeature;

    /**
     * Mic level VU meter Feature.
     */
    private VUFeature micLevelVUFeature;

    /**
     * Speaker volume slider Feature.
     */
    private NumericFeature<Integer> volumeLevelSliderFeature;

    /**
     * Result of the last audio mode switch.
     */
    private boolean switchedOK;


    /**
     * Does nothing without an engine and a module. The echo-off wording is used only for a
     * non-legacy engine whose WebRTC echo cancellation preference is off.
     */
    public void showMaxTalkersDialog() {
        if (engine == null || module == null) {
            return;
        }
        String insertText = i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERSECHOONMSG);
        if (!engine.useLegacy()) {
            boolean aec = getPreferredWebrtcAEC(module.getPrefix(), module.getPreferences());
            if (!aec) {
                insertText = i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERSECHOOFFMSG);
            }
        }
        JEditorPane blurb = new JEditorPane("text/html",
                i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERSMSG,
                        new Object[]{insertText}));
        blurb.setEditable(false);
        blurb.setFocusable(false);
        blurb.setOpaque(false);
        blurb.setBackground(UIManager.getColor("Label.background"));
        // A fixed 400 px width with unbounded height lets the HTML pane wrap its text and report
        // the height it needs at that width.
        blurb.setSize(new Dimension(400, Integer.MAX_VALUE));

        JSlider slider = new AccessibleTextSlider(
                1, Math.max(maxVoIPTalkersLimit, maxVoIPTalkers), maxVoIPTalkers);
        // The spacing keeps 1..limit to fewer than 8 major intervals. A limit of 6 gives spacing
        // 1, 9 gives 2, and 17 gives 3.
        slider.setMajorTickSpacing((maxVoIPTalkersLimit - 1) / 8 + 1);
        slider.setMinorTickSpacing(1);
        slider.setPaintLabels(true);
        slider.setPaintTicks(true);
        slider.setPaintTrack(true);
        slider.setSnapToTicks(true);
        slider.getAccessibleContext().setAccessibleDescription(
                i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERS_ACCESSIBLE_DESC));

        Component parent = getAppFrame();
        String title = i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERSTITLE);

        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.add(blurb, BorderLayout.NORTH);
        content.add(slider, BorderLayout.CENTER);

        EasyDialog d = new EasyDialog(parent, title) {
            public Dimension getPreferredSize() {
                Dimension prefSize = super.getPreferredSize();
                // Caps the dialog width at 500 px so the text wraps instead of widening the
                // window.
                if (prefSize.getWidth() > 500.0) {
                    prefSize = new Dimension(500, prefSize.height);
                }
                return prefSize;
            }
        };
        d.setContent(content);
        d.addActionButton(d.makeButton(1), true);
        d.addCancelButton(d.makeButton(0));
        d.setInitialFocus(slider);

        d.show();
        if (!d.wasCanceled()) {
            int newMaxTalkers = slider.getValue();
            if (maxVoIPTalkers != newMaxTalkers) {
                // The choice is published as a client property only when it changed.
                // maxVoIPTalkers itself is not assigned here.
                clients.setProperty("audioMaxVOIPTalkers", new Integer(newMaxTalkers));
            }
        }
    }

    private void showStatus(ClientInfo ci, int status) {
        try {
            // Status 4 sets both flags, 2 sets only yellow and 3 sets only red. Other values clear
            // both.
            ci.setProperty("audioYellowStatus", status == 2 || status == 4);
            ci.setProperty("audioRedStatus", status == 4 || status == 3);

            participantStatus.put(ci, ShortList.get((short) status));

            // Is there somebody talking or somebody tuning?
            if (state == 5 || state == 11) {
                boolean keepMuting = waitForSelected ?
                        selectedListenersNotQuiesced()
                        : groupListenersNotQuiesced();
                if (!keepMuting) {
                    updateState(13, null);
                }
            }
        } catch (Throwable t) {
        }
    }

    private void spkrLevelChanged() {
        synchronized (this) {
            // Post-decrement: the check uses the old count, so one pending programmatic set
            // swallows exactly one callback. A callback whose value matches the recorded setting
            // is also swallowed. Any other value is a user move, so the pending state is cleared
            // before acting on it.
            if (ignoreSpkrLevelChanges-- > 0 ||
                    spkrFeatureSetting == volumeLevelSliderFeature.getValue()) {
                return;
            }
            ignoreSpkrLevelChanges = 0;
            spkrFeatureSetting = -1;
        }

        if (AudioDebug.GAIN.show()) {
            LogSupport.message(this, "spkrLevel_stateChanged",
                    "Speaker slider set to: " +
                            volumeLevelSliderFeature.getValue() + "%");
        }

        if (engine != null) {
            int percent = volumeLevelSliderFeature.getValue();
            // Menu items follow the slider: at 1% or below only "up" stays enabled, and at 99% or
            // above only "down" stays enabled.
            if (percent <= 1) {
                module.disableAdjustSpeakerLevelDownMenuItem();
                module.enableAdjustSpeakerLevelUpMenuItem();
            } else if (percent >= 99) {
                module.disableAdjustSpeakerLevelUpMenuItem();
                module.enableAdjustSpeakerLevelDownMenuItem();
            } else {
                module.enableAdjustSpeakerLevelDownMenuItem();
                module.enableAdjustSpeakerLevelUpMenuItem();
            }
            engine.setSpkrVolume(volumeLevelSliderFeature.getValue());
        }
    }

    private void startWatchdog(int delay) {
        // A watchdog that is already scheduled is not pushed back, and a delay of 0 or less
        // schedules nothing. Rescheduling clears ignoreTimeOut so the new time-out counts.
        if (delay > 0 && !watchdogTimer.isScheduled()) {
            ignoreTimeOut = false;
            watchdogTimer.scheduleIn(delay);
            stateMessage("Watchdog timer set at " + delay);
        }
    }

    /**
     * Returns 0 and leaves msgNumber unchanged when state logging is off. Otherwise it returns the
     * number it logged.
     */
    private int stateMessage(String msg) {
        int msgNum = 0;
        if (AudioDebug.STATE.show()) {
            LogSupport.message(new StringBuilder().append(msgNum = msgNumber++).append(": ").append(msg).toString());
        }
        return msgNum;
    }

    /**
     * Returns false when there is no telephony provider or the user declines. Either way the menus
     * are set back to VoIP mode. A non-interactive call switches without asking.
     */
    private boolean switchModeToTelephone(boolean interactive) {
        TelephonyAPI telephony = imps.findBest(TelephonyAPI.class);
        if (telephony == null) {
            updateMenuForVoip(true);
            return false;
        }

        if (interactive) {
            Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
            String title = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCETITLE);
            String tel = telephony == null ? "" : telephony.getParticipantTelephone();
            String pin = telephony == null ? "" : telephony.getParticipantPIN();
            String telChair = telephony == null ? "" : telephony.getModeratorTelephone();
            String pinChair = telephony == null ? "" : telephony.getModeratorPIN();
            String partInfo = getPhoneString(tel, pin, false);
            String modInfo = getPhoneString(telChair, pinChair, false);

            String content = null;
            Chair chair = clients == null ? null : ChairProtocol.getChair(clients);
            // The moderator and participant numbers are shown together only to the chair, and only
            // when the moderator number is non-empty and differs from the participant one.
            if ((chair != null) && (chair.isMe()) && (!modInfo.equals(partInfo)) && (!"".equals(telChair))) {
                //send chair and participant info
                String modStr = LabelProps.get(clients, "Label.Moderator"); // NOI18N
                String partStr = LabelProps.get(clients, "Label.Participant"); // NOI18N
                content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCECHAIRMSG,
                        new Object[]{
                                partInfo, // participant
                                modInfo, // moderator
                                modStr,
                                partStr
                        });
            } else if ("".equals(tel)) {
                // posting error message about no phone numbers
                URL confUrl = i18n.getImageUrl(StringsProperties.AUDIOBEAN_VOIPMODEICON);
                URL unconfUrl = i18n.getImageUrl(StringsProperties.AUDIOBEAN_VOIPMODEWARNICON);
                String confStr = confUrl.toString();
                String unconfStr = unconfUrl.toString();
                if (AudioDebug.TELEPHONY_NO_INFO.show()) {
                    LogSupport.message(this, "switchModeToTelephone",
                            " voipModeIcon = " + confStr +
                                    " warnIcon = " + unconfStr);
                }
                String modStr = LabelProps.get(clients, "Label.moderator"); // NOI18N
                content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCENOINFOMSG,
                        new Object[]{
                                confStr, // voip audio icon
                                unconfStr, // warning icon
                                modStr
                        });
            } else {
                //just send the participant info
                content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCEPARTICIPANTMSG,
                        new Object[]{
                                partInfo
                        });
            }

            JTextPane contentPane = new JTextPane();
            contentPane.setContentType("text/html");
            contentPane.setText(content);
            contentPane.setEditable(false);
            contentPane.setBackground(UIManager.getColor("Label.background"));
            contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));
            Component parent = getAppFrame();
            int which = ModalDialog.showOptionDialog(parent, contentPane, title, 2,
                    -1, telIcon, null, null);

            // Only option 0 proceeds. Any other choice, including closing the dialog, keeps VoIP
            // mode.
            if (which != 0) {
                updateMenuForVoip(true);
                return (false);
            }
        }

        if (telephony != null) {
            telephony.setAudioMode(2);
        }

        updateMenuForVoip(false);

        return (true);
    }

    /**
     * true hides the phone-mode features and publishes the VoIP-mode ones only for a
     * teleconferenced session. false publishes the phone ones and hides the VoIP ones.
     */
    private void updateMenuForVoip(boolean voip) {
        broker.setFeaturePublished(audioPhoneFeature, (!voip));
        broker.setFeaturePublished(audioPhone2Feature, (!voip));

        boolean sessionTeleconferenced = isSessionTeleconferenced();
        broker.setFeaturePublished(audioVoipFeature, (voip) && (sessionTeleconferenced));
        broker.setFeaturePublished(audioVoip2Feature, (voip) && (sessionTeleconferenced));
    }

    /**
     * Without a telephony provider this counts as success. On decline the menus are set to phone
     * mode and false is returned.
     */
    private boolean switchModeToVoIP(boolean interactive) {
        TelephonyAPI telephony = imps.findBest(TelephonyAPI.class);
        if (telephony == null) {
            updateMenuForVoip(true);
            return (true);
        }

        if (interactive) {
            Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
            String title = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPTITLE);
            String tel = telephony == null ? "" : telephony.getParticipantTelephone();
            String pin = telephony == null ? "" : telephony.getParticipantPIN();
            String telChair = telephony == null ? "" : telephony.getModeratorTelephone();
            String pinChair = telephony == null ? "" : telephony.getModeratorPIN();
            String partInfo = getPhoneString(tel, pin, false);
            String modInfo = getPhoneString(telChair, pinChair, false);

            String content = null;
            Chair chair = clients == null ? null : ChairProtocol.getChair(clients);
            // Checked before the chair case, so with no numbers at all even the chair gets the
            // generic message.
            if ("".equals(telChair) && "".equals(tel)) {
                //send message involving info about none of the numbers
                content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPNOPHONEMSG);
            } else if ((chair != null) && (chair.isMe()) && (!modInfo.equals(partInfo)) && (!"".equals(telChair))) {
                //send chair and participant info
                String modStr = LabelProps.get(clients, "Label.Moderator"); // NOI18N
                String partStr = LabelProps.get(clients, "Label.Participant"); // NOI18N
                content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPCHAIRMSG,
                        new Object[]{
                                partInfo, // participant
                                modInfo, // moderator
                                modStr, // "Moderator"
                                partStr                  // "Participant"
                        });
            } else {
                //just send the participant info
                content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPPARTICIPANTMSG,
                        new Object[]{
                                partInfo // participant
                        });
            }

            JTextPane contentPane = new JTextPane();
            contentPane.setContentType("text/html");
            contentPane.setText(content);
            contentPane.setEditable(false);
            contentPane.setBackground(UIManager.getColor("Label.background"));
            contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));
            Component parent = getAppFrame();
            String okBtnTxt = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPOKBTNTXT);
            String cancelBtnTxt = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPCANCELBTNTXT);
            Object[] possibleValues = {okBtnTxt, cancelBtnTxt};
            int selectedValue = JOptionPane.showOptionDialog(parent, contentPane, title,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                    telIcon, possibleValues, possibleValues[0]);

            // JOptionPane returns the index of the chosen button, so 0 is OK. Closing the window
            // gives -1 and is treated as cancel.
            if (selectedValue != 0) {
                updateMenuForVoip(false);
                return (false);
            }
        }

        telephony.setAudioMode(1);

        updateMenuForVoip(true);

        return (true);
    }

    /**
     * Runs on the Swing thread. doClick fires the button's listeners exactly as a user click
     * would.
     */
    public void talkHotKey() {
        SwingRunnerSupport.invokeLater(
                new Runnable() {
                    public void run() {
                        talkBtn.doClick();
                    }
                });
    }


    /**
     * Does nothing unless a module exists and telephony is enabled. switchedOK is set before
     * updateState so the new state can read the result. It is cleared afterwards, so it only holds
     * a value during that call.
     */
    protected void toggleAudioMode() {
        boolean enabled = module == null ? false : module.isTelephonyEnabled();
        boolean isTelephoneMode = module == null ? false : module.isTelephoneMode();

        if (!enabled) {
            return;
        }

        if (!isTelephoneMode) {
            switchedOK = switchModeToTelephone(true);
            updateState(14, true);
        } else {
            switchedOK = switchModeToVoIP(true);
            updateState(15, true);
        }

        switchedOK = false;
    }

    private void updateMikeLevelSlider() {
        if (micLevelSliderFeature == null) {
            return;
        }

        try {
            int mikeGain = engine == null ? -1 : engine.getMikeGain();

            // A negative gain means the engine cannot set the mike level. The slider is then shown
            // at 0 and disabled. Any failure is logged, not thrown.
            if (mikeGain < 0) {
                // Does not support mike level, disable slider
                setMikeFeatureValue(0);
                micLevelSliderFeature.setEnabled(false);
            } else {
                // Supports mike level, enable slider
                setMikeFeatureValue(mikeGain);
                micLevelSliderFeature.setEnabled(true);
            }
        } catch (Throwable t) {
            LogSupport.message(this, "updateMikeLevelSlider",
                    "Unable to set mike level: " + t);
        }
    }

    private void updateMikeVUMeter(short[] samples) {
        if (micLevelVUFeature != null) {
            setMikeLevel(volumeLevel(samples));
        }
    }

    private void updateSpkrLevelSlider() {
        try {
            int spkrVolume = engine == null ? -1 : engine.getSpkrVolume();

            // A negative volume means no speaker control. Unlike the mike case, the slider is
            // enabled before the value is set, and the volume is read from the engine a second
            // time.
            if (spkrVolume < 0) {
                // Does not support spkr volume, disable slider
                setSpkrFeatureValue(0);
                volumeLevelSliderFeature.setEnabled(false);
            } else {
                // Supports spkr volume, enable slider
                volumeLevelSliderFeature.setEnabled(true);
                setSpkrFeatureValue(engine.getSpkrVolume());
            }
        } catch (Throwable t) {
            LogSupport.message(this, "updateSpkrLevelSlider",
                    "Unable to set speaker level: " + t);
        }
    }

    /**
     * Same ignore scheme as the speaker setter, but the engine is not touched. The menu thresholds
     * are the same 1 and 99.
     */
    private void setMikeFeatureValue(int level) {
        synchronized (this) {
            ignoreMikeLevelChanges++;
            mikeFeatureSetting = level;
        }
        micLevelSliderFeature.setValue(level);
        if (level <= 1) {
            module.disableAdjustMicLevelDownMenuItem();
            module.enableAdjustMicLevelUpMenuItem();
        } else if (level >= 99) {
            module.disableAdjustMicLevelUpMenuItem();
            module.enableAdjustMicLevelDownMenuItem();
        } else {
            module.enableAdjustMicLevelUpMenuItem();
            module.enableAdjustMicLevelDownMenuItem();
        }
    }

    /**
     * Bumps the ignore counter before setValue, so this method pushes the volume to the engine
     * itself. Values at the edges snap: level 1 sends 0, 99 sends 100, and 50 sends the slider's
     * value.
     */
    private void setSpkrFeatureValue(int level) {
        synchronized (this) {
            ignoreSpkrLevelChanges++;
            spkrFeatureSetting = level;
        }
        volumeLevelSliderFeature.setValue(level);
        if (level <= 1) {
            module.disableAdjustSpeakerLevelDownMenuItem();
            module.enableAdjustSpeakerLevelUpMenuItem();
            if (engine != null) {
                engine.setSpkrVolume(0);
            }
        } else if (level >= 99) {
            module.disableAdjustSpeakerLevelUpMenuItem();
            module.enableAdjustSpeakerLevelDownMenuItem();
            if (engine != null) {
                engine.setSpkrVolume(100);
            }
        } else {
            module.enableAdjustSpeakerLevelDownMenuItem();
            module.enableAdjustSpeakerLevelUpMenuItem();
            if (engine != null) {
                engine.setSpkrVolume((Integer) volumeLevelSliderFeature.getValue());
            }
        }

    }


}
