package com.dormelio.classroom.swing.chat;

import com.dormelio.util.ArraySet;
import com.dormelio.util.StringUtils;
import com.google.inject.Singleton;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * {@code EmoticonSupport} provides services to allow mapping raw ascii text
 * shortcuts to the corresponding look and feel custom emoticon icon graphic that
 * is to be displayed.
 */
@Singleton
public class EmoticonSupport
{
    // maps ascii text shortcuts to LF property names for the corresponding
    // emoticon icon graphic
    private static Map<String,String>   shortcutToLFNameMap;

    /**
     * The same look and feel names, keyed by the HTML-escaped form of each shortcut. It is filled
     * in declaration order, not sorted by length.
     */
    private static Map<String,String>   escapedShortcutToLFNameMap;
    /**
     * Raw shortcuts, longest first. The capture pattern tries its alternatives in this order.
     */
    private static Set<String>          sortedShortcutSet;
    private static Set<String>          escapedShortcutSet;
    /**
     * Holds each look and feel name once, even when several shortcuts share it, such as ":)" and
     * ":-)".
     */
    private static Set<String>          locationNameSet;
    /**
     * Built once from sortedShortcutSet and starts "(?i)(\Q(shazam)\E|", because "(shazam)" has 8
     * characters and is the longest shortcut.
     */
    private static String               shortcutCapturePattern;

    /**
     * Selects which key form a lookup uses: shortcuts after HTML escaping, or shortcuts as typed.
     */
    public enum ShortcutType
    {
        HTML_ESCAPED_TEXT,
        RAW_TEXT;
    }

