/*
 * Moves selected tools horizontally so that their centres share one x value. With one selected
 * tool, that value is the screen's horizontal middle. With several, it is the centre of the first
 * tool in the selection list, and the other tools move onto it. Only x changes; every y is kept.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.AbstractList;
import java.util.Iterator;

import java.awt.event.ActionEvent;

public class AlignMiddleAction extends WBAbstractAction
{
    ScreenModel screen;

    /**
     * Create a new action instance.
     */
    public AlignMiddleAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "AlignMiddleAction");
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
        // Enabled only when there is a screen and at least one tool is selected.
        setEnabled(screen != null && screen.getSelectedToolList().size() > 0);
    }

    /**
     * Align the tools to their horizontal middle.
     */
    public void actionPerformed(ActionEvent e)
    {
        Iterator iter = ((AbstractList)screen.getSelectedToolList()).iterator();
        double xHorizontalMiddle;
        AbstractToolModel anchor;
        AbstractToolModel tool;

        // With a single tool the iterator is not advanced, so the loop below moves that tool
        // itself to the screen's middle.
        if (screen.getSelectedToolCount() == 1)
        {
            xHorizontalMiddle = screen.getScreenSize().width / 2.0;
        }
        else
        {
            anchor = (AbstractToolModel)iter.next();
            // The anchor is consumed from the iterator here, so it never moves. For example, x 100
            // and width 40 give a middle of 120.
            xHorizontalMiddle = anchor.getLocation().getX()
                                    + anchor.getSize().getWidth() / 2.0;
        }

        while (iter.hasNext())
        {
            tool = (AbstractToolModel)iter.next();
            // The new left edge is the middle minus half the width: continuing the example, a tool
            // 60 wide goes to x 90. Tools already there are left untouched.
            if ((xHorizontalMiddle - tool.getSize().getWidth() / 2.0)
                    != tool.getLocation().getX())
            {
                tool.setLocation((xHorizontalMiddle - tool.getSize().getWidth()
                                        / 2.0), tool.getLocation().getY());
            }
        }
    }

}
