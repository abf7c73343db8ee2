package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointOptions;
import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxySocket;
import com.dormelio.util.Debug;
import com.dormelio.util.DiffieHellman;
import com.dormelio.util.LightweightTimer;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.LinkedList;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Random;

/**
 * An HttpSession encapsulates an HTTP tunnel session.
 * An HttpSession may be used for a single data connection, or multiplexed (full
 * duplex) over multiple, concurrent connections.
 */
public class HttpSession implements Endpoint, HttpDataHandler
{
    /** Timeout for the session setup */
    public static final int START_TIMEOUT = 15000;
    /** Timeout waiting for a join before using half duplex mode */
    public static final int PING_TIMEOUT = 10000;

    /** Size of the session's circular buffers */
    public static final int BUFFER_SIZE = 65536;

    private static Object idLock = new Object();
    /** The next session ID to assign */
    private static int nextID = -1;
    /** Active sessions, indexed by ID */
    private static HashMap sessions = new HashMap();

    /** Buffer for copying data between connections and the session buffers */
    private byte[] hdBuf = null;

    /** Connection currently being used to read from the session */
    private HttpConnection cRead = null;
    /** Connection currently being used to write to the session */
    private HttpConnection cWrite = null;

    /** Lock synchronizing access to read connection */
    private Object rLock = new Object();
    /** Lock synchronizing access to write connection */
    private Object wLock = new Object();

    /** Saved options on read endpoint */
    private EndpointOptions rOpts = new EndpointOptions();
    /** Saved options on write endpoint */
    private EndpointOptions wOpts = new EndpointOptions();

    /** Output stream returned to user of the endpoint */
    private OutputStream ostr = null;
    /** Input stream underlying the user input stream */
    private InputStream istr = null;
    /** Input stream returned to NetLib user */
    private PushbackInputStream userIstr = null;

    /** Lock object for checking mode */
    private Object modeLock = new Object();
    /**
     * Current mode of the session: 0 not set up, 1 half duplex, 2 full
     * duplex, -2 closed
     */
    private int mode = 0;

    /** ID for this session/tunnel */
    private int id = -1;

    /** Buffer for data written to the session */
    private CircularBuffer inBuf = null;

    /** Buffer for data read from the session */
    private CircularBuffer outBuf = null;

    /** Endpoint used for joins in progress */
    private HashSet pending = new HashSet();

    /** Handles the authentication for this session */
    private DiffieHellman auth = new DiffieHellman();

    /** Watchdog timer that closes the session if setup does not complete */
    private LightweightTimer setupWatchdog = null;

    /** Session's endpoint options */
    private EndpointOptions opts = new EndpointOptions();

    /** Remote endpoint of the "session" */
    private InetAddress remoteAddr = null;
    /** Remote port */
    private int remotePort = -1;
    /** Local address */
    private InetAddress localAddr = null;
    /** Local port */
    private int localPort = -1;

    /**
     * Creates a new Session object.
     *
     * @param id    ID for this session
     * @param endpoint  Endpoint for tunnel
     * @param joins Joins which are ready for processing
     */
    HttpSession(int id, Endpoint endpoint, LinkedList joins)
    {
        // The watchdog started below closes the session unless getChallenge times out into half
        // duplex or authenticateJoin succeeds within START_TIMEOUT (15 s); both of those cancel
        // it.
        this.id = id;

        remoteAddr = endpoint.getInetAddress();
        remotePort = endpoint.getPort();

        localAddr = endpoint.getLocalAddress();
        localPort = endpoint.getLocalPort();

        // A timer that fires only once closes the session, which also removes it from the session
        // table.
        setupWatchdog = new LightweightTimer(LightweightTimer.CONTEXT_WORKER,
                new Runnable()
                {
                    public void run()
                    {
                        close();
                    }
                });

        setupWatchdog.scheduleIn(START_TIMEOUT);
    }

    /**
     * Returns the ID for this session.
     *
     * @return  The ID value for this session.
     */
    public int getID()
    {
        return id;
    }

