package com.dormelio.groupware.audio.module;

import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.ParticipantSelectorAPI;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CDialog;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.ImageIcon;
import javax.swing.JSpinner;

@Singleton
public class AudioBean
extends ApplicationBean_Audio
implements
        ChannelDataListener,
        ChannelListener,
        InputListener,
        ItemListener,
        PropertyChangeListener,
        ReceiveListener,
        StreamingMediaAPI,
        TransmitListener
{
    // Constants
    // -----------------------------------------------------------------------
    private static final String NULL_LABEL = null;
    /**
     * These are passed to setButtonState where a state shows no label or no tooltip.
     */
    private static final String NULL_TIP = null;
    private static I18n i18n = I18n.create(AudioBean.class);

    // Fields
    // -----------------------------------------------------------------------

    private final String GET_FLOOR_LABEL = i18n.getString(
                    StringsProperties.AUDIOBEAN_GETFLR);

    private final ImageIcon MIKE_LIVE_ICON = i18n.getIcon(
                    StringsProperties.AUDIOBEAN_ONTHEAIRICON);

    private final ImageIcon MIKE_MUTED_ICON = i18n.getIcon(
                    StringsProperties.AUDIOBEAN_MUTEDICON);

    private final String RELEASE_FLOOR_LABEL = i18n.getString(
                    StringsProperties.AUDIOBEAN_GETFLR);


    private final String START_LABEL = i18n.getString(
                    StringsProperties.AUDIOBEAN_START);

    private final String STOP_LABEL = i18n.getString(
                    StringsProperties.AUDIOBEAN_STOP);

    /**
     * A resource value of the literal text "null" means no talk icon. Any other value is loaded as
     * an icon.
     */
    private final ImageIcon TALK_ICON =
                    i18n.getString(StringsProperties.AUDIOBEAN_TALKICON).equals("null")
          ? null
          : i18n.getIcon(StringsProperties.AUDIOBEAN_TALKICON);

    private final String TALK_TIP = i18n.getString(
                    StringsProperties.AUDIOBEAN_TALKTIP);

    private final String TALKING_TIP = i18n.getString(
                    StringsProperties.AUDIOBEAN_TALKINGTIP);

    private final ImageIcon USING_PHONE_ICON = i18n.getIcon(
                    StringsProperties.AUDIOBEAN_TELEPHONEICON);

    private final String USING_PHONE_TIP = i18n.getString(
                    StringsProperties.AUDIOBEAN_TELEPHONETALKINGTIP);

    /**
     * True while waiting for the floor to be released; talking is disabled
     * meanwhile.
     */
    private volatile boolean awaitingFloorRelease = false;

    private volatile boolean    nowRecording            = false;

    /**
     * 6 is one of the two values setState shows as disconnected. Writes go through setState under
     * stateLock. The field is volatile so unlocked readers see the latest value.
     */
    private volatile int state = 6;

    private AudioSetupWizard    audioSetupWizard        = null;

    private AudioEngine         engine                  = null;

    /**
     * Write this through setHaveTheFloor so the open and close notifications stay in step with it.
     */
    private boolean haveTheFloor = false;

    /**
     * Cached reference to the containing audio module.
     */
    private AudioModule module = null;

    private boolean mute = false;
    private boolean muteForSetup = false;

    /**
     * These tuning values appear in the parameters dialog when AudioDebug.PARAMETERS is enabled.
     */
    private int millisBetweenBoosts = 200;

    private int muteThreshold = 10;

    private int noiseFloorSamplePeriod = 500;

    private int nonsilenceGainBoostThreshold =
        1000;

    private int nonsilenceThreshold = 2000;

    private int retainedSilenceLimit = 20;

    private ParticipantSelectorAPI selector = null;

    private int silenceSustainLimit = 1500;

    /**
     * Both per-speaker arrays have 34 slots, and start() fills exactly 34. Array sizes and that
     * loop bound must change together.
     */
    private ECELPCodec[] spkrCodecs = new ECELPCodec[34];

    /**
     * Locks against concurrent access to the state machine state.
     */
    private Object              stateLock = new Object();

    private int                 talkerSilenceLimit  = 2;

    /**
     * Each slot starts at Short.MIN_VALUE + 1, the value start() uses for an empty talker slot.
     */
    private short[] talkerAddrs =
                                    new short[34];

    private String talkerDesc = null;

    private boolean talkingAllowed = false;

    /**
     * Short.MIN_VALUE + 1 means no acknowledgement is pending. setState enables remote mike
     * adjustment only while it holds this value.
     */
    private short volAckPending = Short.MIN_VALUE + 1;

    private LightweightTimer    watchdogTimer           = null;

    private LightweightTimer mikeVUTimer = null;

    private LightweightTimer xmitSpeedMonitor = null;

    private int                 xmitSpeedMonitorPrevSpeed               = 0;

    // Mike Tuning Dialog
    private JSpinner millisBetweenBoostsSpinner;
    private JSpinner muteThresholdSpinner;
    private JSpinner noiseFloorSamplePeriodSpinner;
    private JSpinner nonsilenceGainBoostThresholdSpinner;
    private JSpinner nonsilenceThresholdSpinner;
    private CDialog parametersDlg = null;
    private JSpinner retainedSilenceLimitSpinner;
    private JSpinner silenceSustainLimitSpinner;
    private JSpinner talkerSilenceLimitSpinner;
    private Imps imps;
    private NumericFeature<Integer> micLevelSliderFeature;
    private VUFeature micLevelVUFeature;
    private NumericFeature<Integer> volumeLevelSliderFeature;
    private VUFeature volumeLevelVUFeature;

    public void start()
    {
        selector = (ParticipantSelectorAPI) imps.findBest(ParticipantSelectorAPI.class);

        // Initialize data structures
        for(int i = 0; i < 34; ++i){
            spkrCodecs[i] = new ECELPCodec();
            talkerAddrs[i] = Short.MIN_VALUE + 1;
        }

        // Watchdog timer
        watchdogTimer =
            new LightweightTimer(
                new Runnable()
                {
                    public void run()
                    {
                        updateState(19, null);
                    }
                });


        // Optimization timer
        if (!isPlayback()){
            // This polls the transmit speed once a second by rescheduling itself at the end of
            // each run. Optimization mode is recomputed only when the speed differs from the last
            // poll. Because the previous speed starts at 0, readings of 8000, 8000 and 16000
            // trigger updates on the first and third polls only.
            xmitSpeedMonitor =
                new LightweightTimer(
                    new Runnable(){
                        public void run(){
                            int curSpeed = getMaxXmitSpeed();
                            if(curSpeed != xmitSpeedMonitorPrevSpeed){
                                xmitSpeedMonitorPrevSpeed = curSpeed;
                                updateOptimizationMode();
                            }
                            xmitSpeedMonitor.scheduleIn(
                                            1000L);
                        }
                    });
        }

        createFeatures();

        // Build audio UI components
        try {
            // A failure while building the UI is logged and not thrown, so start() still goes on
            // to provide the API.
            jbInit();
        } catch(Exception ex) {
            LogSupport.exception(this, "AudioBean", ex, true);
        }

        // The API is provided only after the timers, features and UI have been set up.
        imps.provideAPI(StreamingMediaAPI.class, this);

        // Listen for parameter dialog enable property changes
        AudioDebug.PARAMETERS.addPropertyChangeListener(
                new PropertyChangeListener()
                {
                    // The dialog is created on the first property change. Each time the flag is
                    // enabled, the spinners are reloaded from the current field values before the
                    // dialog is shown.
                    public void propertyChange(PropertyChangeEvent e){
                        if (parametersDlg == null)
                            createParametersDialog();

                        if(AudioDebug.PARAMETERS.isEnabled()){
                            millisBetweenBoostsSpinner.
                                setValue(
                                    new Integer(millisBetweenBoosts));
                            nonsilenceGainBoostThresholdSpinner.
                                setValue(
                                    new Integer(nonsilenceGainBoostThreshold));
                            nonsilenceThresholdSpinner.
                                setValue(
                                    new Integer(nonsilenceThreshold));
                            retainedSilenceLimitSpinner.
                                setValue(
                                    new Integer(retainedSilenceLimit));
                            silenceSustainLimitSpinner.
                                setValue(
                                    new Integer(silenceSustainLimit));
                            talkerSilenceLimitSpinner.
                                setValue(
                                    new Integer(talkerSilenceLimit));
                            muteThresholdSpinner.
                                setValue(
                                    new Integer(muteThreshold));
                            noiseFloorSamplePeriodSpinner.
                                setValue(
                                    new Integer(noiseFloorSamplePeriod));

                            parametersDlg.setVisible(true);
                        }else{
                            parametersDlg.setVisible(false);
                        }
                    }
                });
    }

    /**
     * Records whether this client has the floor, sending a notification when
     * that changes.
     */
    private void setHaveTheFloor(boolean haveTheFloor)
    {
        // The change is computed before the field is overwritten, so notifications fire only on a
        // transition. Repeating the same value sends nothing.
        boolean changed      = (haveTheFloor != this.haveTheFloor);
        this.haveTheFloor    = haveTheFloor;

        if (changed){
            client.getSessionTime();

            /*
             * Notify that the mike opened or closed.
             */
            if(haveTheFloor){
                fireNotification("/audio/notice/micOpened", "mike opened");
            } else {
                fireNotification("/audio/notice/micClosed", "mike closed");
            }
        }
    }

    /**
     * Turns the engine's mike boost fully on or off.
     */
    public void setMikeBoost(boolean boost){
        // Before an engine exists, the request is dropped and no change event fires.
        if(engine == null){
            return;
        }

        // Boost is either fully on at 100 or off at 0, with no level in between.
        engine.setMikeBoost(boost ? 100 : 0);
        fireChangeEvent();
    }

    private void setMikeLevel(int level){
        // Levels that arrive before the VU features exist are dropped.
        if (micLevelVUFeature != null){
            micLevelVUFeature.setPeakAudioLevel(level);

            // Only a nonzero level schedules the 500 ms timer, and mikeVUTimer must exist by then.
            // A zero level just shows zero.
            if(level > 0){
                mikeVUTimer.scheduleIn(500L);
            }
        }
    }

    private void setSpkrLevel(int level){
        if (volumeLevelVUFeature != null){
            volumeLevelVUFeature.setPeakAudioLevel(level);
        }
    }

    /**
     * Set the containing audio module.
     *
     * @param   module          the audio module
     */
    protected void setModule(AudioModule module){
        // Setting the same module again does nothing.
        if(this.module == module){
            return;
        }

        this.module = module;
    }

    public void setMuted(boolean muted){
        mute = muted;
        // Muting clears the speaker meter at once. Unmuting leaves it until the next level
        // arrives.
        if (muted)
            setSpkrLevel(0);
    }

    /**
     * Each preference helper writes one key made of the prefix plus a fixed suffix. For example,
     * the prefix "audio" gives "audio.webrtc.aec".
     */
    protected static void setPreferredWebrtcAEC(String prefix,
            Preferences preferences, boolean setting) {
        preferences.setSetting(prefix + ".webrtc.aec", setting);
    }

    protected static void setPreferredAGC(String prefix,
            Preferences preferences, boolean setting) {
        preferences.setSetting(prefix + ".agc", setting);
    }

    protected static void setPreferredWebrtcAGC(String prefix,
            Preferences preferences, boolean setting) {
        preferences.setSetting(prefix + ".webrtc.agc", setting);
    }

    protected static void setPreferredGainBoost(String prefix,
            Preferences preferences, boolean setting) {
        preferences.setSetting(prefix + ".enableboostRestore", setting);
    }

    protected static void setPreferredMikeBoost(String prefix,
            Preferences preferences, boolean boost){
        preferences.setSetting(prefix + ".mikeBoost", boost);
    }

    protected static void setPreferredMikeSampleRate(String prefix,
            Preferences preferences, int rate){
        preferences.setSetting(prefix + ".mikeSampRate", rate);
    }

    protected static void setPreferredPeakLimiter(String prefix,
            Preferences preferences, boolean setting) {
        preferences.setSetting(prefix + ".peakLimit", setting);
    }

    protected static void setPreferredSilenceSuppression(String prefix,
            Preferences preferences, boolean mute){
        preferences.setSetting(prefix + ".suppressSilence", mute);
    }

    protected static void setPreferredSpeakerMute(String prefix,
            Preferences preferences, boolean mute){
        preferences.setSetting(prefix + ".muteWhenTalking", mute);
    }

    protected static void setPreferredSpeakerSampleRate(String prefix,
            Preferences preferences, int rate){
        preferences.setSetting(prefix + ".spkrSampRate", rate);
    }

    public static void setPreferredInputDevice(String prefix,
            Preferences preferences, String inputDeviceHnd){
        preferences.setSetting(prefix + ".defInputDevice", inputDeviceHnd);
    }

    /**
     * This writes the same ".defInputDevice" key as the String variant, but as an int, so the two
     * overwrite each other.
     */
    public static void setPreferredInputDevice_MAC_OSX(String prefix,
            Preferences preferences, int macDeviceID){
        preferences.setSetting(prefix+".defInputDevice", macDeviceID);
    }

    public static void setPreferredDefaultInputDevice(String prefix,
            Preferences preferences, boolean useDefault){
        preferences.setSetting(prefix + ".useDefInputDevice", useDefault);
    }

    public static void setPreferredOutputDevice(String prefix,
            Preferences preferences, String outputDeviceHnd){
        preferences.setSetting(prefix+".defOutputDevice", outputDeviceHnd);
    }

    /**
     * Every button update runs inside the stateLock block, so the state value and the button
     * layout always change together. The Debug calls only bracket the lock for lock tracing.
     */
    private void setState(int newState)
    {
        Debug.lockEnter(this, "setState", "stateLock", stateLock);

        synchronized(stateLock){
            stateMessage(
                getStateName(state) + " -> " +
                    getStateName(newState));

            state = newState;

            // This is computed once, before the switch, so every state uses the same value. It is
            // true only when no volume acknowledgement is pending and countTalkers(true, false)
            // reports at least one talker.
            boolean thereExistsARemoteMikeToAdjust =
                volAckPending == Short.MIN_VALUE + 1 &&
                    countTalkers(true, false) > 0;

            boolean talkEnabled;
            String talkLabel;

            switch(state){
                case 1: // ST_AWAITING_FLOOR
                    setButtonState(
                        "ST_AWAITING_FLOOR", // DEBUG
                        false, // talkEnabled
                        true, // talkSelected
                        GET_FLOOR_LABEL, // talkText
                        NULL_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust,// remoteMikeAdjEnabled
                        false); // telModeBtnEnabled
                    break;

                case 2: // ST_AWAITING_MIKE
                    setButtonState(
                        "ST_AWAITING_MIKE", // DEBUG
                        false, // talkEnabled
                        true, // talkSelected
                        START_LABEL, // talkText
                        NULL_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust, // remoteMikeAdjEnabled
                        false); // telModeBtnEnabled
                    break;

                case 3: // ST_CONNECTED
                case 7: // ST_LISTENING
                    // Talking is offered only when it is allowed, no floor release is pending, and
                    // the floor is not full.
                    talkEnabled =
                        talkingAllowed &&
                        !awaitingFloorRelease &&
                        !floorIsFull();

                    talkLabel = getTalkLabel(talkEnabled);

                    if(state == 3){
                        setButtonState(
                            "ST_CONNECTED", //DEBUG
                            talkEnabled, // talkEnabled
                            false, // talkSelected
                            TALK_ICON, // talkIcon
                            talkLabel, // talkText
                            TALK_TIP, // talkTip
                            thereExistsARemoteMikeToAdjust, // remoteMikeAdjEnabled
                            true); // telModeBtnEnabled
                    }else{
                        // The listening tooltip names the current talker. With no talkerDesc there
                        // is no tooltip.
                        String talkTip =
                            (talkerDesc == null)
                                ? null
                                : i18n.getString(
                                          StringsProperties.AUDIOBEAN_OTHERTALKINGTIP,
                                          new Object[] { talkerDesc });

                        setButtonState(
                            "ST_LISTENING", // DEBUG
                            talkEnabled, // talkEnabled
                            false, // talkSelected
                            TALK_ICON, // talkIcon
                            talkLabel, // talkText
                            talkTip, // talkTip
                            thereExistsARemoteMikeToAdjust, // remoteMikeAdjEnabled
                            true); // telModeBtnEnabled
                    }
                    // Entering connected or listening resets both meters to zero.
                    setMikeLevel(0);
                    setSpkrLevel(0);
                    break;

                case 4: // ST_CONVERSING
                    talkLabel = getTalkLabel(true);
                    setButtonState(
                        "ST_CONVERSING", // DEBUG
                        true, // talkEnabled
                        true, // talkSelected
                        MIKE_LIVE_ICON, // talkIcon
                        talkLabel, // talkText
                        TALKING_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust,
                        false); // telModeBtnEnabled
                    break;

                case 5: // ST_CONVERSING_MUTED
                    setButtonState(
                        "ST_CONVERSING_MUTED", // DEBUG
                        true, // talkEnabled
                        false, // talkSelected
                        MIKE_MUTED_ICON, // talkIcon
                        NULL_LABEL, // talkText
                        NULL_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust,
                        false); // telModeBtnEnabled
                    break;

                // States 6 and 13 share the disconnected layout.
                case 6:
                case 13:
                    talkEnabled = !isPlayback();
                    talkLabel = getTalkLabel(false);
                    setButtonState(
                        "ST_DISCONNECTED", // DEBUG
                        false, // talkEnabled
                        false, // talkSelected
                        TALK_ICON, // talkIcon
                        talkLabel, // talkText
                        TALK_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust,
                        false); // telModeBtnEnabled
                    break;

                case 8: // ST_RELEASING_FLOOR
                    setButtonState(
                        "ST_RELEASING_FLOOR", // DEBUG
                        false, // talkEnabled
                        false, // talkSelected
                        RELEASE_FLOOR_LABEL, // talkText
                        NULL_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust,
                        false); // telModeBtnEnabled
                    break;

                case 9: // ST_RELEASING_MIKE
                    setButtonState(
                        "ST_RELEASING_MIKE", // DEBUG
                        false, // talkEnabled
                        false, // talkSelected
                        STOP_LABEL, // talkText
                        NULL_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust,
                        false); // telModeBtnEnabled
                    break;

                case 10: // ST_TALKING
                    talkLabel = getTalkLabel(true);
                    setButtonState(
                        "ST_TALKING", // DEBUG
                        true, // talkEnabled
                        true, // talkSelected
                        MIKE_LIVE_ICON, // talkIcon
                        talkLabel, // talkText
                        TALKING_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust,
                        false); // telModeBtnEnabled
                    break;

                case 11: // ST_TALKING_MUTED
                    setButtonState(
                        "ST_TALKING_MUTED", // DEBUG
                        true, // talkEnabled
                        false, // talkSelected
                        MIKE_MUTED_ICON, // talkIcon
                        NULL_LABEL, // talkText
                        NULL_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust,
                        false); // telModeBtnEnabled
                    break;

                case 12: // ST_TELEPHONE
                    setButtonState(
                        "ST_TELEPHONE", // DEBUG
                        false, // talkEnabled
                        false, // talkSelected
                        USING_PHONE_ICON, // talkIcon
                        NULL_LABEL, // talkText
                        USING_PHONE_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust,
                        true); // telModeBtnEnabled
                    break;

                // For an unknown state, the value is already stored, the buttons are left as they
                // were, and the error is logged as non-fatal.
                default:
                    String msg = "No code for state " + state;
                    LogSupport.exception(
                        this, "setState", new RuntimeException(msg), false);
                    break;
            }
        }

        Debug.lockLeave(this, "setState", "stateLock", stateLock);
    }

    /**
     * Refuses to run in states 1, 2, 4, 8, 9 and 10. In those it shows an asynchronous message and
     * returns without touching the engine or muteForSetup. In any other state it sets muteForSetup
     * under stateLock before the wizard starts.
     */
    public void setUpAudio()
    {
        synchronized(stateLock){
            switch(state){
                case 1:
                case 2:
                case 4:
                case 8:
                case 9:
                case 10:
                    ModalDialog.showMessageDialogAsync(
                                    10,
                                    getAppFrame(),
                                    i18n.getString(
                                            StringsProperties.AUDIOBEAN_SETUPWHILETALKINGMSG),
                                    i18n.getString(
                                            StringsProperties.AUDIOBEAN_AUDIOSETUPERRORCAP),
                                    0);
                    return;

                default:
                      muteForSetup = true;
                      break;
            }
        }

        SteppedAwayAPI awayAPI = (SteppedAwayAPI) imps
                .findBest(SteppedAwayAPI.class);
        try{
            if (awayAPI != null) {
                awayAPI.setSettingUpAudio(true);
            }

            if (engine == null) {
              LogSupport.error("engine is NULL");
            }

            // The input listener is removed before the wizard and added back after it, so this
            // bean gets no input events while the wizard drives the engine.
            engine.removeInputListener(this);

            // The slider values are saved before the wizard runs and pushed back afterwards. The
            // wizard can replace them through setAudioSetupMicLevel and setAudioSetupSpkrLevel, so
            // the restored levels are the last ones it reported.
            audioSetUpMicSetting = (Integer) micLevelSliderFeature.getValue();
            audioSetUpSpkrSetting = (Integer) volumeLevelSliderFeature.getValue();

            // Stop input while the setup wizard runs
            engine.forceStopInput();

            audioSetupWizard.run(engine, this);

            engine.addInputListener(this);

            engine.startEavesdrop();

            setMikeFeatureValue(audioSetUpMicSetting);
            setSpkrFeatureValue(audioSetUpSpkrSetting);

            // Buttons are refreshed last so they reflect the state after the listener, eavesdrop
            // and levels are restored.
            refreshButtonState();
        } catch(Throwable t) {
            LogSupport.exception(this, "setUpAudio", t, true);
        } finally {
            // This clears the stepped-away flag on every path, including when the wizard throws.
            if(awayAPI != null)
            {
                awayAPI.setSettingUpAudio(false);
            }
        }
        // This runs after the finally block, so muteForSetup goes back to false whether the wizard
        // finished or failed.
        muteForSetup = false;
    }

    private void playAudio(boolean useCannedAudio)
    {
        try {
            // A missing engine is logged instead of thrown. Any Throwable from the wizard is
            // logged too.
            if(engine == null)
            {
                LogSupport.error(this, "playAudio", "engine is NULL");
            }
            else
            {
                audioSetupWizard.playAudio(engine, this, useCannedAudio);
            }
        } catch(Throwable t) {
            LogSupport.exception(this, "playAudio", t, true);
        }
    }

    private void recordAudio()
    {
        try {
            if(engine == null)
            {
                LogSupport.error(this, "recordAudio", "engine is NULL");
            }
            else if (!nowRecording)
            {
                // nowRecording keeps the wizard's result. While it is true, further recordAudio
                // calls do nothing.
                nowRecording = audioSetupWizard.recordAudio(engine, this);
            }
        } catch(Throwable t) {
            LogSupport.exception(this, "recordAudio", t, true);
        }
    }

    protected void setAudioSetupSpkrLevel(int level) {
        audioSetUpSpkrSetting = level;
    }

    protected void setAudioSetupMicLevel(int level) {
        audioSetUpMicSetting = level;
    }

    /**
     * These hold the mike and speaker levels saved around a setup run. Both start at 0.
     */
    private int audioSetUpSpkrSetting = 0;
    private int audioSetUpMicSetting = 0;
}
