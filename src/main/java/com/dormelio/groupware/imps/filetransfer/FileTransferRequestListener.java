package com.dormelio.groupware.imps.filetransfer;

/**
 * Told the outcome of a request made to a file transfer client.
 */
public interface FileTransferRequestListener
{
    /**
     * @param req the request id.
     * @param uid the id of the item the request completed on.
     */
    void notifyComplete(int req, int uid);

    void notifyException(int req, FileTransferException ex);
}
