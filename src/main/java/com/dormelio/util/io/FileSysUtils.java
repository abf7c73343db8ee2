package com.dormelio.util.io;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

public class FileSysUtils {

    /** Filter instance for directories. */
    public static final FileFilter DIR_FILTER = new DirectoryFilter();

    /** Extension separator character. */
    public static final char extensionSeparator = '.';

    /**
     * Accepts only directories. pruneTree uses it to find the subdirectories to recurse into.
     */
    private static class DirectoryFilter
            implements FileFilter {

        @Override
        public boolean accept(File f)
        {
            return f.isDirectory();
        }

    }

    /*
     * Whether traversability is tested with a JFileChooser on this platform.
     */
    private static final boolean USE_CHOOSER_TRAVERSE =
            (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH);

    /*
     * Early builds of 1.6.0_02 generate a strange InterruptedException
     * during the file system traversable check. Igore that exception
     * type on this version.
     */
    private static final boolean HAS_IS_DIRECTORY_BUG =
            (Platform.getPlatform() == Platform.PLATFORM_WINDOWS &&
                    Platform.checkJavaVersion("1.6.0_02+") &&
                    !Platform.checkJavaVersion("1.6.0_06+"));

    private static FileSystemView fileView = null;

    /**
     * Set once any chooser call throws. From then on the chooser path is skipped for the rest of
     * the process.
     */
    private static boolean fChooserFailed = false;
    private static JFileChooser fChooser = null;

    /**
     * Check a file to see whether it's a traversable directory.
     * <p>
     * Where enabled, a {@link JFileChooser} is asked first; otherwise, or if
     * that fails, {@link FileSystemView#isTraversable} is used.  If that
     * also fails, this method falls back to {@link File#isDirectory}.
     * Exceptions are reported to the log, except for the interrupted
     * exceptions of the affected Java versions.
     * @param f the file to check
     * @return <code>true</code> iff <var>f</var> specifies a directory
     */
    public static boolean isTraversableDirectory(File f)
    {
        if (f == null)
            return false;

        if (USE_CHOOSER_TRAVERSE && !fChooserFailed) {
            try {
                // Created lazily under the class lock, so concurrent first calls build only one
                // chooser.
                if (fChooser == null) {
                    synchronized (FileSysUtils.class) {
                        if (fChooser == null)
                            fChooser = new JFileChooser();
                    }
                }

                // Any Throwable here disables the chooser and falls through to FileSystemView.
                return fChooser.isTraversable(f);
            } catch (Throwable ignored) {
                fChooserFailed = true;
            }
        }

        // Fetched without a lock. Racing first calls just fetch it again.
        if (fileView == null)
            fileView = FileSystemView.getFileSystemView();

        if (fileView != null) {
            try {
                return fileView.isTraversable(f);
            } catch (Throwable t) {
                // Logging is suppressed only for interrupt-caused failures on the affected Java
                // versions. Either way the code falls through to isDirectory.
                if (!(HAS_IS_DIRECTORY_BUG && isInterruptedException(t)))
                    LogSupport.exception(FileSysUtils.class, "isTraversableDirectory",
                            t, true, "Checking isTraversable for " + f);
            }
        }

        // Unlikely, but I suppose it can happen...
        try {
            // Last resort when neither the chooser nor FileSystemView gave an answer.
            return f.isDirectory();
        } catch (Throwable t) {
            if (!(HAS_IS_DIRECTORY_BUG && isInterruptedException(t)))
                LogSupport.exception(FileSysUtils.class, "isTraversableDirectory",
                        t, true, "Checking isDirectory for " + f);

            LogSupport.message(FileSysUtils.class, "isTraversableDirectory",
                    "Cannot determine traversability of " + f);

            // When traversability cannot be determined, the file is treated as not a directory.
            return false;
        }
    }

    /**
     * Check an exception to see whether it indicates thread interruption,
     * i.e., whether it or an exception anywhere in its root-cause chain is
     * an instance of {@link InterruptedException}.
     * @param t the exception to check
     * @return <code>true</code> iff <var>t</var> describes a thread
     * interruption
     */
    private static boolean isInterruptedException(Throwable t)
    {
        if (t instanceof InterruptedException)
            return true;

        // Walks the cause chain recursively, so an InterruptedException wrapped at any depth
        // counts.
        Throwable cause = t.getCause();
        if (cause != null && isInterruptedException(cause))
            return true;

        return false;
    }

    /**
     * Search the current value of the "java.library.path" setting to find
     * a file and return the file object representing it (or null, if the
     * file was not found).
     *
     * @param file to search for
     * @return File object representing the file or null if not found
     */
    public static File findFileInPath(String file)
    {
        String path = System.getProperty("java.library.path");
        return findFileInPath(file, path);
    }

