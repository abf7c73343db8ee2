/*
 * Parses agenda URLs, rejecting at parse time any path without the "/files/" prefix, and opens
 * them with an AgendaURLConnection that looks up the agenda and file when it connects.
 */
package com.dormelio.groupware.agenda.agenda;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL stream handler for URLs like "agenda://{agendaID}/files/{path}".
 */
public class Handler extends URLStreamHandler
{
    @Override
    protected void parseURL(URL url, String spec, int begin, int end)
    {
        super.parseURL(url, spec, begin, end);

        String path = url.getPath();

        // Checking here makes a bad path fail when the URL is built, before AgendaURLConnection
        // checks it again on connect.
        if (!path.startsWith("/files/"))
        {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
    }

    @Override
    protected URLConnection openConnection(URL url)
            throws IOException
    {
        return new AgendaURLConnection(url);
    }
}
