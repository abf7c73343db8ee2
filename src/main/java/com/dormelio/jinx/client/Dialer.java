package com.dormelio.jinx.client;

import com.dormelio.jinx.AuthResponse;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.DebugFlags;
import com.dormelio.jinx.JinxAccessDeniedException;
import com.dormelio.jinx.JinxConferenceLockedException;
import com.dormelio.jinx.JinxConferenceNotFoundException;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.JinxNameInUseException;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.URLString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.TooManyListenersException;

/**
 * A <code>Dialer</code> manages all the details of creating a connection
 * to the Jinx server. It codifies the process of contacting the Jinx server,
 * calling the connection and performing the jinx authentication with a chosen
 * transport.
 */
public class Dialer {
    /**
     * Socket read timeout in milliseconds
     */
    public static final int TIMEOUT = 60000;

    /** i18n messages */
    I18n i18n = new I18n(this);

    /**
     * URL of the space to connect to
     */
    URLString url = null;

    /**
     * Connection Class
     */
    ConnectionClass cls = ConnectionClass.LAN;

    /**
     * Authenticator
     */
    ClientAuthenticator auth = null;

    /**
     * Possible target match String to verify SSL targets
     */
    SSLTargetQuery targetQuery = null;

    /**
     * Last used Caller
     */
    Caller caller = null;

    /**
     * Caller to use for trying to connect
     */
    Caller[] callers = new Caller[] {
            new AutoCaller()
    };

    /**
     * Best/Timeout for callers
     */
    long bestTO = 10000;

    /**
     * Complete timeout for callers
     */
    long anyTO = TIMEOUT;

    /**
     * Sockets input
     */
    InputStream in;

    /**
     * Sockets output
     */
    OutputStream out;

    /**
     * Input with messaging methods
     */
    DataInputStream dataIn;

    /**
     * Output with messaging methods
     */
    DataOutputStream dataOut;

    /**
     * Observer of the dialer
     */
    CallStatusListener listener = null;

    /**
     * Jinx address to attempt to recover (-32767 = none known, try join)
     */
    short jinxAddr = -32767;

    /**
     * Sets the URL for this dialer.
     *
     * @exception MalformedURLException URL has illegal components or no host name.
     */
    public void setURL(URLString url) throws MalformedURLException {
        if (url.getHost() == null) {
            throw new MalformedURLException(i18n.getString("Dialer.emptyHost"));
        }

        if (url.getPort() <= 0) {
            url.setPort(2187);
        }

        if (url.getName() == null) {
            throw new MalformedURLException(i18n.getString("Dialer.emptyPath"));
        }

        this.url = url;
    }

    /**
     * Returns the dialing URL we're currently using.
     */
    public URLString getURL() {
        return url;
    }

    /**
     * Sets the authenticator to use for this dialer.
     */
    public void setAuthenticator(ClientAuthenticator auth) {
        this.auth = auth;
    }

    /**
     * Gets the authenticator for this dialer.
     */
    public ClientAuthenticator getAuthenticator() {
        return auth;
    }

    /**
     * Sets the bandwidth information for this dialer.
     */
    public void setConnectionClass(ConnectionClass cls) {
        this.cls = cls;
    }

    /**
     * Gets the ConnectionClass used for this dialer.
     */
    public ConnectionClass getConnectionClass() {
        return cls;
    }

    /**
     * Sets the set of callers to use for this dialer.
     *
     * @param  callers  Array of callers to use when dialing.
     */
    public void setCallers(Caller[] callers) {
        this.callers = callers;
    }

    /**
     * Sets the pair of timeouts to use for this dialer.
     *
     * @param  bestTimeout  Amount of time to wait after the first successful
     *     connection occurs before aborting the other attempts.
     * @param  anyTimeout  Amount of time to wait before determining all
     *     attempted connections have failed.
     */
    public void setTimeouts(long bestTimeout, long anyTimeout) {
        bestTO = bestTimeout;
        anyTO = anyTimeout;
    }

