package com.dormelio.groupware.audio;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * AudioDebug defines the debug flags used throughout the audio room module
 * (and perhaps outside of it).
 */
public class AudioDebug
{
	/** Reports requests and handling of floor control status. */
	public static final DebugFlag FLOOR = Debug.getDebugFlag("audio.floor");

	/**
	 * Reports the transitions from one state to the next.
	 */
	public static final DebugFlag STATE = Debug.getDebugFlag("audio.state");

	/**
	 * Reports additional time-related aspects of status handling when primary
	 * status handling has been turned on with {@link #STATUS}.
	 */
	public static final DebugFlag BACKLOG = Debug.getDebugFlag("audio.backlog");

	/** Reports various audio statistics at regular intervals. */
	public static final DebugFlag STATS = Debug.getDebugFlag("audio.stats");

	/** Reports various load test events. */
	public static final DebugFlag LOAD_TEST = Debug.getDebugFlag("audio.loadTest");

	/**
	 * Makes the room suppress the actual output of captured audio samples to the
	 * speaker but continues to transmit them.
	 */
	public static final DebugFlag SUPPRESS_SPKR_OUTPUT =
	        Debug.getDebugFlag("audio.suppressSpkrOutput");

	/**
	 * Makes the audio room ignore altered gain control settings on the microphone
	 * input line.
	 */
	public static final DebugFlag NO_GAIN_CTRL_SIMULATION =
	        Debug.getDebugFlag("audio.noGainCtrlSimulation");

	/**
	 * Makes the audio room ignore altered volume control settings on the speaker
	 * output line.
	 */
	public static final DebugFlag NO_VOL_CTRL_SIMULATION =
	        Debug.getDebugFlag("audio.noVolCtrlSimulation");

	/** Logs the audio sample rates in use. */
	public static final DebugFlag LOG_SAMPLE_RATE =
	        Debug.getDebugFlag("audio.logSampleRate");

	/**
	 * Flag looked up under the name "audio.exl". As with every flag here, only the string passed
	 * to Debug.getDebugFlag identifies it, so renaming the field leaves the debug name unchanged,
	 * but editing the string does not. All flags are static finals, so they are fetched once, when
	 * AudioDebug is first loaded.
	 */
	public static final DebugFlag EXL = Debug.getDebugFlag("audio.exl");

	/**
	 * Turns on diagnostics reporting for native operations.
	 */
	public static final DebugFlag NATIVE = Debug.getDebugFlag("audio.native");

	/**
	 * Flag looked up under "audio.gain". It is separate from NO_GAIN_CTRL_SIMULATION, which uses
	 * its own name "audio.noGainCtrlSimulation", so turning one on does not turn on the other.
	 */
	public static final DebugFlag GAIN = Debug.getDebugFlag("audio.gain");

	/** Simulates local loopback test for acoustic echo cancellation testing. */
	public static final DebugFlag ECHO = Debug.getDebugFlag("audio.echo");

	/** Reports adjusted channel volume settings. */
	public static final DebugFlag VOL_ADJ = Debug.getDebugFlag("audio.volAdj");

	/**
	 * Reports audio compression operations for each round trip of the call to
	 * the encoders and decoders.
	 */
	public static final DebugFlag TALKER_PACKET_SIZES =
	        Debug.getDebugFlag("audio.talkerPacketSizes");

	/**
	 * Suppresses all microphone volume and gain control changes at the room
	 * volume level for any received messages. This only affects processing of
	 * messages and does not affect the ability to locally change the volume.
	 */
	public static final DebugFlag TELEPHONY_VOLUME =
	        Debug.getDebugFlag("audio.telVol");

	/**
	 * This supresses the first info messsge from the Telephony audio integration
	 * and possibly others.
	 */
	public static final DebugFlag TELEPHONY_NO_INFO =
	        Debug.getDebugFlag("audio.telNoInfo");

	/**
	 * This enables the optimization code for minimizing the audio data packet
	 * size while maximizing the packet repetition rate (while limiting the
	 * bandwidth).
	 */
	public static final DebugFlag PACKET_SIZE_OPTIMIZER =
	        Debug.getDebugFlag("audio.packetSizeOptimizer");

	/**
	 * Reports when the request to obtain the local floor is intentionally
	 * delayed to simulate slow networks.
	 */
	public static final DebugFlag DELAY_FLOOR_REQUEST =
	        Debug.getDebugFlag("audio.delayFloorRequest");

	/**
	 * Ignores the {@link AudioProtocol#FLOOR_GRANT} message from the server.
	 */
	public static final DebugFlag IGNORE_FLOOR_GRANT =
	        Debug.getDebugFlag("audio.ignoreFloorGrant");

	/**
	 * Reports when a failure to obtain the local floor is intentionally injected
	 * to shake out recovery bugs due to intermittent network failure.
	 */
	public static final DebugFlag DENY_FLOOR_REQUEST =
	        Debug.getDebugFlag("audio.denyFloorRequest");

	/**
	 * Ignores the {@link AudioProtocol#FLOOR_REVOKE} message from the server.
	 */
	public static final DebugFlag IGNORE_FLOOR_REVOKE =
	        Debug.getDebugFlag("audio.ignoreFloorRevoke");

