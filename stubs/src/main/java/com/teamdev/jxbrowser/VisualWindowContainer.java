// Stand-in for the JxBrowser browser component (commercial, served by no registry): a plain
// stand-in with only the members that 011's JxBrowserContainer and parts 219-221 call.
package com.teamdev.jxbrowser;

import java.awt.Dimension;
import java.awt.Point;

public abstract class VisualWindowContainer implements NewWindowContainer
{
    public abstract void setVisible(boolean visible);

    public abstract void setLocation(Point location);

    public abstract void setSize(Dimension size);
}
