package com.dormelio.groupware.multimedia.module;

import com.dormelio.compatibility.Utils;
import com.dormelio.util.I18n;
import com.sun.java.util.collections.HashSet;

import java.io.File;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

/**
 * {@code Filter} is a file filter implementation that uses an I18n bundle to
 * map a comma-delimited list of suffixes to a description. The suffix of a
 * file is converted to lower case before it is checked against the list.
 */

class Filter
    extends FileFilter
{
    private I18n i18n = new I18n(this);
    private HashSet suffixes = new HashSet();
    private String desc = null;

    /**
     * Creates a new filter. The filter specified string maps in the i18n
     * resources to a comma-delineated set of suffixes ({@code .suffixes}) and a
     * description ({@code .description}).
     * 
     * @param prefix
     *            the key prefix to the filter resources
     */
    public Filter(String prefix)
    {
        // Create a set of suffixes from the specified suffixes
        String slist = i18n.getString(prefix + ".suffixes");
        // Tokens are stored untrimmed and in their original case. accept() lowercases only the
        // file's suffix, so the resource must list suffixes in lower case without spaces.
        StringTokenizer parser = new StringTokenizer(slist, ",");

        while (parser.hasMoreTokens())
        {
            String token = parser.nextToken();
            suffixes.add(token);
        }

        // Copy the localized description
        desc = i18n.getString(prefix + ".description");
    }

    /**
     * This filter accepts directories, and files whose suffix is in the list.
     * 
     * @param f
     *            the file to check for acceptance
     */
    public boolean accept(File f)
    {
        if (f.isDirectory())
            return true;

        String suffix = Utils.getExtension(f);

        // A file with no extension is never accepted.
        if (suffix == null)
            return false;

        suffix = suffix.toLowerCase();
        return suffixes.contains(suffix);
    }

    /**
     * Returns the provided file description.
     */
    public String getDescription()
    {
        return desc;
    }
}
