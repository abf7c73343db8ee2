/*
 * Checks a string with java.net.URI, then accepts it only if its scheme is one of five listed
 * ones. It splits the remainder by hand into a user (for mailto), a host, an optional port and
 * trailing arguments. Along the way it builds a copy whose scheme is lower-cased for toString. The
 * slash rule per scheme comes from HAS_SLASHES, which is indexed in step with SCHEMES. isHostValid
 * resolves the host through DNS on first call and caches the answer.
 */
package com.dormelio.util.net;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * This class wraps the JDK's URI class, adding specialization for VClass URIs.
 * It ensures that the result of the parsing is a valid URI.
 * 
 *  
 */
public class VClassURI
{
   /** URI schemes this class should handle */
   public static final String[] SCHEMES = { "http", "https", "news", "ftp",
         "mailto" };

   // this array tells whether the URI should have '//' after the scheme (like
   // http) or not (like news); a URI that lacks required slashes, or has
   // slashes where none belong, causes an error to be thrown
   /** @see #SCHEMES */
   static final boolean[] HAS_SLASHES = { true, true, false, true, false };

   /** URI scheme index */
   public static final int UNKNOWN_SCHEME = -1;

   /** URI scheme index */
   public static final int HTTP_SCHEME = 0;

   /** URI scheme index */
   public static final int HTTPS_SCHEME = 1;

   /** URI scheme index */
   public static final int NEWS_SCHEME = 2;

   /** URI scheme index */
   public static final int FTP_SCHEME = 3;

   /** URI scheme index */
   public static final int MAILTO_SCHEME = 4;

   /**
    * Holds the trimmed input. All the substring positions below refer to this, not to the
    * constructor argument.
    */
   private String uriString;

   private int schemeIndex;

   private String host;

   /**
    * The port text exactly as written. It stays "" when the string has no port, and portNumber
    * then stays -1.
    */
   private String port;

   private int portNumber;

   private String arguments;

   private String user;

   private boolean hostValid;

   /**
    * Makes the DNS lookup in isHostValid happen at most once per object.
    */
   private boolean hostValidTested;

   private boolean hasSlashes;

   private StringBuffer resultString;

   private final int MAXIMUM_PORT = 65535;

