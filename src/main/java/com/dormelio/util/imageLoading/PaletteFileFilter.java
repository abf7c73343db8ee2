package com.dormelio.util.imageLoading;

import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 *  A javax.swing.filechooser.FileFilter override for files that are palette
 * files.
 */
public class PaletteFileFilter
    extends FileFilter
{
    // Set up a local instance of I18n for translations
    private I18n i18n = new I18n(this);

    /**
     * Determine whether the argument file should be enabled for selection.
     * Directories are always allowed, but files ending in '.jar' and '.zip'
     * are acceptable. All other instances of file are disallowed.
     *
     * @param file the File to test
     * @return true if the file should be included in the list, false if it
     * is to be excluded.
     */
    public boolean accept(final File file)
    {
        // A null file is always rejected.
        if (file != null)
        {
            // Anything that is not a regular file passes, including directories and paths that do
            // not exist, so the chooser can navigate.
            if (!file.isFile())         // return true if it's a directory
                return (true);

            // Lowercased so names like "SET.JAR" or "Set.Zip" also match.
            String pathname = file.getName().toLowerCase();

            if ( pathname.endsWith(".jar") || pathname.endsWith(".zip"))
                return (true);
        }

        return (false);
    }

    /**
     * Return a descriptive string that indicates what the filters determine
     * is acceptable.
     *
     * @return the string description of the policy.
     */
    public String getDescription()
    {
        return i18n.getString("PaletteEditDialog.filterDescription");
    }
}
