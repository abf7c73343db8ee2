package com.dormelio.groupware.audio.module;

import com.dormelio.audio.AudioAlert;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.groupware.module.ParticipantSelector;
import com.dormelio.groupware.module.contentcapture.AttendeeService;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.gui.swing.CDialog;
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
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

@Singleton
public class AudioBean extends ApplicationBean implements ChannelDataListener, ChannelListener, InputListener,
        ItemListener, PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener {

    //----------------------------------------------------------------------------------
    // Loads the localized user interface strings

    private static I18n i18n = I18n.create(AudioBean.class);

    // User interface strings

    private final ImageIcon DEC_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_DECICON);
    private final String GET_FLOOR_LABEL = i18n.getString(StringsProperties.AUDIOBEAN_GETFLR);
    private final ImageIcon INC_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_INCICON);
    private final ImageIcon MIKE_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_MIKEICON);
    private final ImageIcon MIKE_LIVE_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_ONTHEAIRICON);
    private final ImageIcon MIKE_MUTED_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_MUTEDICON);
    private final String RELEASE_FLOOR_LABEL = i18n.getString(StringsProperties.AUDIOBEAN_GETFLR);
    private final ImageIcon SPKR_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_SPEAKERICON);
    private final String START_LABEL = i18n.getString(StringsProperties.AUDIOBEAN_START);
    private final String STOP_LABEL = i18n.getString(StringsProperties.AUDIOBEAN_STOP);
    /**
     * If the localized talk icon value is the literal text "null", no icon is loaded and TALK_ICON
     * is null. Anything that sets this icon on a button must allow for that.
     */
    private final ImageIcon TALK_ICON =
            i18n.getString(StringsProperties.AUDIOBEAN_TALKICON).equals("null") ? null : i18n.getIcon(StringsProperties.AUDIOBEAN_TALKICON);
    private final String TALK_TIP = i18n.getString(StringsProperties.AUDIOBEAN_TALKTIP);
    private final String TALKING_TIP = i18n.getString(StringsProperties.AUDIOBEAN_TALKINGTIP);
    private final ImageIcon TEL_MODE_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_TELEPHONEMODEICON);
    private final ImageIcon USING_PHONE_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_TELEPHONEICON);
    private final String USING_PHONE_TIP = i18n.getString(StringsProperties.AUDIOBEAN_TELEPHONETALKINGTIP);
    private final ImageIcon VOIP_MODE_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_VOIPMODEICON);
    private final ImageIcon VOIP_MODE_WARN_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_VOIPMODEWARNICON);
    private final String ACCESSIBLE_TALK = i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_TALK);
    private final String ACCESSIBLE_MIKE_LEVEL = i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_MIKE_LEVEL);
    private final String ACCESSIBLE_SPKR_LEVEL = i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_SPKR_LEVEL);

    //----------------------------------------------------------------------------------
    // Class constants

    // Valid event codes

    private static final int EV_INVALID = 0;
    /**
     * Event codes must stay consecutive from EV_INVALID = 0, because each code is also the index
     * of its name in DECODE_EVENT. A new event needs its name inserted at the same position. The
     * history arrays are int arrays that default to 0, so unfilled slots read as EV_INVALID.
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
    /**
     * EV_TIMEOUT is the highest code, so DECODE_EVENT holds 20 names (0 through 19). A code past
     * 19 would index beyond the array when decoded.
     */
    private static final int EV_TIMEOUT = 19;

    // Valid event code names

    private static final String[] DECODE_EVENT = {"EV_INVALID", "EV_BUTTON_PRESSED", "EV_BUTTON_RELEASED",
            "EV_CHANNEL_DOWN", "EV_CHANNEL_UP", "EV_FLOOR_GRANTED_ME", "EV_FLOOR_GRANTED_OTHER", "EV_FLOOR_REVOKED_ME",
            "EV_FLOOR_REVOKED_OTHER", "EV_MIKE_MUTED", "EV_MIKE_SAMPLES", "EV_MIKE_STARTED", "EV_MIKE_STOPPED",
            "EV_MIKE_UNMUTED", "EV_PHONE_MODE_ENTERED", "EV_PHONE_MODE_EXITED", "EV_SPKR_SAMPLES", "EV_TALKING_ALLOWED",
            "EV_TALKING_BANNED", "EV_TIMEOUT"};

    // Valid state codes

    private static final int ST_INVALID = 0;
    /**
     * State codes follow the same rule: each value is its index in DECODE_STATE, and ST_INVALID =
     * 0 is what an unfilled eventHistStates slot reads as.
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
    /**
     * ST_DISCONNECTED_TELEPHONE is last at 13, matching the 14 names in DECODE_STATE. New states
     * go after it, with their name appended.
     */
    private static final int ST_DISCONNECTED_TELEPHONE = 13;

    // Valid state code names

    private static final String[] DECODE_STATE = {"ST_INVALID", "ST_AWAITING_FLOOR", "ST_AWAITING_MIKE", "ST_CONNECTED",
            "ST_CONVERSING", "ST_CONVERSING_MUTED", "ST_DISCONNECTED", "ST_LISTENING", "ST_RELEASING_FLOOR",
            "ST_RELEASING_MIKE", "ST_TALKING", "ST_TALKING_MUTED", "ST_TELEPHONE", "ST_DISCONNECTED_TELEPHONE"};

    // Preference keys

    static final boolean AGC_DEFAULT = true;
    /**
     * Every preference key begins with a dot. The keys are private, while their *_DEFAULT flags
     * are package-visible. ENABLE_BOOST_RESTORE_PREF has no named default here: enableBoostRestore
     * starts as a literal true. preferredSpkrSampRate uses 0 to mean no preference.
     */
    private static final String AGC_PREF = ".agc";
    private static final String ENABLE_BOOST_RESTORE_PREF = ".enableboostRestore";
    private static final String MIKE_SAMP_RATE_PREF = ".mikeSampRate";
    private static final String SPKR_SAMP_RATE_PREF = ".spkrSampRate";
    private static final String MIKE_BOOST_PREF = ".mikeBoost";
    /**
     * Boost is off unless the preference turns it on, while AGC, peak limiting and silence
     * suppression default to on.
     */
    static final boolean MIKE_BOOST_DEFAULT = false;
    static final boolean PEAK_LIMIT_DEFAULT = true;
    private static final String PEAK_LIMIT_PREF = ".peakLimit";
    private static final String SPKR_MUTE_PREF = ".muteWhenTalking";
    /**
     * The key text ".muteWhenTalking" follows the muteWhenTalking field rather than this
     * constant's name. That field is initialized with a literal false instead of
     * SPKR_MUTE_DEFAULT, so the two must be kept equal by hand.
     */
    static final boolean SPKR_MUTE_DEFAULT = false;
    private static final String SUPPRESS_SILENCE_PREF = ".suppressSilence";
    static final boolean SUPPRESS_SILENCE_DEFAULT = true;

    // Default gain, in percent

    static final int DEFAULT_GAIN_PERCENT = 10;

    // Constants controlling the rate at which microphone auto-boost slides the gain. The ATTACK
    // and DECAY times are in seconds.

    private static final double ATTACK_SLOPE = -0.17646626984126984;
    /**
     * The 0.25 s attack is twelve times shorter than the 3.0 s DECAY_TIME (3.0 / 0.25 = 12).
     * ATTACK_SLOPE above is its partner.
     */
    private static final double ATTACK_TIME = 0.25;

    // True if a beep should sound when the mute state changes

    public static final boolean BEEP_ON_MUTE_CHANGE = true;

    // Gain threshold for the automatic microphone gain boost

    private static final double BOOST_THRESHOLD_GAIN = 4.0;
    /**
     * This slope pairs with DECAY_TIME below, not with the boost threshold above it. Its sign is
     * opposite to ATTACK_SLOPE, so attack and decay move the gain in opposite directions.
     */
    private static final double DECAY_SLOPE = 2.117595238095238;

    // Decay time in seconds

    private static final double DECAY_TIME = 3.0;

    // Number of VoIP talkers who may talk simultaneously by default

    private static final int DEFAULT_MAX_VOIP_TALKERS = 1;

    // Default limit for maximum number of talker who may talk simultaneously

    private static final int DEFAULT_MAX_VOIP_TALKERS_LIMIT = 6;

    // Talker table index used for inactive entries

    private static final int NULL_TALKER_INDEX = -1;

    // Dimensions of the Talk button

    private static final int TALK_WIDTH = 46;
    private static final int TALK_HEIGHT = 46;

    // Number of entries to maintain in the event history

    private static final int EVENT_HIST_LEN = 100;

    // The constants in this group make some expressions that would otherwise involve negating
    // booleans and thereby obfuscate the essential logic easier to read.

    private static final boolean EXCLUDE_SELF = true;
    /**
     * Both are true. They exist only so boolean arguments read by name at the call site; the value
     * alone gives the meaning.
     */
    private static final boolean EXCLUDE_TELEPHONY = true;

    // Name of the font face used for HTML button type

    private static final String HTML_FACE_NAME = "Dialog";

    //----------------------------------------------------------------------------------

    private static final boolean INCLUDE_SELF = !EXCLUDE_SELF;
    /**
     * These are defined as negations so that INCLUDE_SELF and INCLUDE_TELEPHONY are always false
     * while their EXCLUDE_ partners are true. A call written with INCLUDE_SELF passes false for an
     * "exclude self" argument. Changing an EXCLUDE_ value flips its INCLUDE_ partner with it.
     */
    private static final boolean INCLUDE_TELEPHONY = !EXCLUDE_TELEPHONY;

    // Records when the class was loaded, in milliseconds

    private static final long LOAD_TIME = System.currentTimeMillis();
    /**
     * At SAMPS_PER_MILLI of 8, a 240 ms packet holds 1920 samples. The default minMillisPerPacket
     * of 20 gives 160 samples, so packet length ranges over a factor of 12.
     */
    private static final int MAX_MILLIS_PER_PACKET = 240;

    // Maximum length of the talker table, including room for telephony talkers

    private static final int MAX_TALKERS_LIMIT = 34;

    // Maximum number of telephony talkers who may talk simultaneously

    private static final int MAX_TEL_TALKERS_LIMIT = 2;

    // Maximum number of non-telephony talkers allowed to talk at one time

    private static final int MAX_VOIP_TALKERS_LIMIT = 32;

    // Queue count above which medium backlog control takes effect

    private final int MEDIUM_BACKLOG_LIMIT = 1 * 8000;

    // Factors used to increase and decrease the gain of the microphone as progressive levels of peak
    // limiting are used.

    private static final float MIKE_DEC_FACTOR = 0.9F;

    /**
     * The increase and decrease factors are not inverses. One step down and one step up give 0.9 ×
     * 1.1 = 0.99, so the gain ends 1% lower than where it started. Repeated alternation therefore
     * drifts the gain downward.
     */
    private static final float MIKE_INC_FACTOR = 1.1F;

    // Minimum count of peak sample points that must be observed before a packet is tagged with the "peak
    // limit" bit

    private static final int MIN_PEAK_SAMPLES = 5;

    // Length of silence above which some silent microphone packets will be discarded

    private static final int MIN_SILENCE_MILLIS_BEFORE_SUPPRESSION = 120 * 8;

    // Invalid value for unknown microphone network address

    private static final short NULL_ADDRESS = -0x7FFF;

    // Invalid value for unassigned string (i.e., no localization available)

    private static final String NULL_LABEL = null;

    // Optimization mode value meaning that none is specified

    private static final byte NULL_OPTIMIZATION_MODE = 0;

    // Tool tip value used to clear a tip

    private static final String NULL_TIP = null;

    // Preferred default sample rate to use for the microphone stream if the device doesn't force a
    // particular rate

    static final int SAMP_RATE_DEFAULT_FOR_MIKE = 44100;

    // Preferred default sample rate to use for the speaker stream if the device doesn't force a
    // particular rate

    static final int SAMP_RATE_DEFAULT_FOR_SPKR = Platform.getPlatform() == 2 ? 8000 : 44100;

    // Array of sample rates used in the setup dialog

    static final int[] SAMP_RATES = {8000, 11025, 16000, 22050, 32000, 44100, 48000};

    // Number of samples per millisecond

    private static final int SAMPS_PER_MILLI = 8;

    // Range of microphone samples

    private static final double SAMPLE_RANGE = 31128.649999999998;

    // True if the HTML face needs to be set

    private static final boolean SET_HTML_TYPE_FACE =
            Platform.getOS() == 202 && Platform.checkJavaVersion("1.3*");

    // Queue count above which small backlog control takes effect. Must be less than
    // MEDIUM_BACKLOG_LIMIT.

    private final int SMALL_BACKLOG_LIMIT = 3 * 1000;

    // Status code for unknown speaker peak amplitude level

    private static final int STATUS_UNKNOWN = -1;

    // True if button captions may use HTML labels

    private static final boolean SUPPORTS_HTML_BTN_LABELS = false;

    // Value requesting that the talk button be enabled

    private static final boolean TALK_ENABLED = true;

    // Value requesting that the talk button be shown pressed

    private static final boolean TALK_PRESSED = true;

    // True if the telephony mode button is shown

    private static final boolean TEL_MODE_BTN_ENABLED = true;

    // Possible option for try again dialogs

    private static final int TRY_AGAIN_OPTION = 0;

    private static final int WATCHDOG_DELAY = 5000;

    //----------------------------------------------------------------------------------

    // True while waiting for the floor to be released

    private volatile boolean awaitingFloorRelease = false;

    // Count of pending button updates

    private volatile int buttonUpdatesPending = 0;

    // True if Audio component is currently connected to the groupware server

    private volatile boolean connected = false;

    // True causes the mike level slider events to be ignored during status updates

    private volatile boolean ignoreMikeLevelChanges = false;

    // Works the same as ignoreMikeLevelChanges but for the spkrLevel adjustment slider

    private volatile boolean ignoreSpkrLevelChanges = false;

    // Current maximum number of talkers who may talk concurrently

    private volatile int maxVoIPTalkers = DEFAULT_MAX_VOIP_TALKERS;

    // Limit on the maximum number of VoIP talkers who may talk simultaneously

    private volatile int maxVoIPTalkersLimit = DEFAULT_MAX_VOIP_TALKERS_LIMIT;

    // Minimum milliseconds of audio per packet

    private volatile int minMillisPerPacket = 20;

    // True if the focus should move to the talk button

    private volatile boolean moveFocusToTalkBtn = false;

    // Counter numbering messages

    private volatile int msgNumber = 1;

    // True if the speaker should be muted while the user is talking

    private volatile boolean muteWhenTalking = false;

    // Our address on the ALM. Start it with a value so we'll see it clearly if it never gets set.

    private volatile short myAddr = NULL_ADDRESS;

    // Index of our entry in the talker table, or -1 if not found

    private volatile int myTalkerIdx = NULL_TALKER_INDEX;

    // Optimization mode of the encoder, or NULL_OPTIMIZATION_MODE if unspecified

    private volatile byte optimizationMode = NULL_OPTIMIZATION_MODE;

    // Current FSM state

    private volatile int state = ST_DISCONNECTED;

    // Indicates that a timeout occurred while trying to release the microphone

    private volatile boolean timedOutReleasingMike = false;

    // Indicates that a timeout occurred while trying to acquire the microphone

    private volatile boolean timedOutRequestingMike = false;

    // True if microphone samples should be accepted in any state

    private boolean acceptLateMikeSamples = false;

    // Reference to the attendee server

    private AttendeeService attendeeServer = null;

    // Queue of audio packets

    private LinkedList<short[]> audioPacketQueue = new LinkedList<short[]>();

    // Total milliseconds of audio data currently in the audioPacketQueue

    private int audioPacketQueuedMillis = 0;

    // Reference to the audio setup wizard

    private AudioSetupWizard audioSetupWizard = null;

    // Audio submenu

    private JMenu audioSubmenu = new JMenu();

    // Separator for the Audio submenu

    private JSeparator audioSubmenuSeparator = new JSeparator();

    // Percentage (0 to 100) of the gain to restore when boost is removed

    private int boostPeakRestorePercentLimit = 50;

    // List of registered change listeners

    private ArrayList changeListeners = new ArrayList();

    // Count of the actual number of consecutive silence milliseconds

    private int consecutiveSilenceMillis = 0;

    // True if automatic gain control is enabled

    private boolean enableAGC = AGC_DEFAULT;

    // True if boost restore is enabled

    private boolean enableBoostRestore = true;

    // True if peak limiting is enabled

    private boolean enablePeakLimit = PEAK_LIMIT_DEFAULT;

    // Audio streaming mechanism

    private AudioEngine engine = null;

    // Timer used to evaluate the speaker status

    private LightweightTimer evaluateSpkrStatusTimer = null;

    // True if evaluateSpkrStatusTimer is running

    private boolean evaluateSpkrStatusTimerRunning = false;

    // Number of entries in the event history

    private int eventHistCnt = 0;

    // History of the most recently received events

    private int[] eventHistEvents = new int[EVENT_HIST_LEN];

    // History of the states resulting from the most recently received events

    private int[] eventHistStates = new int[EVENT_HIST_LEN];

    // History of timestamps for the events received

    private long[] eventHistTimes = new long[EVENT_HIST_LEN];

    // First-time flag

    private boolean first = false;

    // True if we have the floor

    private boolean haveTheFloor = false;

    // True if the next timeout should be ignored

    private boolean ignoreTimeOut = false;

    // Count of millis since we last detected a nonsilent sample, for decay of the microphone's auto-
    // boost mechanism

    private int millisSinceLastNonsilence = 0;
    private int lastPeakLimit = 100;

    // Recorded audio used for load testing

    private LinkedList loadTestAudio = null;

    // Queue of load test audio packets to be sent

    private LinkedList loadTestAudioQueue = new LinkedList();

    // True once the load test audio has started

    private boolean loadTestAudioStarted = false;

    // Timer that sends the load test audio

    private LightweightTimer loadTestTimer = null;

    // Desired start time of the load test timer

    private long loadTestTimerDesiredStart = 0;

    // Buffer of samples read from the microphone

    private short[] microphoneSamples = null;

    // Volume control for the audio input device

    private JSlider mikeLevel = new JSlider();

    // Set true when the mouse button is down in the mike slider

    private boolean mikeSliderMousePressed = false;

    // Panel containing the volume control for the audio input device

    private JPanel mikePanel = new JPanel();

    // Meter displaying the local audio peak

    private VUMeter mikeVUMeter = null;

    // Encoder used to compress microphone samples

    private ECELPCodec mikeCodec = new ECELPCodec();

    // Alert played when the microphone has been opened

    private AudioAlert mikeOpenedAlert;

    // Alert played when the microphone has been closed

    private AudioAlert mikeClosedAlert;

    // Module using this ApplicationBean

    private AudioModule module = null;

    // True if the microphone is muted

    private boolean mute = false;

    // True if a mute is in effect for audio setup

    private boolean muteForSetup = false;

    // Label for the microphone level slider

    private JLabel mikeLabel = new JLabel();

    // Milliseconds between gain increments when automatic microphone adjustment is enabled

    private int millisBetweenBoosts = 200;

    // Mute threshold used by the microphone gain control

    private int muteThreshold = 10;

    // Queue of recent noise level measurements

    private LinkedList<NoiseInfo> noiseFloorQueue = new LinkedList<NoiseInfo>();

    // Period in milliseconds over which the noise floor is sampled

    private int noiseFloorSamplePeriod = 500;

    // Highest noise level detected

    private int noisePeak = 0;

    // Number of milliseconds of audio currently queued in the noiseFloorQueue

    private int noiseQueueMillis = 0;

    // Nonsilence threshold used to boost the microphone gain

    private int nonsilenceGainBoostThreshold = 1000;

    // Threshold separating silence from nonsilence

    private int nonsilenceThreshold = 2000;

    // Optional stream used to save outgoing audio

    private BufferedOutputStream outgoingSaveStrm = null;

    // Status of each participant

    private HashMap participantStatus = new HashMap();

    // Number of peaked samples we've seen since last check

    private float peakedSampleRunCount = 0;

    // Input event pending processing

    private InputEvent pending = null;

    // Preferred sample rate for the speaker stream, or 0 if none

    private int preferredSpkrSampRate = 0;

    // Audio protocol decoder/encoder

    private AudioProtocol protocol = new AudioProtocol();

    // Queue of incoming messages

    private ReceiveQueue recvQ = null;

    // Menu item that enables mute when talking for the selected participant

    private JMenuItem remoteMuteWhenTalkingMenuItem = new JMenuItem();

    // Client info for the participant selected when the menu was activated

    private ClientInfo remoteMuteWhenTalkingClient = null;

    // Menu item that changes the selected participant's audio mode

    private JMenuItem remoteModeChangeMenuItem = new JMenuItem();

    // Client info for the participant selected for the mode change

    private ClientInfo remoteModeChangeClient = null;

    // Network addresses of the speaker streams (if any)

    private short[] remoteTalkerAddrs = new short[MAX_TALKERS_LIMIT];

    // Count of the total number of remote talkers known to the local client

    private int remoteTalkerCnt = 0;

    // Button that turns down the volume on the selected talker

    private JButton remoteTalkerDecBtn = new RollOverButton();

    // Button that turns up the volume on the selected talker

    private JButton remoteTalkerIncBtn = new RollOverButton();

    // Name of the remote talkers

    private String[] remoteTalkerNames = new String[MAX_TALKERS_LIMIT];

    // VU meters for each remote talker (if any)

    private SpkrVUMeter[] remoteTalkerVUMeters = new SpkrVUMeter[MAX_TALKERS_LIMIT];

    // Menu item that disables mute when talking for the selected participant

    private JMenuItem remoteUnmuteWhenTalkingMenuItem = new JMenuItem();

    // Limit on retained silence

    private int retainedSilenceLimit = 20;

    // Current gain being applied to microphone samples

    private double runningGain = 1;

    // Selector used to identify the selected participant

    private ParticipantSelector selector = null;

    // True if a button update is currently in progress; used to squelch the event
    // handling code that handles user actions

    private boolean settingButtonState = false;

    // Limit on sustained silence

    private int silenceSustainLimit = 1500;

    // Individual decoder(s)/encoder(s) used to decompress speaker samples

    private ECELPCodec[] spkrCodecs = new ECELPCodec[MAX_TALKERS_LIMIT];

    // Label for the speaker level slider

    private JLabel spkrLabel = new JLabel();

    // Volume control for the speaker

    private JSlider spkrLevel = new JSlider();

    // Panel containing the volume control for the speaker

    private JPanel spkrPanel = new JPanel();

    // Last status code set for the spkrVUMeter

    private int spkrStatus = STATUS_UNKNOWN;

    // Meter displaying the local speaker peak

    private SpkrVUMeter spkrVUMeter = null;

    // Lock guarding state changes

    private Object stateLock = new Object();

    // List of streaming media listeners that have been registered

    private LinkedList streamingMediaListeners = new LinkedList();

    // Global talk button; array listing all talk buttons

    private JToggleButton talkBtn = new JToggleButton();
    /**
     * Starts as an empty array rather than null, so loops over it do nothing until buttons are
     * assigned. talkBtn, declared just above, must stay ahead of talkFonts below. talkFonts'
     * initializer reads talkBtn.getFont(), and moving talkBtn after it would be an illegal forward
     * reference that does not compile.
     */
    private JToggleButton[] talkButtons = new JToggleButton[0];

    // Silence limit for talkers

    private int talkerSilenceLimit = 2;

    // Fonts used for the type on a talk button (initialized to just the primary font, above)

    private Font[] talkFonts = {talkBtn.getFont(), null, null, null, null};

    // Network addresses of talkers

    private short[] talkerAddrs = new short[MAX_TALKERS_LIMIT];

    // Description of the list of talkers on the button

    private String talkerDesc = NULL_LABEL;

    // Packet sizes of talkers

    private int[] talkerPktSizes = new int[MAX_TALKERS_LIMIT];

    // True if the user is permitted to talk

    private boolean talkingAllowed = false;

    // Label displayed in the telephony panel

    private MultilineLabel telephonyLabel = new MultilineLabel();

    // Button used to switch the telephony mode

    private JButton telephonyModeBtn = new JButton();

    // Panel shown when telephony mode is in use

    private JPanel telephonyPanel = new JPanel();

    // Time of the last boost restore

    private long timeOfLastBoostRestore = 0;

    // Network address of the talker from which an acknowledgement is pending

    private short volAckPending = NULL_ADDRESS;

    // Panel containing the volume slider for playback

    private JPanel volPanel = new JPanel();

    // Wait for listeners menu item

    private JMenuItem waitForListenersMenuItem = new JMenuItem();

    // Listener for the wait for listeners menu item

    private ActionListener waitForListenersListener;

    // True if wait for selected audience is currently selected

    private boolean waitForSelected = false;

    // Wait for selected listeners menu item

    private JMenuItem waitForSelectedListenersMenuItem = new JMenuItem();

    // Watchdog timer

    private LightweightTimer watchdogTimer = null;

    // Queue of outgoing messages

    private TransmitQueue xmitQ = null;

    // Timer monitoring the transmit speed

    private LightweightTimer xmitSpeedMonitor = null;

    // Most recently reported transmit speed

    private int xmitSpeedMonitorPrevSpeed = 0;

    // Publisher of audio messages

    private AudioPublisher msgPublisher;

    // Listener to preferences key/value changes

    private PropertyChangeListener preferenceChangeListener;

    // Controls of the parameters dialog

    private JLabel boostPeakRestorePercentLimitLabel = new JLabel();
    /**
     * Unlike the JLabels beside them, the SpinnerNumberModel and JSpinner fields have no
     * initializer, so they stay null until assigned. Each label, model and spinner trio is named
     * after one tunable field, such as millisBetweenBoosts, muteThreshold or talkerSilenceLimit.
     */
    private SpinnerNumberModel boostPeakRestorePercentLimitModel;
    private JSpinner boostPeakRestorePercentLimitSpinner;
    private JLabel millisBetweenBoostsLabel = new JLabel();

    private SpinnerNumberModel millisBetweenBoostsModel;
    private JSpinner millisBetweenBoostsSpinner;
    private JLabel muteThresholdLabel = new JLabel();
    private SpinnerNumberModel muteThresholdModel;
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

    // Dialog used to adjust the audio parameters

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

    /**
     * One noise level reading plus the milliseconds of audio it covers, as held in
     * noiseFloorQueue. The fields are private and have no setters, so an entry cannot change after
     * construction. The class is an inner class rather than a static nested one, so each instance
     * also keeps a reference to its AudioBean. noiseQueueMillis is described as the audio queued
     * here, which should equal the sum of getMillis() over the queue.
     */
    class NoiseInfo {
        private int level;
        private int millis;

        /**
         * No range checks are made: zero or negative level and millis are stored as given.
         */
        public NoiseInfo(int level, int millis) {
            this.level = level;
            this.millis = millis;
        }

        public int getLevel() {
            return level;
        }

        public int getMillis() {
            return millis;
        }
    }

}
