/*
 * Drives a card-based dialog where the user plays a prerecorded clip to set speaker volume, then
 * records and replays their own voice to set microphone gain. Button handlers, window closing,
 * Escape, engine input callbacks and two timers become numbered events for updateState, which
 * under stateLock moves a six-state machine and picks the next card. playTimerTask decodes
 * audioOutQueue to the engine, staying at most half a second ahead of real time. A watchdog timer
 * bounds each mike request, release and recording. playAudio and recordAudio offer a separate test
 * mode outside that machine.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.NullableActionButton;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Resource;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Presents a wizard dialog box that walks the user through audio setup.
 * Provides volume controls for speakers and microphone, allows the user to
 * listen to prerecorded audio (to check speaker volume level) and allows the
 * user to make recordings of their own voice (to check microphone volume
 * level).
 */
public class AudioSetupWizard extends EasyDialog implements InputListener {

    /* ====================================================================== *
     *                      =====  MODULE DATA  =====                         *
     * ====================================================================== */

    private static final int EV_MIKE_SAMPLES    = 0;    // sample data from mike
    /**
     * Event codes run consecutively from 0 (EV_MIKE_SAMPLES) to 11 because getEventName indexes
     * DECODE_EVENT by code; a new event needs its name at the matching position in that array, or
     * the history log prints it as "Event #n" instead.
     */
    private static final int EV_MIKE_STARTED    = 1;    // mike input granted
    private static final int EV_MIKE_STOPPED    = 2;    // mike input revoked
    private static final int EV_PLAYING_DONE    = 3;    // finished playing audio
    private static final int EV_START_PLAYING   = 4;    // start playing button
    private static final int EV_START_RECORDING = 5;    // start recording button
    private static final int EV_START_REPLAYING = 6;    // start replay button
    private static final int EV_STOP_PLAYING    = 7;    // stop playing button
    private static final int EV_STOP_RECORDING  = 8;    // stop recording button
    private static final int EV_STOP_REPLAYING  = 9;    // stop replay button
    private static final int EV_TERMINATE       = 10;   // close or cancel
    private static final int EV_TIMEOUT         = 11;   // mike operation time-out

    /** Decodes event numbers into readable names. */
    private static final String[] DECODE_EVENT =
    {
        "EV_MIKE_SAMPLES",
        "EV_MIKE_STARTED",
        "EV_MIKE_STOPPED",
        "EV_PLAYING_DONE",
        "EV_START_PLAYING",
        "EV_START_RECORDING",
        "EV_START_REPLAYING",
        "EV_STOP_PLAYING",
        "EV_STOP_RECORDING",
        "EV_STOP_REPLAYING",
        "EV_TERMINATE",
        "EV_TIMEOUT"
    };

    /**
     * State IDs double as indexes into DECODE_STATE, so they run from 0 to 5 in the same order as
     * the names; the current state is changed only through setState while stateLock is held.
     */
    private static final int ST_IDLE             = 0;    // waiting for user
    private static final int ST_AWAITING_MIKE    = 1;    // waiting for mike
    private static final int ST_PLAYING          = 2;    // playing audio
    private static final int ST_RECORDING        = 3;    // recording audio
    private static final int ST_RELEASING_MIKE   = 4;    // waiting for mike stop
    private static final int ST_REPLAYING        = 5;    // replaying

    /** Decodes state ID numbers into readable names. */
    private static final String[] DECODE_STATE =
    {
        "ST_IDLE",
        "ST_AWAITING_MIKE",
        "ST_PLAYING",
        "ST_RECORDING",
        "ST_RELEASING_MIKE",
        "ST_REPLAYING"
    };

    /**
     * Shared by every instance; the static labels and icons below are read from it once, when the
     * class initializes, so they stay fixed for the life of the loaded class.
     */
    private static I18n i18n = I18n.create(AudioSetupWizard.class);

    private static final String CANCEL_BTN_LABEL =
            i18n.getString(StringsProperties.AUDIOSETUPWIZARD_CANCELBTNLABEL);

    private static final String NO_BTN_LABEL =
            i18n.getString(StringsProperties.AUDIOSETUPWIZARD_NOBTNLABEL);

    private static final String OK_BTN_LABEL =
            i18n.getString(StringsProperties.AUDIOSETUPWIZARD_OKBTNLABEL);

    private static final ImageIcon PLAY_BTN_ICON =
            i18n.getIcon(StringsProperties.AUDIOSETUPWIZARD_PLAYBTNICON);

    private static final String PLAY_BTN_LABEL =
            i18n.getString(StringsProperties.AUDIOSETUPWIZARD_PLAYBTNLABEL);

    private static final ImageIcon RECORD_BTN_ICON =
            i18n.getIcon(StringsProperties.AUDIOSETUPWIZARD_RECORDBTNICON);

    private static final String RECORD_BTN_LABEL =
            i18n.getString(StringsProperties.AUDIOSETUPWIZARD_RECORDBTNLABEL);

    private static final String RECORD_BTN_WAIT_LABEL =
            i18n.getString(StringsProperties.AUDIOSETUPWIZARD_RECORDBTNWAITLABEL);

    private static final ImageIcon StopBtnIcon =
            i18n.getIcon(StringsProperties.AUDIOSETUPWIZARD_STOPBTNICON);

    private static final String STOP_BTN_LABEL =
            i18n.getString(StringsProperties.AUDIOSETUPWIZARD_STOPBTNLABEL);

    private static final String TRY_AGAIN_BTN_LABEL =
            i18n.getString(StringsProperties.AUDIOSETUPWIZARD_TRYAGAINBTNLABEL);

    private static final String YES_BTN_LABEL =
            i18n.getString(StringsProperties.AUDIOSETUPWIZARD_YESBTNLABEL);

    /**
     * Size of the three parallel circular history arrays; updateState writes slot eventHistCnt %
     * 100, so once 100 events have been recorded each new event overwrites the oldest one.
     */
    private static final int EVENT_HIST_LEN = 100;
    /**
     * Captured once at class load; formatEventHistory prints the first retained event's time as
     * milliseconds since this moment.
     */
    private static final long LOAD_TIME = Platform.currentTimeMillis();
    /**
     * Watchdog delay armed when a wizard recording begins; when it expires in ST_RECORDING the
     * stop button is clicked, so one wizard recording lasts about 10 seconds at most.
     */
    private static final int MAX_RECORD_MILLIS = 10000;
    /**
     * 8000 samples per second divided by 1000; playTimerTask turns a played-sample count into
     * milliseconds with it, e.g. 4000 samples is 500 ms of audio.
     */
    private static final int SAMPS_PER_MILLI = 8;
    /**
     * Channel index passed to the speaker VU meters, which are created with one channel.
     */
    private static final int SPKR_CHN = 0;      // speaker channel index
    /**
     * Watchdog delay for mike requests and releases; the DELAY_ debug modes double it with a left
     * shift to 10000 ms.
     */
    private static final int WATCHDOG_DELAY = 5000;
    /**
     * Both playAudioQueue and playTimerTask schedule the play timer at half this value, so the
     * output queue is topped up every 120 ms.
     */
    private static final int WIZARD_AUDIO_PACKET_MILLIS = 240;
    /**
     * Margin subtracted from the body width when a text panel is widened, e.g. a 420-pixel body
     * gives a 410-pixel text panel.
     */
    private static final int TEXT_RESIZE = 10;
    /**
     * Wrap width handed to every MultilineLabel built by createTextPanel.
     */
    private static final int MAX_TEXT_WIDTH = 400;

    /**
     * Used with RECORDING_SECS_DEFAULT by recordSamples: a test recording ends on the first batch
     * that pushes the total above 8000 × 12 = 96000 samples.
     */
    private static final double SAMPLE_RATE = 8000.0;
    private static final int RECORDING_SECS_DEFAULT = 12;

    /** Backing counter for unique message IDs. */
    private volatile int msgNumber = 1;

    /**
     * Set while playTimerTask is running.  Used to prevent reentrance of that
     * task.
     */
    private volatile boolean playTimerTaskActive = false;

    /**
     * True when playing the prerecorded audio segment in order to determine
     * speaker volume.
     */
    private volatile boolean playingTestAudio = false;

    /**
     * True when recording an audio sample with the microphone in order to
     * determine volume level.
     */
    private volatile boolean recordingTestAudio = false;

    /** When true, finish operation and close dialog. */
    private volatile boolean terminating = false;

    /** When true, a time-out occurred while releasing the mike resource. */
    private volatile boolean timedOutReleasingMike = false;

    /** When true, a time-out occurred while requesting the mike resource. */
    private volatile boolean timedOutRequestingMike = false;

    /**
     * When true, state machine should accept samples from {@code ST_RECORDING}
     * while in the {@code ST_RELEASING_MIKE} state.
     */
    private boolean acceptLateMikeSamples = false;

    /** Audio facade object. */
    private AudioBean audioBean = null;

    /** Container for encoded audio recorded while test recording is active. */
    private LinkedList audioInQueue = new LinkedList();

    /** Container for audio samples that are pending delivery to line. */
    private LinkedList audioOutQueue = new LinkedList();

    /** All buttons added in all cards. */
    private LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

    /** Controls the primary dialog. */
    private CardLayout cardLayout;

    /** One codec for use by both playback and record operations. */
    private ECELPCodec codec = new ECELPCodec();

    /** Container holding the wizard cards. */
    private Container content;

    /** Button group for the dynamic range radio buttons. */
    private javax.swing.ButtonGroup dynamicRangeButtonGroup = new javax.swing.ButtonGroup();

    /** Access to audio engine services and resources. */
    private AudioEngine engine = null;

    /** Total number of events captured in history arrays. */
    private int eventHistCnt = 0;

    /** Circular buffer of most recent event codes. */
    private int[] eventHistEvents = new int[EVENT_HIST_LEN];

    /** Circular buffer of most recent states at the points events occurred. */
    private int[] eventHistStates = new int[EVENT_HIST_LEN];

    /** Circular buffer of the times at which the most recent events occurred. */
    private long[] eventHistTimes = new long[EVENT_HIST_LEN];

    /** Body of the play help card; holds either the static or dynamic text. */
    private JPanel helpPlayCardBody = null;

    /** Play help text used when output selection is supported. */
    private JPanel helpPlayTextDynamic = null;

    /** Play help text used when output selection is not supported. */
    private JPanel helpPlayTextStatic = null;

    /** Body of the record help card; holds either the static or dynamic text. */
    private JPanel helpRecordCardBody = null;

    /** Record help text used when input selection is supported. */
    private JPanel helpRecordTextDynamic = null;

    /** Record help text used when input selection is not supported. */
    private JPanel helpRecordTextStatic = null;

    /** Set when the watchdog is quenched to ignore an expired watchdog. */
    private boolean ignoreTimeOut = false;

    /** Controls input selection panel. */
    private DeviceSelectionPanel inputSelectionPanel = null;

    /** OK button from the input selection panel. */
    private JButton inputSelectionPanelOkBtn = null;

    /** Parent of the input selection panel. */
    private JPanel inputSelectionPanelParent = null;

    /** True when the engine supplies an input selection panel. */
    private boolean inputSelectionSupported = false;

    /** Mike gain as of finale. */
    private int mikeFinalGain = 0;

    /** Mike gain setting. */
    private JSlider mikeGainSlider = null;

    /** Mike title -- label that appears above mike gain. */
    private JLabel mikeTitle = null;

    /** Volume indicator for mike audio. */
    private VUMeter mikeVUMeter = null;

    /** Enable normal dynamic range radio button. */
    private javax.swing.JRadioButton narrowRangeRadioButton;

    /** Controls output selection panel. */
    private DeviceSelectionPanel outputSelectionPanel = null;

    /** OK button from the output selection panel. */
    private JButton outputSelectionPanelOkBtn = null;

    /** Parent of the output selection panel. */
    private JPanel outputSelectionPanelParent = null;

    /** True when the engine supplies an output selection panel. */
    private boolean outputSelectionSupported = false;

    /** Parent frame of the dialog. */
    private Frame parent = null;

    /** True when done playing (or never played) audio segment. */
    private boolean playComplete = true;

    /** Total number of samples played back in the current audio segment. */
    private int playSampleCnt = 0;

    /** Start/enable button for audio playback. */
    private JToggleButton playStartBtn = null;

    /** Time when audio segment started playing. */
    private long playStartTime = 0;

    /** Stop/disable button for audio playback. */
    private NullableActionButton playStopBtn = null;

    /** Time task for start of playback of audio segment. */
    private LightweightTimer playTimer = null;

