package com.dormelio.jinx.client;

import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConferenceName;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.NetworkConnector;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.Debug;
import com.dormelio.util.URLString;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.TooManyListenersException;

/**
 * This class functions as a network client, that will be able to log into
 * a conference server and then process messages in both directions.
 */

public class OnlineClient extends Client {
    /**
     * tx is set by a successful dial and cleared by hangup(); redialer keeps the dialer of the
     * last completed call for redial().
     */
    private ConnectionClass          cls;
    private NetworkTransceiver       tx;
    private boolean                  active;
    private Dialer                   redialer;

    public OnlineClient() { 
        super();
        cls      = ConnectionClass.LAN;
        tx       = null;
        active   = false;
        redialer = null;
    }
    
    /**
     * Set the transport parameters for controlling the load on the network
     * connection for any output data stream.
     * 
     * @param cls  the description of the network connection for this device.
     */
    
    public void setConnectionClass(ConnectionClass cls) {
        // The new speeds go to a live transceiver and to the retained dialer, so a redial uses
        // them; later calls pick up cls.
        if (tx != null) {
            tx.setConnectionSpeed(cls.getXmitBandwidth(),
                                  cls.getRecvBandwidth());
        }
        
        if (redialer != null) {
            redialer.setConnectionClass(cls);
        }

        this.cls = cls;
    }

    /**
     * Retrieve the description of the network connection for this device
     * that has been provided through an earlier call to the setter method.
     * 
     * @return the previously provided description of the network connection.
     */
    
    public ConnectionClass getConnectionClass() { return cls; }

    /**
     * Reports the time difference since the last message sent by this client,
     * in milliseconds.
     * 
     * @return the value reported by the transceiver, or -1 if no connection
     *         has been made.
     */
    
    public long getLastMessageInterval() {
        // Returns -1 before any connection and after hangup(), because hangup() clears tx.
        if (tx == null) {
            return -1;
        }
        
        return tx.getLastMessageInterval();
    }
    
    /**
     * Open a network connection to the URL specified by the client, trying
     * to connect on a current thread context.  This method will not return
     * until the connection has been established or a failure has occurred.
     *
     * @param url   the destination specification of the server to connect.
     * @param auth  the authenticator that can prompt for a username/password
     *              if requested by the server.
     */

    public void call(URLString url, ClientAuthenticator auth) 
        throws MalformedURLException, IOException, JinxConnectionException {
        // Timeouts of -1 fail the check in the full call(), so the dialer keeps its own defaults.
        call(url, null, -1, -1, null, auth, null);
    }

    /**
     * Open a network connection to the URL specified by the client, trying
     * to connect on a current thread context.  This method will not return
     * until the connection has been established or one of the timeouts
     * expires.
     *
     * @param url      the destination specification of the server to connect.
     * @param callers  an optional list of preconfigured local endpoints to
     *                 use for the connection instead of the defaults.  Set
     *                 this to <code>null</code> to connect with the defaults.
     * @param bestTimeout the number of milliseconds from the start of the
     *                    dial to wait for the best-case network interface
     *                    choice.  If the timeout occurs and any other address
     *                    exists that can be dialed, it will be used.
     * @param anyTimeout  the number of milliseconds from the start of
     *                          the dial until what point any successful
     *                          connection will be truly preferred over
     *                          a failed attempt.
     * @param listener the listener to record the dial status, if any.
     * @param auth     the authenticator for the connection.
     * @param query    the SSL target query for the connection.
     *
     * @return the caller used in the final connection attempt.
     */

