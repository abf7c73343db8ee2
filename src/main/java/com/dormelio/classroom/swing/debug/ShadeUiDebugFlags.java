/*
 * Declares static DebugFlag constants, each looked up by name when the class loads;
 * FocusDebugHighlight checks three of them on every focus event to choose which debugging to run.
 */
package com.dormelio.classroom.swing.debug;

import com.dormelio.util.DebugFlag;

/**
 * Debugging flags for ShadeUi.
 *
 */
public class ShadeUiDebugFlags
{

    public static final DebugFlag KEYBOARD_FOCUS_LOGGING = DebugFlag.get("keyboard.focus.logging");
    public static final DebugFlag FOCUS_HIGHLIGHT = DebugFlag.get("f6.focus.highlight");
    public static final DebugFlag FOCUS_LOGGING = DebugFlag.get("focus.logging");
    public static final DebugFlag SHADE_DEBUG = DebugFlag.get("shade.debug");

}
