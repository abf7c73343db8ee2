/*
 * Republishes an AWT font style and color as static constants.
 */
package com.dormelio.groupware.whiteboard.compatibility;

import java.awt.Color;
import java.awt.Font;

public class CompatibleConstants
{

  public static final int Font_PLAIN = Font.PLAIN;

  /**
   * Declared as Object, so callers must cast it to Color.
   */
  public static final Object YELLOW = Color.yellow;
  
}