    /** Volume indicator for played setup audio. */
    private SpkrVUMeter playVUMeter = null;

    /** Preferred size of all buttons. */
    private Dimension preferredBtnSize = new Dimension(0, 0);

    /** Start/enable button for audio recording. */
    private JToggleButton recordStartBtn = null;

    /** Stop/disable button for audio recording. */
    private NullableActionButton recordStopBtn = null;

    /**
     * Limits the time spent recording.  Measured in number of PCM samples
     * recorded and only valid during period of active recording.
     */
    private int recordingLength = 0;

    /** Start/enable button for audio playback of recorded sample. */
    private JToggleButton replayStartBtn = null;

    /** Stop/disable button for audio playback of recorded sample. */
    private NullableActionButton replayStopBtn = null;

    /** Volume indicator for replayed audio. */
    private SpkrVUMeter replayVUMeter = null;

    /** Loaded setup audio.  Loaded lazily. */
    private LinkedList setupAudio = null;

    /** Speaker volume as of finale. */
    private int spkrFinalVol = 0;

    /** Speaker volume setting. */
    private JSlider spkrVolSlider = null;

    /** Volume title -- label that appears above speaker volume slider. */
    private JLabel spkrTitle = null;

    /** Current State.  All updates must be surrounded by {@code stateLock}. */
    private volatile int state = ST_IDLE;

    /**
     * Monitor object guarding the state machine.
     * <p>
     * Lock on {@code stateLock} before value of {@code state} is examined or
     * modified.
     */
    private Object stateLock = new Object();

    /** Watchdog timer for mike operations. */
    private LightweightTimer watchdogTimer = null;

    /** Enable wide dynamic range radio button. */
    private javax.swing.JRadioButton wideRangeRadioButton;

    /** True when the wizard setup is complete. */
    private boolean isSetup = false;

    /* ====================================================================== *
     *                      =====  MODULE METHODS  =====                      *
     * ====================================================================== */

    /**
     * Creates a wizard instance with the given parent frame.
     *
     * @param   parent          parent frame
     */
    public AudioSetupWizard(Frame parent)
    {
        // Only stores the parent and title; cards, listeners and timers are built later by
        // setupWizard, which relies on engine having been set first.
        super(parent, i18n.getString(StringsProperties.AUDIOSETUPWIZARD_TITLE));
        this.parent = parent;
        super.setResizable(true);
    }

