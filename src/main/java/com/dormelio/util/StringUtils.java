package com.dormelio.util;

import java.lang.reflect.Array;
import java.util.Comparator;

/**
 * Static helpers for strings: cutting at separators, trimming, escaping,
 * searching for characters, time stamps and debug renderings of values.
 */
public final class StringUtils
{
    /** Orders strings by the locale's collation, ignoring case. */
    public static final Comparator LOCAL_INSENSITIVE_COMPARATOR = new StringComparator(false, true);

    private StringUtils()
    {
    }

    /**
     * Returns the part of <code>s</code> before the first <code>sep</code>, or
     * all of <code>s</code> if it has none.
     */
    public static String before(String s, String sep)
    {
        int pos = s.indexOf(sep);
        return (pos < 0) ? s : s.substring(0, pos);
    }

    /**
     * Returns the part of <code>s</code> after the last <code>sep</code>, or
     * all of <code>s</code> if it has none; "a.b.C" after "." is "C".
     */
    public static String afterLast(String s, String sep)
    {
        int pos = s.lastIndexOf(sep);
        return (pos < 0) ? s : s.substring(pos + sep.length());
    }

    /**
     * Removes the leading characters of <code>s</code> that are in <code>chars</code>.
     */
    public static String ltrim(String s, String chars)
    {
        if (s == null)
        {
            return null;
        }

        int start = 0;
        while (start < s.length() && chars.indexOf(s.charAt(start)) >= 0)
        {
            start++;
        }
        return s.substring(start);
    }

    /**
     * Removes the trailing characters of <code>s</code> that are in <code>chars</code>.
     */
    public static String rtrim(String s, String chars)
    {
        if (s == null)
        {
            return null;
        }

        int end = s.length();
        while (end > 0 && chars.indexOf(s.charAt(end - 1)) >= 0)
        {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * Returns the index of the first character of <code>s</code> that is in
     * <code>chars</code>, or -1 if there is none.
     */
    public static int search(String s, String chars)
    {
        for (int i = 0; i < s.length(); i++)
        {
            if (chars.indexOf(s.charAt(i)) >= 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first character of <code>s</code>, from
     * <code>start</code> on, that is not in <code>chars</code>, or -1 if there
     * is none.
     */
    public static int verify(String s, int start, String chars)
    {
        for (int i = start; i < s.length(); i++)
        {
            if (chars.indexOf(s.charAt(i)) < 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tells whether <code>s</code> holds <code>part</code>, ignoring case. A
     * null <code>s</code> holds nothing.
     */
    public static boolean containsIgnoreCase(String s, String part)
    {
        return s != null && s.toLowerCase().indexOf(part.toLowerCase()) >= 0;
    }

    /**
     * Compares two objects that may be null.
     */
    public static boolean isEqual(Object a, Object b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Puts the <code>escape</code> character before each occurrence of the
     * escape character and of the characters of <code>special</code>; the
     * inverse of {@link #unescape(String, char)}.
     */
    public static String escape(String s, String special, char escape)
    {
        StringBuffer buf = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == escape || special.indexOf(c) >= 0)
            {
                buf.append(escape);
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Removes the <code>escape</code> characters of a string made by
     * {@link #escape(String, String, char)}, keeping the characters they escape.
     */
    public static String unescape(String s, char escape)
    {
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == escape && i + 1 < s.length())
            {
                c = s.charAt(++i);
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Returns the index of the first character of <code>s</code> that is in
     * <code>chars</code> and not escaped by the <code>escape</code> character,
     * or -1 if there is none.
     */
    public static int indexOfEscaped(String s, String chars, char escape)
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == escape)
            {
                i++;
            }
            else if (chars.indexOf(c) >= 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the characters that HTML gives a meaning (&amp;, &lt;, &gt;
     * and the double quote) by their entities.
     */
    public static String htmlEscape(String s)
    {
        StringBuffer buf = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':
                    buf.append("&amp;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '"':
                    buf.append("&quot;");
                    break;
                default:
                    buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Formats a time in milliseconds, such as a time in a session, as
     * hours:minutes:seconds.milliseconds, e.g. "1:02:03.004".
     */
    public static String formatTimeStamp(long msecs)
    {
        return formatTimeStamp(msecs, true);
    }

    /**
     * Formats a time in milliseconds as hours:minutes:seconds, followed by the
     * milliseconds if asked for, e.g. "1:02:03" or "1:02:03.004".
     */
    public static String formatTimeStamp(long msecs, boolean showMillis)
    {
        StringBuffer buf = new StringBuffer(16);
        if (msecs < 0)
        {
            buf.append('-');
            msecs = -msecs;
        }

        long secs = msecs / 1000;
        buf.append(secs / 3600).append(':');
        appendDigits(buf, (secs / 60) % 60, 2);
        buf.append(':');
        appendDigits(buf, secs % 60, 2);
        if (showMillis)
        {
            buf.append('.');
            appendDigits(buf, msecs % 1000, 3);
        }
        return buf.toString();
    }

    /**
     * Renders a value for a debug message: arrays (also nested ones) as their
     * elements in braces, null as "null", anything else by its toString().
     */
    public static String getStringValue(Object value)
    {
        if (value == null || !value.getClass().isArray())
        {
            return String.valueOf(value);
        }

        StringBuffer buf = new StringBuffer("{");
        int n = Array.getLength(value);
        for (int i = 0; i < n; i++)
        {
            if (i > 0)
            {
                buf.append(", ");
            }
            buf.append(getStringValue(Array.get(value, i)));
        }
        return buf.append('}').toString();
    }

    /**
     * Renders bytes of <code>data</code> as a hex dump, 16 bytes a line, each
     * line led by its address: <code>base</code> plus the offset in the dump.
     * The range is clipped to the array.
     *
     * @param data   the bytes
     * @param offset the first byte to show
     * @param length the number of bytes to show
     * @param base   the address of the first byte shown
     */
    public static String dumpBytes(byte[] data, int offset, int length, long base)
    {
        int start = Math.max(0, offset);
        int end = Math.min(data.length, offset + length);
        StringBuffer buf = new StringBuffer((end - start) * 4 + 16);

        for (int line = start; line < end; line += 16)
        {
            buf.append('\n').append(Long.toHexString(base + line - offset)).append(':');
            for (int i = line; i < line + 16 && i < end; i++)
            {
                buf.append(' ');
                appendHex(buf, data[i] & 0xFF);
            }
        }
        return buf.toString();
    }

    private static void appendDigits(StringBuffer buf, long value, int digits)
    {
        String s = Long.toString(value);
        for (int i = s.length(); i < digits; i++)
        {
            buf.append('0');
        }
        buf.append(s);
    }

    private static void appendHex(StringBuffer buf, int b)
    {
        buf.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xF, 16));
    }
}
