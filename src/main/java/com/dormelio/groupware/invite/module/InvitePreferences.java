package com.dormelio.groupware.invite.module;

import com.dormelio.platform.Platform;
import com.dormelio.util.Preferences;

/**
 * Invite preferences.
 */
public class InvitePreferences
{
    /**
     * Appended to the owner prefix, e.g. prefix "owner" gives the key "owner.emailEncoding".
     */
    private static final String EMAIL_ENCODING_PREF = ".emailEncoding";

    /**
     * Set once, when the class loads, from the platform in effect at that moment.
     */
    private static String EMAIL_ENCODING_DEFAULT;

    static
    {
        // Platform 1 defaults to the platform file encoding; all others use UTF-8.
        if (Platform.getPlatform() == Platform.PLATFORM_WINDOWS)
        {
            EMAIL_ENCODING_DEFAULT = System.getProperty("file.encoding");
        } else
        {
            EMAIL_ENCODING_DEFAULT = "UTF-8";
        }
    }

    /**
     * Static helpers only; no instances are created.
     */
    private InvitePreferences()
    {
    }

    /**
     * This method returns true if the value of the emailEncoding setting
     * can be changed by the user via the preference dialog. When the platform
     * is forced to UTF-8, it doesn't matter what the user does with the setting
     * and it is a clear that no changes are valid. Otherwise there is always
     * some value to consider and therefore some options to configure.
     *
     * @return true when the emailEncoding setting is configurable
     */
    public static boolean isEmailEncodingConfigurable()
    {
        // An exact, case-sensitive match on "UTF-8"; any other spelling counts as configurable.
        return !"UTF-8".equals(System.getProperty("file.encoding"));
    }

    /**
     * This method returns the default value of the emailEncoding setting
     * depending on which platform is being run.
     *
     * @return the default value for the emailEncoding setting
     */
    public static String getDefaultEmailEncoding()
    {
        return EMAIL_ENCODING_DEFAULT;
    }

    /**
     * Return the emailEncoding setting value.
     *
     * @param prefix identifies the specific owner so the settings are unique
     * @param preferences settings database to search
     */
    public static String getEmailEncoding(String prefix, Preferences preferences)
    {
        // If no value is stored, the platform-dependent default is returned.
        return preferences.getSetting(prefix + EMAIL_ENCODING_PREF, EMAIL_ENCODING_DEFAULT);
    }

    /**
     * Set a new emailEncoding setting value.
     *
     * @param prefix identifies the specific owner so the settings are unique
     * @param preferences settings database to update
     * @param emailEncoding emailEncoding setting value
     */
    public static void setEmailEncoding(String prefix, Preferences preferences, String emailEncoding)
    {
        // Writes the same prefixed key that getEmailEncoding reads.
        preferences.setSetting(prefix + EMAIL_ENCODING_PREF, emailEncoding);
    }
}
