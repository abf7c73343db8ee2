package com.dormelio.groupware.audio.module;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.groupware.module.contentcapture.AttendeeService;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxServerProps;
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

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * Guice creates one instance per injector.
 */
@Singleton
public class AudioBean extends ApplicationBean implements ChannelDataListener,
                                                          ChannelListener,
                                                          InputListener,
                                                          ItemListener,
                                                          PropertyChangeListener,
                                                          ReceiveListener,
                                                          StreamingMediaAPI,
                                                          TransmitListener
{
    private static I18n i18n = I18n.create(AudioBean.class);

    private final ImageIcon TEL_MODE_ICON =
            i18n.getIcon(StringsProperties.AUDIOBEAN_TELEPHONEMODEICON);

    private final ImageIcon VOIP_MODE_ICON =
            i18n.getIcon(StringsProperties.AUDIOBEAN_VOIPMODEICON);

    private final ImageIcon VOIP_MODE_WARN_ICON =
            i18n.getIcon(StringsProperties.AUDIOBEAN_VOIPMODEWARNICON);


    /** Parent module */
    private AudioModule module = null;

    /** Audio engine */
    private AudioEngine engine = null;

    /** Pending button update requests */
    private volatile int buttonUpdatesPending = 0;

    /** Recommended audio packet milliseconds (if different than default) */
    private volatile int minMillisPerPacket = 20;

    /** true to move focus back to 'Speak' button */
    private volatile boolean moveFocusToTalkBtn = false;

    /** Address of the local client (-32767 when unknown) */
    private volatile short myAddr = -32767;

    /** Audio optimization mode */
    private volatile byte optimizationMode = 0;

    /** Mapping of participants to status */
    private HashMap participantStatus = new HashMap();

    /** Talker participants */
    private short talkerAddrs[] = new short[32 + 2];

    /** Talker description */
    private String talkerDesc = null;

    /** The mike level display panel */
    private JPanel mikePanel = new JPanel();

    /** The speaker level slider */
    private JSlider spkrLevel = new JSlider();

    /** The label display for the telephony components */
    private MultilineLabel telephonyLabel = new MultilineLabel();

    /** The telephony mode toggle button */
    private JButton telephonyModeBtn = new JButton();

    /** Remote listener volume up button */
    private JButton remoteTalkerIncBtn = new RollOverButton();

    /** Remote listener volume down button */
    private JButton remoteTalkerDecBtn = new RollOverButton();

    /** Panel which handles audio mode switching */
    private JPanel telephonyPanel = new JPanel();

    /** The talk button */
    private JToggleButton talkBtn = new JToggleButton();

    /** The talk auxiliary buttons */
    private JToggleButton talkButtons[] = new JToggleButton[0];

    /** Talk button fonts [0] = default, [1]... = smaller as necessary */
    private Font talkFonts[] = new Font[] { talkBtn.getFont(), null, null, null, null };

    /** Lock for objects and variables that define state */
    private Object stateLock = new Object();

    /** True if button state is being set */
    private boolean settingButtonState = false;

    /** Optional file to save outgoing audio data */
    private BufferedOutputStream outgoingSaveStrm = null;

    /** Attendee service */
    private AttendeeService attendeeServer = null;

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
        buttonUpdatesPending--;
    }

}
