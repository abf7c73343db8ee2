/*
 * Serves one client connection of an HTTP-carried protocol. Each request must use method code 0
 * (POST), and its request code selects one of these actions: a probe, a Diffie-Hellman session
 * setup, joining this connection to a session, an authenticated data transfer, or an authenticated
 * close. idle parses one request at a time under a DOSWatchdog, sends failures through
 * errorResponse, and returns an int. When a data phase follows, it sets nLeft before returning.
 * intermission and epilogue then send the 200, 204 or EMPTY headers around that data phase.
 * Sessions are found by ID through HttpSession, and new ones are appended to the shared queue
 * under its own monitor.
 */
package com.dormelio.net.http;

import com.dormelio.net.DOSWatchdog;
import com.dormelio.net.Endpoint;
import com.dormelio.net.NetDebug;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.util.crypto.DiffieHellman;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.net.HttpResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedList;

public class HttpServerConnection extends HttpConnection
{
    //*************************************************************************
    //* Private Class Variables
    //*************************************************************************

    private static Object seqLock = new Object();
    /**
     * Last sequence number handed out, read and bumped only while holding seqLock; the first
     * connection gets 1.
     */
    private static int seqLast = 0;


    //*************************************************************************
    //* Private Instance Variables
    //*************************************************************************

    private LinkedList<Endpoint> queue = null;
    /**
     * Scratch buffer that authenticate reuses for the fixed-length key at the start of each
     * data-request body; the join case uses its own array sized by the session instead.
     */
    private byte[] key = new byte[DiffieHellman.getKeyLength()];
    /**
     * Set by request code 5 when nothing follows the key; intermission then pauses 100 ms instead
     * of 20 ms before an empty reply, and it starts true so the longer pause applies until a
     * code-5 request says otherwise.
     */
    private boolean readEmpty = true;


    //*************************************************************************
    //* HttpServerConnection Constructor
    //*************************************************************************

    public HttpServerConnection(LinkedList<Endpoint> queue, Endpoint ep, DataInputStream in, DataOutputStream out)
    {
        // nextSequence is static because the name must exist before super runs, so the first
        // connection is named HttpServerConnection-1.
        super("HttpServerConnection-" + nextSequence(), ep, in, out);
        if(NetDebug.CONNECTIONS.show()) {
            LogSupport.message(this, "<init>", "Create HTTP connection "
                + getName() + " from " + ep.getInetAddress() + ":"
                + ep.getPort() + " to port " + ep.getLocalPort());
        }
        // This queue is shared across connections and is changed here only inside
        // synchronized(queue).
        this.queue = queue;
    }


    //*************************************************************************
    //* Private Class Methods
    //*************************************************************************

    private static int nextSequence()
    {
        // A dedicated static lock keeps connections built at the same time from ever getting the
        // same number.
        synchronized(seqLock) {
            return ++seqLast;
        }
    }


    //*************************************************************************
    //* HttpConnection Implementation
    //*************************************************************************

    protected void init(Endpoint ep, DataInputStream in, DataOutputStream out)
    {
        try {
            // Linger up to 5 seconds on close and time reads out after 5000 ms; if setSoLinger
            // throws, the timeout is not set and nothing is reported.
            ep.setSoLinger(true, 5);
            ep.setSoTimeout(5000);
        } catch(IOException ex) {
        }
    }

