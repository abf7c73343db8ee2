// Stand-in for the ezjcom Windows COM bridge (not served by any registry): the AWT component
// that hosts an ActiveX control.
package ezjcom;

import java.awt.Canvas;

public class JComActiveXContainer extends Canvas
{
    public void setActiveX(JComActiveXObject control) throws JComException
    {
        throw new JComException("No COM runtime");
    }
}
