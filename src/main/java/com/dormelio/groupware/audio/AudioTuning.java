/*
 * Holds the audio tuning parameters as public static IntTuningParam fields. Each is built when the
 * class is initialized from an "audio." key, a default, and two further numbers; in every entry
 * the default lies between those two numbers. The private constructor prevents instantiation.
 */
package com.dormelio.groupware.audio;

import com.dormelio.util.TuningParam.IntTuningParam;

/**
 * A repository for the system's audio tuning parameters. It is not meant to be
 * instantiated.
 */
public class AudioTuning
{
    private static final int THOUSAND = 1000;

    private static final int MILLION = 1000 * THOUSAND;

    /**
     * BILLION is 1000 * 1000 * 1000 = 1,000,000,000, which is below Integer.MAX_VALUE
     * (2,147,483,647), so the int product does not overflow; one more factor of 1000 would.
     */
    private static final int BILLION = 1000 * MILLION;

    public static IntTuningParam boostPeakRestorePercentLimit = new IntTuningParam(
        "audio.boostPeakRestorePercent", 50, 0, 100);

    /**
     * With the helpers this gives a default of 6,000,000 and bounds of 9,000 and 1,000,000,000.
     */
    public static IntTuningParam maxInputBandwidth = new IntTuningParam(
        "audio.maxInputBandwidth", 6 * MILLION, 9 * THOUSAND, BILLION);

    public static IntTuningParam maxInputPacketRate = new IntTuningParam(
        "audio.maxInputPacketRate", 2500, 4, 100 * MILLION);

    public static IntTuningParam maxOutputBandwidth = new IntTuningParam(
        "audio.maxOutputBandwidth", 22 * MILLION, 9 * THOUSAND, BILLION);

    public static IntTuningParam maxOutputPacketRate = new IntTuningParam(
        "audio.maxOutputPacketRate", 10000, 4, 100 * MILLION);

    public static IntTuningParam millisBetweenBoosts = new IntTuningParam(
        "audio.millisBetweenBoosts", 200, 0, 2000);

    /**
     * The default 20 equals the lower of its two bounds, 20 and 240.
     */
    public static IntTuningParam minMillisPerPacket = new IntTuningParam(
        "audio.minMillisPerPacket", 20, 20, 240);

    public static IntTuningParam muteThreshold = new IntTuningParam("audio.muteThreshold", 10,
                                                             0, 200);

    public static IntTuningParam noiseFloorSamplePeriod = new IntTuningParam(
        "audio.noiseFloorSamplePeriod", 500, 50, 5000);

    public static IntTuningParam nonsilenceGainBoostThreshold = new IntTuningParam(
        "audio.nonsilenceGainBoostThreshold", 1000, 0, 5000);

    public static IntTuningParam nonsilenceThreshold = new IntTuningParam(
        "audio.nonsilenceThreshold", 2000, 0, 5000);

    public static IntTuningParam performanceProfile = new IntTuningParam(
        "audio.performanceProfile", 1, 0, 3);

    public static IntTuningParam retainedSilenceLimit = new IntTuningParam(
        "audio.retainedSilenceLimit", 20, 0, 1000);

    public static IntTuningParam silenceSustainLimit = new IntTuningParam(
        "audio.silenceSustainLimit", 1500, 0, 5000);

    /**
     * The key "audio.maxSilencePeriod" differs from the field name. The values 2 and 6 repeat
     * AudioConstants' talker silence default and maximum as separate literals, so changing one
     * leaves the other as it is.
     */
    public static IntTuningParam talkerSilenceLimit = new IntTuningParam(
        "audio.maxSilencePeriod", 2, 0, 6);

    /**
     * Private constructor prevents instantiation of this class.
     */
    private AudioTuning()
    {
    }

}
