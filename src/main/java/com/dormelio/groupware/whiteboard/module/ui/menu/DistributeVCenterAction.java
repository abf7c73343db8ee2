/*
 * Spreads three or more selected tools vertically so their centres are evenly spaced. The first
 * and last tools in the selection list are the fixed ends. Each inner tool keeps its x and is
 * moved so that its centre lands on the next evenly spaced y between the two end centroids.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.event.ActionEvent;

public class DistributeVCenterAction extends WBAbstractAction
{
    ScreenModel screen;

    /**
     * Create a new action instance.
     */
    public DistributeVCenterAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "DistributeVCenterAction");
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
        // Enabled only with more than two selected tools; this keeps toolCount - 1 positive and
        // leaves at least one inner tool to move.
        setEnabled(screen != null && screen.getSelectedToolList().size() > 2);
    }

    /**
     * Distribute the tools along the vertical using the vertical
     * center as reference.
     */
    public void actionPerformed(ActionEvent e)
    {
        int toolCount = screen.getSelectedToolList().size();
        AbstractToolModel left = (AbstractToolModel)screen.getSelectedToolList()
                                     .get(0);
        AbstractToolModel right = (AbstractToolModel)
                                      screen.getSelectedToolList()
                                          .get(toolCount - 1);
        double leftYMiddle = left.getCentroid().getY();
        double rightYMiddle = right.getCentroid().getY();
        // Centroids at 100 and 400 with four tools give a step of 100.
        double ySpan = (rightYMiddle - leftYMiddle) / (toolCount - 1);

        AbstractToolModel tool;
        for (int i = 1; i < toolCount - 1; i++)
        {
            tool = (AbstractToolModel)screen.getSelectedToolList().get(i);
            // Converts the target centre to a top edge by subtracting half the height: in the
            // example, tool 1 with height 40 goes to y 180. The value is not rounded.
            tool.setLocation(tool.getLocation().getX(),
                             (leftYMiddle + (ySpan * i) -
                                  (tool.getSize().getHeight() / 2.)));
        }
    }
}
