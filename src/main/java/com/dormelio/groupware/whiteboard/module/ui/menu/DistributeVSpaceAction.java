/*
 * Spaces three or more selected tools so the vertical gaps between neighbours are equal. The first
 * and last tools in the selection list stay put and define the span. Inner tools are stacked
 * downwards in list order, each starting one gap below the previous tool's bottom edge.
 * Measurements use normal location and size, and each move is applied as an offset to the current
 * y.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.event.ActionEvent;

public class DistributeVSpaceAction extends WBAbstractAction
{
    ScreenModel screen;

    /**
     * Create a new action instance.
     */
    public DistributeVSpaceAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "DistributeVSpaceAction");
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
        // Requires three tools so there is an inner tool to place and the gap divisor is nonzero.
        setEnabled(screen != null && screen.getSelectedToolList().size() > 2);
    }

    /**
     * Distribute the tools
     */
    public void actionPerformed(ActionEvent e)
    {
        AbstractToolModel[] tools;
        double totalHeight;
        double heights;
        double space;
        double topCorrection;
        double topEdge;
        int toolCount;
        int i;

        toolCount = screen.getSelectedToolList().size();
        tools = new AbstractToolModel[toolCount];
        heights = 0.0;
        for (i = 0; i < toolCount; i++)
        {
            tools[i] = (AbstractToolModel)screen.getSelectedToolList().get(i);
            heights += tools[i].getNormalSize().getHeight();
        }

        // The span runs from the first tool's top to the bottom of the last tool in the list.
        totalHeight = (tools[tools.length - 1].getNormalLocation().getY()
                           + tools[tools.length - 1].getNormalSize().getHeight()
                               - tools[0].getNormalLocation().getY());
        // For example, heights 10, 20 and 10, with tops at 0 and 90, give a span of 100 and a gap
        // of (100 - 40) / 2 = 30.
        space = (totalHeight - heights) / (toolCount - 1);

        // In the example, the inner tool should start at 0 + 10 + 30 = 40.
        topEdge = tools[0].getNormalLocation().getY() +
                      tools[0].getNormalSize().getHeight() + space;
        for (i = 1; i < (toolCount - 1); i++)
        {
            topCorrection = tools[i].getNormalLocation().getY() - topEdge;
            // The offset is computed in normal coordinates and applied to the current location, so
            // only y moves.
            tools[i].setLocation(tools[i].getLocation().getX(),
                                 (tools[i].getLocation().getY()
                                      - topCorrection));
            // Steps past the placed tool: 40 + 20 + 30 = 90, the last tool's top.
            topEdge += tools[i].getNormalSize().getHeight() + space;
        }
    }

}
