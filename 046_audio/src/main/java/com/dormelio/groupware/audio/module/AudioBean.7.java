package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.gui.swing.CDialog;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeListener;

@Singleton
public class AudioBean extends ApplicationBean
      implements ChannelDataListener, ChannelListener,
      InputListener, ItemListener, PropertyChangeListener,
      ReceiveListener, StreamingMediaAPI, TransmitListener
{
   private static I18n i18n = I18n.create(AudioBean.class);

   private volatile int buttonUpdatesPending = 0;

   private volatile boolean connected = false;
   private volatile int maxVoIPTalkers = 1;
   private volatile int maxVoIPTalkersLimit = 6;
   private volatile int minMillisPerPacket = 20;
   private volatile boolean muteWhenTalking = false;
   /**
    * Holds -32767 until an address is assigned; chair membership is tested against it.
    */
   private volatile short myAddr = -32767;
   private volatile byte optimizationMode = 0;

   private volatile int state = 6;
   private volatile boolean timedOutReleasingMike = false;

   private int boostPeakRestorePercentLimit = 50;

   private ArrayList changeListeners = new ArrayList<>();
   private AudioEngine engine = null;
   private boolean haveTheFloor = false;

   private boolean ignoreTimeOut = false;

   private LinkedList loadTestAudioQueue = new LinkedList<>();

   private AudioModule module = null;
   private boolean muteForSetup = false;
   private int millisBetweenBoosts = 200;
   private int muteThreshold = 10;
   private int noiseFloorSamplePeriod = 500;
   private int nonsilenceGainBoostThreshold = 1000;
   private int nonsilenceThreshold = 2000;

   private BufferedOutputStream outgoingSaveStrm = null;
   private JButton remoteTalkerIncBtn = new RollOverButton();
   private int retainedSilenceLimit = 20;

   /**
    * prevents infinite loops when the button is
    * programmatically changed
    */
   private boolean settingButtonState = false;

   private int silenceSustainLimit = 1500;

   /**
    * Guards state changes and volAckPending in refreshButtonState and processVolAck.
    */
   private Object stateLock = new Object();

   private LinkedList streamingMediaListeners = new LinkedList<>();
   private JToggleButton talkBtn = new JToggleButton();
   private JToggleButton[] talkButtons = new JToggleButton[0];
   private int talkerSilenceLimit = 2;
   /**
    * Fixed table of 34 talker slots; a free slot holds -32767.
    */
   private short[] talkerAddrs = new short[34];
   private JButton telephonyModeBtn = new JButton();
   /**
    * -32767 means no volume acknowledgement is pending.
    */
   private short volAckPending = -32767;
   private JPanel volPanel = new JPanel();

   private LightweightTimer watchdogTimer = null;

   // voip config panel
   private JSpinner boostPeakRestorePercentLimitSpinner;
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
}
