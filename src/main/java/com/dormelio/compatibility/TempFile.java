/*
 * Static wrappers that create temporary files through File.createTempFile, in the default
 * temporary directory or a given one, and mark files for deletion when the JVM exits.
 */
package com.dormelio.compatibility;

import java.io.File;
import java.io.IOException;

public class TempFile
{
    public static File get(String prefix, String suffix)
            throws IOException
    {
        return (File.createTempFile(prefix, suffix));
    }

    public static File get(String prefix, String suffix, File dir)
            throws IOException
    {
        return (File.createTempFile(prefix, suffix, dir));
    }

    public static void deleteOnExit(File f)
    {
        f.deleteOnExit();
    }
}
