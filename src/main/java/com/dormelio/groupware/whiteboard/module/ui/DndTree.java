/*
 * A tree that scrolls one row at a time when autoscroll receives a point near the top or bottom
 * edge of the visible area. The rows scrolled to are tracked in two counters.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.gui.swing.CTree;

import java.awt.Insets;
import java.awt.Point;

import javax.swing.tree.TreeModel;

public class DndTree extends CTree
{
    private Insets insets;
    private int top = 0;
    private int bottom = 0;
    private int topRow = 0;
    private int bottomRow = 0;

    /**
     * Public constructor
     */
    public DndTree()
    {
        super();
        init();
    }

    public DndTree(TreeModel model)
    {
        super(model);

        init();
    }

    private void init()
    {
    }

    public Insets getAutoscrollInsets()
    {
        return insets;
    }

    /**
     * The visible band is the tree's scroll offset plus a 10-pixel margin at each end. For a
     * location y of -200 and parent height 300, top is 210 and bottom is 490. A point at y 150
     * then scrolls to the current topRow, after which both counters are decremented.
     */
    public void autoscroll(Point p)
    {
        top = Math.abs(getLocation().y) + 10;
        bottom = top + getParent().getBounds().height - 20;
        int next;

        if (p.y < top)
        {
            next = topRow--;
            bottomRow--;
            scrollRowToVisible(next);
        }
        else if (p.y > bottom)
        {
            next = bottomRow++;
            topRow++;
            scrollRowToVisible(next);
        }
    }
}
