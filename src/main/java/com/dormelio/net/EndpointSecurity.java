package com.dormelio.net;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.sun.java.util.collections.LinkedList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.security.Provider;
import java.security.Security;
import java.util.StringTokenizer;

/**
 * Utility class to support SSL connections.  This class (via reflection and
 * resource strings) access the SSL functionality in such a way that this
 * classes don't have to exist at compile or run time.  If code using this
 * utility degrades gracefully, it will run with reasonable results on both
 * JVMs with and without the SSL libraries.
 */
public class EndpointSecurity
{
   private EndpointSecurity()
   {
   }

   // public methods

   /**
    * Indicates whether this JVM supports SSL socket connections.  This method
    * is useful when deciding whether to attempt to make a secure connection
    * or not.
    *
    * @return <code>true</code> to indicate that SSL is available
    */
   public static boolean isAvailable()
   {
      try
      {
         setup();   // may throw EndpointSecurityException

         return setupComplete && !setupFailed;
      }
      catch (EndpointSecurityException ese)
      {
      }

      return false;
   }

   /**
    * Indicates whether the given endpoint is currently connected via an SSL
    * connection or not.
    *
    * @param ep a connected endpoint instance
    * @return <code>true</code> if the given endpoint uses SSL for
    * communication
    */
   public static boolean isSecure(Endpoint ep)
   {
      if (!(ep instanceof ProxyEndpoint))
         return false;

      Socket s = ((ProxyEndpoint)ep).getRealSocket();

      try
      {
         setup();   // may throw EndpointSecurityException

         return sslSocketCls.isInstance(s);
      }
      catch (Throwable t)
      {
      }

      return false;
   }

   /**
    * Returns the name of the cipher in use on the given endpoint connection.
    * If secure connections are not supported in general, this method always
    * returns <code>null</code>.
    *
    * @param ep a connected endpoint instance
    * @return the name of the cipher in use
    */
   public static String getCipher(Endpoint ep)
   {
      Socket socket = null;
      Object session = null;

      if (!(ep instanceof ProxyEndpoint))
         return null;

      socket = ((ProxyEndpoint)ep).getRealSocket();

      try
      {
         setup();   // may throw EndpointSecurityException

         session = getSession.invoke(socket, emptyArgs);

         return (String)getCipher.invoke(session, emptyArgs);
      }
      catch (Throwable t)
      {
      }

      return null;
   }

   /**
    * Returns the list of ciphers that the system is configured to advertise.
    * Note that some ciphers in this list may, by algorithm, be incompatible
    * with this JVM, while others (not in this list) may be supported.
    * <p>
    * If SSL is not available, this method will always return a zero length
    * cipher list.
    *
    * @return list of cipher names
    */
   public static String[] getCiphers()
   {
      try
      {
         setup();   // may throw EndpointSecurityException

         return (String[])getCiphers.invoke(dftFactory, emptyArgs);
      }
      catch (Throwable t)
      {
      }

      return noCiphers;
   }

   /**
    * Checks whether the given endpoint appears to be initiating a secure
    * connection based on the first several bytes received from the caller.
    *
    * @param ep endpoint to check for secure handshake
    * @return <code>true</code> if the caller appears to be attempting a
    * secure connection
    */
   public static boolean isSecureCaller(Endpoint ep) throws IOException
   {
      // test for SSLv2-only client handshake

      if (isSecureCaller(ep, V2HANDSHAKE))
         return true;

      // test for SSLv3 client handshake

      return isSecureCaller(ep, V3HANDSHAKE);
   }

   private static boolean isSecureCaller(Endpoint ep, int[] handshake)
      throws IOException
   {
      byte[] hdr = new byte[handshake.length];
      int len = 0;
      int spinTime = ep.getSoTimeout();
      PushbackInputStream in = (PushbackInputStream)ep.getInputStream();

      try
      {
         int b, expectedByte, i;

         ep.setSoTimeout(2000);

         for (i = 0; i < hdr.length; i++)
         {
            b = in.read();
            expectedByte = handshake[len];

            if (b < 0)
               return false;
            hdr[len++] = (byte)b;

            switch (expectedByte)
            {
               case HS_IGNORE:
                  continue;
               case HS_MAJOR:
                  if (b == 2 || b == 3)
                     continue;
                  return false;
               case HS_MINOR:
                  if (b == 0 || b == 1)
                     continue;
                  return false;
               default:
                  if (b == expectedByte)
                     continue;
                  return false;
            }
         }

         return true;
      }
      catch (Throwable t)
      {
         // a read failure or timeout means no secure handshake was seen
         return false;
      }
      finally
      {
         if (len > 0)
            in.unread(hdr, 0, len);
         ep.setSoTimeout(spinTime);
      }
   }