    /**
     * Loops over requests: codes 0, 1 and 2 that succeed go round for another request. It returns
     * -1 after closing, on I/O or protocol failure, or on an unknown code; 0 after an error reply
     * for a bad method or challenge length; and 1, 2 or 3 once a data phase is set up in nLeft.
     */
    protected int idle(Endpoint ep, DataInputStream in, DataOutputStream out)
    {
        // Holds the client's challenge bytes first, then the server's challenge bytes that are
        // written back.
        byte[] dhRaw = null;

        while(true) {
            // A fresh watchdog covers each header parse, and leash is called on both the success
            // and the failure path once reading ends.
            DOSWatchdog watchdog = new DOSWatchdog(ep);

            NetHttpRequest req;
            try {
                req = new NetHttpRequest(in);
                watchdog.leash();
            } catch(IOException ex) {
                watchdog.leash();
                // Clears the current thread's interrupt flag before closing and returning -1.
                Thread.interrupted();
                close();
                return -1;
            }

            // Saved so every later response on this connection, error replies included, uses the
            // client's HTTP version.
            httpVer = req.getHttpVersion();

            // Check the HTTP method
            if(req.getMethod() != 0) {
                if(NetDebug.HTTP.show()) {
                    LogSupport.error(this, "idle", "Protocol error - " + req);
                }
                // The error reply goes out but the connection is not closed here; 0 is returned
                // instead.
                errorResponse(out, 400,
                    "Invalid method - expected POST", req.getSession());
                return 0;
            }

            // Process the request
            switch(req.getRequest()) {

                // Probe: the body is read and discarded, then a 4-byte "OK\r\n" body answers it;
                // for example, a 600-byte body is drained in reads of up to 256, 256 and 88 bytes.
                case 0:
                {
                    NetHttpResponse resp;

                    if(req.getLength() > 0) {
                        // The buffer is never larger than the body, so a 10-byte body gets a
                        // 10-byte buffer.
                        byte[] buffer = new byte[Math.min(req.getLength(), 256)];
                        int len = req.getLength();
                        while(len > 0) {
                            int nToRead = Math.min(len, buffer.length);
                            int nRead = 0;
                            try {
                                nRead = in.read(buffer, 0, nToRead);
                                // A negative count means end of stream, and it is turned into
                                // EOFException so the same catch closes the connection.
                                if(nRead < 0) {
                                    throw new EOFException();
                                }
                            } catch(IOException ex) {
                                close();
                                return -1;
                            }
                            len -= nRead;
                        }
                    }

                    try {
                        resp = new NetHttpResponse(200,
                            "OK", 4, false, httpVer);
                        resp.send(out);
                        out.write("OK\r\n".getBytes());
                    } catch(IOException ex) {
                        close();
                        return -1;
                    }
                    break;
                }


                // Session setup: the body must be exactly one challenge long. The reply body is
                // the new session ID (4 bytes), the server's challenge, and then the mode (4
                // bytes), which is written only after waiting for the session.
                case 1:
                {
                    NetHttpResponse resp;
                    HttpSession session;

                    /* Generate the challenge */

                    if(req.getLength() != DiffieHellman.getChallengeLength()) {
                        if(NetDebug.HTTP.show()) {
                            LogSupport.error(this, "run",
                                "Invalid request lengtb "
                                    + req.getLength() + ", expected "
                                    + DiffieHellman.getChallengeLength());
                        }
                        errorResponse(out, 400,
                            "Invalid validation token.", req.getSession());
                        return 0;
                    }

                    try {
                        dhRaw = new byte[DiffieHellman.getChallengeLength()];

                        in.readFully(dhRaw);
                        // Decoded with the platform default charset before it is handed to the
                        // session.
                        String dhStr = new String(dhRaw);

                        session = HttpSession.newSession(ep, queue);

                        // The 8 covers the two 4-byte ints around the challenge bytes.
                        resp = new NetHttpResponse(200,
                            "OK",
                            8 + DiffieHellman.getChallengeLength(),
                            false, httpVer);
                        resp.send(out);

                        out.writeInt(session.getID());
                        dhRaw = session.getChallenge().getBytes();
                        session.setResponse(dhStr);

                        out.write(dhRaw);

                        // Blocks up to 15000 ms for the session's mode, and that value is sent to
                        // the client whatever it is.
                        int mode = session.waitMode(15000);
                        out.writeInt(mode);
                        // if the session is still usable then add it into active queue.
                        if (mode > 0)
                            synchronized(queue) {
                                // Only a positive mode enqueues the session, and notifyAll wakes
                                // any thread waiting on the queue.
                                queue.addLast(session);
                                queue.notifyAll();
                            }
                    } catch(IOException ex) {
                        close();
                        return -1;
                    }
                    break;
                }


                // Join: the body is a 4-byte prefix followed by the session's key, so with a
                // 16-byte key the length must be exactly 20.
                case 2:
                {
                    HttpSession session = HttpSession.findSession(req.getSession());
                    if(session == null) {
                        if(NetDebug.HTTP.show()) {
                            LogSupport.error(this, "run",
                                "Session " + req.getSession() + " not found.");
                        }
                        errorResponse(out, 404,
                            "No such session", req.getSession());
                        return -1;
                    }
                    // handler is set before validation and reset to null on each later rejection
                    // that sends an error reply.
                    handler = session;

                    if(req.getLength() != session.getKeyLength() + 4) {
                        if(NetDebug.HTTP.show()) {
                            LogSupport.error(this, "run",
                                "Join content length " + req.getLength()
                                    + " invalid.");
                        }
                        errorResponse(out, 400,
                            "Invalid validation token length.", req.getSession());
                        handler = null;
                        return -1;
                    }

                    byte[] prefix;
                    try {
                        prefix = new byte[4];
                        // The prefix is only consumed; its bytes are never examined.
                        in.readFully(prefix);
                    } catch(IOException iox) {
                        errorResponse(out, 400,
                            "Unable to read join prefix", req.getSession());
                        handler = null;
                        return -1;
                    }

                    session.join(getEndpoint());
                    byte[] key = new byte[session.getKeyLength()];
                    try {
                        in.readFully(key);

                        if(!session.authenticateJoin(getEndpoint(), req.getPath(), key)) {
                            if(NetDebug.HTTP.show()) {
                                LogSupport.error(this, "run",
                                    "Authentication failed on port " + getEndpoint().getPort());
                            }
                            errorResponse(out, 403,
                                "Invalid validation token.", req.getSession());
                            handler = null;
                            return -1;
                        }
                        NetHttpResponse resp = new NetHttpResponse(200,
                            "OK", 4, false, httpVer);
                        resp.send(out);
                        // The 4-byte body echoes the session ID the client asked to join.
                        out.writeInt(req.getSession());
                    } catch(IOException ex) {
                        return -1;
                    }
                    break;
                }


                // After authentication, the reply header announces a 65536-byte body, and nLeft
                // holds that count for the caller.
                case 3:
                {
                    try {
                        if(!authenticate(req, in, out)) {
                            return -1;
                        }
                    } catch(IOException ex) {
                        return -1;
                    }

                    // Send the response
                    NetHttpResponse resp;
                    nLeft = 64*1024;
                    try {
                        resp = new NetHttpResponse(200,
                            "OK", nLeft, false, httpVer);
                        resp.send(out);
                        return 3;
                    } catch(IOException ex) {
                        return -1;
                    }
                }


                case 4:
                {
                    // Authenticate the session
                    try {
                        if(!authenticate(req, in, out)) {
                            return -1;
                        }
                    } catch(IOException ex) {
                        return -1;
                    }

                    // Remaining request content after the authentication key
                    nLeft = req.getLength() - DiffieHellman.getKeyLength();
                    return 2;
                }


                case 5:
                {
                    // Authenticate the session
                    try {
                        if(!authenticate(req, in, out)) {
                            return -1;
                        }
                    } catch(IOException ex) {
                        return -1;
                    }

                    nLeft = req.getLength() - DiffieHellman.getKeyLength();
                    readEmpty = (nLeft == 0);
                    // Even a request that authenticated ends the connection with -1 when the
                    // request reports itself done.
                    if(req.isDone()) {
                        return -1;
                    }
                    return 1;
                }


                case 6:
                {
                    // Authenticate the session
                    try {
                        if(!authenticate(req, in, out)) {
                            return -1;
                        }
                    } catch(IOException ex) {
                        return -1;
                    }

                    // Close: sends a 200 "Goodbye" with the close flag and no body, ignores any
                    // send failure, then force-closes the session that authenticate stored in
                    // handler.
                    NetHttpResponse resp = new NetHttpResponse(200,
                        "Goodbye", 0, true, httpVer);
                    try {
                        resp.send(out);
                    } catch(IOException ex) {
                    }
                    // The cast holds because authenticate set handler to the found HttpSession
                    // just before.
                    HttpSession session = (HttpSession)handler;
                    session.closeForce();
                    return -1;
                }


                default:
                    // Logged whether or not debugging is on, and no error reply is sent.
                    LogSupport.error(this, "idle", "Protocol error - " + req);
                    return -1;

            }   // End of switch()
        }
    }

