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
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.TooManyListenersException;

/**
 * A Dialer class establishes JINX server connections. The Dialer attempts to connect using the URLString and Authenticator
 * information. A successful connection results in a running Transceiver tied to the designated Jinx server and conference
 * name.
 */

public class Dialer
{
    /** Connection Endpoint read/write timeout in milliseconds. */
    public static final int TIMEOUT = 120 * 1000;

    /** For translatable messages. */
    I18n i18n = new I18n(this);

    /** Conference Target URL. */
    URLString url = null;

    /** Authenticator. */
    ClientAuthenticator auth = null;

    /** SSL target verification (validating the ssl certs) */
    SSLTargetQuery targetQuery = null;

    /** Connection class for bandwidth settings. */
    ConnectionClass cls = ConnectionClass.LAN;

    /** Caller for the completed socket request. */
    Caller caller = null;

    /** Caller implementation. */
    Caller[] callers = new Caller[] { new AutoCaller() };

    /** Timeout for the best call to finish. */
    long bestTO = 10 * 1000;

    /** Timeout for any call to finish. */
    long anyTO = 60 * 1000;

    /** Character input. */
    InputStream in;

    /** Character output. */
    OutputStream out;

    /** Data input. */
    DataInputStream dataIn;

    /** Data output. */
    DataOutputStream dataOut;

    /** Listener for call status. */
    CallStatusListener listener = null;

    /** Connected client address (-32767 when none has been assigned). */
    short jinxAddr = -32767;

    /**
     * Create a new dialer connection attempt. The URLString must specify host, port and conference information. URLString
     * properties can be used to specify alternate authentication or SSL connection handling. The authenticator is used to get
     * the conference login name and accept/reject conference authentication challenges.
     */

    public Dialer()
    {
        super();
    }

    /**
     * Sets the connection URLString. The URLString is checked for minimal usability. If properties such as SSL and/or
     * authentication are required on a given connection, the setURL() must set the target URLString fields properly ("proto"
     * and "auth" request properties for instance).
     *
     * @param url target host, port and (inbound) conference name.
     *
     * @throws MalformedURLException if the URLString does not have host
     *         and/or name set.
     */

    public void setURL(URLString url)
        throws MalformedURLException
    {
        // The URL is checked and changed in order. A URL with a host but no name is rejected after
        // its port has already been set to 2187 on the caller's object.
        if (url.getHost() == null) {
            throw new MalformedURLException(i18n.getString("Dialer.emptyHost"));
        }

        // This modifies the passed URLString, not a copy.
        if (url.getPort() <= 0) {
            url.setPort(Caller.DEFAULT_PORT);
        }

        if (url.getName() == null) {
            throw new MalformedURLException(i18n.getString("Dialer.emptyPath"));
        }

        this.url = url;
    }

    /**
     * Returns the set URLString.
     *
     * @return target conference URLString.
     */

    public URLString getURL()
    {
        return (url);
    }

    /**
     * Set the authenticator. An Authenticator is required but not verified to be correct until the connect() method is
     * called. The connect() will immediately fail if the Authenticator is null.
     *
     * @param auth authentication callback manager.
     */

    public void setAuthenticator(ClientAuthenticator auth)
    {
        this.auth = auth;
    }

    /**
     * Returns the Authenticator.
     *
     * @return authentication callback manager.
     */

    public ClientAuthenticator getAuthenticator()
    {
        return (auth);
    }

    /**
     * Set the connection class. The connection class defines the connection bandwidth to the server.
     *
     * @param cls connection class.
     */

    public void setConnectionClass(ConnectionClass cls)
    {
        this.cls = cls;
    }

    /**
     * Returns the ConnectionClass.
     *
     * @return connection bandwidth class.
     */

    public ConnectionClass getConnectionClass()
    {
        return (cls);
    }

