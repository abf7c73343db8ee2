package com.dormelio.groupware.audio.module;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.StreamingMediaListener;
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
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeListener;

public class AudioBean extends ApplicationBean implements ItemListener,
	InputListener, TransmitListener, ReceiveListener, ChannelListener,
	ChannelDataListener, StreamingMediaAPI, PropertyChangeListener
{
	/**
	 * Sample Rate Default for Speaker
	 */
	final static int SAMP_RATE_DEFAULT_FOR_SPKR =
			Platform.getPlatform() == 2
			? 8000
			: 44100;

	/**
	 * Localizable strings for this module.
	 */
	private static I18n i18n = new I18n(AudioBean.class);

	/**
	 * Number of calls to setButtonState() that haven't finished executing yet.
	 */
	private volatile int buttonUpdatesPending = 0;
	/**
	 * Is client connected to server?
	 */
	private volatile boolean connected = false;
	/**
	 * V2 VOIP UI Confab Property
	 */
	private volatile int maxVoIPTalkers = 1;
	/**
	 * V2 VOIP UI Confab Property
	 */
	private volatile int maxVoIPTalkersLimit = 6;
	/**
	 * V2 VOIP UI Confab Property
	 */
	private volatile int minMillisPerPacket = 20;
	/**
	 * For chair muting other's speakers.
	 */
	private volatile boolean muteWhenTalking = false;
	/**
	 * Client address for this client.
	 */
	private volatile short myAddr = -32767;
	/**
	 * V2 VOIP UI Confab Property
	 */
	private volatile byte optimizationMode = 0;
	/**
	 * Current processing state.
	 */
	private volatile int state = 6;
	/**
	 * Timed out waiting for the microphone to be released.
	 */
	private volatile boolean timedOutReleasingMike = false;
	/**
	 * Timed out waiting for the microphone to be granted.
	 */
	private volatile boolean timedOutRequestingMike = false;

	/**
	 * Contains data related to the AGC listener interface for UI controls.
	 */
	private ArrayList changeListeners = new ArrayList();
	/**
	 * Enable automatic gain correction when transmitting voice.
	 */
	private boolean enableAGC = true;
	/**
	 * Enable automatic peak limiting when transmitting voice.
	 */
	private boolean enablePeakLimit = true;
	/**
	 * Audio engine controller.
	 */
	private AudioEngine engine = null;
	/**
	 * Does this user have the floor?
	 */
	private boolean haveTheFloor = false;
	/**
	 * Tell watchdog timer task to do nothing when it expires.
	 */
	private boolean ignoreTimeOut = false;
	/**
	 * Packets from the microphone when running with pre-recorded audio
	 * instead of the microphone.
	 */
	private LinkedList loadTestAudioQueue = new LinkedList();
	/**
	 * LightweightTimer that drives the load test transmission.
	 */
	private LightweightTimer loadTestTimer = null;
	/**
	 * Future time for the loadTestTimer to fire.
	 */
	private long loadTestTimerDesiredStart = 0L;
	/**
	 * UI control that sets transmit volume.
	 */
	private JSlider mikeLevel = new JSlider();
	/**
	 * The audio module.
	 */
	private AudioModule module = null;
	/**
	 * True when everything is muted due to GUI setup.
	 */
	private boolean muteForSetup = false;
	/**
	 * Stream that outgoing audio is saved to, if any.
	 */
	private BufferedOutputStream outgoingSaveStrm = null;
	/**
	 * UI control for adjusting remote talker volume.
	 */
	private JButton remoteTalkerIncBtn = new JButton();
	/**
	 * Running audio gain.
	 */
	private double runningGain = 1.0;
	/**
	 * Re-entrancy flag for ItemListener.
	 */
	private boolean settingButtonState = false;
	/**
	 * UI control that sets receive volume.
	 */
	private JSlider spkrLevel = new JSlider();
	/**
	 * Semaphore for state changes.
	 */
	private Object stateLock = new Object();
	/**
	 * Contains data related to the stream listener interface for UI controls.
	 */
	private LinkedList streamingMediaListeners = new LinkedList();
	/**
	 * UI control for microphone-relative activities.
	 */
	private JToggleButton talkBtn = new JToggleButton();
	/**
	 * Additional talk buttons kept in step with talkBtn.
	 */
	private JToggleButton[] talkButtons = new JToggleButton[0];
	/**
	 * Addresses of remote talkers.
	 */
	private short[] talkerAddrs = new short[32 + 2];
	/**
	 * UI control for cycling between top 2 talkers in telephony mode.
	 */
	private JButton telephonyModeBtn = new JButton();
	/**
	 * Address of talker we are waiting for an AudioProtocol.VOL_ACK
	 * from.
	 */
	private short volAckPending = -32767;
	/**
	 * The audio volume control panel.
	 */
	private JPanel volPanel = new JPanel();
	/**
	 * Watchdog timer for requests in progress.
	 */
	private LightweightTimer watchdogTimer = null;
	
	//-------------------------------------------------------------------
	//  Helper methods.
	//-------------------------------------------------------------------

	/**
	 * Handles paramter changes as a result of Audio preferences updates.
	 *
	 * @param e - property change event
	 */
	private void preferenceChange(PropertyChangeEvent e) {
		// Preference changes are ignored until an engine exists.
		if (engine == null)
			return;

		String prop = e.getPropertyName();
		if (prop.endsWith(".mikeSampRate")) {
			engine.setMikeSampRate(Preferences.integerValue(e.getNewValue(),
					44100));
		} else if (prop.endsWith(".spkrSampRate")) {
			engine.setSpkrSampRate(Preferences.integerValue(e.getNewValue(),
					SAMP_RATE_DEFAULT_FOR_SPKR));
		} else if (prop.endsWith(".mikeBoost")) {
			boolean b = Preferences.booleanValue(e.getNewValue(), false);
			setMikeBoost(b);
		} else if (prop.endsWith(".muteWhenTalking")) {
			muteWhenTalking = Preferences.booleanValue(e.getNewValue(), false);
			engine.setMuteWhenTalking(muteWhenTalking);
			// share mute/unmute with rest of session
			ClientInfo me = clients.getMyClient();
			// Sharing the setting is skipped if this client's info is not yet available.
			if (me != null)
				me.setProperty("audioMuteWhenTalking", muteWhenTalking);
		} else if (prop.endsWith(".agc")) {
			enableAGC = Preferences.booleanValue(e.getNewValue(), true);
		} else if (prop.endsWith(".peakLimit")) {
			enablePeakLimit = Preferences.booleanValue(e.getNewValue(), true);
			// The running gain is reset to 1.0 whenever peak limiting is toggled.
			runningGain = 1.0;
		}
	}

	/**
	 * This is called on the receipt of AudioProtocol.STATUS_CHANGED to show
	 * the user what other people are doing.
	 *
	 * @param cde  InputStream with the address of the user that changed
	 * state and what their new state is
	 */
	private void processStatusChanged(ChannelDataEvent cde) {
		try {
			DataInputStream str = cde.read();
			// The entry count is a short. Each entry is a short address followed by a status byte.
			short count = str.readShort();
			for (short i = 0; i < count; ++i) {
				short address = str.readShort();
				byte status = str.readByte();
				ClientInfo ci = clients.get(address);
				if (ci != null && AudioDebug.STATUS.show()) {
					Debug.message(this, "processStatusChanged", AudioProtocol
						.decodeStatus(status)
						+ " received for " + ci.getDisplayName());
				}
				// Unknown addresses and this client's own status are skipped.
				if (ci != null && ci != clients.getMyClient()) {
					showStatus(ci, status);
				}
			}
			str.close();
		} catch (Throwable t) {
			Debug.exception(this, "processStatusChanged", t, true,
							"Processing STATUS_CHANGED");
		}
	}

	/**
	 * Called when user presses talk button, microphone button, or hot key.
	 * This method is reentrant from the ItemListener code, so be careful
	 * when changing something here that the change won't conflict with
	 * existing reentrancy.
	 *
	 * @param pressed  whether the talk button is currently pressed
	 */
	private void processTalkPushed(boolean pressed) {
		// setSelected() below fires item events that come back into this method. This flag makes
		// those echoes return without changing state.
		if (settingButtonState)
			return; // ignore events caused by setButtonState
		if (muteForSetup)
			return;

		// A click that arrives while setButtonState() calls are still pending is discarded. The
		// buttons are put back to their previous selection, and settingButtonState stays set
		// meanwhile so the item events this raises return at the first check.
		if (buttonUpdatesPending >= 1) {
			// if we get here, we are in the middle of processing state changes;
			// make sure button state is what we expect, and trash the click event
			settingButtonState = true;
			talkBtn.setSelected(!pressed);
			for (int i = 0; i < talkButtons.length; ++i)
				talkButtons[i].setSelected(!pressed);
			settingButtonState = false;
		} else {
			if (pressed)
				updateState(1, null);
			else
				updateState(2, null);
		}
	}

	/**
	 * StateMachine actions for AudioProtocol.VOL_ACK.
	 *
	 * @param who  address of talker who is confirming control over
	 * their volume
	 */
	private void processVolAck(short who) {
		Debug.lockEnter(this, "processVolAck", "stateLock", stateLock);
		synchronized (stateLock) {
			// Only the ack from the talker we are waiting on clears the pending address. Late or
			// unrelated acks are ignored and leave the buttons alone.
			if (who == volAckPending) {
				volAckPending = -32767;
				refreshButtonState();
			}
		}
		Debug.lockLeave(this, "processVolAck", "stateLock", stateLock);
	}

	/**
	 * Moderator only.  Sets number of talkers to attempt to optimize
	 * simultaneously.
	 *
	 * @param maxTalkersParameter  value of parameter typed to the :Audio command
	 *
	 * @return  whether maxTalkersParameter was legal
	 */
	public boolean setMaximumTalkersCmd(int maxTalkersParameter) {

		// Accepts 1..6 only, a fixed range that does not consult maxVoIPTalkersLimit. Anyone other
		// than the moderator is also rejected.
		if (maxTalkersParameter < 1
				|| maxTalkersParameter > 6)
			return false;

		Chair chair = ChairProtocol.getChair(clients);
		boolean isModerator = (null != chair) && chair.isMe();
		if (!isModerator)
			return false;

		// Sets the shared property only when the value differs. maxVoIPTalkers itself is updated
		// later, when propertyChange sees "audioMaxVOIPTalkers".
		if (maxTalkersParameter != maxVoIPTalkers) {
			clients.setProperty("audioMaxVOIPTalkers",
					new Integer(maxTalkersParameter));
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void propertyChange(PropertyChangeEvent event) {
		short addr = clients.getPropertyOwner(event.getSource());
		String pName = event.getPropertyName();
		if (GroupwareDebug.EVENTS.show())
			Debug.message(this, "propertyChange", event.toString() + ": " +
				event.getPropertyName() + "("
				+ event.getOldValue() + "->" + event.getNewValue() + ")");

		// Only a floor change on this client's own address drives the state machine.
		if (pName.equals("audioFloor")
				&& addr == clients.getMyAddress()) { // have or release floor
			ClientInfo me = clients.getMyClient();
			if (me.getProperty("audioFloor", false)) {
				// have floor
				updateState(17, null);
			} else {
				// don't have floor
				updateState(18, null);
			}
		} else if (pName.equals("audioMaxVOIPTalkers")) { // changed
			// max
			// talkers
			maxVoIPTalkers = clients.getProperty(
					"audioMaxVOIPTalkers", 1);
			updateOptimizationMode();
			refreshButtonState();
		} else if (pName.equals("audioMaxVOIPTalkersLimit")) {
			// changed max talkers limit
			maxVoIPTalkersLimit = clients.getProperty(
					"audioMaxVOIPTalkersLimit",
					6);
			// Lowering the limit pulls the current talker count down with it. The optimization
			// mode is recomputed only when that clamp actually changes the count.
			if (maxVoIPTalkers > maxVoIPTalkersLimit) {
				maxVoIPTalkers = maxVoIPTalkersLimit;
				updateOptimizationMode();
			}
			refreshButtonState();
		} else if (pName.equals("audioMinMillisPerPacket")) {
			// changed minimum milliseconds/packet
			minMillisPerPacket = clients.getProperty(
					"audioMinMillisPerPacket",
					20);
			// The packet length is clamped to 20..240 ms. Anything at or below 20 becomes 20, and
			// anything at or above 240 becomes 240.
			if (minMillisPerPacket <= 20) {
				minMillisPerPacket = 20;
			} else if (minMillisPerPacket >= 240) {
				minMillisPerPacket = 240;
			} else { // round up to a multiple of 20 ms
				// Rounds up to the next multiple of 20 ms. For example, 45 becomes (45 + 19) / 20
				// * 20 = 64 / 20 * 20 = 60, and 60 stays 60.
				minMillisPerPacket = (minMillisPerPacket
						+ 20 - 1) /
						20 *
						20;
			}
			// only send property if engine is running
			if (optimizationMode == 10
					&& engine != null) {
				engine.setMikeMillisPerPacket(minMillisPerPacket);
			}
		} else if (pName.equals("audioMuteWhenTalking")
				&& addr == clients.getMyAddress()) { //changed mute on talk pref
			ClientInfo me = clients.getMyClient();
			// Acts only when connected and the shared property disagrees with the local flag,
			// which means someone else changed it. The flag is flipped to match, saved to
			// preferences, and the user is told.
			if (muteWhenTalking
					!= me.getProperty("audioMuteWhenTalking",
						false) && connected) { // setting changed remotely
				muteWhenTalking = !muteWhenTalking; // set local prop
				Preferences prefs = module.getPreferences();
				prefs.setSetting(module
							.getPrefix() + ".muteWhenTalking",
						muteWhenTalking);
				ModalDialog.showMessageDialogAsync(10, getAppFrame(), i18n
								.getString(muteWhenTalking ? StringsProperties.AUDIOBEAN_SPKRSMUTEDBYCHAIR
										   : StringsProperties.AUDIOBEAN_SPKRSUNMUTEDBYCHAIR, new Object[]{LabelProps
									.get(clients, "Label.moderator")}),                    i18n.getString(StringsProperties.AUDIOSYSTEM_WARNINGTITLE),
					2);
			}
		} else if (pName.equals("chair")) { // chair changed
			boolean wasOldChair = false;
			boolean isNewChair = false;
			short[] newChairs = (short[]) event.getNewValue();
			short[] oldChairs = (short[]) event.getOldValue();

			if (oldChairs != null) {
				// Search for myself in the old chairs array
				for (int i = 0; i < oldChairs.length; i++) {
					if (myAddr == oldChairs[i]) {
						wasOldChair = true;
						break;
					}
				}
			}

			// Status indicators are cleared only when this client was a chair, is no longer one,
			// and does not hold the floor.
			if (wasOldChair) {
				// Now search the new chairs array if the old was myself
				if (newChairs != null) {
					for (int i = 0; i < newChairs.length; i++) {
						if (myAddr == newChairs[i]) {
							isNewChair = true;
							break;
						}
					}
				}
				if (!isNewChair && !haveTheFloor) {
					// We just lost Chairman Mode and don't have the Floor.
					clearStatusIndicators();
				}
			}
			// show or hide volume controls
			Debug.swingInvokeLater(new Runnable() {
				public void run() {
					Chair chair = ChairProtocol.getChair(clients);
					volPanel.setVisible(chair.isMe());
					updateTelephonyUI();
				}
			});
			enableAudioSubmenu();
		} else if (pName.equals("HotKey.Keystroke")) {
			Debug.swingInvokeLater(new Runnable() {
				public void run() {
					int st = state;
					// The talk button is relabelled for a hotkey change only in these states. In
					// any other state the button is left as it is.
					if (st == 4 ||
							st == 5 ||
							st == 10 ||
							st == 11 ||
							st == 3 ||
							st == 7) {
						boolean enabled = talkBtn.isEnabled();
						boolean selected = talkBtn.isSelected();
						ImageIcon icon = null;
						try {
							// If the current icon is not an ImageIcon, the cast failure is
							// swallowed and a null icon is passed on.
							icon = (ImageIcon) talkBtn.getIcon();
						} catch (Throwable t) {}
						String s = getTalkLabel(enabled);
						setButtonState("HotKey change", enabled, selected,
								icon, s, talkBtn.getToolTipText(),
								remoteTalkerIncBtn.isEnabled(),
								telephonyModeBtn.isEnabled());
					}
				}
			});

		}


	}

	/**
	 * This will quench the watchdog timer started in startWatchdog();
	 */
	private void quenchWatchdog() {
		ignoreTimeOut = true;
		// ignoreTimeOut is set before cancelling. If the timer has already started firing and
		// cannot be cancelled, its task still does nothing.
		if (watchdogTimer.cancel())
			stateMessage("Watchdog timer quenched");
		else
			stateMessage("Unable to quench watchdog timer");
	}

	/**
	 * Refresh the GUI based on the current state without processing events.
	 */
	private void refreshButtonState() {
		Debug.lockEnter(this, "refreshButtonState", "stateLock", stateLock);
		synchronized (stateLock) {
			// Re-applies the current state to the GUI without taking a transition. It runs under
			// stateLock so state cannot change mid-refresh.
			setState(state);
		}
		Debug.lockLeave(this, "refreshButtonState", "stateLock", stateLock);
	}

	/**
	 * Tell other clients that you are done speaking. If AudioDebug.STALL_FLOOR_RELEASE
	 * is enabled, it will actually fire the FLOOR_RELEASE signal 15 seconds after invoking
	 * this method.
	 */
	private void releaseFloor() {
		if (AudioDebug.SUPPRESS_FLOOR_RELEASE.isEnabled()) {
			startWatchdog(5000);
			stateMessage("Suppressing AudioProtocol.FLOOR_RELEASE");
		} else if (AudioDebug.STALL_FLOOR_RELEASE.isEnabled()) {
			// use normal timeout, but give floor release second chance
			startWatchdog(5000);
			// The release is sent at 15000 ms, 10 s after the 5000 ms watchdog has expired, so the
			// timeout path runs first.
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
					fireChannelData((byte) 2);
				}
			}).scheduleIn(15000); // fires 10 sec after timeout
		} else if (AudioDebug.DELAY_FLOOR_RELEASE.isEnabled()) {
			// Here the watchdog is 10000 ms and the release goes out at 5000 ms, so the release
			// arrives before the timeout.
			startWatchdog(10000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
					fireChannelData((byte) 2);
				}
			}).scheduleIn(5000); // fires 5 sec before timeout
		} else {
			startWatchdog(5000);
			stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
			fireChannelData((byte) 2);
		}
	}

	/**
	 * Stop microphone input.
	 */
	private void releaseMike() {
		timedOutReleasingMike = false;
		// In load test mode only the queued test packets are dropped. No watchdog is started and
		// engine.stopInput() is not called.
		if (AudioDebug.LOAD_TEST.isEnabled()) {
			Debug.lockEnter(this, "releaseMike", "loadTestAudioQueue",
					loadTestAudioQueue);
			synchronized (loadTestAudioQueue) {
				loadTestAudioQueue.clear();
			}
			Debug.lockLeave(this, "releaseMike", "loadTestAudioQueue",
					loadTestAudioQueue);
		} else if (AudioDebug.SUPPRESS_MIKE_RELEASE.isEnabled()) {
			startWatchdog(5000);
			stateMessage("Suppressing engine.stopInput()");
		} else if (AudioDebug.STALL_MIKE_RELEASE.isEnabled()) {
			startWatchdog(5000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Calling engine.stopInput()");
					engine.stopInput();
				}
			}).scheduleIn(5100); // fires just after timeout
		} else if (AudioDebug.DELAY_MIKE_RELEASE.isEnabled()) {
			startWatchdog(10000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Calling engine.stopInput()");
					engine.stopInput();
				}
			}).scheduleIn(5000); // fires 5 sec before timeout
		} else {
			startWatchdog(5000);
			stateMessage("Calling engine.stopInput()");
			engine.stopInput();
		}
		// The outgoing save file is closed on every path, right after the release has been
		// requested or scheduled.
		if (outgoingSaveStrm != null) {
			closeOutgoingSaveFile();
		}
	}

	/**
	 * The AGC component widgets call this to remove themselves as
	 * listeners when they are no longer needed to allow garbage
	 * collection.
	 *
	 * @param lst  AGC slider to unregister
	 */
	public void removeChangeListener(ChangeListener lst) {
		Debug.lockEnter(this, "removeChangeListener",
						"changeListeners", changeListeners);
		synchronized (changeListeners) {
			changeListeners.remove(lst);
		}
		Debug.lockLeave(this, "removeChangeListener",
						"changeListeners", changeListeners);
	}

	/**
	 * Removes a stream listener.
	 *
	 * @param l stream listener to unregister
	 */
	public void removeStreamingMediaListener(StreamingMediaListener l) {
		synchronized (streamingMediaListeners) {
			streamingMediaListeners.remove(l);
		}
	}

	/**
	 * Remove a talk button
	 *
	 * @param btn  the button to be removed
	 */
	private void removeTalkBtn(JToggleButton btn) {
		// Only the first matching button is removed. If the button is not in the array, nothing
		// changes.
		synchronized (this) {
			int n = talkButtons.length;
			for (int i = 0; i < n; ++i) {
				if (talkButtons[i] == btn) {
					btn.removeItemListener(this);
					// Builds a copy one element shorter. For example, with n = 3 and i = 1,
					// element 0 is copied, then element 2 moves to index 1 (n - i - 1 = 1
					// element).
					JToggleButton[] btns = new JToggleButton[n - 1];
					if (i > 0)
						System.arraycopy(talkButtons, 0, btns, 0, i);
					if (i < n - 1) // shift all btns after element i
						System.arraycopy(talkButtons, i + 1, btns, i, n - i -
								1);
					talkButtons = btns;
					return;
				}
			}
		}
	}

	/**
	 * Remove a remote talker from the talker list.
	 *
	 * @param talkerAddr  address of remote talker
	 */
	private void removeTalker(short talkerAddr) {
		// -32767 marks an empty talker slot, so it can never be removed as a talker.
		if (talkerAddr == -32767)
			throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");

		// update talkerAddrs array
		int talkerIdx = getTalkerIndex(talkerAddr);
		// An address that is not in the list is only logged.
		if (talkerIdx < 0) {
			ClientInfo ci = clients.get(talkerAddr);
			Debug.message(this, "removeTalker", "Talker not found: " +
					((ci == null) ? "Unknown" : ci.getDisplayName()));
		} else {
			// The slot is freed in place rather than compacted, so other talkers keep their
			// indices.
			talkerAddrs[talkerIdx] = -32767;

			// update talker description
			updateTalkerDesc();
		}
	}

	/**
	 * Tell other clients that you want to speak. If
	 * AudioDebug.STALL_FLOOR_REQUEST is enabled, no FLOOR_REQUEST
	 * signal is sent.
	 */
	private void requestFloor() {
		if (AudioDebug.SUPPRESS_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(5000);
			stateMessage("Suppressing AudioProtocol.FLOOR_REQUEST");
		} else if (AudioDebug.DENY_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(5000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Faking floor request denial");
					// Fakes a denial 2500 ms in, well inside the 5000 ms watchdog.
					updateState(7, null);
				}
			}).scheduleIn(2500);
		} else if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled()) {
			// Only the watchdog runs, so the request always ends in a timeout.
			startWatchdog(5000);
			// use normal timeout, don't send out request at all
		} else if (AudioDebug.DELAY_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(10000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Firing AudioProtocol.FLOOR_REQUEST");
					fireChannelData((byte) 1);
				}
			}).scheduleIn(5000); // fires 5 sec before timeout
		} else {
			startWatchdog(5000);
			stateMessage("Firing AudioProtocol.FLOOR_REQUEST");
			fireChannelData((byte) 1);
		}
	}

	/**
	 * Start microphone input, or the load test transmission when load
	 * testing.
	 */
	private void requestMike() {
		timedOutRequestingMike = false;
		if (AudioDebug.LOAD_TEST.isEnabled()) {
			loadLoadTestAudioQueue();
			// The load test timer is created once and reused for every later mike request.
			if (loadTestTimer == null) {
				loadTestTimer = new LightweightTimer(new Runnable() {
					public void run() {
						loadTestTimerTask();
					}
				});
			}
			// Starts the load test 1 ms from now and records that start time in
			// loadTestTimerDesiredStart.
			loadTestTimerDesiredStart = Platform.currentTimeMillis() + 1;
			loadTestTimer.scheduleAt(loadTestTimerDesiredStart);
		} else if (AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled()) {
			startWatchdog(5000);
			stateMessage("Suppressing engine.startInput()");
		} else if (AudioDebug.DENY_MIKE_REQUEST.isEnabled()) {
			startWatchdog(5000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Faking mike request denial");
					updateState(12, null);
				}
			}).scheduleIn(2500);
		} else if (AudioDebug.STALL_MIKE_REQUEST.isEnabled()) {
			startWatchdog(5000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Calling engine.startInput()");
					engine.startInput();
				}
			}).scheduleIn(5100); // fires just after timeout
		} else if (AudioDebug.DELAY_MIKE_REQUEST.isEnabled()) {
			startWatchdog(10000);
			new LightweightTimer(new Runnable() {
				public void run() {
					stateMessage("Calling engine.startInput()");
					engine.startInput();
				}
			}).scheduleIn(5000);
		} else {
			startWatchdog(5000);
			stateMessage("Calling engine.startInput()");
			engine.startInput();
		}
	}

	/**
	 * Saves the audio settings under the given prefix.
	 *
	 * {@inheritDoc}
	 */
	public void savePreferences(String prefix, Preferences preferences) {
		// Nothing is saved before an engine exists.
		if (engine == null)
			return;

		// Levels are saved only while their sliders are enabled, so a disabled slider's value
		// never overwrites a stored level.
		if (mikeLevel.isEnabled()) {
			preferences.setSetting(prefix + ".mikeLevel", mikeLevel.getValue());
		}
		if (engine.isInputDeviceSelectionSupported()) {
			String device = engine.getInputDevice();
			// A null device clears the stored choice instead of leaving an old one.
			if (device != null)
				preferences.setSetting(prefix + ".inputDevice", device);
			else
				preferences.clearSetting(prefix + ".inputDevice");
		}
		if (engine.isOutputDeviceSelectionSupported()) {
			String device = engine.getOutputDevice();
			if (device != null)
				preferences.setSetting(prefix + ".outputDevice", device);
			else
				preferences.clearSetting(prefix + ".outputDevice");
		}
		if (spkrLevel.isEnabled()) {
			preferences.setSetting(prefix + ".spkrLevel", spkrLevel.getValue());
		}
		preferences.setSetting(prefix + ".agc", enableAGC);
		preferences.setSetting(prefix + ".peakLimit", enablePeakLimit);
		preferences.setSetting(prefix + ".loadTest", AudioDebug.LOAD_TEST
				.isEnabled());
	}

}