   /**
    * Secures an accepted server connection using the SSL security data
    * stored in the given key store and trust store.
    *
    * @param orig incoming connection accepted by a server socket
    * @param keyStore PKCS12 or JKS file containing server's SSL keys
    * @param keyPass password for the store file as a character array (NOT a
    *           string)
    * @param trustStore PKCS12 or JKS file containing the trusted client
    *           keys; may be <code>null</code>
    * @param trustPass password for the trust store file as a character
    *           array, or <code>null</code> for no password
    * @param authClient <code>true</code> if secure connection requires that
    *           the caller has trusted certificates
    * @return new instance of Endpoint that should be used for all future
    * communication on the channel
    * @throws EndpointSecurityException if secure connections unavailable or
    * can't be established
    */
   public static Endpoint secureServer(Endpoint orig, File keyStore,
      char[] keyPass, File trustStore, char[] trustPass, boolean authClient)
      throws EndpointSecurityException, FileNotFoundException, IOException
   {
      return secure(orig, keyStore, keyPass, trustStore, trustPass, null, 0,
         false, authClient);
   }

   /**
    * Secures a client connection using the default security set up.
    *
    * @param orig outgoing client connection
    * @param calledName name of host at other end of connection (must match
    *           certificate of called server)
    * @param calledPort port to connect on using SSL
    * @return new instance of Endpoint that should be used for all future
    * communication on the channel
    * @throws EndpointSecurityException if secure connections unavailable
    * @throws IOException if securing the connection fails
    */
   public static Endpoint secureClient(Endpoint orig, String calledName,
      int calledPort) throws IOException, EndpointSecurityException
   {
      return secure(orig, calledName, calledPort, true, false);
   }

   /**
    * Secures a client connection using a specific key store and trust store.
    *
    * @param orig outgoing client connection
    * @param keyStore PKCS12 or JKS file containing client's SSL keys
    * @param keyPass password for the store file as a character array (NOT a
    *           string)
    * @param trustStore PKCS12 or JKS file containing the trusted client
    *           keys
    * @param trustPass password for the trust store file as a character
    *           array, or <code>null</code> for no password
    * @param calledName name of host at other end of connection (must match
    *           certificate of called server)
    * @param calledPort port to connect to using SSL
    * @return new instance of Endpoint that should be used for all future
    * communication on the channel
    * @throws FileNotFoundException if one or more of the store files do not
    * exist
    * @throws EndpointSecurityException if secure connections unavailable or
    * connection, key/trust store password fail or cryptography fails
    * @throws IOException if the secure connection doesn't go through
    */
   public static Endpoint secureClient(Endpoint orig, File keyStore,
      char[] keyPass, File trustStore, char[] trustPass, String calledName,
      int calledPort)
      throws EndpointSecurityException, FileNotFoundException, IOException
   {
      return secure(orig, keyStore, keyPass, trustStore, trustPass, calledName,
         calledPort, true, false);
   }

   /**
    * Secures a connection using default keys.
    *
    * @param orig endpoint instance to secure
    * @param calledName name of host at other end of connection
    * @param calledPort port to connect to
    * @param isClient indicates that this side will initiate the secure
    *           handshake
    * @param authClient indicates that the client should be require
    *           authentication (only for server connections)
    * @return the new endpoint instance
    * @throws EndpointSecurityException if secure connections not available
    */
   public static Endpoint secure(Endpoint orig, String calledName,
      int calledPort, boolean isClient, boolean authClient)
      throws EndpointSecurityException, IOException
   {
      setup();

      return doSecure(orig, dftFactory, calledName, calledPort, isClient,
         authClient);
   }

