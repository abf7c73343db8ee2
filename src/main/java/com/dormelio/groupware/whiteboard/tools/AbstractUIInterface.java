package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;

/**
 * The look of a tool: draws the tool's model.
 */
public interface AbstractUIInterface
{
    void draw(Graphics g, AbstractToolModel tool);
}
