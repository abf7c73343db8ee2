package com.dormelio.groupware.audio;

import com.dormelio.util.DebugFlag;

/**
 * Container for debug flags used by the audio plugin.
 */
public class AudioDebug
{
    /**
     * General plugin message backlog logging.
     */
    public static final DebugFlag BACKLOG = DebugFlag.get("audio.backlog");

    /**
     * Inject a delay before a floor release is initiated.
     */
    public static final DebugFlag DELAY_FLOOR_RELEASE =
        DebugFlag.get("audio.delayFloorRelease");

    /**
     * Stall a floor-release thread.
     */
    public static final DebugFlag STALL_FLOOR_RELEASE =
        DebugFlag.get("audio.stallFloorRelease");

    /**
     * Suppress the sending of a floor-release message.
     */
    public static final DebugFlag SUPPRESS_FLOOR_RELEASE =
        DebugFlag.get("audio.suppressFloorRelease");

    /**
     * Inject a delay before a floor request is initiated.
     */
    public static final DebugFlag DELAY_FLOOR_REQUEST =
        DebugFlag.get("audio.delayFloorRequest");

    /**
     * Stall a floor-request thread.
     */
    public static final DebugFlag STALL_FLOOR_REQUEST =
        DebugFlag.get("audio.stallFloorRequest");

    /**
     * Suppress the sending of a floor-request message.
     */
    public static final DebugFlag SUPPRESS_FLOOR_REQUEST =
        DebugFlag.get("audio.suppressFloorRequest");

    /**
     * Inject a delay before a mike release is initiated.
     */
    public static final DebugFlag DELAY_MIKE_RELEASE =
        DebugFlag.get("audio.delayMikeRelease");

    /**
     * Stall a mike-release thread.
     */
    public static final DebugFlag STALL_MIKE_RELEASE =
        DebugFlag.get("audio.stallMikeRelease");

    /**
     * Suppress the sending of a mike-release message.
     */
    public static final DebugFlag SUPPRESS_MIKE_RELEASE =
        DebugFlag.get("audio.suppressMikeRelease");

    /**
     * Inject a delay before a mike request is initiated.
     */
    public static final DebugFlag DELAY_MIKE_REQUEST =
        DebugFlag.get("audio.delayMikeRequest");

    /**
     * Stall a mike-request thread.
     */
    public static final DebugFlag STALL_MIKE_REQUEST =
        DebugFlag.get("audio.stallMikeRequest");

    /**
     * Suppress the sending of a mike-request message.
     */
    public static final DebugFlag SUPPRESS_MIKE_REQUEST =
        DebugFlag.get("audio.suppressMikeRequest");

    /**
     * Ignore a floor request.
     */
    public static final DebugFlag DENY_FLOOR_REQUEST =
        DebugFlag.get("audio.denyFloorRequest");

    /**
     * Ignore a mike request.
     */
    public static final DebugFlag DENY_MIKE_REQUEST =
        DebugFlag.get("audio.denyMikeRequest");

    /**
     * Ignore floor grant message.
     */
    public static final DebugFlag IGNORE_FLOOR_GRANT =
        DebugFlag.get("audio.ignoreFloorGrant");

    /**
     * Ignore floor revoke message.
     */
    public static final DebugFlag IGNORE_FLOOR_REVOKE =
        DebugFlag.get("audio.ignoreFloorRevoke");

    /**
     * Ignore mike grant message.
     */
    public static final DebugFlag IGNORE_MIKE_GRANT =
        DebugFlag.get("audio.ignoreMikeGrant");

    /**
     * Ignore mike revoke message.
     */
    public static final DebugFlag IGNORE_MIKE_REVOKE =
        DebugFlag.get("audio.ignoreMikeRevoke");

    /**
     * Ignore status request from a client.
     */
    public static final DebugFlag IGNORE_STATUS_REQ =
        DebugFlag.get("audio.ignoreStatusReq");

    /**
     * Relay outgoing audio back to ourself.
     */
    public static final DebugFlag ECHO =
        DebugFlag.get("audio.echo");

    /**
     * Aggressive floor request/release cycling.
     */
    public static final DebugFlag EXL =
        DebugFlag.get("audio.exl");

    /**
     * Dump floor debugging data.
     *
     * @see    com.dormelio.groupware.audio.AudioProtocol#FLOOR_REQUEST
     * @see    com.dormelio.groupware.audio.AudioProtocol#FLOOR_GRANT
     * @see    com.dormelio.groupware.audio.AudioProtocol#FLOOR_REVOKE
     * @see    com.dormelio.groupware.audio.AudioProtocol#FLOOR_RELEASE
     */
    public static final DebugFlag FLOOR =
        DebugFlag.get("audio.floor");

    /**
     * Gain control debug messages.
     */
    public static final DebugFlag GAIN =
        DebugFlag.get("audio.gain");

    /**
     * General debugging.
     */
    public static final DebugFlag GENERAL =
        DebugFlag.get("audio");

    /**
     * Collect (and possibly dump) volume-level (histogram) data in the capture
     * processor.
     */
    public static final DebugFlag HISTOGRAM =
        DebugFlag.get("audio.histogram");

    /**
     * Diagnostic users stress-testing the media driver.
     */
    public static final DebugFlag LOAD_TEST =
        DebugFlag.get("audio.loadTest");

    /**
     * Emit a message indicating the capture and playback sample rates.
     */
    public static final DebugFlag LOG_SAMPLE_RATE =
        DebugFlag.get("audio.logSampleRate");

