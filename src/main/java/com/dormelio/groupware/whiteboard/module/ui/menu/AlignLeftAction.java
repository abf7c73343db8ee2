package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.AbstractList;
import java.util.Iterator;

import java.awt.event.ActionEvent;

/**
 * Action that moves the selected tools sideways so their left edges line up with the left edge of
 * the first selected tool.
 */
public class AlignLeftAction extends WBAbstractAction
{
    ScreenModel screen;

    /**
     * Create a new action instance.
     */
    public AlignLeftAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "AlignLeftAction");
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
     * Align the tools to the left.
     */
    public void actionPerformed(ActionEvent e)
    {
        Iterator iter = ((AbstractList)screen.getSelectedToolList()).iterator();
        double anchorLeft;
        AbstractToolModel anchor;
        AbstractToolModel tool;
        double toolLeft;

        if (screen.getSelectedToolCount() == 1)
        {
            anchorLeft = 0; // a single tool aligns to the screen's left edge
        }
        else
        {
            // With several tools selected, the first one is the anchor. Taking it from the
            // iterator here means the loop never moves it.
            anchor = (AbstractToolModel)iter.next();
            anchorLeft = anchor.getVBounds().x;
        }

        while (iter.hasNext())
        {
            tool = (AbstractToolModel)iter.next();
            toolLeft = tool.getVBounds().x;
            if (anchorLeft != toolLeft)
            {
                // The shift is the difference between visual-bound left edges, applied to the
                // location. For example, a tool at x 40 with the anchor at 10 moves 30 to the
                // left.
                tool.setLocation((tool.getLocation().getX() +
                                      anchorLeft - toolLeft),
                                 tool.getLocation().getY());
            }
        }
    }

}
