package com.dormelio.groupware.caption;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Encapsulates all the Caption project-related debug flags.
 */
public class CaptionDebug
{
    /** Never-instantiated constructor */
    private CaptionDebug()
    {
    }

    /** Flag that will enable binding/unbinding trace messages */
    public static final DebugFlag BINDINGS =
        Debug.getDebugFlag("caption.bindings");

    /** Flag that will enable dummy captioning. */
    public static final DebugFlag DUMMY = Debug.getDebugFlag("caption.dummy");
}
