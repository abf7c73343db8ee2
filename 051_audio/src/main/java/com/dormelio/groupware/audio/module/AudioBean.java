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
         * Both values are fixed by the constructor. There are no setters, so a NoiseInfo never
         * changes after it is queued.
         */
        private int level;
        private int millis;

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
     * Each EV_ value is the index of its own name in DECODE_EVENT. The numbers must stay
     * contiguous from 0, in the same order as that array, or decoded event names will be wrong or
     * out of bounds. A new event needs both a constant and a matching array entry at that
     * position.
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
     * Each ST_ value is the index of its own name in DECODE_STATE. The numbers must stay
     * contiguous from 0, in the same order as that array. Adding a state means appending to both,
     * as ST_DISCONNECTED_TELEPHONE (13) was, after ST_TELEPHONE (12).
     */
    private static final int ST_AWAITING_FLOOR = 1;
    private static final int ST_AWAITING_MIKE = 2;
    private static final int ST_CONNECTED = 3;
    private static final int ST_CONVERSING = 4;
    private static final int ST_CONVERSING_MUTED = 5;
    /**
     * The state field is initialized to this value, so the bean begins in ST_DISCONNECTED.
     */
    private static final int ST_DISCONNECTED = 6;
    private static final int ST_LISTENING = 7;
    private static final int ST_RELEASING_FLOOR = 8;
    private static final int ST_RELEASING_MIKE = 9;
    private static final int ST_TALKING = 10;
    private static final int ST_TALKING_MUTED = 11;
    private static final int ST_TELEPHONE = 12;
    private static final int ST_DISCONNECTED_TELEPHONE = 13;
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
    private static final String AGC_PREF = ".agc";

    static final boolean AGC_WEBRTC_DEFAULT = true;
    private static final String AGC_WEBRTC_PREF = ".webrtc.agc";

    static final boolean AEC_DEFAULT = true;
    private static final String AEC_PREF = ".webrtc.aec";

    private static final String ENABLE_BOOST_RESTORE_PREF = ".enableboostRestore";

    private static final String MIKE_SAMP_RATE_PREF = ".mikeSampRate";
    private static final String SPKR_SAMP_RATE_PREF = ".spkrSampRate";

    private static final String MIKE_BOOST_PREF = ".mikeBoost";
    private static final String DEFAULT_INPUT_DEVICE = ".defInputDevice";
    private static final String USE_DEFAULT_INPUT_DEVICE = ".useDefInputDevice";
    private static final String DEFAULT_OUTPUT_DEVICE = ".defOutputDevice";

    static final boolean MIKE_BOOST_DEFAULT = false;
    static final boolean PEAK_LIMIT_DEFAULT = true;
    private static final String PEAK_LIMIT_PREF = ".peakLimit";

    private static final String SPKR_MUTE_PREF = ".muteWhenTalking";
    static final boolean SPKR_MUTE_DEFAULT = false;

    private static final String SUPPRESS_SILENCE_PREF = ".suppressSilence";
    static final boolean SUPPRESS_SILENCE_DEFAULT = true;

    // The default gain, in percent.
    static final int DEFAULT_GAIN_PERCENT = 10;

    //
    // Attack and decay slopes...
    //
    private static final double ATTACK_SLOPE;

    private static final double ATTACK_TIME = 0.25;
    public static final boolean BEEP_ON_MUTE_CHANGE = true;
    private static final double BOOST_THRESHOLD_GAIN = 4.0;


    /**
     * This is a blank static final, as is ATTACK_SLOPE. Java requires each to be assigned exactly
     * once in a static initializer of this class, and not to be read before that.
     */
    private static final double DECAY_SLOPE;

    private static final double DECAY_TIME = 3.0d;
    // The default max number of simultaneous VoIP talkers.
    private static final int DEFAULT_MAX_VOIP_TALKERS = 1;

    // The default limit to the maximum number of VoIP talkers.
    private static final int DEFAULT_MAX_VOIP_TALKERS_LIMIT = 6;

    // The value that indicates there is no current talker.
    private static final int NULL_TALKER_INDEX = -1;

    // Sizes for the expandable talk button...
    private static final int TALK_WIDTH = 46;
    private static final int TALK_HEIGHT = 46;

    // The length of the event history arrays. (Used only for debugging.)
    private static final int EVENT_HIST_LEN = 100;

    // Flags for excluding self and telephony talkers.
    private static final boolean EXCLUDE_SELF = true;
    private static final boolean EXCLUDE_TELEPHONY = true;

    // The font face used for HTML labels.
    private static final String HTML_FACE_NAME = "Dialog";

    // Flags for including self and telephony talkers.
    private static final boolean INCLUDE_SELF = false;

    /**
     * The flag's sense is "exclude". The INCLUDE_ constants are false and the EXCLUDE_ ones true,
     * so they stand for the two values of the same argument. Inverting one pair without the other
     * would flip every call that uses them.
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
     * The two factors scale the VU peak down or up. A peak of 1000 goes to 900 under
     * MIKE_DEC_FACTOR and to 1100 under MIKE_INC_FACTOR. Keeping one below 1 and the other above 1
     * is what makes the level fall and rise.
     */
    private static final float MIKE_INC_FACTOR = 1.1F;

    // The minimum number of consecutive peaked samples.
    private static final int MIN_PEAK_SAMPLES = 5;

    // The minimum millis of silence before silence suppression.
    private static final int MIN_SILENCE_MILLIS_BEFORE_SUPPRESSION = 960;

    // The value that indicates there is no address.
    private static final short NULL_ADDRESS = -32767;

    private static final String NULL_LABEL = null;
    /**
     * Zero is the mode value standing for none; optimizationMode starts at it.
     */
    private static final byte NULL_OPTIMIZATION_MODE = 0;
    private static final String NULL_TIP = null;

    // The default mike sample rate.
    static final int SAMP_RATE_DEFAULT_FOR_MIKE = 44100;

    // The default speaker sample rate varies depending on the platform.
    static final int SAMP_RATE_DEFAULT_FOR_SPKR =
        (Platform.getPlatform() == 2) ? 8000 : 44100;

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
     * 8 samples per milli is an 8000 Hz rate, which is why 8000 samples is about 1 sec of backlog.
     * A 20 ms minimum packet is 160 samples, and the 240 ms packet ceiling is 1920 samples.
     */
    private static final int SAMPS_PER_MILLI = 8;

    // 95% of the full 16-bit sample range.
    private static final double SAMPLE_RANGE = 31128.649999999998;

    /**
     * Fixed once, when the class loads. It is true only when Platform.getOS() returns 202 and
     * Platform.checkJavaVersion matches the pattern "1.3*"; otherwise it is false for the whole
     * run.
     */
    private static final boolean SET_HTML_TYPE_FACE =
        (Platform.getOS() == 202) &&
        Platform.checkJavaVersion("1.3*");

    // The small backlog limit.
    private final int SMALL_BACKLOG_LIMIT = 3000;

    // The value that's used to initialize the spkrStatus variable.
    private static final int STATUS_UNKNOWN = -1;

    private static final boolean SUPPORTS_HTML_BTN_LABELS = false;

    private static final boolean TALK_ENABLED = true;

    private static final boolean TALK_PRESSED = true;

    private static final boolean TEL_MODE_BTN_ENABLED = true;

    private static final int TRY_AGAIN_OPTION = 0;

    // Delay in millis for the watchdog timer.
    private static final int WATCHDOG_DELAY = 5000;

    // Default volume/mic levels.
    private static final int DEFAULT_VOL_LEVEL = 0;
    private static final int DEFAULT_MIC_LEVEL = 0;


    //*************************************************************************
    //  Instance Fields
    //*************************************************************************

    private static I18n i18n = I18n.create(AudioBean.class);

    private static int volCount = 0;

    // The internal icons.
    private final ImageIcon DEC_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_DECICON);

    // Default floor labels.
    private final String GET_FLOOR_LABEL =
        i18n.getString(StringsProperties.AUDIOBEAN_GETFLR);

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

    private final String RELEASE_FLOOR_LABEL =
        i18n.getString(StringsProperties.AUDIOBEAN_GETFLR);

    // Speaker icon.
    private final ImageIcon SPKR_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_SPEAKERICON);

    // Start/stop labels.
    private final String START_LABEL =
        i18n.getString(StringsProperties.AUDIOBEAN_START);

    private final String STOP_LABEL =
        i18n.getString(StringsProperties.AUDIOBEAN_STOP);

    // Talk icon; null when the resource is "null".
    private final ImageIcon TALK_ICON =
        i18n.getString(StringsProperties.AUDIOBEAN_TALKICON).equals("null")
            ? null : i18n.getIcon(StringsProperties.AUDIOBEAN_TALKICON);

    // For sending VoIP audio.
    private final String TALK_TIP =
        i18n.getString(StringsProperties.AUDIOBEAN_TALKTIP);

    private final String TALKING_TIP =
        i18n.getString(StringsProperties.AUDIOBEAN_TALKINGTIP);

    // Telephone mode icon.
    private final ImageIcon TEL_MODE_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_TELEPHONEMODEICON);

    // For sending and listening to audio via telephone.
    private final ImageIcon USING_PHONE_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_TELEPHONEICON);

    private final String USING_PHONE_TIP =
        i18n.getString(StringsProperties.AUDIOBEAN_TELEPHONETALKINGTIP);

    // For switching between telephony-mode and VoIP-mode.
    private final ImageIcon VOIP_MODE_ICON =
        i18n.getIcon(StringsProperties.AUDIOBEAN_VOIPMODEICON);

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
    private static final String MIC_CLOSED = "/audio/notice/micClosed"; //$NON-NLS-1$

    private static final int MAX_TEXT_WIDTH = 400;
    private static final int MAX_WIDTH = 500;

    /** TRUE while waiting for response to request to release. */
    private volatile boolean awaitingFloorRelease = false;

    /** Count of pending button enabled/disabled updates. */
    private volatile int buttonUpdatesPending = 0;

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
     * This starts at NULL_OPTIMIZATION_MODE (0), the same none value used by the constant above.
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

    private ContentCapture contentCapture;

    private ContentCaptureProvider contentCaptureProvider;

    /** Queue of audio packets. */
    private LinkedList<short[]> audioPacketQueue = new LinkedList<short[]>();

    /** The queued millis of content in the audio packet queue. */
    private int audioPacketQueuedMillis = 0;

    private AudioSetupWizard audioSetupWizard = null;

    private JMenu audioSubmenu = new JMenu();

    private JSeparator audioSubmenuSeparator = new JSeparator();

    private int boostPeakRestorePercentLimit = 50;

    private ArrayList changeListeners = new ArrayList();

    /** Used to allow fairly short gaps in silence */
    private int consecutiveSilenceMillis = 0;

    /** The gain boost is ON when this setting is TRUE. User can change this. */
    private boolean enableAGC = AGC_DEFAULT;

    private boolean enableWebrtcAGC = AGC_WEBRTC_DEFAULT;

    /** The gain boost is restored when this setting is TRUE. */
    private boolean enableBoostRestore = true;

    /** The peak limit is ON when this setting is TRUE. User can change this. */
    private boolean enablePeakLimit = PEAK_LIMIT_DEFAULT;

    private AudioEngine engine = null;

    /** Timer for evaluating the speaker status. */
    private LightweightTimer evaluateSpkrStatusTimer = null;

    /**
     * This flag records whether evaluateSpkrStatusTimer is running. It is kept apart from the
     * timer reference, which can be non-null while stopped.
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

    private int millisBetweenBoosts = 200;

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

    private ReceiveQueue recvQ = null;

    private JMenuItem remoteMuteWhenTalkingMenuItem = new JMenuItem();

    private ClientInfo remoteMuteWhenTalkingClient = null;

    private JMenuItem remoteModeChangeMenuItem = new JMenuItem();

    private ClientInfo remoteModeChangeClient = null;

    /**
     * Every per-talker array (addresses, names, VU meters, codecs, packet sizes) is sized
     * MAX_TALKERS_LIMIT. That is 34, the 32 VoIP plus 2 telephony limits. Any slot index must stay
     * below 34 for all of them at once.
     */
    private short[] remoteTalkerAddrs = new short[MAX_TALKERS_LIMIT];

    private int remoteTalkerCnt = 0;

    private JButton remoteTalkerDecBtn = new RollOverButton();

    private JButton remoteTalkerIncBtn = new RollOverButton();

    private String[] remoteTalkerNames = new String[MAX_TALKERS_LIMIT];

    private SpkrVUMeter[] remoteTalkerVUMeters =
        new SpkrVUMeter[MAX_TALKERS_LIMIT];

    private JMenuItem remoteUnmuteWhenTalkingMenuItem = new JMenuItem();

    private int retainedSilenceLimit = 20;

    /**
     * This starts at 1.0, unity gain, so a sample multiplied by it is unchanged until the gain is
     * adjusted.
     */
    private double runningGain = 1.0;

    private ParticipantSelectorAPI selector = null;

    /** TRUE ignores events... Used to set up the talk button correctly. */
    private boolean settingButtonState = false;

    /** Amount of time to sustain silence suppression. */
    private int silenceSustainLimit = 1500;

    /**
     * One codec slot per talker, sized like the other per-talker arrays. Java leaves every slot
     * null until one is assigned.
     */
    private ECELPCodec[] spkrCodecs = new ECELPCodec[MAX_TALKERS_LIMIT];

    private JLabel spkrLabel = new JLabel();

    private JPanel spkrPanel = new JPanel();

    /** The current speaker status. */
    private int spkrStatus = STATUS_UNKNOWN;

    /** The stateLock synchronizes access to the 'state' field. */
    private Object stateLock = new Object();

    private LinkedList streamingMediaListeners = new LinkedList();

    /**
     * This must stay declared before talkFonts. Field initializers run in textual order, and
     * talkFonts reads talkBtn.getFont() as its first entry. If this field came later, that read
     * would hit a null field and throw during construction.
     */
    private JToggleButton talkBtn = new JToggleButton();

    // Fonts for the talk button; the first is the button's own font.
    private Font[] talkFonts = {talkBtn.getFont(), null, null, null, null};

    /**
     * This is sized MAX_TALKERS_LIMIT like remoteTalkerAddrs, so the two arrays can be indexed by
     * the same talker slot.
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
     * NULL_ADDRESS (-32767) here means no address. This field starts at that value, as myAddr
     * does.
     */
    private short volAckPending = NULL_ADDRESS;

    private JPanel volPanel = new JPanel();

    private JMenuItem waitForListenersMenuItem = new JMenuItem();

    private ActionListener waitForListenersListener;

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

    private LightweightTimer mikeVUTimer = null;

    private TransmitQueue xmitQ = null;

    /** Monitors the transmit speed. */
    private LightweightTimer xmitSpeedMonitor = null;


    /** The previous transmit speed. */
    private int xmitSpeedMonitorPrevSpeed = 0;

    /** Generates popup messages. */
    private AudioPublisher msgPublisher;

    private PropertyChangeListener preferenceChangeListener;

    private JLabel boostPeakRestorePercentLimitLabel = new JLabel();

    private SpinnerNumberModel boostPeakRestorePercentLimitModel;

    private JSpinner boostPeakRestorePercentLimitSpinner;

    private JLabel millisBetweenBoostsLabel = new JLabel();

    private SpinnerNumberModel millisBetweenBoostsModel;

    private JSpinner millisBetweenBoostsSpinner;

    private JLabel muteThresholdLabel = new JLabel();

    private SpinnerNumberModel muteThresholdModel;
}
