package com.dormelio.jinx;

import com.dormelio.util.I18n;

/**
 * JinxServerProps assists in getting server properties for internationalized labels.
 */
public class JinxServerProps
{
    /** Prefix for label properties. */
    public static final String PREFIX = "Label";

    /** For session properties. */
    public static final String SESSION              = PREFIX + ".session";
    /** For session properties. */
    public static final String SESSION_TITLE        = PREFIX + ".Session";
    /** For session properties. */
    public static final String SESSION_PLURAL       = PREFIX + ".sessions";
    /** For session properties. */
    public static final String SESSION_PLURAL_TITLE = PREFIX + ".Sessions";

    /** For generic participant label properties. */
    public static final String PARTICIPANT              = PREFIX + ".participant";
    /** For generic participant label properties. */
    public static final String PARTICIPANT_TITLE        = PREFIX + ".Participant";
    /** For generic participant label properties. */
    public static final String PARTICIPANT_PLURAL       = PREFIX + ".participants";
    /** For generic participant label properties. */
    public static final String PARTICIPANT_PLURAL_TITLE = PREFIX + ".Participants";

    /** For groups (conference breakout). */
    public static final String GROUP              = PREFIX + ".group";
    /** For groups (conference breakout). */
    public static final String GROUP_TITLE        = PREFIX + ".Group";
    /** For groups (conference breakout). */
    public static final String GROUP_PLURAL       = PREFIX + ".groups";
    /** For groups (conference breakout). */
    public static final String GROUP_PLURAL_TITLE = PREFIX + ".Groups";

    /** Property that describes the server version. */
    public static final String SERVER_VERSION = "Server.version";

    private static I18n i18n = I18n.create(new Object() { });

    /**
     * Hidden constructor.
     */
    protected JinxServerProps()
    {
    }

    /**
     * Get the label for a label property, using the localized string (or the key without its
     * prefix) as the default.
     *
     * @param  clients  Client list to get the property from.
     * @param  prop     Label property label.
     * @return Label or passed label/key if not found.
     */
    public static String get(PropertyAccessAPI clients, String prop)
    {
        String dft;

        try {
            // Any failure in the lookup falls back to the key itself. "Label.session" becomes
            // "session"; keys without the "Label." prefix are used unchanged.
            dft = i18n.getStringLegacy(prop);
        } catch (Exception ex) {
            if (prop.startsWith(PREFIX + "."))
                dft = prop.substring(PREFIX.length() + 1);
            else
                dft = prop;
        }

        return get(clients, prop, dft);
    }

    /**
     * Get the label for a label property from the client list.
     *
     * @param  clients  Client list to get the property from.
     * @param  prop     Label property label.
     * @param  dft      Value to use for the property if it isn't set.
     * @return Label.
     */
    public static String get(PropertyAccessAPI clients, String prop, String dft)
    {
        // Without a client list the default is returned as is. Otherwise the client list's value,
        // if set, takes its place.
        if (clients == null)
            return dft;
        else
            return clients.getProperty(prop, dft);
    }
}
/* end of source file */
