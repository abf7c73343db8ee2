package com.dormelio.groupware.participant.module;

import com.dormelio.gui.ModalDialogFactory;
import com.dormelio.gui.component.FileSaveDialog;
import com.dormelio.gui.component.FileSaveDialogFactory;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Controller class used to perform "Save As..." operation for the
 * Participant Module.
 */
public class SaveClerk
{
    private ParticipantInfoBean pi;

    /**
     * Opens the next dialog at the last file saved to. It is set only after approval with a
     * non-null file.
     */
    private File prevSaveFile;

    private Provider<Client> clientSrc;
    private I18n i18n;
    private FileSaveDialogFactory saveDialogFactory;
    private PrintWriterFactory printWriterFactory;
    private Logger log;
    private ModalDialogFactory msgDialogFactory;

    /**
     * Constructor creates the clerk.
     *
     * @param pi Participant Info bean
     * @param clientSrc access to the client
     * @param dialogFactory factory for Save As... dialog
     * @param i18n I18n engine for translatable strings
     */
    @Inject
    public SaveClerk(ParticipantInfoBean pi, Provider<Client> clientSrc,
                     FileSaveDialogFactory dialogFactory, I18n i18n)
    {
        this.pi = pi;
        this.clientSrc = clientSrc;
        this.i18n = i18n;
        this.saveDialogFactory = dialogFactory;
    }

    @Inject
    public void initPrintWriterFactory(PrintWriterFactory pwf)
    {
        this.printWriterFactory = pwf;
    }

    @Inject
    public void initLogger(Logger log)
    {
        this.log = log;
    }

    @Inject
    public void intiModalDialogFactory(ModalDialogFactory mdf)
    {
        this.msgDialogFactory = mdf;
    }


    /**
     * Called by the user, this method presents an interface for setting a file
     * path and causes the user list to be saved using the specified data.
     */
    public void doSaveAs()
    {
        // Sanity check for incorrect use
        if (pi == null)
        {
            return;
        }

        // Findout what conference is being represented
        Client client = clientSrc.get();
        String sessionName = null;
        if (client != null)
        {
            sessionName = client.getConferenceName().getDisplayName();
        }

        // The dialog object
        FileSaveDialog dlg = saveDialogFactory.makeFileSaveDialog(
                prevSaveFile);

        // Filter for text files
        FileFilter txtFilter = new FileFilter()
        {
            // Accepts only directories and .txt files
            @Override
            public boolean accept(File file)
            {
                if (FileSysUtils.isTraversableDirectory(file))
                {
                    return true;
                }
                // The match is case-sensitive, so a name like LIST.TXT is not listed.
                return file.getName().endsWith(".txt");
            }

            // Description of the filter
            @Override
            public String getDescription()
            {
                return i18n.getString(StringsProperties.PARTICIPANTMODULE_SAVETEXTFILTERDESC);
            }
        };

        // Set up the save dialog
        dlg.removeChoosableFileFilter(dlg.getAcceptAllFileFilter());
        // With the accept-all filter removed, the text filter is the only choice offered.
        dlg.addChoosableFileFilter(txtFilter);
        dlg.setRequiredSuffix(txtFilter, "txt");
        String title = i18n.getString(StringsProperties.PARTICIPANTMODULE_SAVEDIALOGTITLE);
        dlg.setDialogTitle(title);

        // Show the dialog, and process if an approve option was chosen.
        int which = dlg.showSaveDialog(pi.getAppFrame());
        // Cancel or a dialog error returns without writing and leaves prevSaveFile unchanged.
        if (which != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        File saveFile = dlg.getSelectedFile();
        if (saveFile == null)
        {
            return;
        }

        // Store the file for the next time a save is performed
        prevSaveFile = saveFile;

        // Perform the save operation
        String[] text = pi.getParticpantsAsText();

        // Use a printwriter to write the list out.
        PrintWriter pw = null;
        try
        {
             pw = printWriterFactory.create(saveFile);
             // Same layout as printing: the session name, a blank line, then one participant per
             // line.
             if (sessionName != null)
             {
                 pw.println(sessionName);
                 pw.println();
             }
             // A null participant list throws here and is reported through the error dialog below.
             for (int ix = 0; ix < text.length; ix++)
             {
                 pw.println(text[ix]);
             }
        }
        catch (Throwable t)
        {
            // Log the exception
            log.message(this, "doSaveAs",
                        "Error saving participants list to " + saveFile + "\n" + Debug.getStackTrace(t));
            String msg = saveFile.getName() + ": " + t;
            String errorTitle = "File Error";
            msgDialogFactory.showMessageDialog(pi.getAppFrame(), msg, errorTitle, JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            // The writer is closed in finally so the file is released after a failure too. Errors
            // on close are ignored.
            if (pw != null)
            {
                try
                {
                    pw.close();
                }
                catch (Throwable x)
                {
                    // no-op
                }
            }
        }
    }
}
