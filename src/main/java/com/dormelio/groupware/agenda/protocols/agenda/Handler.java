/*
 * Stream handler for these agenda URLs: bad paths already fail while the URL is built, before any
 * connection exists, and opening returns an AgendaURLConnection that resolves the agenda and file
 * lazily.
 */
package com.dormelio.groupware.agenda.protocols.agenda;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    // Rejects URLs whose path is not under "/files/".
    protected void parseURL(URL url, String spec, int begin, int ending) {
        super.parseURL(url, spec, begin, ending);
        String path = url.getPath();
        if (!path.startsWith("/files/"))
            throw new IllegalArgumentException("Invalid path: " + path);
    }

    protected URLConnection openConnection(URL url) throws IOException {
        return new AgendaURLConnection(url);
    }
}
