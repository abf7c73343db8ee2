/*
 * Reads, snapshots and rewrites the JVM's system proxy properties. The first call to setSaved,
 * which every public method makes, copies each recognised proxy property to a parallel key under a
 * save prefix, so the startup configuration is kept once per class load. applyProxy then either
 * restores that snapshot or writes one proxy URL into the properties and records it under the
 * override property. getCurrentProxyType reads the override first and otherwise infers the type
 * from which properties are set, while getSaved rebuilds a URL-like string from the snapshot. All
 * shared state lives in the System properties plus the single saved flag.
 */
package com.dormelio.util;

import com.dormelio.net.EndpointCaller;

import java.net.MalformedURLException;
import java.util.Properties;
import java.util.StringTokenizer;

public class ProxyUtils
{
   public static final String INHERIT = "inherit";

   public static final String DIRECT = "direct";

   public static final String SOCKS = "socks";

   public static final String HTTPS = "https";

   public static final String HTTP = "http";

   /**
    * getCurrentProxyType returns the entry whose name matches the override URL's protocol,
    * ignoring case.
    */
   public static final String[] OVERRIDES = { DIRECT, SOCKS, HTTPS, HTTP };

   public static final String DEFAULT_HOST = "proxy";

   /**
    * Default ports that applyProxy substitutes when the proxy URL reports a negative port.
    */
   public static final int SOCKS_PORT = 1080;

   public static final int HTTPS_PORT = 8080;

   public static final int HTTP_PORT = 8080;

   public static final String SOCKS_HOST_PROP = "socksProxyHost";

   public static final String SOCKS_PORT_PROP = "socksProxyPort";

   public static final String HTTPS_HOST_PROP = "https.proxyHost";

   public static final String HTTPS_PORT_PROP = "https.proxyPort";

   public static final String HTTPS_OPTS_PROP = "https.proxyOptions";

   public static final String HTTP_HOST_PROP = "http.proxyHost";

   public static final String HTTP_PORT_PROP = "http.proxyPort";

   public static final String HTTP_OPTS_PROP = "http.proxyOptions";

   public static final String OLD_HOST_PROP = "proxyHost";

   public static final String OLD_PORT_PROP = "proxyPort";

   public static final String OLD_SET_PROP = "proxySet";

   public static final String FW_HOST_PROP = "firewallHost";

   public static final String FW_PORT_PROP = "firewallPort";

   public static final String FW_SET_PROP = "firewallSet";

   public static final String OVERRIDE_PROP = "proxyOverride";

   /**
    * Every property that the snapshot copies and restores and that applyProxy clears. The override
    * property is not in this list and is handled separately.
    */
   private static final String[] PROXY_PROPS = new String[] { HTTPS_HOST_PROP, HTTPS_PORT_PROP, HTTPS_OPTS_PROP,
      HTTP_HOST_PROP, HTTP_PORT_PROP, HTTP_OPTS_PROP, SOCKS_HOST_PROP, SOCKS_PORT_PROP, OLD_HOST_PROP, OLD_PORT_PROP,
      OLD_SET_PROP, FW_HOST_PROP, FW_PORT_PROP, FW_SET_PROP };

   /**
    * Prepended to each name in PROXY_PROPS to form its snapshot key, for example
    * "ProxyDialog.save.http.proxyHost".
    */
   private static final String SAVE_PREFIX = "ProxyDialog.save.";

   /**
    * Becomes true once setSaved has taken its snapshot and is never reset, so later property
    * changes never reach the snapshot.
    */
   private static boolean saved = false;

   private ProxyUtils()
   {
   }

   public static String getCurrentProxyType()
   {
      Properties props = System.getProperties();
      String override = props.getProperty(OVERRIDE_PROP);

      // Taking the snapshot first means that, on a 1.1.x runtime, the legacy properties have
      // already been copied into the names checked below.
      setSaved();

      if (override != null)
      {
         try
         {
            // A malformed override is ignored, and detection falls through to the property checks.
            URLString url = new URLString(override);
            String proto = url.getProtocol();

            for (int i = 0; i < OVERRIDES.length; i++)
            {
               if (proto.equalsIgnoreCase(OVERRIDES[i]))
               {
                  return OVERRIDES[i];
               }
            }
         }
         catch (MalformedURLException mux)
         {
            // not a valid proxy URL - just ignore it
         }
      }

      if ((props.getProperty(SOCKS_HOST_PROP) != null) && (props.getProperty(SOCKS_PORT_PROP) != null))
      {
         return SOCKS;
      }

      if ((props.getProperty(HTTPS_HOST_PROP) != null) && (props.getProperty(HTTPS_PORT_PROP) != null)
            && EndpointCaller.isTunnelMethodAvailable(HTTPS))
      {
         return HTTPS;
      }

      if ((props.getProperty(HTTP_HOST_PROP) != null) && (props.getProperty(HTTP_PORT_PROP) != null)
            && EndpointCaller.isTunnelMethodAvailable(HTTP))
      {
         return HTTP;
      }

      // An HTTP options property with no host still counts as HTTP. This covers the route=direct
      // case in applyProxy, which sets the options but no host or port.
      if ((props.getProperty(HTTP_OPTS_PROP) != null) && EndpointCaller.isTunnelMethodAvailable(HTTP))
      {
         return HTTP;
      }

      return DIRECT;
   }

