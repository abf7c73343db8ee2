package com.dormelio.groupware.whiteboard.module.ui.swingsupport.proxies;

import com.dormelio.groupware.whiteboard.attributes.subattributes.SmileySubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleSubAttribute;
import com.dormelio.gui.textparser.TextParser;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Proxy for the decommissioned SmileySubAttribute. This proxy is used to
 * reverse-map an ASCII string to a particular emoticon ImageIcon.
 */
@SuppressWarnings("deprecation")
public class SmileyProxy extends StyleProxy
{
  public SmileyProxy(StyleSubAttribute sa)
  {
    super(sa);
  }

  /**
   * Without a pattern the result is an empty set. Otherwise TextParser.getSmiley's result is cast,
   * so anything other than a MutableAttributeSet or null throws ClassCastException here.
   */
  public MutableAttributeSet getAttributeSet()
  {
    Object result = new SimpleAttributeSet();

    SmileySubAttribute ssa = (SmileySubAttribute)sa;
    if (ssa.getPattern() != null)
      result = TextParser.getSmiley(ssa.getPattern());

    return (MutableAttributeSet)result;
  }
}
