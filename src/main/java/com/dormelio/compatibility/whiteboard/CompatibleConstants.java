package com.dormelio.compatibility.whiteboard;

import java.awt.Color;

/**
 * Collection of compatibility constants.
 */
public class CompatibleConstants {
  // Font style constant
  public static final int Font_PLAIN  = 0;
  // Colors
  public static final Object YELLOW  = Color.yellow;
}
