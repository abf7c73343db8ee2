package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

public class PlatformDebug
{
   /**
    * Hot-key diagnostics print when either GENERAL or HOT_KEYS is on.
    */
   public static final DebugFlag GENERAL = Debug.getDebugFlag("platform");
   public static final DebugFlag HOT_KEYS = Debug.getDebugFlag("platform.hotKeys");
   /** Makes usingScreenReader() report that a screen reader is in use. */
   public static final DebugFlag PRETEND_USING_SCREEN_READER =
      Debug.getDebugFlag("platform.pretendUsingScreenReader");
   private PlatformDebug() {}
}
