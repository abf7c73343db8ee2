package com.dormelio.groupware.whiteboard.module.ui.swingsupport.proxies;

import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleSubAttribute;

import javax.swing.text.MutableAttributeSet;

/**
 * Turns a style sub attribute of a text tool (a font, a color, a smiley) into the text
 * attributes that the text editor's document shows it with.
 */
public abstract class StyleProxy
{
  protected StyleSubAttribute sa;

  public StyleProxy(StyleSubAttribute sa)
  {
    this.sa = sa;
  }

  /**
   * @return the text attributes of the sub attribute
   */
  public abstract MutableAttributeSet getAttributeSet();
}