   /**
    * Secures a connection using the given key and trust stores.
    *
    * @param orig endpoint instance to secure
    * @param keyStore PKCS12 or JKS file containing client's SSL keys or
    *           <code>null</code> for no client keys
    * @param keyPass password for the key store file as a character array
    *           (NOT a string)
    * @param trustStore PKCS12 or JKS file containing the trusted client
    *           keys or <code>null</code> for no trusted certificates
    * @param trustPass password for the trust store file as a character
    *           array, or <code>null</code> for no password
    * @param calledName name of host at other end of connection
    * @param calledPort port to connect to using SSL
    * @param isClient true if acting as client
    * @param authClient true if client should be expect to authenticate
    * @return the new endpoint instance
    * @throws EndpointSecurityException if secure connections not available
    */
   public static Endpoint secure(Endpoint orig, File keyStore, char[] keyPass,
      File trustStore, char[] trustPass, String calledName, int calledPort,
      boolean isClient, boolean authClient)
      throws EndpointSecurityException, FileNotFoundException, IOException
   {
      Object factory;

      setup();

      factory = getFactory(keyStore, keyPass, trustStore, trustPass);

      return doSecure(orig, factory, calledName, calledPort, isClient,
         authClient);
   }

   /**
    * Verifies that the hostname connected to and the certificate presented
    * by the endpoint appear to originate from the same location.  This method
    * first checks for an exact match (modulo case) of the hostname and the
    * CN in the certificate.  Next it checks if a wildcard CN of the form
    * *.domain matches the hostname in one leading label.  If the endpoint is
    * not connected via SSL, this
    * method returns without checking.
    *
    * @param ep a connected endpoint
    * @param host name of host connected to
    * @param sslQuery SSL certificate target query logger or <code>null</code>
    *        to disallow mismatches in the destination
    * @throws EndpointSecurityException if there is not reasonable matchup
    * between the host connected to and the certificate presented by the host
    */
   public static void verifyDestination(Endpoint ep, String host,
      SSLTargetQuery sslQuery) throws EndpointSecurityException
   {
      if (!(ep instanceof ProxyEndpoint))
         return;

      Socket s = ((ProxyEndpoint)ep).getRealSocket();

      if (!sslSocketCls.isInstance(s))
         return;

      try
      {
         Object session = getSession.invoke(s, emptyArgs);
         Object[] certChain = (Object[])getCertChain.invoke(session, emptyArgs);
         InetAddress sockAddr = s.getInetAddress();

         if (NetDebug.SSL.show())
         {
            String cipher = (String)getCipher.invoke(session, emptyArgs);
            Debug.message(selfClass, "verifyDestination", "Session encrypted using " + cipher);
         }

         CertPrincipals[] pChain = new CertPrincipals[certChain.length];
         Principal subject;
         Principal issuer;

         for (int i=0; i<certChain.length; i++)
         {
            subject = (Principal)getSubjectDN.invoke(certChain[i], emptyArgs);
            issuer = (Principal)getIssuerDN.invoke(certChain[i], emptyArgs);
            pChain[i] = new CertPrincipals(subject, issuer);
         }

         String DN = pChain[0].subject.getName();
         int idx = DN.indexOf("CN=");
         String CN = "";

         if (idx >= 0)
         {
            CN = DN.substring(idx + 3);
            idx = CN.indexOf(',');
            if (idx >= 0)
               CN = CN.substring(0, idx);

            // Direct match on the CN

            if (CN.equalsIgnoreCase(host))
               return;

            // Match a wildcard CN on one leading label, e.g.: *.host.example

            String lowerCN = CN.toLowerCase();
            String lowerHost = host.toLowerCase();
            int labelEnd = lowerHost.length() - lowerCN.length() + 1;

            if (lowerCN.startsWith("*.") && labelEnd > 0 &&
                lowerHost.endsWith(lowerCN.substring(1)) &&
                lowerHost.indexOf('.') == labelEnd)
               return;
         }

         // If we're to allow the connection a user-defined listener must
         // confirm that the SSL certificate is OK with them

         if (sslQuery != null &&
             sslQuery.allowConnection(host, sockAddr, CN, pChain))
            return;
      }
      catch (Exception e)
      {
      }

      throw new EndpointSecurityException("Unable to verify target of SSL connections.");
   }

   // static workers

