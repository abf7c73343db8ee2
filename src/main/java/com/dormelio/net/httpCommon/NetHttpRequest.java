package com.dormelio.net.httpCommon;

import com.dormelio.net.NetDebug;
import com.dormelio.util.HttpHeaders;
import com.dormelio.util.HttpRequest;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * This class extends {@link HttpRequest} to provide JINX-specific
 * requests.
 */
public class NetHttpRequest
        extends HttpRequest
{
    /** No request decoded. */
    public static final int REQ_NONE = -1;
    /** Ping request, on behalf of the client. */
    public static final int REQ_PING = 0;
    /** Init request, on behalf of the client. */
    public static final int REQ_INIT = 1;
    /** Join request, on behalf of the client. */
    public static final int REQ_JOIN = 2;
    /** 2-way data read request. */
    public static final int REQ_READ = 3;
    /** 2-way data write request. */
    public static final int REQ_WRITE = 4;
    /** 1-way server-to-client data request. */
    public static final int REQ_DATA = 5;
    /** Close the connection to the server. */
    public static final int REQ_CLOSE = 6;

    /** Path prefixes, indexed by request number. */
    public static final String[] REQUESTS = {
            "/jinx/ping",
            "/jinx/init",
            "/jinx/join/",
            "/jinx/read/",
            "/jinx/write/",
            "/jinx/data/",
            "/jinx/close/"
    };

    /** Full local path */
    private String path = null;
    /** Decoded request */
    private int req = REQ_NONE;
    /** Session ID associated with SEQ #. */
    private int session = -1;
    /** Sequence number. */
    private int sequence = 0;


    /**
     * Construct a request to a JINX server for one of the known request
     * types.
     *
     * @param  target  The host of the server to send the request to.
     * @param  port    The port number to send the request to.
     * @param  method  One of the request methods defined in {@link HttpRequest}.
     * @param  request The request being sent.
     * @param  session The session ID for this transaction.
     * @param  seq     The sequence number for this transaction.
     * @param  len     The content length to send with the request.
     * @param  eot     {@code true} if this is the final part of a transaction.
     */
    public NetHttpRequest(String target, int port, int method,
            int request, int session, int seq, int len, boolean eot)
    {
        // makePath is pure, so this call and the one stored in path below yield the same string.
        // request must index REQUESTS (0 to 6); REQ_NONE (-1) throws
        // ArrayIndexOutOfBoundsException here.
        super(method, makeURI(method, target, port, makePath(request, session, seq)),
                len, eot, 10, true, NetDebug.HTTP_HDR.show());

        // store local variables
        this.path = makePath(request, session, seq);
        // Runs after super so super.length is already set. init decides Content-Type from that
        // length.
        init(request, session, seq);
    }

    /**
     * Construct a generic request to a JINX server for an arbitrary path.
     *
     * @param  target  The host of the server to send the request to.
     * @param  port    the port number to send the request to.
     * @param  method  One of the request methods defined in {@link HttpRequest}.
     * @param  path    The path relative to the root of the server.
     * @param  len     The size of the request body, or 0 for none.
     * @param  eot     {@code true} if this is the final part of a transaction.
     */
    public NetHttpRequest(String target, int port, int method, String path,
            int len, boolean eot)
    {
        super(method, makeURI(method, target, port, path),
                len, eot, 10, true, NetDebug.HTTP_HDR.show());

        // store local variables
        this.path = path;
        // Generic requests decode to no type. Session and sequence stay -1 here, unlike the -1 and
        // 0 that the field defaults give.
        init(REQ_NONE, -1, -1);
    }

    /**
     * Initialize the request as directed; does preliminary processing for both
     * of the other constructors.
     * <p>
     * Inserts the headers common to all outgoing requests.
     * </p>
     *
     * @param  request The request being sent.
     * @param  session The session ID for this transaction.
     * @param  seq     The sequence number for this transaction.
     */
    private void init(int request, int session, int seq)
    {
        //  Build up the object variables
        this.req = request;
        this.session = session;
        this.sequence = seq;

        // Keep proxies from caching the request
        this.setHeader("Cache-Control", "no-store");

        //  If there is a payload, assume an image
        if (super.length > 0) {
            // Any positive length gets image/jpeg, whatever the body holds. A zero-length request
            // gets no Content-Type.
            this.setHeader("Content-Type", "image/jpeg");
        }
    }

    /**
     * Construct a parsed request from a stream.  After this constructor is
     * called, the content may or may not have been read, depending on the
     * method used.
     *
     * @param  istr The stream to read the request from.
     * @throws IOException If there is an I/O problem or the request is
     * not a valid JINX request.
     */
    public NetHttpRequest(DataInputStream istr)
            throws IOException
    {
        // Initialize the default, including reading up to the content.
        super(istr, NetDebug.HTTP_HDR.show());

        // Grab the path and recover the full URL
        String token = super.getURI();
        if (token.startsWith("/")) {
            this.path = token;
        }
        else {
            try {
                URL url = new URL(token);
                this.path = url.getFile();
            }
            catch (MalformedURLException e) {
                throw new IOException("Invalid URL in request: '" +
                        token + "'");
            }
        }

        // Attempt to decode the request
        for (int i = 0;  i < REQUESTS.length;  i++) {
            // Plain prefix match, and the first hit wins. The ping and init prefixes have no
            // trailing '/', so any path starting with "/jinx/ping" decodes as REQ_PING and the
            // rest is ignored.
            if (this.path.startsWith(REQUESTS[i])) {
                this.req = i;
                // Only requests after REQ_INIT carry session and sequence. Ping and init leave
                // session at -1 and sequence at 0.
                if (this.req > REQ_INIT) {
                    String            pathArgs = null;
                    StringTokenizer   pathParser = null;

                    pathArgs = this.path.substring(REQUESTS[i].length());
                    // StringTokenizer skips empty tokens, so "/jinx/read/4//9/" still decodes as
                    // session 4, sequence 9.
                    pathParser = new StringTokenizer(pathArgs, "/");
                    if (!pathParser.hasMoreTokens()) {
                        throw new IOException("Unknown JINX request '" + this.path +
                                "'\n  Missing session.");
                    }
                    try {
                        // parseInt accepts a sign, so "-3" is a valid session. A value outside the
                        // int range is reported as an invalid session.
                        this.session = Integer.parseInt(pathParser.nextToken());
                    }
                    catch (Exception ex) {
                        throw new IOException("Unknown JINX request '" + this.path +
                                "'\n  Invalid session.");
                    }
                    if (!pathParser.hasMoreTokens()) {
                        throw new IOException("Unknown JINX request '" + this.path +
                                "'\n  Missing sequence.");
                    }
                    try {
                        this.sequence = Integer.parseInt(pathParser.nextToken());
                    }
                    catch (Exception ex) {
                        throw new IOException("Unknown JINX request '" + this.path +
                                "'\n  Invalid sequence.");
                    }
                    // Exactly two tokens are allowed after the prefix.
                    if (pathParser.hasMoreTokens()) {
                        throw new IOException("Unknown JINX request '" + this.path +
                                "'\n  Garbage follows sequence.");
                    }
                }
                break;
            }
        }

        // req is still REQ_NONE when no prefix matched.
        if (this.req < 0) {
            throw new IOException("Unknown JINX request '" + this.path +
                    "'");
        }
    }

    /**
     * Construct the complete URI from the request, port number, and path
     * requested.  For method 3 (CONNECT) only "host:port" is produced.
     *
     * @param cmd     Type of request to be sent.
     * @param to      The server to direct the request to, or null for a
     * non-directed request.
     * @param on      The port to contact the server on (ignored if 'to' is null).
     * @param path    The path on the server to send this request to.
     */
    private static String makeURI(int cmd, String to, int on, String path)
    {
        StringBuffer hdr = new StringBuffer();

        if (cmd != 3) {
            hdr.append("http://");
        }
        if (to != null) {
            hdr.append(to);
            hdr.append(":");
            hdr.append(on);
        }
        if (cmd != 3) {
            hdr.append(path);
        }

        return hdr.toString();
    }

    /**
     * Convert a request/session/sequence triplet to the correct path.
     *
     * @param  req The request being sent.
     * @param  session The session ID for this transaction.
     * @param  seq     The sequence number for this transaction.
     * @return The corresponding path.
     */
    private static String makePath(int req, int session, int seq)
    {
        String tmpPath = REQUESTS[req];
        if (req > REQ_INIT)
        {
            // The prefixes for these requests already end in '/'. makePath(REQ_READ, 4, 9) gives
            // "/jinx/read/4/9", the same shape the stream constructor parses back.
            tmpPath = tmpPath + session + "/" + seq;
        }
        return tmpPath;
    }

    /**
     * Recover the request type.
     *
     * @return One of the REQ_xxx constants.
     */
    public int getRequest()
    {
        return this.req;
    }

    /**
     * Get the session number associated with the request.
     *
     * @return The session number, if any, for the request.
     */
    public int getSession()
    {
        return this.session;
    }

    /**
     * Get the sequence number associated with the request.
     *
     * @return The sequence number, if any, for the request.
     */
    public int getSequence()
    {
        return this.sequence;
    }

    /**
     * Return the path the request was sent on.
     *
     * @return the path the request was sent on.
     */
    public String getPath()
    {
        return this.path;
    }
}
