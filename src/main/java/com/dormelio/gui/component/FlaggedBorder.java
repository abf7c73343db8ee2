package com.dormelio.gui.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * Component border class which paints a sequence of concentric rounded
 * rectangles around a component. If a border width greater than 1 is selected
 * and fading is enabled, the inner rectangles use successively more
 * transparent versions of the border color, which can result in a
 * distinctive glow effect.
 *
 */
public class FlaggedBorder extends AbstractBorder {

  /** Default rectangle line width */
  public static final int DEFAULT_WIDTH = 3;
  /** Default rectangle line color */
  public static final Color DEFAULT_COLOR = Color.RED;

  /**
   * These initial values follow the width + 1 margin and width + 4 radius rule the constructors
   * use.
   */
  private int width = DEFAULT_WIDTH;
  private int margin = DEFAULT_WIDTH + 1;
  private int radius = DEFAULT_WIDTH + 4;
  private boolean flagged = false;
  private Color[] flagColors = null;
  private boolean fade = true;

  /**
   * Constructs a default instance, with default border width and red color.
   */
  public FlaggedBorder() {
    this(DEFAULT_COLOR, DEFAULT_WIDTH, true);
  }

  /**
   * Constructs an instance with the specified border width and red color.
   *
   * @param width border width (pixels)
   */
  public FlaggedBorder(int width) {
    this(DEFAULT_COLOR, width, true);
  }

  /**
   * Constructs an instance with default border width using the specified color.
   *
   * @param flagColor border color
   */
  public FlaggedBorder(Color flagColor) {
    this(flagColor, DEFAULT_WIDTH, true);
  }

  /**
   * Constructs an instance with the specified border width and color.
   *
   * @param flagColor border color
   * @param width border width (pixels)
   */
  public FlaggedBorder(Color flagColor, int width) {
    this(flagColor, width, true);
  }

  /**
   * Constructs an instance with default border width using the specified color.
   *
   * @param flagColor border color
   * @param fade <code>true</code> if the border color cycles through 
   * semitransparent values when line width is greater than 1
   */
  public FlaggedBorder(Color flagColor, boolean fade) {
    this(flagColor, DEFAULT_WIDTH, fade);
  }

  /**
   * Constructs an instance with the specified border width and color.
   *
   * @param flagColor border color
   * @param width border width (pixels)
   * @param fade <code>true</code> if the border color cycles through 
   * semitransparent values when line width is greater than 1
   */
  public FlaggedBorder(Color flagColor, int width, boolean fade) {
    // Derived values: width 3 gives margin 4 and radius 7.
    this(flagColor, width, width + 1, width + 4, fade);
  }

  /**
   * Constructs an instance with the specified border width, margin, corner
   * radius and color.
   *
   * @param flagColor border color
   * @param width border width (pixels)
   * @param margin distance from component edge to border line
   * @param radius corner arc radius (pixels)
   * @param fade <code>true</code> if the border color cycles through 
   * semitransparent values when line width is greater than 1
   */
  public FlaggedBorder(Color flagColor, int width, int margin, int radius,
                       boolean fade) {
    // Width is at least 1, so the color array always has at least one entry. The margin is never
    // below the requested width, so the insets cover the drawn lines. The radius is never
    // negative.
    this.width = Math.max(1, width);
    this.margin = Math.max(width, margin);
    this.radius = Math.max(0, radius);

    // Must follow the width assignment, because the color array is sized from width.
    setFlagColor(flagColor, fade);
  }

  /**
   * Returns the width of the outermost border line.
   *
   * @return border line width (pixels)
   */
  public int getWidth() {
    return (width);
  }

  /**
   * Returns the distance from the component edge to the outermost border line.
   *
   * @return border margin (pixels)
   */
  public int getMargin() {
    return (margin);
  }

  /**
   * Returns the border corner rounded arc radius.
   *
   * @return border arc radius (pixels)
   */
  public int getRadius() {
    return (radius);
  }

  /**
   * Sets the width of the outermost border line. The border margin will be
   * set to the width value plus one, and the border corner rounded arc
   * radius will be set to the width value plus four.
   * 
   * @param flagWidth border line width (pixels)
   */
  public void setWidth(int flagWidth) {
    setWidth(flagWidth, flagWidth + 1, flagWidth + 4);
  }

  /**
   * Sets the width of the outermost border line and the corner rounded arc
   * radius. The border margin will be set to the width value plus one.
   * 
   * @param flagWidth border line width (pixels)
   * @param flagRadius border corner arc radius (pixels)
   */
  public void setWidth(int flagWidth, int flagRadius) {
    setWidth(flagWidth, flagWidth + 1, flagRadius);
  }

