/*
 * Spaces three or more selected tools so the horizontal gaps between neighbours are equal. The
 * first and last tools in the selection list stay put and fix the span. The inner tools are laid
 * out left to right in list order, each starting one gap after the previous tool's right edge.
 * Measurements use each tool's normal location and size, and each move is applied as an offset to
 * its current location.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.event.ActionEvent;

public class DistributeHSpaceAction extends WBAbstractAction
{
    ScreenModel screen;

    /**
     * Create a new action instance.
     */
    public DistributeHSpaceAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "DistributeHSpaceAction");
        setScreen(screen);
    }

    /**
     * Handles a change of the active screen model. Enable the operation
     * only if three or more tools are selected.
     *
     * @param screen the model of the new active screen
     */
    public void setScreen(ScreenModel screen)
    {
        this.screen = screen;
        // At least three tools are required, since with two there is no inner tool to move. This
        // also keeps toolCount - 1 above zero in the gap calculation.
        setEnabled(screen != null && screen.getSelectedToolList().size() > 2);
    }

    /**
     * Distribute the tools
     */
    public void actionPerformed(ActionEvent e)
    {
        AbstractToolModel[] tools;
        double totalWidth;
        double widths;
        double space;
        double leftCorrection;
        double leftEdge;
        int toolCount;
        int i;

        toolCount = screen.getSelectedToolList().size();
        tools = new AbstractToolModel[toolCount];
        widths = 0.0;
        for (i = 0; i < toolCount; i++)
        {
            tools[i] = (AbstractToolModel)screen.getSelectedToolList().get(i);
            widths += tools[i].getNormalSize().getWidth();
        }

        // The span runs from the first tool's left edge to the last tool's right edge, so list
        // order, not position, decides the ends.
        totalWidth = (tools[tools.length - 1].getNormalLocation().getX()
                          + tools[tools.length - 1].getNormalSize().getWidth()
                              - tools[0].getNormalLocation().getX());
        // For example, widths 20, 30 and 10, with the first tool at 0 and the last at 100, give a
        // span of 110, total widths of 60 and a gap of 25.
        space = (totalWidth - widths) / (toolCount - 1);

        // Continuing the example, the first inner tool should start at 0 + 20 + 25 = 45.
        leftEdge = tools[0].getNormalLocation().getX()
                       + tools[0].getNormalSize().getWidth() + space;
        for (i = 1; i < (toolCount - 1); i++)
        {
            leftCorrection = tools[i].getNormalLocation().getX() - leftEdge;
            // The correction is found in normal coordinates and subtracted from the current
            // location, so the tool moves by the same offset.
            tools[i].setLocation((tools[i].getLocation().getX()
                                     - leftCorrection),
                                 tools[i].getLocation().getY());
            // This advances past the tool just placed; in the example the edge becomes 45 + 30 +
            // 25 = 100, the last tool's start.
            leftEdge += tools[i].getNormalSize().getWidth() + space;
        }
    }

}
