package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * An event telling that a host stopped sharing, with the reason
 * (one of the <code>AppSharingHost.STOP_*</code> codes).
 */
public final class ShutDownEvent
    extends EventObject
{
    /** the reason code */
    private int reason;

    /**
     * Creates a shut down event.
     *
     * @param source the object triggering this event
     * @param reason the reason code
     */
    public ShutDownEvent(Object source, int reason)
    {
        super(source);
        this.reason = reason;
    }

    /**
     * Gets the reason for the shut down.
     *
     * @return the reason code
     */
    public int getReason()
    {
        return reason;
    }
}
