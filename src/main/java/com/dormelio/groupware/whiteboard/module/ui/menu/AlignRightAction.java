/*
 * Moves selected tools horizontally so that their right edges line up. The target edge is the
 * screen width when one tool is selected, or the first selected tool's right edge otherwise. Edges
 * are measured on each tool's VBounds rectangle, and the difference is applied as an offset to its
 * location. Vertical positions are unchanged.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.AbstractList;
import java.util.Iterator;

import java.awt.event.ActionEvent;

public class AlignRightAction extends WBAbstractAction
{
    ScreenModel screen;

    /**
     * Create a new action instance.
     */
    public AlignRightAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "AlignRightAction");
        setScreen(screen);
    }

    /**
     * Handles a change of the active screen model.
     *
     * @param screen the model of the new active screen
     */
    public void setScreen(ScreenModel screen)
    {
        this.screen = screen;
        setEnabled(screen != null && screen.getSelectedToolList().size() > 0);
    }

    /**
     * Align the tools to their right edge.
     */
    public void actionPerformed(ActionEvent e)
    {
        Iterator iter = ((AbstractList)screen.getSelectedToolList()).iterator();
        double anchorRight;
        AbstractToolModel anchor;
        AbstractToolModel tool;
        double toolRight;

        // A lone tool is not taken from the iterator, so the loop shifts it until its right edge
        // meets the screen width.
        if (screen.getSelectedToolCount() == 1)
        {
            anchorRight = screen.getScreenSize().width;
        }
        else
        {
            anchor = (AbstractToolModel)iter.next();
            // The anchor, taken first from the iterator, is the fixed reference and is not moved.
            anchorRight = anchor.getVBounds().x + anchor.getVBounds().width;
        }

        while (iter.hasNext())
        {
            tool = (AbstractToolModel)iter.next();
            toolRight = tool.getVBounds().x + tool.getVBounds().width;
            if (anchorRight != toolRight)
            {
                // Shifts by anchorRight minus toolRight: an anchor edge at 300 and a tool whose
                // bounds run from 200 with width 50 (edge 250) move it 50 to the right.
                tool.setLocation((tool.getLocation().getX() + anchorRight
                                      - toolRight), tool.getLocation().getY());
            }
        }
    }

}
