package com.dormelio.groupware.audio.module;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.util.HashMap;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

@Singleton
public class AudioBean extends ApplicationBean_Audio implements ChannelDataListener, ChannelListener,
      InputListener, ItemListener, PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener
{
   private static I18n i18n = I18n.create(AudioBean.class);
   private static int volCount = 0;
   private FeatureBroker broker;
   private volatile int buttonUpdatesPending = 0;
   private volatile int minMillisPerPacket = 20;
   private volatile boolean moveFocusToTalkBtn = false;
   private volatile short myAddr = -32767;
   private volatile byte optimizationMode = 0;
   private ContentCapture contentCapture;
   private ContentCaptureProvider contentCaptureProvider;
   private AudioEngine engine = null;
   private AudioModule module = null;
   private BufferedOutputStream outgoingSaveStrm = null;
   private HashMap participantStatus = new HashMap();

   private JButton remoteTalkerDecBtn = new RollOverButton();
   private JButton remoteTalkerIncBtn = new RollOverButton();
   private boolean settingButtonState = false;
   private Object stateLock = new Object();
   private JToggleButton talkBtn = new JToggleButton();
   private Font[] talkFonts = {talkBtn.getFont(), null, null, null, null};
   private short[] talkerAddrs = new short[34];
   private String talkerDesc = null;
   private Imps imps;
   private AudioPermissionDelegate audioPermissionDelegate;
   private CRSession session;
   private BooleanFeature talkFeature;
   private StringFeature teleconfIndicatorFeature;
   private ActionFeature audioVoipFeature = null;
   private ActionFeature audioPhoneFeature = null;
   private ActionFeature audioVoip2Feature = null;
   private boolean talkFeatureInitEnabled = false;
   private boolean talkFeatureInitValue = false;

   private RollingAverage shortAverage;
   private RollingAverage longAverage;
   private int packetSizeInMillis = -1;

   /**
    * Track statistics for the microphone to help us determine when the user is talking.
    */
   private void trackForAudioActivityDetection(int microphoneRawLevel, int packetMillis)
   {
      // The averages are rebuilt whenever the packet length changes, and their history is lost.
      // Because packetSizeInMillis starts at -1, the first call always creates them.
      if (packetMillis != packetSizeInMillis)
      {
         packetSizeInMillis = packetMillis;
         // The short window spans about 200 ms of audio; with 20 ms packets it is 10 packets, and
         // the long window is 70 packets (1.4 s).
         int averageWindow = calcAverageWindow(packetSizeInMillis);
         shortAverage = new RollingAverage(averageWindow);
         longAverage = new RollingAverage(averageWindow * 7);
      }

      shortAverage.add(microphoneRawLevel);
      longAverage.add(microphoneRawLevel);

      // Speech is reported only when the recent level exceeds twice the longer background level;
      // the event carries the difference between the two averages.
      if (shortAverage.getAverage() > (longAverage.getAverage() * 2))
      {
         fireSpeakingEvent((short)(shortAverage.getAverage() - longAverage.getAverage()));
      }
   }

   private int calcAverageWindow(int packetMillis)
   {
      // Packets of 200 ms or longer give a window of 0, so a floor of 2 is used; 240 ms packets
      // give 200/240 = 0, which becomes 2. A packetMillis of 0 throws ArithmeticException.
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
         // Below 300000 mode 9 is used with 240 ms packets; otherwise mode 10 uses
         // minMillisPerPacket (20 unless changed).
         if (getMaxXmitSpeed() < 300000)
         {
            desiredMode = 9;
         }
         else
         {
            desiredMode = 10;
         }

         // Channel data is sent only when the mode changes, but the packet length is reapplied on
         // every call.
         if (desiredMode != optimizationMode)
         {
            fireChannelData(desiredMode);
            optimizationMode = desiredMode;
         }

         // set the packet length for the mike stream
         if (engine != null)
         {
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
         // -32767 marks an empty slot. The local user's own address is never counted.
         if (talkerAddrs[i] != -32767 && talkerAddrs[i] != myAddr)
         {
            ClientInfo ci = clients.get(talkerAddrs[i]);

            // Addresses with no known client are skipped and do not count as talkers.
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
      // During playback the telephony state is left exactly as it was.
      if (isPlayback())
         return;

      boolean enabled = module == null ? false : module.isTelephonyEnabled();
      if (!enabled)
      {
         teleconfIndicatorFeature.setValue(""); //$NON-NLS-1$
         return;
      }

      // handle audio to phone state
      if (isSessionTeleconferenced())
      {
         TelephonyAPI telephony = (TelephonyAPI) imps.findBest(TelephonyAPI.class);
         boolean usingTelephony = false;
         if (telephony != null && clients != null)
         {
            ClientInfo myClient = clients.getMyClient();
            if (myClient != null)
            {
               short myId = myClient.getAddress();
               int mode = telephony.getAudioMode(myId);
               // Audio mode 2 means this client is on the phone, so the VoIP actions are hidden.
               usingTelephony = (mode == 2);
            }
         }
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
         TelephonyAPI telephony = (TelephonyAPI) imps.findBest(TelephonyAPI.class);
         Chair chair = clients == null ? null : ChairProtocol.getChair(clients);
         String tel = null;
         String pin = null;

         if (chair != null && chair.isMe())
         {
            tel = telephony == null ? null : telephony.getModeratorTelephone();
            pin = telephony == null ? null : telephony.getModeratorPIN();
         }
         // A blank moderator number falls back to the participant number, and the PIN is replaced
         // along with it.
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
      // Volume is half the peak-to-peak range; samples spanning -600 to 1000 give 800. An empty
      // array throws ArrayIndexOutOfBoundsException.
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
         // The counter is static and shared across calls, so only every tenth measurement is
         // printed.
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
      boolean continueToMute = false;
      // Requires the local client to be known; getGroupID is called on it without a null check.
      ClientInfo me = clients.getMyClient();
      short myGroup = me.getGroupID();
      for (ClientInfo to : who)
      {
         // A missing status counts as zero. Only hosts in the local client's group are considered,
         // and the scan stops at the first match.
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
            outgoingSaveStrm.write(compressedSamples);
         }
         catch (Throwable t)
         {
            LogSupport.error(this, "onTransmit", "Cannot write to outgoing audio file:\n" + t);
            // After one failed write the stream is closed and dropped, so later packets are
            // skipped without logging again. Errors on close are ignored.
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
      if (audioVoipFeature != null)
         stateMessage("setButtonState: " + context + " deferred from " + deferredFrom + "\n" +
               "talkEnabled: " + talkBtn.isEnabled() + " -> " + talkEnabled + "\n" +
               "talkIcon: " + talkBtn.getIcon() + " -> " + talkIcon + "\n" +
               "talkSelected: " + talkBtn.isSelected() + " -> " + talkSelected + "\n" +
               "talkText: " + talkBtn.getText() + " -> " + talkText + "\n" +
               "volAdjEnabled: " + remoteTalkerIncBtn.isEnabled() + " -> " + volAdjEnabled + "\n" +
               "telModeBtnEnabled: " + audioVoipFeature.isPublished() + " -> " + telModeBtnEnabled);

      // The flag stays raised while the controls are changed by this method.
      settingButtonState = true;

      // Talking is offered only outside playback and once an engine exists.
      boolean shouldBeEnabled = (talkEnabled && !isPlayback() && engine != null);
      if (talkFeature != null)
      {
         if (talkFeature.isEnabled() != shouldBeEnabled)
         {
            // While content is being captured, the enabled state is left unchanged.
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
               if (shouldBeEnabled && moveFocusToTalkBtn)
               {
                  moveFocusToTalkBtn = false;
                  talkBtn.requestFocus();
               }
            }
         }

         if (((Boolean)talkFeature.getValue()).booleanValue() != talkSelected)
         {
            talkFeature.setValue(talkSelected);
            stateMessage("Set talkSelected = " + talkSelected);
         }
      }
      else
      {
         // Until the talk feature exists, the desired state is kept so it can be applied when the
         // feature is created.
         talkFeatureInitEnabled = shouldBeEnabled;
         talkFeatureInitValue = talkSelected;
      }

      // Icons are compared by reference, so an equal but distinct icon is still applied.
      if (talkBtn.getIcon() != talkIcon)
      {
         // Clearing the disabled icon lets Swing derive a new one from the new icon instead of
         // showing the old one.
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
         Insets ins = new Insets(0, 0, 0, 0);
         Border brdr = talkBtn.getBorder();
         if (brdr != null)
            ins = brdr.getBorderInsets(talkBtn);

         Insets marg = talkBtn.getMargin();
         // The width comes from the current button size; before layout it can be zero or negative,
         // and then no font fits.
         int maxTextWidth = talkBtn.getSize().width - ins.left - ins.right - marg.left - marg.right;
         Font base = talkFonts[0];
         // Fonts are tried from the base size down in 1-point steps (12, 11, 10, 9, 8 for a
         // 12-point base) and created only when first needed. The first one that fits is used, and
         // the smallest is used if none fits.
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

      // Only the increase button is checked; the decrease button is always set to the same state.
      if ((remoteTalkerIncBtn.isEnabled() != volAdjEnabled))
      {
         remoteTalkerIncBtn.setEnabled(volAdjEnabled);
         remoteTalkerDecBtn.setEnabled(volAdjEnabled);

         stateMessage("Set volAdjEnabled = " + volAdjEnabled);
      }

      if (audioVoipFeature != null)
      {
         if (audioPhoneFeature.isPublished() != telModeBtnEnabled)
         {
            updateMenuForVoip(telModeBtnEnabled);
            stateMessage("Set telModeBtnEnabled = " + telModeBtnEnabled);
         }
      }

      settingButtonState = false;
      // Each call uses up one pending button update.
      buttonUpdatesPending--;
   }

   /**
    * Register the audio permission provider with the session.
    */
   public void registerProvider()
   {
      // The delegate needs its client provider and session before the permission is registered
      // with the session.
      audioPermissionDelegate.setClientProvider(clientProvider);
      audioPermissionDelegate.setSession(session);
      CRPermissionFactory permissionFactory =
            new CRPermissionFactory("AudioPermission", "AudioPermission", CRPermissionScope.PARTICIPANT,
                  audioPermissionDelegate);
      session.registerPermission(permissionFactory);
   }
}