    /**
     * Sets a target String to match against when verifying SSL targets.
     *
     * @param  targetQuery  SSLTargetQuery that allows client to specify additional arguments
     *   for verifying that an SSL target is correct.
     */
    public void setTargetQuery(SSLTargetQuery targetQuery) {
        this.targetQuery = targetQuery;
    }

    /**
     * Adds a <code>CallStatusListener</code> to the call. Dialers allow
     * only one listener. Any future attempt to add one causes a
     * <code>TooManyListenersException</code> to be thrown.
     *
     * @exception TooManyListenersException
     *     A listener has already been added to this call.
     */
    public void addCallStatusListener(CallStatusListener lst) throws TooManyListenersException {
        if (listener != null) {
            throw new TooManyListenersException("Only 1 CallStatusListener allowed per call.");
        }

        listener = lst;
    }

    /**
     * Removes a <code>CallStatusListener</code> from the call, assuming
     * that the listener matches that already added.
     */
    public void removeCallStatusListener(CallStatusListener lst) {
        if (listener == lst) {
            listener = null;
        }
    }

    /**
     * Post an event of the given status change to the listener.
     *
     * @param newStatus  new status to indicate
     * @param caller     caller protocol relevant to change (if any)
     */
    private void fireStatusChange(int newStatus, Caller caller) {
        if (listener == null) {
            return;
        }

        try {
            listener.callStatusChanged(new CallStatusEvent(this, newStatus, caller));
        } catch (Throwable t) {
            Debug.exception(this, "fireStatusChanged", t, true);
        }
    }

    /**
     * Returns the last used Caller.
     */
    public Caller getCaller() {
        return caller;
    }

    /**
     * Connects to the jinx server.
     *
     * @return  If the connection is successful, this returns a transceiver
     *     pointed at the server.
     *
     * @exception IOException
     *     Could not actually connect to any resource.
     * @exception UnknownHostException
     *     The host name could not be resolved to an address.
     * @exception JinxConnectionException
     *     Server could not be contacted or did not cooperate with the
     *     initial messages.
     */
    public NetworkTransceiver connect() throws IOException, UnknownHostException,
            JinxConnectionException {
        NetworkTransceiver transceiver;
        String clientName;
        Endpoint endpoint;

        if (url == null) {
            throw new JinxConnectionException("No URL specified to dial.");
        }

        if (auth == null) {
            throw new JinxConnectionException("No authenticator specified for call.");
        }

        clientName = auth.getName();
        endpoint = getEndpoint(url);
        endpoint.setSoTimeout(TIMEOUT);
        endpoint.setTcpNoDelay(false);
        in = endpoint.getInputStream();
        out = endpoint.getOutputStream();
        dataIn = new DataInputStream(in);
        dataOut = new DataOutputStream(out);

        String responseString;
        boolean handshakeDone = false;

        try {
            writeLine("protocol " + url.getProtocol());
            AuthResponse resp = readResponse();

            switch (resp.getResponseCode()) {
                case 200:
                    // protocol accepted, proceed without securing
                    break;

                case 202:

                    // server asks to secure the connection first
                    fireStatusChange(CallStatusEvent.SECURING, null);
                    endpoint = EndpointSecurity.secureClient(endpoint, url.getHost(), url.getPort());
                    EndpointSecurity.verifyDestination(endpoint, url.getHost(), targetQuery);
                    endpoint.setSoTimeout(TIMEOUT);
                    endpoint.setTcpNoDelay(false);
                    in = endpoint.getInputStream();
                    out = endpoint.getOutputStream();
                    dataIn = new DataInputStream(in);
                    dataOut = new DataOutputStream(out);
                    fireStatusChange(CallStatusEvent.SECURED, null);

                    break;

                default:
                    processErrorResponse(resp);

                    break;
            }

            fireStatusChange(CallStatusEvent.AUTHENTICATING, null); // primary

            if (jinxAddr != -32767) {
                writeLine("rejoin " + jinxAddr + "@" + url.getName());
            } else {
                writeLine("join " + url.getName());
            }

            readResponse(301);
            writeLine("user " + clientName);

            String challenge = readResponse(302);
            writeLine("resp " + auth.getResponse(clientName, challenge));

            responseString  = readResponse(201);
            handshakeDone = true;
        } finally {
            if (!handshakeDone) {
                endpoint.closeForce();
            }
        }

        try {
            jinxAddr = Short.parseShort(responseString);
        } catch (Exception ex) {
            endpoint.closeForce();
            throw new JinxConnectionException("Syntax Error");
        }

        fireStatusChange(CallStatusEvent.AUTHENTICATED, null); // transport

        transceiver = new NetworkTransceiver();

        if (endpoint != null) {
            transceiver.connect(endpoint, jinxAddr, clientName,
                    cls.getRecvBandwidth(), cls.getXmitBandwidth());
        } else {
            throw new JinxConnectionException("No endpoint for connection. Line has been hungup.");
        }

        return transceiver;
    }

