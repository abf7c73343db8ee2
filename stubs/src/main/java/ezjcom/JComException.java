// Stand-in for the ezjcom Windows COM bridge (not served by any registry): only what the
// project's COM wrappers call. No COM runtime exists here, so every bridge call fails.
package ezjcom;

public class JComException extends Exception
{
    public JComException(String message)
    {
        super(message);
    }
}
