package com.dormelio.net;

import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.LinkedList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

/**
 * <p> This class provides a simple and uniform interface to all
 * the currently supported endpoints intermediaries (IM) for opening
 * incoming connections from remote hosts for making tcp applications
 * more platform independent.</p>
 */
public class EndpointListener
    implements
    Runnable
{
    //-------------------------------------------------------------------------
    // Instance Data

    /**
     * Local listening port.
     */
    private int port = 0;

    /**
     * Local binding address.
     */
    private InetAddress bindAddr = null;

    /**
     * Backlog of incoming connect requests.
     */
    private int backlog = 50;

    /**
     * Timeout when trying to accept a data channel.
     */
    private int soTimeout = 0;

    /**
     * Internal synchronization lock.
     */
    private Object lock = new Object ();

    /**
     * Underlying socket when in direct mode.
     */
    private ServerSocket socket = null;

    /**
     * Software queue for connected endpoint in proxy modes.
     */
    private LinkedList queue = null;

    /**
     * Thread used for listening if needed.
     */
    private Thread thread = null;

    /**
     * Server socket opened by the listening thread in tunnelled mode.
     */
    private ServerSocket tunnelSocket = null;

    /**
     * Collection of available connect handlers for this protocol listener.
     */
    private LinkedList handlers = new LinkedList ();



    //-------------------------------------------------------------------------
    // Constructors

    /**
     * Create a group of endpoint listeners using a default backlog.
     *
     * @param protocols Comma separated list of protocols allowed. At most one
     *   protocol whose handler accepts any connection may be listed.
     * @param port Local listening port.
     *
     * @throws IOException if creating any of the listeners failed.
     */
    public EndpointListener (String protocols, int port)
        throws IOException
    {
        this (protocols, port, 50, null);
    } // ctor()


    /**
     * Create a group of endpoint listeners.
     *
     * @param protocols Comma separated list of protocols allowed. At most one
     *   protocol whose handler accepts any connection may be listed.
     * @param port Local listening port.
     * @param backlog Maximum length of the queue of incoming connections.
     *
     * @throws IOException if creating any of the listeners failed.
     */
    public EndpointListener (String protocols, int port, int backlog)
        throws IOException
    {
        this (protocols, port, backlog, null);
    } // ctor()


    /**
     * Create a group of endpoint listeners.
     *
     * @param protocols Comma separated list of protocols allowed. At most one
     *   protocol whose handler accepts any connection may be listed.
     * @param port Local listening port.
     * @param backlog Maximum length of the queue of incoming connections.
     * @param bindAddr The local address to bind to.
     *
     * @throws IOException if creating any of the listeners failed.
     */
    public EndpointListener (String protocols, int port, int backlog,
        InetAddress bindAddr)
        throws IOException
    {
        this.port = port;
        this.bindAddr = bindAddr;
        this.backlog = backlog;

        parseProtocols (protocols);
    } // ctor()


    //-------------------------------------------------------------------------
    // Public Method

    /**
     * Accept normal socket channels.
     *
     * @throws IOException if an I/O error occurs.
     */
    public Endpoint accept ()
        throws IOException
    {
        // Take a local copy in case the listener is closed in another
        // thread.
        ServerSocket server = socket;
        // Local copies keep this call working on the same objects if close() nulls the fields
        // meanwhile.
        LinkedList pending = queue;

        if (server != null)
        {
            // Direct and normal socket based connection (other than a
            // tunneled connection). Need to wrap this socket to hide
            // the underlying connection info and support established
            // tunnels.
            Socket s = server.accept ();

            // Wrapped as a ProxyEndpoint so direct and tunnelled connections reach callers as the
            // same type.
            return new ProxyEndpoint (s);
        } // if
        else if (pending != null)
        {
            Object obj = null;

            synchronized (pending)
            {
                long timeoutAt;
                // In queued mode soTimeout counts milliseconds, as in direct mode; zero or less
                // waits forever.
                if (soTimeout <= 0)
                {
                    // Just wait.
                    timeoutAt = -1;
                } // if
                else
                {
                    // Calculate when to time out.
                    timeoutAt = System.currentTimeMillis () + soTimeout;
                } // else

                // Waiting is repeated because a wakeup does not guarantee an item, and the
                // remaining delay is recomputed each time.
                while (pending.isEmpty ())
                {
                    if (timeoutAt > 0)
                    {
                        // Wait with timeout
                        long delay = timeoutAt - System.currentTimeMillis ();

                        // Timeouts surface as InterruptedIOException, the type a timed-out socket
                        // accept also raises.
                        if (delay <= 0)
                        {
                            // Already timed out.
                            throw new InterruptedIOException ();
                        } // if
                        try
                        {
                            pending.wait (delay);
                        } // try
                        catch (InterruptedException ex)
                        {
                            throw new InterruptedIOException ();
                        } // catch
                    } // if
                    else
                    {
                        try
                        {
                            pending.wait ();
                        } // try
                        catch (InterruptedException ex)
                        {
                            throw new InterruptedIOException ();
                        } // catch
                    } // else
                } // while

                // The queue holds both endpoints and IOExceptions, served first in, first out.
                obj = pending.removeFirst ();
            } // synchronized

            // An IOException queued by close() or the listening thread is rethrown to the caller
            // that takes it.
            if (obj instanceof IOException)
            {
                throw (IOException)obj;
            } // if
            else if (obj instanceof Endpoint)
            {
                return (Endpoint)obj;
            } // else if
            else
            {
                throw new IllegalStateException ("Invalid object in EndpointListener queue.");
            } // else
        } // else if
        else
        {
            // Reached once close() has cleared both the socket and the queue.
            throw new SocketException ("Socket is closed");
        } // else
    } // accept()


    /**
     * Check if this listener is closed.
     * @return <code>true</code> if closed.
     */
    public boolean isClosed ()
    {
        boolean closed = false;

        synchronized (lock)
        {
            // The listener is open while either the direct socket or the software queue exists.
            closed = ((socket == null) && (queue == null));
        } // synchronized

        return closed;
    } // isClosed()


    /**
     * Close the listener
     */
    public void close ()
    {
        synchronized (lock)
        {
            if(socket != null)
            {
                try
                {
                    socket.close ();
                } // try
                catch (IOException ex)
                {
                    // Ignore
                } // catch

                socket = null;
            } // if

            if (queue != null)
            {
                // The queue monitor is taken while lock is held; nothing here takes them in the
                // opposite order.
                synchronized (queue)
                {
                    // Placed at the front so a waiting accept() receives the close before any
                    // queued endpoints.
                    queue.addFirst (new SocketException ("Socket is closed"));

                    queue.notifyAll ();

                    // New accept() calls then find no queue and throw SocketException directly.
                    queue = null;
                } // synchronized
            } // if

            if (tunnelSocket != null)
            {
                try
                {
                    tunnelSocket.close ();
                } // try
                catch (IOException ex)
                {
                    // Ignore
                } // catch

                tunnelSocket = null;
            } // if

            if (thread != null)
            {
                // The listening thread stops at its next isClosed() check.
                thread.interrupt ();
                thread = null;
            }
        } // synchronized
    } // close()


    /**
     * Close the listener ignoring any problems.
     */
    public void closeForce ()
    {
        try
        {
            close ();
        } // try
        catch (Throwable ex)
        {
            // Ignore
        } // catch
    } // closeForce()


    /**
     * Get the socket timeout.
     *
     * @return the timeout.
     */
    public int getSoTimeout ()
    {
        return soTimeout;
    } // getSoTimeout()


    /**
     * Set the socket timeout.
     *
     * @param timeout Timeout or <code>0</code> to disable.
     *
     * @throws SocketException if the direct socket timeout could not be set.
     */
    public void setSoTimeout (int timeout)
        throws SocketException
    {
        synchronized (lock)
        {
            soTimeout = timeout;

            if(socket != null)
            {
                // The direct socket receives the same value, which ServerSocket treats as
                // milliseconds.
                socket.setSoTimeout (timeout);
            } // if
        } // synchronized
    } // setSoTimeout()


    /**
     * Get the current listening port. Useful if a <code>0</code> port was
     * originally allocated.
     *
     * @return the local listening port.
     */
    public int getLocalPort ()
    {
        // In tunnelled mode the real port is set by the listening thread, so this can still be 0
        // right after construction.
        return port;
    } // getLocalPort()


    /**
     * Get the local binding address.
     *
     * @return the local binding address.
     */
    public InetAddress getInetAddress ()
    {
        return bindAddr;
    } // getInetAddress()


    /**
     * Check if the requested tunnelling method is available.
     *
     * @param name Tunnel method.
     *
     * @return <code>true</code> if the tunneling method is available.
     */
    public static boolean isTunnelMethodAvailable (String name)
    {
        return getConnectionHandler (name) != null;
    } // isTunnelMethodAvailable


    //-------------------------------------------------------------------------
    // Implementation Methods

    /**
     * Parse the protocol string and create the appropriate listeners.
     *
     * @param protocols The comma separated protocol list. At most one protocol
     *   whose handler accepts any connection may be listed.
     *
     * @throws IOException if creating any of the listeners failed.
     */
    private void parseProtocols (String protocols)
        throws IOException
    {
        StringTokenizer parser = new StringTokenizer (protocols, ",");
        // Direct mode is used only if every entry is "Direct"; an empty protocol list also leaves
        // it true.
        boolean direct = true;
        String universalName = null;
        ConnectionHandler universalHandler = null;

        while (parser.hasMoreTokens ())
        {
            String token = parser.nextToken ().trim ();

            if (!token.equalsIgnoreCase ("Direct"))
            {
                direct = false;
            } // if

            // "Direct" is looked up like any other entry, so it too needs a handler class or
            // construction fails.
            ConnectionHandler handler = getConnectionHandler (token);

            if (handler != null)
            {
                if (handler.isUniversal ())
                {
                    // Only one universal handler is allowed because it would accept every
                    // connection and hide the others.
                    if (universalHandler == null)
                    {
                        universalHandler = handler;
                        universalName = token;
                    } // if
                    else
                    {
                        throw new EndpointException ("Only one of '" + token +
                            "' and '" + universalName + "' may be specified as " +
                            "tunneling methods, as both " +
                            "will accept ANY connection.");
                    } // else
                } // if
                else
                {
                    handlers.addLast (handler);
                } // else
            } // if
            else
            {
                throw new EndpointException ("Handler for protocol '" + token +
                    "' not found.");
            } // else
        } // while

        if (universalHandler != null)
        {
            // Added last so the specific handlers are checked before the one that accepts
            // anything.
            handlers.addLast (universalHandler);
        } // if

        synchronized (lock)
        {
            if (direct)
            {
                // Binding here means bind errors are thrown from the constructor; in tunnelled
                // mode they arrive through accept().
                socket = new ServerSocket (port, backlog, bindAddr);

                bindAddr = socket.getInetAddress ();
                // A requested port of 0 is replaced by the port actually bound.
                port = socket.getLocalPort ();
            } // if
            else
            {
                // Tunnelled connections are queued by a listening thread
                queue = new LinkedList ();

                thread = new Thread (this);
                // As a daemon, the listening thread does not keep the VM running.
                thread.setDaemon (true);
                thread.start ();
            } // else
        } // synchronized
    } // parseProtocol()


    /**
     * Lazy load the specified ConnectionHandler interface.
     *
     * @param name Connection Handler name.
     *
     * @return Handler for the requested tunneling method or <code>
     *   null</code> if the name is not recognized.
     */
    private static ConnectionHandler getConnectionHandler (String name)
    {
        // Capitalise the method name to build the handler class name
        name = name.substring (0, 1).toUpperCase ()
            + name.substring (1).toLowerCase ();

        // For example "http" gives "com.dormelio.net.http.HttpConnectionHandler". An empty name
        // throws StringIndexOutOfBoundsException from substring above, not null.
        String hPath =
            "com.dormelio.net." + name.toLowerCase () + "." +
            name + "ConnectionHandler";

        Class hClass;

        try
        {
            hClass = Class.forName (hPath);
        }
        catch (ClassNotFoundException ex)
        {
            return null;
        }

        try
        {
            ConnectionHandler handler = (ConnectionHandler)hClass.newInstance ();

            return handler;
        } // try
        catch (Exception ex)
        {
            // Instantiation failures and classes that are not ConnectionHandlers also yield null.
            return null;
        } // catch
    } // getConnectionHandler()


    //-------------------------------------------------------------------------
    // Runnable Implementation

    /**
     * Listening thread for tunnelled connections. Creates the internal socket
     * and waits for incoming connections. Each incoming connection is wrapped
     * as a {@link ProxyEndpoint} and passed to the first connection handler
     * that accepts it; connections no handler accepts are closed.
     */
    public void run ()
    {
        ServerSocket mySocket = null;
        // A local copy, so the thread keeps using this queue after close() clears the field.
        LinkedList myQueue = queue;

        // Check to see if this listener has been closed before it has started.
        if (myQueue == null)
        {
            // close() ran before the thread started, so no socket is opened.
            return;
        } // if

        try
        {
            mySocket = new ServerSocket (port, backlog, bindAddr);

            bindAddr = mySocket.getInetAddress ();
            port = mySocket.getLocalPort ();
        } // try
        catch (IOException ex)
        {
            synchronized (myQueue)
            {
                // A bind failure is queued so the next accept() rethrows it.
                myQueue.addLast (ex);
                myQueue.notifyAll ();
            } // synchronized

            return;
        } // catch

        synchronized (lock)
        {
            if (queue == null)
            {
                // close() ran while the socket was being opened.
                try
                {
                    mySocket.close ();
                } // try
                catch (IOException ex)
                {
                    // Ignore
                } // catch

                return;
            } // if

            tunnelSocket = mySocket;
        } // synchronized

        while (!isClosed ())
        {
            Socket s = null;

            try
            {
                s = mySocket.accept ();
            }
            catch (IOException ex)
            {
                synchronized (myQueue)
                {
                    myQueue.addLast (ex);
                    myQueue.notifyAll ();
                } // synchronized

                synchronized (lock)
                {
                    // After an accept failure the listener counts as closed; later accept() calls
                    // get SocketException.
                    queue = null;
                    thread = null;
                } // synchronized

                break;
            } // catch

            ProxyEndpoint ep = new ProxyEndpoint (s);

            // The first handler whose check passes takes the connection, so list order decides.
            for (Iterator i = handlers.iterator(); i.hasNext(); )
            {
                ConnectionHandler h = (ConnectionHandler)i.next ();

                if (h.check (ep))
                {
                    // Passes on the endpoint instance
                    h.accept (ep, myQueue);

                    // Marks the endpoint as handed to the handler so it is not closed below.
                    ep = null;
                    break;
                } // if
            } // for

            if (ep != null)
            {
                // No handler accepted this connection...close it
                try
                {
                    // Connections that no handler accepts are closed here and never reach
                    // accept().
                    ep.close ();
                } // try
                catch (Throwable ex)
                {
                    // Ignore
                } // catch
            } // if
        } // while
    } // run()


} // EndpointListener
