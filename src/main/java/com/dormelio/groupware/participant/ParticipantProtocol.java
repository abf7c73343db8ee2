package com.dormelio.groupware.participant;

import com.dormelio.jinx.JinxProtocolAdapter;

/**
 * A Jinx protocol for some basic participant information, such as away stats.
 */
public class ParticipantProtocol extends JinxProtocolAdapter
{
    /** The property name for whether the client is away. */
    public static final String AWAY_PROPERTY = "participant.steppedAway"; //$NON-NLS-1$ constant

    /** The property name for whether the client is setting up audio. */
    public static final String SETTING_UP_AUDIO_PROPERTY = "participant.settingUpAudio"; //$NON-NLS-1$ constant

    /** The property name for URL to redirect to on exit. */
    public static final String ON_EXIT_URL_PROPERTY = "participant.onExitRedirectURL";  //$NON-NLS-1$ constant

    /**
     * Creates a new ParticipantProtocol object.
     */
    public ParticipantProtocol()
    {
        // Until a client sets them, both status flags read as false, so a client that never
        // reports them is treated as present and not setting up audio; the exit URL starts as an
        // empty string.
        defineProperty(AWAY_PROPERTY, (byte) 0, Boolean.FALSE);
        defineProperty(SETTING_UP_AUDIO_PROPERTY, (byte) 0,
                Boolean.FALSE);
        defineProperty(ON_EXIT_URL_PROPERTY, (byte) 1, "");  //$NON-NLS-1$ constant
    }
}
