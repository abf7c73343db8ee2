/*
 * Stand-in for QuickTime for Java (quicktime.*), the macOS media framework, which no
 * registry serves and which this machine does not have: a session never opens, so callers
 * take their path for a missing QuickTime.
 */
package quicktime.util;

import quicktime.QTException;

public class QTHandle
{
    private final byte[] data;

    public QTHandle(byte[] data) throws QTException
    {
        this.data = data;
    }
}
