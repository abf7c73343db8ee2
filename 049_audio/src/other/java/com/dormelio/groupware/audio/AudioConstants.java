package com.dormelio.groupware.audio;

/**
 * AudioConstants defines constant values used throughout the audio
 * room module (and perhaps outside of it). This class is intended
 * for non-tuneable constants (use {@link AudioTuning} for tuneables).
 */
public class AudioConstants
{
	/** The maximum audio packet size. */
	public static final int MAX_AUDIO_PACKET_SIZE = 216;
	/** The maximum packet size for ECELP payload. */
	public static final int ECELP_ENCODED_FRAME_SIZE = 18;
	/** The fundamental quanta in which ECELP encoding operates */
	public static final int ECELP_FRAME_MILLIS = 20;
	/**
	 * Represents the transmission speed below which the audio processing
	 * buffers the output to the network more.
	 */
	public static final int MIN_UNBUFFERED_XMIT_SPEED = 300000;
	/** The maxinum VOIP audio talkers that may be concurrently active. */
	public static final int MAX_VOIP_TALKERS_LIMIT = 32;
	/** The default maxinum VOIP audio talkers that may be concurrently active. */
	public static final int DEFAULT_MAX_VOIP_TALKERS = 1;
	/**
	 * Default limit for the maximum VOIP audio talkers that may be
	 * concurrently active.
	 */
	public static final int DEFAULT_MAX_VOIP_TALKERS_LIMIT = 6;
	/**
	 * The maxinum Telephony Integration audio talkers that may be concurrently
	 * active.
	 */
	public static final int MAX_TEL_TALKERS_LIMIT = 2;
}
