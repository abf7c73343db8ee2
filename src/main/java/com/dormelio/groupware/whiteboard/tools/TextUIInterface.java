package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * The look of a text tool.
 */
public interface TextUIInterface extends AbstractUIInterface
{
    void draw(Graphics g, AbstractToolModel tool);

    /**
     * @return the index in the text of the given column of the given row
     */
    int getTextIndex(AbstractToolModel tool, int x, int row);

    /**
     * @return the bounds of the text drawn
     */
    Rectangle evaluateBounds(AbstractToolModel tool);
}
