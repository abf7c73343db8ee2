package com.dormelio.jinx.client;

import com.dormelio.net.Endpoint;
import com.dormelio.util.ProxyUtils;
import com.dormelio.util.URLString;

import java.beans.PropertyChangeListener;

/**
 * AutoCaller - based on the current proxy settings, this class attempts to use the appropriate outbound Caller
 * implementation.
 */

public class AutoCaller
    extends Caller
{
    /** The actual caller implementation. */
    private Caller real = null;

    /**
     * Create a caller object to delegate to the direct or proxy caller.
     */

    public AutoCaller()
    {
        super();

        // The proxy type is read once, so later proxy setting changes do not affect this instance.
        String proxy = ProxyUtils.getCurrentProxyType();

        // Both "direct" and "socks" connect through DirectCaller. Every other type string goes to
        // ProxyCaller.
        if (proxy.equals("direct") || proxy.equals("socks")) {
            real = new DirectCaller();
        } else {
            real = new ProxyCaller(proxy);
        }
    }

    /** Add a property listener. */

    public void addPropertyChangeListener(PropertyChangeListener lst)
    {
        // Listeners are attached to the delegate, because only the delegate fires state changes.
        // This object's own start never runs.
        real.addPropertyChangeListener(lst);
    }

    /** Add a named property listener. */

    public void addPropertyChangeListener(String name,
                                          PropertyChangeListener lst)
    {
        real.addPropertyChangeListener(name, lst);
    }

    /** Remove a property listener. */

    public void removePropertyChangeListener(PropertyChangeListener lst)
    {
        real.removePropertyChangeListener(lst);
    }

    /** Remove a named property listener. */

    public void removePropertyChangeListener(String name,
                                             PropertyChangeListener lst)
    {
        real.removePropertyChangeListener(name, lst);
    }

    /** Begin a socket call to a URL. */

    public void start(URLString target,
                      Object doneNotify)
    {
        // Only the methods overridden here reach the delegate. Inherited setters such as
        // setTimeout, setTargetQuery and setPortOverride update this object's own fields.
        real.start(target, doneNotify);
    }

    /** Identify target identity. */

    public String getTarget()
    {
        return (real.getTarget());
    }

    /**
     * Actually start the call. This is stubbed out since start processing is delegated to the real Caller.
     */

    void startCall()
    {
        // does nothing.
    }

    /**
     * Abort the hung call.
     */

    @Override public void abort()
    {
        // Completion, the reason text and the done notification all come from the delegate.
        real.abort();
    }

    /**
     * Test for call completion. If this is true, then only additional waits for the doneNotify object or connection Endpoint
     * are allowed.
     *
     * @return true if the caller has set an outcome.
     */

    public boolean isDone()
    {
        return (real.isDone());
    }

    /**
     * Returns the connection Endpoint, or null if failed.
     *
     * @return connection Endpoint for connection, null if failed.
     */

    public Endpoint getEndpoint()
    {
        return (real.getEndpoint());
    }

    /**
     * Identify the call implementation subclass.
     */

    public String toString()
    {
        // Dialer lists callers by toString in its failure message, so this shows the concrete
        // delegate.
        return (real.toString());
    }
}