    /**
     * Log some times during plugin shutdown.
     */
    public static final DebugFlag LOG_SHUTDOWN =
        DebugFlag.get("audio.logShutdown");

    /**
     * Monitor native player/recorder.
     */
    public static final DebugFlag NATIVE =
        DebugFlag.get("audio.native");

    /**
     * Disable simulated gain control.
     */
    public static final DebugFlag NO_GAIN_CTRL_SIMULATION =
        DebugFlag.get("audio.noGainCtrlSimulation");

    /**
     * Disable simulated volume control.
     */
    public static final DebugFlag NO_VOL_CTRL_SIMULATION =
        DebugFlag.get("audio.noVolCtrlSimulation");

    /**
     * Emit periodic packet-size optimizer messages.
     */
    public static final DebugFlag PACKET_SIZE_OPTIMIZER =
        DebugFlag.get("audio.packetSizeOptimizer");

    /**
     * Dump changes to audio plugin parameters.
     */
    public static final DebugFlag PARAMETERS =
        DebugFlag.get("audio.parameters");

    /**
     * Save uncompressed, outgoing audio.
     */
    public static final DebugFlag SAVE_OUTGOING =
        DebugFlag.get("audio.saveOutgoing");

    /**
     * Messages related to silence suppression.
     */
    public static final DebugFlag SILENCE_SUPPRESSION =
        DebugFlag.get("audio.silenceSuppression");

    /**
     * General audio state-transition messages.
     */
    public static final DebugFlag STATE =
        DebugFlag.get("audio.state");

    /**
     * Dump audio statistics.
     */
    public static final DebugFlag STATS =
        DebugFlag.get("audio.stats");

    /**
     * Dump information about the audio status and related notifications.
     */
    public static final DebugFlag STATUS =
        DebugFlag.get("audio.status");

    /**
     * Suppress speaker output.
     */
    public static final DebugFlag SUPPRESS_SPKR_OUTPUT =
        DebugFlag.get("audio.suppressSpkrOutput");

    /**
     * Talker packet sizes.
     *
     * @see    com.dormelio.groupware.audio.AudioProtocol#AUDIO_DATA
     */
    public static final DebugFlag TALKER_PACKET_SIZES =
        DebugFlag.get("audio.talkerPacketSizes");

    /**
     * Alerting messages related to telephony.
     */
    public static final DebugFlag TELEPHONY_ALERT_INFO =
        DebugFlag.get("audio.telAlertInfo");

    /**
     * Additional "no telephone audio available" information.
     */
    public static final DebugFlag TELEPHONY_NO_INFO =
        DebugFlag.get("audio.telNoInfo");

    /**
     * Telephony volume messages.
     */
    public static final DebugFlag TELEPHONY_VOLUME =
        DebugFlag.get("audio.telVol");

    /**
     * Use wave audio playback.
     */
    public static final DebugFlag USE_WAVE_AUDIO =
        DebugFlag.get("audio.useWaveAudio");

    /**
     * Log microphone volume adjustments.
     */
    public static final DebugFlag VOL_ADJ =
        DebugFlag.get("audio.volAdj");

    /**
     * Show the echo canceller metrics.
     */
    public static final DebugFlag AECMETRICS =
        DebugFlag.get("audio.aecMetrics");

    /**
     * Log clipped microphone samples.
     */
    public static final DebugFlag CLIPPING =
        DebugFlag.get("audio.clipping");

    /**
     * Log the input and output latency.
     */
    public static final DebugFlag LATENCY =
        DebugFlag.get("audio.latency");

    /**
     * Use the legacy audio processing instead of WebRTC.
     */
    public static final DebugFlag LEGACYOVERRIDE =
        DebugFlag.get("audio.legacyOverride");

    /**
     * Turn the WebRTC noise suppression off.
     */
    public static final DebugFlag NS_OFF =
        DebugFlag.get("audio.nsOff");

    /**
     * Use the linear (old) gain scale.
     */
    public static final DebugFlag OLDGAIN =
        DebugFlag.get("audio.oldGain");

    /**
     * Turn the peak reducer off.
     */
    public static final DebugFlag PEAKREDUCER_OFF =
        DebugFlag.get("audio.peakReducerOff");

    /**
     * Log speaking events.
     */
    public static final DebugFlag SPEAKING =
        DebugFlag.get("audio.speaking");

    /**
     * Use the square gain scale.
     */
    public static final DebugFlag SQUAREGAIN =
        DebugFlag.get("audio.squareGain");

    /**
     * Log speaker volume changes.
     */
    public static final DebugFlag VOLUME =
        DebugFlag.get("audio.volume");

    /**
     * Record the WebRTC debug data.
     */
    public static final DebugFlag WEBRTC_DEBUG_RECORD =
        DebugFlag.get("audio.webrtcDebugRecord");

    /**
     * Override the latency WebRTC is given.
     */
    public static final DebugFlag WEBRTC_OVERRIDE_LATENCY =
        DebugFlag.get("audio.webrtcOverrideLatency");

    /**
     * Show the echo WebRTC estimates.
     */
    public static final DebugFlag WEBRTC_SHOWECHO =
        DebugFlag.get("audio.webrtcShowEcho");

    /**
     * Make constructor private so that this class can not be instantiated
     * or extended.
     */
    private AudioDebug()
    {
    }
}