    /**
     * The challenge part of the authentication data.  If no join arrives
     * in time, this also has the side effect of switching to half duplex
     * mode and initializing the session buffers.
     *
     * @return  The challenge part of the auth data
     */
    public String getChallenge()
    {
        // Waits on this session's monitor, which join notifies. wait releases the monitor, so
        // joins can be added meanwhile. An interrupt only recomputes the remaining delay and keeps
        // waiting.
        synchronized(this)
        {
            // Wait for the join in progress or time out
            long timeout = System.currentTimeMillis() + PING_TIMEOUT;

            // Any pending join ends the wait at once. The deadline is fixed before the loop, so
            // spurious wakeups never extend it past PING_TIMEOUT.
            while(pending.isEmpty())
            {
                long delay = timeout - System.currentTimeMillis();

                if((delay > 0))
                {
                    try
                    {
                        wait(delay);
                    }
                    catch(InterruptedException ex)
                    { }
                }
                else
                {
                    // Time out - assume that we will be using pings
                    setMode(1);
                    // Half duplex setup: the watchdog is cancelled and both session buffers are
                    // created here. getInputStream and getOutputStream in mode 1 depend on these
                    // buffers existing.
                    setupWatchdog.cancel();
                    hdBuf = new byte[4096];
                    inBuf = new CircularBuffer(BUFFER_SIZE);
                    inBuf.setExceptionMode(1);
                    // The buffer takes whatever read timeout is set at this moment; later changes
                    // reach it through setSoTimeout.
                    inBuf.setReadTimeout(opts.getSoTimeout());
                    outBuf = new CircularBuffer(BUFFER_SIZE);
                    outBuf.setExceptionMode(2);
                    // Dropping pending joins means a late authenticateJoin finds its endpoint
                    // missing. It also sees that mode is no longer 0, so it fails.
                    pending.clear();
                    return auth.getChallenge();
                }
            }

            // We now know that we will not be using pings

            return auth.getChallenge();
        }
    }

    /**
     * Returns the connection handling mode for this session. The mode is 0
     * before the session is set up, 1 (half duplex) after getChallenge times
     * out waiting for a join, 2 (full duplex) after an authenticated join and
     * -2 after a call to close.
     *
     * @return  The current mode of the session
     */
    public int getMode()
    {
        return mode;
    }

    /**
     * Sets the current mode of the session to a new value and notifies the
     * object used to wait for changes in mode.
     *
     * @param newMode new mode for this session
     */
    private void setMode(int newMode)
    {
        synchronized(modeLock)
        {
            mode = newMode;

            modeLock.notifyAll();
        }
    }

    /**
     * Wait for the mode to leave 0.  Returns the new mode or -1 if the
     * wait is interrupted.
     *
     * @param timeout   Time, in milliseconds, for each wait on the mode lock.
     *                  0 means wait forever
     *
     * @return  The new mode or <CODE>-1</CODE> if interrupted
     */
    public int waitMode(long timeout)
    {
        // The timeout only bounds each single wait, and the loop re-checks afterwards. A timeout
        // therefore never ends this method; only a mode change or an interrupt does.
        synchronized(modeLock)
        {
            while(mode == 0)
            {
                try
                {
                    modeLock.wait(timeout);
                }
                catch(InterruptedException ex)
                {
                    return -1;
                }
            }
        }

        // The mode is read after modeLock is released, so it may already have moved on, for
        // example to -2.
        return mode;
    }

    /**
     * Response part of authentication data.
     *
     * @param response  The response part of the authentication data
     */
    public void setResponse(String response)
    {
        synchronized(auth)
        {
            auth.setResponse(response);
        }
    }

    /**
     * Returns the strength of the key for this session.
     *
     * @return  The key length in bits.
     */
    public int getKeyLength()
    {
        return DiffieHellman.getKeyLength();
    }

    /**
     * Add an endpoint to the join in progress for this session.
     *
     * @param endpoint  An endpoint doing a join for this session
     *
     * @return  true if the join was accepted for processing, false if the
     * join was not successful (the session has already been set up)
     */
    boolean join(Endpoint endpoint)
    {
        // Add this join in progress to an HTTP session
        synchronized(this)
        {
            // Joins are accepted only before setup. Once half or full duplex has been chosen, or
            // the session is closed, every join is refused.
            if(mode != 0)
            {
                // The session is already connected
                return false;
            }

            pending.add(endpoint);
            // Wakes a getChallenge caller waiting for the first join.
            this.notifyAll();

            return true;
        }
    }

    /**
     * Called when handling data connection.  Authenticate the key sent
     * with a request.
     *
     * @param uri   URI on which the request was sent
     * @param key   Key sent along with the get request
     *
     * @return  True if the key is authenticated, false if not
     */
    boolean authenticateData(String uri, byte[] key)
    {
        // Access to the key state is serialised on the auth object, not on the session, so key
        // checks do not block behind session setup.
        synchronized(auth)
        {
            return auth.checkKey(key, uri);
        }
    }

