/*
 * Picks a proxy by checking the attribute's runtime type against font, color and smiley
 * sub-attributes, and passes the attribute to that proxy's constructor.
 */
package com.dormelio.groupware.whiteboard.module.ui.swingsupport.proxies;

import com.dormelio.groupware.whiteboard.attributes.subattributes.ColorSubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.FontSubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.SmileySubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleSubAttribute;

public class ProxyFactory
{
  /**
   * Private, so callers use only the static factory method.
   */
  private ProxyFactory()
  {
  }

  /**
   * Produces a proxy for the given attribute.  If there is no such proxy,
   * returns null.
   */
  public static StyleProxy getProxy(StyleSubAttribute sa)
  {
    StyleProxy sp = null;
    // If a class matched several types, the first branch would win.
    if (sa instanceof FontSubAttribute)
    {
      sp = new FontProxy(sa);

    }
    else if (sa instanceof ColorSubAttribute)
    {
      sp = new ColorProxy(sa);
    }
    else if (sa instanceof SmileySubAttribute)
    {
      sp = new SmileyProxy(sa);
    }
    // Stays null for other subtypes and for a null argument, since instanceof is false on null.
    return sp;
  }
}
