package com.dormelio.groupware.transfer.module;

import com.dormelio.groupware.imps.FileTransferClientAPI;
import com.dormelio.groupware.imps.filetransfer.FileTransferClient;
import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.groupware.transfer.TransferClientWrapper;
import com.dormelio.jinx.Client;
import com.dormelio.util.I18n;

import java.util.HashMap;

/**
 * Implementation of the client API.
 *
 * @see com.dormelio.groupware.imps.FileTransferClientAPI
 */
public class
    ClientAPIImpl
    implements FileTransferClientAPI
{
    /**
     * Holds one TransferClient per implementation id, shared by every caller that asks for that
     * id.
     */
    private HashMap instances = new HashMap();

    private Client client;

    /** Provides future access to Client instance */
    public
    ClientAPIImpl(Client client)
    {
        this.client = client;
    }

    /**
     * Return the instance of the file transfer client with the given implementation
     * id.
     *
     * @param implID implementation id
     * @param listener listener to receive file transfer events
     * @return instance of the file transfer client
     * @throws FileTransferException
     * @see #getProvider
     * @see #getTier
     */

    public FileTransferClient
    getInstance(String implID, FileTransferListener listener)
        throws FileTransferException
    {
        TransferClient tc = null;
        // The map itself is the lock, so two threads asking for the same id cannot each create a
        // client.
        synchronized (instances) {
            if (instances.containsKey(implID)) {
                tc = (TransferClient) instances.get(implID);
            } else {
                tc = new TransferClient(client, this, implID);
                instances.put(implID, tc);
            }
        }
        // Each call gets its own wrapper, pairing the shared client with that caller's listener.
        return new TransferClientWrapper(tc, listener);
    }

    /**
     * Return the name of the file transfer service provider.
     */

    public String
    getProvider()
    {
	return i18n.getString("ClientAPIImpl.FileTransferProviderName");
    }

    /**
     * Return the preferred tier, for prioritization of service provider
     * implementations.
     */
    public byte
    getTier()
    {
        return 32;
    }

    /** Localized strings for this class */
    private I18n i18n =
	    new I18n(clientAPIImplClass == null ?
		    clientAPIImplClass =
		    classForName("com.dormelio.groupware.transfer.module.ClientAPIImpl") :
		    clientAPIImplClass);
    /**
     * Caches the Class looked up by name; the i18n initializer fills it on first use.
     */
    static Class clientAPIImplClass;

    /** Helper for access to Class */
    static Class
    classForName(String className)
    {
	// A missing class becomes a NoClassDefFoundError, so callers need not declare a checked
	// exception.
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