    /**
     * Reads a protocol response from the server.
     *
     * @return  AuthResponse from server
     *
     * @exception IOException
     *     IO exception or timeout on client side.
     */
    private AuthResponse readResponse() throws IOException {
        String line = readLine();
        AuthResponse response = new AuthResponse(line);

        return response;
    }

    /**
     * Reads a response from the server, ensuring that it matches the
     * required response code. This method always returns the text associated
     * with the given success code, it will throw an exception for any mismatch
     * or server-reported error.
     *
     * @return  Response text associated with the successful response, without
     *     the response code.
     *
     * @param desired  Successful response code we should be getting from the server.
     *
     * @exception com.dormelio.jinx.JinxConnectionException
     *     Server reports an error or unknown syntax.
     * @exception IOException
     *     IO exception or timeout on client side.
     */
    private String readResponse(int desired) throws JinxConnectionException, IOException {
        AuthResponse resp = readResponse();

        if (resp.getResponseCode() == desired) {
            return resp.getResponseMessage();
        } else {
            processErrorResponse(resp);
        }

        return null;
    }

    /**
     * Determines the correct type of exception to throw for an unexpected
     * response from the server.
     *
     * @param response  Unexpected response received from server.
     */
    private void processErrorResponse(AuthResponse response) throws JinxConnectionException {
        switch (response.getResponseCode()) {
            case 405:
                throw new JinxTimeoutException(response.getResponseMessage());

            case 401:
            case 406:
            case 407:
            case 409:
                throw new JinxConnectionException(response.toString());

            case 402:
                throw new JinxNameInUseException(response.getResponseMessage());

            case 403:
            case 408:
                throw new JinxAccessDeniedException(response.getResponseMessage());

            case 404:
                throw new JinxConferenceNotFoundException(response.getResponseMessage());

            case 410:
                throw new JinxConferenceLockedException(response.getResponseMessage());

            default:
                throw new JinxConnectionException(response.toString());
        }
    }

    /**
     * Reads a line of text from the server & removes newline from the end.
     *
     * @return  String read from the server
     *
     * @exception IOException
     *     IO exception or timeout while reading from server.
     */
    private String readLine() throws IOException, InterruptedIOException {
        StringBuffer buf = new StringBuffer();
        char c;

        while ((c = dataIn.readChar()) != '\n') {
            buf.append(c);
        }

        if (DebugFlags.CONNECTION.show()) {
            Debug.message(this, "readLine", ("Recv: " + buf.toString()));
        }

        return buf.toString();
    }

