package com.dormelio.groupware.audio;

import com.dormelio.util.TuningParam;

/**
 * The audio related tuning parameters.
 */
public class AudioTuning
{
	/**
	 * minMillisPerPacket below counts milliseconds of audio. Its default of 20 equals one ECELP
	 * frame (AudioConstants.ECELP_FRAME_MILLIS), so the value 240 equals 12 such frames.
	 */
	private static final int THOUSAND = 1000;
	private static final int MILLION = 1000000;

	/**
	 * Private constructor. AudioTuning is intended to be an abstraction of a name
	 * space.
	 */
	private AudioTuning()
	{
	}

	/** The maximum incoming audio bandwidth. */
	public static TuningParam.IntTuningParam maxInputBandwidth =
	        new TuningParam.IntTuningParam("audio.maxInputBandwidth", 6000000, 9000,
	                1000000000);

	/** The maximum incoming audio packet rate. */
	public static TuningParam.IntTuningParam maxInputPacketRate =
	        new TuningParam.IntTuningParam("audio.maxInputPacketRate", 2500, 4,
	                100000000);

	/** The maximum outgoing audio bandwidth. */
	public static TuningParam.IntTuningParam maxOutputBandwidth =
	        new TuningParam.IntTuningParam("audio.maxOutputBandwidth", 22000000, 9000,
	                1000000000);

	/** The maximum outgoing audio packet rate. */
	public static TuningParam.IntTuningParam maxOutputPacketRate =
	        new TuningParam.IntTuningParam("audio.maxOutputPacketRate", 10000, 4,
	                100000000);

	/** The minimum milliseconds of audio to send per datagram. */
	public static TuningParam.IntTuningParam minMillisPerPacket =
	        new TuningParam.IntTuningParam("audio.minMillisPerPacket", 20, 20, 240);

	/** The current performance profile for tuning the speed of processing. */
	public static TuningParam.IntTuningParam performanceProfile =
	        new TuningParam.IntTuningParam("audio.performanceProfile", 1, 0, 3);
}
