package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

import java.beans.PropertyChangeListener;

/**
 * Describes the programming API for clients wanting to determine if they
 * currently have a telephony connection to a bridge.
 */
public interface TelephonyAPI extends ImpsAPI
{

   /** Property to watch for changes to the telephony enabled status */
   String ENABLED_PROP = "TelephonyAPI.enabled";

   /** Property to watch for changes to the telephone connected status */
   String CONNECTED_PROP = "TelephonyAPI.connected";

   /** Property used to watch for changes in telephone accrued time */
   String CONNECTED_TIME_PROP = "TelephonyAPI.accruedTime";

   /** Property used to watch for changes to the amount of telephone time */
   String CONNECTED_LIMIT_PROP = "TelephonyAPI.timeLimit";

   /** Property used to watch for changes to the audio mode */
   String AUDIO_MODE_PROP = "TelephonyAPI.audioMode";

   /** Property used to watch for changes to the participant access telephone */
   String PART_TELEPHONE_PROP = "TelephonyAPI.participantTelephone";

   /** Property used to watch for changes to the participant access PIN */
   String PART_PIN_PROP = "TelephonyAPI.participantPIN";

   /** Property used to watch for changes to the chair access telephone */
   String CHAIR_TELEPHONE_PROP = "TelephonyAPI.moderatorTelephone";

   /** Property used to watch for changes to the chair access PIN */
   String CHAIR_PIN_PROP = "TelephonyAPI.moderatorPIN";

   /** Common prefix of the property names in this API */
   String PROPERTY_PREFIX = "TelephonyAPI.";

   /** Constant representing an invalid audio mode */
   int AUDIO_MODE_INVALID = 0;

   /** Constant representing a VOIP audio mode */
   int AUDIO_MODE_VOIP = 1;

   /** Constant representing a telephone audio mode */
   int AUDIO_MODE_TELEPHONE = 2;

   /** Constant representing a bridge audio mode */
   int AUDIO_MODE_BRIDGE = 3;

   /**
    * Returns <code>true</code> if telephony functionality is enabled in the
    * client.
    *
    * @return   true if telephony functionality is enabled in the client
    */
   boolean isEnabled();

   /**
    * Returns <code>true</code> if this client is currently connected to the
    * bridge for VoIP.
    *
    * @return  true if this client is currently connected to the bridge VoIP
    */
   boolean isConnected();

   /**
    * Returns an indication of whether the specified pointer is for a bridge
    * participant or not. For non-bridge participants this always returns
    * <code>false</code>.
    *
    * @param   id  ID of the pointer of interest.
    * @return  true if specified pointer is for a bridge participant
    */
   boolean isBridge(short id);

   /**
    * Returns the audio mode reported for the specified participant, one of
    * the <code>AUDIO_MODE_</code> constants.
    *
    * @param   id  ID of the pointer of interest.
    * @return  audio mode being reported for the pointer
    */
   int getAudioMode(short id);

   /**
    * Sets the chair's reported audio mode (AUDIO_MODE_VOIP, AUDIO_MODE_TELEPHONE
    * or AUDIO_MODE_BRIDGE).
    *
    * @param   mode  advertised audio mode
    */
   void setAudioMode(int mode);

   /**
    * Returns the telephone number to dial for connection to the bridge in the
    * role of a participant. If the returned value is <code>null</code>, then
    * bridge integration is not available.
    *
    * @return  telephone number to dial to connect as participant or null
    */
   String getParticipantTelephone();

   /**
    * Returns the PIN required to connect to the bridge in the role of a
    * participant. If the returned value is <code>null</code>, then bridge
    * integration is not available.
    *
    * @return  PIN required to connect as participant or null
    */
   String getParticipantPIN();

   /**
    * Returns the telephone number to dial for connection to the bridge in the
    * role of a chair or moderator. If the returned value is <code>null</code>,
    * then bridge integration is not available.
    *
    * @return  telephone number to dial to connect as chair or null
    */
   String getModeratorTelephone();

   /**
    * Returns the PIN required to connect to the bridge in the role of a
    * chair or moderator. If the returned value is <code>null</code>, then
    * bridge integration is not available.
    *
    * @return  PIN required to connect as chair or null
    */
   String getModeratorPIN();

   /**
    * Returns the value of a property.
    *
    * @param name name of property
    * @return property value
    */
   Object getProperty(String name);

   /**
    * Adds a property change listener that listens for one of the properties
    * whose name is returned in a get method in this interface.
    *
    * @param property the name of the property of interest
    * @param listener the <code>PropertyChangeListener</code> to add
    */
   void addPropertyChangeListener(String property,
                                  PropertyChangeListener listener);

   /**
    * Adds a property change listener that listens for changes to any
    * properties referred to by name in a 'get' method in this interface.
    *
    * @param listener the <code>PropertyChangeListener</code> to add
    */
   void addPropertyChangeListener(PropertyChangeListener listener);

   /**
    * Removes a property change listener that was listening for one of the
    * properties described in this interface. This means that after this
    * method returns, <code>listener</code> should not be called for changes
    * to <code>property</code> because it is not installed.
    *
    * @param property the name of the property no longer of interest
    * @param listener the <code>PropertyChangeListener</code> to remove
    */
   void removePropertyChangeListener(String property,
                                     PropertyChangeListener listener);

   /**
    * Removes a property change listener that was listening for changes to
    * properties in this interface. This means that after this method
    * returns, <code>listener</code> should not be called, regardless of the
    * change to any property it was listening for.
    *
    * @param listener the <code>PropertyChangeListener</code> to remove
    */
   void removePropertyChangeListener(PropertyChangeListener listener);

}
