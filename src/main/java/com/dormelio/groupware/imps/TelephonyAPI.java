/*
 * Read-side telephony state: mode, connection, per-participant bridge and audio mode, and
 * telephone numbers and PINs for participants and moderators. Values can be read through the typed
 * getters or by key through getProperty. Changes reach property change listeners registered either
 * for one named property or for all of them.
 */
package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

import java.beans.PropertyChangeListener;

/**
 * This class is not meant to be implemented by a plugin.
 */
public interface TelephonyAPI
        extends ImpsAPI {

  public static final String MODE_PROP = "TelephonyAPI.mode";
  public static final String CONNECTED_PROP = "TelephonyAPI.connected";
  public static final String CONNECTED_TIME_PROP = "TelephonyAPI.accruedTime";
  public static final String CONNECTED_LIMIT_PROP = "TelephonyAPI.timeLimit";
  public static final String AUDIO_MODE_PROP = "TelephonyAPI.audioMode";
  public static final String PART_TELEPHONE_PROP =
          "TelephonyAPI.participantTelephone";
  public static final String PART_PIN_PROP =
          "TelephonyAPI.participantPIN";
  public static final String CHAIR_TELEPHONE_PROP =
          "TelephonyAPI.moderatorTelephone";
  public static final String CHAIR_PIN_PROP =
          "TelephonyAPI.moderatorPIN";
  /**
   * Shared by every property name above.
   */
  public static final String PROPERTY_PREFIX = "TelephonyAPI.";
  /**
   * Values for getTelephonyMode; the audio mode values below reuse the same integers, so the two
   * sets must not be mixed.
   */
  public static final int TELEPHONY_MODE_DISABLED = 0;
  public static final int TELEPHONY_MODE_LEGACY = 1;
  public static final int TELEPHONY_MODE_AUTOMATIC = 2;
  /**
   * Audio mode values, with 0 marking an invalid mode.
   */
  public static final int AUDIO_MODE_INVALID = 0;
  public static final int AUDIO_MODE_VOIP = 1;
  public static final int AUDIO_MODE_TELEPHONE = 2;
  public static final int AUDIO_MODE_BRIDGE = 3;

  public int getTelephonyMode();

  public boolean isEnabled();

  public boolean isConnected();

  public boolean isBridge(short sessionID);

  public int getAudioMode(short sessionID);

  public void setAudioMode(int mode);

  public String getParticipantTelephone();

  public String getParticipantPIN();

  public String getModeratorTelephone();

  public String getModeratorPIN();

  public Object getProperty(String key);

  /**
   * The String form registers for one named property, such as MODE_PROP; the other form hears all
   * properties.
   */
  public void addPropertyChangeListener(String prop,
                                        PropertyChangeListener l);

  public void addPropertyChangeListener(PropertyChangeListener l);

  public void removePropertyChangeListener(String prop, PropertyChangeListener l);

  public void removePropertyChangeListener(PropertyChangeListener l);
}
