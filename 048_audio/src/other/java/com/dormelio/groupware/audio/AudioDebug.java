package com.dormelio.groupware.audio;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * This is a collection of <code>Debug</code> flags
 * for the audio subsystem.
 * <p>
 * All available debug flag categories in the audio subsystem
 * are defined in this file, to make them all easy to find
 * in one place.
 */

@SuppressWarnings("ALL")

public class AudioDebug
{
    //-------------------------------------------------------------------------
    // general

    /**
     * General output for the whole audio subsystem.
     */
    public static final DebugFlag GENERAL = Debug.getDebugFlag( "audio" );

    //-------------------------------------------------------------------------
    // gain

    /**
     * Information about gain control.
     */
    public static final DebugFlag GAIN = Debug.getDebugFlag( "audio.gain" );

    /**
     * Turn off gain control simulation.
     */
    public static final DebugFlag NO_GAIN_CTRL_SIMULATION =
        Debug.getDebugFlag( "audio.noGainCtrlSimulation" );

    /**
     * Turn off volume control simulation.
     */
    public static final DebugFlag NO_VOL_CTRL_SIMULATION =
        Debug.getDebugFlag( "audio.noVolCtrlSimulation" );


    //-------------------------------------------------------------------------
    // incoming audio

    /**
     * Audio reception and playback.
     */
    public static final DebugFlag ECHO = Debug.getDebugFlag( "audio.echo" );

    /**
     * Related to floor updates from server.
     */
    public static final DebugFlag FLOOR = Debug.getDebugFlag( "audio.floor" );

    /**
     * Show backlog information for the client receiver.
     */
    public static final DebugFlag BACKLOG = Debug.getDebugFlag( "audio.backlog" );

    /**
     * Save outgoing audio data.
     */
    public static final DebugFlag SAVE_OUTGOING =
        Debug.getDebugFlag( "audio.saveOutgoing" );

    /**
     * Suppress audio output to the speakers.
     */
    public static final DebugFlag SUPPRESS_SPKR_OUTPUT =
        Debug.getDebugFlag( "audio.suppressSpkrOutput" );

    /**
     * Ignore floor grants from the server.
     */
    public static final DebugFlag IGNORE_FLOOR_GRANT =
        Debug.getDebugFlag( "audio.ignoreFloorGrant" );

    /**
     * Ignore floor revokes from the server.
     */
    public static final DebugFlag IGNORE_FLOOR_REVOKE =
        Debug.getDebugFlag( "audio.ignoreFloorRevoke" );

    // -------------------------------------------------------------------------
    // outgoing audio

    /**
     * Enable/disable histogram processing.
     */
    public static final DebugFlag HISTOGRAM = Debug.getDebugFlag( "audio.histogram" );

    /**
     * Ignore mike grants from the server.
     */
    public static final DebugFlag IGNORE_MIKE_GRANT =
        Debug.getDebugFlag( "audio.ignoreMikeGrant" );

    /**
     * Ignore mike revokes from the server.
     */
    public static final DebugFlag IGNORE_MIKE_REVOKE =
        Debug.getDebugFlag( "audio.ignoreMikeRevoke" );

    /**
     * Ignore status requests from the server.
     */
    public static final DebugFlag IGNORE_STATUS_REQ =
        Debug.getDebugFlag( "audio.ignoreStatusReq" );

    /**
     * Forces all mike requests to be denied.
     */
    public static final DebugFlag DENY_MIKE_REQUEST =
        Debug.getDebugFlag( "audio.denyMikeRequest" );

    /**
     * Stall before sending off a mike request to the server for a user.
     */
    public static final DebugFlag STALL_MIKE_REQUEST =
        Debug.getDebugFlag( "audio.stallMikeRequest" );

    /**
     * Delay before sending off a mike request to the server for a user.
     */
    public static final DebugFlag DELAY_MIKE_REQUEST =
        Debug.getDebugFlag( "audio.delayMikeRequest" );

