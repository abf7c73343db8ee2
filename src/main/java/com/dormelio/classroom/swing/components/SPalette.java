package com.dormelio.classroom.swing.components;

import com.dormelio.gui.TargetLayoutSize;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Draggable container for a tools component.
 */
public class SPalette extends JComponent implements SwingConstants
{
  /** Use orientation of component to determine orientation of palette. */
  public static final int AUTOMATIC = -1;

  /** {@link javax.swing.UIDefaults} key for the UI delegate class */
  private static final String uiClassID = "SPaletteUI";

  /** Contained tools component. */
  private Component content;

  /** Palette orientation. (horizontal or vertical) */
  private int orientation;

  /** Suggested palette width. */
  private int paletteWidth = AUTOMATIC;

  /** Handle tracking the mouse for dragging the palette. */
  private Point handle;

  /**
   * Create a palette with contents and automatic orientation.
   * @param  component contained component
   */
  public SPalette(Component component)
  {
    this(component, AUTOMATIC);
  }

  /**
   * Create a palette with the given contents and orientation.
   * @param  component  contained component
   * @param  orientation  palette orientation
   */
  public SPalette(Component component, int orientation)
  {
    // AUTOMATIC is resolved before validation, so only HORIZONTAL or VERTICAL is ever stored.
    if (orientation == AUTOMATIC)
      orientation = guessOrientation(component);

    checkOrientation(orientation);
    this.orientation = orientation;

    setLayout(new BorderLayout());
    add(component, BorderLayout.CENTER);

    content = component;

    addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        // The press point, in palette coordinates, is the grab offset. Dragging relies on a press
        // having set it first.
        handle = e.getPoint();
      }
    });

    addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseDragged(MouseEvent e)
      {
        Point pt = e.getPoint();
        // This keeps the grab point under the pointer. For example, a palette at x=50 pressed at
        // 10 and dragged to 30 moves to x=70.
        int x = getX() + pt.x - handle.x;
        int y = getY() + pt.y - handle.y;

        Dimension s = getSize();

        Container p = getParent();
        Dimension ps = p.getSize();
        Insets pins = p.getInsets();

        // Constrain the palette to the parent container's bounds.
        if (x + s.width > ps.width - pins.right)
          x = (ps.width - pins.right) - s.width;
        if (x < pins.left)
          x = pins.left;

        if (y + s.height > ps.height - pins.bottom)
          y = (ps.height - pins.bottom) - s.height;
        if (y < pins.top)
          y = pins.top;

        setLocation(x, y);
      }
    });

    updateUI();
  }

  /**
   * Returns the palette orientation.
   * @return  orientation (<code>HORIZONTAL</code> or <code>VERTICAL</code>)
   */
  public int getOrientation()
  {
    return orientation;
  }

  /**
   * Sets the palette orientation.
   * @param orientation  one of <code>VERTICAL</code> or <code>HORIZONTAL</code>
   */
  public void setOrientation(int orientation)
  {
    checkOrientation(orientation);
    int old = this.orientation;
    this.orientation = orientation;
    firePropertyChange("orientation", old, orientation);
  }

  /**
   * Checks if the given orientation is valid.
   * @param orientation  orientation to check
   */
  private void checkOrientation(int orientation)
  {
    switch (orientation)
    {
      case HORIZONTAL :
      case VERTICAL :
        return;

      default:
        throw new IllegalArgumentException(
          "Orientation must be one of: VERTICAL, HORIZONTAL");
    }
  }

  /**
   * Guesses the palette orientation from the component. This method returns
   * <code>VERTICAL</code> if the component is higher than it is wide. Otherwise it
   * returns <code>HORIZONTAL</code>.
   * @param  component  component to measure
   */
  private static int guessOrientation(Component component)
  {
    Dimension ps = component.getPreferredSize();
    // A square or empty preferred size counts as HORIZONTAL.
    return ps.height > ps.width ? VERTICAL : HORIZONTAL;
  }

  /**
   * Sets the palette's width. If {@link #AUTOMATIC} (-1), the palette's width will be determined
   * by the content.
   * @param  paletteWidth  the palette's width
   */
  public void setPaletteWidth(int paletteWidth)
  {
    // No validation, property change or revalidate takes place; the new width applies at the next
    // layout.
    this.paletteWidth = paletteWidth;
  }

  /**
   * Returns the appropriate target size for the palette's content.
   * @return  target layout dimension
   */
  public Dimension getTargetLayoutSize()
  {
    Insets ins = getInsets();
    Dimension dim = null;

    if (content != null)
    {
      if (content instanceof TargetLayoutSize)
        dim = ((TargetLayoutSize)content).getTargetLayoutSize();
      // Falls back to the preferred size when the content gives no target size.
      if (dim == null)
        dim = content.getPreferredSize();
    }

    // A copy is made so adding the insets never changes the content's own Dimension.
    dim = (dim == null) ? new Dimension(0, 0) : new Dimension(dim);
    dim.width += ins.left + ins.right;
    dim.height += ins.top + ins.bottom;

    return dim;
  }

  /**
   * Returns the preferred size for this palette.
   * @return  preferred palette dimension
   */
  public Dimension getPreferredSize()
  {
    Dimension ps = super.getPreferredSize();

    // paletteWidth sets the thickness across the orientation: height when horizontal, width when
    // vertical. The super result is copied first so it is not modified.
    if (paletteWidth != AUTOMATIC)
    {
      ps = new Dimension(ps);
      switch (orientation)
      {
        case HORIZONTAL : ps.height = paletteWidth; break;
        case VERTICAL   : ps.width = paletteWidth; break;
      }
    }

    return ps;
  }

  /**
   * {@inheritDoc}
   */
  public void updateUI()
  {
    setUI(UIManager.getUI(SPalette.this));
  }

  /**
   * {@inheritDoc}
   */
  public String getUIClassID()
  {
    return uiClassID;
  }

  /**
   * {@inheritDoc}
   */
  protected void addImpl(Component component, Object constraints, int index)
  {
    // Every child goes to CENTER, whatever constraint the caller passed.
    super.addImpl(component, BorderLayout.CENTER, index);
  }
}
