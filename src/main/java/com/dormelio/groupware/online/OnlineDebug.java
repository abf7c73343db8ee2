package com.dormelio.groupware.online;

import com.dormelio.util.DebugFlag;

/**
 Class to provide the Static Debug objects for this package
 **/
public class OnlineDebug
{
    /**
     * Shared flag named "online"; while it shows, this module prints call and connection tracing
     * to standard output.
     */
    public static final DebugFlag ONLINE = DebugFlag.get("online");
}
