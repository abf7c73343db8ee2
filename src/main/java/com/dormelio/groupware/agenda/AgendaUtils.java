package com.dormelio.groupware.agenda;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Collection of static methods shared by other classes in this package.
 */
public class AgendaUtils
{
    /**
     * Denied constructor.
     */
    private AgendaUtils()
    {
    }

    /**
     * Inspect the given URL query string (of a suspected download). If the query
     * string contains a <tt>displayname</tt> pair, we assume this contains the
     * preferred file name. Otherwise, derive a name from the URL path.
     * 
     * @param url
     *                        the download location.
     * 
     * @return An array containing the parsed file name, and the file extension
     *         (without the period), in that order.
     */
    public static String[] parseFileName(URL url)
    {
        // Example: ".../get?id=7&displayname=My%20Notes.ZIP" gives {"My Notes", "zip"}. With no
        // displayname, ".../files/plan.xml" gives {"plan", "xml"}.
        String name = null;
        String query = url.getQuery();

        if (query != null)
        {
            StringTokenizer tok = new StringTokenizer(query, "&");

            while (tok.hasMoreTokens())
            {
                String part = tok.nextToken();
                int i = part.indexOf('=');

                // The pair needs a non-empty key and a non-empty value. "displayname=" alone is
                // ignored, and the path is used instead.
                if (i > 0 && i < part.length() - 1 &&
                    part.substring(0, i).equals("displayname"))
                {
                    name = part.substring(i + 1);

                    break;
                }
            }
        }

        if (name == null)
        {
            // Falls back to "index" when the path is empty or ends with '/'.
            name = "index";

            String path = url.getPath();
            int i = path.lastIndexOf("/");

            if (i != -1 && i < path.length() - 1)
                name = path.substring(i + 1);
        }

        try
        {
            // Names taken from the path are decoded as well as the query value. UTF-8 is supported
            // on every Java platform, so the catch is not expected to run.
            name = URLDecoder.decode(name, "UTF-8");
        }
        catch (UnsupportedEncodingException ignore) { }

        return parseFileName(name);
    }

    /**
     * Splits the name of the given file from its extension.
     * 
     * @param file
     *                       the file to parse.
     * 
     * @return An array containing the parsed file name, and the file extension
     *         (without the period), in that order.
     * 
     * @see #parseFileName(String)
     */
    public static String[] parseFileName(File file)
    {
        return parseFileName(file.getName());
    }

    /**
     * Splits the given file name from its extension.
     * 
     * @param file
     *                       the file name to parse.
     * 
     * @return An array containing the parsed file name, and the file extension
     *         (without the period), in that order.
     */
    public static String[] parseFileName(String file)
    {
        String name = file;
        String ext = null;
        // Splits at the last dot only: "notes.tar.gz" gives {"notes.tar", "gz"}. "notes." gives
        // {"notes", null}. With no dot, the whole name is returned with a null extension. Only the
        // extension is lowercased.
        int i = file.lastIndexOf(".");

        if (i != -1)
        {
            name = file.substring(0, i);

            if (i < file.length() - 1)
                ext = file.substring(i + 1).toLowerCase();
        }

        return new String[]{name, ext};
    }

    /**
     * Filter the given file name, removing any unwanted characters.
     * 
     * @param name
     *                       the file name to filter.
     * 
     * @return The filtered file name.
     */
    public static String filterFileName(String name)
    {
        StringBuffer f = new StringBuffer();

        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);