    /**
     * Search the given value as a value of a path setting to find a file and
     * return the file object representing it or null if the file was not found
     * @param file to search for
     * @param path containing directories delimited by the system path delimited
     * @return File object representing the file or null if not found
     */
    public static File findFileInPath(String file, String path)
    {
        String sep = System.getProperty("path.separator");
        // The separator is used as a regex. Empty entries from doubled or leading separators are
        // skipped below.
        String pathEntry[] = path.split(sep);
        for (int index = 0; index < pathEntry.length; index++) {
            if (!pathEntry[index].equals("")) {
                // The first match in path order wins. exists() is also true for a directory of
                // that name.
                File f = new File(pathEntry[index], file);
                if (f.exists()) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Get a file's extension string in lowercase form.
     * @param f the file whose extension to retrieve
     * @return the file's extension, or <code>null</code> if none is available
     */
    public static String getExtension(File f)
    {
        if (f == null)
            return null;

        return getExtensionString(f.getName());
    }

    /**
     * Get the extension suffix of a filename in lowercase form.  If no
     * extension can be extracted, this method returns <code>null</code>.
     * @param s the string from which to obtain the extension
     * @return the file's extension, or <code>null</code> if none is available
     */
    public static String getExtensionString(String s)
    {
        if (s == null)
            return null;

        String ext = null;
        int pos = s.lastIndexOf('.');

        // A leading dot does not start an extension, and a trailing dot yields none. For example,
        // "a.TXT" gives "txt", while ".profile" and "a." give null.
        if (pos > 0 && pos < s.length() - 1)
            ext = s.substring(pos + 1).toLowerCase();

        return ext;
    }

    /**
     * Return the name with any extension string removed.
     * @param name the file name
     * @return the name without extension
     */
    public static String stripExtension(String name)
    {
        int idx = name.lastIndexOf('.');
        // Same leading-dot rule as getExtensionString. For example, "archive.tar.gz" becomes
        // "archive.tar".
        if (idx <= 0)
            return name;
        else
            return name.substring(0, idx);
    }

    /**
     * Append the extension to a file's name unless the name already ends
     * with <var>ext</var> (ignoring case).
     * @param file the file to check
     * @param ext the extension to use if necessary
     * @return a new file with the default extension
     */
    public static File setExtensionDefault(File file, String ext)
    {
        String name = file.getName();
        // For a bare name the parent is null, and the result is just the new name.
        return new File(file.getParent(), setExtensionDefault(name, ext));
    }

    /**
     * Append the extension to a name unless the name already ends with
     * <var>ext</var> (ignoring case).
     * @param file the file name to check
     * @param ext the extension to use if necessary
     * @return a new name with the default extension, or else the input
     * <var>file</var> unaltered
     */
    public static String setExtensionDefault(String file, String ext)
    {
        String extension = getExtensionString(file);

        // Missing or different extension, append the default.
        if (extension == null || !extension.equalsIgnoreCase(ext))
            file = file + '.' + ext;

        return file;
    }

    /**
     * Replace the file's extension with a new one, or set it if missing.
     * @param name the file name
     * @param ext the extension (with no period or other adornments)
     * @return a new name with the replacement/added extension
     */
    public static String replaceExtension(String name, String ext)
    {
        int idx = name.lastIndexOf('.');
        // For example, ".cfg" with "ini" becomes ".cfg.ini", and "notes.TXT" with "txt" is
        // returned unchanged.
        if (idx <= 0)
            return name + '.' + ext;
        else if (name.substring(idx+1).toLowerCase().equals(ext))
            return name;
        else
            return name.substring(0, idx) + '.' + ext;
    }

    /**
     * Get a file's canonical path.  If the canonical form cannot be
     * derived, this method returns its absolute path.
     * @param f the file whose path to return
     * @return the canonical path, if available, or else the absolute path
     * when a canonical form could not be derived
     */
    public static String getCanonicalPath(File f)
    {
        String result = null;

        // First try to secure the canonical file path. If that fails,
        // obtain the absolute path instead.
        try {
            // Any failure, such as an IOException or SecurityException, falls back to the absolute
            // path.
            result = f.getCanonicalPath();
        } catch (Throwable t) {
            result = f.getAbsolutePath();
        }

        return result;
    }

    /**
     * Prune the contents of a directory by deleting the entries that match
     * the specified <var>filter</var>.
     * <p>
     * If <var>filter</var> is null, all entries are deleted.  If
     * <var>recursive</var> is true, subdirectories are pruned first.
     * Failed deletions are reported to the log.
     *
     * @param tree the file tree to prune (the source directory)
     * @param filter the filter to identify files to remove
     * @param recursive whether to recurse through subdirectories
     * @throws IllegalArgumentException if tree is not a directory
     */
    public static void pruneTree(File tree, FileFilter filter, boolean recursive)
    {
        // A missing path is also rejected, since isDirectory is false for it.
        if (!tree.isDirectory())
            throw new IllegalArgumentException("Not a directory: " + tree);

        // Do subdirectories first, recurring down to their subdirectories.
        if (recursive) {
            // Subdirectories are pruned first so that, with a null filter, each one is empty by
            // the time this level tries to delete it.
            File[] dirs = tree.listFiles(DIR_FILTER);
            // listFiles returns null on an I/O error. That subtree is then skipped.
            if (dirs != null) {
                for (int ix = 0; ix < dirs.length; ix++)
                    if (!java.nio.file.Files.isSymbolicLink(dirs[ix].toPath()))
                        pruneTree(dirs[ix], filter, recursive);
            }
        }

        // Delete the matching entries of this directory.
        File[] toDo = null;

        if (filter == null)
            toDo = tree.listFiles();
        else
            toDo = tree.listFiles(filter);

        if (toDo != null) {
            for (int ix = 0; ix < toDo.length; ix++) {
                // A matched directory that still holds entries fails to delete and is only logged.
                // Pruning continues.
                if (!toDo[ix].delete())
                    LogSupport.message(FileSysUtils.class, "pruneTree",
                            "Failed to delete: " + toDo[ix]);
            }
        }
    }

    /**
     * Delete an entire tree of files and/or directories.
     * <p>
     * If <var>tree</var> is a regular file, deletion is straight-forward.
     * If it is a directory, every file and directory under that directory is
     * also deleted.  A tree that does not exist counts as deleted.
     *
     * @param tree the tree to remove from the file system
     * @return true iff the tree was entirely removed
     */
    public static boolean deleteTree(File tree)
    {
        // A tree that does not exist counts as already deleted.
        if (!tree.exists())
            return true;

        if (tree.isDirectory())
            pruneTree(tree, null, true);

        // False if any entry left behind kept the directory from being removed.
        return tree.delete();
    }

    /**
     * Schedule an entire tree of files and/or directories for deletion by
     * a shutdown hook when the Java runtime shuts down.
     *
     * @param tree the tree to remove from the file system
     * @return true iff the hook was successfully installed in the Java
     * runtime
     */
    public static boolean deleteTreeOnExit(File tree)
    {
        // Only one hook is ever registered. It is stored only after addShutdownHook succeeds, so a
        // failed registration is retried on the next call.
        synchronized (TreeDeleteHook.class) {
            if (treeDeleteHook == null) {
                try {
                    TreeDeleteHook h = new TreeDeleteHook();
                    Runtime.getRuntime().addShutdownHook(h);
                    treeDeleteHook = h;
                } catch (Throwable t) {
                    LogSupport.message(FileSysUtils.class, "deleteTreeOnExit",
                            "Failed to create shutdown hook: " + Debug.getStackTrace(t));
                    return false;
                }
            }
        }

        // Once the hook has started running, addTree ignores the tree, yet this still returns
        // true.
        treeDeleteHook.addTree(tree);
        return true;
    }

    /**
     * Shutdown hook for deleting a collection of file trees at exit time.
     */
    private static class TreeDeleteHook extends Thread {

        /** Trees to delete if this hook runs. */
        private final ArrayList<File> toDelete = new ArrayList<File>();

        /** Flag for accepting new trees. */
        private volatile boolean accepting = true;

        /** Add a tree to schedule for deletion.
         * @param tree the tree to delete
         */
        private void addTree(File tree)
        {
            if (accepting) {
                // Stored as an absolute path so the same tree named relatively and absolutely is
                // queued once.
                File f = new File(tree.getAbsolutePath());
                if (toDelete.contains(f))
                    return;
                toDelete.add(f);
            }
        }

        /** Run the deletion routine.  Once this has started, the accepting
         * flag is set false and trees are never deleted more than once.
         */
        public void run()
        {
            // Stop accepting new trees before draining the list.
            accepting = false;
            while (!toDelete.isEmpty()) {
                File f = toDelete.get(0);
                // Removed before deletion so a tree that fails is never retried.
                toDelete.remove(f);
                // Each tree's failure is caught on its own so the remaining trees are still
                // processed.
                try {
                    if (!FileSysUtils.deleteTree(f))
                        LogSupport.message(this, "run", "Failed to delete: " + f);
                } catch (Throwable t) {
                    LogSupport.message(this, "run", "Error processing "
                            + f + ": " + Debug.getStackTrace(t));
                }
            }
        }
    }

    /** Tree delete at exit time... */
    private static TreeDeleteHook treeDeleteHook = null;

}
