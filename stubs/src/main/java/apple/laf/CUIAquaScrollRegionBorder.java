// Stand-in for apple.laf.CUIAquaScrollRegionBorder, a border of the Mac OS X Aqua look and feel
// that the JDK no longer ships; only what com.dormelio.gui.macosx uses.
package apple.laf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * A one-pixel line around a scroll region, drawn in the focus colour while
 * the region has the focus.
 */
public class CUIAquaScrollRegionBorder extends AbstractBorder
{
    public Insets getBorderInsets(Component c, Insets insets)
    {
        insets.set(1, 1, 1, 1);
        return insets;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Color focus = UIManager.getColor("Focus.color");
        g.setColor(isFocused(c) && focus != null ? focus : Color.GRAY);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /** True when the border is to be drawn as focused. */
    protected boolean isFocused(Component c)
    {
        return c.hasFocus();
    }
}