    /**
     * Set connection Caller objects. A Dialer will attempt a connection with all the specified Caller objects, and pick the
     * best one by the order of the Caller entries. If the first Caller connects, then any other working Callers are aborted
     * and the operation is complete. Once any Caller has connected, the remaining Callers are given until the best timeout to
     * finish, and the earliest successful entry is used. If no Caller succeeds before the any attempt timeout, then the
     * connection attempt fails.
     *
     * <p>This method allows a specific Caller to be used. By default, the AutoCaller is used which uses the DirectCaller or
     * the ProxyCaller according to the current proxy settings.</p>
     *
     * @param callers tool connection caller objects.
     */

    public void setCallers(Caller[] callers)
    {
        this.callers = callers;
    }

    /**
     * Sets the call timeouts.
     *
     * @param bestTimeout for the best connection Caller to finish.
     * @param anyTimeout for any Caller to finish.
     */

    public void setTimeouts(long bestTimeout,
                            long anyTimeout)
    {
        this.bestTO = bestTimeout;
        this.anyTO = anyTimeout;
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
     * Register a status listener for the call. Only one listener is allowed; see the CallStatusEvent class for information on
     * the call states returned for the listener. The Dialer preserves the CallStatusListener between connect attempts, and so
     * does not need to be re-added for repeated connect attempts.
     *
     * @param lst status event listener.
     *
     * @throws TooManyListenersException if another listener is already
     *         registered.
     */

    public void addCallStatusListener(CallStatusListener lst)
        throws TooManyListenersException
    {
        if (listener != null) {
            // Adding the same listener twice also throws. Use removeCallStatusListener first.
            throw new TooManyListenersException("Only 1 CallStatusListener allowed per call.");
        }

        listener = lst;
    }

    /**
     * Remove a status listener from the call.
     *
     * @param lst status event listener, ignored if not current listener.
     */

    public void removeCallStatusListener(CallStatusListener lst)
    {
        // Identity comparison: an equal but different listener object is ignored.
        if (listener == lst) {
            listener = null;
        }
    }

    /**
     * Indicate caller/socket status change, if there is a status listener object.
     *
     * @param state status change indication.
     * @param caller Caller used for call.
     */

    private void fireStatusChange(int state,
                                  Caller caller)
    {
        if (listener == null) {
            return;
        }

        // Listener failures are logged and swallowed, so a status listener cannot abort the
        // connection attempt.
        try {
            listener.callStatusChanged(new CallStatusEvent(this, state, caller));
        } catch (Throwable th) {
            Debug.exception(this, "fireStatusChanged", th, true);
        }
    }

    /**
     * Returns the Caller used to create the connection. This is only valid after the resulting Connector endpoint is
     * returned, and indicates the Caller subclass that made the connection.
     *
     * @return connection Caller, or null if connection failed.
     */

    public Caller getCaller()
    {
        return (caller);
    }

    /**
     * Establish a client connection to a Jinx server. This method blocks until the connection is established, or an error
     * occurs. A synchronzation lock is created that is used by the Caller to signal connection completion.
     *
     * @return a Transceiver tied to the new Client (the connection is open).
     *
     * @throws JinxConnectionException if the connection fails.
     */

    public NetworkTransceiver connect()
        throws JinxConnectionException, UnknownHostException, IOException
    {
        if (url == null) {
            throw new JinxConnectionException("No URL specified to dial.");
        }

        if (auth == null) {
            throw new JinxConnectionException("No authenticator specified for call.");
        }

        // The name is fetched once and reused for both the "user" line and the challenge response.
        String name = auth.getName();
        // This blocks until a Caller connects or the timeouts expire, and throws IOException if
        // none connects.
        Endpoint endpoint = getEndpoint(url);

        // set timeouts after connection phase so we can be dropped!

        endpoint.setSoTimeout(TIMEOUT);
        // Nagle's algorithm stays enabled for the handshake.
        endpoint.setTcpNoDelay(false);
        in = endpoint.getInputStream();
        out = endpoint.getOutputStream();
        // All handshake traffic goes through these data streams, which wrap the socket streams set
        // up just above.
        dataIn = new DataInputStream(in);
        dataOut = new DataOutputStream(out);

        // Inform the server that we want to start a protocol connection with
        // it.

        writeLine((new StringBuffer("protocol ")).append(url.getProtocol()).toString());

        // The first reply decides transport. 202 means switch to TLS, 200 means stay plain, and
        // anything else throws.
        AuthResponse resp = readResponse();

        switch (resp.getResponseCode()) {
            case 202:

                // must attempt to switchover to tls socket.

                fireStatusChange(3, null);
                // secureClient returns a new Endpoint. Timeouts and all four streams must be
                // rebuilt from it, or later lines would use the unencrypted streams.
                endpoint = EndpointSecurity.secureClient(endpoint, url.getHost(), url.getPort());
                EndpointSecurity.verifyDestination(endpoint, url.getHost(), targetQuery);
                endpoint.setSoTimeout(TIMEOUT);
                endpoint.setTcpNoDelay(false);
                in = endpoint.getInputStream();
                out = endpoint.getOutputStream();
                dataIn = new DataInputStream(in);
                dataOut = new DataOutputStream(out);
                // Status values passed to fireStatusChange rise from 1 to 6 in handshake order,
                // with 3 and 4 around the TLS switch.
                fireStatusChange(4, null);
                break;

            case 200:
                break;

            default:
                // processErrorResponse throws on every path, so the break after it is never
                // reached.
                endpoint.closeForce();
                processErrorResponse(resp);
                break;
        }

        // Inform the server that we are going to join.

        fireStatusChange(5, null);

        // join/rejoin the server.

        if (jinxAddr != -32767) {
            // jinxAddr persists from an earlier successful connect on this Dialer. For example,
            // address 17 and name "conf" send "rejoin 17@conf".
            writeLine((new StringBuffer("rejoin ")).append(jinxAddr).append("@").append(url.getName()).toString());
        } else {
            writeLine((new StringBuffer("join ")).append(url.getName()).toString());
        }

        // Block and wait for the server to ask for username. Send it.

        readResponse(301, endpoint);
        // The username goes out only after a 301 reply. Any other code has already thrown.
        writeLine((new StringBuffer("user ")).append(name).toString());

        // Block and wait for server to ask for challenge response. Send it.

        String challengeString = readResponse(302, endpoint);

        // The challenge text is the message part of the 302 reply.
        writeLine((new StringBuffer("resp ")).append(auth.getResponse(name, challengeString)).toString());

        // Block and wait for address. Save it for later for any rejoin
        // attempts.

        String address = readResponse(201, endpoint);

        try {
            // The address must fit in a short. "70000" or any non-numeric reply closes the socket
            // and fails the connect.
            jinxAddr = Short.parseShort(address);
        } catch (Exception ex) {
            endpoint.closeForce();
            throw new JinxConnectionException("Syntax Error");
        }

        fireStatusChange(6, null);

        // If we have not been rejected yet, we need to create the
        // transceiver and connect it to us. (It takes over the
        // I/O at this point)

        NetworkTransceiver transceiver = new NetworkTransceiver();

        if (endpoint == null) {
            throw new JinxConnectionException("No endpoint for connection. Line has been hungup.");
        }

        // Set large socket buffer size (JINX does lots of data!)

        try {
            // 64 * 1024 = 65536 bytes each way. If the platform refuses, its default sizes stay in
            // effect.
            endpoint.setSendBufferSize(64 * 1024);
            endpoint.setRecvBufferSize(64 * 1024);
        } catch (SocketException se) {
            // Use defaults, whatever they are.
        }

        // The transceiver owns the endpoint's I/O from here, so the handshake streams must not be
        // used afterward.
        transceiver.connect(endpoint, jinxAddr, name, cls.getRecvBandwidth(), cls.getXmitBandwidth());

        return (transceiver);
    }

    /**
     * Read a response from input stream. This is an AuthResponse but does not require a 200 OK response.
     *
     * @return The response of the command.
     *
     * @throws IOException if a low level I/O error occurs.
     */

    private AuthResponse readResponse()
        throws IOException
    {
        String line = readLine();

        return (new AuthResponse(line));
    }

    /**
     * Read a response. This method checks to make sure response code is the same as one passed in. If it is not, then we process
     * the error and throw a appropriate Exception.
     *
     * @param authCode expected response code
     *
     * @return Response message from string.
     *
     * @throws IOException if a low level I/O error occurs.
     * @throws JinxConnectionException exception streamed from server.
     */

    private String readResponse(int authCode)
        throws IOException, JinxConnectionException
    {
        AuthResponse resp = readResponse();

        // Only the expected code returns. Any other code throws through processErrorResponse.
        if (resp.getResponseCode() == authCode) {
            return (resp.getResponseMessage());
        } else {
            processErrorResponse(resp);
        }

        return (null);
    }

    /**
     * Read a response with the expected code, closing the endpoint if the server answers with an error.
     *
     * @param authCode expected response code
     * @param endpoint connected endpoint to close on an error response.
     *
     * @return Response message from string.
     *
     * @throws IOException if a low level I/O error occurs.
     * @throws JinxConnectionException exception streamed from server.
     */

    private String readResponse(int authCode,
                                Endpoint endpoint)
        throws IOException, JinxConnectionException
    {
        try {
            return (readResponse(authCode));
        } catch (JinxConnectionException ex) {
            endpoint.closeForce();
            throw ex;
        }
    }

    /**
     * Process the error response. Throw the appropriate exception based on the response code.
     *
     * @param resp Response we found.
     *
     * @throws JinxConnectionException exception read from server.
     */

    private void processErrorResponse(AuthResponse resp)
        throws JinxConnectionException
    {
        // Every branch throws, including unknown codes, which become a plain
        // JinxConnectionException.
        switch (resp.getResponseCode()) {
            case 401:
            case 406:
            case 407:
            case 409:
                throw (new JinxConnectionException(resp.getResponseMessage()));

            case 402:
                throw (new JinxNameInUseException(resp.getResponseMessage()));

            case 403:
            case 408:
                throw (new JinxAccessDeniedException(resp.getResponseMessage()));

            case 404:
                throw (new JinxConferenceNotFoundException(resp.getResponseMessage()));

            case 405:
                throw (new JinxTimeoutException(resp.getResponseMessage()));

            case 410:
                throw (new JinxConferenceLockedException(resp.getResponseMessage()));

            default:
                throw (new JinxConnectionException(resp.getResponseMessage()));
        }
    }

    /**
     * Read a line from the data input.
     *
     * @return String read from the input.
     *
     * @throws InterruptedIOException timed out reading
     * @throws IOException if an I/O error occurs.
     */

    private String readLine()
        throws InterruptedIOException, IOException
    {
        char c;
        StringBuffer buf = new StringBuffer();

        // readChar consumes two bytes per character, matching writeChars on the sending side.
        // There is no length limit, and a CR is kept. End of stream throws EOFException, and the
        // socket timeout throws an InterruptedIOException.
        while ((c = dataIn.readChar()) != '\n') {
            buf.append(c);
        }

        if (DebugFlags.CONNECTION.show()) {
            Debug.message(this, "readLine", (new StringBuffer("Recv: ")).append(buf.toString()).toString());
        }

        return (buf.toString());
    }

    /**
     * Write a line to the data output.
     *
     * @param line to write to the output.
     *
     * @throws IOException if an I/O error occurs.
     */

    private void writeLine(String line)
        throws IOException
    {
        if (DebugFlags.CONNECTION.show()) {
            Debug.message(this, "writeLine", (new StringBuffer("Sent: ")).append(line).toString());
        }

        // Each char is written as two bytes, high byte first. "join x" plus '\n' is 7 chars, which
        // is 14 bytes.
        dataOut.writeChars(line);
        dataOut.writeChar('\n');
        dataOut.flush();
    }

    /**
     * Start all Callers and wait for them, selecting the best connected Endpoint. All other connected Endpoints are closed.
     *
     * <p>Note that this call will block until the Callers succeed, fail, or time out.</p>
     *
     * @param url target conference URLString.
     *
     * @return connected socket endpoint.
     *
     * @throws IOException for network errors, or if all Callers timeout.
     */

    private Endpoint getEndpoint(URLString url)
        throws IOException
    {
        // We call the Callers, waiting for (1) this thread to be interrupted,
        // or (2) the best Caller to finish, or (3) any caller to finish.

        Object lock = new Object();
        // Both anyTO and bestTO count from this one start time, not from when the first Caller
        // connects.
        long start = System.currentTimeMillis();
        Endpoint endpoint = null;

        caller = null;
        fireStatusChange(1, null);
        Debug.lockEnter(this, "getEndpoint", "lock", lock);

        // The lock is held while callers start and until wait releases it. A finish on another
        // thread therefore cannot notify before this thread is waiting.
        synchronized (lock) {
            boolean done = false;
            int best = -1;

            // call all the caller methods ...

            for (int i = 0; i < callers.length; i++) {
                // Every Caller shares the same lock, so a finish by any of them wakes this loop.
                callers[i].setTargetQuery(targetQuery);
                callers[i].setTimeout(anyTO);
                callers[i].start(url, lock);
            }

            // wait for all callers to finish or best to finish.

            while (!done) {
                long limit;

                // wait for a response ...

                if (best < 0) {
                    // anyTO applies until some Caller connects, then bestTO. A negative limit
                    // waits without a time limit.
                    limit = anyTO;
                } else {
                    limit = bestTO;
                }

                try {
                    if (limit < 0) {
                        lock.wait();
                    } else {
                        // This is the time remaining. For example, anyTO 60000 with 15000 ms
                        // elapsed leaves a wait of 45000 ms.
                        limit = (start + limit) - System.currentTimeMillis();
                        if (limit > 0) {
                            lock.wait(limit);
                        } else {
                            // time out - abort any waiting callers.

                            for (int i = 0; i < callers.length; i++) {
                                if (!callers[i].isDone()) {
                                    // Caller.abort finishes the call, so every Caller reports done
                                    // on the next pass and the loop ends.
                                    callers[i].abort();
                                }
                            }
                        }
                    }
                } catch (InterruptedException ix) { }

                // done stays true only if every Caller has finished. best ends up as the lowest
                // index that connected.
                done = true;

                for (int i = 0; i < callers.length; i++) {
                    if (callers[i].isDone()) {
                        if (callers[i].getEndpoint() != null) {
                            if (best < 0) {
                                best = i;

                                // minimize the remaining waits ...

                                for (int j = 0; j < callers.length; j++) {
                                    // After the first connection, the remaining callers are given
                                    // the shorter best timeout.
                                    callers[j].setTimeout(bestTO);
                                }
                            } else if (i < best) {
                                best = i;
                            }
                        }
                    } else {
                        done = false;
                    }
                }

                // Once we get all the way through the list of Callers, if the
                // best caller has connected successfully, we can stop waiting for
                // any other callers.

                if ((best == 0) && !done) {
                    // When the first Caller has connected, the others are aborted instead of
                    // waited for.
                    for (int i = 1; i < callers.length; i++) {
                        callers[i].abort();
                    }

                    done = true;
                }
            }

            // close all unused Endpoints, save the selected Endpoint.

            for (int i = 0; i < callers.length; i++) {
                // The lowest-index connected Endpoint is kept, matching best. Every other
                // connected Endpoint is force-closed.
                Endpoint ep = callers[i].getEndpoint();

                if (ep != null) {
                    if (endpoint == null) {
                        caller = callers[i];
                        endpoint = ep;
                    } else {
                        ep.closeForce();
                    }
                }
            }
        }

        Debug.lockLeave(this, "getEndpoint", "lock", lock);

        if (endpoint == null) {
            StringBuffer msg = new StringBuffer();

            msg.append(i18n.getString("Dialer.connectionFailed"));

            for (int i = 0; i < callers.length; i++) {
                // Each Caller's toString is listed on its own indented line.
                msg.append("\n     ").append(callers[i]);
            }

            throw new IOException(msg.toString());
        }

        fireStatusChange(2, caller);

        // Going for keeps. Don't refer to other tool Callers any more ...

        callers = new Caller[1];
        callers[0] = caller;

        if (url.getProtocol().equals("ssljinx")) {
            // Plain ssljinx URLs are verified here. A 202 reply in connect verifies again after
            // the TLS switch.
            EndpointSecurity.verifyDestination(endpoint, url.getHost(), targetQuery);
        }

        return endpoint;
    }
}