    /**
     * Simulate a suppressed mike request.
     */
    public static final DebugFlag SUPPRESS_MIKE_REQUEST =
        Debug.getDebugFlag( "audio.suppressMikeRequest" );

    /**
     * Stall before sending off a mike release to the server for a user.
     */
    public static final DebugFlag STALL_MIKE_RELEASE =
        Debug.getDebugFlag( "audio.stallMikeRelease" );

    /**
     * Delay before sending off a mike release to the server for a user.
     */
    public static final DebugFlag DELAY_MIKE_RELEASE =
        Debug.getDebugFlag( "audio.delayMikeRelease" );

    /**
     * Simulate a suppressed mike release.
     */
    public static final DebugFlag SUPPRESS_MIKE_RELEASE =
        Debug.getDebugFlag( "audio.suppressMikeRelease" );

    /**
     * Volume adjustment.
     */
    public static final DebugFlag VOL_ADJ = Debug.getDebugFlag( "audio.volAdj" );

    /**
     * Debug the silence suppression.
     */
    public static final DebugFlag SILENCE_SUPPRESSION =
        Debug.getDebugFlag( "audio.silenceSuppression" );

    //-------------------------------------------------------------------------
    // floor

    /**
     * Log the sample rate.
     */
    public static final DebugFlag LOG_SAMPLE_RATE =
        Debug.getDebugFlag( "audio.logSampleRate" );

    /**
     * Simulate a suppressed floor request.
     */
    public static final DebugFlag SUPPRESS_FLOOR_REQUEST =
        Debug.getDebugFlag( "audio.suppressFloorRequest" );

    /**
     * Stall before sending off a floor request to the server for a user.
     */
    public static final DebugFlag STALL_FLOOR_REQUEST =
        Debug.getDebugFlag( "audio.stallFloorRequest" );

    /**
     * Forces all floor requests to be denied.
     */
    public static final DebugFlag DENY_FLOOR_REQUEST =
        Debug.getDebugFlag( "audio.denyFloorRequest" );

    /**
     * Delay before sending off a floor request to the server for a user.
     */
    public static final DebugFlag DELAY_FLOOR_REQUEST =
        Debug.getDebugFlag( "audio.delayFloorRequest" );

    /**
     * Delay before sending off a floor release to the server for a user.
     */
    public static final DebugFlag DELAY_FLOOR_RELEASE =
        Debug.getDebugFlag( "audio.delayFloorRelease" );

    /**
     * Stall before sending off a floor release to the server for a user.
     */
    public static final DebugFlag STALL_FLOOR_RELEASE =
        Debug.getDebugFlag( "audio.stallFloorRelease" );

    /**
     * Simulate a suppressed floor release.
     */
    public static final DebugFlag SUPPRESS_FLOOR_RELEASE =
        Debug.getDebugFlag( "audio.suppressFloorRelease" );

    //-------------------------------------------------------------------------
    // other

    /**
     * Dump state changes in the audio subsystem.
     */
    public static final DebugFlag STATE = Debug.getDebugFlag( "audio.state" );

    /**
     * Dump status information for the audio subsystem.
     */
    public static final DebugFlag STATUS = Debug.getDebugFlag( "audio.status" );

    /**
     * Dump diagnostic statistics.
     */
    public static final DebugFlag STATS = Debug.getDebugFlag( "audio.stats" );

    /**
     * Native audio library activity.
     */
    public static final DebugFlag NATIVE = Debug.getDebugFlag( "audio.native" );

    /**
     * Audio client load test.
     */
    public static final DebugFlag LOAD_TEST =
        Debug.getDebugFlag( "audio.loadTest" );

    // -------------------------------------------------------------------------
    // construction

    /**
     * Constructor is private to make this a non-instantiable pure "utility"
     * class.
     */
    private AudioDebug()
    {
    }
}
