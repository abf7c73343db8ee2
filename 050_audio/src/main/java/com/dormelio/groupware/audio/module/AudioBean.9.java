package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.ReceiveListener;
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
    implements ChannelDataListener, ChannelListener, InputListener,
               ItemListener, PropertyChangeListener, ReceiveListener,
               StreamingMediaAPI, TransmitListener
{
    private static I18n i18n = new I18n(AudioBean.class);


    private final ImageIcon TEL_MODE_ICON =
        i18n.getIcon("AudioBean.telephoneModeIcon");
    private final ImageIcon VOIP_MODE_ICON =
        i18n.getIcon("AudioBean.voipModeIcon");
    private final ImageIcon VOIP_MODE_WARN_ICON =
        i18n.getIcon("AudioBean.voipModeWarnIcon");

    private AttendeeService attendeeServer = null;
    private JPanel mikePanel = new JPanel();

    private AudioModule module = null;

    private BufferedOutputStream outgoingSaveStrm = null;

    private HashMap participantStatus = new HashMap();

    private JSlider spkrLevel = new JSlider();
    private short[] talkerAddrs = new short[34];
    private String talkerDesc = null;
    private MultilineLabel telephonyLabel = new MultilineLabel();
    private JButton telephonyModeBtn = new JButton();
    private JPanel telephonyPanel = new JPanel();


    private void updateTalkerDesc()
    {
        String firstTalkerName = null;
        short myAddr = clients.getMyAddress();
        int talkerCnt = 0;

        for (int i = 0; i < talkerAddrs.length; i++)
        {
            // A slot holding -32767 is treated as empty, and our own address is never counted as a
            // talker.
            if ((talkerAddrs[i] != -32767) && (talkerAddrs[i] != myAddr))
            {
                ClientInfo ci = clients.get(talkerAddrs[i]);

                // Addresses with no known client are skipped, so they neither count nor supply a
                // name.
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

        if (talkerCnt < 1)
        {
            talkerDesc = null;
        }
        else if (talkerCnt == 1)
        {
            talkerDesc = firstTalkerName;
        }
        else
        {
            // We have multiple talkers.
            talkerDesc = i18n.getString("AudioBean.multipleTalkersDesc");
        }

        // A null description clears the annotation; otherwise it is shown as "- " followed by the
        // name or the multiple-talkers text.
        this.module.getApplication().setModuleDisplayAnnotation(this.module,
                                                                talkerDesc ==
                                                                null ? null :
                                                                "- " +
                                                                talkerDesc);

        // The title is only pushed while data capture is active and a service is attached.
        if (AttendeeService.isCapturingData() && attendeeServer != null)
        {
            attendeeServer.setTitle(talkerDesc);
        }
    }


    protected void updateTelephonyUI()
    {
        // Checked before the module, so playback hides the panel even with no module.
        if (isPlayback())
        {
            // Playback - don't show client telephony UI.
            this.telephonyPanel.setVisible(false);
            return;
        }

        // No module counts as telephony disabled, which restores the normal audio controls.
        boolean enabled = (this.module == null ? false :
                           this.module.isTelephonyEnabled());

        // Control view of telephony panel.
        this.telephonyPanel.setVisible(enabled);

        if (!enabled)
        {
            this.spkrLevel.setVisible(true);
            this.mikePanel.setVisible(true);
            return;
        }

        String sessionLabel = JinxLabelProps.get(clients, "Label.session");
        boolean isTelephoneMode = (this.module == null ? false :
                                   this.module.isTelephoneMode());

        if (isTelephoneMode)
        {
            TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);

            Chair chair = (clients == null ? null : ChairProtocol.getChair(clients));
            String tel = null;
            String pin = null;

            // The moderator number is tried only when we hold the chair.
            if ((chair != null) && chair.isMe())
            {
                // We are moderator.
                tel = (telephony == null ? null : telephony
                    .getModeratorTelephone());
                pin = (telephony == null ? null : telephony.getModeratorPIN());
            }

            // A blank or missing moderator number falls back to the participant number, and its
            // PIN replaces any moderator PIN.
            if ((tel == null) || (tel.trim().length() == 0))
            {
                // No moderator number, fall back to the participant number.
                tel = (telephony == null ? null : telephony
                    .getParticipantTelephone());
                pin = (telephony == null ? null : telephony.getParticipantPIN());
            }

            // Make sure we have valid, non-null values for tel and pin.
            if (tel == null)
            {
                tel = "";
            }

            if (pin == null)
            {
                pin = "";
            }

            // Strip leading and trailing whitespace.
            tel = tel.trim();
            pin = pin.trim();

            // Only an empty number selects the no-info message; an empty PIN still gives the
            // normal message.
            if (("".equals(tel)))
            {
                this.telephonyLabel.setText(i18n.getString(
                    "AudioBean.telephoneModeNoInfoMsg"));
            }
            else
            {
                this.telephonyLabel.setText(i18n.getString(
                    "AudioBean.telephoneModeMsg", getPhoneString(tel, pin,
                    false)));
            }

            this.telephonyModeBtn.setIcon(TEL_MODE_ICON);
            this.telephonyModeBtn.setToolTipText(i18n.getString(
                "AudioModule.audioModeTelephoneButtonTip", sessionLabel));

            // In telephone mode the microphone and speaker controls are hidden; VoIP mode shows
            // them again.
            this.mikePanel.setVisible(false);
            this.spkrLevel.setVisible(false);
        }
        else
        {
            // VoIP mode.
            this.spkrLevel.setVisible(true);
            this.mikePanel.setVisible(true);

            this.telephonyLabel.setText(i18n.getString("AudioBean.voipModeMsg"));

            boolean configured = (this.module == null ? false :
                               this.module.isTelephonyConfigured());

            // The warning icon marks VoIP mode when telephony is enabled but not configured.
            if (configured)
            {
                this.telephonyModeBtn.setIcon(VOIP_MODE_ICON);
            }
            else
            {
                this.telephonyModeBtn.setIcon(VOIP_MODE_WARN_ICON);
            }

            this.telephonyModeBtn.setToolTipText(i18n.getString(
                "AudioModule.audioModeVoipButtonTip", sessionLabel));
        }
    }

    /**
     * Returns half the difference between the largest and the smallest
     * sample.
     */
    public static int volumeLevel(short[] samples)
    {
        // Requires at least one sample; an empty array throws here rather than returning 0.
        int maxSamp = samples[0];
        int minSamp = samples[0];

        for (int i = 1; i < samples.length; ++i)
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

        // Int arithmetic keeps the full range: {-32768, 32767} gives 65535 / 2 = 32767, and {-100,
        // 50, 300} gives 400 / 2 = 200.
        return ((maxSamp - minSamp) / 2);
    }

    /**
     * True when any listed client in our own group has a nonzero recorded status; clients with no
     * status entry never count.
     */
    private boolean waitForClients(ClientInfo[] who)
    {
        boolean continueToMute = false;
        ClientInfo clientInfo = clients.getMyClient();
        short group = clientInfo.getGroupID();
        ClientInfo ci;
        Short status;

        for (int i = 0; i < who.length; i++)
        {
            ci = who[i];
            // The status map is keyed by the ClientInfo object itself.
            status = (Short) participantStatus.get(ci);

            if (ci.getGroupID() == group && status != null &&
                status.shortValue() != 0)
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
                // Logged under "onTransmit" because transmitted data is what gets saved.
                Debug.error(this, "onTransmit",
                            "Cannot write to outgoing audio file:\n" + t);

                try
                {
                    outgoingSaveStrm.close();
                }
                catch (Throwable t2)
                {
                    // ignore
                }

                // After the first failed write the stream is dropped, so later calls write
                // nothing; close errors are ignored.
                outgoingSaveStrm = null;
            }
        }
    }
}