   private static Endpoint doSecure(Endpoint orig, Object factory,
      String calledName, int calledPort, boolean isClient, boolean authClient)
      throws EndpointSecurityException, IOException
   {
      Socket sOrig = orig.getSocket();
      Socket sSecure = null;
      ProxyEndpoint secure = null;

      try
      {
         Object[] createArgs =
            {sOrig, calledName, new Integer(calledPort), Boolean.TRUE};

         sSecure = (Socket)createSocket.invoke(factory, createArgs);

         setCiphers(sSecure);

         Object[] clientModeArgs = {isClient ? Boolean.TRUE : Boolean.FALSE};

         setClientMode.invoke(sSecure, clientModeArgs);

         // setClientAuth only valid for servers

         if (!isClient)
         {
            Object[] clientAuthArgs = {authClient ? Boolean.TRUE : Boolean.FALSE};

            setClientAuth.invoke(sSecure, clientAuthArgs);
         }

         startHandshake.invoke(sSecure, emptyArgs);
      }
      catch (Throwable e)
      {
         Throwable t = e;

         if (t instanceof InvocationTargetException)
            t = ((InvocationTargetException)t).getTargetException();

         if (t instanceof IOException)
            throw (IOException)t;

         throw new EndpointSecurityException(
            i18n.getString("EndpointSecurity.secureFailed", t.toString()));
      }

      // Wrap the secured socket in a new endpoint

      secure = new ProxyEndpoint(sSecure);

      // We need to attach the proxy information for the new endpoint as well

      secure.setProxy(orig.getProxyAddress(), orig.getProxyPort());

      // Make sure new endpoint matches the original settings

      secure.setFullDuplex(orig.isFullDuplex());

      return secure;
   }

