package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.SwingRunnerSupport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Utility functions to help deal with font tasks.
 */
public class FontUtils
{
    /**
     * Builds a text key of family, style and integer size, e.g. a bold 14-point "Serif" font gives
     * "Serif-BOLD-14". Bold and italic together give the single token "BOLDITALIC". f must not be
     * null.
     */
    public static String encode(Font f)
    {
        StringBuilder fontID = new StringBuilder();
        fontID.append(f.getFamily());
        fontID.append("-");

        // Encode the typeface information
        if (f.isBold() && f.isItalic()) {
            fontID.append("BOLDITALIC");
        } else if (f.isBold()) {
            fontID.append("BOLD");
        } else if (f.isItalic()) {
            fontID.append("ITALIC");
        } else {
            fontID.append("PLAIN");
        }

        // Encode the font size information
        fontID.append("-");
        // getSize() is an integer, so two fonts that differ only by a fractional size share a key.
        fontID.append(f.getSize());

        return (fontID.toString());
    }

    /**
     * A null font falls back to the look and feel's Label.font.
     */
    public static Font setFontSize(Font font, int size)
    {
        // The float cast matters: deriveFont(float) changes the size, while deriveFont(int) would
        // change the style instead.
        return (getFont(font).deriveFont((float) size));
    }


    public static Font setFontStyle(Font font, int style)
    {
        // Here the int overload is wanted: it sets the style and keeps the size.
        return (getFont(font).deriveFont(style));
    }


    /**
     * Each derive keeps the other attribute, so the order of the size and style steps does not
     * change the result.
     */
    public static Font setFontStyleAndSize(
        Font font,
        int style,
        int size)
    {
        font = getFont(font);
        font = setFontSize(font, size);
        font = setFontStyle(font, style);
        return (font);
    }


    /**
     * Returns the argument unchanged unless it is null; UIManager.getFont itself returns null if
     * the look and feel has no Label.font.
     */
    private static Font getFont(Font toCheck)
    {
        if (toCheck == null) {
            toCheck = UIManager.getFont("Label.font");
        }

        return (toCheck);
    }


    /**
     * Returns a list of font names.  The following policy is observed:
     * <ul>
     *   <li>If the property {@code com.dormelio.vclass.whiteboard.fontlist}
     *       is defined, its (comma-separated) value is used as the list,
     *       keeping only fonts available on this platform.
     *       This takes priority over the 'allfonts' policy.</li>
     *   <li>If the property {@code com.dormelio.vclass.whiteboard.allfonts}
     *       is defined, all platform fonts are returned.</li>
     *   <li>Otherwise, only the standard Java fonts are returned.</li>
     * </ul>
     *
     * @return a list of font names
     */
    public static String[] getFontNames()
    {
        String fontList = System.getProperty("com.dormelio.vclass.whiteboard.fontlist");
        if (fontList != null) {
            // Commas split the list and empty entries are dropped, but spaces are kept, so "A, B"
            // looks up " B" with its leading space.
            StringTokenizer parser = new StringTokenizer(fontList, ",");
            ArrayList nameList = new ArrayList(parser.countTokens());

            while (parser.hasMoreTokens()) {
                String name = parser.nextToken();
                // Names keep the given order; duplicates are not removed.
                if (hasFont(name)) {
                    nameList.add(name);
                }
            }

            // If no listed name is installed, fall through to the allfonts and default policies
            // rather than return an empty list.
            if (nameList.size() > 0) {
                String[] result = new String[nameList.size()];
                result = (String[]) nameList.toArray(result);
                return (result);
            }
        }

        if (System.getProperty("com.dormelio.vclass.whiteboard.allfonts") != null) {
            return (getAllFontNames());
        }

        return (getJavaFontNames());
    }


    /**
     * Uses a size range of 4 to 200 points.
     */
    public static Font getAdjustedFont(
        String text,
        Font font,
        Dimension maxSize,
        Component source)
    {
        return (getAdjustedFont(text, font, 4, 200, maxSize, source));
    }