   /**
    * A URI object constructor.
    * 
    * @param uriString
    *           the uri string
    * @exception MalformedURLException
    */
   public VClassURI(String uriString)
            throws MalformedURLException
   {
      schemeIndex = UNKNOWN_SCHEME;
      host = "";
      port = "";
      portNumber = -1;
      arguments = "";
      user = "";
      hostValid = false;
      hostValidTested = false;
      hasSlashes = false;

      resultString = new StringBuffer();

      int processingIndex = 0;

      if (uriString == null)
         throw new MalformedURLException("null URI string");

      this.uriString = uriString.trim();

      if (uriString.length() <= 0)
         throw new MalformedURLException("URI string length <= 0");

      URI uri = null;
      try {
          uri = new URI(this.uriString);
      } catch (URISyntaxException ex) {
          throw new MalformedURLException("Unknown scheme: " + uriString);
      }
      String lowerURI = this.uriString.toLowerCase();
      for (int i = 0; i < SCHEMES.length; i++)
      {
         String prefix = SCHEMES[i];
         if (prefix
                  .equalsIgnoreCase(uri.getScheme()))
         {
            this.schemeIndex = i;
            break;
         }
      }

      if (schemeIndex == -1)
         throw new MalformedURLException("Unknown scheme: " + uriString);

      processingIndex = SCHEMES[schemeIndex].length() + 1;

      if (lowerURI.substring(processingIndex)
               .startsWith("//"))
      {
         processingIndex += 2;
         hasSlashes = true;
      }

      if (schemeIndex == MAILTO_SCHEME)
      {
         // The '@' position is relative to processingIndex. "mailto:bob@host" gives endUser 3,
         // user "bob" and processingIndex 11, leaving "host".
         int endUser = lowerURI.substring(processingIndex)
                  .indexOf("@");
         if (endUser < 0)
            throw new MalformedURLException("mailto without @");
         else
         {
            user = this.uriString.substring(processingIndex,
                     processingIndex + endUser);
            processingIndex += endUser + 1;
         }
      }

      resultString.append(SCHEMES[schemeIndex] + ":");
      // Rejects a missing "//" for http, https and ftp, and a present one for news and mailto.
      if (HAS_SLASHES[schemeIndex])
      {
         if (!hasSlashes)
         {
            throw new MalformedURLException("Scheme requires slashes."
                     + uriString);
         }
      }
      else
      {
         if (hasSlashes)
            throw new MalformedURLException("Scheme should have no slashes."
                     + uriString);
      }
      if (!user.equals(""))
         resultString.append(user + "@");
      if (HAS_SLASHES[schemeIndex])
         resultString.append("//");

      // Everything after the scheme, user and slashes is copied unchanged, so only the scheme is
      // normalized in toString.
      resultString.append(this.uriString.substring(processingIndex));

      int portIndex = this.uriString.substring(processingIndex)
               .indexOf(":");
      int portEnd = this.uriString.substring(processingIndex)
               .indexOf("/");

      if (portIndex == 0)
      {
         throw new MalformedURLException("zero-length host part");
      }

      // The ':' counts as a port separator only if it comes before the first '/'. A colon
      // appearing only inside the path leaves the whole segment before the slash as the host.
      if (portIndex > 0
               && ((portEnd > 0 && portIndex < portEnd) || portEnd < 0))
      {
         host = this.uriString.substring(processingIndex, processingIndex
                  + portIndex);

         if (portEnd < 0)
         {
            port = this.uriString.substring(processingIndex + portIndex + 1);
            processingIndex = this.uriString.length();
         }
         else
         {
            port = this.uriString.substring(processingIndex + portIndex + 1,
                     processingIndex + portEnd);
            // In the example, portIndex is 11 and portEnd is 16, giving host "Example.com", port
            // "8080" and processingIndex 24. The arguments then become "a/b", without the slash.
            processingIndex += portEnd + 1;
         }

         try
         {
            portNumber = Integer.parseInt(port);
         }
         catch (NumberFormatException ex)
         {
            throw new MalformedURLException("non-integer port number: " + port);
         }

         if (portNumber > MAXIMUM_PORT)
            throw new MalformedURLException("port number " + portNumber
                     + " > " + MAXIMUM_PORT);
      }
      else
      {
         // With no port, the host runs to the first '/', or to the end of the string.
         int hostEnd = this.uriString.substring(processingIndex)
                  .indexOf("/");

         if (hostEnd < 0)
         {
            host = this.uriString.substring(processingIndex);
            processingIndex = this.uriString.length();
         }
         else
         {
            host = this.uriString.substring(processingIndex, processingIndex
                     + hostEnd);
            processingIndex += hostEnd + 1;
         }
      }

      arguments = this.uriString.substring(processingIndex);
   }

   public String getArguments()
   {
      return this.arguments;
   }

   public String getHost()
   {
      return this.host;
   }

   /**
    * An empty host is recorded as tested but leaves hostValid false, so no lookup is attempted.
    */
   public boolean isHostValid()
   {
      if (!hostValidTested)
      {
         if (host == null || host.equals(""))
         {
         }
         else
         {
            try
            {
               InetAddress.getByName(host);
               hostValid = true;
            }
            catch (java.net.UnknownHostException ex)
            {
               hostValid = false;
            }
         }

         hostValidTested = true;
      }
      return hostValid;
   }

   public String getPort()
   {
      return this.port;
   }

   public int getPortNumber()
   {
      return this.portNumber;
   }

   /**
    * The constructor throws whenever no scheme matched, so a constructed object always reaches the
    * SCHEMES lookup.
    */
   public String getScheme()
   {
      if (schemeIndex < 0)
         return "UNKNOWN_SCHEME";
      return SCHEMES[schemeIndex];
   }

   public int getSchemeIndex()
   {
      return this.schemeIndex;
   }

   public String getUser()
   {
      return this.user;
   }

   public String toString()
   {
      return resultString.toString();
   }

}
