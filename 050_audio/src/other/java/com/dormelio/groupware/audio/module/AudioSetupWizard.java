/*
 * Runs a dialog-based audio setup wizard that tests the speaker with prerecorded audio, then
 * records and replays a short clip from the microphone, using cards in a CardLayout. run() takes
 * an AudioEngine and AudioBean, primes the sliders from the engine, optionally inserts
 * engine-supplied device selection panels, shows the dialog, and writes back the final volume and
 * gain once the dialog is hidden. Button handlers, the engine's input callbacks in onInput, and
 * two LightweightTimers all feed events into updateState, a state machine guarded by stateLock
 * that records every event in a ring buffer for diagnostics. Audio flows through audioQueue as
 * encoded pieces: loadSetupAudio or microphone recording fills it, and playTimerTask decodes and
 * plays it at a paced rate.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Resource;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal-style wizard dialog; implementing InputListener lets the engine deliver microphone start,
 * stop and sample events to onInput once run() registers it.
 */
public class AudioSetupWizard
   extends EasyDialog
   implements InputListener
{
   /**
    * Event codes fed to updateState; each value is also the index of its name in DECODE_EVENT, so
    * the two must stay in the same order.
    */
   private static final int EV_MIKE_SAMPLES = 0;
   private static final int EV_MIKE_STARTED = 1;
   private static final int EV_MIKE_STOPPED = 2;
   private static final int EV_PLAYING_DONE = 3;
   private static final int EV_START_PLAYING = 4;
   private static final int EV_START_RECORDING = 5;
   private static final int EV_START_REPLAYING = 6;
   private static final int EV_STOP_PLAYING = 7;
   private static final int EV_STOP_RECORDING = 8;
   private static final int EV_STOP_REPLAYING = 9;
   private static final int EV_TERMINATE = 10;
   private static final int EV_TIMEOUT = 11;
   /**
    * Printable event names indexed by event code; getEventName falls back to "Event #n" for any
    * code outside this table.
    */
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
      "EV_TIMEOUT",
   };

   /**
    * State codes held in the state field; each value indexes its name in DECODE_STATE.
    */
   private static final int ST_IDLE = 0;
   private static final int ST_AWAITING_MIKE = 1;
   private static final int ST_PLAYING = 2;
   private static final int ST_RECORDING = 3;
   private static final int ST_RELEASING_MIKE = 4;
   private static final int ST_REPLAYING = 5;
   /**
    * Printable state names indexed by state code, used in state messages and the event history.
    */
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
    * Holds this class object once classForName has resolved it, so the i18n initializer below
    * resolves it only when it is still null.
    */
   static Class selfClass;

   /**
    * Resource bundle keyed on this class; it is built during static initialization, before any of
    * the label and icon constants below, which all read from it.
    */
   private static I18n i18n = new I18n(selfClass == null 
         ? (selfClass = classForName("com.dormelio.groupware.audio.module.AudioSetupWizard")) 
         : selfClass);

   /**
    * Button labels and icons are looked up once when the class loads and shared by every wizard
    * instance.
    */
   private static final String CANCEL_BTN_LABEL =
      i18n.getString("AudioSetupWizard.cancelBtnLabel");
   private static final String NO_BTN_LABEL =
      i18n.getString("AudioSetupWizard.noBtnLabel");
   private static final String OK_BTN_LABEL =
      i18n.getString("AudioSetupWizard.okBtnLabel");
   private static final ImageIcon PLAY_BTN_ICON =
      i18n.getIcon("AudioSetupWizard.playBtnIcon");
   private static final String PLAY_BTN_LABEL =
      i18n.getString("AudioSetupWizard.playBtnLabel");
   private static final ImageIcon RECORD_BTN_ICON =
      i18n.getIcon("AudioSetupWizard.recordBtnIcon");
   /**
    * Package-visible so the record button can be reset to this label after it showed
    * RECORD_BTN_WAIT_LABEL while waiting for the microphone.
    */
   static final String RECORD_BTN_LABEL =
      i18n.getString("AudioSetupWizard.recordBtnLabel");
   private static final String RECORD_BTN_WAIT_LABEL =
      i18n.getString("AudioSetupWizard.recordBtnWaitLabel");
   private static final ImageIcon StopBtnIcon =
      i18n.getIcon("AudioSetupWizard.stopBtnIcon");
   private static final String STOP_BTN_LABEL =
      i18n.getString("AudioSetupWizard.stopBtnLabel");
   private static final String TRY_AGAIN_BTN_LABEL =
      i18n.getString("AudioSetupWizard.tryAgainBtnLabel");
   private static final String YES_BTN_LABEL =
      i18n.getString("AudioSetupWizard.yesBtnLabel");

   /**
    * Number of slots in the event history ring; once more events than this arrive, the oldest
    * entries are overwritten.
    */
   private static final int EVENT_HIST_LEN = 100;

   /**
    * Time base for the event history: the first retained entry is printed as milliseconds since
    * this class loaded.
    */
   private static final long LOAD_TIME = Platform.currentTimeMillis();
   private static final int MAX_MIKE_WAIT_MILLIS = 5 * 1000;
   /**
    * Longest recording allowed; the watchdog is set to this when recording starts, and its expiry
    * in ST_RECORDING presses the Stop button.
    */
   private static final int MAX_RECORD_MILLIS = 10 * 1000;
   /**
    * Converts sample counts to playback time: 8 samples per millisecond, so 4000 samples stand for
    * 500 ms of audio.
    */
   private static final int SAMPS_PER_MILLI = 8;
   /**
    * Channel index passed to the speaker VU meter, which is created with a single channel.
    */
   private static final int SPKR_CHN = 0;
   /**
    * Watchdog delay in milliseconds used while waiting for the engine to grant or release the
    * microphone.
    */
   private static final int WATCHDOG_DELAY = 5000;

   /**
    * Sequence number for debug state messages; only advanced when state messages are shown.
    */
   private volatile int msgNumber = 1;
   /**
    * Set while playTimerTask runs so an overlapping timer tick returns at once instead of draining
    * the queue twice.
    */
   private volatile boolean playTimerTaskActive = false;
   /**
    * Set by EV_TERMINATE while a play, record or mike hand-off is still in progress; each path
    * that returns to ST_IDLE checks it and re-issues EV_TERMINATE to finish closing.
    */
   private volatile boolean terminating = false;
   /**
    * Set when the mike release timed out, so a late EV_MIKE_STOPPED is ignored instead of being
    * treated as a fresh event.
    */
   private volatile boolean timedOutReleasingMike = false;
   /**
    * Set when the mike request timed out, so a late EV_MIKE_STARTED is ignored and the release
    * path shows HelpRecord rather than Replay.
    */
   private volatile boolean timedOutRequestingMike = false;

   /**
    * Allows exactly one batch of microphone samples to be kept after the user pressed Stop on the
    * record card; cleared when that batch is taken.
    */
   private boolean acceptLateMikeSamples = false;

   private AudioBean audioBean = null;
   /**
    * Queue of encoded audio pieces (byte arrays); filled by loadSetupAudio or by recorded samples,
    * drained by playTimerTask, and emptied by flushAudioQueue to stop playback early.
    */
   private LinkedList audioQueue = new LinkedList();
   /**
    * Every push and toggle button, collected so the constructor can give them all the same
    * preferred size.
    */
   private LinkedList buttonList = new LinkedList();
   private CardLayout cardLayout;
   ECELPCodec codec = new ECELPCodec();
   private Container content;
   private AudioEngine engine = null;
   /**
    * Total events logged since run() began; modulo EVENT_HIST_LEN it gives the next ring slot, and
    * when it exceeds EVENT_HIST_LEN it also locates the oldest entry.
    */
   private int eventHistCnt = 0;
   /**
    * Parallel ring arrays: the same slot index holds an event's code, the state it arrived in, and
    * its timestamp.
    */
   private int[] eventHistEvents = new int[EVENT_HIST_LEN];
   private int[] eventHistStates = new int[EVENT_HIST_LEN];
   private long[] eventHistTimes = new long[EVENT_HIST_LEN];
   /**
    * The help cards' bodies start empty; run() fills each with either the dynamic or the static
    * text depending on whether the engine supplies a device selection panel.
    */
   private JPanel helpPlayCardBody = null;
   private JPanel helpPlayTextDynamic = null;
   private JPanel helpPlayTextStatic = null;
   private JPanel helpRecordCardBody = null;
   private JPanel helpRecordTextDynamic = null;
   private JPanel helpRecordTextStatic = null;
   /**
    * Set by quenchWatchdog and cleared by startWatchdog; an EV_TIMEOUT arriving while it is set is
    * logged and otherwise dropped, covering a timer that fired just as it was being cancelled.
    */
   private boolean ignoreTimeOut = false;
   /**
    * Device selection panel supplied by the engine; null means input selection is unsupported and
    * the SelectInput card is skipped.
    */
   JComponent inputSelectionPanel = null;
   private JButton inputSelectionPanelOkBtn = null;
   private JPanel inputSelectionPanelParent = null;
   private boolean inputSelectionSupported = false;
   /**
    * Gain to apply when run() finishes; negative means the engine offers no gain control. It
    * changes only when the user confirms on the CheckReplay card.
    */
   private int mikeFinalGain = 0;
   private JSlider mikeGainSlider = null;
   private VUMeter mikeVUMeter = null;
   JComponent outputSelectionPanel = null;
   private JButton outputSelectionPanelOkBtn = null;
   private JPanel outputSelectionPanelParent = null;
   private boolean outputSelectionSupported = false;
   private Frame parent = null;
   /**
    * True until playAudioQueue starts a new playback; playTimerTask sets it once the queue is
    * empty and the played audio has had time to finish.
    */
   private boolean playComplete = true;
   /**
    * Decoded samples handed to the engine since playback started; divided by SAMPS_PER_MILLI it
    * gives how much audio time has been queued.
    */
   private int playSampleCnt = 0;

   JToggleButton playStartBtn = null;
   /**
    * Zero means the first timer tick has not run yet; that tick records the wall-clock start used
    * for pacing.
    */
   private long playStartTime = 0;
   JButton playStopBtn = null;
   private LightweightTimer playTimer = null;
   /**
    * Running maximum of all button preferred sizes, grown by updatePreferredBtnSize and applied to
    * every button at the end of the constructor.
    */
   private Dimension preferredBtnSize = new Dimension(0, 0);
   JToggleButton recordStartBtn = null;
   JButton recordStopBtn = null;
   JToggleButton replayStartBtn = null;
   JButton replayStopBtn = null;
   /**
    * Cached pieces of the prerecorded setup audio; null until the first loadSetupAudio call.
    */
   private LinkedList setupAudio = null;
   /**
    * Volume to apply when run() finishes; negative means the engine offers no volume control. It
    * changes only when the user confirms on the CheckPlay card.
    */
   private int spkrFinalVol = 0;
   private JSlider spkrVolSlider = null;
   SpkrVUMeter spkrVUMeter = null;
   private JLabel spkrTitle = null;
   private JLabel mikeTitle = null;
   /**
    * Current state-machine state; read and written under stateLock.
    */
   private int state = ST_IDLE;
   private Object stateLock = new Object();
   private LightweightTimer watchdogTimer = null;
     
   /**
    * Builds every card, equalizes button and control sizes, and creates the two timers; the engine
    * is attached later by run(), so no engine call happens here.
    */
   public AudioSetupWizard(Frame parent)
   {
      super(parent, i18n.getString("AudioSetupWizard.title"));

      this.parent = parent;

      content = new JPanel();
      cardLayout = new CardLayout();
      content.setLayout(cardLayout);
      setContent(content);

      // Card names are the keys later passed to showCard; each string here must match those calls
      // exactly.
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

      // Force all push buttons to be the same size.  Note buttons with
      // icons are tending to be larger.

      Iterator iterator = buttonList.iterator();

      // Runs only after all cards exist, because each create method enlarges preferredBtnSize as
      // it adds buttons; sizing earlier would leave the first buttons too small.
      while (iterator.hasNext())
      {
         AbstractButton button = (AbstractButton)iterator.next();

         button.setPreferredSize(preferredBtnSize);
      }

      // Controls are made twice a button's width; with a 90-pixel preferred button width every
      // title, slider and meter becomes 180 pixels wide.
      int preferredWidth = 2 * preferredBtnSize.width;
      Dimension prefSize = new Dimension(preferredWidth, 
         spkrTitle.getPreferredSize().height);

      // The maximum size is fixed too, so the vertical BoxLayout in the control panel cannot
      // stretch these components wider than the preferred width.
      spkrTitle.setPreferredSize(prefSize);
      spkrTitle.setMaximumSize(prefSize);

      prefSize = new Dimension(preferredWidth, 
         spkrVolSlider.getPreferredSize().height);

      spkrVolSlider.setPreferredSize(prefSize);
      spkrVolSlider.setMaximumSize(prefSize);

      prefSize = new Dimension(preferredWidth, 
         spkrVUMeter.getPreferredSize().height);

      spkrVUMeter.setPreferredSize(prefSize);
      spkrVUMeter.setMaximumSize(prefSize);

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

      // Ensure a graceful termination when the window is closed.

      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      // Closing is left to the listener and escape action registered here, since the default close
      // operation does nothing.
      addWindowListener(new AudioSetupWizard$1(this));
      setEscapeAction(new AudioSetupWizard$2(this, 
         "terminate-audio-wizard"));

      // Create light-weight timers for use while the wizard is running.

      playTimer = new LightweightTimer(new Runnable()
         {
            public void run()
            {
               // Fired repeatedly once playAudioQueue schedules this timer, and cancelled by
               // playTimerTask when playback is complete.
               playTimerTask();
            }
         });

      watchdogTimer = new LightweightTimer(new Runnable()
         {
            public void run()
            {
               // Expiry is turned into EV_TIMEOUT; whether it has any effect depends on
               // ignoreTimeOut and the current state.
               updateState(EV_TIMEOUT, null);
            }
         });
   }

   /**
    * Body panel with an untitled TitledBorder, giving it a frame without a caption.
    */
   private JPanel createCenterPanel()
   {
      JPanel panel = new JPanel();

      panel.setBorder(new TitledBorder(""));

      return panel;
   }

   /**
    * Centered button row with 6-pixel horizontal and 10-pixel vertical gaps inside an untitled
    * frame.
    */
   private JPanel createButtonPanel()
   {
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 10));

      panel.setBorder(new TitledBorder(""));

      return panel;
   }

   /**
    * Wraps a localized label in a BorderLayout panel so the label fills the width and its centered
    * text stays in the middle.
    */
   private JPanel createCenteredLabel(String labelI18nTag)
   {
      JLabel label = new JLabel(i18n.getString(labelI18nTag),
         JLabel.CENTER);
      JPanel panel = new JPanel(new BorderLayout(0, 0));      

      panel.add(label, BorderLayout.CENTER);

      return panel;
   }

   /**
    * Card asking whether the test audio was heard: Yes records the chosen volume and moves on to
    * the microphone part, No leads to HelpPlay.
    */
   private JPanel createCheckPlayCard()
   {
      JPanel checkPlayCard = new JPanel();

      checkPlayCard.setLayout(new BorderLayout(0, 6));
      checkPlayCard.add(createCenteredLabel(
         "AudioSetupWizard.checkPlayTitle"), BorderLayout.NORTH);

      JPanel body = createCenterPanel();
      checkPlayCard.add(body, BorderLayout.CENTER);
      body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

      JPanel buttonPanel = createButtonPanel();
      checkPlayCard.add(buttonPanel, BorderLayout.SOUTH);

      JPanel text = createTextPanel("AudioSetupWizard.checkPlayText");
      body.add(text);

      // "Yes" Button
      JButton yesBtn = new JButton(YES_BTN_LABEL);
      buttonPanel.add(yesBtn);
      buttonList.add(yesBtn);
      updatePreferredBtnSize(yesBtn);
      yesBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Remember the chosen volume so that it is applied when the
               // wizard finishes.

               spkrFinalVol = spkrVolSlider.getValue();

               // Clears the microphone meter so a level left from an earlier attempt is not shown
               // when the record part starts.
               mikeVUMeter.setValue(0);
               // The SelectInput card is skipped when run() found no input selection panel.
               showCard(inputSelectionSupported ? "SelectInput" : "Record");
            }
         });

      // "No" Button
      JButton noBtn = new JButton(NO_BTN_LABEL);
      buttonPanel.add(noBtn);
      buttonList.add(noBtn);
      updatePreferredBtnSize(noBtn);
      noBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               showCard("HelpPlay");
            }
         });

      checkPlayCard.addComponentListener(new AudioSetupWizard$7(this, yesBtn));

      return checkPlayCard;
   }

   /**
    * Card asking whether the replayed recording sounded right: Yes records the chosen gain and
    * moves to Finale, No leads to HelpRecord.
    */
   private JPanel createCheckReplayCard()
   {
      JPanel checkReplayCard = new JPanel();

      checkReplayCard.setLayout(new BorderLayout(0, 6));
      checkReplayCard.add(createCenteredLabel(
         "AudioSetupWizard.checkReplayTitle"), BorderLayout.NORTH);

      JPanel body = createCenterPanel();
      checkReplayCard.add(body, BorderLayout.CENTER);
      body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

      JPanel buttonPanel = createButtonPanel();
      checkReplayCard.add(buttonPanel, BorderLayout.SOUTH);

      JPanel text = createTextPanel("AudioSetupWizard.checkReplayText");
      body.add(text);

      // "Yes" Button
      JButton yesBtn = new JButton(YES_BTN_LABEL);
      buttonPanel.add(yesBtn);
      buttonList.add(yesBtn);
      updatePreferredBtnSize(yesBtn);
      yesBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Remember the chosen gain so that it is applied when the
               // wizard finishes.

               mikeFinalGain = mikeGainSlider.getValue();

               // Finale only closes the dialog, so the gain stored just before is what run() later
               // applies.
               showCard("Finale");
            }
         });

      // "No" Button
      JButton noBtn = new JButton(NO_BTN_LABEL);
      buttonPanel.add(noBtn);
      buttonList.add(noBtn);
      updatePreferredBtnSize(noBtn);
      noBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               showCard("HelpRecord");
            }
         });

      checkReplayCard.addComponentListener(
         new AudioSetupWizard$10(this, yesBtn));

      return checkReplayCard;
   }

   /**
    * Closing card; its OK button hides the dialog, after which run() removes the selection panels
    * and applies the stored volume and gain.
    */
   private JPanel createFinaleCard()
   {
      JPanel finaleCard = new JPanel();

      finaleCard.setLayout(new BorderLayout(0, 6));
      finaleCard.add(createCenteredLabel(
         "AudioSetupWizard.finaleTitle"), BorderLayout.NORTH);

      JPanel body = createCenterPanel();
      finaleCard.add(body, BorderLayout.CENTER);
      body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

      JPanel buttonPanel = createButtonPanel();
      finaleCard.add(buttonPanel, BorderLayout.SOUTH);

      JPanel text = createTextPanel("AudioSetupWizard.finaleText");
      body.add(text);

      // "OK" Button
      JButton okBtn = new JButton(OK_BTN_LABEL);
      buttonPanel.add(okBtn);
      buttonList.add(okBtn);
      updatePreferredBtnSize(okBtn);
      okBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               setVisible(false);
            }
         });

      finaleCard.addComponentListener(new AudioSetupWizard$12(this, okBtn));

      return finaleCard;
   }

   /**
    * Help card for failed playback; its two texts are created but not added here, since run()
    * inserts one of them depending on output selection support.
    */
   private JPanel createHelpPlayCard()
   {
      JPanel helpPlayCard = new JPanel();

      helpPlayCard.setLayout(new BorderLayout(0, 6));
      helpPlayCard.add(createCenteredLabel(
         "AudioSetupWizard.helpPlayTitle"), BorderLayout.NORTH);

      helpPlayCardBody = createCenterPanel();
      helpPlayCard.add(helpPlayCardBody, BorderLayout.CENTER);
      helpPlayCardBody.setLayout(new BoxLayout(
         helpPlayCardBody, BoxLayout.Y_AXIS));

      JPanel buttonPanel = createButtonPanel();
      helpPlayCard.add(buttonPanel, BorderLayout.SOUTH);

      helpPlayTextDynamic = createTextPanel(
         "AudioSetupWizard.helpPlayTextDynamic");
      helpPlayTextStatic = createTextPanel(
         "AudioSetupWizard.helpPlayTextStatic");

      // "Try Again" Button
      JButton tryAgainBtn = new JButton(TRY_AGAIN_BTN_LABEL);
      buttonPanel.add(tryAgainBtn);
      buttonList.add(tryAgainBtn);
      updatePreferredBtnSize(tryAgainBtn);
      tryAgainBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Retries from the output selection card when the engine provides one, otherwise
               // from the Play card.
               showCard(outputSelectionSupported ? "SelectOutput" : "Play");
            }
         });

      // "Cancel" Button
      JButton cancelBtn = new JButton(CANCEL_BTN_LABEL);
      buttonPanel.add(cancelBtn);
      buttonList.add(cancelBtn);
      updatePreferredBtnSize(cancelBtn);
      cancelBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Cancel goes through the state machine; the dialog is hidden at once only in
               // ST_IDLE, otherwise termination finishes when the current activity ends.
               updateState(EV_TERMINATE, null);
            }
         });

      helpPlayCard.addComponentListener(
         new AudioSetupWizard$15(this, tryAgainBtn));

      return helpPlayCard;
   }

   /**
    * Help card for a failed recording; like the play help card, its body text is chosen by run().
    */
   private JPanel createHelpRecordCard()
   {
      JPanel helpRecordCard = new JPanel();

      helpRecordCard.setLayout(new BorderLayout(0, 6));
      helpRecordCard.add(createCenteredLabel(
         "AudioSetupWizard.helpRecordTitle"), BorderLayout.NORTH);

      helpRecordCardBody = createCenterPanel();
      helpRecordCard.add(helpRecordCardBody, BorderLayout.CENTER);
      helpRecordCardBody.setLayout(new BoxLayout(
         helpRecordCardBody, BoxLayout.Y_AXIS));

      JPanel buttonPanel = createButtonPanel();
      helpRecordCard.add(buttonPanel, BorderLayout.SOUTH);

      helpRecordTextDynamic = createTextPanel(
         "AudioSetupWizard.helpRecordTextDynamic");
      helpRecordTextStatic = createTextPanel(
         "AudioSetupWizard.helpRecordTextStatic");

      // "Try Again" Button
      JButton tryAgainBtn = new JButton(TRY_AGAIN_BTN_LABEL);
      buttonPanel.add(tryAgainBtn);
      buttonList.add(tryAgainBtn);
      updatePreferredBtnSize(tryAgainBtn);
      tryAgainBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Resets the microphone meter before returning to the record part, matching the Yes
               // path on the CheckPlay card.
               mikeVUMeter.setValue(0);
               showCard(inputSelectionSupported ? "SelectInput" : "Record");
            }
         });

      // "Cancel" Button
      JButton cancelBtn = new JButton(CANCEL_BTN_LABEL);
      buttonPanel.add(cancelBtn);
      buttonList.add(cancelBtn);
      updatePreferredBtnSize(cancelBtn);
      cancelBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               updateState(EV_TERMINATE, null);
            }
         });

      helpRecordCard.addComponentListener(
         new AudioSetupWizard$18(this, tryAgainBtn));

      return helpRecordCard;
   }

   /**
    * Card that plays the prerecorded clip, with a volume slider and a speaker VU meter that
    * follows the decoded samples.
    */
   private JPanel createPlayCard()
   {
      JPanel playCard = new JPanel();

      playCard.setLayout(new BorderLayout(0, 6));
      playCard.add(createCenteredLabel(
         "AudioSetupWizard.playTitle"), BorderLayout.NORTH);

      JPanel body = createCenterPanel();
      body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
      playCard.add(body, BorderLayout.CENTER);
      
      JPanel buttonPanel = createButtonPanel();
      playCard.add(buttonPanel, BorderLayout.SOUTH);

      JPanel text = createTextPanel("AudioSetupWizard.playText");
      body.add(text);

      JPanel controlPanel = new JPanel();
      controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));

      // Title for Volume Control
      spkrTitle = new JLabel(i18n.getString(
         "AudioBean.speakerBorder"), JLabel.CENTER);
      spkrTitle.setAlignmentX(0.5F);
      controlPanel.add(spkrTitle);

      controlPanel.add(Box.createVerticalStrut(6));

      // Volume Display
      spkrVUMeter = new SpkrVUMeter(1);
      controlPanel.add(spkrVUMeter);
      // 16-bit samples range down to -32768, so a range of Short.MAX_VALUE + 1 (32768) covers the
      // full magnitude.
      spkrVUMeter.setRange(Short.MAX_VALUE + 1);
      
      controlPanel.add(Box.createVerticalStrut(6));

      // Volume Control
      spkrVolSlider = new JSlider();
      controlPanel.add(spkrVolSlider);
      spkrVolSlider.addChangeListener(new ChangeListener()
         {
            public void stateChanged(ChangeEvent e)
            {
               // Volume changes reach the engine immediately; run() assigns the engine before
               // setting this slider's value, so the listener has an engine when that initial
               // change fires.
               engine.setSpkrVolume(spkrVolSlider.getValue());
            }
         });

      body.add(Box.createGlue());
      body.add(controlPanel);
      body.add(Box.createGlue());

      // "Play" Button
      playStartBtn = new JToggleButton(PLAY_BTN_LABEL);
      buttonPanel.add(playStartBtn);
      buttonList.add(playStartBtn);
      playStartBtn.setIcon(PLAY_BTN_ICON);
      updatePreferredBtnSize(playStartBtn);
      playStartBtn.addItemListener(new ItemListener()
         {
            public void itemStateChanged(ItemEvent e)
            {
               // Item events fire on both selection and deselection; only the transition to
               // selected starts playback.
               if (playStartBtn.isSelected())
               {
                  // Disabling the play button acts as a self-interlock on 
                  // re-entry of this event handler.

                  playStartBtn.setEnabled(false);
                  // The state machine moves ST_IDLE to ST_PLAYING here; Stop is enabled only after
                  // that, so Stop cannot send EV_STOP_PLAYING before playback is under way.
                  updateState(EV_START_PLAYING, null);
                  playStopBtn.setEnabled(true);
                  spkrVolSlider.requestFocus();
               }
            }
         });

      // "Stop" Button
      playStopBtn = new JButton(STOP_BTN_LABEL);
      buttonPanel.add(playStopBtn);
      buttonList.add(playStopBtn);
      playStopBtn.setIcon(StopBtnIcon);
      updatePreferredBtnSize(playStopBtn);
      playStopBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Disabling the stop button acts as a self-interlock on 
               // re-entry of this event handler.

               playStopBtn.setEnabled(false);
               // Stop only empties the audio queue; the card changes later, when the play timer
               // reports EV_PLAYING_DONE.
               updateState(EV_STOP_PLAYING, null);
            }
         });

      playCard.addComponentListener(new AudioSetupWizard$22(this));

      // On runtimes that fail the "1.5+" version check, focus is moved to the Play button whenever
      // the card becomes showing.
      if (Platform.checkJavaVersion("1.5+") == false)
      {
         playCard.addHierarchyListener(new HierarchyListener()
            {
               public void hierarchyChanged(HierarchyEvent he)
               {
                  long flags = he.getChangeFlags();

                  if ((flags & HierarchyEvent.SHOWING_CHANGED) != 0
                     && playCard.isShowing())
                  {
                     playStartBtn.requestFocus();
                  }
               }
            });
      }

      // Add a key listener to the panel which simulates the user clicking the
      // Play or Stop button when the ENTER key is pressed.

      ActionListener enterAction = new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               // Enter acts as Play while Play is enabled and as Stop otherwise, following the
               // enable states set by the button handlers.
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

      // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter work while focus is on any component inside
      // this card, such as the volume slider.
      playCard.registerKeyboardAction(enterAction, enterKey, JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      return playCard;
   }

   /**
    * Card that records from the microphone, with a gain slider and a VU meter fed from incoming
    * sample batches.
    */
   private JPanel createRecordCard()
   {
      JPanel recordCard = new JPanel();

      recordCard.setLayout(new BorderLayout(0, 6));
      recordCard.add(createCenteredLabel(
         "AudioSetupWizard.recordTitle"), BorderLayout.NORTH);

      JPanel body = createCenterPanel();
      recordCard.add(body, BorderLayout.CENTER);
      body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

      JPanel buttonPanel = createButtonPanel();
      recordCard.add(buttonPanel, BorderLayout.SOUTH);

      JPanel recordCardText = createTextPanel("AudioSetupWizard.recordText");
      body.add(recordCardText);

      JPanel controlPanel = new JPanel();
      controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));

      // Title for Gain Control
      mikeTitle = new JLabel(i18n.getString(
         "AudioBean.mikeBorder"), JLabel.CENTER);
      mikeTitle.setAlignmentX(0.5F);
      controlPanel.add(mikeTitle);

      controlPanel.add(Box.createVerticalStrut(6));

      // Volume Display
      mikeVUMeter = new VUMeter();
      controlPanel.add(mikeVUMeter);
      // Same full 16-bit magnitude range as the speaker meter; updateState feeds it the level of
      // each sample batch.
      mikeVUMeter.setRange(Short.MAX_VALUE + 1);
      
      controlPanel.add(Box.createVerticalStrut(6));

      // Gain Control
      mikeGainSlider = new JSlider();
      controlPanel.add(mikeGainSlider);
      mikeGainSlider.addChangeListener(new ChangeListener()
         {
            public void stateChanged(ChangeEvent e)
            {
               // Gain changes reach the engine at once, including the reductions made by
               // adjustMikePeak during recording.
               engine.setMikeGain(mikeGainSlider.getValue());
            }
         });

      body.add(Box.createGlue());
      body.add(controlPanel);
      body.add(Box.createGlue());

      // "Record" Button
      recordStartBtn = new JToggleButton(RECORD_BTN_LABEL);
      buttonPanel.add(recordStartBtn);
      buttonList.add(recordStartBtn);
      recordStartBtn.setIcon(RECORD_BTN_ICON);
      updatePreferredBtnSize(recordStartBtn);
      recordStartBtn.addItemListener(new ItemListener()
         {
            public void itemStateChanged(ItemEvent e)
            {
               if (recordStartBtn.isSelected())
               {
                  // Disabling the record button acts as a self-interlock on 
                  // re-entry of this event handler.

                  recordStartBtn.setEnabled(false);
                  // The wait label stays until EV_MIKE_STARTED, whose handler restores
                  // RECORD_BTN_LABEL and enables Stop; if the mike never arrives, the timeout and
                  // help paths take over.
                  recordStartBtn.setText(RECORD_BTN_WAIT_LABEL);
                  updateState(EV_START_RECORDING, null);
                  mikeGainSlider.requestFocus();
               }
            }
         });

      // "Stop" Button
      recordStopBtn = new JButton(STOP_BTN_LABEL);
      buttonPanel.add(recordStopBtn);
      buttonList.add(recordStopBtn);
      recordStopBtn.setIcon(StopBtnIcon);
      updatePreferredBtnSize(recordStopBtn);
      recordStopBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Disabling the stop button acts as a self-interlock on 
               // re-entry of this event handler.

               recordStopBtn.setEnabled(false);
               // Stop moves the state machine to ST_RELEASING_MIKE; the card changes to Replay
               // only after the engine confirms the microphone stopped.
               updateState(EV_STOP_RECORDING, null);
            }
         });

      recordCard.addComponentListener(new AudioSetupWizard$28(this));

      // Add a key listener to the panel which simulates the user clicking the
      // Record or Stop button when the ENTER key is pressed.

      ActionListener enterAction = new ActionListener()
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

      recordCard.registerKeyboardAction(enterAction, enterKey, JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      return recordCard;
   }

   /**
    * Card that replays whatever encoded audio recording left in audioQueue; unlike the Play card
    * it does not reload the setup audio.
    */
   private JPanel createReplayCard()
   {
      JPanel replayCard = new JPanel();

      replayCard.setLayout(new BorderLayout(0, 6));
      replayCard.add(createCenteredLabel(
         "AudioSetupWizard.replayTitle"), BorderLayout.NORTH);

      JPanel body = createCenterPanel();
      replayCard.add(body, BorderLayout.CENTER);
      body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

      JPanel buttonPanel = createButtonPanel();
      replayCard.add(buttonPanel, BorderLayout.SOUTH);

      JPanel text = createTextPanel("AudioSetupWizard.replayText");
      body.add(text);

      // "Play" Button
      replayStartBtn = new JToggleButton(PLAY_BTN_LABEL);
      buttonPanel.add(replayStartBtn);
      buttonList.add(replayStartBtn);
      replayStartBtn.setIcon(PLAY_BTN_ICON);
      updatePreferredBtnSize(replayStartBtn);
      replayStartBtn.addItemListener(new ItemListener()
         {
            public void itemStateChanged(ItemEvent e)
            {
               if (replayStartBtn.isSelected())
               {
                  // Disabling the play button acts as a self-interlock on 
                  // re-entry of this event handler.

                  replayStartBtn.setEnabled(false);
                  // EV_START_REPLAYING plays the current queue contents, so the recorded clip is
                  // what is heard.
                  updateState(EV_START_REPLAYING, null);
                  replayStopBtn.setEnabled(true);
                  // Focus goes to Stop so that Enter, routed through the card's key binding, stops
                  // the replay.
                  replayStopBtn.requestFocus();
               }
            }
         });

      // "Stop" Button
      replayStopBtn = new JButton(STOP_BTN_LABEL);
      buttonPanel.add(replayStopBtn);
      buttonList.add(replayStopBtn);
      replayStopBtn.setIcon(StopBtnIcon);
      updatePreferredBtnSize(replayStopBtn);
      replayStopBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Disabling the stop button acts as a self-interlock on 
               // re-entry of this event handler.

               replayStopBtn.setEnabled(false);
               updateState(EV_STOP_REPLAYING, null);
            }
         });

      replayCard.addComponentListener(new AudioSetupWizard$32(this));

      // Add a key listener to the panel which simulates the user clicking the
      // Replay or Stop button when the ENTER key is pressed.

      ActionListener enterAction = new ActionListener()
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

      replayCard.registerKeyboardAction(enterAction, enterKey, JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      return replayCard;
   }

   /**
    * Input selection card; its body is left empty here and receives the engine's selection panel
    * in run().
    */
   private JPanel createSelectInputCard()
   {
      JPanel selectInputCard = new JPanel();

      selectInputCard.setLayout(new BorderLayout(0, 6));
      selectInputCard.add(createCenteredLabel(
         "AudioSetupWizard.selectInputTitle"), BorderLayout.NORTH);

      JPanel body = createCenterPanel();
      selectInputCard.add(body, BorderLayout.CENTER);
      body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

      JPanel buttonPanel = createButtonPanel();
      selectInputCard.add(buttonPanel, BorderLayout.SOUTH);

      // "OK" Button
      JButton okBtn = new JButton(OK_BTN_LABEL);
      buttonPanel.add(okBtn);
      buttonList.add(okBtn);
      updatePreferredBtnSize(okBtn);
      okBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               showCard("Record");
            }
         });

      // "Cancel" Button
      JButton cancelBtn = new JButton(CANCEL_BTN_LABEL);
      buttonPanel.add(cancelBtn);
      buttonList.add(cancelBtn);
      updatePreferredBtnSize(cancelBtn);
      cancelBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               updateState(EV_TERMINATE, null);
            }
         });

      selectInputCard.addComponentListener(
         new AudioSetupWizard$36(this, okBtn));

      // Save these values so they can be used later by the run() method
      // to add and remove the device selection panel.

      inputSelectionPanelOkBtn = okBtn;
      // The body is kept so run() can add the engine's input selection panel and remove it again
      // after the dialog closes.
      inputSelectionPanelParent = body;

      return selectInputCard;
   }

   /**
    * Output selection card; both of its buttons resume the speaker, pairing with the suspendSpkr
    * call that run() makes before showing this card.
    */
   private JPanel createSelectOutputCard()
   {
      JPanel selectOutputCard = new JPanel();

      selectOutputCard.setLayout(new BorderLayout(0, 6));
      selectOutputCard.add(createCenteredLabel(
         "AudioSetupWizard.selectOutputTitle"), BorderLayout.NORTH);

      JPanel body = createCenterPanel();
      selectOutputCard.add(body, BorderLayout.CENTER);
      body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

      JPanel buttonPanel = createButtonPanel();
      selectOutputCard.add(buttonPanel, BorderLayout.SOUTH);

      // "OK" Button
      JButton okBtn = new JButton(OK_BTN_LABEL);
      buttonPanel.add(okBtn);
      buttonList.add(okBtn);
      updatePreferredBtnSize(okBtn);
      okBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // The speaker was suspended while the output device was being chosen; it must be
               // resumed before the Play card can be heard.
               engine.resumeSpkr();
               showCard("Play");
            }
         });

      // "Cancel" Button
      JButton cancelBtn = new JButton(CANCEL_BTN_LABEL);
      buttonPanel.add(cancelBtn);
      buttonList.add(cancelBtn);
      updatePreferredBtnSize(cancelBtn);
      cancelBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               engine.resumeSpkr();
               updateState(EV_TERMINATE, null);
            }
         });

      selectOutputCard.addComponentListener(
         new AudioSetupWizard$39(this, okBtn));

      // Save these values so they can be used later by the run() method
      // to add and remove the device selection panel.

      outputSelectionPanelOkBtn = okBtn;
      // The body is kept so run() can insert and later remove the engine's output selection panel.
      outputSelectionPanelParent = body;

      return selectOutputCard;
   }

   /**
    * Builds a centered multi-line text block: FlowLayout centers it horizontally, and the glue
    * above and below centers it vertically.
    */
   private JPanel createTextPanel(String textI18nTag)
   {
      MultilineLabel label = new MultilineLabel(i18n.getString(textI18nTag));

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
    * Lowers the microphone gain when a batch contains too many near-full-scale samples; called for
    * each recorded batch from updateState.
    */
   private void adjustMikePeak(short[] samples)
   {
      // Nothing to do when peak limiting is disabled.

      if (!audioBean.getEnablePeakLimiter())
         return;

      final int peakLimit = 0x7D70;
      final int peakThreshold = 5;
      int peakedCount = 0;

      // Count the number of points having at least this high a peak.

      for (int i = 0; i < samples.length; i++)
      {
         // Negating a short promotes it to int, so even -32768 yields 32768 here without overflow.
         if (samples[i] < 0)
         {
            if (-samples[i] > peakLimit)
               peakedCount++;
         }
         else if (samples[i] > peakLimit)
            peakedCount++;
      }

      // If too many samples with suspiciously "high" levels were found,
      // reduce the mike level to prevent further clipping.

      if (peakedCount > peakThreshold)
         mikeGainSlider.setValue(mikeGainSlider.getValue() - 2);
   }
   
   /**
    * Renders the event history ring oldest first, one line per event with its time, event name and
    * the state it arrived in; used as extra detail when updateState logs an unexpected event.
    */
   private String formatEventHistory()
   {
      String msg = "Recent Event History:\n";

      // The following variables are only valid while this fragment of code
      // holds the state lock.

      int oldestIdx = 0;  // Use zero when the buffer isn't full
      long prevTime = 0;
      int retainedCnt = eventHistCnt;

      // With 130 events logged, 100 are retained and the oldest sits at 130 % 100 = slot 30, so
      // the walk covers slots 30 to 99 and then 0 to 29.
      if (retainedCnt > EVENT_HIST_LEN)
      {
         // The buffer is full, so retrieve events beginning with the slot
         // after the most recent event.

         oldestIdx = eventHistCnt % EVENT_HIST_LEN;
         retainedCnt = EVENT_HIST_LEN;
      }

      // The first line shows milliseconds since LOAD_TIME; every later line shows the gap since
      // the previous event, prefixed with "+".
      for (int histIdx = oldestIdx, retainedIdx = 0; 
         retainedIdx < retainedCnt; retainedIdx++)
      {
         msg += "  ";

         if (retainedIdx == 0)
            msg += eventHistTimes[histIdx] - LOAD_TIME;
         else
            msg += "+" + (eventHistTimes[histIdx] - prevTime);
         
         msg +=
            ": " + getEventName(eventHistEvents[histIdx]) +
            " in " + getStateName(eventHistStates[histIdx]) + "\n";
         
         prevTime = eventHistTimes[histIdx];
         // Wraps back to slot 0 after the last slot, completing the ring traversal.
         histIdx = (histIdx + 1) % EVENT_HIST_LEN;
      }

      return msg;
   }

   /**
    * Emptying the queue under its lock makes the next play timer tick see no audio; it then
    * reports EV_PLAYING_DONE once the half-second margin after the already queued audio has
    * passed.
    */
   private void flushAudioQueue()
   {
      Debug.lockEnter(this, "flushAudioQueue", "audioQueue", audioQueue);
      synchronized (audioQueue)
      {
         audioQueue.clear();
      }
      Debug.lockLeave(this, "flushAudioQueue", "audioQueue", audioQueue);
   }
   
   /**
    * Any code outside the table is shown as "Event #n" instead of failing.
    */
   private String getEventName(int event)
   {
      return event >= 0 && event < DECODE_EVENT.length
         ? DECODE_EVENT[event]
         : "Event #" + event;
   }
   
   private String getStateName(int state)
   {
      return state >= 0 && state < DECODE_STATE.length
         ? DECODE_STATE[state]
         : "State #" + state;
   }

   /**
    * Fills audioQueue with the prerecorded setup audio, reading and splitting the resource only on
    * the first call and reusing the cached pieces afterwards.
    */
   private void loadSetupAudio()
   {
      final int ECELP_ENCODE_FRAME_SIZE = 18;
      final int ECELP_FRAME_MILLIS = 24;

      // setupAudio is assigned before the load is tried, so a failed load leaves it as an empty
      // list and later calls do not retry; the queue is then empty and playback completes without
      // sound.
      if (setupAudio == null)
      {
         setupAudio = new LinkedList();

         try
         {
            byte[] audio = new Resource(this, 
               i18n.getString("AudioSetupWizard.setupAudio")).load();

            if (audio == null)
               throw new RuntimeException(
                  "Cannot find setup prerecorded audio");

            // Ten encoded frames per piece.
            final int MaxPieceSize = 10 * ECELP_ENCODE_FRAME_SIZE;

            // Pieces are 10 frames of 18 bytes, 180 bytes each; a 400-byte resource gives pieces
            // of 180, 180 and 40 bytes, each decoded separately by playTimerTask.
            for (int i = 0; i < audio.length; i += MaxPieceSize)
            {
               int pieceSize = audio.length - i;

               if (pieceSize > MaxPieceSize)
                  pieceSize = MaxPieceSize;

               byte[] piece = new byte[pieceSize];

               System.arraycopy(audio, i, piece, 0, pieceSize);
               setupAudio.addLast(piece);
            }
         }
         catch (Throwable t)
         {
            Debug.exception(this, "loadSetupAudio", t, false);
         }
      }
      
      // Load the prerecorded audio into the queue.

      audioQueue.clear();
      
      // Only the piece references are queued; playTimerTask removes them from the queue, not from
      // setupAudio, so every later play starts from the full clip.
      for (Iterator iterator = setupAudio.iterator(); iterator.hasNext();)
         audioQueue.addLast(iterator.next());
   }

   /**
    * Engine callback that turns input kinds 3, 4 and 5 into sample, mike-started and mike-stopped
    * events; any other kind is logged and dropped.
    */
   public void onInput(InputEvent ie)
   {
      switch (ie.getKind())
      {
         case 3:
         {
            updateState(EV_MIKE_SAMPLES, ie);
            break;
         }
         
         case 4:
         {
            updateState(EV_MIKE_STARTED, ie);
            break;
         }
         
         case 5:
         {
            updateState(EV_MIKE_STOPPED, ie);
            break;
         }
         
         default:
         {
            String msg = "Invalid InputEvent kind: " + ie.getKind();
            
            Debug.exception(this, "onInput", new RuntimeException(msg),
               false);
            break;
         }
      }
   }

   /**
    * Starts paced playback of audioQueue: resets completion and counters, flushes the engine's
    * output, and has the play timer tick every 150 ms.
    */
   private void playAudioQueue()
   {
      playComplete = false;
      playSampleCnt = 0;
      // Zero tells the first timer tick to record the actual start time, so pacing is measured
      // from the first tick.
      playStartTime = 0;
      engine.flushOutput();
      playTimer.scheduleEvery(150);
   }

   /**
    * Runs on each play timer tick: decodes and plays pieces until the queued audio runs about 500
    * ms ahead of the clock, and reports completion once the queue is empty and the audio has had
    * time to finish.
    */
   private void playTimerTask()
   {
      if (playTimerTaskActive)
         return;
      
      playTimerTaskActive = true;
      Debug.lockEnter(this, "playAudioQueue", "audioQueue", audioQueue);

      synchronized (audioQueue)
      {
         if (playStartTime == 0)
            playStartTime = Platform.currentTimeMillis();

         // A piece is sent while start + queued duration <= now + 500. With 8000 samples sent
         // (1000 ms) and 400 ms elapsed, 1000 <= 900 fails and the loop waits for a later tick.
         while (!audioQueue.isEmpty() && playStartTime + 
            (playSampleCnt / SAMPS_PER_MILLI) <= Platform.currentTimeMillis() + 500)
         {
            byte[] ecelpData = (byte[])audioQueue.removeFirst();
            short[] samples = codec.decode(ecelpData);

            // Each decoded piece drives the speaker VU meter and is handed to the engine.
            spkrVUMeter.processSamples(SPKR_CHN, samples);
            engine.playCustomSound(samples);
            playSampleCnt += samples.length;
         }

         // Completion waits 500 ms past the end of queued audio: 16000 samples (2000 ms) starting
         // at time T complete only after T + 2500.
         if (audioQueue.isEmpty())
            playComplete = (Platform.currentTimeMillis() >
               playStartTime + (playSampleCnt / SAMPS_PER_MILLI) + 500);
      }

      Debug.lockLeave(this, "playAudioQueue", "audioQueue", audioQueue);

      if (playComplete)
      {
         // The timer is cancelled before EV_PLAYING_DONE, so no further tick runs after the state
         // machine leaves ST_PLAYING or ST_REPLAYING.
         playTimer.cancel();
         ignoreTimeOut = false;
         updateState(EV_PLAYING_DONE, null);
      }

      playTimerTaskActive = false;
   }

   /**
    * Cancels the watchdog; ignoreTimeOut is set first, so a timeout that already fired and is
    * waiting for stateLock is dropped when it gets in.
    */
   private void quenchWatchdog()
   {
      ignoreTimeOut = true;
      
      if (watchdogTimer.cancel())
         stateMessage("Watchdog timer quenched");
      else
         stateMessage("Unable to quench watchdog timer");
   }

   /**
    * Asks the engine to stop microphone input under a watchdog; EV_MIKE_STOPPED normally quenches
    * it, otherwise EV_TIMEOUT arrives in ST_RELEASING_MIKE. Debug switches simulate failure modes.
    */
   private void releaseMike()
   {
      timedOutReleasingMike = false;

      // Never calls stopInput, so the watchdog is bound to expire.
      if (AudioDebug.SUPPRESS_MIKE_RELEASE.isEnabled())
      {
         startWatchdog(WATCHDOG_DELAY);
         stateMessage("Suppressing engine.stopInput()");
      }
      else if (AudioDebug.STALL_MIKE_RELEASE.isEnabled())
      {
         // Calls stopInput 5100 ms later, just after the 5000 ms watchdog expires.
         startWatchdog(WATCHDOG_DELAY);
         // Delay the call to engine.stopInput() to exceed watchdog timeout
         new LightweightTimer(new Runnable()
            {
               public void run()
               {
                  stateMessage("Calling engine.stopInput()");
                  engine.stopInput();
               }
            }).scheduleIn(WATCHDOG_DELAY + 100);
      }
      else if (AudioDebug.DELAY_MIKE_RELEASE.isEnabled())
      {
         // Doubles the watchdog to 10000 ms and calls stopInput at 5000 ms, so the release is slow
         // but still in time.
         startWatchdog(WATCHDOG_DELAY * 2);
         // Slightly delay call to engine.stopInput()
         new LightweightTimer(new Runnable()
            {
               public void run()
               {
                  stateMessage("Calling engine.stopInput()");
                  engine.stopInput();
               }
            }).scheduleIn(WATCHDOG_DELAY);
      }
      else
      {
         // Normal path: the watchdog is armed before stopInput so that an immediate stopped
         // callback can find and quench it.
         startWatchdog(WATCHDOG_DELAY);
         stateMessage("Calling engine.stopInput()");
         engine.stopInput();
      }
   }

   /**
    * Asks the engine for microphone input under a watchdog; EV_MIKE_STARTED or EV_MIKE_STOPPED
    * normally quench it, otherwise EV_TIMEOUT arrives in ST_AWAITING_MIKE. Debug switches simulate
    * failure modes.
    */
   private void requestMike()
   {
      timedOutRequestingMike = false;

      if (AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled())
      {
         startWatchdog(WATCHDOG_DELAY);
         stateMessage("Suppressing engine.startInput()");
      }
      else if (AudioDebug.DENY_MIKE_REQUEST.isEnabled())
      {
         // Simulates a refusal by posting EV_MIKE_STOPPED after 2500 ms, half the watchdog delay.
         startWatchdog(WATCHDOG_DELAY);
         // Delay the fake inability to obtain microphone
         new LightweightTimer(new Runnable()
            {
               public void run()
               {
                  stateMessage("Faking mike request denial");
                  updateState(EV_MIKE_STOPPED, null);
               }
            }).scheduleIn(WATCHDOG_DELAY / 2);
      }
      else if (AudioDebug.STALL_MIKE_REQUEST.isEnabled())
      {
         // Calls startInput 5100 ms later, after the 5000 ms watchdog, to exercise the late-grant
         // path.
         startWatchdog(WATCHDOG_DELAY);
         // Delay the call to engine.startInput() to exceed watchdog timeout
         new LightweightTimer(new Runnable()
            {
               public void run()
               {
                  stateMessage("Calling engine.startInput()");
                  engine.startInput();
               }
            }).scheduleIn(WATCHDOG_DELAY + 100);
      }
      else if (AudioDebug.DELAY_MIKE_REQUEST.isEnabled())
      {
         // Doubles the watchdog to 10000 ms and calls startInput at 5000 ms, so the grant arrives
         // late but in time.
         startWatchdog(WATCHDOG_DELAY * 2);
         // Slightly delay call to engine.startInput()
         new LightweightTimer(new Runnable()
            {
               public void run()
               {
                  stateMessage("Calling engine.startInput()");
                  engine.startInput();
               }
            }).scheduleIn(WATCHDOG_DELAY);
      }
      else
      {
         // Normal path: the watchdog is armed before startInput so that an immediate callback
         // finds it to quench.
         startWatchdog(WATCHDOG_DELAY);
         stateMessage("Calling engine.startInput()");
         engine.startInput();
      }
   }

   /**
    * Entry point: attaches the engine and bean, resets the state machine, opens the codec,
    * prepares the controls and selection panels, shows the dialog, and afterwards removes the
    * panels and applies the confirmed settings. The finally block always detaches the listener and
    * closes both codec directions, even when setup throws.
    */
   public void run(AudioEngine engine, AudioBean audioBean)
   {
      this.engine = engine;
      this.audioBean = audioBean;

      try
      {
         // Resetting the counters and flags lets the same wizard instance run again without
         // leftovers from a previous run.
         eventHistCnt = 0;
         terminating = false;
         timedOutReleasingMike = false;
         timedOutRequestingMike = false;
         setState(ST_IDLE);

         // A failure to open either direction throws, and the catch below logs it; the dialog is
         // then never shown.
         if (!codec.openDecoder())
            throw new RuntimeException("Cannot open decoder");
         if (!codec.openEncoder())
            throw new RuntimeException("Cannot open encoder");

         // Determine if mike and speaker controls can be supported by this
         // version of the AudioEngine, and set up the controls accordingly.

         mikeFinalGain = engine.getMikeGain();

         // A negative gain means the engine cannot control it; the slider is then disabled at 0,
         // and the negative value keeps run() from writing a gain back at the end.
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

         // Determine if input and output device selection is supported.
         // If so, fill in their control panels.

         inputSelectionPanel = engine.getInputDeviceSelectionPanel(
            inputSelectionPanelOkBtn);

         // A null panel means input selection is unsupported; the help card then shows the static
         // text and the SelectInput card is skipped.
         if (inputSelectionPanel == null)
         {
            inputSelectionSupported = false;
            helpRecordCardBody.removeAll();
            helpRecordCardBody.add(helpRecordTextStatic);
         }
         else
         {
            inputSelectionSupported = true;
            // The engine's panel goes into the SelectInput card body and is removed again after
            // the dialog closes, so a later run can insert a new one.
            inputSelectionPanelParent.add(inputSelectionPanel);
            helpRecordCardBody.removeAll();
            helpRecordCardBody.add(helpRecordTextDynamic);
         }

         outputSelectionPanel = engine.getOutputDeviceSelectionPanel(
            outputSelectionPanelOkBtn);

         if (outputSelectionPanel == null)
         {
            outputSelectionSupported = false;
            helpPlayCardBody.removeAll();
            helpPlayCardBody.add(helpPlayTextStatic);
         }
         else
         {
            outputSelectionSupported = true;
            outputSelectionPanelParent.add(outputSelectionPanel);
            helpPlayCardBody.removeAll();
            helpPlayCardBody.add(helpPlayTextDynamic);
         }

         // Set up and display the wizard.

         engine.addInputListener(this);

         showCard("Finale");

         if (outputSelectionSupported)
         {
            // Speaker output is suspended while the output device is chosen; the output card's OK
            // and Cancel buttons resume it.
            engine.suspendSpkr();
            showCard("SelectOutput");
         }
         else
         {
            showCard("Play");
         }

         // The statements after this treat the wizard as finished, undoing the panel insertions
         // and applying the stored settings.
         setVisible(true);

         // Resumes the speaker even if OK or Cancel on the output card already did, so output is
         // not left suspended.
         if (outputSelectionSupported)
            engine.resumeSpkr();

         if (inputSelectionSupported)
            inputSelectionPanelParent.remove(inputSelectionPanel);

         if (outputSelectionSupported)
            outputSelectionPanelParent.remove(outputSelectionPanel);

         // Restore the final microphone gain and speaker volume settings,
         // which may have been changed by the user's interaction with this
         // wizard.

         if (mikeFinalGain >= 0)
            engine.setMikeGain(mikeFinalGain);
         if (spkrFinalVol >= 0)
            engine.setSpkrVolume(spkrFinalVol);
      }
      catch (Throwable t)
      {
         Debug.exception(this, "run", t, true);
      }
      finally
      {
         engine.removeInputListener(this);
         codec.closeDecoder();
         codec.closeEncoder();
      }
   }

   /**
    * Changes state under stateLock; updateState calls it while already holding that lock, which
    * Java's reentrant monitors allow.
    */
   private void setState(int newState)
   {
      Debug.lockEnter(this, "setState", "stateLock", stateLock);
      synchronized (stateLock)
      {
         stateMessage(getStateName(state) + " -> " + getStateName(newState));
         state = newState;
      }
      Debug.lockLeave(this, "setState", "stateLock", stateLock);
   }

   /**
    * Switches cards directly on the Swing event thread and queues the switch from any other
    * thread, since updateState also runs on timer and engine threads.
    */
   public void showCard(final String cardName)
   {
      if (SwingUtilities.isEventDispatchThread())
         cardLayout.show(content, cardName);
      else
         Debug.swingInvokeLater(new Runnable()
            {
               public void run()
               {
                  cardLayout.show(content, cardName);
               }
            });
   }

   /**
    * Arms the watchdog only for a positive delay and only if it is not already scheduled; clearing
    * ignoreTimeOut makes the new timeout count.
    */
   private 
   void startWatchdog(int delay)
   {
      if (delay > 0 && !watchdogTimer.isScheduled())
      {
         ignoreTimeOut = false;
         watchdogTimer.scheduleIn(delay);
         stateMessage("Watchdog timer set at " + delay);
      }
   }

   /**
    * Logs a numbered state message when state debugging is shown; returns that number, or 0 when
    * nothing was logged.
    */
   private int stateMessage(String msg)
   {
      int msgNum = 0;

      if (AudioDebug.STATE.show())
         Debug.message("AudioSetupWizard." + (msgNum = msgNumber++) + ": " + 
            msg);

      return msgNum;
   }

   /**
    * Grows the shared size in each dimension separately: buttons of 80x25 and 70x30 give 80x30.
    */
   private void updatePreferredBtnSize(AbstractButton button)
   {
      Dimension buttonSize = button.getPreferredSize();

      if (preferredBtnSize.width < buttonSize.width)
      {
         preferredBtnSize.width = buttonSize.width;
      }

      if (preferredBtnSize.height < buttonSize.height)
      {
         preferredBtnSize.height = buttonSize.height;
      }
   }

   /**
    * The single state machine: every event is logged into the history ring and dispatched under
    * stateLock, so button, timer and engine threads are serialized. Inner switches use "break
    * dispatch" to leave without running code after their switch, which matters for microphone
    * samples.
    */
   final void updateState(int eventCode, final InputEvent ie)
   {
      Debug.lockEnter(this, "updateState", "stateLock", stateLock);
      synchronized (stateLock)
      {
         String operation =
            "Got " + getEventName(eventCode) + " in " + getStateName(state);
         
         stateMessage(operation);
         
         // Log the event
         int histIdx = eventHistCnt++ % EVENT_HIST_LEN;
         
         // The slot is the event count modulo the ring size, so the 105th event (count 104) lands
         // in slot 4.
         eventHistEvents[histIdx] = eventCode;
         eventHistStates[histIdx] = state;
         eventHistTimes[histIdx] = Platform.currentTimeMillis();
         
         dispatch:
         switch (eventCode)
         {
            // Samples are kept only while recording, or as one late batch just after Stop; in the
            // idle, waiting and playing states the engine is told to stop input instead.
            case EV_MIKE_SAMPLES:
            {
               switch (state)
               {
                  case ST_RECORDING:
                  {
                     break;
                  }
                  // One batch after Stop falls through to the encoding below; any later batch in
                  // this state is dropped.
                  case ST_RELEASING_MIKE:
                  {
                     // Accept one late batch of samples after the user
                     // stopped recording.
                     if (acceptLateMikeSamples)
                     {
                        acceptLateMikeSamples = false;
                     }
                     else
                     {
                        // Ignore unexpected mike samples in this state
                        break dispatch;
                     }
                     break;
                  }
                  case ST_AWAITING_MIKE:
                  case ST_IDLE:
                  case ST_PLAYING:
                  case ST_REPLAYING:
                  {
                     // Some sort of insanity has invaded the engine
                     engine.stopInput();
                     break dispatch;
                  }
                  default:  // Just in case I missed a state
                  {
                     // Some sort of insanity has invaded the engine
                     engine.stopInput();
                     String diagnostic = operation;
                     
                     Debug.exception(this, "updateState",
                        new IllegalStateException(diagnostic), false,
                        formatEventHistory());
                     break dispatch;
                  }
               }
               
               // A kept batch updates the microphone meter on the Swing thread, may lower the gain
               // through adjustMikePeak, and is encoded and appended to audioQueue for replay.
               int level;
               final short[] samples = (short[])ie.getData();

               level = AudioBean.volumeLevel(samples);
               adjustMikePeak(samples);

               Debug.swingInvokeLater(new Runnable()
                  {
                     public void run()
                     {
                        mikeVUMeter.setValue(level);
                     }
                  });

               // Add the compressed data to the queue.
               byte[] ecelpData = codec.encode(samples);

               audioQueue.addLast(ecelpData);
               break;
            }
            
            // A grant after a request timeout is ignored, since the state machine has already
            // begun releasing the microphone.
            case EV_MIKE_STARTED:
            {
               if (timedOutRequestingMike)
                  stateMessage(
                     "Ignoring EV_MIKE_STARTED due to mike request timeout");
               else if (AudioDebug.IGNORE_MIKE_GRANT.isEnabled())
                  stateMessage("Ignoring EV_MIKE_STARTED");
               else
               switch (state)
               {
                  // The watchdog is quenched; a cancel that came in while waiting releases the
                  // microphone straight away instead of recording.
                  case ST_AWAITING_MIKE:
                  {
                     quenchWatchdog();

                     if (terminating)
                     {
                        setState(ST_RELEASING_MIKE);
                        releaseMike();
                     }
                     else
                     {
                        setState(ST_RECORDING);
                        // Recording is capped: when MAX_RECORD_MILLIS expires in ST_RECORDING, the
                        // timeout handler presses Stop.
                        startWatchdog(MAX_RECORD_MILLIS);
                        // The button changes are queued to the Swing thread because this event
                        // comes from the engine.
                        Debug.swingInvokeLater(new Runnable()
                           {
                              public void run()
                              {
                                 recordStartBtn.setText(RECORD_BTN_LABEL);
                                 recordStopBtn.setEnabled(true);
                              }
                           });
                     }
                     break;
                  }
                  // A grant arriving during release is accepted without action; the pending
                  // release still ends in EV_MIKE_STOPPED or a timeout.
                  case ST_RELEASING_MIKE:
                  {
                     // It's "too late" to off-set the preceding mike release
                     // operation, but things will be happier if we recognize
                     // "reality".
                     break;
                  }
                  default:
                  {
                     // Some sort of insanity has invaded the engine
                     engine.stopInput();
                     String diagnostic = operation;
                     
                     Debug.exception(this, "updateState",
                        new IllegalStateException(diagnostic), false,
                        formatEventHistory());
                     break dispatch;
                  }
               }
               break;
            }
            
            // A stop after a release timeout is ignored, since that timeout already returned the
            // machine to ST_IDLE.
            case EV_MIKE_STOPPED:
            {
               if (timedOutReleasingMike)
                  stateMessage(
                     "Ignoring EV_MIKE_STOPPED due to mike release timeout");
               else if (AudioDebug.IGNORE_MIKE_REVOKE.isEnabled())
                  stateMessage("Ignoring EV_MIKE_STOPPED");
               else
               switch (state)
               {
                  // Stopped while waiting means the request was refused; the user is sent to
                  // HelpRecord, or termination finishes if Cancel came first.
                  case ST_AWAITING_MIKE:
                  {
                     quenchWatchdog();
                     setState(ST_IDLE);

                     // Since the mike request was denied, give the user
                     // some instructions on how to resolve this problem,
                     // unless the user has cancelled in the meantime.

                     if (terminating)
                        updateState(EV_TERMINATE, null);
                     else
                        showCard("HelpRecord");
                        
                     break;
                  }
                  // No action here; these stop events can arrive after timeouts have already moved
                  // the state on.
                  case ST_IDLE:
                  case ST_PLAYING:
                  case ST_REPLAYING:
                  {
                     // These states can get out-of-line MikeStopped events
                     // due to timeouts while awaiting mike grant and/or 
                     // release.
                     break;
                  }
                  // The microphone was lost in the middle of recording, which counts as a failure
                  // and leads to HelpRecord.
                  case ST_RECORDING:
                  {
                     quenchWatchdog();
                     setState(ST_IDLE);
                     
                     // Finish terminating if the user cancelled meanwhile.

                     if (terminating)
                        updateState(EV_TERMINATE, null);
                     else
                        showCard("HelpRecord");

                     break;
                  }
                  // Normal end of recording moves to Replay; when the request had timed out, the
                  // release that follows it leads to HelpRecord instead.
                  case ST_RELEASING_MIKE:
                  {
                     quenchWatchdog();
                     setState(ST_IDLE);
                     
                     // Finish terminating if the user cancelled meanwhile.

                     if (terminating)
                        updateState(EV_TERMINATE, null);
                     else if (timedOutRequestingMike)
                        showCard("HelpRecord");
                     else
                        showCard("Replay");

                     break;
                  }
                  default:
                  {
                     String diagnostic = operation;
                     
                     Debug.exception(this, "updateState",
                        new IllegalStateException(diagnostic), false,
                        formatEventHistory());
                     break dispatch;
                  }
               }
               break;
            }
            
            case EV_PLAYING_DONE:
            {
               // Playing has completed; ask the user how the clip sounded.
               switch (state)
               {
                  // Completion of the setup clip leads to the CheckPlay question, or finishes
                  // termination.
                  case ST_PLAYING:
                  {
                     setState(ST_IDLE);
                     
                     // Finish terminating if the user cancelled meanwhile.

                     if (terminating)
                        updateState(EV_TERMINATE, null);
                     else
                        showCard("CheckPlay");

                     break;
                  }
                  // Completion of the recorded clip leads to the CheckReplay question, or finishes
                  // termination.
                  case ST_REPLAYING:
                  {
                     setState(ST_IDLE);
                     
                     // Finish terminating if the user cancelled meanwhile.

                     if (terminating)
                        updateState(EV_TERMINATE, null);
                     else
                        showCard("CheckReplay");

                     break;
                  }
                  default:
                  {
                     // Some sort of insanity has invaded the engine
                     engine.stopInput();
                     String diagnostic = operation;
                     
                     Debug.exception(this, "updateState",
                        new IllegalStateException(diagnostic), false,
                        formatEventHistory());
                     break dispatch;
                  }
               }
               break;
            }
            
            // Playback starts only from ST_IDLE and always reloads the prerecorded clip before the
            // timer starts.
            case EV_START_PLAYING:
            {
               switch (state)
               {
                  case ST_IDLE:
                  {
                     setState(ST_PLAYING);
                     loadSetupAudio();
                     playAudioQueue();
                     break;
                  }
                  default:
                  {
                     String diagnostic = operation;
                     
                     Debug.exception(this, "updateState",
                        new IllegalStateException(diagnostic), false,
                        formatEventHistory());
                     break dispatch;
                  }
               }
               break;
            }

            case EV_START_RECORDING:
            {
               switch (state)
               {
                  // The state becomes ST_AWAITING_MIKE before the request, so a grant or refusal
                  // that comes back at once finds the right state.
                  case ST_IDLE:
                  {
                     setState(ST_AWAITING_MIKE);
                     requestMike();
                     break;
                  }
                  default:
                  {
                     String diagnostic = operation;
                     
                     Debug.exception(this, "updateState",
                        new IllegalStateException(diagnostic), false,
                        formatEventHistory());
                     break dispatch;
                  }
               }
               break;
            }
            
            case EV_START_REPLAYING:
            {
               switch (state)
               {
                  case ST_IDLE:
                  {
                     // Replay reuses audioQueue as recording left it, without reloading the setup
                     // audio.
                     setState(ST_REPLAYING);
                     playAudioQueue();
                     break;
                  }
                  default:
                  {
                     String diagnostic = operation;
                     
                     Debug.exception(this, "updateState",
                        new IllegalStateException(diagnostic), false,
                        formatEventHistory());
                     break dispatch;
                  }
               }
               break;
            }

            case EV_STOP_PLAYING:
            {
               switch (state)
               {
                  // Stopping only empties the queue; the timer then reports EV_PLAYING_DONE, which
                  // moves to ST_IDLE and the CheckPlay card.
                  case ST_PLAYING:
                  {
                     // Discard the queued audio so that playing stops
                     // right away.
                     
                     flushAudioQueue();
                     break;
                  }
                  default:
                  {
                     String diagnostic = operation;
                     
                     Debug.exception(this, "updateState",
                        new IllegalStateException(diagnostic), false,
                        formatEventHistory());
                     break dispatch;
                  }
               }
               break;
            }
            
            case EV_STOP_RECORDING:
            {
               switch (state)
               {
                  // The watchdog is quenched before releaseMike so that startWatchdog, which skips
                  // a timer that is still scheduled, can arm the release watchdog.
                  case ST_RECORDING:
                  {
                     // Release the microphone, still accepting samples that
                     // arrive before the mike actually stops.

                     acceptLateMikeSamples = true;

                     quenchWatchdog();
                     setState(ST_RELEASING_MIKE);
                     releaseMike();
                     break;
                  }
                  default:
                  {
                     String diagnostic = operation;
                     
                     Debug.exception(this, "updateState",
                        new IllegalStateException(diagnostic), false,
                        formatEventHistory());
                     break dispatch;
                  }
               }
               break;
            }
            
            case EV_STOP_REPLAYING:
            {
               switch (state)
               {
                  case ST_REPLAYING:
                  {
                     // Discard the queued audio so that playing stops
                     // right away.
                     
                     flushAudioQueue();
                     break;
                  }
                  default:
                  {
                     String diagnostic = operation;
                     
                     Debug.exception(this, "updateState",
                        new IllegalStateException(diagnostic), false,
                        formatEventHistory());
                     break dispatch;
                  }
               }
               break;
            }
            
            case EV_TERMINATE:
            {
               switch (state)
               {
                  // The microphone hand-off is still pending; the flag makes its completion finish
                  // termination and stops a late grant from starting a recording.
                  case ST_AWAITING_MIKE:
                  case ST_RELEASING_MIKE:
                  {
                     // Termination is completed once an idle state is
                     // reached.  The flag also prevents entering the
                     // recording phase due to a race for the state lock.

                     terminating = true;
                     break;
                  }
                  // Nothing is running, so the dialog is hidden at once, on the Swing thread in
                  // either branch.
                  case ST_IDLE:
                  {
                     // Nothing is in progress, so hide the dialog now.
                     if (SwingUtilities.isEventDispatchThread())
                        setVisible(false);
                     else
                        Debug.swingInvokeLater(new Runnable()
                           {
                              public void run()
                              {
                                 setVisible(false);
                              }
                           });
                     break;
                  }
                  // The flag is set before the queue is emptied, so the EV_PLAYING_DONE that
                  // follows re-issues EV_TERMINATE instead of showing a question card.
                  case ST_PLAYING:
                  case ST_REPLAYING:
                  {
                     // Discard the queued audio so that playing stops
                     // right away.
                     
                     terminating = true;
                     flushAudioQueue();
                     break;
                  }
                  // The microphone must be released first; termination completes when
                  // EV_MIKE_STOPPED or the release timeout reaches ST_IDLE.
                  case ST_RECORDING:
                  {
                     // Release the microphone; termination completes once
                     // the mike has stopped.

                     terminating = true;
                     quenchWatchdog();
                     setState(ST_RELEASING_MIKE);
                     releaseMike();
                     break;
                  }
                  default:
                  {
                     String diagnostic = operation;
                     
                     Debug.exception(this, "updateState",
                        new IllegalStateException(diagnostic), false,
                        formatEventHistory());
                     break dispatch;
                  }
               }
               break;
            }
            
            case EV_TIMEOUT:
            {
               // Set by quenchWatchdog, so a timer that fired just as it was being cancelled does
               // nothing.
               if (ignoreTimeOut)
               {
                  stateMessage("Ignoring false time-out");
               }
               else
               switch (state)
               {
                  // The grant never came: the microphone is released to clean up, and the error is
                  // shown without blocking this thread.
                  case ST_AWAITING_MIKE:
                  {
                     timedOutRequestingMike = true;
                     setState(ST_RELEASING_MIKE);
                     releaseMike();
                     ModalDialog.showMessageDialogAsync(
                        -1, parent,
                        i18n.getString("AudioSetupWizard.mikeReqFailMsg"),
                        i18n.getString("AudioSetupWizard.errorCap"),
                        0);
                     break;
                  }
                  // The release never completed; the error is shown only if no request-failure
                  // message was already shown, so one failure gives one dialog.
                  case ST_RELEASING_MIKE:
                  {
                     timedOutReleasingMike = true;
                     
                     if (!timedOutRequestingMike)
                        ModalDialog.showMessageDialogAsync(
                           -1, parent,
                           i18n.getString("AudioSetupWizard.mikeRelFailMsg"),
                           i18n.getString("AudioSetupWizard.errorCap"),
                           0);

                     setState(ST_IDLE);
                     
                     // Finish terminating if the user cancelled meanwhile.

                     if (terminating)
                        updateState(EV_TERMINATE, null);
                     else
                        showCard("HelpRecord");

                     break;
                  }
                  // The recording limit was reached; pressing Stop on the Swing thread goes
                  // through the normal EV_STOP_RECORDING path, and only while Stop is still
                  // enabled, so an earlier user press is not repeated.
                  case ST_RECORDING:
                  {
                     Debug.swingInvokeLater(new Runnable()
                        {
                           public void run()
                           {
                              if (recordStopBtn.isEnabled())
                                 recordStopBtn.doClick();
                           }
                        });
                     break;
                  }
                  default:
                  {
                     String diagnostic = operation;
                     
                     Debug.exception(this, "updateState",
                        new IllegalStateException(diagnostic), false,
                        formatEventHistory());
                     break dispatch;
                  }
               }
               break;
            }
            
            // Codes outside the known events are logged with the event history and otherwise
            // ignored.
            default:
            {
               String diagnostic = "Invalid event index: " + eventCode;
               
               Debug.exception(this, "updateState",
                  new IllegalArgumentException(diagnostic), false,
                  formatEventHistory());
               break;
            }
         }
      }
      Debug.lockLeave(this, "updateState", "stateLock", stateLock);
   }

   /**
    * Resolves a class by name and turns the checked ClassNotFoundException into an unchecked
    * NoClassDefFoundError, so it can be used in a static initializer.
    */
   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
