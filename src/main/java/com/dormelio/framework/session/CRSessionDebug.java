package com.dormelio.framework.session;

import com.dormelio.util.DebugFlag;

/**
 * Collection of debugging flags for the {@code com.dormelio.framework.session} package.
 */
public class CRSessionDebug
{
    /**
     * Debugging flag for the session's state and its participant and room events.
     */
    public static final DebugFlag INFO = DebugFlag.get("session.info");

    /**
     * Debugging flag for the permission delegates.
     */
    public static final DebugFlag PERMISSION_DELEGATE = DebugFlag.get("session.permission.delegate");

    /**
     * Debugging flag for participant annotations.
     */
    public static final DebugFlag ANNOTATION_TRACE = DebugFlag.get("session.annotation.trace");
}
