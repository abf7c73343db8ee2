package com.dormelio.groupware.whiteboard.module.imageloading;

import java.io.File;

/**
 * <code>PalettesFileListEntry</code> represents a single chooseable palette.
 */
public class PalettesFileListEntry
        implements Comparable
{
    /**
     * Canonical path of the palette file.
     */
    private String path;
    /**
     * Base URL of path.
     */
    private String url;
    /**
     * File name without its extension.
     */
    private String name;

    /**
     * Create a paletteEntry from a path and url.
     *
     * @param path path to palette file
     * @param url base URL of path
     */
    public PalettesFileListEntry(String path, String url)
    {
        // Goes through setPath so the name and the canonical path are derived the same way as on
        // later updates.
        setPath(path);
        this.url = url;
    }

    /**
     * Return the path of the palette file.
     *
     * @return path of the palette file
     */
    public String getPath()
    {
        return path;
    }

    /**
     * Set the path of the palette file.
     *
     * @param path path of the palette file
     */
    public void setPath(String path)
    {
        try
        {
            File f = new File(path);
            name = f.getName();
            // Only the last extension is dropped: "set.v2.pal" gives the name "set.v2"; a name
            // with no dot is kept whole.
            int pos = name.lastIndexOf('.');
            if (pos != -1)
            {
                name = name.substring(0, pos);
            }
            this.path = f.getCanonicalPath();
        }
        catch (Exception e)
        {
            // If canonicalizing fails, path keeps the argument as given, while name may already
            // hold the value derived from it.
            this.path = path;
        }
    }

    /**
     * Return the URL.
     *
     * @return URL.
     */
    public String getURL()
    {
        return url;
    }

    /**
     * Set the URL.
     *
     * @param url URL
     */
    public void setURL(String url)
    {
        this.url = url;
    }

    /**
     * Return the file name of the entry.
     *
     * @return file name of the entry
     */
    public String getName()
    {
        return name;
    }

    /**
     * Compare entries by path.
     *
     * @param other other entry or path
     * @return sorting result
     */
    public int compareTo(Object other)
    {
        // A String is canonicalized the same way setPath does, so it compares equal to an entry
        // built from that file.
        if (other instanceof String)
        {
            String otherPath;
            try
            {
                otherPath = new File((String) other).getCanonicalPath();
            }
            catch (Exception e)
            {
                otherPath = (String) other;
            }
            return path.compareTo(otherPath);
        }
        // Any other type throws ClassCastException, and a null path throws NullPointerException.
        return path.compareTo(((PalettesFileListEntry) other).getPath());
    }

    /**
     * Two entries are logically equal if they have the same canonical pathname.
     *
     * @param other other entry or path
     * @return true if other & this represent the same file
     */
    public boolean equals(Object other)
    {
        if (other == null)
        {
            return path == null;
        }
        if (other instanceof PalettesFileListEntry)
        {
            PalettesFileListEntry entry = (PalettesFileListEntry) other;
            if (entry.path == path)
            {
                return true;
            }
            if (entry.path == null)
            {
                return false;
            }
            return entry.path.equals(path);
        }
        // A String argument is compared as given, without canonicalizing.
        if (other instanceof String)
        {
            if (path == null)
            {
                return false;
            }
            return path.equals(other);
        }
        return false;
    }

    /**
     * Hash code based on path.
     *
     * @return hash code
     */
    public int hashCode()
    {
        // Matches equals: a null path hashes to 0.
        if (path == null)
        {
            return 0;
        }
        return path.hashCode();
    }

    /**
     * Palette entry details.
     *
     * @return palette entry details
     */
    public String toString()
    {
        return "File: " + path + ", URL: " + url;
    }

}
