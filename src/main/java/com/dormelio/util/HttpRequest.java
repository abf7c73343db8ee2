package com.dormelio.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * This class manages HTTP requests.
 */
public class HttpRequest extends HttpHeaders {
    /**
     * Version codes are major*10+minor: 1.0 gives 10 and 1.1 gives 11.
     */
    public final static int HTTP_10 = 10;
    public final static int HTTP_11 = 11;

    /**
     * Method codes are indexes into COMMANDS. NONE (-1) matches no entry.
     */
    public final static int NONE    = -1;
    public final static int POST    = 0;
    public final static int GET     = 1;
    public final static int PUT     = 2;
    public final static int CONNECT = 3;
    public final static int HEAD    = 4;

    /**
     * The order must match the codes above: POST at index 0, GET at 1, PUT at 2, CONNECT at 3,
     * HEAD at 4.
     */
    public final static String COMMANDS[] = {
        "POST", "GET", "PUT", "CONNECT", "HEAD"};

    protected boolean readable = false; /*) True if the object was created by parsing a
                                         *) request from a stream. */
    protected boolean writable = false; /*) True if the object supports writing operations. */
    protected boolean sent     = false; /*) True if the object header was written to stream. */
    protected int  cmd         = NONE;  /*) The requested command */
    protected String uri       = null;  /*) The URI part of the request. */
    protected boolean close    = true;  /*) If true the request is the last in this session,
                                         *) i.e. the socket must be closed. */
    protected int length       = 0;     /*) Length of the (optional) POST / PUT data following
                                         *) the request. */
    protected boolean toProxy  = false; /*) The request is to be sent to a proxy server. */
    protected boolean debug    = false; /*) Make the debugger dump out the information
                                         *) parsed. */
    protected int httpVer      = HTTP_10;/*) HTTP protocol level */
    /**
     * Create a blank instance of an HTTP request.
     */
    public HttpRequest(
        int cmd,
        String uri,
        int length,
        boolean doClose,
        int httpVer,
        boolean toProxy,
        boolean debug)
    {
        // cmd must be POST to HEAD, because toString indexes COMMANDS with it. Content-Length
        // is always set, even when it is 0.
        this.httpVer = httpVer;
        this.uri = uri;
        this.cmd = cmd;
        this.close = doClose;
        this.length = length;
        this.toProxy = toProxy;
        this.debug = debug;
        // Requests to a proxy carry Proxy-Connection instead of Connection.
        if (toProxy) {
            setHeader("Proxy-Connection", close ? "Close" : "Keep-Alive");
        } else {
            setHeader("Connection", close ? "Close" : "Keep-Alive");
        }
        setHeader("Content-Length", Integer.toString(length));
        this.writable = true;
    }
    /**
     * Initialize a request by reading the request from a stream.
     * @param istr Stream to read the request from.
     * @param debug Display the header on the console while parsing.
     * @exception IOException thrown on any stream exception
     */
    public HttpRequest(DataInputStream istr, boolean debug)
            throws IOException
    {

        // An empty stream throws EOFException, which sets it apart from a malformed line. The
        // request line needs a method, a URI and a version. Any further tokens are ignored.
        String line = istr.readLine();
        this.debug = debug;
        if (line == null)
            throw new EOFException();
        if (debug)
            Debug.message(this, "<init>", line);
        StringTokenizer parser = new StringTokenizer(line);
        if (!parser.hasMoreTokens())
            throw new IOException("Invalid request '" + line + "'");
        String token = parser.nextToken();
        this.cmd = -1;
        for (int i = 0; i < COMMANDS.length; i++) {
            // Methods match ignoring case. cmd becomes the index of the matching COMMANDS entry.
            if (token.equalsIgnoreCase(COMMANDS[i])) {
                this.cmd = i;
                break;
            }
        }
        if (this.cmd == -1)
            throw new IOException("Invalid method '" + token + "'");
        if (!parser.hasMoreTokens())
            throw new IOException("Invalid request '" + line + "'");
        this.uri = parser.nextToken();

        if (!parser.hasMoreTokens())
            throw new IOException("Invalid request '" + line + "'");
        token = parser.nextToken();
        // Only HTTP/1.0 and HTTP/1.1 are accepted, in any case.
        if (token.equalsIgnoreCase("http/1.0"))
            this.httpVer = HTTP_10;
        else if (token.equalsIgnoreCase("http/1.1"))
            this.httpVer = HTTP_11;
        else
            throw new IOException(
                "Unsupported HTTP version '" + line + "'");

        parseHeaders(istr, debug);
        // 1.0 defaults to closing and 1.1 to keep-alive. Connection, or else Proxy-Connection,
        // then overrides the default. Values other than keep-alive or close leave it unchanged.
        if (this.httpVer == HTTP_10)
            this.close = true;
        else
            this.close = false;
        String hdr = this.getHeader("Connection");
        if (hdr == null)
            hdr = this.getHeader("Proxy-Connection");
        if (hdr != null) {
            if (hdr.equalsIgnoreCase("keep-alive"))
                this.close = false;
            else if (hdr.equalsIgnoreCase("close"))
                this.close = true;
        }
        // A missing Content-Length means 0. A non-numeric value fails the whole parse.
        hdr = getHeader("Content-Length", "0");
        try {
            this.length = Integer.parseInt(hdr);
        } catch (NumberFormatException ex) {
            this.close = true;
            throw new IOException(
                "Invalid request header '" + line + "'");
        }
        // Set only once the request line and headers have parsed fully.
        this.readable = true;
    }
    /**
     * Returns the URI part of the request header.
     * @return the URI part of the request header as a string
     */
    public String getURI() {
        return (this.uri);
    }
    /**
     * Returns the protocol version of the request header.
     * @return HTTP_10 or HTTP_11
     */
    public int getHttpVersion() {
        return (this.httpVer);
    }
    /**
     * Returns the method of the request header.
     * @return One of the method command values listed as constants.
     */
    public int getMethod() {
        return (this.cmd);
    }
    /**
     * Returns true if the connection should be closed after receiving the
     * reponse to this request.
     * @return true if the connection should be closed.
     */
    public boolean isDone() {
        return (this.close);
    }
    /**
     * Get the length of the request data.
     * @return int  Length of the request data.
     */
    public int getLength() {
        return (this.length);
    }
    /**
     * Write the request header out to a stream. After this call no further
     * read or write operations are allowed.
     * @param str   Stream to write the current content into.
     * @exception IOException thrown on any stream exception.
     */
    public void send(DataOutputStream str)
        throws IOException
    {
        // Writes at most once, and only for a request built for sending. A parsed request throws
        // IllegalStateException. A second call after sending writes nothing.
        if (!this.sent && this.writable) {
            String httpHdr = this.toString();
            if (this.debug) {
                // Lines are split on "\n" only, so each logged line still ends in "\r".
                StringTokenizer lines = new StringTokenizer(httpHdr, "\n");
                while (lines.hasMoreTokens()) {
                    String token = lines.nextToken();
                    Debug.message(this, "send", token);
                }
            }
            byte bytes[];
            try {
                bytes = httpHdr.getBytes("ASCII7");
            } catch (UnsupportedEncodingException ex) {
                bytes = httpHdr.getBytes();
            }
            str.write(bytes);
            this.sent = true;
        }
        if (!this.sent)
            throw new IllegalStateException(
                "Attempt to send a write-protected response.");
        // After sending, the object allows neither reading nor writing.
        this.readable = false;
        this.writable = false;
    }

    /**
     * Returns a string representation of the request thus fas as it is
     * known.
     * @return the request as it appear on an HTTP wire (almost)
     */
    public String toString() {
        StringBuffer hdr = new StringBuffer();
        // NONE or any other out-of-range cmd throws ArrayIndexOutOfBoundsException here.
        hdr.append(this.COMMANDS[this.cmd]);
        hdr.append(" ");
        hdr.append(getURI());
        if (this.httpVer == HTTP_10)
            hdr.append(" HTTP/1.0\r\n");
        else
            hdr.append(" HTTP/1.1\r\n");
        encodeHeaders(hdr);
        // The blank line ends the header block. Output is "GET /x HTTP/1.1\r\n", then one line per
        // header, then "\r\n".
        hdr.append("\r\n");
        return (hdr.toString());
    }
}
