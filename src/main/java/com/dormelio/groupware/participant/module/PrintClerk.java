/*
 * Prints the participant list under the session name as a heading. print() reads the participant
 * lines from the info bean and builds a plain-text Swing document: the conference display name, a
 * blank line, then one participant per line. It wraps the document in a pageable using the
 * application's current page format and gives it to the application's printer job once the user
 * confirms the print dialog. Insert and print failures are logged instead of thrown.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ModularApp;
import com.dormelio.gui.print.DocumentPageable;
import com.dormelio.jinx.Client;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

import javax.swing.text.PlainDocument;
import javax.swing.text.SimpleAttributeSet;

/**
 * Handles printing functions for Participant Module.
 */
@Singleton
public class PrintClerk
{
    private ModularApp modApp;
    private Provider<Client> clientSrc;
    private ParticipantInfoBean pi;
    private DocumentPageableFactory documentPageableFactory;

    @Inject
    public PrintClerk(ModularApp modularApp, Provider<Client> clientSrc,
                      ParticipantInfoBean pi, DocumentPageableFactory dpf)
    {
        this.modApp = modularApp;
        this.clientSrc = clientSrc;
        this.pi = pi;
        this.documentPageableFactory = dpf;
    }

    /**
     * Initiates a print of both the session name and the participant
     * names.
     */
    public void print()
    {
        // Returns with nothing printed when no participant bean was supplied.
        if (pi == null)
        {
            return;
        }

        // A null client only drops the session heading; printing still goes ahead.
        Client client = clientSrc.get();
        String sessionName = null;
        if (client != null)
        {
            sessionName =
                    client.getConferenceName().getDisplayName();
        }

        String[] text = pi.getParticpantsAsText();
        // A null or empty participant list ends the call before any page setup or dialog appears.
        if (text != null && text.length >= 1)
        {
            // Create a simple document from the list of text.
            PlainDocument doc = new PlainDocument();
            if (sessionName != null)
            {
                try
                {
                    // The heading is inserted at offset 0 so it comes first; for session Alpha
                    // with participants A and B the text becomes "Alpha\n\nA\nB\n".
                    doc.insertString(0, sessionName + "\n\n",
                                     SimpleAttributeSet.EMPTY);
                }
                catch (Throwable t)
                {
                    LogSupport.exception(this, "doPrint", t, true);
                }
            }

            for (int ix = 0; ix < text.length; ix++)
            {
                // Each line is appended at the current document length to keep the list order; a
                // failed insert is logged and the loop continues with the next name.
                try
                {
                    doc.insertString(doc.getLength(),
                                     text[ix] + "\n",
                                     SimpleAttributeSet.EMPTY);
                }
                catch (Throwable t)
                {
                    LogSupport.exception(this, "doPrint", t, true);
                }
            }

            // Build a DocumentPageable using the present page setup.
            PageFormat format = modApp.getPageFormat();
            DocumentPageable printable =
                    documentPageableFactory.create(doc, "text/plain", format);

            PrinterJob job = modApp.getPrintJob();
            job.setPageable(printable);
            // printDialog returns false when the user cancels, and then the job is not printed.
            if (job.printDialog())
            {
                try
                {
                    job.print();
                }
                catch (Throwable t)
                {
                    LogSupport.exception(this, "doPrint", t, true);
                }
            }
        }
    }
}
