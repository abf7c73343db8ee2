package com.dormelio.groupware.imps;

import com.dormelio.groupware.imps.filetransfer.FileTransferClient;
import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.imps.ImpsAPI;

/**
 * This interface allows a module to create file transfer clients from
 * registered policies defining allowable file types.
 */

public interface FileTransferClientAPI extends ImpsAPI
{
    /**
     * Creates and returns a file transfer client using the specified name
     * as the source for the policy that will govern the client.
     *
     * @param sourceName the name of the source for the policy governing the
     * created client.
     * @param transferListener the listner that will be notified of file
     * transfer activity performed using the file transfer client.
     * @return the newly created file transfer client, or <code>null</code> if
     * there is no policy associated with the source given by
     * <code>sourceName</code>.
     * @throws FileTransferException if the deployment service was not yet
     * initialized so no policies can be retrieved.
     */

    FileTransferClient getInstance(String sourceName, FileTransferListener transferListener)
        throws FileTransferException;
}
