package com.dormelio.framework.moduleloading;

import com.dormelio.util.DebugFlag;

/**
 * Collection of debugging flags for the {@code com.dormelio.framework.moduleloading} package.
 */
public class MLFDebug
{
    /**
     * Debugging flag for the loading and unloading statistics.
     */
    public static final DebugFlag STATS = DebugFlag.get("mlf.stats");
}
