package com.dormelio.groupware.agenda;

import com.dormelio.groupware.agenda.event.TransferEvent;
import com.dormelio.groupware.agenda.event.TransferListener;
import com.dormelio.jinx.XmitWindow;
import com.dormelio.util.WorkerThread;

import java.io.IOException;
import java.util.zip.CRC32;

import javax.swing.event.EventListenerList;

/**
 * An abstraction of a file transfer that does all of the heavy liftling of tracking how many bytes
 * are transfered and invoking the callbacks.  The subclasses need only implement how to read,
 * write, and close the underlying streams.
 */
public abstract class Transfer implements Runnable
{
    /**
     * Type codes returned by getType(). They are stored as given and never checked or used by the
     * transfer loop.
     */
    public static final int TYPE_UPLOAD = 1;
    public static final int TYPE_DOWNLOAD = 2;

    private Object object;
    private int type;
    private int bufferSize = 1024;
    /**
     * Stays -1 until setTransferSize is called. run() never reads it, so a subclass or listener
     * may set it at any time.
     */
    private long transferSize = -1;
    private long bytesTransfered = 0;

    private XmitWindow window = new XmitWindow(4 * 750, 1024, 32768);
    private boolean running = false;
    private boolean canceled = false;

    private EventListenerList listenerList = new EventListenerList();

    public Transfer(Object object, int type)
    {
        this.object = object;
        this.type = type;
    }

    public Object getObject()
    {
        return object;
    }

    public int getType()
    {
        return type;
    }

