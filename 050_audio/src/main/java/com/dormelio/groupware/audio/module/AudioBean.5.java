package com.dormelio.groupware.audio.module;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.ReceiveListener;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeListener;

/**
 * Audio bean for a meeting session. It tracks the talk state machine in state, asks the server for
 * the floor and the engine for the mike, and drives the talk, volume and telephony controls from
 * client properties and preferences.
 */
public class AudioBean extends ApplicationBean
        implements PropertyChangeListener,
                   ChannelListener, ChannelDataListener,
                   StreamingMediaAPI, ReceiveListener,
                   TransmitListener, InputListener, ItemListener
{
   // Speaker sample rate default differs with the platform.
   static final int SAMP_RATE_DEFAULT_FOR_SPKR = Platform.getPlatform() == 2 ? 8000 : 44100;
   private static I18n i18n = new I18n(AudioBean.class);

   /**
    * While this is 1 or more, processTalkPushed undoes user presses instead of changing state.
    */
   private volatile int buttonUpdatesPending = 0;
   private volatile boolean connected = false;
   private volatile boolean muteWhenTalking = false;
   /**
    * Volatile so it can be read without stateLock, as the hot key handler and selectAudioInput's
    * callers do. refreshButtonState reapplies it under stateLock.
    */
   private volatile int state = 6;
   private volatile boolean timedOutReleasingMike = false;
   private volatile boolean timedOutRequestingMike = false;
   private ArrayList changeListeners = new ArrayList();
   private boolean enableAGC = true;
   private boolean enablePeakLimit = true;
   private AudioEngine engine = null;
   private boolean haveTheFloor = false;
   private boolean ignoreTimeOut = false;
   private int maxVoIPTalkers = 1;
   private int maxVoIPTalkersLimit = 6;
   private LinkedList loadTestAudioQueue = new LinkedList();
   private LightweightTimer loadTestTimer = null;
   private JSlider mikeLevel = new JSlider();
   private AudioModule module = null;
   private boolean muteForSetup = false;
   private BufferedOutputStream outgoingSaveStrm = null;
   private JButton remoteTalkerIncBtn = new JButton();
   private double runningGain = 1.0;
   private boolean settingButtonState = false;
   private JSlider spkrLevel = new JSlider();
   private Object stateLock = new Object();
   private LinkedList streamingMediaListeners = new LinkedList();
   private JToggleButton talkBtn = new JToggleButton();
   private JToggleButton [] talkButtons = new JToggleButton [0];
   /**
    * Holds up to 34 VoIP talker addresses. A free slot holds -32767, which removeTalker refuses as
    * an argument.
    */
   private short [] talkerAddrs = new short [34];
   private JButton telephonyModeBtn = new JButton();
   /**
    * -32767 means no volume acknowledgement is awaited.
    */
   private short volAckPending = -32767;
   private JPanel volPanel = new JPanel();
   private LightweightTimer watchdogTimer = null;

   /**
    * Adjusts settings in response to a change to one of the bean's preferences.
    *
    * @param   e  the event describing the preference change.
    */
   private void preferenceChange (PropertyChangeEvent e)
   {
      // Changes made while there is no engine are dropped here and are not applied later by this
      // method.
      if (engine == null) return;

      String prop = e.getPropertyName();
      // Matched by suffix so the rule works whatever prefix the module stores its settings under.
      if (prop.endsWith(".mikeSampRate"))
      {
         // The mike falls back to 44100 on every platform, unlike the speaker default.
         engine.setMikeSampRate(Preferences.integerValue(e.getNewValue(), 44100));
      }
      else if (prop.endsWith(".spkrSampRate"))
      {
         engine.setSpkrSampRate(Preferences.integerValue(e.getNewValue(),
               SAMP_RATE_DEFAULT_FOR_SPKR));
      }
      else if (prop.endsWith(".mikeBoost"))
      {
         setMikeBoost(Preferences.booleanValue(e.getNewValue(), false));
      }
      else if (prop.endsWith(".muteWhenTalking"))
      {
         // The field is set before the client property is published. So when propertyChange sees
         // our own audioMuteWhenTalking change, the values already match and no moderator dialog
         // is shown.
         muteWhenTalking = Preferences.booleanValue(e.getNewValue(), false);
         engine.setMuteWhenTalking(muteWhenTalking);

         ClientInfo me = clients.getMyClient();
         if (me != null) me.setProperty("audioMuteWhenTalking",
               muteWhenTalking);
      }
      else if (prop.endsWith(".agc"))
      {
         enableAGC = Preferences.booleanValue(e.getNewValue(), true);
      }
      else if (prop.endsWith(".peakLimit"))
      {
         enablePeakLimit = Preferences.booleanValue(e.getNewValue(), true);
         // Gain restarts at unity whenever peak limiting is switched either way.
         runningGain = 1.0;
      }
   }

   /**
    * Processes the ChannelDataEvent signaling that the participant status for
    * one or more clients in the meeting session has changed.
    *
    * @param   cde    The ChannelDataEvent.
    */
   private void processStatusChanged (ChannelDataEvent cde)
   {
      try
      {
         DataInputStream str = cde.read();
         // Each entry is a short address and a byte status, 3 bytes. A count of 0 or less reads
         // nothing.
         short count = str.readShort();
         for (short i = 0; i < count; i++)
         {
            short address = str.readShort();
            byte status = str.readByte();
            // Unknown addresses are skipped silently.
            ClientInfo ci = clients.get(address);
            if ( (ci != null) && AudioDebug.STATUS.show())
            {
               Debug.message(this, "processStatusChanged",
                    AudioProtocol.decodeStatus(status) + " received for " +
                    ci.getDisplayName());
            }
            // ignore status for self
            if ( (ci != null) && (ci != clients.getMyClient()) )
            {
               showStatus(ci, status);
            }
         }
         // Not reached if a read fails. The stream is left open and the remaining entries are
         // lost.
         str.close();
      }
      catch (Throwable t)
      {
         // Every Throwable is caught so one bad message cannot escape into the channel dispatch.
         Debug.exception(this, "processStatusChanged", t, true,
               "Processing STATUS_CHANGED");
      }
   }

   /**
    * Processes a change of the talk button between pressed and released.
    *
    * @param   pressed  true if the talk button was pressed, false if it was
    *                   released.
    */
   private void processTalkPushed (boolean pressed)
   {
      // setSelected below fires item events that re-enter this method; the flag makes those echoes
      // no-ops.
      if(!settingButtonState)
      {
         // Presses during setup are ignored, and the button's selection is not reverted.
         if (muteForSetup) return;

         // A press becomes event 1 and a release event 2, but only when no button update is
         // pending.
         if(buttonUpdatesPending < 1)
           if (pressed)
             updateState(1, null);
           else
             updateState(2, null);
         else
         {
           // button updates are pending, change the selection back
           settingButtonState = true;

           // Reverts every talk button, so the user's click has no visible effect.
           talkBtn.setSelected(!pressed);
           for (int i = 0; i < talkButtons.length; i++)
           {
             JToggleButton btn = talkButtons[i];
             btn.setSelected(!pressed);
           }

           settingButtonState = false;
         }
      }
   }

   /**
    * Processes incoming VOL_ACK messages from the server, signaling the
    * completion of a volume change initially requested by this bean.
    *
    * @param  who   The client address for which the volume change
    *               acknowledgement was issued.
    */
   private void processVolAck (short who)
   {
      Debug.lockEnter(this, "processVolAck", "stateLock", stateLock);
      synchronized (stateLock)
      {
         // An acknowledgement for any other address leaves the pending one in place.
         if (who == volAckPending)
         {
            volAckPending = -32767;
            refreshButtonState();
         }
      }
      Debug.lockLeave(this, "processVolAck", "stateLock", stateLock);
   }

   /**
    * Called when a watched property changes.
    *
    * @param   event  the property event.
    */
   public void propertyChange (PropertyChangeEvent event)
   {
      short addr = clients.getPropertyOwner(event.getSource());
      String pName = event.getPropertyName();

      if (GroupwareDebug.EVENTS.show())
      {
         Debug.message(this, "propertyChange",
               event.toString() + ": " + event.getPropertyName() + "(" +
               event.getOldValue() + "->" + event.getNewValue() + ")");
      }

      if (pName.equals("audioFloor") &&
            addr == clients.getMyAddress())
      {
         // only our own floor changes matter here
         ClientInfo me = clients.getMyClient();
         // A missing property counts as not holding the floor. Becoming true sends event 17 and
         // becoming false sends event 18.
         boolean newFloorState = me.getProperty("audioFloor", false);
         if (newFloorState)
         {
           updateState(17, null);
         }
         else
         {
           updateState(18, null);
         }
      }
      // support for maxVoIPTalkers
      else if (pName.equals("audioMaxVOIPTalkers"))
      {
           // Defaults to 1 talker if the session property is absent.
           maxVoIPTalkers = clients.getProperty("audioMaxVOIPTalkers", 1);

           // refresh the Telephony mode button per new # of allowable VoIP talkers
           refreshButtonState();
      }
      // max VoIP talkers limit
      else if (pName.equals("audioMaxVOIPTalkersLimit"))
      {
           maxVoIPTalkersLimit = clients.getProperty("audioMaxVOIPTalkersLimit", 6);

           // Keeps the allowed talkers within the server limit, e.g. 5 talkers with the limit
           // lowered to 4 gives 4.
           if(maxVoIPTalkers > maxVoIPTalkersLimit)
           {
        	   maxVoIPTalkers = maxVoIPTalkersLimit;
           }

           // refresh the button to prevent a user to turn more talkers on than the limit currently set by the server
           refreshButtonState();
      }
      else if (pName.equals("audioMuteWhenTalking") &&
               addr == clients.getMyAddress())
      {
         //see if mute when talking preference has changed
         ClientInfo me = clients.getMyClient();
         // Acts only while connected. Toggling the field keeps it equal to the property, which
         // differs from it here.
         if (muteWhenTalking != me.getProperty("audioMuteWhenTalking", false) &&
             connected)
         {
            muteWhenTalking = !muteWhenTalking;
            Preferences prefs = module.getPreferences();
            // The change is stored as the user's preference as well.
            prefs.setSetting(module.getPrefix() + ".muteWhenTalking", muteWhenTalking);

            //notify the user that this has changed
            ModalDialog.showMessageDialogAsync(
                  10, getAppFrame(),
                  i18n.getString("AudioBean." +
                                 ((muteWhenTalking) ? "spkrsMutedByChair" : "spkrsUnmutedByChair"),
                                 LabelProps.get(clients, "Label.moderator")),
                  i18n.getString("AudioSystem.warningTitle"),
                  JOptionPane.WARNING_MESSAGE);
         }
      }
      else if (pName.equals("chair"))
      {
         // Enable/Disable the volume level control.
         boolean wasOldChair = false;
         // Only computed when we were a chair before; otherwise it stays false.
         boolean isNewChair = false;

         // see if we are one of the new chairs
         short[] newChairs = (short[]) event.getNewValue();
         int iOldChair;
         int iNewChair;

         //var to keep track of the old chairs
         short[] oldChairs = (short[]) event.getOldValue();

         //check if we were already listed as a chair
         if ( oldChairs != null )
         {
           for( iOldChair = 0; iOldChair < oldChairs.length; iOldChair++ )
           {
             // compare our address with entries in the old chair list
             if ( clients.getMyAddress() == oldChairs[iOldChair])
             {
               wasOldChair = true;
               break;
             }
           }
         }

         // clear status indicators when we lose the chair
         if( wasOldChair )
         {
           if ( newChairs != null )
           {
             for( iNewChair = 0; iNewChair < newChairs.length; iNewChair++ )
             {
               // compare our address with entries in the new chair list
               if ( clients.getMyAddress() == newChairs[iNewChair])
               {
                 isNewChair = true;
                 break;
               }
             }
           }
           //now have, if wasOldChair isnt (still) NewChair
           if (!isNewChair && !haveTheFloor)
           {
              clearStatusIndicators();
           }
         }

         // Swing controls are changed on the event thread. The chair is looked up when this runs,
         // so it reflects the latest chair list.
         Debug.swingInvokeLater(new Runnable() {
            public void run()
            {
               Chair chair = ChairProtocol.getChair(clients);
               volPanel.setVisible(chair.isMe());

               updateTelephonyUI();
            }
         });
         // Runs on the calling thread, before the queued UI update.
         enableAudioSubmenu();
      } 
      else
      //check if a hotkey has been changed that will effect our talk button functionality.
      if(pName.equals("HotKey.Keystroke"))
      {
          Debug.swingInvokeLater(new Runnable()
          {
             public void run()
             {
                // Copied once so all the comparisons see one value of the volatile field.
                int st = state;
                 if ((st == 4) ||
                    (st == 5) ||
                    (st == 10) ||
                    (st == 11) ||
                    (st == 3) ||
                    (st == 7))

                 {
                    boolean enabled = talkBtn.isEnabled();
                    boolean selected = talkBtn.isSelected();
                    ImageIcon icon = null;
                    // The icon may not be an ImageIcon; the ClassCastException is swallowed and
                    // icon stays null.
                    try
                    {
                       icon = (ImageIcon)talkBtn.getIcon();
                    }
                    catch (Throwable t)
                    {
                       // can't set icon;
                    }

                    String s = getTalkLabel(enabled);
                    String toolTip = talkBtn.getToolTipText();
                    setButtonState("HotKey change", enabled, selected, icon, s, toolTip,
                                   remoteTalkerIncBtn.isEnabled(),
                                   telephonyModeBtn.isEnabled());
                 }
              }
          });
      }
   }

   /**
    * Quenches the watchdog timer so that it won't fire.
    */
   private void quenchWatchdog ()
   {
      // The flag is set whether or not cancel succeeds.
      ignoreTimeOut = true;
      if (watchdogTimer.cancel())
      {
         stateMessage("Watchdog timer quenched");
      }
      else
      {
         stateMessage("Unable to quench watchdog timer");
      }
   }

   /**
    * Reapplies the current value of the {@link #state} variable and updates
    * the display of the controls.
    */
   private void refreshButtonState ()
   {
      Debug.lockEnter(this, "refreshButtonState", "stateLock", stateLock);
      synchronized (stateLock)
      {
         // Reapplying the current state refreshes the controls after inputs such as maxVoIPTalkers
         // change.
         setState(state);
      }
      Debug.lockLeave(this, "refreshButtonState", "stateLock", stateLock);
   }

   /**
    * Sends a FLOOR_RELEASE command to the server for this client.
    */
   private void releaseFloor ()
   {
      // Each debug branch still arms the watchdog. STALL sends at 15000 ms, after the 5000 ms
      // watchdog, so the timeout path runs first. DELAY sends at 5000 ms, inside a 10000 ms
      // watchdog.
      if (AudioDebug.SUPPRESS_FLOOR_RELEASE.isEnabled())
      {
         startWatchdog(5000);
         stateMessage("Suppressing AudioProtocol.FLOOR_RELEASE");
      }
      else
      if (AudioDebug.STALL_FLOOR_RELEASE.isEnabled())
      {
         startWatchdog(5000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
               fireChannelData((byte) 2);
            }
         }).scheduleIn(15000);
      }
      else
      if (AudioDebug.DELAY_FLOOR_RELEASE.isEnabled())
      {
         startWatchdog(10000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
               fireChannelData((byte) 2);
            }
         }).scheduleIn(5000);
      }
      else
      {
         startWatchdog(5000);
         stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
         fireChannelData((byte) 2);
      }
   }

   /**
    * Calls the {@link AudioEngine#stopInput()} method to stop compression and
    * transmission of audio data from the local mike to the session mixer.
    *
    * @see AudioEngine#stopInput
    */
   private void releaseMike ()
   {
      // Cleared before each new release attempt.
      timedOutReleasingMike = false;
      // Load test mode only empties the queued test audio. It arms no watchdog and does not call
      // the engine.
      if (AudioDebug.LOAD_TEST.isEnabled())
      {
         Debug.lockEnter(this, "releaseMike", "loadTestAudioQueue", loadTestAudioQueue);
         synchronized (loadTestAudioQueue)
         {
            loadTestAudioQueue.clear();
         }
         Debug.lockLeave(this, "releaseMike", "loadTestAudioQueue", loadTestAudioQueue);
      }
      else
      if (AudioDebug.SUPPRESS_MIKE_RELEASE.isEnabled())
      {
         startWatchdog(5000);
         stateMessage("Suppressing engine.stopInput()");
      }
      else
      if (AudioDebug.STALL_MIKE_RELEASE.isEnabled())
      {
         // stopInput runs at 5100 ms, 100 ms after this 5000 ms watchdog expires.
         startWatchdog(5000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Calling engine.stopInput()");
               engine.stopInput();
            }
         }).scheduleIn(5100);
      }
      else
      if (AudioDebug.DELAY_MIKE_RELEASE.isEnabled())
      {
         startWatchdog(10000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Calling engine.stopInput()");
               engine.stopInput();
            }
         }).scheduleIn(5000);
      }
      else
      {
         startWatchdog(5000);
         stateMessage("Calling engine.stopInput()");
         engine.stopInput();
      }

      // The outgoing save file is closed in every branch, including when the release is suppressed
      // or deferred.
      if (outgoingSaveStrm != null) closeOutgoingSaveFile();
   }

   /**
    * Unregisters a ChangeListener from receiving events about changes to our
    * running status.
    *
    * @param   lst     the listener to unregister.
    */
   public void removeChangeListener (ChangeListener lst)
   {
      Debug.lockEnter(this, "removeChangeListener", "changeListeners", changeListeners);
      synchronized (changeListeners)
      {
         changeListeners.remove(lst);
      }
      Debug.lockLeave(this, "removeChangeListener", "changeListeners", changeListeners);
   }

   /**
    * Remove a StreamingMediaListener from the list of objects receiving
    * notification of client streaming media
    *
    * @param l the listener to remove
    *
    */
   public void removeStreamingMediaListener(StreamingMediaListener l)
   {
      synchronized(streamingMediaListeners)
      {
         streamingMediaListeners.remove(l);
      }
   }

   /**
    * Removes a button from the list of talk buttons.
    *
    * @param btn  the button to remove.
    */
   private void removeTalkBtn (JToggleButton btn)
   {
      // A new array replaces the old one, so code still holding the old array keeps a complete
      // list.
      synchronized(this)
      {
         int n = talkButtons.length;

         // Only the first match is removed. A button that is not in the list is ignored, and its
         // listener stays attached.
         for (int i = 0; i < n; i++)
         {
            if (talkButtons[i] == btn)
            {
               btn.removeItemListener(this);
               // E.g. n = 3, i = 1: index 0 is copied, then old index 2 moves to index 1.
               JToggleButton [] btns = new JToggleButton [n - 1];
               if (i > 0) System.arraycopy(talkButtons, 0, btns, 0, i);
               if (i < (n - 1))
                  System.arraycopy(talkButtons, i + 1, btns, i, n - i - 1);
               talkButtons = btns;
               break;
            }
         }
      }
   }

   /**
    * Removes a VoIP talker from the list of set address
    *
    * @param talkerAddr  the address to remove
    */
   private void removeTalker(short talkerAddr)
   {
       if(talkerAddr == -32767)
           throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");

       int talkerIdx = getTalkerIndex(talkerAddr);
       // An address not in the list is only logged.
       if (talkerIdx < 0)
       {
         ClientInfo ci = clients.get(talkerAddr);
         Debug.message(this, "removeTalker", "Talker not found: "
               + ((ci != null) ?
                  ci.getDisplayName() :
                  "Unknown"));
       }
       else
       {
      	 // The slot is freed in place; other talkers keep their indexes.
      	 talkerAddrs[talkerIdx] = -32767;
         updateTalkerDesc();
       }
   }

   /**
    * Sends a FLOOR_REQUEST command to the server for this client.
    */
   private void requestFloor ()
   {
      // DENY fakes event 7 at 2500 ms, inside the 5000 ms watchdog. STALL sends nothing, so only
      // the watchdog ends the wait.
      if (AudioDebug.SUPPRESS_FLOOR_REQUEST.isEnabled())
      {
         startWatchdog(5000);
         stateMessage("Suppressing AudioProtocol.FLOOR_REQUEST");
      }
      else
      if (AudioDebug.DENY_FLOOR_REQUEST.isEnabled())
      {
         startWatchdog(5000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Faking floor request denial");
               updateState(7, null);
            }
         }).scheduleIn(2500);
      }
      else
      if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled())
      {
         startWatchdog(5000);
      }
      else
      if (AudioDebug.DELAY_FLOOR_REQUEST.isEnabled())
      {
         startWatchdog(10000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Firing AudioProtocol.FLOOR_REQUEST");
               fireChannelData((byte) 1);
            }
         }).scheduleIn(5000);
      }
      else
      {
         startWatchdog(5000);
         stateMessage("Firing AudioProtocol.FLOOR_REQUEST");
         fireChannelData((byte) 1);
      }
   }

   /**
    * Calls the {@link AudioEngine#startInput()} method to start capturing,
    * compressing, and transmitting audio data from the local mike to the
    * session mixer.
    *
    * @see AudioEngine#startInput
    */
   private void requestMike ()
   {
      // Cleared before each new request attempt.
      timedOutRequestingMike = false;
      if (AudioDebug.LOAD_TEST.isEnabled())
      {
         loadLoadTestAudioQueue();

         // Created once and reused across requests.
         if (loadTestTimer == null)
         {
            loadTestTimer = new LightweightTimer(new Runnable() {
               public void run ()
               {
                  loadTestTimerTask();
               }
            });
         }

         // Test audio is fed every 240 ms until the mike is released.
         loadTestTimer.scheduleEvery(240);
      }
      else
      if (AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled())
      {
         startWatchdog(5000);
         stateMessage("Suppressing engine.startInput()");
      }
      else
      if (AudioDebug.DENY_MIKE_REQUEST.isEnabled())
      {
         startWatchdog(5000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Faking mike request denial");
               updateState(12, null);
            }
         }).scheduleIn(2500);
      }
      else
      if (AudioDebug.STALL_MIKE_REQUEST.isEnabled())
      {
         // startInput runs at 5100 ms, after this 5000 ms watchdog expires.
         startWatchdog(5000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Calling engine.startInput()");
               engine.startInput();
            }
         }).scheduleIn(5100);
      }
      else
      if (AudioDebug.DELAY_MIKE_REQUEST.isEnabled())
      {
         startWatchdog(10000);
         new LightweightTimer(new Runnable() {
            public void run ()
            {
               stateMessage("Calling engine.startInput()");
               engine.startInput();
            }
         }).scheduleIn(5000);
      }
      else
      {
         startWatchdog(5000);
         stateMessage("Calling engine.startInput()");
         engine.startInput();
      }
   }

   /**
    * Saves preferences for this meeting bean into the provided
    * {@link Preferences}.
    *
    * @param   prefix       the prefix to use for these preference settings
    * @param   preferences  the preferences in which settings are to be saved.
    *
    * @see Preferences
    */
   public void savePreferences (String prefix, Preferences preferences)
   {
      // Nothing is saved without an engine, so earlier values stay in place.
      if (engine == null) return;

      // A disabled slider's value is not saved, and the stored level is kept.
      if (mikeLevel.isEnabled())
      {
         preferences.setSetting(prefix + ".mikeLevel", mikeLevel.getValue());
      }

      if (engine.isInputDeviceSelectionSupported())
      {
         String device = engine.getInputDevice();
         if (device != null)
         {
            preferences.setSetting(prefix + ".inputDevice", device);
         }
         else
         {
            // Cleared when no device is chosen, so an old device name is not restored later.
            preferences.clearSetting(prefix + ".inputDevice");
         }
      }

      if (engine.isOutputDeviceSelectionSupported())
      {
         String device = engine.getOutputDevice();
         if (device != null)
         {
            preferences.setSetting(prefix + ".outputDevice", device);
         }
         else
         {
            preferences.clearSetting(prefix + ".outputDevice");
         }
      }

      if (spkrLevel.isEnabled())
      {
         preferences.setSetting(prefix + ".spkrLevel", spkrLevel.getValue());
      }

      preferences.setSetting(prefix + ".agc", enableAGC);
      preferences.setSetting(prefix + ".peakLimit", enablePeakLimit);
      preferences.setSetting(prefix + ".loadTest",
            AudioDebug.LOAD_TEST.isEnabled());
   }

   /**
    * Allows the user to select an audio input device.  If there is no audio
    * engine, nothing happens.  If there is transmission in progress, an error
    * dialog is shown and input device selection is denied.
    */
   public void selectAudioInput ()
   {
      if (engine == null) return;

      // make sure we're not transmitting
      //----------------------------------

      synchronized (stateLock)
      {
          // These states block device selection; per the method's contract, they mean transmission
          // is in progress.
          switch (state)
          {
            case 1:
            case 2:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:

               // The dialog is asynchronous, so the method returns without waiting while still
               // holding stateLock.
               ModalDialog.showMessageDialogAsync(10,
                  getAppFrame(),
                  i18n.getString("AudioBean.inputSelectionWhileTalkingMsg"),
                  i18n.getString("AudioBean.audioSetupErrorCap"),
                  JOptionPane.ERROR_MESSAGE);

               return;
         }
      }

      // show the selection panel
      //--------------------------

      String title = i18n.getString("AudioBean.inputSelectionDlgTitle");

      EasyDialog d = new EasyDialog(getAppFrame(), title);

      final JButton okBtn = d.makeButton(1);
      // Starts disabled. The selection panel is given this button.
      okBtn.setEnabled(false);
      okBtn.addActionListener(new ActionListener () {
         public void actionPerformed (ActionEvent ae)
         {
            // After a new device is accepted, the mike boost controls and level slider are
            // refreshed for it.
            module.exposeMikeBoostUI(hasMikeBoost());
            AudioBean.this.updateMikeLevelSlider();
         }
      });

      JComponent content = engine.getInputDeviceSelectionPanel(okBtn);

      d.setContent(content);
      d.addActionButton(okBtn, true);

      d.addCancelButton(d.makeButton(0));

      d.setInitialFocus(content);
      d.show();
   }
}
