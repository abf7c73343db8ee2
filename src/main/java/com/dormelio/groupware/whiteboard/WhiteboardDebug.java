package com.dormelio.groupware.whiteboard;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Constants for various whiteboard debug flags.
 */
public class WhiteboardDebug
{
   /** Memory debug */
   public static final DebugFlag MEMORY = Debug.getDebugFlag("whiteboard.memory");
   /** PowerPoint integration debug */
   public static final DebugFlag POWERPOINT = Debug.getDebugFlag("whiteboard.powerpoint");
   public static final DebugFlag STAROFFICE = Debug.getDebugFlag("whiteboard.staroffice");
   public static final DebugFlag STAROFFICE_PROP = Debug.getDebugFlag("whiteboard.staroffice.properties");
   public static final DebugFlag DATAFLAVORS = Debug.getDebugFlag("whiteboard.dataflavors");
   public static final DebugFlag IMAGELOAD = Debug.getDebugFlag("whiteboard.imageload");

   /**
    * Creates a new {@code WhiteboardDebug} instance.  This constructor is private to
    * ensure that no instances are ever created.
    */
   private WhiteboardDebug()
   {
      // Only the static flags are used, so nothing else is set up here.
      super();
   }
}
