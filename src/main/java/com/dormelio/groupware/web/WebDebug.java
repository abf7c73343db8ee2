package com.dormelio.groupware.web;

import com.dormelio.util.DebugFlag;

/**
 * Constants for controlling the debug trace output for the web tour module.
 *
 */
public class WebDebug
{
    /**
     * TRACE and NAVIGATE are separate flags, each obtained by its own name.
     */
    public static final DebugFlag TRACE = DebugFlag.get("webtour.trace");
    public static final DebugFlag NAVIGATE = DebugFlag.get("webtour.navigate");
}
