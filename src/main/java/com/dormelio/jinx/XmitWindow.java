package com.dormelio.jinx;

/**
 * A XmitWindow implements a transmit window for outbound messages. This is provided to enable some limited congestion
 * control on a per target socket basis.
 */

public class XmitWindow
{
    /** Minimum allowable size in bytes. */
    private int min;

    /** Maximum allowable size in bytes. */
    private int max;

    /** Dynamic size in bytes. */
    private int size;

    /** Unacknowledged bytes sent. */
    private int sent;

    /** Nominal transit time in msec. */
    private long msec;

    /** Time of last send burst. */
    private long last = -1;

    /** Listener of window events. */
    private volatile XmitWindowListener listener = null;

    /** Context object for listener. */
    private Object context = null;

    /**
     * Create a new transmit window.
     *
     * @param msec milliseconds of transit normal.
     * @param min minimum window size in bytes.
     * @param max maximum window size in bytes.
     */

    public XmitWindow(long msec,
                      int min,
                      int max)
    {
        // With min 3000 and max 12000 the starting window is (3000 + 3000 + 12000) / 3 = 6000
        // bytes. This is inside [min, max] whenever min <= max.
        this.min = min;
        this.max = max;
        this.msec = msec;

        // initial size is weighted toward the minimum

        size = (min + min + max) / 3;
        sent = 0;
    }

    /**
     * Set the window-closed listener and context.
     *
     * @param lst window listener; can be null.
     * @param ctxt context for listener events.
     */

    public void setListener(XmitWindowListener lst,
                            Object ctxt)
    {
        listener = lst;
        context = ctxt;
    }

    /** Flag that, while on, logs each acknowledgement and the window size it leaves. */
    private com.dormelio.util.DebugFlag traceFlag = null;

    /**
     * Set the debug flag that traces this window's acknowledgements.
     *
     * @param flag the flag; can be null.
     */

    public void setTraceFlag(com.dormelio.util.DebugFlag flag)
    {
        traceFlag = flag;
    }

    /**
     * Account for a transmitted packet bytes adjusting internal send counts. If the window becomes closed as a result, the
     * window-closed listener is called.
     *
     * @param nBytes transmitted size in bytes.
     *
     * @return true if the transmission window is open.
     */

    public boolean xmit(int nBytes)
    {
        boolean closed;
        XmitWindowListener lst;
        Object ctx;

        synchronized (this) {
            sent += nBytes;

            // Only the first send after an idle window stamps the time, so ack intervals run from
            // the start of a burst or from the previous ack.
            if (last < 0) {
                last = System.currentTimeMillis();
            }

            // This is tested on every call, so each send made while closed notifies the listener
            // again, not just the one that closed it.
            closed = (sent >= size);

            lst = listener;
            ctx = context;
        }

        // The listener is copied under the lock but called after it is released, so a callback may
        // call xmit or ack without running inside this monitor.
        if (closed && (lst != null)) {
            lst.xmitWindowClosed(this, ctx);
        }

        return (!closed);
    }

    /**
     * Have acknowledged some number of bytes. Updates the internal dynamic window size that attempts to maintain some minimum
     * window of transmitted packets.
     *
     * @param nBytes acknowledged size in bytes.
     *
     * @return true if the transmission window is open.
     */

    public boolean ack(int nBytes)
    {
        long now = System.currentTimeMillis();
        // The floor of 1 ms prevents division by zero. When no burst is outstanding, last is -1,
        // the interval is about the current epoch time, and the estimate below collapses to min.
        long interval;
        boolean closed;
        boolean was;
        XmitWindowListener lst;
        Object ctx;

        synchronized (this) {
            interval = Math.max(1, now - last);
            was = (sent >= size);
            sent -= nBytes;
            // Acknowledging more than was sent clamps the count to zero and ends burst timing.
            if (sent <= 0) {
                sent = 0;
                last = -1;
            } else {
                last = now;
            }

            // Example: msec 200 and 3000 bytes acknowledged after 100 ms give 200 * 3000 / 100 =
            // 6000. The product is computed as a long before the int cast.
            int computed = (int) (msec * nBytes / interval);

            computed = Math.min(Math.max(computed, min), max);
            // The size moves halfway toward the clamped estimate, for example 6000 and 12000 give
            // 9000, so it stays within [min, max].
            size = (size + computed) / 2;

            closed = (sent >= size);

            lst = listener;
            ctx = context;
        }

        if (traceFlag != null && traceFlag.show()) {
            com.dormelio.util.log.LogSupport.message(this, "ack", nBytes + " acknowledged, " + sent + " of " + size + " sent");
        }

        // Unlike xmit, ack notifies only when the open or closed state actually changes.
        if ((was != closed) && (lst != null)) {
            if (closed) {
                lst.xmitWindowClosed(this, ctx);
            } else {
                lst.xmitWindowOpened(this, ctx);
            }
        }

        return (!closed);
    }

    /**
     * Test transmit window status. If the dynamic window is closed until some acknowledgements, then transmissions must be
     * throttled to allow data acknowledgements.
     *
     * @return true if the transmit window is open.
     */

    public boolean isOpen()
    {
        return (sent < size);
    }

    /**
     * Returns the current dynamic number of sizing window bytes. This essentially indicates the number bytes that can be
     * transmitted before requiring acknowledgement.
     *
     * @return current window size in bytes.
     */

    public int getWindowSize()
    {
        return (size);
    }

    /**
     * Returns the amount of unacknowledged data sent.
     *
     * @return unacknowledged sent bytes.
     */

    public int getSent()
    {
        return (sent);
    }

    /**
     * Reset the window state.
     */

    public void reset()
    {
        // The learned window size is kept. Only the outstanding count and the burst timing are
        // cleared.
        sent = 0;
        last = -1;
    }
}
