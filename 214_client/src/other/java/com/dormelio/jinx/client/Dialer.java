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
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.net.URLString;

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
 * Connect to a specific host, and negotiate protocol type.
 *
 */
public class Dialer
{
    /** Socket timeout used during the handshake, in milliseconds. */
    public static final int TIMEOUT = 1000 * 120;

    /** Next dialer unique identifier */
    private static int SEQUENCE = 1;

    /** Convert strings to/from locale */
    I18n i18n = I18n.create(this);

    /** URLString to connect to. */
    URLString url = null;

    /** Connection class to use for connecting. */
    ConnectionClass cls = ConnectionClass.LAN;

    /** Authenticator to use for dialing. */
    ClientAuthenticator auth = null;

    /** Target query interface for truststore exceptions */
    SSLTargetQuery targetQuery = null;

    /** Caller used to connect. */
    Caller caller = null;

    /** Time to wait to a good connection */
    long bestTO = 10000;

    /** Time to wait for any connection */
    long anyTO = 30000 * 2;

    /** Input stream for handshake commands. */
    InputStream in;

    /** Output stream for handshake commands. */
    OutputStream out;

    /** Data input stream for handshake commands. */
    DataInputStream dataIn;

    /** Data output stream for handshake commands. */
    DataOutputStream dataOut;

    /** Listener for status change events. */
    CallStatusListener listener = null;

    /** Object used to lock/notify. */
    private final Object lock = new Object();

    /** The jinx address to rejoin */
    short jinxAddr = -32767;

    /** Unique ID for dialer instances */
    private int uid;

    /** Start time for call */
    long startGetEndpointTime;

    /** Time before querying Jinx caller */
    private long startConnectTime;

    /** Time after querying Jinx caller */
    private long endGetEndpointTime;

    /** Time before protocol connectivity loop begins */
    private long startProtocolLoopTime;

    /** Time after final response is obtained in protocol. */
    private long endGetResponseTime;

    /** Time before issuing join command to server */
    private long startJoinTime;

    /** Time before sending user id to server */
    private long startUserTime;

    /** Time before issuing server connect request */
    private long startTransceiverConnectTime;

    /** Start time while getting address from server **/
    private long startJinxAddressTime;

   /** @return long - the startConnectTime.  Timestamp at the start of connect */
   public long getStartConnectTime() {
       return startConnectTime;
   }

   /** @return long - the endGetEndpointTime.  Timestamp after getting socket */
   public long getEndGetEndpointTime() {
       return endGetEndpointTime;
   }

   /** @return long - the startProtocolLoopTime. Timestamp before protocol loop begins */
   public long getStartProtocolLoopTime() {
       return startProtocolLoopTime;
   }

   /** @return long - the endGetResponseTime.  Timestamp after final response is obtained */
   public long getEndGetResponseTime() {
       return endGetResponseTime;
   }

   /** @return long - the startJoinTime.  Timestamp before issuing join command. */
   public long getStartJoinTime() {
       return startJoinTime;
   }

   /** @return long - the startUserTime.  Timestamp before sending user id. */
   public long getStartUserTime() {
       return startUserTime;
   }

   /** @return long - the startTransceiverConnectTime.  Timestamp of issuing transceiver connect. */
   public long getStartTransceiverConnectTime() {
       return startTransceiverConnectTime;
   }

   /** @return long - the timestamp right before attempting to parse the jinx address */
   public long getStartJinxAddressTime() {
       return startJinxAddressTime;
   }

   /**
     * Constructor for Dialer. 
     */
    public Dialer()
    {
        // uid only tags CALLER debug log lines so that several dialers can be told apart.
        uid = SEQUENCE++;
    }


