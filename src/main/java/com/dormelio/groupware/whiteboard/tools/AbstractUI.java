package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;

/**
 * Abstract implementation of <code>AbstractUIInterface</code>. The draw method
 * is left abstract.
 *
 *
 * @see AbstractUIInterface
 */

public abstract class AbstractUI implements AbstractUIInterface
{
    /**
     * Paint this tool to its owning screen's off-screen buffer.
     *
     * @param g   - the off-screen graphics object
     * @param tool - the undecorated tool instance
     */
    public abstract void draw(Graphics g, AbstractToolModel tool);
}
