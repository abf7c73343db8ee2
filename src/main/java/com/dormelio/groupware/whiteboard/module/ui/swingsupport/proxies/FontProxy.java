/*
 * Converts the wrapped font sub-attribute into a fresh Swing attribute set holding font family,
 * size, bold, italic and underline settings.
 */
package com.dormelio.groupware.whiteboard.module.ui.swingsupport.proxies;

import com.dormelio.groupware.whiteboard.attributes.subattributes.FontSubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleSubAttribute;

import java.awt.Font;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Proxy class for the decommissioned FontSubAttribute. This proxy translates
 * the FontSubAttribute data to StyleConstants font settings.
 */
@SuppressWarnings("deprecation")
public class FontProxy extends StyleProxy
{
  public FontProxy(StyleSubAttribute sa)
  {
    super(sa);
  }

  public MutableAttributeSet getAttributeSet()
  {
    MutableAttributeSet attributeSet = new SimpleAttributeSet();

    FontSubAttribute fsa = (FontSubAttribute)sa;

    // Family and size are added only when present, so a missing name or a size of zero or less
    // leaves those keys out of the set.
    if (fsa.getFontName() != null) {
      StyleConstants.setFontFamily(attributeSet, fsa.getFontName());
    }

    if (fsa.getFontSize() > 0) {
      StyleConstants.setFontSize(attributeSet, fsa.getFontSize());
    }

    // The style is a bit mask: BOLD|ITALIC (3) sets both flags true, while PLAIN (0) explicitly
    // sets both false.
    StyleConstants.setBold(attributeSet, (fsa.getFontStyle() & Font.BOLD) != 0);

    StyleConstants.setItalic(attributeSet, (fsa.getFontStyle() & Font.ITALIC) != 0);

    StyleConstants.setUnderline(attributeSet, fsa.isUnderline());

    return attributeSet;
  }

}
