package com.dormelio.groupware.transfer.module;

import com.dormelio.groupware.imps.FileTransferClientAPI;
import com.dormelio.groupware.imps.filetransfer.FileTransferClient;
import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.groupware.transfer.TransferClientWrapper;
import com.dormelio.groupware.transfer.TransferProtocol;
import com.dormelio.jinx.Client;
import com.dormelio.util.I18n;

import java.util.HashMap;

/**
 * Transfer Client API implementation.
 */
public class ClientAPIImpl implements FileTransferClientAPI
{
    /**
     * Table of active FileTransferClient instances by tag.
     */
    private HashMap instances = new HashMap();


    /**
     * Connection owning all instances.
     */
    private Client client;


    /**
     * Localization object.
     */
    private I18n i18n = I18n.create(ClientAPIImpl.class);


    /**
     * Protocol instance for creating contexts.
     */
    private TransferProtocol transferProtocol;


    //-------------------------------------------------------------------------
    // Constructors

    /**
     * Creates a <code>ClientAPIImpl</code> object.
     *
     * @param client connection to associate
     */
    public ClientAPIImpl(Client client, TransferProtocol transferProtocol)
    {
        // Both are kept for the life of the API and handed to every TransferClient it creates.
        this.client = client;
        this.transferProtocol = transferProtocol;
    }


    //-------------------------------------------------------------------------
    // FileTransferClientAPI methods

    /**
     * Returns an instance of the client API for the given tag. This allows a
     * single client to manage multiple separate instances of the API, each of
     * which may have distinct lists of contexts and downloads. The tag
     * parameter is primarily used by the File Transfer Service to associate
     * multiple FileTransferClient instances with the same listener.
     *
     * @param tag associated tag, must be unique for this client
     * @param l   notification handler for transfer events
     *
     * @return new or existing client
     */
    public FileTransferClient getInstance(String tag, FileTransferListener l)
            throws FileTransferException
    {
        // One TransferClient is shared per tag. Every call returns a fresh wrapper, so several
        // listeners can observe the same client.
        TransferClient tc = null;
        // The lookup and insert run under one lock, so two callers racing with the same tag always
        // end up sharing a single TransferClient.
        synchronized(instances) {
            if(instances.containsKey(tag))
                tc = (TransferClient) instances.get(tag);
            else {
                tc = new TransferClient(client, this, tag, transferProtocol);
                instances.put(tag, tc);
            }
        }
        // The wrapper, not the shared client, binds the listener, so each caller's listener is
        // kept apart.
        return new TransferClientWrapper(tc, l);
    }


    /**
     * Returns a description of the provider of the API.
     *
     * @return name of provider
     */
    public String getProvider()
    {
        return i18n.getString(StringsProperties.CLIENTAPIIMPL_FILETRANSFERPROVIDERNAME);
    }


    /**
     * Returns the maximum tier supported by the service.
     *
     * @return the underlying service specific tier
     */
    public byte getTier()
    {
        // Fixed value; it does not depend on the connection.
        return IMPS_TIER_FULL;
    }

}

// ClientAPIImpl
