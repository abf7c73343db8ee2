package com.dormelio.net.httpCommon;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.net.HttpResponse;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * An extension of the base HttpResponse class that handles async I/O and
 * provides the NetHttp-specific requirements.
 *
 */

public class AsyncHttpResponse extends HttpResponse implements AsyncIOListener
{
    //*************************************************************************
    //* Private Constants
    //*************************************************************************

    private static final int BUFFER_SIZE = 256;


    //*************************************************************************
    //* Private Instance Variables
    //*************************************************************************

    protected AsyncEndpoint endpoint;
    protected HttpResponseSendListener sendListener;
    protected HttpResponseRecvListener recvListener;

    /**
     * Allocated by the first getLine() call and reused for every line after that.
     */
    private byte[] buffer = null;
    private StringBuffer lineBuf = null;
    /**
     * A CR is held back until the next byte shows whether it ends the line.
     */
    private boolean crSeen = false;
    private String lastHeader = null;


    //*************************************************************************
    //* AsyncHttpResponse Constructor
    //*************************************************************************

    public AsyncHttpResponse()
    {
        super();
    }


    public AsyncHttpResponse(int code, String msg, int length, boolean close,
        int ver, boolean debug)
    {
        super();
        init(code, msg, length, close, ver, debug);
    }


    public AsyncHttpResponse(DataInputStream istr, boolean debug) throws IOException
    {
        super();
        init(istr, debug);
    }


    /**
     * Starts receiving at once. If the whole header is already readable, the listener can be
     * called before this constructor returns.
     */
    public AsyncHttpResponse(AsyncEndpoint ep, boolean debug,
        HttpResponseRecvListener lst)
    {
        super();
        init(ep, debug, lst);
    }


    //*************************************************************************
    //* Public Methods
    //*************************************************************************

    /**
     * Initialize the response so it receives asynchronously
     *
     * @param ep    The endpoint to read from
     * @param debug True to debug the response
     * @param lst   The receive listener that will be called on completion
     */

    public void init(AsyncEndpoint ep, boolean debug, HttpResponseRecvListener lst)
    {
        this.debug = debug;
        recvListener = lst;
        // A code of -1 means the status line has not been parsed yet. processLine() depends on
        // this.
        code = -1;
        endpoint = ep;
        lastHeader = null;
        getLine();
    }


    /**
     * Send the response asynchronously
     *
     * @param ep    The endpoint to write to
     * @param lst   The send listener that will be called on completion
     */

    public void send(AsyncEndpoint ep, HttpResponseSendListener lst)
    {
        // A response can be sent only once. writable is cleared before any I/O, so a second call
        // throws even if the first send failed.
        if(!writable) {
            throw new IllegalStateException(
                "Attempt to send a write-protected response.");
        }
        writable = false;
        sendListener = lst;
        endpoint = ep;

        String reqStr = toString();
        if(debug) {
            StringTokenizer lines = new StringTokenizer(reqStr, "\n");
            while(lines.hasMoreTokens()) {
                String token = lines.nextToken();
                // When set, context is used as the log method name.
                if(context != null) {
                    LogSupport.message(this, context, token);
                } else {
                    LogSupport.message(this, "send", token);
                }
            }
        }

        byte[] buf;
        try {
            // Falls back to the platform default charset if "ASCII7" is unsupported.
            buf = reqStr.getBytes("ASCII7");
        } catch(UnsupportedEncodingException uex) {
            buf = reqStr.getBytes();
        }

        try {
            // A true result is treated as finished at once. Otherwise completion is left to
            // writeComplete().
            if(ep.beginWriteFully(buf, this)) {
                sendDone();
            }
        } catch(IOException iox) {
            sendFail(iox);
        }
    }


    //*************************************************************************
    //* Protected Methods
    //*************************************************************************

    /**
     * Initiate an asynchronous read of the next line of text
     */

    protected void getLine()
    {
        crSeen = false;
        if(buffer == null) {
            buffer = new byte[BUFFER_SIZE];
            lineBuf = new StringBuffer();
        }
        lineBuf.setLength(0);

        try {
            int nRead;
            // Stops when a read yields 0 or less, or when a line is complete. Reading then resumes
            // in readComplete().
            do {
                nRead = endpoint.beginRead(buffer, 0, buffer.length, this);
            } while(processBytes(nRead));
        } catch(IOException iox) {
            recvFail(iox);
        }
    }