    /**
     * Constructs an {@code EmoticonSupport} instance.
     */
    EmoticonSupport()
    {
        super();

        // All tables are static but are filled here, so they stay null until the first instance is
        // built. Insertion order is kept, and it later decides which shortcut counts as first for
        // a name.
        Map<String,String>  slfMap = new LinkedHashMap<String,String>();

        // smiley
        slfMap.put(":)",                    "Chat.smileyEmoticon");   
        slfMap.put(":-)",                   "Chat.smileyEmoticon");

        // wink
        slfMap.put(";)",                    "Chat.winkEmoticon");
        slfMap.put(";-)",                   "Chat.winkEmoticon");

        // sad
        slfMap.put(":(",                    "Chat.sadEmoticon");
        slfMap.put(":-(",                   "Chat.sadEmoticon");
        
        // eye roll
        slfMap.put("(re)",                  "Chat.eyeRollEmoticon");

        // cool
        slfMap.put("B)",                    "Chat.coolEmoticon");
        slfMap.put("B-)",                   "Chat.coolEmoticon");

        // tongue
        slfMap.put(":p",                    "Chat.tongueEmoticon");
        slfMap.put(":-p",                   "Chat.tongueEmoticon");

        // surprised
        slfMap.put(":o",                    "Chat.surprisedEmoticon");
        slfMap.put(":-o",                   "Chat.surprisedEmoticon");

        // crying
        slfMap.put(":'(",                   "Chat.cryingEmoticon");

        // confused
        slfMap.put(":/",                    "Chat.confusedEmoticon");
        slfMap.put(":-/",                   "Chat.confusedEmoticon");

        // grin
        slfMap.put(":D",                    "Chat.grinEmoticon");
        slfMap.put(":-D",                    "Chat.grinEmoticon");

        // angry
        slfMap.put(":@",                    "Chat.angryEmoticon");
        slfMap.put(":-@",                   "Chat.angryEmoticon");
        
        // evil
        slfMap.put("(6)",                   "Chat.evilEmoticon");

        // kiss
        slfMap.put(":*",                    "Chat.kissEmoticon");
        slfMap.put(":-*",                   "Chat.kissEmoticon");

        // heart
        slfMap.put("<3",                    "Chat.heartEmoticon");
        slfMap.put("(l)",                   "Chat.heartEmoticon");

        // broken heart
        slfMap.put("</3",                   "Chat.brokenHeartEmoticon");
        slfMap.put("(u)",                   "Chat.brokenHeartEmoticon");

        // lightning
        slfMap.put("(shazam)",              "Chat.lightningEmoticon");

        // report
        slfMap.put("(p)",                   "Chat.reportEmoticon");

        // email
        slfMap.put("(e)",                   "Chat.emailEmoticon");

        // open book
        slfMap.put("(s)",                   "Chat.openBookEmoticon");

        // book
        slfMap.put("(ns)",                  "Chat.bookEmoticon");

        // chart
        slfMap.put("(#)",                   "Chat.chartEmoticon");

        // clock
        slfMap.put("(+)",                   "Chat.clockEmoticon");

        // coffee
        slfMap.put("(c)",                   "Chat.coffeeEmoticon");

        // birthday
        slfMap.put("(hb)",                  "Chat.birthdayEmoticon");

        // telephone
        slfMap.put("(t)",                   "Chat.telephoneEmoticon");

        // tv
        slfMap.put("(tv)",                  "Chat.televisionEmoticon");

        // music
        slfMap.put("(m)",                   "Chat.musicEmoticon");

        // computer
        slfMap.put("(01)",                  "Chat.computerEmoticon");

        // ipod
        slfMap.put("(i)",                   "Chat.iPodEmoticon");

        // game
        slfMap.put("(g)",                   "Chat.gameEmoticon");

        // webcam
        slfMap.put("(w)",                   "Chat.webcamEmoticon");

        // bat
        slfMap.put(":[",                    "Chat.batEmoticon");

        // man
        slfMap.put("(z)",                   "Chat.manEmoticon");

        // woman
        slfMap.put("(x)",                   "Chat.womanEmoticon");

        // group
        slfMap.put("(f)",                   "Chat.groupEmoticon");

        // credit
        slfMap.put("(cc)",                  "Chat.creditEmoticon");

        // money
        slfMap.put("($)",                   "Chat.moneyEmoticon");

        // alert
        slfMap.put("(!)",                   "Chat.alertEmoticon");

        // eye
        slfMap.put("(eye)",                 "Chat.eyeEmoticon");

        // car
        slfMap.put("(a)",                   "Chat.carEmoticon");

        // male
        slfMap.put("(xy)",                  "Chat.maleEmoticon");

        // female
        slfMap.put("(xx)",                  "Chat.femaleEmoticon");

        // soccer
        slfMap.put("(1)",                   "Chat.soccerEmoticon");

        // football
        slfMap.put("(2)",                   "Chat.footballEmoticon");

        // basketball
        slfMap.put("(3)",                   "Chat.basketballEmoticon");

        // 8Ball
        slfMap.put("(8)",                   "Chat.8BallEmoticon");

        // house
        slfMap.put("(h)",                   "Chat.houseEmoticon");

        // sleep
        slfMap.put("(zz)",                  "Chat.sleepEmoticon");

        // thumbs down
        slfMap.put("(n)",                   "Chat.thumbsDownEmoticon");

        // thumbs up
        slfMap.put("(y)",                   "Chat.thumbsUpEmoticon");

        // sun
        slfMap.put("(su)",                  "Chat.sunEmoticon");

        // cloud
        slfMap.put("(ts)",                  "Chat.cloudEmoticon");

        // rain
        slfMap.put("(rn)",                  "Chat.rainEmoticon");

        // snow
        slfMap.put("(sn)",                  "Chat.snowEmoticon");

        // rainbow
        slfMap.put("(r)",                   "Chat.rainbowEmoticon");

        // star
        slfMap.put("(*)",                   "Chat.starEmoticon");

        // Each key must be unique, because a repeated put would replace the earlier mapping
        // without notice.
        shortcutToLFNameMap = Collections.unmodifiableMap(slfMap);
        // The values repeat across shortcuts. The set keeps one copy of each name.
        locationNameSet =
                Collections.unmodifiableSet(new ArraySet<String>(
                        slfMap.values()));

        // Unfortunately, once the strings go through HTML escaping, the length
        // appears to become great enough that it may interfere with other
        // emoticon pattern matching.  In order to avoid that, store both the
        // non-escaped and escaped mappings to the lookandfeel property names
        escapedShortcutToLFNameMap = new LinkedHashMap<String, String>(
                shortcutToLFNameMap.size());

        for (Map.Entry<String, String> entry : shortcutToLFNameMap.entrySet())
        {
            // Every raw shortcut gets exactly one escaped twin that maps to the same look and feel
            // name.
            escapedShortcutToLFNameMap.put(
                    StringUtils.htmlEscape(entry.getKey()), entry.getValue());
        }
        escapedShortcutSet = Collections.unmodifiableSet(
                escapedShortcutToLFNameMap.keySet());

        // order the shortcut set with longer strings first, to minimize
        // pattern matching interference between shortcuts that are subsets
        // of each other.
        List<String> shortcutList =
                new ArrayList<String>(shortcutToLFNameMap.keySet());
        // The sort is stable, so equal lengths keep declaration order. For example, ":-)" (length
        // 3) comes before ":)" (length 2), while ":)" and ";)" stay in their listed order.
        Collections.sort(shortcutList, new Comparator<String>()
        {
            @Override
            public int compare(String s1, String s2)
            {
                // Sorts by descending length. The lengths are small, so the subtraction cannot
                // overflow.
                return s2.length() - s1.length();
            }
        });
        sortedShortcutSet =
                Collections.unmodifiableSet(new ArraySet<String>(shortcutList));

        // build a regex capture pattern that can be used to find emoticons
        // from a string of text. The first capturing group will contain the
        // shortcut string.  Case-insensitive matching is performed, so that
        // as an aid to usability, text for an emoticon shortcut can appear
        // with different letter case than the corresponding shortcut key.
        String preamble = "(?i)(";
        // "(?i)" turns on case-insensitive matching and "(" opens group 1. With this, typed ":P"
        // or "b)" still matches ":p" or "B)".
        StringBuilder sb = new StringBuilder(preamble);
        for (String sc : sortedShortcutSet)
        {
            // A separator goes before every alternative except the first.
            if (sb.length() != preamble.length()) sb.append('|');
            // Quoting makes characters such as "(", "*", "$" and "+" match literally instead of
            // acting as regex syntax.
            sb.append(Pattern.quote(sc));
        }
        sb.append(')');
        shortcutCapturePattern = sb.toString();
    }

