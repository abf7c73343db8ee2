package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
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
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This module implements voice over IP (VoIP) support within the client
 * application.
 */
public class AudioBean extends ApplicationBean implements ChannelDataListener,
																						ChannelListener, InputListener, ItemListener,
																						PropertyChangeListener, ReceiveListener,
																						StreamingMediaAPI, TransmitListener 
{
	/** Slope of automatic gain control attack. */
	private static final double ATTACK_SLOPE;

	/** Slope of automatic gain control decay. */
	private static final double DECAY_SLOPE;
	
	/**
	 * The time this class was loaded.  Event history times are shown relative
	 * to it.
	 */
	private static final long LOAD_TIME = System.currentTimeMillis ();
	
	/**
	 * I18n for this class.
	 */
	private static I18n i18n = new I18n (AudioBean.class);

	/**
	 * Are we currently awaiting release of the floor by the audio service?
	 */
	private volatile boolean awaitingFloorRelease = false;

	/**
	 * Is the application currently connected to the server?  No channel data
	 * is sent while this is false.
	 */
	private volatile boolean connected = false;

	/**
	 * The maximum number of concurrent VoIP talkers, as communicated by the
	 * server.
	 */
	private volatile int maxVoIPTalkers = 1;

	/**
	 * The address of this client.
	 */
	private volatile short myAddr = -32767;

	/**
	 * The current state of this bean.
	 */
	private volatile int state = 6;

	/**
	 * The attendee service for this thin client.
	 */
	private AttendeeService attendeeServer = null;

	/**
	 * The audio setup wizard.
	 */
	private AudioSetupWizard audioSetupWizard = null;

	/**
	 * The Audio submenu for when added to the main menu.
	 */
	private JMenu audioSubmenu = new JMenu();
	
	/**
	 * A list of registered change listeners.
	 */
	private ArrayList changeListeners = new ArrayList ();

	/**
	 * Should the automatic gain control option be enabled?
	 */
	private boolean enableAGC = true;
	
	/**
	 * Should the peak limiter option be enabled?
	 */
	private boolean enablePeakLimit = true;
	
	/**
	 * The audio engine instance.
	 */
	private AudioEngine engine = null;

	/**
	 * A timer for scheduling the evaluation of speaker status.
	 */
	private LightweightTimer evaluateSpkrStatusTimer = null;

	/**
	 * Is the evaluateSpkrStatus timer running?
	 */
	private boolean evaluateSpkrStatusTimerRunning = false;
	
	/**
	 * Total number of events recorded in the event history so far.
	 */
	private int eventHistCnt = 0;
	
	/**
	 * Event history elements.  The arrays are a circular buffer holding the
	 * most recent events.
	 */
	private int eventHistEvents[] = new int[100];

	/**
	 * Event history elements.  The arrays are a circular buffer.
	 * @see #eventHistEvents
	 */
	private int eventHistStates[] = new int[100];

	/**
	 * Event history elements.  The arrays are a circular buffer.
	 * @see #eventHistEvents
	 */
	private long eventHistTimes[] = new long[100];
	
	/**
	 * The master volume slider for the microphone.
	 */
	private JSlider mikeLevel = new JSlider ();
	
	/**
	 * The owning audio module.
	 */
	private AudioModule module = null;

	/**
	 * The stream outgoing audio is saved to, if any.
	 */
	private BufferedOutputStream outgoingSaveStrm = null;

	/**
	 * Each participant's status in the audio area.  Cleared by {@link
	 * #clearStatusIndicators()}.
	 */
	private HashMap participantStatus = new HashMap ();

	/**
	 * The audio protocol implementation.
	 */
	private AudioProtocol protocol = new AudioProtocol ();
	
	/**
	 * The receive queue.
	 */
	private ReceiveQueue recvQ = null;
	
	/**
	 * List of short addresses of other talkers, in ascending order of client
	 * human name.
	 */
	private short[] remoteTalkerAddrs = new short[34];

	/**
	 * Number of other talkers.  The remote talker arrays go from zero to this
	 * number minus one.
	 */
	private int remoteTalkerCnt = 0;
	
	/**
	 * Adjusts remote talkers' microphone volume down.
	 */
	private JButton remoteTalkerDecBtn = new JButton ();
	
	/**
	 * Adjusts remote talkers' microphone volume up.
	 */
	private JButton remoteTalkerIncBtn = new JButton ();
	
	/**
	 * List of human names of other talkers, in the same order as {@link
	 * #remoteTalkerAddrs}.
	 */
	private String[] remoteTalkerNames = new String[34];
	
	/**
	 * Volume meters for other talkers.
	 */
	private SpkrVUMeter[] remoteTalkerVUMeters = new SpkrVUMeter[34];

	/**
	 * The gain used by the automatic gain control algorithm.  Samples are
	 * multiplied by this gain.
	 */
	private double runningGain = 1;

	/**
	 * The master volume slider for the speaker.
	 */
	private JSlider spkrLevel = new JSlider ();
	
	/**
	 * The state lock object.
	 */
	private Object stateLock = new Object ();
	
	/**
	 * List of all StreamingMediaListeners.
	 */
	private LinkedList streamingMediaListeners = new LinkedList ();
	
	/**
	 * The button that is toggled when you want to transmit data.
	 */
	private JToggleButton talkBtn = new JToggleButton ();

	/**
	 * The talker buttons.
	 */
	private JToggleButton[] talkButtons = new JToggleButton[0];
	
	/**
	 * Short addresses of current talkers, one per floor slot; slots 0 to 31
	 * are for VoIP talkers, the rest for telephony bridges.
	 */
	private short[] talkerAddrs =
		new short[34];
	
	/**
	 * Adjusts the local microphone gain up or down, by at least two steps.
	 * @param mult the multiplier to apply to current gain
	 */
	protected void adjustLocalMikeGain (final float mult)
	{
		if (!mikeLevel.isEnabled ())
			return;

		// Compute the new gain value
		final int gain = mikeLevel.getValue ();
		int delta = 0;
		if (mult < 1.0) {
			// The step is at least 2 in either direction, so low gains still move. Gain 3 with
			// mult 0.5 gives floor(-1.5) = -2, which becomes 1. Gain 2 with mult 1.5 gives
			// ceil(1.0) = 1, which is raised to 2, giving 4.
			delta = (int)Math.floor (((float)mult - 1.0f) * (float)gain);
			if (delta > -2)
				delta = -2;
		}
		else {
			delta = (int)Math.ceil (((float)mult - 1.0f) * (float)gain);
			if (delta < 2)
				delta = 2;
		}
		// The result is kept within 1 to 100. At gain 1, a decrease clamps back to 1, so no update
		// is scheduled.
		final int adjGain = Math.min (Math.max (gain + delta, 1), 100);

		// If the gain is going to change
		if (adjGain != gain)
		{
			// Set the slider on the Swing thread
			Debug.swingInvokeLater
			(
				new Runnable ()
				{
					public void run ()
					{
						if (AudioDebug.GAIN.show ())
							Debug.message (this, "run", "Setting mike slider to " + adjGain);
						mikeLevel.setValue (adjGain);
					}
				}
			);
		}
	}
	
	/**
	 * Adjust the mike level.  This tries to set the mike level slider, which
	 * sets the gain, and then passes the command on to the channel.
	 * 
	 * @param src the address of the source of the command
	 * @param mult the multiplier to modify the volume by
	 */
	private void adjustLocalMikeGain (short src, float mult)
	{
		boolean isTalking =
			state == 4
			|| state == 5
			|| state == 10
			|| state == 11;
		Chair chair = ChairProtocol.getChair (clients);
		// The local slider changes only when the sender is in the chair and this client is in one
		// of the talking states. The op-16 event is forwarded with the sender's address either
		// way.
		if (chair.contains (src) && isTalking)
		{
			if (AudioDebug.GAIN.show ())
				Debug.message
				(
					this,
					"adjustLocalMikeGain",
					"src=" + src + ", mult=" + mult + ", gain=" + mikeLevel.getValue ()
				);
			adjustLocalMikeGain (mult);
		}
		
		// Now, send out a channel data message
		ChannelDataEvent e =
			ChannelDataEvent.getInstance (this, src, (byte)16);
		fireChannelData (e);
	}
	
	/**
	 * Adjusts the speaker volume.
	 * 
	 * @param mult the multiplier to apply to current gain
	 */
	protected void adjustLocalSpkrVolume (final float mult)
	{
		// Compute the new gain value
		final int volume = spkrLevel.getValue ();
		int delta = 0;
		if (mult < 1.0) {
			// The same stepping as the mike gain applies here: a step of at least 2, clamped to 1
			// to 100.
			delta = (int)Math.floor (((float)mult - 1.0f) * (float)volume);
			if (delta > -2)
				delta = -2;
		}
		else {
			delta = (int)Math.ceil (((float)mult - 1.0f) * (float)volume);
			if (delta < 2)
				delta = 2;
		}
		final int adjVol = Math.min (Math.max (volume + delta, 1), 100);

		// If the gain is going to change
		if (adjVol != volume)
		{
			// Set the slider on the Swing thread
			Debug.swingInvokeLater (
				new Runnable ()
				{
					public void run ()
					{
						spkrLevel.setValue (adjVol);
					}
				});
		}
	}
	
	/**
	 * Update the volume of the microphones of the remote talkers.  The change can
	 * be an increase or decrease, depending upon the <code>op</code> parameter.
	 * This method delegates the actual change to the {@link
	 * #sendVolumeAdjustment} method.  With several remote talkers, a menu lets
	 * the user pick one.
	 * 
	 * @param op the volume adjustment op-code; 17 means up
	 */
	protected void adjustRemoteMikeGain (final byte op)
	{
		remoteTalkerCnt = 0;
		Debug.lockEnter (this, "adjustRemoteMikeGain", "stateLock", stateLock);
		synchronized (stateLock)
		{
			for (int i = 0; i < remoteTalkerAddrs.length; ++i)
			{
				short talkerAddr = talkerAddrs[i];
				// Empty slots, this client and clients without a display name are left out of the
				// list.
				if (talkerAddr == -32767 || talkerAddr == myAddr)
					continue;
				ClientInfo ci = (ClientInfo)clients.get (talkerAddr);
				String talkerName = ci == null ? null : ci.getDisplayName ();
				if (talkerName == null)
					continue;
				
				int j;
				// This is an insertion sort by display name, so remoteTalkerAddrs and
				// remoteTalkerNames stay in step. Equal names keep their slot order.
				for (j = remoteTalkerCnt; j > 0; --j)
				{
					if (talkerName.compareTo (remoteTalkerNames[j - 1]) < 0)
					{
						remoteTalkerAddrs[j] = remoteTalkerAddrs[j - 1];
						remoteTalkerNames[j] = remoteTalkerNames[j - 1];
					}
					else
						break;
				}
				
				remoteTalkerAddrs[j] = talkerAddr;
				remoteTalkerNames[j] = talkerName;
				++remoteTalkerCnt;
			}
		}
		Debug.lockLeave (this, "adjustRemoteMikeGain", "stateLock", stateLock);
		
		// With no remote talkers nothing is sent. With exactly one, the adjustment goes straight
		// to that talker without showing a menu.
		if (remoteTalkerCnt < 1)
			return;
		if (remoteTalkerCnt == 1)
			sendVolumeAdjustment (op, remoteTalkerAddrs[0]);
		else
		{
			RemoteMikeAdjustMenu menu = new RemoteMikeAdjustMenu (getAppFrame ());
			for (int i = 0; i < remoteTalkerCnt; ++i)
				menu.add (remoteTalkerNames[i], remoteTalkerVUMeters[i]);
			menu.addActionListener
			(
				new ActionListener ()
				{
					public void actionPerformed (ActionEvent ae)
					{
						// The menu reports the chosen row as the event ID. Rows were added in
						// sorted order, so the ID indexes the sorted address array.
						int idx = ae.getID ();
						sendVolumeAdjustment (op, remoteTalkerAddrs[idx]);
					}
				}
			);
			menu.show (op == 17
				? remoteTalkerIncBtn : remoteTalkerDecBtn);
		}
	}
	
	/**
	 * Applies automatic gain control to a buffer of samples.  The running gain
	 * is carried over between calls.
	 * 
	 * @param samples the samples
	 * @return the new buffer
	 */
	private short[] automaticGainControl (final short[] samples)
	{
		// If AGC is disabled
		if (!enableAGC)
			return samples;
		
		// Prepare to apply the computed gain
		short[] newSamples = new short[samples.length];
		
		// For all the samples in the buffer
		for (int i = 0; i < samples.length; ++i)
		{
			// Compute the effective peak sample
			final double effectivePeak =
				31128.649999999998 / runningGain;
			
			// Get the current absolute signal
			int absSample = samples[i] >= 0 ?
				(int)samples[i] : -samples[i];
			
			// Adjust the gain
			double gainDelta = 0.0;
			// The peak the output may reach, 31128.65, is divided by the running gain, so a sample
			// is compared against what it would become after gain. At gain 2.0 the threshold is
			// about 15564; a sample of 20000 adds ATTACK_SLOPE / 31128.65 to the gain, and a
			// smaller one adds DECAY_SLOPE / 31128.65. The gain changes once per sample and
			// carries over to the next buffer.
			if (absSample > effectivePeak)
				gainDelta = ATTACK_SLOPE / 31128.649999999998;
			else if (absSample < effectivePeak)
				gainDelta = DECAY_SLOPE / 31128.649999999998;
			runningGain += gainDelta;
			if (runningGain > 4.0)
				runningGain = 4.0;
			else if (runningGain < 0.25)
				runningGain = 0.25;
			
			// If the new sample exceeds the largest sample
			double newSample = runningGain * absSample;
			// If the clamped gain would still push this sample past the peak, the gain is lowered
			// so the sample lands exactly on it. For example, 20000 at gain 2.0 gives a gain of
			// about 1.556. absSample is above zero here, so the division is defined, and the
			// result stays under 1.0 for any 16-bit sample. The short cast below therefore cannot
			// overflow.
			if (newSample > 31128.649999999998)
				runningGain = 31128.649999999998 / absSample;

			// Apply the gain
			newSamples[i] = (short)(runningGain * samples[i]);
		}
		
		// Return the new samples
		return newSamples;
	}
	
	/**
	 * Initialize the audio subsystem.  Registers with the attendee service when
	 * capturing data, and gets the audio engine.  If no engine is available the
	 * user is asked whether to continue, and the audio controls are disabled.
	 * 
	 * @throws InstantiationException if not good
	 */
	protected void audioInit () throws InstantiationException 
	{
		if (AttendeeService.isCapturingData ())
		{
			attendeeServer =
				AttendeeService.registerAudioModule ("Audio", "Audio#2.0",
					i18n.getIcon ("BrowserAudioSupport.thinClientIcon"),
					(byte)1, (byte)10);
			if (attendeeServer != null)
			{
				attendeeServer.setTitle ("");
				attendeeServer.setFeedVisible (false);
			}
		}
		
		engine = AudioEngine.getInstance (getAppFrame ());
		if (engine == null)
		{
			if (ModalDialog.showConfirmDialog
				(
					this,
					i18n.getString (StringsProperties.AUDIOBEAN_NOAUDIOMSG),
					i18n.getString (StringsProperties.AUDIOSYSTEM_ERRORTITLE),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE
				)
					!= JOptionPane.YES_OPTION)
			{
				// If the user declines to continue without audio, the application exits with
				// status 2.
				System.exit (2);
			}
			// Without an engine the talk controls are disabled and both sliders are zeroed. The
			// method then returns before setState, the input listener and the wizard are set up.
			talkBtn.setEnabled (false);
			for (int i = 0; i < talkButtons.length; ++i)
				talkButtons[i].setEnabled (false);
			mikeLevel.setEnabled (false);
			mikeLevel.setValue (0);
			spkrLevel.setEnabled (false);
			spkrLevel.setValue (0);
			return;
		}
		
		setState (6);
		
		try
		{
			engine.addInputListener (this);
		}
		catch (Exception ex)
		{
			Debug.exception (this, "audioInit", ex, true);
			// If the input listener cannot be added, the change listener and the setup wizard are
			// never created, so audioSetupWizard stays null.
			return;
		}
		
		engine.addChangeListener
		(
			new AudioEngine.ChangeListener ()
			{
				public void stateChanged (AudioEngine.ChangeEvent event)
				{
					// A call off the Swing thread is only reported, and the event is still handled
					// below.
					if (!SwingUtilities.isEventDispatchThread ())
					{
						Debug.exception
						(
							this,
							"stateChanged",
							new RuntimeException
							(
								"Called off Swing thread: " + Thread.currentThread ()
							),
							true
						);
					}
					// Source 1 refreshes the mike slider and source 2 the speaker slider. Any
					// other value is ignored.
					switch ((Integer)event.getSource ())
					{
						case 1:
							updateMikeLevelSlider ();
							break;
						case 2:
							updateSpkrLevelSlider ();
							break;
					}
				}
			}
		);

		audioSetupWizard = new AudioSetupWizard (getAppFrame ());
	}
	
	/**
	 * Display a warning that the audio service is not releasing the floor.
	 */
	private void awaitFloorRelease ()
	{
		if (!awaitingFloorRelease)
		{
			// The flag means the warning is shown once. Nothing in this method clears it.
			awaitingFloorRelease = true;
		    ModalDialog.showMessageDialogAsync (
		      -1,
		      getAppFrame (),
		      i18n.getString (StringsProperties.AUDIOBEAN_SERVICENOTRESPONDING),
		      i18n.getString (StringsProperties.AUDIOSYSTEM_WARNINGTITLE),
		      JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Callback for channel state change events.
	 * 
	 * @param event the event
	 */
	public void channelStateChanged (ChannelEvent event)
	{
		final int state = event.getState ();
		switch (state)
		{
			// The channel came up
			case 1:
				this.updateState (4, null);

				Debug.swingInvokeLater ( new Runnable ()
					{
						public void run ()
						{
						  boolean playback = isPlayback ();
							// On channel up the mike slider is enabled only outside playback and
							// when the engine reports a gain of zero or more.
							mikeLevel.setEnabled
							(
								!playback && engine != null && engine.getMikeGain () >= 0
							);
						}
					}
				);
				break;

			// The channel went down
			case 2: 
				this.updateState (3, null);
				Debug.swingInvokeLater (new Runnable ()
					{
						public void run ()
						{
							// On channel down the playback check is not applied.
							mikeLevel.setEnabled
							(
								engine != null && engine.getMikeGain () >= 0
							);
						}
					}
				);
				break;

			default:
				String msg = "Invalid channel state: " + event.getState ();
			  Debug.exception(this, "channelStateChanged", new RuntimeException(msg), false);
				break;
		}
	}
	
	/**
	 * Clears all talker slots and updates GUI.
	 */
	private void clearAllTalkers ()
	{
		for (int i = 0; i < talkerAddrs.length; ++i)
			talkerAddrs[i] = -32767;
		updateTalkerDesc ();
	}
	
	/**
	 * Clear the status indicators for all clients in the audio area.  This does
	 * <b>not </b> clear the streaming indicator.
	 */
	private void clearStatusIndicators ()
	{
		Iterator iter = clients.iterator ();
		while (iter.hasNext ())
		{
			
			ClientInfo ci = (ClientInfo)iter.next ();
			if (ci != null)
			{
				ci.setProperty ("audioYellowStatus", false);
				ci.setProperty ("audioRedStatus", false);
			}
		}
		
		participantStatus.clear ();
	}
	
	/**
	 * This method clears resources when the module is shut down.
	 */
	public void close ()
	{
		// The engine is closed before the module reference is dropped.
		if (engine != null)
			engine.close ();
		this.setModule (null);
	}
	
	/**
	 * This closes the outgoing save file.
	 */
	private void closeOutgoingSaveFile ()
	{
		if (outgoingSaveStrm != null)
		{
			try
			{
				outgoingSaveStrm.close ();
			}
			catch (Throwable t)
			{
				Debug.error
				(
					this,
					"closeOutgoingSaveFile",
					"Cannot close outgoing audio file:\n" + t
				);
			}
			// The reference is cleared even when close fails, so a failed close is not retried.
			outgoingSaveStrm = null;
		}
	}
	
	/**
	 * Counts the current talkers.
	 * 
	 * @param excludeSelf <code>true </code> means to exclude this client, while
	 * <code>false </code> means to include this client as a talker
	 * @param excludePOTS <code>true </code> means telephony bridges do not count,
	 * while <code>false </code> means telephony bridges do count
	 * @return the number of talkers
	 */
	private int countTalkers (boolean excludeSelf, boolean excludePOTS)
	{
		int talkerCnt = 0;
		// Slots 0 to 31 hold VoIP talkers and the rest hold telephony bridges, so excluding them
		// stops the scan at 32.
		int talkerLim = excludePOTS ?
			32 : talkerAddrs.length;
		for (int i = 0; i < talkerLim; ++i)
		{
			if (talkerAddrs[i] == myAddr)
			{
				if (!excludeSelf)
					++talkerCnt;
			}
			else if (talkerAddrs[i] != -32767)
				++talkerCnt;
		}
		return talkerCnt;
	}

	/**
	 * Enable the audio submenu in the interface, if it has any items.
	 */
	private void enableAudioSubmenu ()
	{
		if (!SwingUtilities.isEventDispatchThread ())
		{
			// Off the Swing thread, this re-posts itself and returns, so the menu work below
			// always runs on that thread.
			Debug.swingInvokeLater (
			    new Runnable()
			    {
			        public void run()
			        {
			            enableAudioSubmenu ();
			        }                    
			    }
			);
            return;			
		}
		
		// The submenu is removed first so that re-adding it never leaves two copies. It is added
		// back only if population reports items.
		module.getApp ().removeInterfaceItem
	    (
		    module,
		    3,
		    2,
		    audioSubmenu
		);
		
		if (populateAudioSubmenu ())
		{
		    module.getApp ().addInterfaceItem
		    (
			    module,
			    3,
			    2,
			    audioSubmenu
			);
		}
	}

	/**
	 * Approximates the amount of audio data left to be played, from the engine's
	 * speaker backlog and the longest stream in the receive queue, and sends the
	 * matching status.  While data is left, this is re-evaluated every 500ms.
	 */
	private synchronized void evaluateSpkrStatus ()
	{
		// Compute the amount of audio data believed left after all data
		// is played
		int backlogMillis = engine == null ? 0 : engine.getSpkrBacklogMillis ();
		if (recvQ != null)
			backlogMillis += recvQ.getLongestStreamSize () / 18 * 20;
		
		// Set the GUI indicator based on the amount of data left
		if (backlogMillis > 8000)
			sendStatus (4);
		else if (backlogMillis > 3000)
			sendStatus (2);
		else if (backlogMillis > 0)
			sendStatus (1);
		else
			sendStatus (0);
			
		// Schedule another evaluation, if necessary
		if (backlogMillis > 0)
		{
			if (evaluateSpkrStatusTimer == null)
			{
				evaluateSpkrStatusTimer =
					new LightweightTimer
			      (
			        new Runnable ()
			        {
			          public void run ()
			          {
			            evaluateSpkrStatus ();
				        }
							}
			      );
			}
			// The timer is built once and scheduled only once while data is left, so repeated
			// calls do not stack schedules. Once the backlog reaches zero it is cancelled and the
			// flag is cleared, so the next backlog restarts it.
			if (!evaluateSpkrStatusTimerRunning)
			{
				evaluateSpkrStatusTimer.scheduleEvery (500);
				evaluateSpkrStatusTimerRunning = true;
			}
		}
		else if (evaluateSpkrStatusTimer != null)
		{
			evaluateSpkrStatusTimer.cancel ();
			evaluateSpkrStatusTimerRunning = false;
		}
	}
	
	/**
	 * Fires a <code>ChangeEvent</code> to all registered listeners.
	 */
	protected void fireChangeEvent ()
	{
		Debug.lockEnter (this, "fireChangeEvent", "changeListeners", changeListeners);
		synchronized (changeListeners)
		{
			Iterator i = changeListeners.iterator ();
			ChangeEvent e = new ChangeEvent (this);
			while (i.hasNext ())
			{
				ChangeListener cl = (ChangeListener)i.next ();
				try
				{
					cl.stateChanged (e);
				}
				catch (Exception ex)
				{
					// A listener that throws is logged without stopping delivery to the rest.
					// Listeners run while the list lock is held.
					Debug.exception (this, "fireChangeEvent", ex, true);
				}
			}
		}
		Debug.lockLeave (this, "fireChangeEvent", "changeListeners", changeListeners);
	}
	
	/**
	 * Fires an event to interested {@link ChannelDataListener}s.
	 * 
	 * @param e the channel data event
	 */
	@Override
	public void fireChannelData (ChannelDataEvent e)
	{
		super.fireChannelData (e);
	}
	
	/**
	 * Fires an event to the channel about some audio data.  Note that if the
	 * audio module is not connected, then no events shall be fired.  Note also
	 * that this method fires a copy of the event as an event from ourselves, if
	 * the {@link AudioDebug#ECHO} debugging mode is on.
	 * 
	 * @param streamIdx the stream index, added to the audio data op-code base
	 * @param data the audio data
	 */
	protected void fireChannelData (int streamIdx, byte[] data)
	{
		// streamIdx must be 0 to 191 so the op-code stays within 64 to 255. Op-codes above 127
		// wrap negative when cast to byte, so 200 is sent as -56.
		if (streamIdx < 0 || 64 + streamIdx > 255)
			throw new IllegalArgumentException ("Invalid streamIdx: " + streamIdx);
		
		if (!connected)
			return;
		
		// Prepare the event
		ChannelDataEvent event =
			ChannelDataEvent.getInstance
			(
				this,
				(short)0,
				(byte)(64 + streamIdx),
				data
			);
		  
		// Fire an event with address zero
		fireChannelData (event);
		
		// If we are in the ECHO mode
		if (AudioDebug.ECHO.isEnabled ())
		{
			// Prepare the event
			event =
				ChannelDataEvent.getInstance
				(
					this,
					myAddr,
					(byte)(64 + streamIdx),
					data
				);
			  
			// Fire an event with my address
			fireChannelData (event);
		}
	}
	
	/**
	 * Fires an event to the channel.  Note that if the audio module is not
	 * connected, then no events shall be fired.
	 * 
	 * @param op the op-code for the command
	 */
	protected void fireChannelData (byte op)
	{
		if (!connected)
			return;

		// Prepare the event
		ChannelDataEvent event =
			ChannelDataEvent.getInstance (this, (short)0, op);
		
		// Log floor requests and releases
		if (AudioDebug.FLOOR.show ()
			&& (op == 1
				|| op == 2))
		{
			Debug.message (this, "fireChannelData",
				"Sent " + protocol.commandToString (op));
		}
		
		// Fire the event
		fireChannelData (event);
	}
	
	/**
	 * Fires an audio data, grant or revoke event to interested {@link
	 * StreamingMediaListener}s.
	 * 
	 * @param cde the packet to send
	 */
	private void fireStreamingMedia (ChannelDataEvent cde)
	{
		if (streamingMediaListeners == null)
			return;
		
		byte[] ecelpData;
		short talkerAddress;
		// Op 3 is a grant and op 4 a revoke. For these, the talker address is read from the
		// contents and no audio data is passed on.
		boolean grant = cde.getCommand () == 3;
		boolean revoke = cde.getCommand () == 4;
		ecelpData = cde.getContents ();
		
		// If this is an audio grant or revoke
		if (grant || revoke)
		{
			talkerAddress = loadShortField (ecelpData, 0);
			ecelpData = null;
		}
		
		// Otherwise, it's the normal audio data
		else
			talkerAddress = cde.getSourceAddress ();
		
		// For all the streaming media listeners
		synchronized (streamingMediaListeners)
		{
			Iterator iter = streamingMediaListeners.iterator ();
			while (iter.hasNext ())
			{
				StreamingMediaListener listener = (StreamingMediaListener)iter.next ();
				try
				{
					// If this is an audio grant or revoke
					if (grant || revoke)
						listener.audioGrant (talkerAddress, grant, 0);
					
					// Otherwise, it's the normal audio data
					else
						listener.audioData (ecelpData, talkerAddress, 0);
				}
				catch (Throwable t)
				{
					// A failing listener is logged and the remaining listeners are still notified.
					Debug.exception (this, "fireStreamingMedia", t, true);
				}
			}
		}
	}
	
	/**
	 * Tells whether the floor slots open to this client are all taken.
	 * 
	 * @return <code>true </code> if no more talkers fit
	 */
	private boolean floorIsFull ()
	{
		// Compute the slot range and number of talkers
		ClientInfo ci = clients.getMyClient ();
		short clientAddr = (ci == null ? (short)-32767 : ci.getAddress ());
		int firstSlot;
		int lastSlot;
		int maxTalkers;
		// Bridges compete for the 2 slots from 32 to 33, and other clients for slots 0 to 31, up
		// to maxVoIPTalkers. Without own client info, -32767 is tested as the address.
		if (isTelephonyBridge (clientAddr))
		{
			firstSlot = 32;
			lastSlot = firstSlot
				+ 2 - 1;
			maxTalkers = 2;
		}
		else
		{
			firstSlot = 0;
			lastSlot = 31;
			maxTalkers = maxVoIPTalkers;
		}
		
		// Count the number of talkers as seen by the client
		int talkerCnt = 0;
		for (int i = firstSlot; i <= lastSlot; ++i)
		{
			if (talkerAddrs[i] != -32767)
				++talkerCnt;
		}
		
		// If the number of talker is greater or equal to the number permitted,
		// then the floor is full
		return talkerCnt >= maxTalkers;
	}

	/**
	 * Formats the retained event history, oldest first.
	 * 
	 * @return the formatted history
	 */
	private String formatEventHistory ()
	{
		String msg = "Recent Event History:\n";
		int oldestIdx = 0;
		long prevTime = 0;
		int retainedCnt = eventHistCnt;
		if (retainedCnt > eventHistEvents.length)
		{
			// Once more than 100 events are recorded, the oldest retained entry is the next slot
			// to be overwritten. With 250 events, output starts at index 50 and wraps after 99.
			oldestIdx = eventHistCnt % eventHistEvents.length;
			retainedCnt = eventHistEvents.length;
		}
		int histIdx = oldestIdx;
		for (int retainedIdx = 0; retainedIdx < retainedCnt; ++retainedIdx)
		{
			msg += "  ";
			
			// If this is the first message
			if (retainedIdx == 0)
				msg += "" + (eventHistTimes[histIdx] - LOAD_TIME);
			
			// Else
			else
				msg += "+" + (eventHistTimes[histIdx] - prevTime);
			
			msg +=
				": " + getEventName (eventHistEvents[histIdx]) + " in "
				+ getStateName (eventHistStates[histIdx]) + "\n";
			prevTime = eventHistTimes[histIdx];
			histIdx = (histIdx + 1) % eventHistEvents.length;
		}
		return msg;
	}
	
	/**
	 * Gets the automatic gain control option.
	 * 
	 * @return <code>true </code> if enabled, <code>false </code> if disabled
	 */
	private boolean getEnableAGC ()
	{
		return enableAGC;
	}
	
	/**
	 * Gets the peak limit option.
	 * 
	 * @return <code>true </code> if enabled, <code>false </code> if disabled
	 */
	protected boolean getEnablePeakLimiter ()
	{
		return enablePeakLimit;
	}
	
	/**
	 * Returns the name of the given event.
	 * 
	 * @param event the event code number
	 * @return the event's name
	 */
	private String getEventName (int event)
	{
		// Codes outside the name table are shown as "Event #" followed by the number.
		return event >= 0 && event < DECODE_EVENT.length ?
			DECODE_EVENT[event] : "Event #" + event;
	}
	
	/**
	 * Get the maximum transmit speed of the client, or zero if there is no
	 * client.
	 */
	private int getMaxXmitSpeed ()
	{
		Client client = getClient ();
		int xmitSpeed = 0;
		if (client != null)
		{
			xmitSpeed = client.getMaxXmitSpeed ();
			// A negative maximum is treated as 10000000. With no client the result is 0.
			if (xmitSpeed < 0)
				xmitSpeed = 10000000;
		}
		return xmitSpeed;
	}

	public int getMediaType ()
	{
		return 0;
	}
	
	/**
	 * Gets the mike boost option.
	 * 
	 * @return <code>true </code> if enabled, <code>false </code> if disabled
	 */
	protected boolean getMikeBoost ()
	{
		if (engine == null)
			return false;
		// Without an engine, boost reads as off. Otherwise it is on only for a positive engine
		// value.
		return engine.getMikeBoost () > 0;
	}
	
	/**
	 * Returns the phone information, including phone number and pin, as a string.
	 * 
	 * @param phone the phone number
	 * @param pin the phone PIN
	 * @param html <code>true </code> if should return HTML string, or <code>false
	 * </code> if should return plain text string
	 * @return the phone information
	 */
	private static String getPhoneString
	(
		String phone,
		String pin,
		boolean html
	)
	{
		// Fix bad parameter values
		phone = phone == null ? "" : phone.trim ();
		pin = pin == null ? "" : pin.trim ();
		
		// If the phone number is empty
		if (phone.equals (""))
			return "";
			
		// Otherwise, format the phone number
		String info;
		if (html)
		{
			if ("".equals (pin))
				info = i18n.getString
				(
					StringsProperties.AUDIOBEAN_HTMLPHONENOPIN,
					new Object[] {phone}
				);
			else
			{
				info = i18n.getString
				(
					StringsProperties.AUDIOBEAN_HTMLPHONEWITHPIN,
					new Object[] {phone, pin}
				);
			}
		}
		else
		{
			if ("".equals (pin))
			{
				info = i18n.getString (
			    StringsProperties.AUDIOBEAN_PHONENOPIN,
			    new Object[] {phone}
			  );
			}
			else {
        info = i18n.getString (
          StringsProperties.AUDIOBEAN_PHONEWITHPIN,
          new Object[] {phone, pin}
        );
      }
		}
		return info;
	}
}