    /**
     * Process bytes read from the endpoint
     *
     * @param len   The number of bytes read
     *
     * @return  true if more data needs to be read
     */

    private boolean processBytes(int len)
    {
        int off = 0;
        if(len <= 0) {
            return false;
        }

        while(len > 0) {
            // Only the low 7 bits are kept, so byte 0xC1 becomes 'A'.
            char c = (char)(buffer[off++] & 0x7f);
            len--;

            if(c == '\n') {
                String line = lineBuf.toString();
                lineBuf.setLength(0);
                if(len > 0) {
                    // Bytes after the newline are pushed back so the next line, or the body,
                    // starts with them.
                    endpoint.unread(buffer, off, len);
                }
                processLine(line);
                return false;
            } else if(c == '\r') {
                // A CR directly before the LF is dropped; any other CR is kept. "a\rb\r\n" yields
                // "a\rb".
                crSeen = true;
            } else {
                if(crSeen) {
                    lineBuf.append('\r');
                    crSeen = false;
                }
                lineBuf.append(c);
            }
        }

        return true;
    }


    /**
     * Process a single line of text.
     *
     * @param line  The line to process
     */

    protected void processLine(String line)
    {
        try {
            if(line.length() == 0) {
                evaluateHeaders();
                recvDone();
            } else if(code == -1) {
                // When parseResponseLine() returns false, no further line is read and no listener
                // is called here.
                if(parseResponseLine(line)) {
                    getLine();
                }
            } else {
                // The previous header name is carried from line to line into parseHeaderLine().
                lastHeader = parseHeaderLine(line, lastHeader, debug);
                getLine();
            }
        } catch(IOException iox) {
            recvFail(iox);
        }
    }


    //*************************************************************************
    //* AsyncIOListener Implementation
    //*************************************************************************

    public void readComplete(AsyncIORequest req)
    {
        try {
            int nRead = req.finishRequest();
            while(processBytes(nRead)) {
                nRead = endpoint.beginRead(buffer, 0, buffer.length, this);
            }
        } catch(IOException iox) {
            recvFail(iox);
        }
    }


    public void writeComplete(AsyncIORequest req)
    {
        try {
            req.finishRequest();
        } catch(IOException iox) {
            sendFail(iox);
            return;
        }

        sendDone();
    }

    public void closeComplete(AsyncIORequest req)
    {
        // Only read and write completions are expected on this listener.
        throw new UnsupportedOperationException();
    }

    public void connectComplete(AsyncIORequest req)
    {
        throw new UnsupportedOperationException();
    }


    //****************************************************************************
    //* Overridables
    //****************************************************************************

    /**
     * A failure receiving the response.
     *
     * @param iox   The IOException that caused the failure
     */

    protected void recvFail(IOException iox)
    {
        // The listener and endpoint are cleared before the callback. If the callback calls init()
        // or send() again, the fields it sets are not overwritten afterwards.
        HttpResponseRecvListener l = recvListener;
        recvListener = null;
        endpoint = null;
        if(l != null) {
            l.responseRecvFailed(this, iox);
        }
    }


    /**
     * The response has been received successfully
     */

    protected void recvDone()
    {
        HttpResponseRecvListener l = recvListener;
        recvListener = null;
        endpoint = null;
        if(l != null) {
            l.responseReceived(this);
        }
    }


    /**
     * A failure sending the response
     *
     * @param iox   The IOException that caused the failure
     */

    protected void sendFail(IOException iox)
    {
        HttpResponseSendListener l = sendListener;
        sendListener = null;
        endpoint = null;
        if(l != null) {
            l.responseSendFailed(this, iox);
        }
    }


    /**
     * The response has been sent successfully
     */

    protected void sendDone()
    {
        HttpResponseSendListener l = sendListener;
        sendListener = null;
        endpoint = null;
        if(l != null) {
            l.responseSent(this);
        }
    }


    //****************************************************************************
}

//****************************************************************************
// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 8
// End:
//*****************************************************************************
