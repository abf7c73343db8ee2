package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.dataModel.DDimension;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Size and location use DDimension and DPoint, while both bounds getters return integer AWT
 * Rectangles.
 */
public interface VisibleObject
{
  Rectangle getBounds();

  Rectangle getVBounds();

  DDimension getSize();

  void setSize(DDimension size);

  DPoint getLocation();

  void setLocation(DPoint loc);

  /**
   * Renders the object using the specified Graphics object.  For objects
   * that render differently when selected, a separate (selected) Graphics
   * context will be provided as an additional argument to this method.
   *
   * @param g Graphic object to render in.
   */
  public void render(Graphics g);

  /**
   * Two-context form for objects that draw their selected state into the separate selg context.
   */
  public void render(Graphics vg, Graphics selg);

  /**
   * Returns whether this object has been fully initialized with its
   * default values.
   *
   * @return true if this object is initialized.
   */
  public boolean isInitialized();

}
