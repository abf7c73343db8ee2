/*
 * Maps transfer and file-loading messages to property key strings through PropertiesEnum, with one
 * constant per message. Each constant stores the key it was built with, and propName returns that
 * key, or the constant's own name when no key was given.
 */
package com.dormelio.groupware.transfer;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
    TRANSFER_AUTHFAILED("Transfer.authFailed"),
    TRANSFER_PERMISSIONDENIED("Transfer.permissionDenied"),
    TRANSFER_BADOFFSET("Transfer.badOffset"),
    TRANSFER_BADURL("Transfer.badURL"),
    TRANSFER_CANTCONNECT("Transfer.cantConnect"),
    TRANSFER_CANTLOAD("Transfer.cantLoad"),
    TRANSFER_DUPLICATESTREAM("Transfer.duplicateStream"),
    TRANSFER_INVALIDFILEID("Transfer.invalidFileID"),
    TRANSFER_QUOTAEXCEEDED("Transfer.quotaExceeded"),
    TRANSFER_QUOTAEXCEEDEDK("Transfer.quotaExceededK"),
    TRANSFER_QUOTAEXCEEDEDM("Transfer.quotaExceededM"),
    TRANSFER_TIMEDOUT("Transfer.timedOut"),
    TRANSFER_UNAUTHORIZEDLOAD("Transfer.unauthorizedLoad"),
    TRANSFER_UNKNOWNITEM("Transfer.unknownItem"),
    TRANSFER_UNKNOWNCLIENT("Transfer.unknownClient"),
    TRANSFER_REMOVEACTIVE("Transfer.removeActive"),
    FILELOADER_READERROR("FileLoader.readError"),
    RESPONDERTRANSFERLIBRARY_INDEXICON("ResponderTransferLibrary.indexIcon"),
    RESPONDERTRANSFERLIBRARY_INDEXFILECOMPLETETYPE("ResponderTransferLibrary.indexFileCompleteType");

    private String propertyName;

    /**
     * Leaves propertyName null, so propName falls back to name().
     */
    private StringsProperties()
    {
    }

    private StringsProperties(String propName)
    {
        propertyName = propName;
    }

    public String propName()
    {
        // For example, TRANSFER_BADURL returns "Transfer.badURL"; a constant built without a key
        // would return its enum name instead.
        return propertyName == null ? name() : propertyName;
    }
}