    /**
     * Set the URLString to use to connect to a meeting site.
     *
     * @param url URLString used to connect.
     *
     * @throws MalformedURLException If URLString missing host or path.
     */
    public void setURL(URLString url)
            throws MalformedURLException
    {
        if (url.getHost() == null)
        {
            throw new MalformedURLException(i18n.getString(StringsProperties.DIALER_EMPTYHOST));
        }
        // A missing or non-positive port becomes 2187 on the passed URLString itself, even when
        // the path check below then throws.
        if (url.getPort() <= 0)
        {
            url.setPort(2187);
        }
        if (url.getName() == null)
        {
            throw new MalformedURLException(i18n.getString(StringsProperties.DIALER_EMPTYPATH));
        }
        this.url = url;
    }


    /**
     * Get the currently set URLString to use for connecting.
     *
     * @return URLString used to connect.
     */
    public URLString getURL()
    {
        return url;
    }


    /**
     * Set the authenticator to use to challenge/response with the server.
     *
     * @param auth Authenticatior that handles the challenge/response.
     */
    public void setAuthenticator(ClientAuthenticator auth)
    {
        this.auth = auth;
    }


    /**
     * Get the currently set authenticator.
     *
     * @return Authenticator for server challenge/response.
     */
    public ClientAuthenticator getAuthenticator()
    {
        return auth;
    }


    /**
     * Set the connection class so that NetworkTransceiver can do
     * a receive bandwidth correctly.
     *
     * @param cls Connection class being used.
     */
    public void setConnectionClass(ConnectionClass cls)
    {
        this.cls = cls;
    }


    /**
     * Return currently set connection class.
     */
    public ConnectionClass getConnectionClass()
    {
        return this.cls;
    }


    /**
     * Set the timeouts for creating connections for both the best choice and
     * the quickest connection.
     *
     * @param bestTimeout Time to wait for the best connection, during which
     * time faster connection preferences will be used to attempt to connect.
     *
     * @param anyTimeout Time to wait for any connection.
     */
    public void setTimeouts(long bestTimeout, long anyTimeout)
    {
        // A negative value makes getEndpoint wait without limit in that phase.
        bestTO = bestTimeout;
        anyTO = anyTimeout;
    }


    /**
     * Set the target query interface for handling SSL truststore lookup
     * exceptions.
     *
     * @param query object implementing the SSLTargetQuery interface
     */
    public void setTargetQuery(SSLTargetQuery query)
    {
        targetQuery = query;
    }


    /**
     * Set the call status listener.  This listener gets status updates of
     * about all the endpoints that we try to connect to.
     *
     * @param lst Event listener.
     *
     * @exception java.util.TooManyListenersException
     */
    public void addCallStatusListener(CallStatusListener lst)
            throws TooManyListenersException
    {
        // Only one listener is allowed. A second add throws even if it is the same object.
        if (listener != null)
        {
            throw new TooManyListenersException("Only 1 CallStatusListener allowed per call.");
        }
        listener = lst;
    }


    /**
     * Remove a registered listener.
     *
     * @param lst Listener to remove.
     */
    public void removeCallStatusListener(CallStatusListener lst)
    {
        // Passing any listener other than the current one does nothing.
        if (listener == lst)
        {
            listener = null;
        }
    }


    /** Fire event to assigned status listener. */
    private void fireStatusChange(int state, Caller caller)
    {
        if (listener == null)
        {
            return;
        }

        // Listener failures are logged and swallowed so they cannot abort the call. States are
        // fired in the order 1, 2, optionally 3 and 4, then 5 and 6.
        try
        {
            listener.callStatusChanged(new CallStatusEvent(this, state, caller));
        }
        catch (Throwable th)
        {
            LogSupport.exception(this, "fireStatusChanged", th, true);
        }
    }


    /**
     * Get the caller being used to make the actual call.  This is used to get
     * access to the URLString being called after redirection actions (e.g.,
     * URLString->URL->URI).
     *
     * @return Caller that is being used to make the call.  Null if no
     * endpoint has been obtained yet.
     */
    public Caller getCaller()
    {
        return caller;
    }


