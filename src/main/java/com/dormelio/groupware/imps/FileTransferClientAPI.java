package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.groupware.imps.filetransfer.FileTransferClient;
import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;

/**
 * A client API for all file transfer plugins to implement. This API enables elements like the
 * servlet model and the in-room component factories to interrogate the session default file
 * transfer engine for specific support and linkage.
 *
 * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient
 */
public interface FileTransferClientAPI
        extends ImpsAPI {

  /**
   * @param fileTransferTag Suppiled tag is used for lookup.
   * @param listener        If an instance is constructed, also assign this callback listener.
   * @return Method returns an instance of a <code>FileTransferClient</code>.
   * @throws FileTransferException
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient
   */
  public FileTransferClient getInstance(String fileTransferTag,
                                        FileTransferListener listener)
          throws FileTransferException;
}