    /**
     * Provides a path to an image that corresponds to the emoticon represented
     * by the specified shortcut.  The located emoticon images are those that are
     * registered with the current look and feel.
     *
     * @param shortcut the ascii text that is used as a shortcut for the
     *      emoticon icon that is to be used.
     * @param type the shortcut type, which is one of:
     *      <ul>
     *      <li>{@code ShortcutType.HTML_ESCAPED_TEXT}-- the shortcut parameter
     *          text is html escaped
     *      <li>{@code ShortcutType.RAW_TEXT}-- the shortcut parameter text is
     *          raw text, which is to say that the text has not gone through an
     *          html escaping step
     *      </ul>
     * @return a path to the image that represents the emoticon, or {@code null}
     *      if the specified shortcut was not located.  The shortcut matching
     *      comparison is case-insensitive.
     */
    public String imagePathForShortcut(String shortcut, ShortcutType type) {
        Map<String, String> lfNameMap = (type == ShortcutType.HTML_ESCAPED_TEXT)
                ?  escapedShortcutToLFNameMap : shortcutToLFNameMap;
        String location = null;

        // This is a linear, case-insensitive scan. A null or unknown shortcut leaves location
        // null. UIManager.getString also yields null when the current look and feel defines no
        // such property.
        for (String sc : getShortcutSet(type))
        {
            if (sc.equalsIgnoreCase(shortcut))
            {
                // located a case-insensitive match to the shortcut string, so
                // ask the look and feel for the associated location string.
                location = UIManager.getString(lfNameMap.get(sc));
                break;
            }
        }
        return location;
    }

