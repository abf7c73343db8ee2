/*
 * Runs one item load on a background daemon thread. A subclass opens its source, sets the length
 * and supplies data chunk by chunk through read. start drives the steps in order: open, the
 * listener checks, chunked copying into a StreamCache, and close. Replies go back through the
 * TransferLibrary as OK or error messages, tagged with the notify address and the request
 * sequence. The shared lock object serialises startingLoad calls and cache writes with other code
 * that uses the same lock.
 */
package com.dormelio.groupware.transfer;

import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.WorkerThread;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractLoader {

    /**
     * Request sequence sent with replies; reportError sets it to -1 and reportOK to 0, so after
     * any reply it no longer holds the original request number.
     */
    private int seq = -1;
    private int id;
    /**
     * Used as the notify address when the seven-argument constructor leaves it unset.
     */
    private short notify = -32767;
    private String mime = "application/octet-stream";
    private String name;
    /**
     * Stays -1 until a subclass calls setLength, normally inside open.
     */
    private long length = -1L;
    private BigInteger auth;
    private Thread thread;
    private Object lock;
    /**
     * Null until open succeeds on the worker thread, so reportError aborts a cache only once
     * loading has begun.
     */
    private StreamCache cache = null;
    private I18n i18n = new I18n(this);
    private Map attrs;

    protected LoaderListener listener = null;
    protected TransferLibrary lib = null;

    protected AbstractLoader(int seq, String nm, int id, Map attrs,
                             Object lock, LoaderListener listener, TransferLibrary lib,
                             short notify)
    {
        this.seq = seq;
        this.name = nm;
        this.id = id;
        // Copies the caller's map so its later changes don't affect this loader; a null map makes
        // this throw NullPointerException.
        this.attrs = new HashMap(attrs);
        this.lock = lock;
        this.listener = listener;
        this.lib = lib;
        this.notify = notify;
    }

    protected AbstractLoader(int seq, String nm, int id, Map attrs,
                             Object lock, LoaderListener listener, TransferLibrary lib)
    {
        this.seq = seq;
        this.name = nm;
        this.id = id;
        this.attrs = new HashMap(attrs);
        this.lock = lock;
        this.listener = listener;
        this.lib = lib;
    }

    protected void setName(String nm)
    {
        this.name = nm;
    }

    /**
     * Returning false ends the load without any reply; a thrown IOException is reported as
     * Transfer.cantConnect. Must call setLength before returning true, because start sizes the
     * cache and counts chunks from getLength.
     */
    protected abstract boolean open() throws IOException;

    protected abstract void close();

    /**
     * Returning false stops the chunk loop at once; implementations report their own errors.
     */
    protected abstract boolean read(ProtocolBuffer buf, int nBytes);

    public void reportError(String msg, String details)
    {
        reportError(new I18nMessage(TransferLibrary.class,
                msg, name, details));
    }

    public void reportError(I18nMessage msg)
    {
        // The error reply goes out first, then seq is cleared and any cache stream is aborted with
        // a null buffer.
        lib.sendError(notify, seq, msg);
        seq = -1;
        if (cache != null) {
            cache.streamAbort(StreamEvent.getInstance(this, id, null));
        }
    }

    public void reportOK()
    {
        lib.sendOK(notify, seq, id);
        seq = 0;
    }

    public String getName()
    {
        return name;
    }

    protected void setLength(long len)
    {
        length = len;
    }

    public long getLength()
    {
        return length;
    }

    protected void setMimeType(String type)
    {
        mime = type;
    }

    public String getMimeType()
    {
        return mime;
    }

    public void setAuth(BigInteger auth)
    {
        this.auth = auth;
    }

    public BigInteger getAuth()
    {
        return auth;
    }

    public short getNotifyAddress()
    {
        return notify;
    }

    public int getFID()
    {
        return id;
    }

    public int getRequestID()
    {
        return seq;
    }

    /**
     * Returns at once; all work runs on the worker thread, and start itself never calls reportOK.
     */
    public void start()
    {
        class Loader implements Runnable
        {
            public void run()
            {
                try {
                    long length;

                    try {
                        // The finally block still runs here, so close runs even when open
                        // declines.
                        if (!open()) {
                            return;
                        }

                        length = getLength();
                        // The local copy of the length is counted down; getLength keeps the full
                        // size.
                        cache = new StreamCache(id, length);
                    }
                    catch (IOException ex) {
                        String msg = ex.getMessage();

                        // Some exceptions carry no message, so toString is used instead to give
                        // the error detail a value.
                        if (msg == null) {
                            msg = ex.toString();
                        }

                        reportError("Transfer.cantConnect", msg);
                        // close runs here and again in the finally block, so subclasses must allow
                        // a second call.
                        close();
                        return;
                    }

                    boolean abort;

                    synchronized (lock) {
                        abort = !listener.startingLoad(AbstractLoader.this);
                    }

                    if (abort) {
                        close();
                        return;
                    }

                    // Unlike startingLoad, mayTransmit is called without holding the lock.
                    abort = !listener.mayTransmit(AbstractLoader.this);

                    if (abort) {
                        close();
                        return;
                    }

                    // A length of 0, or -1 when never set, skips the loop. For 1234 bytes the
                    // chunks are 500, 500 and 234.
                    while (length > 0L) {
                        ProtocolBuffer buf = ProtocolBuffer.getInstance();

                        // Data is read in chunks of at most 500 bytes.
                        int nBytes = 500;

                        if (length < 500L) {
                            nBytes = (int) length;
                        }

                        if (read(buf, nBytes)) {
                            length -= nBytes;

                            synchronized (lock) {
                                // Here this is the Loader runnable, not the AbstractLoader, so it
                                // becomes the event source.
                                cache.streamingData(StreamEvent.getInstance(this,
                                        id, buf));
                            }
                        } else {
                            // A failed read drops the remaining count to end the loop; the bytes
                            // already cached stay.
                            length = 0L;
                        }
                    }
                }
                finally {
                    close();
                }
            }
        }

        thread = new WorkerThread(new Loader(), "Transfer Loader " + id);
        // As a daemon thread the loader does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public StreamCache getCache()
    {
        return cache;
    }

    public Map getAttributes()
    {
        return attrs;
    }
}
