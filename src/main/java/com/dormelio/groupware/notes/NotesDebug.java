package com.dormelio.groupware.notes;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Contains definitions for debug flags specific to notes.
 */
public class NotesDebug
{
    /** Enables debugging output for one-click notes support */
    public static final DebugFlag ONE_CLICK_DEBUG =
        Debug.getDebugFlag("notes.oneClickDebug");

    /** Enables debugging output of window resize operations */
    public static final DebugFlag RESIZE_DEBUG =
        Debug.getDebugFlag("notes.resizeDebug");
}
