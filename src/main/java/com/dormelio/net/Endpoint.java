package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * <p> This interface represents the concept of a bidirectional data
 * communication channel with queried information about the connected
 * parties. </p>
 *
 */
public interface Endpoint
{
    /*------------------------------------------------------------------------*\
                              Getter Methods from Socket 
    \*------------------------------------------------------------------------*/

    /**
     * Returns the internet address of the remote host for this
     * connection (same semantics as {@link Socket#getInetAddress}).
     */
    public InetAddress getInetAddress();

    /**
     * Returns the port number of the remote host for this connection
     * (same semantics as {@link Socket#getPort}).
     */
    public int getPort();


    /**
     * Returns the internet address of the proxy host for this
     * connection.
     *
     * @return the internet address of the proxy host, if a proxy was
     * used to create this instance.
     */
    public InetAddress getProxyAddress();


    /**
     * Returns the port number of the proxy host for this connection.
     *
     * @return the port number of the proxy host, if a proxy was used
     * to create this instance.
     */
    public int getProxyPort();


    /**
     * Returns the local internet address for this endpoint (same
     * semantics as {@link Socket#getLocalAddress}).
     */
    public InetAddress getLocalAddress();


    /**
     * Returns the local port number for this endpoint (same semantics
     * as {@link Socket#getLocalPort}).
     */
    public int getLocalPort();


    /**
     * Returns the I/O stream to read data from the endpoint (same
     * semantics as {@link Socket#getInputStream}).
     */
    public InputStream getInputStream()
        throws IOException;


    /**  Returns the I/O stream to write data to the endpoint (same
     * semantics as {@link Socket#getOutputStream}).
     */
    public OutputStream getOutputStream()
        throws IOException;



    /*------------------------------------------------------------------------*\
                              Setter Methods from Socket 
    \*------------------------------------------------------------------------*/

    /**
     * Turns on/off the Nagle algorithm for this endpoint (same
     * semantics as {@link Socket#setTcpNoDelay}).
     */
    public void setTcpNoDelay(boolean on)
        throws SocketException;


    /**
     * Returns true if the Nagle algorithm is turned off (same
     * semantics as {@link Socket#getTcpNoDelay}).
     */
    public boolean getTcpNoDelay()
        throws SocketException;


    /**
     * Sets the SO_LINGER option on this endpoint with lingering
     * timeout of the given number of seconds (same semantics as
     * {@link Socket#setSoLinger}).
     */
    public void setSoLinger(boolean onOff, int linger)
        throws SocketException;


    /**
     * Returns the lingering timeout for this endpoint in seconds if
     * SO_LINGER option is enabled (same semantics as {@link
     * Socket#getSoLinger}).
     */
    public int getSoLinger()
        throws SocketException;


    /**
     * Sets the SO_TIMEOUT option for this endpoint to given amount of
     * milliseconds (same semantics as {@link Socket#setSoTimeout}).
     * This method may also cause an <code>InterruptedIOException</code> to be
     * thrown for a timeout on reads from the endpoint. Timeouts on
     * writes are not affected by this method.
     */
    public void setSoTimeout(int tout)
        throws SocketException;


    /**
     * Returns the SO_TIMEOUT timeout setting on this endpoint (same
     * semantics as {@link Socket#getSoTimeout}).
     */
    public int getSoTimeout()
        throws SocketException;


    /*------------------------------------------------------------------------*\
                              Close Methods from Socket 
    \*------------------------------------------------------------------------*/

    /**
     * Closes the endpoint in an orderly fashion.
     */
    public void close()
        throws IOException;


    /**
     * Closes the endpoint by shutting down the underlying socket
     * streams immediately without attempting to send any remaining
     * data in the channel's output buffers.
     */
    public void closeForce ();


    /**
     * Test if the endpoint is closed (same semantics as {@link
     * Socket#isClosed}).
     */
    public boolean isClosed ();


    /**
     * Tests if the endpoint is connected to the remote host (same
     * semantics as {@link Socket#isConnected}).
     */
    public boolean isConnected ();



    /*------------------------------------------------------------------------*\
                              Miscellaneous Methods 
    \*------------------------------------------------------------------------*/
    /**
     * Returns <code>true</code> if the receiver is implemented as a full duplex
     * connection.
     *
     * @return <code>true</code> if the connection is full duplex, <code>false</code>
     *         otherwise
     */
    public boolean isFullDuplex();

    /**
     * Provides direct access to the underlying <code>Socket</code> object. This should
     * only be used when special socket related options are required (keep-alive,).
     *
     * @return the <code>Socket</code> (if any) in use by the receiver, or <code>null
     *         </code> if no <code>Socket</code> is being used (indirect connections)
     */
    public Socket getSocket();
}
