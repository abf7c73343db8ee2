package com.dormelio.groupware.agenda;

import com.dormelio.util.Debug;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// ----------------------------------------------------------------------------
/**
 * An operation that saves an agenda and all of its component files into a
 * compressed zip file on disk.
 *
 * @see Agenda
 */
public class SaveAgendaOperation
    extends Operation
{
    /** Destination file to create */
    private File file;

    // public constructors ----------------------------------------------------

    /**
     * Creates a new SaveAgendaOperation. Saves to the current agenda file.
     *
     * @param  agenda the agenda to save
     * @param  name the operation name
     */
    public SaveAgendaOperation(Agenda agenda, String name)
    {
        this(agenda, null, name);
    }

    /**
     * Creates a new SaveAgendaOperation. Use this constructor to save to a
     * different file than the agenda's current file.
     *
     * @param  agenda the agenda to save
     * @param  file the actual file to save, may be null for current agenda
     * @param  name the operation name
     */
    public SaveAgendaOperation(Agenda agenda, File file, String name)
    {
        // One step for the definition plus one per file: with 3 files the size is 4 and steps run
        // from 1 to 4.
        super(agenda, name, agenda.getFileCount() + 1);
        this.file = file;
    }

    // Operation overrides ----------------------------------------------------

    /**
     * Runs the save operation.
     *
     * @throws ProgressException on error or cancellation
     */
    protected void perform()
        throws ProgressException
    {
        File f = null;
        try {
            Agenda ag = (Agenda) getObject();

            // setup destination agenda file
            File file = this.file;
            // A null target means the agenda's current file is replaced.
            if (file == null) {
                file = ag.getFile();
            }

            // open the archive and write its contents
            ZipOutputStream out = null;
            try {
                int step = 1;

                // The archive is built in a separate file, so the original stays untouched until
                // the new one is complete.
                f = AgendaUtils.createSaveFile(file);

                // open zip output stream
                out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f)));

                checkCanceled();

                // create and store agenda definition
                setProgressSize(step++);
                // The definition entry is written first, before any component file.
                ZipEntry en = new ZipEntry("Agenda.ead");
                out.putNextEntry(en);
                ag.writeDefinition(out, false);
                out.closeEntry();

                checkCanceled();

                // write out component files from their caches
                for (int i = 0; i < ag.getFileCount(); i++) {
                    setProgressSize(step++);
                    AgendaFile af = ag.getFile(i);
                    // Only the base name is stored, so two files with the same name make
                    // putNextEntry throw a ZipException, which ends the save as a
                    // ProgressException.
                    en = new ZipEntry("Files/" + (new File(af.getPath())).getName());
                    out.putNextEntry(en);
                    Agenda.writeFile(out, af);
                    out.closeEntry();

                    checkCanceled();
                }

                // finish writing the archive
                out.finish();
                out.close();
                setProgressSize(100);

                checkCanceled();
            } catch (IOException ex) {
                Debug.error(this, "perform", ex.getMessage());
                throw new ProgressException(ex.getMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) { /* ignore */ }
                }
            }

            // if everything went well (no exception!), replace the agenda with
            // our new copy under the same name
            if (file.exists() && !file.delete()) {
                throw new ProgressException("Could not delete original file for replacement");
            }

            // Reached only when the archive closed without an exception; a cancel skips straight
            // to the finally below.
            if (!f.renameTo(file)) {
                // the original is gone, so keep the temporary file with the new data
                f = null;
                throw new ProgressException("Could not rename temporary file to original file");
            }

            // all done, mark agenda saved and ok
            ag.setFile(file);
            // After a successful rename the agenda points at the new file and counts as saved.
            ag.setModified(false);
        } finally {
            if (f != null && f.exists()) {
                // either renameTo() was successful, and the temp file no
                // longer exists, or the save failed before the original was
                // removed, in which case we're going to delete this file anyway!
                f.delete();
            }
        }
    }
}