    /**
     * Connect to the server.  This creates a TCP connection to the server,
     * negotiates the protocol version, logs in with the server and returns
     * a newly created connected NetworkTransceiver for the stream.
     *
     * @param callers Caller to use to connect to repeater.
     *
     * @return NetworkTransceiver to use for streams.
     *
     * @throws JinxConnectionException If cannot resolve any protocols.
     * @throws UnknownHostException    If Caller cannot resolve URLString host.
     * @throws IOException             If a connection cannot be made.
     */
    public NetworkTransceiver connect(Caller[] callers)
            throws JinxConnectionException,
            UnknownHostException, IOException
    {
        Endpoint endpoint;
        // Starts at the 2.0 protocol (512). A 303 reply drops once to 256, and the version chosen
        // is also passed to auth.getResponse.
        int version = 512;
        String device = Platform.getDeviceCode();
        startConnectTime = System.currentTimeMillis();

        if (url == null)
        {
            throw new JinxConnectionException("No URL specified to dial.");
        }

        if (auth == null)
        {
            throw new JinxConnectionException("No authenticator specified for call.");
        }

        String name = auth.getName();

        // getEndpoint sets caller together with the endpoint or throws, so caller is non-null from
        // here on.
        endpoint = getEndpoint(url, callers);
        endGetEndpointTime = System.currentTimeMillis();

        // Without a read timeout, readChar could block forever on a silent server. 120 s bounds
        // each handshake read.
        endpoint.setSoTimeout(TIMEOUT);
        endpoint.setTcpNoDelay(false);

        in = endpoint.getInputStream();
        out = endpoint.getOutputStream();
        dataIn = new DataInputStream(in);
        dataOut = new DataOutputStream(out);

        boolean retry = true;
        AuthResponse resp;

        startProtocolLoopTime = System.currentTimeMillis();
        // Runs at most twice: once at 512 and, after a 303, once at 256.
        while (retry)
        {
            retry = false;
            switch (version)
            {
                // The newer protocol also announces the device code.
                case 512:
                    writeLine("protocol 2.0 " + caller.getURL().getProtocol() + " " + device);
                    break;

                default:
                    writeLine("protocol " + caller.getURL().getProtocol());
            }
            resp = readResponse();
            endGetResponseTime = System.currentTimeMillis();

            switch (resp.getResponseCode())
            {
                case 202:
                    fireStatusChange(3, null);
                    // A 202 switches this same connection to TLS. The timeout, the Nagle setting
                    // and all four streams must be set again on the new endpoint, since the old
                    // streams still wrap the plain socket. Status 3 and 4 are fired only around
                    // this upgrade.
                    endpoint = EndpointSecurity.secureClient(endpoint, caller.getURL().getHost(), caller.getURL().getPort());
                    EndpointSecurity.verifyDestination(endpoint, caller.getURL().getHost(), targetQuery);
                    endpoint.setSoTimeout(TIMEOUT);
                    endpoint.setTcpNoDelay(false);
                    in = endpoint.getInputStream();
                    out = endpoint.getOutputStream();
                    dataIn = new DataInputStream(in);
                    dataOut = new DataOutputStream(out);
                    fireStatusChange(4, null);
                    break;

                case 200:
                    break;

                case 303:
                    if (version == 512)
                    {
                        // Go to next lower protocol if current fails
                        version = 256;
                        retry = true;
                    }
                    else
                    {
                        // A 303 at the older version has nowhere lower to go, so it is treated as
                        // an error.
                        endpoint.closeForce();
                        processErrorResponse(resp);
                    }
                    break;

                default:
                    endpoint.closeForce();
                    processErrorResponse(resp);
                    break;
            }
        }

        fireStatusChange(5, null);
        startJoinTime = System.currentTimeMillis();
        // -32767 means no address yet. A successful connect stores the server's address, so a
        // later connect on this Dialer sends rejoin instead of join.
        if (jinxAddr != -32767)
        {
            writeLine("rejoin " + jinxAddr + "@" + url.getName());
        }
        else
        {
            writeLine("join " + url.getName());
        }

        // Replies must arrive in this order: 301 after join, 302 carrying the challenge after
        // user, and 201 carrying the address after resp. Any other code throws.
        readResponse(301, endpoint);
        startUserTime = System.currentTimeMillis();
        writeLine("user " + name);
        String chal = readResponse(302, endpoint);

        writeLine("resp " + auth.getResponse(version, name, chal, device));

        String addrStr = readResponse(201, endpoint);
        startJinxAddressTime = System.currentTimeMillis();
        try {
            // The address must be a decimal short, -32768 to 32767. Otherwise the socket is closed
            // and jinxAddr keeps its previous value.
            jinxAddr = Short.parseShort(addrStr);
        } catch(Exception ex) {
            endpoint.closeForce();
            throw new JinxConnectionException("Syntax Error");
        }

        fireStatusChange(6, null);

        // Start up the network receive/transmit engine
        NetworkTransceiver transceiver = new NetworkTransceiver(null);

        // The 64 KiB sizes are only a request. If the socket refuses them, the defaults stay and
        // the call goes on.
        try {
            endpoint.setSendBufferSize(65536);
            endpoint.setRecvBufferSize(65536);
        } catch (SocketException se) {
        }
        startTransceiverConnectTime = System.currentTimeMillis();
        // Bandwidth limits come from the connection class, LAN unless set.
        transceiver.connect(endpoint, jinxAddr, name, cls.getRecvBandwidth(), cls.getXmitBandwidth());

        if (DebugFlags.CALLER.show())
        {
            LogSupport.message(this, "Dialer", "have transceiver," + endpoint.getLocalPort() + "," + jinxAddr);
        }

        return transceiver;
    }

