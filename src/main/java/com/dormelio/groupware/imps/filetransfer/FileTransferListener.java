package com.dormelio.groupware.imps.filetransfer;

/**
 * Receives the changes of the files of a file transfer library.
 */
public interface FileTransferListener
{
    void fileAdded(FileTransferItem item);

    void fileRemoved(FileTransferItem item);

    void fileChanged(FileTransferItem item);

    void fileAttributeChanged(FileTransferItem item, String attr);

    void transferError(FileTransferException ex);
}
