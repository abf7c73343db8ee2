/*
 * Declares this package's debug flags as public constants, each obtained once when the class loads
 * by passing DebugFlag.get a key made of the "vclass." prefix and a camel-case name, so other code
 * can refer to a flag by constant instead of repeating its key string.
 */
package com.dormelio.vclass;

import com.dormelio.util.DebugFlag;

/* Define various debug flags for this package.
 */
public class VClassFlags
{
    public static final DebugFlag ABOUT = DebugFlag.get("vclass.about");

    public static final DebugFlag AUXCON = DebugFlag.get("vclass.auxcon");

    public static final DebugFlag DEBUG = DebugFlag.get("vclass.debug");

    /**
     * Key suffixes keep the camel case of the constant's words, here desktopBounds for
     * DESKTOP_BOUNDS.
     */
    public static final DebugFlag DESKTOP_BOUNDS = DebugFlag
            .get("vclass.desktopBounds");

    public static final DebugFlag DOCK = DebugFlag.get("vclass.dock");

    public static final DebugFlag FOCUS = DebugFlag.get("vclass.focus");

    public static final DebugFlag PANEL_FOCUS = DebugFlag
            .get("vclass.panelFocus");

    public static final DebugFlag LAYOUT = DebugFlag.get("vclass.layout");

    public static final DebugFlag LICENSE = DebugFlag.get("vclass.license");

    public static final DebugFlag MEMORY = DebugFlag.get("vclass.memory");

    public static final DebugFlag MODULE = DebugFlag.get("vclass.module");

    public static final DebugFlag RESHAPE = DebugFlag.get("vclass.reshape");

    public static final DebugFlag SHOW_SERVER_VERSION = DebugFlag
            .get("vclass.showServerVersion");

    public static final DebugFlag TITLE = DebugFlag.get("vclass.title");
}
