package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.AbstractList;
import java.util.Iterator;

import java.awt.event.ActionEvent;

public class AlignTopAction extends WBAbstractAction
{
    ScreenModel screen;

    /**
     * Create a new action instance.
     */
    public AlignTopAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "AlignTopAction");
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
     * Align the tools to the top.
     */
    public void actionPerformed(ActionEvent e)
    {
        Iterator iter = ((AbstractList)screen.getSelectedToolList()).iterator();
        AbstractToolModel tool;
        double anchorTop;
        double toolTop;
        AbstractToolModel anchor;

        if (screen.getSelectedToolCount() == 1)
        {
            anchorTop = 0.0; // a single tool aligns to the screen's top edge
            // A fresh iterator is taken from the screen. With one tool selected it yields that
            // tool, which then moves to top 0.
            iter = screen.getSelectedToolListIterator();
        }
        else
        {
            // The first selected tool is the anchor. Taking it from the iterator keeps it in
            // place.
            anchor = (AbstractToolModel)iter.next();
            anchorTop = anchor.getVBounds().y;
        }

        while (iter.hasNext())
        {
            tool = (AbstractToolModel)iter.next();
            toolTop = tool.getVBounds().y;
            if (anchorTop != toolTop)
            {
                // Only y changes, by the anchor top minus the tool top. For example, a top of 80
                // against an anchor of 20 moves the tool up 60.
                tool.setLocation(tool.getLocation().getX(),
                                 (tool.getLocation().getY() + anchorTop
                                      - toolTop));
            }
        }
    }

}
