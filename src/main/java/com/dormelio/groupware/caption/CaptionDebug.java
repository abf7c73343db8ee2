package com.dormelio.groupware.caption;

import com.dormelio.util.DebugFlag;

/**
 * A collection of debug keywords for the captions facility.
 * <dl><dt>caption.bindings</dt><dd>A verbose command binding trace.</dd></dl>
 * <dl><dt>caption.dummy</dt><dd>Causes the captioning subsystem to be
 * installed with a dummy controller.</dd></dl>
 * <dl><dt>caption.terminal</dt><dd>A verbose dump of the raw screen data
 * captured from a terminal.</dd></dl>
 */
public class CaptionDebug
{
    /**
     * Private constructor to discourage instantiation.
     */
    private CaptionDebug()
    {
    }

    /**
     * Each flag is looked up by the keyword listed in the class comment. Changing a string here
     * changes the keyword that must be set to turn that trace on.
     */
    public static final DebugFlag BINDINGS = DebugFlag.get("caption.bindings");
    public static final DebugFlag DUMMY = DebugFlag.get("caption.dummy");
    public static final DebugFlag TERMINAL = DebugFlag.get("caption.terminal");
}
