package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.Border;

public class AudioBean
    extends ApplicationBean
    implements ChannelDataListener, ChannelListener, InputListener,
               ItemListener, PropertyChangeListener, ReceiveListener,
               StreamingMediaAPI, TransmitListener
{
    private static I18n i18n = new I18n(AudioBean.class);

    /**
     * Read and written from several threads; see setButtonState.
     */
    private volatile int buttonUpdatesPending = 0;
    private volatile int state = 6;
    private javax.swing.JMenu audioSubmenu = new javax.swing.JMenu();
    private AudioEngine engine = null;
    private boolean haveTheFloor = false;

    private AudioModule module = null;
    private boolean mute = false;
    private javax.swing.JMenuItem remoteMuteWhenTalkingMenuItem
        = new javax.swing.JMenuItem();
    private ClientInfo remoteMuteWhenTalkingClient = null;
    private javax.swing.JMenuItem remoteModeChangeMenuItem
        = new javax.swing.JMenuItem();
    private ClientInfo remoteModeChangeClient = null;
    private JButton remoteTalkerDecBtn = new JButton();
    private JButton remoteTalkerIncBtn = new JButton();
    private javax.swing.JMenuItem remoteUnmuteWhenTalkingMenuItem
        = new javax.swing.JMenuItem();
    private ParticipantSelector selector = null;
    private boolean settingButtonState = false;
    /**
     * -1 is not a sent status, so the first sendStatus always sends.
     */
    private int spkrStatus = -1;
    private SpkrVUMeter spkrVUMeter = new SpkrVUMeter(34);
    /**
     * Guards state and volAckPending.
     */
    private Object stateLock = new Object();
    private javax.swing.JToggleButton talkBtn = new javax.swing.JToggleButton();
    /**
     * Empty until aux buttons are supplied; setButtonState mirrors talk state onto each of them.
     */
    private javax.swing.JToggleButton[] talkButtons = new javax.swing.JToggleButton[0];
    /**
     * Slot 0 is read from talkBtn while the object is built, so talkBtn must stay declared above
     * this field. The null slots are filled on first use with smaller sizes.
     */
    private Font[] talkFonts = {
        talkBtn.getFont(),
        null,
        null,
        null,
        null};
    private JButton telephonyModeBtn = new JButton();
    // -32767 marks "no target"
    private short volAckPending = -32767;
    private javax.swing.JMenuItem waitForListenersMenuItem
        = new javax.swing.JMenuItem();
    private ActionListener waitForListenersListener;
    private boolean waitForSelected = false;
    private javax.swing.JMenuItem waitForSelectedListenersMenuItem
        = new javax.swing.JMenuItem();

    /**
     * Does nothing without an engine. The state check holds stateLock, but the lock is released
     * before the dialog opens.
     */
    public void selectAudioInput() {
        if(engine == null) {
            return;
        }
        synchronized(stateLock) {
            // The input can't be changed in the talking states
            switch(state) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
                ModalDialog.showMessageDialogAsync(
                    10,
                    getAppFrame(),
                    i18n.getString(StringsProperties.AUDIOBEAN_INPUTSELECTIONWHILETALKINGMSG),
                    i18n.getString(StringsProperties.AUDIOBEAN_AUDIOSETUPERRORCAP),
                    0);
                return;
            }
        }

        String title = i18n.getString(StringsProperties.AUDIOBEAN_INPUTSELECTIONDLGTITLE);
        EasyDialog d = new EasyDialog(getAppFrame(), title);
        // OK starts disabled and is handed to the engine's selection panel. When pressed, it
        // refreshes the mike boost UI and the level slider.
        JButton okBtn = d.makeButton(1);
        okBtn.setEnabled(false);
        okBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                module.exposeMikeBoostUI(hasMikeBoost());
                updateMikeLevelSlider();
            }
        });
        JComponent content = engine.getInputDeviceSelectionPanel(okBtn);
        d.setContent(content);
        d.addActionButton(okBtn, true);
        d.addCancelButton(d.makeButton(0));
        d.setInitialFocus(content);
        d.show();
    }

    /**
     * Unlike input selection, this dialog may open in any state.
     */
    public void selectAudioOutput() {
        if(engine == null) {
            return;
        }
        String title = i18n.getString(StringsProperties.AUDIOBEAN_OUTPUTSELECTIONDLGTITLE);
        EasyDialog d = new EasyDialog(getAppFrame(), title);
        JButton okBtn = d.makeButton(1);
        okBtn.setEnabled(false);
        okBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                updateSpkrLevelSlider();
            }
        });
        JComponent content = engine.getOutputDeviceSelectionPanel(okBtn);
        d.setContent(content);
        d.addActionButton(okBtn, true);
        d.addCancelButton(d.makeButton(0));
        d.setInitialFocus(content);
        // The speaker is suspended while the dialog is up and resumed after show returns.
        engine.suspendSpkr();
        d.show();
        engine.resumeSpkr();
    }

    /**
     * With no selector there is nothing to wait for, so this reports false. Otherwise the selected
     * participants are checked.
     */
    private boolean selectedListenersNotQuiesced() {
        ClientInfo[] who = null;
        if(selector == null) {
            return false;
        } else {
            who = selector.getSelectedParticipants();
        }
        return waitForClients(who);
    }

    public void selectionNotification(ParticipantSelectionEvent e) {
        enableAudioSubmenu();
    }

    /**
     * Sends only when the status changes. spkrStatus starts at -1, so the first real status always
     * goes out. The value is stored before sending, so after an IOException the same status will
     * not be sent again.
     */
    private void sendStatus(int status) {
        if(status == spkrStatus) {
            return;
        }
        spkrStatus = status;
        showStatus(clients.getMyClient(), spkrStatus);
        try {
            ChannelDataEvent cde = ChannelDataEvent.getInstance(
                this,
                (short) 0,
                (byte) 5);
            // Payload layout: short 1, short own address, byte status.
            DataOutputStream ostr = cde.write();
            ostr.writeShort(1);
            ostr.writeShort(client.getAddress());
            ostr.writeByte(spkrStatus);
            ostr.close();
            fireChannelData(cde);
            if(AudioDebug.STATUS.show()) {
                Debug.message(this,
                              "sendStatus",
                              "Sent " + AudioProtocol.decodeStatus(spkrStatus));
            }
        } catch(java.io.IOException ioe) {
            Debug.exception(this, "sendStatus", ioe, true);
        }
    }

    /**
     * Only the chair sends adjustments, and the -32767 "no target" value sends nothing.
     * volAckPending records the target under stateLock before the buttons refresh.
     */
    private void sendVolumeAdjustment (byte op, short who) {
        Chair chair = ChairProtocol.getChair(clients);
        if(!chair.isMe()) {
            return;
        }
        // lockEnter and lockLeave bracket the synchronized block for lock tracing. lockLeave is
        // reached only if the block completes normally.
        Debug.lockEnter(this, "sendVolumeAdjustment", "stateLock", stateLock);
        synchronized(stateLock) {
            if(who != -32767) {
                ChannelDataEvent cde = ChannelDataEvent.getInstance(this,
                                                                    who,
                                                                    op);
                fireChannelData(cde);
                volAckPending = who;
                refreshButtonState();
            }
        }
        Debug.lockLeave(this, "sendVolumeAdjustment", "stateLock", stateLock);
    }

    /**
     * Queues every change as one Runnable on the Swing thread, so callers may run on any thread.
     * buttonUpdatesPending goes up before queuing and down at the end of run, so it counts updates
     * queued but not yet applied. Each property is touched only when it differs, so repeating the
     * same values changes nothing.
     */
    private void setButtonState(final String context,
                                final boolean talkEnabled,
                                final boolean talkSelected,
                                final javax.swing.ImageIcon talkIcon,
                                final String talkText,
                                final String talkTip,
                                final boolean volAdjEnabled,
                                final boolean telModeBtnEnabled) {
        // Encapsulate state change into single Runnable and enqueue that
        buttonUpdatesPending ++;
        final int deferredFrom = stateMessage(context + " InvokeLater");
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                stateMessage("setButtonState: " + context
                             + " deferred from " + deferredFrom
                             + "\ntalkEnabled: " + talkBtn.isEnabled()
                             + " -> " + talkEnabled
                             + "\ntalkIcon: " + talkBtn.getIcon()
                             + " -> " + talkIcon
                             + "\ntalkSelected: " + talkBtn.isSelected()
                             + " -> " + talkSelected
                             + "\ntalkText: " + talkBtn.getText()
                             + " -> " + talkText
                             + "\nvolAdjEnabled: " + remoteTalkerIncBtn.isEnabled()
                             + " -> " + volAdjEnabled
                             + "\ntelModeBtnEnabled: " + telephonyModeBtn.isEnabled()
                             + " -> " + telModeBtnEnabled);
                // Stays true across the setSelected calls below, which fire item events to the
                // button's listeners. It is cleared at the end of run.
                settingButtonState = true;
                // Talk is offered only if the caller allows it, playback is not running, and an
                // engine exists. The same value drives the aux buttons below.
                boolean shouldBeEnabled = talkEnabled && !isPlayback()
                    && engine != null;
                if(talkBtn.isEnabled() != shouldBeEnabled) {
                    // The enabled state is only changed while AttendeeService is not capturing
                    // data. Otherwise the wanted value is only logged.
                    if(!AttendeeService.isCapturingData()) {
                        talkBtn.setEnabled(shouldBeEnabled);
                        stateMessage("Ignore browser server talkEnabled = "
                                     + shouldBeEnabled);
                    } else {
                        stateMessage("Set talkEnabled = " + shouldBeEnabled);
                    }
                }
                if(talkBtn.isSelected() != talkSelected) {
                    talkBtn.setSelected(talkSelected);
                    stateMessage("Set talkSelected = " + talkSelected);
                }
                if(talkBtn.getIcon() != talkIcon) {
                    // Clear the disabled icon so it follows the new icon
                    talkBtn.setDisabledIcon(null);
                    talkBtn.setIcon(talkIcon);
                    stateMessage("Set talkIcon = " + talkIcon);
                }
                if(talkText == null) {
                    if(talkBtn.getText() != null) {
                        talkBtn.setText(null);
                        stateMessage("Set talkText = null");
                    }
                } else if(!talkText.equals(talkBtn.getText())) {
                    Insets ins = new Insets(0, 0, 0, 0);
                    Border brdr = talkBtn.getBorder();
                    if (brdr != null) {
                        ins = brdr.getBorderInsets(talkBtn);
                    }
                    Insets marg = talkBtn.getMargin();
                    // Width left for text inside border and margin. For example, a 100 pixel
                    // button with border insets 5+5 and margins 2+2 leaves 86.
                    int maxTextWidth =
                        talkBtn.getSize().width - ins.left
                        - ins.right - marg.left - marg.right;
                    // Use the largest font, down to the smallest one, that fits the text
                    Font base = talkFonts[0];
                    // Font i is the base size minus i. A 12 point base gives 12, 11, 10, 9 and 8
                    // across the five slots. Fonts are created once and cached here.
                    for (int i1 = 0; i1 < talkFonts.length; i1++) {
                        if (talkFonts[i1] == null) {
                            talkFonts[i1] =
                                new Font(base.getName(), base.getStyle(), base.getSize() - i1);
                        }
                        // The last, smallest font is used without measuring, even if the text
                        // still does not fit.
                        if (i1 == (talkFonts.length - 1)) {
                            talkBtn.setFont(talkFonts[i1]);
                            break;
                        }
                        java.awt.FontMetrics metrics = getFontMetrics(talkFonts[i1]);
                        int len = metrics.stringWidth(talkText);
                        if(len <= maxTextWidth) {
                            talkBtn.setFont(talkFonts[i1]);
                            break;
                        }
                    }
                    talkBtn.setText(talkText);
                    stateMessage("Set talkText = " + talkText);
                }

                String tt = talkBtn.getToolTipText();
                if(talkTip == null) {
                    if(tt != null) {
                        talkBtn.setToolTipText(null);
                        stateMessage("Set talkTip = null");
                    }
                } else if(!talkTip.equals(tt)) {
                    talkBtn.setToolTipText(talkTip);
                    stateMessage("Set talkTip = " + talkTip);
                }
                // Aux buttons follow talkBtn's enabled, selected and tooltip state, but not its
                // icon, text or font.
                for(int i1 = 0; i1 < talkButtons.length; i1 ++) {
                    javax.swing.AbstractButton btn = talkButtons[i1];
                    if(btn.isEnabled() != shouldBeEnabled) {
                        btn.setEnabled(shouldBeEnabled);
                        stateMessage("Set aux" + i1 + " enabled = "
                                     + shouldBeEnabled);
                    }
                    if(btn.isSelected() != talkSelected) {
                        btn.setSelected(talkSelected);
                        stateMessage("Set aux" + i1 + " selected = "
                                     + talkSelected);
                    }
                    tt = btn.getToolTipText();
                    if(talkTip == null) {
                        if(tt != null) {
                            btn.setToolTipText(null);
                            stateMessage("Set aux" + i1 + " talkTip = null");
                        }
                    } else if(!talkTip.equals(tt)) {
                        btn.setToolTipText(talkTip);
                        stateMessage("Set aux" + i1 + " talkTip = " + talkTip);
                    }
                }
                // Only the increase button is compared. The decrease button always gets the same
                // value.
                if(remoteTalkerIncBtn.isEnabled() != volAdjEnabled) {
                    remoteTalkerIncBtn.setEnabled(volAdjEnabled);
                    remoteTalkerDecBtn.setEnabled(volAdjEnabled);
                    stateMessage("Set volAdjEnabled = " + volAdjEnabled);
                }
                if(telephonyModeBtn.isEnabled() != telModeBtnEnabled) {
                    telephonyModeBtn.setEnabled(telModeBtnEnabled);
                    // The mode menu item is updated only while a module is attached.
                    if (module != null) {
                        module.audioModeItem.setEnabled(telModeBtnEnabled);
                    }
                    stateMessage("Set telModeBtnEnabled = " + telModeBtnEnabled);
                }
                settingButtonState = false;
                buttonUpdatesPending --;
            }
        });
    }

    /**
     * Variant without an icon; the icon is set to null. Passing a bare null as the fourth argument
     * is ambiguous with the ImageIcon variant, so it must be cast.
     */
    private void setButtonState(final String context,
                                final boolean talkEnabled,
                                final boolean talkSelected,
                                final String talkText,
                                final String talkTip,
                                final boolean volAdjEnabled,
                                final boolean telModeBtnEnabled) {
        setButtonState(context,
                       talkEnabled,
                       talkSelected,
                       null,
                       talkText,
                       talkTip,
                       volAdjEnabled,
                       telModeBtnEnabled);
    }

    /**
     * Variant without text: the button text is cleared and only the icon shows.
     */
    private void setButtonState(final String context,
                                final boolean talkEnabled,
                                final boolean talkSelected,
                                final javax.swing.ImageIcon icon,
                                final String talkTip,
                                final boolean volAdjEnabled,
                                final boolean telModeBtnEnabled) {
        setButtonState(context,
                       talkEnabled,
                       talkSelected,
                       icon,
                       null,
                       talkTip,
                       volAdjEnabled,
                       telModeBtnEnabled);
    }

    /**
     * Registers the protocol and this bean as listener, then builds the menu item actions. Those
     * actions act on clients chosen later in remoteMuteWhenTalkingClient and
     * remoteModeChangeClient.
     */
    public void setClient(com.dormelio.jinx.Client theClient) {
        setClient(theClient, new AudioProtocol(false), this, this, this);
        clients.addPropertyChangeListener("chair", this);

        remoteMuteWhenTalkingMenuItem.setText(
            i18n.getString(StringsProperties.AUDIOBEAN_MUTESELECTEDTALKERSSPKRS));
        remoteMuteWhenTalkingMenuItem.addActionListener(
            new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // With no chosen client the item does nothing. The property is set only if the
                // confirm dialog returns 0.
                if(remoteMuteWhenTalkingClient == null) {
                    return;
                }
                if(ModalDialog.showConfirmDialog(
                    getAppFrame(),
                    i18n.getString(
                        StringsProperties.AUDIOBEAN_CONFIRMSPKRMUTE,
                        new Object[] {remoteMuteWhenTalkingClient.getDisplayName()}),
                    i18n.getString(StringsProperties.AUDIOSYSTEM_QUERYTITLE),
                    0,
                    3) == 0) {

                    remoteMuteWhenTalkingClient.setProperty(
                        "audioMuteWhenTalking", true);
                }
            }
        });
        remoteUnmuteWhenTalkingMenuItem.setText(
            i18n.getString(StringsProperties.AUDIOBEAN_UNMUTESELECTEDTALKERSSPKRS));
        remoteUnmuteWhenTalkingMenuItem.addActionListener(
            new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Mute and unmute share the same chosen client field and differ only in the value
                // set.
                if(remoteMuteWhenTalkingClient == null) {
                    return;
                }
                if(ModalDialog.showConfirmDialog(
                    getAppFrame(),
                    i18n.getString(
                        StringsProperties.AUDIOBEAN_CONFIRMSPKRUNMUTE,
                        new Object[] {remoteMuteWhenTalkingClient.getDisplayName()}),
                    i18n.getString(StringsProperties.AUDIOSYSTEM_QUERYTITLE),
                    0,
                    3) == 0) {

                    remoteMuteWhenTalkingClient.setProperty(
                        "audioMuteWhenTalking", false);
                }
            }
        });

        waitForListenersMenuItem.setText(
            i18n.getString(
                StringsProperties.AUDIOBEAN_WAITFORLISTENERS,
                new Object[] {LabelProps.get(clients, "Label.participants")}));
        // One listener serves both wait items. The event source decides whether only selected
        // listeners are checked. Nothing happens unless we have the floor, and state 9 is entered
        // only if some listeners are not quiesced. waitForSelected is recorded either way.
        waitForListenersListener = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if(haveTheFloor) {
                    waitForSelected = e.getSource()
                        == waitForSelectedListenersMenuItem;
                    boolean beginMuting = waitForSelected
                        ? selectedListenersNotQuiesced()
                        : groupListenersNotQuiesced();
                    if(beginMuting)
                        updateState(9, null);
                }
            }
        };
        waitForListenersMenuItem.addActionListener(waitForListenersListener);
        waitForSelectedListenersMenuItem.setText(
            i18n.getString(
                StringsProperties.AUDIOBEAN_WAITFORSELECTEDLISTENERS,
                new Object[] {LabelProps.get(clients, "Label.participants")}));
        waitForSelectedListenersMenuItem.addActionListener(
            waitForListenersListener);

        ActionListener remoteModeChangeListener
            = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ev) {
                if (remoteModeChangeClient == null) {
                    return;
                }
                short addr = remoteModeChangeClient.getAddress();
                // Without a module the mode stays 0 and no change is sent. Modes other than 1 and
                // 2 are left alone.
                int clientMode = 0;
                if (AudioBean.this.module != null) {
                    clientMode = AudioBean.this.module.getAudioMode(addr);
                }
                // Toggle the remote client between modes 1 and 2
                if (clientMode == 2) {
                    fireModeChange(addr, (byte) 1);
                } else if (clientMode == 1) {
                    fireModeChange(addr, (byte) 2);
                }
            }

            // Op 8 addressed to the target client, carrying the new mode as a single byte.
            private void fireModeChange(short target, byte mode) {
                byte op = 8;
                byte[] data = new byte[] { mode };
                ChannelDataEvent event =
                    ChannelDataEvent.getInstance(this, target, op, data);
                AudioBean.this.fireChannelData(event);
            }
        };
        remoteModeChangeMenuItem.addActionListener(remoteModeChangeListener);

        audioSubmenu.setText(i18n.getString(StringsProperties.AUDIOMODULE_MENUTEXT));
        audioSubmenu.addMenuListener(new javax.swing.event.MenuListener() {
            public void menuCanceled(javax.swing.event.MenuEvent me) { }
            public void menuDeselected(javax.swing.event.MenuEvent me) { }
            // The submenu is rebuilt each time it opens, so it reflects the current selection and
            // floor.
            public void menuSelected(javax.swing.event.MenuEvent me) {
                populateAudioSubmenu();
            }
        });
    }

    /**
     * The submenu is refreshed only on an actual change of floor.
     */
    private void setHaveTheFloor(boolean haveTheFloor) {
        boolean changed = haveTheFloor != this.haveTheFloor;
        this.haveTheFloor = haveTheFloor;
        if(changed) {
            enableAudioSubmenu();
        }
    }

    public void setMikeBoost(boolean boost) {
        if(engine == null) {
            return;
        }
        // The boolean maps to a level of 100 or 0.
        engine.setMikeBoost(boost ? 100 : 0);
        fireChangeEvent();
    }

    /**
     * Moves the talk hot key listener from the old module to the new one. Returning early for the
     * same module keeps it from being registered twice.
     */
    protected void setModule(AudioModule module) {
        if (this.module == module) {
            return;
        }
        if (this.module != null) {
            //  Remove property change listener for talk button hot key.
            ManagedHotKey hk = this.module.getTalkHotKey();
            if (hk != null) {
                hk.removePropertyChangeListener(this);
            }
        }
        this.module = module;
        if (this.module != null) {
            //  Add property change listener for talk button hot key.
            ManagedHotKey hk = this.module.getTalkHotKey();
            if (hk != null) {
                hk.addPropertyChangeListener(this);
            }
        }
    }

    /**
     * Muting clears the VU meter; unmuting leaves it to refill.
     */
    public void setMuted(boolean muted) {
        this.mute = muted;
        if(muted) {
            spkrVUMeter.reset();
        }
    }

    public void setParticipantSelector(ParticipantSelector selector) {
        this.selector = selector;
    }

    /**
     * Sets the preference for AGC.
     *
     * @param  section  prefix of the preference key
     * @param  preferences  the application preferences
     * @param  setting  the new setting
     */
    protected static void setPreferredAGC(
        String section, Preferences preferences, boolean setting)
    {
        // Keys are the section plus a fixed suffix; section "audio" gives "audio.agc". The other
        // preference setters follow the same pattern.
        preferences.setSetting(section + ".agc", setting);
    }

    /**
     * Sets the preference for microphone boost.
     *
     * @param  section  prefix of the preference key
     * @param  preferences  the application preferences
     * @param  boost  the new setting
     */
    protected static void setPreferredMikeBoost(
        String section, Preferences preferences, boolean boost)
    {
        preferences.setSetting(section + ".mikeBoost", boost);
    }

    /**
     * Sets the preference for microphone sample rate.
     *
     * @param  section  prefix of the preference key
     * @param  preferences  the application preferences
     * @param  rate  the new sample rate
     */
    protected static void setPreferredMikeSampleRate(
        String section, Preferences preferences, int rate)
    {
        preferences.setSetting(section + ".mikeSampRate", rate);
    }

    /**
     * Sets the preference for peak limiter.
     *
     * @param  section  prefix of the preference key
     * @param  preferences  the application preferences
     * @param  sense  the new setting
     */
    protected static void setPreferredPeakLimiter(
        String section, Preferences preferences, boolean sense)
    {
        preferences.setSetting(section + ".peakLimit", sense);
    }

    /**
     * Sets the preference for automatic silence suppression.
     *
     * @param  section  prefix of the preference key
     * @param  preferences  the application preferences
     * @param  mute  the new setting
     */
    protected static void setPreferredSilenceSuppression(
        String section, Preferences preferences, boolean mute)
    {
        preferences.setSetting(section + ".suppressSilence", mute);
    }

    /**
     * Sets the preference for speaker mute mode.
     *
     * @param  section  prefix of the preference key
     * @param  preferences  the application preferences
     * @param  mute  the new setting
     */
    protected static void setPreferredSpeakerMute(
        String section, Preferences preferences, boolean mute)
    {
        preferences.setSetting(section + ".muteWhenTalking", mute);
    }

    /**
    * Sets the preference for speaker sample rate.
    *
    * @param  section  prefix of the preference key
    * @param  preferences  the application preferences
    * @param  rate  the new sample rate
    */
    protected static void setPreferredSpeakerSampleRate(
        String section, Preferences preferences, int rate)
    {
        preferences.setSetting(section + ".spkrSampRate", rate);
    }

}
