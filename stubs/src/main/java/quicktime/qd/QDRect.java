/*
 * Stand-in for QuickTime for Java (quicktime.*), the macOS media framework, which no
 * registry serves and which this machine does not have: a session never opens, so callers
 * take their path for a missing QuickTime.
 */
package quicktime.qd;

public class QDRect
{
    private final int width;
    private final int height;

    public QDRect(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