    /**
     * Authenticate a key on an endpoint performing a join and switch the
     * session to full duplex mode.
     *
     * @param endpoint  Endpoint performing the join.
     * @param uri       URI on which the request was sent
     * @param key       Key sent along with the get request
     *
     * @return  true if the key is authenticated and the endpoint was pending
     * for this session, false if not
     *
     * @throws IOException declared for i/o errors during the join
     */
    boolean authenticateJoin(Endpoint endpoint, String uri, byte[] key)
            throws IOException
    {
        // Authenticate and prepare for data transmission
        if(!authenticateData(uri, key))
        {
            System.err.println("Authentication failed - key mismatch.");
            return false;
        }

        synchronized(this)
        {
            if(mode != 0)
            {
                System.err.println("Authenticate JOIN failed on port " +
                        endpoint.getLocalPort() + " - mode=" + mode);
                return false;
            }

            if(!pending.contains(endpoint))
            {
                // This endpoint is not doing a pending join
                return false;
            }

            // Mode 2 wakes waitMode callers, and cancelling the watchdog keeps the now-established
            // session from being closed by the setup timeout.
            setMode(2);
            setupWatchdog.cancel();
            this.notifyAll();

            System.err.println("Authenticated JOIN on port " +
                    endpoint.getLocalPort());
            return true;
        }
    }

    ///
    /// Methods required for com.dormelio.net.Endpoint
    ///

    /**
     * @return  Remote host being connected to.
     */
    public InetAddress getInetAddress()
    {
        return remoteAddr;
    }

    /**
     * @return  Remote port being connected to
     */
    public int getPort()
    {
        return remotePort;
    }

    /**
     * Returns null - a tunnel connection never uses a proxy server.
     *
     * @return  The tunneling proxy address
     */
    public InetAddress getProxyAddress()
    {
        return null;
    }

    /**
     * Returns 0 - a tunnel connection never uses a proxy server.
     *
     * @return  The tunneling proxy port
     */
    public int getProxyPort()
    {
        return 0;
    }

    /**
     * @return  Address being used locally.
     */
    public InetAddress getLocalAddress()
    {
        return localAddr;
    }

    /**
     * @return  Local port being used.
     */
    public int getLocalPort()
    {
        return localPort;
    }

    /**
     * @return  The linger time in seconds...
     *
     * @throws SocketException on error retrieving option
     */
    public int getSoLinger() throws SocketException
    {
        return opts.getSoLinger();
    }

    /**
     * Set the linger on close option and timeout.
     *
     * @param on        linger-on-close if true
     * @param timeout   time in seconds to linger
     *
     * @throws SocketException on error setting option
     */
    public void setSoLinger(boolean on, int timeout) throws SocketException
    {
        opts.setSoLinger(on, timeout);
    }

    /**
     * Returns the session's TCP no-delay option.
     *
     * @return the TCP no-delay option
     */
    public boolean getTcpNoDelay()
    {
        return opts.getTcpNoDelay();
    }

    /**
     * Sets the session's TCP no-delay option.
     *
     * @param  on  the new TCP no-delay option
     */
    public void setTcpNoDelay(boolean on)
    {
        opts.setTcpNoDelay(on);
    }

    /**
     * @return  the current read timeout values
     */
    public int getSoTimeout()
    {
        return opts.getSoTimeout();
    }

    /**
     * Set the read timeout value.
     *
     * @param timeout   value in milliseconds
     *
     * @throws SocketException on error setting option
     */
    public void setSoTimeout(int timeout) throws SocketException
    {
        opts.setSoTimeout(timeout);

        // Before half duplex setup there is no buffer; the value is kept in opts and applied when
        // the buffer is created.
        if(inBuf != null)
        {
            inBuf.setReadTimeout(timeout);
        }
    }

    /**
     * Returns the binary input stream attached to this endpoint.
     *
     * @return The input stream
     */
    public InputStream getInputStream()
    {
        synchronized(modeLock)
        {
            // Created once and then reused, so the stream type is fixed by the mode at the first
            // call. Calling this in mode 0 or after close without an earlier call throws
            // IllegalStateException.
            if(istr == null)
            {
                switch(mode)
                {
                    case 1:
                        istr = new QueuedInputStream(inBuf);
                        break;
                    case 2:
                        istr = new ConnectionInputStream(this, this);
                        break;
                    default:
                        throw new IllegalStateException();
                }

                // Callers get the pushback wrapper, which allows up to 64 bytes to be unread.
                userIstr = new PushbackInputStream(istr, 64);
            }
        }

        return userIstr;
    }

