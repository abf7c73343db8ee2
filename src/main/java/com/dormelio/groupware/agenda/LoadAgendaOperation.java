package com.dormelio.groupware.agenda;

import com.dormelio.util.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// ----------------------------------------------------------------------------
/**
 * An operation that reads an agenda's definition from its archive file and
 * extracts its component files into a temporary cache directory.
 *
 * @see Agenda
 */
public class LoadAgendaOperation
    extends Operation
{
    // public constructors ----------------------------------------------------

    /**
     * Creates a new LoadAgendaOperation.
     *
     * @param  agenda the agenda to load
     * @param  name the operation name
     */
    public LoadAgendaOperation(Agenda agenda, String name)
    {
        // The -1 size from the two-argument super constructor stays until perform() calls
        // setSize() with the file count.
        super(agenda, name);
    }

    // Operation overrides ----------------------------------------------------

    /**
     * Runs the load operation.
     *
     * @throws ProgressException on error or cancellation
     */
    protected void perform()
        throws ProgressException
    {
        Agenda ag = (Agenda) getObject();
        // An agenda that is already loaded keeps its current cache, and no new temp directory is
        // created.
        if (ag.isLoaded()) {
            return;
        }

        File cache = null;
        try {
            String name = AgendaUtils.filterFileName(ag.getName());
            cache = AgendaUtils.createTempDirectory("plan-" + name);
            // deleteOnExit deletes in reverse order of registration, so the files and the Files
            // directory registered later go before this directory, which is only removed once
            // empty.
            cache.deleteOnExit();

            checkCanceled();

            // read in file descriptions from source file
            File file = ag.getFile();
            // With no archive file the agenda still gets an empty cache and is marked loaded.
            if (file != null) {
                ag.readDefinitionFromFile();

                checkCanceled();

                // open the archive and walk through the files
                ZipFile zf = null;
                BufferedInputStream in = null;
                try {
                    zf = new ZipFile(file, ZipFile.OPEN_READ);

                    // prepare path to where we save individual files
                    File filesCache = new File(cache, "Files");
                    if (!filesCache.exists()) {
                        filesCache.mkdir();
                        filesCache.deleteOnExit();
                    }

                    // walk through the agenda files and load them
                    AgendaFile[] files = ag.getFiles();
                    setSize(files.length);
                    for (int i = 0; i < files.length; i++) {
                        AgendaFile af = files[i];

                        setProgressSize(i + 1);

                        checkCanceled();

                        ZipEntry e = zf.getEntry("Files/" + af.getPath());
                        // An absent entry removes the file from the agenda, but the size set above
                        // still counts it.
                        if (e == null) {
                            // file is missing from the archive, drop it
                            ag.removeFile(af);
                            continue;
                        }

                        File f = new File(filesCache, af.getPath());
                        // Rejects paths that resolve outside Files, e.g. ../x, before anything is
                        // written.
                        if (!isInsideDirectory(filesCache, f)) {
                            throw new IOException("Invalid file path in agenda: " + af.getPath());
                        }

                        // read selected file contents
                        in = new BufferedInputStream(zf.getInputStream(e));
                        Agenda.readFile(in, f);
                        f.deleteOnExit();

                        // assign new absolute path for file
                        af.setPath(f.getAbsolutePath());

                        // Closed per entry and nulled so the finally block only closes a stream
                        // left open by an exception.
                        in.close();
                        in = null;
                    }
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ex) { /* ignore */ }
                    }
                    if (zf != null) {
                        try {
                            zf.close();
                        } catch (IOException ex) { /* ignore */ }
                    }
                }

                checkCanceled();
            }

            // apply cache and mark all files as valid
            ag.setCache(cache);
            // Reached only after every file was extracted, so a failed or canceled load never
            // attaches a partly filled cache.
            ag.setLoaded(true);

            // freshly loaded, nothing modified yet
            ag.setModified(false);
        } catch (OperationCanceledException ex) {
            // The partial cache is removed and the exception rethrown unchanged, so Operation.run
            // reports a cancel rather than an error.
            if (cache != null && cache.exists()) {
                AgendaUtils.deleteRecursively(cache);
            }
            throw ex;
        } catch (IOException ex) {
            if (cache != null && cache.exists()) {
                AgendaUtils.deleteRecursively(cache);
            }
            Debug.error(this, "perform", ex.getMessage());
            // Wrapping as ProgressException makes Operation.run fire the error event (id 5).
            throw new ProgressException(ex.getMessage());
        }
    }

    /**
     * Returns whether a file lies within the given directory.
     *
     * @param  dir the directory
     * @param  f the file to check
     * @return true if the file is located below the directory
     * @throws IOException if a canonical path cannot be determined
     */
    private static boolean isInsideDirectory(File dir, File f)
        throws IOException
    {
        // Canonical paths resolve .. and links. The trailing separator keeps a sibling such as
        // /tmp/x/Files2/a from matching the base /tmp/x/Files.
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return f.getCanonicalPath().startsWith(base);
    }
}
