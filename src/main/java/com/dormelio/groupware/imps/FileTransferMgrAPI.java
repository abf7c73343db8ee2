/*
 * Manages file transfers by tag string: a tag is registered with a policy or removed, and its byte
 * quota can be set or read alongside its usage.
 */
package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.groupware.imps.filetransfer.FileTransferPolicy;

public interface FileTransferMgrAPI
        extends ImpsAPI {

  public void register(String fileTransferTag, FileTransferPolicy policy);

  public void unregister(String fileTransferTag);

  public long getQuota(String fileTransferTag);

  public long getQuotaUsed(String fileTransferTag);

  public void setQuota(String fileTransferTag, long bytes);
}
