package com.dormelio.groupware.transfer;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Debugging flags available for measuring transfer service behavior.
 */

public class
    XferDebug
{
    /**
     * This class only holds static debug flags and is never instantiated.
     */
    private
    XferDebug()
    {
    }

    // Debugging flags

    /** Enable information about the stream cache */
    public static final DebugFlag CACHE = Debug.getDebugFlag("transfer.cache");
    /** Enable logging of transfer statistics */
    public static final DebugFlag LOG = Debug.getDebugFlag("transfer.log");
    /** Enable detailed information about receive windows */
    public static final DebugFlag WINDOW = Debug.getDebugFlag("transfer.window");
}
