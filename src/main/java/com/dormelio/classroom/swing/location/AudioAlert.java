package com.dormelio.classroom.swing.location;

import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.imps.module.AudioAPI;
import com.dormelio.groupware.imps.module.AudioAlertAPI;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.Preferences;
import com.dormelio.util.Resource;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Internal utility representing an audio alert preference, plus optional user-set sound.
 *
 */
public class AudioAlert implements AudioAlertAPI
{

    /**
     * When shown, each playCustomSound call logs the alert state, including calls for disabled
     * alerts.
     */
    public static final DebugFlag AUDIO_ALERT = DebugFlag.get("audio.audioAlert");

    private Imps imps;

    /** Key used when persisting user preference for this alert. */
    private String key;
    /** Display name for this alert. */
    private String name;
    /** Description of this alert. */
    private boolean defaultEnabledPlaceholderUnused;
    private String description;
    /** Default for alert enabled status */
    private boolean defaultEnabled = true;
    /** User-controlled enabled status. */
    private boolean enabled;
    /** True if alert audio cannot be disabled. */
    private boolean mandatory;
    /** Part of basic set of audio alerts. */
    private boolean legacy;

    /** Resource object locating the sound file used for this alert. */
    private Resource resource = null;
    /** Wave sample data for the loaded sound, or null if none. */
    private short[] samples = null;

    @Inject
    AudioAlert(Imps imps)
    {
        // Held only so playSound can look up the AudioAPI when a sound is played.
        this.imps = imps;
    }

    /** Set the properties of this object. */
    void initialize(String theKey, String theName, String theDescription, Resource theResource)
    {
        key = theKey;
        name = theName;
        description = theDescription;
        enabled = true;  // Needs to be played if prefs are loaded later
        mandatory = false;
        resource = theResource;
    }

    @Override
    public String toString()
    {
        // Safe with no resource or samples: the getters return "" and 0 for those.
        return "AudioAlert#" + hashCode()
                + " '" + name
                + "' sound=" + getCustomSoundName()
                + " len=" + getSampleCount()
                + " mandatory=" + mandatory
                + " enabled=" + enabled;
    }

