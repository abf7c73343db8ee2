package com.dormelio.groupware.agenda.protocols.agenda;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A URLStreamHandler for handling URLs that refer to resources that are
 * contained in an agenda.  The format of URLs is:
 * <pre>
 *  agenda://&lt;agenda id&gt;&#47;files&#47;&lt;filename&gt;
 * </pre>
 * The &lt;agenda id&gt; component is an integer identifying a particular
 * agenda that is part of an active agenda session.  This needs to be the
 * agenda's ID, not an index for an ordinal position in the session.
 * The &lt;filename&gt; component is the name of a file that is embedded in the
 * agenda.
 */
public class Handler extends URLStreamHandler
{
  @Override
  protected void parseURL(URL url, String spec, int begin, int end)
  {
    // Let the base class fill in host and path before checking the path.
    super.parseURL(url, spec, begin, end);

    String path = url.getPath();
    // Rejecting other paths here makes the URL itself fail to build, rather than failing later on
    // connect.
    if (!path.startsWith("/files/")) throw new IllegalArgumentException("Invalid path: " + path);
  }

  @Override
  protected URLConnection openConnection(URL url) throws IOException
  {
    // The agenda and file are not looked up until the connection connects.
    return new AgendaURLConnection(url);
  }
}
