package com.dormelio.groupware.multimedia.module;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointListener;
import com.dormelio.util.WorkerThread;

import java.awt.Component;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Local HTTP server that serves multimedia data to the browser in the
 * client session.
 */
public class MediaServer implements Runnable
{
    /** Client-side multimedia library. */
    private ClientMediaLibrary lib = null;

    /** Listener for incoming connections. */
    private EndpointListener listener = null;

    /** Worker thread for the web server. */
    private Thread thread = null;

    /** Component whose size is used to lay out wrapper pages. */
    private Component comp = null;
    
    /**
     * True from the thread start until run has taken its copy of the listener. start and stop both
     * wait on it, so stop never overlaps a starting run.
     */
    private boolean starting = false;


    /**
     * Creates a new object that will run an asynchronous server when the
     * start method is called.
     *
     * @param mLib library containing loaded multimedia items.
     */
    public MediaServer(ClientMediaLibrary mLib)
    {
        lib = mLib;
    }



    /**
     * Sets the component whose size is used to lay out wrapper pages.
     *
     * @param comp component whose size is used to lay out wrapper pages
     */
    public void setComponent(Component comp)
    {
        this.comp = comp;
    }



    /**
     * Starts the local media server on a system-chosen port.
     *
     * @return local port the server is listening on, or 0 if it was
     * already running
     */
    public int start() throws IOException
    {
        int port = 0;
        
        synchronized (this) {
            if (thread == null) {
                InetAddress loopback;

                try {
                    // Only the loopback address is bound, so only local processes can connect. The
                    // literal address is used if the name lookup fails.
                    loopback = InetAddress.getByName("localhost");
                } catch (Throwable t) {
                    loopback = InetAddress.getByName("127.0.0.1");
                }

                // Port 0 lets the system pick the port, which is read back below.
                listener = new EndpointListener("direct", 0, 50, loopback);
                thread = new WorkerThread(this, "Media Server");
                thread.setDaemon(true);
                thread.start();
                port = listener.getLocalPort();
                
                starting = true;
                
                // Waits until run has copied the listener, then returns the port. A result of 0
                // means the server was already running.
                while (starting) {
                    try {
                        wait();
                    } catch (InterruptedException ix) {
                        // Ignore
                    }
                }
            }
        }

        return port;
    }



    /**
     * Stops any currently running server.
     */
    public void stop()
    {
        synchronized (this) {
            while (starting) {
                try {
                    wait();
                } catch (InterruptedException ix) {
                    // Ignore
                }
            }
            
            if (thread != null) {
                // run checks its interrupt flag between accepts. Clearing the field here does not
                // affect run's own copy of the listener.
                thread.interrupt();
                thread = null;
                listener = null;
            }
        }
    }



    /**
     * Determines if the local server is currently running.
     *
     * @return true if the server is running, false if it is
     * stopped.
     */
    public boolean isRunning()
    {
        synchronized (this) {
            return listener != null;
        }
    }



    /**
     * Returns the local port the server is listening on.
     *
     * @return port the server is listening on.
     */
    public int getPort()
    {
        int port = 0;

        synchronized (this) {
            if (listener != null)
                port = listener.getLocalPort();
        }

        return port;
    }



    /**
     * Main entry point for the local web server.  It accepts connections on
     * the listener socket and hands each one to a request processor.
     */
    public void run()
    {
        EndpointListener listener;

        synchronized (this) {
            // A local copy, so stop clearing the field does not affect this loop.
            listener = this.listener;
            starting = false;
            notifyAll();
        }

        while (!Thread.interrupted()) {
            try {
                Endpoint ep = listener.accept();

                // Each processor starts its own thread, so accept resumes at once.
                new MediaRequestProcessor(lib, comp, ep);
            } catch (IOException ex) {
                break;
            }
        }

        synchronized (this) {
            // If the field still holds this listener, the loop ended on an accept failure rather
            // than a stop, so stop is called to clear the state. The lock is already held, and
            // Java locks can be re-entered.
            if (this.listener == listener)
                stop();
        }

        listener.closeForce();
    }
}