    /**
     * One-time initialization that is run during the first call of the
     * run method.
     * */
    public void setupWizard()
    {
        // Makes the build happen once per instance; every later call from run reuses the same
        // cards, buttons and timers.
        if ( isSetup )
            return;

        // Building the cards also grows preferredBtnSize to the widest and tallest button created.
        initPanelLayout();

        // Gives every button that common size so each card's button row shows equally sized
        // buttons.
        Iterator<AbstractButton> iterator = buttonList.iterator();
        while (iterator.hasNext())
        {
            AbstractButton button = iterator.next();
            button.setPreferredSize(preferredBtnSize);
        }

        /*
         * Ensure each speaker widget is sized to fill the button panel.
         */
        int preferredWidth = 2 * preferredBtnSize.width;
        Dimension prefSize;
        // Each speaker and mike widget gets twice the button width and keeps its own preferred
        // height; setting the maximum as well stops the BoxLayout columns from stretching it.
        // spkrTitle here is the label built last, in createReplayCard.
        prefSize = new Dimension(preferredWidth,
                spkrTitle.getPreferredSize().height);
        spkrTitle.setPreferredSize(prefSize);
        spkrTitle.setMaximumSize(prefSize);

        prefSize = new Dimension(preferredWidth,
                spkrVolSlider.getPreferredSize().height);
        spkrVolSlider.setPreferredSize(prefSize);
        spkrVolSlider.setMaximumSize(prefSize);

        prefSize = new Dimension(preferredWidth,
                playVUMeter.getPreferredSize().height);
        playVUMeter.setPreferredSize(prefSize);
        playVUMeter.setMaximumSize(prefSize);

        // The replay meter takes the play meter's size, whose height came from playVUMeter.
        replayVUMeter.setPreferredSize(prefSize);
        replayVUMeter.setMaximumSize(prefSize);

        prefSize = new Dimension(preferredWidth,
                mikeTitle.getPreferredSize().height);
        mikeTitle.setPreferredSize(prefSize);
        mikeTitle.setMaximumSize(prefSize);

        prefSize = new Dimension(preferredWidth,
                mikeGainSlider.getPreferredSize().height);
        mikeGainSlider.setPreferredSize(prefSize);
        mikeGainSlider.setMaximumSize(prefSize);

        prefSize = new Dimension(preferredWidth,
                mikeVUMeter.getPreferredSize().height);
        mikeVUMeter.setPreferredSize(prefSize);
        mikeVUMeter.setMaximumSize(prefSize);

        // Closing the window is turned into EV_TERMINATE so an active playback or mike operation
        // is wound down by the state machine before the dialog hides; with DO_NOTHING_ON_CLOSE the
        // window stays up until then.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                updateState(EV_TERMINATE, null);
                return;
            }
        });

        // Escape follows the same EV_TERMINATE path as closing the window.
        setEscapeAction(new AbstractAction("terminate-audio-wizard")
        {
            public void actionPerformed(ActionEvent e) {
                updateState(EV_TERMINATE, null);
                return;
            }
        });

        // Each expiry runs playTimerTask, which reschedules this timer itself until the queued
        // audio has played out.
        playTimer = new LightweightTimer(new Runnable()
        {
            public void run()
            {
                playTimerTask();
                return;
            }
        });

        // Expiry posts EV_TIMEOUT; startWatchdog arms this timer and quenchWatchdog cancels it.
        watchdogTimer = new LightweightTimer(new Runnable()
        {
            public void run()
            {
                updateState(EV_TIMEOUT, null);
                return;
            }
        });

        isSetup = true;
    }

    /** Initialize dialog panel layout. */
    private void initPanelLayout()
    {
        // Cards are added under the names that showCard0 and showCard use; a name that does not
        // match makes CardLayout.show leave the current card in place.
        content = new JPanel();
        cardLayout = new CardLayout();
        content.setLayout(cardLayout);
        setContent(content);

        // The first card added is the one CardLayout shows initially; run switches to Finale and
        // then to the starting card before the dialog appears.
        content.add(createSelectOutputCard(), "SelectOutput");
        content.add(createPlayCard(), "Play");
        content.add(createCheckPlayCard(), "CheckPlay");
        content.add(createHelpPlayCard(), "HelpPlay");
        content.add(createSelectInputCard(), "SelectInput");
        content.add(createRecordCard(), "Record");
        content.add(createReplayCard(), "Replay");
        content.add(createCheckReplayCard(), "CheckReplay");
        content.add(createHelpRecordCard(), "HelpRecord");
        content.add(createFinaleCard(), "Finale");
    }

    /**
     * Returns an initialized recording card.
     * This is the menu for establishing the mike volume.
     */
    private JPanel createRecordCard()
    {
        JPanel recordCard = new JPanel();
        recordCard.setLayout(new BorderLayout(0, 6));
        recordCard.add(createCenteredLabel("AudioSetupWizard.recordTitle"), BorderLayout.NORTH);

        final JPanel body = createCenterPanel();
        recordCard.add(body, BorderLayout.CENTER);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        final JPanel buttonPanel = createButtonPanel();
        recordCard.add(buttonPanel, BorderLayout.SOUTH);

        final JPanel recordCardText = createTextPanel(i18n.getString(
                StringsProperties.AUDIOSETUPWIZARD_RECORDTEXT), true);
        body.add(recordCardText);

        // Legacy audio shows an extra message and extra controls
        final JPanel legacyAdditionText = createTextPanel(i18n.getString(
                StringsProperties.AUDIOSETUPWIZARD_RECORDTEXTLEGACYADDITION),
                true);
        // Visible only while engine.useLegacy() is true; the LEGACYOVERRIDE listener below
        // re-evaluates it, which is why engine must already be set when the cards are built.
        body.add(legacyAdditionText);
        legacyAdditionText.setVisible(engine.useLegacy());

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));

        // Dynamic range selection, only visible for legacy audio
        JPanel rangePanel = new JPanel(new GridBagLayout());

        // Selecting narrow turns boost restore off and selecting wide turns it on; the ButtonGroup
        // keeps exactly one selected, and run clicks the one matching audioBean's current setting.
        narrowRangeRadioButton = new javax.swing.JRadioButton(i18n.getString(
                StringsProperties.AUDIOSETUPWIZARD_NARROWRANGE));
        narrowRangeRadioButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                audioBean.setEnableBoostRestore(!narrowRangeRadioButton.isSelected());
            }
        } );

        wideRangeRadioButton = new javax.swing.JRadioButton(i18n.getString(
                StringsProperties.AUDIOSETUPWIZARD_WIDERANGE));
        wideRangeRadioButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                audioBean.setEnableBoostRestore(wideRangeRadioButton.isSelected());
            }
        } );

        rangePanel.add(narrowRangeRadioButton, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        rangePanel.add(wideRangeRadioButton, new GridBagConstraints(
                1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        // Group the range buttons together
        dynamicRangeButtonGroup.add(narrowRangeRadioButton);
        dynamicRangeButtonGroup.add(wideRangeRadioButton);

        controlPanel.add(rangePanel);
        // Same legacy rule as the extra text above: the range choice appears only for legacy
        // audio.
        rangePanel.setVisible(engine.useLegacy());

        // Re-checks legacy mode whenever the LEGACYOVERRIDE debug property changes, so the legacy
        // text and range panel appear or vanish on the already built card.
        AudioDebug.LEGACYOVERRIDE.addPropertyChangeListener(new PropertyChangeListener()
        {

            public void propertyChange(PropertyChangeEvent arg0)
            {
                legacyAdditionText.setVisible(engine.useLegacy());
                rangePanel.setVisible(engine.useLegacy());
                return;
            }
        });

        mikeTitle = new JLabel(i18n.getString(
                StringsProperties.AUDIOBEAN_MIKEBORDER), SwingConstants.CENTER);
        mikeTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        controlPanel.add(mikeTitle);
        controlPanel.add(Box.createVerticalStrut(6));

        mikeVUMeter = new VUMeter();
        controlPanel.add(mikeVUMeter);
        // Meter range matches the largest 16-bit PCM magnitude, 32768.
        mikeVUMeter.setRange(32768);
        controlPanel.add(Box.createVerticalStrut(6));

        mikeGainSlider = new JSlider();
        controlPanel.add(mikeGainSlider);
        // Every slider change is passed straight to the engine, so the gain heard during recording
        // tracks the slider; adjustMikePeak and run also reach the engine through this listener
        // when they set the value.
        mikeGainSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                engine.setMikeGain(mikeGainSlider.getValue());
                return;
            }
        });

        body.add(Box.createGlue());
        body.add(controlPanel);
        body.add(Box.createGlue());

        recordStartBtn = new JToggleButton(RECORD_BTN_LABEL);
        buttonPanel.add(recordStartBtn);
        buttonList.add(recordStartBtn);
        recordStartBtn.setIcon(RECORD_BTN_ICON);
        updatePreferredBtnSize(recordStartBtn);
        // ItemListener fires on both select and deselect, and only selection acts. The start
        // button stays disabled showing RECORD_BTN_WAIT_LABEL until EV_MIKE_STARTED restores the
        // normal label; componentShown re-enables and deselects it when the card is shown again.
        recordStartBtn.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (recordStartBtn.isSelected())
                {
                    recordStartBtn.setEnabled(false);
                    recordStartBtn.setText(RECORD_BTN_WAIT_LABEL);
                    updateState(EV_START_RECORDING, null);
                    recordStopBtn.setFocusable(true);
                    recordStopBtn.setActionEnabled(true);
                    mikeGainSlider.requestFocus();
                }

                return;
            }
        });

        recordStopBtn = new NullableActionButton(STOP_BTN_LABEL);
        buttonPanel.add(recordStopBtn);
        buttonList.add(recordStopBtn);
        recordStopBtn.setIcon(StopBtnIcon);
        updatePreferredBtnSize(recordStopBtn);
        // Sends EV_STOP_RECORDING, then calls setActionEnabled(false), the same call
        // componentShown uses to put the stop button back in its idle condition.
        recordStopBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateState(EV_STOP_RECORDING, null);
                recordStopBtn.setActionEnabled(false);
                return;
            }
        });

        // Each time the card appears the encoder state is reset and the buttons return to
        // start-ready: start enabled, unselected and labelled normally, stop unfocusable and
        // inactive.
        recordCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                codec.resetEncoder();
                recordStartBtn.requestFocus();
                recordStartBtn.setEnabled(true);
                recordStartBtn.setSelected(false);
                recordStartBtn.setText(RECORD_BTN_LABEL);
                recordStopBtn.setFocusable(false);
                recordStopBtn.setActionEnabled(false);
                return;
            }
        });

        // Widens the wrapped text to the body width minus TEXT_RESIZE whenever it lays out
        // narrower than its body, e.g. 300 pixels of text in a 420-pixel body becomes 410; it
        // never shrinks the text.
        recordCardText.addComponentListener(new ComponentAdapter()
        {
        	@Override
            public void componentResized(ComponentEvent e)
            {
                if (recordCardText.getSize().width < body.getSize().width)
                {
                    recordCardText.setSize(new Dimension(
                            body.getSize().width - TEXT_RESIZE,
                            recordCardText.getSize().height));
                }
            }
        });

        // Enter anywhere inside the card clicks start while start is enabled and otherwise clicks
        // stop, so one key both begins and ends a recording.
        final ActionListener enterAction = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                if (recordStartBtn.isEnabled())
                {
                    recordStartBtn.doClick();
                }
                else
                {
                    recordStopBtn.doClick();
                }
            }
        };
        KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        recordCard.registerKeyboardAction(enterAction, enterKey,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        return recordCard;
    }

    /** Creates a standard panel in which to place button controls. */
    private JPanel createButtonPanel()
    {
        // Buttons are centred with 6-pixel gaps across and 10 down; the empty TitledBorder draws a
        // frame with no title.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 10));
        panel.setBorder(new TitledBorder(""));
        return panel;
    }

    /** Creates a standard panel in which to place controls. */
    private JPanel createCenterPanel()
    {
        JPanel panel = new JPanel();
        panel.setBorder(new TitledBorder(""));
        return panel;
    }

    /**
     * Creates a panel with the given title label and return.  All titles used
     * by the wizard follows this pattern.
     *
     * @param labelI18nTag
     *          i18n tag of title label
     *
     * @return
     *          initialized panel
     */
    private JPanel createCenteredLabel(String labelI18nTag)
    {
        // Card titles are looked up with getStringLegacy from literal keys rather than
        // StringsProperties constants; the label is centred across the card's top edge.
        JLabel label = new JLabel(i18n.getStringLegacy(labelI18nTag),
                SwingConstants.CENTER);
        JPanel panel = new JPanel(new BorderLayout(0, 0));
        panel.add(label, BorderLayout.CENTER);
        return panel;
    }

    /** Returns an initialized play check card. */
    private JPanel createCheckPlayCard()
    {
        JPanel checkPlayCard = new JPanel();
        checkPlayCard.setLayout(new BorderLayout(0, 6));
        checkPlayCard.add(createCenteredLabel("AudioSetupWizard.checkPlayTitle"), BorderLayout.NORTH);

        final JPanel body = createCenterPanel();
        checkPlayCard.add(body, BorderLayout.CENTER);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel buttonPanel = createButtonPanel();
        checkPlayCard.add(buttonPanel, BorderLayout.SOUTH);

        JPanel text = createTextPanel(i18n.getString(
                StringsProperties.AUDIOSETUPWIZARD_CHECKPLAYTEXT));
        body.add(text);

        final JButton yesBtn = new JButton(YES_BTN_LABEL);
        buttonPanel.add(yesBtn);
        buttonList.add(yesBtn);
        updatePreferredBtnSize(yesBtn);
        // Yes keeps the current speaker slider value as spkrFinalVol, which run applies and stores
        // after the dialog closes; the mike meter is cleared and the record stage begins at
        // SelectInput only when the engine supplied an input selection panel.
        yesBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                spkrFinalVol = spkrVolSlider.getValue();
                mikeVUMeter.clearValue();
                showCard0( inputSelectionSupported ? "SelectInput" : "Record");
                return;
            }
        });

        JButton noBtn = new JButton(NO_BTN_LABEL);
        buttonPanel.add(noBtn);
        buttonList.add(noBtn);
        updatePreferredBtnSize(noBtn);
        // No leads to the play help card, whose text run chose to match whether output selection
        // is available.
        noBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showCard0("HelpPlay");
                return;
            }
        });

        // Making Yes both focused and the root pane's default button means Enter answers yes on
        // this card.
        checkPlayCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                yesBtn.requestFocus();
                JRootPane rootPane = yesBtn.getRootPane();
                rootPane.setDefaultButton(yesBtn);
                return;
            }
        });

        return checkPlayCard;
    }

    /** Returns an initialized replay check card. */
    private JPanel createCheckReplayCard()
    {
        JPanel checkReplayCard = new JPanel();
        checkReplayCard.setLayout(new BorderLayout(0, 6));
        checkReplayCard.add(createCenteredLabel("AudioSetupWizard.checkReplayTitle"), BorderLayout.NORTH);

        final JPanel body = createCenterPanel();
        checkReplayCard.add(body, BorderLayout.CENTER);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel buttonPanel = createButtonPanel();
        checkReplayCard.add(buttonPanel, BorderLayout.SOUTH);

        JPanel text = createTextPanel(i18n.getString(
                StringsProperties.AUDIOSETUPWIZARD_CHECKREPLAYTEXT));
        body.add(text);

        final JButton yesBtn = new JButton(YES_BTN_LABEL);
        buttonPanel.add(yesBtn);
        buttonList.add(yesBtn);
        updatePreferredBtnSize(yesBtn);
        yesBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Yes fixes the current mike slider value as mikeFinalGain, applied by run after
                // the dialog closes, and moves on to Finale.
                mikeFinalGain = mikeGainSlider.getValue();
                showCard0("Finale");
                return;
            }
        });

        JButton noBtn = new JButton(NO_BTN_LABEL);
        buttonPanel.add(noBtn);
        buttonList.add(noBtn);
        updatePreferredBtnSize(noBtn);
        noBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // No leads to the record help card, whose text run chose to match whether input
                // selection is available.
                showCard0("HelpRecord");
                return;
            }
        });

        checkReplayCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                yesBtn.requestFocus();
                JRootPane rootPane = yesBtn.getRootPane();
                rootPane.setDefaultButton(yesBtn);
                return;
            }
        });

        return checkReplayCard;
    }

    /** Returns an initialized finale card. */
    private JPanel createFinaleCard()
    {
        JPanel finaleCard = new JPanel();
        finaleCard.setLayout(new BorderLayout(0, 6));
        finaleCard.add(createCenteredLabel("AudioSetupWizard.finaleTitle"),
                BorderLayout.NORTH);

        final JPanel body = createCenterPanel();
        finaleCard.add(body, BorderLayout.CENTER);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel buttonPanel = createButtonPanel();
        finaleCard.add(buttonPanel, BorderLayout.SOUTH);

        JPanel text = createTextPanel(i18n.getString(
                        StringsProperties.AUDIOSETUPWIZARD_FINALETEXT));
        body.add(text);

        final JButton okBtn = new JButton(OK_BTN_LABEL);
        buttonPanel.add(okBtn);
        buttonList.add(okBtn);
        updatePreferredBtnSize(okBtn);
        // Finale's OK hides the dialog directly instead of sending EV_TERMINATE; it is reached
        // from CheckReplay, which is shown after the machine has returned to ST_IDLE.
        okBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
                return;
            }
        });

        finaleCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                okBtn.requestFocus();
                JRootPane rootPane = okBtn.getRootPane();
                rootPane.setDefaultButton(okBtn);
                return;
            }
        });
        
        return finaleCard;
    }

    /** Returns an initialized help card presented when playback is not heard. */
    private JPanel createHelpPlayCard()
    {
        JPanel helpPlayCard = new JPanel();
        helpPlayCard.setLayout(new BorderLayout(0, 6));
        helpPlayCard.add(createCenteredLabel("AudioSetupWizard.helpPlayTitle"), BorderLayout.NORTH);

        helpPlayCardBody = createCenterPanel();
        helpPlayCard.add(helpPlayCardBody, BorderLayout.CENTER);
        helpPlayCardBody.setLayout(new BoxLayout(helpPlayCardBody,
                BoxLayout.Y_AXIS));

        JPanel buttonPanel = createButtonPanel();
        helpPlayCard.add(buttonPanel, BorderLayout.SOUTH);

        // Both texts are built here but neither is added; run places the dynamic text in the body
        // when an output selection panel exists and the static text otherwise, clearing the body
        // first.
        helpPlayTextDynamic = createTextPanel(i18n.getString(
                StringsProperties.AUDIOSETUPWIZARD_HELPPLAYTEXTDYNAMIC));
        helpPlayTextStatic = createTextPanel(i18n.getString(
                StringsProperties.AUDIOSETUPWIZARD_HELPPLAYTEXTSTATIC));

        final JButton tryAgainBtn = new JButton(TRY_AGAIN_BTN_LABEL);
        buttonPanel.add(tryAgainBtn);
        buttonList.add(tryAgainBtn);
        updatePreferredBtnSize(tryAgainBtn);
        // Try again returns to device selection when the engine supplied an output panel,
        // otherwise straight to the play card, whose componentShown resets its buttons.
        tryAgainBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showCard0((outputSelectionSupported) ? "SelectOutput" : "Play");
                return;
            }
        });

        JButton cancelBtn = new JButton(CANCEL_BTN_LABEL);
        buttonPanel.add(cancelBtn);
        buttonList.add(cancelBtn);
        updatePreferredBtnSize(cancelBtn);
        // Cancel sends EV_TERMINATE; the machine is idle on this card, so that hides the dialog.
        cancelBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateState(EV_TERMINATE, null);
                return;
            }
        });

        helpPlayCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                tryAgainBtn.requestFocus();
                JRootPane rootPane = tryAgainBtn.getRootPane();
                rootPane.setDefaultButton(tryAgainBtn);
                return;
            }
        });

        return helpPlayCard;
    }

    /** Returns an initialized help card presented when recording fails. */
    private JPanel createHelpRecordCard()
    {
        JPanel helpRecordCard = new JPanel();
        helpRecordCard.setLayout(new BorderLayout(0, 6));
        helpRecordCard.add(createCenteredLabel("AudioSetupWizard.helpRecordTitle"), BorderLayout.NORTH);

        helpRecordCardBody = createCenterPanel();
        helpRecordCard.add(helpRecordCardBody, BorderLayout.CENTER);
        helpRecordCardBody.setLayout(new BoxLayout(helpRecordCardBody, BoxLayout.Y_AXIS));

        JPanel buttonPanel = createButtonPanel();
        helpRecordCard.add(buttonPanel, BorderLayout.SOUTH);

        // As on the play help card, run picks one of these two texts each time it starts, based on
        // whether input selection is available.
        helpRecordTextDynamic = createTextPanel(i18n.getString(
                        StringsProperties.AUDIOSETUPWIZARD_HELPRECORDTEXTDYNAMIC));
        helpRecordTextStatic = createTextPanel(i18n.getString(
                        StringsProperties.AUDIOSETUPWIZARD_HELPRECORDTEXTSTATIC));

        final JButton tryAgainBtn = new JButton(TRY_AGAIN_BTN_LABEL);
        buttonPanel.add(tryAgainBtn);
        buttonList.add(tryAgainBtn);
        updatePreferredBtnSize(tryAgainBtn);
        // Try again clears the mike meter and returns to input selection when available, otherwise
        // to the record card.
        tryAgainBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                mikeVUMeter.clearValue();
                showCard0( inputSelectionSupported ? "SelectInput" : "Record");
                return;
            }
        });

        JButton cancelBtn = new JButton(CANCEL_BTN_LABEL);
        buttonPanel.add(cancelBtn);
        buttonList.add(cancelBtn);
        updatePreferredBtnSize(cancelBtn);
        // Cancel ends the wizard through the state machine, which is idle on this card and so
        // hides the dialog.
        cancelBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateState(EV_TERMINATE, null);
                return;
            }
        });

        helpRecordCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                tryAgainBtn.requestFocus();
                JRootPane rootPane = tryAgainBtn.getRootPane();
                rootPane.setDefaultButton(tryAgainBtn);
                return;
            }
        });

        return helpRecordCard;
    }

    /**
     * Returns an initialized card for playing the setup audio.  This card
     * holds the speaker volume controls.
     */
    private JPanel createPlayCard()
    {
        JPanel playCard = new JPanel();
        playCard.setLayout(new BorderLayout(0, 6));
        playCard.add(createCenteredLabel("AudioSetupWizard.playTitle"), BorderLayout.NORTH);

        final JPanel body = createCenterPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        playCard.add(body, BorderLayout.CENTER);

        JPanel buttonPanel = createButtonPanel();
        playCard.add(buttonPanel, BorderLayout.SOUTH);

        final JPanel text = createTextPanel(i18n.getString(StringsProperties.AUDIOSETUPWIZARD_PLAYTEXT));
        body.add(text);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));

        spkrTitle = new JLabel(i18n.getString(
                StringsProperties.AUDIOBEAN_SPEAKERBORDER), SwingConstants.CENTER);
        spkrTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        controlPanel.add(spkrTitle);
        controlPanel.add(Box.createVerticalStrut(6));

        // A one-channel speaker meter; playTimerTask feeds it decoded samples on channel SPKR_CHN
        // while the state is ST_PLAYING.
        playVUMeter = new SpkrVUMeter(1);
        controlPanel.add(playVUMeter);
        playVUMeter.setRange(32768);
        controlPanel.add(Box.createVerticalStrut(6));

        spkrVolSlider = new JSlider();
        controlPanel.add(spkrVolSlider);
        // Slider changes reach the engine immediately, so the user hears the new volume while the
        // clip is still playing.
        spkrVolSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                engine.setSpkrVolume(spkrVolSlider.getValue());
                return;
            }
        });
        // Associates the title with the slider so assistive technology and mnemonics treat the
        // label as naming it.
        spkrTitle.setLabelFor(spkrVolSlider);

        body.add(Box.createGlue());
        body.add(controlPanel);
        body.add(Box.createGlue());

        playStartBtn = new JToggleButton(PLAY_BTN_LABEL);
        buttonPanel.add(playStartBtn);
        buttonList.add(playStartBtn);
        playStartBtn.setIcon(PLAY_BTN_ICON);
        updatePreferredBtnSize(playStartBtn);
        // Only selection acts: start is disabled, EV_START_PLAYING is sent, stop is activated and
        // focus moves to the slider so its keyboard bindings adjust volume during playback. Start
        // stays disabled until the card is shown again.
        playStartBtn.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (playStartBtn.isSelected())
                {
                    playStartBtn.setEnabled(false);
                    updateState(EV_START_PLAYING, null);
                    playStopBtn.setFocusable(true);
                    playStopBtn.setActionEnabled(true);
                    spkrVolSlider.requestFocus();
                }

                return;
            }
        });

        playStopBtn = new NullableActionButton(STOP_BTN_LABEL);
        buttonPanel.add(playStopBtn);
        buttonList.add(playStopBtn);
        playStopBtn.setIcon(StopBtnIcon);
        updatePreferredBtnSize(playStopBtn);
        // Stop sends EV_STOP_PLAYING, which only empties the queue; the card changes once
        // playTimerTask notices the empty queue and reports EV_PLAYING_DONE about half a second
        // later.
        playStopBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateState(EV_STOP_PLAYING, null);
                playStopBtn.setActionEnabled(false);
                return;
            }
        });

        // Each showing resets the decoder and the meter and returns the buttons to start-ready, so
        // a replayed visit starts from a clean state.
        playCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                codec.resetDecoder();
                playStartBtn.setEnabled(true);
                playStartBtn.setSelected(false);
                playStopBtn.setActionEnabled(false);
                playStopBtn.setFocusable(false);
                playVUMeter.clearValue();
                playStartBtn.requestFocus();
                return;
            }
        });

        // Same widening rule as on the record card: text narrower than its body is widened to the
        // body width minus TEXT_RESIZE.
        text.addComponentListener(new ComponentAdapter()
        {
        	@Override
            public void componentResized(ComponentEvent e)
            {
                if (text.getSize().width < body.getSize().width)
                {
                    text.setSize(new Dimension(
                            body.getSize().width - TEXT_RESIZE,
                            text.getSize().height));
                }
            }
        });

        // Before Java 1.5, focus the play button whenever the card becomes showing
        if (!Platform.checkJavaVersion("1.5+"))
        {
            // The flag test is needed because hierarchy events also report parent and
            // displayability changes; focus is moved only when the card has just become showing.
            playCard.addHierarchyListener(new HierarchyListener()
            {
                public void hierarchyChanged(HierarchyEvent he)
                {
                    long flags = he.getChangeFlags();
                    if (((flags & HierarchyEvent.SHOWING_CHANGED) != 0) 
                            && (playCard.isShowing()))
                    {
                        playStartBtn.requestFocus();
                    }
                }
            });
        }
        // Enter clicks start while it is enabled and stop otherwise, the same rule the record and
        // replay cards use.
        final ActionListener enterAction = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                if (playStartBtn.isEnabled())
                {
                    playStartBtn.doClick();
                }
                else
                {
                    playStopBtn.doClick();
                }
            }
        };
        KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        playCard.registerKeyboardAction(enterAction, enterKey,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        return playCard;
    }

    /** Returns an initialized card for replaying the recorded audio segment. */
    private JPanel createReplayCard()
    {
        JPanel replayCard = new JPanel();
        replayCard.setLayout(new BorderLayout(0, 6));
        replayCard.add(createCenteredLabel("AudioSetupWizard.replayTitle"), BorderLayout.NORTH);

        final JPanel body = createCenterPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        replayCard.add(body, BorderLayout.CENTER);

        JPanel buttonPanel = createButtonPanel();
        replayCard.add(buttonPanel, BorderLayout.SOUTH);

        final JPanel text = createTextPanel(i18n.getString(StringsProperties.AUDIOSETUPWIZARD_REPLAYTEXT));
        body.add(text);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));

        // Assigns spkrTitle again, replacing the play card's label in that field; setupWizard
        // therefore sizes this replay card label.
        spkrTitle = new JLabel(i18n.getString(
                StringsProperties.AUDIOBEAN_SPEAKERBORDER), SwingConstants.CENTER);
        spkrTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        controlPanel.add(spkrTitle);
        controlPanel.add(Box.createVerticalStrut(6));

        // Fed by playTimerTask with the replayed recording while the state is ST_REPLAYING.
        replayVUMeter = new SpkrVUMeter(1);
        controlPanel.add(replayVUMeter);
        replayVUMeter.setRange(32768);
        body.add(Box.createGlue());
        body.add(controlPanel);
        body.add(Box.createGlue());

        replayStartBtn = new JToggleButton(PLAY_BTN_LABEL);
        buttonPanel.add(replayStartBtn);
        buttonList.add(replayStartBtn);
        replayStartBtn.setIcon(PLAY_BTN_ICON);
        updatePreferredBtnSize(replayStartBtn);
        // Starts replay of whatever the last wizard recording left in audioOutQueue; focus goes to
        // stop because this card has no slider.
        replayStartBtn.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (replayStartBtn.isSelected())
                {
                    replayStartBtn.setEnabled(false);
                    updateState(EV_START_REPLAYING, null);
                    replayStopBtn.setFocusable(true);
                    replayStopBtn.setActionEnabled(true);
                    replayStopBtn.requestFocus();
                }

                return;
            }
        });

        replayStopBtn = new NullableActionButton(STOP_BTN_LABEL);
        buttonPanel.add(replayStopBtn);
        buttonList.add(replayStopBtn);
        replayStopBtn.setIcon(StopBtnIcon);
        updatePreferredBtnSize(replayStopBtn);
        // Stop replay only empties the queue; the switch to CheckReplay follows when playTimerTask
        // reports EV_PLAYING_DONE.
        replayStopBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateState(EV_STOP_REPLAYING, null);
                replayStopBtn.setActionEnabled(false);
                return;
            }
        });

        // Each showing resets the decoder so the recorded packets decode from a fresh state, and
        // returns the buttons to start-ready.
        replayCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                codec.resetDecoder();
                replayStartBtn.setEnabled(true);
                replayStartBtn.setSelected(false);
                replayStopBtn.setFocusable(false);
                replayStopBtn.setActionEnabled(false);
                replayVUMeter.clearValue();
                replayStartBtn.requestFocus();
                return;
            }
        });

        text.addComponentListener(new ComponentAdapter()
        {
        	@Override
            public void componentResized(ComponentEvent e)
            {
                if (text.getSize().width < body.getSize().width)
                {
                    text.setSize(new Dimension(
                            body.getSize().width - TEXT_RESIZE,
                            text.getSize().height));
                }
            }
        });

        final ActionListener enterAction = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                if (replayStartBtn.isEnabled())
                {
                    replayStartBtn.doClick();
                }
                else
                {
                    replayStopBtn.doClick();
                }
            }
        };
        KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        replayCard.registerKeyboardAction(enterAction, enterKey,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        return replayCard;
    }

    /** Returns an initialized card for selecting the input device. */
    private JPanel createSelectInputCard()
    {
        JPanel selectInputCard = new JPanel();
        selectInputCard.setLayout(new BorderLayout(0, 6));
        selectInputCard.add(createCenteredLabel("AudioSetupWizard.selectInputTitle"), BorderLayout.NORTH);

        JPanel body = createCenterPanel();
        selectInputCard.add(body, BorderLayout.CENTER);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        final JPanel buttonPanel = createButtonPanel();
        selectInputCard.add(buttonPanel, BorderLayout.SOUTH);

        final JButton okBtn = new JButton(OK_BTN_LABEL);
        buttonPanel.add(okBtn);
        buttonList.add(okBtn);
        updatePreferredBtnSize(okBtn);
        // OK moves on to recording; run also attaches a listener to this button that applies the
        // engine panel's device choice.
        okBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showCard0("Record");
                return;
            }
        });

        JButton cancelBtn = new JButton(CANCEL_BTN_LABEL);
        buttonPanel.add(cancelBtn);
        buttonList.add(cancelBtn);
        updatePreferredBtnSize(cancelBtn);
        cancelBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateState(EV_TERMINATE, null);
                return;
            }
        });

        // inputSelectionPanel is set by run before the dialog appears; focus goes to the engine's
        // panel and OK becomes the default button, so Enter confirms the choice.
        selectInputCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                inputSelectionPanel.getSelectionPanel().requestFocus();
                okBtn.getRootPane().setDefaultButton(okBtn);
                return;
            }
        });

        // Connect the device selection panel to this card
        inputSelectionPanelOkBtn = okBtn;
        // run adds the engine's input panel into this body, and removes it again after the dialog,
        // through inputSelectionPanelParent; the OK button is kept so run can attach the apply
        // action.
        inputSelectionPanelParent = body;

        return selectInputCard;
    }

    /** Returns an initialized card for selecting the output device. */
    private JPanel createSelectOutputCard()
    {
        JPanel selectOutputCard = new JPanel();
        selectOutputCard.setLayout(new BorderLayout(0, 6));
        selectOutputCard.add(createCenteredLabel("AudioSetupWizard.selectOutputTitle"), BorderLayout.NORTH);

        JPanel body = createCenterPanel();
        selectOutputCard.add(body, BorderLayout.CENTER);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        final JPanel buttonPanel = createButtonPanel();
        selectOutputCard.add(buttonPanel, BorderLayout.SOUTH);

        final JButton okBtn = new JButton(OK_BTN_LABEL);
        buttonPanel.add(okBtn);
        buttonList.add(okBtn);
        updatePreferredBtnSize(okBtn);
        // OK resumes the speaker output that run suspended while the output device was chosen,
        // then shows the play card.
        okBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                engine.resumeSpkr();        // start speaker output, if possible
                showCard0("Play");
                return;
            }
        });

        JButton cancelBtn = new JButton(CANCEL_BTN_LABEL);
        buttonPanel.add(cancelBtn);
        buttonList.add(cancelBtn);
        updatePreferredBtnSize(cancelBtn);
        // Cancel resumes the suspended speaker before ending the wizard, since EV_TERMINATE does
        // not touch speaker output.
        cancelBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                engine.resumeSpkr();        // start speaker output, if possible
                updateState(EV_TERMINATE, null);
                return;
            }
        });

        selectOutputCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                outputSelectionPanel.getSelectionPanel().requestFocus();
                okBtn.getRootPane().setDefaultButton(okBtn);
                return;
            }
        });

        // Connect the device selection panel to this card
        outputSelectionPanelOkBtn = okBtn;
        // run places the engine's output panel into this body and removes it after the dialog,
        // through outputSelectionPanelParent.
        outputSelectionPanelParent = body;

        return selectOutputCard;
    }

    /** Returns an initialized panel presenting the given message. */
    private JPanel createTextPanel(String text)
    {
        // Delegates with wrap set to false; both variants build the same layout.
        return createTextPanel(text, false);
    }

    /** Returns an initialized panel presenting the given message. */
    private JPanel createTextPanel(String text, boolean wrap)
    {
        // The label wraps its text at MAX_TEXT_WIDTH pixels.
        MultilineLabel label = new MultilineLabel(text, MAX_TEXT_WIDTH);

        // When Platform.usingScreenReader() returns 1 or -1 the label is made focusable, so
        // keyboard focus can land on the text.
        if (Platform.usingScreenReader() == 1 ||
            Platform.usingScreenReader() == -1)
        {
            label.setFocusable(true);
        }

        // The FlowLayout inner panel keeps the label at its preferred size and centred across;
        // glue above and below centres it vertically in the BoxLayout column.
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        innerPanel.add(label);

        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
        outerPanel.add(Box.createGlue());
        outerPanel.add(innerPanel);
        outerPanel.add(Box.createGlue());
        return outerPanel;
    }

    /**
     * If peak limiting is enabled and the number of peaked samples in the
     * specified frame exceeds our threshold, lowers the mike gain slider.
     *
     * @param   samples
     *          PCM audio samples (presumably in context of a channel having
     *          peak level 32,768).
     */
    private void adjustMikePeak(short[] samples)
    {
        // Nothing is adjusted unless audioBean has the peak limiter enabled.
        if (!audioBean.getEnablePeakLimiter())
        {
            return;
        }

        int peakedCount = 0;
        // Samples whose magnitude exceeds this are counted as peaked.
        final int peakLimit = 32112;

        for (int i = 0; i < samples.length; i++)
        {
            // The negation happens in int arithmetic, so -32768 becomes 32768 without overflow and
            // is counted as peaked.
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

        // More than five peaked samples in one batch lowers the slider by two, e.g. 50 to 48; the
        // slider's change listener then lowers the engine gain, and JSlider keeps the value within
        // its minimum.
        if (peakedCount > 5)
        {
            // The slider is a Swing component, so the change is posted to the Swing thread instead
            // of being made on the caller's thread.
            SwingRunnerSupport.invokeLater(new Runnable()
            {
                public void run()
                {
                    int value = mikeGainSlider.getValue() - 2;
                    mikeGainSlider.setValue(value);
                    return;
                }
            });
        }

        return;
    }

    /** Returns a multi-line summary of recent event history. */
    private String formatEventHistory()
    {
        String msg = "Recent Event History:\n";
        int oldestIdx = 0;
        long prevTime = 0;
        int retainedCnt = eventHistCnt;

        // Once more than EVENT_HIST_LEN events were recorded the oldest slot is the next to be
        // overwritten, e.g. 250 events give oldestIdx 50 and print slots 50 to 99 then 0 to 49;
        // with 100 or fewer, slot 0 is oldest.
        if (retainedCnt > EVENT_HIST_LEN)
        {
            oldestIdx = eventHistCnt % EVENT_HIST_LEN;
            retainedCnt = EVENT_HIST_LEN;
        }

        int histIdx = oldestIdx;

        for (int retainedIdx = 0; retainedIdx < retainedCnt; retainedIdx++)
        {
            msg += "  ";

            // The first line shows milliseconds since class load; each later line shows the gap
            // since the previous event with a leading plus.
            if (retainedIdx == 0)
            {
                msg += eventHistTimes[histIdx] - LOAD_TIME;
            }
            else
            {
                msg += "+" + (eventHistTimes[histIdx] - prevTime);
            }

            msg += ": " + getEventName(eventHistEvents[histIdx]) +
                   " in " + getStateName(eventHistStates[histIdx]) + "\n";
            prevTime = eventHistTimes[histIdx];
            // Wraps from slot 99 back to slot 0.
            histIdx = (histIdx + 1) % EVENT_HIST_LEN;
        }

        return msg;
    }

    /** Discards the audio pending playback. */
    private void flushAudioOutQueue()
    {
        Debug.lockEnter(this, "flushAudioOutQueue", "audioOutQueue", audioOutQueue);

        // Clearing under the queue's monitor keeps it from overlapping playTimerTask, which
        // removes and decodes packets under the same lock; the next task run sees an empty queue
        // and finishes playback.
        synchronized (audioOutQueue)
        {
            audioOutQueue.clear();
        }

        Debug.lockLeave(this, "flushAudioOutQueue", "audioOutQueue", audioOutQueue);
        return;
    }

    /** Translates event code to event name. */
    private String getEventName(int event)
    {
        // Out-of-range codes still produce a readable label, so logging an unexpected event cannot
        // index past the array.
        return (event >= 0 && event < DECODE_EVENT.length) ?
               DECODE_EVENT[event] : ("Event #" + event);
    }

    /** Translates state ID to state name. */
    private String getStateName(int state)
    {
        return (state >= 0 && state < DECODE_STATE.length) ?
               DECODE_STATE[state] : ("State #" + state);
    }

    /** Loads the setup audio resource into the audio output queue. */
    private void loadSetupAudio()
    {
        // The resource is loaded and split only on the first call; later calls just refill
        // audioOutQueue from the cached pieces.
        if (setupAudio == null)
        {
            setupAudio = new LinkedList();

            try
            {
                byte[] audio = new Resource(this, i18n.getString(
                        StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIO)).load();

                // Falls back to the backup resource when the first one cannot be loaded.
                if (audio == null)
                {
                    audio = new Resource(this, i18n.getString(
                            StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIOBACKUP)).load();
                }

                // Neither resource could be loaded; the exception is caught below and logged.
                if (audio == null)
                {
                    throw new RuntimeException("Cannot find setup prerecorded audio");
                }

                // The clip is cut into pieces of at most 216 bytes, each later passed on its own
                // to codec.decode; e.g. a 500-byte resource yields pieces of 216, 216 and 68
                // bytes.
                final int MaxPieceSize = 216;

                for (int i = 0; i < audio.length; i += MaxPieceSize)
                {
                    int pieceSize = audio.length - i;

                    if (pieceSize > MaxPieceSize)
                    {
                        pieceSize = MaxPieceSize;
                    }

                    byte[] piece = new byte[pieceSize];
                    System.arraycopy(audio, i, piece, 0, pieceSize);
                    setupAudio.addLast(piece);
                }
            }
            catch (Throwable t)
            {
                // setupAudio stays the empty list created above, so later calls neither retry the
                // load nor queue anything to play.
                LogSupport.exception(this, "loadSetupAudio", t, false);
            }
        }

        // Copies references to the cached pieces so playback can consume audioOutQueue while
        // setupAudio stays whole for the next play.
        audioOutQueue.clear();
        Iterator iterator = setupAudio.iterator();

        while (iterator.hasNext())
        {
            audioOutQueue.addLast(iterator.next());
        }

        return;
    }

    /**
     * Records mike samples while a test recording is made; otherwise passes
     * samples and mike start/stop notifications to updateState.
     */
    public void onInput(InputEvent ie)
    {
        // Kinds 3, 4 and 5 are mike samples, start and stop, as the case comments say; any other
        // kind is logged as an error and otherwise ignored.
        switch (ie.getKind())
        {
            case 3 :    // mike samples
                // In test-recording mode samples bypass the state machine and go straight to
                // recordSamples' test branch.
                if (!recordingTestAudio)
                {
                    updateState(EV_MIKE_SAMPLES, ie);
                }
                else
                {
                    recordSamples(ie);
                }
                break;

            // Start and stop notifications are dropped during a test recording, so the wizard's
            // machine is left untouched.
            case 4 :    // mike started
                if (!recordingTestAudio)
                {
                    updateState(EV_MIKE_STARTED, ie);
                }
                
                break;

            case 5 :    // mike stopped
                if (!recordingTestAudio)
                {
                    updateState(EV_MIKE_STOPPED, ie);
                }
                
                break;

            default :
                String msg = "Invalid InputEvent kind: " + ie.getKind();
                LogSupport.exception(this, "onInput",
                                     new RuntimeException(msg), false);
                break;
        }
    }

    /** Initializes a timer that plays the data in the audio queue. */
    private void playAudioQueue(boolean flushOutput)
    {
        // playStartTime of 0 tells playTimerTask to stamp the start time on its first run;
        // playComplete false marks playback as in progress.
        playComplete = false;
        playSampleCnt = 0;
        playStartTime = 0;

        // Wizard play and replay pass true to drop whatever the engine still holds; test playback
        // passes false.
        if (flushOutput)
        {
            engine.flushOutput();
        }

        // The first task run happens 120 ms later on the timer's own thread.
        playTimer.scheduleIn(WIZARD_AUDIO_PACKET_MILLIS / 2);
        return;
    }

    /**
     * Decodes queued audio and plays it, staying at most half a second ahead
     * of real time.  Reschedules itself until the queue has been played out.
     */
    private void playTimerTask()
    {
        // Prevents overlap when the timer fires while an earlier run is still decoding; playAudio
        // and run also read this flag to refuse starting while playback is in progress.
        if (playTimerTaskActive)
        {
            LogSupport.message(this, "playTimerTask", "Already playing");
            return;
        }

        playTimerTaskActive = true;
        Debug.lockEnter(this, "playTimerTask", "audioOutQueue", audioOutQueue);

        synchronized (audioOutQueue)
        {
            // With the decoder closed nothing can be decoded, so the task stops without
            // rescheduling; a test playback also gets its cleanup.
            if (!codec.isDecoderOpen())
            {
                LogSupport.error(this, "playTimerTask", "Decoder is not open?");
                playTimerTaskActive = false;

                if (playingTestAudio)
                {
                    playbackCleanup();
                }

                return;
            }

            // Stamped on the first run only, so all pacing is measured from when playback actually
            // began.
            if (playStartTime == 0)
            {
                playStartTime = Platform.currentTimeMillis();

                if (playingTestAudio)
                {
                    LogSupport.message(this, "playTimerTask", "Starting playback");
                }
            }

            // Decodes while the audio handed to the engine ends no more than 500 ms past now. E.g.
            // started at T with 4000 samples (500 ms) played, at time T the end T+500 is not
            // beyond T+500, so one more packet is decoded; then the loop waits for a later run.
            while (!audioOutQueue.isEmpty() &&
                   playStartTime + (playSampleCnt / SAMPS_PER_MILLI) <=
                   (Platform.currentTimeMillis() + 500L))
            {
                final byte[] ecelpData;
                ecelpData = (byte[])audioOutQueue.removeFirst();

                final short[] samples;
                samples = codec.decode(ecelpData);

                // The VU meters exist only after setupWizard has run, so test playback leaves them
                // alone; the wizard shows play levels on the play card and replay levels on the
                // replay card.
                if (!playingTestAudio && state ==  ST_PLAYING)
                {
                    playVUMeter.processSamples(SPKR_CHN, samples);
                }
                else if (!playingTestAudio && state == ST_REPLAYING)
                {
                    replayVUMeter.processSamples(SPKR_CHN, samples);
                }

                // playSampleCnt grows by the decoded length, which drives both the pacing test
                // above and the completion test below.
                engine.playCustomSound(samples);
                playSampleCnt += samples.length;
            }

            // Playback counts as complete only once the queue is empty and 500 ms have passed
            // beyond the audio's nominal end, e.g. 80000 samples started at T complete after
            // T+10500.
            if (audioOutQueue.isEmpty())
            {
                playComplete = Platform.currentTimeMillis() >
                   (playStartTime + (playSampleCnt / SAMPS_PER_MILLI) + 500L);
            }
        }

        Debug.lockLeave(this, "playTimerTask", "audioOutQueue", audioOutQueue);

        // Test playback just closes the decoder; wizard playback clears ignoreTimeOut and reports
        // EV_PLAYING_DONE; otherwise the task runs again in 120 ms.
        if (playingTestAudio && playComplete)
        {
            LogSupport.message(this, "playTimerTask", "Done playing");
            playbackCleanup();
        }
        else if (playComplete)
        {
            ignoreTimeOut = false;
            updateState(EV_PLAYING_DONE, null);
        }
        else
        {
            playTimer.scheduleIn(WIZARD_AUDIO_PACKET_MILLIS / 2);
        }

        playTimerTaskActive = false;
        return;
    }

    /** Stop watchdog timer. */
    private void quenchWatchdog()
    {
        // Set first so an EV_TIMEOUT from a timer that already fired but is still waiting for
        // stateLock is discarded; cancel's result only changes which message is logged.
        ignoreTimeOut = true;

        if (watchdogTimer.cancel())
        {
            stateMessage("Watchdog timer quenched");
        }
        else
        {
            stateMessage("Unable to quench watchdog timer");
        }

        return;
    }

    /** Initiates the process of releasing the resource. */
    private void releaseMike()
    {
        // Cleared so that EV_MIKE_STOPPED is accepted for this release; only a release timeout
        // sets it again.
        timedOutReleasingMike = false;

        // Debug switches simulate faulty engines: SUPPRESS never asks for the stop, so only the
        // watchdog ends the wait; STALL asks 100 ms after the 5000 ms watchdog, so the timeout
        // wins; DELAY asks at 5000 ms under a 10000 ms watchdog, so the stop normally arrives
        // first.
        if (AudioDebug.SUPPRESS_MIKE_RELEASE.isEnabled())
        {
            startWatchdog(WATCHDOG_DELAY);
            stateMessage("Suppressing engine.forceStopInput()");
        }
        else if (AudioDebug.STALL_MIKE_RELEASE.isEnabled())
        {
            startWatchdog(WATCHDOG_DELAY);

            LightweightTimer stallTimer = new LightweightTimer(new Runnable()
            {
                public void run()
                {
                    stateMessage("Calling engine.forceStopInput()");
                    engine.forceStopInput();
                    return;
                }
            });

            stallTimer.scheduleIn(WATCHDOG_DELAY + 100);
        }
        else if (AudioDebug.DELAY_MIKE_RELEASE.isEnabled())
        {
            startWatchdog(WATCHDOG_DELAY << 1);

            LightweightTimer stallTimer = new LightweightTimer(new Runnable()
            {
                public void run()
                {
                    stateMessage("Calling engine.forceStopInput()");
                    engine.forceStopInput();
                    return;
                }
            });

            stallTimer.scheduleIn(WATCHDOG_DELAY);
        }
        else
        {
            // Arming the watchdog before forceStopInput means an EV_MIKE_STOPPED raised during
            // that call already finds a timer to quench.
            startWatchdog(WATCHDOG_DELAY);
            stateMessage("Calling engine.forceStopInput()");
            engine.forceStopInput();
        }

        return;
    }

    /** Initiates the process of requesting a mike resource. */
    private void requestMike()
    {
        // Cleared so that a grant for this request is accepted; only a request timeout sets it
        // again.
        timedOutRequestingMike = false;

        // Same debug scheme as releaseMike, plus DENY, which fakes a refusal by sending
        // EV_MIKE_STOPPED 2500 ms after the request, half the watchdog delay.
        if (AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled())
        {
            startWatchdog(WATCHDOG_DELAY);
            stateMessage("Suppressing engine.startInput()");
        }
        else if (AudioDebug.DENY_MIKE_REQUEST.isEnabled())
        {
            startWatchdog(WATCHDOG_DELAY);

            LightweightTimer denyTimer = new LightweightTimer(new Runnable()
            {
                public void run()
                {
                    stateMessage("Faking mike request denial");
                    updateState(EV_MIKE_STOPPED, null);
                    return;
                }
            });

            denyTimer.scheduleIn(WATCHDOG_DELAY >> 1);
        }
        else if (AudioDebug.STALL_MIKE_REQUEST.isEnabled())
        {
            startWatchdog(WATCHDOG_DELAY);

            LightweightTimer stallTimer = new LightweightTimer(new Runnable()
            {
                public void run()
                {
                    stateMessage("Calling engine.startInput()");
                    engine.startInput();
                    return;
                }
            });

            stallTimer.scheduleIn(WATCHDOG_DELAY + 100);
        }
        else if (AudioDebug.DELAY_MIKE_REQUEST.isEnabled())
        {
            startWatchdog(WATCHDOG_DELAY << 1);

            LightweightTimer stallTimer = new LightweightTimer(new Runnable()
            {
                public void run()
                {
                    stateMessage("Calling engine.startInput()");
                    engine.startInput();
                    return;
                }
            });

            stallTimer.scheduleIn(WATCHDOG_DELAY);
        }
        else
        {
            // Normal path: the watchdog is armed before startInput so a grant reported during the
            // call can quench it.
            startWatchdog(WATCHDOG_DELAY);
            stateMessage("Calling engine.startInput()");
            engine.startInput();
        }

        return;
    }

    /**
     * Plays either the prerecorded setup audio or the recorded test audio.
     *
     * @param   engine
     *          engine from which to get sound resources
     *
     * @param   audioBean
     *          audio facade object
     *
     * @param   useCannedAudio
     *          true to play the prerecorded setup audio
     */
    public void playAudio(AudioEngine engine, AudioBean audioBean,
                          boolean useCannedAudio)
    {
        // Refuses while test playback or any play timer task is in progress.
        if (playingTestAudio || playTimerTaskActive)
        {
            LogSupport.message(this, "playAudio",
                               "Already playing audio");
            return;
        }

        // Replaying a recording is refused while that recording is still being made.
        if (!useCannedAudio && recordingTestAudio)
        {
            LogSupport.message(this, "playAudio",
                               "Still recording. Press play first, THEN record.");
            return;
        }

        // Set before loading so a concurrent playAudio or run refuses, and so playTimerTask treats
        // this as test playback.
        playingTestAudio = true;

        if (useCannedAudio)
        {
            loadSetupAudio();
        }
        else
        {
            loadDynamicAudio();
        }

        // A fresh play timer is built because playAudio may be called without run, before
        // setupWizard has created one.
        playTimer = new LightweightTimer(new Runnable()
        {
            public void run()
            {
                playTimerTask();
                return;
            }
        });

        // If the decoder fails to open, playbackCleanup clears playingTestAudio; the timer still
        // starts, and playTimerTask, finding the decoder closed, stops without playing.
        try
        {
            if (!codec.openDecoder())
            {
                throw new RuntimeException("Cannot open decoder");
            }
        }
        catch (Throwable t)
        {
            LogSupport.exception(this, "playAudio", t, true);
            playbackCleanup();
        }

        // engine must be set before the timer runs playTimerTask, which hands decoded samples to
        // engine.playCustomSound.
        this.engine = engine;
        this.audioBean = audioBean;
        // Test playback does not flush the engine's pending output.
        playAudioQueue(false);
        return;
    }

    /** Closes the decoder after test audio playback. */
    private void playbackCleanup()
    {
        // Decoding in playTimerTask happens under the same lock
        synchronized (audioOutQueue)
        {
            codec.closeDecoder();
        }

        // Cleared after the decoder is closed, so a new playAudio can start only once decoding has
        // stopped.
        playingTestAudio = false;
        return;
    }

    /**
     * Initializes instance variable for recording audio.
     *
     * @param   engine
     *          engine from which to get sound resources
     *
     * @param   audioBean
     *          audioBean to notify of mike volume
     *
     * @return  true when ready to record
     */
    public boolean recordAudio(AudioEngine engine, AudioBean audioBean)
    {
        if (recordingTestAudio)
        {
            LogSupport.message(this, "recordAudio",
                               "Already recording audio");
            return false;
        }

        LogSupport.message(this, "recordAudio",
                           "Now recording audio. Make sure the MICROPHONE is ON!");
        // Set before the encoder opens, so onInput already routes samples to the test branch; if
        // opening fails, recordCleanup clears it again.
        recordingTestAudio = true;
        recordingLength = 0;
        // audioBean is stored before the try so recordCleanup can notify it even when the encoder
        // fails to open.
        this.engine = engine;
        this.audioBean = audioBean;

        try
        {
            if (!codec.openEncoder())
            {
                throw new RuntimeException("Cannot open encoder");
            }
        }
        catch (Throwable t)
        {
            LogSupport.exception(this, "recordAudio", t, true);
            recordCleanup();
            return false;
        }

        // Discards the previous test recording so loadDynamicAudio later copies only this one.
        synchronized (audioInQueue)
        {
            audioInQueue.clear();
        }

        return true;
    }

    /**
     * Encodes microphone samples.  During a test recording they go into the
     * audio input queue until the recording limit is reached; otherwise they
     * update the mike meter and go into the audio output queue.
     *
     * @param   ie
     *          input event providing audio samples from the microphone,
     *          assumed to be mono, PCM, 16bit, 8kHz.
     */
    public void recordSamples(InputEvent ie)
    {
        short[] samples = ie.getData();

        // Wizard path: level, peak check and encoding all happen on the caller's thread; only the
        // meter update is posted to Swing.
        if (!recordingTestAudio)
        {
            int level = AudioBean.volumeLevel(samples);
            adjustMikePeak(samples);

            SwingRunnerSupport.invokeLater(new Runnable()
            {
                public void run()
                {
                    mikeVUMeter.setValue(level);
                    return;
                }
            });

            // Wizard recordings are encoded straight into audioOutQueue, which EV_START_REPLAYING
            // then plays; encoding under that lock keeps it from overlapping playTimerTask's
            // decoding and the codec closing in run.
            synchronized (audioOutQueue)
            {
                byte[] ecelpData = codec.encode(samples);
                audioOutQueue.addLast(ecelpData);
            }
        }
        else
        {
            // Test path: packets go into audioInQueue, which loadDynamicAudio later copies for
            // playback.
            synchronized (audioInQueue)
            {
                byte[] ecelpData = codec.encode(samples);
                audioInQueue.addLast(ecelpData);
            }

            // recordingLength counts raw PCM samples, before encoding.
            recordingLength += samples.length;

            // The test is strict, so the recording stops on the first batch that pushes the total
            // above 96000; e.g. a total of 96160 logs 12.02 secs.
            if (recordingLength > (SAMPLE_RATE * RECORDING_SECS_DEFAULT))
            {
                LogSupport.message(this, "recordAudio", "...  ENOUGH RECORDING:  (" + recordingLength / SAMPLE_RATE + " secs)...");
                recordCleanup();
            }
        }

        return;
    }

    /** Copies the recorded test audio into the audio output queue. */
    private void loadDynamicAudio()
    {
        // Copies packet references and leaves audioInQueue intact, so the same test recording can
        // be played again.
        synchronized (audioInQueue)
        {
            audioOutQueue.clear();
            Iterator iterator = audioInQueue.iterator();

            while (iterator.hasNext())
            {
                audioOutQueue.addLast(iterator.next());
            }
        }

        return;
    }

    /**
     * Closes the encoder after a test recording.
     */
    private void recordCleanup()
    {
        // Closing under audioInQueue's lock waits out any encode in progress on the test branch,
        // which encodes under the same lock.
        synchronized (audioInQueue)
        {
            codec.closeEncoder();
        }

        // Notify the audio bean that recording is done
        audioBean.recordingComplete();
        // Cleared last, after audioBean has been told the recording is done.
        recordingTestAudio = false;
        return;
    }

    /**
     * Runs the audio setup wizard.  Does nothing while test audio is being
     * played or recorded.
     *
     * @param   engine
     *          engine implementing audio resources
     */
    public void run(AudioEngine engine, AudioBean audioBean)
    {
        // The wizard and test mode share the codec and queues, so run refuses while test audio is
        // playing or recording.
        if (playingTestAudio || playTimerTaskActive || recordingTestAudio)
        {
            LogSupport.message(this, "run",
                    "Audio is already being handled (if recording, MAKE SURE THE MICROPHONE IS ON)");
            return;
        }

        // engine and audioBean must be set before setupWizard, because createRecordCard reads
        // engine.useLegacy() and the range buttons write to audioBean.
        this.engine = engine;
        this.audioBean = audioBean;

        // setup the first time
        setupWizard();

        // Clicking the matching radio button both selects it and fires its ActionListener, which
        // writes the same setting back to audioBean; an already selected button is left alone.
        boolean wideRange = audioBean.getEnableBoostRestore();

        if (wideRange)
        {
            if (!wideRangeRadioButton.isSelected())
                wideRangeRadioButton.doClick();
        }
        else
        {
            if (!narrowRangeRadioButton.isSelected())
                narrowRangeRadioButton.doClick();
        }

        try
        {
            // The away property is raised for the whole run and lowered again in the finally
            // block.
            audioBean.setAudioSetupAwayProperty(true);
            // One dialog instance is reused, so each run starts with empty history, cleared
            // termination and timeout flags, and ST_IDLE.
            eventHistCnt = 0;
            terminating = false;
            timedOutReleasingMike = false;
            timedOutRequestingMike = false;
            setState(ST_IDLE);

            // Both codec directions stay open for the whole run; the cards' componentShown
            // handlers only reset them and the finally block closes them.
            if (!codec.openDecoder())
            {
                throw new RuntimeException("Cannot open decoder");
            }

            if (!codec.openEncoder())
            {
                throw new RuntimeException("Cannot open encoder");
            }

            // A negative gain disables the slider. Setting the value fires the change listener,
            // which passes it to the engine when it differs from the slider's current value.
            mikeFinalGain = engine.getMikeGain();

            // mikeFinalGain starts as the engine's gain, so the value is reapplied unchanged if
            // the user never confirms a new one.
            if (mikeFinalGain >= 0)
            {
                mikeGainSlider.setEnabled(true);
                mikeGainSlider.setValue(mikeFinalGain);
            }
            else
            {
                mikeGainSlider.setEnabled(false);
                mikeGainSlider.setValue(0);
            }

            // Same rule for the speaker: a negative volume disables the slider and leaves
            // spkrFinalVol negative, so it is not applied afterwards.
            spkrFinalVol = engine.getSpkrVolume();

            if (spkrFinalVol >= 0)
            {
                spkrVolSlider.setEnabled(true);
                spkrVolSlider.setValue(spkrFinalVol);
            }
            else
            {
                spkrVolSlider.setEnabled(false);
                spkrVolSlider.setValue(0);
            }

            // check for custom input selection
            inputSelectionPanel = engine.getInputDeviceSelectionPanel(inputSelectionPanelOkBtn,new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    return;
                }
            });

            // Pressing OK on the select-input card also applies the engine panel's device choice.
            inputSelectionPanelOkBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    inputSelectionPanel.apply();
                }
            });

            // Without a panel the select-input card is skipped and the help card shows the static
            // text; with one, the panel goes into the card's body and the dynamic help text is
            // used.
            if (inputSelectionPanel == null ||
                inputSelectionPanel.getSelectionPanel() == null)
            {
                inputSelectionSupported = false;
                helpRecordCardBody.removeAll();
                helpRecordCardBody.add(helpRecordTextStatic);
            }
            else
            {
                inputSelectionSupported = true;
                inputSelectionPanelParent.add(inputSelectionPanel.
                        getSelectionPanel());
                // Revalidate and repaint are needed because the panel is added to an already built
                // card.
                inputSelectionPanelParent.revalidate();
                inputSelectionPanelParent.repaint();
                helpRecordCardBody.removeAll();
                helpRecordCardBody.add(helpRecordTextDynamic);
            }

            outputSelectionPanel = engine.getOutputDeviceSelectionPanel(outputSelectionPanelOkBtn, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    return;
                }
            });

            // Pressing OK on the select-output card also applies the engine panel's device choice.
            outputSelectionPanelOkBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    outputSelectionPanel.apply();
                }
            });

            // Same choice for output: the select-output card and the dynamic play help text are
            // used only when the engine supplied a panel.
            if (outputSelectionPanel == null ||
                outputSelectionPanel.getSelectionPanel() == null)
            {
                outputSelectionSupported = false;
                helpPlayCardBody.removeAll();
                helpPlayCardBody.add(helpPlayTextStatic);
            }
            else
            {
                outputSelectionSupported = true;
                outputSelectionPanelParent.add(outputSelectionPanel.
                        getSelectionPanel());
                outputSelectionPanelParent.revalidate();
                outputSelectionPanelParent.repaint();
                helpPlayCardBody.removeAll();
                helpPlayCardBody.add(helpPlayTextDynamic);
            }

            // Mike callbacks are received only for the life of this run; the finally block removes
            // the listener.
            engine.addInputListener(this);
            // Switching to Finale first hides the starting card, so showing it next fires its
            // componentShown handler and resets its buttons even if it was the last card shown.
            showCard0("Finale");

            // With an output panel, speaker output is suspended while the user picks a device, and
            // that card is shown first; its OK and Cancel buttons resume output.
            if (outputSelectionSupported)
            {
                engine.suspendSpkr();
                showCard("SelectOutput");
            }
            else
            {
                showCard("Play");
            }

            // The steps after this apply mikeFinalGain and spkrFinalVol, which the check cards'
            // Yes buttons take from the sliders; if the user never reached them, the values read
            // at the start are applied again.
            setVisible(true);

            // Covers closing from the select-output card by window close or Escape, which do not
            // call resumeSpkr themselves.
            if (outputSelectionSupported)
            {
                engine.resumeSpkr();
            }

            // Detach the device selection panels; they are added again on
            // the next run of the wizard.
            if (inputSelectionSupported)
            {
                // Detaching the engine panels lets the next run add freshly obtained ones without
                // stacking them.
                inputSelectionPanelParent.remove(inputSelectionPanel.
                        getSelectionPanel());
            }

            if (outputSelectionSupported)
            {
                outputSelectionPanelParent.remove(outputSelectionPanel.
                        getSelectionPanel());
            }

            // Applies the confirmed gain to the engine and records it in audioBean; a negative
            // value means the engine reported no gain control.
            if (mikeFinalGain >= 0)
            {
                engine.setMikeGain(mikeFinalGain);
                audioBean.setAudioSetupMicLevel(mikeFinalGain);
            }

            // Same for the speaker: a confirmed non-negative volume is applied and recorded.
            if (spkrFinalVol >= 0)
            {
                engine.setSpkrVolume(spkrFinalVol);
                audioBean.setAudioSetupSpkrLevel(spkrFinalVol);
            }
        }
        catch (Throwable t)
        {
            LogSupport.exception(this, "run", t, true);
        }
        finally
        {
            // Runs even when setup failed part way, so the listener is removed and both codec
            // directions are closed.
            engine.removeInputListener(this);
            // Closing under audioOutQueue's lock waits out any decode in playTimerTask or encode
            // in recordSamples.
            synchronized (audioOutQueue) {
                codec.closeDecoder();
                codec.closeEncoder();
            }
            // Lowers the away property raised at the start of the run.
            audioBean.setAudioSetupAwayProperty(false);
        }

        return;
    }

    /** Changes to the given state. */
    private void setState(int newState)
    {
        Debug.lockEnter(this, "setState", "stateLock", stateLock);

        // Usually re-entered from updateState while stateLock is already held; Java monitors are
        // reentrant, so this nests without blocking.
        synchronized (stateLock)
        {
            // The transition is logged before the field changes so the message shows old and new
            // state.
            stateMessage(getStateName(state) + " -> " + getStateName(newState));
            state = newState;
        }

        Debug.lockLeave(this, "setState", "stateLock", stateLock);
        return;
    }

    /**
     * Shows the named card on behalf of an entity not in the swing thread.
     *
     * @param   cardName
     *          name of card to display
     */
    public void showCard(final String cardName)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                showCard0(cardName);
                return;
            }
        };

        // Posts the switch to the Swing thread because updateState runs on timer and input threads
        // as well.
        SwingRunnerSupport.invokeLater(r);
        return;
    }

    /**
     * Shows the named card.  This method must be run in the swing thread.
     *
     * @param   cardName
     *          name of card to display
     */
    private void showCard0(String cardName)
    {
        // Must run on the Swing thread; an unknown name leaves the current card in place.
        cardLayout.show(content, cardName);
        return;
    }

    /**
     * Some condition results in waiting for a response from some other entity.
     * This method sets a one-shot timer that expects to receive {@code EV_TIMEOUT}
     * and verifies that the timer is not already set.
     *
     * @param   delay
     *          delay before watchdog barks
     */
    private void startWatchdog(int delay)
    {
        // A zero or negative delay, or a timer already pending, leaves the current timer alone;
        // that is why EV_MIKE_STARTED quenches the 5000 ms request timer before arming the 10000
        // ms recording timer.
        if (delay <= 0 || watchdogTimer.isScheduled())
        {
            return;
        }

        // A newly armed timer's expiry must not be mistaken for a quenched one.
        ignoreTimeOut = false;
        watchdogTimer.scheduleIn(delay);
        stateMessage("Watchdog timer set at " + delay);
        return;
    }

    /**
     * Sends a state message to the log.
     *
     * @param   msg
     *          message to be logged
     *
     * @return  index number of a logged message
     */
    private int stateMessage(String msg)
    {
        int msgNum = 0;

        // Messages are numbered only when state logging is on; otherwise 0 is returned and
        // msgNumber does not advance.
        if (AudioDebug.STATE.show())
        {
            LogSupport.message("AudioSetupWizard." + (msgNum = msgNumber++) +
                               ": " + msg);
        }

        // The returned number matches the one printed in the log, or 0 when nothing was logged.
        return msgNum;
    }

    /**
     * Updates the preferred size with the max of the current preferred size
     * and that of the given button.
     *
     * @param   button
     *          button whose size is is examined for maxing
     */
    private void updatePreferredBtnSize(AbstractButton button)
    {
        final Dimension buttonSize = button.getPreferredSize();

        // Width and height are maxed separately, e.g. 80×24 and 70×30 give 80×30.
        if (preferredBtnSize.width < buttonSize.width)
        {
            preferredBtnSize.width = buttonSize.width;
        }

        if (preferredBtnSize.height < buttonSize.height)
        {
            preferredBtnSize.height = buttonSize.height;
        }

        return;
    }

    /**
     * Updates the state of the device wizard dialog.  This method does not run
     * in the swing thread so it must delegate work that occurs in the swing
     * thread.
     * <p>
     * Event codes are defined in the {@code EV_} section.
     *
     * @param   eventCode
     *          code indicating what has changed
     *
     * @param   ie
     *          original input event triggering the state modification
     */
    private void updateState(int eventCode, InputEvent ie)
    {
        // Called from button and window handlers, the play and watchdog timers and onInput;
        // stateLock serialises them so each event sees a stable state.
        Debug.lockEnter(this, "updateState", "stateLock", stateLock);

        // Nested calls for EV_TERMINATE re-enter this monitor on the same thread and record their
        // own history entry.
        synchronized (stateLock)
        {
            String operation = "Got " + getEventName(eventCode) + " in " +
                               getStateName(state);
            stateMessage(operation);

            // eventHistCnt keeps counting past EVENT_HIST_LEN so formatEventHistory can work out
            // which slot is oldest.
            int histIdx = eventHistCnt++ % EVENT_HIST_LEN;
            eventHistEvents[histIdx] = eventCode;
            eventHistStates[histIdx] = state;
            eventHistTimes[histIdx] = Platform.currentTimeMillis();

            switch (eventCode)
            {
                case EV_MIKE_SAMPLES :
                    switch (state)
                    {
                        // Samples arriving outside recording mean the mike is live when it should
                        // not be, so input is forced off.
                        case ST_IDLE :
                        case ST_AWAITING_MIKE :
                        case ST_PLAYING :
                        case ST_REPLAYING :
                            engine.forceStopInput();
                            break;

                        // Only the first batch after a stop request is kept: EV_STOP_RECORDING
                        // sets acceptLateMikeSamples and this case clears it before falling
                        // through to recordSamples.
                        case ST_RELEASING_MIKE :
                            if (!acceptLateMikeSamples)
                            {
                                break;
                            }

                            acceptLateMikeSamples = false;
                            // fall through

                        case ST_RECORDING :
                            recordSamples(ie);
                            break;

                        // An unknown state also forces input off and logs the event history.
                        default :
                            engine.forceStopInput();
                            LogSupport.exception(this, "updateState",
                                                 new IllegalStateException(operation), false, formatEventHistory());
                            break;
                    }

                    break;

                case EV_MIKE_STARTED :
                    // After a request timeout the machine has already begun releasing the mike, so
                    // a late grant is dropped.
                    if (timedOutRequestingMike)
                    {
                        stateMessage("Ignoring EV_MIKE_STARTED due to mike request timeout");
                        break;
                    }

                    // Debug switch: the grant is dropped, leaving the request watchdog to expire
                    // in ST_AWAITING_MIKE.
                    if (AudioDebug.IGNORE_MIKE_GRANT.isEnabled())
                    {
                        stateMessage("Ignoring EV_MIKE_STARTED");
                        break;
                    }

                    switch (state)
                    {
                        // A grant cancels the request watchdog before either path arms a new one.
                        case ST_AWAITING_MIKE :
                            quenchWatchdog();

                            // If the user closed the dialog while waiting, the granted mike is
                            // released straight away.
                            if (terminating)
                            {
                                setState(ST_RELEASING_MIKE);
                                releaseMike();
                            }
                            else
                            {
                                setState(ST_RECORDING);
                                // Recording runs under the 10000 ms watchdog; EV_TIMEOUT in
                                // ST_RECORDING then clicks stop.
                                startWatchdog(MAX_RECORD_MILLIS);

                                // Restores the record label that the start button set to the
                                // waiting text, and enables stop.
                                SwingRunnerSupport.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        recordStartBtn.setText(RECORD_BTN_LABEL);
                                        recordStopBtn.setEnabled(true);
                                        return;
                                    }
                                });
                            }

                            break;

                        case ST_RELEASING_MIKE :
                            // A mike start while releasing the mike is ignored.
                            break;

                        // A grant in any other state is unexpected; input is forced off and the
                        // history logged.
                        case ST_IDLE :
                        case ST_PLAYING :
                        case ST_RECORDING :
                        case ST_REPLAYING :
                        default :
                            engine.forceStopInput();
                            LogSupport.exception(this, "updateState",
                                                 new IllegalStateException(operation), false, formatEventHistory());
                            break;
                    }

                    break;

                case EV_MIKE_STOPPED :
                    // After a release timeout the machine has moved on to idle, so a late stop is
                    // ignored.
                    if (timedOutReleasingMike)
                    {
                        stateMessage("Ignoring EV_MIKE_STOPPED due to mike release timeout");
                        break;
                    }

                    if (AudioDebug.IGNORE_MIKE_REVOKE.isEnabled())
                    {
                        stateMessage("Ignoring EV_MIKE_STOPPED");
                        break;
                    }

                    switch (state)
                    {
                        // A stop while waiting for a grant is a refusal; the user goes to the
                        // record help card unless the dialog is closing.
                        case ST_AWAITING_MIKE :
                            quenchWatchdog();
                            setState(ST_IDLE);

                            if (terminating)
                            {
                                updateState(EV_TERMINATE, null);
                            }
                            else
                            {
                                showCard("HelpRecord");
                            }

                            break;

                        // The mike is not in use in these states, so a stop needs no action.
                        case ST_IDLE :
                        case ST_PLAYING :
                        case ST_REPLAYING :
                            break; // the mike is not in use here

                        // The mike was taken away mid-recording; recording ends and help is shown
                        // unless closing.
                        case ST_RECORDING :
                            quenchWatchdog();
                            setState(ST_IDLE);

                            if (terminating)
                            {
                                updateState(EV_TERMINATE, null);
                            }
                            else
                            {
                                showCard("HelpRecord");
                            }

                            break;

                        // The expected end of a release. Replay follows, unless the release came
                        // from a request timeout, in which case no recording started and help is
                        // shown instead.
                        case ST_RELEASING_MIKE :
                            quenchWatchdog();
                            setState(ST_IDLE);

                            if (terminating)
                            {
                                updateState(EV_TERMINATE, null);
                            }
                            else if (timedOutRequestingMike)
                            {
                                showCard("HelpRecord");
                            }
                            else
                            {
                                showCard("Replay");
                            }

                            break;

                        default :
                            LogSupport.exception(this, "updateState",
                                                 new IllegalStateException(operation), false, formatEventHistory());
                            break;
                    }

                    break;

                case EV_PLAYING_DONE :
                    switch (state)
                    {
                        // Playback finished or was flushed; return to idle and ask whether it was
                        // heard. While terminating, the nested EV_TERMINATE now runs in ST_IDLE
                        // and hides the dialog.
                        case ST_PLAYING :
                            setState(ST_IDLE);

                            if (terminating)
                            {
                                updateState(EV_TERMINATE, null);
                            }
                            else
                            {
                                showCard("CheckPlay");
                            }

                            break;

                        // Same as for playing, but the recording's check card is shown.
                        case ST_REPLAYING :
                            setState(ST_IDLE);

                            if (terminating)
                            {
                                updateState(EV_TERMINATE, null);
                            }
                            else
                            {
                                showCard("CheckReplay");
                            }

                            break;

                        // Completion in any other state is unexpected; input is forced off and the
                        // history logged.
                        case ST_AWAITING_MIKE :
                        case ST_IDLE :
                        case ST_RECORDING :
                        case ST_RELEASING_MIKE :
                        default :
                            engine.forceStopInput();
                            LogSupport.exception(this, "updateState",
                                                 new IllegalStateException(operation), false, formatEventHistory());
                            break;
                    }

                    break;

                case EV_START_PLAYING :
                    switch (state)
                    {
                        // Loads the setup clip into audioOutQueue and starts the play timer with
                        // an engine flush.
                        case ST_IDLE :
                            setState(ST_PLAYING);
                            loadSetupAudio();
                            playAudioQueue(true);
                            break;

                        case ST_AWAITING_MIKE :
                        case ST_PLAYING :
                        case ST_RECORDING :
                        case ST_RELEASING_MIKE :
                        case ST_REPLAYING :
                        default :
                            LogSupport.exception(this, "updateState",
                                                 new IllegalStateException(operation), false, formatEventHistory());
                            break;
                    }

                    break;

                case EV_START_RECORDING :
                    switch (state)
                    {
                        // Asks for the mike under a watchdog; the record button keeps its waiting
                        // label until EV_MIKE_STARTED.
                        case ST_IDLE :
                            setState(ST_AWAITING_MIKE);
                            requestMike();
                            break;

                        case ST_AWAITING_MIKE :
                        case ST_PLAYING :
                        case ST_RECORDING :
                        case ST_RELEASING_MIKE :
                        case ST_REPLAYING :
                        default :
                            LogSupport.exception(this, "updateState",
                                                 new IllegalStateException(operation), false, formatEventHistory());
                            break;
                    }

                    break;

                case EV_START_REPLAYING :
                    switch (state)
                    {
                        // Replays whatever the last recording left in audioOutQueue; nothing is
                        // reloaded here.
                        case ST_IDLE :
                            setState(ST_REPLAYING);
                            playAudioQueue(true);
                            break;

                        case ST_AWAITING_MIKE :
                        case ST_PLAYING :
                        case ST_RECORDING :
                        case ST_RELEASING_MIKE :
                        case ST_REPLAYING :
                        default :
                            LogSupport.exception(this, "updateState",
                                                 new IllegalStateException(operation), false, formatEventHistory());
                            break;
                    }

                    break;

                case EV_STOP_PLAYING :
                    switch (state)
                    {
                        // Stopping only empties the queue; the state stays ST_PLAYING until
                        // playTimerTask sees the empty queue and about 500 ms later sends
                        // EV_PLAYING_DONE.
                        case ST_PLAYING :
                            flushAudioOutQueue();
                            break;

                        case ST_AWAITING_MIKE :
                        case ST_IDLE :
                        case ST_RECORDING :
                        case ST_RELEASING_MIKE :
                        case ST_REPLAYING :
                        default :
                            LogSupport.exception(this, "updateState",
                                                 new IllegalStateException(operation), false, formatEventHistory());
                            break;
                    }

                    break;

                case EV_STOP_RECORDING :
                    switch (state)
                    {
                        // Ending a recording swaps the 10000 ms recording watchdog for the release
                        // watchdog set in releaseMike.
                        case ST_RECORDING :
                            // Lets one batch arriving during the release still be kept, via the
                            // ST_RELEASING_MIKE case of EV_MIKE_SAMPLES.
                            acceptLateMikeSamples = true;
                            quenchWatchdog();
                            setState(ST_RELEASING_MIKE);
                            releaseMike();
                            break;

                        case ST_AWAITING_MIKE :
                        case ST_IDLE :
                        case ST_PLAYING :
                        case ST_RELEASING_MIKE :
                        case ST_REPLAYING :
                        default :
                            LogSupport.exception(this, "updateState",
                                                 new IllegalStateException(operation), false, formatEventHistory());
                            break;
                    }

                    break;

                case EV_STOP_REPLAYING :
                    switch (state)
                    {
                        case ST_REPLAYING :
                            flushAudioOutQueue();
                            break;

                        case ST_AWAITING_MIKE :
                        case ST_IDLE :
                        case ST_PLAYING :
                        case ST_RECORDING :
                        case ST_RELEASING_MIKE :
                        default :
                            LogSupport.exception(this, "updateState",
                                                 new IllegalStateException(operation), false, formatEventHistory());
                            break;
                    }

                    break;

                case EV_TERMINATE :
                    switch (state)
                    {
                        // Idle means nothing to wind down, so the dialog is hidden: directly on
                        // the Swing thread, otherwise by posting to it.
                        case ST_IDLE :
                            if (SwingUtilities.isEventDispatchThread())
                            {
                                setVisible(false);
                            }
                            else
                            {
                            SwingRunnerSupport.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                setVisible(false);
                                return;
                            }
                        });
                            }

                            break;

                        // Only the flag is set; the later grant, refusal or timeout sees it and
                        // sends EV_TERMINATE once the machine is idle.
                        case ST_AWAITING_MIKE :
                            terminating = true;
                            break;

                        // Flushing makes playTimerTask report EV_PLAYING_DONE, which sees
                        // terminating and finishes the close from ST_IDLE.
                        case ST_PLAYING :
                        case ST_REPLAYING :
                            terminating = true;
                            flushAudioOutQueue();
                            break;

                        // The mike is released first; EV_MIKE_STOPPED or a release timeout then
                        // finishes the close.
                        case ST_RECORDING :
                            terminating = true;
                            quenchWatchdog();
                            setState(ST_RELEASING_MIKE);
                            releaseMike();
                            break;

                        // A release is already under way and will end the close when it completes
                        // or times out.
                        case ST_RELEASING_MIKE :
                            terminating = true;
                            break;

                        default :
                            LogSupport.exception(this, "updateState",
                                                 new IllegalStateException(operation), false, formatEventHistory());
                            break;
                    }

                    break;

                case EV_TIMEOUT :
                    // Set by quenchWatchdog, so a timer that fired just before being cancelled has
                    // no effect.
                    if (ignoreTimeOut)
                    {
                        stateMessage("Ignoring false time-out");
                        break;
                    }

                    switch (state)
                    {
                        // The grant never came: the request is treated as failed, the mike
                        // released in case the engine grants it later, and an error message shown
                        // without blocking.
                        case ST_AWAITING_MIKE :
                            timedOutRequestingMike = true;
                            setState(ST_RELEASING_MIKE);
                            releaseMike();
                            ModalDialog.showMessageDialogAsync(
                                -1, parent,
                                i18n.getString(StringsProperties.AUDIOSETUPWIZARD_MIKEREQFAILMSG),
                                i18n.getString(StringsProperties.AUDIOSETUPWIZARD_ERRORCAP),
                                0);
                            break;

                        // Clicks stop on the Swing thread so the usual EV_STOP_RECORDING path and
                        // button updates run; if stop is disabled nothing happens and the state
                        // stays ST_RECORDING.
                        case ST_RECORDING :
                            SwingRunnerSupport.invokeLater(new Runnable()
                                    {
                                        public void run()
                                        {
                                            if (recordStopBtn.isEnabled())
                                            {
                                                recordStopBtn.doClick();
                                            }

                                            return;
                                        }
                                    });
                            break;

                        // The release never completed: later stop notices are ignored and the
                        // machine returns to idle on its own.
                        case ST_RELEASING_MIKE :
                            timedOutReleasingMike = true;

                            // After a request timeout its failure message was already shown, so a
                            // second dialog is avoided.
                            if (!timedOutRequestingMike)
                            {
                                ModalDialog.showMessageDialogAsync(
                                    -1, parent,
                                    i18n.getString(StringsProperties.AUDIOSETUPWIZARD_MIKERELFAILMSG),
                                    i18n.getString(StringsProperties.AUDIOSETUPWIZARD_ERRORCAP),
                                    0);
                            }

                            // Idle first, so a nested EV_TERMINATE hides the dialog.
                            setState(ST_IDLE);

                            if (terminating)
                            {
                                updateState(EV_TERMINATE, null);
                            }
                            else
                            {
                                showCard("HelpRecord");
                            }

                            break;

                        // No watchdog should be running in these states, so a timeout here is
                        // logged with the history.
                        case ST_IDLE :
                        case ST_PLAYING :
                        case ST_REPLAYING :
                        default :
                            LogSupport.exception(this, "updateState",
                                                 new IllegalStateException(operation), false, formatEventHistory());
                            break;
                    }

                    break;

                // An event code outside 0 to 11 is logged with the history and changes nothing.
                default :
                    String diagnostic = "Invalid event index: " + eventCode;
                    LogSupport.exception(this, "updateState",
                                         new IllegalArgumentException(diagnostic), false, formatEventHistory());
                    break;
            }
        }

        Debug.lockLeave(this, "updateState", "stateLock", stateLock);
        return;
    }

} // end class AudioSetupWizard
