// Stand-in for the ezjcom Windows COM bridge (not served by any registry): only what the
// project's COM wrappers call. No COM runtime exists here, so every bridge call fails.
package ezjcom;

public class JComObject
{
    protected void _JComAddEventListener(JComEventListener listener) throws JComException
    {
        throw new JComException("No COM runtime");
    }

    protected void _JComRemoveEventListener(JComEventListener listener) throws JComException
    {
        throw new JComException("No COM runtime");
    }

    public void __release() throws JComException
    {
        throw new JComException("No COM runtime");
    }
}
