/*
 * Implements SharedTransferClient by delegating each call to the TransferLibrary in lib, which
 * must be set before any method is used. Add and remove come in two forms. The listener forms
 * return a request id at once and report the outcome later. The blocking forms pass a Result
 * listener to the same calls and wait until the library reports a uid or an exception.
 */
package com.dormelio.groupware.transfer;

import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import com.dormelio.util.I18nMessage;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractTransferClient
    implements SharedTransferClient
{

    protected TransferLibrary lib;

    public Object getLock()
    {
        return lib.getLock();
    }

    public int size()
    {
        return lib.size();
    }

    public Iterator iterator()
    {
        return lib.iterator();
    }

    public FileTransferItem getItem(int id)
    {
        return lib.get(id);
    }

    /**
     * Blocks until the library reports the new item's uid, then looks the item up by that uid.
     */
    public FileTransferItem addItem(File f, Map attrs)
        throws FileTransferException
    {
        Result result = new Result();

        addItem(f, attrs, result);

        int uid = result.waitFor();

        return lib.get(uid);
    }

    public FileTransferItem addItem(URL u, Map attrs)
        throws FileTransferException
    {
        Result result = new Result();

        addItem(u, attrs, result);

        int uid = result.waitFor();

        return lib.get(uid);
    }

    /**
     * Blocks until the removal completes or fails; the uid reported on completion is ignored.
     */
    public void removeItem(int id)
        throws FileTransferException
    {
        Result result = new Result();

        removeItem(id, result);
        result.waitFor();
    }

    public int addItem(File f, Map attrs, FileTransferRequestListener lst)
    {
        return lib.load(f, attrs, lst);
    }

    public int addItem(URL u, Map attrs, FileTransferRequestListener lst)
    {
        return lib.load(u, attrs, lst);
    }

    public int removeItem(int id, FileTransferRequestListener lst)
    {
        return lib.remove(id, lst);
    }

    /**
     * Asks the server to change attributes of a library item.
     *
     * @param id    the item to change
     * @param attrs the new attribute values
     * @param lst   listener notified of the outcome
     * @return the request identifier
     */
    public int setItemAttributes(int id, Map attrs, FileTransferRequestListener lst)
    {
        return lib.setAttributes(id, attrs, lst);
    }

    /**
     * Each STATUS_PERCENT value is narrowed to a byte, so values above 127 wrap around; for
     * example 50 stays 50.
     */
    public byte[] getStatusThresholds()
    {
        byte[] pct = new byte[TransferProtocol.STATUS_PERCENT.length];

        for (int i = 0; i < pct.length; i++) {
            pct[i] = (byte) TransferProtocol.STATUS_PERCENT[i];
        }

        return pct;
    }

    public void addFileTransferListener(FileTransferListener lst)
    {
        lib.addFileTransferListener(lst);
    }

    public void removeFileTransferListener(FileTransferListener lst)
    {
        lib.removeFileTransferListener(lst);
    }

    /**
     * Waits for the outcome of a single transfer request.
     */
    protected class Result
        implements FileTransferRequestListener
    {
        /**
         * A non-null exception wins over id in waitFor, even if both get set.
         */
        public FileTransferException ex = null;
        /**
         * -1 means no result yet; waitFor treats any uid of 0 or more as completion.
         */
        public int id = -1;

        public Result()
        {
        }

        public void notifyComplete(int req, int uid)
        {
            // Both the field update and notify happen under the monitor that waitFor waits on, so
            // the waiter sees the new value when it wakes.
            synchronized (this) {
                id = uid;
                notify();
            }
        }

        public void notifyException(int req, FileTransferException ex)
        {
            synchronized (this) {
                this.ex = ex;
                notify();
            }
        }

        public int waitFor()
            throws FileTransferException
        {
            // Both fields are checked before each wait, so a result that arrived before waitFor
            // returns at once, and a spurious wakeup just checks again.
            synchronized (this) {
                while (true) {
                    if (ex != null) {
                        throw ex;
                    }

                    if (id >= 0) {
                        return id;
                    }

                    try {
                        wait();
                    }
                    catch (InterruptedException ix) {
                        // An interrupt while waiting becomes a FileTransferException, so callers
                        // see one exception type.
                        throw new FileTransferException(new I18nMessage(null,
                                "Interrupted."));
                    }
                }
            }
        }
    }
}
