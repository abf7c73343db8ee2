package com.dormelio.groupware.imps.filetransfer;

/**
 * Told when a user starts or stops transferring an item.
 */
public interface TransferActivityListener
{
    /**
     * @param item the item.
     * @param who the address of the user.
     * @param active whether the user is now transferring the item.
     */
    void activityChange(FileTransferItem item, short who, boolean active);
}