    /**
     * Writes the string to our socket, adding a newline.
     *
     * @param line  String of data to send to the server.
     *
     * @exception IOException
     *     IO error or timeout while writing to the server.
     */
    private void writeLine(String line) throws IOException {
        if (DebugFlags.CONNECTION.show()) {
            Debug.message(this, "writeLine", ("Sent: " + line));
        }

        dataOut.writeChars(line);
        dataOut.writeChar('\n');
        dataOut.flush();
    }

/**
 * Gets an endpoint using the currently set Call timeouts and the given URL.
 * This method directly calls the callers list to determine whether more than
 * the first caller is necessary & when we should skip other callers.
 *
 * @param url URL to call
 * @return successfully called endpoint
 * @exception IOException can be thrown if any of the callers throw an
 *            unknown host or general IO error
 *
 * @see Caller
 */
    private Endpoint getEndpoint(URLString url) throws IOException {
        Object lock = new Object();
        long start = System.currentTimeMillis();
        long to; // temporary result timeout
        Endpoint res = null; // result endpoint
        caller = null;

        fireStatusChange(CallStatusEvent.CALLING, null); // looking for agents
        Debug.lockEnter(this, "getEndpoint", "lock", lock);

        synchronized (lock) {
            // state: 1st best to succeed, number of callers remaining
            boolean done = false;
            int best = -1; // -1 = nobody works yet, # entry to contains winner

            // start all the callers
            for (int i = 0; i < callers.length; i++) {
                callers[i].setTargetQuery(targetQuery);
				callers[i].setTimeout(anyTO);
                callers[i].start(url, lock);
            }

            // while there are still callers to look at
            while (!done) {
                if (best < 0) {
                    to = anyTO;
                } else {
                    to = bestTO;
                }

                try {
                    if (to < 0) {
                        lock.wait();
                    } else { // make sure we only wait once.
                        to = start + to - System.currentTimeMillis();

                        if (to > 0) {
                            lock.wait(to);
                        } else {
                            // we've waited too long, so abort any callers still running
                            for (int i = 0; i < callers.length; i++) {
                                if (!callers[i].isDone()) {
                                    callers[i].abort();
                                }
                            }
                        }
                    }
                } catch (InterruptedException ex) {
                    // that's ok... check anyway.
                }

                // check all the to see who's done and whether anyone works
                done = true;

                for (int i = 0; i < callers.length; i++) {
                    if (callers[i].isDone()) {
                        // some non-null result from completed call is success
                        if (callers[i].getEndpoint() != null) {
                            // nobody was successful before or
                            // we have to choose who wins
                            if (best < 0) {
                                best = i;

                                // set the timeout to the best timeout
                                for (int j = 0; j < callers.length; j++) {
                                    callers[j].setTimeout(bestTO);
                                }
                            } else if (i < best) {
                                // this one's better
                                best = i;
                            }
                        }
                    } else { // still trying...
                        done = false;
                    }
                }

                // if we've won, we have to shut down the others
                if ((best == 0) && !done) {
                    for (int i = 1; i < callers.length; i++) {
                        callers[i].abort();
                    }

                    done = true;
                }
            }

            for (int i = 0; i < callers.length; i++) {
                Endpoint ep = callers[i].getEndpoint();

                if (ep != null) {
                    if (res == null) {
                        caller = callers[i];
                        res = ep;
                    } else {
                        ep.closeForce();
                    }
                }
            }
        }

        Debug.lockLeave(this, "getEndpoint", "lock", lock);

        if (res == null) {
            StringBuffer msg = new StringBuffer();
            msg.append(i18n.getString("Dialer.connectionFailed"));

            for (int i = 0; i < callers.length; i++) {
                msg.append("\n     ");
                msg.append(callers[i]);
            }

            throw new IOException(msg.toString());
        }

        fireStatusChange(CallStatusEvent.CONNECTED, caller); // agent found
        callers = new Caller[1];
        callers[0] = caller;

        if (url.getProtocol().equals("ssljinx")) {
            // verify the Cert of the target caller here...
            EndpointSecurity.verifyDestination(res, url.getHost(), targetQuery);
        }

        return res;
    }
}
