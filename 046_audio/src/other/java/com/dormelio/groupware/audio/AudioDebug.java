/*
 * Declares the named debug flags for the audio components as constants; each is obtained once,
 * when the class is initialized, by passing a key string to DebugFlag.get. Every key starts with
 * "audio" and most add a dotted suffix in camel case. The private constructor keeps the class from
 * being instantiated, so the flags are only reached through the static fields.
 */
package com.dormelio.groupware.audio;

import com.dormelio.util.DebugFlag;

/**
 * Debug flags for the audio components.
 */
public class AudioDebug
{
    /**
     * Each field is public static final and set once from DebugFlag.get. The key string, not the
     * field name, is what gets passed, so renaming a field keeps its key, while editing a string
     * changes which flag the field receives.
     */
    public static final DebugFlag BACKLOG = DebugFlag.get("audio.backlog");
    /**
     * The floor and mike flags form a grid. Floor and mike each have DELAY, STALL and SUPPRESS
     * variants for request and release, DENY for request only, and IGNORE for grant and revoke.
     */
    public static final DebugFlag DELAY_FLOOR_RELEASE = DebugFlag.get("audio.delayFloorRelease");
    public static final DebugFlag DELAY_FLOOR_REQUEST = DebugFlag.get("audio.delayFloorRequest");
    public static final DebugFlag DELAY_MIKE_RELEASE = DebugFlag.get("audio.delayMikeRelease");
    public static final DebugFlag DELAY_MIKE_REQUEST = DebugFlag.get("audio.delayMikeRequest");
    public static final DebugFlag DENY_FLOOR_REQUEST = DebugFlag.get("audio.denyFloorRequest");
    public static final DebugFlag DENY_MIKE_REQUEST = DebugFlag.get("audio.denyMikeRequest");
    public static final DebugFlag ECHO = DebugFlag.get("audio.echo");
    public static final DebugFlag EXL = DebugFlag.get("audio.exl");
    public static final DebugFlag FLOOR = DebugFlag.get("audio.floor");
    public static final DebugFlag GAIN = DebugFlag.get("audio.gain");
    /**
     * GENERAL alone uses the bare key "audio", with no dotted suffix.
     */
    public static final DebugFlag GENERAL = DebugFlag.get("audio");
    public static final DebugFlag HISTOGRAM = DebugFlag.get("audio.histogram");
    public static final DebugFlag IGNORE_FLOOR_GRANT = DebugFlag.get("audio.ignoreFloorGrant");
    public static final DebugFlag IGNORE_FLOOR_REVOKE = DebugFlag.get("audio.ignoreFloorRevoke");
    public static final DebugFlag IGNORE_MIKE_GRANT = DebugFlag.get("audio.ignoreMikeGrant");
    public static final DebugFlag IGNORE_MIKE_REVOKE = DebugFlag.get("audio.ignoreMikeRevoke");
    public static final DebugFlag IGNORE_STATUS_REQ = DebugFlag.get("audio.ignoreStatusReq");
    public static final DebugFlag LOAD_TEST = DebugFlag.get("audio.loadTest");
    public static final DebugFlag LOG_SAMPLE_RATE = DebugFlag.get("audio.logSampleRate");
    public static final DebugFlag LOG_SHUTDOWN = DebugFlag.get("audio.logShutdown");
    public static final DebugFlag NATIVE = DebugFlag.get("audio.native");
    public static final DebugFlag PACKET_SIZE_OPTIMIZER = DebugFlag.get("audio.packetSizeOptimizer");
    public static final DebugFlag PARAMETERS = DebugFlag.get("audio.parameters");
    public static final DebugFlag SAVE_OUTGOING = DebugFlag.get("audio.saveOutgoing");
    public static final DebugFlag SILENCE_SUPPRESSION = DebugFlag.get("audio.silenceSuppression");
    public static final DebugFlag STALL_FLOOR_RELEASE = DebugFlag.get("audio.stallFloorRelease");
    public static final DebugFlag STALL_FLOOR_REQUEST = DebugFlag.get("audio.stallFloorRequest");
    public static final DebugFlag STALL_MIKE_RELEASE = DebugFlag.get("audio.stallMikeRelease");
    public static final DebugFlag STALL_MIKE_REQUEST = DebugFlag.get("audio.stallMikeRequest");
    public static final DebugFlag STATE = DebugFlag.get("audio.state");
    public static final DebugFlag STATS = DebugFlag.get("audio.stats");
    public static final DebugFlag STATUS = DebugFlag.get("audio.status");
    public static final DebugFlag SUPPRESS_FLOOR_RELEASE = DebugFlag.get("audio.suppressFloorRelease");
    public static final DebugFlag SUPPRESS_FLOOR_REQUEST = DebugFlag.get("audio.suppressFloorRequest");
    public static final DebugFlag SUPPRESS_MIKE_RELEASE = DebugFlag.get("audio.suppressMikeRelease");
    public static final DebugFlag SUPPRESS_MIKE_REQUEST = DebugFlag.get("audio.suppressMikeRequest");
    public static final DebugFlag SUPPRESS_SPKR_OUTPUT = DebugFlag.get("audio.suppressSpkrOutput");
    public static final DebugFlag TALKER_PACKET_SIZES = DebugFlag.get("audio.talkerPacketSizes");
    /**
     * The telephony keys are abbreviated and do not match their field names: "audio.telAlertInfo",
     * "audio.telNoInfo" and "audio.telVol".
     */
    public static final DebugFlag TELEPHONY_ALERT_INFO = DebugFlag.get("audio.telAlertInfo");
    public static final DebugFlag TELEPHONY_NO_INFO = DebugFlag.get("audio.telNoInfo");
    public static final DebugFlag TELEPHONY_VOLUME = DebugFlag.get("audio.telVol");
    public static final DebugFlag USE_WAVE_AUDIO = DebugFlag.get("audio.useWaveAudio");
    public static final DebugFlag VOL_ADJ = DebugFlag.get("audio.volAdj");
    /**
     * The fields above are in alphabetical order by name, but these last two break that order, so
     * a search by name should look here as well.
     */
    public static final DebugFlag NO_GAIN_CTRL_SIMULATION = DebugFlag.get("audio.noGainCtrlSimulation");
    public static final DebugFlag NO_VOL_CTRL_SIMULATION = DebugFlag.get("audio.noVolCtrlSimulation");

    /**
     * Prevent instantiation of this class.
     */
    private AudioDebug()
    {
    }

}
