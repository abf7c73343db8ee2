package com.dormelio.groupware.whiteboard.module.ui.swingsupport.proxies;

import com.dormelio.groupware.whiteboard.attributes.subattributes.ColorSubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleSubAttribute;

import java.awt.Color;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Proxy for the decommissioned ColorSubAttribute, which was used to hold an RGB
 * integer. This proxy has the job of mapping the RGB integer to a Java Color.
 */
@SuppressWarnings("deprecation")
public class ColorProxy extends StyleProxy
{
  public ColorProxy(StyleSubAttribute sa)
  {
    super(sa);
  }

  /**
   * Builds a new set holding only a foreground color. The one-argument Color constructor uses just
   * the low 24 bits, so any alpha in the stored value is dropped and the color is always opaque.
   */
  public MutableAttributeSet getAttributeSet()
  {
    MutableAttributeSet attributeSet = new SimpleAttributeSet();

    /* Pull the RGB value out of the ColorSubAttribute and stuff it into
       the StyleConstants as a Color. */
    StyleConstants.setForeground(attributeSet,
        new Color((int)((ColorSubAttribute)sa).getRgba()));

    return attributeSet;
  }
}