    public void setBufferSize(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    public void setTransferSize(long transferSize)
    {
        this.transferSize = transferSize;
    }

    public long getTransferSize()
    {
        return transferSize;
    }

    public long getBytesTransfered()
    {
        return bytesTransfered;
    }

    /**
     * Resets the byte count and the cancel flag, so one Transfer can be run again after an earlier
     * run ends. Throws while a run is in progress. The work happens in run() on a new
     * WorkerThread.
     */
    public synchronized void start()
    {
        if (running)
        {
            throw new IllegalStateException("Transfer is already in progress");
        }
        bytesTransfered = 0;
        canceled = false;
        running = true;
        WorkerThread th = new WorkerThread(this, "Transfer");
        th.start();
    }

    /**
     * This only sets a flag. The loop checks it before each read, so the chunk in hand is still
     * written before close(), canceled() and TRANSFER_CANCELED follow.
     */
    public void cancel()
    {
        canceled = true;
    }

    /**
     * Events come in this order: TRANSFER_STARTED, then one TRANSFER_DATA per chunk, then one of
     * FINISHED, CANCELED or ERROR. If completed() or canceled() throws IOException, ERROR is fired
     * instead of the outcome event. cleanup() runs in every case.
     */
    public void run()
    {
        try
        {
            fireTransferEvent(TransferEvent.TRANSFER_STARTED);

            CRC32 crc32 = new CRC32();
            int bytesRead;
            // Sized once per run, so setBufferSize takes effect only at the next start().
            byte[] buf = new byte[bufferSize];
            while (!canceled && (bytesRead = read(buf)) != -1)
            {
                write(buf, 0, bytesRead);

                // The checksum covers exactly the bytes passed to write, in order, and is handed
                // to completed().
                crc32.update(buf, 0, bytesRead);

                // Counted after the write, so getBytesTransfered already includes this chunk when
                // TRANSFER_DATA fires.
                bytesTransfered += bytesRead;
                fireTransferEvent(TransferEvent.TRANSFER_DATA);

                // When the window refuses this chunk, the transfer thread blocks in waitFor()
                // until ack() accepts a size. No further read happens before that, and cancel() is
                // not seen during the wait.
                if (!window.xmit(bytesRead))
                {
                    // the transmit window is full; wait for an acknowledgement
                    long size = waitFor();
                    while (!window.ack((int) size))
                    {
                        // keep waiting until the window accepts an acknowledgement
                        size = waitFor();
                    }
                }
            }

            // Streams are closed before completed() or canceled() is called. A failure to close is
            // dropped only after a cancel, so the cancel is still reported; otherwise it is an error.
            try
            {
                close();
            }
            catch (IOException e1)
            {
                if (!canceled)
                {
                    throw e1;
                }
            }

            if (canceled)
            {
                canceled();
                fireTransferEvent(TransferEvent.TRANSFER_CANCELED);
            }
            else
            {
                completed(crc32.getValue());
                fireTransferEvent(TransferEvent.TRANSFER_FINISHED);
            }
        }
        catch (IOException e)
        {
            error(e);
            fireTransferEvent(TransferEvent.TRANSFER_ERROR);
        }
        finally
        {
            // running is cleared before cleanup(), so start() is accepted again from within
            // cleanup().
            running = false;
            cleanup();
        }
    }

    /**
     * Reads some data from the input stream into an array in memory.
     * <p>
     * @param buf bytes to store the new data read
     * @return the number of bytes read from the input source
     * @throws IOException on any I/O error
     */
    public abstract int read(byte[] buf)
            throws IOException;

    /**
     * Writes some data from an array to the output stream.
     * <p>
     * @param buf the source for the new data to be written
     * @param offset offset within the set to read bytes
     * @param length length of data to write
     * @throws IOException on any I/O error
     */
    public abstract void write(byte[] buf, int offset, int length)
            throws IOException;

    /**
     * Blocks until an acknowledgement is available.
     * <p>
     * @return the size to acknowledge in the transmit window
     */
    public abstract long waitFor();

    /**
     * Closes this transfer, closing I/O streams as needed.
     * <p>
     * @throws IOException on any I/O error
     */
    public abstract void close()
            throws IOException;

    /**
     * Called when this transfer has successfully completed, so the I/O streams can be closed and any
     * other cleanup can happen.
     * <p>
     * @param checksum the checksum of the data read during this transfer
     * @throws IOException on any I/O error
     */
    public abstract void completed(long checksum)
            throws IOException;

    /**
     * Called when this transfer has been cancelled, so the I/O streams can be closed and any other
     * cleanup can happen.
     * <p>
     * @throws IOException on any I/O error
     */
    public abstract void canceled()
            throws IOException;

    /**
     * Called when the transfer cannot complete because of an IO error.  Any stream, byffer, or other
     * cleanup items should occur here.
     * <p>
     * @param ex the exception that caused the error
     */
    public abstract void error(IOException ex);

    /**
     * Called to release any transfer resources.  This is called when the file transfer ends,
     * regardless of whether it completes successfully, gets cancelled, or has an error.
     */
    public abstract void cleanup();

    /**
     * Adds the specified transfer listener to receive transfer events from this transfer.
     * <p>
     * @param l the transfer listener
     */
    public void addTransferListener(TransferListener l)
    {
        listenerList.add(TransferListener.class, l);
    }

    /**
     * Removes the specified transfer listener so that it no longer receives transfer events from
     * this transfer.
     * <p>
     * @param l the transfer listener
     */
    public void removeTransferListener(TransferListener l)
    {
        listenerList.remove(TransferListener.class, l);
    }

    /**
     * Fires an transfer event to all listeners.
     * <p>
     * @param eventID the event type
     */
    protected void fireTransferEvent(int eventID)
    {
        TransferEvent e = new TransferEvent(this, eventID);

        Object[] ls = listenerList.getListenerList();

        // EventListenerList keeps (class, listener) pairs in one array. Stepping back two at a
        // time from the end notifies the most recently added listener first.
        for (int i = ls.length - 2; i >= 0; i -= 2)
        {
            if (ls[i] == TransferListener.class)
            {
                TransferListener l = (TransferListener) ls[i + 1];
                // An event id outside the five TransferEvent codes reaches no listener.
                switch (eventID)
                {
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
