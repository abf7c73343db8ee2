package com.dormelio.groupware.directmsg.module;

import com.dormelio.util.I18n;

/**
 * <pre>
 * Looks up the available font size values from the localized resources, falling back to a built-in list.
 * In addition to the font sizes the clerk also provides default values for message display
 * and the message editor.
 * </pre>
 *
 */
public class FontClerkImpl implements FontClerk
{
    /**
     * Shared by all instances.
     */
    private static final I18n i18n = I18n.create(FontClerkImpl.class);

    /**
     * -1 means not yet computed; both indexes are cached on first lookup.
     */
    private int defaultIndex = -1;
    private int defaultEditorIndex = -1;

    /** Strings of the potential sizes */
    private String[] strings = null;

    /** Ints for the potential sizes */
    private int[] values = null;

    /** Default size used for message display */
    private int nominalDefault;

    /** Default size used for the message editor */
    private int editorDefault;


    /**
     * Constructor
     */
    public FontClerkImpl() {
        //
        // Stock the arrays of potential fonts
        //
        int count = 0;

        try {
            // A missing or non-numeric count becomes 0, which selects the built-in list.
            count = Integer.parseInt(i18n.getString(StringsProperties.DIRECTMSGBEAN_FONTSIZEMENU_COUNT));
        } catch (Throwable t) {
            count = 0;
        }

        if (count > 0) {
            // Strings and values come from the same key. One unparsable entry discards the whole
            // localized list, not only that entry.
            try {
                strings = new String[count];
                values = new int[count];

                for (int ix = 0; ix < count; ix++) {
                    strings[ix] = i18n.getStringLegacy("DirectMsgBean.fontSizeMenu" + (ix + 1));
                    values[ix] = Integer.parseInt(i18n.getStringLegacy("DirectMsgBean.fontSizeMenu" + (ix + 1)));
                }
            } catch (Throwable t) {
                strings = null;
                values = null;
            }
        }

        if ((strings == null) || (values == null)) {
            // Both arrays are parsed from one list so their indexes line up. After construction
            // strings is never empty.
            strings = new String[] { "8", "9", "10", "11", "12", "13", "14", "15", "16", "18", "20", "22", "24", "28", "32", "36" };
            values = new int[strings.length];

            for (int ix = 0; ix < strings.length; ix++) {
                values[ix] = Integer.parseInt(strings[ix]);
            }
        }

        //
        // Get the nominal and editor defaults
        //
        try {
            // Both defaults fall back to 12 when missing or not numeric.
            nominalDefault = Integer.parseInt(i18n.getString(StringsProperties.DIRECTMSGBEAN_DEFAULTSIZE));
        } catch (Throwable t) {
            nominalDefault = 12;
        }

        try {
            editorDefault = Integer.parseInt(i18n.getString(StringsProperties.DIRECTMSGBEAN_DEFAULTEDITSIZE));
        } catch (Throwable t) {
            editorDefault = 12;
        }
    }


    /**
     * Return the strings of the potential sizes
     */
    public String[] getSizeStrings() {
        return strings;
    }


    /**
     * Return the values of the potential sizes
     */
    public int[] getSizeInts() {
        return values;
    }


    /**
     * Looks for the index of a font size and returns the value
     *
     * @param size the string representation of the value
     */
    public int lookupFontSize(String size) {
        // Exact, untrimmed match; -1 when absent. getFontSize trims table entries and falls back
        // to the default instead.
        for (int ix = 0; ix < strings.length; ix++) {
            if (strings[ix].equals(size)) {
                return values[ix];
            }
        }

        return -1;
    }


    /**
     * Look up the index of the value closest to the given value.
     *
     * @param reqValue value to test
     *
     * @return index of item 'closest' to the requested value
     */
    public int lookupNearestFontIndex(int reqValue) {
        // Ties keep the earlier index. Asking for 17 between 16 and 18 picks 16. Returns -1 only
        // for an empty table.
        int curDelta = Integer.MAX_VALUE;
        int curIdx = -1;

        for (int ix = 0; ix < strings.length; ix++) {
            int delta = Math.abs(values[ix] - reqValue);

            if (delta == 0) {
                return ix;
            }

            if (delta < curDelta) {
                curDelta = delta;
                curIdx = ix;
            }
        }

        return curIdx;
    }


    /**
     * Looks up the default value of the message display an returns the index of the value
     */
    public int lookupDefaultIndex() {
        if (defaultIndex == -1) {
            defaultIndex = lookupNearestFontIndex(nominalDefault);
        }

        return defaultIndex;
    }


    /**
     * Looks up the default value of the message editor an returns the index of the value
     */
    public int lookupEditorDefaultIndex() {
        if (defaultEditorIndex == -1) {
            defaultEditorIndex = lookupNearestFontIndex(editorDefault);
        }

        return defaultEditorIndex;
    }


    /**
     * Returns the default font size used on the display as a string
     *
     * @return default value
     */
    public String lookupDefaultFontSizeString() {
        // The index is never -1 here, since strings is never empty.
        return strings[lookupDefaultIndex()];
    }


    /**
     * Return the default font size for the editor as a string
     *
     * @return default value
     */
    public String lookupEditorDefaultFontSizeString() {
        return strings[lookupEditorDefaultIndex()];
    }


    /**
     * Looks up the character value of the index
     *
     * @param index index to lookup
     */
    public String getFontSizeString(int index) {
        // Clamps out-of-range indexes; 20 on the 16-entry built-in list gives "36".
        if (index > (strings.length - 1)) {
            index = strings.length - 1;
        }

        if (index < 0) {
            index = 0;
        }

        return strings[index];
    }


    /**
     * Get the nominal default font size in use.
     *
     * @return default font size
     */
    public int getDefaultFontSize() {
        return values[lookupDefaultIndex()];
    }


    /**
     * Return the value of the string passed in.  If not set properly default to the default display font size
     *
     * @param  size the string represenation of the text
     */
    public int getFontSize(String size) {
        for (int i = 0; i < strings.length; i++) {
            // Trims the table entry but not the argument.
            if (strings[i].trim().equals(size)) {
                return values[i];
            }
        }

        return getDefaultFontSize();
    }
}