    protected boolean intermission(DataOutputStream out, int len)
    {
        // Only an empty chunk waits first: 100 ms if the last code-5 request carried no content,
        // otherwise 20 ms; an interrupt just ends the wait early.
        if (len == 0) {
            try {
                // If the read response was empty, then sleep on it for 1/10 of
                // a second.  This is a cheesy back-off sceme to reduce the
                // amount of interaction between client and server when the
                // client is waiting for something to happen
                if(readEmpty) {
                    Thread.sleep(100);
                } else {
                    Thread.sleep(20);
                }
            } catch(InterruptedException ie) {
            }
        }

        HttpResponse resp;
        // A positive len gets a 200 header for len bytes, and zero or less gets a 204 "EMPTY" with
        // no body.
        if(len > 0) {
            resp = new NetHttpResponse(200,
                "OK", len, false, httpVer);
        } else {
            resp = new NetHttpResponse(204,
                "EMPTY", 0, false, httpVer);
        }
        try {
            resp.send(out);
            // nLeft changes only once the header has been sent, and a send failure returns false.
            nLeft = len;
        } catch(IOException ex) {
            return false;
        }
        return true;
    }

    protected void epilogue(DataInputStream in, DataOutputStream out)
    {
        // Only mode 2 gets a closing empty 204 reply, while handler is cleared in every mode.
        if(mode == 2) {
            NetHttpResponse resp = new NetHttpResponse(204,
                "OK", 0, false, httpVer);
            try {
                resp.send(out);
            } catch(IOException ex) {
            }
        }
        handler = null;
    }