    /**
     * Read the response to a command from server and convert it.
     *
     * @return Server response.
     *
     * @throws IOException If socket not working.
     */
    private AuthResponse readResponse()
            throws IOException
    {
        String line = readLine();
        return new AuthResponse(line);
    }


    /**
     * Read response from server.  Verify that response is as expected.
     *
     * @return String containing response data.
     *
     * @throws IOException             If socket problem.
     * @throws JinxConnectionException If responseExpected doesn't match response.
     */
    private String readResponse(int responseExpected)
            throws IOException, JinxConnectionException
    {
        AuthResponse resp = readResponse();

        if (resp.getResponseCode() == responseExpected)
        {
            return resp.getResponseMessage();
        }

        // processErrorResponse always throws, so this null is never returned.
        processErrorResponse(resp);
        return null;
    }


    /**
     * Read response from server, closing the endpoint if the response is not as expected.
     *
     * @return String containing response data.
     *
     * @throws IOException             If socket problem.
     * @throws JinxConnectionException If responseExpected doesn't match response.
     */
    private String readResponse(int responseExpected, Endpoint endpoint)
            throws IOException, JinxConnectionException
    {
        try
        {
            return readResponse(responseExpected);
        }
        catch (JinxConnectionException ex)
        {
            endpoint.closeForce();
            throw ex;
        }
    }


    /**
     * Turn response into error.
     *
     * @throws JinxConnectionException Contains message from AuthResponse
     */
    private void processErrorResponse(AuthResponse resp)
            throws JinxConnectionException
    {
        // Every branch throws, including codes outside the 400s.
        switch (resp.getResponseCode())
        {
            case 404:
                throw new JinxConferenceNotFoundException(resp.getResponseMessage());

            case 410:
                throw new JinxConferenceLockedException(resp.getResponseMessage());

            case 401:
            case 406:
            case 407:
            case 409:
                throw new JinxConnectionException(resp.getResponseMessage());

            case 402:
                throw new JinxNameInUseException(resp.getResponseMessage());

            case 403:
            case 408:
                throw new JinxAccessDeniedException(resp.getResponseMessage());

            case 405:
                throw new JinxTimeoutException(resp.getResponseMessage());

            default:
                throw new JinxConnectionException(resp.getResponseMessage());
        }
    }