    /**
     * Steps the size one point at a time so text measured with source's metrics fits maxSize,
     * within minFontSize..maxFontSize. Null or empty text returns the font after the range check
     * only; font must never be null.
     */
    public static Font getAdjustedFont(
        String text,
        Font font,
        int minFontSize,
        int maxFontSize,
        Dimension maxSize,
        Component source)
    {
        Font f = font;
        float min = (float) minFontSize;
        float max = (float) maxFontSize;

        // A font below the range is raised to the minimum before measuring.
        if (f.getSize() < min) {
            f = f.deriveFont(min);
        }

        if (f.getSize() > max) {
            f = f.deriveFont(min);
        }

        if (text == null || text.length() == 0) {
            return (f);
        }

        FontMetrics fm = source.getFontMetrics(f);
        int w = fm.stringWidth(text);
        // Height is ascent plus descent; leading is left out, so line spacing is not counted.
        int h = fm.getAscent() + fm.getDescent();
        boolean tooWide = w > maxSize.width;
        boolean tooTall = h > maxSize.height;

        // If too small then make font bigger
        if (!(tooWide || tooTall)) {
            // Don't make the font bigger than max size
            while (f.getSize() < max && !tooWide && !tooTall) {
                // Grow while the next size up still fits; the first overflowing size ends the loop
                // and is discarded, so f stays at the largest fitting size. Stepping from
                // getSize() drops any fractional size.
                Font tempf = f.deriveFont(f.getSize() + 1.0f);
                fm = source.getFontMetrics(tempf);
                w = fm.stringWidth(text);
                h = fm.getAscent() + fm.getDescent();
                tooWide = w > maxSize.width;
                tooTall = h > maxSize.height;

                if (!tooWide && !tooTall) {
                    f = tempf;
                }
            }
        } else {
            // Shrink the font until it is small enough
            while (f.getSize() > min && (tooWide || tooTall)) {
                // Unlike the grow loop, each smaller size is kept even if it still overflows, so
                // text that does not fit at min gets the min-size font anyway.
                Font tempf = f.deriveFont(f.getSize() - 1.0f);
                fm = source.getFontMetrics(tempf);
                w = fm.stringWidth(text);
                h = fm.getAscent() + fm.getDescent();
                tooWide = w > maxSize.width;
                tooTall = h > maxSize.height;

                f = tempf;
            }
        }
        return (f);
    }


    public static final String TEXT_FIT_INSTALLED_DOC_PROP =
        "com.dormelio.gui.keepTextSizedToFit.documentListener";
    public static final String TEXT_FIT_INSTALLED_COMP_PROP =
        "com.dormelio.gui.keepTextSizedToFit.componentListener";