   /**
    * True whenever the override property is present, whether or not its value parses as a URL.
    */
   public static boolean isOverride()
   {
      String override = System.getProperty(OVERRIDE_PROP);
      return (override != null);
   }

   /**
    * The body runs only once. On a 1.1.x runtime, or when java.version is absent and the default
    * "1.1.8" applies, the legacy proxy and firewall pairs are first copied into the http/https and
    * socks names so the snapshot includes them. Each listed property that is present is then
    * copied under the prefix. An absent one gets no saved key, which applySaved treats as a
    * removal.
    */
   public static void setSaved()
   {
      Properties props = System.getProperties();

      if (!saved)
      {
         // on java 1.1.x, copy the old proxy and firewall properties into the
         // HTTP/HTTPS and SOCKS proxy properties
         if (System.getProperty("java.version", "1.1.8").startsWith("1.1."))
         {
            // A flag other than "true" in any case, or a missing host or port, copies nothing.
            if (props.getProperty(OLD_SET_PROP, "false").equalsIgnoreCase("true"))
            {
               String host = props.getProperty(OLD_HOST_PROP);
               String port = props.getProperty(OLD_PORT_PROP);

               if ((host != null) && (port != null))
               {
                  props.put(HTTP_HOST_PROP, host);
                  props.put(HTTP_PORT_PROP, port);
                  props.put(HTTPS_HOST_PROP, host);
                  props.put(HTTPS_PORT_PROP, port);
               }
            }

            if (props.getProperty(FW_SET_PROP, "false").equalsIgnoreCase("true"))
            {
               String host = props.getProperty(FW_HOST_PROP);
               String port = props.getProperty(FW_PORT_PROP);

               if ((host != null) && (port != null))
               {
                  props.put(SOCKS_HOST_PROP, host);
                  props.put(SOCKS_PORT_PROP, port);
               }
            }
         }

         for (int i = 0; i < PROXY_PROPS.length; i++)
         {
            String value = props.getProperty(PROXY_PROPS[i]);

            if (value != null)
            {
               props.put(SAVE_PREFIX + PROXY_PROPS[i], value);
            }
         }

         saved = true;
      }
   }

   public static String getSaved()
   {
      Properties props = System.getProperties();

      setSaved();

      String host = props.getProperty(SAVE_PREFIX + HTTPS_HOST_PROP);
      String port = props.getProperty(SAVE_PREFIX + HTTPS_PORT_PROP);

      if (host != null)
      {
         return "https://" + host + (port == null ? "" : ":" + port);
      }

      host = props.getProperty(SAVE_PREFIX + SOCKS_HOST_PROP);
      port = props.getProperty(SAVE_PREFIX + SOCKS_PORT_PROP);

      if (host != null)
      {
         return "socks://" + host + (port == null ? "" : ":" + port);
      }

      host = props.getProperty(SAVE_PREFIX + HTTP_HOST_PROP);
      port = props.getProperty(SAVE_PREFIX + HTTP_PORT_PROP);

      if (host != null)
      {
         return "http://" + host + (port == null ? "" : ":" + port);
      }

      return DIRECT;
   }

   /**
    * Makes every listed property match the snapshot exactly and drops the override, so
    * getCurrentProxyType afterwards infers the type from the restored properties.
    */
   private static void applySaved()
   {
      Properties props = System.getProperties();

      setSaved();

      for (int i = 0; i < PROXY_PROPS.length; i++)
      {
         String value = props.getProperty(SAVE_PREFIX + PROXY_PROPS[i]);

         if (value == null)
         {
            props.remove(PROXY_PROPS[i]);
         }
         else
         {
            props.put(PROXY_PROPS[i], value);
         }
      }

      props.remove(OVERRIDE_PROP);
   }

