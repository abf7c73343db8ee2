package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.ReceiveListener;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.HashMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

public class AudioBean extends ApplicationBean
    implements ChannelDataListener, ChannelListener, InputListener, ItemListener,
      PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener
{
   /**
    * A typed null, so a call passes a String argument for "no label" rather than a bare null
    * literal.
    */
   private static final String NULL_LABEL = null;
   /**
    * A typed null, so a call passes a String argument for "no tooltip" rather than a bare null
    * literal.
    */
   private static final String NULL_TIP = null;

   /** Message resources for the class. */
   private static I18n i18n = new I18n(AudioBean.class);

   /**
    * Alternate label to show on the talk button while a participant is in the
    * process of requesting the floor, yet has not been granted the right to
    * transmit.
    */
   private final String GET_FLOOR_LABEL = i18n.getString("AudioBean.getFlr");


   /** Icon shown in talk button when live and transmitting audio */
   private final ImageIcon MIKE_LIVE_ICON =
      i18n.getIcon("AudioBean.onTheAirIcon");

   /** Icon shown in talk button when muted but on the air */
   private final ImageIcon MIKE_MUTED_ICON =
      i18n.getIcon("AudioBean.mutedIcon");

   /**
    * Alternate label to show on the talk button while a participant is in the
    * process of releasing the floor, yet has not received acknowledgement from
    * the host that the floor has indeed been released.
    */
   private final String RELEASE_FLOOR_LABEL = i18n.getString("AudioBean.relFlr");

   /** Start button label */
   private final String START_LABEL = i18n.getString("AudioBean.start");

   /** Stop button label */
   private final String STOP_LABEL = i18n.getString("AudioBean.stop");

   /** Icon shown in talk button to request floor */
   private final ImageIcon TALK_ICON = 
      (i18n.getString("AudioBean.talkIcon").equals("null")) ? null :
        i18n.getIcon("AudioBean.talkIcon");

   /** Tooltip for talk button */
   private final String TALK_TIP = i18n.getString("AudioBean.talkTip");

   /** Tooltip for talk button while talking. */
   private final String TALKING_TIP = i18n.getString("AudioBean.talkingTip");

   /**
    * Icon used in talk button when the participant's audio has been switched
    * to telephone mode.
    */
   private final ImageIcon USING_PHONE_ICON =
      i18n.getIcon("AudioBean.telephoneIcon");

   /** Tooltip for talk button when using telephony mode */
   private final String USING_PHONE_TIP =
      i18n.getString("AudioBean.telephoneTalkingTip");

   /** Set while this client is waiting for a floor release to complete. */
   private volatile boolean awaitingFloorRelease = false;

   /** Message number used to group messages in stateMessage method. */
   private volatile int msgNumber = 1;

   /** Current participant state */
   private volatile int state = 6;

   /** Wizard run by setUpAudio */
   private AudioSetupWizard audioSetupWizard = null;

   /** Audio engine doing capture and playback */
   private AudioEngine engine = null;

   /** Cleared whenever the watchdog timer is started. */
   private boolean ignoreTimeOut = false;

   /** Maximum number of VoIP talkers. */
   private int maxVoIPTalkers = 1;

   /** Upper limit offered for the maximum number of VoIP talkers. */
   private int maxVoIPTalkersLimit = 6;

   /** Slider for adjusting mike gain */
   private JSlider mikeLevel = new JSlider();

   /** VU meter representing mike level */
   private VUMeter mikeVUMeter = null;

   /** The audio module */
   private AudioModule module = null;

   /** Set while the audio setup wizard is running. */
   private boolean muteForSetup = false;

   /** Last reported audio status of each participant */
   private HashMap participantStatus = new HashMap();

   /** Slider controlling speaker volume */
   private JSlider spkrLevel = new JSlider();

   /** Used to protect state changes and GUI updates */
   private Object stateLock = new Object();

   /** Toggle button which guards access to the floor */
   private JToggleButton talkBtn = new JToggleButton();

   /**
    * Description of the talker we hear when we are listening. If non-null,
    * used for inclusion in the talk button tooltip when in state
    * ST_LISTENING.
    */
   private String talkerDesc = null;

   /** Controls whether or not talking is allowed. */
   private boolean talkingAllowed = false;

   /**
    * Pending volume acknowledgement; -32767 means none is pending.
    */
   private short volAckPending = Short.MIN_VALUE + 1;

   /**
    * When set, muting waits for the selected listeners rather than the whole
    * group to quiesce.
    */
   private boolean waitForSelected = false;

   /**
    * Timer used to finish certain operations if the host does not send a
    * response within a reasonable amount of time.
    */
   private LightweightTimer watchdogTimer = null;

   /**
    * Sets the state of the audio module. The state is also used to set the
    * availability of the various audio-related components.
    *
    *
    * @param state the new state of the audio module
    */
   private void setState(int state)
   {
      Debug.lockEnter(this,"setState","stateLock",stateLock);
      synchronized(stateLock)
      {
         // The old state is read for the log line before being overwritten, so the message shows
         // the real transition.
         stateMessage(getStateName(this.state) + " -> " + getStateName(state));
         this.state = state;

         // Remote mike adjustment is offered only when no volume acknowledgement is pending (the
         // -32767 sentinel) and countTalkers reports at least one talker.
         boolean remoteMikeAdjustAllowed =
            volAckPending == Short.MIN_VALUE + 1 && countTalkers(true, false) > 0;

         switch(this.state)
         {
            case 1:
               setButtonState("ST_AWAITING_FLOOR",
                  false, true, GET_FLOOR_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
               break;

            case 2:
               setButtonState("ST_AWAITING_MIKE",
                  false, true, START_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
               break;

            case 7:
            case 3:
            {
               // Talk is enabled only if talking is allowed, no floor release is outstanding and
               // the floor still has room.
               boolean talkEnabled = talkingAllowed && !awaitingFloorRelease && !floorIsFull();
               String talkLabel = getTalkLabel(talkEnabled);

               if (this.state == 3)
                  setButtonState("ST_CONNECTED", talkEnabled, false,
                     TALK_ICON, talkLabel, TALK_TIP, remoteMikeAdjustAllowed, true);
               else
               {
                  // Without a known talker the tooltip is null rather than a message with an empty
                  // name.
                  String talkTip = (talkerDesc == null) ? null :
                     i18n.getString("AudioBean.otherTalkingTip", talkerDesc);

                  setButtonState("ST_LISTENING", talkEnabled, false,
                     TALK_ICON, talkLabel, talkTip, remoteMikeAdjustAllowed, true);
               }
            }
            break;

            case 4:
            {
               String talkLabel = getTalkLabel(true);

               setButtonState("ST_CONVERSING", true, true,
                  MIKE_LIVE_ICON, talkLabel, TALKING_TIP, remoteMikeAdjustAllowed, false);
            }
            break;

            case 5:
               setButtonState("ST_CONVERSING_MUTED", true, false,
                  MIKE_MUTED_ICON, NULL_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
               break;

            case 6:
            {
               boolean playingRecording = getClient() != null &&
                  getClient().toString().indexOf(
                     ".PlaybackClient") >= 0;
               boolean talkEnabled = !playingRecording;
               String talkLabel = getTalkLabel(false);

               setButtonState("ST_DISCONNECTED", false, false,
                  TALK_ICON, talkLabel, TALK_TIP, remoteMikeAdjustAllowed, false);
            }
            break;

            case 8:
               setButtonState("ST_RELEASING_FLOOR", false, false,
                  RELEASE_FLOOR_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
               break;

            case 9:
               setButtonState("ST_RELEASING_MIKE", false, false,
                  STOP_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
               break;

            case 10:
            {
               String talkLabel = getTalkLabel(true);

               setButtonState("ST_TALKING", true, true,
                  MIKE_LIVE_ICON, talkLabel, TALKING_TIP, remoteMikeAdjustAllowed, false);
            }
            break;

            case 11:
               setButtonState("ST_TALKING_MUTED", true, false,
                  MIKE_MUTED_ICON, NULL_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
               break;

            case 12:
               setButtonState("ST_TELEPHONE", false, false,
                  USING_PHONE_ICON, NULL_LABEL, USING_PHONE_TIP, remoteMikeAdjustAllowed, true);
               break;

            // An unknown state is logged but not thrown, and this.state has already taken the new
            // value, so the buttons keep their previous look.
            default:
            {
               String msg = "No code for state " + state;
               Debug.exception(this, "setState", new RuntimeException(msg),false);
            }
            break;
         }
      }
      Debug.lockLeave(this,"setState","stateLock",stateLock);
   }

   /**
    * Runs the audio setup wizard, unless the participant is currently
    * taking or holding the floor.
    */
   public void setUpAudio()
   {
      synchronized(stateLock)
      {
         // Setup is refused while taking, holding or giving up the floor (states 1, 2, 4, 8, 9 and
         // 10); the muted states 5 and 11 may still run it.
         switch(state)
         {
            case 2:
            case 1:
            case 4:
            case 9:
            case 8:
            case 10:
               ModalDialog.showMessageDialogAsync(10,
                  getAppFrame(), i18n.getString("AudioBean.setupWhileTalkingMsg"),
                  i18n.getString("AudioBean.audioSetupErrorCap"), 0);
               return;
         }

         // Set under stateLock, so the state cannot move into a refused state between the check
         // and the flag.
         muteForSetup = true;
      }

      SteppedAwayAPI awayAPI = (SteppedAwayAPI) Imps.findBest(SteppedAwayAPI.class);

      try
      {
         if (awayAPI != null)
            awayAPI.setSettingUpAudio(true);

         // This bean stops receiving input while the wizard drives the engine, and is
         // re-registered once the wizard returns.
         engine.removeInputListener(this);
         audioSetupWizard.run(engine,this);
         engine.addInputListener(this);

         // The wizard may have changed gain and volume, so the controls are re-read from the
         // engine.
         updateMikeLevelSlider();
         updateSpkrLevelSlider();
         refreshButtonState();
      }
      catch(Throwable t)
      {
         Debug.exception(this, "setUpAudio", t, true);
      }
      finally
      {
         // Cleared in finally so the away status is reset even when the wizard throws.
         if (awayAPI != null)
            awayAPI.setSettingUpAudio(false);
      }

      muteForSetup = false;
   }

   /**
    * Bring up a slider window that gets the maximum number of voip talkers.
    */
   public void showMaxTalkersDialog()
   {
      MultilineLabel blurb =
         new MultilineLabel(i18n.getString("AudioBean.maxTalkersMsg"));
      // The upper bound is the larger of the limit and the current value, so a current value above
      // the limit stays selectable; e.g. limit 6 with current 8 gives 1..8.
      JSlider slider = new JSlider(
         1, Math.max(maxVoIPTalkersLimit, maxVoIPTalkers), maxVoIPTalkers);

      // Spacing is floor((limit-1)/8)+1, which keeps the 1..limit range under eight major
      // intervals: limit 6 gives 1, limit 20 gives 3.
      slider.setMajorTickSpacing(((maxVoIPTalkersLimit - 1) / 8) + 1);
      slider.setMinorTickSpacing(1);
      slider.setPaintLabels(true);
      slider.setPaintTicks(true);
      slider.setPaintTrack(true);
      // With minor ticks every 1 and snapping on, only whole talker counts can be chosen.
      slider.setSnapToTicks(true);

      Component parent = getAppFrame();
      String title = i18n.getString("AudioBean.maxTalkersTitle");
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

         // The clients property is written only when the value actually changed.
         if (maxVoIPTalkers != newMaxTalkers)
         {
            maxVoIPTalkers = newMaxTalkers;

            clients.setProperty(
               "audioMaxVOIPTalkers", new Integer(maxVoIPTalkers));
         }
      }
   }

   /**
    * Records a participant's audio status and ends muting once the awaited
    * listeners have quiesced.
    */
   private void showStatus(ClientInfo ci, int status)
   {

      try
      {
         // Status 4 sets both yellow and red; 2 gives yellow only and 3 red only.
         ci.setProperty(
            "audioYellowStatus",
            status == 2 || status == 4);

         ci.setProperty(
            "audioRedStatus",
            status == 4 || status == 3);

         participantStatus.put(ci,new Short((short)status));

         // Only while muted (states 5 and 11) does a status report end muting; event 13 fires once
         // no awaited listener is still active. waitForSelected picks whether the selected
         // listeners or the whole group must quiesce.
         if( this.state == 5 ||
             this.state == 11)
         {
            if ( ((waitForSelected) ? selectedListenersNotQuiesced() :
                groupListenersNotQuiesced())==false)
               updateState(13,null);
        }
      }
      catch(Throwable t)
      {
      }
   }

   /**
    * Callback which responds to state changes for the speaker slider.
    */
   private void spkrLevel_stateChanged(ChangeEvent e)
   {
      if (AudioDebug.GAIN.show())
         Debug.message(this, "spkrLevel_stateChanged",
            "Speaker slider set to: " + spkrLevel.getValue() + "%");

      // Slider moves are ignored until an engine exists.
      if (engine != null)
         engine.setSpkrVolume(spkrLevel.getValue());
   }

   /**
    * Starts the watchdog timer, unless it is already scheduled.
    *
    * @param delay the length of time to wait
    */
   private void startWatchdog(int delay)
   {
      // A zero or negative delay does nothing, and a timer already scheduled keeps its earlier
      // deadline instead of being restarted.
      if (delay > 0 && !watchdogTimer.isScheduled())
      {
         // Cleared only when a new schedule starts, so a timeout from this run is not ignored.
         ignoreTimeOut = false;
         watchdogTimer.scheduleIn(delay);
         stateMessage("Watchdog timer set at " + delay);
      }
   }

   /**
    * Outputs a numbered state debug message.
    *
    * @return the message number, or 0 if state debugging is off
    */
   private int stateMessage(String msg)
   {
      // msgNumber advances only while state debugging is on; numbering starts at 1, so the
      // returned 0 always means no message was written.
      int msgNum = 0;
      if( AudioDebug.STATE.show() )
      {
         Debug.message(new StringBuffer().append(msgNum = msgNumber++).append(": ").append(msg).toString());
      }
      return msgNum;
   }

   /**
    * Switches participant audio into telephony mode.
    *
    * @param interactive if <code>true</code> the user is consulted before
    *    switching modes
    * @return <code>true</code> if the mode was successfully switched
    * @see com.dormelio.groupware.imps.TelephonyAPI
    */
   private boolean switchModeToTelephone(boolean interactive)
   {
      TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);

      // Without a telephony provider there is no telephone mode to switch to, so this reports
      // failure; switchModeToVoIP treats the same case as success.
      if (telephony == null)
         return false;
      else if (interactive)
      {
         Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
         String title = i18n.getString("AudioBean.switchToTeleconferenceTitle");
         String tel = (telephony == null) ? "" : telephony.getParticipantTelephone();
         String pin = (telephony == null) ? "" : telephony.getParticipantPIN();
         String telChair = (telephony == null) ? "" :
            telephony.getModeratorTelephone();
         String pinChair = (telephony == null) ? "" : telephony.getModeratorPIN();
         String partInfo = getPhoneString(tel, pin, true);
         String modInfo = getPhoneString(telChair, pinChair, true);
         String content = null;
         Chair chair = (clients == null) ? null : ChairProtocol.getChair(clients);

         // The chair message is used only when this user is the chair, the moderator number is
         // known and the moderator details differ from the participant's.
         if (chair != null && chair.isMe() && !modInfo.equals(partInfo)
             && !"".equals(telChair))
         {
            // participant is chair and the participant teleconference info
            // differs from the moderator's.

            String modStr = LabelProps.get(clients, "Label.Moderator");
            String partStr = LabelProps.get(clients, "Label.Participant");

            content = i18n.getString(
               "AudioBean.switchToTeleconferenceChairMsg", partInfo, modInfo,
               modStr, partStr);
         }
         else if ("".equals(tel))
         {
            URL confUrl = i18n.getImageUrl("AudioBean.voipModeIcon");
            URL unconfUrl = i18n.getImageUrl("AudioBean.voipModeWarnIcon");

            // no participant telephone number is known.

            String confStr = confUrl.toString();
            String unconfStr = unconfUrl.toString();
            String modStr = LabelProps.get(clients, "Label.moderator");

            content = i18n.getString(
               "AudioBean.switchToTeleconferenceNoInfoMsg", confStr, unconfStr,
               modStr);
         }
         else
         {
            // default case

            content = i18n.getString(
               "AudioBean.switchToTeleconferenceParticipantMsg", partInfo);
         }

         JTextPane contentPane = new JTextPane();
         contentPane.setContentType("text/html");
         contentPane.setText(content);
         contentPane.setEditable(false);
         contentPane.setBackground(UIManager.getColor("Label.background"));
         // Empty border of 12 top, 6 left, 12 bottom and 64 right around the HTML text.
         contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));

         Component parent = (module == null) ? null : module.getApplicationFrame();
         int which = ModalDialog.showOptionDialog(
            parent, contentPane, title, 2,
            -1, telIcon, null, null);

         // Only option 0 goes ahead; any other answer leaves the mode unchanged.
         if (which != 0)
            return false;
      }

      if (telephony != null)
         telephony.setAudioMode(2);

      return true;
   }

   /**
    * Switches participant audio to VoIP mode assuming it is not already in
    * such a mode.
    *
    * @param interactive if <code>true</code> the user is consulted before
    *    switching modes
    * @return <code>true</code> if the mode was successfully switched
    * @see com.dormelio.groupware.imps.TelephonyAPI
    */
   private boolean switchModeToVoIP(boolean interactive)
   {
      TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);

      if (telephony == null)
         return true;
      else if (interactive)
      {
         Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
         String title = i18n.getString("AudioBean.switchToVoipTitle");
         String tel = (telephony == null) ? "" : telephony.getParticipantTelephone();
         String pin = (telephony == null) ? "" : telephony.getParticipantPIN();
         String telChair = (telephony == null) ? "" :
            telephony.getModeratorTelephone();
         String pinChair = (telephony == null) ? "" : telephony.getModeratorPIN();
         String partInfo = getPhoneString(tel, pin, true);
         String modInfo = getPhoneString(telChair, pinChair, true);
         String content = null;
         Chair chair = (clients == null) ? null : ChairProtocol.getChair(clients);

         // Checked before the chair case, so a session with no numbers at all always gets the
         // no-phone message.
         if ("".equals(telChair) && "".equals(tel))
         {
            content = i18n.getString("AudioBean.switchToVoipNoPhoneMsg");
         }
         else if (chair != null && chair.isMe()
            && !modInfo.equals(partInfo) && !"".equals(telChair))
         {
            // participant is chair and the participant teleconference info
            // differs from the moderator's
            String modStr = LabelProps.get(clients, "Label.Moderator");
            String partStr = LabelProps.get(clients, "Label.Participant");

            content = i18n.getString(
               "AudioBean.switchToVoipChairMsg", partInfo, modInfo, modStr,
               partStr);
         }
         else
         {
            content = i18n.getString(
               "AudioBean.switchToVoipParticipantMsg", partInfo);
         }

         JTextPane contentPane = new JTextPane();
         contentPane.setContentType("text/html");
         contentPane.setText(content);
         contentPane.setEditable(false);
         contentPane.setBackground(UIManager.getColor("Label.background"));
         contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));

         Component parent = (module == null) ? null : module.getApplicationFrame();
         int which = ModalDialog.showOptionDialog(
            parent, contentPane, title, 2,
            -1, telIcon, null, null);

         if (which != 0)
            return false;
      }

      telephony.setAudioMode(1);
      return true;
   }

   /**
    * Callback from the talk hotkey; clicks the talk button on the Swing thread.
    */
   public void talkHotKey()
   {
      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
             // doClick runs the same press path as a mouse click, so the hotkey fires the button's
             // listeners; it is queued because it must run on the Swing thread.
             talkBtn.doClick();
         }
      });
   }

   /**
    * Toggles the participant's audio mode between telephony and VoIP.
    */
   protected void toggleAudioMode()
   {
      final boolean enabled = (module == null) ? false :
         module.isTelephonyEnabled();
      final boolean isTelephoneMode = (module == null) ? false :
         module.isTelephoneMode();

      // A missing module counts as telephony disabled, so nothing happens. Otherwise event 14 is
      // sent from VoIP mode and event 15 from telephone mode, both with Boolean.TRUE as argument.
      if (!enabled)
         return;
      else if (!isTelephoneMode)
         updateState(14, Boolean.TRUE);
      else
         updateState(15, Boolean.TRUE);
   }

   /**
    * Updates the GUI mike level slider with the current mike gain.
    */
   final void updateMikeLevelSlider()
   {
      try
      {
         int mikeGain = (engine == null) ? -1 : engine.getMikeGain();

         // A missing engine or a negative gain shows the slider at 0 and disables it.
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
      catch(Throwable t)
      {
         Debug.message(this, "updateMikeLevelSlider",
            "Unable to set mike level: " + t);
      }
   }

   /**
    * Updates the GUI mike VU meter with the level of the given samples.
    */
   private void updateMikeVUMeter(short[] samples)
   {
      final int level = volumeLevel(samples);

      // A Swing update is queued only when the level differs from what the meter shows, so
      // unchanged sample buffers add no work to the event queue.
      if (level != mikeVUMeter.getValue())
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               mikeVUMeter.setValue(level);
            }
         });
      }
   }

   /**
    * Updates the GUI speaker level slider with the current speaker volume.
    */
   final void updateSpkrLevelSlider()
   {
      try
      {
         int spkrVolume = (engine == null) ? -1 : engine.getSpkrVolume();

         // A missing engine or a negative volume shows the slider at 0 and disables it.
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
      catch(Throwable t)
      {
         Debug.message(this, "updateSpkrLevelSlider",
            "Unable to set speaker level: " + t);
      }
   }
}
