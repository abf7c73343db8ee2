package com.dormelio.groupware.imps.filetransfer;

/**
 * A policy for files uploaded from clients to a named file transfer source, registered through
 * {@link com.dormelio.groupware.imps.FileTransferMgrAPI}.
 */
public interface FileTransferPolicy
{
}
