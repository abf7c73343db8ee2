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
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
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
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import javax.swing.Box;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.HotKey;
import com.dormelio.jinx.Client;
import com.dormelio.util.Preferences;
import java.awt.event.ItemEvent;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.FontUtils;
import com.dormelio.util.Resource;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.SwingConstants;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.jinx.ClientEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.module.ParticipantSelectionEvent;
import com.dormelio.gui.component.EasyDialog;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.swing.JComponent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.gui.component.AccessibleTextSlider;
import com.dormelio.util.ShortList;
import java.awt.Component;
import java.net.URL;
import javax.swing.Icon;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import com.dormelio.jinx.JinxServerProps;
import java.awt.FontMetrics;
import javax.swing.AbstractButton;
import javax.swing.border.Border;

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
    private static final AtomicIntegerFieldUpdater<AudioBean> BUTTON_UPDATES_PENDING =
            AtomicIntegerFieldUpdater.newUpdater(AudioBean.class, "buttonUpdatesPending");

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

   /**
    * Creates the audio bean and its controls.
    */
   public AudioBean() {
      mikeVUMeter = new VUMeter(mikeLevel);
      mikeLevel.addMouseListener(new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent e) {
            mikeSliderMousePressed = true;
         }

         @Override
         public void mouseReleased(MouseEvent e) {
            mikeSliderMousePressed = false;
         }
      });
      mikeLevel.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            // Only changes made while the user drags the slider become the new peak limit.
            // Programmatic setValue calls, such as the gain adjustments, leave lastPeakLimit
            // alone.
            if (mikeSliderMousePressed)
               lastPeakLimit = mikeLevel.getValue();
         }
      });
      spkrVUMeter = new SpkrVUMeter(34, spkrLevel);
      // Every slot starts with its own decoder and the empty address -32767.
      for (int i = 0; i < 34; i++) {
         spkrCodecs[i] = new ECELPCodec();
         talkerAddrs[i] = -32767;
      }

      watchdogTimer = new LightweightTimer(new Runnable() {
         public void run() {
            // On timeout, the watchdog posts event 19 to the state machine.
            updateState(19, null);
         }
      });

      if (!isPlayback()) {
         // The speed monitor exists only outside playback. It reschedules itself every 1000 ms and
         // updates the optimization mode only when the maximum transmit speed changes.
         xmitSpeedMonitor = new LightweightTimer(new Runnable() {
            public void run() {
               final int curSpeed = getMaxXmitSpeed();

               if (curSpeed != xmitSpeedMonitorPrevSpeed) {
                  // Adjust the transmission quality
                  xmitSpeedMonitorPrevSpeed = curSpeed;

                  updateOptimizationMode();
               }

               // Reschedule
               xmitSpeedMonitor.scheduleIn(1000L);
            }
         });
      }

      try {
         jbInit();
      }
      catch (Exception ex) {
         // A failure in jbInit is logged, and construction goes on to register the API and the
         // listener.
         LogSupport.exception(this, "AudioBean", ex, true);
      }

      // Register as the streaming media API provider
      Imps.provideAPI(StreamingMediaAPI.class, this);

      // Shows or hides the developer parameters dialog
      AudioDebug.PARAMETERS.addPropertyChangeListener(new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent e) {
            // The parameters dialog is created the first time the debug property changes, whether
            // it is being shown or hidden.
            if (parametersDlg == null) {
               createParametersDialog(); // Lazy creation
            }

            if (AudioDebug.PARAMETERS.isEnabled()) {
               // Update current values
               millisBetweenBoostsSpinner.setValue(new Integer(millisBetweenBoosts));
               nonsilenceGainBoostThresholdSpinner.setValue(new Integer(nonsilenceGainBoostThreshold));
               nonsilenceThresholdSpinner.setValue(new Integer(nonsilenceThreshold));
               retainedSilenceLimitSpinner.setValue(new Integer(retainedSilenceLimit));
               silenceSustainLimitSpinner.setValue(new Integer(silenceSustainLimit));
               talkerSilenceLimitSpinner.setValue(new Integer(talkerSilenceLimit));
               muteThresholdSpinner.setValue(new Integer(muteThreshold));
               noiseFloorSamplePeriodSpinner.setValue(new Integer(noiseFloorSamplePeriod));

               parametersDlg.setVisible(true);
            }
            else {
               parametersDlg.setVisible(false);
            }
         }
      });
   }

   @Inject
   public void initAudioPublisher(AudioPublisher pub)
   {
      msgPublisher = pub;
   }
   /**
    * Adds the given change listener to this bean, unless it is already
    * registered.
    *
    *@param  lst  The change listener to add to this bean.
    */
   public void addChangeListener(ChangeListener lst) {
      Debug.lockEnter(this, "addChangeListener", "changeListeners",
            changeListeners);

      synchronized (changeListeners) {
         // Registering a listener that is already present has no effect.
         if (!changeListeners.contains(lst)) {
            changeListeners.add(lst);
         }
      }

      Debug.lockLeave(this, "addChangeListener", "changeListeners",
            changeListeners);
   }

   // //////////////////////////////////////////////////////////////////////////////
   // Streaming Media API
   // //////////////////////////////////////////////////////////////////////////////

   /**
    * Adds a listener for streaming media events.
    *
    * @param l the listener to add
    */
   public void addStreamingMediaListener(StreamingMediaListener l) {
      synchronized (streamingMediaListeners) {
         // Registering a listener that is already present has no effect.
         if (!streamingMediaListeners.contains(l)) {
            streamingMediaListeners.add(l);
         }
      }
   }

   /**
    * Adds a button slaved to the talking state of audio.
    * @param btn talk button
    */
   protected void addTalkButton(JToggleButton btn) {
      synchronized (this) {
         // The array is replaced rather than changed in place, so code iterating the old
         // talkButtons array never sees it grow. The listener is attached before the new array is
         // published.
         JToggleButton[] btns = new JToggleButton[talkButtons.length + 1];
         System.arraycopy(talkButtons, 0, btns, 0, talkButtons.length);
         btns[talkButtons.length] = btn;

         btn.addItemListener(this);
         talkButtons = btns;
      }
   }

   /**
    * Assigns the talker slot <code>talkerIdx</code> to the client at
    * <code>talkerAddr</code> and resets its decoder.
    * 
    * @param talkerAddr client address of the client who will be talking
    * @param talkerIdx talker slot index
    */
   private void addTalker(short talkerAddr, int talkerIdx) {
      // -32767 marks an empty slot in talkerAddrs, so it cannot be assigned as a talker.
      if (talkerAddr == -32767) {
         throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");
      }

      if (talkerIdx < 0 || talkerIdx >= talkerAddrs.length) {
         throw new IllegalArgumentException("talkerIdx = " + talkerIdx);
      }

      // An address may hold only one slot, so an existing entry for it is removed first.
      int oldTalkerIdx = getTalkerIndex(talkerAddr);
      if (oldTalkerIdx >= 0) {
         ClientInfo ci = clients.get(talkerAddr);
         LogSupport.message(this, "addTalker", "Duplicate talkerAddr: " + (ci == null ? "Unknown"
               : ci.getDisplayName()));
         removeTalker(talkerAddr);
      }

      // This runs after the duplicate address is removed, so any occupant still in the target slot
      // belongs to another client. That occupant is evicted.
      if (talkerAddrs[talkerIdx] != -32767) {
         ClientInfo ci = clients.get(talkerAddr);
         LogSupport.message(this, "addTalker", "Duplicate talkerIdx: " + (ci == null ? "Unknown"
               : ci.getDisplayName()));
         removeTalker(talkerAddrs[talkerIdx]);
      }

      talkerAddrs[talkerIdx] = talkerAddr;
      talkerPktSizes[talkerIdx] = 0;

      // A decoder being reused for a slot is reset rather than reopened, so no state from the
      // previous talker carries over. If it cannot be opened, the error is logged and the slot is
      // still assigned.
      if (spkrCodecs[talkerIdx].isDecoderOpen()) {
         spkrCodecs[talkerIdx].resetDecoder();
      }
      else if (!spkrCodecs[talkerIdx].openDecoder()) {
         LogSupport.error(this, "addTalker",
               "Cannot open decoder " + talkerIdx);
      }

      if (engine != null) {
         engine.resetSpkrChannel(talkerIdx);
      }

      updateTalkerDesc();
   }

   /**
    * Automatically adjusts the mike gain to avoid peaking.
    * 
    * @param samples normalized stream of mike samples
    */
   private void adjustMikePeak(short[] samples) {
      if (!enablePeakLimit) {
         return;
      }

      int peakedCount = 0;
      int peakLimit = 32112;

      for (int i = 0; i < samples.length; i++) {
         if (samples[i] < 0) {
            // The negation is done in int, so -32768 becomes 32768 and is counted correctly.
            if (-samples[i] > peakLimit) {
               peakedCount++;
            }
         }
         else {
            if (samples[i] > peakLimit) {
               peakedCount++;
            }
         }
      }

      // A block counts as peaked only with more than 5 samples beyond peakLimit. Any quieter block
      // resets the run, so the cut restarts small.
      if (peakedCount > 5) {
         peakedSampleRunCount++;
         // peakedSampleRunCount is a float, so the division is not truncated. The first peaked
         // block gives 0.98 and the fifth gives 0.9. From the fiftieth on, the multiplier is 0 or
         // negative, which clamps the gain to 1.
         float adjust = 1 - peakedSampleRunCount / 50;

         // This passes setPeakLimit true and setBoostRestore false, so each automatic cut becomes
         // the new lastPeakLimit.
         adjustLocalMikeGain(adjust, true, false);
      }
      else {
         peakedSampleRunCount = 0;
      }
   }

   /**
    * Adjusts the local mic gain up or down.
    * 
    * @param mult adjustment multiplier normalized to 1.0
    * @param setPeakLimit if true any adjustment value becomes the new peak limit
    * @param setBoostRestore if true boosting above the peak limit will only be
    * allowed based on a narrowing percentage of the peak limit value.
    */
   protected void adjustLocalMikeGain(float mult, boolean setPeakLimit,
         boolean setBoostRestore) {
      if (!mikeLevel.isEnabled()) {
         // Short-circuit without affecting lastPeakLimit
         return;
      }

      int delta = 0;
      final int gain = mikeLevel.getValue();

      // Every adjustment moves the gain by at least 2. For example, gain 50 with mult 0.98 gives
      // floor(-1.0) = -1, which is widened to -2.
      if (mult < 1) {
         delta = (int) Math.floor((mult - 1) * gain);
         if (delta > -2) {
            delta = -2; // Minimum adjustment
         }
      }
      else {
         delta = (int) Math.ceil((mult - 1) * gain);
         if (delta < 2) {
            delta = 2; // Minimum adjustment
         }
      }

      // The result is clamped to 1..100, so this path never drives the gain to 0.
      final int adjGain = Math.min(Math.max(gain + delta, 1), 100);

      // Decide if the adjusted gain is being restored too far above the
      // current adjustment peak limit
      int restoreGainLimit;

      // The ceiling for a restore is lastPeakLimit plus a margin: below 50 the margin equals
      // lastPeakLimit, so 30 allows up to 60. Otherwise it is boostPeakRestorePercentLimit percent
      // of the room left below 100, so 60 with 50% allows 60 + 20 = 80.
      if (lastPeakLimit < 50) {
         restoreGainLimit = lastPeakLimit;
      }
      else {
         restoreGainLimit = ((100 - lastPeakLimit) * boostPeakRestorePercentLimit)
               / 100;
      }
      restoreGainLimit += lastPeakLimit;

      if (adjGain != gain) {
         timeOfLastBoostRestore = System.currentTimeMillis();

         // A boost-restore request that would go above restoreGainLimit is dropped without moving
         // the slider. timeOfLastBoostRestore is still updated above. lastPeakLimit changes only
         // when the adjustment is applied.
         if (!setBoostRestore
               || (setBoostRestore && restoreGainLimit >= adjGain)) {
            if (setPeakLimit) {
               // lastPeakLimit is updated at once, even though the slider value only changes later
               // on the event thread.
               lastPeakLimit = adjGain;
            }

            // Gain slider changes must occur on swing's event dispatch threads
            SwingRunnerSupport.invokeLater(new Runnable() {
               public void run() {
                  if (AudioDebug.GAIN.show()) {
                     LogSupport.message(this, "run", "Setting mike slider to " + adjGain);
                  }

                  mikeLevel.setValue(adjGain);
               }
            });
         }
      }
   }

   /**
    * Adjusts the local mic gain when a chair requests it while we are talking,
    * and notifies listeners of the adjustment.
    * 
    * @param src address of the client requesting the adjustment
    * @param mult adjustment multiplier normalized to 1.0
    */
   private void adjustLocalMikeGain(short src, float mult) {
      // Only allow adjustments if we are currently on mike
      boolean isTalking = (state == 4 || state == 5 || state == 10 || state == 11);

      Chair chair = ChairProtocol.getChair(clients);
      // The local gain changes only when the request comes from a chair and this client is in one
      // of the on-mike states 4, 5, 10 or 11.
      if (chair.contains(src) && isTalking) {
         if (AudioDebug.GAIN.show()) {
            LogSupport.message(this, "adjustLocalMikeGain", "src=" + src
                  + ", mult=" + mult + ", gain=" + mikeLevel.getValue());
         }

         adjustLocalMikeGain(mult, false, false);
      }

      // Notify listeners of the volume adjustment
      ChannelDataEvent e =
            ChannelDataEvent.getInstance(this, src, (byte) 16);
      fireChannelData(e);
   }

   /**
    * Adjusts the local speaker volume.
    * 
    * @param mult adjustment multiplier normalized to 1.0
    */
   protected void adjustLocalSpkrVolume(float mult) {
      final int volume = spkrLevel.getValue();
      int delta = 0;
      if (mult < 1) {
         delta = (int) Math.floor((mult - 1) * volume);
         if (delta > -2) {
            delta = -2; // Minimum adjustment
         }
      }
      else {
         delta = (int) Math.ceil((mult - 1) * volume);
         if (delta < 2) {
            delta = 2; // Minimum adjustment
         }
      }

      final int adjVol = Math.min(Math.max(volume + delta, 1), 100);
      if (adjVol != volume) {
         // For thread safety
         SwingRunnerSupport.invokeLater(new Runnable() {
            public void run() {
               spkrLevel.setValue(adjVol);
            }
         });
      }
   }

   /**
    * Raises or lowers the volume of a remote speaker.
    * 
    * @param op adjustment operator
    */
   protected void adjustRemoteMikeGain(final byte op) {
      // Create an array of sorted talker names from audio users
      // who are present
      remoteTalkerCnt = 0;

      // Slots are read under stateLock. remoteTalkerCnt is reset before the lock is taken.
      Debug.lockEnter(this, "adjustRemoteMikeGain", "stateLock", stateLock);
      synchronized (stateLock) {
         // The names are insertion-sorted as they are collected. Every remote* array has 34
         // entries, the same as the talker slot count, so remoteTalkerCnt cannot overflow them.
         for (int i = 0; i < 34; i++) {
            short talkerAddr = talkerAddrs[i];

            // Skip empty audio slots and ourselves
            if (talkerAddr != -32767 && talkerAddr != myAddr) {
               ClientInfo ci = clients.get(talkerAddr);
               String talkerName = (ci == null ? null : ci.getDisplayName());

               // Talkers without client info or a display name are left out of the menu.
               if (talkerName != null) {
                  // Quick insertion in sorted order
                  int j = remoteTalkerCnt;
                  while (j > 0 && talkerName.compareTo(remoteTalkerNames[j - 1]) < 0) {
                     remoteTalkerAddrs[j] = remoteTalkerAddrs[j - 1];
                     remoteTalkerNames[j] = remoteTalkerNames[j - 1];
                     j--;
                  }
                  remoteTalkerAddrs[j] = talkerAddr;
                  remoteTalkerNames[j] = talkerName;

                  remoteTalkerCnt++;
               }
            }
         }
      }
      Debug.lockLeave(this, "adjustRemoteMikeGain", "stateLock", stateLock);

      if (remoteTalkerCnt < 1) {
         return; // Nothing to adjust
      }
      else if (remoteTalkerCnt == 1) {
         // With a single remote talker, the adjustment is sent directly and no menu is shown.
         sendVolumeAdjustment(op, remoteTalkerAddrs[0]);
      }
      else {
         // Pop up a menu to choose from
         RemoteMikeAdjustMenu menu =
               new RemoteMikeAdjustMenu(getAppFrame());
         for (int i = 0; i < remoteTalkerCnt; i++) {
            menu.add(remoteTalkerNames[i], remoteTalkerVUMeters[i]);
         }

         menu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
               int idx = ae.getID();
               sendVolumeAdjustment(op, remoteTalkerAddrs[idx]);
            }
         });

         // Op 17 anchors the menu on the increase button; any other op uses the decrease button.
         menu.show(op == 17 ? remoteTalkerIncBtn : remoteTalkerDecBtn);
      }
   }

   /**
    * Performs automatic gain control on samples.
    * 
    * @param samples normalized microphone samples
    * @return scaled <code> samples </code>
    */
   private short[] automaticGainControl(short[] samples) {
      if (!enableAGC) {
         return samples; // Return for disabled
      }

      // The output goes to a new array and the input is not modified. When AGC is disabled, the
      // caller gets the input array itself.
      short[] newSamples = new short[samples.length];

      for (int i = 0; i < samples.length; i++) {
         // Determine effective peak limit for this sample (a higher gain
         // results in a lower relative peak); 31128.65 is 95% of the 16-bit peak
         double effectivePeak = 31128.649999999998 / runningGain;

         // Compute absolute value of sample for easy comparison
         int absSample = (samples[i] >= 0 ? samples[i] : -samples[i]);

         // Determine gain delta based on the sample's relative position around
         // the effective peak
         double gainDelta = 0;
         // A sample exactly at effectivePeak leaves the gain unchanged.
         if (absSample > effectivePeak) {
            // Over peak, apply ATTACK slope
            gainDelta = ATTACK_SLOPE / 31128.649999999998;
         }
         else if (absSample < effectivePeak) {
            // Below peak, apply DECAY slope
            gainDelta = DECAY_SLOPE / 31128.649999999998;
         }

         // Adjust the running gain, keeping it within bounds
         runningGain += gainDelta;
         // The running gain is kept between 0.25 and 4.0.
         if (runningGain > 4.0) {
            runningGain = 4.0;
         }
         else if (runningGain < 0.25) {
            runningGain = 0.25;
         }

         // Check if new gain will push us over peak leeway
         double newSample = runningGain * absSample;
         // This caps the output magnitude at 31128.65. When absSample is 0, newSample is 0, so the
         // division below is never reached with a zero divisor.
         if (newSample > 31128.649999999998) {
            // Adjust new gain to just below peak limit
            runningGain = 31128.649999999998 / absSample;
         }

         // Apply gain to sample (and keep sign)
         newSamples[i] = (short) (runningGain * samples[i]);
      }

      return newSamples;
   }

   /**
    * Initializes the audio engine and its listeners; disables the audio
    * controls if no audio engine is available.
    */
   private void audioInit() {
      if (AttendeeService.isCapturingData()) {
         // Attempt to register the audio module with the attendee service.
         attendeeServer =
               AttendeeService.registerAudioModule(
                     "Audio",
                     "Audio#2.0",
                     i18n.getIcon("BrowserAudioSupport.thinClientIcon"),
                     (byte) 1,
                     (byte) 10);

         if (attendeeServer != null) {
            // Show no title and hide the feed.
            attendeeServer.setTitle("");
            attendeeServer.setFeedVisible(false);
         }
      }

      engine = AudioEngine.getInstance(getAppFrame());
      if (engine == null) {
         // Display an error message and disable the audio controls
         int returnCode =
               ModalDialog.showConfirmDialog(this, i18n
                     .getString(StringsProperties.AUDIOBEAN_NOAUDIOMSG),
                     i18n.getString(StringsProperties.AUDIOSYSTEM_ERRORTITLE),
                     JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
         // YES_OPTION and OK_OPTION share a value, so only "yes" keeps the client running. Any
         // other answer, including closing the dialog, exits with status 2.
         if (returnCode != JOptionPane.OK_OPTION) {
            System.exit(2);
         }

         // Without an engine, every talk control is disabled and both sliders are set to 0 and
         // disabled.
         talkBtn.setEnabled(false);
         for (int i = 0; i < talkButtons.length; i++) {
            talkButtons[i].setEnabled(false);
         }

         mikeLevel.setEnabled(false);
         mikeLevel.setValue(0);
         spkrLevel.setEnabled(false);
         spkrLevel.setValue(0);

         return;
      }

      // The state is set before listeners are attached. If addInputListener fails, the method
      // returns before the gain listener and the setup wizard are created.
      setState(6);

      // Listen for microphone input
      try {
         engine.addInputListener(this);
      }
      catch (Exception ex) {
         LogSupport.exception(this, "audioInit", ex, true);
         return;
      }

      // Listen for gain changes
      engine.addChangeListener(new AudioEngine.ChangeListener() {
         public void stateChanged(AudioEngine.ChangeEvent event) {
            // A call off the event thread is only logged. The slider update still runs on the
            // calling thread.
            if (!SwingUtilities.isEventDispatchThread()) {
               LogSupport.exception(this, "stateChanged",
                     new RuntimeException("Called off Swing thread: " + Thread.currentThread()),
                     true);
            }

            // Source 1 means mike gain and 2 means speaker gain. Any other source is ignored.
            switch ((Integer) event.getSource()) {
               case 1: { // Mike gain
                  updateMikeLevelSlider();
                  break;
               }

               case 2: { // Speaker gain
                  updateSpkrLevelSlider();
                  break;
               }
            }
         }
      });

      // Create the 'setup wizard'
      audioSetupWizard = new AudioSetupWizard(getAppFrame());
   }

   /** Shows the "service not responding" warning once */
   private void awaitFloorRelease() {
      // Only the first call shows the warning. Later calls do nothing while the flag stays set.
      if (!awaitingFloorRelease) {
         awaitingFloorRelease = true;

         ModalDialog.showMessageDialogAsync(-1, getAppFrame(),
               i18n.getString(StringsProperties.AUDIOBEAN_SERVICENOTRESPONDING),
               i18n.getString(StringsProperties.AUDIOSYSTEM_WARNINGTITLE),
               JOptionPane.WARNING_MESSAGE);
      }
   }

   /**
    * Implements the <code>ChannelListener</code> interface.
    * Updates the audio state and the microphone slider when the channel
    * becomes connected or disconnected.
    * 
    *@param event the channel state event
    */
   public void channelStateChanged(ChannelEvent event) {
      // Any pending request to move focus to the talk button is dropped on a channel state change.
      moveFocusToTalkBtn = false; // Ignore a user-requested focus move
      switch (event.getState()) {
         case 1: {
            updateState(4, null);

            // Slider enable changes are posted to the Swing event thread.
            SwingRunnerSupport.invokeLater(new Runnable() {
               public void run() {
                  boolean playback = isPlayback();
                  // On connect, the mike slider is enabled only outside playback and when the
                  // engine reports a mike gain of 0 or more. The disconnect branch below does not
                  // check playback.
                  mikeLevel
                        .setEnabled(!playback && engine != null && engine.getMikeGain() >= 0);
               }
            });

            break;
         }

         case 2: {
            updateState(3, null);

            SwingRunnerSupport.invokeLater(new Runnable() {
               public void run() {
                  mikeLevel.setEnabled(engine != null && engine.getMikeGain() >= 0);
               }
            });

            break;
         }

         default: {
            String msg = "Invalid channel state: " + event.getState();
            LogSupport.exception(this, "channelStateChanged",
                  new RuntimeException(msg), false);

            break;
         }
      }
   }

   /** Clears out all talkers */
   private void clearAllTalkers() {
      // Only the addresses are cleared here. Decoders are reset when a slot is next assigned
      // through addTalker.
      for (int i = 0; i < talkerAddrs.length; i++) {
         talkerAddrs[i] = -32767;
      }

      updateTalkerDesc();
   }

    /**
     * Resets the boost restore time and the queued millis, and empties the
     * audio packet queue.
     */
    private void clearQueuedECELP()
    {
        // Same lock as any other user of audioPacketQueue, so the queue and its millis total are
        // never cleared separately.
        synchronized (audioPacketQueue)
        {
            timeOfLastBoostRestore= 0L;
            audioPacketQueuedMillis= 0;
            audioPacketQueue.clear();
        }
    }

    /**
     * Clears all the audio status indicators.
     */
    private void clearStatusIndicators()
    {
        /*
         * Clear the red and yellow indicator lamps.
         */
        for (Iterator iter= clients.iterator(); iter.hasNext();)
        {
            ClientInfo ci= (ClientInfo)iter.next();

            // The clients collection may hold null entries; they are skipped rather than
            // dereferenced.
            if (ci != null)
            {
                ci.setProperty("audioYellowStatus", false);
                ci.setProperty("audioRedStatus", false);
            }
        }

        /*
         * Now get rid of entries describing our results.
         */
        participantStatus.clear();
    }

    /**
     * Close any resources.
     *
     */
    public void close()
    {
        // engine is null until assigned, so close is safe to call before the engine exists.
        if (engine != null)
            engine.close();

        setModule(null);
    }

    /**
     * Closes the stream to the optional outgoing audio file
     */
    private void closeOutgoingSaveFile()
    {
        if (outgoingSaveStrm != null)
        {
            try
            {
                // Any Throwable from close is only logged. The field is nulled regardless, so a
                // second call does nothing.
                outgoingSaveStrm.close();
            }
            catch (Throwable t)
            {
                LogSupport.error(this, "closeOutgoingSaveFile",
                    "Cannot close outgoing audio file:\n" + t);
            }

            outgoingSaveStrm= null;
        }
    }

    /**
     * Counts the assigned transmit IDs found in the talkerAddrs array.
     * @param excludeSelf flag to exclude our own transmit ID
     * @param excludeTelephony flag to only look at the first 32 entries
     * @return the transmitter count
     */
    private int countTalkers(boolean excludeSelf, boolean excludeTelephony)
    {
        int talkerCnt= 0;
        int talkerLim= excludeTelephony ? 32 :
                talkerAddrs.length;

        for (int i= 0; i < talkerLim; ++i)
        {
            // The self test runs first, so a slot equal to myAddr counts only when excludeSelf is
            // false. Any other slot counts unless it holds -32767.
            if (talkerAddrs[i] == myAddr)
            {
                if (!excludeSelf) ++talkerCnt;
            }
            else if (talkerAddrs[i] != -32767)
            {
                ++talkerCnt;
            }
        }

        return talkerCnt;
    }

    /**
     * <p>Creates the dialog for adjusting the audio parameters.</p>
     * <p>A labeled spinner is created for each parameter; out-of-range values
     * are reset to their defaults first.</p>
     */
    private void createParametersDialog()
    {
        /*
         * Talker silence limit
         */
        if (talkerSilenceLimit < 0 ||
                talkerSilenceLimit > 6)
        {
            talkerSilenceLimit= 2;
        }

        talkerSilenceLimitModel= new SpinnerNumberModel(talkerSilenceLimit,
                0,
                6,
                1);

        talkerSilenceLimitSpinner= new JSpinner(talkerSilenceLimitModel);
        talkerSilenceLimitSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                // Each spinner listener writes the field, logs it and refreshes
                                // the labels. The field changes immediately, with no separate
                                // apply step.
                                talkerSilenceLimit=
                                    talkerSilenceLimitModel.getNumber().intValue();
                                LogSupport.message("audio.talkerSilenceLimit = " +
                                    talkerSilenceLimit);
                updateAudioParametersLabels();
            }
        });

        /*
         * Silence sustain limit
         */
        if (silenceSustainLimit < 0 ||
                silenceSustainLimit > 5000)
                {
            silenceSustainLimit= 1500;
                }

        silenceSustainLimitModel= new SpinnerNumberModel(silenceSustainLimit,
                0,
                5000,
                100);

        silenceSustainLimitSpinner= new JSpinner(silenceSustainLimitModel);
        silenceSustainLimitSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                silenceSustainLimit=
                                    silenceSustainLimitModel.getNumber().intValue();
                                LogSupport.message("audio.silenceSustainLimit = " +
                                    silenceSustainLimit);
                updateAudioParametersLabels();
            }
        });

        /*
         * Retained silence limit
         */
        if (retainedSilenceLimit < 0 ||
                retainedSilenceLimit > 1000)
                {
            retainedSilenceLimit= 20;
                }

        retainedSilenceLimitModel= new SpinnerNumberModel(retainedSilenceLimit,
                0,
                1000,
                20);

        retainedSilenceLimitSpinner= new JSpinner(retainedSilenceLimitModel);
        retainedSilenceLimitSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                retainedSilenceLimit=
                                    retainedSilenceLimitModel.getNumber().intValue();
                                LogSupport.message("audio.retainedSilenceLimit = " +
                                    retainedSilenceLimit);
                updateAudioParametersLabels();
            }
        });

        /*
         * Non-silence threshold
         */
        if (nonsilenceThreshold < 0 ||
                nonsilenceThreshold > 5000)
                {
            nonsilenceThreshold= 2000;
                }

        nonsilenceThresholdModel= new SpinnerNumberModel(nonsilenceThreshold,
                0,
                5000,
                100);

        nonsilenceThresholdSpinner= new JSpinner(nonsilenceThresholdModel);
        nonsilenceThresholdSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                nonsilenceThreshold=
                                    nonsilenceThresholdModel.getNumber().intValue();
                                LogSupport.message("audio.nonsilenceThreshold = " +
                                    nonsilenceThreshold);
                updateAudioParametersLabels();
            }
        });

        /*
         * Noise-floor sample/update period
         */
        if (noiseFloorSamplePeriod < 50 ||
                noiseFloorSamplePeriod > 5000L)
                {
            noiseFloorSamplePeriod= 500;
                }

        // Promoted to double, so this model holds Double values. The listener truncates them with
        // intValue(); with the 50.0 step they stay whole numbers.
        noiseFloorSamplePeriodModel= new SpinnerNumberModel(noiseFloorSamplePeriod,
                50.0,
                5000.0,
                50.0);

        noiseFloorSamplePeriodSpinner=
            new JSpinner(noiseFloorSamplePeriodModel);
        noiseFloorSamplePeriodSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                noiseFloorSamplePeriod=
                                    noiseFloorSamplePeriodModel.getNumber().intValue();
                                LogSupport.message("audio.noiseFloorSamplePeriod = " +
                                    noiseFloorSamplePeriod);
                updateAudioParametersLabels();
            }
        });

        /*
         * Non-silence gain boost threshold
         */

        if (nonsilenceGainBoostThreshold <
                0 ||
                nonsilenceGainBoostThreshold >
                5000)
                {
            nonsilenceGainBoostThreshold=
                1000;
                }

        nonsilenceGainBoostThresholdModel= new SpinnerNumberModel(nonsilenceGainBoostThreshold,
                0,
                5000,
                50);

        nonsilenceGainBoostThresholdSpinner= new JSpinner(nonsilenceGainBoostThresholdModel);
        nonsilenceGainBoostThresholdSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                nonsilenceGainBoostThreshold= nonsilenceGainBoostThresholdModel.getNumber().intValue();
                LogSupport.message("audio.nonsilenceGainBoost = " + nonsilenceGainBoostThreshold);
                updateAudioParametersLabels();
            }
        });

        /*
         * Mute playback threshold
         */
        if (muteThreshold < 0 ||
                muteThreshold > 200)
                {
            muteThreshold= 10;
                }

        muteThresholdModel= new SpinnerNumberModel(muteThreshold,
                0,
                200,
                5);

        muteThresholdSpinner= new JSpinner(muteThresholdModel);
        muteThresholdSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                muteThreshold=
                                    muteThresholdModel.getNumber().intValue();
                                LogSupport.message("audio.muteThreshold = " +
                                    muteThreshold);
                updateAudioParametersLabels();
            }
        });

        /*
         * Boost restore percent limit
         */
        if (boostPeakRestorePercentLimit < 0 ||
                boostPeakRestorePercentLimit > 100)
                {
            boostPeakRestorePercentLimit= 50;
                }

        boostPeakRestorePercentLimitModel= new SpinnerNumberModel(boostPeakRestorePercentLimit,
                0,
                100,
                5);

        boostPeakRestorePercentLimitSpinner= new JSpinner(boostPeakRestorePercentLimitModel);
        boostPeakRestorePercentLimitSpinner.setPreferredSize(new Dimension(60, 21));
        boostPeakRestorePercentLimitSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                boostPeakRestorePercentLimit= boostPeakRestorePercentLimitModel.getNumber().intValue();
                updateAudioParametersLabels();
            }
        });

        /*
         * Millis between boosts
         */
        if (millisBetweenBoosts < 0 ||
                millisBetweenBoosts > 2000)
                {
            millisBetweenBoosts= 200;
                }

        millisBetweenBoostsModel= new SpinnerNumberModel(millisBetweenBoosts,
                0,
                2000,
                50);

        millisBetweenBoostsSpinner= new JSpinner(millisBetweenBoostsModel);
        millisBetweenBoostsSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                                millisBetweenBoosts=
                                    millisBetweenBoostsModel.getNumber().intValue();
                                LogSupport.message("audio.millisBetweenBoosts = " +
                                    millisBetweenBoosts);
                updateAudioParametersLabels();
            }
        });

        /*
         * Fill box with user controls.
         */
        Box parametersBox= Box.createVerticalBox();
        // A 400-pixel horizontal strut gives the vertical box, and so the packed dialog, at least
        // that width.
        parametersBox.add(Box.createHorizontalStrut(400));
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel talkerSilenceLimitLbl= new JPanel(new BorderLayout());
        talkerSilenceLimitLbl.add(talkerSilenceLimitLabel, BorderLayout.WEST);
        talkerSilenceLimitLbl.add(talkerSilenceLimitSpinner, BorderLayout.EAST);
        parametersBox.add(talkerSilenceLimitLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel silenceSustainLimitLbl= new JPanel(new BorderLayout());
        silenceSustainLimitLbl.add(silenceSustainLimitLabel, BorderLayout.WEST);
        silenceSustainLimitLbl.add(silenceSustainLimitSpinner, BorderLayout.EAST);
        parametersBox.add(silenceSustainLimitLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel retainedSilenceLimitLbl= new JPanel(new BorderLayout());
        retainedSilenceLimitLbl.add(retainedSilenceLimitLabel, BorderLayout.WEST);
        retainedSilenceLimitLbl.add(retainedSilenceLimitSpinner, BorderLayout.EAST);
        parametersBox.add(retainedSilenceLimitLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel nonsilenceThresholdLbl= new JPanel(new BorderLayout());
        nonsilenceThresholdLbl.add(nonsilenceThresholdLabel, BorderLayout.WEST);
        nonsilenceThresholdLbl.add(nonsilenceThresholdSpinner, BorderLayout.EAST);
        parametersBox.add(nonsilenceThresholdLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel noiseFloorSamplePeriodLbl= new JPanel(new BorderLayout());
        noiseFloorSamplePeriodLbl.add(noiseFloorSamplePeriodLabel, BorderLayout.WEST);
        noiseFloorSamplePeriodLbl.add(noiseFloorSamplePeriodSpinner, BorderLayout.EAST);
        parametersBox.add(noiseFloorSamplePeriodLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel nonsilenceGainBoostThresholdLbl= new JPanel(new BorderLayout());
        nonsilenceGainBoostThresholdLbl.add(nonsilenceGainBoostThresholdLabel, BorderLayout.WEST);
        nonsilenceGainBoostThresholdLbl.add(nonsilenceGainBoostThresholdSpinner, BorderLayout.EAST);
        parametersBox.add(nonsilenceGainBoostThresholdLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel muteThresholdLbl= new JPanel(new BorderLayout());
        muteThresholdLbl.add(muteThresholdLabel, BorderLayout.WEST);
        muteThresholdLbl.add(muteThresholdSpinner, BorderLayout.EAST);
        parametersBox.add(muteThresholdLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel boostPeakRestoreRatioLbl= new JPanel(new BorderLayout());
        boostPeakRestoreRatioLbl.add(boostPeakRestorePercentLimitLabel, BorderLayout.WEST);
        boostPeakRestoreRatioLbl.add(boostPeakRestorePercentLimitSpinner, BorderLayout.EAST);
        parametersBox.add(boostPeakRestoreRatioLbl);
        parametersBox.add(Box.createVerticalStrut(10));

        JPanel millisBetweenBoostsLbl= new JPanel(new BorderLayout());
        millisBetweenBoostsLbl.add(millisBetweenBoostsLabel, BorderLayout.WEST);
        millisBetweenBoostsLbl.add(millisBetweenBoostsSpinner, BorderLayout.EAST);
        parametersBox.add(millisBetweenBoostsLbl);

        /*
         * Set the labels
         */
        updateAudioParametersLabels();

        /*
         * Pack dialog.
         */
        parametersDlg= new CDialog(getAppFrame(), "Audio Parameters");
        parametersDlg.getContentPane().add(parametersBox);
        parametersDlg.pack();

        parametersDlg.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent we)
            {
                AudioDebug.PARAMETERS.setEnabled(false);
                }
        });
    }

    private void updateAudioParametersLabels()
    {
        talkerSilenceLimitLabel.setText("talkerSilenceLimit (talkers): " +
            talkerSilenceLimit);

        silenceSustainLimitLabel.setText("silenceSustainLimit (millis): " +
            silenceSustainLimit);

        retainedSilenceLimitLabel.setText("retainedSilenceLimit (millis): " +
            retainedSilenceLimit);

        nonsilenceThresholdLabel.setText("nonsilenceThreshold (vol level): " +
            nonsilenceThreshold);

        noiseFloorSamplePeriodLabel.setText("noiseFloorSamplePeriod (millis): " +
            noiseFloorSamplePeriod);

        nonsilenceGainBoostThresholdLabel.setText("nonsilenceGainBoostThreshold (vol level): " +
            nonsilenceGainBoostThreshold);

        muteThresholdLabel.setText("muteThreshold (vol Level): " +
            muteThreshold);

        boostPeakRestorePercentLimitLabel.setText("boostPeakRestorePercentLimit: " +
            boostPeakRestorePercentLimit);

        millisBetweenBoostsLabel.setText("millisBetweenBoosts (ms): " +
            millisBetweenBoosts);
    }

    /**
     * Removes the audio submenu from the application interface and adds it
     * back if it has been populated. Runs on the event dispatch thread.
     */
    private void enableAudioSubmenu()
    {
        // Swing components may only be touched on the event dispatch thread. Off it, the call is
        // re-queued there and returns at once.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingRunnerSupport.invokeLater(new Runnable()
            {
                public void run()
                {
                    enableAudioSubmenu();
                }
            });

            return;
        }

        // Nothing to do once the module is detached, for example after close() calls
        // setModule(null).
        if (module == null || module.getApp() == null) return;

        // The submenu is removed first, so repeated calls never add it twice. It is re-added only
        // when populateAudioSubmenu reports content.
        module.getApp().removeInterfaceItem(module,
            3,
            2, audioSubmenu);

        if (populateAudioSubmenu())
        {
            module.getApp().addInterfaceItem(module,
                3,
                2, audioSubmenu);
        }
    }

    /**
     * Sends a status based on the speaker backlog and keeps a periodic
     * re-evaluation running while a backlog remains.
     */
    private synchronized void evaluateSpkrStatus()
    {
        // Synchronized on the bean, which also guards the timer and its running flag against the
        // timer thread's own calls back into this method.
        int backlogMillis= (engine == null) ? 0 :
            engine.getSpkrBacklogMillis();

        if (recvQ != null)
            backlogMillis+= ((recvQ.getLongestStreamSize()/18) * 20);

        // Example: an engine backlog of 2950 ms plus 100 ms queued gives 3050 ms, which sends
        // status 2. Only a backlog of exactly 0 sends 0.
        if (backlogMillis > 8000) sendStatus(4);
        else if (backlogMillis > 3000) sendStatus(2);
        else if (backlogMillis > 0) sendStatus(1);
        else sendStatus(0);

        if (backlogMillis > 0)
        {
            // The timer is created once and reused; later calls only reschedule or cancel it.
            if (evaluateSpkrStatusTimer == null)
            {
                evaluateSpkrStatusTimer= new LightweightTimer(
                        new Runnable()
                        {
                            public void run()
                            {
                                evaluateSpkrStatus();
                            }
                        }
                );
            }

            // The running flag stops a second scheduleEvery while the 500 ms re-evaluation is
            // already active.
            if (!evaluateSpkrStatusTimerRunning)
            {
                evaluateSpkrStatusTimer.scheduleEvery(500L);
                evaluateSpkrStatusTimerRunning= true;
            }
        }
        else if (evaluateSpkrStatusTimer != null)
        {
            evaluateSpkrStatusTimer.cancel();
            evaluateSpkrStatusTimerRunning= false;
        }
    }

    /**
     * Notifies all change listeners.
     *
     */
    protected void fireChangeEvent()
    {
        // The listener lock is held for all callbacks. A listener that adds or removes a change
        // listener on this bean from inside stateChanged alters the list during iteration.
        Debug.lockEnter(this, "fireChangeEvent", "changeListeners", changeListeners);
        synchronized (changeListeners)
        {
            Iterator i= changeListeners.iterator();
            // One event object is shared by every listener in this pass.
            ChangeEvent e= new ChangeEvent(this);
            while (i.hasNext())
            {
                ChangeListener cl= (ChangeListener)i.next();
                // A throwing listener is logged and the loop continues, so later listeners are
                // still notified.
                try
                {
                    cl.stateChanged(e);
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
        // Passes the event straight to ApplicationBean's handling.
        super.fireChannelData(e);
    }

   protected void fireChannelData(int streamIdx, byte[] data)
   {
      // The command byte is 64 + streamIdx and must fit in one unsigned byte, so streamIdx runs
      // from 0 to 191 (0 gives command 64, 191 gives 255). A bad index throws even when not
      // connected, because this check comes before the connection test.
      if ((streamIdx < 0) || ((64 + streamIdx) > 255))
         throw new IllegalArgumentException("Invalid streamIdx: " + streamIdx);

      // With no streaming media connection, the data is dropped silently.
      if (!connected) return;

      //  Create an event using the ecelp data as content
      ChannelDataEvent event =
         ChannelDataEvent.getInstance(this, (short) 0,
                                      (byte) (64 + streamIdx), data);

      //  Send the event out onto the network
      fireChannelData(event);

      // In echo debug mode a second copy is sent with this client's own address as its source
      // instead of 0, so the data comes back to us.
      if (AudioDebug.ECHO.isEnabled())
      {
         //  Patch the source of the ChannelDataEvent to get us to retransmit
         //  to self
         event =
            ChannelDataEvent.getInstance(this, myAddr, (byte) (64 + streamIdx), data);

         //  Send the event out onto the network
         fireChannelData(event);
      }
   }
   protected void fireChannelData(byte op)
   {
      // Commands are dropped silently while not connected.
      if (!connected) return;

      ChannelDataEvent event =
            ChannelDataEvent.getInstance(this, (short) 0, op);

      // Only commands 1 and 2 are logged under floor debugging; other commands are sent without a
      // log line.
      if (AudioDebug.FLOOR.show() && ((op == 1) ||
                                      (op == 2)))
      {
         LogSupport.message(this, "fireChannelData", "Sent " + protocol.commandToString(op));
      }
      //  Send the event out onto the network
      fireChannelData(event);
   }

   private void fireStreamingMedia(ChannelDataEvent cde)
   {
      // With no listener list there is nobody to notify.
      if (streamingMediaListeners == null)
      {
         return;
      }
      // Commands 3 and 4 are grant and revoke. Their payload carries the talker id rather than
      // audio, so listeners receive audioGrant instead of audioData.
      boolean isGrant = (cde.getCommand() == 3);
      boolean isRevoke = (cde.getCommand() == 4);
      short id;

      byte[] ecelpData = cde.getContents();

      if (isGrant || isRevoke)
      {
         //  We use the first two bytes as the "id"
         id = loadShortField(ecelpData, 0);
         // The grant/revoke payload is only the id, so no data is kept for delivery.
         ecelpData = null;
      }
      else
      {
         // For audio data the talker is the sending client's address.
         id = cde.getSourceAddress();
      }

      // Listeners are called while the list lock is held, so another thread that adds or removes a
      // listener waits until delivery finishes.
      synchronized (streamingMediaListeners)
      {
         Iterator iter = streamingMediaListeners.iterator();
         while (iter.hasNext())
         {
            StreamingMediaListener listener = (StreamingMediaListener) iter.next();
            try
            {
               if (isGrant || isRevoke)
               {
                  listener.audioGrant(id, isGrant, 0);
               }
               else
               {
                  listener.audioData(ecelpData, id, 0);
               }
            } catch (Throwable t)
            {
               // A listener that throws is logged, and the remaining listeners are still called.
               LogSupport.exception(this, "fireStreamingMedia", t, true);
            }
         }
      }
   }
    /** Returns a boolean indicating whether all of the talker slots available
        to this client are taken. */
    private boolean floorIsFull()
    {
        int lastSlot, firstSlot, maxTalkers;
        ClientInfo ci = clients.getMyClient();
        // With no client info yet, the empty-slot marker -32767 is used as our address, so the
        // bridge check runs on that value.
        short clientAddr = (ci == null)?  (short) -32767 :
            ci.getAddress() ;
        // Slots 32 and 33 are reserved for telephony bridges, which get exactly 2 talkers. All
        // other clients share slots 0 to 31, limited by maxVoIPTalkers. talkerAddrs has 34 entries
        // to cover both ranges.
        if (isTelephonyBridge(clientAddr))
        {
            firstSlot = 32;
            lastSlot = firstSlot + 2 - 1;
            maxTalkers = 2;
        }
        else {
            firstSlot = 0;
            lastSlot = 31;
            maxTalkers = this.maxVoIPTalkers;
        }

        int talkerCnt = 0;
        for (int i=firstSlot; i<=lastSlot; i++)
        {
            // -32767 marks an empty slot; any other value counts as a talker.
            if (talkerAddrs[i] !=  -32767 )
            {
                talkerCnt++;
            }
        }

        // Full when the occupied slots in our range reach the limit. For example, with
        // maxVoIPTalkers 1, a single occupied slot from 0 to 31 fills the floor.
        return talkerCnt >= maxTalkers;
    }

   /** Formats the event history and returns it as a String. See {@link
       #eventHistEvents} for details. */
   private String formatEventHistory()
   {
      String msg = "Recent Event History:\n";
      int oldestIdx = 0;
      long prevTime = 0;
      // The history arrays are a 100-entry ring, and eventHistCnt keeps counting past 100. Up to
      // 100 entries are written in order from index 0, so the oldest is at index 0.
      int retainedCnt = eventHistCnt;

      //  See if we will be noting the oldest
      if (retainedCnt > 100)
      {
         //  Array wrapped --> first (oldest) entry is in the rotation
         oldestIdx = (eventHistCnt % 100);
         // Only the last 100 events survive. For example, with a count of 250 the oldest is at
         // index 50, and the loop walks 50..99 and then 0..49.
         retainedCnt = 100;
      }

      int histIdx = oldestIdx;
      for (int retainedIdx=0; retainedIdx<retainedCnt; retainedIdx++)
      {
         msg += "  ";

         //  First record: print time as difference from load time.
         //  Subsequent records: print time as diff between current and
         //  predecessor.
         if (retainedIdx == 0)
         {
            // The first line shows milliseconds since class load. For example, an event at
            // LOAD_TIME + 500 prints "500".
            msg += (eventHistTimes[histIdx] - LOAD_TIME);
         }
         else {
            // Later lines show the gap from the previous event. An event 20 ms after that one
            // prints "+20".
            msg += "+" + (eventHistTimes[histIdx] - prevTime);
         }
         msg += ": " + getEventName(eventHistEvents[histIdx]) + " in " +
                 getStateName(eventHistStates[histIdx]) + "\n";
         prevTime = eventHistTimes[histIdx];
         histIdx = (histIdx + 1) % 100;

      }

      return msg;
   }
    /** Getter for {@link #enableAGC}. Returns a boolean that indicates whether
        to use the AGC. */
    private boolean getEnableAGC()
    {
        return this.enableAGC;
    }

    /** Getter for {@link #enableBoostRestore}. Returns a boolean that
        indicates whether the gain should be boosted and restored when the app
        is terminated. */
    boolean getEnableBoostRestore()
    {
        return this.enableBoostRestore;
    }
    void setEnableBoostRestore(boolean enable)
    {
        // This writes the preference through the module, so module must be set before it is
        // called.
        setPreferredGainBoost(module.getPrefix(), module.getPreferences(),enable);
    }
   /** Getter for {@link #enablePeakLimit}. Returns a boolean that indicates
       whether to use the peak limiter. */
   protected boolean getEnablePeakLimiter()
   {
      return this.enablePeakLimit;
   }
    /** Returns a String that identifies the passed decoded event. */
    private String getEventName(int event)
    {
        // An out-of-range code prints as "Event #n" instead of throwing.
        return ((event >= 0) && (event < DECODE_EVENT.length))?
            DECODE_EVENT[event] : ("Event #" + event);
    }
   /** Returns the maximum allowable transmit speed of our client connection,
       or 0 if there is no client. An unknown limit is reported as 10000000. */
   private int getMaxXmitSpeed()
   {
      Client           client = getClient();
      int              xmitSpeed = 0;

      //  See if we have a client instance
      if (client != null)
      {
         xmitSpeed = client.getMaxXmitSpeed();
         // A negative limit from the client means no known limit and is reported as 10000000.
         if (xmitSpeed < 0)
            xmitSpeed = 10000000;
      }

      return xmitSpeed;
   }

    /** The media type. */
    public int getMediaType()
    {
        return 0;
    }

   /** Getter/accessor for the record boost gain. If there is no sound engine
    * or the boost is not active, this returns false.
    */
   protected boolean getMikeBoost()
   {
      if (engine == null) return false;

      // The engine reports a negative boost when none is available. Only a positive value means
      // the boost is on.
      return (engine.getMikeBoost() > 0);
   }

    /** Given a phone number and PIN, creates and returns a suitable String for
        the given phone/PIN. */
    private static String getPhoneString(String phone, String pin,
                                         boolean html)
    {
        // Null and blank phone or PIN are treated as empty.
        phone = (phone == null)? "" : phone.trim();
        pin = (pin == null)? "" : pin.trim();
        String info;
        // Without a phone number the result is empty, even if a PIN is given.
        if (phone.equals(""))
        {
            info = "";
        }
        else if (html)
        {
            // An empty PIN selects the template without a PIN.
            info = ("".equals(pin))?
                            i18n.getString(
                                    StringsProperties.AUDIOBEAN_HTMLPHONENOPIN, new Object[]{phone}) :
                                    i18n.getString(
                                                   StringsProperties.AUDIOBEAN_HTMLPHONEWITHPIN, new Object[]{phone, pin});
        }
        else {
            info = ("".equals(pin))?
                    i18n.getString(
                                   StringsProperties.AUDIOBEAN_PHONENOPIN, new Object[]{phone}) :
                                   i18n.getString(
                                                  StringsProperties.AUDIOBEAN_PHONEWITHPIN, new Object[]{phone, pin});
        }

        return info;
    }

   /** Returns a boolean reflecting a preferred setting (default is true) for
       the auto gain control.
       @param prefsPrefix  The prefix to use for the the audio settings
       @param prefs  The settings to use
    */
    protected static boolean getPreferredAGC(String prefsPrefix, Preferences prefs)
       {
          return prefs.getBooleanSetting(prefsPrefix + ".agc", true);
       }

    /** Returns a boolean reflecting a preferred setting (default is true) for
        gain boost and restore.

        @param prefsPrefix  The prefix to use for the the audio settings
        @param prefs  The settings to use
    */
   protected static boolean getPreferredGainBoost(String prefsPrefix, Preferences prefs)
    {
       return prefs.getBooleanSetting(prefsPrefix + ".enableboostRestore", true);
    }
   /** Retrieves the stored setting of the mike boost pref or false if
       unspecified
       @param prefsPrefix  The prefix to use for the the audio settings
       @param prefs  The settings to use
    */
   protected static boolean getPreferredMikeBoost(String prefsPrefix, Preferences prefs)
   {
      return prefs.getBooleanSetting(prefsPrefix + ".mikeBoost", false);
   }
   /** Retrieves the stored setting of the desired Mike record sample rate. If
       the setting is not found or has problems, this just returns the default
       sample rate.
       @param prefsPrefix  The prefix to use for the the audio settings
       @param prefs  The settings to use
    */
   protected static int getPreferredMikeSampleRate(String prefsPrefix, Preferences prefs)
   {
      // The stored rate must exactly match one of SAMP_RATES. Otherwise 44100 is used, so a stored
      // 44000 becomes 44100.
      int sampRate = prefs.getIntegerSetting(prefsPrefix + ".mikeSampRate", 44100);

      try
      {
         //  Is the stored rate known to us?
         boolean foundRate=false;
         for (int i=0; i<SAMP_RATES.length; i++)
         {
            if (sampRate == SAMP_RATES[i])
            {
               foundRate = true;
               break;
            }
         }

         //  See if we found the sample rate
         if (!foundRate)
            sampRate = 44100;
      } catch (Throwable t)
      {
         // Any failure while checking the rate also falls back to 44100.
         LogSupport.message(AudioBean.class, "getPreferredMikeSampleRate",
                            "Cannot get mike sample rate: " + t);
         sampRate = 44100;
      }
      return sampRate;
   }
   /** Returns a boolean reflecting a preferred setting (default is true) for
       the peak limiter.
       @param prefsPrefix  The prefix to use for the the audio settings
       @param prefs  The settings to use
    */
    protected static boolean getPreferredPeakLimiter(String prefsPrefix, Preferences prefs)
       {
          return prefs.getBooleanSetting(prefsPrefix + ".peakLimit", true);
       }

    /** Reads the preferred setting that indicates whether we should have
        silence suppression set on the sender. */
    protected static boolean getPreferredSilenceSuppression(String prefsPrefix, Preferences prefs)
    {
        return prefs.getBooleanSetting(prefsPrefix + ".suppressSilence", true);
    }
   /** Reads the preferred setting that indicates whether we should mute the
       speaker when talking (default is false).
       @param prefsPrefix  The prefix to use for the the audio settings
   */
   protected static boolean getPreferredSpeakerMute(String prefsPrefix, Preferences prefs)
   {
      return prefs.getBooleanSetting(prefsPrefix + ".muteWhenTalking", false);
   }

   /** Retrieves the stored setting of the desired speaker play sample rate. If
       the setting is not found or has problems, this just returns the default
       sample rate.
       @param prefsPrefix  The prefix to use for the the audio settings
       @param prefs  The settings to use
   */
   protected static int getPreferredSpeakerSampleRate(String prefsPrefix, Preferences prefs)
   {
      // The speaker default depends on the platform: 8000 when getPlatform() is 2, otherwise
      // 44100. Unlisted or failing values fall back to that default, not to the value read.
      int sampRate = prefs.getIntegerSetting(prefsPrefix + ".spkrSampRate", SAMP_RATE_DEFAULT_FOR_SPKR);
      try
      {
         //  Is the stored rate known to us?
         boolean foundRate=false;
         for (int i=0; i<SAMP_RATES.length; i++)
         {
            if (sampRate == SAMP_RATES[i])
            {
               foundRate = true;
               break;
            }
         }

         // if found, its good.
         if (foundRate)
            return sampRate;
      } catch (Throwable t)
      {
         LogSupport.message(AudioBean.class, "getPreferredSpeakerSampleRate",
                            "Cannot get speaker sample rate: " + t);
      }
      return SAMP_RATE_DEFAULT_FOR_SPKR;
   }
    /** Returns the name of the provider of this source. */
   public String getProvider()
    {
        return "Audio";
    }

    /** Returns a String naming the source of the media. */
    public String getSourceName()
    {
        return "Audio";
    }

    /** Returns a String that identifies the passed state. */
    private String getStateName(int state)
    {
        // An out-of-range state prints as "State #n" instead of throwing.
        return ((state >= 0) && (state < DECODE_STATE.length))?
            DECODE_STATE[state] : ("State #" + state);
    }

    /** Returns the slot index of the given talker, or -1 if none. */
    private int getTalkerIndex(short talkerAddr)
    {
        // Returns the first matching slot across all 34 slots, telephony slots included. Passing
        // -32767 therefore finds the first empty slot.
        for (int i=0; i<talkerAddrs.length; i++)
        {
            if (talkerAddrs[i] == talkerAddr)
            {
                return i;
            }
        }
        return -1;
    }
    /** Called when the user wants us to start transmitting. Returns a boolean
        indicating whether we were able to act on this or not. */
    public boolean startTransmitAudioCmd()
    {
        boolean result = false;

        synchronized(stateLock)
        {
            // While the audio is muted for setup, the command is refused without touching the FSM.
            if (muteForSetup) return false;
            switch (state)
            {
                // Transmitting may start only from these states, and only if a talker slot in our
                // range is free. Otherwise false is returned and the state is left as it is.
                case 3:
                case 5:
                case 6:
                case 7:
                case 11:
                case 13:
                    // No free talker slot: we cannot start transmitting now.
                    if (floorIsFull())
                    {
                        return result;
                    }
                    // Event 1 is fed to the FSM while still holding stateLock, so the state check
                    // and the transition cannot interleave with another command.
                    updateState(1, null);
                    result = true;
                    break;
                default:
                    // Can't start transmitting while in these states.
                    break;
            }

            return result;
        }
    }

    /** Called when the user wants us to stop transmitting. Returns a boolean
        indicating whether we were able to act on this or not. */
    public boolean stopAudioCmd()
    {
        boolean result = false;

        synchronized(stateLock)
        {
            // As with starting, setup muting blocks the command before any state check.
            if (muteForSetup) return false;
            switch (state)
            {
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                    // Event 2 is fed only from the states listed; in any other state false is
                    // returned and nothing changes.
                    updateState(2, null);
                    result = true;
                    break;
                default:
                    break;
            }

            return result;
        }
    }

    /** Returns the appropriate label for the talk button. If talking is
        enabled for this bean, the talk hot key description, if any, will be
        used for the label. Otherwise, we use a generic TALK label. */
    private String getTalkLabel(boolean talkEnabled)
    {
        String talkLabel;

        String          talkKeyDesc = null;

        if (talkEnabled)
        {
            //  Can we use hot key as identifier?
            talkKeyDesc = getTalkHotKeyLabel();
            // getTalkHotKeyLabel returns "" when there is no usable key and null when the key has
            // an empty description. Both fall back to the plain talk label.
            if (talkKeyDesc == null || talkKeyDesc.length() < 1)
                talkLabel = i18n.getString(StringsProperties.AUDIOBEAN_TALKPLAIN);
            else
            {
                talkLabel = talkKeyDesc;
            }
        }
        else
        {
            talkLabel = i18n.getString(StringsProperties.AUDIOBEAN_TALKPLAIN);
        }
        return talkLabel;
    }

    /** Fetches a description of the talk hotkey if available. */
    private String getTalkHotKeyLabel()
    {
        String          label = "";

        if (module != null)
        {
            //  Can we use hot key as identifier?
            HotKey talkKey = module.getTalkHotKey();

            //  Is talk key configured and enabled?
            if ((talkKey != null) && (talkKey.isValid()) &&
                (talkKey.isEnabled()))
            {
                label = talkKey.getKeyDesc();
                // An empty key description becomes null. The caller treats null the same as "".
                if (label.length() < 1)
                    label = null;
            }
        }
        return label;
    }

    public byte getTier()
    {
        return 32;
    }
    /** The name of the subtrack. */
    public String getTrackName()
    {
        return "";
    }


   /** Collects the clients in this client's group and returns the result of
       waiting for them to become quiescent. */
   private boolean groupListenersNotQuiesced()
   {
      LinkedList       groupClientList = new LinkedList();
      ClientInfo[]     who = new ClientInfo[0];
      ClientInfo       ci = clients.getMyClient();

      //  Fetch all the clients in this client's group
      short group = ci.getGroupID();
      Iterator iter = clients.iterator();
      while (iter.hasNext())
      {
         ClientInfo thisClient = (ClientInfo) iter.next();
         // Clients with addresses below 2 are left out. This client is included when its own
         // address is 2 or higher.
         if ((thisClient.getGroupID() == group) &&
             (thisClient.getAddress() >=  2))
         {
            groupClientList.add(thisClient);
         }
      }

      who = (ClientInfo[]) groupClientList.toArray(who);

      //  Return the result of waiting for those clients to become quiescent
      return waitForClients(who);
   }
    /** Returns a boolean indicating whether the mike boost is available or
        not. */
    protected boolean hasMikeBoost()
    {
        if (engine == null) return false;

        return (engine.getMikeBoost() >= 0);
    }

    /** Returns true iff the engine supports input device selection. */
   public boolean isInputDeviceSelectionSupported()
    {
        if (engine == null) return false;
        return engine.isInputDeviceSelectionSupported();
    }

   /**Returns a boolean indicating whether the app has been muted. */
   public boolean isMuted()
   {
      return this.mute;
   }

   /** Returns true iff the engine supports output device selection. */
   public boolean isOutputDeviceSelectionSupported()
   {
       if (engine == null) return false;
       return engine.isOutputDeviceSelectionSupported();
   }

    private boolean isTelephonyBridge(short clientAddr)
    {
        TelephonyAPI telephony = (TelephonyAPI) Imps.findBest(TelephonyAPI.class);
        // With no telephony provider registered, no client counts as a bridge.
        return (telephony == null)? false : telephony.isBridge(clientAddr);
    }
    /** Here is where we're able to determine whether the talk button (one of
        our talk buttons) has been activated or deactivated. We look to see
        which has been affected and update ourselves to transmit
        accordingly. */
    public void itemStateChanged(ItemEvent e)
    {
        Object action = e.getItem();
        boolean activated = false;

        // The main talk button is checked first. For the extra buttons, only the first match is
        // handled, and events from any other item are ignored.
        if (action == talkBtn)
        {
            activated = talkBtn.isSelected();
            processTalkPushed(activated);
        }
        else {
            // See if the talk button is getting pressed
            for (int i=0; i<talkButtons.length; i++)
            {
                if (action == talkButtons[i])
                {
                    activated = talkButtons[i].isSelected();
                    processTalkPushed(activated);
                    break;
                }
            }
        }
    }

   /**
    * Initializes the GUI.
    */
   private void jbInit() throws Exception
   {
      BorderLayout borderLayout = new BorderLayout();
      JPanel northPanel = new JPanel();
      BorderLayout northLayout = new BorderLayout();
      JPanel centrePanel = new JPanel();
      BoxLayout centreLayout = new BoxLayout(centrePanel, BoxLayout.Y_AXIS);
      JPanel buttonPanel = new JPanel();
      BoxLayout buttonLayout = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS);
      JPanel vuPanel = new JPanel();

      telephonyModeBtn.setMargin(new Insets(0, 0, 0, 0));
      telephonyModeBtn.setIcon(VOIP_MODE_ICON);
      telephonyLabel.setFont(telephonyLabel.getFont().deriveFont(12.0F));
      telephonyLabel.setRows(2);
      // The preferred size frozen at 249 is measured with this text, so the panel keeps that size
      // when the text changes later.
      telephonyLabel.setText("Ffgpy?[]\u2610\u00b2\u2081");
      FontUtils.keepTextSizedToFit(telephonyLabel, 9, 12);

      ActionListener modeAction = new ActionListener ()
         {
            public void actionPerformed(ActionEvent ev)
            {
               toggleAudioMode();
            }
         };
      telephonyModeBtn.addActionListener(modeAction);

      mikeLabel.setIcon(MIKE_ICON);
      mikeLabel.setLabelFor(mikeLevel);
      spkrLabel.setIcon(SPKR_ICON);
      spkrLabel.setLabelFor(spkrLevel);

      if (Platform.getLAF() == 502)
      {
         talkBtn.putClientProperty("JButton.buttonType", "icon");
         telephonyModeBtn.putClientProperty("JButton.buttonType", "square");
         telephonyModeBtn.putClientProperty("JComponent.sizeVariant", "mini");
      }

      Insets mrgn = talkBtn.getMargin();
      int val = Math.min(mrgn.top, mrgn.left);
      // Square talk button: 46 pixels plus the margin on both sides. The smaller of the top and
      // left margins is used on all four sides, so a margin of 2 gives 50 x 50.
      Dimension talkDim = new Dimension(46 + 2*val,46 + 2*val);
      talkBtn.setMargin(new Insets(val,val,val,val));
      talkBtn.setPreferredSize(talkDim);
      talkBtn.setEnabled(false);
      talkBtn.setHorizontalTextPosition(SwingConstants.CENTER);
      talkBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
      talkBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_TALKTIP));
      AccessibilityUtils.setAccessibleName(talkBtn, ACCESSIBLE_TALK);
      talkBtn.addItemListener(this);
      talkBtn.setIconTextGap(0);

      mikeLevel.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_MIKELEVELTIP));
      AccessibilityUtils.setAccessibleName(mikeLevel, ACCESSIBLE_MIKE_LEVEL);
      mikeLevel.addChangeListener(new ChangeListener()
         {
            public void stateChanged(ChangeEvent e)
            {
               mikeLevel_stateChanged(e);
            }
         });
      spkrLevel.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_SPKRLEVELTIP));
      AccessibilityUtils.setAccessibleName(spkrLevel, ACCESSIBLE_SPKR_LEVEL);
      spkrLevel.addChangeListener(new ChangeListener()
         {
            public void stateChanged(ChangeEvent e)
            {
               spkrLevel_stateChanged(e);
            }
         });

      remoteTalkerDecBtn.setIcon(DEC_ICON);
      remoteTalkerDecBtn.setMaximumSize(new Dimension(14, 14));
      remoteTalkerDecBtn.setPreferredSize(new Dimension(14, 14));
      remoteTalkerDecBtn.setMinimumSize(new Dimension(14, 14));
      remoteTalkerDecBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_DECTIP));
      remoteTalkerDecBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               adjustRemoteMikeGain((byte) 18);
            }
         });
      remoteTalkerIncBtn.setIcon(INC_ICON);
      remoteTalkerIncBtn.setMaximumSize(new Dimension(14, 14));
      remoteTalkerIncBtn.setPreferredSize(new Dimension(14, 14));
      remoteTalkerIncBtn.setMinimumSize(new Dimension(14, 14));
      remoteTalkerIncBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_INCTIP));
      remoteTalkerIncBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               adjustRemoteMikeGain((byte) 17);
            }
         });

      // Each meter is 3.5 times as wide as the 14-pixel increase button is high: 14 * 7 / 2 = 49,
      // giving 49 x 14.
      for (int i = 0; i < 34; ++i)
      {
         remoteTalkerVUMeters[i] = new SpkrVUMeter(1);
         // 32768 is the magnitude of a signed 16-bit value, the range loadShortField yields.
         remoteTalkerVUMeters[i].setRange(32768);
         Dimension preferredSize = remoteTalkerIncBtn.getPreferredSize();
         preferredSize.width = (7 * preferredSize.height) / 2;
         remoteTalkerVUMeters[i].setPreferredSize(preferredSize);
      }

      /* Layout panel */
      this.setLayout(borderLayout);
      northPanel.setLayout(northLayout);
      add(northPanel, BorderLayout.NORTH);
      buttonPanel.setLayout(buttonLayout);
      northPanel.add(buttonPanel, BorderLayout.WEST);
      buttonPanel.add(Box.createVerticalGlue());
      JPanel talkPanel = new JPanel();
      talkPanel.setLayout(new BorderLayout(4,0));
      talkPanel.add(talkBtn, BorderLayout.CENTER);
      buttonPanel.add(talkPanel);
      buttonPanel.add(Box.createVerticalGlue());
      buttonPanel.setBorder(
            BorderFactory.createEmptyBorder(0, 0, 0, 6));

      volPanel.setLayout(new BoxLayout(volPanel, BoxLayout.Y_AXIS));
      volPanel.add(Box.createVerticalGlue());
      volPanel.add(remoteTalkerIncBtn);
      volPanel.add(Box.createVerticalGlue());
      volPanel.add(remoteTalkerDecBtn);
      volPanel.add(Box.createVerticalGlue());
      volPanel.setVisible(false);

      talkPanel.add(volPanel, BorderLayout.EAST);
      // Caps the height at the current preferred height so the vertical box does not stretch the
      // talk row.
      talkPanel.setMaximumSize(
            new Dimension(Integer.MAX_VALUE,
                  talkPanel.getPreferredSize().height));

      telephonyPanel.setLayout(new GridBagLayout());
      telephonyPanel.add(telephonyLabel,
            new GridBagConstraints(0, 0, 1, 1, 1, 0,
                  GridBagConstraints.NORTH,
                  GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 6), 0, 0));
      telephonyPanel.add(telephonyModeBtn,
            new GridBagConstraints(1, 0, 1, 1, 0, 0,
                  GridBagConstraints.CENTER,
                  GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
      // Height is capped at the mode button plus 6 pixels.
      telephonyPanel.setMaximumSize(
            new Dimension(Integer.MAX_VALUE,
                  telephonyModeBtn.getPreferredSize().height + 6));
      // Copies the current size into a fixed preferred size, so later text or font changes do not
      // resize the panel.
      telephonyPanel.setPreferredSize(new Dimension(telephonyPanel.getPreferredSize()));

      northPanel.add(centrePanel, BorderLayout.CENTER);

      centrePanel.setLayout(centreLayout);
      centrePanel.add(vuPanel, null);
      BoxLayout vuLayout = new BoxLayout(vuPanel, BoxLayout.Y_AXIS);

      // Both meters must be assigned before jbInit runs, because layoutVUPane dereferences its
      // meter argument.
      layoutVUPane(mikePanel, mikeLabel, mikeLevel, mikeVUMeter);
      layoutVUPane(spkrPanel, spkrLabel, spkrLevel, spkrVUMeter);

      vuPanel.setLayout(vuLayout);
      vuPanel.add(Box.createVerticalGlue());
      vuPanel.add(mikePanel, null);
      vuPanel.add(Box.createVerticalGlue());
      vuPanel.add(spkrPanel, null);
      vuPanel.add(Box.createVerticalGlue());

      centrePanel.add(Box.createVerticalStrut(6));
      centrePanel.add(telephonyPanel, null);

      // Keep the north panel at least as tall as the centre panel.
      int h = centrePanel.getPreferredSize().height;
      // The strut keeps the north panel at least as tall as the centre column. It is added only
      // when the centre column is taller than the button column.
      if (h > buttonPanel.getPreferredSize().height)
         northPanel.add(Box.createVerticalStrut(h), BorderLayout.EAST);

      // Hidden only after the height above is measured, so the measured height includes room for
      // this panel.
      telephonyPanel.setVisible(false);
   }

   private void layoutVUPane(JPanel panel, JLabel label, JSlider level,
         VUMeter vu)
   {
      BoxLayout layout = new BoxLayout(panel, BoxLayout.X_AXIS);
      panel.setLayout(layout);

      panel.add(label);
      panel.add(Box.createHorizontalStrut(4));
      panel.add(vu);
      vu.setBorder(null);
      vu.setDelta(5);
      vu.setRange(32768);
      // Fixed 20-pixel height. Making the maximum height equal the preferred height lets the box
      // stretch the meter only sideways.
      vu.setPreferredSize(new Dimension(vu.getPreferredSize().width, 20));
      vu.setMaximumSize(
            new Dimension(Integer.MAX_VALUE, vu.getPreferredSize().height));
   }

   /**
    * Grid variant: the label spans two rows, with the meter above the slider, and both stretch
    * horizontally.
    */
   private void layoutVUPaneHortizontal(JPanel panel, JLabel label, JSlider level,
         VUMeter vu)
   {
      vu.setRange(32768);
      vu.setMaximumSize(
            new Dimension(Integer.MAX_VALUE, vu.getPreferredSize().height));
      panel.setLayout(new GridBagLayout());
      panel.add(label,
            new GridBagConstraints(0, 0, 1, 2, 0, 0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
      panel.add(vu,
            new GridBagConstraints(1, 0, 1, 1, 1, 0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
      panel.add(level,
            new GridBagConstraints(1, 1, 1, 1, 1, 0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
   }


   /**
    * Create a queue of audio data to be used by the "load test" recorder which
    * contains the contents of the current "review setup audio".
    */
   private void loadLoadTestAudioQueue()
   {
      // The piece list is built only once. It is assigned before loading, so if loading fails it
      // stays empty and is never retried, and every later refill leaves the queue empty.
      if (loadTestAudio == null)
      {
         loadTestAudio = new LinkedList();
         try
         {
            byte[] audio = new Resource(this,
                  i18n.getString(StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIO)).load();

            // Falls back to the backup resource. If both loads return null, the exception below is
            // caught and logged, not thrown to the caller.
            if (audio == null)
               audio = new Resource(this,
                     i18n.getString(StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIOBACKUP)).load();
            if (audio == null)
               throw new RuntimeException("Cannot find load-test prerecorded audio");

            final int MaxPieceSize = 18;
            // Splits the clip into pieces of at most 18 bytes, with only the last piece shorter. A
            // 40-byte clip gives pieces of 18, 18 and 4 bytes. An empty clip gives no pieces.
            for (int i = 0; i < audio.length; i += MaxPieceSize)
            {
               int pieceSize = audio.length - i;
               if (pieceSize > MaxPieceSize)
                  pieceSize = MaxPieceSize;
               byte[] piece = new byte[pieceSize];
               System.arraycopy(audio, i, piece, 0, pieceSize);
               loadTestAudio.addLast(piece);
            }
         }
         catch (Throwable t)
         {
            LogSupport.exception(this, "loadLoadTestAudioQueue", t, false);
         }
      }

      Debug.lockEnter(this, "loadLoadTestAudioQueue", "loadTestAudioQueue",
            loadTestAudioQueue);
      // The queue object itself is the lock, so it must never be reassigned. Each call drops any
      // unplayed pieces and refills from the start. Queue and cache hold the same byte arrays, so
      // a piece must not be changed in place.
      synchronized (loadTestAudioQueue)
      {
         loadTestAudioQueue.clear();
         for (Iterator iterator = loadTestAudio.iterator(); iterator.hasNext();)
         {
            loadTestAudioQueue.addLast(iterator.next());
         }
      }
      Debug.lockLeave(this, "loadLoadTestAudioQueue", "loadTestAudioQueue",
            loadTestAudioQueue);
   }

   /**
    * Called to load preferences.
    */
   public void loadPreferences(String prefix, Preferences preferences)
   {
      // These flags are only ever switched on here. A false or missing setting never switches them
      // off.
      if (preferences.getBooleanSetting(prefix + ".loadTest", false))
         AudioDebug.LOAD_TEST.setEnabled(true);
      if (preferences.getBooleanSetting(prefix + ".native", false))
         AudioDebug.NATIVE.setEnabled(true);
      if (preferences.getBooleanSetting(prefix + ".useWaveAudio", false))
         AudioDebug.USE_WAVE_AUDIO.setEnabled(true);

      if (mikeOpenedAlert != null)
         mikeOpenedAlert.loadPreferences(preferences);
      if (mikeClosedAlert != null)
         mikeClosedAlert.loadPreferences(preferences);

      audioInit();
      // Without an engine, only the debug flags and alerts above are applied. Devices, levels and
      // rates are skipped, and the AGC, boost-restore and peak-limit flags keep their old values.
      if (engine == null)
         return;

      String lastVer = preferences.getSetting("vclass.lastVersion", null);
      // The stored speaker rate is cleared before the rates are read below, so that read sees no
      // stored speaker rate.
      if ((Platform.getPlatform() == 2) && (lastVer != null) &&
          (lastVer.compareTo("8.0") < 0))
         preferences.clearSetting(prefix + ".spkrSampRate");

      // Each setting has its own try block, so one failure is logged and the rest are still
      // applied.
      try
      {
         String device = preferences.getSetting(prefix + ".inputDevice");
         LogSupport.message(this, "loadPreferences",
               "audio.inputDevice = " + (device == null ? "null" : device));
         engine.setInputDevice(device);
      }
      catch (Throwable t)
      {
         LogSupport.message(this, "loadPreferences",
            "Cannot set audio input device: " + t);
      }

      try
      {
         String device = preferences.getSetting(prefix + ".outputDevice");
         LogSupport.message(this, "loadPreferences",
               "audio.outputDevice = " + (device == null ? "null" : device));
         engine.setOutputDevice(device);
      }
      catch (Throwable t)
      {
         LogSupport.message(this, "loadPreferences",
            "Cannot set audio output device: " + t);
      }

      /* Set microphone boost */
      if (hasMikeBoost())
      {
         try
         {
            boolean mikeBoost = getPreferredMikeBoost(prefix, preferences);
            setMikeBoost(mikeBoost);
         }
         catch (Throwable t)
         {
            LogSupport.message(this, "loadPreferences",
                               "Cannot set mike boost: " + t);
         }
      }

      /* Set mike gain */
      if (mikeLevel.isEnabled())
      {
         try
         {
            int mikeGain = preferences.getIntegerSetting(prefix + ".mikeLevel", 50);
            // Raises the gain to at least 10, with no upper clamp here. A stored 3 becomes 10, and
            // an unset value gives 50.
            mikeGain = Math.max(mikeGain, 10);
            engine.setMikeGain(mikeGain);
            mikeLevel.setValue(mikeGain);
         }
         catch (Throwable t)
         {
            LogSupport.message(this, "loadPreferences",
                  "Cannot set mike gain: " + t);
         }
      }

      /* Determine if we need to mute the speaker when talking. */
      try
      {
         muteWhenTalking = getPreferredSpeakerMute(prefix, preferences);
         engine.setMuteWhenTalking(muteWhenTalking);
      }
      catch (Throwable t)
      {
         LogSupport.message(this, "loadPreferences",
               "Cannot set muteWhenTalking: " + t);
      }

      /* Set mike and speaker sample rates */
      try
      {
         int rate = getPreferredMikeSampleRate(prefix, preferences);
         engine.setMikeSampRate(rate);
      }
      catch (Throwable t)
      {
         LogSupport.message(this, "loadPreferences",
               "Cannot set mike sample rate: " + t);
      }

      try
      {
         int rate = getPreferredSpeakerSampleRate(prefix, preferences);
         engine.setSpkrSampRate(rate);
      }
      catch (Throwable t)
      {
         LogSupport.message(this, "loadPreferences",
               "Cannot set speaker sample rate: " + t);
      }

      /* Set speaker volume */
      if (spkrLevel.isEnabled())
      {
         try
         {
            int spkrVol = preferences.getIntegerSetting(prefix + ".spkrLevel", 50);
            // Same floor as the mike gain: at least 10, default 50.
            spkrVol = Math.max(spkrVol, 10);
            engine.setSpkrVolume(spkrVol);
            spkrLevel.setValue(spkrVol);
         }
         catch (Throwable t)
         {
            LogSupport.message(this, "loadPreferences",
                  "Cannot set speaker volume: " + t);
         }
      }

      enableAGC = preferences.getBooleanSetting(prefix + ".agc", true);
      enableBoostRestore = preferences.getBooleanSetting(prefix + ".enableboostRestore", true);
      enablePeakLimit = preferences.getBooleanSetting(prefix + ".peakLimit", true);
   }

   /**
    * Loads a 'short' field.
    */
   private short loadShortField(byte[] buffer, int fieldOff)
   {
      // Big-endian signed 16-bit read. The high byte keeps its sign, and the low byte is masked
      // with 255 so it adds as 0..255. For example {0x01, 0xFF} gives 256 + 255 = 511, and {0xFF,
      // 0x00} gives -256. Without the mask, a low byte of 0xFF would subtract 1.
      return (short) ((buffer[fieldOff] << 8) + (buffer[fieldOff + 1] & 255));
   }

   @Override
   public void onAddClient(final ClientEvent event){ }


   @Override
   public void onChannelData(final ChannelDataEvent cde){
      // Only the low 8 bits are kept, so cmd is always 0..255 and compares as unsigned.
      int cmd = cde.getCommand() & 0xff;

      // Commands below 64, other than 3 and 4, are handled here and return. They never reach the
      // receive queue or the streaming media listeners.
      if (cmd < 64 && cmd != 3 &&
          cmd != 4) {
         switch(cmd){
            case 5:
               processStatusChanged(cde);

               break;

            case 7:

               // Resetting spkrStatus to -1 clears the cached talker, so evaluateSpkrStatus works
               // it out again. The request is skipped only when a value is cached and the
               // IGNORE_STATUS_REQ debug flag is on.
               if((spkrStatus != -1) &&
                  AudioDebug.IGNORE_STATUS_REQ.isEnabled()){
                  LogSupport.message(this, "onChannelData",
                                     "Ignoring STATUS_REQ");

                  break;
               }

               spkrStatus = -1;
               evaluateSpkrStatus();

               break;

            case 16:
               processVolAck(cde.getSourceAddress());

               break;

            case 17:
               int oldIncValue = mikeLevel.getValue();
               adjustLocalMikeGain(cde.getSourceAddress(), 1.1f);

               // Each step scales the gain by 1.1. lastPeakLimit moves by the same amount only
               // when the slider ends above it. Example: limit 100, slider 95 to 105, limit
               // becomes 110.
               if(mikeLevel.getValue() > lastPeakLimit){
                  lastPeakLimit += (mikeLevel.getValue() - oldIncValue);
               }

               break;

            case 18:
               int oldDecValue = mikeLevel.getValue();
               adjustLocalMikeGain(cde.getSourceAddress(), 0.9f);

               // Each step scales the gain by 0.9. lastPeakLimit follows the drop only when the
               // slider ends below it. Example: limit 100, slider 104 to 94, limit becomes 90.
               if(mikeLevel.getValue() < lastPeakLimit){
                  lastPeakLimit -= (oldDecValue - mikeLevel.getValue());
               }

               break;

            case 8: {

               if(cde.size() != 1){
                  LogSupport.error(this, "onChannelData",
                                   "Invalid ChangeAudioMode message recieved, " +
                                   cde.size() + " bytes recieved, 1 expected.");

                  break;
               }

               byte mode = cde.getContents()[0];

               if((mode != 2) && (mode != 1)){
                  LogSupport.error(this, "onChannelData",
                                   "Invalid ChangeAudioMode request, mode=" +
                                   Integer.toHexString(mode & 0xff));
                }

               // The mode switch runs later on the Swing thread. Mode 2 leads to state 14, and
               // every other value leads to state 15.
               Runnable switcher = new Runnable() {
                  @Override
                  public void run() {
                     if (mode == 2) {
                        updateState(14, Boolean.FALSE);
                     } else {
                        updateState(15,
                           Boolean.FALSE);
                     }
                  }
               };

               SwingRunnerSupport.invokeLater(switcher);
               break;
            }

            case 11: {
               synchronized(stateLock){
                  optimizationMode = 0;
                  updateOptimizationMode();

                  break;
               }
            }

            default: {
               LogSupport.error(this, "onChannelData", "Illegal command code: " +
                                cmd);
            }
         }

         return;
      }

      // For commands 3 and 4, the first two bytes of the contents hold the client address. Command
      // 3 passes true to sendAudioGrant, and 4 passes false.
      if(cmd < 64){
         short address = loadShortField(cde.getContents(), 0);

         if(AudioDebug.FLOOR.show()){
            ClientInfo ci = clients.get(address);

            LogSupport.message(this, "onChannelData",
                               "Received " +
                               protocol.commandToString(cde.getCommand()) +
                               " for " + (ci == null ? ("#" + address)
                               : ci.getDisplayName()));
         }

         if(attendeeServer != null){
            attendeeServer.sendAudioGrant(address,
                                          cde.getCommand() ==
                                          3);
         }
      }

      if(recvQ == null){
         LogSupport.error(this, "onChannelData", "No receive queue");
      }
      else if(!mute || (cde.getCommand() < 64)){
         recvQ.queueEvent(cde);
      }

      // forward to streaming media listeners
      fireStreamingMedia(cde);
   }


   public void onInput(InputEvent ie){
      try{
         Debug.lockEnter(this, "onInput", "stateLock", stateLock);

         // When a transmit queue exists, the event is queued and handled there. Only without one
         // is it dispatched below. The lock is released before that dispatch.
         synchronized(stateLock){
            if(xmitQ != null){
               xmitQ.queueEvent(ie);

               return;
            }
         }
      }
      finally{
         Debug.lockLeave(this, "onInput", "stateLock", stateLock);
      }

      switch(ie.getKind()){
         case 3: {
            updateState(10, ie);

            break;
         }

         case 4: {
            // The running gain goes back to 1.0 at every kind-4 input.
            runningGain = 1.0;
            updateState(11, null);

            break;
         }

         case 5: {
            updateState(12, null);

            break;
         }

         default: {
            String msg = ("Invalid input event code: " + ie.getKind());
            LogSupport.exception(this, "onInput", new RuntimeException(msg), false);
         }
      }
   }


   public void onReceive(ChannelDataEvent cde){
      if(recvQ == null){
         return;
      }

      if(AudioDebug.GENERAL.show()){
         LogSupport.message(this, "onReceive", cde.toString());
      }

      byte[] contents;
      int cmd = cde.getCommand() & 0xff;

      // Commands 64 and above go to state 16. For 3 and 4, the address in the first two bytes is
      // compared with myAddr to pick the state for our own client or for another one.
      if(cmd >= 64){
         updateState(16, cde);
      }
      else if(cmd == 3){
         contents = cde.getContents();

         short who = loadShortField(contents, 0);

         if(who == myAddr){
            updateState(5, contents);
         }
         else{
            updateState(6, contents);
         }
      }
      else if(cmd == 4){
         contents = cde.getContents();

         short who = loadShortField(contents, 0);

         if(who == myAddr){
            updateState(7, contents);
         }
         else{
            updateState(8, contents);
         }
      }
      else{
         String msg = ("Invalid ChannelDataCommand code: " + cmd);
         LogSupport.error(this, "onReceive", msg);
      }
   }


   public void onRemoveClient(ClientEvent event){
      short clientAddr = event.getAddress();

      // A removed client can no longer answer, so its pending volume ack is processed now.
      if(clientAddr == volAckPending){
         processVolAck(clientAddr);
      }

      if(event.isMe()){
         clearStatusIndicators();
      }

      ClientInfo ci = clients.get(clientAddr);

      if(ci != null){
         participantStatus.remove(ci);
      }
   }


   public void onTransmit(InputEvent ie){
      // A held event is replayed before the current one, so events still reach updateState in
      // arrival order.
      if(pending != null){
         InputEvent temp = pending;
         pending = null;
         onTransmit(temp);
      }

      switch(ie.getKind()){
         case 3: {
            // After each kind-4 event, the first kind-3 event is held back when fewer than 2
            // talkers are mixed. It goes out at the start of the next onTransmit call.
            if(first && (maxVoIPTalkers < 2)){
               pending = ie;
               first = false;

               return;
            }

            updateState(10, ie);

            break;
         }

         case 4: {
            first = true;
            updateState(11, ie);

            break;
         }

         case 5: {
            updateState(12, ie);

            break;
         }

         default:
            LogSupport.error(this, "onTransmit",
                             ("Unsupported ChannelDataEvent operation - " +
                              ie.getKind()));
      }
   }


   private void loadTestTimerTask(){
      Debug.lockEnter(this, "loadTestTimerTask", "loadTestAudioQueue",
                      loadTestAudioQueue);

      synchronized(loadTestAudioQueue){
         if(loadTestAudioQueue.isEmpty()){
            ignoreTimeOut = false;
            updateState(12, null);
            loadTestAudioStarted = false;
         }
         else{
            if(!loadTestAudioStarted){
               updateState(11, null);
               loadTestAudioStarted = true;
            }

            int frameCnt;

            // Mode 9 always packs 12 frames (216 bytes). Otherwise it packs one frame per 20 ms of
            // minMillisPerPacket, so 20 gives 1 frame and 60 gives 3. A value below 20 gives 0
            // frames and an empty packet.
            if(optimizationMode == 9){
               frameCnt = 12;
            }
            else{
               frameCnt = (minMillisPerPacket / 20);
            }

            int packetLen = frameCnt * 18;
            byte[] packet = new byte[packetLen];
            int packetOff = 0;

            // The queue is rotated: each 18-byte frame is taken from the front and put back at the
            // end. The same recorded frames therefore repeat for as long as the test runs. With
            // minMillisPerPacket 60, three frames give a 54-byte packet.
            while(packetOff < packetLen){
               byte[] ecelpData = (byte[]) loadTestAudioQueue.removeFirst();
               loadTestAudioQueue.addLast(ecelpData);
               System.arraycopy(ecelpData, 0, packet, packetOff,
                                18);
               packetOff += 18;
            }

            if(myTalkerIdx != -1){
               fireChannelData(myTalkerIdx, packet);
            }

            // The target advances from the previous target, not from now, so timer lateness does
            // not pile up. Three 20 ms frames move it 60 ms. If the target has already passed, the
            // next packet is sent after 1 ms to catch up.
            loadTestTimerDesiredStart += frameCnt * 20;

            if(loadTestTimerDesiredStart <= Platform.currentTimeMillis()){
               loadTestTimer.scheduleIn(1); // as soon as possible
            }
            else{
               loadTestTimer.scheduleAt(loadTestTimerDesiredStart);
            }
         }
      }

      Debug.lockLeave(this, "loadTestTimerTask", "loadTestAudioQueue",
                      loadTestAudioQueue);
   }


   public void mikeLevel_stateChanged(ChangeEvent e){
      // This is set while the slider is changed from code, so that change is not sent back to the
      // engine.
      if (ignoreMikeLevelChanges) {
         return;
      }

      if (AudioDebug.GAIN.show()) {
         LogSupport.message(this, "mikeLevel_stateChanged", "Mike slider set to: " + mikeLevel.getValue() + "%");
      }

      if(engine != null){
         engine.setMikeGain(mikeLevel.getValue());
      }
   }


   void moduleInstalled(AudioModule mod)
   {
      if (module != mod) {
         setModule(mod);
      }

      // listen for changes to the talk hot key
      ManagedHotKey hk = module.getTalkHotKey();

      // Removing before adding keeps the listener registered only once when moduleInstalled runs
      // again.
      if (hk != null) {
         hk.removePropertyChangeListener(this);
         hk.addPropertyChangeListener(this);
      }

      preferenceChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e){
               preferenceChange(e);
            }
         };

      Preferences prefs = mod.getPreferences();
      String prefix = mod.getPrefix();

      prefs.addSettingChangeListener(prefix + ".mikeSampRate",
                                     preferenceChangeListener);
      prefs.addSettingChangeListener(prefix + ".spkrSampRate",
                                     preferenceChangeListener);
      prefs.addSettingChangeListener(prefix + ".muteWhenTalking",
                                     preferenceChangeListener);

      if(hasMikeBoost()){
         prefs.addSettingChangeListener(prefix + ".mikeBoost",
                                        preferenceChangeListener);
      }

      prefs.addSettingChangeListener(prefix + ".agc", preferenceChangeListener);
      prefs.addSettingChangeListener(prefix + ".peakLimit",
                                     preferenceChangeListener);
      prefs.addSettingChangeListener(prefix + ".enableboostRestore",
                                     preferenceChangeListener);

      // The boost UI and sliders are only synced when an engine already exists.
      if(engine != null){
         module.exposeMikeBoostUI(hasMikeBoost());
         updateMikeLevelSlider();
         updateSpkrLevelSlider();
      }
   }

   /**
    * Unregisters the listeners added in {@link #moduleInstalled(AudioModule)}.
    */
   protected void moduleUninstalled(AudioModule mod){
      Preferences prefs = mod.getPreferences();
      String prefix = mod.getPrefix();

      prefs.removeSettingChangeListener(prefix + ".mikeSampRate",
                                        preferenceChangeListener);
      prefs.removeSettingChangeListener(prefix + ".spkrSampRate",
                                        preferenceChangeListener);
      prefs.removeSettingChangeListener(prefix + ".muteWhenTalking",
                                        preferenceChangeListener);

      if(hasMikeBoost()){
         prefs.removeSettingChangeListener(prefix + ".mikeBoost",
                                           preferenceChangeListener);
      }

      prefs.removeSettingChangeListener(prefix + ".agc", preferenceChangeListener);
      prefs.removeSettingChangeListener(prefix + ".peakLimit",
                                        preferenceChangeListener);
      prefs.removeSettingChangeListener(prefix + ".enableboostRestore",
                                        preferenceChangeListener);

   }


   private void openOutgoingSaveFile(){
      // The file is opened once, under the first unused name from outgoing.1 upward in the temp
      // directory. After a failure the stream stays null, so the next call tries again.
      if((outgoingSaveStrm == null) && AudioDebug.SAVE_OUTGOING.isEnabled()){
         try{
            String tempDir = System.getProperty("java.io.tmpdir");
            File outgoingSaveFile = null;

            for(int i = 1; i < 1000; i++){
               outgoingSaveFile = new File(tempDir, "outgoing." + i);

               if(!outgoingSaveFile.exists()){
                  break;
               }
            }

            outgoingSaveStrm = new BufferedOutputStream(new FileOutputStream(outgoingSaveFile));
         }
         catch(Throwable t){
            LogSupport.error(this, "openOutgoingSaveFile",
                             "Cannot create outgoing save file:\n" + t);
            outgoingSaveStrm = null;
         }
      }
   }


   private boolean populateAudioSubmenu(){
      boolean isPopulated = false;

      // Every item is removed first, so repeated calls never add duplicates. Returns true only if
      // at least one item was added.
      audioSubmenu.remove(audioSubmenuSeparator);
      audioSubmenu.remove(remoteMuteWhenTalkingMenuItem);
      audioSubmenu.remove(remoteUnmuteWhenTalkingMenuItem);
      audioSubmenu.remove(waitForListenersMenuItem);
      audioSubmenu.remove(waitForSelectedListenersMenuItem);
      audioSubmenu.remove(remoteModeChangeMenuItem);

      boolean groupVoIPMembersSelected = false;
      remoteMuteWhenTalkingClient = null;
      remoteModeChangeClient = null;

      Chair chair = ChairProtocol.getChair(clients);
      boolean isModerator = chair != null && chair.isMe();

      // find out whether at least one of the group members in the participants panel selection is VoIP
      if(selector != null && clients.getMyClient() != null){
         short group = clients.getMyClient().getGroupID();
         ClientInfo[] selectedClients = selector.getSelectedParticipants();

         // check if the selected clients are in my group and are not telephone clients
         for(int i = 0; i < selectedClients.length; i++){
            // Only clients in our own group with address 2 or above count. A single one whose
            // audio mode is not 2 is enough.
            if(selectedClients[i].getGroupID() == group &&
               selectedClients[i].getAddress() >= 2){
               short clientAddr = selectedClients[i].getAddress();
               int clientMode = 0;

               if(module != null){
                  clientMode = module.getAudioMode(clientAddr);
               }

               if(clientMode != 2){
                  groupVoIPMembersSelected = true;
                  break;
               }
            }
         }

         // we're the moderator and if there's only one client selected, make it available for the mute command
         if(isModerator && selectedClients.length == 1){
            short clientAddr = selectedClients[0].getAddress();
            int clientMode = 0;

            if(module != null){
               clientMode = module.getAudioMode(clientAddr);
            }

            // VoIP clients are available
            if(!module.isTelephonyEnabled() ||
               clientMode == 1){
               remoteMuteWhenTalkingClient = selectedClients[0];
            }

            // VoIP and telephone clients can have their mode changed
            if(clientMode == 1 ||
               clientMode == 2){
               remoteModeChangeClient = selectedClients[0];
            }
         }
      }

      // display the waitforlisteners items only if we are the ones talking
      if(haveTheFloor && !muteForSetup){
         audioSubmenu.add(waitForListenersMenuItem);
         isPopulated = true;

         if(groupVoIPMembersSelected){
            audioSubmenu.add(waitForSelectedListenersMenuItem);
         }
      }

      if(isModerator){
         if(remoteMuteWhenTalkingClient != null){
            if(isPopulated){
               audioSubmenu.add(audioSubmenuSeparator);
            }

            boolean isMuted = remoteMuteWhenTalkingClient.getProperty("audioMuteWhenTalking",
                                                                      false);
            audioSubmenu.add((isMuted) ? remoteUnmuteWhenTalkingMenuItem
                             : remoteMuteWhenTalkingMenuItem);
            isPopulated = true;
         }

         if(module.isTelephonyEnabled() && remoteModeChangeClient != null){
            String itemText = null;
            short addr = remoteModeChangeClient.getAddress();
            int clientMode = 0;

            if(module != null){
               clientMode = module.getAudioMode(addr);
            }

            if(clientMode == 2){
               itemText = i18n.getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGEVOIP);
            }
            else if(clientMode == 1){
               itemText = i18n.getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGETELEPHONE);
            }

            if(itemText != null){
               // When the mute item was added, its separator already sits above it, so none is
               // added again here.
               if(isPopulated && remoteMuteWhenTalkingClient == null){
                  audioSubmenu.add(audioSubmenuSeparator);
               }

               // Changing a client's mode is disabled while that client has a talker index.
               remoteModeChangeMenuItem.setEnabled(getTalkerIndex(addr) < 0);
               remoteModeChangeMenuItem.setText(itemText);

               audioSubmenu.add(remoteModeChangeMenuItem);

               isPopulated = true;
            }
         }
      }

      return (isPopulated);
   }


   private void preferenceChange(PropertyChangeEvent e){
      // Preference changes that arrive before an engine exists are dropped.
      if(engine == null){
         return;
      }

      String prop = e.getPropertyName();

      if(prop.endsWith(".mikeSampRate")){
         engine.setMikeSampRate(Preferences.integerValue(e.getNewValue(), 44100));
      }
      else if(prop.endsWith(".spkrSampRate")){
         engine.setSpkrSampRate(Preferences.integerValue(e.getNewValue(),
                                                         SAMP_RATE_DEFAULT_FOR_SPKR));
      }
      else if(prop.endsWith(".mikeBoost")){
         setMikeBoost(Preferences.booleanValue(e.getNewValue(), false));
      }
      else if(prop.endsWith(".muteWhenTalking")){
         // The value is also published as the client property audioMuteWhenTalking.
         // populateAudioSubmenu reads that property on other clients to offer mute or unmute.
         muteWhenTalking = Preferences.booleanValue(e.getNewValue(), false);
         engine.setMuteWhenTalking(muteWhenTalking);

         ClientInfo me = clients.getMyClient();

         if(me != null){
            me.setProperty("audioMuteWhenTalking",
                           muteWhenTalking);
         }
      }
      else if(prop.endsWith(".agc")){
         enableAGC = Preferences.booleanValue(e.getNewValue(), true);
      }
      else if(prop.endsWith(".enableboostRestore")){
         enableBoostRestore = Preferences.booleanValue(e.getNewValue(), true);
      }
      else if(prop.endsWith(".peakLimit")){
         enablePeakLimit = Preferences.booleanValue(e.getNewValue(), true);
         // Toggling peak limiting restarts the running gain at 1.0.
         runningGain = 1.0;
      }
   }


   /**
    * Wire format: a short count, then count entries of a short address and a status byte. Count 2
    * gives 2 + 2 × 3 = 8 bytes. Unknown addresses are skipped. An exception stops the rest of the
    * list and is logged.
    */
   private void processStatusChanged(ChannelDataEvent cde){

      try{
         DataInputStream str = cde.read();
         short count = str.readShort();

         for(short i = 0; i < count; i++){
            short address = str.readShort();
            byte status = str.readByte();

            ClientInfo ci = clients.get(address);

            if((ci != null) && AudioDebug.STATUS.show()){
               LogSupport.message(this, "processStatusChanged",
                                  (AudioProtocol.decodeStatus(status) +
                                   " received for " + ci.getDisplayName()));
            }

            // status for ourselves is not shown here
            if((ci != null) && (ci != clients.getMyClient())){
               showStatus(ci, status);
            }
         }

         str.close();
      }
      catch(Throwable t){
         String msg = "Processing STATUS_CHANGED";
         LogSupport.exception(this, "processStatusChanged", t, true, msg);
      }
   }

   /**
    * Handles notification that the talk button has been pressed or released.
    *
    * @param pushed true if pressed; false if released
    */
   private void processTalkPushed(boolean pushed)
   {
      if (!this.settingButtonState)
      {
         // While muted for setup the press is ignored, and the button is left in whatever state
         // the user put it in.
         if (this.muteForSetup)
         {
            return;
         }

         // With no updates pending, a press moves to state 1 and a release to state 2.
         if (this.buttonUpdatesPending < 1)
         {
            if (pushed)
            {
               updateState(1, null);
            }
            else
            {
               updateState(2, null);
            }
         }
         else
         {
            // Clicks that arrive while button updates are pending are undone by selecting the
            // opposite state. The flag makes the item events caused by these setSelected calls
            // return at once instead of re-entering this method.
            this.settingButtonState = true;
            // reverse the state
            this.talkBtn.setSelected(!pushed);
            for (int i = 0; i < this.talkButtons.length; i++)
            {
               this.talkButtons[i].setSelected(!pushed);
            }
            this.settingButtonState = false;
         }
      }
   }

   /**
    * Handles a volume acknowledgement; clears the pending acknowledgement
    * and refreshes the buttons if it came from the expected client.
    *
    * @param who the client who acknowledged
    */
   private void processVolAck(short who)
   {
      // A -32767 in volAckPending means no acknowledgement is awaited. The comparison and the
      // reset happen under stateLock, so only the first matching acknowledgement refreshes the
      // buttons.
      Debug.lockEnter(this, "processVolAck", "stateLock", this.stateLock);
      synchronized (this.stateLock)
      {
         if (who == this.volAckPending)
         {
            this.volAckPending = -32767;
            refreshButtonState();
         }
      }
      Debug.lockLeave(this, "processVolAck", "stateLock", this.stateLock);
   }

   /**
    * Sets the maximum number of VoIP talkers. Only the moderator may change
    * it, and only to a value from 1 to 6.
    *
    * @return true if the request was accepted
    */
   public boolean setMaximumTalkersCmd(int maxTalkersParameter)
   {
      // The range is checked before the chair, so an out-of-range value is rejected for everyone.
      if (maxTalkersParameter < 1 || maxTalkersParameter > 6)
      {
         return false;
      }

      boolean isModerator = false;
      Chair chair = ChairProtocol.getChair(this.clients);
      if (chair != null)
      {
         if (chair.isMe())
         {
            isModerator = true;
         }
      }

      if (!isModerator)
      {
         return false;
      }

      // An unchanged value is not re-posted but still counts as accepted. The local field is not
      // set here; it follows when the property change comes back through propertyChange.
      if (maxTalkersParameter != this.maxVoIPTalkers)
      {
         this.clients.setProperty("audioMaxVOIPTalkers",
               new Integer(maxTalkersParameter));
      }

      return true;
   }

   /**
    * Handles client property changes.
    *
    * @param pEvent a <code>PropertyChangeEvent</code> value
    */
   public void propertyChange(PropertyChangeEvent pEvent)
   {
      // addr is the client owning the changed property. The floor and mute-when-talking branches
      // act only when that owner is this client.
      short addr = this.clients.getPropertyOwner(pEvent.getSource());

      String pName = pEvent.getPropertyName();

      if (GroupwareDebug.EVENTS.show())
      {
         LogSupport.message(this, "propertyChange", pEvent.toString() + ": " +
               pEvent.getPropertyName() + "(" + pEvent.getOldValue() + "->" +
               pEvent.getNewValue() + ")");
      }

      if (pName.equals("audioFloor") && addr == this.clients.getMyAddress())
      {
         ClientInfo me = this.clients.getMyClient();
         if (me.getProperty("audioFloor", false))
         {
            updateState(17, null);
         }
         else
         {
            updateState(18, null);
         }
      }
      else if (pName.equals("audioMaxVOIPTalkers"))
      {
         this.maxVoIPTalkers = this.clients.getProperty("audioMaxVOIPTalkers",
               1);
         updateOptimizationMode();

         refreshButtonState();
      }
      else if (pName.equals("audioMaxVOIPTalkersLimit"))
      {
         this.maxVoIPTalkersLimit = this.clients.getProperty(
               "audioMaxVOIPTalkersLimit", 6);

         // Lowering the limit clamps the local count without rewriting the shared property.
         // Raising it leaves the count as it is.
         if (this.maxVoIPTalkers > this.maxVoIPTalkersLimit)
         {
            this.maxVoIPTalkers = this.maxVoIPTalkersLimit;
            updateOptimizationMode();
         }

         refreshButtonState();
      }
      else if (pName.equals("audioMinMillisPerPacket"))
      {
         // Clamped to 20..240 and rounded up to a multiple of 20. For example, 45 gives (45 + 19)
         // / 20 * 20 = 60, 5 gives 20, and 300 gives 240.
         this.minMillisPerPacket =
               this.clients.getProperty("audioMinMillisPerPacket",
                     20);
         if (this.minMillisPerPacket <= 20)
         {
            this.minMillisPerPacket = 20;
         }
         else if (this.minMillisPerPacket >=
               240)
         {
            this.minMillisPerPacket = 240;
         }
         else
         {
            // round up
            this.minMillisPerPacket =
                  ((this.minMillisPerPacket + 20 -
                        1) / 20) *
                        20;
         }

         // The new packet length is passed to the engine only in optimization mode 10 and only
         // once an engine exists; otherwise just the field changes.
         if (this.optimizationMode == 10 &&
               this.engine != null)
         {
            this.engine.setMikeMillisPerPacket(this.minMillisPerPacket);
         }

      }
      else if (pName.equals("audioMuteWhenTalking") &&
            addr == this.clients.getMyAddress())
      {
         // make sure it's posted to me and none of my peers.
         ClientInfo me = this.clients.getMyClient();

         // Toggling happens only when the posted value differs from the local one and the bean is
         // connected. The new value is saved to preferences and announced in a dialog.
         if (this.muteWhenTalking !=
               me.getProperty("audioMuteWhenTalking", false) && this.connected)
         {
            this.muteWhenTalking = !this.muteWhenTalking;
            Preferences prefs = this.module.getPreferences();
            prefs.setSetting(this.module.getPrefix() + ".muteWhenTalking",
                  this.muteWhenTalking);

            ModalDialog.showMessageDialogAsync(
                  10, getAppFrame(),
                  i18n.getString((this.muteWhenTalking ?
                        StringsProperties.AUDIOBEAN_SPKRSMUTEDBYCHAIR :
                        StringsProperties.AUDIOBEAN_SPKRSUNMUTEDBYCHAIR),
                        new Object[]{LabelProps.get(
                        this.clients, "Label.moderator")}),
                  i18n.getString(StringsProperties.AUDIOSYSTEM_WARNINGTITLE),
                  2);
         }
      }
      else
      {
         if (pName.equals("chair"))
         {
            boolean wasOldChair = false;
            boolean isNewChair = false;

            short[] newChairs = (short[]) (short[]) pEvent.getNewValue();
            short[] oldChairs = (short[]) (short[]) pEvent.getOldValue();

            // With a null old list this client never counts as a former chair.
            if (oldChairs != null)
            {
               for (int i = 0; i < oldChairs.length; i++)
               {
                  if (this.myAddr == oldChairs[i])
                  {
                     wasOldChair = true;
                     break;
                  }
               }
            }

            if (wasOldChair)
            {
               if (newChairs != null)
               {
                  for (int i = 0; i < newChairs.length; i++)
                  {
                     if (this.myAddr == newChairs[i])
                     {
                        isNewChair = true;
                        break;
                     }
                  }
               }

               // Status indicators are cleared only when this client lost the chair and does not
               // hold the floor.
               if (!isNewChair && !this.haveTheFloor)
               {
                  clearStatusIndicators();
               }
            }

            // Swing components are changed on the Swing thread. The volume panel is shown only to
            // the current chair.
            SwingRunnerSupport.invokeLater(new Runnable()
            {
               public void run()
               {
                  Chair chair = ChairProtocol.getChair(AudioBean.this.clients);
                  AudioBean.this.volPanel.setVisible(chair != null && chair.isMe());
                  updateTelephonyUI();
               }
            });

            enableAudioSubmenu();
         }
         else if (pName.equals("HotKey.Keystroke"))
         {
            SwingRunnerSupport.invokeLater(new Runnable()
            {
               public void run()
               {
                  // refresh the talk button label for the new hot key
                  int st = AudioBean.this.state;
                  // The label is rebuilt only in these states; in any other state it is left
                  // unchanged.
                  if (st == 4 ||
                        st == 5 ||
                        st == 10 ||
                        st == 11 ||
                        st == 3 ||
                        st == 7)
                  {

                     boolean enabled = AudioBean.this.talkBtn.isEnabled();
                     boolean selected = AudioBean.this.talkBtn.isSelected();

                     ImageIcon icon = null;
                     // If the icon is not an ImageIcon, the cast fails and a null icon is passed
                     // on.
                     try
                     {
                        icon = (ImageIcon) AudioBean.this.talkBtn.getIcon();
                     }
                     catch (Throwable tx)
                     {
                     }

                     String s = getTalkLabel(enabled);

                     setButtonState("HotKey change", enabled, selected, icon, s,
                           AudioBean.this.talkBtn.getToolTipText(),
                           AudioBean.this.remoteTalkerIncBtn.isEnabled(),
                           AudioBean.this.telephonyModeBtn.isEnabled());
                  }
               }
            });
         }
         else if (pName.equals("audioMillisBetweenBoosts"))
         {
            this.millisBetweenBoosts =
                  this.clients.getProperty("audioMillisBetweenBoosts",
                        200);

            // The spinners exist only once the parameters dialog is built. Before that only the
            // field is updated, and the spinner is set on the Swing thread.
            if (this.parametersDlg != null)
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     AudioBean.this.millisBetweenBoostsSpinner.setValue(
                           new Integer(AudioBean.this.millisBetweenBoosts));
                  }
               });
            }
         }
         else if (pName.equals("audioNonsilenceGainBoostThreshold"))
         {
            this.nonsilenceGainBoostThreshold =
                  this.clients.getProperty(
                        "audioNonsilenceGainBoostThreshold",
                        1000);

            if (this.parametersDlg != null)
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     AudioBean.this.nonsilenceGainBoostThresholdSpinner
                           .setValue(
                                 new Integer(
                                       AudioBean.this.nonsilenceGainBoostThreshold));
                  }
               });
            }
         }
         else if (pName.equals("audioNonsilenceThreshold"))
         {
            this.nonsilenceThreshold =
                  this.clients.getProperty(
                        "audioNonsilenceThreshold",
                        2000);

            if (this.parametersDlg != null)
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     AudioBean.this.nonsilenceThresholdSpinner
                           .setValue(new Integer(AudioBean.this.nonsilenceThreshold));
                  }
               });
            }
         }
         else if (pName.equals("audioRetainedSilenceLimit"))
         {
            this.retainedSilenceLimit =
                  this.clients
                        .getProperty("audioRetainedSilenceLimit",
                              20);

            if (this.parametersDlg != null)
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     AudioBean.this.retainedSilenceLimitSpinner.setValue(
                           new Integer(AudioBean.this.retainedSilenceLimit));
                  }
               });
            }
         }
         else if (pName.equals("audioSilenceSustainLimit"))
         {
            this.silenceSustainLimit =
                  this.clients.getProperty("audioSilenceSustainLimit",
                        1500);

            if (this.parametersDlg != null)
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     AudioBean.this.silenceSustainLimitSpinner.setValue(
                           new Integer(AudioBean.this.silenceSustainLimit));
                  }
               });
            }
         }
         else if (pName.equals("audioTalkerSilenceLimit"))
         {
            this.talkerSilenceLimit =
                  this.clients.getProperty("audioTalkerSilenceLimit",
                        2);

            if (this.parametersDlg != null)
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     AudioBean.this.talkerSilenceLimitSpinner.setValue(
                           new Integer(AudioBean.this.talkerSilenceLimit));
                  }
               });
            }
         }
         else if (pName.equals("audioMuteThreshold"))
         {
            this.muteThreshold = this.clients.getProperty(
                  "audioMuteThreshold", 10);

            if (this.parametersDlg != null)
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     AudioBean.this.muteThresholdSpinner.setValue(
                           new Integer(AudioBean.this.muteThreshold));
                  }
               });
            }
         }
         else if (pName.equals("audioNoiseFloorSamplePeriod"))
         {
            this.noiseFloorSamplePeriod =
                  this.clients.getProperty("audioNoiseFloorSamplePeriod",
                        500);

            if (this.parametersDlg != null)
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     AudioBean.this.noiseFloorSamplePeriodSpinner.setValue(
                           new Integer(AudioBean.this.noiseFloorSamplePeriod));
                  }
               });
            }
         }
         else if (pName.equals("audioBoostPeakRestorePercent"))
         {
            this.boostPeakRestorePercentLimit =
                  this.clients.getProperty(
                        "audioBoostPeakRestorePercent",
                        50);

            try
            {
               if (this.parametersDlg != null)
               {
                  SwingRunnerSupport.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        AudioBean.this.boostPeakRestorePercentLimitSpinner.setValue(
                              AudioBean.this.boostPeakRestorePercentLimit);
                     }
                  });
               }
            }
            catch (NumberFormatException e)
            {
            }
         }
      }
   }

   /**
    * Cancels the watchdog timer and ignores any further time-out.
    */
   private void quenchWatchdog()
   {
      // The flag is set before cancel so the time-out is marked to be ignored even when cancel
      // reports that it could not stop the timer. This assumes a watchdog timer has already been
      // created; a null field throws NullPointerException.
      this.ignoreTimeOut = true;

      if (this.watchdogTimer.cancel())
      {
         stateMessage("Watchdog timer quenched");
      }
      else
      {
         stateMessage("Unable to quench watchdog timer");
      }
   }

   /**
    * Reapplies the current state to the buttons.
    */
   private void refreshButtonState()
   {
      Debug.lockEnter(this, "refreshButtonState", "stateLock", this.stateLock);
      synchronized (this.stateLock)
      {
         // Reapplying the current state under the lock redraws the buttons from it without
         // changing the state.
         setState(this.state);
      }
      Debug.lockLeave(this, "refreshButtonState", "stateLock", this.stateLock);
   }

   /**
    * Releases the audio floor, honouring the floor-release debug options.
    */
   private void releaseFloor()
   {
      // Every branch starts the watchdog before anything is sent, so a release that never
      // completes is still caught. Byte 2 is the value sent as FLOOR_RELEASE.
      if (AudioDebug.SUPPRESS_FLOOR_RELEASE.isEnabled())
      {
         // suppress sending of FLOOR_RELEASE
         startWatchdog(5000);

         stateMessage("Suppressing AudioProtocol.FLOOR_RELEASE");
      }
      else if (AudioDebug.STALL_FLOOR_RELEASE.isEnabled())
      {
         // The release is sent 15000 ms later, well after the 5000 ms watchdog has expired.
         startWatchdog(5000);
         new LightweightTimer(new Runnable()
         {
            public void run()
            {
               stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
               fireChannelData((byte) 2);
            }
         }).

               scheduleIn(15000L);
      }
      else if (AudioDebug.DELAY_FLOOR_RELEASE.isEnabled())
      {
         // The watchdog is lengthened to 10000 ms so the release delayed by 5000 ms still arrives
         // in time.
         startWatchdog(10000);
         new LightweightTimer(new Runnable()
         {
            public void run()
            {
               stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
               fireChannelData((byte) 2);
            }
         }).

               scheduleIn(5000L);
      }
      else
      {
         startWatchdog(5000);
         stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
         fireChannelData((byte) 2);
      }
   }

   /**
    * Stops microphone input, honouring the mike-release debug options, and
    * closes the outgoing save file if one is open.
    */
   private void releaseMike()
   {
      // This is cleared at the start of each release attempt.
      this.timedOutReleasingMike = false;

      // discard any queued ECELP data
      clearQueuedECELP();

      // Under load test the queue is cleared instead: no watchdog is started and the engine's
      // input is not stopped.
      if (AudioDebug.LOAD_TEST.isEnabled())
      {
         Debug.lockEnter(this, "releaseMike",
               "loadTestAudioQueue", this.loadTestAudioQueue);

         synchronized (this.loadTestAudioQueue)
         {
            this.loadTestAudioQueue.clear();
         }

         Debug.lockLeave(this, "releaseMike",
               "loadTestAudioQueue", this.loadTestAudioQueue);
      }
      else if (AudioDebug.SUPPRESS_MIKE_RELEASE.isEnabled())
      {
         startWatchdog(5000);

         stateMessage("Suppressing engine.stopInput()");
      }
      else if (AudioDebug.STALL_MIKE_RELEASE.isEnabled())
      {
         // The 5100 ms stop is later than the 5000 ms watchdog, so the watchdog expires before
         // input stops.
         startWatchdog(5000);

         new LightweightTimer(
               new Runnable()
               {
                  public void run()
                  {
                     stateMessage("Calling engine.stopInput()");
                     AudioBean.this.engine.stopInput();
                  }
               }).

               scheduleIn(
               5100L);

      }
      else if (AudioDebug.DELAY_MIKE_RELEASE.isEnabled())
      {
         // The watchdog gets 10000 ms here so that the stop delayed by 5000 ms completes before it
         // expires.
         startWatchdog(10000);

         new LightweightTimer(
               new Runnable()
               {
                  public void run()
                  {
                     stateMessage("Calling engine.stopInput()");
                     AudioBean.this.engine.stopInput();
                  }
               }).

               scheduleIn(5000L);
      }
      else
      {
         startWatchdog(5000);

         stateMessage("Calling engine.stopInput()");
         this.engine.stopInput();
      }

      // The save file is closed at once, even when stopInput is suppressed or deferred by the
      // debug branches above.
      if (this.outgoingSaveStrm != null)
      {
         closeOutgoingSaveFile();
      }
   }

   /**
    * Unregisters a {@linkplain ChangeListener} from the module.
    *
    * @param lstnr Listener to remove.
    */
   public void removeChangeListener(ChangeListener lstnr)
   {
      Debug.lockEnter(this, "removeChangeListener",
            "changeListeners", this.changeListeners);

      // The list is locked so that removal cannot interleave with other access that locks the same
      // list.
      synchronized (this.changeListeners)
      {
         this.changeListeners.remove(lstnr);
      }

      Debug.lockLeave(this, "removeChangeListener",
            "changeListeners", this.changeListeners);
   }

   /**
    * Removes a listener from this component
    *
    * @param l the listener to be removed
    */
   public void removeStreamingMediaListener(StreamingMediaListener l)
   {
      // Registration changes are serialized on the list itself.
      synchronized (this.streamingMediaListeners)
      {
         this.streamingMediaListeners.remove(l);
      }
   }

   /**
    * Removes a button from the array of talk buttons.
    *
    * @param btnRef button to remove
    */
   private void removeTalkBtn(JToggleButton btnRef)
   {
      // The array is replaced rather than edited in place, so a reader holding the old array never
      // sees a partly shifted copy. For example, with n = 3 and i = 1, element 0 and then element
      // 2 are copied into a two-slot array. Only the first match is removed, and an absent button
      // leaves the array unchanged.
      synchronized (this)
      {
         int n = this.talkButtons.length;

         for (int i = 0; i < n; i++)
         {
            if (this.talkButtons[i] == btnRef)
            {
               // The item listener is detached so the removed button no longer drives the talk
               // state.
               btnRef.removeItemListener(this);

               JToggleButton[] btns = new JToggleButton[n - 1];
               if (i > 0)
               {
                  System.arraycopy(this.talkButtons, 0, btns, 0, i);
               }
               if (i < n - 1)
               {
                  System.arraycopy(this.talkButtons, i + 1, btns, i, n - i - 1);
               }
               this.talkButtons = btns;
               break;
            }
         }
      }
   }

   /**
    * Removes a talker from the list of current talkers.
    *
    * @param talkerAddr address of the talker to remove
    */
   private void removeTalker(short talkerAddr)
   {
      // -32767 is the empty-slot address, so it cannot name a talker.
      if (talkerAddr == -32767)
      {
         throw new IllegalArgumentException(
               "talkerAddr = NULL_ADDRESS");
      }

      int talkerIdx = getTalkerIndex(talkerAddr);

      // An unknown talker is only logged; the slots are left unchanged.
      if (talkerIdx < 0)
      {
         ClientInfo ci = this.clients.get(talkerAddr);
         LogSupport.message(this, "removeTalker", "Talker not found: " +
               (ci == null ? "Unknown" : ci.getDisplayName()));
      }
      else
      {
         // The slot is emptied in place and not compacted, so the other talkers keep their
         // indices.
         this.talkerAddrs[talkerIdx] = -32767;

         updateTalkerDesc();
      }
   }

   /**
    * Requests the audio floor, honouring the floor-request debug options.
    */
   private void requestFloor()
   {
      // Every branch starts the watchdog first. Byte 1 is the value sent as FLOOR_REQUEST.
      if (AudioDebug.SUPPRESS_FLOOR_REQUEST.isEnabled())
      {
         // suppress request
         startWatchdog(5000);

         stateMessage("Suppressing AudioProtocol.FLOOR_REQUEST");

      }
      else if (AudioDebug.DENY_FLOOR_REQUEST.isEnabled())
      {
         // fake a denial
         startWatchdog(5000);

         // The faked denial (state 7) fires at 2500 ms, inside the 5000 ms watchdog.
         new LightweightTimer(
               new Runnable()
               {
                  public void run()
                  {
                     stateMessage("Faking floor request denial");
                     updateState(7, null);
                  }
               }).

               scheduleIn(
               2500L);

      }
      else if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled())
      {
         // never send the request, to test the watch dog
         startWatchdog(5000);
      }
      else if (AudioDebug.DELAY_FLOOR_REQUEST.isEnabled())
      {
         // delay request
         startWatchdog(10000);

         // The 10000 ms watchdog leaves room for the request delayed by 5000 ms.
         new LightweightTimer(
               new Runnable()
               {
                  public void run()
                  {
                     stateMessage("Firing AudioProtocol.FLOOR_REQUEST");
                     fireChannelData((byte) 1);
                  }
               }).

               scheduleIn(
               5000L);
      }
      else
      {
         // proceed with request
         startWatchdog(5000);

         stateMessage("Firing AudioProtocol.FLOOR_REQUEST");
         fireChannelData((byte) 1);
      }
   }




    /**
     * Starts a microphone request. Any queued ECELP frames are cleared first so audio left over
     * from an earlier turn is not sent once input begins. The AudioDebug flags, checked in the
     * order below, replace the normal start; only one branch runs.
     */
    private void requestMike()
    {
    	timedOutRequestingMike = false;
        clearQueuedECELP();

        if (AudioDebug.LOAD_TEST.isEnabled()) {
        	loadLoadTestAudioQueue();

        	// The timer is created once and reused by later requests; each request only
        	// reschedules it.
        	if (loadTestTimer == null) {
        		loadTestTimer = new LightweightTimer(new Runnable() {
					public void run() {
						loadTestTimerTask();
					}
				});
        	}
        	// Scheduled 1 ms ahead of now, so the load test starts at once. The desired start time
        	// is kept in a field for the timer task.
        	loadTestTimerDesiredStart = Platform.currentTimeMillis() + 1L;
        	loadTestTimer.scheduleAt(loadTestTimerDesiredStart);
        } else if (AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled()) {
        	// The watchdog is armed but engine.startInput() is never called.
        	startWatchdog(5000);
        	stateMessage("Suppressing engine.startInput()");

        } else if (AudioDebug.DENY_MIKE_REQUEST.isEnabled()) {
    		startWatchdog(5000);

    		// The fake denial (state 12) fires at 2500 ms, inside the 5000 ms watchdog interval.
    		new LightweightTimer(new Runnable() {
    								public void run() {
    									stateMessage("Faking mike request denial");
    									updateState(12, null);
    								}
		    				}).scheduleIn(2500L);

        } else if (AudioDebug.STALL_MIKE_REQUEST.isEnabled()) {
        	startWatchdog(5000);

    		// startInput runs at 5100 ms, just past the 5000 ms given to the watchdog, so the
    		// start always arrives after that interval.
    		new LightweightTimer(new Runnable() {
								public void run() {
									stateMessage("Calling engine.startInput()");
									engine.startInput();
								}
						    }).scheduleIn(5100L);
        } else if (AudioDebug.DELAY_MIKE_REQUEST.isEnabled()) {
        	// The watchdog gets 10000 ms and input starts at 5000 ms, so the delayed start still
        	// lands inside the interval.
        	startWatchdog(10000);

    		new LightweightTimer(new Runnable() {
								public void run() {
									stateMessage("Calling engine.startInput()");
									engine.startInput();
								}
						    }).scheduleIn(5000L);

        } else {
        	startWatchdog(5000);
        	stateMessage("Calling engine.startInput()");
            engine.startInput();
        }
    }


    public void savePreferences(String prefix, Preferences preferences)
    {
		// The alerts are saved even when there is no engine. Every other setting below needs one.
		if (mikeOpenedAlert != null) {
			mikeOpenedAlert.savePreferences(preferences);
		}
		if (mikeClosedAlert != null) {
			mikeClosedAlert.savePreferences(preferences);
		}

        if (engine == null) {
            return;
        }

        // A disabled slider's value is not saved, so the stored level is left as it was.
        if (mikeLevel.isEnabled()) {
            preferences.setSetting(prefix + ".mikeLevel", mikeLevel.getValue());
        }

        if (engine.isInputDeviceSelectionSupported()) {
            String device = engine.getInputDevice();

            if (device != null) {
                preferences.setSetting(prefix + ".inputDevice", device);
            } else {
                // With no device selected, the stored entry is cleared so no earlier device is
                // restored.
                preferences.clearSetting(prefix + ".inputDevice");
            }
        }

        if (engine.isOutputDeviceSelectionSupported()) {
            String device = engine.getOutputDevice();

            if (device != null) {
                preferences.setSetting(prefix + ".outputDevice", device);
            } else {
                preferences.clearSetting(prefix + ".outputDevice");
            }
        }

        if (spkrLevel.isEnabled()) {
            preferences.setSetting(prefix + ".spkrLevel", spkrLevel.getValue());
        }


        preferences.setSetting(prefix + ".agc", enableAGC);

        preferences.setSetting(prefix + ".enableboostRestore",
                enableBoostRestore);

        preferences.setSetting(prefix + ".peakLimit", enablePeakLimit);
        // The debug flags are persisted along with the user settings.
        preferences.setSetting(prefix + ".loadTest",
        				AudioDebug.LOAD_TEST.isEnabled());
        preferences.setSetting(prefix + ".native",
                				AudioDebug.NATIVE.isEnabled());
        preferences.setSetting(prefix + ".useWaveAudio",
        				AudioDebug.USE_WAVE_AUDIO.isEnabled());
    }


    public void selectAudioInput()
    {
        if (engine == null) {
            return;
        }

        // Device selection is refused in these states, and the dialog is not shown. The state is
        // only read under stateLock; the dialog itself is built outside the lock.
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
                ModalDialog.showMessageDialogAsync(10,
                        getAppFrame(),
                        i18n.getString(StringsProperties.AUDIOBEAN_INPUTSELECTIONWHILETALKINGMSG),
                        i18n.getString(StringsProperties.AUDIOBEAN_AUDIOSETUPERRORCAP),
                        0);

                return;
            }
        }

        String title = i18n.getString(
        				StringsProperties.AUDIOBEAN_INPUTSELECTIONDLGTITLE);

        EasyDialog d = new EasyDialog(getAppFrame(), title);

        // OK starts disabled and is handed to the engine's selection panel, which decides when it
        // may be pressed.
        final JButton okBtn = d.makeButton(1);
        okBtn.setEnabled(false);

        okBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae)
            {
                // A new input device may differ in mike boost support and level range, so both are
                // refreshed.
                module.exposeMikeBoostUI(hasMikeBoost());
                updateMikeLevelSlider();
            }
        });

        JComponent content = engine.getInputDeviceSelectionPanel(okBtn);
        d.setContent(content);
        d.addActionButton(okBtn, true);
        d.addCancelButton(d.makeButton(0));
        d.setInitialFocus(content);
        d.show();
    }


    public void selectAudioOutput()
    {
        if (engine == null) {
            return;
        }

        String title = i18n.getString(
        				StringsProperties.AUDIOBEAN_OUTPUTSELECTIONDLGTITLE);

        EasyDialog d = new EasyDialog(getAppFrame(), title);
        final JButton okBtn = d.makeButton(1);
        okBtn.setEnabled(false);

        okBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae)
            {
                updateSpkrLevelSlider();
            }
        });

        JComponent content = engine.getOutputDeviceSelectionPanel(okBtn);
        d.setContent(content);
        d.addActionButton(okBtn, true);
        d.addCancelButton(d.makeButton(0));
        d.setInitialFocus(content);
        // Speaker output is suspended while the output selection dialog is up and resumed after
        // show() returns.
        engine.suspendSpkr();
        d.show();
        engine.resumeSpkr();
    }

    private boolean selectedListenersNotQuiesced()
    {
        ClientInfo[] who = null;
        // With no selector there is nothing to wait for, so muting is not started.
        if (selector == null) {
            return false;
        }
        who = selector.getSelectedParticipants();

        return waitForClients(who);
    }

    public void selectionNotification(ParticipantSelectionEvent e)
    {
    	enableAudioSubmenu();
    }


    private void sendECELPData(short[] samples)
    {
        byte[] ecelpData = mikeCodec.encode(samples);

        // The frame goes out on myTalkerIdx, which is -1 until a stream index is assigned.
        fireChannelData(myTalkerIdx, ecelpData);

        if (outgoingSaveStrm != null) {
        	writeOutgoingSaveFile(ecelpData);
        }
    }

    private void sendStatus(int status)
    {
    	// Repeats of the last status are dropped. spkrStatus starts at -1, so the first real
    	// status is always sent.
    	if (status == spkrStatus) {
    		return;
       	}

    	spkrStatus = status;
	    showStatus(clients.getMyClient(), status);

        try {
            // The message is sent to address 0 with op 5. Its body is a short count of 1, then a
            // short client address, then a one-byte status.
            ChannelDataEvent cde = ChannelDataEvent.getInstance(
            						this, (short)0, (byte) 5);
            DataOutputStream ostr = cde.write();

            ostr.writeShort(1);
            ostr.writeShort(client.getAddress());
            ostr.writeByte(status);
            ostr.close();
            fireChannelData(cde);

            if (AudioDebug.STATUS.show()) {
				LogSupport.message(this, "sendStatus",
									"Sent "
									+ AudioProtocol.decodeStatus(status));
			}
        } catch (IOException ioe) {
            LogSupport.exception(this, "sendStatus", ioe, true);
        }
    }


    private void sendVolumeAdjustment(byte op, short who)
    {
        // Only the chair sends volume adjustments; everyone else returns without sending.
        Chair chair = ChairProtocol.getChair(clients);

        if (!chair.isMe()) {
			return;
        }

        Debug.lockEnter(this, "sendVolumeAdjustment", "stateLock", stateLock);

        synchronized(stateLock) {
			// -Short.MAX_VALUE is the "no target" sentinel, the same value volAckPending holds
			// when nothing is outstanding.
			if (who == -Short.MAX_VALUE) {
				;	// No target, nothing is sent.
			} else {
				ChannelDataEvent cde = ChannelDataEvent.getInstance(
														this, who, op);
				fireChannelData(cde);
				// The target is recorded before the button state is refreshed, so the refresh sees
				// the pending acknowledgement.
				volAckPending = who;
				refreshButtonState();
			}
		}

        Debug.lockLeave(this, "sendVolumeAdjustment", "stateLock", stateLock);
    }

    private void setButtonState(final String context, final boolean talkEnabled,
            final boolean talkSelected, final ImageIcon talkIcon,
            final String talkText, final String talkTip, final boolean volAdjEnabled,
            final boolean telModeBtnEnabled)
    {
    	// The pending count goes up before the update is queued. The Swing work then runs later on
    	// the event thread, tagged with the stateMessage id it was deferred from.
    	BUTTON_UPDATES_PENDING.incrementAndGet(this);
    	final int deferredFrom = stateMessage(context + " InvokeLater");


        SwingRunnerSupport.invokeLater(new Runnable() {

            public void run()
            {
                updateButton(context, talkEnabled, talkSelected, talkIcon,
                        talkText, talkTip, volAdjEnabled, telModeBtnEnabled,
                        deferredFrom);
            }
        });
    }

    private void setButtonState(final String context, final boolean talkEnabled,
        final boolean talkSelected, final String talkText,
        final String talkTip, final boolean volAdjEnabled,
        final boolean telModeBtnEnabled)
    {
        // Text-only form; passes a null icon.
        setButtonState(context, talkEnabled, talkSelected, null, talkText, talkTip,
            volAdjEnabled, telModeBtnEnabled);
    }

    private void setButtonState(final String context, final boolean talkEnabled,
        final boolean talkSelected, final ImageIcon icon, final String talkTip,
        final boolean volAdjEnabled, final boolean telModeBtnEnabled)
    {
        // Icon-only form; passes null text.
        setButtonState(context, talkEnabled, talkSelected, icon, null, talkTip,
            volAdjEnabled, telModeBtnEnabled);
    }

    /**
	 * {@inheritDoc}
	 */
	public void setClient(Client theClient) {
		setClient(theClient, new AudioProtocol(false), this, this, this);

		// Chair changes reach propertyChange, since the chair decides who may send volume
		// adjustments.
		clients.addPropertyChangeListener("chair", this);

		remoteMuteWhenTalkingMenuItem.setText(i18n.getString(StringsProperties.AUDIOBEAN_MUTESELECTEDTALKERSSPKRS));
        remoteMuteWhenTalkingMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae)
            {
                // The mute and unmute items both act on remoteMuteWhenTalkingClient. Each does
                // nothing until a client is set, and the property is changed only when the dialog
                // returns 0.
                if (remoteMuteWhenTalkingClient == null) {
                    return;
                }

                if (ModalDialog.showConfirmDialog(getAppFrame(),
                        i18n.getString(
                		        StringsProperties.AUDIOBEAN_CONFIRMSPKRMUTE,
                                new Object[] {
                                    remoteMuteWhenTalkingClient.
                                    getDisplayName()
                                }),
                        i18n.getString(
                		        StringsProperties.AUDIOSYSTEM_QUERYTITLE),
                        0,
                        3) == 0) {
                    remoteMuteWhenTalkingClient.setProperty(
                    		"audioMuteWhenTalking", true);
                }
            }
        });

        remoteUnmuteWhenTalkingMenuItem.setText(i18n.getString(StringsProperties.AUDIOBEAN_UNMUTESELECTEDTALKERSSPKRS));
        remoteUnmuteWhenTalkingMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae)
            {
                if (remoteMuteWhenTalkingClient == null) {
                    return;
                }

                if (ModalDialog.showConfirmDialog(getAppFrame(),
                        i18n.getString(
                        		StringsProperties.AUDIOBEAN_CONFIRMSPKRUNMUTE,
                                new Object[] {
                                    remoteMuteWhenTalkingClient.
                                    getDisplayName()
                                }),
                        i18n.getString(
                        		StringsProperties.AUDIOSYSTEM_QUERYTITLE),
                        0,
                        3) == 0) {
                    remoteMuteWhenTalkingClient.setProperty(
                        "audioMuteWhenTalking", false);
                }
            }
        });

        waitForListenersMenuItem.setText(i18n.getString(StringsProperties.AUDIOBEAN_WAITFORLISTENERS,
										 new Object[] { LabelProps.get(
										 		clients, "Label.participants")}));

        waitForListenersListener = new ActionListener() {

                                           public void actionPerformed(ActionEvent e)
                                           {
                                               // One listener serves both wait-for menu items; the
                                               // event source picks selected participants or the
                                               // whole group. It acts only while this client has
                                               // the floor. State 9 is entered only when some
                                               // listener has not yet quiesced.
                                               if (haveTheFloor) {
                                                   waitForSelected = (e.getSource() == waitForSelectedListenersMenuItem);
                                                   boolean beginMuting = waitForSelected ? selectedListenersNotQuiesced()
                                                                                    : groupListenersNotQuiesced();
                                                   if (beginMuting) {
                                                       updateState(9, null);
                                                   }
                                               }
                                           }
                                       };
        waitForListenersMenuItem.addActionListener(waitForListenersListener);

        waitForSelectedListenersMenuItem.setText(i18n.getString(StringsProperties.AUDIOBEAN_WAITFORSELECTEDLISTENERS,
												 new Object[] { LabelProps.get(
												 		clients, "Label.participants")}));
        waitForSelectedListenersMenuItem.addActionListener(waitForListenersListener);

        ActionListener remoteModeChangeListener = new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				if (remoteModeChangeClient == null) {
					return;
				}

				short addr = remoteModeChangeClient.getAddress();
				int clientMode = 0;

				if (module != null) {
					clientMode = module.getAudioMode(addr);
				}

				// Toggles the client between modes 1 and 2. Any other mode, including the 0 used
				// when there is no module, sends nothing.
				if (clientMode == 2) {
					fireModeChange(addr, (byte) 1);
				} else if (clientMode == 1) {
					fireModeChange(addr, (byte) 2);
				}
			}

			private void fireModeChange(short target, byte mode) {
				// Op 8 carries the new mode as a one-byte payload addressed to the target client.
				byte op = 8;
				byte[] data = new byte[] { mode };

				ChannelDataEvent event = ChannelDataEvent.getInstance(
						this, target, op, data);
				fireChannelData(event);
			}
        };

        remoteModeChangeMenuItem.addActionListener(remoteModeChangeListener);

        audioSubmenu.setText(i18n.getString(StringsProperties.AUDIOMODULE_MENUTEXT));
        audioSubmenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent me) { }
            public void menuDeselected(MenuEvent me) { }
            // The submenu is rebuilt each time it opens, so it reflects the current floor and
            // selection.
            public void menuSelected(MenuEvent me) {
                populateAudioSubmenu();
            }
        });
	}

	private void setHaveTheFloor(boolean haveTheFloor)
    {
        // The submenu is refreshed and the alerts sound only on an actual change; repeated calls
        // with the same value do nothing.
        boolean changed = (haveTheFloor != this.haveTheFloor);
        this.haveTheFloor = haveTheFloor;

        if (changed) {
            enableAudioSubmenu();
        	if (haveTheFloor) {
        		if (mikeOpenedAlert != null) {
        			mikeOpenedAlert.playCustomSound();
        		}
        	} else {
        		if (mikeClosedAlert != null) {
        			mikeClosedAlert.playCustomSound();
        		}
        	}

        }
    }

    public void setMikeBoost(boolean boost)
    {
        if (engine == null) {
            return;
        }

        // Boost is all or nothing: 100 when on, 0 when off.
        engine.setMikeBoost(boost ? 100 : 0);
        fireChangeEvent();
    }


    protected void setModule(AudioModule module)
    {
        if (this.module == module) {
            return;
        }

        // The property listener moves from the old module's talk hot key to the new one, so only
        // one hot key notifies this bean.
        if (this.module != null) {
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

        // The alerts are looked up against the new module. Each lookup has its own try, so a
        // failure of one is logged and does not stop the other. When the module is set to null,
        // the earlier alerts are kept.
        if (this.module != null) {
			try {
				mikeOpenedAlert = AudioAlert.get(
						"audio.mikeOpenedAlert",
						i18n.getString(StringsProperties.AUDIOBEAN_MIKEOPENEDALERTNAME),
						i18n.getString(StringsProperties.AUDIOBEAN_MIKEOPENEDALERTDESC),
						module, i18n,
						StringsProperties.AUDIOBEAN_MIKEOPENEDALERTSOUND,
						null);
				// Alerts start disabled unless the user's preferences enable them.
				mikeOpenedAlert.setDefaultEnabled(false);
			} catch (Throwable t) {
				LogSupport.exception(this, "setModule", t, true);
			}
        }

        if (this.module != null) {
			try {
				mikeClosedAlert = AudioAlert.get(
						"audio.mikeClosedAlert",
						i18n.getString(StringsProperties.AUDIOBEAN_MIKECLOSEDALERTNAME),
						i18n.getString(StringsProperties.AUDIOBEAN_MIKECLOSEDALERTDESC),
						module, i18n,
						StringsProperties.AUDIOBEAN_MIKECLOSEDALERTSOUND,
						null);
				mikeClosedAlert.setDefaultEnabled(false);
			} catch (Throwable t) {
				LogSupport.exception(this, "setModule", t, true);
			}
        }
    }


    public void setMuted(boolean muted)
    {
        mute = muted;

        if (mute) {
            // spkrVUMeter must be set before muting, since it is reset here without a null check.
            spkrVUMeter.reset();
        }
    }


    public void setParticipantSelector(ParticipantSelector selector)
    {
    	this.selector = selector;
    }

	protected static void setPreferredAGC(String prefix, Preferences preferences, boolean setting)
	{
    	// These static setters use the same keys that savePreferences writes, so a later
    	// savePreferences overwrites them with the bean's current values.
    	preferences.setSetting(prefix + ".agc", setting);
	}

	protected static void setPreferredGainBoost(String prefix, Preferences preferences, boolean setting)
	{
    	preferences.setSetting(prefix + ".enableboostRestore", setting);
	}

	protected static void setPreferredMikeBoost(String prefix, Preferences preferences, boolean boost)
	{
 		preferences.setSetting(prefix + ".mikeBoost", boost);
	}

	protected static void setPreferredMikeSampleRate(String prefix, Preferences preferences, int rate)
	{
 		preferences.setSetting(prefix + ".mikeSampRate", rate);
	}

	protected static void setPreferredPeakLimiter(String prefix, Preferences preferences, boolean setting)
	{
    	preferences.setSetting(prefix + ".peakLimit", setting);
	}

	protected static void setPreferredSilenceSuppression(String prefix, Preferences preferences, boolean mute)
	{
		preferences.setSetting(prefix + ".suppressSilence", mute);
	}

	protected static void setPreferredSpeakerMute(String prefix, Preferences preferences, boolean mute)
	{
    	preferences.setSetting(prefix + ".muteWhenTalking", mute);
	}

	/**
	 * Sets the preferred speaker sample rate in the given preferences.
	 *
	 * @param prefix the key prefix for preferences
	 * @param preferences the preferences to use
	 * @param rate the desired sample rate in Hz.
	 */
	protected static void setPreferredSpeakerSampleRate(String prefix, Preferences preferences, int rate)
	{
		// The key is the prefix with ".spkrSampRate" appended; for example, the prefix "audio"
		// gives "audio.spkrSampRate".
		preferences.setSetting(prefix + ".spkrSampRate", rate);
	}

	/**
	 * Update the state and set the new state accordingly
	 *
	 * @param newState the new state for the class to run under
	 */
	private void setState(int newState)
	{
		Debug.lockEnter(this, "setState", "stateLock", stateLock);
		synchronized (stateLock)
		{
			stateMessage(getStateName(state) + " -> " + getStateName(newState));
			this.state = newState;
			// Remote mike adjustment is offered only when no private volume adjustment is waiting
			// for an acknowledgement and at least one talker is counted. This is computed after
			// the new state is stored.
			boolean remoteMikeAdjustAllowed =
				(volAckPending == -32767) && (countTalkers(true, false) > 0);
			switch (state)
			{
				case 6:
				case 13:
				{
					boolean enableTeleMode = !isPlayback();
					String talk = getTalkLabel(false);
					setButtonState("ST_DISCONNECTED", false, false, TALK_ICON, talk,
						TALK_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 1:
				{
					setButtonState("ST_AWAITING_FLOOR", false, true, GET_FLOOR_LABEL,
						NULL_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 2:
				{
					setButtonState("ST_AWAITING_MIKE", false, true, START_LABEL, NULL_TIP,
						remoteMikeAdjustAllowed, false);
					break;
				}

				case 3:
				case 7:
				{
					// Talking is offered only if it is allowed, no floor release is pending and
					// the floor is not full. Otherwise the button shows but is disabled.
					boolean talkEnabled = talkingAllowed && !awaitingFloorRelease && !floorIsFull();
					String talk = getTalkLabel(talkEnabled);
					if (state == 3)
					{
						setButtonState("ST_CONNECTED", talkEnabled, false, TALK_ICON, talk,
							TALK_TIP, remoteMikeAdjustAllowed, true);
					}
					else
					{
						// While listening, the tip names the other talker when one is known;
						// otherwise the tip is omitted.
						String otherMode = (talkerDesc == null) ? NULL_TIP :
							i18n.getString(StringsProperties.AUDIOBEAN_OTHERTALKINGTIP, new Object[] { talkerDesc });
						setButtonState("ST_LISTENING", talkEnabled, false, TALK_ICON, talk,
							otherMode, remoteMikeAdjustAllowed, true);
					}

					break;
				}

				case 4:
				{
					String talk = getTalkLabel(true);
					setButtonState("ST_CONVERSING", true, true, MIKE_LIVE_ICON,
						talk, TALKING_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 5:
				{
					setButtonState("ST_CONVERSING_MUTED", true, false, MIKE_MUTED_ICON,
						NULL_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 8:
				{
					setButtonState("ST_RELEASING_FLOOR", false, false, RELEASE_FLOOR_LABEL,
						NULL_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 9:
				{
					setButtonState("ST_RELEASING_MIKE", false, false, STOP_LABEL, NULL_TIP,
						remoteMikeAdjustAllowed, false);
					break;
				}

				case 10:
				{
					String talk = getTalkLabel(true);
					setButtonState("ST_TALKING", true, true, MIKE_LIVE_ICON, talk,
						TALKING_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 11:
				{
					setButtonState("ST_TALKING_MUTED", true, false, MIKE_MUTED_ICON,
						NULL_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 12:
				{
					setButtonState("ST_TELEPHONE", false, false, USING_PHONE_ICON,
						NULL_LABEL, USING_PHONE_TIP,remoteMikeAdjustAllowed, true);
					break;
				}

				// An unknown state is logged without throwing, so the button keeps its previous
				// look.
				default:
				{
					String msg = "No code for state " + state;
					LogSupport.exception(this, "setState", new RuntimeException(msg), false);
				}
			}
		}

		Debug.lockLeave(this, "setState", "stateLock", stateLock);
	}

	/**
	 * The user requested that the audio setup be run.  This is refused while
	 * talking, or while awaiting or releasing the floor or the mike.
	 */
	public void setUpAudio()
	{
		// The state is checked and muteForSetup is set under the lock, but the wizard runs after
		// the lock is released, so other state changes can proceed while it is open.
		synchronized (stateLock)
		{
			switch (state)
			{
				case 1:
				case 2:
				case 4:
				case 8:
				case 9:
				case 10:
					// If one of the these states are present, we won't allow manual setup
					ModalDialog.showMessageDialogAsync(10, getAppFrame(),
						i18n.getString(StringsProperties.AUDIOBEAN_SETUPWHILETALKINGMSG),
						i18n.getString(StringsProperties.AUDIOBEAN_AUDIOSETUPERRORCAP), 0);
					return;

				default:
					// Allow the operation
					muteForSetup = true;
					break;
			}
		}

		SteppedAwayAPI awayAPI = (SteppedAwayAPI)Imps.findBest(SteppedAwayAPI.class);
		try
		{
			if (null != awayAPI)
			{
				// Notify the away API to allow for volume setup without
				// allowing for going away from the AppFrame.
				awayAPI.setSettingUpAudio(true);
			}

			// The bean stops listening to mike input while the wizard runs and listens again once
			// it returns, so the wizard alone handles input during setup.
			engine.removeInputListener(this);
			audioSetupWizard.run(engine, this);
			engine.addInputListener(this);
			updateMikeLevelSlider();
			updateSpkrLevelSlider();
			refreshButtonState();
		}
		catch (Throwable t)
		{
			LogSupport.exception(this, "setUpAudio", t, true);
		}
		finally
		{
			if (null != awayAPI)
			{
				// Make sure we recover from this session.
				awayAPI.setSettingUpAudio(false);
			}
		}

		// This is cleared after the try block, so it is reset whether the wizard finished or
		// failed.
		muteForSetup = false;
	}

	/**
	 * Show a dialog that allows the user to choose to limit the number of
	 * VoIP talkers that the current section allows.
	 */
	public void showMaxTalkersDialog()
	{
		// One label at the top, slider in the middle, buttons at the bottom:
		MultilineLabel blurb = new MultilineLabel(i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERSMSG));
		// The maximum is the larger of the limit and the current setting, so a current value above
		// the limit still fits on the slider.
		JSlider slider = new AccessibleTextSlider(1, Math.max(maxVoIPTalkersLimit, maxVoIPTalkers),
			maxVoIPTalkers);

		// Figure out a reasonable tick spacing for the snap-to values.
		slider.setMajorTickSpacing((maxVoIPTalkersLimit - 1) / 8 + 1);
		slider.setMinorTickSpacing(1);
		slider.setPaintLabels(true);
		slider.setPaintTicks(true);
		slider.setPaintTrack(true);
		// Snapping also uses the minor spacing of 1, so every whole number of talkers can be
		// chosen, not only the labelled ones.
		slider.setSnapToTicks(true);

		// Set up the dialog title and components
		slider.getAccessibleContext().setAccessibleDescription(
			i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERS_ACCESSIBLE_DESC));
		Component parent = getAppFrame();
		String title = i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERSTITLE);
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(blurb, BorderLayout.NORTH);
		content.add(slider, BorderLayout.CENTER);
		EasyDialog d = new EasyDialog(parent, title);
		d.setContent(content);
		d.addActionButton(d.makeButton(1), true);
		d.addCancelButton(d.makeButton(0));
		d.setInitialFocus(slider);
		d.show();
		if (!d.wasCanceled())
		{
			int newMaxTalkers = slider.getValue();
			// The shared property is set only when the value actually changed. Canceling the
			// dialog sends nothing.
			if (maxVoIPTalkers != newMaxTalkers)
			{
				clients.setProperty("audioMaxVOIPTalkers", new Integer(newMaxTalkers));
			}
		}
	}

	/**
	 * Update the various status display lights.
	 *
	 * @param ci the ClientInfo of the client
	 * @param status the status value
	 */
	private void showStatus(ClientInfo ci, int status)
	{
		try
		{
			// Status 4 turns on both the yellow and the red light. Status 2 shows yellow only and
			// status 3 shows red only.
			ci.setProperty("audioYellowStatus",
				(status == 2) || (status == 4));
			ci.setProperty("audioRedStatus",
				(status == 4) || (status == 3));

			//	Record the participant's status, then check whether any
			//	listeners still keep us muted.
			participantStatus.put(ci, ShortList.get((short)status));
			// While muted, each status report rechecks whether the relevant listeners (selected or
			// group) have gone quiet. Once they have, the bean retries moving toward talking.
			if ((state == 5) || (state == 11))
			{
				boolean keepMuting = waitForSelected
					? selectedListenersNotQuiesced() : groupListenersNotQuiesced();
				if (!keepMuting)
				{
					// Anything to talk to now?
					updateState(13, null);
				}
			}
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Notes when the speaker level slider is adjusted and adjusts the actual
	 * volume to match.
	 *
	 * @param e the change event describing what was changed
	 */
	private void spkrLevel_stateChanged(ChangeEvent e)
	{
		// Set while updateSpkrLevelSlider moves the slider from engine status, so that update is
		// not sent back to the engine as a user change.
		if (ignoreSpkrLevelChanges) return;

		// Adjust the level.
		if (AudioDebug.GAIN.show())
		{
			LogSupport.message(this, "spkrLevel_stateChanged",
				"Speaker slider set to: " + spkrLevel.getValue() + "%");
		}
		if (engine != null)
		{
			engine.setSpkrVolume(spkrLevel.getValue());
		}
	}

	/**
	 * Sets the watchdog timer to get the floor.
	 *
	 * @param delay is how long to wait for the floor
	 */
	private void startWatchdog(int delay)
	{
		// A delay of zero or less does nothing. If the timer is already scheduled, the first
		// deadline stays and the new delay is ignored.
		if ((delay > 0) && !watchdogTimer.isScheduled())
		{
			// Cleared so that the timeout now being scheduled is acted on.
			ignoreTimeOut = false;
			watchdogTimer.scheduleIn(delay);
			stateMessage("Watchdog timer set at " + delay);
		}
	}

	/**
	 * Displays a specified message.  If we are debugging the state, we prefix the
	 * message with a number that increments for each message we display.
	 *
	 * @param msg is the message to display
	 * @return The number used for this message.  If we're not showing
	 * state information, we return 0
	 */
	private int stateMessage(String msg)
	{
		int msgNum = 0;
		if (AudioDebug.STATE.show())
		{
			// The counter advances only when state logging is on, so message numbers are
			// consecutive among the logged messages.
			LogSupport.message(new StringBuilder().append(msgNum = msgNumber++)
				.append(": ").append(msg).toString());
		}

		return msgNum;
	}

	private boolean switchModeToTelephone(boolean interactive)
	{
		TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);
		if (telephony == null)
		{
			return false; // should never happen, but don't fail
		}

		if (interactive)
		{
			Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
			String title = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCETITLE);
			// The telephony service was already checked for null above, so each value here comes
			// from the service.
			String tel = (telephony == null) ? "" : telephony.getParticipantTelephone();
			String pin = (telephony == null) ? "" : telephony.getParticipantPIN();
			String telChair = (telephony == null) ? "" : telephony.getModeratorTelephone();
			String pinChair = (telephony == null) ? "" : telephony.getModeratorPIN();
			String partInfo = getPhoneString(tel, pin, true);
			String modInfo = getPhoneString(telChair, pinChair, true);
			String content = null;
			Chair chair = (clients == null) ? (Chair)null : ChairProtocol.getChair(clients);

			if ((chair != null) && chair.isMe() && !modInfo.equals(partInfo) && !"".equals(telChair))
			{
				String modStr = LabelProps.get(clients, "Label.Moderator");
				String partStr = LabelProps.get(clients, "Label.Participant");
				content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCECHAIRMSG,
					new Object[] {partInfo, modInfo, modStr, partStr});
			}
			else if ("".equals(tel))
			{
				// No participant telephone information
				URL confUrl = i18n.getImageUrl(StringsProperties.AUDIOBEAN_VOIPMODEICON);
				URL unconfUrl = i18n.getImageUrl(StringsProperties.AUDIOBEAN_VOIPMODEWARNICON);
				String confStr = confUrl.toString();
				String unconfStr = unconfUrl.toString();
				if (AudioDebug.TELEPHONY_NO_INFO.show())
				{
					LogSupport.message(this, "switchModeToTelephone",
						" voipModeIcon = " + confStr + " warnIcon = " + unconfStr);
				}

				String modStr = LabelProps.get(clients, "Label.moderator");
				content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCENOINFOMSG,
					new Object[] {confStr, unconfStr, modStr});
			}
			else
			{
				content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCEPARTICIPANTMSG,
					new Object[] {partInfo});
			}

			JTextPane contentPane = new JTextPane();
			contentPane.setContentType("text/html");
			contentPane.setText(content);
			contentPane.setEditable(false);
			contentPane.setBackground(UIManager.getColor("Label.background"));
			contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));

			Component parent = (module == null) ? (Component)null : module.getApplicationFrame();
			int which = ModalDialog.showOptionDialog(parent, contentPane,
				title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, telIcon, null, null);
			// OK_OPTION and YES_OPTION share a value in JOptionPane. Closing the dialog counts as
			// declining, and the mode is left unchanged.
			if (which != JOptionPane.YES_OPTION)
			{
				return false;
			}
		}

		if (telephony != null)
		{
			telephony.setAudioMode(2);
		}

		return true;
	}

	private boolean switchModeToVoIP(boolean interactive)
	{
		TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);
		if (telephony == null)
		{
			// Unlike the switch to telephone, a missing telephony service is reported here as
			// success.
			return true; //should never happen, but try not to fail
		}

		if (interactive)
		{
			Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
			String title = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPTITLE);
			String tel = (telephony == null) ? "" : telephony.getParticipantTelephone();
			String pin = (telephony == null) ? "" : telephony.getParticipantPIN();
			String telChair = (telephony == null) ? "" : telephony.getModeratorTelephone();
			String pinChair = (telephony == null) ? "" : telephony.getModeratorPIN();
			String partInfo = getPhoneString(tel, pin, true);
			String modInfo = getPhoneString(telChair, pinChair, true);
			String content = null;
			Chair chair = (clients == null) ? (Chair)null : ChairProtocol.getChair(clients);

			// The case with no telephone at all is checked before the chair case, so a chair with
			// no numbers gets the no-phone message.
			if ("".equals(telChair) && "".equals(tel))
			{
				content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPNOPHONEMSG);
			}
			else if ((chair != null) && chair.isMe() && !modInfo.equals(partInfo) && !"".equals(telChair))
			{
				String modStr = LabelProps.get(clients, "Label.Moderator");
				String partStr = LabelProps.get(clients, "Label.Participant");
				content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPCHAIRMSG,
					new Object[] {partInfo, modInfo, modStr, partStr});
			}
			else
			{
				content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPPARTICIPANTMSG,
					new Object[] {partInfo});
			}

			JTextPane contentPane = new JTextPane();
			contentPane.setContentType("text/html");
			contentPane.setText(content);
			contentPane.setEditable(false);
			contentPane.setBackground(UIManager.getColor("Label.background"));
			contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));

			Component parent = (module == null) ? (Component)null : module.getApplicationFrame();
			int which = ModalDialog.showOptionDialog(parent, contentPane,
				title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, telIcon, null, null);

			if (which != JOptionPane.YES_OPTION)
			{
				return false;
			}
		}

		telephony.setAudioMode(1);

		return true;
	}

	/**
	 * Respond to the talk/mute hot key by toggling the button.
	 */
	public void talkHotKey()
	{
		// The click is posted to the Swing thread, and doClick runs the button's normal listeners,
		// so the hot key behaves exactly like pressing the button.
		SwingRunnerSupport.invokeLater(new Runnable()
			{
				public void run()
				{
					talkBtn.doClick();
				}
			});
	}

	/**
	 * Switch the client mode between Telephony & VoIP (if Telephony is
	 * available)
	 */
	protected void toggleAudioMode()
	{
		// A missing module is treated as telephony disabled and not in telephone mode.
		boolean enabled = (module == null) ? false : module.isTelephonyEnabled();
		boolean isTelephoneMode = (module == null) ? false : module.isTelephoneMode();

		if (!enabled)
		{
			// Telephony isn't available, so there is nothing to toggle
			return;
		}

		if (!isTelephoneMode)
		{
			updateState(14, Boolean.TRUE);
		}
		else
		{
			updateState(15, Boolean.TRUE);
		}
	}

	/**
	 * Set the slider to reflect the current mike gain level.
	 */
	private void updateMikeLevelSlider()
	{
		// Suppresses spkr/mike change handling while the slider is set from the engine. It is
		// cleared after the catch so a failure cannot leave it stuck on.
		ignoreMikeLevelChanges = true;
		try
		{
			int mikeGain = (engine == null) ? -1 : engine.getMikeGain();
			// A negative gain, or no engine at all, means the level is unavailable. The slider is
			// then parked at 0 and disabled.
			if (mikeGain < 0)
			{
				mikeLevel.setValue(0);
				mikeLevel.setEnabled(false);
			}
			else
			{
				mikeLevel.setEnabled(true);
				mikeLevel.setValue(mikeGain);
			}
		}
		catch (Throwable t)
		{
			LogSupport.message(this, "updateMikeLevelSlider",
				"Unable to set mike level: " + t);
		}

		ignoreMikeLevelChanges = false;
	}

	/**
	 * Update the mike VU meter based on the volume level of the specified
	 * samples data.
	 *
	 * @param samples the sample data
	 */
	private void updateMikeVUMeter(short[] samples)
	{
		// Computed on the calling thread; only the meter update itself runs on the Swing thread.
		final int level = volumeLevel(samples);
		// A Swing update is queued only when the level differs from the value the meter shows, so
		// steady input queues no work.
		if (level != mikeVUMeter.getValue())
		{
			SwingRunnerSupport.invokeLater(new Runnable()
				{
					public void run()
					{
						mikeVUMeter.setValue(level);
					}
				});
		}
	}

	/**
	 * Set the slider to reflect the current speaker gain level.
	 */
	private void updateSpkrLevelSlider()
	{
		ignoreSpkrLevelChanges = true;
		try
		{
			// A negative volume, or no engine, disables the slider at 0, the same as for the mike.
			int spkrVolume = (engine == null) ? -1 : engine.getSpkrVolume();
			if (spkrVolume < 0)
			{
				spkrLevel.setValue(0);
				spkrLevel.setEnabled(false);
			}
			else
			{
				spkrLevel.setEnabled(true);
				spkrLevel.setValue(engine.getSpkrVolume());
			}
		}
		catch (Throwable t)
		{
			LogSupport.message(this, "updateSpkrLevelSlider",
				"Unable to set speaker level: " + t);
		}

		ignoreSpkrLevelChanges = false;
	}

    // Applies one event to the audio state machine.
    private void updateState(int eventCode, Object eventData)
    {
        Debug.lockEnter(this, "updateState", "stateLock", stateLock);
        // Every transition runs under stateLock, so events from the channel, the engine and the UI
        // are applied one at a time.
        synchronized (stateLock) {
            // This text becomes the diagnostic for any state not listed in a switch.
            String operation = "Got " + getEventName(eventCode) + " in " +
                getStateName(state);

            stateMessage(operation);

            // Ring buffer of the last 100 events for diagnostics. For example, event number 105
            // overwrites slot 5.
            int histIdx = eventHistCnt++ % eventHistEvents.length;

            eventHistEvents[histIdx] = eventCode;
            eventHistStates[histIdx] = state;
            eventHistTimes[histIdx] = System.currentTimeMillis();

            switch (eventCode) {
                case 1:

                    switch (state) {
                        case 1:
                        case 2:
                        case 4:
                        case 8:
                        case 9:
                        case 10:
                        case 12: {
                            String diagnostic = (
                                "Button pressed in state " +
                                getStateName(state));
                            LogSupport.message(this, "updateState",
                                new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                            break;
                        }
                        case 3:
                        case 7:
                            // Remembers whether the talk button had focus before the button state
                            // changes.
                            moveFocusToTalkBtn = talkBtn.hasFocus();
                            setState(1);
                            requestFloor();
                            break;

                        case 5:
                            setState(4);
                            break;
                        case 6:
                        case 13:
                            // In states 6 and 13 a press starts audio setup instead of a floor
                            // request.
                            setUpAudio();
                            break;
                        case 11:
                            setState(10);
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 2:
                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 7:
                        case 12: {
                            String diagnostic = (
                                "Button released in state " +
                                getStateName(state));
                            LogSupport.message(this, "updateState",
                                new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                            break;
                        }
                        case 4:
                        case 5:
                        case 10:
                        case 11: {
                            // Lets one more batch of mike samples through after release; see event
                            // 10 in state 9.
                            acceptLateMikeSamples = true;
                            moveFocusToTalkBtn = talkBtn.hasFocus();
                            setState(9);
                            releaseMike();
                            break;
                        }
                        case 6:
                        case 8:
                        case 9:
                        case 13:
                            // Releases in these states are expected and ignored without logging.
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 3:
                    // Only the first disconnect after a connect does any work; later ones fall
                    // straight through.
                    if (connected) {
                        if (xmitSpeedMonitor != null) {
                            xmitSpeedMonitor.cancel();
                        }

                        myAddr = -32767;
                        connected = false;
                        awaitingFloorRelease = false;
                        talkingAllowed = false;
                        haveTheFloor = false;
                        clearAllTalkers();
                        spkrStatus = -1;
                        // The queues are aborted and then dropped. A new pair is built on the next
                        // connect.
                        recvQ.abort(false);
                        recvQ = null;
                        xmitQ.abort();
                        xmitQ = null;

                        mikeCodec.closeEncoder();
                        // Every slot of spkrCodecs must hold a codec by the time of a disconnect,
                        // since each one is closed without a null check.
                        for (int i = 0; i < spkrCodecs.length; i++) {
                            spkrCodecs[i].closeDecoder();
                        }

                        switch (state) {
                            case 1:
                            case 8:
                                quenchWatchdog();
                                setState(6);
                                break;
                            case 2:
                            case 9:
                                break;
                            case 3:
                            case 7:
                                setState(6);
                                break;
                            case 4:
                            case 5:
                            case 10:
                            case 11:
                                setState(9);
                                releaseMike();
                                break;
                            case 6:
                            case 13: {
                                String diagnostic = ("Channel already disconnected in state " +
                                                     getStateName(state));
                                LogSupport.message(this, "updateState",
                                    new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                                break;
                            }
                            case 12:
                                setState(13);
                                break;

                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 4:
                    if (!connected) {
                        // Both queues must be created before the client counts as connected. If
                        // either fails, both are cleared and connected stays false.
                        try {
                            recvQ = new ReceiveQueue();
                            recvQ.addReceiveListener(this);
                            xmitQ = new TransmitQueue();
                            xmitQ.addTransmitListener(this);
                        } catch (Throwable t) {
                            LogSupport.exception(this, "updateState", t, false);
                            recvQ = null;
                            xmitQ = null;
                            break;
                        }
                        ClientInfo me = clients.getMyClient();

                        me.setProperty("audioMuteWhenTalking", muteWhenTalking);

                        if (engine != null) {
                            // Playback caps backlog trimming at 3 percent, while a live session
                            // allows 100.
                            AudioEngine.setSpkrBacklogMaxTrimPct(isPlayback() ? 3 : 100);
                        }

                        // The address is stored before the volatile connected flag is set, so a
                        // thread that sees connected also sees the address.
                        myAddr = clients.getMyAddress();
                        connected = true;

                        if (xmitSpeedMonitor != null) {
                            xmitSpeedMonitorPrevSpeed = 0;
                            xmitSpeedMonitor.scheduleIn(1000L);
                        }

                        // States 2 and 9 are left as they are because their pending mike request
                        // or release still completes them.
                        switch (state) {
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                            case 10:
                            case 11:
                            case 12: {
                                String diagnostic = ("Channel already connected in state " +
                                                     getStateName(state));
                                LogSupport.message(this, "updateState",
                                    new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                                break;
                            }
                            case 2:
                            case 9:
                                break;
                            case 6:
                                setState(3);
                                break;
                            // Reconnecting from state 13 returns to state 12 and puts telephony
                            // back into audio mode 2.
                            case 13: {
                                setState(12);
                                TelephonyAPI telephony = (TelephonyAPI) Imps.findBest(TelephonyAPI.class);
                                if (telephony != null) {
                                    telephony.setAudioMode(2);
                                }
                                break;
                            }
                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 5:
                    if (AudioDebug.IGNORE_FLOOR_GRANT.isEnabled()) {
                        stateMessage("Ignoring EV_FLOOR_GRANTED_ME");
                    } else if (awaitingFloorRelease) {
                        // A floor release is still pending, so the grant is ignored.
                    } else {
                        byte[] floorData = (byte[])eventData;

                        // The talker slot is byte 2 read as unsigned (0..255). Packets shorter
                        // than 3 bytes use slot 0.
                        myTalkerIdx = (floorData.length < 3) ? 0 : (floorData[2] & 0xFF);

                        addTalker(myAddr, myTalkerIdx);
                        setHaveTheFloor(true);
                        updateTalkerDesc();

                        switch (state) {
                            case 1:
                                quenchWatchdog();
                                setState(2);
                                requestMike();
                                break;
                            case 6:
                            case 13:
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12: {
                                String diagnostic = ("Floor granted in state " +
                                                     getStateName(state));
                                LogSupport.message(this, "updateState",
                                    new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                                break;
                            }
                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 6:
                {
                    byte[] floorData = (byte[])eventData;
                    short talkerAddr = loadShortField(floorData, 0);
                    // Same slot rule as for the floor grant: byte 2 unsigned, or 0 when absent.
                    int talkerIdx = (floorData.length < 3) ? 0 : (floorData[2] & 0xFF);

                    addTalker(talkerAddr, talkerIdx);

                    switch (state) {
                        case 3:
                        case 7:
                            setState(7);
                            break;
                        case 10:
                            setState(4);
                            break;
                        case 11:
                            setState(5);
                            break;
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 12:
                        case 13:
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                }
                case 7:
                    if (AudioDebug.IGNORE_FLOOR_REVOKE.isEnabled()) {
                        stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
                    } else {
                        // Status indicators are cleared on revoke only when this client is not the
                        // chair.
                        if (!ChairProtocol.getChair(clients).isMe()) {
                            clearStatusIndicators();
                        }

                        myTalkerIdx = -1;

                        short talkerAddr = myAddr;
                        if (getTalkerIndex(talkerAddr) >= 0) {
                            removeTalker(talkerAddr);
                        }

                        if (haveTheFloor) {
                            setHaveTheFloor(false);
                        }
                        if (awaitingFloorRelease) {
                            awaitingFloorRelease = false;
                            refreshButtonState();
                        }

                        switch (state) {
                            case 1:
                            case 8:
                                quenchWatchdog();
                                // Falls back to 6 when disconnected, otherwise to 3 with no
                                // counted talkers or 7 with at least one.
                                setState(!connected ? 6 :
                                    (countTalkers(true, false) < 1) ?
                                    3 : 7);
                                break;
                            case 4:
                            case 5:
                            case 10:
                            case 11:
                                setState(9);
                                releaseMike();
                                break;
                            case 2:
                            case 3:
                            case 6:
                            case 7:
                            case 9:
                            case 12:
                            case 13:
                                break;
                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 8:
                {
                    byte[] floorData = (byte[])eventData;
                    short talkerAddr = loadShortField(floorData, 0);
                    removeTalker(talkerAddr);

                    // A removed talker that owes a volume acknowledgement has the acknowledgement
                    // processed now.
                    if (talkerAddr == volAckPending) {
                        processVolAck(talkerAddr);
                    }

                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            break;
                        case 4:
                            // When the last counted talker leaves, each talking state moves to its
                            // no-other-talkers counterpart: 4 to 10, 5 to 11, 7 to 3.
                            setState(countTalkers(true, false) > 0 ? 4 : 10);
                            break;
                        case 5:
                            setState(countTalkers(true, false) > 0 ? 5 : 11);
                            break;
                        case 7:
                            setState(countTalkers(true, false) > 0 ? 7 : 3);
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                }
                case 9:
                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        case 12:
                        case 13: {
                            String diagnostic = ("Got MIKE_MUTED in " +
                                                 getStateName(state));
                            LogSupport.message(this, "updateState",
                                new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                            break;
                        }
                        case 4:
                            AudioEngine.beep();
                            setState(5);
                            break;
                        case 10:
                            AudioEngine.beep();
                            setState(11);
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 10:
                    switch (state) {
                        case 9:
                            // After a button release only one more batch of mike samples is
                            // accepted in state 9; later batches are ignored. The flag is cleared
                            // before falling through, so it cannot admit a second batch.
                            if (!acceptLateMikeSamples) {
                                break;
                            }
                            acceptLateMikeSamples = false;
                            // fall through
                        case 4:
                        case 10:
                            // Without the floor the samples are not sent; the mike is released
                            // instead.
                            if (haveTheFloor) {
                                InputEvent ie = (InputEvent)eventData;
                                short[] samples = ie.getData();

                                adjustMikePeak(samples);
                                microphoneSamples = automaticGainControl(samples);

                                updateMikeVUMeter(microphoneSamples);

                                // update rolling max
                                int microphoneRawLevel = volumeLevel(samples);
                                // Packets are sampled at 8000 samples per second, so duration in
                                // ms is length * 1000 / 8000. For example, 160 samples give 20 ms.
                                // Integer division truncates, so 100 samples give 12 ms rather
                                // than 12.5.
                                int packetMillis = 1000 * microphoneSamples.length / 8000;
                                noiseFloorQueue.addFirst(new NoiseInfo(microphoneRawLevel, packetMillis));
                                noiseQueueMillis += packetMillis;
                                if (microphoneRawLevel > noisePeak) {
                                    noisePeak = microphoneRawLevel;
                                }

                                // cull packets that exceed max timeout window
                                while (!noiseFloorQueue.isEmpty() && noiseQueueMillis > noiseFloorSamplePeriod) {
                                    NoiseInfo infoPacket = noiseFloorQueue.removeLast();
                                    noiseQueueMillis -= infoPacket.getMillis();

                                    // rescan for peak if the culled packet held it
                                    if (infoPacket.getLevel() >= noisePeak) {
                                        noiseQueueMillis = 0;
                                        noisePeak = 0;
                                        for (NoiseInfo info : noiseFloorQueue) {
                                            noiseQueueMillis += info.getMillis();
                                            if (info.getLevel() > noisePeak) {
                                                noisePeak = info.getLevel();
                                            }
                                        }
                                    }

                                }

                                int microphoneVolumeLevel;
                                boolean suppressedSilence = false;

                                // Silence detection uses the raw level scaled by the running AGC
                                // gain, or by a fixed 4 when AGC is off. For example, raw 400 with
                                // AGC off gives 1600, still under the 2000 threshold.
                                if (enableAGC) {
                                    microphoneVolumeLevel = (int)((float)microphoneRawLevel * runningGain);
                                } else {
                                    microphoneVolumeLevel = (int)((float)microphoneRawLevel * 4.0);
                                }

                                // restore mike boost while room noise stays low
                                if (enableBoostRestore && (noisePeak < nonsilenceGainBoostThreshold / 4.0) &&
                                    timeOfLastBoostRestore + millisBetweenBoosts < System.currentTimeMillis() &&
                                    (microphoneRawLevel > muteThreshold) && enablePeakLimit) {
                                    adjustLocalMikeGain(1.02f, false, true);
                                }

                                boolean suppressSilence = getPreferredSilenceSuppression(module.getPrefix(), module.getPreferences());

                                // All four conditions must hold to treat a packet as silence: the
                                // preference is on, the gained level is below nonsilenceThreshold,
                                // no outgoing save file is being written, and countTalkers(true,
                                // false) is at least talkerSilenceLimit. If any one fails, the
                                // silence window resets.
                                if (suppressSilence &&
                                    microphoneVolumeLevel < nonsilenceThreshold &&
                                    outgoingSaveStrm == null &&
                                    countTalkers(true, false) >= talkerSilenceLimit)
                                {
                                    // Drop this packet of microphone samples if silence suppression
                                    // is enabled.

                                    if (millisSinceLastNonsilence > silenceSustainLimit) {

                                        // silence detected, hasn't heard non-silence in awhile
                                        if (AudioDebug.SILENCE_SUPPRESSION.show()) {
                                            if (consecutiveSilenceMillis == 0) {
                                                LogSupport.message("begin silence suppression");
                                            }
                                        }

                                        // track how long we've been silent
                                        consecutiveSilenceMillis += packetMillis;

                                        // retain up to retainedSilenceLimit ms of the latest silence
                                        if (retainedSilenceLimit > 0) {
                                            // The retained-silence queue is locked separately from
                                            // stateLock.
                                            synchronized (audioPacketQueue) {
                                                // Evicts the oldest retained silence until the
                                                // newest packet fits in retainedSilenceLimit ms. The
                                                // loop stops on empty, so the newest silent packet
                                                // is always kept even if it alone is longer than the
                                                // limit. For example, a 40 ms packet with a 20 ms
                                                // limit still ends up queued by itself.
                                                while (!audioPacketQueue.isEmpty() && (audioPacketQueuedMillis + packetMillis) > retainedSilenceLimit) {
                                                    short[] droppedData = audioPacketQueue.removeFirst();
                                                    int droppedMillis = 1000 * droppedData.length / 8000;
                                                    audioPacketQueuedMillis -= droppedMillis;
                                                }
                                                // Resets the running total once the queue drains, so
                                                // truncated per-packet durations cannot let the
                                                // total drift.
                                                if (audioPacketQueue.isEmpty()) {
                                                    audioPacketQueuedMillis = 0;
                                                }
                                                audioPacketQueue.addLast(microphoneSamples);
                                                audioPacketQueuedMillis += packetMillis;
                                            }
                                        }

                                        // trigger the drop
                                        suppressedSilence = true;
                                    }

                                    // This grows on every quiet packet, dropped or sent, and is
                                    // the only counter compared with silenceSustainLimit.
                                    millisSinceLastNonsilence += packetMillis;

                                } else {

                                    // hasn't been silent yet, reset silence window
                                    millisSinceLastNonsilence = 0;
                                }

                                if (!suppressedSilence) {

                                    // send pending silence, if present
                                    synchronized (audioPacketQueue) {
                                        // Queued silence is sent, oldest first, ahead of the first
                                        // packet that is not suppressed. This way speech resumes
                                        // after the retained stretch of silence rather than
                                        // abruptly.
                                        if (audioPacketQueue.size() > 0) {
                                            long preservedSilenceMillis = 0;
                                            do {
                                                short[] preservedSilence = audioPacketQueue.removeFirst();
                                                preservedSilenceMillis += (long)(1000 * preservedSilence.length / 8000);
                                                sendECELPData(preservedSilence);
                                            } while (audioPacketQueue.size() > 0);
                                            if (AudioDebug.SILENCE_SUPPRESSION.show()) {
                                                LogSupport.message("end silence suppression of " + consecutiveSilenceMillis + " ms with " + preservedSilenceMillis + " ms of preserved silence");
                                            }
                                            audioPacketQueuedMillis = 0;
                                        }

                                        // send current packet
                                        sendECELPData(microphoneSamples);
                                    }

                                    // no longer preserving silence
                                    consecutiveSilenceMillis = 0;

                                }

                            } else {
                                setState(9);
                                releaseMike();
                            }
                            break;
                        case 5:
                        case 11:
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                        case 8:
                        case 12:
                        case 13:
                            // Samples arriving where no mike is expected stop engine input.
                            engine.stopInput();
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 11:
                    // A mike start that arrives after its request timed out is dropped before any
                    // message is published.
                    if (timedOutRequestingMike) {
                        stateMessage("Ignoring AUDIO_BEGIN due to mike request timeout");
                    } else if (AudioDebug.IGNORE_MIKE_GRANT.isEnabled()) {
                        stateMessage("Ignoring EV_MIKE_STARTED");
                    } else {
                        msgPublisher.sendMicOnMessage(i18n.getString(StringsProperties.AUDIOPUBLISHER_MIC_ON),true);
                        switch (state) {
                            case 2:
                                quenchWatchdog();
                                if (haveTheFloor) {
                                    setState(countTalkers(true, false) > 0 ? 4 : 10);
                                    // An already open encoder is reset rather than reopened, so
                                    // each talk burst starts from fresh encoder state.
                                    if (mikeCodec.isEncoderOpen()) {
                                        mikeCodec.resetEncoder();
                                    } else if (!mikeCodec.openEncoder()) {
                                        LogSupport.error(this, "updateState", "Cannot open encoder");
                                    }

                                    if (AudioDebug.SAVE_OUTGOING.isEnabled()) {
                                        openOutgoingSaveFile();
                                    }
                                } else {
                                    setState(9);
                                    releaseMike();
                                }
                                break;
                            case 1:
                            case 4:
                            case 5:
                            case 10:
                            case 11: {
                                engine.stopInput();
                                String diagnostic = ("Got AUDIO_BEGIN in " +
                                                     getStateName(state));
                                LogSupport.message(this, "updateState",
                                    new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                                break;
                            }
                            case 3:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 12:
                            case 13:
                                engine.stopInput();
                                break;
                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 12:
                    if (timedOutReleasingMike) {
                        //
                        // Ignore the late AUDIO_END received as the result of a
                        // mike release timeout.
                        //
                        stateMessage("Ignoring AUDIO_END due to mike release timeout");
                    }
                    else if (AudioDebug.IGNORE_MIKE_REVOKE.isEnabled()) {
                        stateMessage("Ignoring EV_MIKE_STOPPED");
                    }
                    else {
                        // The VU meter is cleared on the Swing thread because this method may run
                        // on any thread.
                        SwingRunnerSupport.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    mikeVUMeter.clearValue();
                                }
                            });
                        msgPublisher.sendMicOffMessage(i18n.getString(StringsProperties.AUDIOPUBLISHER_MIC_OFF),true);
                        switch (state) {
                            // States 2 and 9 also stop the watchdog before sharing the handling
                            // below.
                            case 2:
                            case 9:
                                quenchWatchdog();
                                // fall through
                            case 4:
                            case 5:
                            case 10:
                            case 11:
                                if (haveTheFloor) {
                                    setState(8);
                                    releaseFloor();
                                } else {
                                    // Without the floor, the next state is 6 when disconnected, 7
                                    // when leaving state 4, and 3 from every other listed state.
                                    setState(!connected ? 6 :
                                             (state == 4) ? 7 : 3);
                                }
                                break;
                            case 1:
                            case 3:
                            case 6:
                            case 7:
                            case 8:
                            case 12:
                            case 13:
                                break;
                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 13:
                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 13: {
                            String diagnostic = ("Got MIKE_UNMUTED in " +
                                                 getStateName(state));
                            LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                            break;
                        }
                        case 5:
                            AudioEngine.beep();
                            setState(4);
                            break;
                        case 11:
                            AudioEngine.beep();
                            setState(10);
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 14:
                    boolean allowTelephony = (Boolean)eventData;

                    switch (state) {
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            break;
                        case 3:
                        case 7: {
                            boolean switchedOK = false;
                            try {
                                // State 12 is entered before the switch is attempted. The finally
                                // block returns to 6, 3 or 7 if the switch reports failure or
                                // throws.
                                setState(12);
                                switchedOK = switchModeToTelephone(allowTelephony);
                            } finally {
                                // Restore the state if the mode switch didn't happen.
                                if (!switchedOK) {
                                    setState(!connected ? 6 :
                                             (countTalkers(true, false) < 1) ?
                                             3 : 7);
                                }
                            }
                            break;
                        }
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 15:
                    boolean forceAccept = (Boolean)eventData;

                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 13:
                            break;
                        case 12:
                            // Leaves state 12 only when the switch back succeeds; otherwise it
                            // stays in 12.
                            if (switchModeToVoIP(forceAccept)) {
                                setState(!connected ? 6 :
                                         (countTalkers(true, false) < 1) ?
                                         3 : 7);
                            }
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 16:
                {
                    ChannelDataEvent cde = (ChannelDataEvent)eventData;
                    int cmd = cde.getCommand() & 0xFF;
                    // Audio commands 64..97 map to talker slots 0..33 of the 34-entry arrays. Any
                    // other command falls outside the slots and is treated like an unopened
                    // stream.
                    int talkerIdx = cmd - 64;
                    short talkerAddr = (talkerIdx >= 0 && talkerIdx < talkerAddrs.length) ?
                        talkerAddrs[talkerIdx] : (short) -32767;

                    // -32767 is the "no address" sentinel used throughout, so it marks both an
                    // empty slot and an out-of-range command.
                    if (talkerAddr == -32767) {
                        //
                        // Audio data arrived for a talker slot that has no open
                        // stream; report it if the debug option is turned on.
                        //
                        if (AudioDebug.GENERAL.isEnabled()) {
                            LogSupport.message(this, "onReceive",
                                               "Received samples from an unopen audio stream");
                        }
                    } else {
                        byte[] ecelpData = cde.getContents();

                        if (AudioDebug.TALKER_PACKET_SIZES.isEnabled()) {
                            // Estimates packet length in ms at 18 encoded bytes per 20 ms. For
                            // example, 18 bytes give 20 and 36 bytes give 40. A change is logged
                            // only when a slot's size differs from the last one seen.
                            int pktSize = ecelpData.length * 20 / 18;

                            if (talkerPktSizes[talkerIdx] != pktSize) {
                                ClientInfo ci = clients.get(talkerAddr);
                                String talkerName = (ci == null) ? "?" : ci.getDisplayName();

                                LogSupport.message("Receiving " + pktSize + " ms packets from " + talkerName);
                                talkerPktSizes[talkerIdx] = pktSize;
                            }
                        }

                        if (AttendeeService.isCapturingData() && attendeeServer != null) {
                            attendeeServer.sendAudio(talkerAddr, ecelpData);
                        }

                        if (engine != null && AttendeeService.isEchoingData()) {
                            // Decoding happens before the mute check, so each slot's decoder sees
                            // every packet even while output is muted.
                            short[] samples = spkrCodecs[talkerIdx].decode(ecelpData);

                            if (!(mute || muteForSetup)) {
                                spkrVUMeter.processSamples(talkerIdx, samples);
                                // Per-attendee meters are fed only on the chair's client, matched
                                // by address against remoteTalkerAddrs.
                                if (ChairProtocol.getChair(clients).isMe()) {
                                    for (int i = 0; i < remoteTalkerCnt; i++){
                                        if (talkerAddr == remoteTalkerAddrs[i]) {
                                            remoteTalkerVUMeters[i].processSamples(0, samples);
                                        }
                                    }
                                }
                                // In state 12 samples still drive the meters but are not written
                                // to the engine. The load-test debug option suppresses playback as
                                // well.
                                if (state != 12 && !AudioDebug.LOAD_TEST.isEnabled()) {
                                    engine.write(talkerIdx, samples);
                                }
				evaluateSpkrStatus();
                            }
                        }
                    }
                    break;
                }
                case 17:
                    // The flag is updated in every state; only states 3 and 7 refresh the button.
                    talkingAllowed = true;

                    switch (state) {
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            break;

                        case 3:
                        case 7:
                            refreshButtonState();
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 18:
                    // Drops this client's own talker entry and floor right away, before the state
                    // change releases the mike.
                    if (haveTheFloor) {
                        // Remove myself from the talker list right away.
                        removeTalker(clients.getMyClient().getAddress());
                        setHaveTheFloor(false);
                    }

                    talkingAllowed = false;

                    switch (state) {
                        case 1:
                        case 2:
                        case 6:
                        case 8:
                        case 9:
                        case 12:
                        case 13:
                            break;
                        case 4:
                        case 5:
                        case 10:
                        case 11:
                            setState(9);
                            releaseMike();
                            break;
                        case 3:
                        case 7:
                            refreshButtonState();
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;

                case 19:
                    if (ignoreTimeOut) {
                        stateMessage("Ignoring false time-out");
                    } else {
                        switch (state) {
                            case 1:
                                // A watchdog timeout while waiting for the floor sends a floor
                                // release anyway and then waits for it to land. Meanwhile, event 5
                                // ignores grants while awaitingFloorRelease is set.
                                setState(8);
                                // With this debug option the request and release are fired 10 s
                                // later instead of immediately.
                                if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled()) {
                                    //
                                    // Schedule a request and release to take place in 10 seconds.
                                    //
                                    Runnable r = new Runnable()
                                        {
                                            public void run()
                                            {
                                                stateMessage("Firing stalled AudioProtocol.FLOOR_REQUEST");
                                                // Simulated stall: a floor request followed by its
                                                // release.
                                                fireChannelData((byte) 1);
                                                stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                                                fireChannelData((byte) 2);
                                            }
                                        };

                                    LightweightTimer t = new LightweightTimer(r);

                                    t.scheduleIn(10000L);
                                } else {
                                    stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                                    fireChannelData((byte) 2);
                                }
                                // Sets the pending-release flag before leaving state 8. Event 7
                                // clears it when the revoke arrives.
                                awaitFloorRelease();
                                setState(connected ? 3 : 6);
                                break;
                            case 2:
                                // Marks the mike request as timed out so that event 11, when it
                                // arrives late, is ignored instead of starting transmission.
                                timedOutRequestingMike = true;
                                setState(9);
                                releaseMike();
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 10:
                            case 11:
                            case 12:
                            case 13: {
                                String diagnostic = ("Watchdog timeout in state " +
                                                     getStateName(state));
                                LogSupport.message(this, "updateState",
                                    new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                                break;
                            }
                            case 8:
                                // A timeout in state 8 gives up on the server's answer and drops
                                // the floor and this client's talker entry locally.
                                awaitFloorRelease();
                                setHaveTheFloor(false);
                                removeTalker(clients.getMyClient().getAddress());
                                setState(connected ? 3 : 6);
                                break;
                            case 9:
                                // Marks the mike release as timed out so that event 12, when it
                                // arrives late, is ignored instead of driving a second transition.
                                timedOutReleasingMike = true;
                                if (haveTheFloor) {
                                    setState(8);
                                    releaseFloor();
                                } else {
                                    setState(!connected ? 6 :
                                             (countTalkers(true, false) < 1) ? 3 : 7);
                                }
                                break;
                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                default: {
                    String diagnostic = "Invalid event index: " + eventCode;
                    LogSupport.exception(this, "updateState", new IllegalArgumentException(diagnostic), false, formatEventHistory());
                    break;
                }
            }
        }
        Debug.lockLeave(this, "updateState", "stateLock", stateLock);
    }

    /**
     * Runs under stateLock so the mode check, the channel notification and the packet size change
     * happen as one step. Mode 9 sets 240 ms microphone packets; mode 10 uses minMillisPerPacket,
     * 20 ms unless changed.
     */
    private void updateOptimizationMode()
    {
        synchronized (stateLock)
        {
            byte desiredMode;

            // If the max transmission speed is less than 300kb, turn on
            // low bandwidth optimization mode (9), otherwise use mode 10.

            if (getMaxXmitSpeed() < 300000)
            {
                desiredMode = 9;
            }
            else
            {
                desiredMode = 10;
            }

            if (desiredMode != optimizationMode)
            {
                fireChannelData(desiredMode);

                // Assigned only after fireChannelData returns, so if the notification throws, the
                // next call sees the old mode and sends it again.
                optimizationMode = desiredMode;
            }

            // Kept outside the change check so an engine attached after the mode was chosen still
            // gets the matching packet length.
            if (engine != null)
            {
                engine.setMikeMillisPerPacket((desiredMode == 9) ?
                                              240 : minMillisPerPacket);
            }
        }
    }

    /**
     * Empty slots (-32767) and the local client are skipped. Only addresses with a known
     * ClientInfo count, and the first one found supplies the single-talker name.
     */
    private void updateTalkerDesc()
    {
        String firstTalkerName = null;
        int talkerCnt = 0;
        for (int i = 0; i < talkerAddrs.length; ++i)
        {
            if (talkerAddrs[i] != -32767 && talkerAddrs[i] != myAddr)
            {
                ClientInfo ci = clients.get(talkerAddrs[i]);
                if (ci != null)
                {
                    if (talkerCnt < 1)
                    {
                        firstTalkerName = ci.getDisplayName();
                    }
                    talkerCnt++;
                }
            }
        }

        // Build description of talkers
        if (talkerCnt < 1)
        {
            // No talkers
            talkerDesc = null;
        }
        else if (talkerCnt == 1)
        {
            // One talker
            talkerDesc = firstTalkerName;
        }
        else
        {
            // Multiple talkers
            talkerDesc =
                i18n.getString(StringsProperties.AUDIOBEAN_MULTIPLETALKERSDESC);
        }
        // Passing null clears the annotation; otherwise it reads as "- " followed by the
        // description.
        module.getApplication().setModuleDisplayAnnotation(module,
                                                           (talkerDesc == null) ? null :
                                                           "- " + talkerDesc);

        // The attendee title is set only while data capture is active, and it may be null when
        // nobody else is talking.
        if (AttendeeService.isCapturingData() && attendeeServer != null)
        {
            attendeeServer.setTitle(talkerDesc);
        }
    }

    /**
     * Conditionally updates the telephony panel on the UI.
     */
    protected void updateTelephonyUI()
    {
        // Playback hides the telephony panel whatever the telephony setting is, and leaves the
        // mike and speaker visibility as they were.
        if (isPlayback())
        {
            telephonyPanel.setVisible(false);
            return;
        }

        boolean enabled = module == null ? false : module.isTelephonyEnabled();
        telephonyPanel.setVisible(enabled);

        // With telephony disabled the local audio controls must be visible again, since telephone
        // mode may have hidden them.
        if (!enabled)
        {
            spkrLevel.setVisible(true);
            mikePanel.setVisible(true);
            return;
        }

        String sessionLabel = JinxServerProps.get(clients, "Label.session");
        boolean isTelephoneMode = module == null ? false : module.isTelephoneMode();
        if (isTelephoneMode)
        {
            TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);
            Chair chair = clients == null ? null : ChairProtocol.getChair(clients);

            String tel = null;
            String pin = null;
            // Moderator numbers are used only when the local client is the chair.
            if (chair != null && chair.isMe())
            {
                tel = telephony == null ? null : telephony.getModeratorTelephone();
                pin = telephony == null ? null : telephony.getModeratorPIN();
            }
            // A blank moderator telephone falls back to the participant pair, and the PIN is
            // replaced with it, so the two always come from the same source.
            if (tel == null || tel.trim().length() == 0)
            {
                tel = telephony == null ? null : telephony.getParticipantTelephone();
                pin = telephony == null ? null : telephony.getParticipantPIN();
            }

            // Avoid potential NPE's
            if (tel == null)
            {
                tel = "";
            }
            if (pin == null)
            {
                pin = "";
            }

            tel = tel.trim();
            pin = pin.trim();

            // No telephone means the no-info message, even when a PIN exists.
            if ("".equals(tel))
            {
                telephonyLabel.setText(i18n.getString(StringsProperties.AUDIOBEAN_TELEPHONEMODENOINFOMSG));
            }
            else
            {
                telephonyLabel.setText(i18n.getString(StringsProperties.AUDIOBEAN_TELEPHONEMODEMSG,
                                                      new Object[] {
                                                          getPhoneString(tel, pin,
                                                                         false)
                                                      }));
            }

            telephonyModeBtn.setIcon(TEL_MODE_ICON);
            telephonyModeBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODETELEPHONEBUTTONTIP,
                                                           new Object[] {
                                                               sessionLabel
                                                           }));
            // Telephone mode hides the mike panel and the speaker slider. The VoIP branch and the
            // disabled path show them again.
            mikePanel.setVisible(false);
            spkrLevel.setVisible(false);
        }
        else
        {
            spkrLevel.setVisible(true);
            mikePanel.setVisible(true);

            telephonyLabel.setText(i18n.getString(StringsProperties.AUDIOBEAN_VOIPMODEMSG));

            // An unconfigured telephony setup shows the warning icon while in VoIP mode.
            boolean configured = module == null ? false : module.isTelephonyConfigured();
            if (configured)
            {
                telephonyModeBtn.setIcon(VOIP_MODE_ICON);
            }
            else
            {
                telephonyModeBtn.setIcon(VOIP_MODE_WARN_ICON);
            }

            telephonyModeBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODEVOIPBUTTONTIP,
                                                           new Object[] {
                                                               sessionLabel
                                                           }));
        }
    }

    /**
     * Returns the volume level of the specified audio samples, computed as
     * half of the peak-to-peak amplitude.
     *
     * @param samples audio samples.
     *
     * @return volume level.
     */
    public static int volumeLevel(short samples[])
    {
        // Find amplitude (most positive and most negative)
        int maxSamp = samples[0];
        int minSamp = samples[0];
        for (int i = 1; i < samples.length; i++)
        {
            int samp = samples[i];
            if (maxSamp < samp)
            {
                maxSamp = samp;
            }
            if (minSamp > samp)
            {
                minSamp = samp;
            }
        }

        // Uses int, so a full-scale span of 32767 - (-32768) = 65535 does not overflow and halves
        // to 32767. For {-100, 50, 300} the result is (300 + 100) / 2 = 200.
        return (maxSamp - minSamp) / 2;
    }

    /**
     * Checks whether any of the provided clients in the local client's group
     * has a non-zero status.
     *
     * @param who array of <code>ClientInfo</code> objects to check.
     *
     * @return true if such a client exists (muting should continue), false
     *         otherwise.
     */
    private boolean waitForClients(ClientInfo[] who)
    {
        // An empty array returns false.
        boolean continueToMute = false;

        ClientInfo clientInfo = clients.getMyClient();
        short group = clientInfo.getGroupID();

        for (int i = 0; i < who.length; i++)
        {
            ClientInfo ci = who[i];
            Short status = (Short)participantStatus.get(ci);

            // Clients outside the local group, or with no status entry, are ignored. The first
            // non-zero status ends the search.
            if (ci.getGroupID() == group && status != null)
            {
                if (status.shortValue() != 0)
                {
                    continueToMute = true;
                    break;
                }
            }
        }

        return continueToMute;
    }

    /**
     * If outgoingSaveStrm != null then write the 'data' array.
     *
     * @param data data to write.
     */
    private void writeOutgoingSaveFile(byte data[])
    {
        if (outgoingSaveStrm != null)
        {
            try
            {
                outgoingSaveStrm.write(data);
            }
            catch (Throwable t)
            {
                LogSupport.error(this, "onTransmit",
                                 "Cannot write to outgoing audio file:\n" + t);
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
     * Updates the talk button, auxiliary talk buttons, volume adjustment
     * buttons and telephony mode button.
     *
     * @param context String description of calling context.
     * @param talkEnabled true if the Talk button should be enabled.
     * @param talkSelected true if the Talk button is currently active.
     * @param talkIcon Icon for Talk button.
     * @param talkText String for the text of the Talk button.
     * @param talkTip String for tool tip of Talk button.
     * @param volAdjEnabled true if the volume adjustment buttons should be
     *        enabled.
     * @param telModeBtnEnabled true if the telephonyModeBtn should be enabled.
     * @param deferredFrom deferral origin, reported in the state message.
     */
    private void updateButton(String context,
                              boolean talkEnabled,
                              boolean talkSelected,
                              ImageIcon talkIcon,
                              String talkText,
                              String talkTip,
                              boolean volAdjEnabled,
                              boolean telModeBtnEnabled,
                              int deferredFrom)
    {
        // Logs old and new values before any change is made.
        stateMessage("setButtonState: " + context +
                     " deferred from " + deferredFrom +
                     "\ntalkEnabled: " + talkBtn.isEnabled() + " -> " +
                     talkEnabled +
                     "\ntalkIcon: " + talkBtn.getIcon() + " -> " + talkIcon +
                     "\ntalkSelected: " + talkBtn.isSelected() + " -> " +
                     talkSelected +
                     "\ntalkText: " + talkBtn.getText() + " -> " + talkText +
                     "\nvolAdjEnabled: " + remoteTalkerIncBtn.isEnabled() +
                     " -> " + volAdjEnabled + "\ntelModeBtnEnabled: " +
                     telephonyModeBtn.isEnabled() + " -> " + telModeBtnEnabled);

        // The flag and the pending counter change only at the start and end of this method. Each
        // call accounts for one pending button update request.
        settingButtonState = true;

        // Enabling needs all three: talk allowed by the caller, not in playback, and an engine
        // present. The auxiliary talk buttons use this same value.
        boolean shouldBeEnabled = talkEnabled && !isPlayback() &&
                                  engine != null;

        if (talkBtn.isEnabled() != shouldBeEnabled)
        {
            // Only the main talk button is frozen while capturing. The auxiliary buttons below
            // still follow shouldBeEnabled.
            if (AttendeeService.isCapturingData())
            {
                // Leave the enable state of the button alone while capturing
                // data to be sent to the browser.
                stateMessage("Ignore browser server talkEnabled = " +
                             shouldBeEnabled);
            }
            else
            {
                stateMessage("Set talkEnabled = " + shouldBeEnabled);

                talkBtn.setEnabled(shouldBeEnabled);

                // Move focus to talk button if deferred talk button update
                // says it's OK
                if (shouldBeEnabled && moveFocusToTalkBtn)
                {
                    // Cleared before requesting focus so focus moves once per deferred request,
                    // and only when the button becomes enabled here.
                    moveFocusToTalkBtn = false;
                    talkBtn.requestFocus();
                }
            }
        }

        if (talkBtn.isSelected() != talkSelected)
        {
            talkBtn.setSelected(talkSelected);
            stateMessage("Set talkSelected = " + talkSelected);
        }

        // Compares by reference, so an equal but distinct icon object still replaces the old one.
        if (talkBtn.getIcon() != talkIcon)
        {
            // Clear the disabled icon before changing the icon.
            talkBtn.setDisabledIcon(null);

            talkBtn.setIcon(talkIcon);
            stateMessage("Set talkIcon = " + talkIcon);
        }

        // Scale down the font size on the talk button label
        // until it fits within the button bounds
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
            Insets ins = new Insets(0, 0, 0, 0);
            Border brdr = talkBtn.getBorder();
            if (brdr != null)
            {
                ins = brdr.getBorderInsets(talkBtn);
            }
            Insets marg = talkBtn.getMargin();
            // Uses the button's current size. If it has not been laid out yet, the width is zero
            // or negative and the loop falls through to the smallest font.
            int maxTextWidth = talkBtn.getSize().width -
                               ins.left - ins.right - marg.left - marg.right;
            Font base = talkFonts[0];
            // Fonts are created lazily and cached. Entry i is the base size minus i points, e.g.
            // base 12 gives 12, 11, 10, 9 and 8. Fonts are rechosen only when the text changes.
            for (int i = 0; i < talkFonts.length; ++i)
            {
                if (talkFonts[i] == null)
                {
                    talkFonts[i] = new Font(base.getName(), base.getStyle(),
                                            base.getSize() - i);
                }
                // If we get to the last smallest font, just accept it
                if (i == talkFonts.length - 1)
                {
                    talkBtn.setFont(talkFonts[i]);
                    break;
                }
                // See what the width will be in this font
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

            // The accessible name is refreshed only when the label text changes.
            AccessibilityUtils.setAccessibleName(talkBtn, i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_TALK, new Object[] { getTalkHotKeyLabel() }));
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

        // The auxiliary buttons mirror the main button's enabled state, selection and tooltip.
        for (int i = 0; i < talkButtons.length; ++i)
        {
            AbstractButton btn = talkButtons[i];

            if (btn.isEnabled() != shouldBeEnabled)
            {
                btn.setEnabled(shouldBeEnabled);
                stateMessage("Set aux" + i + " enabled = " + shouldBeEnabled);
            }

            if (btn.isSelected() != talkSelected)
            {
                btn.setSelected(talkSelected);
                stateMessage("Set aux" + i + " selected = " + talkSelected);
            }

            tt = btn.getToolTipText();
            if (talkTip == null)
            {
                if (tt != null)
                {
                    btn.setToolTipText(null);
                    stateMessage("Set aux" + i + " talkTip = null");
                }
            }
            else if (!talkTip.equals(tt))
            {
                btn.setToolTipText(talkTip);
                stateMessage("Set aux" + i + " talkTip = " + talkTip);
            }
        }

        // if the inc button is enabled, then volume adjustment is enabled
        if (remoteTalkerIncBtn.isEnabled() != volAdjEnabled)
        {
            remoteTalkerIncBtn.setEnabled(volAdjEnabled);
            remoteTalkerDecBtn.setEnabled(volAdjEnabled);

            stateMessage("Set volAdjEnabled = " + volAdjEnabled);
        }

        // Keep the module's audio mode menu item in step with the button
        if (telephonyModeBtn.isEnabled() != telModeBtnEnabled)
        {
            // The module's audio mode menu item follows the button's enabled state, but only while
            // a module is attached.
            telephonyModeBtn.setEnabled(telModeBtnEnabled);
            if (module != null)
            {
                module.audioModeItem.setEnabled(telModeBtnEnabled);
            }

            stateMessage("Set telModeBtnEnabled = " + telModeBtnEnabled);
        }

        settingButtonState = false;
        BUTTON_UPDATES_PENDING.decrementAndGet(this);
    }

}