    /**
     * Read a line of input from the client.
     *
     * @return String of characters read.
     *
     * @throws InterruptedIOException If connection timeout.
     * @throws IOException            Exception on input stream.
     */
    private String readLine()
            throws InterruptedIOException, IOException
    {
        StringBuffer buf = new StringBuffer();
        char c;

        // Characters arrive as two-byte UTF-16 units. The '\n' is dropped, a '\r' is kept, and end
        // of stream throws EOFException.
        while ((c = dataIn.readChar()) != '\n')
        {
            buf.append(c);
        }

        if (DebugFlags.CONNECTION.show())
        {
            LogSupport.message(this, "readLine", "Recv: " + buf.toString());
        }
        return buf.toString();
    }


    /**
     * Write a line of data.
     *
     * @param line String to write (without a line delimiter).
     *
     * @throws IOException if socket dies.
     */
    private void writeLine(String line)
            throws IOException
    {
        if (DebugFlags.CONNECTION.show())
        {
            LogSupport.message(this, "writeLine", "Sent: " + line);
        }
        // Each char goes out as two bytes, big-endian, matching readChar on the other end. "user
        // bob" takes 16 bytes plus 2 for the newline.
        dataOut.writeChars(line);
        dataOut.writeChar('\n');
        dataOut.flush();
    }


