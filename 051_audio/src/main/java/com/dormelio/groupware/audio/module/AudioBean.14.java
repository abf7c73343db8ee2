package com.dormelio.groupware.audio.module;

import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxServerProps;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

@Singleton
public class AudioBean extends ApplicationBean_Audio implements ChannelDataListener,
        ChannelListener, InputListener, ItemListener, PropertyChangeListener, ReceiveListener,
        StreamingMediaAPI, TransmitListener {

    /** I18n instance for this class */
    private static I18n i18n = I18n.create(AudioBean.class);

    /** if we are (still) connected to JINX */
    private volatile boolean connected = false;

    private Imps imps;

    private CRSession session;

    /** Our FeatureBroker instance. */
    private FeatureBroker broker;

    /** The feature for the talk button */
    private BooleanFeature talkFeature;

    /** Teleconference Indicator */
    private StringFeature teleconfIndicatorFeature;

    /** Audio/Voip menu item */
    private ActionFeature audioVoipFeature = null;
    /** Audio/Telephone menu item */
    private ActionFeature audioPhoneFeature = null;
    private ActionFeature audioVoip2Feature = null;
    private ActionFeature audioPhone2Feature = null;

    /** increase the remote talker level */
    private ActionFeature remoteTalkerIncFeature;
    /** decrease the remote talker level */
    private ActionFeature remoteTalkerDecFeature;
    /** the talker levels mic slider feature */
    private NumericFeature<Integer> micLevelSliderFeature;
    /** the talker levels mic indicator feature */
    private NumericFeature<Integer> micLevelIndicatorFeature;
    /** VU feature wrapping the mic level indicator */
    private VUFeature micLevelVUFeature;
    /** the talker levels volume slider feature */
    private NumericFeature<Integer> volumeLevelSliderFeature;
    /** the talker levels volume indicator feature */
    private NumericFeature<Integer> volumeLevelIndicatorFeature;
    /** VU feature wrapping the volume level indicator */
    private VUFeature volumeLevelVUFeature;

    /** if <CODE>true</CODE>, the talkFeature will be enabled */
    private boolean talkFeatureInitEnabled = false;

    /** initial value of the talkFeature */
    private boolean talkFeatureInitValue = false;

    /**
     * Create the audio-related features.
     */
    private void createFeatures () {
        // Talk button
        talkFeature = broker.createBooleanFeature(
                this,
                "/audio/talk",
                true,
                false,
                i18n.getString(StringsProperties.AUDIOBEAN_TALKPLAIN),
                i18n.getString(StringsProperties.AUDIOBEAN_TALKTIP));
        talkFeature.setTrueIcon(i18n.getImage(StringsProperties.AUDIOBEAN_TALKICON));
        // The initial value is applied before the value-change listener is attached, so restoring
        // it never calls processTalkPushed.
        talkFeature.setValue(talkFeatureInitValue);

        talkFeature.addValueChangeListener(new MetaDataListener() {
            public void metaDataChanged (MetaDataEvent ev) {
                processTalkPushed(((Boolean) ev.getNewValue()).booleanValue());
            }
        });

        // Read once when the features are built; this label is substituted into the tooltips of
        // both mode buttons.
        String sessionLabel = JinxServerProps.get(clients, "Label.session");

        // option1: audio/phone mode: menu item
        audioPhoneFeature = broker.createActionFeature(this, "/audio/phoneAudioMode",
                i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODETELEPHONEMENUITEM), "");

        // Both mode menu items and both mode buttons call toggleAudioMode, so each one switches
        // the current mode no matter which one was chosen.
        audioPhoneFeature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed (ActionFeatureEvent event) {
                toggleAudioMode();
            }
        });

        // option2: audio/phone mode: button
        audioPhone2Feature = broker.createActionFeature(this, "/audio/phoneAudioMode2", "",
                i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODETELEPHONEBUTTONTIP, new Object[] { sessionLabel }));

        audioPhone2Feature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed (ActionFeatureEvent event) {
                toggleAudioMode();
            }
        });

        audioPhone2Feature.setDefaultIcon(
                i18n.getImage(StringsProperties.AUDIOMODULE_PHONEMODE_ICON));
        audioPhone2Feature.setPressedIcon(
                i18n.getImage(StringsProperties.AUDIOMODULE_PHONEMODE_PRESSED_ICON));
        audioPhone2Feature.setRolloverIcon(
                i18n.getImage(StringsProperties.AUDIOMODULE_PHONEMODE_ROLLOVER_ICON));

        //option1: audio/voip mode: menu item
        audioVoipFeature = broker.createActionFeature(this, "/audio/voipAudioMode",
                i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODEVOIPMENUITEM), "");

        audioVoipFeature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed (ActionFeatureEvent event) {
                toggleAudioMode();
            }
        });

        // option2: audio/voip mode: button
        audioVoip2Feature = broker.createActionFeature(this, "/audio/voipAudioMode2", "",
                i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODEVOIPBUTTONTIP, new Object[] { sessionLabel }));

        audioVoip2Feature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed (ActionFeatureEvent event) {
                toggleAudioMode();
            }
        });

        audioVoip2Feature.setDefaultIcon(i18n.getImage(StringsProperties.AUDIOMODULE_VOIPMODE_ICON));
        audioVoip2Feature.setPressedIcon(i18n.getImage(StringsProperties.AUDIOMODULE_VOIPMODE_PRESSED_ICON));
        audioVoip2Feature.setRolloverIcon(i18n.getImage(StringsProperties.AUDIOMODULE_VOIPMODE_ROLLOVER_ICON));

        // Teleconference Indicator
        teleconfIndicatorFeature = broker.createStringFeature(
                this, "/audio/teleconfIndicator", true, "", "", null);

        // remote talker level increase/decrease features
        // increase feature

        remoteTalkerIncFeature = broker.createActionFeature(this,
                "/audio/remoteTalkerInc",
                i18n.getString(StringsProperties.AUDIOBEAN_INCICON_ACCESSIBLENAME),
                i18n.getString(StringsProperties.AUDIOBEAN_INCTIP));

        remoteTalkerIncFeature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed (ActionFeatureEvent ev) {
                LogSupport.message("audioBean: remoteTalkerIncFeature invoked -> needs implementation");
            }
        });

        // decrease feature

        remoteTalkerDecFeature = broker.createActionFeature(this,
                "/audio/remoteTalkerDec",
                i18n.getString(StringsProperties.AUDIOBEAN_DECICON_ACCESSIBLENAME),
                i18n.getString(StringsProperties.AUDIOBEAN_DECTIP));

        remoteTalkerDecFeature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed (ActionFeatureEvent ev) {
                LogSupport.message("audioBean: remoteTalkerDecFeature invoked -> needs implementation");
            }
        });

        // micLevelSlider NumericFeature
        micLevelSliderFeature = broker.createNumericFeature(this,
                "/audio/micLevelSlider",
                true, 0,
                i18n.getString(StringsProperties.AUDIOBEAN_MIKEVOLUME),
                i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_MIKE_LEVEL));
        micLevelSliderFeature.setMaximumValue(100);
        micLevelSliderFeature.setMinimumValue(0);
        micLevelSliderFeature.addValueChangeListener(new MetaDataListener() {
            public void metaDataChanged (MetaDataEvent ev) {
                mikeLevelChanged();
            }
        });

        // micLevelIndicator NumericFeature
        micLevelIndicatorFeature = broker.createNumericFeature(this,
                "/audio/micLevelIndicator",
                true, 0,
                i18n.getString(StringsProperties.AUDIOBEAN_MIKEVOLUME),
                i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_MIKE_LEVEL));
        // The indicator range runs 0..Short.MAX_VALUE (32767), while the slider above runs 0..100,
        // so values cannot be copied between them without scaling.
        micLevelIndicatorFeature.setMaximumValue(32767);
        micLevelIndicatorFeature.setMinimumValue(0);
        micLevelIndicatorFeature.addValueChangeListener(new MetaDataListener() {
            public void metaDataChanged (MetaDataEvent ev) {
            }
        });

        // Wrapped only after the indicator's range has been set.
        micLevelVUFeature = new VUFeature(micLevelIndicatorFeature);

        // volumeSlider
        volumeLevelSliderFeature = broker.createNumericFeature(this,
                "/audio/volLevelSlider",
                true, 0,
                i18n.getString(StringsProperties.AUDIOBEAN_SPEAKERVOLUME),
                i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_SPKR_LEVEL));
        volumeLevelSliderFeature.setMaximumValue(100);
        volumeLevelSliderFeature.setMinimumValue(0);
        volumeLevelSliderFeature.addValueChangeListener(new MetaDataListener() {
            public void metaDataChanged (MetaDataEvent ev) {
                spkrLevelChanged();
            }
        });

        // volumeIndicator
        volumeLevelIndicatorFeature = broker.createNumericFeature(this,
                "/audio/volLevelIndicator",
                true, 0,
                i18n.getString(StringsProperties.AUDIOBEAN_SPEAKERVOLUME),
                i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_SPKR_LEVEL));
        // Same 0..32767 range as the mic indicator, unlike the 0..100 volume slider.
        volumeLevelIndicatorFeature.setMaximumValue(32767);
        volumeLevelIndicatorFeature.setMinimumValue(0);
        volumeLevelIndicatorFeature.addValueChangeListener(new MetaDataListener() {
            public void metaDataChanged (MetaDataEvent ev) {
            }
        });

        volumeLevelVUFeature = new VUFeature(volumeLevelIndicatorFeature);

        // Apply the initial enabled state of the talk button
        talkFeature.setEnabled(talkFeatureInitEnabled);

        remoteTalkerIncFeature.setEnabled(true);
        remoteTalkerDecFeature.setEnabled(true);
        micLevelSliderFeature.setEnabled(true);
        micLevelIndicatorFeature.setEnabled(true);
        volumeLevelSliderFeature.setEnabled(true);
        volumeLevelIndicatorFeature.setEnabled(true);
        audioVoipFeature.setEnabled(true);
        audioVoip2Feature.setEnabled(true);
        audioPhoneFeature.setEnabled(true);
        audioPhone2Feature.setEnabled(true);
        teleconfIndicatorFeature.setEnabled(true);

        // add the features to the FeatureBroker:
        broker.addFeature(remoteTalkerIncFeature);
        broker.addFeature(remoteTalkerDecFeature);
        broker.addFeature(micLevelSliderFeature);
        broker.addFeature(micLevelIndicatorFeature);
        broker.addFeature(volumeLevelSliderFeature);
        broker.addFeature(volumeLevelIndicatorFeature);

        // The phone-mode features start unpublished and the teleconference indicator starts
        // published; the VoIP-mode features' publish state is not changed here.
        broker.setFeaturePublished(audioPhoneFeature, false);
        broker.setFeaturePublished(audioPhone2Feature, false);
        broker.setFeaturePublished(teleconfIndicatorFeature, true);

        // notifications
        broker.announceNotification(this, "/audio/notice/micOpened");
        broker.announceNotification(this, "/audio/notice/micClosed");

    }

    /**
     * Sends a notification using the given feature path.
     *
     * @param  path  the Feature path used to send the notification
     * @param  msg   the message to send
     */
    private void fireNotification (String path, String msg) {
        // The timestamp is session time from the client, not wall-clock time.
        long ts = client.getSessionTime();
        broker.sendNotification(this, path, msg, ts);
    }

    /**
     * Set the publish status on the talk button
     */
    public void publishTalkButton (boolean publish) {
        // Before createFeatures has run, this is a no-op, and the requested state is not
        // remembered for later.
        if (broker != null && talkFeature != null) {
            broker.setFeaturePublished(talkFeature, publish);
        }
    }

    /**
     * Listens to clients' "audioActive", "audioYellowStatus" and
     * "audioRedStatus" properties and translates them into annotation
     * values.
     */
    private class AudioAnnotationProvider implements PropertyChangeListener {
        /**
         * Looked up on first use and cached once found; while findBest returns null, each relevant
         * event tries the lookup again.
         */
        private TelephonyAPI telephony;

        public void propertyChange (PropertyChangeEvent evt) {
            // Events that arrive before the client list exists are dropped.
            if (clients == null) {
                return;
            }

            String propertyName = evt.getPropertyName();
            // The annotation goes to the client that owns the changed property, not to the local
            // client; events from an unknown owner are ignored.
            short ownerId = clients.getPropertyOwner(evt.getSource());
            ClientInfo ci = clients.get(ownerId);
            if (ci == null) {
                return;
            }

            boolean activeProp = propertyName.equals("audioActive");
            boolean yellowProp = propertyName.equals("audioYellowStatus");
            boolean redProp = propertyName.equals("audioRedStatus");
            boolean usingTelephony = false;
            boolean isBridge = false;
            boolean invalidAudioMode = false;

            // The telephony lookup is done only for the three audio properties; any other property
            // name ends up changing nothing.
            if (activeProp || yellowProp || redProp) {
                if (telephony == null) {
                    telephony = (TelephonyAPI) imps.findBest(TelephonyAPI.class);
                }

                // Without a TelephonyAPI, the client is treated as non-telephony, non-bridge, with
                // a valid mode.
                if (telephony != null) {
                    int mode = telephony.getAudioMode(ownerId);
                    // Modes 2 and 3 count as telephony, and mode 0 counts as invalid; every other
                    // mode is treated as a valid non-telephony mode.
                    usingTelephony = (mode == 2 || mode == 3);
                    isBridge = telephony.isBridge(ownerId);
                    invalidAudioMode = (mode == 0);
                }
            }

            if (activeProp) {
                if (!usingTelephony) {
                    // Active annotation
                    boolean active = ci.getProperty("audioActive", false);
                    // An active client in an invalid mode still shows no activity.
                    if (active && !invalidAudioMode) {
                        session.setAnnotationValue(ownerId, "AudioActivityAnnotation", 1);
                    } else {
                        session.setAnnotationValue(ownerId, "AudioActivityAnnotation", 0);
                    }
                } else {
                    // in telephony mode the audio activity annotation stays inactive
                    session.setAnnotationValue(ownerId, "AudioActivityAnnotation", 0);
                }
            } else if (yellowProp || redProp) {
                // Both flags are re-read on either event, so the annotation always reflects the
                // combined current state rather than only the property that changed.
                boolean status_low = ci.getProperty("audioYellowStatus", false);
                boolean status_high = ci.getProperty("audioRedStatus", false);

                // Clear the activity annotation for the bridge participant
                if (isBridge) {
                    session.setAnnotationValue(ownerId, "AudioActivityAnnotation", 0);
                }

                if (usingTelephony) {
                    /*
                     * Indicate telephony lag/jitter (using the TelephonyLagAnnotation).
                     */
                    session.setAnnotationValue(ownerId, "AudioLagAnnotation", 0);
                    // Red takes precedence over yellow: when both are set, the level is 2.
                    if (status_high) {
                        session.setAnnotationValue(ownerId, "TelephonyLagAnnotation", 2);
                    } else if (status_low) {
                        session.setAnnotationValue(ownerId, "TelephonyLagAnnotation", 1);
                    } else {
                        session.setAnnotationValue(ownerId, "TelephonyLagAnnotation", 0);
                    }
                } else {
                    /*
                     * Indicate non-telephony (i.e. network) lag/jitter (using
                     * the AudioLagAnnotation).
                     */
                    session.setAnnotationValue(ownerId, "TelephonyLagAnnotation", 0);
                    if (status_high) {
                        session.setAnnotationValue(ownerId, "AudioLagAnnotation", 2);
                    } else if (status_low) {
                        session.setAnnotationValue(ownerId, "AudioLagAnnotation", 1);
                    } else {
                        session.setAnnotationValue(ownerId, "AudioLagAnnotation", 0);
                    }
                }
            }
        }
    }

    void setAudioSetupAwayProperty (boolean active) {
        // The property is set only on a live session that is still connected; during playback or
        // after disconnect, the call does nothing.
        if (clients != null && !isPlayback() && connected) {
            ClientInfo ci = clients.getMyClient();
            ci.setProperty("audioSettingUpAudio", active);
        }
    }

    /**
     * Retrieves the CRSession for this connection.
     */
    CRSession getSession () {
        return session;
    }
}