    protected void shutdown(DataInputStream in, DataOutputStream out)
    {
    }


    //*************************************************************************
    //* Private Methods
    //*************************************************************************

    /**
     * Authenticates a request and verifies that it is valid
     *
     * @param req   The request
     * @param in    The input stream
     * @param out   The output stream
     *
     * @return  True if the authentication is OK, if false the error response will be
     *          transmitted and the caller just returns.
     * @exception   IOException on I/O error
     */

    private boolean authenticate(NetHttpRequest req, DataInputStream in,
        DataOutputStream out) throws IOException
    {
        // Looks up the session first, so a 404 is sent before any body bytes are read.
        HttpSession session = HttpSession.findSession(req.getSession());
        if(session == null) {
            errorResponse(out, 404,
                "No such session", req.getSession());
            return false;
        }

        // Consumes exactly key.length bytes of the body, which is why callers subtract
        // DiffieHellman.getKeyLength() when computing nLeft.
        in.readFully(key);
        if(!session.authenticateData(req.getPath(), key)) {
            errorResponse(out, 403,
                "Invalid authentication token.", req.getSession());
            return false;
        }
        // handler is set only after the key checks out.
        handler = session;
        return true;
    }


    /**
     * Transmits an error response
     *
     * @param out   The data output stream
     * @param code  The error code
     * @param msg   The message to transmit
     * @param session   The session ID to transmit in the response
     */

    private void errorResponse(DataOutputStream out, int code, String msg,
        int session)
    {
        try {
            // Error replies carry the close flag and a 4-byte body holding the session ID. Send
            // failures are swallowed, so callers choose their return value without knowing whether
            // the reply arrived.
            NetHttpResponse resp = new NetHttpResponse(code, msg, 4, true, httpVer);
            resp.send(out);
            out.writeInt(session);
        } catch(IOException ex) {
        }
    }


    //*************************************************************************
    //* Overrides from Superclass
    //*************************************************************************

    public String toString()
    {
        // For example, the first connection prints as "HttpServerConnection-1(" + the mode name +
        // ")".
        return getName() + "(" + HttpConnection.getModeName(mode) + ")";
    }


    //*************************************************************************
}

//*****************************************************************************
// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 8
// End:
//*****************************************************************************
