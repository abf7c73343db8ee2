package com.dormelio.groupware.audio;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * This class contains debug flags for the audio channel.
 *
 */
public class AudioDebug
{
	/** Messages about audio codecs being reset, opens/closes, etc. */
	public static final DebugFlag CODEC = Debug.getDebugFlag(
			"audio.codec" //$NON-NLS-1$
		);

	/** Extra message traps showing how long each call to codec.encode() is taking. */
	public static final DebugFlag CODEC_TIME = Debug.getDebugFlag(
			"audio.codecTime" //$NON-NLS-1$
		);
	
	/** Messages about audio coding/decoding of audio samples data. */
	public static final DebugFlag CODING = Debug.getDebugFlag(
			"audio.coding" //$NON-NLS-1$
		);
	
	/**
	 * If this flag is enabled, then an explicit delay is inserted between the
	 * processing of a floor release and the actual issuance of the floor
	 * release command by the client.
	 */
	public static final DebugFlag DELAY_FLOOR_RELEASE = Debug.getDebugFlag(
			"audio.delayFloorRelease" //$NON-NLS-1$
		);
	
	/**
	 * If this flag is enabled, then an explicit delay is inserted between the
	 * processing of a floor request and the actual issuance of the floor
	 * request command by the client.
	 */
	public static final DebugFlag DELAY_FLOOR_REQUEST = Debug.getDebugFlag(
			"audio.delayFloorRequest" //$NON-NLS-1$
		);

	/**
	 * If this flag is enabled, then an explicit delay is inserted between the
	 * processing of a mike release and the actual issuance of the mike
	 * release command by the client.
	 */
	public static final DebugFlag DELAY_MIKE_RELEASE = Debug.getDebugFlag(
			"audio.delayMikeRelease" //$NON-NLS-1$
		);
	
	/**
	 * If this flag is enabled, then an explicit delay is inserted between the
	 * processing of a mike request and the actual issuance of the mike
	 * request command by the client.
	 */
	public static final DebugFlag DELAY_MIKE_REQUEST = Debug.getDebugFlag(
			"audio.delayMikeRequest" //$NON-NLS-1$
		);

	/**
	 * The client will automatically deny a floor request message it
	 * receives from the server. This flag is used to exercise code paths
	 * for dealing with failed floor requests.
	 */
	public static final DebugFlag DENY_FLOOR_REQUEST = Debug.getDebugFlag(
			"audio.denyFloorRequest" //$NON-NLS-1$
		);

	/**
	 * The client will automatically deny a mike request message it
	 * receives from the server. This flag is used to exercise code paths
	 * for dealing with failed mike requests.
	 */
	public static final DebugFlag DENY_MIKE_REQUEST = Debug.getDebugFlag(
			"audio.denyMikeRequest" //$NON-NLS-1$
		);
	
	/** Echoes captured sampled data back to the server. */
	public static final DebugFlag ECHO = Debug.getDebugFlag(
			"audio.echo" //$NON-NLS-1$
		);

	/**
	 * Mostly low-level messages about audio floor requests, revocations,
	 * etc.
	 */
	public static final DebugFlag FLOOR = Debug.getDebugFlag(
			"audio.floor" //$NON-NLS-1$
		);

	/** Show messages about mic gain settings and debugging. */
	public static final DebugFlag GAIN = Debug.getDebugFlag(
			"audio.gain" //$NON-NLS-1$
		);
	
	/** Show general audio information and traps. */
	public static final DebugFlag GENERAL = Debug.getDebugFlag(
			"audio" //$NON-NLS-1$
		);
	
	/**
	 * If this flag is enabled, then floor grant messages received by the
	 * client are ignored.
	 */
	public static final DebugFlag IGNORE_FLOOR_GRANT = Debug.getDebugFlag(
			"audio.ignoreFloorGrant" //$NON-NLS-1$
		);

	/**
	 * If this flag is enabled, then floor revocation messages received by
	 * the client are ignored.
	 */
	public static final DebugFlag IGNORE_FLOOR_REVOKE = Debug.getDebugFlag(
			"audio.ignoreFloorRevoke" //$NON-NLS-1$
		);

	/**
	 * If this flag is enabled, then mike grant messages received by the
	 * client are ignored.
	 */
	public static final DebugFlag IGNORE_MIKE_GRANT = Debug.getDebugFlag(
			"audio.ignoreMikeGrant" //$NON-NLS-1$
		);
	
	/**
	 * If this flag is enabled, then mike revocation messages received by
	 * the client are ignored.
	 */
	public static final DebugFlag IGNORE_MIKE_REVOKE = Debug.getDebugFlag(
			"audio.ignoreMikeRevoke" //$NON-NLS-1$
		);
	
	/** Show error/warning messages from native layer. */
	public static final DebugFlag NATIVE = Debug.getDebugFlag(
			"audio.native" //$NON-NLS-1$
		);
	
	/** Save all sampled audio data sent to the server. */
	public static final DebugFlag SAVE_OUTGOING = Debug.getDebugFlag(
			"audio.saveOutgoing" //$NON-NLS-1$
		);
	
	/** Simulates a known fault during PTT sessions. */
	public static final DebugFlag SIMULATE_BUG_2908 = Debug.getDebugFlag(
			"audio.simulateBug2908" //$NON-NLS-1$
		);
	
	/**
	 * If this flag is enabled, then a long explicit delay is inserted
	 * between the processing of a mike release and the actual issuance of
	 * the mike release command by the client.
	 */
	public static final DebugFlag STALL_MIKE_RELEASE = Debug.getDebugFlag(
			"audio.stallMikeRelease" //$NON-NLS-1$
		);

	/**
	 * If this flag is enabled, then a long explicit delay is inserted
	 * between the processing of a mike request and the actual issuance of
	 * the mike request command by the client.
	 */
	public static final DebugFlag STALL_MIKE_REQUEST = Debug.getDebugFlag(
			"audio.stallMikeRequest" //$NON-NLS-1$
		);

	/** Debug output related to state transitions within the audio framework. */
	public static final DebugFlag STATE = Debug.getDebugFlag("audio.state");

	/**
	 * If this flag is enabled, then no floor release message is sent to
	 * the server from the client, even if the client cancels a pending
	 * request.
	 */
	public static final DebugFlag SUPPRESS_FLOOR_RELEASE = Debug.getDebugFlag(
			"audio.suppressFloorRelease" //$NON-NLS-1$
		);
	
	/**
	 * If this flag is enabled, then no floor request message is sent to
	 * the server from the client.
	 */
	public static final DebugFlag SUPPRESS_FLOOR_REQUEST = Debug.getDebugFlag(
			"audio.suppressFloorRequest" //$NON-NLS-1$
		);
	
	/**
	 * If this flag is enabled, then no mike release message is sent to
	 * the server from the client, even if the client cancels a pending
	 * request.
	 */
	public static final DebugFlag SUPPRESS_MIKE_RELEASE = Debug.getDebugFlag(
			"audio.suppressMikeRelease" //$NON-NLS-1$
		);
	
	/**
	 * If this flag is enabled, then no mike request message is sent to
	 * the server from the client.
	 */
	public static final DebugFlag SUPPRESS_MIKE_REQUEST = Debug.getDebugFlag(
			"audio.suppressMikeRequest" //$NON-NLS-1$
		);
	
	/** Prevent instantiation of this class. */
	private AudioDebug()
	{
	}
}