    /**
     * Returns the binary output stream attached to this endpoint.
     *
     * @return The output stream
     */
    public OutputStream getOutputStream()
    {
        synchronized(this)
        {
            // Same once-only rule as getInputStream: the first call fixes the stream type, and
            // mode 0 or closed throws.
            if(ostr == null)
            {
                switch(mode)
                {
                    case 1:
                        ostr = new QueuedOutputStream(outBuf);
                        break;
                    case 2:
                        ostr = new ConnectionOutputStream(this);
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }
        }

        return ostr;
    }

    /**
     * Closes the tunnel session.  No more I/O should be attempted after this
     * method has been called.
     */
    public synchronized void close()
    {
        // Each connection is detached before it is closed. The detach notifies an attach thread
        // blocked in mode 2, so that thread can restore endpoint options and return.
        if(cRead != null)
        {
            HttpConnection c = cRead;

            readDetach(c, "Connection closed");

            c.close();
        }

        if(cWrite != null)
        {
            HttpConnection c = cWrite;

            writeDetach(c, "Connection closed");

            c.close();
        }

        if(inBuf != null)
        {
            inBuf.close();
        }

        if(outBuf != null)
        {
            outBuf.close();
        }

        // Removal from the table comes before the mode change, so a thread woken by mode -2 can no
        // longer find this ID.
        removeSession(id);
        setMode(-2);
    }

    /**
     * This method is a synonym for <CODE>close()</CODE>.
     */
    public void closeForce()
    {
        close();
    }

    /**
     * Is this tunnel session closed?
     *
     * @return  true if the tunnel session is closed, false otherwise.
     */
    public synchronized boolean isClosed()
    {
        return mode == -2;
    }

    /**
     * True if this tunnel session has left the initial mode.
     *
     * @return  true if the endpoint is connected
     */
    public synchronized boolean isConnected()
    {
        // A closed session (mode -2) also counts as connected here; only mode 0 and -1 return
        // false.
        return (mode != 0) && (mode != -1);
    }

    /**
     * Returns true if this is a "full duplex" connection using independent
     * outgoing and incoming tunnels.
     *
     * @return  Return true for full duplex
     */
    public boolean isFullDuplex()
    {
        return mode == 2;
    }

    /**
     * Returns a proxy socket class that wraps this object
     *
     * @return  The proxy socket wrapper
     */
    public Socket getSocket()
    {
        return ProxySocket.getInstance(this);
    }

    /**
     * Returns the current read mutex for this tunnel.
     *
     * @return  the current read mutex for this tunnel.
     */
    public Object getReadLock()
    {
        return rLock;
    }

    /**
     * Returns the current write mutex for this tunnel.
     *
     * @return  the current write mutex for this tunnel.
     */
    public Object getWriteLock()
    {
        return wLock;
    }

    /**
     * Read without taking rLock, so the value may be stale by the time the caller uses it.
     */
    public HttpConnection getReadConnection()
    {
        return cRead;
    }

    public HttpConnection getWriteConnection()
    {
        return cWrite;
    }

    /**
     * Attach a connection to read data from this tunnel.
     *
     * @param c new read connection
     */
    public void readAttach(HttpConnection c)
    {
        Endpoint ep = c.getEndpoint();

        synchronized(rLock)
        {
            // Only one read connection may be attached at a time; a second attach throws rather
            // than waiting.
            if(cRead != null)
            {
                throw new IllegalStateException(
                        "readAttach when already attached.");
            }

            cRead = c;

            if(NetDebug.HTTP.show())
            {
                Debug.message(this, "readAttach", "attaching " + c);
            }

            switch(mode)
            {
                // Half duplex: drains what the connection reports as available into inBuf, then
                // detaches at once. For example, 10000 bytes go across as 4096, 4096 and 1808,
                // given hdBuf's 4096-byte size.
                case 1:
                {
                    // Half duplex: copy the available data into the session
                    int len = 0;

                    try
                    {
                        len = c.available();
                    }
                    catch(IOException ex)
                    {
                        // On failure the exception is posted to inBuf so the session's reader sees
                        // it.
                        inBuf.post(ex);
                        readDetach(c, "Exception " + ex + " in call to " +
                                "available.");
                        return;
                    }

                    while(len > 0)
                    {
                        int nBytes = Math.min(len, hdBuf.length);
                        int nRead = 0;

                        try
                        {
                            nRead = c.read(hdBuf, 0, nBytes, 0);
                        }
                        catch(IOException ex)
                        {
                            // postException also closes the whole session, not just this
                            // connection.
                            postException(c, ex);
                            readDetach(c, "Exception " + ex + " in call to " +
                                    "read.");
                            return;
                        }

                        if(nRead < 0)
                        {
                            postException(c, new EOFException());
                            readDetach(c, "EOF return from read call.");
                            return;
                        }

                        try
                        {
                            inBuf.write(hdBuf, 0, nRead);
                            len -= nRead;
                        }
                        catch(IOException ex)
                        {
                            Debug.exception(this, "readAttach", ex, true);
                            readDetach(c, "Exception " + ex + " in call to " +
                                    "write.");
                            return;
                        }
                    }

                    readDetach(c, "read complete.");
                    break;
                }

                // Full duplex: the thread holds this connection until it is detached. rLock.wait
                // releases the lock meanwhile, so readDetach can get in.
                case 2:
                {
                    if(!saveOptions(ep, rOpts, opts))
                    {
                        readDetach(c, "Unable to save endpoint options.");
                        return;
                    }

                    // Start the input stream and wait for the connection to
                    // be detached
                    getInputStream();

                    rLock.notifyAll();

                    while(cRead != null)
                    {
                        try
                        {
                            rLock.wait();
                        }
                        catch(InterruptedException ex)
                        { }
                    }

                    // The endpoint gets back the options it had before saveOptions applied the
                    // session's options.
                    restoreOptions(ep, rOpts);
                    break;
                }

                default:
                {
                    readDetach(c, "Invalid state for data transfer.");
                }
            }
        }
    }

    /**
     * Attach a connection to write data from this tunnel.
     *
     * @param c new write connection
     */
    public void writeAttach(HttpConnection c)
    {
        Endpoint ep = c.getEndpoint();

        synchronized(wLock)
        {
            if(cWrite != null)
            {
                throw new IllegalStateException();
            }

            cWrite = c;

            if(NetDebug.HTTP.show())
            {
                Debug.message(this, "writeAttach", "attaching " + c);
            }

            switch(mode)
            {
                // Half duplex: sends at most as many bytes from outBuf as the connection reports
                // available, then detaches.
                case 1:
                {
                    // Half duplex: copy queued session data to the connection
                    int len = 0;

                    try
                    {
                        len = c.available();
                    }
                    catch(IOException ex)
                    {
                        postException(c, ex);
                        writeDetach(c, "Exception " + ex + " in call to " +
                                "available.");
                        return;
                    }

                    byte[] buf = new byte[hdBuf.length];

                    while(len > 0)
                    {
                        int nBytes = Math.min(len, buf.length);
                        int nRead = 0;

                        try
                        {
                            nRead = outBuf.read(buf, 0, nBytes);
                        }
                        catch(IOException ex)
                        {
                            postException(c, ex);
                            writeDetach(c, "Exception " + ex + " in call to " +
                                    "read.");
                            return;
                        }

                        if(nRead < 0)
                        {
                            postException(c, new EOFException());
                            writeDetach(c, "EOF during read.");
                            return;
                        }

                        try
                        {
                            c.write(buf, 0, nRead);
                            len -= nRead;
                        }
                        catch(IOException ex)
                        {
                            // A write failure is posted to outBuf so the session's writer sees it.
                            outBuf.post(ex);
                            writeDetach(c, "Exception " + ex + " in call to " +
                                    "write.");
                            return;
                        }
                    }

                    writeDetach(c, "write complete");
                    break;
                }

                // Full duplex mirrors readAttach: block on wLock until writeDetach clears cWrite,
                // then restore the options.
                case 2:
                {
                    if(!saveOptions(ep, wOpts, opts))
                    {
                        writeDetach(c, "Unable to save endpoint options.");
                        return;
                    }

                    // Start the output stream and wait for the connection to
                    // be detached
                    getOutputStream();

                    wLock.notifyAll();

                    while(cWrite != null)
                    {
                        try
                        {
                            wLock.wait();
                        }
                        catch(InterruptedException ex)
                        { }
                    }

                    restoreOptions(ep, wOpts);
                    break;
                }

                default:
                {
                    writeDetach(c, "Invalid state for data transfer.");
                }
            }
        }
    }

    /**
     * Detach the passed in connection from the read part of this tunnel.
     *
     * @param c     Connection to detach
     * @param why   Reason for detaching read connection
     */
    public void readDetach(HttpConnection c, String why)
    {
        synchronized(rLock)
        {
            // Only the connection currently attached is detached; a stale or repeated detach does
            // nothing.
            if(c == cRead)
            {
                if(NetDebug.HTTP.show())
                {
                    Debug.message(this, "detach",
                            "Detaching read connection " + c + ": " + why);
                }

                cRead = null;
                // Wakes a readAttach thread waiting for cRead to become null.
                rLock.notifyAll();
            }
        }
    }

    /**
     * Detach the passed in connection from the write part of this tunnel.
     *
     * @param c     Connection to detach
     * @param why   Reason for detaching write connection
     */
    public void writeDetach(HttpConnection c, String why)
    {
        synchronized(wLock)
        {
            if(c == cWrite)
            {
                if(NetDebug.HTTP.show())
                {
                    Debug.message(this, "detach",
                            "Detaching write connection " + c + ": " + why);
                }

                cWrite = null;
                wLock.notifyAll();
            }
        }
    }

    /**
     * Returns the number of bytes of data available to be written to the
     * tunnel.
     *
     * @return  Number of bytes of data available to be written to the
     * tunnel.
     */
    public synchronized int writeAvailable()
    {
        if(outBuf == null)
        {
            return 0;
        }

        return outBuf.available();
    }

    /**
     * Posts an exception to the circular buffer reader/writer and closes
     * the session.
     *
     * @param c     Connection posting the exception
     * @param ex    Exception that was posted
     */
    public void postException(HttpConnection c, IOException ex)
    {
        // The connection's current role decides which buffer gets the exception. cRead and cWrite
        // are read here without their locks.
        if(c == cWrite)
        {
            if(outBuf != null)
            {
                outBuf.post(ex);
            }
        }
        else if(c == cRead)
        {
            if(inBuf != null)
            {
                inBuf.post(ex);
            }
        }

        // Any posted error tears down the whole session, including the other direction's
        // connection.
        closeForce();
    }

    static HttpSession newSession(Endpoint endpoint, LinkedList joins)
    {
        HttpSession session = null;

        // Allocating the ID and registering the session under one lock keeps two new sessions from
        // taking the same ID at the same moment.
        synchronized(sessions)
        {
            int id = getNextID();

            session = new HttpSession(id, endpoint, joins);
            sessions.put(new Integer(id), session);
        }

        return session;
    }

    static HttpSession findSession(int id)
    {
        HttpSession session = null;

        synchronized(sessions)
        {
            session = (HttpSession)sessions.get(new Integer(id));
        }

        return session;
    }

    static void removeSession(int id)
    {
        synchronized(sessions)
        {
            sessions.remove(new Integer(id));
        }
    }

    /**
     * The endpoint's current options are captured into "from", then the session options in "to"
     * are applied to it. On an IOException this returns false, and the options may be partly
     * applied.
     */
    private boolean saveOptions(Endpoint ep, EndpointOptions from,
            EndpointOptions to)
    {
        try
        {
            from.get(ep);
            to.set(ep);
        }
        catch(IOException ex)
        {
            return false;
        }

        return true;
    }

    /**
     * Applies previously captured options back to the endpoint; returns false if that fails with
     * an IOException.
     */
    private boolean restoreOptions(Endpoint ep, EndpointOptions saved)
    {
        try
        {
            saved.set(ep);
        }
        catch(IOException ex)
        {
            return false;
        }

        return true;
    }

    /**
     * Returns a unique session ID.
     * 
     * @return A unique session ID for this service
     */
    private static int getNextID()
    {
        // A nextID of -1 marks the first call. The start is random and masked to 29 bits, from 0
        // to 536870911, which leaves room below Integer.MAX_VALUE before wrap-around. Callers must
        // hold the sessions lock.
        if(nextID < 0)
        {
            Random rnd = new Random();

            nextID = rnd.nextInt() & 0x1fffffff;
        }

        int id = nextID++;

        // When incrementing past Integer.MAX_VALUE overflows to a negative value, the counter
        // restarts at 1. After a wrap, IDs are never 0 or negative, but they may repeat those of
        // long-lived sessions.
        if(nextID <= 0)
        {
            nextID = 1;
        }

        return id;
    }
}
