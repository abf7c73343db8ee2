/*
 * Resolves a URL whose host is a decimal agenda ID and whose path begins with "/files/" to a file
 * embedded in that agenda. It then serves that file's bytes from disk. connect looks up the agenda
 * and file once and stores the result, and the stream and length methods call it first.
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

/**
 * A URLConnection for accessing files embedded in Agendas.
 */
public class AgendaURLConnection extends URLConnection
{
  /**
   * The path must start with this prefix, and the rest is the URL-encoded file name, so
   * "/files/a%20b.txt" yields "a b.txt".
   */
  private static final String FILES_PATH = "/files/";
  /**
   * Set by connect and stays null until a lookup succeeds.
   */
  private AgendaFile file;

  /**
   * Sole constructor.
   * @param url the URL for the connection
   */
  public AgendaURLConnection(URL url)
  {
    super(url);
  }

  @Override
  public void connect() throws IOException
  {
    if (!connected) {
      String host = url.getHost();
      Agenda ag = null;
      try {
        // A non-numeric host such as "abc" is treated like an unknown ID.
        ag = AgendaLibrary.getAgendaByIDFromAnySession(Integer.parseInt(host));
      } catch (NumberFormatException ex) {   // Bogus host; not a decimal ID
        ag = null;
      }
      if (ag == null) throw new IOException("Cannot get agenda corresponding to ID " + host);

      String path = url.getPath();
      if (!path.startsWith(FILES_PATH)) throw new IOException("Invalid path: " + path);
      String name = URLDecoder.decode(path.substring(FILES_PATH.length()), "UTF-8");
      file = ag.getFileByName(name);

      if (file == null)
        throw new IOException("No embedded file named \"" + name + "\" exists in the active agenda \"" +
          ag.getName() + "\"");
    }
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    connect();
    return new FileInputStream(file.getPath());
  }

  @Override
  public String getContentType()
  {
    return "application/octet-stream";
  }

  @Override
  public int getContentLength()
  {
    // Connection failures are ignored here so the method reports -1 instead.
    try {
      connect();
    } catch (IOException ex) {
    }

    if (file != null)
      return (int) (new File(file.getPath()).length());
    else
      return -1;
  }
}
