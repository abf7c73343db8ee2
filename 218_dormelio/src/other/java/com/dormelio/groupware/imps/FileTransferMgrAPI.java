package com.dormelio.groupware.imps;

import com.dormelio.groupware.imps.filetransfer.FileTransferPolicy;
import com.dormelio.imps.ImpsAPI;

/**
 * This interface allows a module to register policies related to uploading
 * files from clients.
 */

public interface FileTransferMgrAPI extends ImpsAPI
{
    /**
     * Called to register a file transfer policy associated with the named
     * source.
     *
     * @param sourceName a unique name for the file transfer source.
     * @param policy the policy to associate with the given source.
     */

    void register(String sourceName, FileTransferPolicy policy);

    /**
     * Called to unregister a file transfer policy associated with the named
     * source.
     *
     * @param sourceName the name of the source to unregister from the file
     * transfer system.
     */

    void unregister(String sourceName);

    /**
     * Returns the available transfer quota for a specified source.  A value
     * of <code>-1</code> indicates the availble quota is unlimited.
     *
     * @param sourceName the source for which the available transfer quota
     * is to be returned.
     * @return the remaining quota for the given soure.
     */

    long getQuota(String sourceName);

    /**
     * Returns the used transfer quota for a specified source.  A value
     * of <code>-1</code> indicates the used quota is unknown.
     *
     * @param sourceName the source for which the used transfer quota is to
     * be returned.
     * @return the used quota for the given soure.
     */

    long getQuotaUsed(String sourceName);

    /**
     * The method to set the quota for the given source.
     *
     * @param sourceName the file transfer source whose quota is to be set.
     * @param quota the quota to set.
     */

    void setQuota(String sourceName, long quota);
}
