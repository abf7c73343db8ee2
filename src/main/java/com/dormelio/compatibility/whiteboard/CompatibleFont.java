package com.dormelio.compatibility.whiteboard;

import java.awt.Font;

/**
 * Compatibility wrapper around Font.
 */

public class CompatibleFont extends Font
{
  /**
   * Creates a font with the given name, style and size.
   *
   * @param    name         a String
   * @param    style        an int
   * @param    size         an int
   */
  public CompatibleFont (String name, int style, int size)
  {
    // style is a java.awt.Font style mask, such as CompatibleConstants.Font_PLAIN (0).
    super(name, style, size);
  }
}
