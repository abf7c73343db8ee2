package com.dormelio.groupware.activity;

import com.dormelio.util.DebugFlag;

/**
 * Debug keywords of the activity window.
 * <dl><dt>activity.notify</dt><dd>Logs each message the window receives.</dd></dl>
 * <dl><dt>activity.html</dt><dd>Logs the window's document after each message.</dd></dl>
 * <dl><dt>activity.error</dt><dd>Logs the window's recoverable errors.</dd></dl>
 */
public class ActivityDebug
{
    private ActivityDebug()
    {
    }

    public static final DebugFlag NOTIFY = DebugFlag.get("activity.notify");
    public static final DebugFlag HTML = DebugFlag.get("activity.html");
    public static final DebugFlag ERROR = DebugFlag.get("activity.error");
}
