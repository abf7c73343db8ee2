package com.dormelio.groupware.audio.module;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.audio.AudioDebug;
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

/**
 * <p>
 * Handles the GUI display of the audio state, as well as user input in the form
 * of button presses. Audio processing itself is done by an {@link AudioEngine}
 * instance.
 * </p>
 */
public class AudioBean extends ApplicationBean implements ChannelDataListener,
    ChannelListener, InputListener, ItemListener,
    PropertyChangeListener, ReceiveListener,
    StreamingMediaAPI, TransmitListener
{

    /** A null string: use null for readability. */
    private static final String NULL_LABEL = null;

    /** A null string: use null for readability. */
    private static final String NULL_TIP = null;

    /** I18n for this class. */
    private static I18n i18n = new I18n(AudioBean.class);
    /** Indicates we're in the process of acquiring the floor. */
    private final String GET_FLOOR_LABEL =
            i18n.getString(StringsProperties.AUDIOBEAN_GETFLR);
    /** Icon when live. */
    private final ImageIcon MIKE_LIVE_ICON =
            i18n.getIcon(StringsProperties.AUDIOBEAN_ONTHEAIRICON);
    /** Icon when muted. */
    private final ImageIcon MIKE_MUTED_ICON =
            i18n.getIcon(StringsProperties.AUDIOBEAN_MUTEDICON);
    /** Indicates we're in the process of releasing the floor. */
    private final String RELEASE_FLOOR_LABEL =
            i18n.getString(StringsProperties.AUDIOBEAN_GETFLR);
    /** Indicates we're in the process of starting the mike. */
    private final String START_LABEL =
            i18n.getString(StringsProperties.AUDIOBEAN_START);
    /** Indicates we're in the process of stopping the mike. */
    private final String STOP_LABEL =
            i18n.getString(StringsProperties.AUDIOBEAN_STOP);
    /** Default idle display for the talk button. */
    private final ImageIcon TALK_ICON =
            i18n.getString(StringsProperties.AUDIOBEAN_TALKICON).equals("null")
                ? null
                : i18n.getIcon(StringsProperties.AUDIOBEAN_TALKICON);
    /** Default tool-tip for talk button. */
    private final String TALK_TIP =
            i18n.getString(StringsProperties.AUDIOBEAN_TALKTIP);
    /** Indicates we're in a conversation, here's how to stop. */
    private final String TALKING_TIP =
            i18n.getString(StringsProperties.AUDIOBEAN_TALKINGTIP);
    /** Icon shown while in telephone mode. */
    private final ImageIcon USING_PHONE_ICON =
            i18n.getIcon(StringsProperties.AUDIOBEAN_TELEPHONEICON);
    /** Indicates we're in telephony mode, here's how to get back. */
    private final String USING_PHONE_TIP =
            i18n.getString(StringsProperties.AUDIOBEAN_TELEPHONETALKINGTIP);

    /** True while waiting for the floor to be released. */
    private volatile boolean awaitingFloorRelease = false;

    /**
     * True while the mike slider is being updated from the engine.
     */
    private volatile boolean ignoreMikeLevelChanges = false;

    /**
     * True while the speaker slider is being updated from the engine.
     */
    private volatile boolean ignoreSpkrLevelChanges = false;

    /**
     * Maximum talkers at one time when in VoIP mode.
     */
    private volatile int maxVoIPTalkers = 1;

    /**
     * Upper end of the range offered when adjusting the maximum VoIP talkers.
     */
    private volatile int maxVoIPTalkersLimit = 6;

    /** Sequential number for state debug messages. */
    private volatile int msgNumber = 1;

    /** Current state relating to audio. */
    private volatile int state = 6;

    /** The wizard Dialog that guides the user through audio setup. */
    private AudioSetupWizard audioSetupWizard = null;

    /** Talks to audio hardware. */
    private AudioEngine engine = null;

    /** Cleared whenever the watchdog timer is started. */
    private boolean ignoreTimeOut = false;

    /** The gain for microphone audio input. */
    private JSlider mikeLevel = new JSlider();

    /** Shows the current level coming from the local mike. */
    private VUMeter mikeVUMeter = null;

    /** Back-pointer to main module class. */
    private AudioModule module = null;

    /** Set while the audio setup wizard is running. */
    private boolean muteForSetup = false;

    /**
     * Keeps track of the status of individual participants. Key is ClientInfo,
     * value is Short holding the participant's status.
     */
    private HashMap participantStatus = new HashMap();

    /** The volume for speaker audio output. */
    private JSlider spkrLevel = new JSlider();

    /**
     * Thread lock guarding the audio state.
     */
    private Object stateLock = new Object();

    /** AWT component for "pushing" to talk. */
    private JToggleButton talkBtn = new JToggleButton();

    /**
     * Description of the other talker, shown in the tool-tip while listening.
     */
    private String talkerDesc = null;

    /** Whether talking is currently allowed. */
    private boolean talkingAllowed = false;

    /**
     * Pending remote microphone volume acknowledgement. A value of
     * Short.MIN_VALUE + 1 indicates none is pending.
     */
    private short volAckPending = Short.MIN_VALUE + 1; // 0x8001

    /**
     * If set, muting waits for the selected listeners rather than the whole
     * group to quiesce.
     */
    private boolean waitForSelected = false;

    /**
     * Watchdog timer, started by {@link #startWatchdog}.
     */
    private LightweightTimer watchdogTimer = null;

    /*
     * Changes the state and updates the talk button to match.
     */
    private void setState(int newState)
    {
        Debug.lockEnter(this, "setState", "stateLock", stateLock);
        synchronized (stateLock)
            {
                // Logged before state is assigned, so the message names both the old and the new
                // state.
                stateMessage(getStateName(state) + " -> " + getStateName(newState));
                state = newState;
                // The remote mike level may be adjusted only while no volume acknowledgement is
                // pending, that is volAckPending still holds the sentinel Short.MIN_VALUE + 1
                // (-32767), and at least one talker is counted.
                boolean remoteMikeAdjustAllowed = volAckPending == Short.MIN_VALUE + 1 && countTalkers(true, false) > 0;
                
                switch (state)
                    {
                    case 1:
                        setButtonState("ST_AWAITING_FLOOR", false, true, GET_FLOOR_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
                        break;
                    case 2:
                        setButtonState("ST_AWAITING_MIKE", false, true, START_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
                        break;
                    case 3:
                    case 7:
                        // In the connected and listening states the talk button is enabled only if
                        // talking is allowed, the floor is not still being released, and the floor
                        // has room for another talker.
                        boolean talkEnabled = talkingAllowed && !awaitingFloorRelease && !floorIsFull();
                        String talkLabel = getTalkLabel(talkEnabled);
                        if (state == 3)
                            setButtonState("ST_CONNECTED", talkEnabled, false, TALK_ICON, talkLabel, TALK_TIP, remoteMikeAdjustAllowed, true);
                        else
                            {
                            // Without a talker description the listening tool-tip is null.
                            String talkTip = talkerDesc == null
                                             ? null
                                             : i18n.getString(StringsProperties.AUDIOBEAN_OTHERTALKINGTIP,
                                                             new Object[] {talkerDesc});
                            setButtonState("ST_LISTENING", talkEnabled, false, TALK_ICON, talkLabel, talkTip, remoteMikeAdjustAllowed, true);
                            }
                        break;
                    case 4:
                        talkLabel = getTalkLabel(true);
                        setButtonState("ST_CONVERSING", true, true, MIKE_LIVE_ICON, talkLabel, TALKING_TIP, remoteMikeAdjustAllowed, false);
                        break;
                    case 5:
                        setButtonState("ST_CONVERSING_MUTED", true, false, MIKE_MUTED_ICON, NULL_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
                        break;
                        case 6:
                        case 13:
                            talkEnabled = !isPlayback();
                            talkLabel = getTalkLabel(false);
                            setButtonState("ST_DISCONNECTED", false, false, TALK_ICON, talkLabel, TALK_TIP, remoteMikeAdjustAllowed, false);
                            break;
                    case 8:
                        setButtonState("ST_RELEASING_FLOOR", false, false, RELEASE_FLOOR_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
                        break;
                    case 9:
                        setButtonState("ST_RELEASING_MIKE", false, false, STOP_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
                        break;
                    case 10:
                        talkLabel = getTalkLabel(true);
                        setButtonState("ST_TALKING", true, true, MIKE_LIVE_ICON, talkLabel, TALKING_TIP, remoteMikeAdjustAllowed, false);
                        break;
                    case 11:
                        setButtonState("ST_TALKING_MUTED", true, false, MIKE_MUTED_ICON, NULL_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
                        break;
                        case 12:
                            setButtonState("ST_TELEPHONE", false, false, USING_PHONE_ICON, NULL_LABEL, USING_PHONE_TIP, remoteMikeAdjustAllowed, true);
                            break;
                    // An unknown state is reported without throwing. state keeps the new value and
                    // the button is left as it was.
                    default:
                        String msg = "No code for state " + state;
                        Debug.exception(this,
                                        "setState",
                                        new RuntimeException(msg),
                                        false);
                    }
            }
        Debug.lockLeave(this, "setState", "stateLock", stateLock);
    }

    /**
     * Runs the audio setup wizard, unless the user is currently talking.
     */
    public void setUpAudio()
    {
        synchronized (stateLock)
        {
            // check if it's okay to set up audio
            switch (state)
            {
                // In these states the floor or mike is being acquired, is live or is being
                // released, so setup is refused. The muted states 5 and 11 reach the default and
                // may run the wizard.
                case 1:
                case 2:
                case 4:
                case 10:
                case 8:
                case 9:
                    ModalDialog.showMessageDialogAsync(10,
                            getAppFrame(), i18n
                            .getString(StringsProperties.AUDIOBEAN_SETUPWHILETALKINGMSG),
                            i18n.getString(StringsProperties.
                            AUDIOBEAN_AUDIOSETUPERRORCAP),
                            0);
                    return;
                default: // continue on
            }
            // Set while still holding stateLock, so no other thread can change state between the
            // check above and this flag.
            muteForSetup = true;
        }

        SteppedAwayAPI awayAPI =
                (SteppedAwayAPI)Imps.findBest(SteppedAwayAPI.class);
        try
        {
            if (awayAPI != null)
                awayAPI.setSettingUpAudio(true);
            // This bean stops listening to engine input while the wizard drives the engine, and is
            // added back once the wizard returns. The sliders and button are then re-read so they
            // match the engine's settings after the wizard.
            engine.removeInputListener(this);
            audioSetupWizard.run(engine, this);
            engine.addInputListener(this);
            updateMikeLevelSlider();
            updateSpkrLevelSlider();
            refreshButtonState(); // cause gui to be in-sync with new settings
        } catch (Throwable t) {
            Debug.exception(this, "setUpAudio", t, true);
        } finally
        {
            // Done in finally so the stepped-away service is told setup has ended even when the
            // wizard throws.
            if (awayAPI != null)
                awayAPI.setSettingUpAudio(false);
        }

        muteForSetup = false;
    }

    /**
     * Shows a dialog where the maximum number of VoIP talkers can be adjusted.
     */
    public void showMaxTalkersDialog()
    {
        MultilineLabel blurb =
                new MultilineLabel(
                    i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERSMSG));

        // The slider's maximum is raised to the current value when that exceeds
        // maxVoIPTalkersLimit, so the current setting stays selectable.
        JSlider slider =
                new JSlider(1, Math.max(maxVoIPTalkersLimit, maxVoIPTalkers),
                    maxVoIPTalkers);
        // This spacing keeps the labelled major ticks to at most eight. A limit of 6 gives spacing
        // 1 (ticks 1 to 6). A limit of 20 gives 19 / 8 + 1 = 3 (ticks 1, 4, ... 19).
        slider.setMajorTickSpacing((maxVoIPTalkersLimit - 1) / 8 + 1);
        slider.setMinorTickSpacing(1);
        slider.setPaintLabels(true);
        slider.setPaintTicks(true);
        slider.setPaintTrack(true);
        // With minor spacing 1, snapping keeps the value on whole talker counts.
        slider.setSnapToTicks(true);

        Component parent = getAppFrame();
        String title =
            i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERSTITLE);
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
            // A cancelled dialog or an unchanged value writes nothing. The new count is published
            // as the clients property audioMaxVOIPTalkers, and maxVoIPTalkers itself is not
            // assigned here.
            int newMaxTalkers = slider.getValue();
            if (maxVoIPTalkers != newMaxTalkers)
                clients.setProperty("audioMaxVOIPTalkers",
                    new Integer(newMaxTalkers));
        }
    }

    /*
     * Sets the status flags of the specified ClientInfo and records its status;
     * leaves a muted state once the listeners have quiesced.
     */
    private void showStatus(ClientInfo ci, int status)
    {
        try
        {
            // Status 4 sets both yellow and red, 2 sets only yellow and 3 only red. Any other
            // value clears both flags.
            ci.setProperty("audioYellowStatus",
                status == 2 || status == 4);
            ci.setProperty("audioRedStatus", status == 4 || status == 3);
            // participantStatus keeps only the latest status per client, boxed as a Short.
            participantStatus.put(ci, new Short((short)status));
            // Only the muted states 5 and 11 are left here, and only once the listeners being
            // waited on have quiesced. waitForSelected picks the selected listeners instead of the
            // whole group. The move is to state 13, which setState shows the same way as the
            // disconnected state 6.
            if ((state == 5 || state == 11)
                && !(waitForSelected
                     ? selectedListenersNotQuiesced()
                     : groupListenersNotQuiesced()))
                updateState(13, null);
        } catch (Throwable t)
        {
        }
    }

    /*
     * Applies changes of the speaker slider to the audio engine.
     */
    private void spkrLevel_stateChanged(ChangeEvent e)
    {
        // Changes made by updateSpkrLevelSlider are skipped, so engine values are not written back
        // to the engine.
        if (ignoreSpkrLevelChanges)
            return;

        if (AudioDebug.GAIN.show())
            Debug.message(this, "spkrLevel_stateChanged",
                "Speaker slider set to: " + spkrLevel.getValue() + "%");
        if (engine != null)
            engine.setSpkrVolume(spkrLevel.getValue());
    }

    /*
     * Starts the watchdog timer with the specified delay, if it isn't
     * scheduled already.
     */
    private void startWatchdog(int delay)
    {
        // A delay of zero or less does nothing. A watchdog that is already scheduled is neither
        // restarted nor pushed back.
        if (delay > 0 && !watchdogTimer.isScheduled())
        {
            // Cleared before scheduling so the timeout from this start is not ignored.
            ignoreTimeOut = false;
            watchdogTimer.scheduleIn(delay);
            stateMessage("Watchdog timer set at " + delay);
        }
    }

    /** Shows a numbered state debug message; returns its number, or 0 if not shown. */
    private int stateMessage(String msg)
    {
        // msgNumber advances only when a message is shown, so shown messages are numbered 1, 2, 3
        // without gaps. The return value 0 means nothing was shown.
        int msgNum = 0;
        if (AudioDebug.STATE.show())
        {
            Debug.message(new StringBuilder().append(msgNum = msgNumber++)
                .append(": ").append(msg).toString());
        }
        return msgNum;
    }

    /*
     * Switches to telephone mode.
     * @param interactive whether to ask the user for confirmation first
     * @return true if the mode was switched, otherwise false
     */
    private boolean switchModeToTelephone(boolean interactive)
    {
        TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);

        // Without a telephony service there is nothing to switch to, so the call fails without
        // asking.
        if (telephony == null)
            return false;

        if (interactive)
        {
        Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
        String title =
            i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCETITLE);
        
        String tel = telephony == null ? "" : telephony.getParticipantTelephone();
        String pin = telephony == null ? "" : telephony.getParticipantPIN();
        String telChair =
                telephony == null
                    ? ""
                    : telephony.getModeratorTelephone();
        String pinChair =
                telephony == null ? "" : telephony
                        .getModeratorPIN();

        String partInfo = getPhoneString(tel, pin, true);
        String modInfo = getPhoneString(telChair, pinChair, true);

        String content = null;

        Chair chair =
                clients == null ? null : ChairProtocol.getChair(clients);
        
        // The chair sees both phone strings only when the moderator has a telephone of its own and
        // its string differs from the participant's.
        if (chair != null && chair.isMe() && !modInfo.equals(partInfo)
            && !"".equals(telChair))
        {
            String modStr =
                    LabelProps.get(clients,
                            "Label.Moderator");
            String partStr =
                    LabelProps.get(clients,
                            "Label.Participant");

            content =
                    i18n
                            .getString(
                                    StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCECHAIRMSG,
                                    new Object[]
                                    { partInfo, modInfo, modStr,
                                            partStr });
        }
        else if ("".equals(tel))
        {
            // With no participant telephone, the message embeds the URLs of the VoIP mode icons
            // instead of phone details.
            URL confUrl =
                    i18n
                            .getImageUrl(StringsProperties.AUDIOBEAN_VOIPMODEICON);
            URL unconfUrl =
                    i18n
                            .getImageUrl(StringsProperties.AUDIOBEAN_VOIPMODEWARNICON);
            String confStr = confUrl.toString();
            String unconfStr = unconfUrl.toString();

            if (AudioDebug.TELEPHONY_NO_INFO.show())
                Debug
                        .message(
                                this,
                                "switchModeToTelephone",
                                " voipModeIcon = "
                                        + confStr + " warnIcon = "
                                        + unconfStr);

            String modStr =
                    LabelProps.get(clients,
                            "Label.moderator");

            content =
                    i18n
                            .getString(
                                    StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCENOINFOMSG,
                                    new Object[]
                                    { confStr, unconfStr, modStr });
        }
        else
        {
            content =
                    i18n
                            .getString(
                                    StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCEPARTICIPANTMSG,
                                    new Object[]
                                    { partInfo });
        }
        
        JTextPane contentPane = new JTextPane();
        contentPane.setContentType("text/html");
        contentPane.setText(content);
        contentPane.setEditable(false);
        contentPane.setBackground(UIManager.getColor("Label.background"));
        contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));

        Component parent = module == null ? null : module.getApplicationFrame();
        int which =
                ModalDialog.showOptionDialog(parent, contentPane,
                        title, 2, -1, telIcon,
                        null, null);

        // Only option 0 confirms. Any other result leaves the mode unchanged.
        if (which != 0)
            return false;
        } // if (interactive)

        // Switching to telephone passes audio mode 2, while switchModeToVoIP passes 1.
        if (telephony != null)
            telephony.setAudioMode(2);

        return true;
    }

    /**
     * Switches to VoIP mode.
     * 
     * If there is no telephony at all, then it is assumed we never were in
     * telephony mode and so can switch anyhow.
     * 
     * @param interactive whether to ask the user for confirmation first
     * @return true if the mode was switched, otherwise false
     */
    private boolean switchModeToVoIP(boolean interactive)
    {
        TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);

        // Without a telephony service the switch always succeeds, even when interactive, and no
        // dialog is shown.
        if (telephony == null)
            return true;

        if (interactive)
        {
        Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
        String title =
            i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPTITLE);        
        String tel = telephony == null ? "" : telephony.getParticipantTelephone();
        String pin = telephony == null ? "" : telephony.getParticipantPIN();
        String telChair =
                telephony == null
                    ? ""
                    : telephony.getModeratorTelephone();
        String pinChair =
                telephony == null ? "" : telephony
                        .getModeratorPIN();

        String partInfo = getPhoneString(tel, pin, true);
        String modInfo = getPhoneString(telChair, pinChair, true);

        String content = null;

        Chair chair =
                clients == null ? null : ChairProtocol.getChair(clients);

        // When neither the participant nor the moderator has a telephone, this message wins over
        // the chair case below.
        if ("".equals(telChair) && "".equals(tel))
        {
            content =
                    i18n
                            .getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPNOPHONEMSG);
        }
        else if (chair != null && chair.isMe() && !modInfo.equals(partInfo)
            && !"".equals(telChair))
        {
            String modStr =
                    LabelProps.get(clients,
                            "Label.Moderator");
            String partStr =
                    LabelProps.get(clients,
                            "Label.Participant");

            content =
                    i18n
                            .getString(
                                    StringsProperties.AUDIOBEAN_SWITCHTOVOIPCHAIRMSG,
                                    new Object[]
                                    { partInfo, modInfo, modStr, partStr });
        }
        else
        {
            content =
                    i18n
                            .getString(
                                    StringsProperties.AUDIOBEAN_SWITCHTOVOIPPARTICIPANTMSG,
                                    new Object[]
                                    { partInfo });
        }
        
        JTextPane contentPane = new JTextPane();
        contentPane.setContentType("text/html");
        contentPane.setText(content);
        contentPane.setEditable(false);
        contentPane.setBackground(UIManager.getColor("Label.background"));
        contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));

        Component parent = module == null ? null : module.getApplicationFrame();
        int which =
                ModalDialog.showOptionDialog(parent, contentPane, title,
                            2, -1, telIcon,
                            null, null);

        if (which != 0)
            return false;
        } // if (interactive)

        // telephony cannot be null here, since that case returned on entry.
        telephony.setAudioMode(1);

        return true;
    }

    /**
     * Causes the talk button to "click" for the user, if the user presses the
     * talk hot-key.
     */
    public void talkHotKey()
    {
        Debug.swingInvokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // doClick runs on the Swing thread and fires the same events as a user click, so
                // the hot key toggles the button exactly as the mouse does.
                talkBtn.doClick();
            }
        });
    }

    /**
     * Requests a switch between telephone and VoIP mode, if telephony is
     * enabled.
     */
    protected void toggleAudioMode()
    {
        // A null module counts as telephony disabled and not in telephone mode, so nothing is
        // requested.
        boolean enabled =
                module == null ? false : module.isTelephonyEnabled();
        boolean isTelephoneMode =
                module == null ? false : module.isTelephoneMode();

        // State 14 is requested when currently in VoIP mode, 15 when in telephone mode.
        if (!enabled)
            return;
        else if (!isTelephoneMode)
            updateState(14, Boolean.TRUE);
        else
            updateState(15, Boolean.TRUE);
    }

    /*
     * Sets the mike slider from the engine's current gain, disabling it if the
     * gain is unavailable.
     */
    private void updateMikeLevelSlider()
    {
        // Marks the slider changes made below as coming from the engine, so they are not applied
        // back to it.
        ignoreMikeLevelChanges = true;
        try
        {
            int mikeGain = engine == null ? -1 : engine.getMikeGain();
            // No engine, or a negative gain, means no gain is available. The slider is then set to
            // 0 and disabled.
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
        } catch (Throwable t)
        {
            Debug.message(this, "updateMikeLevelSlider",
                "Unable to set mike level: " + t);
        }
        // Reset after the catch, so the flag is cleared even when setting the slider fails.
        ignoreMikeLevelChanges = false;
    }

    /*
     * Updates the mike VU meter on the Swing thread when the level of the given
     * samples differs from the one shown.
     */
    private void updateMikeVUMeter(short[] samples)
    {
        // The Swing update is posted only when the level differs from the one shown, so unchanged
        // sample buffers add nothing to the event queue.
        final int level = volumeLevel(samples);
        if (level != mikeVUMeter.getValue())
            Debug.swingInvokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    mikeVUMeter.setValue(level);
                }
            });
    }

    /*
     * Sets the speaker slider from the engine's current volume, disabling it if
     * the volume is unavailable.
     */
    private void updateSpkrLevelSlider()
    {
        // Makes spkrLevel_stateChanged ignore the slider changes made below.
        ignoreSpkrLevelChanges = true;
        try
        {
            int spkrVolume = engine == null ? -1 : engine.getSpkrVolume();
            // No engine, or a negative volume, means no volume is available. The slider is then
            // set to 0 and disabled.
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
        } catch (Throwable t)
        {
            Debug.message(this, "updateSpkrLevelSlider",
                "Unable to set speaker level: " + t);
        }
        // Reset after the catch, so the flag is cleared even when setting the slider fails.
        ignoreSpkrLevelChanges = false;
    }
}