    /**
     * Get an open endpoint to use connect to repeater.
     *
     * @return Open endpoint.
     *
     * @throws IOException If unable to obtain connection.
     */
    private Endpoint getEndpoint(URLString url, Caller[] theCallers)
            throws IOException
    {
        startGetEndpointTime = System.currentTimeMillis();
        Endpoint endpoint = null;

        // With no callers given, a single default caller is used.
        if (theCallers == null)
        {
            theCallers = new Caller[]{Caller.getCaller("")};
        }

        caller = null;
        fireStatusChange(1, null);
        long connectStartTime = System.currentTimeMillis();

        Debug.lockEnter(this, "getEndpoint", "lock", lock);
        synchronized (lock)
        {
            long delay;
            boolean done = false;
            int best = -1;

            // All callers share the lock, and each one is started before the first wait.
            for (int i = 0; i < theCallers.length; i++)
            {
                theCallers[i].setTargetQuery(targetQuery);
                theCallers[i].setTimeout(anyTO);
                theCallers[i].start(url, lock);
            }

            if (DebugFlags.CALLER.show())
            {
                LogSupport.log("," + uid + ",Dialer before !done loop," + (System.currentTimeMillis() - connectStartTime));
            }

            // Wait for a connection.  Determine the amount of time wait
            // depending on if we've found an endpoint
            while (!done)
            {
                if (best < 0)
                {
                    delay = anyTO;
                }
                else
                {
                    delay = bestTO;
                }

                try
                {
                    // A negative timeout waits without limit until the shared lock is notified.
                    if (delay < 0)
                    {
                        lock.wait();
                    }
                    else
                    {
                        // The deadline counts from startGetEndpointTime, not from this wait, so
                        // repeated wake-ups never extend it. With anyTO at 60000 and 25000 ms
                        // already gone, this waits 35000 ms.
                        delay = startGetEndpointTime + delay - System.currentTimeMillis();
                        if (delay > 0)
                        {
                            lock.wait(delay);
                        }
                        else
                        {
                            // Once the deadline has passed, unfinished callers are aborted. The
                            // loop still runs until every caller reports done before an endpoint
                            // is picked.
                            for (int i = 0; i < theCallers.length; i++)
                            {
                                if (!theCallers[i].isDone())
                                {
                                    theCallers[i].abort();
                                }
                            }
                        }
                    }
                }
                catch (InterruptedException ix)
                {
                    // The interrupt is swallowed, and the loop keeps waiting against the same
                    // deadline.
                    if (DebugFlags.CALLER.show())
                    {
                        LogSupport.log("," + uid + ",Dialer Connect interrupt," + (System.currentTimeMillis() - connectStartTime));
                    }
                }

                if (DebugFlags.CALLER.show())
                {
                    LogSupport.log("," + uid + ",Dialer isDone," + (System.currentTimeMillis() - connectStartTime));
                }

                // See if we have an endpoint or are still acceptable;
                // Pick the best endpoint.
                done = true;
                for (int i = 0; i < theCallers.length; i++)
                {
                    if (theCallers[i].isDone())
                    {
                        if (theCallers[i].getEndpoint() != null)
                        {
                            // The first endpoint found cuts every caller's timeout to bestTO and
                            // switches the deadline to bestTO, still measured from the start. With
                            // the defaults of 10000 and 60000, an endpoint found at 4000 ms leaves
                            // 6000 ms for a lower-index caller. If bestTO has already passed, the
                            // next pass aborts the rest at once.
                            if (best < 0)
                            {
                                best = i;
                                for (int j = 0; j < theCallers.length; j++)
                                {
                                    theCallers[j].setTimeout(bestTO);
                                }
                            }
                            else if (i < best)
                            {
                                best = i;
                            }
                        }
                    }
                    else
                    {
                        done = false;
                    }
                }

                if (DebugFlags.CALLER.show())
                {
                    LogSupport.log("," + uid + ",Dialer before abort," + (System.currentTimeMillis() - connectStartTime));
                }

                // The first caller succeeded; abort the unfinished others
                if (best == 0 && !done)
                {
                    // Index 0 is the most preferred caller, so once it has an endpoint no other
                    // caller can beat it.
                    for (int i = 1; i < theCallers.length; i++)
                    {
                        theCallers[i].abort();
                    }
                    done = true;
                }
            }

            if (DebugFlags.CALLER.show())
            {
                LogSupport.log("," + uid + ",Dialer pick best connection," + (System.currentTimeMillis() - connectStartTime));
            }

            // Pick the best connection, and close the others.
            for (int i = 0; i < theCallers.length; i++)
            {
                // The lowest-index endpoint is kept, which matches the preference above. Every
                // other endpoint that opened is force-closed so no socket is left open.
                Endpoint ep = theCallers[i].getEndpoint();
                if (ep != null)
                {
                    if (endpoint == null)
                    {
                        caller = theCallers[i];
                        endpoint = ep;
                    }
                    else
                    {
                        ep.closeForce();
                    }
                }
            }
        }

        Debug.lockLeave(this, "getEndpoint", "lock", lock);

        if (endpoint == null)
        {
            // The failure message lists every caller and the elapsed time.
            StringBuffer msg = new StringBuffer();
            msg.append(i18n.getString(StringsProperties.DIALER_CONNECTIONFAILED));
            for (int i = 0; i < theCallers.length; i++)
            {
                msg.append("\n     ");
                msg.append(theCallers[i]);
            }
            throw new IOException(msg.toString() + ", getEndpoint Time: " + (System.currentTimeMillis() - connectStartTime));
        }

        fireStatusChange(2, caller);

        // Default security for spread
        if (caller.getURL().getProtocol().equals("ssljinx"))
        {
            // Only ssljinx endpoints are checked here, against the host of the dialed URL rather
            // than the caller's URL.
            EndpointSecurity.verifyDestination(endpoint, url.getHost(), targetQuery);
        }

        if (DebugFlags.CALLER.show())
        {
            LogSupport.log("," + uid + ",Dialer gotEndpoint," + (System.currentTimeMillis() - connectStartTime) + "," + endpoint.getLocalPort());
        }

        return endpoint;
    }
}
