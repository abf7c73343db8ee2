package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.ReceiveListener;
import com.dormelio.groupware.audio.ReceiveQueue;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  The audio application bean.
 */
public class AudioBean extends ApplicationBean
        implements ChannelDataListener, ChannelListener, InputListener,
                   PropertyChangeListener, ItemListener, ReceiveListener,
                   TransmitListener, StreamingMediaAPI
{
	/** The internationalized strings for this class */
	private static I18n i18n = new I18n(AudioBean.class);

	/** The list of standard sample rates that can be used for the microphone */
	static final int[] SAMP_RATES = {8000, 11025, 16000, 22050, 32000, 44100, 48000};

	/** The time this class was loaded; the event history is shown relative to it */
	private static final long LOAD_TIME = System.currentTimeMillis();

	/** The AGC gain slope used while samples are above the effective peak */
	private static final double ATTACK_SLOPE;

	/** The AGC gain slope used while samples are below the effective peak */
	private static final double DECAY_SLOPE;

	/** Whether automatic gain control is applied to mike samples */
	private boolean enableAGC = true;

	/** Whether peak limiting is enabled */
	private boolean enablePeakLimit = true;

	/** The number of events recorded in the event history */
	private int eventHistCnt = 0;

	/** The events in the event history (a ring of 100 entries) */
	private int[] eventHistEvents = new int[100];

	/** The state at each event in the event history */
	private int[] eventHistStates = new int[100];

	/** The time of each event in the event history */
	private long[] eventHistTimes = new long[100];

	/**
	 * Set once the service-not-responding warning has been shown, so it is not repeated.
	 */
	private volatile boolean awaitingFloorRelease = false;

	/** Whether the channel is connected or not */
	private volatile boolean connected = false;

	/** The current state of this bean */
	private volatile int state = 6;

	/** The attendee service registration, when data is being captured */
	private AttendeeService attendeeServer = null;

	/** The dialog to allow audio setup */
	private AudioSetupWizard audioSetupWizard = null;

	/** The submenu item that controls audio settings */
	private JMenu audioSubmenu = new JMenu();

	/** The change listeners that have registered */
	private ArrayList changeListeners = new ArrayList();

	/** The audio engine, or null if no audio is available */
	private AudioEngine engine = null;

	/**
	 *  The interval timer used to repeatedly invoke evaluateSpkrStatus while
	 *  the backlog exceeds zero
	 */
	private LightweightTimer evaluateSpkrStatusTimer = null;

	/** Whether evaluateSpkrStatusTimer has been started or not */
	private boolean evaluateSpkrStatusTimerRunning = false;

	/** The maximum number of concurrent VoIP talkers */
	private int maxVoIPTalkers = 1;

	/** The microphone level slider */
	private JSlider mikeLevel = new JSlider();

	/** The module this bean belongs to */
	private AudioModule module = null;

	/** A stream for saving the outgoing audio, if enabled */
	private BufferedOutputStream outgoingSaveStrm = null;

	/** The audio status of the participants */
	private HashMap participantStatus = new HashMap();

	/** The protocol methods */
	private AudioProtocol protocol = new AudioProtocol();

	/**
	 *  The object that receives packets from the server and regulates the
	 *  playback to output.
	 */
	private ReceiveQueue recvQ = null;

	/**
	 *  The addresses of the remote talkers, sorted by name
	 */
	private short[] remoteTalkerAddrs = new short[34];

	/**
	 *  The number of remote talker adjustments available
	 */
	private int remoteTalkerCnt = 0;

	/**
	 *  The remote talker adjustment button (decrement) on speaker panel
	 */
	private JButton remoteTalkerDecBtn = new JButton();

	/**
	 *  The remote talker adjustment button (increment) on speaker panel
	 */
	private JButton remoteTalkerIncBtn = new JButton();

	/**
	 *  The names of the remote talkers, sorted
	 */
	private String[] remoteTalkerNames = new String[34];

	/**
	 *  The VU meters shown beside the remote talkers
	 */
	private SpkrVUMeter[] remoteTalkerVUMeters = new SpkrVUMeter[34];

	/** The latest gain to use */
	private double runningGain = 1.0D;

	/** The unique lock for state changes */
	private Object stateLock = new Object();
	/**
	 * Receives audio data and floor grants or revokes. It is locked while listeners are notified.
	 */
	private LinkedList streamingMediaListeners = new LinkedList();

	/** The speaker level slider */
	private JSlider spkrLevel = new JSlider();

	/** The talk/mute button */
	private JToggleButton talkBtn = new JToggleButton();
	private JToggleButton[] talkButtons = new JToggleButton[0];

	/**
	 *  The address of all clients who have the channel right, or -32767 if nobody
	 *  does at that index
	 */
	private short[] talkerAddrs = new short[34];

	/** Whether the channel is in telephony mode at disconnect or not. */
	private boolean isTelephoneModeAtDisconnect = false;

	/** Scales the local speaker volume, changing it by at least 2. */
	protected void adjustLocalSpkrVolume(float mult)
	{
		final int volume = spkrLevel.getValue();
		int delta = 0;
		if (mult < 1f)
		{
			// The delta is always at least 2 in the chosen direction, so small multipliers still
			// move the slider. For example, at volume 50 a multiplier of 1.01 gives ceil(0.5) = 1,
			// which is raised to 2. A multiplier of exactly 1 goes up by 2.
			delta = (int)Math.floor((mult - 1f) * volume);
			if (delta > -2)
			{
				delta = -2;
			}
		}
		else
		{
			delta = (int)Math.ceil((mult - 1f) * volume);
			if (delta < 2)
			{
				delta = 2;
			}
		}
		// The result is clamped to 1..100, so this never mutes the speaker entirely.
		final int adjVol = Math.min(Math.max(volume + delta, 1), 100);
		if (adjVol != volume)
		{
			// The slider is only changed on the Swing thread.
			Debug.swingInvokeLater(new Runnable() {	public void run()
			{ spkrLevel.setValue(adjVol); } });
		}
	}

	/**
	 *  Adjusts the mike gain of a remote talker, letting the user pick the
	 *  talker from a menu when there are several.
	 */
	protected void adjustRemoteMikeGain(final byte op)
	{
		final short myAddr = clients.getMyAddress();
		remoteTalkerCnt = 0;
		Debug.lockEnter(this, "adjustRemoteMikeGain", "stateLock", stateLock);
		synchronized (stateLock)
		{
			for (int i = 0; i < 34; i++)
			{
				final short talkerAddr = talkerAddrs[i];
				if ((talkerAddr != -32767) && (talkerAddr != myAddr))
				{
					final ClientInfo ci = clients.get(talkerAddr);
					final String talkerName = (ci == null) ? null : ci.getDisplayName();
					if (talkerName != null)
					{
						// This is an insertion sort by display name, which keeps remoteTalkerNames
						// and remoteTalkerAddrs in the same order. Empty slots, this client and
						// talkers with no display name are skipped.
						int j = remoteTalkerCnt;
						while ((j > 0) && (talkerName.compareTo(remoteTalkerNames[j - 1]) < 0))
						{
							remoteTalkerAddrs[j] = remoteTalkerAddrs[j - 1];
							remoteTalkerNames[j] = remoteTalkerNames[j - 1];
							j--;
						}
						remoteTalkerAddrs[j] = talkerAddr;
						remoteTalkerNames[j] = talkerName;
						remoteTalkerCnt++;
					}
				}
			}
		}
		Debug.lockLeave(this, "adjustRemoteMikeGain", "stateLock", stateLock);
		if (remoteTalkerCnt < 1)
		{
			return;
		}
		// With a single remote talker the adjustment is sent directly and no menu is shown.
		if (remoteTalkerCnt == 1)
		{
			sendVolumeAdjustment(op, remoteTalkerAddrs[0]);
			return;
		}
		final RemoteMikeAdjustMenu menu = new RemoteMikeAdjustMenu(getAppFrame());
		for (int i = 0; i < remoteTalkerCnt; i++)
		{
			menu.add(remoteTalkerNames[i], remoteTalkerVUMeters[i]);
		}
		menu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae)
			{
				// The event ID is the index of the chosen menu item, which matches the sorted
				// arrays.
				final int idx = ae.getID();
				sendVolumeAdjustment(op, remoteTalkerAddrs[idx]);
			}
		});
		// Op 17 anchors the menu on the increment button, and any other op anchors it on the
		// decrement button.
		menu.show((op == 17) ? remoteTalkerIncBtn : remoteTalkerDecBtn);
	}

	/**
	 *  Applies automatic gain control to the samples, keeping the gain between
	 *  0.25 and 4 and lowering it so that no sample exceeds the peak level.
	 */
	private short[] automaticGainControl(short[] samples)
	{
		if (!enableAGC)
		{
			return samples;
		}
		// Processed samples go into a new array and the input is left unchanged. When AGC is off,
		// the input array itself is returned.
		final short[] newSamples = new short[samples.length];
		for (int i = 0; i < samples.length; i++)
		{
			// effectivePeak is the largest input magnitude that stays at or below the peak level
			// at the current gain. For example, at gain 2.0 it is about 15564.
			final double effectivePeak = 31128.649999999998 / runningGain;
			// The magnitude is computed as an int, so a sample of -32768 becomes 32768 without
			// overflowing a short.
			final int absSample = ((samples[i] >= 0) ? samples[i] : (-samples[i]));
			double gainDelta = 0D;
			if (absSample > effectivePeak)
			{
				gainDelta = ATTACK_SLOPE / 31128.649999999998;
			}
			else if (absSample < effectivePeak)
			{
				gainDelta = DECAY_SLOPE / 31128.649999999998;
			}
			// runningGain carries over from one call to the next, so the gain ramps smoothly
			// across buffers. Each sample moves it by at most one slope step and then clamps it to
			// 0.25..4.
			runningGain += gainDelta;
			if (runningGain > 4D)
			{
				runningGain = 4D;
			}
			else if (runningGain < 0.25D)
			{
				runningGain = 0.25D;
			}
			final double newSample = runningGain * absSample;
			if (newSample > 31128.649999999998)
			{
				// If the sample would still exceed the peak, the gain is cut so this sample lands
				// exactly on the peak. For example, a sample of 20000 at gain 2.0 drops the gain
				// to about 1.556. absSample is always positive here, because a zero sample can
				// never exceed the peak.
				runningGain = 31128.649999999998 / (double)absSample;
			}
			newSamples[i] = (short)(runningGain * (double)samples[i]);
		}
		return newSamples;
	}

	/**
	 *  Registers with the attendee service, opens the audio engine and, when no
	 *  audio is available, asks whether to go on and disables the audio controls.
	 *
	 * @throws  InstantiationException
	 */
	protected void audioInit() throws InstantiationException
	{
		// Start Attendee Feed
		if (AttendeeService.isCapturingData())
		{
			attendeeServer = AttendeeService.registerAudioModule(
					"Audio",
					"Audio",
					i18n.getIcon("BrowserAudioSupport.thinClientIcon"),
					(byte) 1,
					(byte) 10);
			if (attendeeServer != null)
			{
				attendeeServer.setTitle("");
				attendeeServer.setFeedVisible(false);
			}
		}

		engine = AudioEngine.getInstance(getAppFrame());

		// With no engine, the user either quits (any answer other than 0 exits with status 2) or
		// continues with all audio controls disabled and zeroed. In that case no listeners and no
		// setup wizard are created.
		if (engine == null)
		{
			final int confirm = ModalDialog.showConfirmDialog(
					this,
					i18n.getString("AudioBean.noAudioMsg"),
					i18n.getString("AudioSystem.errorTitle"),
					0,
					0);
			if (confirm != 0)
			{
				System.exit(2);
			}
			talkBtn.setEnabled(false);
			for (int i = 0; i < talkButtons.length; i++)
			{
				talkButtons[i].setEnabled(false);
			}
			mikeLevel.setEnabled(false);
			mikeLevel.setValue(0);
			spkrLevel.setEnabled(false);
			spkrLevel.setValue(0);
			return;
		}

		setState(6);
		try
		{
			engine.addInputListener(this);
		}
		catch (Exception ex)
		{
			Debug.exception(this, "audioInit", ex, true);
			// If the input listener cannot be added, setup stops here and the change listener and
			// setup wizard are not created.
			return;
		}
		engine.addChangeListener(
				new AudioEngine.ChangeListener()
				{	public void stateChanged(final AudioEngine.ChangeEvent event)
		{ Debug.swingInvokeLater(new Runnable()
			{public void run()
				{
					switch (event.getType())
					{
						case AudioEngine.ChangeEvent.TYPE_INPUT_CHANGED:
							// The mike is re-enabled on the new input device if the user is
							// currently talking.
							if (talkBtn.isSelected())
							{
								engine.setMike(true);
							}
							AudioService.fireAudioInChange(clients.getMyAddress(), engine.getEnabledInput());
							break;
						case AudioEngine.ChangeEvent.TYPE_OUTPUT_CHANGED:
							AudioService.fireAudioOutChange(clients.getMyAddress(), engine.getEnabledOutput());
							break;
					}
					// A negative gain from the engine disables the matching slider.
					mikeLevel.setEnabled((EventQueue.isDispatchThread() ?
								talkBtn : talkButtons[0]).isSelected() && engine.getMikeGain() >= 0);

					spkrLevel.setEnabled(engine.getSpkrGain() >= 0);
				} });
				} });

		audioSetupWizard = new AudioSetupWizard(getAppFrame());
	}

	private void awaitFloorRelease()
	{
		// The warning is shown only once while awaitingFloorRelease stays set.
		if (!awaitingFloorRelease)
		{
			awaitingFloorRelease = true;
			ModalDialog.showMessageDialogAsync(-1,
					getAppFrame(),
					i18n.getString("AudioBean.serviceNotResponding"),
					i18n.getString("AudioSystem.warningTitle"),
					2);
		}
	}

	/** Updates the state and the mike level control when the channel goes online or offline. */
	public void channelStateChanged(ChannelEvent ev)
	{
		switch (ev.getState())
		{
			case 1:
				updateState(4, null);
				Debug.swingInvokeLater(new Runnable() {	public void run()
				{
					final boolean playback = isPlayback();
					mikeLevel.setEnabled(
						(! playback) && (engine != null) && (engine.getMikeGain() >= 0));
				} });
				// Now that we're live ...
				if (isTelephoneModeAtDisconnect)
				{
					// The channel went offline while in telephony mode (12), so telephony mode is
					// re-entered and the telephony service is switched back to audio mode 2.
					setState(12);
					isTelephoneModeAtDisconnect = false;

					final TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);
					if (telephony != null)
					{
						telephony.setAudioMode(2);
					}
					else
					{
						Debug.message(this, "channelStateChanged", "Could not get the telephony IMPS");
					}
				}
				break;
			case 2:
				// This must be read before updateState(3) overwrites state, or the telephony mode
				// would be lost. It is restored when the channel next comes online.
				isTelephoneModeAtDisconnect = (state == 12);
				updateState(3, null);
				Debug.swingInvokeLater(new Runnable() {	public void run()
				{ mikeLevel.setEnabled((engine != null) && (engine.getMikeGain() >= 0)); } });
				break;
			default:
				String msg = "Invalid channel state: " + ev.getState();
				Debug.exception(this, "channelStateChanged", new RuntimeException(msg), false);
				break;
		}
	}

	/**
	 *  Marks every talker slot as empty and updates the talker description
	 */
	private void clearAllTalkers()
	{
		for (int i = 0; i < talkerAddrs.length; i++)
		{
			// -32767 marks an empty talker slot.
			talkerAddrs[i] = -32767;
		}

		updateTalkerDesc();
	}

	/**
	 *  Removes all the audio status indicators from the clients
	 */
	private void clearStatusIndicators()
	{
		for (Iterator iter = clients.iterator(); iter.hasNext();)
		{
			final ClientInfo ci = (ClientInfo)iter.next();
			// Null client entries are skipped. The status map is cleared regardless.
			if (ci != null)
			{
				ci.setProperty("audioYellowStatus", false);
				ci.setProperty("audioRedStatus", false);
			}
		}
		participantStatus.clear();
	}

	/** Closes the audio engine and detaches this bean from its module. */
	public void close()
	{
		if (engine != null)
		{
			engine.close();
		}
		setModule(null);
	}

	/** Closes the file used to save outgoing audio, if one is open */
	private void closeOutgoingSaveFile()
	{
		if (outgoingSaveStrm != null)
		{
			try
			{
				outgoingSaveStrm.close();
			}
			catch (Throwable t)
			{
				Debug.error(this, "closeOutgoingSaveFile", "Cannot close outgoing audio file:\n" + t);
			}
			// The stream is dropped even if close fails, so it is never closed twice.
			outgoingSaveStrm = null;
		}
	}

	/**
	 *  Returns the number of talkers in the channel.
	 *
	 * @param   excludeSelf       should the local client be excluded from the count
	 * @param   excludeTelephony  whether to exclude the telephony slots from the
	 *      counts
	 * @return  the number (zero or positive) of talkers
	 */
	private int countTalkers(boolean excludeSelf, boolean excludeTelephony)
	{
		final short myAddr = clients.getMyAddress();
		int talkerCnt = 0;
		// Slots 32 and 33 are the telephony slots, so excluding telephony counts only the first
		// 32.
		final int talkerLim = excludeTelephony ? 32 : talkerAddrs.length;
		for (int i = 0; i < talkerLim; i++)
		{
			if (talkerAddrs[i] == myAddr)
			{
				if (! excludeSelf)
				{
					talkerCnt++; // count local
				}
			}
			else if (talkerAddrs[i] != -32767)
			{
				talkerCnt++; // a usable talker
			}
		}
		return talkerCnt;
	}

	/** Enables the audio submenu. */
	private void enableAudioSubmenu()
	{
		// This re-posts itself to the Swing thread when called from elsewhere.
		if (! SwingUtilities.isEventDispatchThread())
		{
			Debug.swingInvokeLater(new Runnable() {	public void run()
			{ enableAudioSubmenu(); } });
			return;
		}
		// The submenu is removed first so it is never added twice. It is added back only when
		// populateAudioSubmenu reports that it has content.
		module.getApp().removeInterfaceItem(module,
				3, 2, this.audioSubmenu);
		if (populateAudioSubmenu())
		{
			module.getApp().addInterfaceItem(module,
					3, 2, this.audioSubmenu);
		}
	}

	/**
	 *  Reports this client's speaker backlog status, and keeps re-checking it
	 *  every 500 ms while there is a backlog.
	 */
	private synchronized void evaluateSpkrStatus()
	{
		// Each packet in the longest receive stream counts as 240 ms. For example, 1000 ms in the
		// engine plus 10 queued packets gives 3400 ms, which reports status 2.
		final int backlogMillis = ((engine == null) ? 0 : engine.getSpkrBacklogMillis()) +
				((recvQ == null) ? 0 : (recvQ.getLongestStreamCount() * 240));
		if (backlogMillis > 8000)
		{
			sendStatus(4);
		}
		else if (backlogMillis > 3000)
		{
			sendStatus(2);
		}
		else if (backlogMillis > 0)
		{
			sendStatus(1);
		}
		else
		{
			sendStatus(0);
		}

		// Start/stop the timer that runs this
		if (backlogMillis > 0)
		{
			if (evaluateSpkrStatusTimer == null)
			{
				evaluateSpkrStatusTimer = new LightweightTimer(new Runnable() {	public void run() { evaluateSpkrStatus(); } });
			}
			if (! evaluateSpkrStatusTimerRunning)
			{
				evaluateSpkrStatusTimer.scheduleEvery(500L);
				evaluateSpkrStatusTimerRunning = true;
			}
		}
		else if (evaluateSpkrStatusTimer != null)
		{
			evaluateSpkrStatusTimer.cancel();
			evaluateSpkrStatusTimerRunning = false;
		}
	}

	/** Notifies the registered change listeners. */
	protected void fireChangeEvent()
	{
		Debug.lockEnter(this, "fireChangeEvent", "changeListeners", changeListeners);
		synchronized (changeListeners)
		{
			Iterator i = changeListeners.iterator();
			ChangeEvent e = new ChangeEvent(this);
			while (i.hasNext())
			{
				ChangeListener cl = (ChangeListener)i.next();
				try
				{
					cl.stateChanged(e);
				}
				catch (Exception ex)
				{
					Debug.exception(this, "fireChangeEvent", ex, true);
				}
			}
		}
		Debug.lockLeave(this, "fireChangeEvent", "changeListeners", changeListeners);
	}

	public void fireChannelData(ChannelDataEvent e)
	{
		super.fireChannelData(e);
	}

	/** Sends a given packet of data over the channel */
	protected void fireChannelData(byte[] data)
	{
		// Data is dropped silently while the channel is not connected.
		if (! connected)
		{
			return;
		}
		short target;
		if (AudioDebug.ECHO.isEnabled())
		{
			// Echo to self as well as others
			target = -3;
		}
		else
		{
			// Send to everyone except ourselves
			target = -4;
		}
		final ChannelDataEvent event = ChannelDataEvent.getInstance(this, target, (byte) 65, data);
		fireChannelData(event);
	}

	protected void fireChannelData(byte op)
	{
		if (! connected)
		{
			return;
		}
		final ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short) 0, op);
		// Only the floor commands 1 and 2 are logged.
		if (AudioDebug.FLOOR.show() && ((op == 1) || (op == 2)))
		{
			Debug.message(this, "fireChannelData", "Sent " + protocol.commandToString(op));
		}
		fireChannelData(event);
	}

	/** Passes audio data, or a floor grant or revoke, on to the streaming media listeners. */
	private void fireStreamingMedia(ChannelDataEvent cde)
	{
		if (streamingMediaListeners == null)
		{
			return;
		}

		// Commands 3 and 4 are a floor grant and a floor revoke. They carry the talker address in
		// their first field, and no audio data is passed to listeners for them.
		boolean grant = (cde.getCommand() == 3);
		boolean revoke = (cde.getCommand() == 4);

		byte[] ecelpData = cde.getContents();
		short talkerAddress;
		if (grant || revoke)
		{
			talkerAddress = loadShortField(ecelpData, 0);
			ecelpData = null;
		}
		else
		{
			talkerAddress = cde.getSourceAddress();
		}
		synchronized (streamingMediaListeners)
		{
			for (Iterator iter = streamingMediaListeners.iterator(); iter.hasNext();)
			{
				StreamingMediaListener l = (StreamingMediaListener)iter.next();
				try
				{
					if (grant || revoke)
					{
						l.audioGrant(talkerAddress, grant, 0L);
					}
					else
					{
						l.audioData(ecelpData, talkerAddress, 0L);
					}
				}
				catch (Throwable t)
				{
					Debug.exception(this, "fireStreamingMedia", t, true);
				}
			}
		}
	}

	/**
	 *  Indicates whether all the talker slots available to this client
	 *  (telephony or VoIP) are taken.
	 *
	 * @return    true if no more floor can be claimed, false if there are
	 *      empty slots in the channel
	 */
	private boolean floorIsFull()
	{
		// Figure out how many regular talkers there are
		final ClientInfo ci = clients.getMyClient();
		// With no local client, -32767 (the empty-slot marker) is checked as the address.
		final short clientAddr = (ci == null) ? (short) -32767 : ci.getAddress();
		final int firstSlot;
		final int lastSlot;
		final int maxTalkers;
		// A telephony bridge competes only for the two telephony slots, 32 and 33. Everyone else
		// competes for slots 0..31, up to maxVoIPTalkers.
		if (isTelephonyBridge(clientAddr))
		{
			firstSlot = 32;
			lastSlot = firstSlot + 2 - 1;
			maxTalkers = 2;
		}
		else
		{
			firstSlot = 0;
			lastSlot = 31;
			maxTalkers = maxVoIPTalkers;
		}
		int talkerCnt = 0;
		for (int i = firstSlot; i <= lastSlot; i++)
		{
			if (talkerAddrs[i] != -32767)
			{
				talkerCnt++; // a usable talker
			}
		}
		return (talkerCnt >= maxTalkers);
	}

	private String formatEventHistory()
	{
		String msg = "Recent Event History:\n";
		int oldestIdx = 0;
		long prevTime = 0L;
		int retainedCnt = eventHistCnt;
		// After more than 100 events the ring has wrapped, so the oldest entry sits at
		// eventHistCnt % 100. For example, 250 events start at index 50.
		if (retainedCnt > 100)
		{
			oldestIdx = eventHistCnt % 100;
			retainedCnt = 100;
		}
		for (int retainedIdx = 0, histIdx = oldestIdx; retainedIdx < retainedCnt; retainedIdx++)
		{
			msg += "  "; // indent each line
			// The first line shows milliseconds since class load, and each later line shows the
			// gap from the previous event.
			if (retainedIdx == 0)
			{
				msg += eventHistTimes[histIdx] - LOAD_TIME;
			}
			else
			{
				msg += "+" + (eventHistTimes[histIdx] - prevTime);
			}
			msg += ": " + getEventName(eventHistEvents[histIdx]) + " in " + getStateName(eventHistStates[histIdx]) + "\n";

			prevTime = eventHistTimes[histIdx];
			histIdx = (histIdx + 1) % 100;
		}
		return msg;
	}

	/** Indicates whether or not automatic gain control is enabled. */
	private boolean getEnableAGC()
	{
		return this.enableAGC;
	}

	/** Indicates whether or not the peak limiter is enabled. */
	protected boolean getEnablePeakLimiter()
	{
		return this.enablePeakLimit;
	}

	private String getEventName(int event)
	{
		// Unknown event codes are shown as "Event #n" instead of failing.
		return ((event >= 0) && (event < DECODE_EVENT.length)) ? DECODE_EVENT[event] : "Event #" + event;
	}

	public int getMediaType()
	{
		return 0;
	}

	/** Indicates whether or not the audio engine is boosting the mike. */
	protected boolean getMikeBoost()
	{
		if (engine == null)
		{
			return false;
		}
		return engine.getMikeBoost() > 0;
	}

	/** Builds the phone number message (with the PIN, if any) for display, as HTML or plain text. */
	private static String getPhoneString(String phone, String pin, boolean html)
	{
		// A null value counts as empty, and both values are trimmed. With no phone number the
		// result is empty, whatever the PIN.
		phone = (phone == null) ? "" : phone.trim();
		pin = (pin == null) ? "" : pin.trim();

		String info;
		if (phone.equals(""))
		{
			info = "";
		}
		else if (html)
		{
			if ("".equals(pin))
			{
				info = i18n.getString("AudioBean.htmlPhoneNoPin", phone);
			}
			else
			{
				info = i18n.getString("AudioBean.htmlPhoneWithPin", phone, pin);
			}
		}
		else
		{
			if ("".equals(pin))
			{
				info = i18n.getString("AudioBean.phoneNoPin", phone);
			}
			else
			{
				info = i18n.getString("AudioBean.phoneWithPin", phone, pin);
			}
		}

		return info;
	}

	protected static boolean getPreferredAGC(String prefKey, Preferences prefs)
	{
		return prefs.getBooleanSetting(prefKey + ".agc", true);
	}

	protected static boolean getPreferredMikeBoost(String prefKey, Preferences prefs)
	{
		return prefs.getBooleanSetting(prefKey + ".mikeBoost", false);
	}

	/** Gets the sample rate to use for the mike, falling back to 44100 if it is not a standard rate. */
	protected static int getPreferredMikeSampleRate(String prefKey, Preferences prefs)
	{
		// Any value that is not one of SAMP_RATES falls back to 44100. For example, a stored 12000
		// gives 44100.
		int sampRate = prefs.getIntegerSetting(prefKey + ".mikeSampRate", 44100);
		try
		{
			for (int i = 0; i < SAMP_RATES.length; i++)
			{
				if (sampRate == SAMP_RATES[i])
				{
					return sampRate;
				}
			}
			return 44100;
		}
		catch (Throwable t)
		{
			Debug.message(AudioBean.class, "getPreferredMikeSampleRate",
					"Cannot get mike sample rate: " + t);
			return 44100;
		}
	}

	protected static boolean getPreferredPeakLimiter(String prefKey, Preferences prefs)
	{
		return prefs.getBooleanSetting(prefKey + ".peakLimit", true);
	}

	protected static boolean getPreferredSilenceSuppression(String prefKey, Preferences prefs)
	{
		return prefs.getBooleanSetting(prefKey + ".suppressSilence", true);
	}

	protected static boolean getPreferredSpeakerMute(String prefKey, Preferences prefs)
	{
		return prefs.getBooleanSetting(prefKey + ".muteWhenTalking", false);
	}
}
