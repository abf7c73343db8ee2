package com.dormelio.groupware.whiteboard.tools;

import java.awt.Graphics;

/**
 * <I>PointerUIInterface</I> is the UI of the pointer tool.
 *
 */
public interface PointerUIInterface
    extends AbstractUIInterface
{

  /**
   * Draws the given tool.
   *
   * @param g                graphics to draw on
   * @param toolModel        the tool to draw
   */
  void draw(Graphics g, AbstractToolModel toolModel);

}