    public Caller call(URLString url, Caller[] callers, long bestTimeout,
                       long anyTimeout, CallStatusListener listener, 
                       ClientAuthenticator auth, SSLTargetQuery query) 
        throws MalformedURLException, IOException, JinxConnectionException {
        Dialer     dialer = new Dialer();
        ConferenceName cName = new ConferenceName(url.getName());

        setConferenceName(cName);
        dialer.setURL(url);
        dialer.setAuthenticator(auth);
        dialer.setConnectionClass(cls);
        dialer.setTargetQuery(query);

        if (listener != null) {
            try {
                dialer.addCallStatusListener(listener);
            } catch (TooManyListenersException ex) {
                Debug.exception(this, "call", ex, true);
            }
        }
        
        // Timeouts are applied only as a pair, with bestTimeout positive and anyTimeout strictly
        // later; otherwise the dialer's defaults stand.
        if ((bestTimeout > 0) && (anyTimeout > bestTimeout)) {
            dialer.setTimeouts(bestTimeout, anyTimeout);
        }

        if (callers != null) {
            dialer.setCallers(callers);
        }

        // redialer is replaced only when connect() returns normally; a failed dial leaves the
        // earlier dialer available for redial().
        try {
            connect(dialer);
            redialer = dialer;
        } finally {
            // The listener is removed even on failure, because this dialer may be kept and reused
            // by redial().
            if (listener != null) {
                dialer.removeCallStatusListener(listener);
            }
        }

        return dialer.getCaller();
    }

    /**
     * Determine if a redial is possible for this connection.  A redial may
     * be requested if this instance has completed a prior call.
     *
     * @return true if a redial would be able to open a new connection.
     */

    public boolean canRedial() {
        return redialer != null;
    }
    
    /**
     * Perform a re-dial to the same destination as before, trying to 
     * connect on a current thread context.  This method will not return 
     * until the connection has been established or a failure has occurred.
     *
     * @param listener  the listener to record the dial status, if any.
     */

    public void redial(CallStatusListener listener)
        throws MalformedURLException, IOException, JinxConnectionException {
        // There is nothing to redial until a call has completed.
        if (redialer == null) {
            throw new JinxConnectionException("No previous connection"
                                              + " to reconnect.");
        }
        
        if (listener != null) {
            try {
                redialer.addCallStatusListener(listener);
            } catch (TooManyListenersException ex) {
                Debug.exception(this, "call", ex, true);
            }
        }
        
        try {
            connect(redialer);
        } finally {
            if (listener != null) {
                redialer.removeCallStatusListener(listener);
            }
        }
    }
    
    /**
     * Perform a re-dial as redial(listener) does, trying the given callers in place of the one
     * that completed the last call.
     *
     * @param listener  the listener to record the dial status, if any.
     * @param callers   the callers to try, or <code>null</code> to keep the last one.
     */

    public void redial(CallStatusListener listener, Caller[] callers)
        throws MalformedURLException, IOException, JinxConnectionException {
        if ((redialer != null) && (callers != null)) {
            redialer.setCallers(callers);
        }

        redial(listener);
    }

    private void connect(Dialer dialer) 
        throws IOException, JinxConnectionException {
        // If dialing throws, tx and connector keep their previous values.
        tx = dialer.connect();
        
        NetworkConnector nc = new NetworkConnector();
        nc.setTransceiver(tx);
        connector = nc;
        
        //Listeners are attached before the transceiver is enabled.

        connector.addConnectionListener(this);
        
        try {
            // If registration fails, the transceiver is never enabled and the client stays
            // inactive, although tx still refers to the dialed transceiver.
            connector.addMessageListener((byte) 0, this);
        } catch (Exception ex) {
            Debug.exception(this, "call", ex, true);
            connector = null;
            return;
        }
        
        // active is set only on this path; the early return above leaves it false.
        tx.enable();
        active = true;
    }
    
    /**
     * Terminate an active connection, or do nothing if no connection is
     * currently open.  This call does not throw an exception and does not
     * require a thread context.
     */

    public void hangup() {
        // Properties are reset before disconnecting; with no connector, only the local state is
        // cleared.
        if (connector != null) {
            resetProperties();
            connector.disconnect();
        }

        active = false;
        tx = null; //dispose dialed tx - used only with a connection
        //the dialer is retained for a redial
    }
}