            // Keeps only Unicode letters and digits, so "Q3 plan v2.zip" becomes "Q3planv2zip".
            // The result may be empty.
            if (Character.isLetter(c) || Character.isDigit(c))
                f.append(c);
        }

        return f.toString();
    }

    /**
     * Get the file or directory name portion of the given path.
     * 
     * @param path
     *                       the full path to parse.
     * 
     * @return The resource name from the path.
     */
    public static String getNameFromPath(String path)
    {
        int i = path.lastIndexOf("/");

        // '/' is always a separator. A backslash counts only when there is no '/' and the path
        // starts with a drive such as "C:\" or with "\\". So "docs\a.txt" is returned whole.
        if (i == -1 && (path.length() >= 3 && path.charAt(1) == ':' &&
            path.charAt(2) == '\\'  || path.length() >= 2 &&
            path.charAt(0) == '\\' && path.charAt(1) == '\\'))
            i = path.lastIndexOf("\\");

        if (i != -1)
        {
            // A trailing separator is stripped and the name before it is returned: "a/b/" gives
            // "b".
            if (i == path.length() - 1)
                return getNameFromPath(path.substring(0, path.length() - 1));

            return path.substring(i + 1);
        }

        return path;
    }

    /**
     * Create a unique save file based off the given one.
     * 
     * @param file
     *                       the suggested save file.
     * 
     * @return A unique save file.
     */
    public static File createSaveFile(File file)
        throws IOException
    {
        File dir = file.getParentFile();
        String name = file.getName();
        String suffix = ".tmp";

        int i = 2;

        File save = new File(dir, name + suffix);

        // createNewFile succeeds only if the file did not exist, so the returned file is always
        // new. For "plan.xml" the names tried are "plan.xml.tmp", then "plan.xml2.tmp",
        // "plan.xml3.tmp" and so on.
        while (!save.createNewFile())
        {
            save = new File(dir, name + i + suffix);

            i++;
        }

        return save;
    }

    /**
     * Create a temporary directory with the given name prefix. The directory is
     * created in the standard temp directory specified by the system property
     * <tt>java.io.tmpdir</tt>.
     * 
     * @param prefix
     *                       the prefix to use for the temporary directory name.
     * 
     * @return A file reference to the created temporary directory.
     * 
     * @exception IOException
     *                        if the directory could not be created.
     * 
     * @exception NullPointerException
     *                        if prefix is <tt>null</tt>.
     */
    public static File createTempDirectory(String prefix)
        throws IOException
    {
        if (prefix == null)
            throw new NullPointerException();

        File tmp = new File(System.getProperty("java.io.tmpdir"));

        if (!tmp.exists())
        {
            if (!tmp.mkdirs())
                throw new IOException("Unable to create directory " + tmp);
        }

        int i = 2;
        File dir = new File(tmp, prefix);

        // Tries prefix, then prefix2, prefix3 and so on until a name is free. If mkdir then fails
        // on that name, no further name is tried.
        while (dir.exists())
        {
            dir = new File(tmp, prefix + i);

            i++;
        }

        if (!dir.mkdir())
            throw new IOException("Unable to create directory " + dir);

        return dir;
    }

    /**
     * Delete the given file or directory structure.
     * 
     * @param file
     *                       the file or directory to delete.
     * 
     * @return <tt>true</tt> if the file or directory is successfully deleted;
     *         <tt>false</tt> if unsuccessful.
     */
    public static boolean deleteRecursively(File file)
    {
        // listFiles returns null for a plain file, so only directories recurse. Children are
        // deleted before their directory. The first failure returns false at once and leaves the
        // remaining files in place.
        File[] files = file.listFiles();

        if (files != null)
        {
            for (int i = files.length - 1; i >= 0; i--)
                if (!deleteRecursively(files[i]))
                    return false;
        }

        return file.delete();
    }

    /**
     * Unzip zip file to given directory.
     * 
     * @param zip
     *                       the ZIP file to unzip.
     * @param dir
     *                       the existing directory to place the contents.
     * 
     * @exception IOException
     *                        if failure extracting file.
     */
    public static void unzip(File zip, File dir)
        throws IOException
    {
        BufferedInputStream in = null;

        try
        {
            in = new BufferedInputStream(new FileInputStream(zip));

            unzip(in, dir);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ignore) { }
            }
        }
    }

    /**
     * Unzip zip data to the given directory. Will unzip to the directory
     * even if it already contains files/folders.
     * 
     * @param in
     *                       the input stream containing the ZIP data.
     * @param dir
     *                       the existing directory to place the contents.
     * 
     * @exception IOException
     *                        if failure extracting data.
     */
    public static void unzip(InputStream in, File dir)
        throws IOException
    {
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry entry = null;

        while ((entry = zin.getNextEntry()) != null)
        {
            if (entry.isDirectory())
            {
                File d = new File(dir, entry.getName());

                // Each entry must resolve inside dir. An entry such as "../x" throws IOException
                // before anything is written for it.
                if (!isInside(dir, d))
                    throw new IOException("Invalid entry " + entry.getName());

                if (!d.exists() && !d.mkdirs())
                    throw new IOException("Unable to create directory " + d);

                // Everything extracted is temporary: directories and files are all registered for
                // deletion at JVM exit.
                d.deleteOnExit();
            }
            else
            {
                String zipPath = entry.getName();
                // Entry names use '/', which is converted to the local separator before resolving.
                File file = new File(dir, parseZIPPath(zipPath));

                if (!isInside(dir, file))
                    throw new IOException("Invalid entry " + zipPath);

                File d = file.getParentFile();

                if (!d.exists() && !d.mkdirs())
                    throw new IOException("Unable to create directory " + d);

                // deleteOnExit deletes in reverse order of registration. Files registered after
                // their directory are removed first, so the directory is empty when its turn
                // comes.
                d.deleteOnExit();

                BufferedOutputStream out = new BufferedOutputStream(
                    new FileOutputStream(file));
                byte[] buf = new byte[1024];
                int nread;

                // read returns -1 at the end of the current entry, not at the end of the archive.
                while ((nread = zin.read(buf)) != -1)
                    out.write(buf, 0, nread);

                out.close();

                file.deleteOnExit();
            }

            zin.closeEntry();
        }
    }

    /**
     * Check that the given file lies within the given directory.
     * 
     * @param dir
     *                       the containing directory.
     * @param file
     *                       the file to check.
     * 
     * @return <tt>true</tt> if the file is the directory or lies below it.
     */
    private static boolean isInside(File dir, File file)
        throws IOException
    {
        // Canonical paths resolve ".." and links before the comparison.
        String dpath = dir.getCanonicalPath();
        String fpath = file.getCanonicalPath();

        // A separator is appended before the prefix test, so a sibling with a longer name fails.
        // With dir "/tmp/a", "/tmp/ab/x" is rejected. A dir path already ending in a separator,
        // such as "/", is used as is.
        return fpath.equals(dpath) ||
            fpath.startsWith(dpath.endsWith(File.separator)
                ? dpath : dpath + File.separator);
    }

    /**
     * Creates a ZIP file from the contents of a given directory, excluding the
     * parent directory.
     * 
     * @param dir
     *                       the directory to ZIP up.
     * @param zip
     *                       the name of the file to save.
     * 
     * @exception IOException
     *                        if failure to save file.
     */
    public static void zip(File dir, File zip)
        throws IOException
    {
        BufferedOutputStream out = null;

        try
        {
            out = new BufferedOutputStream(new FileOutputStream(zip));

            // This overload closes the file. The stream overload only finishes the ZIP data.
            zip(dir, out);

            out.close();
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ignore) { }
            }
        }
    }

    /**
     * Write ZIP data containing all the files contained in the given directory
     * to the given output stream. The parent folder is not included.
     * 
     * @param dir
     *                       the directory to ZIP up.
     * @param out
     *                       the stream to write the ZIP data.
     * 
     * @exception IOException
     *                        if failure generating data.
     */
    public static void zip(File dir, OutputStream out)
        throws IOException
    {
        ZipOutputStream zout = new ZipOutputStream(out);

        // The directory is its own root, so entry names are relative to it and the directory
        // itself gets no entry.
        zip(dir, dir, zout);

        // finish writes the end of the ZIP data without closing out, which stays the caller's to
        // close.
        zout.finish();
    }

    /**
     * Zips up all the files in the given folder to the given ZIP output stream.
     * If <tt>root</tt> != <tt>folder</tt>, then the <tt>folder</tt> contents
     * will be relative to <tt>root</tt>.
     * 
     * @param folder
     *                       the folder to zip up.
     * @param root
     *                       the ZIP root folder reference.
     * @param out
     *                       the ZIP output stream to write data to.
     * 
     * @exception IOException
     *                        if failure generating ZIP data.
     */
    public static void zip(File folder, File root, ZipOutputStream out)
        throws IOException
    {
        String rpath = root.getAbsolutePath();
        String dpath = folder.getAbsolutePath();

        // folder must lie under root. Entry names are file paths with root's path cut off the
        // front.
        if (!dpath.startsWith(rpath))
            throw new IOException("Invalid root");

        File[] files = folder.listFiles();

        for (int i = 0; i < files.length; i++)
        {
            File f = files[i];

            // Subfolders recurse with the same root, so nested paths stay relative to the top
            // folder. Directories get no entries of their own, so empty ones are not recorded.
            if (f.isDirectory())
                zip(f, root, out);
            else
            {
                BufferedInputStream in = null;

                try
                {
                    in = new BufferedInputStream(new FileInputStream(f));

                    // Example: with root "/tmp/r", the file "/tmp/r/img/a.png" gives def
                    // "/img/a.png", including the leading separator.
                    String def = f.getAbsolutePath().substring(rpath.length());
                    ZipEntry entry = new ZipEntry(formatZIPPath(def));

                    out.putNextEntry(entry);

                    byte[] buf = new byte[1024];
                    int nread;

                    while ((nread = in.read(buf)) != -1)
                        out.write(buf, 0, nread);
                }
                finally
                {
                    // The entry is closed before the input file, even when copying fails.
                    out.closeEntry();

                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (IOException ignore) { }
                    }
                }
            }
        }
    }

    /**
     * Copies the first file to the second.
     * 
     * @param a
     *                       the source file to copy.
     * @param b
     *                       the destination to copy to.
     * 
     * @exception IOException
     *                        if failure to copy file.
     */
    public static void copyFile(File a, File b)
        throws IOException
    {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try
        {
            in = new BufferedInputStream(new FileInputStream(a));
            // b is created if missing, or overwritten.
            out = new BufferedOutputStream(new FileOutputStream(b));

            byte[] buf = new byte[1024];
            int nread;

            while ((nread = in.read(buf)) != -1)
                out.write(buf, 0, nread);

            out.close();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ignore) { }
            }

            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ignore) { }
            }
        }
    }

    /**
     * Format an entry path for use in a ZIP file.
     * 
     * @param path
     *                       the file path to convert.
     * 
     * @return A string holding the ZIP formatted path.
     */
    private static String formatZIPPath(String path)
    {
        // ZIP entry names use '/'. On platforms with another separator, it is converted.
        if (File.separatorChar != '/')
            return path.replace(File.separatorChar, '/');

        return path;
    }

    /**
     * Parse an entry path with the ZIP path separator
     * (<tt>'/'</tt>) to support the local file system path separators.
     * 
     * @param path
     *                       the ZIP path to convert.
     * 
     * @return A string holding the converted file path.
     */
    private static String parseZIPPath(String path)
    {
        if (File.separatorChar != '/')
            return path.replace('/', File.separatorChar);

        return path;
    }

    /**
     * Returns the short name by which an executable item is shown in messages: an action's
     * description, or a file's name.
     *
     * @param executable the item
     * @return the item's short name, or null for another kind of item
     */
    public static String getShortItemName(AgendaExecutable executable)
    {
        if (executable instanceof AgendaAction)
        {
            return ((AgendaAction) executable).getDescription();
        }
        else if (executable instanceof AgendaFile)
        {
            return ((AgendaFile) executable).getName();
        }
        return null;
    }

    /**
     * Returns the icon by which the system shows a file.
     *
     * @param file the file
     * @return the file's icon, or null if the system has none
     */
    public static javax.swing.Icon getFileIcon(File file)
    {
        return javax.swing.filechooser.FileSystemView.getFileSystemView().getSystemIcon(file);
    }
}
