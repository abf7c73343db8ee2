package com.dormelio.groupware.agenda.agenda;

import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * Agenda extended URL connection.  The embedded file is looked up when connecting.
 */
public class AgendaURLConnection extends URLConnection
{
    private static final String FILES_PATH = "/files/";

    /** File being read from, as retrieved from the loaded agenda. */
    private AgendaFile file;

    /**
     * Create an Agenda URL connection with the specified URL.
     *
     * @param url the Agenda URL
     */
    public AgendaURLConnection(URL url)
    {
        super(url);
    }

    /**
     * The URL host must be a decimal agenda ID. The path must be "/files/" followed by the
     * URL-encoded name of a file embedded in that agenda.
     */
    @Override
    public void connect() throws IOException
    {
        if (connected)
        {
            return;
        }

        String host = url.getHost();

        Agenda ag = null;

        try
        {
            // A non-numeric host throws NumberFormatException, which is caught here. That leaves
            // ag null, so the IOException below names the host.
            ag = AgendaLibrary.getAgendaByIDFromAnySession(Integer.parseInt(host));
        }
        catch (NumberFormatException e)
        {
            // ag stays null and triggers the exception below
        }

        if (ag == null)
        {
            throw new IOException("Cannot get agenda corresponding to ID " + host);
        }

        String path = url.getPath();

        if (!path.startsWith(FILES_PATH))
        {
            throw new IOException("Invalid path: " + path);
        }

        // Example: "/files/my%20notes.txt" gives the name "my notes.txt". URLDecoder also turns
        // "+" into a space.
        String name = URLDecoder.decode(path.substring(FILES_PATH.length()), "UTF-8");

        file = ag.getFileByName(name);

        if (file == null)
        {
            throw new IOException("No embedded file named \"" + name + "\" exists in the active agenda \"" + ag.getName()
                + "\"");
        }
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        connect();

        // Each call opens a new stream on the embedded file's path. The caller must close it.
        return new FileInputStream(file.getPath());
    }

    @Override
    public String getContentType()
    {
        // Always the same type, whatever the file name.
        return "application/octet-stream";
    }

    /**
     * Returns -1 when the agenda or file cannot be found, because the lookup failure is swallowed.
     */
    @Override
    public int getContentLength()
    {
        try
        {
            connect();
        }
        catch (IOException e)
        {
            // file stays null, so -1 is returned below
        }

        if (file != null)
        {
            return (int) new File(file.getPath()).length();
        }

        return -1;
    }
}
