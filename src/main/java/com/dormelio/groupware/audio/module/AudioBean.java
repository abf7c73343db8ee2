/*
 * Runs the client side of a floor-controlled voice conference: it captures mike audio, sends it as
 * ECELP packets on a per-talker stream, plays received streams and keeps the talk button and level
 * controls in step. Everything meets in updateState, a state machine over EV_* events and ST_*
 * states run under stateLock; setState then queues button changes onto the Swing thread. Server
 * traffic enters onChannelData and, apart from control commands, returns through a ReceiveQueue to
 * onReceive; mike buffers return through a TransmitQueue to onTransmit. Injection and start come
 * first, then setClient, then loadPreferences, which creates the engine.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.ParticipantSelectorAPI;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.google.inject.Singleton;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioConstants;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.gui.swing.CDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import javax.swing.BoxLayout;
import javax.swing.event.ChangeListener;
import com.dormelio.extra.ExTRA;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.util.SwingRunnerSupport;
import java.util.Iterator;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.Box;
import javax.swing.event.ChangeEvent;
import com.dormelio.jinx.Client;
import com.dormelio.util.Preferences;
import java.io.DataOutputStream;
import java.io.IOException;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.util.Resource;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.jinx.ClientEvent;
import java.beans.PropertyChangeEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.LabelProps;
import javax.swing.JOptionPane;
import com.dormelio.gui.component.EasyDialog;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.gui.component.AccessibleTextSlider;
import com.dormelio.util.ShortList;
import java.awt.Component;
import java.net.URL;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import java.awt.FontMetrics;
import javax.swing.border.Border;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.jinx.JinxServerProps;

/**
 * One shared instance per injector. It is a Swing component, the listener for channel data,
 * channel state, engine input, receive and transmit queues, item and property events, and it is
 * also published as the StreamingMediaAPI in start. So most of its entry points can be reached
 * from network, timer and Swing threads at once; stateLock, the listener-list monitors and the
 * volatile fields are what keep those callers consistent.
 */
