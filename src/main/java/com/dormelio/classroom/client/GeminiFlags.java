package com.dormelio.classroom.client;

import com.dormelio.util.DebugFlag;

/**
 * GeminiFlags is where debugging flags used by Gemini are
 * defined.  While most modules of the application will define their
 * own debug flags, the top level flags are defined here.
 */
public class GeminiFlags {
    /**
     * These are static finals, so each flag is looked up by its key once, when the class is
     * initialized. All keys here share the "vclass." prefix, which sets these top-level flags
     * apart from the ones other modules define for themselves.
     */
    public static final DebugFlag ABOUT = DebugFlag.get("vclass.about");
    public static final DebugFlag AUXCON = DebugFlag.get("vclass.auxcon");
    /**
     * DEBUG is the primary way to enable certain debugging facilities
     * within the GeminiClient application.
     */
    public static final DebugFlag DEBUG = DebugFlag.get("vclass.debug");
    /** Enables the printing of the primary display's desktop bounds. */
    public static final DebugFlag DESKTOP_BOUNDS = DebugFlag.get("vclass.desktopBounds");
    /** Enables debugging of docking. */
    public static final DebugFlag DOCK = DebugFlag.get("vclass.dock");
    /** Enables debugging of focus management for the main Gemini window. */
    public static final DebugFlag FOCUS = DebugFlag.get("vclass.focus");
    /** Enables debugging of focus management for the panel management. */
    public static final DebugFlag PANEL_FOCUS = DebugFlag.get("vclass.panelFocus");
    /** Enables layout debugging. */
    public static final DebugFlag LAYOUT = DebugFlag.get("vclass.layout");
    /** Enables debugging of license handling. */
    public static final DebugFlag LICENSE = DebugFlag.get("vclass.license");
    /** Enables debugging of free memory info. */
    public static final DebugFlag MEMORY = DebugFlag.get("vclass.memory");
    /** Enables debugging for loading of Gemini modules. */
    public static final DebugFlag MODULE = DebugFlag.get("vclass.module");
    /**
     * The key string, not the field name, is what turns this flag on.
     */
    public static final DebugFlag RESHAPE = DebugFlag.get("vclass.reshape");
    /** Enables the printing of the server's version string. */
    public static final DebugFlag SHOW_SERVER_VERSION = DebugFlag.get("vclass.showServerVersion");
    /** Enables the printing of titles assigned to child windows. */
    public static final DebugFlag TITLE = DebugFlag.get("vclass.title");
}
