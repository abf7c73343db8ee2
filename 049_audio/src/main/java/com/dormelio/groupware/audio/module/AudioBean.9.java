package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.util.HashMap;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class AudioBean extends ApplicationBean
   implements ChannelDataListener, ChannelListener, InputListener, ItemListener, PropertyChangeListener,
              ReceiveListener, StreamingMediaAPI, TransmitListener
{
   private static I18n i18n = new I18n(AudioBean.class);
   private final ImageIcon TEL_MODE_ICON       = i18n.getIcon(StringsProperties.AUDIOBEAN_TELEPHONEMODEICON);
   private final ImageIcon VOIP_MODE_ICON      = i18n.getIcon(StringsProperties.AUDIOBEAN_VOIPMODEICON);
   private final ImageIcon VOIP_MODE_WARN_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_VOIPMODEWARNICON);

   private volatile int               minMillisPerPacket          = 20;
   // -32767 marks "no address", both here and in unused talker slots
   private volatile short             myAddr                      = -32767;
   /**
    * 0 until the first update; afterwards always 9 or 10.
    */
   private volatile byte              optimizationMode            = 0;

   private AttendeeService attendeeServer     = null;
   private AudioEngine          engine                 = null;
   private JPanel               mikePanel              = new JPanel();
   private AudioModule          module                 = null;
   private BufferedOutputStream outgoingSaveStrm       = null;
   private HashMap              participantStatus      = new HashMap();
   private JSlider              spkrLevel              = new JSlider();
   private Object               stateLock              = new Object();
   private short[]              talkerAddrs            = new short[34];
   private String               talkerDesc             = null;
   private MultilineLabel       telephonyLabel         = new MultilineLabel();
   private JButton              telephonyModeBtn       = new JButton();
   private JPanel               telephonyPanel         = new JPanel();

   private void updateOptimizationMode()
   {
      synchronized (stateLock)
      {
         byte desiredMode;

         // Slow links use mode 9 with longer packets, faster ones mode 10
         if (getMaxXmitSpeed() < 300000)
         {
            desiredMode = 9;
         }
         else
         {
            desiredMode = 10;
         }

         // Listeners are told only when the mode changes. The stored 0 never matches 9 or 10, so
         // the first call always fires.
         if (desiredMode != optimizationMode)
         {
            // Fired before the field is updated, so a reader of optimizationMode still sees the
            // old mode while the new one is sent.
            fireChannelData(desiredMode);
            optimizationMode = desiredMode;
         }

         // The packet length is applied on every call, not just on a mode change, so a new engine
         // or a changed minMillisPerPacket is picked up.
         if (engine != null)
         {
            engine.setMikeMillisPerPacket(desiredMode == 9
                  ? 240
                  : minMillisPerPacket);
         }
      }
   }

   private void updateTalkerDesc()
   {
      String firstTalkerName = null;
      int talkerCnt = 0;

      // Empty slots and our own address are skipped. A talker with no client info is not counted,
      // so it cannot become the single named talker.
      for (int i = 0; i < talkerAddrs.length; i++)
      {
         if ((talkerAddrs[i] != -32767) &&
               (talkerAddrs[i] != myAddr))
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

      // No talkers clears the annotation, one shows that talker's name, and two or more show a
      // generic text.
      if (talkerCnt < 1)
      {
         talkerDesc = null;
      }
      else
      if (talkerCnt == 1)
      {
         talkerDesc = firstTalkerName;
      }
      else
      {
         talkerDesc = i18n.getString(StringsProperties.AUDIOBEAN_MULTIPLETALKERSDESC);
      }

      // module must be set by now; the annotation is prefixed with "- " only when there is a
      // description.
      module.getApplication().setModuleDisplayAnnotation(module,
            talkerDesc == null ? null : "- " + talkerDesc);

      if (AttendeeService.isCapturingData() && (attendeeServer != null))
      {
         attendeeServer.setTitle(talkerDesc);
      }
   }

   protected void updateTelephonyUI()
   {
      // In playback the telephony panel stays hidden whatever the module says.
      if (isPlayback())
      {
         telephonyPanel.setVisible(false);
         return;
      }

      boolean enabled = module == null ? false : module.isTelephonyEnabled();
      telephonyPanel.setVisible(enabled);

      if (!enabled)
      {
         spkrLevel.setVisible(true);
         mikePanel.setVisible(true);
         return;
      }

      String sessionLabel = JinxLabelProps.get(clients, "Label.session");
      boolean isTelephoneMode = module == null ? false : module.isTelephoneMode();

      if (isTelephoneMode)
      {
         TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);

         Chair chair = clients == null ? null : ChairProtocol.getChair(clients);
         String tel = null;
         String pin = null;

         // Only the chair gets the moderator number.
         if ((chair != null) && chair.isMe())
         {
            tel = telephony == null ? null : telephony.getModeratorTelephone();
            pin = telephony == null ? null : telephony.getModeratorPIN();
         }

         // A blank moderator number falls back to the participant number and PIN together, so a
         // moderator PIN is never paired with the participant number.
         if ((tel == null) || (tel.trim().length() == 0))
         {
            tel = telephony == null ? null : telephony.getParticipantTelephone();
            pin = telephony == null ? null : telephony.getParticipantPIN();
         }

         // Missing values become "" so the trims below cannot fail on null.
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

         if ("".equals(tel))
         {
            telephonyLabel.setText(i18n.getString(StringsProperties.AUDIOBEAN_TELEPHONEMODENOINFOMSG));
         }
         else
         {
            telephonyLabel.setText(i18n.getString(StringsProperties.AUDIOBEAN_TELEPHONEMODEMSG,
                  new Object[] {AudioBean.getPhoneString(tel, pin, false)}));
         }

         telephonyModeBtn.setIcon(TEL_MODE_ICON);
         telephonyModeBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODETELEPHONEBUTTONTIP,
            new Object[] {sessionLabel}));

         // In telephone mode the local microphone and speaker controls are hidden.
         mikePanel.setVisible(false);
         spkrLevel.setVisible(false);
      }
      else
      {
         spkrLevel.setVisible(true);
         mikePanel.setVisible(true);
         telephonyLabel.setText(i18n.getString(StringsProperties.AUDIOBEAN_VOIPMODEMSG));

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
            new Object[] {sessionLabel}));
      }
   }

   /**
    * Half the peak-to-peak swing, e.g. {-100, 300, 50} gives (300 - -100)/2 = 200. Working in int
    * keeps the full short range from overflowing: 32767 and -32768 give 32767. An empty array
    * throws on samples[0].
    */
   public static int volumeLevel(short[] samples)
   {
      int maxSamp = samples[0];
      int minSamp = samples[0];

      for (int i = 1; i < samples.length; i++)
      {
         int samp = samples[i];

         if (maxSamp < samp) maxSamp = samp;
         if (minSamp > samp) minSamp = samp;
      }

      return (maxSamp-minSamp)/2;
   }

   /**
    * True if any client in our own group has a non-zero status. Clients with no recorded status
    * are ignored.
    */
   private boolean waitForClients(ClientInfo[] who)
   {
      boolean continueToMute = false;

      ClientInfo clientInfo = clients.getMyClient();
      short group = clientInfo.getGroupID();

      for (int i = 0; i < who.length; i++)
      {
         ClientInfo ci = who[i];
         Short      status = (Short)participantStatus.get(ci);

         if (ci.getGroupID() == group && status != null && status.shortValue() != 0)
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
            Debug.error(this, "onTransmit", "Cannot write to outgoing audio file:\n" + t);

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
}
