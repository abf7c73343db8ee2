package com.dormelio.groupware.agenda;

import com.dormelio.compatibility.CThread;
import com.dormelio.groupware.agenda.event.TransferEvent;
import com.dormelio.groupware.agenda.event.TransferListener;
import com.dormelio.jinx.XmitWindow;

import java.io.IOException;
import java.util.zip.CRC32;

import javax.swing.event.EventListenerList;

// ----------------------------------------------------------------------------
/**
 * A transfer operation sends or receives streaming data to or from a resource
 */
public abstract class Transfer
    implements Runnable
{
    // public properties ------------------------------------------------------

    /** Type is an upload */
    public static final int TYPE_UPLOAD = 1;

    /** Type is a download */
    public static final int TYPE_DOWNLOAD = 2;

    /** Object to be transfered */
    private Object object;

    /** Type - upload or download */
    private int type;

    /** Size of the buffer used to read and write data during transfers */
    private int bufferSize = 1024;

    /** Total number of bytes to be transfered */
    private long transferSize = -1;

    /** Total number of bytes transfered so far */
    private long bytesTransfered = 0;

    /** Flow control window limiting the amount of unacknowledged data */
    private XmitWindow window = new XmitWindow(3000L, 1024, 32768);

    /** If the transfer is running */
    private boolean running = false;

    /** If the transfer has been canceled */
    private boolean canceled = false;

    /** List of registered event listeners */
    private EventListenerList listenerList = new EventListenerList();

    // public constructors ----------------------------------------------------

    /**
     * Creates a new Transfer instance.
     *
     * @param object the object being transfered
     * @param type the type of transfer (upload or download)
     */
    public Transfer(Object object, int type)
    {
        // Type is expected to be TYPE_UPLOAD or TYPE_DOWNLOAD; nothing here checks it.
        this.object = object;
        this.type = type;
    }

    // public properties ------------------------------------------------------

    /**
     * Returns the object being transfered.
     *
     * @return the object being transfered
     */
    public Object getObject()
    {
        return object;
    }

    /**
     * Returns the type of transfer (upload or download).
     *
     * @return the transfer type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Sets the size of the buffer used to read and write data during transfers.
     *
     * @param bufferSize the buffer size
     */
    public void setBufferSize(int bufferSize)
    {
        // run() allocates its buffer from this value when it starts, so a change during a transfer
        // applies only from the next start().
        this.bufferSize = bufferSize;
    }

    /**
     * Returns the size of the buffer used to read and write data during
     * transfers.
     *
     * @return the buffer size
     */
    public int getBufferSize()
    {
        return bufferSize;
    }

    /**
     * Sets the total number of bytes to be transfered.
     *
     * @param transferSize the number of bytes to transfer
     */
    public void setTransferSize(long transferSize)
    {
        // run() stops when read() returns -1, not at this size; -1 means unknown.
        this.transferSize = transferSize;
    }

    /**
     * Returns the total number of bytes to be transfered.
     *
     * @return the number of bytes to transfer
     */
    public long getTransferSize()
    {
        return transferSize;
    }

    /**
     * Returns the total number of bytes transfered so far.
     *
     * @return the number of bytes tranfered
     */
    public long getBytesTransfered()
    {
        return bytesTransfered;
    }

    // public methods ---------------------------------------------------------

    /**
     * Start the transfer.
     *
     * @throws IllegalStateException if the transfer is already in progress
     */
    public synchronized void start()
    {
        if (running) {
            throw new IllegalStateException("Transfer is already in progress");
        }
        // Each start resets the byte count and any earlier cancel, so a cancel() made before
        // start() is discarded.
        bytesTransfered = 0;
        canceled = false;
        running = true;
        CThread th = new CThread(this, "Transfer");
        th.setPriority(Thread.NORM_PRIORITY);
        th.start();
    }

    /**
     * Cancels the transfer.
     */
    public void cancel()
    {
        // Takes effect at the next loop check, after the current read(), write() and any window
        // wait have returned.
        canceled = true;
    }

    /**
     * Runs the transfer in a background thread.
     */
    public void run()
    {
        try {
            fireTransferEvent(TransferEvent.TRANSFER_STARTED);

            // checksum for data integrity
            CRC32 crc32 = new CRC32();

            // create a read transfer buffer
            byte[] buf = new byte[bufferSize];
            int bytesRead;

            // canceled is tested before each read, so nothing more is read once a cancel is seen.
            // Only bytesRead bytes are used: if read() returns 300 into a 1024-byte buffer, 300
            // bytes are written, checksummed and counted.
            while (!canceled && (bytesRead = read(buf)) != -1) {
                write(buf, 0, bytesRead);

                crc32.update(buf, 0, bytesRead);
                bytesTransfered += bytesRead;

                // getBytesTransfered() already includes this chunk when listeners hear of it.
                fireTransferEvent(TransferEvent.TRANSFER_DATA);

                // When the window refuses more unacknowledged data, block on waitFor() until an
                // acknowledgement is accepted by the window.
                if (!window.xmit(bytesRead)) {
                    long size;
                    do {
                        size = waitFor();
                    } while (!window.ack((int) size));
                }
            }

            try {
                // close() runs on both normal and canceled ends, before completed() or canceled();
                // a failed close does not stop completed() from running.
                close();
            } catch (IOException ex) {
                // ignore close exceptions -- we're bailing
            }

            // A cancel that arrives after read() returned -1 is still reported as canceled.
            if (canceled) {
                canceled();
                fireTransferEvent(TransferEvent.TRANSFER_CANCELED);
            } else {
                // The checksum covers every byte that was passed to write().
                completed(crc32.getValue());
                fireTransferEvent(TransferEvent.TRANSFER_FINISHED);
            }
        } catch (IOException ex) {
            // Also reached when completed() or canceled() throws; error() runs before listeners
            // are told.
            error(ex);
            fireTransferEvent(TransferEvent.TRANSFER_ERROR);
        } finally {
            // cleanup() runs on every exit, after running is cleared, including unchecked
            // exceptions that skip the events above.
            running = false;
            cleanup();
        }
    }

    // abstract methods -------------------------------------------------------

    /**
     * Reads the next available data from the source (upload or download).
     * Implemented by subclasses and often uses an input stream. This method
     * may wait if necessary for data to become available.
     *
     * <p>This is a blocking call.</p>
     *
     * @param buf buffer to fill with data
     * @return the number of bytes read, or -1 when all data has been read
     * @throws IOException if a read or transfer error occurs
     */
    public abstract int read(byte[] buf)
        throws IOException;

    /**
     * Writes the next available data to the destination (upload or download).
     * Implemented by subclasses and often uses an output stream.
     *
     * <p>This is a blocking call.</p>
     *
     * @param buf the data received
     * @param offset the starting offset in the buffer
     * @param length the number of bytes to write
     * @throws IOException if a write or transfer error occurs
     */
    public abstract void write(byte[] buf, int offset, int length)
        throws IOException;

    /**
     * Waits for any asynchronous transfer to complete. On return, returns the
     * number of bytes acknowledged. Used to wait for acknowledgements when the
     * transmit window is full.
     *
     * <p>This is a blocking call.</p>
     *
     * @return the number of bytes transfered
     */
    public abstract long waitFor();

    /**
     * Completes transfer of data. Closes streams and does any additional clean up
     * that may be required when the data has been completely transfered.
     *
     * @throws IOException on error
     */
    public abstract void close()
        throws IOException;

    /**
     * If finalization of data is required, perform it here, after the data has
     * been completely transfered.
     *
     * @param crc32 the calculated CRC32 checksum on the data
     * @throws IOException on error
     */
    public abstract void completed(long crc32)
        throws IOException;

    /**
     * Cleans up after a canceled transfer. This includes deleting any temporary
     * files or other resources owned by the transfer. Note that close() has
     * already been called before this method.
     *
     * @throws IOException on error
     */
    public abstract void canceled()
        throws IOException;

    /**
     * Handles an exception during the transfer operation.
     *
     * @param ex the exception that occured.
     */
    public abstract void error(IOException ex);

    /**
     * Cleans up after the transfer has ended.
     */
    public abstract void cleanup();

    // progress listener handling ---------------------------------------------

    /**
     * Adds a transfer listener.
     *
     * @param l the listener to add
     */
    public void addTransferListener(TransferListener l)
    {
        listenerList.add(TransferListener.class, l);
    }

    /**
     * Removes a transfer listener.
     *
     * @param l the listener to remove
     */
    public void removeTransferListener(TransferListener l)
    {
        listenerList.remove(TransferListener.class, l);
    }

    /**
     * Notifies all listeners that have registered interest for notification on this
     * event type.
     *
     * @param eventID the TransferEvent ID
     */
    protected void fireTransferEvent(final int eventID)
    {
        TransferEvent e = new TransferEvent(this, eventID);
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // The list holds class and listener pairs walked from the end, so the listener added
            // last is notified first, on the thread that fires the event.
            if (listeners[i] == TransferListener.class) {
                TransferListener l = (TransferListener) listeners[i + 1];
                switch (eventID) {
                    case TransferEvent.TRANSFER_STARTED:
                        l.transferStarted(e);
                        break;

                    case TransferEvent.TRANSFER_DATA:
                        l.transferData(e);
                        break;

                    case TransferEvent.TRANSFER_FINISHED:
                        l.transferFinished(e);
                        break;

                    case TransferEvent.TRANSFER_CANCELED:
                        l.transferCanceled(e);
                        break;

                    case TransferEvent.TRANSFER_ERROR:
                        l.transferError(e);
                        break;
                }
            }
        }
    }
}
