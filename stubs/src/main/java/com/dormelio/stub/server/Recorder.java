/*
 * Stand-in for the conference server, which is not in the repository: the
 * recorder that joins a conference at address 1 while the recorder module's
 * "recorder.enabled" property is on, and writes what it receives into a VCR 1.3
 * file through the project's own VCRFile, the format the player reads.
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;

import java.io.File;

/**
 * The recorder member: every message it is sent goes into the recording, and
 * on to the recorder's own responders. A recording paused in a conference is
 * taken up again in the same file.
 */
class Recorder extends Member
{
    private final File file;
    private final String conferenceName;
    private VCRFile vcr;
    /** The recorder's own responders (the whiteboard's), which see what it records. */
    private ResponderHost responders;

    /**
     * Opens a new recording.
     *
     * @param file the file to write
     * @param conferenceName the conference recorded, noted in the file
     * @throws Exception if the file cannot be written
     */
    Recorder(File file, String conferenceName) throws Exception
    {
        super(VCRFile.USERNAME, Conference.RECORDER);
        this.file = file;
        this.conferenceName = conferenceName;
        open();
    }

    private void open() throws Exception
    {
        vcr = new VCRFile(file);
        vcr.open('w');
        vcr.addAnnotation(VCRFile.ANNOT_CONFERENCE_NAME, conferenceName);
        Debug.message(this, "open", "Recording " + conferenceName + " to " + file);
    }

    synchronized void send(MessageEvent message)
    {
        try
        {
            if (vcr != null)
                vcr.writeMessage(message);
        }
        catch (Exception ex)
        {
            Debug.exception(this, "send", ex, true);
        }
        if (responders != null)
            responders.send(message);
        else
            message.dispose();
    }

    /**
     * Adds an entry to the recording's index, at this moment of the recording
     * (writeIndexMark would stamp it with the last message's time, which in a
     * quiet session lies well before).
     *
     * @param module the module the entry belongs to
     * @param kind the kind of entry
     * @param detail the entry's text, or null
     */
    synchronized void index(I18nMessage module, I18nMessage kind, I18nMessage detail)
    {
        try
        {
            if (vcr != null)
                vcr.writeIndexMarkAt(module, kind, detail, System.currentTimeMillis());
        }
        catch (Exception ex)
        {
            Debug.exception(this, "index", ex, true);
        }
    }

    /**
     * Starts the recording again from nothing.
     *
     * @return false if the file could not be written again
     */
    synchronized boolean clear()
    {
        close();
        try
        {
            open();
            return true;
        }
        catch (Exception ex)
        {
            Debug.exception(this, "clear", ex, true);
            vcr = null;
            return false;
        }
    }

    /**
     * Takes up the paused recording again: VCRFile adds to the file after a
     * disconnect mark and leaves the pause out of the recording's time.
     *
     * @return false if the file could not be written again
     */
    synchronized boolean resume()
    {
        try
        {
            vcr = new VCRFile(file);
            vcr.open('a');
            return true;
        }
        catch (Exception ex)
        {
            Debug.exception(this, "resume", ex, true);
            vcr = null;
            return false;
        }
    }

    /**
     * Throws the paused recording away.
     */
    synchronized void discard()
    {
        close();
        file.delete();
    }

    /**
     * Joins the recorder's own responders, which take part as it records.
     *
     * @param host the responders' host, started once the recorder is welcomed
     */
    synchronized void host(ResponderHost host)
    {
        if (responders != null)
            responders.close();
        responders = host;
    }

    /**
     * Answers the recorder's own responders alone, with what is not recorded.
     *
     * @param message the answer, which the responders then own
     */
    synchronized void answer(MessageEvent message)
    {
        if (responders != null)
            responders.send(message);
        else
            message.dispose();
    }

    synchronized void close()
    {
        host(null);
        if (vcr != null)
            vcr.close();
        vcr = null;
    }

    public String toString()
    {
        return "Recorder(" + file + ")";
    }
}
