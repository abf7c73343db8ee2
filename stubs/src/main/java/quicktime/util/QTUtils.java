/*
 * Stand-in for QuickTime for Java (quicktime.*), the macOS media framework, which no
 * registry serves and which this machine does not have: a session never opens, so callers
 * take their path for a missing QuickTime.
 */
package quicktime.util;

public final class QTUtils
{
    private QTUtils()
    {
    }

    /** Packs a four-character code, such as "PICT", into an int, first character highest. */
    public static int toOSType(String code)
    {
        int type = 0;
        for (int i = 0; i < 4; i++)
        {
            type = (type << 8) | (i < code.length() ? (code.charAt(i) & 0xFF) : ' ');
        }
        return type;
    }
}
