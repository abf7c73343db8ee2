package com.dormelio.groupware.agenda;

import com.dormelio.util.Debug;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

// ----------------------------------------------------------------------------
/**
 * An operation that saves an agenda's definition out to a text file.
 *
 * @see Agenda
 */
public class SaveAgendaTextOperation
    extends Operation
{
    /** Whether to expand compound actions */
    private boolean expandCompoundActions = false;

    /** Destination file to create */
    private File file;


    // public constructors ----------------------------------------------------

    /**
     * Creates a new SaveAgendaTextOperation.
     *
     * @param  agenda the agenda to save
     * @param  file the text file to write
     * @param  name the operation name
     */
    public SaveAgendaTextOperation(Agenda agenda, File file, String name)
    {
        // A single-step operation: perform() neither reports progress nor checks for cancellation,
        // so a cancel still ends with a finished event.
        super(agenda, name, 1);
        this.file = file;
    }

    /**
     * Sets whether to expand compound actions in the text to define the actions
     * included in the compounds (defaults to false).
     *
     * @param expandCompoundActions true to expand the actions in compound actions
     */
    public void setExpandCompoundActions(boolean expandCompoundActions)
    {
        this.expandCompoundActions = expandCompoundActions;
    }

    // Operation overrides ----------------------------------------------------

    /**
     * Runs the save operation.
     *
     * @throws ProgressException on error
     */
    protected void perform()
        throws ProgressException
    {
        BufferedWriter out = null;
        // FileWriter encodes the text with the platform default charset.
        try {
            // open the text output file
            out = new BufferedWriter(new FileWriter(file));

            // write the file
            Agenda ag = (Agenda) getObject();
            ag.writeDefinitionAsText(out, expandCompoundActions);
            out.close();
        } catch (IOException ex) {
            Debug.error(this, "perform", ex.getMessage());
            throw new ProgressException(ex.getMessage());
        } finally {
            // Closing on success flushes the BufferedWriter in the try block; this only releases the file.
            // A failed close here is ignored and does not raise an error.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) { /* ignore */ }
            }
        }
    }
}