    /**
     * Refits text's font whenever its document changes or it is resized, sizing to the longest
     * line within the component's size and the min..max range.
     */
    public static void keepTextSizedToFit(
        JTextComponent text,
        int min,
        int max)
    {
        // Removes listeners from an earlier call first so repeated calls do not stack them.
        clearTextSizedToFit(text);

        final Runnable sizeToFit = new Runnable()
        {
            private JTextComponent textComponent = text;
            private int minTextSize = min;
            private int maxTextSize = max;


            public void run()
            {
                // "Longest" counts characters, not pixels, so a shorter line of wide glyphs can
                // still be clipped.
                String str = findMaxLine(textComponent.getText());
                Dimension size = textComponent.getSize();
                Font f = textComponent.getFont();
                f = FontUtils.getAdjustedFont(str, f, minTextSize, maxTextSize,
                    size, textComponent);
                textComponent.setFont(f);

                // Repaint the text
                textComponent.repaint();
            }


            // Splits on both \n and \r, so CRLF yields no empty lines; empty text yields "", and
            // getAdjustedFont then only clamps the size.
            private String findMaxLine(String body)
            {
                String result = "";
                StringTokenizer parser = new StringTokenizer(body, "\n\r");

                while (parser.hasMoreTokens()) {
                    String str = parser.nextToken();
                    if (str.length() > result.length()) {
                        result = str;
                    }
                }
                return (result);
            }
        };

        // Setup the action listener on the text editor document
        DocumentListener docListener = new DocumentListener()
        {
            public void changedUpdate(DocumentEvent ev)
            {
                SwingRunnerSupport.invokeOnEventThread(sizeToFit);
            }


            public void insertUpdate(DocumentEvent ev)
            {
                SwingRunnerSupport.invokeOnEventThread(sizeToFit);
            }


            public void removeUpdate(DocumentEvent ev)
            {
                SwingRunnerSupport.invokeOnEventThread(sizeToFit);
            }
        };

        ComponentListener compListener = new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent ev)
            {
                SwingRunnerSupport.invokeOnEventThread(sizeToFit);
            }
        };

        // The listeners are stored on the component so clearTextSizedToFit can find and remove
        // exactly these instances.
        text.putClientProperty(TEXT_FIT_INSTALLED_DOC_PROP, docListener);
        text.putClientProperty(TEXT_FIT_INSTALLED_COMP_PROP, compListener);

        text.getDocument().addDocumentListener(docListener);
        text.addComponentListener(compListener);

        // Size once now, since no event fires for text already present.
        SwingRunnerSupport.invokeOnEventThread(sizeToFit);
    }


    /**
     * Without an earlier keepTextSizedToFit call both properties are null and only the null puts
     * run.
     */
    public static void clearTextSizedToFit(JTextComponent text)
    {
        DocumentListener dl = (DocumentListener) text.getClientProperty(
            TEXT_FIT_INSTALLED_DOC_PROP);
        if (dl != null) {
            text.getDocument().removeDocumentListener(dl);
        }

        ComponentListener cl = (ComponentListener) text.getClientProperty(
            TEXT_FIT_INSTALLED_COMP_PROP);
        if (cl != null) {
            text.removeComponentListener(cl);
        }

        text.putClientProperty(TEXT_FIT_INSTALLED_DOC_PROP, null);
        text.putClientProperty(TEXT_FIT_INSTALLED_COMP_PROP, null);
    }


    /**
     * Returns the platform-independent font names, which are guaranteed to be
     * supported by the Java runtime environment.
     *
     * @return the canonical java font names
     */
    public static String[] getJavaFontNames()
    {
        // A new array on every call, so callers may change it.
        String[] names = new String[] {
            Font.DIALOG,
            Font.SANS_SERIF,
            Font.SERIF,
            Font.MONOSPACED,
            Font.DIALOG_INPUT
        };

        return (names);
    }



    /**
     * Returns all platform fonts. <strong>Warning</strong> Potentially costly
     * call on some platforms with a large number of installed fonts.
     *
     * @return a list of all font names
     */
    public static String[] getAllFontNames()
    {
        // The Java logical names are excluded from the platform list and returned as-is if listing
        // fails; any Throwable, errors included, takes the fallback.
        String[] javaFonts = getJavaFontNames();
        String[] result = null;

        try {
            result = getFontFamilyNames(javaFonts);
        } catch (Throwable t) {
            // Just default to the java font names on failure.
            result = javaFonts;
        }

        return (result);
    }


    /**
     * The font set.
     */
    private static Set<String> fontSet = null;

    /**
     * Returns {@code true} if the font is available on this platform.
     *
     * @param fontname the font name
     * @return {@code true} if the font is supported
     */
    public static boolean hasFont(String fontname)
    {
        // Loads on first use; loadFontSet rechecks under its lock so the set is built once.
        if (fontSet == null) {
            loadFontSet();
        }
        // Matching is by exact, case-sensitive family name.
        return (fontSet.contains(fontname));
    }


    /**
     * Loads the font list into a set.
     */
    private static synchronized void loadFontSet()
    {
        if (fontSet != null) {
            return;
        }

        GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The capacity below is about n/0.75 rounded up: 100 names give 134, and 134*0.75 = 100.5,
        // so adding all names does not rehash at the default load factor.
        String[] names = genv.getAvailableFontFamilyNames();

        // Expected load factor is less than 1.
        fontSet = new HashSet((names.length * 4 + 2) / 3);
        for (int i = 0; i < names.length; i++) {
            fontSet.add(names[i]);
        }
    }

    /**
     * Gets a list of font names that have distinct family names. The names
     * or family names in the given ignoring list are filtered out, as are
     * fonts whose names start with a period.
     *
     * @param ignoring the list of names to ignore
     *
     * @return the list of non-ignored families
     */
    private static String[] getFontFamilyNames(String[] ignoring)
    {
        // Returns one font name, not family name, per family: the first font seen for it. HashMap
        // order makes the result order unspecified.
        Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

        HashMap map = new HashMap(fonts.length); // holds family -> name

outer:
        for (int i = 0; i < fonts.length; i++) {
            String family = fonts[i].getFamily();
            String name = fonts[i].getName();

            if (name.startsWith(".")) {
                // A disallowed platform reserved font name.
                continue;
            }

            for (int j = 0; j < ignoring.length; j++) {
                // Name and family compare ignoring case; the prefix test lowercases only the
                // ignored name, so for "Serif" it catches names starting with "serif.".
                if (
                    name.equalsIgnoreCase(ignoring[j]) ||
                    family.equalsIgnoreCase(ignoring[j]) ||
                    name.startsWith(ignoring[j].toLowerCase(Locale.ENGLISH) + ".")) {
                    // The name or family matches an ignored name.
                    continue outer;
                }
            }

            // Family and name could be identical, so skip the case
            // where either is already mapped.
            if (!map.containsKey(family)) {
                // A font is also skipped when its name equals a family already used as a key.
                if (!map.containsKey(name)) {
                    map.put(family, name);
                }
            }
        }

        String[] result = new String[map.size()];
        result = (String[]) map.values().toArray(result);
        return (result);
    }

    /**
     * Ascending; getAcceptableFontSize returns the first entry at least the scaled size and caps
     * at 72.
     */
    private static int[] CHAT_DEFAULT_SIZES =
        {8, 9, 10, 11, 12, 13, 14, 16, 18, 20, 24, 28, 32, 36, 48, 72};

    /**
     * The Windows status font height in pixels; 12 unless the desktop
     * reports otherwise.
     */
    private static int sizeOfWindows7FixedFont = 12;

    private static final int DEFAULT_WINDOWS_SYSTEMFIXED_FONT_SIZE = 12;

    static {
        // The desktop height is read only when these platform checks pass; otherwise the default
        // of 12 stays.
        if (Platform.getPlatform() == Platform.PLATFORM_WINDOWS && Platform.getOS() > 406) {
            try {
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                Object value = toolkit.getDesktopProperty("win.status.font.height");
                if (value != null) {
                    // A non-Integer value throws ClassCastException, which the catch below
                    // swallows, leaving the size as it was.
                    sizeOfWindows7FixedFont = ((Integer) value).intValue();
                }
            }
            // getDesktopProperty may be an unsupported operation, but
            // there are no docs to say an exception is thrown.
            // Swallow it just in case.
            catch (Exception ignorable) {
            }
        }
    }

    /**
     * Overrides the Windows fixed font size used to scale chat font sizes.
     * @param size the font height in pixels
     */
    static void setsizeOfWindowsFixedFont(int size)
    {
        sizeOfWindows7FixedFont = size;
    }

    /**
     * Method used to convert the size of received Chat font from eLive,
     * scaled by the Windows fixed font size and rounded up to the next
     * default chat size.
     * @param sizeSetInElive size set in eLive
     * @return the scaled font size
     */
    public static int getAcceptableFontSize(int sizeSetInElive)
    {
        // At the default height sizes pass through unchanged, even ones not in CHAT_DEFAULT_SIZES
        // or above 72.
        if (sizeOfWindows7FixedFont == DEFAULT_WINDOWS_SYSTEMFIXED_FONT_SIZE) {
            return sizeSetInElive;
        }
        // Integer division truncates before rounding up: with a height of 15, size 12 gives
        // 12*15/12 = 15, returned as 16; size 60 gives 75, above every entry, so 72.
        int sizeSelected = (sizeSetInElive * sizeOfWindows7FixedFont) / DEFAULT_WINDOWS_SYSTEMFIXED_FONT_SIZE ;
        for (int i = 0; i < CHAT_DEFAULT_SIZES.length; i++) {
            if (sizeSelected <= CHAT_DEFAULT_SIZES[i]) {
                return CHAT_DEFAULT_SIZES[i];
            }
        }
        return CHAT_DEFAULT_SIZES[CHAT_DEFAULT_SIZES.length - 1];
    }
}
