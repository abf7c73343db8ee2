package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneInterface;

import java.awt.Graphics;

/**
 * UI interface for drawing a pen tool and building its free-hand path.
 */
public interface PenUIInterface extends AbstractUIInterface
{

    /**
     * Paint the visible representation in the view's Graphics context.
     */
    public void draw(Graphics g,
                     AbstractToolModel model);

    /**
     * Create or extend the UI path data for the pen tool with a new point.
     *
     * @param oldPath The previous pen path data, if any; null if none
     * @param x       New x-axis value to append
     * @param y       New y-axis value to append
     * @param width   The stroke width
     * @param model   Tool that contains the UI associated with this object
     * @param control The controller
     *
     * @return The new path data
     */
    public Object makePath(Object oldPath, int x, int y, float width,
                           PenToolModel model,
                           ControllerPaneInterface control);
}
