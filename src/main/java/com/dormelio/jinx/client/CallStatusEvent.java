package com.dormelio.jinx.client;

import java.util.EventObject;

/**
 * A step of a call made by a <tt>Dialer</tt>.
 *
 * @see CallStatusListener
 */
public class CallStatusEvent extends EventObject
{
    /** The call failed. */
    public static final int FAILED = -1;

    /** The callers are looking for the server. */
    public static final int CALLING = 1;

    /** A caller reached the server. */
    public static final int CONNECTED = 2;

    /** The connection is being switched to TLS. */
    public static final int SECURING = 3;

    /** The connection is secured. */
    public static final int SECURED = 4;

    /** The client is joining and authenticating. */
    public static final int AUTHENTICATING = 5;

    /** The client is authenticated and has its address. */
    public static final int AUTHENTICATED = 6;

    private int status;
    private Caller caller;

    public CallStatusEvent(Object source, int status)
    {
        this(source, status, null);
    }

    /**
     * @param source the dialer
     * @param status one of the constants above
     * @param caller the caller that reached the server, if any
     */
    public CallStatusEvent(Object source, int status, Caller caller)
    {
        super(source);
        this.status = status;
        this.caller = caller;
    }

    public int getStatus()
    {
        return status;
    }

    public Caller getCaller()
    {
        return caller;
    }
}
