package com.dormelio.groupware.imps.filetransfer;

import java.io.IOException;

/**
 * Told the progress of writing a transferred file out.
 */
public interface FileTransferProgressListener
{
    /**
     * @param req the request id.
     * @param pct the percentage written.
     * @param done whether the write has finished.
     */
    void progressNotify(int req, int pct, boolean done);

    void exceptionNotify(int req, IOException ex);
}
