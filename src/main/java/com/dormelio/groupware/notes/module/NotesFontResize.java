package com.dormelio.groupware.notes.module;

import com.dormelio.util.I18n;

/**
 * Font size menu labels and point values are read from localized resources, with a fixed list as
 * fallback.
 */
public class NotesFontResize {

    // Font size menu labels and their point values
    protected static final String[] FONT_SIZE_STRINGS;
    protected static final int[] FONT_SIZE_VALUES;

    private static final I18n i18n = new I18n(NotesBean.class);

    static {
        // Look up the list of available font sizes
        int count = 0;
        String[] strings = null;
        int[] values = null;
        // A missing or non-numeric count becomes 0, which selects the default list.
        try { count = Integer.parseInt(i18n.getString("NotesBean.fontSizeMenu.count")); }
        catch (Throwable t) { count = 0; }
        if (count > 0) {
            try {
                strings = new String[count];
                values = new int[count];
                // Resource keys are numbered from 1, so entry ix reads key ix+1. Labels and values
                // are parallel arrays.
                for (int ix = 0; ix < count; ix++) {
                    strings[ix] = i18n.getString("NotesBean.fontSizeMenu." + (ix+1));
                    values[ix] = Integer.parseInt(i18n.getString("NotesBean.fontSizeValue." + (ix+1)));
                }
            }
            catch (Throwable t) {
                // Any bad entry discards all localized sizes, so the two arrays always come from
                // the same source.
                strings = null;
                values = null;
            }
        }
        
        // If we could not get font information from the l10n, choose a reasonable default set.
        if (strings == null || values == null) {
            // In the default list each label is its own point value.
            strings = new String[] {"8","9","10","11","12","13","14","15","16","18","20","22","24","28","32","36"};
            values = new int[strings.length];
            for (int ix = 0; ix < strings.length; ix++) values[ix] = Integer.parseInt(strings[ix]);
        }
        int nominalDefault = 12;
        try {nominalDefault = Integer.parseInt(i18n.getString("NotesBean.defaultSize")); } catch (Throwable t){}
        int editorDefault = 12;
        try {editorDefault = Integer.parseInt(i18n.getString("NotesBean.defaultEditSize")); } catch (Throwable t){}

        FONT_SIZE_STRINGS = strings;
        FONT_SIZE_VALUES = values;
    }

    /**
     * Look up the value for a given font size string
     * @param s The font size as a string
     * @return Font size as an int, or -1 if the specified size could not be found
     */
    protected static int lookupFontSize(String s) {
        // Matching is by exact label text, not by numeric value.
        for (int ix = 0; ix < FONT_SIZE_STRINGS.length; ix++) {
            if (FONT_SIZE_STRINGS[ix].equals(s)) return FONT_SIZE_VALUES[ix];
        }
        return -1;
    }

    /**
     * Look up the index of a given font size string
     *
     * @param size The size to look up
     * @return The index of the specified size or -1 if not found.
     */
    protected static int lookupFontIndex(String size) {
        for (int ix = 0; ix < FONT_SIZE_STRINGS.length; ix++) {
            if (FONT_SIZE_STRINGS[ix].equals(size)) return ix;
        }
         return -1;
    }

    /**
     * Look up the nearest font index for a given point size. If an exact match
     * cannot be found, the function will return the index of the closest fontsize
     *
     * @param reqValue The point size to look up
     * @return The index of the nearest size or -1 if there are no sizes.
     */
    protected static int lookupNearestFontIndex(int reqValue) {
        // On a tie the earlier index wins because of the strict comparison. For example, with
        // sizes 10 and 12 a request for 11 gives the index of 10. Returns -1 only when there are
        // no sizes.
        int curDelta = Integer.MAX_VALUE;
        int curIdx = -1;
        for (int ix = 0; ix < FONT_SIZE_STRINGS.length; ix++) {
            int delta = Math.abs(FONT_SIZE_VALUES[ix] - reqValue);
            if (delta == 0) return ix;
            if (delta < curDelta) {curDelta = delta; curIdx = ix;}
        }
        return curIdx;
    }

}
