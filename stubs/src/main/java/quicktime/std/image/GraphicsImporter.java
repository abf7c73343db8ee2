/*
 * Stand-in for QuickTime for Java (quicktime.*), the macOS media framework, which no
 * registry serves and which this machine does not have: a session never opens, so callers
 * take their path for a missing QuickTime.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.qd.QDRect;
import quicktime.util.QTHandle;

public class GraphicsImporter
{
    public GraphicsImporter(int fileType) throws QTException
    {
        throw new QTException("QuickTime is not available on this platform");
    }

    public void setDataHandle(QTHandle handle) throws QTException
    {
    }

    public QDRect getNaturalBounds() throws QTException
    {
        return new QDRect(0, 0);
    }
}
