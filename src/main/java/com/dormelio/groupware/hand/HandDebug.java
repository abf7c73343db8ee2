/*
 * Fetches the "hand.emoticon" debug flag once, when this class first loads.
 */
package com.dormelio.groupware.hand;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

public class HandDebug {
  /**
   * Private, so no instances exist.
   */
  private HandDebug()  {}

  public static final DebugFlag EMOTICON  = Debug.getDebugFlag("hand.emoticon");
}