    /**
     * Load persistent preferences for this alert and track later changes to them.
     */
    public void loadPreferences(Preferences prefs)
    {
        // defaultEnabled is the fallback when no setting is stored. AudioAlertClerk sets the
        // default and the mandatory flag before calling this, so both are in effect here.
        enabled = prefs.getBooleanSetting(getEnabledKey(), defaultEnabled);

        prefs.addSettingChangeListener(getEnabledKey(), new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent e)
            {
                // Only a new value equal to the string "true" enables the alert; any other value
                // disables it. Mandatory alerts ignore this through setEnabled.
                setEnabled(e.getNewValue().equals("true"));
            }
        });
    }

    /** Sets whether this alert is mandatory and cannot be disabled. */
    public void setMandatory(boolean b)
    {
        // Making an alert mandatory also sets enabled, so it stays enabled if mandatory is later
        // cleared.
        mandatory = b;
        if (mandatory)
            enabled = true;
    }

    /** Returns true if this alert is mandatory and cannot be disabled. */
    public boolean isMandatory()
    {
        return mandatory;
    }

    /** Sets the default enabled status for this alert. Ignored for mandatory alerts. */
    public void setDefaultEnabled(boolean b)
    {
        // Once mandatory, the default can no longer change, so the default must be set before
        // setMandatory(true).
        if (mandatory)
            return;
        defaultEnabled = b;
    }

    /** Returns the default enabled status for this alert. */
    public boolean isDefaultEnabled()
    {
        return mandatory || defaultEnabled;
    }

    /** Sets whether this alert is enabled. Ignored for mandatory alerts. */
    public void setEnabled(boolean b)
    {
        if (mandatory)
            return;
        enabled = b;
    }

    /** Returns true if this alert is currently enabled (or mandatory). */
    public boolean isEnabled()
    {
        return mandatory || enabled;
    }

    /** Sets whether this alert is a legacy audio alert. */
    public void setLegacy(boolean b)
    {
        legacy = b;
    }

    /** Returns true if this alert represents a legacy audio alert. */
    public boolean isLegacy()
    {
        return legacy;
    }

    /** Play this alert's sound, if enabled. */
    public void playCustomSound()
    {
        if (AUDIO_ALERT.show())
            LogSupport.message(this, "playCustomSound", toString());
        // Logged before the enabled check, so disabled alerts appear in the log but stay silent.
        if (isEnabled())
            playSound();
    }

    /** Preview play this alert's sound, regardless of enabled status. */
    public void previewCustomSound()
    {
        playSound();
    }

    private void playSound()
    {
        // If no AudioAPI is available, nothing plays and no error is raised.
        AudioAPI audioAPI = imps.findBest(AudioAPI.class);
        if (audioAPI != null)
        {
            audioAPI.playCustomAlert(this);
        }
    }

    /** Key to use for reading/writing preferences, independent of enabled status. */
    public String getKey()
    {
        return key;
    }

    /** Gets the key used for storing the user's enabled preference. */
    public String getEnabledKey()
    {
        // For example, the key "notify.audio.a.b" gives "notify.audio.a.b.enabled".
        return key + ".enabled";
    }

    /** Display name for this alert. */
    public String getName()
    {
        return name;
    }

    /** Set alert display name. */
    public void setName(String nm)
    {
        name = nm;
    }

    /** Display description for this alert. */
    public String getDescription()
    {
        return description;
    }

    /** Set alert display description. */
    public void setDescription(String desc)
    {
        description = desc;
    }

    /** True if this audio alert has a custom sound loaded. */
    public boolean hasCustomSound()
    {
        return resource != null;
    }

    /** Removes the custom sound for this audio alert. */
    public void clearCustomSound()
    {
        // Both are cleared, so the sample count and duration fall back to 0 and 1000.
        resource = null;
        samples = null;
    }

    /** Gets the name of the sound, or empty string if no sound is set. */
    public String getCustomSoundName()
    {
        if (resource == null)
        {
            return "";
        }
        // Only the file-name part of the resource path is kept, without its directories.
        String f = new File(resource.getPath()).getName();
        return FileSysUtils.stripExtension(f);
    }

    /** Gets the duration of this sound in milliseconds. Returns 1000 if sound is uninitialized. */
    public int getDuration()
    {
        // Samples are divided by 8 per millisecond, and the +4 rounds to the nearest value. For
        // example, 8000 samples give 8004/8 = 1000 ms, and 12 samples give 16/8 = 2 ms.
        return samples != null ? (samples.length + 4) / 8 : 1000;
    }

    /** Return the number of samples available for this audio alert. */
    public int getSampleCount()
    {
        return samples == null ? 0 : samples.length;
    }

    /** Return the alert samples, or null if none was loaded. */
    public short[] getSamples()
    {
        return samples;
    }

    /** Sets the audio data samples for this alert. */
    public void setSamples(short[] theSamples)
    {
        // The array is stored as passed, without copying here, so later changes by the caller show
        // through.
        samples = theSamples;
    }

    /** Gets the full path of the loaded file name or null if none was loaded. */
    public String getLoadedFileName()
    {
        if (resource == null)
        {
            return null;
        }
        return resource.getPath();
    }

    /** Gets the URL of the resource, or null if none is loaded. */
    public URL getURL()
    {
        return resource == null ? null : resource.find();
    }

    /** Gets the bytes of the resource, or null if none is loaded or it cannot be read. */
    public byte[] getBytes()
    {
        if (resource == null)
        {
            return null;
        }
        try
        {
            // A read failure returns null, the same as having no resource, so callers cannot tell
            // the two apart.
            return resource.load();
        }
        catch (IOException ex)
        {
            return null;
        }
    }

}
