package com.dormelio.groupware.participant;

import com.dormelio.jinx.JinxProtocolAdapter;

/**
 * Defines the peer data properties used by the participant ui.
 */
public class ParticipantProtocol extends JinxProtocolAdapter
{
	/** Defines the client property in which away state changes should be reported */
	public static final String AWAY_PROPERTY = "participant.steppedAway";

	/** Defines the client property in which we report audio setup mode */
	public static final String SETTING_UP_AUDIO_PROPERTY = "participant.settingUpAudio";


	/**
	 * Both properties are registered with a false default, so clients that never report them read
	 * as present and not setting up audio.
	 */
	public ParticipantProtocol()
	{
		defineProperty(AWAY_PROPERTY, (byte)0, Boolean.FALSE);
		defineProperty(SETTING_UP_AUDIO_PROPERTY, (byte)0, Boolean.FALSE);
	}

}
