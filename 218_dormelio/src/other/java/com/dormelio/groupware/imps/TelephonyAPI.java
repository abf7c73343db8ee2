package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.beans.PropertyChangeListener;

/**
 * Services exposed by a component that handles the telephone connection
 * for the audio/video session.
 */

public interface TelephonyAPI extends ImpsAPI
{
    /**
     * Keys for getProperty() and the named addPropertyChangeListener(); every key begins with
     * PROPERTY_PREFIX.
     */
    public static final String ENABLED_PROP            = "TelephonyAPI.enabled";
    public static final String CONNECTED_PROP          = "TelephonyAPI.connected";
    public static final String CONNECTED_TIME_PROP     = "TelephonyAPI.accruedTime";
    public static final String CONNECTED_LIMIT_PROP    = "TelephonyAPI.timeLimit";
    /**
     * Renaming any of these strings changes the key that listeners registered by name are matched
     * against.
     */
    public static final String AUDIO_MODE_PROP         = "TelephonyAPI.audioMode";

    public static final String PART_TELEPHONE_PROP     = "TelephonyAPI.participantTelephone";
    public static final String PART_PIN_PROP           = "TelephonyAPI.participantPIN";
    /**
     * These keys are spelled with "moderator" while the constant names use CHAIR; the matching
     * getters are getModeratorTelephone() and getModeratorPIN().
     */
    public static final String CHAIR_TELEPHONE_PROP    = "TelephonyAPI.moderatorTelephone";
    public static final String CHAIR_PIN_PROP          = "TelephonyAPI.moderatorPIN";
    /**
     * Shared start of every key above; for example, ENABLED_PROP is this prefix followed by
     * "enabled".
     */
    public static final String PROPERTY_PREFIX         = "TelephonyAPI.";

    /**
     * getAudioMode() returns 0 on failure; the valid modes are 1 to 3, so a zero-initialized int
     * reads as invalid.
     */
    public static final int AUDIO_MODE_INVALID        = 0;
    public static final int AUDIO_MODE_VOIP           = 1;
    public static final int AUDIO_MODE_TELEPHONE      = 2;
    public static final int AUDIO_MODE_BRIDGE         = 3;

    /**
     *  Returns whether telephony is enabled.
     *
     *  @return boolean indicating whether telephony is enabled.
     */
    public boolean isEnabled();

    /**
     *  Returns whether telephony support is currently connected and available.
     *
     *  @return boolean indicating whether telephony is connected.
     */
    public boolean isConnected();

    /**
     * Returns whether the person with the passed role is a telephone bridge
     * as opposed to a regular telephone caller.
     *
     * @param role the role to check
     * @return boolean indicating whether the passed role is a telephone bridge
     */
    public boolean isBridge(short role);

    /**
     * Returns the audio mode of the person with the passed role
     *
     * @param role the role to check
     * @return AUDIO_MODE_VOIP for voip, AUDIO_MODE_TELEPHONE for telephone,
     *         AUDIO_MODE_BRIDGE for bridge, and AUDIO_MODE_INVALID for failure.
     */
    public int getAudioMode(short role);

    /**
     * Sets the audio mode of this client.
     *
     * @param mode the audio mode to set.
     */
    public void setAudioMode(int mode);

    /**
     * Returns the VoIP to PSTN dial string used for participants.
     *
     * @return the dial informatoin used for participants.
     */
    public String getParticipantTelephone();

    /**
     * Returns the VoIP to PSTN pin number used for participants.
     *
     * @return the pin number used for participants.
     */
    public String getParticipantPIN();

    /**
     * Returns the VoIP to PSTN dial string used for moderators.
     *
     * @return the dial informatoin used for moderators.
     */
    public String getModeratorTelephone();

    /**
     * Returns the VoIP to PSTN pin number used for moderators.
     *
     * @return the pin number used for moderators.
     */
    public String getModeratorPIN();

    /**
     * Returns a property value.
     *
     * @param name the name of the property to return.
     * @return the value for the property that has the given name, or null if no
     * property exists with that name.
     * @see #addPropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public Object getProperty(String name);

    /**
     * Adds a listener for property change events. The listener object will be
     * notified whenever the named property changes.
     *
     * @param name the property name to watch for.
     * @param listener the listener to register.
     */
    public void addPropertyChangeListener(String name, PropertyChangeListener listener);

    /**
     * Adds a listener for property change events. The listener object will be
     * notified whenever any property is changed.
     *
     * @param listener the listener to register.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Removes a listener for property change events. The named property changes.
     *
     * @param name the property name to be removed.
     * @param listener the listener to unregister.
     */
    public void removePropertyChangeListener(String name, PropertyChangeListener listener);

    /**
     * Removes a listener for property change events.
     *
     * @param listener the listener to unregister.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);
}
