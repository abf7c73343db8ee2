package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;

/**
 * The interface that classes that support user interface functions for
 * box tools must implement. Typical usage is as follows:<br>
 *
 * <code>
 *    ...<br>
 *    BoxUIInterface ui = (BoxUIInterface)tool.getUI();<br>
 *    ui.draw(g, tool);<br>
 *    ...<br>
 * </code>
 * 
 *
 * @see AbstractUI for the non-tool-specific details.
 */

public interface BoxUIInterface extends AbstractUIInterface
{
    /**
     * Paint this tool to its owning screen's off-screen buffer.
     *
     * @param g   - the off-screen graphics object
     * @param tool - the undecorated tool instance
     */
    public void draw(Graphics g, AbstractToolModel tool);
}