   /**
    * A null proxy restores the snapshot. Otherwise the URL is recorded as the override, all listed
    * properties are cleared, and only the properties for its protocol are written. Here the
    * protocol comparison is case-sensitive, unlike in getCurrentProxyType. An unrecognised
    * protocol, or HTTPS or HTTP without an available tunnel method, falls back to the snapshot,
    * which also removes the override set here.
    */
   public static void applyProxy(URLString proxy)
   {
      Properties props = System.getProperties();

      setSaved();

      if (proxy == null)
      {
         applySaved();
      }
      else
      {
         props.setProperty(OVERRIDE_PROP, proxy.toString());

         for (int i = 0; i < PROXY_PROPS.length; i++)
         {
            props.remove(PROXY_PROPS[i]);
         }

         String proxyProto = proxy.getProtocol();
         String proxyHost = proxy.getHost();
         // The value from getName is stored as the proxy options string.
         String proxyOpts = proxy.getName();

         // Each branch only adds its own protocol's properties. Those left by an earlier override
         // of another protocol are cleared above.
         if (proxyProto.equals(SOCKS))
         {
            String proxyPort;

            // if the port is missing from the specified proxy URL, substitute
            // this library's default
            if (proxy.getPort() < 0)
            {
               proxyPort = Integer.toString(SOCKS_PORT);
            }
            else
            {
               proxyPort = Integer.toString(proxy.getPort());
            }

            props.put(SOCKS_HOST_PROP, proxyHost);
            props.put(SOCKS_PORT_PROP, proxyPort);
            // The SOCKS settings are also written under the firewall names with firewallSet true,
            // the legacy form setSaved reads on 1.1.x.
            props.put(FW_HOST_PROP, proxyHost);
            props.put(FW_PORT_PROP, proxyPort);
            props.put(FW_SET_PROP, "true");
         }
         else if (proxyProto.equals(HTTPS) && EndpointCaller.isTunnelMethodAvailable(HTTPS))
         {
            String proxyPort;

            // if the port is missing from the specified proxy URL, substitute
            // this library's default
            if (proxy.getPort() < 0)
            {
               proxyPort = Integer.toString(HTTPS_PORT);
            }
            else
            {
               proxyPort = Integer.toString(proxy.getPort());
            }

            props.put(HTTPS_HOST_PROP, proxyHost);
            props.put(HTTPS_PORT_PROP, proxyPort);

            // The options property is written only when non-null; otherwise it stays cleared.
            if (proxyOpts != null)
            {
               props.put(HTTPS_OPTS_PROP, proxyOpts);
            }

            // The HTTPS proxy is also written under the legacy proxyHost, proxyPort and proxySet
            // names.
            props.put(OLD_HOST_PROP, proxyHost);
            props.put(OLD_PORT_PROP, proxyPort);
            props.put(OLD_SET_PROP, "true");
         }
         else if (proxyProto.equals(HTTP) && EndpointCaller.isTunnelMethodAvailable(HTTP))
         {
            String proxyPort;

            // if the port is missing from the specified proxy URL, substitute
            // this library's default
            if (proxy.getPort() < 0)
            {
               proxyPort = Integer.toString(HTTP_PORT);
            }
            else
            {
               proxyPort = Integer.toString(proxy.getPort());
            }

            // don't set any HTTP proxy properties if direct routing is
            // specified
            boolean setHost = true;

            if (proxyOpts != null)
            {
               props.put(HTTP_OPTS_PROP, proxyOpts);

               // Options are comma-separated and tokens are not trimmed, so in "keepalive,
               // route=direct" the token " route=direct" does not match.
               StringTokenizer st = new StringTokenizer(proxyOpts, ",");

               while (st.hasMoreTokens())
               {
                  String option = st.nextToken();

                  if (option.equalsIgnoreCase("route=direct"))
                  {
                     setHost = false;
                     break;
                  }
               }
            }

            // With route=direct, only the options property remains, and getCurrentProxyType still
            // reports HTTP from it.
            if (setHost)
            {
               props.put(HTTP_HOST_PROP, proxyHost);
               props.put(HTTP_PORT_PROP, proxyPort);
               props.put(OLD_HOST_PROP, proxyHost);
               props.put(OLD_PORT_PROP, proxyPort);
               props.put(OLD_SET_PROP, "true");
            }
         }
         else if (proxyProto.equals(DIRECT))
         {
            // Every proxy property was cleared above, so a direct connection sets none.
         }
         else
         {
            applySaved();
         }
      }
   }
}
