/*
 * Stand-in for QuickTime for Java (quicktime.*), the macOS media framework, which no
 * registry serves and which this machine does not have: a session never opens, so callers
 * take their path for a missing QuickTime.
 */
package quicktime;

public class QTException extends Exception
{
    public QTException(String message)
    {
        super(message);
    }
}
