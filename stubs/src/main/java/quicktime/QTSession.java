/*
 * Stand-in for QuickTime for Java (quicktime.*), the macOS media framework, which no
 * registry serves and which this machine does not have: a session never opens, so callers
 * take their path for a missing QuickTime.
 */
package quicktime;

public final class QTSession
{
    private QTSession()
    {
    }

    public static void open() throws QTException
    {
        throw new QTException("QuickTime is not available on this platform");
    }

    public static void close()
    {
    }

    public static int getQTVersion()
    {
        return 0;
    }

    public static int getMajorVersion()
    {
        return 0;
    }

    public static int getMinorVersion()
    {
        return 0;
    }
}
