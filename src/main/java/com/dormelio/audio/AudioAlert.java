package com.dormelio.audio;

import com.dormelio.groupware.imps.module.AudioAPI;
import com.dormelio.groupware.imps.module.AudioAlertAPI;
import com.dormelio.imps.Imps;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.PropertiesEnum;
import com.dormelio.util.Resource;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Manages playing of audio alerts.
 */
public class AudioAlert
    implements AudioAlertAPI
{
    /**
     * Verbose marker for AudioAlert management events is {@code "audio.audioAlert"}.
     */
    public static final DebugFlag AUDIO_ALERT = DebugFlag.get("audio.audioAlert");


    /**
     * The master list of alerts
     */
    private static final TreeMap<String, AudioAlert> alertList = new TreeMap<String, AudioAlert>();

    /**
     * These flags are shared by all alerts. While either one is true, playSound plays nothing,
     * previews included.
     */
    private static boolean nonLinear = false;

    private static boolean seeking = false;

    /**
     * @return A copy of the list of all known audio alerts
     */
    public static List<AudioAlert> getAll()
    {
        // The copy is made under the lock so callers can iterate without holding it. Order follows
        // the sorted short keys.
        synchronized (alertList)
        {
            List<AudioAlert> result = new ArrayList<AudioAlert>(alertList.size());

            for (Iterator<AudioAlert> itr = alertList.values().iterator(); itr.hasNext(); )
            {
                result.add(itr.next());
            }

            return result;
        }
    }

    /**
     * Factory interface to create/retrieve an audio alert using the resource bundle
     * pattern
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
    public static AudioAlert get(String theKey, String theName, String theDescription,
            Object theContext, I18n theI18n, PropertiesEnum thePrimaryAlert,
            PropertiesEnum theBackupAlert)
    {
        synchronized (alertList)
        {
            // The registry is keyed by the short key, not the composed one. A later call with the
            // same short key returns the first alert and ignores its other arguments, including a
            // different context.
            AudioAlert aa = alertList.get(theKey);

            if (aa != null)
            {
                return aa;
            }

            // Construction, including resource loading, runs while the registry lock is held.
            aa = new AudioAlert(theKey, theName, theDescription, theContext, theI18n,
                    thePrimaryAlert, theBackupAlert);

            alertList.put(theKey, aa);

            return aa;
        }
    }

    /**
     * Fetches an existing audio alert, identified by a predefined key.  This
     * method will not create a new alert.  If the alert is not found then
     * <code>null</code> is returned instead.
     *
     * @param theKey The "short" name of the alert.  It is of the form or "AUDIO" or "alertName"
     *
     * @return The alert associated with it, if known
     */
    public static AudioAlert get(String theKey)
    {
        synchronized (alertList)
        {
            return alertList.get(theKey);
        }
    }


    /**
     * The complete key for this alert<br> It looks like either
     * "AUDIO" or "Class.alertName"
     */
    private String key;

    /**
     * The English non-localized name of the audio alert
     */
    private String name;

    /**
     * The description of the alert
     */
    private String description;

    /**
     * Whether the alert is enabled or not
     */
    private boolean enabled;

    /**
     * Was the setting preconfigured?
     */
    private boolean defaultEnabled = true;

    /**
     * Is the alert mandatory and has to be played
     */
    private boolean mandatory;

    /**
     * Is this one of the original hardcoded alerts or a user defined alert?
     */
    private boolean legacy;

    /**
     * The context for class loading and the context message resource
     */
    private Object context;

    /**
     * Used to compare against a newly fetched preference string to detect
     * file changes
     */
    private String loadedFileName = null;

    /**
     * The URL of the loaded sound file
     */
    private URL fileURL = null;

    /**
     * Non-null only when the sound was found as a resource. A plain file path leaves it null.
     */
    private Resource resource = null;

    /**
     * Only setSamples fills this; loading a sound file here never does.
     */
    private short[] samples = null;

    /**
     * Create an audio alert wrapper
     *
     * @param theKey The "short" name of the alert.  It is of the form or "AUDIO" or "alertName".
     * @param theName The unlocalized name of the audio alert
     * @param theDescription The description of the alert in American English
     * @param theContext The class for the context for the resource message bundle
     * @param theI18n The i18n helper for the locale messages
     * @param thePrimaryAlert A message bundle key indicating the audio file name for the alert
     * @param theBackupAlert An optional message bundle key for the default audio file to use
     *      if the primary one cannot be located
     */
    private AudioAlert(String theKey, String theName, String theDescription, Object theContext,
            I18n theI18n, PropertiesEnum thePrimaryAlert, PropertiesEnum theBackupAlert)
    {
        // Example: context class pkg.Foo with key "beep" gives "pkg.Foo.beep". A null context
        // leaves the key as given.
        key = composeKey(theContext, theKey);

        name = theName;

        description = theDescription;

        enabled = true;

        mandatory = false;

        context = theContext;

        // Must come after context is set, because the resource is resolved relative to it.
        loadResource(theI18n, thePrimaryAlert, theBackupAlert);
    }

    /**
     * @param nLinear If true, set audio support to non-linear mode.
     */
    public static void setNonLinear(boolean nLinear)
    {
        nonLinear = nLinear;
    }

    /**
     * @param isSeeking If true, set audio support to seeking mode.
     */
    public static void setSeeking(boolean isSeeking)
    {
        seeking = isSeeking;
    }

    /**
     * A simple toString() that reveals the internal hash, the name, the sound
     * file, the sample count and the mandatory and enabled states.
     * 
     * @return the description of the custom audio alert
     */
    public String toString()
    {
        return "AudioAlert#" + hashCode()
               + " '" + name
               + "' sound=" + loadedFileName
               + " len=" + getSampleCount()
               + " mandatory=" + mandatory
               + " enabled=" + enabled;
    }

    /**
     * Loads the preferences and listens for changes of the enabled setting.
     *
     * @param prefs The preferences to load from
     */
    public void loadPreferences(Preferences prefs)
    {
        // Assigned directly rather than through setEnabled, so a stored false is kept even while
        // mandatory. isEnabled still reports true in that case.
        enabled = prefs.getBooleanSetting(getEnabledKey(), defaultEnabled);

        // Each call registers another listener. Changes go through setEnabled, so they are ignored
        // while the alert is mandatory.
        prefs.addSettingChangeListener(getEnabledKey(), new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                setEnabled(e.getNewValue().equals("true"));
            }
        });

        // The setting "<key>.sound" overrides the bundle's file. An unchanged path skips the
        // reload.
        String path = prefs.getSetting(key + ".sound", null);

        if ((path != null) && (!path.equals(loadedFileName)))
        {
            // The path is tried first as a resource relative to context, then as a plain file. If
            // neither exists, the previous sound stays.
            Resource r = new Resource(context, path);

            if (r.exists())
            {
                resource = r;

                fileURL = r.find();

                loadedFileName = path;
            }
            else
            {
                File f = new File(path);

                if (f.isFile())
                {
                    try
                    {
                        // A plain file clears resource, so getBytes returns null for it while
                        // getURL gives the file URL. If the conversion fails, the earlier sound is
                        // kept.
                        fileURL = f.toURL();

                        loadedFileName = path;

                        resource = null;
                    }
                    catch (Exception ex)
                    {
                        // messed up, ignore
                    }
                }
            }
        }
    }

    /**
     * Saves the audio alert preference
     * 
     * @param prefs The preferences to save to
     */
    public void savePreferences(Preferences prefs)
    {
        // Only the enabled flag is saved; the sound path is not written back.
        prefs.setSetting(getEnabledKey(), enabled);
    }

    /**
     * IF someone tries to enable disable this alert, it won't change.
     *
     * @param b The mandatory setting of the alert
     */
    public void setMandatory(boolean b)
    {
        mandatory = b;

        // Forces enabled on. Clearing mandatory later leaves enabled true.
        if (mandatory)
        {
            enabled = true;
        }
    }

    /**
     * @return If the alert is always played or an optional sound
     */
    public boolean isMandatory()
    {
        return mandatory;
    }

    /**
     * Sets the default enabled setting of the sound
     *
     * @param b The default enabled setting
     */
    public void setDefaultEnabled(boolean b)
    {
        // Ignored while mandatory; isDefaultEnabled then reports true anyway.
        if (mandatory)
        {
            return;
        }

        defaultEnabled = b;
    }

    /**
     * @return The default enabled setting of the sound
     */
    public boolean isDefaultEnabled()
    {
        return mandatory || defaultEnabled;
    }

    /**
     * Sets the enabled setting of the sound
     *
     * @param b The enabled setting
     */
    public void setEnabled(boolean b)
    {
        // Ignored while mandatory, which covers preference changes delivered by the listener.
        if (mandatory)
        {
            return;
        }

        enabled = b;
    }

    /**
     * @return If an alert is enabled to be played
     */
    public boolean isEnabled()
    {
        // A mandatory alert reports enabled whatever the stored flag says.
        return mandatory || enabled;
    }

    /**
     * Set whether the alert is hardcoded in the old code or is user registered
     * @param b The value indicating it is an old hardcoded alert
     */
    public void setLegacy(boolean b)
    {
        legacy = b;
    }

    /**
     * @return If an alert is one of the original ones used by the application
     * or is one that is user defined
     */
    public boolean isLegacy()
    {
        return legacy;
    }

    /**
     * Plays the custom sound associated with the alert
     */
    public void playCustomSound()
    {
        if (AUDIO_ALERT.show()) LogSupport.message(this, "playCustomSound", toString());

        // Only this path checks enabled. previewCustomSound skips the check.
        if (isEnabled())
        {
            playSound();
        }
    }

    /**
     * This method should be called when configuring the alert sounds and only
     * play the alert, but not to queue it up. Audio checks should not occur.
     */
    public void previewCustomSound()
    {
        playSound();
    }

    private void playSound()
    {
        // Seeking and non-linear mode silence every alert, previews included.
        if (seeking || nonLinear)
        {
            return;
        }

        // If no AudioAPI implementation is found, nothing plays and no error is raised.
        AudioAPI audioAPI = (AudioAPI)Imps.findBest(AudioAPI.class);

        if (audioAPI != null)
        {
            audioAPI.playCustomAlert(this);
        }
    }

    /**
     * @return The alert's key for lookup of resource messages
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return The alert's key for storing preference enabled state
     */
    public String getEnabledKey()
    {
        // Example: key "pkg.Foo.beep" gives "pkg.Foo.beep.enabled". The sound path lives under
        // "pkg.Foo.beep.sound".
        return key + ".enabled";
    }

    /**
     * @return The alert's unlocalized name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param nm The alert's unlocalized name
     */
    public void setName(String nm)
    {
        name = nm;
    }

    /**
     * @return The alert's "tooltip" description in American English
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @param desc The alert's "tooltip" description in American English
     */
    public void setDescription(String desc)
    {
        description = desc;
    }

    /**
     * @return If the alert has an associated custom sound to be played with it
     */
    public boolean hasCustomSound()
    {
        return loadedFileName != null;
    }

    /**
     * Clears the custom sound
     */
    public void clearCustomSound()
    {
        // After this call, hasCustomSound is false and getDuration falls back to 1000.
        loadedFileName = null;
        fileURL = null;
        resource = null;
        samples = null;
    }

    /**
     * @return The filename of the custom sound file playing or empty string
     * if there is no audio
     */
    public String getCustomSoundName()
    {
        if (loadedFileName == null)
        {
            return "";
        }
        else
        {
            // File.getName drops the directory part before the extension is stripped.
            return FileSysUtils.stripExtension(new File(loadedFileName).getName());
        }
    }

    /**
     * @return The duration, in milliseconds, of the sound or a default value
     */
    public int getDuration()
    {
        if (samples != null)
        {
            // Assumes 8 samples per millisecond and rounds to the nearest value: 12004 samples
            // give (12004+4)/8 = 1501 ms, and 3 samples give 0.
            return (samples.length + 4) / 8;
        }

        // With no samples set, a fixed 1000 ms is reported.
        return 1000;
    }

    /**
     * @return The number of samples in the file
     */
    public int getSampleCount()
    {
        return (samples == null ? 0 : samples.length);
    }

    /**
     * @return The sound data in signed 16-bit format
     */
    public short[] getSamples()
    {
        return samples;
    }

    /**
     * @param theSamples the audio samples to set
     */
    public void setSamples(short[] theSamples)
    {
        samples = theSamples;
    }

    /**
     * @return The name of the file loaded or <code>null</code> if default sound
     */
    public String getLoadedFileName()
    {
        return loadedFileName;
    }

    /**
     * @return The URL mapped to an audio file or <code>null</code> if there
     * was no file mapped
     */
    public URL getURL()
    {
        return fileURL;
    }

    /**
     * @return The byte array of the custom sound or <code>null</code>
     */
    public byte[] getBytes()
    {
        // Sounds loaded from a plain file have no resource and give null. A read failure also
        // gives null.
        if (resource == null)
        {
            return null;
        }

        try
        {
            return resource.load();
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    /**
     * A String context is used as is, a Class or Package by its name, and any other object by its
     * runtime class name. A dot is added only after a non-empty prefix.
     */
    private String composeKey(Object context, String s)
    {
        if (context == null)
        {
            return s;
        }

        StringBuilder result = new StringBuilder();

        if (context instanceof String)
            result.append(context);
        else if (context instanceof Class)
            result.append(((Class)context).getName());
        else if (context instanceof Package)
            result.append(((Package)context).getName());
        else
            result.append(context.getClass().getName());

        if (result.length() > 0)
            result.append(".");

        result.append(s);

        return result.toString();
    }

    /**
     * With no primary key nothing is loaded and the alert has no custom sound. Errors are logged,
     * not thrown, so construction still completes.
     */
    private void loadResource(I18n i18n, PropertiesEnum primary, PropertiesEnum backup)
    {
        try
        {
            if (primary != null)
            {
                String primaryPath = null;
                String path = i18n.getString(primary);

                primaryPath = path;

                Resource r = new Resource(context, path);

                // The backup is tried only when the primary is missing and a backup key was given.
                if (!r.exists() && backup != null)
                {
                    path = i18n.getString(backup);

                    r = new Resource(context, path);
                }

                if (!r.exists())
                {
                    LogSupport.error(this, "loadResource", "Failed to load audio alert resource: primary=" +
                            primary + "=" + primaryPath + (backup == null ? "" : " backup=" + backup + "=" + path));

                    // Thrown only to reach the catch below, which logs it. The alert is left
                    // without a sound.
                    throw new IOException("Cannot find audio alert file");
                }

                resource = r;

                fileURL = r.find();

                // Records whichever path was found, primary or backup. loadPreferences compares
                // later settings against it.
                loadedFileName = path;
            }
        }
        catch (Exception t)
        {
            LogSupport.exception(this, "loadResource", t, false);
        }
    }
}
