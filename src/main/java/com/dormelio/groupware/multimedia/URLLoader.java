package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.platform.Platform;
import com.dormelio.util.LightweightTimer;

import java.awt.Component;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * {@code URLLoader} is a subclass of {@link AbstractLoader} that sources
 * data from a {@link URL}.
 */
public class URLLoader
    extends AbstractLoader
{
    /** The URL being loaded */
    private URL url;

    /** The connection to the URL */
    private URLConnection connection = null;

    /** The open stream to load from */
    private DataInputStream stream = null;

    /** A timer used to implement a timeout value */
    private LightweightTimer timeout = null;

    /** A state based on I/O completion versus timeout */
    private byte state = ST_IDLE;

    /**
     * Delay handed to the timer in open(); if the state has not reached ST_CONNECTED when it
     * fires, timeout() reports an error.
     */
    private static final long TIMEOUT = 15000L;

    // Loader states used to handle time-outs and messages
    private static final byte ST_IDLE = 0;
    /**
     * ST_OPENING means the timer is armed and the connection attempt is running. ST_TIMEOUT means
     * the timer won, so open() gives up quietly. ST_CONNECTED means open() won, so a late timer
     * does nothing.
     */
    private static final byte ST_OPENING = 1;
    private static final byte ST_TIMEOUT = 2;
    private static final byte ST_CONNECTED = 3;

    public URLLoader(int id, Object lock, URL url, LoaderListener listener,
        Channel channel, short notify)
            throws IOException
    {
        super(url.toString(), id, lock, listener, channel, notify);
        setup(url);
    }

    public URLLoader(int id, Object lock, URL url, LoaderListener listener,
        Component parent)
            throws IOException
    {
        super(url.toString(), id, lock, listener, parent);
        setup(url);
    }

    /**
     * Returns false only when the timeout won the race; timeout() has then already reported the
     * error. A genuine failure, including an HTTP status of 400 or above, is thrown instead.
     */
    protected boolean open()
        throws IOException
    {
        timeout = new LightweightTimer(new Runnable()
        {
            public void run()
            {
                timeout();
            }
        });

        long length;
        String type;

        try
        {
            try
            {
                synchronized (this)
                {
                    // Schedule a timeout check, then open the connection
                    timeout.scheduleIn(TIMEOUT);
                    // The timer is scheduled and the state is set under the same lock timeout()
                    // takes. A timer that fires early therefore waits, and it always sees
                    // ST_OPENING rather than ST_IDLE.
                    state = ST_OPENING;
                }

                connection = url.openConnection();

                if (connection instanceof HttpURLConnection)
                {
                    HttpURLConnection hc = (HttpURLConnection) connection;
                    int code = hc.getResponseCode();

                    // Statuses below 400 fall through and their body is read as content.
                    if (code >= 400)
                        throw new IOException(code + ": "
                            + hc.getResponseMessage());
                }

                // Get information useful to the caller
                length = connection.getContentLength(); // -1 if not known

                // Split off any MIME parameters from the reported type string
                type = connection.getContentType();
                // For example, "text/html; charset=UTF-8" becomes "text/html". A ';' in the first
                // position is not split off.
                int semi = (type == null) ? -1 : type.indexOf(';');

                if (semi > 0)
                    type = type.substring(0, semi);

                // When the reported type is missing or generic, do a reverse
                // lookup from the file name to get a better type.
                if ((type == null) || type.equals("text/plain")
                            || type.equals("application/octet-stream"))
                {
                    String file = url.getFile();
                    // The query is dropped, so "/media/clip.mpg?x=1" is looked up as
                    // "/media/clip.mpg".
                    int q = file.lastIndexOf('?');

                    if (q != -1)
                        file = file.substring(0, q);

                    String guess = Platform.getMimeType(file);

                    if (guess != "application/octet-stream")
                        type = guess;
                }
            }
            catch (IOException ex)
            {
                // Check to see that this IOException did not result from the
                // connection attempt aborting due to a time-out.
                boolean rethrow;

                synchronized (this)
                {
                    // Any state other than ST_OPENING means timeout() has already run. The
                    // exception is then taken to come from the aborted attempt.
                    rethrow = (state == ST_OPENING);
                }

                if (rethrow)
                    throw ex; // a genuine I/O failure
                else
                    return false; // the timeout has already been reported
            }
        }
        finally
        {
            // Remove the timer whatever the outcome of the connection attempt
            timeout.cancel();
        }

        // If the timeout occurred at about the same time as the response,
        // assume the timeout came first and don't open the stream.
        synchronized (this)
        {
            if (state == ST_TIMEOUT)
                return false;
            else
                state = ST_CONNECTED;
        }

        // Open the stream for this URL
        stream = new DataInputStream(connection.getInputStream());

        // Set up to report connection status
        setLength(length);
        setMimeType(type);
        return true;
    }

    /**
     * {@code timeout} is called if the connection to the source URL does not
     * occur within a specified time interval. Unless the connection has been
     * made, it marks the loader as timed out and reports an error.
     */
    final void timeout()
    {
        synchronized (this)
        {
            // A timer that fires after open() has connected is ignored.
            if (state == ST_CONNECTED)
                return;
            else
                state = ST_TIMEOUT;
        }

        // Reported outside the lock.
        reportError("Multimedia.timedOut", "");
    }

    protected void close()
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            // Suppress errors during close
            catch (Throwable ignored)
            {
            }

            stream = null;
            connection = null; // allow GC
        }
    }

    // Records the URL to load from.
    private void setup(URL url)
        throws IOException
    {
        this.url = url;
    }

    protected boolean read(ProtocolBuffer buf, int nBytes)
    {
        try
        {
            // Fills buf from offset 0. A failure is reported here, so the caller only needs the
            // false result.
            buf.readFrom(stream, 0, nBytes);
            return true;
        }
        catch (IOException ex)
        {
            reportError("AbstractLoader.readError", ex.toString());
            return false;
        }
    }
}
