/*
 * Resolves which proxy to use for each protocol from three sources: an explicit override set by
 * applyProxy, per-protocol answers gathered from the default ProxySelector by setDestination, and
 * a comma-separated system property list parsed once when the class loads. The getCurrent and
 * getXxxForProxyType queries use the override first, then the selector map, then the property map.
 * The default type is the first of socks, https and http that has an entry, else direct.
 * setDestination must run before the queries can see selector results.
 */
package com.dormelio.util.net;

import com.dormelio.net.EndpointCaller;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.log.LogSupport;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 *  Utility class for managing proxy-related tasks.
 *  
 */
public class ProxyUtils
{
   private ProxyUtils()
   {
   }

   /**
    * Asks the selector three times, each result stored under its own method key. Only the SOCKS
    * lookup uses the caller's port; the HTTPS and HTTP lookups use the standard ports 443 and 80
    * for the same host.
    */
   public static void setDestination(String host, int port)
   {
      selectProxy(host, port, SOCKS, "socket", Proxy.Type.SOCKS);
      selectProxy(host, 443, HTTPS, "https", Proxy.Type.HTTP);
      selectProxy(host, 80, HTTP, "http", Proxy.Type.HTTP);
   }

   /**
    * When no override is set, falls back to the default chain, so the result is never null; with
    * no entries at all it is direct.
    */
   public static String getCurrentProxyType()
   {
      if (current != null)
         return current.getProtocol();
      return getDefaultProxyType();
   }

   public static String getCurrentProxyHost()
   {
      if (current != null)
         return current.getHost();
      return getDefaultProxyHost();
   }

   public static int getCurrentProxyPort()
   {
      if (current != null)
         return current.getPort();
      return getDefaultProxyPort();
   }

   public static String getCurrentProxyOpts()
   {
      if (current != null)
         return current.getOptions();
      return null;
   }

   /**
    * The order of the checks sets the preference: socks beats https, which beats http.
    */
   public static String getDefaultProxyType()
   {
      if (hasDefault(SOCKS))
         return SOCKS;
      else if (hasDefault(HTTPS))
         return HTTPS;
      else if (hasDefault(HTTP))
         return HTTP;
      return DIRECT;
   }

   public static String getDefaultProxyHost()
   {
      String proto = getDefaultProxyType();
      return getDefaultHostForProxyType(proto);
   }

   public static int getDefaultProxyPort()
   {
      String proto = getDefaultProxyType();
      return getDefaultPortForProxyType(proto);
   }

   /**
    * The override is used only when its protocol equals proto exactly. Otherwise the default host
    * for that protocol is returned, or null if no source has one.
    */
   public static String getHostForProxyType(String proto)
   {
      if (current != null && proto.equals(current.getProtocol()))
         return current.getHost();
      return getDefaultHostForProxyType(proto);
   }

   public static int getPortForProxyType(String proto)
   {
      if (current != null && proto.equals(current.getProtocol()))
         return current.getPort();
      return getDefaultPortForProxyType(proto);
   }

   public static String getOptionsForProxyType(String proto)
   {
      if (current != null && proto.equals(current.getProtocol()))
         return current.getOptions();
      return null;
   }

   public static String getDefaultHostForProxyType(String proto)
   {
      ProxyInfo info = getInfo(proto);

      if (info == null)
         return null;
      return info.getHost();
   }

   /**
    * Returns -1 when neither map has an entry for proto.
    */
   public static int getDefaultPortForProxyType(String proto)
   {
      ProxyInfo info = getInfo(proto);

      if (info == null)
         return -1;
      return info.getPort();
   }

   public static boolean isOverride()
   {
      return current != null;
   }

