package com.dormelio.jinx.client;

import com.dormelio.net.Endpoint;
import com.dormelio.util.ProxyDialog;
import com.dormelio.util.URLString;

import java.beans.PropertyChangeListener;

/**
 * AutoCaller is an automatic caller which determines whether to use
 * DirectCaller or ProxyCaller based on the information set in the ProxyDialog.
 * This caller is used by default if another caller is not explicitly specified
 * for the Dialer.
 *
 *
 * @see ProxyCaller
 * @see ProxyDialog
 */
public class AutoCaller extends Caller {
    /**
     * Actual Caller used for connection
     */
    private Caller real = null;

    /**
     * Does nothing; starting is forwarded to the real caller.
     */
    void startCall() {
    }

    /**
     * Creates an autocaller instance.
     */
    public AutoCaller() {
        String ptype = ProxyDialog.getCurrentProxyType();
        if (ptype.equals("direct")
                || ptype.equals("socks")) {
            real = new DirectCaller();
        } else {
            real = new ProxyCaller(ptype);
        }
    }

    /**
     * Registers listeners on real caller.
     */
    public void addPropertyChangeListener(PropertyChangeListener lst) {
        real.addPropertyChangeListener(lst);
    }

    /**
     * Registers listeners on real caller.
     */
    public void addPropertyChangeListener(String target, PropertyChangeListener lst) {
        real.addPropertyChangeListener(target, lst);
    }

    /**
     * Removes listeners on real caller.
     */
    public void removePropertyChangeListener(PropertyChangeListener lst) {
        real.removePropertyChangeListener(lst);
    }

    /**
     * Removes listeners on real caller.
     */
    public void removePropertyChangeListener(String target, PropertyChangeListener lst) {
        real.removePropertyChangeListener(target, lst);
    }

    /**
     * Asks the real caller to start.
     */
    public void start(URLString jinxURL, Object lock) {
        real.start(jinxURL, lock);
    }

    /**
     * Asks the real caller to abort its attempt.
     */
    public void abort() {
        real.abort();
    }

    /**
     * Forwards isDone to the real caller for an answer.
     */
    public boolean isDone() {
        return real.isDone();
    }

    /**
     * Returns the endpoint that has been setup.
     */
    public Endpoint getEndpoint() {
        return real.getEndpoint();
    }

    /**
     * Returns the string representation of the real caller we're using.
     */
    public String toString() {
        return real.toString();
    }

    /**
     * Returns the target for this caller.
     */
    public String getTarget() {
        return real.getTarget();
    }
}
