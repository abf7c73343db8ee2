package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.event.ActionEvent;

/**
 * Distribute the selected tools along the horizontal using the
 * horizontal center as reference position. The reference position of
 * the first and last selected tools will not get changed.
 */
public class DistributeHCenterAction extends WBAbstractAction
{
    ScreenModel screen;

    /**
     * Create a new action instance.
     */
    public DistributeHCenterAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "DistributeHCenterAction");
        setScreen(screen);
    }

    /**
     * Handles a change of the active screen model. Enable the
     * operation only if three or more tools are selected.
     *
     * @param screen the model of the new active screen
     */
    public void setScreen(ScreenModel screen)
    {
        this.screen = screen;
        setEnabled(screen != null && screen.getSelectedToolList().size() > 2);
    }

    /**
     * Distribute the tools along the horizontal using the horizontal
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
        double leftXMiddle = left.getCentroid().getX();
        double rightXMiddle = right.getCentroid().getX();
        // This is the equal step between centres: centres at 100 and 400 with four tools give a
        // step of 100. setScreen enables the action only for three or more tools, so the divisor
        // is at least 2.
        double xSpan = (rightXMiddle - leftXMiddle) / (toolCount - 1);

        AbstractToolModel tool;
        // The first and last tools are the fixed endpoints, so only the tools between them move.
        for (int i = 1; i < toolCount - 1; i++)
        {
            tool = (AbstractToolModel)screen.getSelectedToolList().get(i);
            // The target centre is leftXMiddle plus i steps. Half the width is subtracted to get
            // the left x, which is then rounded down. For example, centre 200 and width 50 give x
            // 175.
            tool.setLocation(Math.floor(leftXMiddle + (xSpan * i) -
                                            (tool.getSize().getWidth() / 2.)),
                             tool.getLocation().getY());
        }
    }
}
