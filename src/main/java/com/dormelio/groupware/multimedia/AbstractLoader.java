package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import javax.swing.JOptionPane;

/**
 * This class implements a base loader which creates a new thread in which to
 *  retrieve a media stream.  Here we define a set basis for progress
 *  reporting, build a cache, and perform maintenance like closing
 *  connections.
 *<p>
 * We have left the actual data retrieval up to the subclasses.
 *
 */
abstract public class AbstractLoader {

    /**
     * Caller-supplied lock. The loader thread holds it around listener.startingLoad and around
     * every cache.streamingData call, so those steps happen in one order with respect to other
     * holders of the same lock.
     */
    private Object lock;    // lock for synchronization

    private String name;    // name of the file (not the entire path)

    private int id;     // ID to identify the loader

    /**
     * Stays null until the loader thread has opened the source. Both getCache() and reportError()
     * can therefore see null.
     */
    private StreamCache cache = null;   // where the data goes

    private Thread thread;  // runs the loader

        // Jinx channel output Channel, if this is a push

    private Channel chnl = null;

        // Worker address, if any

    private short notify = (short) -32767;

        // GUI parent (if we are loading in stand alone mode)

    private Component parent = null;

        // I18n -- make them pretty!

    private I18n i18n = new I18n(this);

        // total length

    private long length = -1;

        // MIME type

    private String mime = "application/octet-stream";

    private LoaderListener listener = null;

    // authorization code

    private BigInteger auth;


    /**
     * Create a new loader for the specified file.  Errors are reported
     *  over the specified channel to the notify address.
     */
    protected AbstractLoader(String nm, int id, Object lock, LoaderListener listener,
                             Channel chnl, short notify) {
        this.name = nm;
        this.id = id;
        this.lock = lock;
        this.listener = listener;
        this.chnl = chnl;
        this.notify = notify;
    }

    /**
     * Create a new loader for the specified file.  When we analyze and load
     *  the file, we will create a StreamCache and given the LoaderListener
     *  object a pointer to it so that it can manage the actual loading.
     *  We use the specified parent Component for error messages.
     */
    protected AbstractLoader(String nm, int id, Object lock, LoaderListener listener,
                             Component parent) {
        this.name = nm;
        this.id = id;
        this.lock = lock;
        this.listener = listener;
        this.parent = parent;
    }

    abstract protected boolean open() throws IOException;
    abstract protected void close();
    abstract protected boolean read(ProtocolBuffer buf, int nBytes);

    /**
     * Errors go one of three ways. A worker with a channel sends LIB_ERROR to the notify address;
     * a standalone loader with a parent shows a dialog; otherwise the error is only logged. If
     * encoding the message fails, the method logs and returns without aborting the cache.
     */
    public void reportError(String msg, String details) {
        if (chnl != null) {
                // We're a worker, so send a failure message
            ChannelDataEvent        e;
            DataOutputStream        str;

            e = ChannelDataEvent.getInstance(this, notify, MultimediaProtocol.LIB_ERROR);
            str = e.write();
            try {
                // Field order must match the LIB_ERROR layout: message key, file name, details.
                str.writeUTF(msg);
                str.writeUTF(name);
                str.writeUTF(details);
                str.close();
            } catch (IOException ex) {
                Debug.exception(this, "reportError", ex, true);
                return;
            }
            chnl.onChannelData(e);
        } else if (parent != null) {
            JOptionPane.showMessageDialog(parent,
                i18n.getString(msg, name, details),
                i18n.getString("AbstractLoader.errorTitle"),
                JOptionPane.ERROR_MESSAGE);
        } else {
            Debug.error(this, "reportError",
                i18n.getString(msg, name, details));
        }
        // Ends the stream for cache consumers. The event carries no buffer.
        if (cache != null)
            cache.streamAbort(StreamEvent.getInstance(this, id, null));
    }

    // Retrieve the name of this media

    public String getName()
    {
        return name;
    }

    // Set the length of the media stream

    protected void setLength(long len)
    {
        length = len;
    }

    // Retrieve the length of the media stream

    public long getLength()
    {
        return length;
    }

    // Set the MIME type of the media stream

    protected void setMimeType(String type)
    {
        mime = type;
    }

    // Retrieve the MIME type of the media stream

    public String getMimeType()
    {
        return mime;
    }

    // set the authorization code

    public void setAuth(BigInteger auth)
    {
        this.auth = auth;
    }

    // retrieve the authorization code

    public BigInteger getAuth()
    {
        return auth;
    }

    // retrieve the notification (destination) address

    public short getNotifyAddress()
    {
        return notify;
    }

    /**
     * Start a thread to read the file information and cache the data in the
     * separate thread.  An IOException from open() is reported through
     * reportError().
     */
    public void start() throws IOException
    {
        // Steps run in this order: open, size the cache from the length open() set, ask the
        // listener, then copy the data. If open() returns false nothing is loaded, but finally
        // still calls close().
        class Loader implements Runnable {
            public void run() {
                try {
                    if (open()) {
                        long length;
                        boolean aborted;

                        length = getLength();
                        // The cache is built before startingLoad, so getCache() already returns it
                        // while the listener decides. A length of -1 (never set) gives a cache of
                        // that length.
                        cache = new StreamCache(id, length);
                        synchronized (lock) {
                            // A false from startingLoad cancels the load before any data is read.
                            aborted = !listener.startingLoad(AbstractLoader.this);
                        }
                        if (aborted) {
                            close();
                            return;
                        }
                        // A length of zero or less reads nothing. For example, 1200 bytes are read
                        // as chunks of 500, 500 and 200.
                        while (length > 0) {
                            ProtocolBuffer buf;
                            int nBytes = 500;

                            buf = ProtocolBuffer.getInstance();
                            // The last chunk shrinks to the remainder. The cast cannot overflow
                            // because length is under 500 here.
                            if (length < 500)
                                nBytes = (int) length;
                            // A failed read ends the loop without aborting the cache here.
                            // FileLoader.read reports the error itself.
                            if (read(buf, nBytes)) {
                                length -= nBytes;
                                synchronized (lock) {
                                    cache.streamingData(StreamEvent.getInstance(this, id, buf));
                                }
                            } else
                                length = 0;
                        }
                    }
                } catch (IOException ex) {
                    // Some IOExceptions have no message, so toString() supplies the details text.
                    String msg = ex.getMessage();
                    if (msg == null)
                        msg = ex.toString();
                    reportError("Multimedia.cantConnect", msg);
                    close();
                } finally {
                    // close() runs on every path, and twice after an IOException. Subclass close()
                    // must tolerate repeated calls.
                    close();
                }
            }
        }

        // The stream id in the thread name tells loader threads apart.
        thread = new Thread(new Loader(),
            "MM Loader "+id);
        thread.start();
    }

    /**
     * Retrieve the cache
     */
    public StreamCache getCache()
    {
        return cache;
    }
}