   public static void applyProxy(URLString proxy)
   {
      if (proxy == null)
      {
         current = null;
         return;
      }

      String proxyProto = proxy.getProtocol();
      String proxyHost = proxy.getHost();
      int proxyPort = proxy.getPort();
      String proxyOpts = proxy.getName();

      // Only a missing port (-1) is defaulted, and only for the three known protocols. Direct, or
      // any other protocol, keeps -1.
      if (proxyPort < 0)
      {
         if (proxyProto.equalsIgnoreCase(SOCKS))
            proxyPort = SOCKS_PORT;
         else if (proxyProto.equalsIgnoreCase(HTTPS))
            proxyPort = HTTPS_PORT;
         else if (proxyProto.equalsIgnoreCase(HTTP))
            proxyPort = HTTP_PORT;
      }

      if (proxyOpts != null && proxyOpts.trim().length() == 0)
         proxyOpts = null;

      // If the protocol is neither direct nor accepted by EndpointCaller, the method returns
      // without touching current, so any earlier override stays in place.
      if (proxyProto.equals(DIRECT) || EndpointCaller
            .isTunnelMethodAvailable(proxyProto))
         current = new ProxyInfo(proxyProto, proxyHost, proxyPort, proxyOpts);
   }

   /**
    * Once any selector entry exists, only fromSelector is consulted here. In contrast, getInfo
    * still falls back to fromProps per type.
    */
   private static boolean hasDefault(String type)
   {
      if (fromSelector != null)
         return fromSelector.containsKey(type);
      return fromProps.containsKey(type);
   }

   private static ProxyInfo getInfo(String type)
   {
      ProxyInfo info = null;

      if (fromSelector != null)
         info = (ProxyInfo) fromSelector.get(type);
      if (info == null)
         info = (ProxyInfo) fromProps.get(type);
      return info;
   }

   /**
    * Parses the property as entries of the form "proto=host:port". For example,
    * "socks=gw:1080,http=web:8080" yields two entries.
    */
   private static Map getDefaults()
   {
      String proxies = System.getProperty("javaplugin.proxy.config.list");
      Map map = new HashMap();

      if (proxies == null)
         return map;

      StringTokenizer parser = new StringTokenizer(proxies, ",");

      while (parser.hasMoreTokens())
      {
         String token = parser.nextToken();

         try
         {
            ProxyInfo info = new ProxyInfo(token);
            String proto = info.getProtocol();

            if (EndpointCaller.isTunnelMethodAvailable(proto))
            {
               if (UtilDebug.PROXY_DETECT.show())
                  LogSupport.message(ProxyUtils.class, "getDefaults",
                        "Found " + info + " using properties");
               // If a protocol is listed more than once, its first accepted entry wins.
               if (!map.containsKey(proto))
                  map.put(proto, info);
            }
            else
            {
               if (UtilDebug.PROXY_DETECT.show())
                  LogSupport.message(ProxyUtils.class, "getDefaults",
                        "Skipping " + info + " using properties (not supported)");
            }
         }
         catch (Throwable t)
         {
            // Ignore malformed items in property list
         }
      }
      return map;
   }

   private static void selectProxy(String host, int port, String method,
                                   String prefix, Proxy.Type type)
   {
      ProxySelector selector = ProxySelector.getDefault();

      if (!EndpointCaller.isTunnelMethodAvailable(method))
      {
         if (UtilDebug.PROXY_DETECT.show())
            LogSupport.message(ProxyUtils.class, "selectProxy", "Skipping " +
                  method + " in selector search - not supported");
         return;
      }

      List proxies;

      try
      {
         proxies = selector.select(new URI(prefix, null, host, port, null,
               null, null));
      }
      catch (URISyntaxException usx)
      {
         // On a bad URI any earlier entry for this method is left as it was. In contrast, the
         // fall-through at the end removes it.
         return;
      }

      if (UtilDebug.PROXY_DETECT.show())
         LogSupport
               .message(ProxyUtils.class, "selectProxy",
                     "Found " + proxies.size() + " proxies of type " + prefix);

      for (Iterator itr = proxies.iterator(); itr.hasNext();)
      {
         Proxy p = (Proxy) itr.next();

         if (p.type() == type)
         {
            try
            {
               ProxyInfo info = new ProxyInfo(method, p);

               if (fromSelector == null)
                  fromSelector = new HashMap();
               if (UtilDebug.PROXY_DETECT.show())
                  LogSupport.message(ProxyUtils.class, "selectProxy",
                        "Found " + info + " using selector");
               fromSelector.put(method, info);
               return;
            }
            catch (IllegalArgumentException iax)
            {
               if (UtilDebug.PROXY_DETECT.show())
                  LogSupport.message(ProxyUtils.class, "selectProxy",
                        "Skipping " + p + " using selector (" + iax + ")");
            }
         }
         else
         {
            if (UtilDebug.PROXY_DETECT.show())
               LogSupport.message(ProxyUtils.class, "selectProxy",
                     "Skipping " + p + " using selector");
         }
      }

      // No matching proxy was found this time, so the stale result from an earlier destination is
      // dropped.
      if (fromSelector != null)
         fromSelector.remove(method);
   }

