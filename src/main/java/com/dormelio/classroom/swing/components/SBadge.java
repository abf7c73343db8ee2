package com.dormelio.classroom.swing.components;

import com.dormelio.classroom.swing.components.skin.SBadgeIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Icon that draws a short text, such as a count, over a badge. The skin's
 * {@link SBadgeIcon} class ({@link UIManager} key "BadgeIcon.class") draws it.
 */
public class SBadge implements Icon
{
  /** The skin icon that draws the badge. */
  private SBadgeIcon icon;

  /**
   * Create a badge without text.
   */
  public SBadge()
  {
    this(null);
  }

  /**
   * Create a badge with text.
   *
   * @param text the text to draw.
   */
  public SBadge(String text)
  {
    try
    {
      icon = (SBadgeIcon)((Class<?>)UIManager.get("BadgeIcon.class")).getDeclaredConstructor()
        .newInstance();
    }
    catch (Exception ex)
    {
      throw new IllegalStateException("No BadgeIcon.class in the look and feel", ex);
    }
    icon.setText(text);
  }

  /**
   * Set the text to draw.
   *
   * @param text the text to draw.
   */
  public void setText(String text)
  {
    icon.setText(text);
  }

  /**
   * Set the font of the text.
   *
   * @param font the font to use.
   */
  public void setFont(Font font)
  {
    icon.setFont(font);
  }

  /**
   * Set the colour of the badge.
   *
   * @param color the colour to use.
   */
  public void setColor(Color color)
  {
    icon.setColor(color);
  }

  public int getIconWidth()
  {
    return icon.getIconWidth();
  }

  public int getIconHeight()
  {
    return icon.getIconHeight();
  }

  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    icon.paintIcon(c, g, x, y);
  }
}