	/**
	 * Reports when the release of the local floor is intentionally delayed to
	 * simulate slow networks.
	 *
	 * @see #DELAY_FLOOR_REQUEST
	 */
	public static final DebugFlag DELAY_FLOOR_RELEASE =
	        Debug.getDebugFlag("audio.delayFloorRelease");

	/**
	 * Reports when a release of the local floor is intentionally suppressed to
	 * simulate failure in the network.
	 *
	 * @see #SUPPRESS_FLOOR_REQUEST
	 */
	public static final DebugFlag SUPPRESS_FLOOR_RELEASE =
	        Debug.getDebugFlag("audio.suppressFloorRelease");

	/**
	 * Ignores the {@link AudioProtocol#STATUS_REQ} message from the server.
	 */
	public static final DebugFlag IGNORE_STATUS_REQ =
	        Debug.getDebugFlag("audio.ignoreStatusReq");

	/**
	 * Reports requests and handling of status requests from the server.
	 */
	public static final DebugFlag STATUS = Debug.getDebugFlag("audio.status");

	/**
	 * Reports when the local acquiring of the microphone is
	 * intentionally delayed to simulate slow networks.
	 */
	public static final DebugFlag DELAY_MIKE_REQUEST =
	        Debug.getDebugFlag("audio.delayMikeRequest");

	/**
	 * Reports when a failure to acquire the local microphone is intentionally
	 * injected to shake out recovery bugs due to intermittent network failure.
	 */
	public static final DebugFlag DENY_MIKE_REQUEST =
	        Debug.getDebugFlag("audio.denyMikeRequest");

	/**
	 * Reports when the release of the local microphone is intentionally delayed
	 * to simulate slow networks.
	 *
	 * @see #DELAY_MIKE_REQUEST
	 */
	public static final DebugFlag DELAY_MIKE_RELEASE =
	        Debug.getDebugFlag("audio.delayMikeRelease");

	/**
	 * Forces stalling of a floor request.
	 */
	public static final DebugFlag STALL_FLOOR_REQUEST =
	        Debug.getDebugFlag("audio.stallFloorRequest");

	/**
	 * Reports when a request to obtain the local floor is intentionally
	 * suppressed to cause a failure in the request.
	 *
	 * @see #SUPPRESS_FLOOR_RELEASE
	 */
	public static final DebugFlag SUPPRESS_FLOOR_REQUEST =
	        Debug.getDebugFlag("audio.suppressFloorRequest");

	/**
	 * Forces stalling of a floor release.
	 */
	public static final DebugFlag STALL_FLOOR_RELEASE =
	        Debug.getDebugFlag("audio.stallFloorRelease");

	/**
	 * Forces stalling of a microphone request.
	 */
	public static final DebugFlag STALL_MIKE_REQUEST =
	        Debug.getDebugFlag("audio.stallMikeRequest");

	/**
	 * Reports when a request to acquire the local microphone is intentionally
	 * suppressed to simulate failure in the network.
	 *
	 * @see #SUPPRESS_MIKE_RELEASE
	 */
	public static final DebugFlag SUPPRESS_MIKE_REQUEST =
	        Debug.getDebugFlag("audio.suppressMikeRequest");

	/**
	 * Forces stalling of a microphone release.
	 */
	public static final DebugFlag STALL_MIKE_RELEASE =
	        Debug.getDebugFlag("audio.stallMikeRelease");

	/**
	 * Ignores the microphone grant message from the server.
	 */
	public static final DebugFlag IGNORE_MIKE_GRANT =
	        Debug.getDebugFlag("audio.ignoreMikeGrant");

	/**
	 * Ignores the microphone revoke message from the server.
	 */
	public static final DebugFlag IGNORE_MIKE_REVOKE =
	        Debug.getDebugFlag("audio.ignoreMikeRevoke");

	/**
	 * Reports when a release of the local microphone is intentionally
	 * suppressed to simulate failure in the network.
	 */
	public static final DebugFlag SUPPRESS_MIKE_RELEASE =
	        Debug.getDebugFlag("audio.suppressMikeRelease");

	/**
	 * General audio diagnostics.
	 */
	public static final DebugFlag GENERAL = Debug.getDebugFlag("audio");

	/**
	 * Saves the outgoing audio data.
	 */
	public static final DebugFlag SAVE_OUTGOING =
	        Debug.getDebugFlag("audio.saveOutgoing");

	/**
	 * Turns on silence suppression when capturing audio from the microphone to
	 * conserve bandwidth by not transmitting known silence.
	 */
	public static final DebugFlag SILENCE_SUPPRESSION =
	        Debug.getDebugFlag("audio.silenceSuppression");

	/**
	 * Displays a histogram of the current packet distribution relative to any
	 * sequence gaps.
	 */
	public static final DebugFlag HISTOGRAM = Debug.getDebugFlag("audio.histogram");

	/**
	 * Private constructor. AudioDebug is intended to be an abstraction of a name
	 * space.
	 */
	private AudioDebug()
	{
	}
}
