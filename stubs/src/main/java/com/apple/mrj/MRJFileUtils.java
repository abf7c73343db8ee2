/*
 * Stand-in for Apple's MRJ toolkit (com.apple.mrj) of the classic Mac OS Java runtime,
 * which no registry serves and which this machine does not have.
 */
package com.apple.mrj;

import java.io.File;
import java.io.FileNotFoundException;

public class MRJFileUtils
{
    /** The classic Mac OS system Extensions folder. */
    public static final MRJOSType kExtensionFolderType = new MRJOSType("extn");

    private MRJFileUtils()
    {
    }

    /** Classic Mac OS special folders do not exist here, so none is ever found. */
    public static File findFolder(MRJOSType folderType) throws FileNotFoundException
    {
        throw new FileNotFoundException("No Mac OS folder " + folderType + " on this platform");
    }
}