@Singleton
public class AudioBean
    extends ApplicationBean_Audio
    implements ChannelDataListener, ChannelListener, InputListener, ItemListener,
        PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener
{
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    //*************************************************************************
    //  Nested Class(es)
    //*************************************************************************

    /**
     * Class used to encapsulate a snapshot of a noise-level sample: the level
     * and the number of millis it covers.
     */
    class NoiseInfo
    {
        /**
         * Level is the half peak-to-peak value returned by volumeLevel for one mike packet, and
         * millis is that packet's duration. updateState pushes one entry per packet at the head of
         * noiseFloorQueue and trims from the tail, so the queue spans about noiseFloorSamplePeriod
         * ms of recent input.
         */
        private int level;
        private int millis;

        /**
         * Plain value holder. Nothing changes the two fields after construction, so an entry can
         * be read while it is being trimmed from the queue or rescanned to recompute the noise
         * peak.
         */
        public NoiseInfo(int level, int millis)
        {
            this.level = level;
            this.millis = millis;
        }

        public int getLevel()
        {
            return level;
        }

        public int getMillis()
        {
            return millis;
        }
    }


    //*************************************************************************
    //  Static Fields
    //*************************************************************************

    // Event numbers; used to establish correct state transitions.
    private static final int EV_INVALID = 0;
    /**
     * The EV_* codes double as indexes into DECODE_EVENT, so a new event must get the next free
     * number and be added at the same position in that array. Otherwise getEventName and
     * formatEventHistory print the wrong name for it.
     */
    private static final int EV_BUTTON_PRESSED = 1;
    private static final int EV_BUTTON_RELEASED = 2;
    private static final int EV_CHANNEL_DOWN = 3;
    private static final int EV_CHANNEL_UP = 4;
    private static final int EV_FLOOR_GRANTED_ME = 5;
    private static final int EV_FLOOR_GRANTED_OTHER = 6;
    private static final int EV_FLOOR_REVOKED_ME = 7;
    private static final int EV_FLOOR_REVOKED_OTHER = 8;
    private static final int EV_MIKE_MUTED = 9;
    private static final int EV_MIKE_SAMPLES = 10;
    private static final int EV_MIKE_STARTED = 11;
    private static final int EV_MIKE_STOPPED = 12;
    private static final int EV_MIKE_UNMUTED = 13;
    private static final int EV_PHONE_MODE_ENTERED = 14;
    private static final int EV_PHONE_MODE_EXITED = 15;
    private static final int EV_SPKR_SAMPLES = 16;
    private static final int EV_TALKING_ALLOWED = 17;
    private static final int EV_TALKING_BANNED = 18;
    private static final int EV_TIMEOUT = 19;
    /**
     * Position i holds the name of the event whose code is i; getEventName falls back to "Event
     * #n" for any code outside the array.
     */
    private static final String[] DECODE_EVENT =
    {
        "EV_INVALID",
        "EV_BUTTON_PRESSED",
        "EV_BUTTON_RELEASED",
        "EV_CHANNEL_DOWN",
        "EV_CHANNEL_UP",
        "EV_FLOOR_GRANTED_ME",
        "EV_FLOOR_GRANTED_OTHER",
        "EV_FLOOR_REVOKED_ME",
        "EV_FLOOR_REVOKED_OTHER",
        "EV_MIKE_MUTED",
        "EV_MIKE_SAMPLES",
        "EV_MIKE_STARTED",
        "EV_MIKE_STOPPED",
        "EV_MIKE_UNMUTED",
        "EV_PHONE_MODE_ENTERED",
        "EV_PHONE_MODE_EXITED",
        "EV_SPKR_SAMPLES",
        "EV_TALKING_ALLOWED",
        "EV_TALKING_BANNED",
        "EV_TIMEOUT"
    };

    // The bean's states.
    private static final int ST_INVALID = 0;
    /**
     * Like the events, the ST_* values index DECODE_STATE. The state field starts at
     * ST_DISCONNECTED, and setState maps each value to a talk-button configuration.
     */
    private static final int ST_AWAITING_FLOOR = 1;
    private static final int ST_AWAITING_MIKE = 2;
    private static final int ST_CONNECTED = 3;
    private static final int ST_CONVERSING = 4;
    private static final int ST_CONVERSING_MUTED = 5;
    private static final int ST_DISCONNECTED = 6;
    private static final int ST_LISTENING = 7;
    private static final int ST_RELEASING_FLOOR = 8;
    private static final int ST_RELEASING_MIKE = 9;
    private static final int ST_TALKING = 10;
    private static final int ST_TALKING_MUTED = 11;
    private static final int ST_TELEPHONE = 12;
    private static final int ST_DISCONNECTED_TELEPHONE = 13;
    /**
     * Position i holds the name of state i; getStateName prints "State #n" for anything outside
     * the range.
     */
    private static final String[] DECODE_STATE =
    {
        "ST_INVALID",
        "ST_AWAITING_FLOOR",
        "ST_AWAITING_MIKE",
        "ST_CONNECTED",
        "ST_CONVERSING",
        "ST_CONVERSING_MUTED",
        "ST_DISCONNECTED",
        "ST_LISTENING",
        "ST_RELEASING_FLOOR",
        "ST_RELEASING_MIKE",
        "ST_TALKING",
        "ST_TALKING_MUTED",
        "ST_TELEPHONE",
        "ST_DISCONNECTED_TELEPHONE"
    };

    // Preferences...
    static final boolean AGC_DEFAULT = true;
    /**
     * Preference keys are suffixes appended to the module prefix, so a prefix p gives "p.agc".
     * Most methods below spell the same suffix as a string literal, so a key must be changed in
     * both places.
     */
    private static final String AGC_PREF = ".agc";

    static final boolean AGC_WEBRTC_DEFAULT = true;
    private static final String AGC_WEBRTC_PREF = ".webrtc.agc";

    static final boolean AEC_DEFAULT = true;
    private static final String AEC_PREF = ".webrtc.aec";

    /**
     * Suffix of the boolean that lets adjustLocalMikeGain restore gain after a peak-limit cut. Its
     * value is read into enableBoostRestore by loadPreferences and by preferenceChange.
     */
    private static final String ENABLE_BOOST_RESTORE_PREF = ".enableboostRestore";

    /**
     * Stored rates are accepted only when they appear in SAMP_RATES; getPreferredMikeSampleRate
     * and getPreferredSpeakerSampleRate replace any other value with the default for that side.
     */
    private static final String MIKE_SAMP_RATE_PREF = ".mikeSampRate";
    private static final String SPKR_SAMP_RATE_PREF = ".spkrSampRate";

    private static final String MIKE_BOOST_PREF = ".mikeBoost";
    /**
     * Device names are computer-specific strings handed straight to engine.setInputDevice and
     * setOutputDevice. savePreferences clears the key when the engine reports no device.
     */
    private static final String DEFAULT_INPUT_DEVICE = ".defInputDevice";
    private static final String USE_DEFAULT_INPUT_DEVICE = ".useDefInputDevice";
    private static final String DEFAULT_OUTPUT_DEVICE = ".defOutputDevice";

    static final boolean MIKE_BOOST_DEFAULT = false;
    static final boolean PEAK_LIMIT_DEFAULT = true;
    private static final String PEAK_LIMIT_PREF = ".peakLimit";

    /**
     * Suffix of the speaker-mute-while-talking flag. loadPreferences and preferenceChange push it
     * to the engine, and preferenceChange also copies it into the client's "audioMuteWhenTalking"
     * property so the moderator menu can see it.
     */
    private static final String SPKR_MUTE_PREF = ".muteWhenTalking";
    static final boolean SPKR_MUTE_DEFAULT = false;

    /**
     * Read again by getPreferredSilenceSuppression for every mike packet in updateState, so a
     * change takes effect on the next packet without any listener.
     */
    private static final String SUPPRESS_SILENCE_PREF = ".suppressSilence";
    static final boolean SUPPRESS_SILENCE_DEFAULT = true;

    // The default gain, in percent.
    static final int DEFAULT_GAIN_PERCENT = 10;

    //
    // Attack and decay slopes...
    //
    private static final double ATTACK_SLOPE = -0.17646626984126984;

    private static final double ATTACK_TIME = 0.25;
    public static final boolean BEEP_ON_MUTE_CHANGE = true;
    private static final double BOOST_THRESHOLD_GAIN = 4.0;


    /**
     * Per sample, automaticGainControl adds DECAY_SLOPE / SAMPLE_RANGE (about 6.8e-5) to
     * runningGain while the sample is below the effective peak, and ATTACK_SLOPE / SAMPLE_RANGE
     * (about -5.7e-6) while it is above. At 8000 samples a second that is roughly +0.54 or -0.045
     * of gain per second of audio.
     */
    private static final double DECAY_SLOPE = 2.117595238095238;

    private static final double DECAY_TIME = 3.0d;
    // The default max number of simultaneous VoIP talkers.
    private static final int DEFAULT_MAX_VOIP_TALKERS = 1;

    // The default limit to the maximum number of VoIP talkers.
    private static final int DEFAULT_MAX_VOIP_TALKERS_LIMIT = 6;

    // The value that indicates there is no current talker.
    private static final int NULL_TALKER_INDEX = -1;

    // Sizes for the expandable talk button...
    private static final int TALK_WIDTH = 46;
    /**
     * jbInit sizes the talk button with the literal 46 plus twice the button's smaller margin on
     * each side, so changing these constants alone does not resize it.
     */
    private static final int TALK_HEIGHT = 46;

    // The length of the event history arrays. (Used only for debugging.)
    private static final int EVENT_HIST_LEN = 100;

    // Flags for excluding self and telephony talkers.
    private static final boolean EXCLUDE_SELF = true;
    /**
     * countTalkers takes two booleans, excludeSelf and excludeTelephony. These named flags give
     * those positional arguments readable values.
     */
    private static final boolean EXCLUDE_TELEPHONY = true;

    // The font face used for HTML labels.
    private static final String HTML_FACE_NAME = "Dialog";

    // Flags for including self and telephony talkers.
    private static final boolean INCLUDE_SELF = false;

    /**
     * Paired with INCLUDE_SELF: false means the telephony slots are counted.
     */
    private static final boolean INCLUDE_TELEPHONY = false;

    // The time at which this class was loaded.
    private static final long LOAD_TIME = System.currentTimeMillis();

    // The upper limit to the number of millis of content a single packet
    // can hold.
    private static final int MAX_MILLIS_PER_PACKET = 240;

    // The limit to the maximum number of talkers (i.e., the max for
    // both VoIP and telephony combined).
    private static final int MAX_TALKERS_LIMIT = 34;

    // The limit to the maximum number of telephony talkers.
    private static final int MAX_TEL_TALKERS_LIMIT = 2;

    // The limit to the maximum number of VoIP talkers.
    private static final int MAX_VOIP_TALKERS_LIMIT = 32;

    // The medium backlog limit.
    private final int MEDIUM_BACKLOG_LIMIT = 8000; // 8000 = about 1 sec audio.

    // These control decay/attack rates of low-pass peak detection for mike VU
    // animation.
    private static final float MIKE_DEC_FACTOR = 0.9F;
    /**
     * With the decrease factor above, these two multipliers set how fast a low-pass peak follower
     * would rise and fall for the mike VU meter.
     */
    private static final float MIKE_INC_FACTOR = 1.1F;

    // The minimum number of consecutive peaked samples.
    private static final int MIN_PEAK_SAMPLES = 5;

    // The minimum millis of silence before silence suppression.
    private static final int MIN_SILENCE_MILLIS_BEFORE_SUPPRESSION = 960;

    // The value that indicates there is no address.
    private static final short NULL_ADDRESS = -32767;

    /**
     * setButtonState and updateButton read a null label or tip as "clear the text", so the button
     * shows only its icon in the muted and telephone states.
     */
    private static final String NULL_LABEL = null;
    /**
     * optimizationMode starts at this value, and command 11 from the server puts it back. Because
     * 0 matches neither 9 nor 10, the next updateOptimizationMode always sends the mode again.
     */
    private static final byte NULL_OPTIMIZATION_MODE = 0;
    private static final String NULL_TIP = null;

    // The default mike sample rate.
    static final int SAMP_RATE_DEFAULT_FOR_MIKE = 44100;

    // The default speaker sample rate varies depending on the platform.
    static final int SAMP_RATE_DEFAULT_FOR_SPKR =
        (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH) ? 8000 : 44100;

    // These are the valid sampling rates (included for everyone's reference).
    static final int[] SAMP_RATES =
    {
        8000,
        11025,
        16000,
        22050,
        32000,
        44100,
        48000
    };

    /**
     * The codec path runs at 8 samples per millisecond, that is 8000 Hz. Packet durations below
     * are computed as 1000 * samples.length / 8000, so 160 samples give 20 ms.
     */
    private static final int SAMPS_PER_MILLI = 8;

    // 95% of the full 16-bit sample range.
    private static final double SAMPLE_RANGE = 31128.649999999998;

    /**
     * Evaluated once at class load: it is true only when Platform reports Mac OS X and
     * checkJavaVersion accepts the pattern "1.3*".
     */
    private static final boolean SET_HTML_TYPE_FACE =
        (Platform.getOS() == Platform.OS_MAC_OS_X) &&
        Platform.checkJavaVersion("1.3*");

    // The small backlog limit.
    private final int SMALL_BACKLOG_LIMIT = 3000;

    // The value that's used to initialize the spkrStatus variable.
    private static final int STATUS_UNKNOWN = -1;

    private static final boolean SUPPORTS_HTML_BTN_LABELS = false;

    private static final boolean TALK_ENABLED = true;

    private static final boolean TALK_PRESSED = true;

    private static final boolean TEL_MODE_BTN_ENABLED = true;

    /**
     * JOptionPane-style option index; 0 is also the value audioInit compares the missing-engine
     * confirm dialog against.
     */
    private static final int TRY_AGAIN_OPTION = 0;

    // Delay in millis for the watchdog timer.
    private static final int WATCHDOG_DELAY = 5000;

    // Default volume/mic levels.
    private static final int DEFAULT_VOL_LEVEL = 0;
    /**
     * Default volume and mike levels are both 0 percent.
     */
    private static final int DEFAULT_MIC_LEVEL = 0;


    //*************************************************************************
    //  Instance Fields
    //*************************************************************************

    private static I18n i18n = I18n.create(AudioBean.class);

    /**
     * Static counter shared by every call to volumeLevel. When the VOLUME debug switch is on, it
     * makes that method print only one call in ten.
     */
    private static int volCount = 0;

    // The internal icons.
    private final ImageIcon DEC_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_DECICON);

    // Default floor labels.
    private final String GET_FLOOR_LABEL =
        i18n.getString(StringsProperties.AUDIOBEAN_GETFLR);

    /**
     * Icons for the remote-talker increase and decrease buttons built in jbInit.
     */
    private final ImageIcon INC_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_INCICON);

    // Mike icon.
    private final ImageIcon MIKE_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_MIKEICON);

    // On-the-air icon.
    private final ImageIcon MIKE_LIVE_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_ONTHEAIRICON);

    // Muted icon.
    private final ImageIcon MIKE_MUTED_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_MUTEDICON);

    /**
     * Label shown while the button sits in ST_RELEASING_FLOOR.
     */
    private final String RELEASE_FLOOR_LABEL =
        i18n.getString(StringsProperties.AUDIOBEAN_GETFLR);

    // Speaker icon.
    private final ImageIcon SPKR_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_SPEAKERICON);

    // Start/stop labels.
    private final String START_LABEL =
        i18n.getString(StringsProperties.AUDIOBEAN_START);

    /**
     * Label shown while the button sits in ST_RELEASING_MIKE; START_LABEL is the one for
     * ST_AWAITING_MIKE.
     */
    private final String STOP_LABEL =
        i18n.getString(StringsProperties.AUDIOBEAN_STOP);

    // Talk icon; null when the resource is "null".
    private final ImageIcon TALK_ICON =
        i18n.getString(StringsProperties.AUDIOBEAN_TALKICON).equals("null")
            ? null : i18n.getIcon(StringsProperties.AUDIOBEAN_TALKICON);

    // For sending VoIP audio.
    private final String TALK_TIP =
        i18n.getString(StringsProperties.AUDIOBEAN_TALKTIP);

    /**
     * Tooltip for ST_TALKING and ST_CONVERSING, while the local mike is live.
     */
    private final String TALKING_TIP =
        i18n.getString(StringsProperties.AUDIOBEAN_TALKINGTIP);

    // Telephone mode icon.
    private final ImageIcon TEL_MODE_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_TELEPHONEMODEICON);

    // For sending and listening to audio via telephone.
    private final ImageIcon USING_PHONE_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_TELEPHONEICON);

    /**
     * Tooltip paired with USING_PHONE_ICON in ST_TELEPHONE, where the talk button is disabled.
     */
    private final String USING_PHONE_TIP =
        i18n.getString(StringsProperties.AUDIOBEAN_TELEPHONETALKINGTIP);

    // For switching between telephony-mode and VoIP-mode.
    private final ImageIcon VOIP_MODE_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_VOIPMODEICON);

    /**
     * Loaded as an icon here. switchModeToTelephone takes the same key as a URL for the HTML body
     * of its no-phone-number message.
     */
    private final ImageIcon VOIP_MODE_WARN_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_VOIPMODEWARNICON);

    /** AccessibleContext text. */
    private final String ACCESSIBLE_TALK =
        i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_TALK);

    /** AccessibleContext text. */
    private final String ACCESSIBLE_MIKE_LEVEL =
        i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_MIKE_LEVEL);

    /** AccessibleContext text. */
    private final String ACCESSIBLE_SPKR_LEVEL =
        i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_SPKR_LEVEL);

    // Pop-up paths
    private static final String MIC_OPENED = "/audio/notice/micOpened"; //$NON-NLS-1$
    /**
     * Notification paths announced in createFeatures and fired by setHaveTheFloor each time the
     * floor flag changes.
     */
    private static final String MIC_CLOSED = "/audio/notice/micClosed"; //$NON-NLS-1$

    /**
     * showMaxTalkersDialog uses the literals 400, for the blurb width, and 500, for the dialog
     * width cap, rather than these constants.
     */
    private static final int MAX_TEXT_WIDTH = 400;
    private static final int MAX_WIDTH = 500;

    /** TRUE while waiting for response to request to release. */
    private volatile boolean awaitingFloorRelease = false;

    /** Count of pending button enabled/disabled updates. */
    private volatile int buttonUpdatesPending = 0;
    /**
     * Atomic view of buttonUpdatesPending. setButtonState increments it before it posts a button
     * update to the Swing thread, and updateButton decrements it when done. processTalkPushed
     * treats any nonzero count as a button change caused by code, not by the user, and reverts the
     * toggle instead of firing an event.
     */
    private static final AtomicIntegerFieldUpdater<AudioBean> BUTTON_UPDATES_PENDING =
            AtomicIntegerFieldUpdater.newUpdater(AudioBean.class, "buttonUpdatesPending");

    /** TRUE if connected to server. */
    private volatile boolean connected = false;

    /** Used to ignore mike level changes when doing UI cleanup. */
    private volatile int ignoreMikeLevelChanges = 0;

    /** Used to store changes in automatic gain settings for mike. */
    private volatile int mikeFeatureSetting = -1;

    /** Used to ignore speaker level changes when doing UI cleanup. */
    private volatile int ignoreSpkrLevelChanges = 0;

    /** Used to store changes in automatic gain settings for speaker. */
    private volatile int spkrFeatureSetting = -1;

    /** The maximum number of simultaneous VoIP talkers. */
    private volatile int maxVoIPTalkers = DEFAULT_MAX_VOIP_TALKERS;

    /** The limit to maxVoIPTalkers. */
    private volatile int maxVoIPTalkersLimit = DEFAULT_MAX_VOIP_TALKERS_LIMIT;

    /**
     * The minimum packet size (in milliseconds of audio content) that a
     * VoIP talker may send to the server.
     */
    private volatile int minMillisPerPacket = 20;

    /** TRUE = Shift focus to talk button on next update. */
    private volatile boolean moveFocusToTalkBtn = false;

    /** avoid duplicate errors messages appearing on toast header */
    private volatile int msgNumber = 1;

    /** TRUE = Speaker muted when talking. */
    private volatile boolean muteWhenTalking = false;

    // Our own address.
    private volatile short myAddr = NULL_ADDRESS;

    /** The index and optimization mode of our ECELP codec within its array. */
    private volatile int myTalkerIdx = NULL_TALKER_INDEX;

    /**
     * After updateOptimizationMode has run it holds 9 or 10: 9 sends 240 ms packets (12 frames in
     * load test), 10 uses minMillisPerPacket.
     */
    private volatile byte optimizationMode = NULL_OPTIMIZATION_MODE;

    /** TRUE = User is talking. */
    private volatile boolean nowRecording = false;

    /** The bean state. */
    private volatile int state = ST_DISCONNECTED;

    /** True if a mike release timeout happened. (Used for error recovery.) */
    private volatile boolean timedOutReleasingMike = false;

    /** True if a mike request timeout happened. (Used for error recovery.) */
    private volatile boolean timedOutRequestingMike = false;

    /** TRUE = Mike samples that arrive late are accepted. */
    private boolean acceptLateMikeSamples = false;

    /**
     * Exists only if content capture was active when audioInit ran. Every use checks
     * isCapturingData first.
     */
    private ContentCapture contentCapture;

    /**
     * Also handed to AudioEngine in the constructor; get() is called every time, so a change of
     * capture state is seen on the next packet.
     */
    private ContentCaptureProvider contentCaptureProvider;

    /** Queue of audio packets. */
    private LinkedList<short[]> audioPacketQueue = new LinkedList<short[]>();

    /** The queued millis of content in the audio packet queue. */
    private int audioPacketQueuedMillis = 0;

    /**
     * Created by audioInit only when an engine exists. setUpAudio, playAudio, recordAudio and
     * onInput (while recording) rely on it.
     */
    private AudioSetupWizard audioSetupWizard = null;

    /**
     * Breakout-tray submenu. populateAudioSubmenu rebuilds its items each time the menu is
     * selected.
     */
    private JMenu audioSubmenu = new JMenu();

    private JSeparator audioSubmenuSeparator = new JSeparator();

    /**
     * Percentage of the gap between the last peak limit and 100 that a restore boost may win back.
     * With lastPeakLimit 60 and 50 percent the cap is 60 + 20 = 80; below a peak limit of 50 the
     * cap is twice that limit.
     */
    private int boostPeakRestorePercentLimit = 50;

    /**
     * ChangeListener list guarded by its own monitor. Duplicates are refused, and fireChangeEvent
     * notifies while holding the lock.
     */
    private ArrayList changeListeners = new ArrayList();

    /** Used to allow fairly short gaps in silence */
    private int consecutiveSilenceMillis = 0;

    /** The gain boost is ON when this setting is TRUE. User can change this. */
    private boolean enableAGC = AGC_DEFAULT;

    /**
     * Tracks the ".webrtc.agc" preference through preferenceChange and is written back by
     * savePreferences.
     */
    private boolean enableWebrtcAGC = AGC_WEBRTC_DEFAULT;

    /** The gain boost is restored when this setting is TRUE. */
    private boolean enableBoostRestore = true;

    /** The peak limit is ON when this setting is TRUE. User can change this. */
    private boolean enablePeakLimit = PEAK_LIMIT_DEFAULT;

    /**
     * Null until audioInit obtains an engine. If there is none, the talk and slider features are
     * disabled and most engine calls are skipped by null checks.
     */
    private AudioEngine engine = null;

    /** Timer for evaluating the speaker status. */
    private LightweightTimer evaluateSpkrStatusTimer = null;

    /**
     * Guards against scheduling the periodic speaker-status check twice, since the timer's own
     * callback re-enters evaluateSpkrStatus.
     */
    private boolean evaluateSpkrStatusTimerRunning = false;

    // The number of entries in the event history.
    private int eventHistCnt = 0;

    /** Used to debug state transitions. */
    private int[] eventHistEvents = new int[EVENT_HIST_LEN];

    /** Used to debug state transitions. */
    private int[] eventHistStates = new int[EVENT_HIST_LEN];

    /** Used to debug state transitions. */
    private long[] eventHistTimes = new long[EVENT_HIST_LEN];

    /** TRUE while at the initial state. */
    private boolean first = false;

    /** TRUE while the user has the floor. */
    private boolean haveTheFloor = false;

    /** Used to make sure pref changes do not trigger time-outs. */
    private boolean ignoreTimeOut = false;

    /** The number of millis elapsed since the last nonsilence. */
    private int millisSinceLastNonsilence = 0;

    /** The last peak limit. */
    private int lastPeakLimit = 100;

    /** This is used to store audio for load testing. */
    private LinkedList loadTestAudio = null;

    /**
     * Working copy that loadTestTimerTask rotates: each frame it sends moves to the tail, so a
     * spurt loops the recording until the mike is released, which clears the queue.
     */
    private LinkedList loadTestAudioQueue = new LinkedList();

    /** True if load testing is in progress. */
    private boolean loadTestAudioStarted = false;

    /** Timer used to send load-test audio segments. */
    private LightweightTimer loadTestTimer = null;

    /** The desired start time of the load test timer. */
    private long loadTestTimerDesiredStart = 0L;

    /** The most recent microphone samples. */
    private short[] microphoneSamples = null;

    private boolean mikeSliderMousePressed = false;

    private JPanel mikePanel = new JPanel();

    /** The codec for our microphone... Used for encoding. */
    private ECELPCodec mikeCodec = new ECELPCodec();

    /** The module (null unless we've been initialized). */
    private AudioModule module = null;

    /** TRUE = Mike turned off completely. */
    private boolean mute = false;

    /** TRUE = Mike turned off temporarily for setup. */
    private boolean muteForSetup = false;

    private JLabel mikeLabel = new JLabel();

    /**
     * Minimum gap between two automatic 1.02 boosts in the legacy path; adjustLocalMikeGain stamps
     * timeOfLastBoostRestore whenever it changes the gain.
     */
    private int millisBetweenBoosts = 200;

    /**
     * A restore boost happens only when the raw mike level is above this value, so near-silent
     * input does not drive the gain up.
     */
    private int muteThreshold = 10;

    /**
     * Contains records of recent-history noise levels and durations. Each of
     * these objects stores the level and the length (in millis) of the period
     * the level was calculated for.
     */
    private LinkedList<NoiseInfo> noiseFloorQueue = new LinkedList<NoiseInfo>();

    /** The noise floor sample period, in millis. */
    private int noiseFloorSamplePeriod = 500;

    /** The highest peak detected in the noise floor samples. */
    private int noisePeak = 0;

    /** The millis of content in the noise floor queue. */
    private int noiseQueueMillis = 0;

    /** The nonsilence threshold used for gain boosting. */
    private int nonsilenceGainBoostThreshold = 1000;

    /** The nonsilence threshold. */
    private int nonsilenceThreshold = 2000;

    /** Stream for saving outgoing audio. */
    private BufferedOutputStream outgoingSaveStrm = null;

    /** The status of each participant. */
    private HashMap participantStatus = new HashMap();

    /** Keeps track of the # times the audio is peaked; affects mike gain. */
    private float peakedSampleRunCount = 0.0f;

    /** none == null, else event (mouse press, space bar, etc.) */
    private InputEvent pending = null;

    /** Conversion tool for decoding audio packets. */
    private AudioProtocol protocol = new AudioProtocol();

    /**
     * Created on channel-up, aborted and nulled on channel-down. onChannelData logs and drops
     * events while it is null.
     */
    private ReceiveQueue recvQ = null;

    private JMenuItem remoteMuteWhenTalkingMenuItem = new JMenuItem();

    /**
     * Moderator's single selected client for the mute-when-talking items; recomputed on every
     * submenu open.
     */
    private ClientInfo remoteMuteWhenTalkingClient = null;

    private JMenuItem remoteModeChangeMenuItem = new JMenuItem();

    /**
     * Selected client for the mode-change item, set only when that client's audio mode is 1 or 2.
     */
    private ClientInfo remoteModeChangeClient = null;

    /**
     * Scratch table rebuilt by adjustRemoteMikeGain: other talkers sorted by display name. Its
     * indexes line up with remoteTalkerNames, remoteTalkerVUMeters and the popup menu order, not
     * with talker slots.
     */
    private short[] remoteTalkerAddrs = new short[MAX_TALKERS_LIMIT];

    /**
     * Number of valid entries in the sorted remote-talker tables. The speaker path reads it to
     * feed the meters of the last popup built.
     */
    private int remoteTalkerCnt = 0;

    private JButton remoteTalkerDecBtn = new RollOverButton();

    private JButton remoteTalkerIncBtn = new RollOverButton();

    private String[] remoteTalkerNames = new String[MAX_TALKERS_LIMIT];

    /**
     * One small meter per sorted remote talker, created in jbInit with a range of 32768. They are
     * shown in the volume popup and fed decoded samples while this client is the chair.
     */
    private SpkrVUMeter[] remoteTalkerVUMeters =
        new SpkrVUMeter[MAX_TALKERS_LIMIT];

    private JMenuItem remoteUnmuteWhenTalkingMenuItem = new JMenuItem();

    /**
     * Millis of the most recent suppressed silence to keep and send before speech resumes; 0 keeps
     * none.
     */
    private int retainedSilenceLimit = 20;

    /**
     * Multiplier applied by automaticGainControl, bounded by AGC_MIN_GAIN and AGC_MAX_GAIN. It is
     * reset to 1 on a direct mike start and on a peak-limit preference change.
     */
    private double runningGain = 1.0;

    /**
     * Found in start; null disables selection-based menu items and makes
     * selectedListenersNotQuiesced return false.
     */
    private ParticipantSelectorAPI selector = null;

    /** TRUE ignores events... Used to set up the talk button correctly. */
    private boolean settingButtonState = false;

    /** Amount of time to sustain silence suppression. */
    private int silenceSustainLimit = 1500;

    /**
     * One decoder per talker slot, created in start; addTalker opens or resets it, and
     * channel-down closes all of them.
     */
    private ECELPCodec[] spkrCodecs = new ECELPCodec[MAX_TALKERS_LIMIT];

    private JLabel spkrLabel = new JLabel();

    private JPanel spkrPanel = new JPanel();

    /** The current speaker status. */
    private int spkrStatus = STATUS_UNKNOWN;

    /** The stateLock synchronizes access to the 'state' field. */
    private Object stateLock = new Object();

    /**
     * Streaming media listeners guarded by their own monitor; fireStreamingMedia notifies them for
     * every channel event.
     */
    private LinkedList streamingMediaListeners = new LinkedList();

    /**
     * Local toggle behind the talk feature. Its item listener drives processTalkPushed, and
     * talkHotKey clicks it.
     */
    private JToggleButton talkBtn = new JToggleButton();

    // Fonts for the talk button; the first is the button's own font.
    private Font[] talkFonts = {talkBtn.getFont(), null, null, null, null};

    /**
     * Talker slot table: index = stream command - 64, value = talker address or -32767 for empty.
     * Slots 0..31 are VoIP and 32..33 telephony; all start empty in start.
     */
    private short[] talkerAddrs = new short[MAX_TALKERS_LIMIT];

    /** Used to refresh label if # of talkers change. */
    private String talkerDesc = null;

    /** Keeps track of packet size (in millis) for each remote talker. */
    private int[] talkerPktSizes = new int[MAX_TALKERS_LIMIT];

    /** Keeps track of whether or not local user is allowed to talk. */
    private boolean talkingAllowed = false;

    /** The time of the last boost restore. */
    private long timeOfLastBoostRestore = 0L;

    /**
     * Address the chair last sent a volume adjustment to, or -32767. While set, the increase and
     * decrease buttons stay disabled; processVolAck clears it when the ack or a revoke arrives.
     */
    private short volAckPending = NULL_ADDRESS;

    /**
     * Holds the remote increase and decrease buttons; shown only while this client is the chair.
     */
    private JPanel volPanel = new JPanel();

    private JMenuItem waitForListenersMenuItem = new JMenuItem();

    /**
     * Shared by both wait-for-listeners items; it checks the event source to remember which one
     * was used.
     */
    private ActionListener waitForListenersListener;

    /**
     * Remembers whether muting waits on the selected clients or the whole group; showStatus uses
     * the same choice to decide when to unmute.
     */
    private boolean waitForSelected = false;

    private JMenuItem waitForSelectedListenersMenuItem = new JMenuItem();

    /** Used to detect running but unresponsive audio sessions. */
    private LightweightTimer watchdogTimer = null;

    /** WebRTC audio processing settings. */
    private int webrtcTargetLevel = 6;

    private int webrtcCompressionGain = 5;

    private int webrtcLatencyOverrideMilliSecs = 0;

    private int webrtcNoiseSuppressionLevel = 0;

    private int webrtcEchoCancellationLevel = 2;

    // webrtc min gain and max gain
    private int digitalGainLimit = 6;

    private float digitalGainMin = 1.5F;

    /**
     * One-shot timer that zeroes the mike VU 500 ms after the last nonzero level, so the meter
     * falls back when samples stop.
     */
    private LightweightTimer mikeVUTimer = null;

    /**
     * Created on channel-up and removed on channel-down. While it exists, onInput hands every
     * engine buffer to it instead of to updateState.
     */
    private TransmitQueue xmitQ = null;

    /** Monitors the transmit speed. */
    private LightweightTimer xmitSpeedMonitor = null;


    /** The previous transmit speed. */
    private int xmitSpeedMonitorPrevSpeed = 0;

    /** Generates popup messages. */
    private AudioPublisher msgPublisher;

    /**
     * Created in moduleInstalled and removed by moduleUninstalled with the same keys, so both
     * methods must list the same preferences.
     */
    private PropertyChangeListener preferenceChangeListener;

    private JLabel boostPeakRestorePercentLimitLabel = new JLabel();

    private SpinnerNumberModel boostPeakRestorePercentLimitModel;

    private JSpinner boostPeakRestorePercentLimitSpinner;

    private JLabel millisBetweenBoostsLabel = new JLabel();

    private SpinnerNumberModel millisBetweenBoostsModel;

    private JSpinner millisBetweenBoostsSpinner;

    private JLabel muteThresholdLabel = new JLabel();

    private SpinnerNumberModel muteThresholdModel;

   /**
    * The parameter dialog's label, model and spinner fields are built in createParametersDialog
    * the first time the PARAMETERS switch changes; before that, the models and spinners are null.
    */
   private JSpinner muteThresholdSpinner;
   private JLabel noiseFloorSamplePeriodLabel = new JLabel();
   private SpinnerNumberModel noiseFloorSamplePeriodModel;
   private JSpinner noiseFloorSamplePeriodSpinner;
   private JLabel nonsilenceGainBoostThresholdLabel = new JLabel();
   private SpinnerNumberModel nonsilenceGainBoostThresholdModel;
   private JSpinner nonsilenceGainBoostThresholdSpinner;
   private JLabel nonsilenceThresholdLabel = new JLabel();
   private SpinnerNumberModel nonsilenceThresholdModel;
   private JSpinner nonsilenceThresholdSpinner;
   /**
    * Null until the PARAMETERS switch first changes; propertyChange updates spinners only once it
    * exists.
    */
   private CDialog parametersDlg = null;
   private JLabel retainedSilenceLimitLabel = new JLabel();
   private SpinnerNumberModel retainedSilenceLimitModel;
   private JSpinner retainedSilenceLimitSpinner;
   private JLabel silenceSustainLimitLabel = new JLabel();
   private SpinnerNumberModel silenceSustainLimitModel;
   private JSpinner silenceSustainLimitSpinner;
   private JLabel talkerSilenceLimitLabel = new JLabel();
   private SpinnerNumberModel talkerSilenceLimitModel;
   private JSpinner talkerSilenceLimitSpinner;
   private JLabel webrtcTargetLevelLabel = new JLabel();
   private SpinnerNumberModel webrtcTargetLevelModel;
   private JSpinner webrtcTargetLevelSpinner;
   private JLabel webrtcCompressionGainLabel = new JLabel();
   private SpinnerNumberModel webrtcCompressionGainModel;
   private JSpinner webrtcCompressionGainSpinner;
   private JLabel webrtcLatencyOverrideLabel = new JLabel();
   private SpinnerNumberModel webrtcLatencyOverrideModel;
   private JSpinner webrtcLatencyOverrideSpinner;
   private JLabel webrtcNoiseSuppressionLevelLabel = new JLabel();
   private SpinnerNumberModel webrtcNoiseSuppressionLevelModel;
   private JSpinner webrtcNoiseSuppressionLevelSpinner;
   private JLabel webrtcEchoCancellationLevelLabel = new JLabel();
   private SpinnerNumberModel webrtcEchoCancellationLevelModel;
   private JSpinner webrtcEchoCancellationLevelSpinner;
   private JLabel digitalGainLimitLabel = new JLabel();
   private SpinnerNumberModel digitalGainLimitModel;
   private JSpinner digitalGainLimitSpinner;
   private JLabel digitalGainMinLabel = new JLabel();
   private SpinnerNumberModel digitalGainMinModel;
   private JSpinner digitalGainMinSpinner;
   private JLabel staticPlayLabel = new JLabel();
   private JButton staticPlayBtn;
   private JLabel recordLabel = new JLabel();
   private JButton recordBtn;
   private JLabel playbackLabel = new JLabel();
   private JButton playbackBtn;
   /**
    * Never read in the code shown; the talk feature's own enabled state is set by updateButton and
    * createFeatures.
    */
   private boolean talkFeatureEnabled = true;
   private Imps imps;
   /**
    * Cached by getTier from imps.findBest.
    */
   private ImpsAPI impsApi;
   /**
    * Handles the audio permission: setClient registers it as a property listener, and
    * registerProvider wraps it in a participant-scope permission factory.
    */
   private AudioPermissionDelegate audioPermissionDelegate;
   private CRSession session;
   private BorderLayout beanLayout = new BorderLayout();
   private JPanel northPanel = new JPanel();
   private BorderLayout northLayout = new BorderLayout();
   private JPanel centrePanel = new JPanel();
   /**
    * Box layouts must be built with their target panel, so these fields depend on the panel fields
    * declared just above them.
    */
   private BoxLayout centreLayout = new BoxLayout(centrePanel, 1);
   private JPanel buttonPanel = new JPanel();
   private BoxLayout buttonLayout = new BoxLayout(buttonPanel, 1);
   private JPanel vuPanel = new JPanel();
   private JPanel talkPanel = new JPanel();
   private FeatureBroker broker;
   /**
    * Created in createFeatures. Until then, updateButton stores the wanted enabled and selected
    * values in the two talkFeatureInit fields.
    */
   private BooleanFeature talkFeature;
   private StringFeature teleconfIndicatorFeature;
   private ActionFeature audioVoipFeature = null;
   private ActionFeature audioPhoneFeature = null;
   private ActionFeature audioVoip2Feature = null;
   private ActionFeature audioPhone2Feature = null;
   private ActionFeature remoteTalkerIncFeature;
   private ActionFeature remoteTalkerDecFeature;
   private NumericFeature<Integer> micLevelSliderFeature;
   private NumericFeature<Integer> micLevelIndicatorFeature;
   /**
    * Wrap the indicator features; setMikeLevel and setSpkrLevel feed peak levels through them.
    */
   private VUFeature micLevelVUFeature;
   private NumericFeature<Integer> volumeLevelSliderFeature;
   private NumericFeature<Integer> volumeLevelIndicatorFeature;
   private VUFeature volumeLevelVUFeature;
   /**
    * Buffer for button updates that arrive before createFeatures; it applies them when the talk
    * feature is built.
    */
   private boolean talkFeatureInitEnabled = false;
   private boolean talkFeatureInitValue = false;
   private FollowTheSpeakerAPIImpl followTheSpeakerAPIImpl;
   /**
    * Rolling averages of raw mike level for speech detection, rebuilt whenever the packet length
    * changes; the long window is seven times the short one.
    */
   private RollingAverage shortAverage;
   private RollingAverage longAverage;
   /**
    * Starts at -1 so the first mike packet always builds the rolling averages.
    */
   private int packetSizeInMillis = -1;
   /**
    * Slider values saved before the setup wizard runs and restored afterwards; the wizard may
    * replace them through setAudioSetupSpkrLevel and setAudioSetupMicLevel.
    */
   private int audioSetUpSpkrSetting = 0;
   private int audioSetUpMicSetting = 0;

   @Inject
   protected void initImps(Imps imps)
   {
      // Imps is queried whenever an API is needed (telephony, selector, stepped-away) and receives
      // this bean as the StreamingMediaAPI in start.
      this.imps = imps;
   }

   @Inject
   public void intiFollowTheSpeakerAPI(FollowTheSpeakerAPIImpl ftsAPI)
   {
      this.followTheSpeakerAPIImpl = ftsAPI;
   }

   @Inject
   public void initAudioPublisher(AudioPublisher pub)
   {
      this.msgPublisher = pub;
   }

   @Override
   @Inject
   public void initClientProvider(ClientProvider clientProvider)
   {
      // Stores into the inherited clientProvider; registerProvider later passes it to the
      // permission delegate.
      this.clientProvider = clientProvider;
   }

   @Inject
   protected void initFeatureBroker(FeatureBroker broker)
   {
      this.broker = broker;
   }

   @Inject
   protected void initAudioPermissionDelegate(AudioPermissionDelegate audioPermissionDelegate)
   {
      this.audioPermissionDelegate = audioPermissionDelegate;
   }

   @Inject
   protected void initSession(CRSession session)
   {
      this.session = session;
   }


   @Inject
   public AudioBean(ContentCaptureProvider contentCaptureProvider){

      // The provider is stored and passed to AudioEngine before any engine exists, so audioInit
      // and the sample paths can query capture and echo state.
      this.contentCaptureProvider = contentCaptureProvider;
      AudioEngine.initContentCaptureProvider(contentCaptureProvider);

      // Clears the "audioSettingUpAudio" property; setAudioSetupAwayProperty does nothing unless
      // clients exist, the session is not a playback and the channel is connected.
      setAudioSetupAwayProperty(false);

      // Built once here and rescheduled by setMikeLevel each time a nonzero level arrives.
      mikeVUTimer = new LightweightTimer(new Runnable() {
         public void run()
         {
            setMikeLevel(0);
         }
      });
   }

   /**
    * Requests a volume boost for the given client.
    *
    * @param clientId The address of the client to boost
    */
   protected void volumeInc(short clientId)
   {
      // Command 17 boosts; sendVolumeAdjustment sends it only when this client is the chair.
      // Addresses of 0 or below are ignored.
      if (clientId > 0)
      {
         sendVolumeAdjustment((byte)17, clientId);
      }
   }

   /**
    * Requests a volume cut for the given client.
    *
    * @param clientId The address of the client to cut
    */
   protected void volumeDec(short clientId)
   {
      if (clientId > 0)
      {
         // Command 18 cuts the target's mike gain; the receiver scales its slider by 0.9.
         sendVolumeAdjustment((byte)18, clientId);
      }
   }

   /**
    * Add a talker to the <tt>Remote Talkers</tt> table.
    *
    * @param talkerAddr The network address of the talker to add
    * @param talkerIdx The index to place the talker into
    */
   private void addTalker(short talkerAddr, int talkerIdx)
   {
      // Slot indexes come from byte 2 of floor-grant payloads, so they are checked against the
      // table size; an out-of-range index throws instead of corrupting another slot.
      if (talkerAddr == -32767)
      {
         throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");
      }
      if ((talkerIdx < 0) || (talkerIdx >= talkerAddrs.length))
      {
         throw new IllegalArgumentException("talkerIdx = " + talkerIdx);
      }

      /*
       * Insure a duplicate talker is not already in our tables
       */
      int oldTalkerIdx = getTalkerIndex(talkerAddr);

      // A talker already in another slot is removed first, so each address occupies at most one
      // slot.
      if (oldTalkerIdx >= 0)
      {
         ClientInfo ci = clients.get(talkerAddr);

         LogSupport.message(this, "addTalker",
               "Duplicate talkerAddr: " + ((ci == null) ?
                                           "Unknown" :
                                           ci.getDisplayName()));
         removeTalker(talkerAddr);
      }
      // A slot already held by someone else is cleared too; the new grant wins.
      if (talkerAddrs[talkerIdx] != -32767)
      {
         ClientInfo ci = clients.get(talkerAddr);

         LogSupport.message(this, "addTalker",
               "Duplicate talkerIdx: " + ((ci == null) ?
                                          "Unknown" :
                                          ci.getDisplayName()));
         removeTalker(talkerAddrs[talkerIdx]);
      }

      talkerAddrs[talkerIdx] = talkerAddr;
      // Resetting the packet size means the TALKER_PACKET_SIZES debug log reports the first packet
      // from this talker.
      talkerPktSizes[talkerIdx] = 0;

      /*
       * Open the appropriate speaker decoder and reset the speaker channel
       */
      if (spkrCodecs[talkerIdx].isDecoderOpen())
      {
         // Reusing an open decoder with a reset avoids reopening it, and drops codec state left by
         // the slot's previous talker.
         spkrCodecs[talkerIdx].resetDecoder();
      }
      else if (!spkrCodecs[talkerIdx].openDecoder())
      {
         LogSupport.error(this, "addTalker",
               "Cannot open decoder " + talkerIdx);
      }

      // The speaker channel for the slot is reset as well, so stale playback from the previous
      // occupant is not mixed in.
      if (engine != null)
      {
         engine.resetSpkrChannel(talkerIdx);
      }

      // Refreshes the talker description used in tooltips and the capture title.
      updateTalkerDesc();
   }

   /**
    * Add a change listener if not already registered.
    *
    * @param lst The listener to add
    */
   public void addChangeListener(ChangeListener lst)
   {
      // Debug.lockEnter and lockLeave bracket each synchronized block on the listener lists and
      // stateLock so lock use can be traced.
      Debug.lockEnter(this, "addChangeListener", "changeListeners",
            changeListeners);

      synchronized (changeListeners)
      {
         // Contains plus add under one lock keeps the list free of duplicates even with concurrent
         // callers.
         if (!changeListeners.contains(lst))
         {
            changeListeners.add(lst);
         }
      }

      Debug.lockLeave(this, "addChangeListener", "changeListeners",
            changeListeners);
   }

   /**
    * Adds a new listener for remote streaming media events.  If the listener
    * is already registered, this operation has no effect.
    *
    * @param l The listener to add
    *
    * @see StreamingMediaListener
    */
   public void addStreamingMediaListener(StreamingMediaListener l)
   {
      // Same duplicate check as addChangeListener, on the streaming listener list's own monitor.
      synchronized (streamingMediaListeners)
      {
         if (!streamingMediaListeners.contains(l))
         {
            streamingMediaListeners.add(l);
         }
      }
   }

   /**
    * Adjusts the audio mike peak limit if peak detection is enabled.
    */
   private void adjustMikePeak(short[] samples)
   {
      // Legacy-path peak limiter run on each mike packet before AGC; the peakLimit preference
      // turns it off.
      if (!enablePeakLimit)
      {
         return;
      }

      int peakedCount = 0;
      // 32112 is about 98 percent of full scale; a sample beyond it in either direction counts as
      // peaked.
      int peakLimit = 32112;

      for (int i = 0; i < samples.length; i++)
      {
         if (samples[i] < 0)
         {
            if (-samples[i] > peakLimit)
            {
               peakedCount++;
            }
         }
         else if (samples[i] > peakLimit)
         {
            peakedCount++;
         }
      }

      // Peaked heavily
      if (peakedCount > 5)
      {
         // More than five peaked samples counts as a heavy peak. The cut grows with the run: the
         // first gives a multiplier of 0.98, the third 0.94, and from the 50th on the multiplier
         // is 0 or below, which still drops the gain to the minimum of 1.
         peakedSampleRunCount += 1.0f;

         float adjust = 1.0f - peakedSampleRunCount / 50.0f;

         // setPeakLimit makes adjustLocalMikeGain remember the new gain as lastPeakLimit, the base
         // for later restore caps.
         adjustLocalMikeGain(adjust, /*setPeakLimit*/ true,
               /*setBoostRestore*/ false);
      }

      // Few or no peaks, reset the run count
      else
      {
         // One clean packet ends the run, so sporadic peaks never build up a deep cut.
         peakedSampleRunCount = 0;
      }
   }

   /**
    * Sets the WebRTC AGC target level.
    * Target level is measured in negative dBfs.
    *
    * @param level The level in negative dB.
    */
   private void setWebrtcTargetLevel(int level)
   {
      // The WebRTC setters pass the value to the engine when one exists; otherwise the field keeps
      // it only for the dialog.
      if (engine != null)
      {
         engine.setWebrtcTargetLevel(level);
      }
   }

   /**
    * Sets the WebRTC AGC gain level.
    * The gain level is measured in dB.
    *
    * @param gain The level in dB.
    */
   private void setWebrtcCompressionGain(int gain)
   {
      if (engine != null)
      {
         engine.setWebrtcCompressionGain(gain);
      }
   }

   /**
    * Sets the WebRTC latency override.
    *
    * @param ms The overriding latency in milliseconds.
    */
   private void setWebrtcLatencyOverrideMilliSecs(int ms)
   {
      if (engine != null)
      {
         engine.setWebrtcLatencyOverrideMilliSecs(ms);
      }
   }

   /**
    * Sets the aggressiveness of WebRTC background noise suppression.
    *
    * @param ms The noise suppression level as an integer value starting at 0
    */
   private void setWebrtcNoiseSuppressionLevel(int ms)
   {
      if (engine != null)
      {
         engine.setWebrtcNoiseSuppressionLevel(ms);
      }
   }

   /**
    * Sets the aggressiveness of WebRTC acoustic echo cancellation.
    *
    * @param ms The echo cancellation level as an integer value starting at 0
    */
   private void setWebrtcEchoCancellationLevel(int ms)
   {
      if (engine != null)
      {
         engine.setWebrtcEchoCancellationLevel(ms);
      }
   }

   /**
    * Set the maximum digital gain limit (in dB)
    * @param limit The maximum digital gain that can be applied to a signal (in dB).
    */
   private void setDigitalGainLimit(int limit)
   {
      if (engine != null) {
         // Pushes the dB limit straight to the engine; while there is no engine the spinner value
         // stays only in the field.
         engine.setDigitalGainLimit(limit);
      }
   }

   /**
    * Set the minimum digital gain (in dB).
    * @param min The minimum digital gain that can be  applied (in dB)
    */
   private void setDigitalGainMin(final float min) {
      if (engine != null)
      {
         engine.setDigitalGainMin(min);
      }
   }

   /**
    * Indicate whether or not the legacy AGC should be used. If not, WebRTC will be used
    * @return <code>true</code> if the engine exists and uses the legacy AGC
    */
   private boolean useLegacy() {
      if (engine != null) {
         // The engine decides between legacy processing and WebRTC. With no engine this is false,
         // so the WebRTC branches run and skip the legacy noise and AGC work.
         return engine.useLegacy();
      }
      return false;
   }


   /**
    * Adjust the audio mike gain.
    *
    * @param mult The mulitplier to apply to the local mike gain.
    */
   protected void adjustLocalMikeGain(float mult, boolean setPeakLimit,
         boolean setBoostRestore)
   {
      // Changes nothing when the slider feature is missing or disabled, as it is when the engine
      // has no mike gain control.
      if (micLevelSliderFeature == null || !micLevelSliderFeature.isEnabled())
      {
         return;
      }

      // Enforce a minimum delta to avoid no progress when
      // the gain is near zero or near max
      int delta = 0;

      // Scaling is relative to the current slider value; a change always moves at least 2 points.
      // Gain 40 with mult 0.5 gives 20, and gain 50 with mult 1.02 gives a raw step of about 1,
      // raised to 2, so 52.
      int gain = micLevelSliderFeature.getValue();

      if (mult < 1.0)
      {
         // floor makes the negative step at least as large as the product; the check below then
         // forces a minimum cut of 2.
         delta = (int)Math.floor((mult - 1.0f) * gain);
         if (delta > -2)
         {
            delta = -2;
         }
      }

      else
      {
         // ceil plus the minimum of 2 ensures a boost makes progress even when the gain is small.
         delta = (int)Math.ceil((mult - 1.0f) * gain);
         if (delta < 2)
         {
            delta = 2;
         }
      }

      // Apply adjustment and enforce limits
      int adjGain = Math.min(Math.max(gain + delta, /*min*/1), /*max*/100);

      // The mic-level menu items follow the result: at 1 only "up" is enabled, at 99 or more only
      // "down".
      if (adjGain <= 1)
      {
         module.disableAdjustMicLevelDownMenuItem();
         module.enableAdjustMicLevelUpMenuItem();
      }
      else if (adjGain >= 99)
      {
         module.disableAdjustMicLevelUpMenuItem();
         module.enableAdjustMicLevelDownMenuItem();
      }
      else
      {
         module.enableAdjustMicLevelDownMenuItem();
         module.enableAdjustMicLevelUpMenuItem();
      }

      // Limit boost to percent less than previous peak limit set
      int restoreGainLimit = 0;

      // Legacy path only: the cap for a restore boost. With lastPeakLimit below 50 it is twice
      // that limit; otherwise it is the limit plus boostPeakRestorePercentLimit percent of the gap
      // to 100.
      if (useLegacy()) {
         if (lastPeakLimit < 50)
         {
            restoreGainLimit = lastPeakLimit;
         }
         else
         {
            restoreGainLimit = (100 - lastPeakLimit) * boostPeakRestorePercentLimit /
                  100;
         }

         restoreGainLimit += lastPeakLimit;
      }

      // Even a rejected boost stamps timeOfLastBoostRestore in the legacy path, so the next
      // restore attempt still waits millisBetweenBoosts.
      if (adjGain != gain)
      {
         if (useLegacy())
         {
            timeOfLastBoostRestore = System.currentTimeMillis();
         }

         // Applied when WebRTC is in use, when this is not a restore boost, or when the restore
         // stays within its cap. Example: cap 80 and current gain 79 give 81, which is refused.
         if (
               !useLegacy() || // WebRTC is in use
               !setBoostRestore ||
                     (setBoostRestore && (restoreGainLimit >= adjGain)))
         {
            // Set the current mike level slider setting
            if (useLegacy() && setPeakLimit)
            {
               // Only peak-limit cuts update the baseline; remote boosts and restores leave it
               // alone.
               lastPeakLimit = adjGain;
            }

            if (AudioDebug.GAIN.show())
            {
               LogSupport.message(this, "run", "Setting mike slider to " + adjGain);
            }
            // The slider is set first; its change callback reaches mikeLevelChanged, which then
            // sets the engine gain as well.
            micLevelSliderFeature.setValue(adjGain);

            // Set the engine value
            engine.setMikeGain(adjGain);
         }
      }
   }

   /**
    * Adjusts the local mike gain for a given talker in response to
    * a boost packet
    *
    * @param src The source to adjust the local mike gain
    * @param mult The mulitplier to apply to the local mike gain
    */
   private void adjustLocalMikeGain(short src, float mult)
   {
      // Runs on a boost (17) or cut (18) command from src; it changes the gain only when src holds
      // the chair and this client is in a talking state.
      if (micLevelSliderFeature == null)
      {
         return;
      }

      boolean isTalking = (state == ST_CONVERSING)
            || (state == ST_CONVERSING_MUTED)
            || (state == ST_TALKING)
            || (state == ST_TALKING_MUTED);

      // Limit changes to the chair
      Chair chair = ChairProtocol.getChair(clients);

      // Commands from non-chair clients are not applied, but the acknowledgement below is still
      // sent.
      if (chair.contains(src) && isTalking)
      {
         if (AudioDebug.GAIN.show())
         {
            LogSupport.message(this, "adjustLocalMikeGain", "src=" + src +
                  ", mult=" + mult + ", gain=" + micLevelSliderFeature.getValue());
         }

         adjustLocalMikeGain(mult, /*setPeakLimit*/ false,
               /*setBoostRestore*/ false);
      }

      // Re-broadcast the boost packet
      ChannelDataEvent e = ChannelDataEvent.getInstance(this, src,
            (byte)16);

      // Sends command 16 addressed to src. The chair's onChannelData passes this client's address
      // to processVolAck, which clears the pending mark set by sendVolumeAdjustment and re-enables
      // its buttons.
      fireChannelData(e);
   }

   /**
    * Ajust the local speaker volume.
    *
    * @param mult The mulitplier to apply to the local speaker volume.
    */
   protected void adjustLocalSpkrVolume(float mult)
   {
      // Same minimum-step scaling as the mike gain, but the floor here is 0, not 1, so the speaker
      // can be turned fully down.
      int volume = volumeLevelSliderFeature.getValue();

      // Enforce a minimum delta to avoid no progress when
      // the volume is near zero or near max
      int delta = 0;

      if (mult < 1.0)
      {
         delta = (int)Math.floor((mult - 1.0f) * volume);
         if (delta > -2)
         {
            delta = -2;
         }
      }

      else
      {
         delta = (int)Math.ceil((mult - 1.0f) * volume);
         if (delta < 2)
         {
            delta = 2;
         }
      }

      // Apply adjustment and enforce limits
      int adjVol = Math.min(Math.max(volume + delta, /*min*/0), /*max*/100);

      if (adjVol != volume)
      {
         LogSupport.message(this, "adjustLocalSpkrVolume",
               "Adjusting volume by " + mult);
         // setSpkrFeatureValue updates the slider, the menu items and the engine volume together.
         setSpkrFeatureValue(adjVol);
      }
   }

   /**
    * Requests the volume adjustment of a remote talker(s).  This method
    * determine how many talkers the request should be directed towards and
    * does additional processing to insure valid peers are currently talking.
    *
    * @param op The operation to perform, either 17 (boost) or 18 (cut)
    */
   protected void adjustRemoteMikeGain(final byte op)
   {
      // Rebuilds the sorted remote-talker tables each call; the count is reset first so stale
      // entries are never read.
      remoteTalkerCnt = 0;

      Debug.lockEnter(this, "adjustRemoteMikeGain", "stateLock", stateLock);

      synchronized (stateLock)
      {
         // Scans all 34 slots, telephony included, skipping empty slots and this client's own.
         for (int i = 0; i < 34; i++)
         {
            short talkerAddr = talkerAddrs[i];

            if ((talkerAddr == -32767) ||
                  (talkerAddr == myAddr))
            {
               continue;
            }

            // Query current client table
            ClientInfo ci =
                  clients.get(talkerAddr);
            // Talkers not found in the client table are left out, since there is no name to show
            // or sort by.
            String talkerName = (ci == null) ? null : ci.getDisplayName();

            // If the talker is still in the client table, store the name
            // and address sorted alphabetically by talker name
            if (talkerName != null)
            {
               int j;

               // Insertion step that keeps the arrays sorted by name. Inserting "Bea" into
               // ["Al","Cy"] moves "Cy" up one place and writes "Bea" at index 1.
               for (j = remoteTalkerCnt; j > 0; j--)
               {
                  if (talkerName.compareTo(remoteTalkerNames[j - 1]) < 0)
                  {
                     remoteTalkerAddrs[j] = remoteTalkerAddrs[j - 1];
                     remoteTalkerNames[j] = remoteTalkerNames[j - 1];
                  }
                  else
                  {
                     break;
                  }
               }
               remoteTalkerAddrs[j] = talkerAddr;
               remoteTalkerNames[j] = talkerName;
               remoteTalkerCnt++;
            }
         }
      }	 // synchronized (stateLock)

      Debug.lockLeave(this, "adjustRemoteMikeGain", "stateLock", stateLock);

      // No talkers are present, can't adjust anything
      if (remoteTalkerCnt < 1)
      {
         // With no remote talkers there is nothing to adjust.
         return;
      }

      // Only one talker, apply change and broadcast
      else if (remoteTalkerCnt == 1)
      {
         // A single talker is adjusted directly, without a menu.
         sendVolumeAdjustment(op, remoteTalkerAddrs[0]);
      }

      // Multiple talkers, popup selection menu
      else
      {
         // With several talkers, a popup lists each name beside its VU meter so the chair can pick
         // one.
         RemoteMikeAdjustMenu menu =
               new RemoteMikeAdjustMenu(getAppFrame());

         for (int i = 0; i < remoteTalkerCnt; i++)
         {
            menu.add(remoteTalkerNames[i], remoteTalkerVUMeters[i]);
         }
         menu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
               // The menu's action event ID is used as the index into the sorted tables built
               // above.
               int idx = ae.getID();

               sendVolumeAdjustment(op, remoteTalkerAddrs[idx]);
            }
         });
         // The popup is anchored to the increment button for a boost (17) and to the decrement
         // button otherwise; when the request comes from the menu items (the features) and those
         // buttons are not on screen, to the middle of the program's window.
         Component anchor = (op == 17) ?
                   remoteTalkerIncBtn :
                   remoteTalkerDecBtn;
         // The popup is shown only when an anchor is on screen; if neither the button nor the
         // frame is showing, no menu appears.
         if (!anchor.isShowing())
            anchor = getAppFrame();
         if (anchor != null && anchor.isShowing())
            menu.show(anchor);
      }
   }

	/**
	 * Optionally applies automatic gain control to the given sample array.
	 * @param samples The uncompressed incoming or outgoing audio.
	 * @return The gain-adjusted samples, or the given array if AGC is disabled.
	 */
	private short[] automaticGainControl(short[] samples) {
		// Returns the input array itself when AGC is off. Otherwise it returns a new array, so
		// callers must use the return value.
		if (!enableAGC) {
			return samples;
		}

		short newSamples[] = new short[samples.length];
		for (int i = 0; i < samples.length; i++) {
			// The gain is recomputed per sample, so a sample is compared against full range
			// divided by the current gain.
			double effectivePeak = SAMPLE_RANGE / runningGain;
			int absSample;
			if (samples[i] >= 0) {
				absSample = (int) samples[i];
			} else {
				absSample = -samples[i];
			}
			double gainDelta = 0.0;
			// A sample above the effective peak lowers the gain slowly; one below raises it; one
			// exactly at it leaves it unchanged.
			if (absSample > effectivePeak) {
				gainDelta = ATTACK_SLOPE / SAMPLE_RANGE;
			} else if (absSample < effectivePeak) {
				gainDelta = DECAY_SLOPE / SAMPLE_RANGE;
			}
			runningGain += gainDelta;
			// The gain is kept within the AGC_MIN_GAIN and AGC_MAX_GAIN bounds from
			// AudioConstants.
			if (runningGain > AudioConstants.AGC_MAX_GAIN) {
				runningGain = AudioConstants.AGC_MAX_GAIN;
			} else if (runningGain < AudioConstants.AGC_MIN_GAIN) {
				runningGain = AudioConstants.AGC_MIN_GAIN;
			}
			double newSample = runningGain * absSample;
			if (newSample > SAMPLE_RANGE) {
				// Hard limit against clipping: runningGain 2 and a sample of 20000 would give
				// 40000, so the gain drops to 31128.65 / 20000, about 1.556, and the output sample
				// becomes 31128.
				runningGain = SAMPLE_RANGE / absSample;
			}
			// The sign is kept by scaling the original sample, not its absolute value.
			newSamples[i] = (short) (runningGain * samples[i]);
		}
		return newSamples;
	}

	private void audioInit() {
		// Registers the audio feed with content capture only if capture is active now; later
		// capture code checks the same flag before using contentCapture.
		if (contentCaptureProvider.get().isCapturingData()) {
			contentCapture = contentCaptureProvider.get().registerAudioModule("Audio",
					"Audio#2.0",
					i18n.getIcon("BrowserAudioSupport.thinClientIcon"),
					(byte) 1,
					(byte) 10);
			contentCapture.setTitle("");
			contentCapture.setFeedVisible(false);
		}

		// Engine creation is bound to the app frame. A null result means the machine has no usable
		// audio.
		engine = AudioEngine.getInstance(getAppFrame());
		if (engine == null) {
			// A confirm result other than 0 ends the program with exit code 2; choosing 0
			// continues with audio controls disabled.
			if (ModalDialog.showConfirmDialog(this,
					i18n.getString(StringsProperties.AUDIOBEAN_NOAUDIOMSG),
					i18n.getString(StringsProperties.AUDIOSYSTEM_ERRORTITLE),
					0,
					0) != 0) {
				ExTRA.exit(2);
			}

			if (talkFeature != null) {
				talkFeature.setEnabled(false);
			}
			if (micLevelSliderFeature != null) {
				micLevelSliderFeature.setEnabled(false);
				setMikeFeatureValue(0);
			}
			// Called without a null check, so audioInit must run after createFeatures, which start
			// calls.
			volumeLevelSliderFeature.setEnabled(false);
			setSpkrFeatureValue(0);

			return;
		}

		// Sets the state before the input listener is registered, so the first engine callback
		// finds the bean in ST_DISCONNECTED.
		setState(ST_DISCONNECTED);

		try {
			// Without an input listener no mike audio can reach the bean, so a failure here stops
			// the rest of the setup.
			engine.addInputListener(this);
		} catch (Exception ex) {
			LogSupport.exception(this, "audioInit", ex, true);
			return;
		}

		/* Control codes: 1 = mike boost, 3 = mike gain, 2 = speaker gain */
		engine.addChangeListener(new AudioEngine.ChangeListener() {
			public void stateChanged(AudioEngine.ChangeEvent evt) {
				// The event source carries the control that changed: 1 and 3 refresh the mike
				// slider, and 2 refreshes the speaker slider.
				switch ((Integer) evt.getSource()) {
				case 1:
				case 3:
					updateMikeLevelSlider();
					break;
				case 2:
					updateSpkrLevelSlider();
					break;
				}
			}
		});

		// The wizard is created only when an engine exists, which is why setUpAudio and the record
		// and play paths assume an engine.
		audioSetupWizard = new AudioSetupWizard(getAppFrame());

	}

	/**
	 * Warns the user, once, that the audio service is not responding.
	 */
	private void awaitFloorRelease() {
		// Warns only once per stuck release; EV_FLOOR_REVOKED_ME or channel-down clears the flag
		// so a later failure can warn again.
		if (!awaitingFloorRelease) {
			awaitingFloorRelease = true;

			ModalDialog.showMessageDialogAsync(
					-1,
					getAppFrame(),
					i18n.getString(StringsProperties.AUDIOBEAN_SERVICENOTRESPONDING),
					i18n.getString(StringsProperties.AUDIOSYSTEM_WARNINGTITLE),
					2);
		}
	}

	/**
	 * Invoked when the channel state changes.
	 *
	 * @param evt The event object.
	 */
	public void channelStateChanged(ChannelEvent evt) {
		// Channel events before createFeatures are ignored, since the slider feature does not
		// exist yet.
		if (micLevelSliderFeature == null) {
			return;
		}

		// A channel change cancels any pending focus return to the talk button.
		moveFocusToTalkBtn = false;

		switch (evt.getState()) {
		case 1:
			updateState(EV_CHANNEL_UP, null);
			// Enables the mike slider on the Swing thread, only when not in playback and the
			// engine reports a gain of 0 or more.
			SwingRunnerSupport.invokeLater(new Runnable() {
				public void run() {
					boolean playback = isPlayback();
					micLevelSliderFeature.setEnabled(
							!playback && engine != null && engine.getMikeGain() >= 0);
				}
			});
			break;
		// Channel state 2 is down; any value other than 1 or 2 is logged as an exception.
		case 2:
			updateState(EV_CHANNEL_DOWN, null);

			/* Update the level slider feature */
			micLevelSliderFeature.setEnabled(
					engine != null && engine.getMikeGain() >= 0);

			/* Reset the ignore counts, since we'll no longer get level events */
			ignoreMikeLevelChanges = 0;
			// Pending ignore counts and remembered settings are cleared, since the expected
			// feature echoes may never come after a disconnect.
			mikeFeatureSetting = -1;
			ignoreSpkrLevelChanges = 0;
			spkrFeatureSetting = -1;
			break;
		default:
			String msg = "Invalid channel state: " + evt.getState();
			LogSupport.exception(this, "channelStateChanged", new RuntimeException(msg), false);
			break;
		}
	}

	/**
	 * Clears out all active talkers
	 *
	 */
	private void clearAllTalkers() {
		// Marks every slot empty without closing decoders; channel-down closes them separately.
		for (int i = 0; i < talkerAddrs.length; i++) {
			talkerAddrs[i] = -32767;
		}
		updateTalkerDesc();
	}

	/**
	 * Clears the audio queued from the last talker (if using ECELP)
	 */
	private void clearQueuedECELP() {
		// Called at each mike request and release, so retained silence from one spurt never leaks
		// into the next.
		synchronized (audioPacketQueue) {
			// Zeroing the boost timestamp means the millisBetweenBoosts wait is already met at the
			// start of the next spurt.
			timeOfLastBoostRestore = 0;
			audioPacketQueuedMillis = 0;
			audioPacketQueue.clear();
		}
	}

	/**
	 * Clears all speaking state (yellow, red status graphics) from all participants
	 */
	private void clearStatusIndicators() {
		// Clears the yellow and red status flags on every known client and forgets all cached
		// statuses, for example when this client leaves.
		Iterator iter = clients.iterator();
		while (iter.hasNext()) {
			ClientInfo ci = (ClientInfo) iter.next();
			if (ci != null) {
				ci.setProperty("audioYellowStatus", false);
				ci.setProperty("audioRedStatus", false);
			}
		}
		participantStatus.clear();
	}

	/** Closes resources held by this bean */
	public void close() {
		// Closes the engine and then forgets the module; the bean cannot play or capture
		// afterwards.
		if (engine != null) {
			engine.close();
		}

		/* Revert back to default module */
		setModule(null);
	}

	/** Closes the outgoing samples file, if one is open */
	private void closeOutgoingSaveFile() {
		// Close errors are logged and the stream is dropped anyway, so a later talk spurt can open
		// a fresh file.
		if (outgoingSaveStrm != null) {
			try {
				outgoingSaveStrm.close();
			} catch (Throwable t) {
				LogSupport.error(this, "closeOutgoingSaveFile",
						"Cannot close outgoing audio file:\n" + t);
			}
			outgoingSaveStrm = null;
		}
	}

	/**
	 * Returns the number of people currently talking.
	 * @param excludeSelf If true, our own talker slot is not included in the count
	 * @param excludeTelephony If true, only the first 32 slots are counted, leaving out the
	 * telephony slots
	 * @return The number of talkers
	 */
	private int countTalkers(boolean excludeSelf, boolean excludeTelephony) {
		int talkerCnt = 0;
		// Slots 32 and 33 belong to the telephony bridge, so excluding telephony counts only slots
		// 0 to 31.
		int talkerLim = (excludeTelephony ? 32 : talkerAddrs.length);
		for (int i = 0; i < talkerLim; i++) {
			// This client's own address is skipped by excludeSelf. Example: slots holding myAddr
			// and one other address give 1 with excludeSelf true and 2 with false.
			if (talkerAddrs[i] == myAddr) {
				if (!excludeSelf) {
					talkerCnt++;
				}
			} else if (talkerAddrs[i] != -32767) {
				talkerCnt++;
			}
		}
		return talkerCnt;
	}
   /**
    * Silence suppression applies only when at least this many other talkers hold slots; the
    * spinner allows 0 to 6.
    */
   private int talkerSilenceLimit = 2;


   /**
    * Builds the debug parameters dialog once. Each setting is clamped to its spinner range, given
    * a model and spinner, and wired to write back into its field, so the audio path reads the new
    * value on its next packet.
    */
   private void createParametersDialog() {

      if (talkerSilenceLimit < 0 || talkerSilenceLimit > 6) {
         talkerSilenceLimit = 2;
      }
      talkerSilenceLimitModel = new SpinnerNumberModel
            (talkerSilenceLimit, 0, 6, 1);
      talkerSilenceLimitSpinner = new JSpinner(talkerSilenceLimitModel);
      talkerSilenceLimitSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            // Spinner edits change the local field only; nothing is sent to the clients table.
            talkerSilenceLimit = talkerSilenceLimitModel.getNumber().intValue();
            LogSupport.message("audio.talkerSilenceLimit = "
                  + talkerSilenceLimit);
            updateAudioParametersLabels();
         }
      });

      if (silenceSustainLimit < 0 || silenceSustainLimit > 5000) {
         silenceSustainLimit = 1500;
      }
      silenceSustainLimitModel = new SpinnerNumberModel
            (silenceSustainLimit, 0, 5000, 100);
      silenceSustainLimitSpinner = new JSpinner(silenceSustainLimitModel);
      silenceSustainLimitSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            silenceSustainLimit = silenceSustainLimitModel.getNumber().intValue();
            LogSupport.message("audio.silenceSustainLimit = "
                  + silenceSustainLimit);
            updateAudioParametersLabels();
         }
      });

      if (retainedSilenceLimit < 0 || retainedSilenceLimit > 1000) {
         retainedSilenceLimit = 20;
      }
      retainedSilenceLimitModel = new SpinnerNumberModel
            (retainedSilenceLimit, 0, 1000, 20);
      retainedSilenceLimitSpinner = new JSpinner(retainedSilenceLimitModel);
      retainedSilenceLimitSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            retainedSilenceLimit = retainedSilenceLimitModel.getNumber().intValue();
            LogSupport.message("audio.retainedSilenceLimit = "
                  + retainedSilenceLimit);
            updateAudioParametersLabels();
         }
      });

      if (nonsilenceThreshold < 0 || nonsilenceThreshold > 5000) {
         nonsilenceThreshold = 2000;
      }
      nonsilenceThresholdModel = new SpinnerNumberModel
            (nonsilenceThreshold, 0, 5000, 100);
      nonsilenceThresholdSpinner = new JSpinner(nonsilenceThresholdModel);
      nonsilenceThresholdSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            nonsilenceThreshold = nonsilenceThresholdModel.getNumber().intValue();
            LogSupport.message("audio.nonsilenceThreshold = "
                  + nonsilenceThreshold);
            updateAudioParametersLabels();
         }
      });

      // The model is built from doubles, so getNumber returns a Double; intValue truncates, which
      // matches the 50-ms step.
      if (noiseFloorSamplePeriod < 50 || noiseFloorSamplePeriod > 5000) {
         noiseFloorSamplePeriod = 500;
      }
      noiseFloorSamplePeriodModel = new SpinnerNumberModel
            (noiseFloorSamplePeriod, 50.0, 5000.0, 50.0);
      noiseFloorSamplePeriodSpinner = new JSpinner(noiseFloorSamplePeriodModel);
      noiseFloorSamplePeriodSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            noiseFloorSamplePeriod = noiseFloorSamplePeriodModel.getNumber().intValue();
            LogSupport.message("audio.noiseFloorSamplePeriod = "
                  + noiseFloorSamplePeriod);
            updateAudioParametersLabels();
         }
      });

      if (nonsilenceGainBoostThreshold < 0 || nonsilenceGainBoostThreshold > 5000) {
         nonsilenceGainBoostThreshold = 1000;
      }
      nonsilenceGainBoostThresholdModel = new SpinnerNumberModel
            (nonsilenceGainBoostThreshold, 0, 5000, 50);
      nonsilenceGainBoostThresholdSpinner = new JSpinner(nonsilenceGainBoostThresholdModel);
      nonsilenceGainBoostThresholdSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            nonsilenceGainBoostThreshold = nonsilenceGainBoostThresholdModel.getNumber().intValue();
            LogSupport.message("audio.nonsilenceGainBoost = "
                  + nonsilenceGainBoostThreshold);
            updateAudioParametersLabels();
         }
      });

      if (muteThreshold < 0 || muteThreshold > 200) {
         muteThreshold = 10;
      }
      muteThresholdModel = new SpinnerNumberModel
            (muteThreshold, 0, 200, 5);
      muteThresholdSpinner = new JSpinner(muteThresholdModel);
      muteThresholdSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            muteThreshold = muteThresholdModel.getNumber().intValue();
            LogSupport.message("audio.muteThreshold = "
                  + muteThreshold);
            updateAudioParametersLabels();
         }
      });

      // This spinner is the only one given a fixed preferred size, 60 by 21.
      if (boostPeakRestorePercentLimit < 0 
            || boostPeakRestorePercentLimit > 100) {
         boostPeakRestorePercentLimit = 50;
      }
      boostPeakRestorePercentLimitModel = new SpinnerNumberModel
            (boostPeakRestorePercentLimit, 0, 100, 5);
      boostPeakRestorePercentLimitSpinner = new JSpinner
            (boostPeakRestorePercentLimitModel);
      boostPeakRestorePercentLimitSpinner.setPreferredSize
            (new Dimension(60, 21));
      boostPeakRestorePercentLimitSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            boostPeakRestorePercentLimit =
                  boostPeakRestorePercentLimitModel.getNumber().intValue();
            updateAudioParametersLabels();
         }
      });

      if (webrtcCompressionGain < 0 || webrtcCompressionGain > 90) {
         webrtcCompressionGain = 5;
      }
      webrtcCompressionGainModel = new SpinnerNumberModel
            (webrtcCompressionGain, 0, 90, 1);
      webrtcCompressionGainSpinner = new JSpinner(webrtcCompressionGainModel);
      webrtcCompressionGainSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            webrtcCompressionGain =
                  webrtcCompressionGainModel.getNumber().intValue();
            LogSupport.message("audio.webrtcCompressionGain = "
                  + webrtcCompressionGain);
            // WebRTC settings also go to the engine at once, unlike the legacy fields, which are
            // only read during packet processing.
            setWebrtcCompressionGain(webrtcCompressionGain);
            updateAudioParametersLabels();
         }
      });

      if (webrtcTargetLevel < 0 || webrtcTargetLevel > 31) {
         webrtcTargetLevel = 6;
      }
      webrtcTargetLevelModel = new SpinnerNumberModel
            (webrtcTargetLevel, 0, 31, 1);
      webrtcTargetLevelSpinner = new JSpinner(webrtcTargetLevelModel);
      webrtcTargetLevelSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            webrtcTargetLevel = webrtcTargetLevelModel.getNumber().intValue();
            LogSupport.message("audio.webrtcTargetLevel = "
                  + webrtcTargetLevel);
            setWebrtcTargetLevel(webrtcTargetLevel);
            updateAudioParametersLabels();
         }
      });

      if (webrtcLatencyOverrideMilliSecs < 0 
            || webrtcLatencyOverrideMilliSecs > 500) {
         webrtcLatencyOverrideMilliSecs = 0;
      }
      webrtcLatencyOverrideModel = new SpinnerNumberModel
            (webrtcLatencyOverrideMilliSecs, 0, 500, 10);
      webrtcLatencyOverrideSpinner = new JSpinner(webrtcLatencyOverrideModel);
      webrtcLatencyOverrideSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            webrtcLatencyOverrideMilliSecs =
                  webrtcLatencyOverrideModel.getNumber().intValue();
            LogSupport.message("audio.webrtcLatencyOverrideMilliSecs = "
                  + webrtcLatencyOverrideMilliSecs);
            setWebrtcLatencyOverrideMilliSecs(webrtcLatencyOverrideMilliSecs);
            updateAudioParametersLabels();
         }
      });

      if (webrtcNoiseSuppressionLevel < 0 || webrtcNoiseSuppressionLevel > 3) {
         webrtcNoiseSuppressionLevel = 0;
      }
      webrtcNoiseSuppressionLevelModel = new SpinnerNumberModel
            (webrtcNoiseSuppressionLevel, 0, 3, 1);
      webrtcNoiseSuppressionLevelSpinner =
            new JSpinner(webrtcNoiseSuppressionLevelModel);
      webrtcNoiseSuppressionLevelSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            webrtcNoiseSuppressionLevel =
                  webrtcNoiseSuppressionLevelModel.getNumber().intValue();
            LogSupport.message("audio.webrtcNoiseSuppressionLevel = "
                  + webrtcNoiseSuppressionLevel);
            setWebrtcNoiseSuppressionLevel(webrtcNoiseSuppressionLevel);
            updateAudioParametersLabels();
         }
      });

      if (digitalGainLimit < 2 || digitalGainLimit > 32) {
         digitalGainLimit = 6;
      }
      digitalGainLimitModel = new SpinnerNumberModel
            (digitalGainLimit, 2, 32, 1);
      digitalGainLimitSpinner =
            new JSpinner(digitalGainLimitModel);
      digitalGainLimitSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            digitalGainLimit = digitalGainLimitModel.getNumber().intValue();
            LogSupport.message("audio.digitalGainLimit = "
                  + digitalGainLimit);
            setDigitalGainLimit(digitalGainLimit);
            updateAudioParametersLabels();
         }
      });

      if (digitalGainMin < 1.0f || digitalGainMin > 1.9f) {
         digitalGainMin = 1.5f;
      }
      // A float range of 1.0 to 1.9 in steps of 0.1; floatValue is read back, so the step can
      // carry a little rounding error.
      digitalGainMinModel = new SpinnerNumberModel
            (digitalGainMin, 1.0, 1.9f, 0.1f);
      digitalGainMinSpinner =
            new JSpinner(digitalGainMinModel);
      digitalGainMinSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            digitalGainMin = digitalGainMinModel.getNumber().floatValue();
            LogSupport.message("audio.digitalGainMin = "
                  + digitalGainMin);
            setDigitalGainMin(digitalGainMin);
            updateAudioParametersLabels();
         }
      });

      // The test buttons call playAudio and recordAudio, which delegate to the setup wizard with
      // the current engine.
      staticPlayBtn = new JButton("Play Test Message");
      staticPlayBtn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            playAudio(true);
         }
      });

      recordBtn = new JButton("Record Audio");
      recordBtn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            recordAudio();
         }
      });

      playbackBtn = new JButton("Playback Recording");
      playbackBtn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            playAudio(false);
         }
      });

      if (webrtcEchoCancellationLevel < 0 
            || webrtcEchoCancellationLevel > 2) {
         webrtcEchoCancellationLevel = 2;
      }
      webrtcEchoCancellationLevelModel = new SpinnerNumberModel
            (webrtcEchoCancellationLevel, 0, 2, 1);
      webrtcEchoCancellationLevelSpinner =
            new JSpinner(webrtcEchoCancellationLevelModel);
      webrtcEchoCancellationLevelSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            webrtcEchoCancellationLevel =
                  webrtcEchoCancellationLevelModel.getNumber().intValue();
            LogSupport.message("audio.webrtcEchoCancellationLevel = "
                  + webrtcEchoCancellationLevel);
            setWebrtcEchoCancellationLevel(webrtcEchoCancellationLevel);
            updateAudioParametersLabels();
         }
      });

      if (millisBetweenBoosts < 0 || millisBetweenBoosts > 2000) {
         millisBetweenBoosts = 200;
      }
      millisBetweenBoostsModel = new SpinnerNumberModel
            (millisBetweenBoosts, 0, 2000, 50);
      millisBetweenBoostsSpinner = new JSpinner(millisBetweenBoostsModel);
      millisBetweenBoostsSpinner.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            millisBetweenBoosts = millisBetweenBoostsModel.getNumber().intValue();
            LogSupport.message("audio.millisBetweenBoosts = "
                  + millisBetweenBoosts);
            updateAudioParametersLabels();
         }
      });

      Box parametersBox = Box.createVerticalBox();
      // The 400-pixel horizontal strut sets the dialog's minimum width, since each row is a
      // BorderLayout with its label west and its control east.
      parametersBox.add(Box.createHorizontalStrut(400));
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel talkerSilenceLimitLbl = new JPanel(new BorderLayout());
      talkerSilenceLimitLbl.add(talkerSilenceLimitLabel, BorderLayout.WEST);
      talkerSilenceLimitLbl.add(talkerSilenceLimitSpinner, BorderLayout.EAST);
      parametersBox.add(talkerSilenceLimitLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel silenceSustainLimitLbl = new JPanel(new BorderLayout());
      silenceSustainLimitLbl.add(silenceSustainLimitLabel, BorderLayout.WEST);
      silenceSustainLimitLbl.add(silenceSustainLimitSpinner, BorderLayout.EAST);
      parametersBox.add(silenceSustainLimitLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel retainedSilenceLimitLbl = new JPanel(new BorderLayout());
      retainedSilenceLimitLbl.add(retainedSilenceLimitLabel, BorderLayout.WEST);
      retainedSilenceLimitLbl.add(retainedSilenceLimitSpinner, BorderLayout.EAST);
      parametersBox.add(retainedSilenceLimitLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel nonsilenceThresholdLbl = new JPanel(new BorderLayout());
      nonsilenceThresholdLbl.add(nonsilenceThresholdLabel, BorderLayout.WEST);
      nonsilenceThresholdLbl.add(nonsilenceThresholdSpinner, BorderLayout.EAST);
      parametersBox.add(nonsilenceThresholdLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel noiseFloorSamplePeriodLbl = new JPanel(new BorderLayout());
      noiseFloorSamplePeriodLbl.add(noiseFloorSamplePeriodLabel, BorderLayout.WEST);
      noiseFloorSamplePeriodLbl.add(noiseFloorSamplePeriodSpinner, BorderLayout.EAST);
      parametersBox.add(noiseFloorSamplePeriodLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel nonsilenceGainBoostThresholdLbl = new JPanel(new BorderLayout());
      nonsilenceGainBoostThresholdLbl.add(nonsilenceGainBoostThresholdLabel, BorderLayout.WEST);
      nonsilenceGainBoostThresholdLbl.add(nonsilenceGainBoostThresholdSpinner, BorderLayout.EAST);
      parametersBox.add(nonsilenceGainBoostThresholdLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel muteThresholdLbl = new JPanel(new BorderLayout());
      muteThresholdLbl.add(muteThresholdLabel, BorderLayout.WEST);
      muteThresholdLbl.add(muteThresholdSpinner, BorderLayout.EAST);
      parametersBox.add(muteThresholdLbl);
      parametersBox.add(Box.createVerticalStrut(10));

      JPanel boostPeakRestoreRatioLbl = new JPanel(new BorderLayout());
      boostPeakRestoreRatioLbl.add(boostPeakRestorePercentLimitLabel, BorderLayout.WEST);
      boostPeakRestoreRatioLbl.add(boostPeakRestorePercentLimitSpinner, BorderLayout.EAST);
      parametersBox.add(boostPeakRestoreRatioLbl);
      parametersBox.add(Box.createVerticalStrut(10));

      JPanel millisBetweenBoostsLbl = new JPanel(new BorderLayout());
      millisBetweenBoostsLbl.add(millisBetweenBoostsLabel, BorderLayout.WEST);
      millisBetweenBoostsLbl.add(millisBetweenBoostsSpinner, BorderLayout.EAST);
      parametersBox.add(millisBetweenBoostsLbl);
      parametersBox.add(Box.createVerticalStrut(15));

      JPanel webrtcCompressionGainLbl = new JPanel(new BorderLayout());
      webrtcCompressionGainLbl.add(webrtcCompressionGainLabel, BorderLayout.WEST);
      webrtcCompressionGainLbl.add(webrtcCompressionGainSpinner, BorderLayout.EAST);
      parametersBox.add(webrtcCompressionGainLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel webrtcTargetLevelLbl = new JPanel(new BorderLayout());
      webrtcTargetLevelLbl.add(webrtcTargetLevelLabel, BorderLayout.WEST);
      webrtcTargetLevelLbl.add(webrtcTargetLevelSpinner, BorderLayout.EAST);
      parametersBox.add(webrtcTargetLevelLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel webrtcLatencyOverrideLbl = new JPanel(new BorderLayout());
      webrtcLatencyOverrideLbl.add(webrtcLatencyOverrideLabel, BorderLayout.WEST);
      webrtcLatencyOverrideLbl.add(webrtcLatencyOverrideSpinner, BorderLayout.EAST);
      parametersBox.add(webrtcLatencyOverrideLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel webrtcNoiseSuppressionLevelLbl = new JPanel(new BorderLayout());
      webrtcNoiseSuppressionLevelLbl.add(webrtcNoiseSuppressionLevelLabel, BorderLayout.WEST);
      webrtcNoiseSuppressionLevelLbl.add(webrtcNoiseSuppressionLevelSpinner, BorderLayout.EAST);
      parametersBox.add(webrtcNoiseSuppressionLevelLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel webrtcEchoCancellationLevelLbl = new JPanel(new BorderLayout());
      webrtcEchoCancellationLevelLbl.add(webrtcEchoCancellationLevelLabel, BorderLayout.WEST);
      webrtcEchoCancellationLevelLbl.add(webrtcEchoCancellationLevelSpinner, BorderLayout.EAST);
      parametersBox.add(webrtcEchoCancellationLevelLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel digitalGainLimitLbl = new JPanel(new BorderLayout());
      digitalGainLimitLbl.add(digitalGainLimitLabel, BorderLayout.WEST);
      digitalGainLimitLbl.add(digitalGainLimitSpinner, BorderLayout.EAST);
      parametersBox.add(digitalGainLimitLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel digitalGainMinLbl = new JPanel(new BorderLayout());
      digitalGainMinLbl.add(digitalGainMinLabel, BorderLayout.WEST);
      digitalGainMinLbl.add(digitalGainMinSpinner, BorderLayout.EAST);
      parametersBox.add(digitalGainMinLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel staticPlayLbl = new JPanel(new BorderLayout());
      staticPlayLbl.add(staticPlayLabel, BorderLayout.WEST);
      staticPlayLbl.add(staticPlayBtn, BorderLayout.EAST);
      parametersBox.add(staticPlayLbl);
      parametersBox.add(Box.createVerticalStrut(6));

      JPanel recordLbl = new JPanel(new BorderLayout());
      recordLbl.add(recordLabel, BorderLayout.WEST);
      recordLbl.add(recordBtn, BorderLayout.CENTER);
      recordLbl.add(playbackBtn, BorderLayout.EAST);
      parametersBox.add(recordLbl);

      // Labels carry the current values in their text, so they are filled before the dialog is
      // packed and again after every spinner change.
      updateAudioParametersLabels();

      parametersDlg = new CDialog(getAppFrame(), "Audio Parameters");
      parametersDlg.getContentPane().add(parametersBox);
      parametersDlg.pack();
      // Closing the window clears the PARAMETERS switch; the listener registered in start then
      // hides the dialog.
      parametersDlg.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent we) {
            AudioDebug.PARAMETERS.setEnabled(false);
         }
      });

   }

    private void updateAudioParametersLabels()
    {
        // Each label shows the field's name, its unit and its current value, so the text must be
        // refreshed after every spinner change.
        talkerSilenceLimitLabel.setText("talkerSilenceLimit (talkers): " + talkerSilenceLimit);
        silenceSustainLimitLabel.setText("silenceSustainLimit (millis): " + silenceSustainLimit);
        retainedSilenceLimitLabel.setText("retainedSilenceLimit (millis): " + retainedSilenceLimit);
        nonsilenceThresholdLabel.setText("nonsilenceThreshold (vol level): " + nonsilenceThreshold);
        noiseFloorSamplePeriodLabel.setText("noiseFloorSamplePeriod (millis): " + noiseFloorSamplePeriod);
        nonsilenceGainBoostThresholdLabel.setText("nonsilenceGainBoostThreshold (vol level): "
                + nonsilenceGainBoostThreshold);
        muteThresholdLabel.setText("muteThreshold (vol Level): " + muteThreshold);
        boostPeakRestorePercentLimitLabel.setText("boostPeakRestorePercentLimit: " + boostPeakRestorePercentLimit);
        millisBetweenBoostsLabel.setText("millisBetweenBoosts (ms): " + millisBetweenBoosts);
        webrtcCompressionGainLabel.setText("webrtcCompressionGain (dB compression applied above target): "
                + webrtcCompressionGain);
        webrtcTargetLevelLabel.setText("webrtcTargetLevel (dB below full-scale): " + webrtcTargetLevel);
        webrtcLatencyOverrideLabel.setText("webrtcLatencyOverride (ms): " + webrtcLatencyOverrideMilliSecs
                + " (activate w/audio.webrtc.overrideLatency)");
        webrtcNoiseSuppressionLevelLabel.setText("webrtcNoiseSuppressionLevel (0:low - 3:hi): "
                + webrtcNoiseSuppressionLevel);
        webrtcEchoCancellationLevelLabel.setText("webrtcEchoCancellationLevel (0:low - 2:hi): "
                + webrtcEchoCancellationLevel);
        digitalGainLimitLabel.setText("digitalGainLimit (2 - 32): " + digitalGainLimit);
        digitalGainMinLabel.setText("digitalGainMin (1.0 - 1.9): " + digitalGainMin);
        staticPlayLabel.setText("Play a pre-recorded (fixed) audio message.");
        recordLabel.setText("Record/Play webrtc-processed audio.");
    }

    /**
     * reports the speaker status from the playback backlog, and re-checks periodically while a backlog remains
     */
    private void evaluateSpkrStatus()
    {
        synchronized (stateLock) {
        // Backlog is the engine's unplayed speaker audio plus the longest stream waiting in the
        // receive queue.
        int backlogMillis = (engine == null ? 0 : engine.getSpkrBacklogMillis());

        if (recvQ != null)
        {
            // queued frames of 18 bytes, each 20 ms of audio
            backlogMillis += recvQ.getLongestStreamSize() / 18 * 20;
        }

        // Over 8000 ms sends status 4, over 3000 status 2, any backlog status 1, none status 0.
        // These match MEDIUM_BACKLOG_LIMIT and SMALL_BACKLOG_LIMIT, and showStatus shows 2 as
        // yellow and 4 as both yellow and red.
        if (backlogMillis > 8000)
        {
            sendStatus(4);
        }
        else if (backlogMillis > 3000)
        {
            sendStatus(2);
        }
        else if (backlogMillis > 0)
        {
            sendStatus(1);
        }
        else
        {
            sendStatus(0);
        }

        // The timer is created once and reused. The running flag keeps a second 500 ms schedule
        // from being stacked while the timer's own callback re-enters this method. The method is
        // synchronized on stateLock, so the callback waits for any caller already inside.
        if (backlogMillis > 0)
        {
            if (evaluateSpkrStatusTimer == null)
            {
                evaluateSpkrStatusTimer = new LightweightTimer(new Runnable()
                {
                    public void run()
                    {
                        evaluateSpkrStatus();
                    }
                });
            }

            if (!evaluateSpkrStatusTimerRunning)
            {
                evaluateSpkrStatusTimer.scheduleEvery(500L);
                evaluateSpkrStatusTimerRunning = true;
            }
        }
        else
        {
            if (evaluateSpkrStatusTimer != null)
            {
                evaluateSpkrStatusTimer.cancel();
                evaluateSpkrStatusTimerRunning = false;
            }

            // Once the backlog is gone, the speaker VU meter is zeroed.
            setSpkrLevel(0);
        }
        }
    }

    /** notifies all change listeners */
    protected void fireChangeEvent()
    {
        // Each listener's exception is logged and the loop goes on, so one failing listener cannot
        // block the rest.
        Debug.lockEnter(this, "fireChangeEvent", "changeListeners", changeListeners);

        synchronized (changeListeners)
        {
            Iterator iter = changeListeners.iterator();
            ChangeEvent event = new ChangeEvent(this);

            while (iter.hasNext())
            {
                ChangeListener listener = (ChangeListener) iter.next();

                try
                {
                    listener.stateChanged(event);
                }
                catch (Exception ex)
                {
                    LogSupport.exception(this, "fireChangeEvent", ex, true);
                }
            }
        }

        Debug.lockLeave(this, "fireChangeEvent", "changeListeners", changeListeners);
    }

    @Override
    public void fireChannelData(ChannelDataEvent e)
    {
        super.fireChannelData(e);
    }

    /** sends audio data on the channel of the given stream */
    protected void fireChannelData(int streamIdx, byte[] data)
    {
        // Streams use command codes 64 and up, so the index may be 0 to 191 and still fit one
        // unsigned byte.
        if ((streamIdx < 0) || (64 + streamIdx > 255))
        {
            throw new IllegalArgumentException("Invalid streamIdx: " + streamIdx);
        }

        // Data is dropped while disconnected, so callers need no connection check of their own.
        if (!connected)
        {
            return;
        }

        // Address 0 sends the data to the whole channel, not to one client.
        ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short) 0, (byte) (64 + streamIdx), data);
        fireChannelData(event);

        // The ECHO debug switch also sends a copy addressed to this client, so local playback can
        // be tested.
        if (AudioDebug.ECHO.isEnabled())
        {
            // loop the data back to ourselves
            event = ChannelDataEvent.getInstance(this, myAddr, (byte) (64 + streamIdx), data);
            fireChannelData(event);
        }
    }

    /** sends a protocol command without contents */
    protected void fireChannelData(byte op)
    {
        if (!connected)
        {
            return;
        }

        // A bare command with no body, broadcast with address 0; op 1 asks for the floor and op 2
        // releases it.
        ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short) 0, op);

        if (AudioDebug.FLOOR.show() && ((op == 1) || (op == 2)))
        {
            LogSupport.message(this, "fireChannelData", "Sent " + protocol.commandToString(op));
        }

        fireChannelData(event);
    }

    private long lastSpeakingEvent = 0;
    /**
     * Throttle interval for speaking events, set to 500 ms.
     */
    private long TIME_BETWEENSPEAKING_EVENTS = 500;
    private DeviceSelectionPanel inputSelectionPanel;
    private DeviceSelectionPanel outputSelectionPanel;
    /**
     * Passes the result of a mode switch to updateState: each caller sets it just before firing
     * the mode event and clears it right after.
     */
    private boolean switchedOK;

    /**
     * send the speaking event (with level), at most once per TIME_BETWEENSPEAKING_EVENTS milliseconds, so as not to
     * flood the network.
     */
    private void fireSpeakingEvent(short power)
    {
        if (!connected)
        {
            return;
        }

        final long time = System.currentTimeMillis();

        // Drops events within 500 ms of the last one; with sends at 0 and 300 ms, the second is
        // skipped and the next allowed send is at 500 ms.
        if (time - lastSpeakingEvent < TIME_BETWEENSPEAKING_EVENTS)
        {
            return;
        }

        lastSpeakingEvent = time;
        // Command 12 carries a single big-endian short, the level by which the short-term average
        // exceeds the long-term one.
        ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short) 0, (byte) 12);
        DataOutputStream out = null;
        try
        {
            out = event.write();
            out.writeShort(power);
            out.flush();
        }
        catch (IOException ex)
        {
            LogSupport.exception(this, "fireSpeakingEvent", ex, true);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }

        if (AudioDebug.SPEAKING.show())
        {
            System.out.println("... SPEAKING ...");
        }

        // Sent only when the stream was written without an I/O error being thrown before the send.
        this.fireChannelData(event);

    }

    /** fire streaming audio media */
    private void fireStreamingMedia(ChannelDataEvent cde)
    {
        byte[] ecelpData;
        boolean grant;
        boolean revoke;
        short talkerAddress;
        Iterator iter;
        StreamingMediaListener listener;

        // Listeners get grants, revokes and raw audio for every channel event, including control
        // commands other than grant and revoke.
        if (streamingMediaListeners == null)
        {
            return;
        }

        // Command 3 is a grant and 4 a revoke; their body starts with the talker's address, so no
        // audio payload is passed on.
        grant = (cde.getCommand() == 3);
        revoke = (cde.getCommand() == 4);

        ecelpData = cde.getContents();
        /*
         * Grant and revoke carry the talker address in their contents.
         */
        if (grant || revoke)
        {
            talkerAddress = loadShortField(ecelpData, 0);
            ecelpData = null;
        }
        else
        {
            // For other commands the sender is the talker and the contents are passed on
            // unchanged.
            talkerAddress = cde.getSourceAddress();
        }

        synchronized (streamingMediaListeners)
        {
            iter = streamingMediaListeners.iterator();

            while (iter.hasNext())
            {
                listener = (StreamingMediaListener) iter.next();

                try
                {
                    if (grant || revoke)
                    {
                        // The trailing 0 matches the media type reported by getMediaType.
                        listener.audioGrant(talkerAddress, grant, 0);
                    }
                    else
                    {
                        listener.audioData(ecelpData, talkerAddress, 0);
                    }
                }
                catch (Throwable t)
                {
                    // Each listener failure is logged and the loop continues to the next listener.
                    LogSupport.exception(this, "fireStreamingMedia", t, true);
                }
            }
        }
    }

    /** determines whether floor is full */
    private boolean floorIsFull()
    {
        // A telephony bridge may use only slots 32 and 33, two talkers in all; other clients use
        // slots 0 to 31 under maxVoIPTalkers.
        ClientInfo ci = clients.getMyClient();
        short clientAddr = (ci == null ? (short) -32767 : ci.getAddress());
        int maxTalkers;
        int firstSlot;
        int lastSlot;

        if (isTelephonyBridge(clientAddr))
        {
            firstSlot = 32;
            maxTalkers = 2;
            lastSlot = firstSlot + maxTalkers - 1;
        }
        else
        {
            firstSlot = 0;
            maxTalkers = maxVoIPTalkers;
            lastSlot = 31;
        }
        int talkerCnt = 0;

        for (int i = firstSlot; i <= lastSlot; i++)
        {
            if (talkerAddrs[i] != -32767)
            {
                talkerCnt++;
            }
        }

        // Example: maxVoIPTalkers 2 with slots 0 and 5 taken makes the floor full, so the talk
        // button is disabled and startTransmitAudioCmd refuses.
        return (talkerCnt >= maxTalkers);
    }

    /** builds text for event history message */
    private String formatEventHistory()
    {
        String msg = "Recent Event History:\n";
        long prevTime = 0;
        int histIdx;
        int oldestIdx = 0;
        int retainedIdx;
        int retainedCnt = eventHistCnt;

        // Only the last 100 events are kept. With 250 recorded, the oldest kept is at index 50 and
        // the listing wraps from 99 to 0.
        if (retainedCnt > 100)
        {
            oldestIdx = eventHistCnt % 100;
            retainedCnt = 100;
        }

        for (retainedIdx = 0, histIdx = oldestIdx; retainedIdx < retainedCnt; retainedIdx++)
        {
            msg += "  ";

            if (retainedIdx == 0)
            {
                // The first line shows millis since class load and the rest show the gap from the
                // entry before.
                msg += (eventHistTimes[histIdx] - LOAD_TIME);
            }
            else
            {
                msg += ("+" + (eventHistTimes[histIdx] - prevTime));
            }

            msg += ": " + getEventName(eventHistEvents[histIdx]) + " in " + getStateName(eventHistStates[histIdx]) + "\n";
            prevTime = eventHistTimes[histIdx];
            histIdx = (histIdx + 1) % 100;
        }

        return msg;
    }

    /** check AGC selection. @return true if automatic gain control preference */
    private boolean getEnableAGC()
    {
        return enableAGC;
    }

    /** check AGC selection. @return true if webrtc AGC preference */
    private boolean getEnableWebrtcAGC()
    {
        return enableWebrtcAGC;
    }

    /** check Boost selection. @return true if boostRestore is enabled */
    boolean getEnableBoostRestore()
    {
        return enableBoostRestore;
    }

    void setEnableBoostRestore(boolean enable)
    {
        // Writes only the preference. The field changes when the preference listener installed by
        // moduleInstalled calls preferenceChange.
        AudioBean.setPreferredGainBoost(module.getPrefix(), module.getPreferences(), enable);
    }

    protected boolean getEnablePeakLimiter()
    {
        return enablePeakLimit;
    }

    /**
     * gets event name for a code
     * 
     * @param event event code
     * 
     * @return corresponding event name
     */
    private String getEventName(int event)
    {
        // Codes outside the table print as "Event #n" instead of failing.
        if ((event >= 0) && (event < DECODE_EVENT.length))
        {
            return DECODE_EVENT[event];
        }
        else
        {
            return "Event #" + event;
        }
    }

    /**
     * Get the maximum transmit speed of the local client
     * 
     * @return the max speed, 0 without a client
     */
    private int getMaxXmitSpeed()
    {
        // Without a client the speed is 0, which selects optimization mode 9 (240-ms packets).
        Client client = getClient();
        int xmitSpeed = 0;
        if (client != null)
        {
            xmitSpeed = client.getMaxXmitSpeed();
            if (xmitSpeed < 0)
            {
                // A negative maximum is treated as 10,000,000, well above the 300,000 switch
                // point, so such clients use mode 10.
                xmitSpeed = 10000000;
            }
        }
        return xmitSpeed;
    }

    public int getMediaType()
    {
        return 0;
    }

    /** check MikeBoost selection. @return true if mike boost is enabled */
    protected boolean getMikeBoost()
    {
        if (engine == null)
        {
            return false;
        }

        // Boost is on only for a positive level; hasMikeBoost uses 0 or more to decide whether the
        // control exists at all.
        return engine.getMikeBoost() > 0;
    }

    /**
     * utility to assemble phone string pieces into pretty string
     * 
     * @param phone is phone
     * @param pin is phone pin
     * @param html iff true, then add HTML markup
     * 
     * @return phone string
     */
    private static String getPhoneString(String phone, String pin, boolean html)
    {
        String info;

        // Null and blank parts become empty strings, so an empty phone number yields an empty
        // result and the PIN is shown only when present.
        phone = ((phone == null) ? "" : phone.trim());
        pin = ((pin == null) ? "" : pin.trim());

        if (phone.equals(""))
        {
            info = "";
        }
        else
        {
            if (html)
            {
                if ("".equals(pin))
                {
                    info = i18n.getString(StringsProperties.AUDIOBEAN_HTMLPHONENOPIN, new Object[] { phone });
                }
                else
                {
                    info = i18n.getString(StringsProperties.AUDIOBEAN_HTMLPHONEWITHPIN, new Object[] { phone, pin });
                }
            }
            else
            {
                if ("".equals(pin))
                {
                    info = i18n.getString(StringsProperties.AUDIOBEAN_PHONENOPIN, new Object[] { phone });
                }
                else
                {
                    info = i18n.getString(StringsProperties.AUDIOBEAN_PHONEWITHPIN, new Object[] { phone, pin });
                }
            }

        }

        return info;
    }

    /**
     * Retrieves the webrtc AEC setting in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if webrtc echo cancellation is enabled, <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredWebrtcAEC(String prefix, Preferences preferences)
    {
        // The webrtc AEC preference defaults to true when unset.
        return preferences.getBooleanSetting(prefix + ".webrtc.aec", /* defaultValue = */true);
    }

    /**
     * Retrieves the webrtc AGC setting in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if webrtc gain control is enabled, <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredWebrtcAGC(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".webrtc.agc", /* defaultValue = */true);
    }

    /**
     * Retrieves the attribute enableBoostRestore in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if the attribute enableBoostRestore is enabled <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredGainBoost(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".enableboostRestore", /* defaultValue = */true);
    }

    /**
     * Retrieves the attribute mikeBoost in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if the attribute mikeBoost is <code>true</code>, <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredMikeBoost(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".mikeBoost", /* defaultValue = */false);
    }

    /**
     * Retrieves the preferred sample rate for microphone input.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the value on.
     * 
     */
    protected static int getPreferredMikeSampleRate(String prefix, Preferences preferences)
    {
        // The stored rate is accepted only if it is in SAMP_RATES: 22050 is kept, while 12000
        // falls back to 44100.
        int sampRate = preferences.getIntegerSetting(prefix + ".mikeSampRate", 44100);

        try
        {
            for (int i = 0; i < SAMP_RATES.length; i++)
            {
                if (sampRate == SAMP_RATES[i])
                {
                    return sampRate;
                }
            }
        }
        catch (Throwable t)
        {
            LogSupport.message(AudioBean.class, "getPreferredMikeSampleRate", "Cannot get mike sample rate: " + t);
        }

        // Not found; fall back to default
        return 44100;
    }

    /**
     * Retrieves the attribute peakLimit in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if the attribute peakLimit is enabled, <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredPeakLimiter(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".peakLimit", /* defaultValue = */true);
    }

    /**
     * Retrieves the attribute suppressSilence in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if the attribute suppressSilence is <code>true</code>, <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredSilenceSuppression(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".suppressSilence", /* defaultValue = */true);
    }

    /**
     * Retrieves the attribute muteWhenTalking in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if the attribute muteWhenTalking is enabled, <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredSpeakerMute(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".muteWhenTalking", /* defaultValue = */false);
    }

    /**
     * Retrieves the preferred sample rate for speaker output. Its default depends on the platform.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the value on.
     * 
     */
    protected static int getPreferredSpeakerSampleRate(String prefix, Preferences preferences)
    {
        // Same validation as the mike rate, but the fallback is SAMP_RATE_DEFAULT_FOR_SPKR, which
        // is 8000 on Macintosh and 44100 elsewhere.
        int sampRate = preferences.getIntegerSetting(prefix + ".spkrSampRate", SAMP_RATE_DEFAULT_FOR_SPKR);

        try
        {
            for (int i = 0; i < SAMP_RATES.length; i++)
            {
                if (sampRate == SAMP_RATES[i])
                {
                    return sampRate;
                }
            }
        }
        catch (Throwable t)
        {
            LogSupport.message(AudioBean.class, "getPreferredSpeakerSampleRate", "Cannot get speaker sample rate: " + t);
        }

        // Not found; fall back to default
        return SAMP_RATE_DEFAULT_FOR_SPKR;
    }

    protected static String getPreferredInputDevice(String prefix, Preferences preferences)
    {
        // Returns whatever the preferences hold, possibly null; engine.setInputDevice receives it
        // unchanged.
        return preferences.getSetting(prefix + ".defInputDevice");
    }

    protected static boolean getPreferredDefaultInputDevice(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".useDefInputDevice", true);
    }

    protected static String getPreferredOutputDevice(String prefix, Preferences preferences)
    {
        return preferences.getSetting(prefix + ".defOutputDevice");
    }

    /** @return our audio data provider name */
    public String getProvider()
    {
        // The provider and source names are both the fixed string "Audio".
        return "Audio";
    }

    /** @return our audio source name */
    public String getSourceName()
    {
        return "Audio";
    }

    /**
     * gets state name for a code
     * 
     * @param state module state code
     * 
     * @return corresponding state name
     */
    private String getStateName(int state)
    {
        // Codes outside the table print as "State #n".
        if ((state >= 0) && (state < DECODE_STATE.length))
        {
            return DECODE_STATE[state];
        }
        else
        {
            return "State #" + state;
        }
    }

    /**
     * get slot index for talker at specified address
     * 
     * @param talkerAddr talker address
     * 
     * @return zero-based index or -1 if not found
     */
    private int getTalkerIndex(short talkerAddr)
    {
        // Returns the first slot holding the address; since empty slots hold -32767, callers never
        // look that value up.
        for (int i = 0; i < talkerAddrs.length; i++)
        {
            if (talkerAddrs[i] == talkerAddr)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * request start of audio transmission
     */
    public boolean startTransmitAudioCmd()
    {
        // Public start command: it runs only when not in setup and the floor has room, and then
        // acts like a button press; it returns true only when that event was fired.
        synchronized (stateLock)
        {
            if (!muteForSetup)
            {
                switch (state)
                {
                    case ST_CONNECTED:
                    case ST_CONVERSING_MUTED:
                    case ST_DISCONNECTED:
                    case ST_LISTENING:
                    case ST_TALKING_MUTED:
                    case ST_DISCONNECTED_TELEPHONE:
                        // A full floor falls through to return false, so the caller can tell the
                        // request was refused.
                        if (!floorIsFull())
                        {
                            updateState(EV_BUTTON_PRESSED, null);

                            return true;
                        }
                    break;

                    default:
                    break;
                }
            }

            return false;
        }
    }

    public boolean stopAudioCmd()
    {
        // Public stop command: it acts like a button release in any state where one makes sense,
        // and otherwise returns false.
        synchronized (stateLock)
        {
            if (!muteForSetup)
            {
                switch (state)
                {
                    case ST_CONVERSING:
                    case ST_CONVERSING_MUTED:
                    case ST_DISCONNECTED:
                    case ST_RELEASING_FLOOR:
                    case ST_RELEASING_MIKE:
                    case ST_TALKING:
                    case ST_TALKING_MUTED:
                    case ST_DISCONNECTED_TELEPHONE:
                        updateState(EV_BUTTON_RELEASED, null);

                        return true;
                    default:
                    break;
                }
            }

            return false;
        }
    }

    /*  Figure out which label to use.
    */
    private String getTalkLabel(boolean talkEnabled)
    {
        // Returns the same plain talk label whatever talkEnabled is.
        return i18n.getString(StringsProperties.AUDIOBEAN_TALKPLAIN);
    }

    @Override
    public byte getTier()
    {
        // Caches the ImpsAPI lookup as a side effect before returning tier 32.
        impsApi = imps.findBest(ImpsAPI.class);
        return 32;
    }

    @Override
    public String getTrackName()
    {
        return "";
    }

    /**
     * Return true when listeners in my group have not yet quiesced.
     */
    private boolean groupListenersNotQuiesced()
    {
        // Collects this client's group members with addresses of 2 or more and asks waitForClients
        // whether any still reports a nonzero status.
        LinkedList groupClientList = new LinkedList();
        ClientInfo ci = clients.getMyClient();
        short group = ci.getGroupID();

        for (Iterator iter = clients.iterator() ; iter.hasNext() ; ) {
            ClientInfo thisClient = (ClientInfo)iter.next();

            if (thisClient.getGroupID() == group && thisClient.getAddress() >= 2)
                groupClientList.add(thisClient);
        }

        return waitForClients(groupClientList);
    }

    protected boolean hasMikeBoost(){
        if (engine == null) {
            return false;
        }
        // An engine level of 0 or more means a mike boost control exists, even when it is
        // currently off.
        return (engine.getMikeBoost() >= 0);
    }

    public boolean isInputDeviceSelectionSupported(){
        if (engine == null) {
            return false;
        }
        return (engine.isInputDeviceSelectionSupported());
    }

        /**
     * @return <CODE>true</CODE> if the microphone is currently muted.
     */
    public boolean isMuted()
    {
        return mute;
    }

    public boolean isOutputDeviceSelectionSupported(){
        if (engine == null) {
            return false;
        }
        return (engine.isOutputDeviceSelectionSupported());
    }

    /**
     * Without a telephony API no address counts as a bridge, and floorIsFull uses the VoIP slot
     * range.
     */
    private boolean isTelephonyBridge(short clientAddr)
    {
        TelephonyAPI telephony = imps.findBest(TelephonyAPI.class);

        return telephony == null ? false : telephony.isBridge(clientAddr);
    }

    private boolean isSessionTeleconferenced()
    {
        TelephonyAPI telephony = imps.findBest(TelephonyAPI.class);

        return telephony == null ? false : telephony.isConnected();
    }

    //-----------------------
    // ItemListener methods
    //-----------------------

    /** Handle item selection events (talk button push). */
    public void itemStateChanged(ItemEvent e)
    {
        Object item = e.getItem();
        if (item == talkBtn) {
            // Only the talk button's own item events are handled; other items passed in are
            // ignored.
            processTalkPushed(talkBtn.isSelected());
        }
    }

    /**
     * Component initialization.
     */
    private void jbInit() throws Exception
    {
        mikeLabel.setIcon(MIKE_ICON);
        spkrLabel.setIcon(SPKR_ICON);

        // On the Aqua look and feel the toggle is drawn as an icon button.
        if (Platform.getLAF() == Platform.LAF_AQUA) {
            talkBtn.putClientProperty("JButton.buttonType", "icon");
        }

        // The smaller margin is applied on all four sides. With an inset of 2 the button's
        // preferred size becomes 50 by 50.
        Insets    margin = talkBtn.getMargin();
        int       inset = Math.min(margin.top, margin.left);
        Dimension talkDim = new Dimension(46 + (2 * inset), 46 + (2 * inset));
        talkBtn.setMargin(new Insets(inset, inset, inset, inset));
        talkBtn.setPreferredSize(talkDim);
        // The button starts disabled; setState enables it once the state and floor allow talking.
        talkBtn.setEnabled(false);
        talkBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        talkBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
        talkBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_TALKTIP));
        AccessibilityUtils.setAccessibleName(talkBtn, ACCESSIBLE_TALK);
        talkBtn.addItemListener(this);
        talkBtn.setIconTextGap(0);
        AccessibilityUtils.initComponent(talkBtn);

        remoteTalkerDecBtn.setIcon(DEC_ICON);
        remoteTalkerDecBtn.setMaximumSize(new Dimension(14, 14));
        remoteTalkerDecBtn.setPreferredSize(new Dimension(14, 14));
        remoteTalkerDecBtn.setMinimumSize(new Dimension(14, 14));
        remoteTalkerDecBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_DECTIP));
        // The decrease and increase buttons ask the chair's remote adjustment to send commands 18
        // and 17.
        remoteTalkerDecBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                adjustRemoteMikeGain((byte) 18);
            }
        });

        remoteTalkerIncBtn.setIcon(INC_ICON);
        remoteTalkerIncBtn.setMaximumSize(new Dimension(14, 14));
        remoteTalkerIncBtn.setPreferredSize(new Dimension(14, 14));
        remoteTalkerIncBtn.setMinimumSize(new Dimension(14, 14));
        remoteTalkerIncBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_INCTIP));
        remoteTalkerIncBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                adjustRemoteMikeGain((byte) 17);
            }
        });

        // One meter per possible talker. Each is as tall as the increase button and three and a
        // half times as wide, so a 14-pixel button gives 49 by 14.
        for (int i = 0 ; i < remoteTalkerVUMeters.length ; i++) {
            remoteTalkerVUMeters[i] = new SpkrVUMeter(1);
            remoteTalkerVUMeters[i].setRange(32768);
            Dimension preferredSize = remoteTalkerIncBtn.getPreferredSize();
            preferredSize.width = (7 * preferredSize.height) / 2;
            remoteTalkerVUMeters[i].setPreferredSize(preferredSize);
        }

        // The talk button and volume panel sit on the left of the north panel, and the mike and
        // speaker VU panels fill its centre.
        setLayout(beanLayout);
        setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        northPanel.setLayout(northLayout);
        add(northPanel, BorderLayout.NORTH);
        buttonPanel.setLayout(buttonLayout);
        northPanel.add(buttonPanel, BorderLayout.WEST);
        buttonPanel.add(Box.createVerticalGlue());
        talkPanel.setLayout(new BorderLayout(4, 0));
        talkPanel.add(talkBtn, BorderLayout.CENTER);
        buttonPanel.add(talkPanel);
        buttonPanel.add(Box.createVerticalGlue());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));

        volPanel.setLayout(new BoxLayout(volPanel, BoxLayout.Y_AXIS));
        volPanel.add(Box.createVerticalGlue());
        volPanel.add(remoteTalkerIncBtn);
        volPanel.add(Box.createVerticalGlue());
        volPanel.add(remoteTalkerDecBtn);
        volPanel.add(Box.createVerticalGlue());
        volPanel.setVisible(true);

        talkPanel.add(volPanel, BorderLayout.EAST);

        // Caps the talk panel's height at its preferred height so the vertical glue, not the
        // button, absorbs extra space.
        talkPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                                               talkPanel.getPreferredSize().height));
        northPanel.add(centrePanel, BorderLayout.CENTER);
        centrePanel.setLayout(centreLayout);
        centrePanel.add(vuPanel, null);
        BoxLayout vuLayout = new BoxLayout(vuPanel, BoxLayout.Y_AXIS);
        vuPanel.setLayout(vuLayout);
        vuPanel.add(Box.createVerticalGlue());
        vuPanel.add(mikePanel, null);
        vuPanel.add(Box.createVerticalGlue());
        vuPanel.add(spkrPanel, null);
        vuPanel.add(Box.createVerticalGlue());

        int centreHeight = centrePanel.getPreferredSize().height;

        // When the meters are taller than the buttons, a strut on the east side gives the north
        // panel the meters' height.
        if (centreHeight > buttonPanel.getPreferredSize().height) {
            northPanel.add(Box.createVerticalStrut(centreHeight), BorderLayout.EAST);
        }
    }

    /**
     * Load the auxiliary list of load-test packets.
     */
    private void loadLoadTestAudioQueue()
    {
        // The master list is loaded once: from the setup wizard's recording, then from its backup,
        // split into 18-byte ECELP frames.
        if (loadTestAudio == null) {
            // Create and fill the "master" list
            loadTestAudio = new LinkedList();
            try {
                // Attempt "setup wizard" audio
                byte[] audio = new Resource(this,
                                            i18n.getString(StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIO)).load();

                if (audio == null) {
                    // If not found, attempt the backup audio
                    audio = new Resource(this, i18n.getString(StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIOBACKUP)).load();
                }

                if (audio == null) {
                    throw new RuntimeException("Cannot find load-test prerecorded audio");
                }
                // Break up into packets and add to the "master" list
                int MaxPieceSize = 18;
                // Slicing example: 40 bytes give pieces of 18, 18 and 4; a short last piece is
                // kept as is.
                for (int i = 0 ; i < audio.length ; i += MaxPieceSize) {
                    int pieceSize = audio.length - i;
                    if (pieceSize > MaxPieceSize) {
                        pieceSize = MaxPieceSize;
                    }
                    byte[] piece = new byte[pieceSize];
                    System.arraycopy(audio, i, piece, 0, pieceSize);
                    loadTestAudio.addLast(piece);
                }
            } catch (Throwable t) {
                LogSupport.exception(this, "loadLoadTestAudioQueue", t, false);
            }
        }
        // Load the auxiliary queue by copying from "master" list
        Debug.lockEnter(this, "loadLoadTestAudioQueue", "loadTestAudioQueue", loadTestAudioQueue);
        // Each call refills the working queue from the master list, so every talk spurt starts at
        // the beginning of the recording.
        synchronized (loadTestAudioQueue) {
            loadTestAudioQueue.clear();
            for (Iterator iterator = loadTestAudio.iterator() ; iterator.hasNext() ; ) {
                loadTestAudioQueue.addLast(iterator.next());
            }
        }
        Debug.lockLeave(this, "loadLoadTestAudioQueue", "loadTestAudioQueue", loadTestAudioQueue);
    }

    /**
     * Apply debug enables and audio settings depending on preferences.
     *
     * @param prefix  the application name, prepended to each key requested in this method.
     */
    public void loadPreferences(String prefix, Preferences preferences)
    {
        // Debug switches are applied before audioInit so the engine sees them when it is created.
        if (preferences.getBooleanSetting(prefix + ".loadTest", false)) {
            AudioDebug.LOAD_TEST.setEnabled(true);
        }

        if (preferences.getBooleanSetting(prefix + ".native", false)) {
            AudioDebug.NATIVE.setEnabled(true);
        }

        if (preferences.getBooleanSetting(prefix + ".useWaveAudio", false)) {
            AudioDebug.USE_WAVE_AUDIO.setEnabled(true);
        }
        audioInit();

        // Without an engine none of the saved audio settings can be applied.
        if (engine == null) {
            return;
        }

        String lastVer = preferences.getSetting("vclass.lastVersion", null);

        // On Macintosh, when the last recorded client version sorts as a string below "8.0" (for
        // example "7.5"), the saved speaker rate is dropped so the platform default applies.
        if (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH &&
                lastVer != null && lastVer.compareTo("8.0") < 0) {
            preferences.clearSetting(prefix + ".spkrSampRate");
        }

        // Restore audio devices, gain, volume, and  preferences
        try {
            // Restore audio input device (computer-specific name)
            String device = preferences.getSetting(prefix + ".defInputDevice");
            LogSupport.message(this, "loadPreferences", "audio.inputDevice = " + (device == null
                                                                                 ? "null" : device));
            // A device that cannot be set is only logged, and the remaining settings are still
            // restored.
            engine.setInputDevice(device);
        } catch (Throwable t) {
            LogSupport.message(this, "loadPreferences", "Cannot set audio input device: " + t);
        }
        try {
            // Restore audio output device (computer-specific name)
            String device = preferences.getSetting(prefix + ".defOutputDevice");
            LogSupport.message(this, "loadPreferences", "audio.outputDevice = " + (device == null
                                                                                  ? "null" : device));
            engine.setOutputDevice(device);
        } catch (Throwable t) {
            LogSupport.message(this, "loadPreferences", "Cannot set audio output device: " + t);
        }

        // Mike boost is restored only when the engine has the control.
        if (hasMikeBoost()) {
            try {
                // Restore mike-boost
                boolean boost = getPreferredMikeBoost(prefix, preferences);
                setMikeBoost(boost);
            } catch (Throwable t) {
                LogSupport.message(this, "loadPreferences", "Cannot set mike boost: " + t);
            }
        }

        if (micLevelSliderFeature != null
                && micLevelSliderFeature.isEnabled()) {
            try {
                // Restore mike gain
                int mikeGain = preferences.getIntegerSetting(prefix + ".mikeLevel", 50);
                // Saved mike and speaker levels below 10 are raised to 10, so a session never
                // starts with them silent.
                if (mikeGain < 10) {
                    mikeGain = 10;
                }
                // The engine is set first, then the slider through setMikeFeatureValue, which
                // marks the resulting echo as one to ignore.
                engine.setMikeGain(mikeGain);
                setMikeFeatureValue(mikeGain);
            } catch (Throwable t) {
                LogSupport.message(this, "loadPreferences", "Cannot set mike gain: " + t);
            }
        }

        try {
            // Restore mute-while-talking
            muteWhenTalking = getPreferredSpeakerMute(prefix, preferences);
            engine.setMuteWhenTalking(muteWhenTalking);
        } catch (Throwable t) {
            LogSupport.message(this, "loadPreferences", "Cannot set muteWhenTalking: " + t);
        }

        try {
            // Restore mike sample rate
            int rate = getPreferredMikeSampleRate(prefix, preferences);
            engine.setMikeSampRate(rate);
        } catch (Throwable t) {
            LogSupport.message(this, "loadPreferences", "Cannot set mike sample rate: " + t);
        }

        try {
            // Restore speaker sample rate
            int rate = getPreferredSpeakerSampleRate(prefix, preferences);
            engine.setSpkrSampRate(rate);
        } catch (Throwable t) {
            LogSupport.message(this, "loadPreferences", "Cannot set speaker sample rate: " + t);
        }

        if (volumeLevelSliderFeature.isEnabled()) {
            try {
                // Restore speaker volume
                int spkrVol = preferences.getIntegerSetting(prefix + ".spkrLevel", 50);
                if (spkrVol < 10) {
                    spkrVol = 10;
                }
                engine.setSpkrVolume(spkrVol);
                setSpkrFeatureValue(spkrVol);
            } catch (Throwable t) {
                LogSupport.message(this, "loadPreferences", "Cannot set speaker volume: " + t);
            }
        }

        // The legacy processing switches default to true when unset.
        enableAGC = preferences.getBooleanSetting(prefix + ".agc", true);
        enableBoostRestore = preferences.getBooleanSetting(
                prefix + ".enableboostRestore", true);
        enablePeakLimit = preferences.getBooleanSetting(prefix + ".peakLimit",
                                                        true);

        // Eavesdrop is started last, after devices, rates and levels have been set.
        engine.startEavesdrop();
    }

    private short loadShortField(byte[] buffer, int fieldOff)
    {
        // Big-endian short from two bytes: 0x01 and 0x02 give 258, and 0xFF and 0xFF give -1. The
        // low byte is masked so its sign does not spread.
        return (short)((buffer[fieldOff] << 8) + (buffer[fieldOff + 1] & 0xFF));
    }

    /**
     * Deliver some load-test data packets.
     */
    private void loadTestTimerTask()
    {
        Debug.lockEnter(this, "loadTestTimerTask", "loadTestAudioQueue", loadTestAudioQueue);
        synchronized (loadTestAudioQueue) {
            // An empty queue ends the spurt with EV_MIKE_STOPPED, as if the mike had closed.
            if (loadTestAudioQueue.isEmpty()) {
                // Nothing left to send
                ignoreTimeOut = false;
                updateState(EV_MIKE_STOPPED, null);
                loadTestAudioStarted = false;
            } else {
                // Otherwise, send the next aggregated packet
                if (!loadTestAudioStarted) {
                    // The first send of a run raises EV_MIKE_STARTED, so the state machine moves
                    // on as for real mike input.
                    updateState(EV_MIKE_STARTED, null);
                    loadTestAudioStarted = true;
                }

                int frameCnt;
                // Mode 9 sends 12 frames (240 ms); otherwise minMillisPerPacket / 20 frames, so 60
                // ms gives 3 frames, or 54 bytes.
                if (optimizationMode == 9) {
                    frameCnt = 12;
                } else {
                    frameCnt = minMillisPerPacket / 20;
                }
                int packetLen = frameCnt * 18;
                byte[] packet = new byte[packetLen];
                // Each frame moves to the tail as it is copied, so the recording loops until
                // releaseMike clears the queue.
                for (int packetOff = 0 ; packetOff < packetLen ;
                        packetOff += 18) {
                    byte[] ecelpData = (byte[])loadTestAudioQueue.removeFirst();
                    loadTestAudioQueue.addLast(ecelpData);
                    System.arraycopy(ecelpData, 0, packet, packetOff,
                                     18);
                }

                // Send the aggregated packet
                if (myTalkerIdx != -1) {
                    // Nothing is sent without a talker slot, but the timer keeps running.
                    fireChannelData(myTalkerIdx, packet);
                }

                // The next start time moves forward by the audio length just sent, so the average
                // rate stays real-time even if one send is late.
                loadTestTimerDesiredStart += (frameCnt * 20);

                // Schedule next packet to be sent at the right time.
                if (loadTestTimerDesiredStart <= Platform.currentTimeMillis()) {
                    // It's late, send the next packet as soon as possible.
                    loadTestTimer.scheduleIn(1);
                } else {
                    // Otherwise, wait until the desired start time.
                    loadTestTimer.scheduleAt(loadTestTimerDesiredStart);
                }
            }
        }
        Debug.lockLeave(this, "loadTestTimerTask", "loadTestAudioQueue", loadTestAudioQueue);
    }

    /**
     * Called when the value of the mike feature has changed; rechecks feature value and invokes
     * appropriate methods to handle it.
     */
    public void mikeLevelChanged()
    {
        // Post-decrement: an ignore count of 1 swallows one callback and leaves 0. A slider value
        // equal to the last programmatic setting is also skipped.
        synchronized(this){
          // See if we can ignore it
          if (ignoreMikeLevelChanges-- > 0 ||
              micLevelSliderFeature == null ||
              mikeFeatureSetting == micLevelSliderFeature.getValue().intValue()) {
              return;
          }

          // Okay, so we can't ignore the mike level change
          ignoreMikeLevelChanges = 0;
          mikeFeatureSetting = -1;
        }

        if (AudioDebug.GAIN.show()) {
            LogSupport.message(this, "mikeLevel_stateChanged", "Mike slider set to: " +
                               micLevelSliderFeature.getValue() + "%");
        }

        if (engine != null) {
            int percent = micLevelSliderFeature.getValue().intValue();

            // The mic-level menu items follow the slider, as in adjustLocalMikeGain.
            if (percent <= 1) {
                module.disableAdjustMicLevelDownMenuItem();
                module.enableAdjustMicLevelUpMenuItem();
            } else if (percent >= 99) {
                module.disableAdjustMicLevelUpMenuItem();
                module.enableAdjustMicLevelDownMenuItem();
            } else {
                module.enableAdjustMicLevelDownMenuItem();
                module.enableAdjustMicLevelUpMenuItem();
            }

            engine.setMikeGain(micLevelSliderFeature.getValue().intValue());
        }
    }

    
    /**
     * Called by the module when we're installed
     * 
     * @param      mod  module
     */
    void moduleInstalled(AudioModule mod)
    {
        // Installs the module only when it differs, then listens for changes to each audio
        // preference.
        if (module != mod)
            setModule(mod);
        
        /*
         * Route changes of any of these preferences through preferenceChange().
         */
        preferenceChangeListener = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent e)
            {
                preferenceChange(e);
            }
        };
        
        Preferences prefs = mod.getPreferences();
        String prefix = mod.getPrefix();
        prefs.addSettingChangeListener(prefix+".mikeSampRate", preferenceChangeListener);
        prefs.addSettingChangeListener(prefix+".spkrSampRate", preferenceChangeListener);
        prefs.addSettingChangeListener(prefix+".muteWhenTalking", preferenceChangeListener);
        // The mike boost key is watched only when the engine has the control; moduleUninstalled
        // removes it under the same check.
        if (hasMikeBoost())
            prefs.addSettingChangeListener(prefix+".mikeBoost", preferenceChangeListener);
        prefs.addSettingChangeListener(prefix+".agc", 
                preferenceChangeListener);
        prefs.addSettingChangeListener(prefix+".webrtc.agc", 
                preferenceChangeListener);
        prefs.addSettingChangeListener(prefix+".peakLimit",
                preferenceChangeListener);
        prefs.addSettingChangeListener(prefix+".enableboostRestore", 
                preferenceChangeListener);
        
        // Once an engine exists, the boost UI and both sliders are synced with it.
        if (engine != null)
        {
            module.exposeMikeBoostUI(hasMikeBoost());
            updateMikeLevelSlider();
            updateSpkrLevelSlider();        
        }
    }
    
    /**
     * Called by the module when we're uninstalled
     * 
     * @param      mod  module
     */
    protected void moduleUninstalled(AudioModule mod)
    {
        // Removes exactly the listeners that moduleInstalled added, using the same keys and the
        // same boost check.
        Preferences prefs = mod.getPreferences();
        String prefix = mod.getPrefix();
        prefs.removeSettingChangeListener(prefix+".mikeSampRate", preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix+".spkrSampRate", preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix+".muteWhenTalking", preferenceChangeListener);
        if (hasMikeBoost())
            prefs.removeSettingChangeListener(prefix+".mikeBoost", preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".agc", 
                preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".webrtc.agc", 
                preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".peakLimit", 
                preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".enableboostRestore", 
                preferenceChangeListener);
                
    }
    

    /* ==================> Client Events <================== */
    

    /**
     * This event is fired when a new participant is added to the virtual space.
     *
     * @param  event  the add client event
     */
    @Override
    public void onAddClient(ClientEvent event)
    {
        //The AudioBean does not consume this event and thus requires no implementation.
    }


    /* ==================> ChannelDataListener Implementation <================== */


    /**
     * Handle the reception of a channel data event. A channel data event
     * represents something in regard to an audio stream such as the starting
     * or stopping of that audio stream transmission.
     *
     * @param  cde  the channel data event
     */
    public void onChannelData(ChannelDataEvent cde)
    {
        // Masked to 0..255 so stream commands 128 and up are not treated as negative.
        int         cmd = cde.getCommand() & 0xFF;


        /*
         * Control commands below 64, other than the speaker start, stop and
         * announce messages, are handled directly here.
         */
        if (cmd < 64 &&
                cmd != 3 &&
                cmd != 4 &&
                cmd != 13)
        {
            // Control commands other than 3, 4 and 13 are handled at once and never reach the
            // receive queue.
            switch (cmd)
            {
                case 5:
                {
                    // Command 5 carries the status list that sendStatus broadcasts.
                    processStatusChanged(cde);
                    break;
                }


                case 7:
                {
                    // Command 7 requests status. Unless the IGNORE_STATUS_REQ switch is set, the
                    // cached status is reset to -1 so evaluateSpkrStatus resends it even if
                    // unchanged.
                    if (spkrStatus != -1
                            && AudioDebug.IGNORE_STATUS_REQ.isEnabled())
                    {
                        LogSupport.message(this, "onChannelData",
                                "Ignoring STATUS_REQ");
                    }
                    else
                    {
                        spkrStatus = -1;
                        evaluateSpkrStatus();
                    }

                    break;
                }
                
                case 8:
                {
                    // Command 8 must carry exactly one byte, the target audio mode.
                    if (cde.size() != 1)
                    {
                        //Ignore invalid amount of bytes.
                        String errorInfo = "Invalid ChangeAudioMode message recieved,"
                                + " " + cde.size() + " bytes recieved, 1 expected.";
                        LogSupport.error(this, "onChannelData", errorInfo);
                    }
                    else
                    { 
                        byte mode = (cde.getContents())[0];
                        // Mode 2 is telephone and 1 is VoIP; other values are logged.
                        if (mode != 2
                                && mode != 1)
                        {
                            String errorInfo = "Invalid ChangeAudioMode request,"
                                    + " mode=" + Integer.toHexString(mode & 0xFF);
                            LogSupport.error(this, "onChannelData", errorInfo);
                        }

                        // Mode switches can show dialogs, so the switch runs on the Swing thread;
                        // the remote switch passes false for interactive, so no confirmation
                        // appears.
                        Runnable switcher = new Runnable()
                            {
                                public void run()
                                {
                                    if (mode == 2)
                                    {
                                        // switchedOK hands the result to updateState, which reads
                                        // it while handling the mode event.
                                        switchedOK = switchModeToTelephone(false);
                                        updateState(EV_PHONE_MODE_ENTERED,  
                                            Boolean.FALSE);
                                    }
                                    else
                                    {
                                        switchedOK = switchModeToVoIP(false);
                                        updateState(EV_PHONE_MODE_EXITED, 
                                            Boolean.FALSE);
                                    }
                                    switchedOK = false;
                                }
                            };
                        SwingRunnerSupport.invokeLater(switcher);
                    }
                    
                    break;
                }
                
                /*
                 * Reset the optimization mode and update the audio pipeline.
                 */
                case 11:
                {
                    // Command 11 resets the optimization mode; updateOptimizationMode then resends
                    // the current one and sets the mike packet length again.
                    synchronized (stateLock)
                    {
                        //pipeline transition
                        optimizationMode = 0;
                        updateOptimizationMode();
                    }
                    
                    break;
                }

                case 16:
                {
                    // Command 16 is the acknowledgement of a volume adjustment from the adjusted
                    // client.
                    processVolAck(cde.getSourceAddress());
                    break;
                }


                case 17:
                {
                    if (micLevelSliderFeature != null)
                    {
                        // Remembers the old slider value so the peak baseline can move by the same
                        // step the boost applied.
                        int oldIncValue = micLevelSliderFeature.getValue();
                        adjustLocalMikeGain(cde.getSourceAddress(), 1.1f);
                        
                        /*
                         * The peak limit is only tracked when useLegacy() is true.
                         */
                        if (useLegacy() && 
                            micLevelSliderFeature.getValue() > lastPeakLimit)
                        {
                            // Legacy only: if the boosted gain rises above lastPeakLimit, the
                            // baseline rises by the full step, for example 50 to 55 moves a
                            // baseline of 50 to 55.
                            lastPeakLimit += 
                              micLevelSliderFeature.getValue() - oldIncValue;
                
                        }
                    }

                    break;
                }


                case 18:
                {
                    if (micLevelSliderFeature != null)
                    {
                        int oldDecValue = micLevelSliderFeature.getValue();
                        adjustLocalMikeGain(cde.getSourceAddress(), 0.9f);
                        
                        /*
                         * The peak limit is only tracked when useLegacy() is true.
                         */
                        if (useLegacy() && 
                            micLevelSliderFeature.getValue() < lastPeakLimit)
                        {
                            // A cut below the baseline lowers it by the same step, so later
                            // restore caps follow the chair's change.
                            lastPeakLimit -= oldDecValue -  
                               micLevelSliderFeature.getValue();
                
                        }
                    }

                    break;
                }


                default:
                {
                    LogSupport.error(this, "onChannelData",
                            "Illegal AudioProtocol command code: " + cmd);
                }
            } // end switch
            
            // Control commands stop here and are not queued or passed to streaming listeners.
            return;
        } // end if


        /*
         * Speaker start, stop and announce messages: log them and pass
         * audio grants on to content capture.
         */
        if (cmd < 64)
        {
            // Commands 3, 4 and 13 start with a talker address, read for the debug log.
            short address = loadShortField(cde.getContents(), 0);
            ClientInfo  ci;

            if (AudioDebug.FLOOR.show())
            {
                ci = clients.get(address);

                LogSupport.message(this, "onChannelData", "Received " +
                        protocol.commandToString(cde.getCommand()) + " for " +
                        (ci == null ? "#" + address : ci.getDisplayName()));
            }

            if (contentCaptureProvider.get().isCapturingData())
            {
                // Capture learns of grants (3) and of revokes and announcements as not-granted.
                contentCapture.sendAudioGrant(address,
                        (cde.getCommand() == 3));
            }
        }

        // While muted, audio commands (64 and up) are dropped, but floor commands are still queued
        // so talker slots stay correct.
        if (recvQ == null)
            LogSupport.error(this, "onChannelData", "No receive queue");
        else if (!mute || cde.getCommand() < 64)
            recvQ.queueEvent(cde);
        
        /*
         * Convert the ChannelDataEvent to a StreamingMediaEvent and
         * dispatch that event to any listeners of StreamingMediaAPI.
         */
        fireStreamingMedia(cde);
    }

    /**
     * Lets onInput stop copying capture buffers to the wizard.
     */
    public void recordingComplete()
    {
        nowRecording = false;
    }
    
    /**
     * Called when the audio recorder thread produces an audio capture buffer.
     * Passes it to the setup wizard while recording and on to the transmit
     * queue when that queue is in service.
     * 
     * @param  ie  an audio input 
     */
    public void onInput(InputEvent ie)
    {
        // While recording, each capture buffer also goes to the wizard before the normal path.
        if (nowRecording)
                audioSetupWizard.onInput(ie);
        
        try
        {
            Debug.lockEnter(this, "onInput", "stateLock", stateLock);
            // With a transmit queue, input is queued and delivered later through onTransmit.
            synchronized (stateLock)
            {
                if (xmitQ != null)
                {
                    xmitQ.queueEvent(ie);
                    return;
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "onInput", "stateLock", stateLock);
        }

        /*
         * If the inputs arrive when the transmit queue is not in service, then
         * we're still in some state of initialization, and don't have
         * an effective way to buffer them...
         */
        switch (ie.getKind())
        {
            // Input kinds: 3 is samples, 4 mike started, 5 mike stopped; without a queue they go
            // straight to updateState.
            case 3:
                updateState(EV_MIKE_SAMPLES, ie);
                break;


            case 4:
                // A fresh mike start resets the AGC gain so the last spurt's gain does not carry
                // over.
                runningGain = 1;
                updateState(EV_MIKE_STARTED, null);
                break;


            case 5:
                updateState(EV_MIKE_STOPPED, null);
                break;


            default:
                String msg = "Invalid input event code: " + ie.getKind();
                LogSupport.exception(this, "onInput", new RuntimeException(msg), false);
        }
    }


    /* ==================> ReceiveListener Implementation <================== */


    /**
     * Called whenever the receive queue needs to pass along a new processed
     * audio receive event.
     *
     * @param  cde  the audio event
     */
    public void onReceive(ChannelDataEvent cde)
    {
        // Events drained after channel-down are dropped.
        if (recvQ == null)
            return;
        
        if (AudioDebug.GENERAL.show())
            LogSupport.message(this, "onReceive", cde.toString());

        int cmd = cde.getCommand() & 0xFF;

        // Stream commands carry audio for slot cmd - 64.
        if (cmd >= 64)
            updateState(EV_SPKR_SAMPLES, cde);
        else if (cmd == 3 ||
                 cmd == 4)
        {
            byte[] contents = cde.getContents();
            // Grants and revokes carry the talker address first; it is compared with this client's
            // address to pick the ME or OTHER event.
            short who = loadShortField(contents, 0);

            if (who == myAddr)
            {
                if (cmd == 3)
                    updateState(EV_FLOOR_GRANTED_ME, contents);
                else
                    updateState(EV_FLOOR_REVOKED_ME, contents);
            }
            else
            {
                if (cmd == 3)
                    updateState(EV_FLOOR_GRANTED_OTHER, contents);
                else
                    updateState(EV_FLOOR_REVOKED_OTHER, contents);
            }
        }
        else if (cmd == 13)
        {
            // Command 13 announces the current speaker for follow-the-speaker listeners.
            announceSpeaker(cde);
        }
        else
            LogSupport.error(this, "onReceive", "Invalid ChannelDataCommand code: " + cmd);
    }

    
    /**
     * Pass speaker information on to any interested accessibility listeners.
     * 
     * @param cde
     *            the incoming channel data event
     */
    private void announceSpeaker(ChannelDataEvent cde)
    {
        DataInputStream in = null;
        
        try
        {
            in = cde.read();
            // The body is a single big-endian short, the speaker's address.
            Short speaker = in.readShort();
            followTheSpeakerAPIImpl.fireSpeakerChanged(speaker);
        }
        catch (IOException ex)
        {
            LogSupport.exception(this, "announceSpeaker", ex, true);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }            
        }
    }

    

    /**
     * Called when a participant is removed from the virtual environment. This
     * method checks for the case of a presenter leaving -- in that situation
     * any pending audio volume ack event based on that presenter's floor status
     * is cancelled.
     *
     * @param  event  the remove client event
     */
    @Override
    public void onRemoveClient(ClientEvent event)
    {
        short clientAddr = event.getAddress();

        // A client that leaves while an adjustment to it is pending clears the pending mark, so
        // the chair's buttons come back.
        if (clientAddr == volAckPending)
            processVolAck(clientAddr);

        // When this client itself is removed, all status indicators are cleared.
        if (event.isMe())
            clearStatusIndicators();

        ClientInfo  ci = clients.get(clientAddr);

        if (ci != null)
            participantStatus.remove(ci);
    }


    /* ======================> TransmitListener Implementation <====================== */


    /**
     * Called whenever the transmit queue has an audio transmit
     * event ready for delivery.
     *
     * @param  ie  the audio input data
     */
    public void onTransmit(InputEvent ie)
    {
        InputEvent  temp;
        
        /*
         * Deliver any held-back event before handling this one.
         */
        if (pending != null)
        {
            // Any held-back event is delivered first, by recursion, so the order of mike events is
            // kept.
            temp = pending;
            pending = null;
            onTransmit(temp);
        }

        switch (ie.getKind())
        {
            case 3:
                /*
                 * When this is the first input since audio started and only
                 * one VoIP talker is allowed, hold it back until the next
                 * event arrives.
                 */
                if (first && maxVoIPTalkers < 2)
                {
                    // With one VoIP talker allowed, the first sample packet after a start is held
                    // and goes out just before the next event.
                    pending = ie;
                    first = false;
                }
                else
                    updateState(EV_MIKE_SAMPLES, ie);
                break;


            case 4:
                // Marks the next sample packet as the first one of the spurt.
                first = true;
                updateState(EV_MIKE_STARTED, ie);
                break;


            case 5:
                updateState(EV_MIKE_STOPPED, ie);
                break;


            default:
                LogSupport.error(this, "onTransmit", "Unsupported ChannelDataEvent operation - " +
                        ie.getKind());
        }
    }



    private void openOutgoingSaveFile()
    {
        // Opens a save file only under the SAVE_OUTGOING switch and only if none is open.
        if (outgoingSaveStrm == null &&
                AudioDebug.SAVE_OUTGOING.isEnabled())
        {
            File    outgoingSaveFile = null;
            String  tempDir;

            try
            {
                tempDir = System.getProperty("java.io.tmpdir");

                // Uses the first free name from outgoing.1 to outgoing.999 in the temp directory;
                // if all exist, outgoing.999 is written over.
                for (int i=1; i < 1000; i++)
                {
                    outgoingSaveFile = new File(tempDir, "outgoing." + i);

                    if (!outgoingSaveFile.exists())
                        break;
                }

                outgoingSaveStrm =
                        new BufferedOutputStream(new FileOutputStream(outgoingSaveFile));

                LogSupport.message("ECELP audio file written to: " +
                        outgoingSaveFile.getAbsolutePath());
            }
            catch (Throwable t)
            {
                LogSupport.error(this, "openOutgoingSaveFile",
                                 "Cannot create outgoing save file:\n" + t);
                // On failure no file is kept, and the outgoing path checks for null before
                // writing.
                outgoingSaveStrm = null;
            }
        }
    }

    /**
     * Rebuilds the audio items of the breakout tray submenu from the current
     * floor, selection and moderator state.
     *
     * @return true if any item was added to the submenu
     */
    private boolean populateAudioSubmenu()
    {
        boolean isPopulated = false;
        
        // Every managed item is removed first, so reopening the menu never duplicates entries.
        audioSubmenu.remove(audioSubmenuSeparator);
        audioSubmenu.remove(this.remoteMuteWhenTalkingMenuItem);
        audioSubmenu.remove(this.remoteUnmuteWhenTalkingMenuItem);
        audioSubmenu.remove(waitForListenersMenuItem);
        audioSubmenu.remove(waitForSelectedListenersMenuItem);
        audioSubmenu.remove(remoteModeChangeMenuItem);

        boolean groupVoIPMembersSelected = false;
        remoteMuteWhenTalkingClient = null;
        remoteModeChangeClient = null;
        
        Chair chair = ChairProtocol.getChair(clients);
        // The moderator is whoever the chair record marks as this client.
        final boolean isModerator = (chair != null && chair.isMe());
        
        if (selector != null && clients.getMyClient() != null)
        {
            short group = clients.getMyClient().getGroupID();
            List<CRParticipant> selectedClients = selector.getSelectedParticipants();
            
            for (CRParticipant part : selectedClients)
            {
                // Skips selections from other rooms and addresses below 2.
                if (part.getRoom().getID() != group || part.getID() < 2)
                    continue;
                
                short clientAddr = part.getID();
                int clientMode = 0;

                if (module != null)
                    clientMode = module.getAudioMode(clientAddr);

                // Any selected client not in mode 2 counts as a VoIP member, which enables the
                // wait-for-selected item.
                if (clientMode != 2)
                {
                    groupVoIPMembersSelected = true;
                    break;
                }
            }

            /*
             * If we're the moderator and have the selection narrowed to 
             * one person, then remember that client for the remote mute when
             * talking and mode change items.
             */
            if (isModerator && selectedClients.size() == 1)
            {
                // Per-client remote controls appear only when the moderator has exactly one
                // participant selected.
                short clientAddr = selectedClients.get(0).getID();
                ClientInfo ci = clients.get(clientAddr);
                int clientMode = 0;

                if (module != null)
                    clientMode = module.getAudioMode(clientAddr);

                /*
                 * Mute when talking is offered when telephony is disabled
                 * or the client is in mode 1.
                 */
                if ( !module.isTelephonyEnabled() || 
                     clientMode == 1 )
                    remoteMuteWhenTalkingClient = ci;

                /*
                 * The mode change is offered for clients in mode 1 or 2.
                 */
                if (clientMode == 1 || clientMode == 2)
                    remoteModeChangeClient = ci;
                    
            }
        }

        /*
         * Add the wait-for-listeners menu item(s) if we have the floor and
         * are not muted for the audio setup wizard.
         */
        if (haveTheFloor && !muteForSetup)
        {
            // Wait-for-listeners needs the floor and is hidden during audio setup.
            audioSubmenu.add(waitForListenersMenuItem);
            isPopulated = true;
            
            if (groupVoIPMembersSelected)
                audioSubmenu.add(waitForSelectedListenersMenuItem);
        }


        if (isModerator)
        {
            /*
             * Offer mute or unmute when talking, depending on the selected
             * client's current setting.
             */            
            if (remoteMuteWhenTalkingClient != null)
            {
                // A separator is added only between groups that both have items.
                if (isPopulated)
                    audioSubmenu.add(audioSubmenuSeparator);
    
                // The item offered is the opposite of the client's current "audioMuteWhenTalking"
                // setting.
                boolean isMuted = remoteMuteWhenTalkingClient.
                        getProperty("audioMuteWhenTalking", false);
                
                audioSubmenu.add(isMuted 
                        ? this.remoteUnmuteWhenTalkingMenuItem
                        : this.remoteMuteWhenTalkingMenuItem);
                isPopulated = true;
            }
    
            /*
             * The mode change option is only available when telephony is
             * enabled; it is disabled while the client is a talker.
             */
            if (module.isTelephonyEnabled() && 
                remoteModeChangeClient != null)
            {
                String itemText = null;
                short addr = remoteModeChangeClient.getAddress();
                int clientMode = 0;
                
                if (module != null)
                    clientMode = module.getAudioMode(addr);
    
                if (clientMode == 2)
                {
                    itemText = i18n.getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGEVOIP);
                }
                else if (clientMode == 1)
                {
                    itemText =
                        i18n.getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGETELEPHONE);
                }
                if (itemText != null)
                {
                    if (isPopulated && remoteMuteWhenTalkingClient == null)
                        audioSubmenu.add(audioSubmenuSeparator);
    
                    // The mode change item is disabled while the client holds a talker slot.
                    remoteModeChangeMenuItem.setEnabled(getTalkerIndex(addr) < 0);
                    remoteModeChangeMenuItem.setText(itemText);
                    audioSubmenu.add(remoteModeChangeMenuItem);
                    isPopulated = true;
                }
            }
        }
    
        return isPopulated;
    }
    
    private void preferenceChange(PropertyChangeEvent e)
    {
        if (engine == null)
            return;
        
        String prop = e.getPropertyName();
        // ".webrtc.agc" is tested before ".agc" because both keys end with ".agc"; in the other
        // order the WebRTC change would land in enableAGC.
        if (prop.endsWith(".mikeSampRate"))
        {
            engine.setMikeSampRate(
                    Preferences.integerValue(e.getNewValue(),
                            44100));
        }
        else if (prop.endsWith(".spkrSampRate"))
        {
            engine.setSpkrSampRate(
                    Preferences.integerValue(e.getNewValue(),
                            SAMP_RATE_DEFAULT_FOR_SPKR));
        }
        else if (prop.endsWith(".mikeBoost"))
        {
            setMikeBoost(Preferences.booleanValue(e.getNewValue(), false));
        }
        else if (prop.endsWith(".muteWhenTalking"))
        {
            // The new setting goes to the engine and to this client's shared property, where the
            // moderator's menu reads it.
            muteWhenTalking = Preferences.booleanValue(e.getNewValue(), false);

            engine.setMuteWhenTalking(muteWhenTalking);
            
            ClientInfo me = clients.getMyClient();
            if (me != null)
                me.setProperty("audioMuteWhenTalking", muteWhenTalking);
        }
        else if (prop.endsWith(".webrtc.agc"))
        {
            enableWebrtcAGC = Preferences.booleanValue(e.getNewValue(), true);
        }
        else if (prop.endsWith(".agc"))
        {
            enableAGC = Preferences.booleanValue(e.getNewValue(), true);
        }
        else if (prop.endsWith(".enableboostRestore"))
        {
            enableBoostRestore = Preferences.booleanValue(e.getNewValue(), true);
        }
        else if (prop.endsWith(".peakLimit"))
        {
            enablePeakLimit = Preferences.booleanValue(e.getNewValue(), true);
            // Changing the peak limiter also resets the AGC gain, so the new rule starts from
            // unity.
            runningGain = 1.0f;
        }
    }
    private void processStatusChanged(ChannelDataEvent cde) {
        try {
            // Layout: a short count, then for each entry a short address and a byte status, as
            // written by sendStatus.
            DataInputStream str = cde.read();
            short count = str.readShort();

            for (short i = 0; i < count; i++) {
                short address = str.readShort();
                byte status = str.readByte();

                ClientInfo ci = clients.get(address);

                if ((ci != null) && AudioDebug.STATUS.show()) {
                    LogSupport.message(this, "processStatusChanged", AudioProtocol.decodeStatus(status) + " received for "
                            + ci.getDisplayName());
                }

                // Display talker status changes unless they originated with this
                // machine.
                if ((ci != null) && (ci != clients.getMyClient())) {
                    // This client's own status is skipped, since sendStatus already showed it
                    // locally.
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
        // Events raised while code is setting the button are ignored.
        if (!settingButtonState) {
            if (muteForSetup) {
                return; // ignore while the mike is muted for setup
            }

            // User toggles go to the state machine. The VoIP mode items are disabled while the
            // talk button is pressed.
            if (buttonUpdatesPending < 1) {
                if (pressed) {
                    updateState(EV_BUTTON_PRESSED, null); // talk pressed

                    //disable audio-voip menu item
                    audioVoipFeature.setEnabled(false);
                    audioVoip2Feature.setEnabled(false);

                } else {
                    updateState(EV_BUTTON_RELEASED, null); // talk released

                    //enable audio-voip menu item
                    audioVoipFeature.setEnabled(true);
                    audioVoip2Feature.setEnabled(true);
                }
            } else {
                // A toggle during pending updates is undone by setting the feature back, with
                // settingButtonState set to block the echo.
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
            // Only the address being waited for clears the mark; the state is then refreshed to
            // re-enable the buttons.
            if (who == volAckPending) {
                volAckPending = -32767;
                refreshButtonState();
            }
        }
        Debug.lockLeave(this, "processVolAck", "stateLock", stateLock);
    }

    // Set the maximum number of talkers allowed across all clients; only
    // the moderator may do so.
    public boolean setMaximumTalkersCmd(int maxTalkersParameter) {
        // Accepts 1..6 from a moderator; the new value goes through the shared
        // "audioMaxVOIPTalkers" property, which every client, including this one, applies in
        // propertyChange.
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
        // The owner is the client whose property changed; some properties act only when it is this
        // client.
        short addr = clients.getPropertyOwner(event.getSource());
        String pName = event.getPropertyName();

        if (GroupwareDebug.EVENTS.show()) {
            LogSupport.message(this, "propertyChange", event.toString() + ": " + event.getPropertyName() + "("
                    + event.getOldValue() + "->" + event.getNewValue() + ")");
        }

        // "audioFloor" on this client grants or withdraws permission to talk.
        if (pName.equals("audioFloor") && (addr == clients.getMyAddress())) {
            ClientInfo me = clients.getMyClient();
            if (me.getProperty("audioFloor", false)) {
                updateState(EV_TALKING_ALLOWED, null); // floor acquired
            } else {
                updateState(EV_TALKING_BANNED, null); // floor lost
            }

        } else if (pName.equals("audioMaxVOIPTalkers")) {
            // The new maximum reaches the optimization mode and the talk button at once.
            maxVoIPTalkers = clients.getProperty("audioMaxVOIPTalkers", 1);
            updateOptimizationMode();
            refreshButtonState();

        } else if (pName.equals("audioMaxVOIPTalkersLimit")) {
            maxVoIPTalkersLimit = clients.getProperty("audioMaxVOIPTalkersLimit", 6);
            // A lowered limit also caps the current maximum.
            if (maxVoIPTalkers > maxVoIPTalkersLimit) {
                maxVoIPTalkers = maxVoIPTalkersLimit;
                updateOptimizationMode();
            }
            refreshButtonState();

        } else if (pName.equals("audioMinMillisPerPacket")) {
            minMillisPerPacket = clients.getProperty("audioMinMillisPerPacket", 20);
            if (minMillisPerPacket <= 20) {
                minMillisPerPacket = 20;
            } else if (minMillisPerPacket >= 240) {
                minMillisPerPacket = 240;
            } else {
                // Values between the bounds round up to a multiple of 20: 50 becomes 60 and 60
                // stays 60.
                minMillisPerPacket = ((minMillisPerPacket) + 20 - 1) / 20 * 20;
            }

            // Optimization mode 10 takes the packet size directly.
            if ((optimizationMode == 10) && (engine != null)) {
                // Only mode 10 uses minMillisPerPacket; mode 9 always uses 240.
                engine.setMikeMillisPerPacket(minMillisPerPacket);
            }

        } else if (pName.equals("audioMuteWhenTalking") && (addr == clients.getMyAddress())) {
            ClientInfo me = clients.getMyClient();

            // A chair change to this client's mute-when-talking flag is saved as the local
            // preference and shown in a warning, but only while connected.
            if ((muteWhenTalking != me.getProperty("audioMuteWhenTalking", false)) && connected) {
                muteWhenTalking = !muteWhenTalking;
                Preferences prefs = module.getPreferences();
                prefs.setSetting(module.getPrefix() + ".muteWhenTalking", muteWhenTalking);
                ModalDialog.showMessageDialogAsync(10, getAppFrame(), i18n.getString(muteWhenTalking
                        ? StringsProperties.AUDIOBEAN_SPKRSMUTEDBYCHAIR : StringsProperties.AUDIOBEAN_SPKRSUNMUTEDBYCHAIR,
                        new Object[]{LabelProps.get(clients, "Label.moderator")}), i18n
                        .getString(StringsProperties.AUDIOSYSTEM_WARNINGTITLE), JOptionPane.WARNING_MESSAGE);
            }

        } else if (pName.equals("chair")) {
            // Loss of chair while not holding the floor clears the status indicators; keeping the
            // floor leaves them alone.
            boolean wasOldChair = false;
            boolean isNewChair = false;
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
                // Chair changes are applied on the Swing thread: the volume panel is shown only to
                // the chair and the telephony UI is refreshed.
                public void run() {
                    Chair chair = ChairProtocol.getChair(clients);
                    volPanel.setVisible(chair.isMe());
                    updateTelephonyUI();
                }
            });

        } else if (pName.equals("audioWebrtcCompressionGain")) {
            // Shared tuning values come from the clients table; the dialog's spinners are updated
            // only once the dialog exists.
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
            // Same pattern as the other shared tuning values.
            boostPeakRestorePercentLimit = clients.getProperty("audioBoostPeakRestorePercent", 50);

            try {
                if (parametersDlg != null) {
                    SwingRunnerSupport.invokeLater(new Runnable() {
                        public void run() {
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
        // Sets the ignore flag before cancelling, so a timeout already in flight sees it and is
        // dropped.
        ignoreTimeOut = true;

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
            // Re-applying the current state rebuilds the button from the current flags without
            // changing state.
            setState(state);
        }
        Debug.lockLeave(this, "refreshButtonState", "stateLock", stateLock);
    }

    // Release the audio floor (op 2 is FLOOR_RELEASE).
    private void releaseFloor() {
        // The SUPPRESS, STALL and DELAY switches are debug paths: they skip or postpone the
        // release command so watchdog recovery can be tested.
        if (AudioDebug.SUPPRESS_FLOOR_RELEASE.isEnabled()) {
            startWatchdog(5000);
            stateMessage("Suppressing AudioProtocol.FLOOR_RELEASE");
        } else if (AudioDebug.STALL_FLOOR_RELEASE.isEnabled()) {
            startWatchdog(5000);

            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                    fireChannelData((byte) 2);
                }
            }).scheduleIn(15000L);
        } else if (AudioDebug.DELAY_FLOOR_RELEASE.isEnabled()) {
            startWatchdog(10000);

            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                    fireChannelData((byte) 2);
                }
            }).scheduleIn(5000L);
        } else {
            // Normal path: arm a 5-second watchdog, then send op 2; the server's revoke then moves
            // the state on.
            startWatchdog(5000);
            stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
            fireChannelData((byte) 2);
        }
    }

    // Release the mike
    private void releaseMike() {
        // Clears the timeout flag and drops retained silence before stopping the mike.
        timedOutReleasingMike = false;
        clearQueuedECELP();

        // In load test the queue is emptied, so the next timer run fires EV_MIKE_STOPPED instead
        // of the engine doing so.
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
                // Normal path: arm the watchdog, then stop input; the engine's stop event
                // completes the release.
                startWatchdog(5000);
                stateMessage("Calling engine.stopInput()");
                engine.stopInput();
            }
        }

        // The save file covers a single talk spurt and is closed here.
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
        // Removing NULL_ADDRESS would look up an empty slot, so it is refused.
        if (talkerAddr == -32767) {
            throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");
        }

        int talkerIdx = getTalkerIndex(talkerAddr);

        // An unknown talker is only logged.
        if (talkerIdx < 0) {
            ClientInfo ci = clients.get(talkerAddr);
            LogSupport.message(this, "removeTalker", "Talker not found: "
                    + ((ci == null) ? "Unknown" : ci.getDisplayName()));
        } else {
            talkerAddrs[talkerIdx] = -32767;
            updateTalkerDesc();
        }
    }

    private static final int NO_TALKER = -1;
    /**
     * Equals Short.MIN_VALUE + 1, -32767, the same value as NULL_ADDRESS, which volAckPending uses
     * for "nothing pending".
     */
    private static final short NO_VOL_ACK_PENDING = Short.MIN_VALUE + 1;

    /**
     * Send a request for the floor.
     *
     */
    private void requestFloor() {
        // The SUPPRESS, DENY, STALL and DELAY switches are debug paths that drop, fake-deny or
        // postpone the floor request.
        if (AudioDebug.SUPPRESS_FLOOR_REQUEST.isEnabled()) {
            startWatchdog(5000);
            stateMessage("Suppressing AudioProtocol.FLOOR_REQUEST"); //$NON-NLS-1$
        }

        else if (AudioDebug.DENY_FLOOR_REQUEST.isEnabled()) {
            startWatchdog(5000);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Faking floor request denial"); //$NON-NLS-1$
                    updateState(EV_FLOOR_REVOKED_ME, null);
                }
            }).scheduleIn(2500);
        }

        else if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled()) {
            startWatchdog(5000);
        }

        else if (AudioDebug.DELAY_FLOOR_REQUEST.isEnabled()) {
            startWatchdog(10000);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Firing AudioProtocol.FLOOR_REQUEST"); //$NON-NLS-1$
                    fireChannelData((byte) 1);
                }
            }).scheduleIn(5000);
        }

        else {
            // Normal path: arm the 5-second watchdog, then send op 1; the grant or revoke comes
            // back through onReceive.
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
        // Clears the timeout flag and drops retained silence so the new spurt starts clean.
        timedOutRequestingMike = false; // A previous request to the server may have timed out.
        clearQueuedECELP(); // Initialize for new audio stream.
        // Load test replaces the mike: the recording is queued and the timer sends it from 1 ms
        // from now.
        if (AudioDebug.LOAD_TEST.isEnabled()) {
            loadLoadTestAudioQueue();

            if (loadTestTimer == null) {
                loadTestTimer = new LightweightTimer(new Runnable() {
                    public void run() {
                        loadTestTimerTask();
                    }
                });
            }

            loadTestTimerDesiredStart = Platform.currentTimeMillis() + 1;
            loadTestTimer.scheduleAt(loadTestTimerDesiredStart);
        }

        else if (AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled()) {
            startWatchdog(5000);
            stateMessage("Suppressing engine.startInput()"); //$NON-NLS-1$
        }

        else if (AudioDebug.DENY_MIKE_REQUEST.isEnabled()) {
            startWatchdog(5000);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Faking mike request denial"); //$NON-NLS-1$
                    updateState(EV_MIKE_STOPPED, null);
                }
            }).scheduleIn(2500);
        }

        else if (AudioDebug.STALL_MIKE_REQUEST.isEnabled()) {
            startWatchdog(5000);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Calling engine.startInput()"); //$NON-NLS-1$
                    engine.startInput();
                }
            }).scheduleIn(5100);
        }

        else if (AudioDebug.DELAY_MIKE_REQUEST.isEnabled()) {
            startWatchdog(10000);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Calling engine.startInput()"); //$NON-NLS-1$
                    engine.startInput();
                }
            }).scheduleIn(5000);
        }

        else {
            // Normal path: arm the watchdog and start input; the engine's started event goes on to
            // ST_CONVERSING or ST_TALKING.
            startWatchdog(5000);

            stateMessage("Calling engine.startInput()"); //$NON-NLS-1$
            engine.startInput();
        }
    }

    public void savePreferences(String prefix, Preferences preferences) {
        // Without an engine, nothing is saved.
        if (engine == null) {
            return;
        }

        // Levels are saved only while their sliders are enabled, so an unsupported control does
        // not overwrite the saved value.
        if (micLevelSliderFeature != null && micLevelSliderFeature.isEnabled()) {
            preferences.setSetting(prefix + ".mikeLevel", micLevelSliderFeature.getValue().intValue()); //$NON-NLS-1$
        }

        try {
            if (engine.isInputDeviceSelectionSupported()) {
                String device = engine.getInputDevice();

                // A null device clears the key, so the next load falls back to the engine's
                // choice.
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

        // The processing switches and debug switches are saved every time.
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
            // Device selection is refused while a floor or mike request or release is in progress,
            // or while talking.
            switch (state) {
                case ST_AWAITING_FLOOR:
                case ST_AWAITING_MIKE:
                case ST_CONVERSING:
                case ST_CONVERSING_MUTED:
                case ST_RELEASING_FLOOR:
                case ST_RELEASING_MIKE:
                case ST_TALKING:
                case ST_TALKING_MUTED:
                    ModalDialog.showMessageDialogAsync(10, getAppFrame(),
                            i18n.getString(StringsProperties.AUDIOBEAN_INPUTSELECTIONWHILETALKINGMSG),
                            i18n.getString(StringsProperties.AUDIOBEAN_AUDIOSETUPERRORCAP), 0);
                    return;
            }
        }

        String title = i18n.getString(StringsProperties.AUDIOBEAN_INPUTSELECTIONDLGTITLE);
        EasyDialog d = new EasyDialog(getAppFrame(), title);

        JButton okBtn = d.makeButton(1);
        // OK starts disabled; the panel gets the button and can enable it once a device is chosen.
        okBtn.setEnabled(false);
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Applying may change the input device, so the boost UI and mike slider are
                // rebuilt from the engine.
                inputSelectionPanel.apply();

                module.exposeMikeBoostUI(AudioBean.this.hasMikeBoost());
                updateMikeLevelSlider();
            }
        });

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
        d.show();
        engine.resumeSpkr();
    }

    /**
     * Checks whether the selected listeners have not yet quiesced.
     *
     * @return the result of waiting for the selected clients, or false if there is no selector
     */
    private boolean selectedListenersNotQuiesced() {
        // Without a selector nobody is selected, so nothing holds the mike muted.
        List<ClientInfo> who = null;
        boolean result = false;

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
        // Each packet is encoded with the shared encoder and sent on this client's talker stream,
        // then written to the save file if one is open.
        byte[] ecelpData = mikeCodec.encode(samples);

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
        // A status equal to the last one sent is not sent again.
        if (status == spkrStatus) {
            return;
        }

        spkrStatus = status;
        // The local indicator is updated before the broadcast.
        showStatus(clients.getMyClient(), status);

        try {
            ChannelDataEvent cde = ChannelDataEvent.getInstance(this, (short) 0, (byte) 5);
            DataOutputStream ostr = cde.write();

            // A list with one entry: count 1, this client's address, the status byte.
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
        Chair chair = ChairProtocol.getChair(clients);

        // Only the chair sends volume adjustments.
        if (!chair.isMe()) {
            return;
        }

        Debug.lockEnter(this, "sendVolumeAdjustment", "stateLock", stateLock);
        synchronized (stateLock) {
            // A valid target is sent the command and recorded as pending; refreshButtonState then
            // disables the adjust buttons until processVolAck.
            if (who != NO_VOL_ACK_PENDING) {
                ChannelDataEvent cde = ChannelDataEvent.getInstance(this, who, op);
                fireChannelData(cde);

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
        // The count goes up before the update is posted, so processTalkPushed already sees a
        // pending update when the toggle event arrives.
        BUTTON_UPDATES_PENDING.incrementAndGet(this);
        // The message number is passed along so the deferred log entry can name the call that
        // queued it.
        final int deferredFrom = stateMessage(context + " InvokeLater");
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
        // The variant without an icon passes null, which updateButton applies as "no icon".
        setButtonState(context, talkEnabled, talkSelected, null, talkText, talkTip, volAdjEnabled, telModeBtnEnabled);
    }

    /**
     * Setup the audio bean.
     *
     * @param theClient a <code>Client</code> value
     */
    public void setClient(Client theClient) {
        // Registers this bean as protocol handler and listener for channel data, channel state and
        // client events.
        setClient(theClient, new AudioProtocol(false), this, this, this);
        clients.addPropertyChangeListener("chair", this);

        // The permission delegate listens to the permission property, both for clients and by
        // default.
        clients.addPropertyChangeListener(audioPermissionDelegate.getPropertyName(), (byte) 0, audioPermissionDelegate);

        clients.addDefaultPropertyChangeListener(audioPermissionDelegate.getPropertyName(), (byte) 0,
                audioPermissionDelegate);

        // A separate provider turns the audio properties into session annotations.
        clients.addPropertyChangeListener((byte) 0, new AudioAnnotationProvider());

        remoteMuteWhenTalkingMenuItem.setText(i18n.getString(StringsProperties.AUDIOBEAN_MUTESELECTEDTALKERSSPKRS));
        remoteMuteWhenTalkingMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Each remote mute item confirms with the moderator, then sets the selected
                // client's shared property; that client's propertyChange applies it.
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

        // Both wait items share one listener; it checks the event source to tell them apart.
        waitForListenersMenuItem.setText(
                i18n.getString(StringsProperties.AUDIOBEAN_WAITFORLISTENERS,
                        new Object[] { LabelProps.get(clients, "Label.participants") })); //$NON-NLS-1$
        waitForListenersListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean beginMuting = false;

                // Muting starts only while holding the floor and only when some listener still
                // reports a nonzero status; showStatus unmutes when all are clear.
                if (haveTheFloor) {
                    waitForSelected = e.getSource() == waitForSelectedListenersMenuItem;
                    beginMuting = waitForSelected ? selectedListenersNotQuiesced() : groupListenersNotQuiesced();

                    if (beginMuting) {
                        updateState(EV_MIKE_MUTED, null);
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
                // Toggles the selected client between mode 2 and mode 1 by sending command 8 with
                // a one-byte mode to that client.
                if (remoteModeChangeClient == null) {
                    return;
                }

                short addr = remoteModeChangeClient.getAddress();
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
                byte op = 8;
                byte[] data = new byte[] { mode };
                ChannelDataEvent event = ChannelDataEvent.getInstance(this, target, op, data);
                fireChannelData(event);
            }
        };
        remoteModeChangeMenuItem.addActionListener(remoteModeChangeListener);

        audioSubmenu.setText(i18n.getString(StringsProperties.AUDIOMODULE_MENUTEXT));

        // The submenu is rebuilt on each selection, so it always matches the current floor and
        // selection.
        audioSubmenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent me) {
            }

            public void menuDeselected(MenuEvent me) {
            }

            public void menuSelected(MenuEvent me) {
                populateAudioSubmenu();
            }
        });
    }

    public void start()
    {
        // start must run before any channel event. It creates the decoders and the slot table that
        // addTalker and the speaker path index.
        selector = imps.findBest(ParticipantSelectorAPI.class);

        // Initialize data structures
        for(int i = 0; i < 34; ++i){
            spkrCodecs[i] = new ECELPCodec();
            // Short.MIN_VALUE + 1 is -32767, the empty-slot marker.
            talkerAddrs[i] = Short.MIN_VALUE + 1;
        }

        // Watchdog timer
        watchdogTimer =
            new LightweightTimer(
                new Runnable()
                {
                    public void run()
                    {
                        // The watchdog turns expiry into EV_TIMEOUT; startWatchdog arms it and
                        // quenchWatchdog cancels it.
                        updateState(EV_TIMEOUT, null);
                    }
                });


        // Optimization timer
        if (!isPlayback()){
            // The speed monitor reschedules itself every second; channel-up starts it and
            // channel-down cancels it. Playback sessions get none.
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

        // Features are created before jbInit and before any engine, so audioInit and updateButton
        // can rely on them.
        createFeatures();

        // Build audio UI components
        try {
            jbInit();
        } catch(Exception ex) {
            LogSupport.exception(this, "AudioBean", ex, true);
        }

        imps.provideAPI(StreamingMediaAPI.class, this);

        // Listen for parameter dialog enable property changes
        AudioDebug.PARAMETERS.addPropertyChangeListener(
                new PropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent e){
                        // The dialog is built on the first switch change and shown or hidden by
                        // the switch, after the spinners are synced with the fields.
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
        // Notifications fire only on a real change, so repeated grants or revokes do not send
        // duplicates.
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
        if(engine == null){
            return;
        }

        // Boost is all or nothing: 100 or 0. Listeners are notified after the engine is set.
        engine.setMikeBoost(boost ? 100 : 0);
        fireChangeEvent();
    }

    private void setMikeLevel(int level){
        if (micLevelVUFeature != null){
            micLevelVUFeature.setPeakAudioLevel(level);

            if(level > 0){
                // Each nonzero level restarts the 500-ms timer, which zeroes the meter once levels
                // stop.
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
        // Setting the same module again is a no-op.
        if(this.module == module){
            return;
        }

        this.module = module;
    }

    public void setMuted(boolean muted){
        // Muting also clears the speaker meter; onChannelData checks the flag to drop incoming
        // audio.
        mute = muted;
        if (muted)
            setSpkrLevel(0);
    }

    protected static void setPreferredWebrtcAEC(String prefix,
            Preferences preferences, boolean setting) {
        preferences.setSetting(prefix + ".webrtc.aec", setting);
    }

    protected static boolean getPreferredAGC(String prefix, Preferences preferences) {
        return preferences.getBooleanSetting(prefix + AGC_PREF, AGC_DEFAULT);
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

    public static void setPreferredInputDevice_MAC_OSX(String prefix,
            Preferences preferences, int macDeviceID){
        // On Mac OS X the device preference may hold a numeric device ID under the same key.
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

    private void setState(int newState)
    {
        Debug.lockEnter(this, "setState", "stateLock", stateLock);

        synchronized(stateLock){
            // Called from updateState and refreshButtonState, both of which already hold
            // stateLock; the monitor is reentrant.
            stateMessage(
                getStateName(state) + " -> " +
                    getStateName(newState));

            state = newState;

            // The adjust buttons are enabled only when no adjustment is pending and another talker
            // holds a slot.
            boolean thereExistsARemoteMikeToAdjust =
                volAckPending == Short.MIN_VALUE + 1 &&
                    countTalkers(true, false) > 0;

            boolean talkEnabled;
            String talkLabel;

            switch(state){
                case ST_AWAITING_FLOOR: // ST_AWAITING_FLOOR
                    setButtonState(
                        "ST_AWAITING_FLOOR", // DEBUG
                        false, // talkEnabled
                        true, // talkSelected
                        GET_FLOOR_LABEL, // talkText
                        NULL_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust,// remoteMikeAdjEnabled
                        false); // telModeBtnEnabled
                    break;

                case ST_AWAITING_MIKE: // ST_AWAITING_MIKE
                    setButtonState(
                        "ST_AWAITING_MIKE", // DEBUG
                        false, // talkEnabled
                        true, // talkSelected
                        START_LABEL, // talkText
                        NULL_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust, // remoteMikeAdjEnabled
                        false); // telModeBtnEnabled
                    break;

                case ST_CONNECTED: // ST_CONNECTED
                case ST_LISTENING: // ST_LISTENING
                    // In idle states the button is enabled only with permission, no stuck release
                    // and room on the floor.
                    talkEnabled =
                        talkingAllowed &&
                        !awaitingFloorRelease &&
                        !floorIsFull();

                    talkLabel = getTalkLabel(talkEnabled);

                    if(state == ST_CONNECTED){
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
                        // While listening, the tooltip names the current talker or says several
                        // are talking.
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
                    // Leaving a talk state clears both VU meters.
                    setMikeLevel(0);
                    setSpkrLevel(0);
                    break;

                case ST_CONVERSING: // ST_CONVERSING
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

                case ST_CONVERSING_MUTED: // ST_CONVERSING_MUTED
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

                case ST_DISCONNECTED:
                case ST_DISCONNECTED_TELEPHONE:
                    // talkEnabled is computed but the button is passed false, so it stays disabled
                    // while disconnected.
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

                case ST_RELEASING_FLOOR: // ST_RELEASING_FLOOR
                    setButtonState(
                        "ST_RELEASING_FLOOR", // DEBUG
                        false, // talkEnabled
                        false, // talkSelected
                        RELEASE_FLOOR_LABEL, // talkText
                        NULL_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust,
                        false); // telModeBtnEnabled
                    break;

                case ST_RELEASING_MIKE: // ST_RELEASING_MIKE
                    setButtonState(
                        "ST_RELEASING_MIKE", // DEBUG
                        false, // talkEnabled
                        false, // talkSelected
                        STOP_LABEL, // talkText
                        NULL_TIP, // talkTip
                        thereExistsARemoteMikeToAdjust,
                        false); // telModeBtnEnabled
                    break;

                case ST_TALKING: // ST_TALKING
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

                case ST_TALKING_MUTED: // ST_TALKING_MUTED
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

                case ST_TELEPHONE: // ST_TELEPHONE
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

                default:
                    String msg = "No code for state " + state;
                    LogSupport.exception(
                        this, "setState", new RuntimeException(msg), false);
                    break;
            }
        }

        Debug.lockLeave(this, "setState", "stateLock", stateLock);
    }

    public void setUpAudio()
    {
        // Setup is refused during a request, release or active talking; otherwise the mute flag is
        // set under the lock so talk requests stop at once.
        synchronized(stateLock){
            switch(state){
                case ST_AWAITING_FLOOR:
                case ST_AWAITING_MIKE:
                case ST_CONVERSING:
                case ST_RELEASING_FLOOR:
                case ST_RELEASING_MIKE:
                case ST_TALKING:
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

        // The stepped-away API is told that setup is running, and is always told when it ends in
        // the finally block.
        SteppedAwayAPI awayAPI = imps
                .findBest(SteppedAwayAPI.class);
        try{
            if (awayAPI != null) {
                awayAPI.setSettingUpAudio(true);
            }

            if (engine == null) {
              LogSupport.error("engine is NULL");
            }

            // The bean stops listening to input so the wizard owns the mike, and it reattaches
            // afterwards.
            engine.removeInputListener(this);

            // Slider values are saved before the wizard, which may replace them through
            // setAudioSetupMicLevel and setAudioSetupSpkrLevel.
            audioSetUpMicSetting = micLevelSliderFeature.getValue();
            audioSetUpSpkrSetting = volumeLevelSliderFeature.getValue();

            // Stop input while the setup wizard runs
            engine.forceStopInput();

            audioSetupWizard.run(engine, this);

            engine.addInputListener(this);

            // Eavesdrop restarts after the wizard, as loadPreferences started it.
            engine.startEavesdrop();

            setMikeFeatureValue(audioSetUpMicSetting);
            setSpkrFeatureValue(audioSetUpSpkrSetting);

            refreshButtonState();
        } catch(Throwable t) {
            LogSupport.exception(this, "setUpAudio", t, true);
        } finally {
            if(awayAPI != null)
            {
                awayAPI.setSettingUpAudio(false);
            }
        }
        // Cleared after the finally block, so talk requests resume even if the wizard failed.
        muteForSetup = false;
    }

    private void playAudio(boolean useCannedAudio)
    {
        try {
            if(engine == null)
            {
                LogSupport.error(this, "playAudio", "engine is NULL");
            }
            else
            {
                // Test playback runs through the wizard: canned audio, or the last recording.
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
                // Recording starts only when not already recording; recordingComplete clears the
                // flag.
                nowRecording = audioSetupWizard.recordAudio(engine, this);
            }
        } catch(Throwable t) {
            LogSupport.exception(this, "recordAudio", t, true);
        }
    }

    protected void setAudioSetupSpkrLevel(int level) {
        // Replaces the value setUpAudio restores when the wizard ends.
        audioSetUpSpkrSetting = level;
    }

    protected void setAudioSetupMicLevel(int level) {
        audioSetUpMicSetting = level;
    }


    public void showMaxTalkersDialog() {
        if (engine == null || module == null) {
            return;
        }
        // With WebRTC in use and AEC turned off, the echo-off wording is shown instead.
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
        blurb.setSize(new Dimension(400, Integer.MAX_VALUE));

        // The slider runs from 1 to the larger of the limit and the current value, so a current
        // value above the limit can still be shown.
        JSlider slider = new AccessibleTextSlider(
                1, Math.max(maxVoIPTalkersLimit, maxVoIPTalkers), maxVoIPTalkers);
        // Major ticks every (limit - 1) / 8 + 1: a limit of 6 gives 1 and 32 gives 4.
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

        // Caps the dialog's preferred width at 500 pixels.
        EasyDialog d = new EasyDialog(parent, title) {
            public Dimension getPreferredSize() {
                Dimension prefSize = super.getPreferredSize();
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
                // A changed value goes to the shared property, which every client applies in
                // propertyChange.
                clients.setProperty("audioMaxVOIPTalkers", new Integer(newMaxTalkers));
            }
        }
    }

    private void showStatus(ClientInfo ci, int status) {
        try {
            // Yellow marks status 2 or 4, and red marks 3 or 4.
            ci.setProperty("audioYellowStatus", status == 2 || status == 4);
            ci.setProperty("audioRedStatus", status == 4 || status == 3);

            participantStatus.put(ci, ShortList.get((short) status));

            // Is there somebody talking or somebody tuning?
            if (state == ST_CONVERSING_MUTED || state == ST_TALKING_MUTED) {
                // While muted waiting for listeners, each status update re-checks them, and the
                // mike is unmuted once none reports a nonzero status.
                boolean keepMuting = waitForSelected ?
                        selectedListenersNotQuiesced()
                        : groupListenersNotQuiesced();
                if (!keepMuting) {
                    updateState(EV_MIKE_UNMUTED, null);
                }
            }
        } catch (Throwable t) {
        }
    }

    private void spkrLevelChanged() {
        synchronized (this) {
            // Same ignore logic as mikeLevelChanged, for echoes of setSpkrFeatureValue.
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
            // A user change goes straight to the engine volume.
            engine.setSpkrVolume(volumeLevelSliderFeature.getValue());
        }
    }

    private void startWatchdog(int delay) {
        // A watchdog already scheduled is left alone; a new one clears the ignore flag so its
        // timeout is handled.
        if (delay > 0 && !watchdogTimer.isScheduled()) {
            ignoreTimeOut = false;
            watchdogTimer.scheduleIn(delay);
            stateMessage("Watchdog timer set at " + delay);
        }
    }

    private int stateMessage(String msg) {
        int msgNum = 0;
        if (AudioDebug.STATE.show()) {
            // Numbers the message only when STATE debug is on; otherwise it returns 0.
            LogSupport.message(new StringBuilder().append(msgNum = msgNumber++).append(": ").append(msg).toString());
        }
        return msgNum;
    }

    private boolean switchModeToTelephone(boolean interactive) {
        TelephonyAPI telephony = imps.findBest(TelephonyAPI.class);
        // Without telephony the switch fails and the menus stay in VoIP form.
        if (telephony == null) {
            updateMenuForVoip(true);
            return false;
        }

        // The interactive path asks for confirmation, with the dial-in text chosen by role and by
        // which numbers exist.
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
            // The chair sees both numbers when the moderator number differs from the
            // participant's.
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

            // Any choice other than 0 cancels the switch and restores the VoIP menus.
            if (which != 0) {
                updateMenuForVoip(true);
                return (false);
            }
        }

        if (telephony != null) {
            // Mode 2 is telephone; the menus then offer the switch back.
            telephony.setAudioMode(2);
        }

        updateMenuForVoip(false);

        return (true);
    }

    private void updateMenuForVoip(boolean voip) {
        // In VoIP mode the phone items are hidden, and the VoIP items are published only while the
        // session has a teleconference.
        broker.setFeaturePublished(audioPhoneFeature, (!voip));
        broker.setFeaturePublished(audioPhone2Feature, (!voip));

        boolean sessionTeleconferenced = isSessionTeleconferenced();
        broker.setFeaturePublished(audioVoipFeature, (voip) && (sessionTeleconferenced));
        broker.setFeaturePublished(audioVoip2Feature, (voip) && (sessionTeleconferenced));
    }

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
            // With no phone numbers at all, a no-phone message is shown.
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

            // Any choice other than 0 cancels the switch and keeps the telephone menus.
            if (selectedValue != 0) {
                updateMenuForVoip(false);
                return (false);
            }
        }

        // Mode 1 is VoIP.
        telephony.setAudioMode(1);

        updateMenuForVoip(true);

        return (true);
    }

    public void talkHotKey() {
        SwingRunnerSupport.invokeLater(
                new Runnable() {
                    public void run() {
                        // Clicking the toggle raises its item event, which goes through the same
                        // path as a mouse click.
                        talkBtn.doClick();
                    }
                });
    }


    protected void toggleAudioMode() {
        // Does nothing unless telephony is enabled for the module; otherwise it flips the mode and
        // reports the result through switchedOK.
        boolean enabled = module == null ? false : module.isTelephonyEnabled();
        boolean isTelephoneMode = module == null ? false : module.isTelephoneMode();

        if (!enabled) {
            return;
        }

        if (!isTelephoneMode) {
            switchedOK = switchModeToTelephone(true);
            updateState(EV_PHONE_MODE_ENTERED, true);
        } else {
            switchedOK = switchModeToVoIP(true);
            updateState(EV_PHONE_MODE_EXITED, true);
        }

        switchedOK = false;
    }

    void updateMikeLevelSlider() {
        if (micLevelSliderFeature == null) {
            return;
        }

        try {
            // A negative gain means the engine has no mike level control, so the slider is
            // disabled at 0.
            int mikeGain = engine == null ? -1 : engine.getMikeGain();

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
            // The meter shows the level after AGC, the packet actually sent.
            setMikeLevel(volumeLevel(samples));
        }
    }

    void updateSpkrLevelSlider() {
        try {
            // A negative volume disables the speaker slider at 0.
            int spkrVolume = engine == null ? -1 : engine.getSpkrVolume();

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

    private void setMikeFeatureValue(int level) {
        synchronized (this) {
            // The counter and setting are set before the feature is, so the callback this raises
            // is recognized and ignored.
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

    private void setSpkrFeatureValue(int level) {
        synchronized (this) {
            ignoreSpkrLevelChanges++;
            spkrFeatureSetting = level;
        }
        volumeLevelSliderFeature.setValue(level);
        // The engine volume is set here too: 1 or less forces 0, and 99 or more forces 100, so the
        // slider's ends are true mute and full volume.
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
                engine.setSpkrVolume(volumeLevelSliderFeature.getValue());
            }
        }

    }

   /**
    * Processes an event passed by some protocol handler and changes the
    * module's state as appropriate. This calls any necessary routines and takes
    * care of all of the control logic required for audio.
    *
    * @param eventCode
    *           event code
    * @param eventData
    *           additional information for the event, if any
    */
   private void updateState(int eventCode, Object eventData)
   {
      // The whole dispatch holds stateLock; setState, refreshButtonState and processVolAck
      // re-enter it. Engine calls and network sends also run under this lock.
      Debug.lockEnter(this, "updateState", "stateLock", stateLock);
      synchronized (stateLock)
      {
         // show a summary of what we're handling and update the event history
         String operation = "Got " + getEventName(eventCode) + " in " + getStateName(state);
         stateMessage(operation);
         // Ring buffer write: with 205 events recorded, this one goes to index 5.
         int histIdx = eventHistCnt++ % 100;
         eventHistEvents[histIdx] = eventCode;
         eventHistStates[histIdx] = state;
         eventHistTimes[histIdx] = System.currentTimeMillis();
         // process the event and calculate the next state
         String diagnostic;
         byte[] floorData;
         short talkerAddr;
         int talkerIdx;
         boolean interactive;

         // break dispatch leaves the outer switch, skipping the code after an inner switch, such
         // as the final ST_DISCONNECTED in EV_CHANNEL_DOWN or sample handling in EV_MIKE_SAMPLES.
         dispatch:
         switch (eventCode)
         {
            // Press from an idle state asks for the floor; from a muted state it unmutes; while
            // disconnected it opens audio setup.
            case EV_BUTTON_PRESSED :
               // talk button pressed
               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_AWAITING_MIKE :
                  case ST_CONVERSING :
                  case ST_RELEASING_FLOOR :
                  case ST_RELEASING_MIKE :
                  case ST_TALKING :
                  case ST_TELEPHONE :
                     diagnostic = "Button pressed in state " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  case ST_CONNECTED :
                  case ST_LISTENING :
                     // Focus is remembered so updateButton can return it once the button is
                     // enabled again.
                     moveFocusToTalkBtn = talkBtn.hasFocus();
                     setState(ST_AWAITING_FLOOR);
                     requestFloor();
                     break;

                  case ST_CONVERSING_MUTED :
                     setState(ST_CONVERSING);
                     break;

                  case ST_DISCONNECTED :
                  case ST_DISCONNECTED_TELEPHONE :
                     // Pressing while disconnected runs the audio setup wizard.
                     setUpAudio();
                     break;

                  case ST_TALKING_MUTED :
                     setState(ST_TALKING);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            // Release from any talking state stops the mike; release while already releasing or
            // disconnected does nothing.
            case EV_BUTTON_RELEASED :
               // talk button released
               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_AWAITING_MIKE :
                  case ST_CONNECTED :
                  case ST_LISTENING :
                  case ST_TELEPHONE :
                     diagnostic = "Button released in state " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  case ST_CONVERSING :
                  case ST_CONVERSING_MUTED :
                  case ST_TALKING :
                  case ST_TALKING_MUTED :
                     // One late packet is allowed so the end of the speech is still sent.
                     acceptLateMikeSamples = true;
                     moveFocusToTalkBtn = talkBtn.hasFocus();
                     setState(ST_RELEASING_MIKE);
                     releaseMike();
                     break;

                  case ST_DISCONNECTED :
                  case ST_RELEASING_FLOOR :
                  case ST_RELEASING_MIKE :
                  case ST_DISCONNECTED_TELEPHONE :
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            // Disconnect cleanup runs only once; a second down event while not connected does
            // nothing.
            case EV_CHANNEL_DOWN :
               // channel disconnected: release channel resources
               if (connected)
               {
                  // reset the periodic transmit bandwidth monitor
                  if (xmitSpeedMonitor != null)
                  {
                     xmitSpeedMonitor.cancel();
                  }
                  // free all resources allocated for audio
                  myAddr = -32767;

                  connected = false;
                  awaitingFloorRelease = false;
                  talkingAllowed = false;
                  haveTheFloor = false;
                  clearAllTalkers();
                  spkrStatus = -1;

                  // The queues are aborted and dropped, so onChannelData and onInput take their
                  // no-queue paths.
                  recvQ.abort(false);
                  recvQ = null;
                  xmitQ.abort();
                  xmitQ = null;

                  // All codecs are closed; addTalker and the mike start reopen them after
                  // reconnect.
                  mikeCodec.closeEncoder();
                  for (int i = 0; i < spkrCodecs.length; i++)
                  {
                     spkrCodecs[i].closeDecoder();
                  }
                  // move to the appropriate state
                  switch (state)
                  {
                     // Floor states cancel the watchdog and fall through to ST_DISCONNECTED. Mike
                     // states keep waiting: the later EV_MIKE_STOPPED finds no floor and no
                     // connection and moves to ST_DISCONNECTED.
                     case ST_AWAITING_FLOOR :
                     case ST_RELEASING_FLOOR :
                        quenchWatchdog();
                        break;

                     case ST_AWAITING_MIKE :
                     case ST_RELEASING_MIKE :
                        break dispatch;

                     case ST_CONNECTED :
                     case ST_LISTENING :
                        break;

                     case ST_CONVERSING :
                     case ST_CONVERSING_MUTED :
                     case ST_TALKING :
                     case ST_TALKING_MUTED :
                        // Active talk first releases the mike; the stop event then ends in
                        // ST_DISCONNECTED.
                        setState(ST_RELEASING_MIKE);
                        releaseMike();
                        break dispatch;

                     case ST_DISCONNECTED :
                     case ST_DISCONNECTED_TELEPHONE :
                        diagnostic = "Channel already disconnected in state " + getStateName(state);
                        LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                        break dispatch;

                     case ST_TELEPHONE :
                        // Telephone mode is kept across the drop; channel-up returns to
                        // ST_TELEPHONE.
                        setState(ST_DISCONNECTED_TELEPHONE);
                        break dispatch;

                     default :
                        LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                        break dispatch;
                  }
                  setState(ST_DISCONNECTED);
               }
               break;

            case EV_CHANNEL_UP :
               // channel connected: allocate our resources
            {
               // A duplicate up event leaves the existing queues alone.
               if (connected)
               {
                  break;
               }
               // If either queue cannot be created, both are dropped and the bean stays
               // disconnected.
               try
               {
                  recvQ = new ReceiveQueue();
                  recvQ.addReceiveListener(this);
                  xmitQ = new TransmitQueue();
                  xmitQ.addTransmitListener(this);
               }
               catch (Throwable t)
               {
                  LogSupport.exception(this, "updateState", t, false);
                  recvQ = null;
                  xmitQ = null;
                  break;
               }
               // initialize settings that must be available all the time
               ClientInfo me = clients.getMyClient();
               me.setProperty("audioMuteWhenTalking", muteWhenTalking);
               if (engine != null)
               {
                  // Playback sessions trim at most 3 percent of speaker backlog; live sessions
                  // allow 100.
                  AudioEngine.setSpkrBacklogMaxTrimPct(isPlayback()? 3: 100);
               }
               // The address is set before connected becomes true, so no send uses the empty
               // address.
               myAddr = clients.getMyAddress();
               connected = true;
               // schedule the periodic transmit bandwidth monitor
               if (xmitSpeedMonitor != null)
               {
                  xmitSpeedMonitorPrevSpeed = 0;
                  xmitSpeedMonitor.scheduleIn(1000L);
               }
               // move to the appropriate state
               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_CONNECTED :
                  case ST_CONVERSING :
                  case ST_CONVERSING_MUTED :
                  case ST_LISTENING :
                  case ST_RELEASING_FLOOR :
                  case ST_TALKING :
                  case ST_TALKING_MUTED :
                  case ST_TELEPHONE :
                     diagnostic = "Channel already connected in state " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  case ST_AWAITING_MIKE :
                  case ST_RELEASING_MIKE :
                     break;

                  // A normal connect goes from ST_DISCONNECTED to ST_CONNECTED; a reconnect in
                  // phone mode restores mode 2 through telephony.
                  case ST_DISCONNECTED :
                     setState(ST_CONNECTED);
                     break;

                  case ST_DISCONNECTED_TELEPHONE :
                  {
                     setState(ST_TELEPHONE);
                     TelephonyAPI telephony = imps.findBest(TelephonyAPI.class);
                     if (telephony != null)
                     {
                        telephony.setAudioMode(2);
                     }
                     break;
                  }

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            case EV_FLOOR_GRANTED_ME :
               // floor granted to us
            {
               if (AudioDebug.IGNORE_FLOOR_GRANT.isEnabled())
               {
                  stateMessage("Ignoring EV_FLOOR_GRANTED_ME");
                  break;
               }
               // After a floor request timed out, a late grant is ignored; the release already
               // sent will revoke it.
               if (awaitingFloorRelease)
               {
                  break;
               }
               // show that we're talking now
               floorData = (byte[]) eventData;
               // The slot is byte 2 of the grant, read as unsigned; a payload shorter than 3 bytes
               // means slot 0. Bytes 00 05 03 give address 5 in slot 3.
               myTalkerIdx = (floorData.length < 3) ? 0 : floorData[2] & 0xFF;
               addTalker(myAddr, myTalkerIdx);
               setHaveTheFloor(true);
               updateTalkerDesc();
               switch (state)
               {
                  // The expected path: the grant ends the floor wait, and the mike request starts.
                  case ST_AWAITING_FLOOR :
                     quenchWatchdog();
                     setState(ST_AWAITING_MIKE);
                     requestMike();
                     break;

                  case ST_AWAITING_MIKE :
                  case ST_CONNECTED :
                  case ST_CONVERSING :
                  case ST_CONVERSING_MUTED :
                  case ST_LISTENING :
                  case ST_RELEASING_FLOOR :
                  case ST_RELEASING_MIKE :
                  case ST_TALKING :
                  case ST_TALKING_MUTED :
                  case ST_TELEPHONE :
                     diagnostic = "Floor granted in state " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  // A grant while disconnected is recorded in the slots and floor flag but changes
                  // no state.
                  case ST_DISCONNECTED :
                  case ST_DISCONNECTED_TELEPHONE :
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            case EV_FLOOR_GRANTED_OTHER :
               // floor granted to another talker
            {
               floorData = (byte[]) eventData;
               talkerAddr = loadShortField(floorData, 0);
               // Other talkers' grants share the layout: address in bytes 0 and 1, slot in byte 2.
               talkerIdx = (floorData.length < 3) ? 0 : floorData[2] & 0xFF;
               // show that this person can now be heard
               addTalker(talkerAddr, talkerIdx);
               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_AWAITING_MIKE :
                  case ST_CONVERSING :
                  case ST_CONVERSING_MUTED :
                  case ST_DISCONNECTED :
                  case ST_RELEASING_FLOOR :
                  case ST_RELEASING_MIKE :
                  case ST_TELEPHONE :
                  case ST_DISCONNECTED_TELEPHONE :
                     break;

                  // Hearing someone moves idle to listening, and solo talking to conversing.
                  case ST_CONNECTED :
                  case ST_LISTENING :
                     setState(ST_LISTENING);
                     break;

                  case ST_TALKING :
                     setState(ST_CONVERSING);
                     break;

                  case ST_TALKING_MUTED :
                     setState(ST_CONVERSING_MUTED);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            case EV_FLOOR_REVOKED_ME :
               // floor revoked from us
            {
               if (AudioDebug.IGNORE_FLOOR_REVOKE.isEnabled())
               {
                  stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
                  break;
               }
               // show that we are no longer talking if we're not the chair
               if (!ChairProtocol.getChair(clients).isMe())
               {
                  // The chair keeps its indicators when its own floor is revoked; everyone else
                  // clears theirs.
                  clearStatusIndicators();
               }
               // The slot index is dropped first, so no further packet goes out on the old stream.
               myTalkerIdx = -1;
               talkerAddr = myAddr;
               if (getTalkerIndex(talkerAddr) >= 0)
               {
                  removeTalker(talkerAddr);
               }
               // don't hold the floor any longer
               if (haveTheFloor)
               {
                  setHaveTheFloor(false);
               }
               // A revoke answers a stuck release, so the warning flag clears and the button is
               // refreshed.
               if (awaitingFloorRelease)
               {
                  awaitingFloorRelease = false;
                  refreshButtonState();
               }
               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_RELEASING_FLOOR :
                     quenchWatchdog();
                     // A revoke while requesting or releasing ends the wait: with no connection
                     // ST_DISCONNECTED, no other talkers ST_CONNECTED, otherwise ST_LISTENING.
                     setState(!connected ? ST_DISCONNECTED : (countTalkers(true, false) < 1) ? ST_CONNECTED : ST_LISTENING);
                     break;

                  case ST_AWAITING_MIKE :
                  case ST_CONNECTED :
                  case ST_DISCONNECTED :
                  case ST_LISTENING :
                  case ST_RELEASING_MIKE :
                  case ST_TELEPHONE :
                  case ST_DISCONNECTED_TELEPHONE :
                     break;

                  case ST_CONVERSING :
                  case ST_CONVERSING_MUTED :
                  case ST_TALKING :
                  case ST_TALKING_MUTED :
                     // Losing the floor while talking stops the mike; its stop event completes the
                     // release.
                     setState(ST_RELEASING_MIKE);
                     releaseMike();
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            case EV_FLOOR_REVOKED_OTHER :
               // floor revoked from another talker
            {
               // show that they cannot be heard any longer
               floorData = (byte[]) eventData;
               talkerAddr = loadShortField(floorData, 0);
               removeTalker(talkerAddr);
               // A revoked talker with a pending adjustment clears the mark.
               if (talkerAddr == volAckPending)
               {
                  processVolAck(talkerAddr);
               }
               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_AWAITING_MIKE :
                  case ST_CONNECTED :
                  case ST_DISCONNECTED :
                  case ST_RELEASING_FLOOR :
                  case ST_RELEASING_MIKE :
                  case ST_TALKING :
                  case ST_TALKING_MUTED :
                  case ST_TELEPHONE :
                  case ST_DISCONNECTED_TELEPHONE :
                     break;

                  case ST_CONVERSING :
                     // Conversing falls back to talking, and listening to connected, once no other
                     // talker remains.
                     setState((countTalkers(true, false) > 0) ? ST_CONVERSING : ST_TALKING);
                     break;

                  case ST_CONVERSING_MUTED :
                     setState((countTalkers(true, false) > 0) ? ST_CONVERSING_MUTED : ST_TALKING_MUTED);
                     break;

                  case ST_LISTENING :
                     setState((countTalkers(true, false) > 0) ? ST_LISTENING : ST_CONNECTED);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            // Only ST_CONVERSING and ST_TALKING can mute; a beep marks the change.
            case EV_MIKE_MUTED :
               // mike muted
               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_AWAITING_MIKE :
                  case ST_CONNECTED :
                  case ST_CONVERSING_MUTED :
                  case ST_DISCONNECTED :
                  case ST_LISTENING :
                  case ST_RELEASING_FLOOR :
                  case ST_RELEASING_MIKE :
                  case ST_TALKING_MUTED :
                  case ST_TELEPHONE :
                  case ST_DISCONNECTED_TELEPHONE :
                     diagnostic = "Got MIKE_MUTED in " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  case ST_CONVERSING :
                     AudioEngine.beep();
                     setState(ST_CONVERSING_MUTED);
                     break;

                  case ST_TALKING :
                     AudioEngine.beep();
                     setState(ST_TALKING_MUTED);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            // Samples arriving outside a talking state stop input; muted states drop them.
            case EV_MIKE_SAMPLES :
               // local mike samples
               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_AWAITING_MIKE :
                  case ST_CONNECTED :
                  case ST_DISCONNECTED :
                  case ST_LISTENING :
                  case ST_RELEASING_FLOOR :
                  case ST_TELEPHONE :
                  case ST_DISCONNECTED_TELEPHONE :
                     engine.stopInput();
                     break dispatch;

                  case ST_CONVERSING :
                  case ST_TALKING :
                     break;

                  case ST_CONVERSING_MUTED :
                  case ST_TALKING_MUTED :
                     break dispatch;

                  case ST_RELEASING_MIKE :
                     // In ST_RELEASING_MIKE, only the single late packet allowed by the release is
                     // processed.
                     if (!acceptLateMikeSamples)
                     {
                        break dispatch;
                     }
                     acceptLateMikeSamples = false;
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break dispatch;
               }
               // Without the floor, samples release the mike instead of being sent.
               if (haveTheFloor)
               {
                  InputEvent ie = (InputEvent) eventData;
                  short[] samples = ie.getData();
                  // Legacy processing: the peak limiter, then AGC; WebRTC input goes out raw.
                  if (useLegacy())
                  {
                     adjustMikePeak(samples);
                  }
                  if (useLegacy())
                  {
                     microphoneSamples = automaticGainControl(samples);
                  }
                  else
                  {
                     microphoneSamples = samples;
                  }
                  updateMikeVUMeter(microphoneSamples);
                  int microphoneRawLevel = volumeLevel(samples);
                  // Packet duration at 8000 Hz: 160 samples give 20 ms.
                  int packetMillis = 1000 * microphoneSamples.length / 8000;
                  // track the noise floor over the recent sample period
                  if (useLegacy())
                  {
                     // The noise window uses the raw level before AGC; each packet goes at the
                     // head.
                     noiseFloorQueue.addFirst(new NoiseInfo(microphoneRawLevel, packetMillis));
                     noiseQueueMillis += packetMillis;
                  }
                  trackForAudioActivityDetection(microphoneRawLevel, packetMillis);
                  if (useLegacy() && microphoneRawLevel > noisePeak)
                  {
                     noisePeak = microphoneRawLevel;
                  }
                  // Trims the oldest entries until at most noiseFloorSamplePeriod ms remain. If
                  // the dropped entry held the peak, peak and total are recomputed from what is
                  // left.
                  while (useLegacy() && !noiseFloorQueue.isEmpty() && noiseQueueMillis > noiseFloorSamplePeriod)
                  {
                     NoiseInfo infoPacket = noiseFloorQueue.removeLast();
                     noiseQueueMillis -= infoPacket.getMillis();
                     // the dropped packet held the peak, so recompute it
                     if (infoPacket.getLevel() >= noisePeak)
                     {
                        noiseQueueMillis = 0;
                        noisePeak = 0;
                        for (NoiseInfo info : noiseFloorQueue)
                        {
                           noiseQueueMillis += info.getMillis();
                           if (info.getLevel() > noisePeak)
                           {
                              noisePeak = info.getLevel();
                           }
                        }
                     }
                  }
                  int microphoneVolumeLevel;
                  // The level used for silence detection: raw times runningGain with AGC, raw
                  // times 4 without it, raw on WebRTC.
                  if (useLegacy() && enableAGC)
                  {
                     microphoneVolumeLevel = (int) ((float) microphoneRawLevel * runningGain);
                  }
                  else if (useLegacy())
                  {
                     microphoneVolumeLevel = (int) ((float) microphoneRawLevel * 4.0);
                  }
                  else
                  {
                     microphoneVolumeLevel = microphoneRawLevel;
                  }
                  boolean suppressedSilence = false;
                  // A restore boost of 2 percent needs a quiet noise floor (below a quarter of the
                  // boost threshold), the boost gap passed, input above muteThreshold and the peak
                  // limiter on.
                  if (useLegacy() && enableBoostRestore && noisePeak < nonsilenceGainBoostThreshold / 4.0
                        && timeOfLastBoostRestore + millisBetweenBoosts < System.currentTimeMillis()
                        && microphoneRawLevel > muteThreshold && enablePeakLimit)
                  {
                     adjustLocalMikeGain(1.02F, false, true);
                  }
                  boolean suppressSilence = getPreferredSilenceSuppression(module.getPrefix(), module.getPreferences());
                  // Silence suppression needs the preference on, a quiet packet, no save file and
                  // at least talkerSilenceLimit other talkers.
                  if (suppressSilence && microphoneVolumeLevel < nonsilenceThreshold && outgoingSaveStrm == null
                        && countTalkers(true, false) >= talkerSilenceLimit)
                  {
                     // Silence is sent until it has lasted silenceSustainLimit ms; only then are
                     // packets held back.
                     if (millisSinceLastNonsilence > silenceSustainLimit)
                     {
                        if (AudioDebug.SILENCE_SUPPRESSION.show() && consecutiveSilenceMillis == 0)
                        {
                           LogSupport.message("begin silence suppression");
                        }
                        consecutiveSilenceMillis += packetMillis;
                        // keep only the most recent silence for later sending
                        if (retainedSilenceLimit > 0)
                        {
                           synchronized (audioPacketQueue)
                           {
                              // Drops the oldest held packets until the new one fits in
                              // retainedSilenceLimit. With a 20-ms limit and 20-ms packets one
                              // packet is kept; a packet longer than the limit is still kept
                              // alone.
                              while (!audioPacketQueue.isEmpty()
                                    && audioPacketQueuedMillis + packetMillis > retainedSilenceLimit)
                              {
                                 short[] droppedData = audioPacketQueue.removeFirst();
                                 int droppedMillis = 1000 * droppedData.length / 8000;
                                 audioPacketQueuedMillis -= droppedMillis;
                              }
                              if (audioPacketQueue.isEmpty())
                              {
                                 audioPacketQueuedMillis = 0;
                              }
                              audioPacketQueue.addLast(microphoneSamples);
                              audioPacketQueuedMillis += packetMillis;
                           }
                        }
                        suppressedSilence = true;
                     }
                     millisSinceLastNonsilence += packetMillis;
                  }
                  else
                  {
                     // Any loud packet resets the silence timer.
                     millisSinceLastNonsilence = 0;
                  }
                  if (!suppressedSilence)
                  {
                     synchronized (audioPacketQueue)
                     {
                        // send any retained silence ahead of the current packet
                        if (audioPacketQueue.size() > 0)
                        {
                           long preservedSilenceMillis = 0L;
                           do
                           {
                              short[] preservedSilence = audioPacketQueue.removeFirst();
                              preservedSilenceMillis += (long) (1000 * preservedSilence.length / 8000);
                              sendECELPData(preservedSilence);
                           }
                           while (audioPacketQueue.size() > 0);
                           if (AudioDebug.SILENCE_SUPPRESSION.show())
                           {
                              LogSupport.message("end silence suppression of " + consecutiveSilenceMillis
                                    + " ms with " + preservedSilenceMillis + " ms of preserved silence");
                           }
                           audioPacketQueuedMillis = 0;
                        }
                        sendECELPData(microphoneSamples);
                     }
                     consecutiveSilenceMillis = 0;
                  }
                  break;
               }
               // Reached only without the floor: samples then stop the mike.
               setState(ST_RELEASING_MIKE);
               releaseMike();
               break;

            case EV_MIKE_STARTED :
               // mike started (audio begin)
            {
               // A start after a mike request timeout is ignored; the mike is being released
               // already.
               if (timedOutRequestingMike)
               {
                  stateMessage("Ignoring AUDIO_BEGIN due to mike request timeout");
                  break;
               }
               if (AudioDebug.IGNORE_MIKE_GRANT.isEnabled())
               {
                  stateMessage("Ignoring EV_MIKE_STARTED");
                  break;
               }
               msgPublisher.sendMicOnMessage(i18n.getString(StringsProperties.AUDIOPUBLISHER_MIC_ON), true);

               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_CONVERSING :
                  case ST_CONVERSING_MUTED :
                  case ST_TALKING :
                  case ST_TALKING_MUTED :
                     engine.stopInput();
                     diagnostic = "Got AUDIO_BEGIN in " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  // Mike started while waiting with the floor: conversing when others talk,
                  // talking otherwise; the encoder is reset or opened for the new spurt.
                  case ST_AWAITING_MIKE :
                     quenchWatchdog();
                     if (haveTheFloor)
                     {
                        setState((countTalkers(true, false) > 0) ? ST_CONVERSING : ST_TALKING);
                        if (mikeCodec.isEncoderOpen())
                        {
                           mikeCodec.resetEncoder();
                        }
                        else if (!mikeCodec.openEncoder())
                        {
                           LogSupport.error(this, "updateState", "Cannot open encoder");
                        }
                        if (AudioDebug.SAVE_OUTGOING.isEnabled())
                        {
                           openOutgoingSaveFile();
                        }
                        break;
                     }
                     // A start without the floor is released at once.
                     setState(ST_RELEASING_MIKE);
                     releaseMike();
                     break;

                  case ST_CONNECTED :
                  case ST_DISCONNECTED :
                  case ST_LISTENING :
                  case ST_RELEASING_FLOOR :
                  case ST_RELEASING_MIKE :
                  case ST_TELEPHONE :
                  case ST_DISCONNECTED_TELEPHONE :
                     // A start in an idle or releasing state stops input again.
                     engine.stopInput();
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            case EV_MIKE_STOPPED :
               // mike stopped (audio end)
               if (timedOutReleasingMike)
               {
                  // A stop after a mike release timeout is ignored; the state already moved on.
                  stateMessage("Ignoring AUDIO_END due to mike release timeout");
                  break;
               }
               if (AudioDebug.IGNORE_MIKE_REVOKE.isEnabled())
               {
                  stateMessage("Ignoring EV_MIKE_STOPPED");
                  break;
               }
               // Stopping the mike zeroes its meter and posts the mic-off pop-up before the state
               // check.
               setMikeLevel(0);
               msgPublisher.sendMicOffMessage(i18n.getString(StringsProperties.AUDIOPUBLISHER_MIC_OFF), true);
               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_CONNECTED :
                  case ST_DISCONNECTED :
                  case ST_LISTENING :
                  case ST_RELEASING_FLOOR :
                  case ST_TELEPHONE :
                  case ST_DISCONNECTED_TELEPHONE :
                     break dispatch;

                  // Waits on the mike end with the stop; talk states just go on to release.
                  case ST_AWAITING_MIKE :
                  case ST_RELEASING_MIKE :
                     quenchWatchdog();
                     break;

                  case ST_CONVERSING :
                  case ST_CONVERSING_MUTED :
                  case ST_TALKING :
                  case ST_TALKING_MUTED :
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break dispatch;
               }
               // Holding the floor turns the stop into a floor release; the revoke then settles
               // the state.
               if (haveTheFloor)
               {
                  setState(ST_RELEASING_FLOOR);
                  releaseFloor();
                  break;
               }
               // Without the floor: disconnected if the channel is down, listening if conversing,
               // otherwise connected.
               setState(!connected ? ST_DISCONNECTED : (state == ST_CONVERSING) ? ST_LISTENING : ST_CONNECTED);
               break;

            case EV_MIKE_UNMUTED :
               // mike unmuted
               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_AWAITING_MIKE :
                  case ST_CONNECTED :
                  case ST_CONVERSING :
                  case ST_DISCONNECTED :
                  case ST_LISTENING :
                  case ST_RELEASING_FLOOR :
                  case ST_RELEASING_MIKE :
                  case ST_TALKING :
                  case ST_TELEPHONE :
                  case ST_DISCONNECTED_TELEPHONE :
                     diagnostic = "Got MIKE_UNMUTED in " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  // Unmuting restores the talk state, with a beep.
                  case ST_CONVERSING_MUTED :
                     AudioEngine.beep();
                     setState(ST_CONVERSING);
                     break;

                  case ST_TALKING_MUTED :
                     AudioEngine.beep();
                     setState(ST_TALKING);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            case EV_PHONE_MODE_ENTERED :
               interactive = (Boolean) eventData;
               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_AWAITING_MIKE :
                  case ST_CONVERSING :
                  case ST_CONVERSING_MUTED :
                  case ST_DISCONNECTED :
                  case ST_RELEASING_FLOOR :
                  case ST_RELEASING_MIKE :
                  case ST_TALKING :
                  case ST_TALKING_MUTED :
                  case ST_TELEPHONE :
                  case ST_DISCONNECTED_TELEPHONE :
                     break;

                  case ST_CONNECTED :
                  case ST_LISTENING :
                     // Only idle states accept phone mode; a failed switch just re-derives
                     // connected or listening.
                     if (!switchedOK)
                     {
                        setState(!connected ? ST_DISCONNECTED : (countTalkers(true, false) < 1) ? ST_CONNECTED : ST_LISTENING);
                        break;
                     }
                     setState(ST_TELEPHONE);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            case EV_PHONE_MODE_EXITED :
               interactive = (Boolean) eventData;
               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_AWAITING_MIKE :
                  case ST_CONNECTED :
                  case ST_CONVERSING :
                  case ST_CONVERSING_MUTED :
                  case ST_DISCONNECTED :
                  case ST_LISTENING :
                  case ST_RELEASING_FLOOR :
                  case ST_RELEASING_MIKE :
                  case ST_TALKING :
                  case ST_TALKING_MUTED :
                  case ST_DISCONNECTED_TELEPHONE :
                     break;

                  case ST_TELEPHONE :
                     // A successful switch out of phone mode re-derives connected or listening
                     // from the talkers.
                     if (switchedOK)
                     {
                        setState(!connected ? ST_DISCONNECTED : (countTalkers(true, false) < 1) ? ST_CONNECTED : ST_LISTENING);
                     }
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            case EV_SPKR_SAMPLES :
               // pass along the speaker audio to the engine for playback
            {
               ChannelDataEvent cde = (ChannelDataEvent) eventData;
               int cmd = cde.getCommand() & 0x0FF;
               // Slot index is the command minus 64: command 67 is slot 3. Indexes outside every
               // table are dropped.
               talkerIdx = cmd - 64;
               if (talkerIdx < 0 || talkerIdx >= talkerAddrs.length || talkerIdx >= spkrCodecs.length
                     || talkerIdx >= talkerPktSizes.length)
               {
                  if (AudioDebug.GENERAL.isEnabled())
                  {
                     LogSupport.message(this, "onReceive", "Received samples for an invalid talker index: " + talkerIdx);
                  }
                  break;
               }
               talkerAddr = talkerAddrs[talkerIdx];
               // Audio for an empty slot is dropped; the grant for that talker has not arrived.
               if (talkerAddr == -32767)
               {
                  if (AudioDebug.GENERAL.isEnabled())
                  {
                     LogSupport.message(this, "onReceive", "Received samples from an unopen audio stream");
                  }
                  break;
               }

               byte[] ecelpData = cde.getContents();
               if (AudioDebug.TALKER_PACKET_SIZES.isEnabled())
               {
                  // 18 bytes per 20 ms: a 54-byte packet logs as 60 ms, once per change.
                  int pktSize = ecelpData.length * 20 / 18;
                  if (talkerPktSizes[talkerIdx] != pktSize)
                  {
                     ClientInfo ci = clients.get(talkerAddr);
                     String talkerName = (ci == null) ? "?" : ci.getDisplayName();
                     LogSupport.message("Receiving " + pktSize + " ms packets from " + talkerName);
                     talkerPktSizes[talkerIdx] = pktSize;
                  }
               }

               // Capture gets the encoded packet before any decoding.
               if (contentCaptureProvider.get().isCapturingData())
               {
                  contentCapture.sendAudio(talkerAddr, ecelpData);
               }

               // Decoding and playback happen only when an engine exists and the capture provider
               // reports echoing.
               if ((engine != null) && contentCaptureProvider.get().isEchoingData())
               {
                  short[] samples = spkrCodecs[talkerIdx].decode(ecelpData);
                  if (!mute && !muteForSetup)
                  {
                     // update speaker volume VU meter
                     if (volumeLevelVUFeature != null)
                     {
                        int level = volumeLevel(samples);
                        setSpkrLevel(level);
                     }

                     // The chair's popup meters are fed by matching the slot's address against the
                     // sorted table.
                     if (ChairProtocol.getChair(clients).isMe())
                     {
                        for (int i = 0; i < remoteTalkerCnt; i++)
                        {
                           if (talkerAddr == remoteTalkerAddrs[i])
                           {
                              remoteTalkerVUMeters[i].processSamples(0, samples);
                           }
                        }
                     }

                     // Nothing is played in telephone mode or in load test, though the meters
                     // still move.
                     if (state != ST_TELEPHONE && !AudioDebug.LOAD_TEST.isEnabled())
                     {
                        engine.write(talkerIdx, samples);
                     }
                     // Each played packet re-checks the backlog and updates the status sent to
                     // others.
                     evaluateSpkrStatus();
                  }
               }
               break;
            }

            case EV_TALKING_ALLOWED :
               // audio transmit allowed
               talkingAllowed = true;

               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_AWAITING_MIKE :
                  case ST_CONVERSING :
                  case ST_CONVERSING_MUTED :
                  case ST_DISCONNECTED :
                  case ST_RELEASING_FLOOR :
                  case ST_RELEASING_MIKE :
                  case ST_TALKING :
                  case ST_TALKING_MUTED :
                  case ST_TELEPHONE :
                  case ST_DISCONNECTED_TELEPHONE :
                     break;

                  case ST_CONNECTED :
                  case ST_LISTENING :
                     refreshButtonState();
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            case EV_TALKING_BANNED :
               // audio transmit disallowed: release floor if holding floor
               if (haveTheFloor)
               {
                  // Losing permission while holding the floor drops this client's slot and the
                  // floor flag at once.
                  removeTalker(clients.getMyClient().getAddress());
                  setHaveTheFloor(false);
               }
               talkingAllowed = false;

               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                  case ST_AWAITING_MIKE :
                  case ST_DISCONNECTED :
                  case ST_RELEASING_FLOOR :
                  case ST_RELEASING_MIKE :
                  case ST_TELEPHONE :
                  case ST_DISCONNECTED_TELEPHONE :
                     break;

                  case ST_CONNECTED :
                  case ST_LISTENING :
                     refreshButtonState();
                     break;

                  case ST_CONVERSING :
                  case ST_CONVERSING_MUTED :
                  case ST_TALKING :
                  case ST_TALKING_MUTED :
                     // Talking without permission stops the mike.
                     setState(ST_RELEASING_MIKE);
                     releaseMike();
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;

            case EV_TIMEOUT :
               // watchdog timeout: clean up unfinished requests and releases
            {
               // A timeout already cancelled by quenchWatchdog is ignored.
               if (ignoreTimeOut)
               {
                  stateMessage("Ignoring false time-out");
                  break;
               }
               switch (state)
               {
                  case ST_AWAITING_FLOOR :
                     // A floor request that timed out is released, the user warned, and the state
                     // returned to connected or disconnected.
                     setState(ST_RELEASING_FLOOR);
                     if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled())
                     {
                        new LightweightTimer(new Runnable()
                        {
                           public void run()
                           {
                              AudioBean.this.stateMessage("Firing stalled AudioProtocol.FLOOR_REQUEST");
                              AudioBean.this.fireChannelData((byte) 1);
                              AudioBean.this.stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                              AudioBean.this.fireChannelData((byte) 2);
                           }
                        }).scheduleIn(10000L);
                     }
                     else
                     {
                        stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                        fireChannelData((byte) 2);
                     }
                     awaitFloorRelease();
                     setState(connected ? ST_CONNECTED : ST_DISCONNECTED);
                     break;

                  case ST_AWAITING_MIKE :
                     // A stuck mike start is released, and a late start is ignored because of the
                     // flag.
                     timedOutRequestingMike = true;
                     setState(ST_RELEASING_MIKE);
                     releaseMike();
                     break;

                  case ST_CONNECTED :
                  case ST_CONVERSING :
                  case ST_CONVERSING_MUTED :
                  case ST_DISCONNECTED :
                  case ST_LISTENING :
                  case ST_TALKING :
                  case ST_TALKING_MUTED :
                  case ST_TELEPHONE :
                  case ST_DISCONNECTED_TELEPHONE :
                     diagnostic = "Watchdog timeout in state " + getStateName(state);
                     LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                     break;

                  case ST_RELEASING_FLOOR :
                     // A stuck release is given up locally: warn, drop the floor and this client's
                     // slot, and return to connected or disconnected.
                     awaitFloorRelease();
                     setHaveTheFloor(false);
                     removeTalker(clients.getMyClient().getAddress());
                     setState(connected ? ST_CONNECTED : ST_DISCONNECTED);
                     break;

                  case ST_RELEASING_MIKE :
                     // A stuck mike stop goes on to a floor release if the floor is held;
                     // otherwise the state is re-derived from the talkers.
                     timedOutReleasingMike = true;
                     if (haveTheFloor)
                     {
                        setState(ST_RELEASING_FLOOR);
                        releaseFloor();
                        break;
                     }
                     setState(!connected ? ST_DISCONNECTED : (countTalkers(true, false) < 1) ? ST_CONNECTED : ST_LISTENING);
                     break;

                  default :
                     LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                     break;
               }
               break;
            }

            default :
               // Codes outside the EV_* set are logged with the event history.
               diagnostic = "Invalid event index: " + eventCode;
               LogSupport.exception(this, "updateState", new IllegalArgumentException(diagnostic), false, formatEventHistory());
               break;
         }
      }
      Debug.lockLeave(this, "updateState", "stateLock", stateLock);
   }

   /**
    * Track statistics for the microphone to help us determine when the user is talking.
    */
   private void trackForAudioActivityDetection(int microphoneRawLevel, int packetMillis)
   {
      // A new packet length resizes both windows to about 200 ms and 1.4 s of audio.
      if (packetMillis != packetSizeInMillis)
      {
         packetSizeInMillis = packetMillis;
         int averageWindow = calcAverageWindow(packetSizeInMillis);
         shortAverage = new RollingAverage(averageWindow);
         longAverage = new RollingAverage(averageWindow * 7);
      }

      shortAverage.add(microphoneRawLevel);
      longAverage.add(microphoneRawLevel);

      // Speech is reported when the short average is more than twice the long one: 900 against 400
      // sends 500.
      if (shortAverage.getAverage() > (longAverage.getAverage() * 2))
      {
         fireSpeakingEvent((short)(shortAverage.getAverage() - longAverage.getAverage()));
      }
   }

   private int calcAverageWindow(int packetMillis)
   {
      // Window in packets for about 200 ms: 20-ms packets give 10; packets over 200 ms give 0,
      // raised to 2.
      int window = 200/packetMillis;
      if (window == 0)
         return 2;
      return window;
   }

   /**
    * Update the optimization mode based on the maximum transmit speed.
    */
   private void updateOptimizationMode()
   {
      synchronized (stateLock)
      {
         byte desiredMode;
         // Below 300,000 the client uses mode 9 with 240-ms packets; otherwise mode 10 uses
         // minMillisPerPacket.
         if (getMaxXmitSpeed() < 300000)
         {
            desiredMode = 9;
         }
         else
         {
            desiredMode = 10;
         }

         // A change of mode is sent to the server as a bare command whose code is the mode, 9 or
         // 10.
         if (desiredMode != optimizationMode)
         {
            fireChannelData(desiredMode);
            optimizationMode = desiredMode;
         }

         // set the packet length for the mike stream
         if (engine != null)
         {
            // The engine packet length is set on every call, even with no mode change, so updates
            // to minMillisPerPacket take effect.
            engine.setMikeMillisPerPacket(desiredMode == 9 ? 240 : minMillisPerPacket);
         }
      }
   }

   /**
    * Update the description of the active talker.
    */
   private void updateTalkerDesc()
   {
      String firstTalkerName = null; // Temporary
      int talkerCnt = 0; // Temporary

      // Loop through talker address array, counting actual talkers, and
      // intercepting the name of the first legitimate talker.
      // NOTE: the local user is not counted
      for (int i = 0; i < talkerAddrs.length; ++i)
      {
         // Counts other talkers who are still in the client table; the first found gives the
         // single-talker name.
         if (talkerAddrs[i] != -32767 && talkerAddrs[i] != myAddr)
         {
            ClientInfo ci = clients.get(talkerAddrs[i]);

            if (ci != null)
            {
               if (talkerCnt < 1)
                  firstTalkerName = ci.getDisplayName();     // Save the name of the first talker
               talkerCnt++;
            }
         }
      }

      // Based on number of talkers, set global to no talkers, one talker,
      // or multiple talkers
      if (talkerCnt < 1)
         talkerDesc = null;
      else if (talkerCnt == 1)
         talkerDesc = firstTalkerName;
      else
         talkerDesc = i18n.getString(StringsProperties.AUDIOBEAN_MULTIPLETALKERSDESC);

      // Update ContentCapture title.
      if (contentCaptureProvider.get().isCapturingData())
         contentCapture.setTitle(talkerDesc);
   }

   /**
    * Updates status fields for audio/telephony actions.
    */
   protected void updateTelephonyUI()
   {
      if (isPlayback())
         return;

      boolean enabled = module == null ? false : module.isTelephonyEnabled();
      if (!enabled)
      {
         // Without telephony the indicator is cleared and the VoIP items stay as they are.
         teleconfIndicatorFeature.setValue(""); //$NON-NLS-1$
         return;
      }

      // handle audio to phone state
      if (isSessionTeleconferenced())
      {
         TelephonyAPI telephony = imps.findBest(TelephonyAPI.class);
         boolean usingTelephony = false;
         if (telephony != null && clients != null)
         {
            ClientInfo myClient = clients.getMyClient();
            if (myClient != null)
            {
               short myId = myClient.getAddress();
               int mode = telephony.getAudioMode(myId);
               usingTelephony = (mode == 2);
            }
         }
         // In a teleconference, the VoIP items are published only while this client is not in mode
         // 2.
         broker.setFeaturePublished(audioVoipFeature, !usingTelephony);
         broker.setFeaturePublished(audioVoip2Feature, !usingTelephony);
      }
      else
      {
         broker.setFeaturePublished(audioVoipFeature, false);
         broker.setFeaturePublished(audioVoip2Feature, false);
      }

      boolean isTelephoneMode = module == null ? false : module.isTelephoneMode();
      if (isTelephoneMode)
      {
         TelephonyAPI telephony = imps.findBest(TelephonyAPI.class);
         Chair chair = clients == null ? null : ChairProtocol.getChair(clients);
         String tel = null;
         String pin = null;

         // In telephone mode the chair prefers the moderator number and falls back to the
         // participant number.
         if (chair != null && chair.isMe())
         {
            tel = telephony == null ? null : telephony.getModeratorTelephone();
            pin = telephony == null ? null : telephony.getModeratorPIN();
         }
         if (tel == null || tel.trim().length() == 0)
         {
            tel = telephony == null ? null : telephony.getParticipantTelephone();
            pin = telephony == null ? null : telephony.getParticipantPIN();
         }

         if (tel == null)
            tel = ""; //$NON-NLS-1$
         if (pin == null)
            pin = ""; //$NON-NLS-1$
         tel = tel.trim();
         pin = pin.trim();

         // The indicator shows a fixed teleconferencing message.
         teleconfIndicatorFeature.setValue(i18n.getString(StringsProperties.AUDIOBEAN_TELECONFERENCINGMSG));
      }
      else
      {
         teleconfIndicatorFeature.setValue(""); //$NON-NLS-1$
      }
   }

   /**
    * Returns the volume for the given sound buffer.
    *
    * @param samples audio samples in 16-bit PCM.
    *
    * @return the approximate volume
    */
   public static int volumeLevel(short[] samples)
   {
      // Starts from samples[0], so the array must have at least one sample. Samples ranging from
      // -1000 to 3000 give (3000 + 1000) / 2 = 2000.
      int maxSamp = samples[0];
      int minSamp = samples[0];
      for (int i = 1; i < samples.length; i++)
      {
         int samp = (int) samples[i];
         if (maxSamp < samp)
            maxSamp = samp;
         if (minSamp > samp)
            minSamp = samp;
      }
      if (AudioDebug.VOLUME.show())
      {
         if ((volCount++) % 10 == 0)
            System.out.println("VOLUME LEVEL: " + ((maxSamp - minSamp) / 2));
      }
      return ((maxSamp - minSamp) / 2);
   }

   /**
    * Compares each host in <code>who</code> with telephony status.
    *
    * @param who a list of hosts to check for
    *
    * @return <code>true</code> if a host from the local client's group has a
    *         non-zero status, <code>false</code> if not.
    */
   private boolean waitForClients(List<ClientInfo> who)
   {
      // Only members of this client's group with a known nonzero status keep the mike muted;
      // unknown clients count as caught up.
      boolean continueToMute = false;
      ClientInfo me = clients.getMyClient();
      short myGroup = me.getGroupID();
      for (ClientInfo to : who)
      {
         Short status = (Short) participantStatus.get(to);
         if (to.getGroupID() == myGroup && status != null && status.shortValue() != 0)
         {
            continueToMute = true;
            break;
         }
      }
      return continueToMute;
   }

   private void writeOutgoingSaveFile(byte[] compressedSamples)
   {
      if (outgoingSaveStrm != null)
      {
         try
         {
            // A write failure closes and drops the stream, so later packets skip saving.
            outgoingSaveStrm.write(compressedSamples);
         }
         catch (Throwable t)
         {
            LogSupport.error(this, "onTransmit", "Cannot write to outgoing audio file:\n" + t);
            try
            {
               outgoingSaveStrm.close();
            }
            catch (Throwable t2)
            {
            }
            outgoingSaveStrm = null;
         }
      }
   }

   /**
    * Updates the button's state.
    */
   private void updateButton(String context, boolean talkEnabled, boolean talkSelected, ImageIcon talkIcon,
         String talkText, String talkTip, boolean volAdjEnabled, boolean telModeBtnEnabled, int deferredFrom)
   {
      // The log shows each field's old and new value, but only once the features exist.
      if (audioVoipFeature != null)
         stateMessage("setButtonState: " + context + " deferred from " + deferredFrom + "\n" +
               "talkEnabled: " + talkBtn.isEnabled() + " -> " + talkEnabled + "\n" +
               "talkIcon: " + talkBtn.getIcon() + " -> " + talkIcon + "\n" +
               "talkSelected: " + talkBtn.isSelected() + " -> " + talkSelected + "\n" +
               "talkText: " + talkBtn.getText() + " -> " + talkText + "\n" +
               "volAdjEnabled: " + remoteTalkerIncBtn.isEnabled() + " -> " + volAdjEnabled + "\n" +
               "telModeBtnEnabled: " + audioVoipFeature.isPublished() + " -> " + telModeBtnEnabled);

      // Blocks the item and feature echoes the changes below will raise.
      settingButtonState = true;

      // Talk is enabled only with an engine and outside playback, whatever the state asked for.
      boolean shouldBeEnabled = (talkEnabled && !isPlayback() && engine != null);
      if (talkFeature != null)
      {
         if (talkFeature.isEnabled() != shouldBeEnabled)
         {
            // Under content capture the enabled state is not changed.
            if (contentCaptureProvider.get().isCapturingData())
            {
               stateMessage("Ignore browser server talkEnabled = " + shouldBeEnabled);
            }
            else
            {
               stateMessage("Set talkEnabled = " + shouldBeEnabled);
               talkFeature.setEnabled(shouldBeEnabled);
               if (shouldBeEnabled && audioVoip2Feature != null)
                  audioVoip2Feature.setEnabled(true);
               // Focus returns to the button only when it becomes enabled again after a press or
               // release that had it.
               if (shouldBeEnabled && moveFocusToTalkBtn)
               {
                  moveFocusToTalkBtn = false;
                  talkBtn.requestFocus();
               }
            }
         }

         if (talkFeature.getValue().booleanValue() != talkSelected)
         {
            talkFeature.setValue(talkSelected);
            stateMessage("Set talkSelected = " + talkSelected);
         }
      }
      else
      {
         // Before createFeatures, the wanted values are buffered and applied when the feature is
         // built.
         talkFeatureInitEnabled = shouldBeEnabled;
         talkFeatureInitValue = talkSelected;
      }

      if (talkBtn.getIcon() != talkIcon)
      {
         // The disabled icon is cleared so Swing derives it from the new icon.
         talkBtn.setDisabledIcon(null);
         talkBtn.setIcon(talkIcon);
         stateMessage("Set talkIcon = " + talkIcon);
      }

      if (talkText == null)
      {
         if (talkBtn.getText() != null)
         {
            talkBtn.setText(null);
            stateMessage("Set talkText = null");
         }
      }
      else if (!talkText.equals(talkBtn.getText()))
      {
         // Fits the label: tries the base font and up to three smaller ones, and uses the last (4
         // points smaller) if none fits the width inside border and margin.
         Insets ins = new Insets(0, 0, 0, 0);
         Border brdr = talkBtn.getBorder();
         if (brdr != null)
            ins = brdr.getBorderInsets(talkBtn);

         Insets marg = talkBtn.getMargin();
         int maxTextWidth = talkBtn.getSize().width - ins.left - ins.right - marg.left - marg.right;
         Font base = talkFonts[0];
         for (int i = 0; i < talkFonts.length; i++)
         {
            if (talkFonts[i] == null)
               talkFonts[i] = new Font(base.getName(), base.getStyle(),
                     base.getSize() - i);

            if (i == talkFonts.length - 1)
            {
               talkBtn.setFont(talkFonts[i]);
               break;
            }

            FontMetrics metrics = getFontMetrics(talkFonts[i]);
            int len = metrics.stringWidth(talkText);
            if (len <= maxTextWidth)
            {
               talkBtn.setFont(talkFonts[i]);
               break;
            }
         }

         talkBtn.setText(talkText);
         stateMessage("Set talkText = " + talkText);

         AccessibilityUtils.setAccessibleName(talkBtn,
               i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_TALK, new Object[]{""}));
      }

      String tt = talkBtn.getToolTipText();
      if (talkTip == null)
      {
         if (tt != null)
         {
            talkBtn.setToolTipText(null);
            stateMessage("Set talkTip = null");
         }
      }
      else if (!talkTip.equals(tt))
      {
         talkBtn.setToolTipText(talkTip);
         stateMessage("Set talkTip = " + talkTip);
      }

      // Both adjust buttons follow the increase button's current state.
      if ((remoteTalkerIncBtn.isEnabled() != volAdjEnabled))
      {
         remoteTalkerIncBtn.setEnabled(volAdjEnabled);
         remoteTalkerDecBtn.setEnabled(volAdjEnabled);

         stateMessage("Set volAdjEnabled = " + volAdjEnabled);
      }

      if (audioVoipFeature != null)
      {
         // Phone and VoIP menu publishing changes only when telModeBtnEnabled differs from what is
         // published.
         if (audioPhoneFeature.isPublished() != telModeBtnEnabled)
         {
            updateMenuForVoip(telModeBtnEnabled);
            stateMessage("Set telModeBtnEnabled = " + telModeBtnEnabled);
         }
      }

      settingButtonState = false;
      // The count drops only after every change, so a toggle event raised here is still treated as
      // a programmatic change.
      BUTTON_UPDATES_PENDING.decrementAndGet(this);
   }

   /**
    * Register the audio permission provider with the session.
    */
   public void registerProvider()
   {
      // The delegate needs the client provider and session before the permission factory is
      // registered.
      audioPermissionDelegate.setClientProvider(clientProvider);
      audioPermissionDelegate.setSession(session);
      CRPermissionFactory permissionFactory =
            new CRPermissionFactory("AudioPermission", "AudioPermission", CRPermissionScope.PARTICIPANT,
                  audioPermissionDelegate);
      session.registerPermission(permissionFactory);
   }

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
        // Sets the button's true icon and its initial value from the buffered settings.
        talkFeature.setTrueIcon(i18n.getImage(StringsProperties.AUDIOBEAN_TALKICON));
        talkFeature.setValue(talkFeatureInitValue);

        // Feature value changes, from any UI bound to the feature, go through the same talk logic
        // as the toggle.
        talkFeature.addValueChangeListener(new MetaDataListener() {
            public void metaDataChanged (MetaDataEvent ev) {
                processTalkPushed(((Boolean) ev.getNewValue()).booleanValue());
            }
        });

        // The session label fills the phone and VoIP button tooltips.
        String sessionLabel = JinxServerProps.get(clients, "Label.session");

        // option1: audio/phone mode: menu item
        audioPhoneFeature = broker.createActionFeature(this, "/audio/phoneAudioMode",
                i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODETELEPHONEMENUITEM), "");

        // All four mode items call toggleAudioMode, which switches based on the current mode.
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

        // The button forms of the phone and VoIP features carry default, pressed and rollover
        // icons.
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

        // The remote adjust features send the same commands as the increase and decrease buttons.
        remoteTalkerIncFeature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed (ActionFeatureEvent ev) {
                adjustRemoteMikeGain((byte) 17);
            }
        });

        // decrease feature

        remoteTalkerDecFeature = broker.createActionFeature(this,
                "/audio/remoteTalkerDec",
                i18n.getString(StringsProperties.AUDIOBEAN_DECICON_ACCESSIBLENAME),
                i18n.getString(StringsProperties.AUDIOBEAN_DECTIP));

        remoteTalkerDecFeature.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed (ActionFeatureEvent ev) {
                adjustRemoteMikeGain((byte) 18);
            }
        });

        // micLevelSlider NumericFeature
        micLevelSliderFeature = broker.createNumericFeature(this,
                "/audio/micLevelSlider",
                true, 0,
                i18n.getString(StringsProperties.AUDIOBEAN_MIKEVOLUME),
                i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_MIKE_LEVEL));
        // Sliders run 0..100 percent; the value listeners route changes through the ignore logic.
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
        // Indicators run 0..32767, matching the half peak-to-peak levels from volumeLevel.
        micLevelIndicatorFeature.setMaximumValue(32767);
        micLevelIndicatorFeature.setMinimumValue(0);
        micLevelIndicatorFeature.addValueChangeListener(new MetaDataListener() {
            public void metaDataChanged (MetaDataEvent ev) {
            }
        });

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
        volumeLevelIndicatorFeature.setMaximumValue(32767);
        volumeLevelIndicatorFeature.setMinimumValue(0);
        volumeLevelIndicatorFeature.addValueChangeListener(new MetaDataListener() {
            public void metaDataChanged (MetaDataEvent ev) {
            }
        });

        volumeLevelVUFeature = new VUFeature(volumeLevelIndicatorFeature);

        // Apply the initial enabled state of the talk button
        talkFeature.setEnabled(talkFeatureInitEnabled);

        // All features start enabled; audioInit and updateMikeLevelSlider disable those the engine
        // cannot support.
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
        // The talk and mode features are not added to the broker here; only the level and adjust
        // features are.
        broker.addFeature(remoteTalkerDecFeature);
        broker.addFeature(micLevelSliderFeature);
        broker.addFeature(micLevelIndicatorFeature);
        broker.addFeature(volumeLevelSliderFeature);
        broker.addFeature(volumeLevelIndicatorFeature);

        // Phone items start hidden; updateMenuForVoip publishes them as the mode allows.
        broker.setFeaturePublished(audioPhoneFeature, false);
        broker.setFeaturePublished(audioPhone2Feature, false);
        broker.setFeaturePublished(teleconfIndicatorFeature, true);

        // notifications
        broker.announceNotification(this, "/audio/notice/micOpened");
        // Announces the mic-open and mic-close notification paths that setHaveTheFloor fires.
        broker.announceNotification(this, "/audio/notice/micClosed");

    }

    /**
     * Sends a notification using the given feature path.
     *
     * @param  path  the Feature path used to send the notification
     * @param  msg   the message to send
     */
    private void fireNotification (String path, String msg) {
        // Notifications are stamped with the client's session time.
        long ts = client.getSessionTime();
        broker.sendNotification(this, path, msg, ts);
    }

    /**
     * Set the publish status on the talk button
     */
    public void publishTalkButton (boolean publish) {
        // Does nothing before injection or createFeatures.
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
         * Looked up lazily on the first audio property event and then reused.
         */
        private TelephonyAPI telephony;

        /**
         * Maps each client's audio properties to session annotations: activity, network lag and
         * telephony lag.
         */
        public void propertyChange (PropertyChangeEvent evt) {
            if (clients == null) {
                return;
            }

            String propertyName = evt.getPropertyName();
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

            // Telephony mode is checked only for the three audio properties: modes 2 and 3 count
            // as telephone and 0 as invalid.
            if (activeProp || yellowProp || redProp) {
                if (telephony == null) {
                    telephony = imps.findBest(TelephonyAPI.class);
                }

                if (telephony != null) {
                    int mode = telephony.getAudioMode(ownerId);
                    usingTelephony = (mode == 2 || mode == 3);
                    isBridge = telephony.isBridge(ownerId);
                    invalidAudioMode = (mode == 0);
                }
            }

            // Activity shows only for VoIP clients in a valid mode; telephone users always show
            // inactive.
            if (activeProp) {
                if (!usingTelephony) {
                    // Active annotation
                    boolean active = ci.getProperty("audioActive", false);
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
                // Red outranks yellow: red gives level 2, yellow alone 1, neither 0.
                boolean status_low = ci.getProperty("audioYellowStatus", false);
                boolean status_high = ci.getProperty("audioRedStatus", false);

                // Clear the activity annotation for the bridge participant
                if (isBridge) {
                    // A bridge's activity annotation is cleared on any status change.
                    session.setAnnotationValue(ownerId, "AudioActivityAnnotation", 0);
                }

                // Lag is shown on the telephony or network annotation by mode, and the other one
                // is set to 0.
                if (usingTelephony) {
                    /*
                     * Indicate telephony lag/jitter (using the TelephonyLagAnnotation).
                     */
                    session.setAnnotationValue(ownerId, "AudioLagAnnotation", 0);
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
        // Sets the property only with clients, outside playback and while connected.
        if (clients != null && !isPlayback() && connected) {
            ClientInfo ci = clients.getMyClient();
            ci.setProperty("audioSettingUpAudio", active);
        }
    }

    /**
     * Retrieves the CRSession for this connection.
     */
    CRSession getSession () {
        // Package-level access to the injected session.
        return session;
    }
}