    /**
     * Provides an icon that corresponds to the emoticon represented by the
     * specified shortcut.  The emoticon images to be returned are those
     * that are registered with the current look and feel.
     *
     * @param shortcut the ascii text that is used as a shortcut for the
     *      emoticon icon that is to be used.
     * @param type the shortcut type, which is one of:
     *      <ul>
     *      <li>{@code ShortcutType.HTML_ESCAPED_TEXT}-- the shortcut parameter
     *          text is html escaped
     *      <li>{@code ShortcutType.RAW_TEXT}-- the shortcut parameter text is
     *          raw text, which is to say that the text has not gone through an
     *          html escaping step
     *      </ul>
     * @return an icon that represents the emoticon characterized by the
     *      specified shortcut.  A {@code null} value will be returned if there
     *      was an error in determining a URL for the emoticon icon image, or
     *      if a {@code MalformedURLException} was encountered while constructing
     *      an ImageIcon from the corresponding URL path.
     */
    public Icon getIconForShortcut(String shortcut, ShortcutType type)
    {
        ImageIcon icon = null;

        // ask for the path to the location of the image file representing
        // the emoticon that corresponds to the specified shortcut string.
        try
        {
            // The path must be a full URL string. Anything that is not a URL ends in the catch
            // below, and the method returns a null icon.
            icon = new ImageIcon(new URL(imagePathForShortcut(shortcut, type)));
        }
        catch (MalformedURLException e)
        {
            // Bad formed URL string - Ignore
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Gets a {@code Set} of {@code Strings} representing the complete set of
     * shortcut text strings that are accessible in this provider.  These
     * shortcut strings are used as keys to look up the resource string
     * provided by the look and feel specific UI manager that identifies the
     * image that corresponds to the desired emoticon.
     *
     * @param type the shortcut type, which is one of:
     *      <ul>
     *      <li>{@code ShortcutType.HTML_ESCAPED_TEXT}
     *      <li>{@code ShortcutType.RAW_TEXT}
     *      </ul>
     * @return the shortcut key for emoticon look and feel property resource
     *      strings and corresponding emoticon set, of the appropriate type.
     *      For {@code ShortcutType.RAW_TEXT}, the {@code Strings} found in the
     *      returned {@code Set} are in an order which starts with the longest
     *      string ending with the shortest string.  (This is helpful as an aid
     *      in parsing stings to find shortcut associations.)
     */
    public Set<String>  getShortcutSet(ShortcutType type) {
        // The escaped set follows declaration order. Only the raw set is ordered longest first.
        return (type == ShortcutType.HTML_ESCAPED_TEXT)
                ? escapedShortcutSet : sortedShortcutSet;
    }

    /**
     * Gets a {@code Pattern} instance that can be used to obtain a
     * {@code Matcher} and gain the opportunity to search a {@code String}
     * to identify emoticon occurrences.
     *
     * @param type the shortcut type, which is one of:
     *      <ul>
     *      <li>{@code ShortcutType.HTML_ESCAPED_TEXT}
     *      <li>{@code ShortcutType.RAW_TEXT}
     *      </ul>
     * @return a pattern that can be used to generate a {@code Matcher}
     *      instance.  The pattern will be case-insensitive.
     */
    public Pattern  getShortcutCapturePattern(ShortcutType type)
    {
        // A new Pattern is compiled on every call, so callers that match repeatedly can keep the
        // result.
        return Pattern.compile((type == ShortcutType.HTML_ESCAPED_TEXT)
                ? StringUtils.htmlEscape(shortcutCapturePattern)
                : shortcutCapturePattern);
    }

    /**
     * Gets the first matching text shortcut string that corresponds to the
     * specified emoticon name.
     * <p>
     * A typical part of the property name for an emoticon moves in this way
     *   <ul>
     *   <li>Chat.smileyEmoticon
     *   <li>Chat.winkEmoticon
     *   <li>Chat.sadEmoticon
     *   <li>etc...
     *   </ul>
     * This method expects the name parameter to match one of these settings,
     * with matching being performed in a case-insensitive manner.
     *
     * @param name the emoticon property name.
     * @return the text shortcut for the emoticon associated with the
     *      corresponding name parameter string.  If the specified name was not
     *      correctly identified, or if the corresponding emoticon does not
     *      have a corresponding text shortcut, then {@code null} will be
     *      returned.
     */
    public String getFirstShortcutForEmoticonName(String name)
    {
        String shortcut = null;

        // Scans in declaration order and stops at the first hit, so "Chat.smileyEmoticon" gives
        // ":)" rather than ":-)". A null name matches nothing and yields null.
        for (Iterator<Map.Entry<String, String>> it =
                shortcutToLFNameMap.entrySet().iterator();
                it.hasNext() && shortcut == null;)
        {
            Map.Entry<String, String> entry = it.next();

            if (entry.getValue().equalsIgnoreCase(name))
            {
                shortcut = entry.getKey();
            }
        }
        return shortcut;
    }

    /**
     * Gets a {@code Set} of {@code Strings}, each of which has a partial form
     * that matches one of the look and feel property names used for emoticon
     * appearance. A typical emoticon property name will look like this:
     * <p>
     *   <ul>
     *   <li>&quot;Chat.smileyEmoticon&quot;
     *   <li>&quot;Chat.winkEmoticon&quot;
     *   <li>&quot;Chat.sadEmoticon&quot;
     *   <li>etc...
     *   </ul>
     *
     * @return the {@code Set} of {@code Strings}, each of which has a partial
     *      form matching the general form of a entry in the collection of
     *      currently supported emoticon property names for the current LF.
     */
    public Set<String>  getEmoticonNameSet() {
        return locationNameSet;
    }


    /**
     * Turns a property name into readable words. For example, "Chat.thumbsUpEmoticon" gives
     * "thumbs Up" and "Chat.8BallEmoticon" gives "8 Ball". A null name is returned as is.
     */
    public String getDescriptionFromName(String name) {

        if (name == null) {
            return name;
        }

        // Takes everything up to and including the first dot. With no dot this is empty and the
        // name is left whole. Every occurrence of the prefix is removed, not only the leading one.
        String sub = name.substring(0, name.indexOf(".")+1);
        if (sub != null) {
            name = name.replace(sub, "");
        }
        name = name.replace("Emoticon", "");
        // Inserts a space at three kinds of boundary. The first is before the last capital of a
        // run that is followed by lowercase ("TVShow" gives "TV Show"). The second is before a
        // capital that follows a non-capital ("iPod" gives "i Pod"). The third is between a letter
        // and a non-letter.
        return name.replaceAll(String.format(Locale.ENGLISH, "%s|%s|%s",
                            "(?<=[A-Z])(?=[A-Z][a-z])",
                            "(?<=[^A-Z])(?=[A-Z])",
                            "(?<=[A-Za-z])(?=[^A-Za-z])"), " ");
    }

}
