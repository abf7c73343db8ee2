// Stand-in for the ezjcom Windows COM bridge (not served by any registry): an ActiveX control.
package ezjcom;

public class JComActiveXObject extends JComObject
{
    protected void ezJComInitActiveX() throws JComException
    {
        throw new JComException("No COM runtime");
    }
}
