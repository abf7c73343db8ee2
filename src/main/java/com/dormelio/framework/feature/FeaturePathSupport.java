package com.dormelio.framework.feature;

import com.google.inject.Singleton;

/**
 * The rules of feature paths. A path is a list of names separated by "/"; an absolute path starts
 * with "/", and "/" alone is the ROOT. No name may be empty, so a path has no doubled, leading
 * (other than the absolute one) or trailing separator.
 */
@Singleton
public class FeaturePathSupport
{
    /** The path separator. */
    public static final String SEPARATOR = "/";

    /**
     * @throws IllegalArgumentException if the path is null or has an empty name
     */
    public void validatePath(String path)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("Null feature path");
        }
        if (isRootPath(path))
        {
            return;
        }
        String rel = isAbsolutePath(path) ? path.substring(1) : path;
        // The negative limit keeps trailing empty names, so "a/" is refused too.
        for (String name : rel.split(SEPARATOR, -1))
        {
            if (name.isEmpty())
            {
                throw new IllegalArgumentException("Invalid feature path: '" + path + "'");
            }
        }
    }

    public boolean isAbsolutePath(String path)
    {
        return path != null && path.startsWith(SEPARATOR);
    }

    public boolean isRootPath(String path)
    {
        return SEPARATOR.equals(path);
    }

    /**
     * Appends a relative path to a directory path: "/" and "a" give "/a", "/a" and "b/c" give
     * "/a/b/c".
     */
    public String composePath(String dirPath, String relPath)
    {
        if (dirPath.endsWith(SEPARATOR))
        {
            return dirPath + relPath;
        }
        return dirPath + SEPARATOR + relPath;
    }

    /**
     * @return The last name of the path, "b" for "/a/b"
     */
    public String getBaseName(String path)
    {
        return path.substring(path.lastIndexOf(SEPARATOR) + 1);
    }
}
