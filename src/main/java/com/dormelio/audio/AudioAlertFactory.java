package com.dormelio.audio;

import com.dormelio.util.I18n;
import com.dormelio.util.PropertiesEnum;

/**
 * Provide a level of indirection to get to the AudioAlert registry.
 */
public class AudioAlertFactory
{
    /**
     * Used to retrieve an audio alert given the key
     * @param theKey The audio alert's key
     * @return The known audio alert or <code>null</code>
     */
    public AudioAlert get(String theKey)
    {
        // Never creates an alert; an unknown key gives null.
        return AudioAlert.get(theKey);
    }

    /**
     * Used to retrieve or defined a new audio alert.
     *
     * @param theKey The "short" name of the alert.  It is of the form or "AUDIO" or "alertName".
     * @param theName The unlocalized name of the audio alert
     * @param theDescription The description of the alert in American English
     * @param theContext The class for the context for the resource message bundle
     * @param theI18n The i18n helper for the locale messages
     * @param thePrimaryAlert A message bundle key indicating the audio file name for the alert
     * @param theBackupAlert An optional message bundle key for the default audio file to use
     *      if the primary one cannot be located
     *
     * @return The associated audio alert instance, which may have been created on demand
     */
    public AudioAlert get(String theKey, String theName, String theDescription, Object theContext,
            I18n theI18n, PropertiesEnum thePrimaryAlert, PropertiesEnum theBackupAlert)
    {
        // Delegates to the shared static registry, so every factory instance sees the same alerts.
        // A repeated short key returns the existing alert and ignores the other arguments.
        return AudioAlert.get(theKey, theName, theDescription, theContext, theI18n, thePrimaryAlert,
                theBackupAlert);
    }
}
