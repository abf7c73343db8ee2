package com.dormelio.groupware.audio.module;

import com.dormelio.audio.AudioAlert;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.groupware.module.ParticipantSelectionEvent;
import com.dormelio.groupware.module.ParticipantSelector;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

@Singleton
public class AudioBean extends ApplicationBean
    implements ChannelDataListener, ChannelListener, InputListener, ItemListener, PropertyChangeListener, ReceiveListener,
               StreamingMediaAPI, TransmitListener
{
    private static I18n i18n = I18n.create(AudioBean.class);

	private volatile int buttonUpdatesPending = 0;

	/* Stream index used for my outgoing audio data; -1 initially. */
	private volatile int myTalkerIdx = -1;

    /**
     * Current audio state; starts at 6 and is read under stateLock where the state check matters.
     */
    private volatile int state = 6;
    private volatile boolean timedOutRequestingMike = false;
    private JMenu audioSubmenu = new JMenu();
    private boolean enableAGC = true;
    private boolean enableBoostRestore = true;
    private boolean enablePeakLimit = true;
    private AudioEngine engine = null;
    private boolean haveTheFloor = false;

    /* If {@link AudioDebug#LOAD_TEST} is enabled, timer that runs the
     * load test task in place of {@link #requestMike}'s normal input start.
     */
    private LightweightTimer loadTestTimer = null;

    /* If {@link AudioDebug#LOAD_TEST} is enabled, millis clock time at
     * which the load test timer was scheduled to start.
     */
    private long loadTestTimerDesiredStart = 0L;

    private JSlider mikeLevel = new JSlider();
    private ECELPCodec mikeCodec = new ECELPCodec();
    private AudioAlert mikeOpenedAlert;
    private AudioAlert mikeClosedAlert;
    private AudioModule module = null;
    private boolean mute = false;

    /* When not null, outgoing ECELP frames are also saved. */
    private BufferedOutputStream outgoingSaveStrm = null;

    private JMenuItem remoteMuteWhenTalkingMenuItem = new JMenuItem();
    private ClientInfo remoteMuteWhenTalkingClient = null;

    private JMenuItem remoteModeChangeMenuItem = new JMenuItem();
    private ClientInfo remoteModeChangeClient = null;
    private JMenuItem remoteUnmuteWhenTalkingMenuItem = new JMenuItem();
    private ParticipantSelector selector = null;
    private JSlider spkrLevel = new JSlider();
    private int spkrStatus = -1;
    private SpkrVUMeter spkrVUMeter = null;
    /**
     * Guards reads and changes of state and volAckPending.
     */
    private Object stateLock = new Object();

    /* Address of the user last sent a volume adjustment request;
     * -Short.MAX_VALUE if none.
     */
    private short volAckPending = -Short.MAX_VALUE;

    private JMenuItem waitForListenersMenuItem = new JMenuItem();
    private ActionListener waitForListenersListener;
    private boolean waitForSelected = false;
    private JMenuItem waitForSelectedListenersMenuItem = new JMenuItem();




    /**
     * Starts a microphone request. Any queued ECELP frames are cleared first so audio left over
     * from an earlier turn is not sent once input begins. The AudioDebug flags, checked in the
     * order below, replace the normal start; only one branch runs.
     */
    private void requestMike()
    {
    	timedOutRequestingMike = false;
        clearQueuedECELP();

        if (AudioDebug.LOAD_TEST.isEnabled()) {
        	loadLoadTestAudioQueue();

        	// The timer is created once and reused by later requests; each request only
        	// reschedules it.
        	if (loadTestTimer == null) {
        		loadTestTimer = new LightweightTimer(new Runnable() {
					public void run() {
						loadTestTimerTask();
					}
				});
        	}
        	// Scheduled 1 ms ahead of now, so the load test starts at once. The desired start time
        	// is kept in a field for the timer task.
        	loadTestTimerDesiredStart = Platform.currentTimeMillis() + 1L;
        	loadTestTimer.scheduleAt(loadTestTimerDesiredStart);
        } else if (AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled()) {
        	// The watchdog is armed but engine.startInput() is never called.
        	startWatchdog(5000);
        	stateMessage("Suppressing engine.startInput()");

        } else if (AudioDebug.DENY_MIKE_REQUEST.isEnabled()) {
    		startWatchdog(5000);

    		// The fake denial (state 12) fires at 2500 ms, inside the 5000 ms watchdog interval.
    		new LightweightTimer(new Runnable() {
    								public void run() {
    									stateMessage("Faking mike request denial");
    									updateState(12, null);
    								}
		    				}).scheduleIn(2500L);

        } else if (AudioDebug.STALL_MIKE_REQUEST.isEnabled()) {
        	startWatchdog(5000);

    		// startInput runs at 5100 ms, just past the 5000 ms given to the watchdog, so the
    		// start always arrives after that interval.
    		new LightweightTimer(new Runnable() {
								public void run() {
									stateMessage("Calling engine.startInput()");
									engine.startInput();
								}
						    }).scheduleIn(5100L);
        } else if (AudioDebug.DELAY_MIKE_REQUEST.isEnabled()) {
        	// The watchdog gets 10000 ms and input starts at 5000 ms, so the delayed start still
        	// lands inside the interval.
        	startWatchdog(10000);

    		new LightweightTimer(new Runnable() {
								public void run() {
									stateMessage("Calling engine.startInput()");
									engine.startInput();
								}
						    }).scheduleIn(5000L);

        } else {
        	startWatchdog(5000);
        	stateMessage("Calling engine.startInput()");
            engine.startInput();
        }
    }


    public void savePreferences(String prefix, Preferences preferences)
    {
		// The alerts are saved even when there is no engine. Every other setting below needs one.
		if (mikeOpenedAlert != null) {
			mikeOpenedAlert.savePreferences(preferences);
		}
		if (mikeClosedAlert != null) {
			mikeClosedAlert.savePreferences(preferences);
		}

        if (engine == null) {
            return;
        }

        // A disabled slider's value is not saved, so the stored level is left as it was.
        if (mikeLevel.isEnabled()) {
            preferences.setSetting(prefix + ".mikeLevel", mikeLevel.getValue());
        }

        if (engine.isInputDeviceSelectionSupported()) {
            String device = engine.getInputDevice();

            if (device != null) {
                preferences.setSetting(prefix + ".inputDevice", device);
            } else {
                // With no device selected, the stored entry is cleared so no earlier device is
                // restored.
                preferences.clearSetting(prefix + ".inputDevice");
            }
        }

        if (engine.isOutputDeviceSelectionSupported()) {
            String device = engine.getOutputDevice();

            if (device != null) {
                preferences.setSetting(prefix + ".outputDevice", device);
            } else {
                preferences.clearSetting(prefix + ".outputDevice");
            }
        }

        if (spkrLevel.isEnabled()) {
            preferences.setSetting(prefix + ".spkrLevel", spkrLevel.getValue());
        }


        preferences.setSetting(prefix + ".agc", enableAGC);

        preferences.setSetting(prefix + ".enableboostRestore",
                enableBoostRestore);

        preferences.setSetting(prefix + ".peakLimit", enablePeakLimit);
        // The debug flags are persisted along with the user settings.
        preferences.setSetting(prefix + ".loadTest",
        				AudioDebug.LOAD_TEST.isEnabled());
        preferences.setSetting(prefix + ".native",
                				AudioDebug.NATIVE.isEnabled());
        preferences.setSetting(prefix + ".useWaveAudio",
        				AudioDebug.USE_WAVE_AUDIO.isEnabled());
    }


    public void selectAudioInput()
    {
        if (engine == null) {
            return;
        }

        // Device selection is refused in these states, and the dialog is not shown. The state is
        // only read under stateLock; the dialog itself is built outside the lock.
        synchronized (stateLock) {
            switch (state) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
                ModalDialog.showMessageDialogAsync(10,
                        getAppFrame(),
                        i18n.getString(StringsProperties.AUDIOBEAN_INPUTSELECTIONWHILETALKINGMSG),
                        i18n.getString(StringsProperties.AUDIOBEAN_AUDIOSETUPERRORCAP),
                        0);

                return;
            }
        }

        String title = i18n.getString(
        				StringsProperties.AUDIOBEAN_INPUTSELECTIONDLGTITLE);

        EasyDialog d = new EasyDialog(getAppFrame(), title);

        // OK starts disabled and is handed to the engine's selection panel, which decides when it
        // may be pressed.
        final JButton okBtn = d.makeButton(1);
        okBtn.setEnabled(false);

        okBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae)
            {
                // A new input device may differ in mike boost support and level range, so both are
                // refreshed.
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


    public void selectAudioOutput()
    {
        if (engine == null) {
            return;
        }

        String title = i18n.getString(
        				StringsProperties.AUDIOBEAN_OUTPUTSELECTIONDLGTITLE);

        EasyDialog d = new EasyDialog(getAppFrame(), title);
        final JButton okBtn = d.makeButton(1);
        okBtn.setEnabled(false);

        okBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae)
            {
                updateSpkrLevelSlider();
            }
        });

        JComponent content = engine.getOutputDeviceSelectionPanel(okBtn);
        d.setContent(content);
        d.addActionButton(okBtn, true);
        d.addCancelButton(d.makeButton(0));
        d.setInitialFocus(content);
        // Speaker output is suspended while the output selection dialog is up and resumed after
        // show() returns.
        engine.suspendSpkr();
        d.show();
        engine.resumeSpkr();
    }

    private boolean selectedListenersNotQuiesced()
    {
        ClientInfo[] who = null;
        // With no selector there is nothing to wait for, so muting is not started.
        if (selector == null) {
            return false;
        }
        who = selector.getSelectedParticipants();

        return waitForClients(who);
    }

    public void selectionNotification(ParticipantSelectionEvent e)
    {
    	enableAudioSubmenu();
    }


    private void sendECELPData(short[] samples)
    {
        byte[] ecelpData = mikeCodec.encode(samples);

        // The frame goes out on myTalkerIdx, which is -1 until a stream index is assigned.
        fireChannelData(myTalkerIdx, ecelpData);

        if (outgoingSaveStrm != null) {
        	writeOutgoingSaveFile(ecelpData);
        }
    }

    private void sendStatus(int status)
    {
    	// Repeats of the last status are dropped. spkrStatus starts at -1, so the first real
    	// status is always sent.
    	if (status == spkrStatus) {
    		return;
       	}

    	spkrStatus = status;
	    showStatus(clients.getMyClient(), status);

        try {
            // The message is sent to address 0 with op 5. Its body is a short count of 1, then a
            // short client address, then a one-byte status.
            ChannelDataEvent cde = ChannelDataEvent.getInstance(
            						this, (short)0, (byte) 5);
            DataOutputStream ostr = cde.write();

            ostr.writeShort(1);
            ostr.writeShort(client.getAddress());
            ostr.writeByte(status);
            ostr.close();
            fireChannelData(cde);

            if (AudioDebug.STATUS.show()) {
				LogSupport.message(this, "sendStatus",
									"Sent "
									+ AudioProtocol.decodeStatus(status));
			}
        } catch (IOException ioe) {
            LogSupport.exception(this, "sendStatus", ioe, true);
        }
    }


    private void sendVolumeAdjustment(byte op, short who)
    {
        // Only the chair sends volume adjustments; everyone else returns without sending.
        Chair chair = ChairProtocol.getChair(clients);

        if (!chair.isMe()) {
			return;
        }

        Debug.lockEnter(this, "sendVolumeAdjustment", "stateLock", stateLock);

        synchronized(stateLock) {
			// -Short.MAX_VALUE is the "no target" sentinel, the same value volAckPending holds
			// when nothing is outstanding.
			if (who == -Short.MAX_VALUE) {
				;	// No target, nothing is sent.
			} else {
				ChannelDataEvent cde = ChannelDataEvent.getInstance(
														this, who, op);
				fireChannelData(cde);
				// The target is recorded before the button state is refreshed, so the refresh sees
				// the pending acknowledgement.
				volAckPending = who;
				refreshButtonState();
			}
		}

        Debug.lockLeave(this, "sendVolumeAdjustment", "stateLock", stateLock);
    }

    private void setButtonState(final String context, final boolean talkEnabled,
            final boolean talkSelected, final ImageIcon talkIcon,
            final String talkText, final String talkTip, final boolean volAdjEnabled,
            final boolean telModeBtnEnabled)
    {
    	// The pending count goes up before the update is queued. The Swing work then runs later on
    	// the event thread, tagged with the stateMessage id it was deferred from.
    	buttonUpdatesPending += 1;
    	final int deferredFrom = stateMessage(context + " InvokeLater");


        SwingRunnerSupport.invokeLater(new Runnable() {

            public void run()
            {
                updateButton(context, talkEnabled, talkSelected, talkIcon,
                        talkText, talkTip, volAdjEnabled, telModeBtnEnabled,
                        deferredFrom);
            }
        });
    }

    private void setButtonState(final String context, final boolean talkEnabled,
        final boolean talkSelected, final String talkText,
        final String talkTip, final boolean volAdjEnabled,
        final boolean telModeBtnEnabled)
    {
        // Text-only form; passes a null icon.
        setButtonState(context, talkEnabled, talkSelected, null, talkText, talkTip,
            volAdjEnabled, telModeBtnEnabled);
    }

    private void setButtonState(final String context, final boolean talkEnabled,
        final boolean talkSelected, final ImageIcon icon, final String talkTip,
        final boolean volAdjEnabled, final boolean telModeBtnEnabled)
    {
        // Icon-only form; passes null text.
        setButtonState(context, talkEnabled, talkSelected, icon, null, talkTip,
            volAdjEnabled, telModeBtnEnabled);
    }

    /**
	 * {@inheritDoc}
	 */
	public void setClient(Client theClient) {
		setClient(theClient, new AudioProtocol(false), this, this, this);

		// Chair changes reach propertyChange, since the chair decides who may send volume
		// adjustments.
		clients.addPropertyChangeListener("chair", this);

		remoteMuteWhenTalkingMenuItem.setText(i18n.getString(StringsProperties.AUDIOBEAN_MUTESELECTEDTALKERSSPKRS));
        remoteMuteWhenTalkingMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae)
            {
                // The mute and unmute items both act on remoteMuteWhenTalkingClient. Each does
                // nothing until a client is set, and the property is changed only when the dialog
                // returns 0.
                if (remoteMuteWhenTalkingClient == null) {
                    return;
                }

                if (ModalDialog.showConfirmDialog(getAppFrame(),
                        i18n.getString(
                		        StringsProperties.AUDIOBEAN_CONFIRMSPKRMUTE,
                                new Object[] {
                                    remoteMuteWhenTalkingClient.
                                    getDisplayName()
                                }),
                        i18n.getString(
                		        StringsProperties.AUDIOSYSTEM_QUERYTITLE),
                        0,
                        3) == 0) {
                    remoteMuteWhenTalkingClient.setProperty(
                    		"audioMuteWhenTalking", true);
                }
            }
        });

        remoteUnmuteWhenTalkingMenuItem.setText(i18n.getString(StringsProperties.AUDIOBEAN_UNMUTESELECTEDTALKERSSPKRS));
        remoteUnmuteWhenTalkingMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae)
            {
                if (remoteMuteWhenTalkingClient == null) {
                    return;
                }

                if (ModalDialog.showConfirmDialog(getAppFrame(),
                        i18n.getString(
                        		StringsProperties.AUDIOBEAN_CONFIRMSPKRUNMUTE,
                                new Object[] {
                                    remoteMuteWhenTalkingClient.
                                    getDisplayName()
                                }),
                        i18n.getString(
                        		StringsProperties.AUDIOSYSTEM_QUERYTITLE),
                        0,
                        3) == 0) {
                    remoteMuteWhenTalkingClient.setProperty(
                        "audioMuteWhenTalking", false);
                }
            }
        });

        waitForListenersMenuItem.setText(i18n.getString(StringsProperties.AUDIOBEAN_WAITFORLISTENERS,
										 new Object[] { LabelProps.get(
										 		clients, "Label.participants")}));

        waitForListenersListener = new ActionListener() {

                                           public void actionPerformed(ActionEvent e)
                                           {
                                               // One listener serves both wait-for menu items; the
                                               // event source picks selected participants or the
                                               // whole group. It acts only while this client has
                                               // the floor. State 9 is entered only when some
                                               // listener has not yet quiesced.
                                               if (haveTheFloor) {
                                                   waitForSelected = (e.getSource() == waitForSelectedListenersMenuItem);
                                                   boolean beginMuting = waitForSelected ? selectedListenersNotQuiesced()
                                                                                    : groupListenersNotQuiesced();
                                                   if (beginMuting) {
                                                       updateState(9, null);
                                                   }
                                               }
                                           }
                                       };
        waitForListenersMenuItem.addActionListener(waitForListenersListener);

        waitForSelectedListenersMenuItem.setText(i18n.getString(StringsProperties.AUDIOBEAN_WAITFORSELECTEDLISTENERS,
												 new Object[] { LabelProps.get(
												 		clients, "Label.participants")}));
        waitForSelectedListenersMenuItem.addActionListener(waitForListenersListener);

        ActionListener remoteModeChangeListener = new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				if (remoteModeChangeClient == null) {
					return;
				}

				short addr = remoteModeChangeClient.getAddress();
				int clientMode = 0;

				if (module != null) {
					clientMode = module.getAudioMode(addr);
				}

				// Toggles the client between modes 1 and 2. Any other mode, including the 0 used
				// when there is no module, sends nothing.
				if (clientMode == 2) {
					fireModeChange(addr, (byte) 1);
				} else if (clientMode == 1) {
					fireModeChange(addr, (byte) 2);
				}
			}

			private void fireModeChange(short target, byte mode) {
				// Op 8 carries the new mode as a one-byte payload addressed to the target client.
				byte op = 8;
				byte[] data = new byte[] { mode };

				ChannelDataEvent event = ChannelDataEvent.getInstance(
						this, target, op, data);
				fireChannelData(event);
			}
        };

        remoteModeChangeMenuItem.addActionListener(remoteModeChangeListener);

        audioSubmenu.setText(i18n.getString(StringsProperties.AUDIOMODULE_MENUTEXT));
        audioSubmenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent me) { }
            public void menuDeselected(MenuEvent me) { }
            // The submenu is rebuilt each time it opens, so it reflects the current floor and
            // selection.
            public void menuSelected(MenuEvent me) {
                populateAudioSubmenu();
            }
        });
	}

	private void setHaveTheFloor(boolean haveTheFloor)
    {
        // The submenu is refreshed and the alerts sound only on an actual change; repeated calls
        // with the same value do nothing.
        boolean changed = (haveTheFloor != this.haveTheFloor);
        this.haveTheFloor = haveTheFloor;

        if (changed) {
            enableAudioSubmenu();
        	if (haveTheFloor) {
        		if (mikeOpenedAlert != null) {
        			mikeOpenedAlert.playCustomSound();
        		}
        	} else {
        		if (mikeClosedAlert != null) {
        			mikeClosedAlert.playCustomSound();
        		}
        	}

        }
    }

    public void setMikeBoost(boolean boost)
    {
        if (engine == null) {
            return;
        }

        // Boost is all or nothing: 100 when on, 0 when off.
        engine.setMikeBoost(boost ? 100 : 0);
        fireChangeEvent();
    }


    protected void setModule(AudioModule module)
    {
        if (this.module == module) {
            return;
        }

        // The property listener moves from the old module's talk hot key to the new one, so only
        // one hot key notifies this bean.
        if (this.module != null) {
            ManagedHotKey hk = this.module.getTalkHotKey();

            if (hk != null) {
                hk.removePropertyChangeListener(this);
            }
        }

        this.module = module;

        if (this.module != null) {
            ManagedHotKey hk = this.module.getTalkHotKey();

            if (hk != null) {
                hk.addPropertyChangeListener(this);
            }
        }

        // The alerts are looked up against the new module. Each lookup has its own try, so a
        // failure of one is logged and does not stop the other. When the module is set to null,
        // the earlier alerts are kept.
        if (this.module != null) {
			try {
				mikeOpenedAlert = AudioAlert.get(
						"audio.mikeOpenedAlert",
						i18n.getString(StringsProperties.AUDIOBEAN_MIKEOPENEDALERTNAME),
						i18n.getString(StringsProperties.AUDIOBEAN_MIKEOPENEDALERTDESC),
						module, i18n,
						StringsProperties.AUDIOBEAN_MIKEOPENEDALERTSOUND,
						null);
				// Alerts start disabled unless the user's preferences enable them.
				mikeOpenedAlert.setDefaultEnabled(false);
			} catch (Throwable t) {
				LogSupport.exception(this, "setModule", t, true);
			}
        }

        if (this.module != null) {
			try {
				mikeClosedAlert = AudioAlert.get(
						"audio.mikeClosedAlert",
						i18n.getString(StringsProperties.AUDIOBEAN_MIKECLOSEDALERTNAME),
						i18n.getString(StringsProperties.AUDIOBEAN_MIKECLOSEDALERTDESC),
						module, i18n,
						StringsProperties.AUDIOBEAN_MIKECLOSEDALERTSOUND,
						null);
				mikeClosedAlert.setDefaultEnabled(false);
			} catch (Throwable t) {
				LogSupport.exception(this, "setModule", t, true);
			}
        }
    }


    public void setMuted(boolean muted)
    {
        mute = muted;

        if (mute) {
            // spkrVUMeter must be set before muting, since it is reset here without a null check.
            spkrVUMeter.reset();
        }
    }


    public void setParticipantSelector(ParticipantSelector selector)
    {
    	this.selector = selector;
    }

	protected static void setPreferredAGC(String prefix, Preferences preferences, boolean setting)
	{
    	// These static setters use the same keys that savePreferences writes, so a later
    	// savePreferences overwrites them with the bean's current values.
    	preferences.setSetting(prefix + ".agc", setting);
	}

	protected static void setPreferredGainBoost(String prefix, Preferences preferences, boolean setting)
	{
    	preferences.setSetting(prefix + ".enableboostRestore", setting);
	}

	protected static void setPreferredMikeBoost(String prefix, Preferences preferences, boolean boost)
	{
 		preferences.setSetting(prefix + ".mikeBoost", boost);
	}

	protected static void setPreferredMikeSampleRate(String prefix, Preferences preferences, int rate)
	{
 		preferences.setSetting(prefix + ".mikeSampRate", rate);
	}

	protected static void setPreferredPeakLimiter(String prefix, Preferences preferences, boolean setting)
	{
    	preferences.setSetting(prefix + ".peakLimit", setting);
	}

	protected static void setPreferredSilenceSuppression(String prefix, Preferences preferences, boolean mute)
	{
		preferences.setSetting(prefix + ".suppressSilence", mute);
	}

	protected static void setPreferredSpeakerMute(String prefix, Preferences preferences, boolean mute)
	{
    	preferences.setSetting(prefix + ".muteWhenTalking", mute);
	}
}
