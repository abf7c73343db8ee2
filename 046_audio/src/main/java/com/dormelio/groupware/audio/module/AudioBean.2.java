package com.dormelio.groupware.audio.module;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.groupware.module.contentcapture.AttendeeService;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.gui.swing.CDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Client-side audio bean: talker bookkeeping, microphone and speaker gain
 * adjustment, automatic gain control, audio startup and channel state changes.
 */
@Singleton
public class AudioBean extends ApplicationBean
   implements ChannelDataListener,
              ChannelListener,
              InputListener,
              ItemListener,
              PropertyChangeListener,
              ReceiveListener,
              StreamingMediaAPI,
              TransmitListener
{
   /**
    * Per-sample gain change (scaled by the sample peak limit) applied when a
    * sample is above the effective, gain-adjusted peak point.
    */
   private static final double ATTACK_SLOPE;

   /**
    * Per-sample gain change (scaled by the sample peak limit) applied when a
    * sample is below the effective, gain-adjusted peak point.
    */
   private static final double DECAY_SLOPE;

   /** Internally localized strings */
   private static I18n i18n = I18n.create(AudioBean.class);

   /** True once the "service not responding" warning has been shown */
   private volatile boolean awaitingFloorRelease = false;

   /** Set when focus should be moved to the talk button. */
   private volatile boolean moveFocusToTalkBtn = false;

   /** Local client address. */
   private volatile short myAddr = -32767;

   /** Current audio bean state */
   private volatile int state = 6;

   /** Reference to the attendee component */
   private AttendeeService attendeeServer = null;

   /** Audio setup wizard */
   private AudioSetupWizard audioSetupWizard = null;

   /**
    * In order to keep audio from being too twitchy when a peak limit is
    * restored after a boost, the user cannot boost the gain above a point equal
    * to the current gain plus a percentage of the difference between the current
    * gain setting and 100.
    */
   private int boostPeakRestorePercentLimit = 50;

   /** Listeners interested in change events */
   private ArrayList changeListeners = new ArrayList();

   /** Set to true if automatic gain control is to be performed */
   private boolean enableAGC = true;

   /** Set to true if peaks are to be limited */
   private boolean enablePeakLimit = true;

   /** The audio engine, null if no audio devices available. */
   private AudioEngine engine = null;

   /** The mike slider value that corresponds to the last peak limiter setting */
   private int lastPeakLimit = 100;

   /** Volume slider for microphone gain */
   private JSlider mikeLevel = new JSlider();

   /** True while the microphone slider control is under user control */
   private boolean mikeSliderMousePressed = false;

   /** VU meter for microphone input level */
   private VUMeter mikeVUMeter = null;

   /** Minimum time before alowing further mic gain boost after restoring from peak */
   private int millisBetweenBoosts = 200;

   /** Maximum volume in magnitude of a normalized sample to consider it to be silence */
   private int muteThreshold = 10;

   /** Time between samples of noise floor (in milliseconds) */
   private int noiseFloorSamplePeriod = 500;

   /** Sample magnitude threshold for allowing mic gain to be boosted for non-silence */
   private int nonsilenceGainBoostThreshold = 1000;

   /** Magnitude of normalized sample to consider it to be non-silence */
   private int nonsilenceThreshold = 2000;

   /** Number of consecutive over-range sample blocks detected during input processing */
   private float peakedSampleRunCount = 0;

   /* Variables used solely for supporting the remote mic adjustment menu */
   private short[] remoteTalkerAddrs = new short[34];
   private int remoteTalkerCnt = 0;
   private JButton remoteTalkerDecBtn = new RollOverButton();
   private JButton remoteTalkerIncBtn = new RollOverButton();
   private String[] remoteTalkerNames = new String[34];
   private SpkrVUMeter[] remoteTalkerVUMeters =
      new SpkrVUMeter[34];

   /** Limit on retained silence */
   private int retainedSilenceLimit = 20;

   /** Gain increase/decrease for automatic gain control, normalized to 1.0. */
   private double runningGain = 1.0;

   /** Limit on sustained silence before a talk-burst is considered ended */
   private int silenceSustainLimit = 1500;

   /** Audio decoders for all possible speakers. */
   private ECELPCodec[] spkrCodecs = new ECELPCodec[34];

   /** Volume slider for speaker gain */
   private JSlider spkrLevel = new JSlider();

   /** VU meter for speaker output level */
   private SpkrVUMeter spkrVUMeter = null;

   /** Lock to synchronize processing of the state object */
   private Object stateLock = new Object();

   /** Streaming media listeners */
   private LinkedList streamingMediaListeners = new LinkedList();

   /** The push to talk/mute audio gesture button */
   private JToggleButton talkBtn = new JToggleButton();

   /** Talk buttons that also mirror the talk state. */
   private JToggleButton[] talkButtons = new JToggleButton[0];

   /** Limit on talker silence before changing the talker state */
   private int talkerSilenceLimit = 2;

   /**
    * Talker addresses for all potential talkers, -32767 (no address)
    * indicates unoccupied talker slots.
    */
   private short[] talkerAddrs = new short[34];

   /** Size of talk packets for each talker. */
   private int[] talkerPktSizes = new int[34];

   /** Last time that the mike gain was adjusted by the system */
   private long timeOfLastBoostRestore = 0;

   /** Watchdog timer that posts a timeout event to the state machine. */
   private LightweightTimer watchdogTimer = null;

   /**
    * Timer used to monitor transmission speed so optimization can be turned on
    * and off.
    */
   private LightweightTimer xmitSpeedMonitor = null;

   /** Previous transmission speed used by the xmitSpeedMonitor. */
   private int xmitSpeedMonitorPrevSpeed = 0;

   /** Event publication services*/
   private AudioPublisher msgPublisher;

   private JSpinner millisBetweenBoostsSpinner;

   private JSpinner muteThresholdSpinner;

   private JSpinner noiseFloorSamplePeriodSpinner;

   private JSpinner nonsilenceGainBoostThresholdSpinner;

   private JSpinner nonsilenceThresholdSpinner;

   private CDialog parametersDlg = null;

   private JSpinner retainedSilenceLimitSpinner;

   private JSpinner silenceSustainLimitSpinner;

   private JSpinner talkerSilenceLimitSpinner;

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

}
