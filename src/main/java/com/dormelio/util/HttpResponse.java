package com.dormelio.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * This class manages HTTP responses, the counterpart of {@link HttpRequest}.
 */
public class HttpResponse extends HttpHeaders {
    protected boolean writable = false; /*) True if the object supports writing operations. */
    protected boolean sent     = false; /*) True if the object header was written to stream. */
    protected int code         = 0;     /*) The status code */
    protected String message   = null;  /*) The status message. */
    protected boolean close    = true;  /*) If true the response is the last in this session,
                                         *) i.e. the socket must be closed. */
    protected int length       = 0;     /*) Length of the data following the response. */
    protected boolean debug    = false; /*) Make the debugger dump out the information
                                         *) parsed. */
    protected int httpVer      = HttpRequest.HTTP_10;/*) HTTP protocol level */
    /**
     * Create a response to send.
     */
    public HttpResponse(
        int code,
        String message,
        int length,
        boolean doClose,
        int httpVer,
        boolean debug)
    {
        this.code = code;
        this.message = message;
        this.length = length;
        this.close = doClose;
        this.httpVer = httpVer;
        this.debug = debug;
        setHeader("Connection", close ? "Close" : "Keep-Alive");
        setHeader("Content-Length", Integer.toString(length));
        this.writable = true;
    }
    /**
     * Initialize a response by reading it from a stream, up to its data.
     * @param istr Stream to read the response from.
     * @param debug Display the header on the console while parsing.
     * @exception IOException thrown on any stream exception
     */
    public HttpResponse(DataInputStream istr, boolean debug)
            throws IOException
    {
        // The status line is the version, the code and the rest of the line as message.
        String line = istr.readLine();
        this.debug = debug;
        if (line == null)
            throw new EOFException();
        if (debug)
            Debug.message(this, "<init>", line);
        StringTokenizer parser = new StringTokenizer(line, " ");
        if (!parser.hasMoreTokens())
            throw new IOException("Invalid response '" + line + "'");
        String token = parser.nextToken();
        if (token.equalsIgnoreCase("http/1.0"))
            this.httpVer = HttpRequest.HTTP_10;
        else if (token.equalsIgnoreCase("http/1.1"))
            this.httpVer = HttpRequest.HTTP_11;
        else
            throw new IOException(
                "Unsupported HTTP version '" + line + "'");
        if (!parser.hasMoreTokens())
            throw new IOException("Invalid response '" + line + "'");
        try {
            this.code = Integer.parseInt(parser.nextToken());
        } catch (NumberFormatException ex) {
            throw new IOException("Invalid response '" + line + "'");
        }
        this.message = parser.hasMoreTokens() ? parser.nextToken("").trim() : "";

        parseHeaders(istr, debug);
        // As for requests, 1.0 defaults to closing and 1.1 to keep-alive, and the Connection
        // header, or else Proxy-Connection, overrides the default.
        this.close = (this.httpVer == HttpRequest.HTTP_10);
        String hdr = this.getHeader("Connection");
        if (hdr == null)
            hdr = this.getHeader("Proxy-Connection");
        if (hdr != null) {
            if (hdr.equalsIgnoreCase("keep-alive"))
                this.close = false;
            else if (hdr.equalsIgnoreCase("close"))
                this.close = true;
        }
        hdr = getHeader("Content-Length", "0");
        try {
            this.length = Integer.parseInt(hdr);
        } catch (NumberFormatException ex) {
            this.close = true;
            throw new IOException(
                "Invalid response header '" + line + "'");
        }
    }
    /**
     * Returns the status code of the response.
     * @return the status code, e.g. 200
     */
    public int getCode() {
        return (this.code);
    }
    /**
     * Returns the status message of the response.
     * @return the status message, e.g. "OK"
     */
    public String getMessage() {
        return (this.message);
    }
    /**
     * Returns true if the connection should be closed after this response.
     * @return true if the connection should be closed.
     */
    public boolean isDone() {
        return (this.close);
    }
    /**
     * Get the length of the response data.
     * @return int  Length of the response data.
     */
    public int getLength() {
        return (this.length);
    }
    /**
     * Write the response header out to a stream. After this call no further
     * write operations are allowed.
     * @param str   Stream to write the current content into.
     * @exception IOException thrown on any stream exception.
     */
    public void send(DataOutputStream str)
        throws IOException
    {
        if (!this.sent && this.writable) {
            String httpHdr = this.toString();
            if (this.debug) {
                StringTokenizer lines = new StringTokenizer(httpHdr, "\n");
                while (lines.hasMoreTokens()) {
                    Debug.message(this, "send", lines.nextToken());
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
        this.writable = false;
    }

    /**
     * Returns a string representation of the response as it appears on an
     * HTTP wire.
     * @return the status line and the headers
     */
    public String toString() {
        StringBuffer hdr = new StringBuffer();
        if (this.httpVer == HttpRequest.HTTP_10)
            hdr.append("HTTP/1.0 ");
        else
            hdr.append("HTTP/1.1 ");
        hdr.append(this.code);
        hdr.append(" ");
        hdr.append(this.message);
        hdr.append("\r\n");
        encodeHeaders(hdr);
        hdr.append("\r\n");
        return (hdr.toString());
    }
}
