package com.dormelio.groupware.audio;

/**
 * A repository to maintain constants for the audio components.
 */
public class AudioConstants
{
    /**
     * Defines the maximum allowable gain for the purposes of automatic gain adjustment.
     */
    public static final double AGC_MAX_GAIN = 4.0;

    /**
     * Defines the minimum allowable gain for the purposes of automatic gain adjustment.
     */
    public static final double AGC_MIN_GAIN = 0.25;

    /**
     * Defines the default amount (in percent) by which the peak level of a restored level may
     * exceed the peak level that was measured prior to boosting gain.
     */
    public static final int DEFAULT_BOOST_PEAK_RESTORE_PERCENT = 50;

    /**
     * Defines the default maximum number of VoIP talkers that can be in simultaneous
     * conversation.
     */
    public static final int DEFAULT_MAX_VOIP_TALKERS = 1;

    /**
     * Defines the default maximum limit on the number of VoIP talkers that can be in
     * simultaneous conversation.
     */
    public static final int DEFAULT_MAX_VOIP_TALKERS_LIMIT = 6;

    /**
     * Defines the default minimum milliseconds between examinations of incoming audio for
     * purposes of gain adjustment.
     */
    public static final int DEFAULT_MILLIS_BETWEEN_BOOSTS = 200;

    /**
     * Defines the default time (in milliseconds) to scan an incoming stream for purposes of
     * estimating the noise floor's mean value.
     */
    public static final int DEFAULT_NOISE_FLOOR_SAMPLE_PERIOD = 500;

    /**
     * Defines the default average mu-law value at or below which all frames of audio for a
     * given talker will be considered to be "at the noise floor."
     */
    public static final int DEFAULT_MUTE_THRESHOLD = 10;

    /**
     * Defines the default minimum buffer sum that constitutes a non-silent frame for
     * automatic gain adjustment purposes.
     */
    public static final int DEFAULT_NONSILENCE_GAIN_BOOST_THRESHOLD = 1000;

    /**
     * Defines the default minimum buffer sum that constitutes a non-silent frame.
     */
    public static final int DEFAULT_NONSILENCE_THRESHOLD = 2000;

    /**
     * Defines the default minimum number of consecutive silent frames from a given talker
     * that are retained.
     */
    public static final int DEFAULT_RETAINED_SILENCE_LIMIT = 20;

    /**
     * Defines the default maximum number of consecutive non-silence periods that a given
     * talker can have without the presence of silent periods of length SILENCE_SUSTAIN_LIMIT
     * or more before that talker's contribution will be limited in favor of silent talkers.
     */
    public static final int DEFAULT_SILENCE_SUSTAIN_LIMIT = 1500;

    /**
     * Defines the default maximum number of consecutive silent periods in which a given
     * talker will be allowed to continue to be treated as a talker by the system.
     */
    public static final int DEFAULT_TALKER_SILENCE_LIMIT = 2;

    /**
     * Defines the number of milliseconds in an ECELP frame.
     */
    public static final int ECELP_FRAME_MILLIS = 20;

    /**
     * Defines the size of an encoded ECELP frame in bytes: 1 byte for the width as an
     * unsigned byte, followed by 17 bytes of coded data.
     */
    public static final int ECELP_ENCODED_FRAME_SIZE = 1 + 17;

    /**
     * If true, this controls the use of the gain restoration control.
     */
    public static final boolean ENABLE_BOOST_RESTORE = true;

    /**
     * Specifies the maximum packet size we plan to use for audio packets.
     */
    public static final int MAX_AUDIO_PACKET_SIZE = 216;

    /**
     * Defines the maximum allowable value for the MILLIS_BETWEEN_BOOSTS parameter.
     */
    public static final int MAX_MILLIS_BETWEEN_BOOSTS = 2000;

    /**
     * Defines the maximum allowable value for the mute threshold
     */
    public static final int MAX_MUTE_THRESHOLD = 200;

    /**
     * The maximum allowable value for the non-silence gain boost threshold.
     */
    public static final int MAX_NONSILENCE_GAIN_BOOST_THRESHOLD = 5000;

    /**
     * Defines the maximum allowable value for the non-silence threshold.
     */
    public static final int MAX_NONSILENCE_THRESHOLD = 5000;

    /**
     * Defines the maximum allowable value for the RETAINED_SILENCE_LIMIT parameter.
     */
    public static final int MAX_RETAINED_SILENCE_LIMIT = 1000;

    /**
     * Defines the maximum allowable value for the SILENCE_SUSTAIN_LIMIT parameter.
     */
    public static final int MAX_SILENCE_SUSTAIN_LIMIT = 5000;

    /**
     * Defines the maximum allowable value for the TALKER_SILENCE_LIMIT parameter.
     */
    public static final int MAX_TALKER_SILENCE_LIMIT = 6;

    /**
     * Defines the maximum allowable value for maximum talkers (when in telephone mode).
     */
    public static final int MAX_TEL_TALKERS_LIMIT = 2;

    /**
     * Defines the maximum allowable value for maximum talkers in VOIP mode.
     */
    public static final int MAX_VOIP_TALKERS_LIMIT = 32;

    /**
     * Defines the minimum allowable value for the MILLIS_BETWEEN_BOOSTS parameter.
     */
    public static final int MIN_MILLIS_BETWEEN_BOOSTS = 0;

    /**
     * Defines the minimum allowable value for the mute threshold
     */
    public static final int MIN_MUTE_THRESHOLD = 0;

    /**
     * Defines the minimum allowable value for the non-silence gain boost threshold.
     */
    public static final int MIN_NONSILENCE_GAIN_BOOST_THRESHOLD = 0;

    /**
     * Defines the minimum allowable value for the non-silence threshold.
     */
    public static final int MIN_NONSILENCE_THRESHOLD = 0;

    /**
     * Defines the minimum allowable value for the RETAINED_SILENCE_LIMIT parameter.
     */
    public static final int MIN_RETAINED_SILENCE_LIMIT = 0;

    /**
     * Defines the minimum allowable value for the SILENCE_SUSTAIN_LIMIT parameter.
     */
    public static final int MIN_SILENCE_SUSTAIN_LIMIT = 0;

    /**
     * Defines the minimum allowable value for the TALKER_SILENCE_LIMIT parameter.
     */
    public static final int MIN_TALKER_SILENCE_LIMIT = 0;

    /**
     * The minimum transmission speed for unbuffered audio transmission.
     */
    public static final int MIN_UNBUFFERED_XMIT_SPEED = 300000;

    /**
     * Defines the maximum level to which we permit restored levels to be limited.
     */
    public static final double PEAK_LIMIT_LEVEL = 0.98;

}
