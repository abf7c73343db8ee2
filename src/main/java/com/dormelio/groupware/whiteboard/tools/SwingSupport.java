package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;

/**
 * A tool drawn through its Swing component, e.g. when the screen is exported or printed.
 */
public interface SwingSupport
{
    void drawUI(Graphics g);
}