   public static final String INHERIT = "inherit";

   public static final String DIRECT = "direct";

   public static final String SOCKS = "socks";

   public static final String HTTPS = "https";

   public static final String HTTP = "http";

   public static final String[] OVERRIDES = new String[] { DIRECT, SOCKS,
         HTTPS, HTTP };

   public static final String DEFAULT_HOST = "proxy";

   public static final int SOCKS_PORT = 1080;

   public static final int HTTPS_PORT = 8080;

   public static final int HTTP_PORT = 8080;

   /**
    * Stays null until setDestination finds a matching proxy. hasDefault relies on that null to
    * choose which map to consult.
    */
   private static Map/*<String,ProxyInfo>*/fromSelector = null;

   /**
    * Filled during class initialization, so the system property must be set before the class is
    * first used.
    */
   private static Map/*<String,ProxyInfo>*/fromProps = getDefaults();

   private static ProxyInfo current = null;

   static class ProxyInfo
   {
      /**
       * For "socks= gw:1080", the protocol is "socks" (not trimmed), the definition is trimmed to
       * "gw:1080", the host is "gw" and the port is 1080. An '=' or ':' at index 0 is rejected, as
       * is a port outside 1 to 65535.
       */
      public ProxyInfo(String spec) throws ParseException
      {
         int equals = spec.indexOf('=');

         if (equals < 1)
            throw new ParseException(spec, 0);

         protocol = spec.substring(0, equals);

         String def = spec.substring(equals + 1).trim();

         if (def.length() == 0)
            throw new ParseException(spec, equals);

         int colon = def.indexOf(':');

         if (colon < 1)
            throw new ParseException(spec, equals);

         host = def.substring(0, colon);
         port = Integer.parseInt(def.substring(colon + 1));

         if (port < 1 || port > 0xFFFF)
            throw new ParseException(spec, equals + colon + 1);

         options = null;
      }

      /**
       * A proxy whose address is not an InetSocketAddress becomes an IllegalArgumentException,
       * which selectProxy catches so it can skip that proxy.
       */
      public ProxyInfo(String method, Proxy p) throws IllegalArgumentException
      {
         String pHost;
         int pPort;

         try
         {
            InetSocketAddress addr = ((InetSocketAddress) p.address());

            pHost = addr.getHostName();
            pPort = addr.getPort();
         }
         catch (ClassCastException ccx)
         {
            throw new IllegalArgumentException(ccx);
         }
         protocol = method;
         host = pHost;
         port = pPort;
         options = null;
      }

      /**
       * Copies the values without checking them. applyProxy is the caller that relies on this.
       */
      public ProxyInfo(String aProto, String aHost, int aPort, String aOpts)
      {
         protocol = aProto;
         host = aHost;
         port = aPort;
         options = aOpts;
      }

      public String getProtocol()
      {
         return protocol;
      }

      public String getHost()
      {
         return host;
      }

      public int getPort()
      {
         return port;
      }

      public String getOptions()
      {
         return options;
      }

      public String toString()
      {
         return protocol + " proxy " + host + ":" + port +
               (options == null ? "" : (" (" + options + ")"));
      }

      private String protocol;

      private String host;

      private int port;

      private String options;
   }
}
