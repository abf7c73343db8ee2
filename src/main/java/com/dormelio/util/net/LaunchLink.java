/*
 * Turns a launch URI into a user name, an auth string and a rebuilt URL. Both constructors pass
 * the URI to init, which fills all three fields from its user info, host, port, path and fragment,
 * and reports any failure as LaunchLinkParseException.
 */
package com.dormelio.util.net;

import java.net.MalformedURLException;
import java.net.URI;

/**
 * Parses ics launch uris into external uri and session name/password pairs.
 */
@SuppressWarnings({"HardCodedStringLiteral"})
public class LaunchLink
{
    private URLString url;
    private String user;
    private String auth;

    public LaunchLink(String uriStr) throws LaunchLinkParseException
    {
        URI uri = null;
        try
        {
            // URI.create throws an unchecked exception on bad syntax, so it is wrapped into the
            // checked one.
            uri = URI.create(uriStr);
        } catch (RuntimeException e)
        {
            throw new LaunchLinkParseException("Could not create URI from string", e);
        }
        init(uri);
    }

    public LaunchLink(URI uri) throws LaunchLinkParseException
    {
        init(uri);
    }

    private void init(URI uri) throws LaunchLinkParseException
    {
        String userInfo = uri.getUserInfo();

        if (userInfo == null)
        {
            throw new LaunchLinkParseException("Null user info for uri: " + uri.toString());
        }

        String[] parts = userInfo.split(":");

        // A user info without a colon, such as "bob", yields one part and is rejected; text after
        // a second colon is not kept.
        if (parts.length < 2)
        {
            throw new LaunchLinkParseException("Could not split user and auth for uri: " + uri.toString());
        }

        // "Jane+Doe" becomes "Jane Doe"; the auth value keeps its plus signs.
        user = parts[0].replace('+', ' ');
        auth = parts[1];

        String portNum = uri.getPort() > 0 ? Integer.toString(uri.getPort()) : "2187";
        String fragment = uri.getFragment() != null ? "#" + uri.getFragment() : "";
        String urlStr = uri.getScheme() + "://" + uri.getHost() + ":" + portNum + uri.getPath() + fragment;
        urlStr = urlStr.replace('+', ' ');
        try
        {
            url = new URLString(urlStr);
        } catch (MalformedURLException e)
        {
            throw new LaunchLinkParseException("Could not reassemble url", e);
        }
    }

    public URLString getUrl()
    {
        return url;
    }

    public String getUser()
    {
        return user;
    }

    public String getAuth()
    {
        return auth;
    }

    public static class LaunchLinkParseException extends Exception
    {
        public LaunchLinkParseException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public LaunchLinkParseException(String message)
        {
            super(message);
        }

        public LaunchLinkParseException(Throwable cause)
        {
            super(cause);
        }
    }
}
