/*
 * Keeps a panel of child views at one shared font-size offset. sizeDelta records how many steps
 * the stack sits above or below each child's default size, and it stays between -3 and 48. Each
 * step up or down is passed to every child at once. A child added later is reset and then stepped
 * to the current offset, so all children stay in line.
 */
package com.dormelio.classroom.swing.chat;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class FontSizableStack
    extends JPanel
{
    /**
     * Net number of steps from the default size. It moves only by one at a time, and only within
     * the range set by the two limits below.
     */
    private int                 sizeDelta = 0;

    private static final int    MAX_POSITIVE_DELTA = 48;
    private static final int    MAX_NEGATIVE_DELTA = -3;

    public FontSizableStack(LayoutManager layout)
    {
        super(layout);
    }

    public boolean canIncreaseFontSize()
    {
        return sizeDelta + 1 <= MAX_POSITIVE_DELTA;
    }

    public boolean canDecreaseFontSize()
    {
        return sizeDelta - 1 >= MAX_NEGATIVE_DELTA;
    }

    public void add(Component c, String id)
    {
        if (c instanceof FontSizable)
        {
            FontSizable fs = (FontSizable)c;
            // The reset comes first so the loops step from the default size. For example, with
            // sizeDelta at -2 the child is reset and then decreased twice.
            fs.resetFontSize();
            if (sizeDelta > 0)
            {
                for (int i = 0; i < sizeDelta; i++)
                {
                    fs.increaseFontSize();
                }
            }
            else if (sizeDelta < 0)
            {
                for (int i = 0; i > sizeDelta; i--)
                {
                    fs.decreaseFontSize();
                }
            }
        }

        super.add(c, id);
    }

    /**
     * Increases the size of the font by one.
     */
    public void increaseFontSize()
    {
        if (sizeDelta + 1 <= MAX_POSITIVE_DELTA)
        {
            sizeDelta++;
            // Every child must implement FontSizable, because each one is cast here. This lets the
            // whole stack move one step together.
            for (Component c : getComponents())
            {
                FontSizable fs = (FontSizable)c;
                fs.increaseFontSize();
            }
        }
    }

    /**
     * Decreases the size of the font by one.
     */
    public void decreaseFontSize()
    {
        if (sizeDelta - 1 >= MAX_NEGATIVE_DELTA)
        {
            sizeDelta--;
            for (Component c : getComponents())
            {
                FontSizable fs = (FontSizable)c;
                fs.decreaseFontSize();
            }
        }
    }
}