  /**
   * Sets the width of the outermost border line, the component margin, and the
   * corner rounded arc radius. 
   * 
   * @param flagWidth border line width (pixels)
   * @param flagMargin border component margin (pixels)
   * @param flagRadius border corner arc radius (pixels)
   */
  public void setWidth(int flagWidth, int flagMargin, int flagRadius) {
    // Unchanged values skip rebuilding the color array.
    if (this.width != flagWidth || this.margin != flagMargin
        || this.radius != flagRadius) {
      // The current outer color is read before width changes. The array is then rebuilt at the new
      // length with the same color and fade setting.
      Color fc = getFlagColor();
      this.width = Math.max(1, flagWidth);
      this.margin = Math.max(flagWidth, flagMargin);
      this.radius = Math.max(0, flagRadius);

      setFlagColor(fc, this.fade);
    }
  }

  /**
   * Returns the border color for the outermost border line.
   *
   * @return current border line color
   */
  public Color getFlagColor() {
    if (flagColors == null)
      return (DEFAULT_COLOR);
    if (flagColors.length < 1)
      return (DEFAULT_COLOR);
    if (flagColors[0] == null)
      return (DEFAULT_COLOR);
    return (flagColors[0]);
  }

  /**
   * Sets the flag color to the specified value. The inner border lines
   * will be set to successively more transparent values if the border line
   * width is greater than one and fading is enabled.
   * 
   * @param flagColor border line color
   * @param fade <code>true</code> if the border color cycles through 
   * semitransparent values when line width is greater than 1
   */
  public void setFlagColor(Color flagColor, boolean fade) {
    if (flagColor == null)
      flagColor = DEFAULT_COLOR;

    this.fade = fade;
    // One color per line. Index 0 holds the given color, and higher indexes fade further.
    Color[] colors = new Color[width];
    colors[0] = flagColor;
    int alpha = flagColor.getAlpha();
    for (int ix = 1; ix < width; ix++) {
      if (fade) {
        // Alpha halves and rounds up at each step: 255 gives 128, 64, 32 and so on. A positive
        // alpha never reaches 0, because 1 stays 1.
        alpha = (alpha + 1) / 2;
        colors[ix] = new Color(flagColor.getRed(), flagColor.getGreen(),
                               flagColor.getBlue(), alpha);
      } else {
        colors[ix] = flagColor;
      }
    }
    // The array is published only after it is fully built, so paintBorder never sees a partly
    // filled one.
    flagColors = colors;
  }

  /**
   * Returns whether the border flag is currently set to <code>true</code>.
   *
   * @return <code>true</code> if the border is being painted
   */
  public boolean isFlagged() {
    return (flagged);
  }

  /**
   * Sets whether the border flag should be set to <code>true</code>.
   *
   * @param flagged <code>true</code> if the border should be painted.
   */
  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  /**
   * Returns the insets of the border.
   *
   * @param c the component for which this border insets value applies
   * @param borderInsets the <code>Insets</code> object to modified and 
   * returned
   *
   * @return the <code>borderInsets</code> object
   */
  public Insets getBorderInsets(Component c, Insets borderInsets) {
    // All four sides use the same margin.
    borderInsets.set(margin, margin, margin, margin);
    return (borderInsets);
  }

  /**
   * Returns the insets of the border.
   *
   * @param c the component for which this border insets value applies
   *
   * @return a new <code>Insets</code> object containing the current 
   * border's insets
   */
  public Insets getBorderInsets(Component c) {
    return new Insets(margin, margin, margin, margin);
  }

  /**
   * Paints a simple colored border around the perimeter of <code>c</code>
   * if <code>flagged</code> is <code>true</code>.
   *
   * @param c the component for which this border insets value applies
   * @param g the <code>Graphics</code> object used for painting
   * @param x the paint location
   * @param y the paint location
   * @param width the size of the area to be painted
   * @param height the size of the area to be painted
   */
  public void paintBorder(Component c, Graphics g, int x, int y,
                          int width, int height) {
    // A local copy, so a concurrent setFlagColor cannot change the array length during the loop.
    Color[] colors = flagColors;
    if (flagged && colors != null) {
      Graphics2D g2 = null;
      try {
        // Drawing on a copy keeps the antialiasing hint and color off the caller's Graphics. The
        // copy is disposed in the finally block.
        g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        for (int ix = 0; ix < colors.length; ix++) {
          // ix 0 is the outermost rectangle and gets the last, most faded color. The innermost
          // gets colors[0]. With width 3, insets 0, 1 and 2 use colors[2], colors[1] and
          // colors[0].
          g2.setColor(colors[colors.length - ix - 1]);
          // Each step moves in one pixel on every side, so width and height shrink by 2 and the
          // corner arc by 1.
          g2.drawRoundRect(x + ix, y + ix, width - (ix * 2) - 1,
                           height - (ix * 2) - 1, radius - ix, radius - ix);
        }
      } finally {
        if (g2 != null)
          g2.dispose();
      }
    }
  }

}
