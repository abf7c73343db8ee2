/*
 * Renders a separator row as a horizontal line across the middle of a 7-pixel-high cell, inset 5
 * pixels from each side, in the separator colour from the UIManager. prepare only sets the
 * accessible name from the row index. Separators offer no options, device or expand areas, so
 * those bounds queries return null.
 */
package com.dormelio.classroom.swing.participant;

import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.UIManager;

/**
 * Renderes separator entries in the ParticipantList.
 */
class SeparatorRenderer extends ParticipantList.Renderer
{
  /** I18n instance to help out with translated strings. */
  private I18n i18n = I18n.create(this);

  /**
   * Constructs a new SeparatorRenderer.
   */
  public SeparatorRenderer()
  {
    // A preferred width of 0 leaves the width to the list; the height of 7 puts the line at y = 3.
    setPreferredSize(new Dimension(0, 7));
  }

  /**
   * Overridden to paint the single pixel separator line.
   */
  @Override
  protected void paintComponent(Graphics g)
  {
    // No background is filled, only the line is drawn; for example, a height of 7 gives y = 3, and
    // a 200-pixel-wide cell gives a line from x = 5 to x = 195.
    int y = getHeight() / 2;

    g.setColor(UIManager.getColor("Participant.separatorColor"));
    g.drawLine(5, y, getWidth() - 5, y);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepare(JList list, Object value, int index, boolean selected, boolean focused, boolean hovered, boolean pressed,
                      Point hoverLocation, boolean hasOptions)
  {
    // Only the row index affects a separator, so all other row state is ignored.
    updateAccessibleInfo(index);
  }

  private void updateAccessibleInfo(int index)
  {
    getAccessibleContext().setAccessibleName(
        i18n.getString(StringsProperties.SEPARATOR_RENDERER_AX_NAME, new Object[] { "" + index }));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle getOptionsBounds(int row)
  {
    // Null tells the list this row has no options hot spot.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle getDeviceBounds(int row)
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle getExpandBounds(int row)
  {
    return null;
  }
}
