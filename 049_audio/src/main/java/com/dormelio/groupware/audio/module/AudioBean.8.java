package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;

/**
 * Audio Bean. Implements the audio control panel GUI and interfaces with the
 * audio engine to perform audio input, output, and CODEC functions.
 */
public class AudioBean
	extends ApplicationBean
	implements ChannelDataListener, ChannelListener, InputListener, 
		ItemListener, PropertyChangeListener, ReceiveListener, StreamingMediaAPI, 
		TransmitListener
{
	// Set while waiting for my floor to be released
	private volatile boolean awaitingFloorRelease = false;

	// My channel connection state
	private volatile boolean connected = false;

	// Set when the mike button is released, so that one more batch of
	// captured samples is still encoded and sent
	private boolean acceptLateMikeSamples = false;

	// Remote audio attendee server session object
	private AttendeeService attendeeServer = null;

	// Cumulative number of milliseconds of samples that were not sent
	// due to silence suppression
	private int consecutiveSilenceMillis = 0;

	// Audio engine instance
	private AudioEngine engine = null;
	
	// For logging state changes and events
	private int eventHistCnt = 0;
	private int[] eventHistEvents = new int[100];
	private int[] eventHistStates = new int[100];
	private long[] eventHistTimes = new long[100];
	
	// Do I have the floor?
	private boolean haveTheFloor = false;

	// Should watchdog timeout events be ignored?
	private boolean ignoreTimeOut = false;
	
	// My talker index in the audio streams, used when sending my mike data
	private volatile int myTalkerIdx = -1;

	// Last suppressed mike samples, sent when silence suppression ends
	private short[] lastSuppressedSilence = null;

	// VU meter for my mike level display
	private VUMeter mikeVUMeter = null;

	// ECELP encoder for my mike stream
	private ECELPCodec mikeCodec = new ECELPCodec();

	// Module configuration file prefix and properties
	private AudioModule module = null;

	// Flag to mute all audio playback
	private boolean mute = false;

	// Flag to suppress audio output during setup
	private boolean muteForSetup = false;

	// My lock for critical state changes
	private Object stateLock = new Object();

	// Save my outgoing samples to a file, for audio problem
	// diagnosis only
	private BufferedOutputStream outgoingSaveStrm = null;
	
	// My channel incoming stream queue
	private ReceiveQueue recvQ = null;
	
	// My channel outgoing stream queue
	private TransmitQueue xmitQ = null;

	// Addresses of remote talkers whose levels are shown to the chair
	private short[] remoteTalkerAddrs = new short[34];

	// Number of entries in 'remoteTalkerAddrs'
	private int remoteTalkerCnt = 0;

	// VU meters for remote talkers, as shown to the chair
	private SpkrVUMeter[] remoteTalkerVUMeters =
		new SpkrVUMeter[34];

	// ECELP decoder for each speaker stream index
	private ECELPCodec[] spkrCodecs = new ECELPCodec[34];

	// VU meter for 'other' speaker level display
	private SpkrVUMeter spkrVUMeter = new SpkrVUMeter(34);

	// My state
	private volatile int state = 6;

	// True if releasing the mike timed out
	private volatile boolean timedOutReleasingMike = false;

	// True if requesting the mike timed out
	private volatile boolean timedOutRequestingMike = false;

	// Talker addresses, indexed by talker index
	private short[] talkerAddrs = new short[34];

	// Last packet size received from each talker, for diagnosis only
	private int[] talkerPktSizes = new int[34];

	// Speaker status currently indicated
	private int spkrStatus = -1;

	// Talking-is-allowed state
	private boolean talkingAllowed = false;

	// The address of the talker whose volume acknowledgement is pending
	private short volAckPending = -32767;

	// Muted-when-talking preference
	private volatile boolean muteWhenTalking = false;

	// My client address
	private volatile short myAddr = -32767;

	// Timer that monitors my transmit speed
	private LightweightTimer xmitSpeedMonitor = null;

	// Previous speed seen by the transmit speed monitor
	private int xmitSpeedMonitorPrevSpeed = 0;

	/**
	 * Change the audio system state. This method is the heart of AudioBean --
	 * it processes events and performs actions based on the current state.
	 *
	 * @param event      Index of event which occurred
	 * @param eventData  Optional data associated with the event
	 */
	private void updateState (int event, final Object eventData)
	{
		Debug.lockEnter(this, "updateState", "stateLock", stateLock);
		synchronized (stateLock)
		{
			// Built before any state change, so it names the state the event arrived in. It also
			// serves as the diagnostic for every default branch.
			Object opObj = "Got " + getEventName(event) + " in " +
				getStateName(state);
			String operation = opObj.toString();
			
			stateMessage(operation);

			// Save state event history
			int histIdx = eventHistCnt++ % eventHistEvents.length;
			// Event history is a ring of 100 entries: the modulo wraps the ever-growing count, so
			// the 101st event overwrites the first. All three arrays share the index taken from
			// eventHistEvents, so they must keep the same length.
			eventHistEvents[histIdx] = event;
			eventHistStates[histIdx] = state;
			eventHistTimes[histIdx] = System.currentTimeMillis();

			byte[] floorData;
			String diagnostic;
			short talkerAddr;
			int talkerIdx;

			switch (event)
			{
				// Channel connected
				case 4:

					// See if we already have valid channel connect status --
					// if so, skip the event

					if (connected)
					{
						// A repeated connect event is skipped so that the queues and the speed
						// monitor are not recreated.
						break;
					}

					// Initialize audio channels queues

					try
					{
						// If either queue cannot be built, both are nulled and connected stays
						// false, so a later connect event retries from scratch.
						recvQ = new ReceiveQueue();
						recvQ.addReceiveListener(this);
						xmitQ = new TransmitQueue();
						xmitQ.addTransmitListener(this);
					}
					catch (Throwable ex)
					{
						Debug.exception(this, "updateState", ex, false);
						recvQ = null;
						xmitQ = null;
						break;
					}

					// Restore muteWhenTalking property to my client
					ClientInfo me = clients.getMyClient();
					me.setProperty("audioMuteWhenTalking", muteWhenTalking);

					if (engine != null)
					{
						// Set maximum speaker backlog trim

						AudioEngine.setSpkrBacklogMaxTrimPct(isPlayback() ?
							3 :
							100);
					}

					this.myAddr = clients.getMyAddress();
					// connected is set only after both queues exist. The disconnect branch depends
					// on this when it aborts recvQ and xmitQ without null checks.
					this.connected = true;

					// Monitor my transmit speed every second
					if (xmitSpeedMonitor != null)
					{
						// Reset so that the first check one second later compares against zero.
						xmitSpeedMonitorPrevSpeed = 0;
						xmitSpeedMonitor.scheduleIn(1000);
					}

					switch (state)
					{

						// Channel already connected?  Report this (invalid)
						// event.

						case 1:
						case 3:
						case 4:
						case 5:
						case 7:
						case 8:
						case 10:
						case 11:
						case 12:
							diagnostic = "Channel already connected in state " +
								getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;

						case 2:
						case 9:
							break;

						// Connection completed as expected

						case 6:
							setState(3);
							break;

						// Connection completed while in telephone mode

						case 13:
						{
							setState(12);

							TelephonyAPI telephony =
								(TelephonyAPI) Imps.findBest(TelephonyAPI.class);

							if (telephony != null)
							{
								telephony.setAudioMode(2);
							}
							
							break;
						}

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}

					break;

				// Channel disconnected
				case 3:

					// See if we already have valid channel disconnect status
					// -- if so, skip the event
					if (connected)
					{
						if (xmitSpeedMonitor != null)
						{
							xmitSpeedMonitor.cancel();
						}

						// Slots and flags are cleared before the state switch. Later transitions
						// that count talkers or test haveTheFloor then see the disconnected
						// picture.
						this.myAddr = -32767;
						this.connected = false;
						this.awaitingFloorRelease = false;
						this.talkingAllowed = false;
						this.haveTheFloor = false;

						clearAllTalkers();
						spkrStatus = -1;

						// Throw away audio channels queues

						recvQ.abort(true);
						recvQ = null;
						xmitQ.abort();
						xmitQ = null;

						// Close the mike encoder and the speaker decoders

						mikeCodec.closeEncoder();

						for (int i = 0; i < spkrCodecs.length; i++)
						{
							spkrCodecs[i].closeDecoder();
						}
					}
					else
					{
						break;
					}

					switch (state)
					{

						// Waiting on the watchdog -- quench it and go back
						// to the disconnected state.

						case 1:
						case 8:

							quenchWatchdog();
							setState(6);
							break;

						case 2:
						case 9:
							break;

						case 3:
						case 7:

							setState(6);
							break;

						// Channel disconnected while talking -- release
						// the mike.

						case 4:
						case 5:
						case 10:
						case 11:

							setState(9);
							releaseMike();
							break;

						// Channel disconnecting from within an already
						// disconnected state -- should never happen.

						case 6:
						case 13:
							diagnostic = "Channel already disconnected in " +
								"state " + getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;

						case 12:

							setState(13);
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Mike button pressed
				case 1:

					switch (state)
					{

						// Unexpected events
						case 1:
						case 2:
						case 4:
						case 8:
						case 9:
						case 10:
						case 12:
							diagnostic = "Button pressed in state " +
								getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;

						// Request the floor
						case 3:
						case 7:
							setState(1);
							requestFloor();
							break;
							
						case 5:
							setState(4);
							break;

						// Audio is not set up yet

						case 6:
						case 13:
							setUpAudio();
							break;

						case 11:
							setState(10);
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Mike button released
				case 2:

					switch (state)
					{

						// Impossible states to be in
						case 1:
						case 2:
						case 3:
						case 7:
						case 12:

							diagnostic = "Button released in state " +
								getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;

						// Talking -- still send the last captured samples,
						// then release the mike.
						case 4:
						case 5:
						case 10:
						case 11:

							// Allows exactly one more captured batch to be sent in state 9. The
							// mike-samples branch clears the flag as soon as it uses it.
							acceptLateMikeSamples = true;
							setState(9);
							releaseMike();
							break;

						// Extra calls, just ignore
						case 6:
						case 8:
						case 9:
						case 13:

							break;

						// Unexpected state
						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Mike stopped
				case 12:
				{

					// Handle contention after we have released mike

					if (timedOutReleasingMike)
					{
						stateMessage("Ignoring AUDIO_END due to mike release timeout");
						break;
					}

					if (AudioDebug.IGNORE_MIKE_REVOKE.isEnabled())
					{
						stateMessage("Ignoring EV_MIKE_STOPPED");
						break;
					}

					Debug.swingInvokeLater(new Runnable()
					{

						public void run ()
						{
							// The VU meter is cleared on the Swing event thread rather than under
							// stateLock. mikeVUMeter must be set before any mike-stopped event.
							mikeVUMeter.clearValue();
						}
					});

					boolean endTalking = false;

					switch (state)
					{

						// Nothing to release in these states
						case 1:
						case 3:
						case 6:
						case 7:
						case 8:
						case 12:
						case 13:
							break;

						// Possible for the watchdog timer to be set in this
						// state -- make sure it is quenched.
						case 2:
						case 9:
							quenchWatchdog();
							endTalking = true;
							break;

						// Expected states -- release floor and finish
						// release from mike button process.
						case 4:
						case 5:
						case 10:
						case 11:
							endTalking = true;
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}

					if (!endTalking)
					{
						break;
					}

					if (haveTheFloor)
					{
						setState(8);
						releaseFloor();
					}
					else
					{
						// Tests the state from before this change. Leaving state 4 goes to 7, and
						// any other talking state goes to 3, unless disconnected.
						setState(!connected ? 6 : (state == 4 ? 7 : 3));
					}
					break;
				}

				// Mike samples captured
				case 10:
				{

					boolean sendSamples = false;

					switch (state)
					{

						// Not talking -- stop the mike input
						case 1:
						case 2:
						case 3:
						case 6:
						case 7:
						case 8:
						case 12:
						case 13:

							// Batches that arrive while not talking stop capture, which requires
							// engine to be non-null in these states.
							engine.stopInput();
							break;

						// Normal state, send captured data
						case 4:
						case 10:

							sendSamples = true;
							break;

						// Muted, discard captured data
						case 5:
						case 11:

							break;

						// Mike released, send only the late samples
						case 9:
							if (acceptLateMikeSamples)
							{
								acceptLateMikeSamples = false;
								sendSamples = true;
							}
							break;

						// Unexpected state.  Do not recover
						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}

					if (!sendSamples)
					{
						break;
					}

					if (haveTheFloor)
					{
						InputEvent ie = (InputEvent) eventData;
						short[] samples = ie.getData();

						// Adjust the mike peak level from the captured samples
						adjustMikePeak(samples);

// - - - silence suppression - - -

boolean suppressSilence =
	getPreferredSilenceSuppression(module.getPrefix(), module.getPreferences());

// Silence is counted only when the preference is on, no outgoing save file is open, countTalkers
// reports more than one, and the batch's volume level is under 2000. Any other batch ends the
// silent run.
if (suppressSilence &&
	(outgoingSaveStrm == null) &&
	(countTalkers(false, false) > 1) &&
	(volumeLevel(samples) < 2000))
{
	// Each sample counts as 1/8000 s. For example, a batch of 160 samples adds (1000 * 160) / 8000
	// = 20 ms.
	consecutiveSilenceMillis += (1000 * samples.length) / 8000;
}
else
{
	// Sends the held silent batch ahead of the current one, so the receiver hears one frame of the
	// silence before speech resumes.
	if (lastSuppressedSilence != null)
	{
		if (AudioDebug.SILENCE_SUPPRESSION.show())
		{
			Debug.message("end silence suppression of " +
				consecutiveSilenceMillis + " ms");
		}

		// Encode and send the last suppressed silence frame

		fireChannelData(myTalkerIdx, mikeCodec.encode(lastSuppressedSilence));
		
		// Cleared so the held batch is sent only once.
		lastSuppressedSilence = null;
	}
	
	consecutiveSilenceMillis = 0;
}

// Silent batches are still encoded and sent until more than 960 ms has built up. With 20 ms
// batches, the 48th brings the total to exactly 960, so suppression starts at the 49th.
if (consecutiveSilenceMillis > 960)
{
	// Start suppressing silence after 960 ms of it
	
	if (lastSuppressedSilence == null)
	{
		if (AudioDebug.SILENCE_SUPPRESSION.show())
		{
			Debug.message("begin silence suppression");
		}
	}

	// Hang on to the samples so that the last silent frame is sent when the
	// silence ends

	lastSuppressedSilence = automaticGainControl(samples);
							
	// Leaves the event without updating the VU meter or encoding. Only the newest suppressed batch
	// is kept, and it is sent when the silence ends.
	break;
}

// - - - end of silence suppression - - -

						updateMikeVUMeter(samples);

						// Convert audio samples to ECELP format and send them

						byte[] ecelpData =
							mikeCodec.encode(
								automaticGainControl(samples));

						fireChannelData(myTalkerIdx, ecelpData);

						if (outgoingSaveStrm != null)
						{
							writeOutgoingSaveFile(ecelpData);
						}
					}
					else
					{
						// I lost the floor, stop recording
						setState(9);
						// Losing the floor while capturing ends the talk spurt the same way a
						// button release does, but with no late batch allowed.
						releaseMike();
					}
					break;
				}

				// Watchdog timeout
				case 19:

					if (ignoreTimeOut)
					{
						stateMessage("Ignoring false time-out");
						break;
					}

					switch (state)
					{
						// Floor request timeout -- release the floor and wait
						// for the release.

						case 1:

							// State 8 is set before the release is sent, and awaitFloorRelease
							// runs while stateLock is still held.
							setState(8);
							
							if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled())
							{
								// This debug mode holds back both the floor request and its
								// release for 10 seconds.
								new LightweightTimer(new Runnable()
								{
									public void run()
									{
										stateMessage("Firing stalled AudioProtocol.FLOOR_REQUEST");
										fireChannelData((byte) 1);

										stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
										fireChannelData((byte) 2);
									}
								}).scheduleIn(10000);
							}
							else
							{
								stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
								fireChannelData((byte) 2);
							}
							
							awaitFloorRelease();
							setState(connected ? 3 : 6);
							break;

						// Mike request timeout -- release the mike

						case 2:

							// Set before releaseMike, so a mike-started event that arrives late is
							// ignored by the check in that branch.
							timedOutRequestingMike = true;
							setState(9);
							releaseMike();
							break;

						// Should never see the watchdog timer in these states

						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 10:
						case 11:
						case 12:
						case 13:

							diagnostic = "Watchdog timeout in state " +
								getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;

						// Floor release timeout, cleanly exit without strange
						// state

						case 8:

							awaitFloorRelease();
							setHaveTheFloor(false);
							final ClientInfo client = clients.getMyClient();
							removeTalker(client.getAddress());
							setState(connected ? 3 : 6);
							break;

						// Mike release timeout -- release the floor if I
						// still have it

						case 9:

							// Set so that a late mike-stopped event is ignored rather than ending
							// talking a second time.
							timedOutReleasingMike = true;
							if (haveTheFloor)
							{
								setState(8);
								releaseFloor();
							}
							else
							{
								// An idle state is chosen from the connection and talker count: 6
								// when disconnected, 3 with no talkers, otherwise 7.
								setState(!connected ? 6 :
									(countTalkers(true, false) < 1 ? 3 : 7));
							}
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Mike started
				case 11:

					// Handle contention after we have requested mike

					if (timedOutRequestingMike)
					{
						stateMessage("Ignoring AUDIO_BEGIN due to mike request " +
							"timeout");
						break;
					}

					if (AudioDebug.IGNORE_MIKE_GRANT.isEnabled())
					{
						stateMessage("Ignoring EV_MIKE_STARTED");
						break;
					}

					switch (state)
					{

						// Unexpected states -- close mike to stop capture
						// data, and issue error message.

						case 1:
						case 4:
						case 5:
						case 10:
						case 11:

							engine.stopInput();
							diagnostic = "Got AUDIO_BEGIN in " +
								getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic),
								false, formatEventHistory());
							break;

						// Waiting for the mike.  If I still have the floor,
						// start talking; otherwise release the mike.
						case 2:

							quenchWatchdog();

							if (haveTheFloor)
							{
								// State 4 when countTalkers reports any talker, 10 otherwise. The
								// mute, unmute and floor events move between the pairs 4/5 and
								// 10/11.
								setState((countTalkers(true, false) > 0) ?
									4 : 10);

								// The encoder survives between talk spurts and is only reset.
								// Disconnect closes it, so the first spurt after a reconnect opens
								// it again.
								if (mikeCodec.isEncoderOpen())
								{
									mikeCodec.resetEncoder();
								}
								else
								{
									if (!mikeCodec.openEncoder())
									{
										Debug.error(this, "updateState",
											"Cannot open encoder");
									}
								}

								if (AudioDebug.SAVE_OUTGOING.isEnabled())
								{
									openOutgoingSaveFile();
								}
							}
							else
							{
								setState(9);
								releaseMike();
							}
							break;

						// Not talking -- stop the mike input

						case 3:
						case 6:
						case 7:
						case 8:
						case 9:
						case 12:
						case 13:

							engine.stopInput();
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Mike muted
				case 9:

					switch (state)
					{
						case 4:
							AudioEngine.beep();
							setState(5);
							break;
						case 10:
							AudioEngine.beep();
							setState(11);
							break;
						case 1:
						case 2:
						case 3:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 11:
						case 12:
						case 13:

							diagnostic = "Got MIKE_MUTED in " + getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;						
						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;
            
				// Mike unmuted
				case 13:

					switch (state)
					{
						case 5:
							AudioEngine.beep();
							setState(4);
							break;
						case 11:
							AudioEngine.beep();
							setState(10);
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 12:
						case 13:

							diagnostic = "Got MIKE_UNMUTED in " + getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;						
						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Switch to telephone mode
				case 14:

					// eventData must be a Boolean for this event. Anything else throws before the
					// state is examined.
					boolean phoneMode = ((Boolean) eventData).booleanValue();

					switch (state)
					{

						// Ignore the attempt in these states

						case 1:
						case 2:
						case 4:
						case 5:
						case 6:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:

							break;

						// Expected states -- not talking

						case 3:
						case 7:

							boolean switchedOK = false;

							try
							{
								// State 12 is entered before the switch is attempted. The finally
								// block restores an idle state if the switch returns false or
								// throws.
								setState(12);
								switchedOK = switchModeToTelephone(phoneMode);
							}
							finally
							{
								if (!switchedOK)
								{
									setState(!connected ? 6 :
										(countTalkers(true, false) < 1 ?
											3 : 7));
								}
							}
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Switch back to VoIP mode
				case 15:

					boolean phoneModeEnd = ((Boolean) eventData).booleanValue();

					switch (state)
					{

						// Ignore the attempt in these states

						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 13:

							break;

						// In telephone mode

						case 12:

							// If switching back fails, the state stays at 12.
							if (switchModeToVoIP(phoneModeEnd))
							{
								setState(!connected ? 6 :
									(countTalkers(true, false) < 1 ?
										3 : 7));
							}
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Audio data received
				case 16:

					ChannelDataEvent cde = (ChannelDataEvent) eventData;

					// The command holds the talker index, offset by 64
					int cmd = cde.getCommand() & 0xff;
					// The command byte is masked to 0..255, so the index falls in -64..191. For
					// example, command 69 gives talker index 5. Anything outside all three
					// 34-entry arrays is dropped here.
					talkerIdx = cmd - 64;

					if ((talkerIdx < 0) || (talkerIdx >= talkerAddrs.length) ||
						(talkerIdx >= spkrCodecs.length) ||
						(talkerIdx >= talkerPktSizes.length))
					{
						if (AudioDebug.GENERAL.isEnabled())
						{
							Debug.message(this, "onReceive",
								"Received samples with invalid talker index " +
								talkerIdx);
						}
						break;
					}

					talkerAddr = talkerAddrs[talkerIdx];

					// -32767 marks a talker slot with no address. The same value is the "none"
					// marker for myAddr and volAckPending.
					if (talkerAddr == -32767)
					{
						if (AudioDebug.GENERAL.isEnabled())
						{
							Debug.message(this, "onReceive",
								"Received samples from an unopen audio stream");
						}
						break;
					}

					byte[] ecelpData = cde.getContents();

					if (AudioDebug.TALKER_PACKET_SIZES.isEnabled())
					{
						// Treats 18 bytes of ECELP data as 20 ms of audio. For example, 36 bytes
						// gives (36 * 20) / 18 = 40 ms. It is logged only when a talker's size
						// changes.
						int pktSize = (ecelpData.length * 20) / 18;

						if (talkerPktSizes[talkerIdx] != pktSize)
						{
							ClientInfo ci = clients.get(talkerAddr);
							String talkerName = (ci == null ? "?" :
								ci.getDisplayName());

							Debug.message("Receiving " + pktSize +
								" ms packets from " + talkerName);

							talkerPktSizes[talkerIdx] = pktSize;
						}
					}

					// Capture to the attendee server happens before the engine and echo checks, so
					// it still occurs when nothing is decoded or played.
					if (AttendeeService.isCapturingData() &&
						(attendeeServer != null))
					{
						attendeeServer.sendAudio(talkerAddr,
							ecelpData);
					}

					if ((engine == null) || !AttendeeService.isEchoingData())
					{
						break;
					}

					// Decoding happens before the mute check, so each talker's decoder sees every
					// packet even while playback is muted.
					short[] samples =
						spkrCodecs[talkerIdx].decode(ecelpData);

					if (mute || muteForSetup)
					{
						break;
					}

					spkrVUMeter.processSamples(talkerIdx, samples);

					// Only the chair sees the remote talker levels

					if (ChairProtocol.getChair(clients).isMe())
					{
						// Every matching entry gets the samples; the scan covers only the first
						// remoteTalkerCnt slots.
						for (int i = 0; i < remoteTalkerCnt; i++)
						{
							if (talkerAddr == remoteTalkerAddrs[i])
							{
								remoteTalkerVUMeters[i].processSamples(0, samples);
							}
						}
					}

					// In state 12 (telephone mode), decoded audio still drives the VU meters but
					// is not written to the engine.
					if ((state != 12) &&
						!AudioDebug.LOAD_TEST.isEnabled())
					{
						engine.write(talkerIdx, samples);
					}

					evaluateSpkrStatus();
					break;

				// Talking allowed
				case 17:

					talkingAllowed = true;
					
					switch (state)
					{

						case 1:
						case 2:
						case 4:
						case 5:
						case 6:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						
							break;

						// Not talking -- refresh button state and 
						// await user.

						case 3:
						case 7:

							refreshButtonState();
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;
            
				// Talking prohibited
				case 18:

					// My own talker entry is removed before haveTheFloor is cleared.
					if (haveTheFloor)
					{
						removeTalker(clients.getMyClient().getAddress());
						setHaveTheFloor(false);
					}

					talkingAllowed = false;
					
					switch (state)
					{

						case 1:
						case 2:
						case 6:
						case 8:
						case 9:
						case 12:
						case 13:

							break;

						// Not talking -- refresh button state and await user.
						case 3:
						case 7:

							refreshButtonState();
							break;

						// Talking -- this must be ended.
						case 4:
						case 5:
						case 10:
						case 11:
						
							setState(9);
							releaseMike();
							break;
					
						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Floor granted to me
				case 5:

					if (AudioDebug.IGNORE_FLOOR_GRANT.isEnabled())
					{
						stateMessage("Ignoring EV_FLOOR_GRANTED_ME");
						break;
					}

					// A grant that arrives while awaitFloorRelease is in progress is dropped,
					// including the talker index it carries.
					if (awaitingFloorRelease)
					{
						// Ignore floor grant event while thread blocking for
						// floor release
						break;
					}

					// Extract my talker index from event data

					floorData = (byte[]) eventData;
					// The talker index is byte 2 of the floor data, masked to 0..255. Data shorter
					// than 3 bytes gives index 0.
					myTalkerIdx =
						(floorData.length < 3 ? 0 : (int) floorData[2]&0xFF);

					// Add myself to talkers array and update my talker
					// description

					addTalker(myAddr, myTalkerIdx);
					setHaveTheFloor(true);
					updateTalkerDesc();
					
					switch (state)
					{

						// Floor requested -- now request the mike.
						case 1:

							quenchWatchdog();
							setState(2);
							requestMike();
							break;

						// Unexpected states

						case 2:
						case 3:
						case 4:
						case 5:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:

							diagnostic = "Floor granted in state " +
								getStateName(state);
							Debug.exception(this, "updateState",
								new IllegalStateException(diagnostic), false,
								formatEventHistory());
							break;

						case 6:
						case 13:
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Floor granted to another talker
				case 6:

					floorData = (byte[]) eventData;
					// Byte 0 onward of the floor data holds the talker's address as a short field.
					talkerAddr = loadShortField(floorData, 0);
					talkerIdx =
						(floorData.length < 3 ? 0 : (int) floorData[2]&0xFF);

					addTalker(talkerAddr, talkerIdx);

					switch (state)
					{
						case 1:
						case 2:
						case 4:
						case 5:
						case 6:
						case 8:
						case 9:
						case 12:
						case 13:
							break;

						case 3:
						case 7:
							setState(7);
							break;

						case 10:
							setState(4);
							break;

						case 11:
							setState(5);
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Floor revoked from me
				case 7:

					if (AudioDebug.IGNORE_FLOOR_REVOKE.isEnabled())
					{
						stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
						break;
					}

					// Clear status indicators unless I am chair

					if (!ChairProtocol.getChair(clients).isMe())
					{
						clearStatusIndicators();
					}

					// Remove myself from the talkers

					myTalkerIdx = -1;
					talkerAddr = myAddr;
										
					// Removal is skipped when my address is not among the talkers.
					if (getTalkerIndex(talkerAddr) >= 0)
					{
						removeTalker(talkerAddr);
					}

					if (haveTheFloor)
					{
						setHaveTheFloor(false);
					}

					if (awaitingFloorRelease)
					{
						awaitingFloorRelease = false;
						refreshButtonState();
					}

					switch (state)
					{
						// Waiting on the watchdog -- quench it and go back
						// to an idle state.

						case 1:
						case 8:

							quenchWatchdog();
							setState(!connected ? 6 :
								(countTalkers(true, false) < 1 ? 3 : 7));
							break;

						case 2:
						case 3:
						case 6:
						case 7:
						case 9:
						case 12:
						case 13:

							break;

						// Revoked while talking -- release the mike.

						case 4:
						case 5:
						case 10:
						case 11:

							setState(9);
							releaseMike();
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				// Floor released by another talker
				case 8:

					floorData = (byte[]) eventData;
					talkerAddr = loadShortField(floorData, 0);

					removeTalker(talkerAddr);

					// A pending volume acknowledgement for this talker is completed when that
					// talker releases the floor.
					if (talkerAddr == volAckPending)
					{
						processVolAck(talkerAddr);
					}

					switch (state)
					{
						case 1:
						case 2:
						case 3:
						case 6:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
							break;

						case 4:
							// Stays in state 4 only while countTalkers still reports more than
							// one. The talking states fall back to their "alone" form (10 or 11),
							// and state 7 falls back to 3.
							setState(countTalkers(true, false) > 1 ? 4 : 10);
							break;

						case 5:
							setState(countTalkers(true, false) > 1 ? 5 : 11);
							break;

						case 7:
							setState(countTalkers(true, false) > 1 ? 7 : 3);
							break;

						default:
							Debug.exception(this, "updateState",
								new IllegalStateException(operation), false,
								formatEventHistory());
							break;
					}
					break;

				default:
				{
					String diagnostic2 = "Invalid event index: " + event;
					Debug.exception(this, "updateState",
						new IllegalArgumentException(diagnostic2), false,
						formatEventHistory());
					break;
				}
			}
		}

		// Reported after the synchronized block has exited. An exception thrown inside the block
		// skips this call.
		Debug.lockLeave(this, "updateState", "stateLock", stateLock);
	}

}
