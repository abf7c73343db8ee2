/*
 * Serves a file embedded in an agenda through a URL whose host is the agenda's numeric ID and
 * whose path is "/files/" followed by the URL-encoded file name. connect resolves the agenda and
 * the file and keeps the file in a field, and getInputStream and getContentLength call connect
 * first so callers need not.
 */
package com.dormelio.groupware.agenda.protocols.agenda;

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

public class AgendaURLConnection extends URLConnection {
    private static final String FILES_PATH = "/files/";

    private AgendaFile file;

    public AgendaURLConnection(URL url) {
        super(url);
    }

    public void connect() throws IOException {
        if (connected)
            return;

        String host = url.getHost();
        Agenda ag = null;
        try {
            // A host that is not a number leaves ag null, so it is reported through the same
            // IOException as an unknown ID.
            ag = AgendaLibrary.getAgendaByIDFromAnySession(Integer.parseInt(host));
        } catch (NumberFormatException e) {
        }
        if (ag == null)
            throw new IOException("Cannot get agenda corresponding to ID " + host);
        String path = url.getPath();
        if (!path.startsWith(FILES_PATH))
            throw new IOException("Invalid path: " + path);
        // For example, "/files/my%20notes.txt" yields the name "my notes.txt".
        String name = URLDecoder.decode(path.substring(FILES_PATH.length()), "UTF-8");
        file = ag.getFileByName(name);
        if (file == null)
            throw new IOException("No embedded file named \"" + name + "\" exists in the active agenda \"" + ag.getName()
                    + "\"");
    }

    public InputStream getInputStream() throws IOException {
        connect();
        return new FileInputStream(file.getPath());
    }

    public String getContentType() {
        return "application/octet-stream";
    }

    public int getContentLength() {
        try {
            // Failures are swallowed here, so an unresolved file gives -1, the usual length for
            // unknown.
            connect();
        } catch (IOException e) {
        }
        return (file != null) ? (int) new File(file.getPath()).length() : -1;
    }
}
