package com.dormelio.jinx.client;

import com.dormelio.jinx.DebugFlags;
import com.dormelio.net.Endpoint;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.URLString;

import java.beans.PropertyChangeListener;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

/**
 * A Caller represents methods for establishing a connection to a Jinx server. This class is directly useful for testing known
 * Jinx servers. For most use, see the utility class Dialer.
 *
 * <pre>
 * Caller caller = new DirectCaller ();
 * URLString url = new URLString ("ssljinx", "conference.example", 2187, "conferencename");
 * caller.start (url, new Object ());
 * Endpoint endpoint = caller.getEndpoint ();
 * if (endpoint == null) then caller.getReason () explains the failure.
 * </pre>
 *
 * <p>Each caller subclass is responsible for establishing a connection to the host/port (eg. use Direct or HTTPProxy
 * connection attempts). Each call implementation will define error/timeout behaviour which is used by the Dialer
 * class.</p>
 *
 */

public abstract class Caller
    implements Cloneable
{
    /** Default tcp listen port. */
    public static final int DEFAULT_PORT = 2187;

    /** Property change condition for state. */
    public static final String STATE_PROPERTY = "state";

    /** State value for idle. */
    public static final String STATE_IDLE = "idle";

    /** State value for working calls. */
    public static final String STATE_WORKING = "working";

    /** State value for failed call. */
    public static final String STATE_FAILED = "failed";

    /** State value for connected call. */
    public static final String STATE_CONNECTED = "connected";

    /** Connection service target URL. */
    protected URLString url = null;

    /** Target host name. */
    protected String host = null;

    /** Listen port of the target host. */
    protected int port = -1;

    /** any port override to set. */
    private int portOverride = -1;

    /** Successful connect Endpoint or null if not connected. */
    private Endpoint endpoint = null;

    /** Timeout in milliseconds between start/finish. */
    private long timeout = 0;

    /** Auth and poll synchronization object. */
    private Object lock = new Object();

    /** true once the call has finished. */
    private boolean done = false;

    /** the explanation of result. */
    private String reason = null;

    /** For translatable messages. */
    protected I18n i18n = new I18n(this);

    /** SSL target verification (validating the ssl certs) */
    protected SSLTargetQuery targetQuery = null;

    /** property change support. */
    private CPropertyChangeSupport cSupport = new CPropertyChangeSupport(this);

    /**
     * Construct the caller.
     */

    protected Caller()
    {
        super();
    }

    /**
     * Return a caller of the same kind and settings, to make the same call
     * again. Its outcome and property listeners are its own.
     */

    public Object clone()
    {
        try {
            Caller copy = (Caller) super.clone();

            copy.cSupport = new CPropertyChangeSupport(copy);
            return copy;
        } catch (CloneNotSupportedException ex) {
            // Not reached: this class is Cloneable.
            return null;
        }
    }

    /** Initiates the specific socket operation. */

    abstract void startCall();

    /** Add a listener to this persistor. */

    public void addPropertyChangeListener(PropertyChangeListener lst)
    {
        cSupport.addPropertyChangeListener(lst);
    }

    /** Add a listener to this persistor for a single property. */

    public void addPropertyChangeListener(String propName,
                                          PropertyChangeListener lst)
    {
        cSupport.addPropertyChangeListener(propName, lst);
    }

    /** Remove a listener to this persistor. */

    public void removePropertyChangeListener(PropertyChangeListener lst)
    {
        cSupport.removePropertyChangeListener(lst);
    }

    /** Remove a listener to this persistor for a single property. */

    public void removePropertyChangeListener(String propName,
                                             PropertyChangeListener lst)
    {
        cSupport.removePropertyChangeListener(propName, lst);
    }

    /**
     * Set port number override.
     *
     * @param port listen port to use for connection (-1 specifies use URLString port).
     */

    public void setPortOverride(int port)
    {
        // Any negative value means the URL port, or DEFAULT_PORT when that is unset, is used.
        this.portOverride = port;
    }

    /**
     * Return the current port override.
     *
     * @return port number to use instead of URLString port.
     */

    public int getPortOverride()
    {
        return portOverride;
    }

    /**
     * Sets the target query to an object that will be asked whether or not we trust a server (to an ssljinx connection).
     *
     * @param query object that can supply certs for verification
     */

    public void setTargetQuery(SSLTargetQuery query)
    {
        targetQuery = query;
    }

    /**
     * Begin a socket call to a URL. The URL host:port is the designated host and listening port. URL name and properties are
     * specific to the tool subclass.
     *
     * @param target target URL for the connection.
     * @param doneNotify object to be signaled (via notify()) when call is complete.
     */

    public void start(URLString target,
                      Object doneNotify)
    {
        // From here on, every synchronized block and notify in this class uses the caller-supplied
        // object. That is how a thread waiting on doneNotify is woken by finish.
        lock = doneNotify;

        // ??? is this double-copying really necessary?  Why not just use the
        // target itself.

        url = new URLString(target.getProtocol(), target.getHost(), target.getPort(), target.getPath());
        // Per-call state is cleared so the same Caller can be started again.
        host = url.getHost();
        endpoint = null;
        done = false;
        reason = null;

        // Port order: the override if it is not negative, otherwise the URL port, otherwise 2187.
        // For example, a URL port of -1 with no override gives 2187.
        if (portOverride < 0) {
            port = url.getPort();
        } else {
            port = portOverride;
        }

        if (port < 0) {
            port = DEFAULT_PORT;
        }

        // Only the private copy is changed, so the caller's target URLString keeps its original
        // port.
        if (port != url.getPort()) {
            url.setPort(port);
        }

        if (DebugFlags.CALLER.show()) {
            Debug.message(this, "start", "starting call to " + getTarget() + "...");
        }

        // This fires before startCall, so listeners see "working" before any failed or connected
        // state, even when startCall finishes synchronously.
        cSupport.firePropertyChange(STATE_PROPERTY, STATE_IDLE, STATE_WORKING);
        startCall();
    }

    /**
     * Sets the success Endpoint (for a connect) or the failure explanation (null for connect). This method will signal the
     * doneNotify lock!
     *
     * @param result resulting Endpoint. If null, then connect failed.
     * @param errMsg error message explaining why the result is null.
     */

    protected void finish(Endpoint result,
                          String errMsg)
    {
        boolean notify = false;

        Debug.lockEnter(this, "finish", "lock", lock);

        synchronized (lock) {
            if (DebugFlags.CALLER.show()) {
                if (result != null) {
                    Debug.message(this, "finish", "Success: " + getTarget());
                } else {
                    Debug.message(this, "finish", "Failed:  " + getTarget() + " - " + errMsg);
                }
            }

            // already finished: immediately close (abort) the late connection.

            if (done) {
                // The first finish wins. A later successful Endpoint is force-closed so no
                // connection is left open after an abort or a timeout.
                if (result != null) {
                    result.closeForce();
                }
            } else {
                notify = true;
                endpoint = result;
                reason = errMsg;
            }

            // done is set and the lock notified even on a repeat finish, so a waiter is still
            // woken.
            done = true;
            // notify wakes one waiter. Dialer shares one lock among several callers, and each
            // finish wakes the single dialing thread.
            lock.notify();
        }

        Debug.lockLeave(this, "finish", "lock", lock);

        // This fires outside the lock and only for the first finish, so listeners see exactly one
        // change away from "working".
        if (notify) {
            cSupport.firePropertyChange(STATE_PROPERTY, STATE_WORKING, (result == null) ? STATE_FAILED : STATE_CONNECTED);
        }
    }

    /**
     * Convenience method to handle IOException call failure. This method uses the exception type/message to set the reason of
     * call failure.
     *
     * @param ex IOException from failed call.
     */

    protected void finish(IOException ex)
    {
        if (ex instanceof UnknownHostException) {
            finish(null, i18n.getString("Caller.unknownHost", ex.getMessage()));
        } else if (ex instanceof NoRouteToHostException) {
            finish(null, i18n.getString("Caller.noRoute", ex.getMessage()));
        } else if (ex instanceof ConnectException) {
            // ConnectException messages are used as they are. Unlisted types use toString, so the
            // exception class name is included.
            finish(null, ex.getMessage());
        } else {
            finish(null, ex.toString());
        }
    }

    /**
     * Return the lock synch object. This allows the socket operation to be implemented in a separate connection thread that
     * waits on the lock.
     *
     * NOTE: The lock's notify() method is not signalled until finish() is called! If the implementing call hangs, then the
     * connection is assumed to have failed.
     *
     * @return the synchronization object for completing the call.
     */

    protected Object getLock()
    {
        return (lock);
    }

    /**
     * Abort the established connection setup. This method causes the call to return a failure status.
     */

    public void abort()
    {
        // If the call is already done this keeps the earlier outcome and only notifies again.
        finish(null, i18n.getString("Caller.timedOut"));
    }

    /**
     * Test for call completion. If this is true, then only additional waits for the doneNotify object or connection Endpoint
     * are allowed.
     *
     * @return true if the caller has set an outcome.
     */

    public boolean isDone()
    {
        boolean finished;

        // This may be the shared doneNotify object, so these reads contend with every Caller given
        // the same lock.
        synchronized (lock) {
            finished = done;
        }

        return (finished);
    }

    /**
     * Returns the connection Endpoint, or null if failed.
     *
     * @return connection Endpoint for connection, null if failed.
     */

    public Endpoint getEndpoint()
    {
        Endpoint ep;

        synchronized (lock) {
            ep = endpoint;
        }

        return (ep);
    }

    /**
     * Sets the timeout value for the call. Note that this is not enforced by the Caller implementation, and hence subclasses
     * are responsible for implementing any real call timeouts.
     *
     * @param to timeout time in milliseconds.
     */

    public void setTimeout(long to)
    {
        this.timeout = to;
    }

    /**
     * Returns the call timeout value.
     *
     * @return timeout in milliseconds.
     */

    public long getTimeout()
    {
        return (timeout);
    }

    /**
     * Returns the reason for the failed call.
     *
     * @return text describing the failed call.
     */

    public String getReason()
    {
        String msg;

        synchronized (lock) {
            msg = reason;
        }

        return (msg);
    }

    /**
     * Build the callers that a specification names, most preferred first. The specification is a
     * comma list of entries "[port][//[method][:options]]": the port replaces the URL's port (none:
     * the URL's); the method "direct" calls directly, another names the proxy tunnel to call through
     * (http, https, with its tunnel options), and none (or no "//") follows the current proxy
     * settings as AutoCaller does. The entry "*" stands for the given defaults.
     *
     * @param spec the specification, or null for the defaults alone.
     * @param defaults the callers that "*" stands for, or null for none.
     *
     * @return the callers, or null when none are named (the Dialer then uses its own).
     */

    public static Caller[] getCallers(String spec,
                                      Caller[] defaults)
    {
        if (spec == null) {
            return defaults;
        }

        java.util.List<Caller> list = new java.util.ArrayList<Caller>();
        // The -1 keeps empty entries: ",80" is a caller on the URL's port, then one on port 80.
        String[] entries = spec.split(",", -1);

        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i].trim();

            if (entry.equals("*")) {
                if (defaults != null) {
                    list.addAll(java.util.Arrays.asList(defaults));
                }
                continue;
            }

            int sep = entry.indexOf("//");
            String port = (sep < 0) ? entry : entry.substring(0, sep);
            String method = (sep < 0) ? "" : entry.substring(sep + 2);
            String options = null;
            int colon = method.indexOf(':');

            if (colon >= 0) {
                options = method.substring(colon + 1);
                method = method.substring(0, colon);
            }

            if (method.length() == 0) {
                method = com.dormelio.util.ProxyUtils.getCurrentProxyType();
            }

            Caller caller;

            // As in AutoCaller, a SOCKS proxy is used by the direct socket itself.
            if (method.equals("direct") || method.equals("socks")) {
                caller = new DirectCaller();
            } else {
                caller = new ProxyCaller(method, options);
            }

            if (port.length() > 0) {
                caller.setPortOverride(Integer.parseInt(port));
            }

            list.add(caller);
        }

        return list.isEmpty() ? defaults : list.toArray(new Caller[list.size()]);
    }

    /**
     * Identify target identity. This string is subclass specific and is used by Dialers to identify targets by name. For
     * example, the ProxyCaller would return the HTTP PROXY host:port setting.
     *
     * @return string identifier for the caller type.
     *
     * @see Caller
     */
    public abstract String getTarget();

    /**
     * Write the Jinx hello request and receive the remote host reply to verify Jinx server. An IOException is thrown if the
     * remote service does not reply with "200 OK".
     *
     * @param ep connected socket endpoint.
     *
     * @throws IOException if a communication error occurs.
     */

    protected void sayHello(Endpoint ep)
        throws IOException
    {
        // say hello ...

        putLine7(ep, "JINX HELLO\0\n\r\n");

        // confirm remote reply is 200 OK

        String reply;

        try {
            reply = getLine7(ep);
        } catch (IOException ex) {
            String msg = ex.getMessage();

            // getMessage can be null, so toString keeps the failure text from being lost.
            if (msg != null) {
                throw new IOException(i18n.getString("Caller.notJinx", msg));
            } else {
                throw new IOException(i18n.getString("Caller.notJinx", ex.toString()));
            }
        }

        // The reply must match exactly. getLine7 has already removed the CR and LF.
        if (!reply.equals("200 OK")) {
            throw new IOException(i18n.getString("Caller.notJinx", reply));
        }
    }

    /**
     * Read a line from the socket Endpoint.
     *
     * @param ep connected socket endpoint.
     *
     * @return string with 7bit ascii characters in it, not terminated with '\r' or '\n'
     *
     * @throws IOException if a communication error occurs.
     */

    protected String getLine7(Endpoint ep)
        throws IOException
    {
        InputStream in = ep.getInputStream();
        // A line longer than 512 bytes comes back truncated at 512, and the rest stays unread in
        // the stream.
        byte[] buf = new byte[512];
        int len = 0;

        // read until input closed or reach a '\n'

        while (len < buf.length) {
            int chr = in.read();

            // End of input before a newline is an error, even if some bytes were already read.
            if (chr < 0) {
                throw new EOFException();
            }

            if (chr == '\n') {
                break;
            }

            // A carriage return is dropped wherever it appears, not only before the newline.
            if (chr != '\r') {
                buf[len++] = (byte) chr;
            }
        }

        String line;

        try {
            line = new String(buf, 0, len, "ASCII7");
        } catch (UnsupportedEncodingException ex) {
            // If the JVM does not recognise the "ASCII7" charset name, the platform default
            // charset decodes the bytes.
            line = new String(buf, 0, len);
        }

        return (line);
    }

    /**
     * Write a line to the socket Endpoint.
     *
     * @param ep connected socket endpoint.
     * @param msg text to write to the socket.
     *
     * @throws IOException if a communication error occurs.
     */

    protected void putLine7(Endpoint ep,
                            String msg)
        throws IOException
    {
        OutputStream out = ep.getOutputStream();
        // A CR LF pair is always appended, so msg should not end its own line.
        String line = msg + "\r\n";
        byte[] buf;

        try {
            buf = line.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ex) {
            buf = line.getBytes();
        }

        out.write(buf);
        out.flush();
    }
}
