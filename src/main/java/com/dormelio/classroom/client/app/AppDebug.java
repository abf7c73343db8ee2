package com.dormelio.classroom.client.app;

import com.dormelio.util.DebugFlag;

/**
 * Debug flags for the client; "-trace name" on the command line switches each one on by its name.
 */
public class AppDebug
{
   // DebugFlags go here
   
   public static DebugFlag WSFIX_VERBOSE =
      DebugFlag.get("wsfix.verbose");
   
   public static DebugFlag BRANDING_PLAINTEXT =
      DebugFlag.get("branding.plaintext");
   
   /** When enabled, ExTRA is not told that the application is shutting
    * down, so it keeps reporting while exiting. */
   public static DebugFlag EXIT_EXTRA_ENABLED
      = DebugFlag.get("exit.extra.enabled");
}