   private static void setup() throws EndpointSecurityException
   {
      if (setupComplete)
         return;

      synchronized (lock)
      {
         // reassure that setup hasn't been completed or tried and failed

         if (!setupComplete && !setupFailed)
         {
            try
            {
               Class keyStore = Class.forName("java.security.KeyStore");
               Class providerCls = Class.forName(provider);
               Object providerObj = providerCls.newInstance();
               Class[] getInstSig = {stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))};
               Class[] kmfInitSig = {keyStore, charArrayClass != null ? charArrayClass : (charArrayClass = classForName("[C"))};
               Class[] tmfInitSig = {keyStore};

               Security.addProvider((Provider)providerObj);

               // KeyStore

               getKeystoreInst = keyStore.getMethod("getInstance", getInstSig);
               Class[] loadSig = {inputStreamClass != null ? inputStreamClass : (inputStreamClass = classForName("java.io.InputStream")), charArrayClass != null ? charArrayClass : (charArrayClass = classForName("[C"))};
               loadKeystore = keyStore.getMethod("load", loadSig);

               // KeyManager (and KeyManagerFactory class)

               Class keyMgrFactory = Class.forName("javax.net.ssl.KeyManagerFactory");
               getKeyMgrAlgorithms = keyMgrFactory.getMethod("getDefaultAlgorithm", emptySig);
               getKeyMgrInst = keyMgrFactory.getMethod("getInstance", getInstSig);
               initKeyMgr = keyMgrFactory.getMethod("init", kmfInitSig);
               getKeyMgrs = keyMgrFactory.getMethod("getKeyManagers", emptySig);
               Class keyManager = Class.forName("javax.net.ssl.KeyManager");

               // TrustManager (and TrustManagerFactory class)

               Class trustMgrFactory = Class.forName("javax.net.ssl.TrustManagerFactory");
               getTrustMgrAlgorithms = trustMgrFactory.getMethod("getDefaultAlgorithm", emptySig);
               getTrustMgrInst = trustMgrFactory.getMethod("getInstance", getInstSig);
               initTrustMgr = trustMgrFactory.getMethod("init", tmfInitSig);
               getTrustMgrs = trustMgrFactory.getMethod("getTrustManagers", emptySig);
               Class trustManager = Class.forName("javax.net.ssl.TrustManager");

               // SSLContext - include (Key/Trust)Manager methods used in context init()

               Class contextCls = Class.forName("javax.net.ssl.SSLContext");
               getContextInst = contextCls.getMethod("getInstance", getInstSig);
               getFactory = contextCls.getMethod("getSocketFactory", emptySig);
               Class keyManagers = Array.newInstance(keyManager, 0).getClass();
               Class trustManagers = Array.newInstance(trustManager, 0).getClass();
               Class[] contextInitSig = {keyManagers, trustManagers, secureRandomClass != null ? secureRandomClass : (secureRandomClass = classForName("java.security.SecureRandom"))};
               initContext = contextCls.getMethod("init", contextInitSig);

               // SSLSocketFactory

               Class factoryCls = Class.forName("javax.net.ssl.SSLSocketFactory");
               Method getDefault = factoryCls.getMethod("getDefault", emptySig);
               getCiphers = factoryCls.getMethod("getDefaultCipherSuites", emptySig);
               dftFactory = getDefault.invoke(null, emptyArgs);
               Class[] createSig = {socketClass != null ? socketClass : (socketClass = classForName("java.net.Socket")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), Integer.TYPE, Boolean.TYPE};
               createSocket = factoryCls.getMethod("createSocket", createSig);

               // SSLSocket

               sslSocketCls = Class.forName("javax.net.ssl.SSLSocket");

               Class[] setCipherSig = {stringArrayClass != null ? stringArrayClass : (stringArrayClass = classForName("[Ljava.lang.String;"))};
               Class[] booleanSig = {Boolean.TYPE};

               setCiphers = sslSocketCls.getMethod("setEnabledCipherSuites", setCipherSig);
               setClientMode = sslSocketCls.getMethod("setUseClientMode", booleanSig);
               setClientAuth = sslSocketCls.getMethod("setNeedClientAuth", booleanSig);
               startHandshake = sslSocketCls.getMethod("startHandshake", emptySig);

               // Status Methods

               Class sslSessionCls =
                  Class.forName("javax.net.ssl.SSLSession");
               Class x509Cert =
                  Class.forName("javax.security.cert.X509Certificate");

               getSession = sslSocketCls.getMethod("getSession", emptySig);
               getCertChain = sslSessionCls.getMethod("getPeerCertificateChain", emptySig);
               getSubjectDN = x509Cert.getMethod("getSubjectDN", emptySig);
               getIssuerDN = x509Cert.getMethod("getIssuerDN", emptySig);
               getCipher = sslSessionCls.getMethod("getCipherSuite", emptySig);

               setupComplete = true;
            }
            catch (Throwable t)
            {
               setupFailed = true;
            }
         }
      }

      if (setupFailed)
      {
         throw new EndpointSecurityException(i18n.getString("EndpointSecurity.unavailable"));
      }
   }

   private static Object getFactory(File ks, char[] kp, File ts, char[] tp)
      throws EndpointSecurityException, FileNotFoundException
   {
      Object keyManagers = getKeyManagers(ks, kp);
      Object trustManagers = getTrustManagers(ts, tp);
      Object context = null;
      Object factory = null;

      try
      {
         Object[] instArgs = {"SSL"};
         context = getContextInst.invoke(null, instArgs);
         Object[] initArgs = {keyManagers, trustManagers, null};
         initContext.invoke(context, initArgs);
         factory = getFactory.invoke(context, emptyArgs);

         return factory;
      }
      catch (Exception ex)
      {
         throw new EndpointSecurityException(i18n.getString("EndpointSecurity.unavailable"));
      }
   }

   private static Object getKeyManagers(File f, char[] pw)
      throws EndpointSecurityException, FileNotFoundException
   {
      if (f == null)
         return null;

      Object keyManagers = null;
      Object ks = getKeyStore(f, pw);

      try
      {
         String algorithm = (String)getKeyMgrAlgorithms.invoke(null, emptyArgs);
         Object[] instArgs = {algorithm};
         Object kmf = getKeyMgrInst.invoke(null, instArgs);
         Object[] initArgs = {ks, pw};
         initKeyMgr.invoke(kmf, initArgs);
         keyManagers = getKeyMgrs.invoke(kmf, emptyArgs);

         return keyManagers;
      }
      catch (Exception ex)
      {
         if (ex instanceof FileNotFoundException)
            throw (FileNotFoundException)ex;
         if (ex instanceof EndpointSecurityException)
            throw (EndpointSecurityException)ex;

         throw new EndpointSecurityException(i18n.getString("EndpointSecurity.unavailable"));
      }
   }

   private static Object getTrustManagers(File f, char[] pw)
      throws EndpointSecurityException, FileNotFoundException
   {
      if (f == null)
         return null;

      Object trustManagers = null;
      Object ks = getKeyStore(f, pw);

      try
      {
         String algorithm = (String)getTrustMgrAlgorithms.invoke(null, emptyArgs);
         Object[] instArgs = {algorithm};
         Object tmf = getTrustMgrInst.invoke(null, instArgs);
         Object[] initArgs = {ks};
         initTrustMgr.invoke(tmf, initArgs);
         trustManagers = getTrustMgrs.invoke(tmf, emptyArgs);

         return trustManagers;
      }
      catch (Exception ex)
      {
         if (ex instanceof FileNotFoundException)
            throw (FileNotFoundException)ex;
         if (ex instanceof EndpointSecurityException)
            throw (EndpointSecurityException)ex;

         throw new EndpointSecurityException(i18n.getString("EndpointSecurity.unavailable"));
      }
   }

   private static Object getKeyStore(File f, char[] pw)
      throws FileNotFoundException, EndpointSecurityException
   {
      String[] types =
      {
         "JKS", "PKCS12"
      };

      for (int i = 0; i < types.length; i++)
      {
         FileInputStream stream = new FileInputStream(f);
         Object[] loadArgs = {stream, pw};

         try
         {
            Object[] getArgs = {types[i]};
            Object ks = getKeystoreInst.invoke(null, getArgs);
            loadKeystore.invoke(ks, loadArgs);

            return ks;
         }
         catch (Exception ex)
         {
            // try the next key store type
         }
         finally
         {
            try
            {
               stream.close();
            }
            catch (IOException ioe)
            {
            }
         }
      }

      throw new EndpointSecurityException(i18n.getString("EndpointSecurity.cantLoadKeyStore", f.getPath()));
   }

   private static void setCiphers(Socket s) throws IOException
   {
      // check if the user is setting up their own cipher list

      String suites = System.getProperty("com.dormelio.net.SSLCipherSuites");

      if (suites == null)   // no property set
         return;

      // turn the comma delimited java property into a String array

      int count = 0;
      StringTokenizer parser = new StringTokenizer(suites, ",");
      LinkedList list = new LinkedList();

      while (parser.hasMoreTokens())
      {
         String token = parser.nextToken();

         list.add(token);
      }

      // convert the list into a String array

      String[] ciphers = new String[list.size()];

      ciphers = (String[])list.toArray(ciphers);

      // attempt to set the ciphers on the socket

      try
      {
         Object[] args = {ciphers};

         setCiphers.invoke(s, args);
      }
      catch (Throwable t)
      {
         if (t instanceof IOException)
            throw (IOException)t;

         throw new IOException(i18n.getString("EndpointSecurity.cantSetUserCiphers", suites));
      }
   }

   private final static int HS_IGNORE = -1;
   private final static int HS_MAJOR = -2;
   private final static int HS_MINOR = -3;

   private static final int[] V3HANDSHAKE =
   {
      22,                                 // handshake
      3, HS_MINOR,                        // version
      HS_IGNORE, HS_IGNORE,               // length
      1,                                  // message type == client
      HS_IGNORE, HS_IGNORE, HS_IGNORE,    // length
      3, HS_MINOR                         // version
   };

   private static final int[] V2HANDSHAKE =
   {
      128,                                // handshake
      HS_IGNORE,                          // length
      1,                                  // message type == client
      HS_MAJOR, HS_MINOR,                 // SSLv2 version
   };

   // static fields

   private static I18n i18n = new I18n(EndpointSecurity.selfClass != null ? EndpointSecurity.selfClass : (EndpointSecurity.selfClass = classForName("com.dormelio.net.EndpointSecurity")));
   private static boolean setupComplete = false;
   private static boolean setupFailed = false;
   private static Method getKeystoreInst = null;
   private static Method loadKeystore = null;
   private static Method getContextInst = null;
   private static Method initContext = null;
   private static Method getFactory = null;
   private static Method getKeyMgrAlgorithms = null;
   private static Method getKeyMgrInst = null;
   private static Method initKeyMgr = null;
   private static Method getKeyMgrs = null;
   private static Method getTrustMgrAlgorithms = null;
   private static Method getTrustMgrInst = null;
   private static Method initTrustMgr = null;
   private static Method getTrustMgrs = null;
   private static Method createSocket = null;
   private static Method getCiphers = null;
   private static Object dftFactory = null;
   private static Class sslSocketCls = null;
   private static Method setCiphers = null;
   private static Method getSession = null;
   private static Method setClientMode = null;
   private static Method setClientAuth = null;
   private static Method startHandshake = null;
   private static Method getCipher = null;
   private static Method getCertChain = null;
   private static Method getSubjectDN = null;
   private static Method getIssuerDN = null;
   private static Object lock = new Object();
   private static String provider = "com.sun.net.ssl.internal.ssl.Provider";
   private static Class[] emptySig = {};
   private static Object[] emptyArgs = {};
   private static String[] noCiphers = new String[0];

   // class-related fields

   static Class charArrayClass;
   static Class stringArrayClass;
   static Class selfClass;
   static Class inputStreamClass;
   static Class stringClass;
   static Class socketClass;
   static Class secureRandomClass;

   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
