package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;

/**
 * UI interface for drawing a line tool.
 */
public interface LineUIInterface extends AbstractUIInterface
{
    /**
     * Paint the visible representation in the view's Graphics context.
     */
    public void draw(Graphics g,
                     AbstractToolModel model);
}
