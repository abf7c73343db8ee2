package com.dormelio.groupware.audio.module;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.AccessibleTextSlider;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.ShortList;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.HashMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

/**
 * Bean that drives the audio module's talk button, level sliders and
 * audio mode switching.
 */
@Singleton
public class AudioBean extends ApplicationBean implements ChannelDataListener, ChannelListener, InputListener,
	ItemListener, PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener
{
	/** Short hand for a text string to be omitted.  */
	private static final String NULL_LABEL = null;
	/** Short hand for an tool tip string to be omitted.  */
	private static final String NULL_TIP = null;

	/** Localizer for this class. */
	private static I18n i18n = I18n.create(AudioBean.class);
	/** Get floor message. */
	private final String GET_FLOOR_LABEL = i18n.getString(StringsProperties.AUDIOBEAN_GETFLR);
	/** Indicator of Talking Mode. */
	private final ImageIcon MIKE_LIVE_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_ONTHEAIRICON);
	/** Indicator of Muted Mode. */
	private final ImageIcon MIKE_MUTED_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_MUTEDICON);
	/** Release floor message. */
	private final String RELEASE_FLOOR_LABEL = i18n.getString(StringsProperties.AUDIOBEAN_GETFLR);
	/** Start talking message. */
	private final String START_LABEL = i18n.getString(StringsProperties.AUDIOBEAN_START);
	/** Stop talking message. */
	private final String STOP_LABEL = i18n.getString(StringsProperties.AUDIOBEAN_STOP);
	/** The icon to use in the start/stop talking button. */
	private final ImageIcon TALK_ICON = i18n.getString(StringsProperties.AUDIOBEAN_TALKICON).equals("null")
		? null : i18n.getIcon(StringsProperties.AUDIOBEAN_TALKICON);
	/** Start talking tool tip. */
	private final String TALK_TIP = i18n.getString(StringsProperties.AUDIOBEAN_TALKTIP);
	/** Stop talking tool tip. */
	private final String TALKING_TIP = i18n.getString(StringsProperties.AUDIOBEAN_TALKINGTIP);
	/** The icon for when the audio mode is telephone. */
	private final ImageIcon USING_PHONE_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_TELEPHONEICON);
	/** Tool tip for telephone mode. */
	private final String USING_PHONE_TIP = i18n.getString(StringsProperties.AUDIOBEAN_TELEPHONETALKINGTIP);

	/** Set when we are awaiting notification that the floor was released. */
	private volatile boolean awaitingFloorRelease = false;
	/** Set while updating the mike level from engine status. */
	private volatile boolean ignoreMikeLevelChanges = false;
	/** Set while updating the speaker level from engine status. */
	private volatile boolean ignoreSpkrLevelChanges = false;
	/** Maximum number of talkers allowed for simultaneous VoIP in this section. */
	private volatile int maxVoIPTalkers = 1;
	/** Maximum number of talkers setting allowed to be set in this section. */
	private volatile int maxVoIPTalkersLimit = 6;
	/** A numbering scheme for the state messages. */
	private volatile int msgNumber = 1;
	/** Set this to the state of the audio module. */
	private volatile int state = 6;
	/** Dialog to help set up the audio levels. */
	private AudioSetupWizard audioSetupWizard = null;
	/** The audio engine being used. */
	private AudioEngine engine = null;
	/** Set when floor not received in time. */
	private boolean ignoreTimeOut = false;
	/** Used to adjust the mike level by moving the slider handle. */
	private JSlider mikeLevel = new JSlider();
	/** The VU meter used to indicate the volume level. */
	private VUMeter mikeVUMeter = null;
	/** The module to which this bean belongs. */
	private AudioModule module = null;
	/** Mute the microphone until audio setup is complete. */
	private boolean muteForSetup = false;
	/** Status of the participants. */
	private HashMap participantStatus = new HashMap();
	/** Used to adjust the speaker level by moving the slider handle. */
	private JSlider spkrLevel = new JSlider();
	/** Lock held during state changes. */
	private Object stateLock = new Object();
	/** The talk mode button.  */
	private JToggleButton talkBtn = new JToggleButton();
	/** The talker's description if not "me". */
	private String talkerDesc = null;
	/** Set when we should request the floor. */
	private boolean talkingAllowed = false;
	/** Pending acknowledge of a private audio adjustment; -32767 when none. */
	private short volAckPending = -32767;
	/** Set to true if we've accepted or initiated selected listen mode. */
	private boolean waitForSelected = false;
	/** Times out if the floor is not granted or released in time. */
	private LightweightTimer watchdogTimer = null;

	/**
	 * Sets the preferred speaker sample rate in the given preferences.
	 *
	 * @param prefix the key prefix for preferences
	 * @param preferences the preferences to use
	 * @param rate the desired sample rate in Hz.
	 */
	protected static void setPreferredSpeakerSampleRate(String prefix, Preferences preferences, int rate)
	{
		// The key is the prefix with ".spkrSampRate" appended; for example, the prefix "audio"
		// gives "audio.spkrSampRate".
		preferences.setSetting(prefix + ".spkrSampRate", rate);
	}

	/**
	 * Update the state and set the new state accordingly
	 *
	 * @param newState the new state for the class to run under
	 */
	private void setState(int newState)
	{
		Debug.lockEnter(this, "setState", "stateLock", stateLock);
		synchronized (stateLock)
		{
			stateMessage(getStateName(state) + " -> " + getStateName(newState));
			this.state = newState;
			// Remote mike adjustment is offered only when no private volume adjustment is waiting
			// for an acknowledgement and at least one talker is counted. This is computed after
			// the new state is stored.
			boolean remoteMikeAdjustAllowed =
				(volAckPending == -32767) && (countTalkers(true, false) > 0);
			switch (state)
			{
				case 6:
				case 13:
				{
					boolean enableTeleMode = !isPlayback();
					String talk = getTalkLabel(false);
					setButtonState("ST_DISCONNECTED", false, false, TALK_ICON, talk,
						TALK_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 1:
				{
					setButtonState("ST_AWAITING_FLOOR", false, true, GET_FLOOR_LABEL,
						NULL_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 2:
				{
					setButtonState("ST_AWAITING_MIKE", false, true, START_LABEL, NULL_TIP,
						remoteMikeAdjustAllowed, false);
					break;
				}

				case 3:
				case 7:
				{
					// Talking is offered only if it is allowed, no floor release is pending and
					// the floor is not full. Otherwise the button shows but is disabled.
					boolean talkEnabled = talkingAllowed && !awaitingFloorRelease && !floorIsFull();
					String talk = getTalkLabel(talkEnabled);
					if (state == 3)
					{
						setButtonState("ST_CONNECTED", talkEnabled, false, TALK_ICON, talk,
							TALK_TIP, remoteMikeAdjustAllowed, true);
					}
					else
					{
						// While listening, the tip names the other talker when one is known;
						// otherwise the tip is omitted.
						String otherMode = (talkerDesc == null) ? NULL_TIP :
							i18n.getString(StringsProperties.AUDIOBEAN_OTHERTALKINGTIP, new Object[] { talkerDesc });
						setButtonState("ST_LISTENING", talkEnabled, false, TALK_ICON, talk,
							otherMode, remoteMikeAdjustAllowed, true);
					}

					break;
				}

				case 4:
				{
					String talk = getTalkLabel(true);
					setButtonState("ST_CONVERSING", true, true, MIKE_LIVE_ICON,
						talk, TALKING_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 5:
				{
					setButtonState("ST_CONVERSING_MUTED", true, false, MIKE_MUTED_ICON,
						NULL_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 8:
				{
					setButtonState("ST_RELEASING_FLOOR", false, false, RELEASE_FLOOR_LABEL,
						NULL_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 9:
				{
					setButtonState("ST_RELEASING_MIKE", false, false, STOP_LABEL, NULL_TIP,
						remoteMikeAdjustAllowed, false);
					break;
				}

				case 10:
				{
					String talk = getTalkLabel(true);
					setButtonState("ST_TALKING", true, true, MIKE_LIVE_ICON, talk,
						TALKING_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 11:
				{
					setButtonState("ST_TALKING_MUTED", true, false, MIKE_MUTED_ICON,
						NULL_LABEL, NULL_TIP, remoteMikeAdjustAllowed, false);
					break;
				}

				case 12:
				{
					setButtonState("ST_TELEPHONE", false, false, USING_PHONE_ICON,
						NULL_LABEL, USING_PHONE_TIP,remoteMikeAdjustAllowed, true);
					break;
				}

				// An unknown state is logged without throwing, so the button keeps its previous
				// look.
				default:
				{
					String msg = "No code for state " + state;
					LogSupport.exception(this, "setState", new RuntimeException(msg), false);
				}
			}
		}

		Debug.lockLeave(this, "setState", "stateLock", stateLock);
	}

	/**
	 * The user requested that the audio setup be run.  This is refused while
	 * talking, or while awaiting or releasing the floor or the mike.
	 */
	public void setUpAudio()
	{
		// The state is checked and muteForSetup is set under the lock, but the wizard runs after
		// the lock is released, so other state changes can proceed while it is open.
		synchronized (stateLock)
		{
			switch (state)
			{
				case 1:
				case 2:
				case 4:
				case 8:
				case 9:
				case 10:
					// If one of the these states are present, we won't allow manual setup
					ModalDialog.showMessageDialogAsync(10, getAppFrame(),
						i18n.getString(StringsProperties.AUDIOBEAN_SETUPWHILETALKINGMSG),
						i18n.getString(StringsProperties.AUDIOBEAN_AUDIOSETUPERRORCAP), 0);
					return;

				default:
					// Allow the operation
					muteForSetup = true;
					break;
			}
		}

		SteppedAwayAPI awayAPI = (SteppedAwayAPI)Imps.findBest(SteppedAwayAPI.class);
		try
		{
			if (null != awayAPI)
			{
				// Notify the away API to allow for volume setup without
				// allowing for going away from the AppFrame.
				awayAPI.setSettingUpAudio(true);
			}

			// The bean stops listening to mike input while the wizard runs and listens again once
			// it returns, so the wizard alone handles input during setup.
			engine.removeInputListener(this);
			audioSetupWizard.run(engine, this);
			engine.addInputListener(this);
			updateMikeLevelSlider();
			updateSpkrLevelSlider();
			refreshButtonState();
		}
		catch (Throwable t)
		{
			LogSupport.exception(this, "setUpAudio", t, true);
		}
		finally
		{
			if (null != awayAPI)
			{
				// Make sure we recover from this session.
				awayAPI.setSettingUpAudio(false);
			}
		}

		// This is cleared after the try block, so it is reset whether the wizard finished or
		// failed.
		muteForSetup = false;
	}

	/**
	 * Show a dialog that allows the user to choose to limit the number of
	 * VoIP talkers that the current section allows.
	 */
	public void showMaxTalkersDialog()
	{
		// One label at the top, slider in the middle, buttons at the bottom:
		MultilineLabel blurb = new MultilineLabel(i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERSMSG));
		// The maximum is the larger of the limit and the current setting, so a current value above
		// the limit still fits on the slider.
		JSlider slider = new AccessibleTextSlider(1, Math.max(maxVoIPTalkersLimit, maxVoIPTalkers),
			maxVoIPTalkers);

		// Figure out a reasonable tick spacing for the snap-to values.
		slider.setMajorTickSpacing((maxVoIPTalkersLimit - 1) / 8 + 1);
		slider.setMinorTickSpacing(1);
		slider.setPaintLabels(true);
		slider.setPaintTicks(true);
		slider.setPaintTrack(true);
		// Snapping also uses the minor spacing of 1, so every whole number of talkers can be
		// chosen, not only the labelled ones.
		slider.setSnapToTicks(true);

		// Set up the dialog title and components
		slider.getAccessibleContext().setAccessibleDescription(
			i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERS_ACCESSIBLE_DESC));
		Component parent = getAppFrame();
		String title = i18n.getString(StringsProperties.AUDIOBEAN_MAXTALKERSTITLE);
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
			// The shared property is set only when the value actually changed. Canceling the
			// dialog sends nothing.
			if (maxVoIPTalkers != newMaxTalkers)
			{
				clients.setProperty("audioMaxVOIPTalkers", new Integer(newMaxTalkers));
			}
		}
	}

	/**
	 * Update the various status display lights.
	 *
	 * @param ci the ClientInfo of the client
	 * @param status the status value
	 */
	private void showStatus(ClientInfo ci, int status)
	{
		try
		{
			// Status 4 turns on both the yellow and the red light. Status 2 shows yellow only and
			// status 3 shows red only.
			ci.setProperty("audioYellowStatus",
				(status == 2) || (status == 4));
			ci.setProperty("audioRedStatus",
				(status == 4) || (status == 3));

			//	Record the participant's status, then check whether any
			//	listeners still keep us muted.
			participantStatus.put(ci, ShortList.get((short)status));
			// While muted, each status report rechecks whether the relevant listeners (selected or
			// group) have gone quiet. Once they have, the bean retries moving toward talking.
			if ((state == 5) || (state == 11))
			{
				boolean keepMuting = waitForSelected
					? selectedListenersNotQuiesced() : groupListenersNotQuiesced();
				if (!keepMuting)
				{
					// Anything to talk to now?
					updateState(13, null);
				}
			}
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Notes when the speaker level slider is adjusted and adjusts the actual
	 * volume to match.
	 *
	 * @param e the change event describing what was changed
	 */
	private void spkrLevel_stateChanged(ChangeEvent e)
	{
		// Set while updateSpkrLevelSlider moves the slider from engine status, so that update is
		// not sent back to the engine as a user change.
		if (ignoreSpkrLevelChanges) return;

		// Adjust the level.
		if (AudioDebug.GAIN.show())
		{
			LogSupport.message(this, "spkrLevel_stateChanged",
				"Speaker slider set to: " + spkrLevel.getValue() + "%");
		}
		if (engine != null)
		{
			engine.setSpkrVolume(spkrLevel.getValue());
		}
	}

	/**
	 * Sets the watchdog timer to get the floor.
	 *
	 * @param delay is how long to wait for the floor
	 */
	private void startWatchdog(int delay)
	{
		// A delay of zero or less does nothing. If the timer is already scheduled, the first
		// deadline stays and the new delay is ignored.
		if ((delay > 0) && !watchdogTimer.isScheduled())
		{
			// Cleared so that the timeout now being scheduled is acted on.
			ignoreTimeOut = false;
			watchdogTimer.scheduleIn(delay);
			stateMessage("Watchdog timer set at " + delay);
		}
	}

	/**
	 * Displays a specified message.  If we are debugging the state, we prefix the
	 * message with a number that increments for each message we display.
	 *
	 * @param msg is the message to display
	 * @return The number used for this message.  If we're not showing
	 * state information, we return 0
	 */
	private int stateMessage(String msg)
	{
		int msgNum = 0;
		if (AudioDebug.STATE.show())
		{
			// The counter advances only when state logging is on, so message numbers are
			// consecutive among the logged messages.
			LogSupport.message(new StringBuilder().append(msgNum = msgNumber++)
				.append(": ").append(msg).toString());
		}

		return msgNum;
	}

	private boolean switchModeToTelephone(boolean interactive)
	{
		TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);
		if (telephony == null)
		{
			return false; // should never happen, but don't fail
		}

		if (interactive)
		{
			Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
			String title = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCETITLE);
			// The telephony service was already checked for null above, so each value here comes
			// from the service.
			String tel = (telephony == null) ? "" : telephony.getParticipantTelephone();
			String pin = (telephony == null) ? "" : telephony.getParticipantPIN();
			String telChair = (telephony == null) ? "" : telephony.getModeratorTelephone();
			String pinChair = (telephony == null) ? "" : telephony.getModeratorPIN();
			String partInfo = getPhoneString(tel, pin, true);
			String modInfo = getPhoneString(telChair, pinChair, true);
			String content = null;
			Chair chair = (clients == null) ? (Chair)null : ChairProtocol.getChair(clients);

			if ((chair != null) && chair.isMe() && !modInfo.equals(partInfo) && !"".equals(telChair))
			{
				String modStr = LabelProps.get(clients, "Label.Moderator");
				String partStr = LabelProps.get(clients, "Label.Participant");
				content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCECHAIRMSG,
					new Object[] {partInfo, modInfo, modStr, partStr});
			}
			else if ("".equals(tel))
			{
				// No participant telephone information
				URL confUrl = i18n.getImageUrl(StringsProperties.AUDIOBEAN_VOIPMODEICON);
				URL unconfUrl = i18n.getImageUrl(StringsProperties.AUDIOBEAN_VOIPMODEWARNICON);
				String confStr = confUrl.toString();
				String unconfStr = unconfUrl.toString();
				if (AudioDebug.TELEPHONY_NO_INFO.show())
				{
					LogSupport.message(this, "switchModeToTelephone",
						" voipModeIcon = " + confStr + " warnIcon = " + unconfStr);
				}

				String modStr = LabelProps.get(clients, "Label.moderator");
				content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCENOINFOMSG,
					new Object[] {confStr, unconfStr, modStr});
			}
			else
			{
				content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOTELECONFERENCEPARTICIPANTMSG,
					new Object[] {partInfo});
			}

			JTextPane contentPane = new JTextPane();
			contentPane.setContentType("text/html");
			contentPane.setText(content);
			contentPane.setEditable(false);
			contentPane.setBackground(UIManager.getColor("Label.background"));
			contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));

			Component parent = (module == null) ? (Component)null : module.getApplicationFrame();
			int which = ModalDialog.showOptionDialog(parent, contentPane,
				title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, telIcon, null, null);
			// OK_OPTION and YES_OPTION share a value in JOptionPane. Closing the dialog counts as
			// declining, and the mode is left unchanged.
			if (which != JOptionPane.YES_OPTION)
			{
				return false;
			}
		}

		if (telephony != null)
		{
			telephony.setAudioMode(2);
		}

		return true;
	}

	private boolean switchModeToVoIP(boolean interactive)
	{
		TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);
		if (telephony == null)
		{
			// Unlike the switch to telephone, a missing telephony service is reported here as
			// success.
			return true; //should never happen, but try not to fail
		}

		if (interactive)
		{
			Icon telIcon = i18n.getIcon("AudioBean.dialogTelephoneIcon");
			String title = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPTITLE);
			String tel = (telephony == null) ? "" : telephony.getParticipantTelephone();
			String pin = (telephony == null) ? "" : telephony.getParticipantPIN();
			String telChair = (telephony == null) ? "" : telephony.getModeratorTelephone();
			String pinChair = (telephony == null) ? "" : telephony.getModeratorPIN();
			String partInfo = getPhoneString(tel, pin, true);
			String modInfo = getPhoneString(telChair, pinChair, true);
			String content = null;
			Chair chair = (clients == null) ? (Chair)null : ChairProtocol.getChair(clients);

			// The case with no telephone at all is checked before the chair case, so a chair with
			// no numbers gets the no-phone message.
			if ("".equals(telChair) && "".equals(tel))
			{
				content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPNOPHONEMSG);
			}
			else if ((chair != null) && chair.isMe() && !modInfo.equals(partInfo) && !"".equals(telChair))
			{
				String modStr = LabelProps.get(clients, "Label.Moderator");
				String partStr = LabelProps.get(clients, "Label.Participant");
				content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPCHAIRMSG,
					new Object[] {partInfo, modInfo, modStr, partStr});
			}
			else
			{
				content = i18n.getString(StringsProperties.AUDIOBEAN_SWITCHTOVOIPPARTICIPANTMSG,
					new Object[] {partInfo});
			}

			JTextPane contentPane = new JTextPane();
			contentPane.setContentType("text/html");
			contentPane.setText(content);
			contentPane.setEditable(false);
			contentPane.setBackground(UIManager.getColor("Label.background"));
			contentPane.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));

			Component parent = (module == null) ? (Component)null : module.getApplicationFrame();
			int which = ModalDialog.showOptionDialog(parent, contentPane,
				title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, telIcon, null, null);

			if (which != JOptionPane.YES_OPTION)
			{
				return false;
			}
		}

		telephony.setAudioMode(1);

		return true;
	}

	/**
	 * Respond to the talk/mute hot key by toggling the button.
	 */
	public void talkHotKey()
	{
		// The click is posted to the Swing thread, and doClick runs the button's normal listeners,
		// so the hot key behaves exactly like pressing the button.
		SwingRunnerSupport.invokeLater(new Runnable()
			{
				public void run()
				{
					talkBtn.doClick();
				}
			});
	}

	/**
	 * Switch the client mode between Telephony & VoIP (if Telephony is
	 * available)
	 */
	protected void toggleAudioMode()
	{
		// A missing module is treated as telephony disabled and not in telephone mode.
		boolean enabled = (module == null) ? false : module.isTelephonyEnabled();
		boolean isTelephoneMode = (module == null) ? false : module.isTelephoneMode();

		if (!enabled)
		{
			// Telephony isn't available, so there is nothing to toggle
			return;
		}

		if (!isTelephoneMode)
		{
			updateState(14, Boolean.TRUE);
		}
		else
		{
			updateState(15, Boolean.TRUE);
		}
	}

	/**
	 * Set the slider to reflect the current mike gain level.
	 */
	private void updateMikeLevelSlider()
	{
		// Suppresses spkr/mike change handling while the slider is set from the engine. It is
		// cleared after the catch so a failure cannot leave it stuck on.
		ignoreMikeLevelChanges = true;
		try
		{
			int mikeGain = (engine == null) ? -1 : engine.getMikeGain();
			// A negative gain, or no engine at all, means the level is unavailable. The slider is
			// then parked at 0 and disabled.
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
		catch (Throwable t)
		{
			LogSupport.message(this, "updateMikeLevelSlider",
				"Unable to set mike level: " + t);
		}

		ignoreMikeLevelChanges = false;
	}

	/**
	 * Update the mike VU meter based on the volume level of the specified
	 * samples data.
	 *
	 * @param samples the sample data
	 */
	private void updateMikeVUMeter(short[] samples)
	{
		// Computed on the calling thread; only the meter update itself runs on the Swing thread.
		final int level = volumeLevel(samples);
		// A Swing update is queued only when the level differs from the value the meter shows, so
		// steady input queues no work.
		if (level != mikeVUMeter.getValue())
		{
			SwingRunnerSupport.invokeLater(new Runnable()
				{
					public void run()
					{
						mikeVUMeter.setValue(level);
					}
				});
		}
	}

	/**
	 * Set the slider to reflect the current speaker gain level.
	 */
	private void updateSpkrLevelSlider()
	{
		ignoreSpkrLevelChanges = true;
		try
		{
			// A negative volume, or no engine, disables the slider at 0, the same as for the mike.
			int spkrVolume = (engine == null) ? -1 : engine.getSpkrVolume();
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
		catch (Throwable t)
		{
			LogSupport.message(this, "updateSpkrLevelSlider",
				"Unable to set speaker level: " + t);
		}

		ignoreSpkrLevelChanges = false;
	}
}
