package com.dormelio.net.httpCommon;

import com.dormelio.net.NetDebug;
import com.dormelio.util.HttpResponse;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An HTTP response of the tunnel protocol, its header shown when
 * {@link NetDebug#HTTP_HDR} is set.
 *
 * @see NetHttpRequest
 */
public class NetHttpResponse
        extends HttpResponse
{
    /**
     * Create a response to send.
     *
     * @param code the status code
     * @param msg  the status message
     * @param len  the length of the body
     * @param eot  true if the connection closes after the response
     */
    public NetHttpResponse(int code, String msg, int len, boolean eot)
    {
        super(code, msg, len, eot, 10, NetDebug.HTTP_HDR.show());
    }

    /**
     * Read a response from a stream, up to its body.
     *
     * @param istr the stream
     * @throws IOException if the response cannot be read
     */
    public NetHttpResponse(DataInputStream istr)
            throws IOException
    {
        super(istr, NetDebug.HTTP_HDR.show());
    }
}
