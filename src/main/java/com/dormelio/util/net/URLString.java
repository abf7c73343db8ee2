package com.dormelio.util.net;

import com.dormelio.util.log.LogSupport;

import java.net.MalformedURLException;

/**
 * Class for manipulating URL strings, particularly when changing or adding
 * ports or paths. This class provides some support for URLs without paths,
 * which the standard JDK does not.
 * <p>
 * This class handles security-related URL strings in a flexible way. For
 * example, a missing port number is permitted in URL strings. A string such
 * as "https://host" is, for example, parsed into a URLString with
 * protocol 'https', host 'host', port -1, and path null. Normally, 
 * this class permits you to do what you want with a URL string without
 * throwing a MalformedURLException, with exceptions noted under the
 * constructors.
 * </p>
 *  
 */
public class URLString
{

   /** The protocol, in lower case */
   String proto = "http";

   /** Network host */
   String host = "localhost";

   /** Network port, -1 if not found */
   int port = -1;

   /** Path to a resource on the host */
   String path = null;

   /**
    * Construct a meaningless URL.
    */
   public URLString()
   {
   }

   /**
    * Construct a URLString by parsing a URL. Most combinations of URL
    * protocol, host, port, and path are allowed, but a few are not.
    * 
    * @param str
    *           the URL in string format
    * @throws MalformedURLException
    *            if the URL does not meet URLString requirements
    */
   public URLString(String str) throws MalformedURLException
   {
      int separator = str.indexOf("://");

      if (separator < 0)
         throw new MalformedURLException(
                  "No protocol specified in URL '" + str + "'");

      String tmpProto = str.substring(0, separator).toLowerCase();

      separator+= 3;

      int colon = str.indexOf(':', separator);
      int slash = str.indexOf('/', separator);
      int question = str.indexOf('?', separator);

      if (slash < 0 && question >= 0)
         slash = question;

      String tmpHost;
      String tmpPort;
      String tmpPath;

      if (colon < 0 && slash < 0)
      {
         tmpHost = str.substring(separator).trim();
         tmpPort = null;
         tmpPath = null;
      }
      else if (colon < 0)
      {
         tmpHost = str.substring(separator, slash).trim();
         tmpPort = null;
         tmpPath = str.substring(slash).trim();
      }
      else if (slash < 0)
      {
         tmpHost = str.substring(separator, colon).trim();
         tmpPort = str.substring(colon + 1).trim();
         tmpPath = null;
      }
      else if (slash < colon)
      {
         tmpHost = str.substring(separator, slash).trim();
         tmpPath = str.substring(slash).trim();
         tmpPort = null;
      }
      else
      {
         tmpHost = str.substring(separator, colon).trim();
         tmpPort = str.substring(colon + 1, slash).trim();
         tmpPath = str.substring(slash).trim();
      }

      if (tmpHost.equals("") && !tmpProto.equals("file") &&
               !tmpProto.equals("agenda"))
         throw new MalformedURLException(
                  "Empty host name not allowed '" + str + "'");

      if (tmpPort != null && tmpPort.equals("") && 
               !tmpProto.equals("file"))
         throw new MalformedURLException(
                     "Empty port specification not allowed '" + str + "'");

      // Non-numeric and out-of-range ports throw MalformedURLException. With no port the field
      // stays -1.
      if (tmpPort != null && !tmpPort.equals(""))
      {
         try
         {
            port = Integer.parseInt(tmpPort);
         }
         catch (Throwable t)
         {
            LogSupport.message(this,"<init>",
                  "Error parsing URL: '" 
                    + str + "'\n  " + t);
            
            throw new MalformedURLException(
                     "Invalid port specification: " + tmpPort);
         }

         if (port < 1 || port > 65535)
            throw new MalformedURLException(
                     "Port '" + port + "' out of range 1-65535");
      }

      // Host, protocol and path are assigned only after every check has passed.
      host = tmpHost;
      proto = tmpProto;
      path = tmpPath;
   }

   /**
    * Construct an HTTP connection security grant string of the form
    * <i>protocol</i>://<i>host</i><code>:</code><i>port</i><i>path</i>.
    * 
    * @param proto
    *           the protocol, e.g., "https"
    * @param host
    *           the host name or numeric address
    * @param port
    *           the TCP port number in the range 1-65535, or -1 if unknown
    * @param path
    *           the path which must start with '/' or be null
    */
   public URLString(String proto, String host, int port, String path)
   {
      // proto must not be null because setProtocol lower-cases it. The path is normalized by
      // setPath.
      setProtocol(proto);
      setHost(host);
      setPort(port);
      setPath(path);
   }

   /**
    * Set the protocol portion of the URL.
    * 
    * @param proto
    *           the protocol portion, which is case-insensitive
    */
   public void setProtocol(String proto)
   {
      this.proto = proto.toLowerCase();
   }

   /**
    * Get the protocol portion of the URL.
    * 
    * @return the protocol
    */
   public String getProtocol()
   {
      return proto;
   }

   /**
    * Set the host portion of the URL.
    * 
    * @param host
    *           the host name or numeric address
    */
   public void setHost(String host)
   {
      this.host = host;
   }

   /**
    * Get the host portion of the URL.
    * 
    * @return the host name or numeric address
    */
   public String getHost()
   {
      return host;
   }

   /**
    * Set the port portion of the URL.
    * 
    * @param port
    *           the TCP port number in the range 1-65535, or -1 if unknown
    */
   public void setPort(int port)
   {
      this.port = port;
   }

   /**
    * Get the port portion of the URL.
    * 
    * @return the port
    */
   public int getPort()
   {
      return port;
   }

   /**
    * Set the path portion of the URL.
    * 
    * @param path
    *           the path which must start with '/' or be null
    */
   public void setPath(String path)
   {
      // Keeps the path null or starting with '/': "" becomes "/" and "a" becomes "/a".
      if (path != null)
      {
         if (path.length() == 0)
            this.path = "/";
         else if (path.charAt(0) == '/')
            this.path = path;
         else
            this.path = "/" + path;
      }
      else
         this.path = null;
   }

   /**
    * Get the path portion of the URL. The path is either null, or a minimum
    * of one character long, starting at the initial forward slash
    * 
    * @return the path
    */
   public String getPath()
   {
      return path;
   }

   /**
    * Return the name of the resource without the initial '/'.
    * 
    * @return the resource name, or null if no name is in the path
    */
   public String getName()
   {
      if (path == null)
         return null;

      // A path of just "/" names no resource.
      if (path.length() < 2)
         return null;

      return path.substring(1);
   }

   /**
    * Get the URL string.
    * 
    * @return the URL string constructed from this URLString
    */
   public String toString()
   {
      StringBuffer buf = new StringBuffer(proto);

      buf.append("://");
      buf.append(host);

      if (port > 0)
      {
         buf.append(":");
         buf.append(port);
      }
      if (path != null)
         buf.append(path);

      return buf.toString();
   }

   /**
    * Test for equality with another URLString.
    * @param o  the other object
    */
   public boolean equals(Object o)
   {
      try
      {
         URLString other = ((URLString)o);
         
         return toString().equals(other.toString());
      }
      catch (Throwable t)
      {
         return false;
      }
   }
   
   /**
    * Get the hash code for this URL string
    */
   public int hashCode()
   {
      return toString().hashCode();
   }
}
