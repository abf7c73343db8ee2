package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointOptions;
import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxySocket;
import com.dormelio.net.httpCommon.HttpSequenceProvider;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.Debug;
import com.dormelio.util.DiffieHellman;
import com.dormelio.util.HttpRequest;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.Iterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Provides Stream-based I/O via HTTP Tunneling.   Essentially, this is used
 * to allow traffic from within Java applets to pass through a firewall.
 */
public class HttpEndpoint implements Endpoint, HttpDataHandler, HttpSequenceProvider
{
   //transfer buffer size
   private static final int BUFFER_SIZE = 65536;

   //duplex options
   private static final byte OPT_AUTO_DUPLEX = 0;
   /**
    * These values are the indices of the matching names in OPT_DUPLEX_VALUES.
    */
   private static final byte OPT_HALF_DUPLEX = 1;
   private static final byte OPT_FULL_DUPLEX = 2;

   /**
    * The option key for determining duplex operation.
    */
   public static final String OPT_DUPLEX = "duplex";

   /**
    * The possible values for the duplex option.
    *
    */
   public static final String[] OPT_DUPLEX_VALUES = { "auto", "half", "full" };

   //alternate ports to try
   private static final int[] ALT_PORTS = { 80, 443, 8080 };

   //connection timeout in milliseconds
   private static final long CONNECT_TIMEOUT = 20000L;

   //protect access to the connection sequence number
   private static Object seqLock = new Object();

   //next connection sequence number
   private static int connectSeq = 1;

   //connection to support half duplex operation
   private HttpConnection cBoth = null;

   //connection to support incoming data in full-duplex mode
   private HttpConnection cRead = null;

   //connection to support outgoing data in full-duplex mode
   private HttpConnection cWrite = null;

   //circular buffers for half duplex mode
   private CircularBuffer inBuf = null;
   private CircularBuffer outBuf = null;
   private byte[] copyBuf = null;

   //authentication for this HttpEndpoint's tunnel
   private DiffieHellman auth = new DiffieHellman();

   //lock to protect access to the read connection
   private Object rLock = new Object();

   //lock to protect access to the write connection
   private Object wLock = new Object();

   //active read and write connections
   private HttpConnection aRead = null;
   private HttpConnection aWrite = null;

   //saved options for the read and write connections
   private EndpointOptions rOpts = new EndpointOptions();
   private EndpointOptions wOpts = new EndpointOptions();

   //options that apply to the endpoint as a whole
   private EndpointOptions opts = new EndpointOptions();

   //local and target addresses
   private InetAddress localAddr = null;
   private int localPort = -1;

   private String targetHost = null;
   private int targetPort = 80;

   private InetAddress proxyAddr = null;
   private int proxyPort = 80;

   //session id given when this endpoint was opened
   private int session = -1;

   //sequence number for this endpoint
   private int sequence = 1;

   //all caller threads currently in operation
   private HashSet callers = new HashSet();

   //authenticator for this endpoint, used for the read connection, and
   //required on all connections to the web server
   private ProxyAuthenticator proxy = new ProxyAuthenticator();

   //operating mode (0 new, -1 failed, -2 closed, 1 half duplex, 2 full duplex)
   private int mode = 0;

   //option values
   private byte optDuplex = OPT_AUTO_DUPLEX;

   //stream interfaces
   private OutputStream ostr = null;
   private InputStream istr = null;

   //user-visible input stream
   private PushbackInputStream userIstr = null;

   /**
    * Construct a new HttpEndpoint.
    *
    * @param targetHost host to connect to.
    * @param targetPort port to connect to.
    * @param proxyHost proxy to connect through.
    * @param proxyPort port to connect through.
    * @param options optional fields for this connection.
    * @exception IOException when the connection fails.
    */
   public HttpEndpoint(String targetHost, int targetPort,
                       String proxyHost, int proxyPort,
                       HashMap options)
      throws IOException, UnknownHostException
   {
      // Only the proxy is resolved here; an unknown proxy host throws UnknownHostException before
      // any connection is tried.
      this.proxyAddr = InetAddress.getByName(proxyHost);
      this.proxyPort = proxyPort;

      this.targetHost = targetHost;
      this.targetPort = targetPort;

      // Options must be parsed before init, because init reads optDuplex.
      parseOptions(options);

      init();
   }

   /**
    * Construct a new HttpEndpoint.
    *
    * @param targetAddr address to connect to.
    * @param targetPort port to connect to.
    * @param proxyAddr address of the proxy.
    * @param proxyPort port of the proxy.
    * @param options optional fields for this connection.
    * @exception IOException if the connection fails.
    */
   public HttpEndpoint(InetAddress targetAddr, int targetPort,
                       InetAddress proxyAddr, int proxyPort,
                       HashMap options)
      throws IOException
   {
      // The target is kept as its numeric address text, the same form the other constructor stores
      // as a name.
      this.targetHost = targetAddr.getHostAddress();
      this.targetPort = targetPort;

      this.proxyAddr = proxyAddr;
      this.proxyPort = proxyPort;

      parseOptions(options);

      init();
   }

   /**
    * Parse the options for this Endpoint, and take appropriate action.
    *
    * @param opts list of options given to the constructor.
    */
   private void parseOptions(HashMap opts)
   {
      if (opts == null)
      {
         return;
      }

      if (opts.containsKey(HttpEndpoint.OPT_DUPLEX))
      {
         String value = (String)opts.get(HttpEndpoint.OPT_DUPLEX);

         // The loop index maps straight onto the duplex constants: "auto" gives 0, "half" 1 and
         // "full" 2, compared ignoring case. An unmatched value leaves the default, auto. A value
         // that is null or not a String throws.
         for (byte i = 0; i < HttpEndpoint.OPT_DUPLEX_VALUES.length; ++i)
         {
            if (value.equalsIgnoreCase(HttpEndpoint.OPT_DUPLEX_VALUES[i]))
            {
               optDuplex = i;
               break;
            }
         }
      }
   }

   /**
    * Initialize this HttpEndpoint.
    *
    * @exception IOException when bad/unknown host or host not reachable.
    */
   private void init()
      throws IOException
   {
      ///////////////////
      // Local variables
      ///////////////////
      Endpoint ep = null;

      NetHttpRequest req = null;
      DataInputStream istr = null;
      DataOutputStream ostr = null;

      ////////////////////////////
      // Generate service request
      ////////////////////////////
      ep = connect(targetHost, targetPort, proxyAddr, proxyPort, proxy);

      istr = new DataInputStream(ep.getInputStream());
      ostr = new DataOutputStream(ep.getOutputStream());

      //generate create session request
      req = new NetHttpRequest(targetHost, targetPort,
                               0,
                               1,
                               0,
                               0,
                               DiffieHellman.getChallengeLength(), false);

      //authenticate it
      proxy.authenticate(req);

      //send it
      ((HttpRequest)req).send(ostr);

      //send the authorization key
      ostr.write(auth.getChallenge().getBytes());

      //get and authenticate the response
      NetHttpResponse resp = new NetHttpResponse(istr);

      // The result of checkResponse is not used here; only the status code and length below decide
      // success.
      proxy.checkResponse(resp);

      //examine response to verify success
      if (resp.getCode() != 200)
      {
         throw new IOException("Connection failed - invalid response from "
                               + "server.\n" + resp.toString());
      }
      // The body must hold exactly a 4-byte session number, the challenge reply and a 4-byte mode,
      // read in that order below; with a 16-byte challenge that is 8 + 16 = 24 bytes.
      if (resp.getLength() != (8 + DiffieHellman.getChallengeLength()))
      {
         throw new IOException("Connection failed - Invalid response from "
                               + "server.");
      }

      //save the session number
      session = istr.readInt();

      /////////////////////
      // Start alt callers
      /////////////////////
      if (optDuplex != OPT_HALF_DUPLEX)
      {
         HttpAltCaller caller = null;

         // The alternate callers are started before the server's challenge reply is read so they
         // can connect in parallel; they receive the completed authentication in the loop further
         // down.
         synchronized (this)
         {
            //create caller for primary port
            caller = new HttpAltCaller(targetHost, targetPort,
                                       proxyAddr, proxyPort, auth, this);
            callers.add(caller);
            caller.start();

            //create remaining callers
            for (int i = 0; i < HttpEndpoint.ALT_PORTS.length; ++i)
            {
               // The primary caller already covers targetPort, so that port is not tried twice;
               // with target 8080 the callers use 8080, 80 and 443.
               if (HttpEndpoint.ALT_PORTS[i] != targetPort)
               {
                  caller = new HttpAltCaller(targetHost, HttpEndpoint.ALT_PORTS[i],
                                             proxyAddr, proxyPort, auth, this);
                  callers.add(caller);
                  caller.start();
               }
            }
         }
      }
      //////////////////////////////////
      // Read server response with mode
      //////////////////////////////////

      //read server response
      byte[] authRaw = new byte[DiffieHellman.getChallengeLength()];
      boolean abort = false;
      String authStr = null;

      istr.readFully(authRaw);

      // Decoded with the platform default charset.
      authStr = new String(authRaw);

      auth.setResponse(authStr);

      //post auth response to the other callers for use in their requests
      synchronized (this)
      {
         Iterator i = callers.iterator();
         HttpAltCaller caller = null;

         while (i.hasNext())
         {
            caller = (HttpAltCaller)i.next();
            // Callers created before the reply arrived now get the completed authentication for
            // their own requests.
            caller.authenticate(auth);
         }
      }

      // Mode comes from the server: -2 refused, -1 server failure, 1 half duplex, 2 full duplex.
      mode = istr.readInt();

      //determine tunnel mode
      switch (mode)
      {
         case -2:
         {
            //refused by the server
            ep.closeForce();

            throw new IOException("Connection refused by server.");
         }
         case -1:
         {
            //server failed
            ep.closeForce();

            throw new IOException("Connection failed - server error.");
         }
         case 2:
         {
            //full duplex: create outgoing connection object
            cWrite = new HttpClientConnection(ep, istr, ostr, proxy,
                                              targetHost, targetPort,
                                              session, auth,
                                              this, this,
                                              3);

            //wait for incoming connection to be created
            synchronized (this)
            {
               long end = System.currentTimeMillis() + HttpEndpoint.CONNECT_TIMEOUT;
               long time = 0;

               // The remaining time is recomputed on every pass, so spurious wakeups and ignored
               // interrupts still end at the 20000 ms deadline or as soon as altConnected sets
               // cRead.
               while (((time = end - System.currentTimeMillis()) > 0L) && cRead == null)
               {
                  try
                  {
                     wait(time);
                  }
                  catch (InterruptedException ex)
                  {
                  }
               }

               // No alternate caller connected within CONNECT_TIMEOUT, so full duplex cannot work
               // without an incoming connection.
               if (cRead == null)
               {
                  //failed to connect, so stop the remaining callers and the
                  //outgoing connection, then throw exception
                  Iterator i = callers.iterator();

                  while (i.hasNext())
                  {
                     ((HttpAltCaller)i.next()).abort();
                  }
                  callers.clear();

                  cWrite.close();
                  cWrite = null;

                  throw new InterruptedIOException();
               }
            }

            break;
         }
         case 1:
         {
            //half duplex, so fail if full duplex was required
            if (optDuplex == OPT_FULL_DUPLEX)
            {
               ep.closeForce();

               throw new IOException("Unable to establish Full Duplex "
                                     + "tunnel.");
            }

            //create buffers
            inBuf = new CircularBuffer(HttpEndpoint.BUFFER_SIZE);
            inBuf.setExceptionMode(1);
            // At this point opts holds only its initial values; a later setSoTimeout pushes the
            // new value into inBuf.
            inBuf.setReadTimeout(opts.getSoTimeout());

            //outgoing buffer has no need for a timeout (since stuff is just
            //buffered), so just post the exceptions when they happen
            outBuf = new CircularBuffer(HttpEndpoint.BUFFER_SIZE);
            outBuf.setExceptionMode(2);

            // The 4096-byte copy buffer limits each transfer step between a connection and a
            // circular buffer.
            copyBuf = new byte[4096];

            //and start a connection
            cBoth = new HttpClientConnection(ep, istr, ostr, proxy,
                                             targetHost, targetPort,
                                             session, auth,
                                             this, this,
                                             1);

            break;
         }
      }
   }

   /**
    * Connect to the web server through the proxy.
    */
   Endpoint connect(String host, int port, InetAddress proxyAddress,
                    int proxyPort, ProxyAuthenticator auth)
      throws IOException
   {
      Endpoint ep = null;
      DataInputStream istr = null;
      DataOutputStream ostr = null;

      boolean connect = true;
      boolean retry = true;

      NetHttpRequest req = null;
      NetHttpResponse resp = null;

      int seq = 0;
      int nRead = 0;
      int len = 0;
      int nToRead = 0;

      byte[] buffer = null;

      //figure out which connection attempt this is
      synchronized (HttpEndpoint.seqLock)
      {
         // The sequence number is shared by all endpoints and only labels debug output for this
         // attempt.
         seq = HttpEndpoint.connectSeq++;
      }

      //keep trying to establish an authenticated connection
      while (retry)
      {
         //get a connection
         if (connect)
         {
            //disconnect the current connection
            if (ep != null)
            {
               if (NetDebug.HTTP_AUTH.show())
               {
                  Debug.message(this, "connect", seq + ": disconnecting.");
               }

               ep.closeForce();
            }

            if (NetDebug.HTTP_AUTH.show())
            {
               Debug.message(this, "connect",
                             seq + ": connecting to " + proxyAddress + ":" + proxyPort);
            }

            //connect
            ep = EndpointCaller.direct(proxyAddress, proxyPort);
            istr = new DataInputStream(ep.getInputStream());
            ostr = new DataOutputStream(ep.getOutputStream());

            //set local address for later use
            localAddr = ep.getLocalAddress();
            localPort = ep.getLocalPort();

            //clear the flag
            connect = false;
         }

         //make and authenticate the ping request
         req = new NetHttpRequest(host, port,
                                  0,
                                  0,
                                  0,
                                  0,
                                  6, false);

         auth.authenticate(req);

         if (NetDebug.HTTP_AUTH.show())
         {
            Debug.message(this, "connect",
                          seq + ": sending ping with auth "
                          + req.getHeader("Proxy-Authorization"));
         }

         //send it
         ((HttpRequest)req).send(ostr);
         ostr.write("PING\r\n".getBytes());

         //get the response
         resp = new NetHttpResponse(istr);

         // The loop repeats while the authenticator asks for another round, for example after a
         // proxy authentication challenge.
         retry = auth.checkResponse(resp);
         // When the authenticator needs a fresh socket, the next pass closes this one and
         // reconnects to the proxy.
         connect = auth.disconnectRequired();

         if (NetDebug.HTTP_AUTH.show())
         {
            Debug.message(this, "connect",
                          seq + ": received " + resp.getCode()
                          + " response with auth "
                          + resp.getHeader("Proxy-Authenticate"));
         }

         // A final answer that is not 200 means the proxy or server refused, and retrying cannot
         // change that.
         if (!retry && resp.getCode() != 200)
         {
            //server refused connection
            throw new IOException("Connection refused - " + resp.getMessage());
         }

         // The body is drained so the next request on this socket starts at a response boundary.
         // Reads go in chunks of at most 256 bytes, and an empty body skips the loop.
         len = resp.getLength();
         buffer = new byte[Math.min(len, 256)];

         //get the remaining response bytes, so they don't hose the connection
         while (len > 0)
         {
            nToRead = Math.min(len, buffer.length);
            nRead = istr.read(buffer, 0, nToRead);

            if (nRead < 0)
            {
               throw new EOFException();
            }

            len -= nRead;
         }
      }

      return ep;
   }

   /**
    * Returns the InetAddress of the target host.
    *
    * @exception IllegalStateException if the endpoint is closed.
    */
   public InetAddress getInetAddress()
   {
      if (isClosed())
      {
         throw new IllegalStateException();
      }

      try
      {
         // When the target name cannot be resolved locally, the proxy address is reported instead.
         return InetAddress.getByName(targetHost);
      }
      catch (Throwable t)
      {
         return getProxyAddress();
      }
   }

   /**
    * Returns the port number of the target host.
    *
    * @exception IllegalStateException if the endpoint is closed.
    */
   public int getPort()
   {
      if (isClosed())
      {
         throw new IllegalStateException();
      }

      return targetPort;
   }

   /**
    * Returns the InetAddress of the proxy host.
    *
    * @exception IllegalStateException if the endpoint is closed.
    */
   public InetAddress getProxyAddress()
   {
      if (isClosed())
      {
         throw new IllegalStateException();
      }

      return proxyAddr;
   }

   /**
    * Returns the port number of the proxy host.
    *
    * @exception IllegalStateException if the endpoint is closed.
    */
   public int getProxyPort()
   {
      if (isClosed())
      {
         throw new IllegalStateException();
      }

      return proxyPort;
   }

   /**
    * Gets the local address to which the socket is bound.
    *
    * @exception IllegalStateException if the endpoint is closed.
    */
   public InetAddress getLocalAddress()
   {
      if (isClosed())
      {
         throw new IllegalStateException();
      }

      return localAddr;
   }

   /**
    * Returns the local port to which the socket is bound.
    *
    * @exception IllegalStateException if the endpoint is closed.
    */
   public int getLocalPort()
   {
      if (isClosed())
      {
         throw new IllegalStateException();
      }

      return localPort;
   }

   /**
    * Returns an InputStream for this HttpEndpoint.  Successive calls to
    * <code>getInputStream()</code>
    * return the same <code>InputStream</code> object.
    *
    * @return an InputStream for reading bytes from this HttpEndpoint.
    */
   public InputStream getInputStream()
   {
      synchronized (this)
      {
         //create the stream if necessary
         if (istr == null)
         {
            // Streams can be created only once the mode is 1 or 2. After close, a stream that was
            // never created cannot be obtained.
            switch (mode)
            {
               case 1:
                  //half duplex
                  istr = new QueuedInputStream(inBuf);
                  break;
               case 2:
                  //full duplex
                  istr = new ConnectionInputStream(this, this);
                  break;
               default:
                  throw new IllegalStateException("Invalid endpoint mode "
                                                  + mode);
            }
            // The same pushback wrapper is returned on every call and allows up to 64 bytes to be
            // pushed back.
            userIstr = new PushbackInputStream(istr, 64);
         }
      }

      return userIstr;
   }

   public OutputStream getOutputStream()
   {
      synchronized (this)
      {
         if (ostr == null)
         {
            switch (mode)
            {
               case 1:
                  //half duplex
                  ostr = new QueuedOutputStream(outBuf);
                  break;
               case 2:
                  //full duplex
                  ostr = new ConnectionOutputStream(this);
                  break;
               default:
                  throw new IllegalStateException("Invalid endpoint mode "
                                                  + mode);
            }
         }
      }

      return ostr;
   }

   public void setTcpNoDelay(boolean on)
   {
      opts.setTcpNoDelay(on);
   }

   public boolean getTcpNoDelay()
   {
      return opts.getTcpNoDelay();
   }

   public void setSoLinger(boolean on, int linger)
   {
      opts.setSoLinger(on, linger);
   }

   public int getSoLinger() throws SocketException
   {
      return opts.getSoLinger();
   }

   public void setSoTimeout(int timeout) throws SocketException
   {
      opts.setSoTimeout(timeout);

      //propagate to the input buffer if it exists
      if (inBuf != null)
      {
         inBuf.setReadTimeout(timeout);
      }
   }

   public int getSoTimeout() throws SocketException
   {
      return opts.getSoTimeout();
   }

   public void close()
      throws IOException
   {
      synchronized (this)
      {
         HttpConnection c = null;

         //shutdown connections and detach them from this endpoint
         if (cBoth != null)
         {
            // The read and write connections are detached before being closed, so threads blocked
            // in readAttach or writeAttach wake and leave.
            cBoth.close();
         }
         if (cRead != null)
         {
            c = cRead;
            readDetach(c, "Connection closed");
            c.close();
         }
         if (cWrite != null)
         {
            c = cWrite;
            writeDetach(c, "Connection closed");
            c.close();
         }

         //free circular buffers to unblock any readers
         if (inBuf != null)
         {
            inBuf.close();
         }
         if (outBuf != null)
         {
            outBuf.close();
         }

         cBoth = null;
         cRead = null;
         cWrite = null;
         inBuf = null;
         outBuf = null;

         // Setting mode to -2 makes every getter that checks isClosed throw from here on.
         mode = -2;
      }

      //tell server to end the session
      sendHangup();
   }

   /**
    * Shutdown this HttpEndpoint, ignoring any exceptions.
    */
   public void closeForce()
   {
      try
      {
         // Any IOException from close or from the hangup is discarded.
         close();
      }
      catch (IOException ex)
      {
      }
   }

   /**
    * @return true if the endpoint is closed.
    */
   public boolean isClosed()
   {
      synchronized (this)
      {
         return (mode == -2);
      }
   }

   /**
    * @return true if the endpoint is connected.
    */
   public boolean isConnected()
   {
      synchronized (this)
      {
         // Any mode other than 0 or -1 counts as connected, including -2 for a closed endpoint.
         return (mode != 0 && mode != -1);
      }
   }

   /**
    * @return true if the endpoint is operating in full duplex mode.
    */
   public boolean isFullDuplex()
   {
      synchronized (this)
      {
         return (mode == 2);
      }
   }

   /**
    * @return a proxy socket that may be used with high-level interfaces.
    */
   public Socket getSocket()
   {
      return ProxySocket.getInstance(this);
   }

   /**
    * Send the tunnel termination message to the server.
    *
    * @exception IOException when an error occurs.
    */
   private void sendHangup()
      throws IOException
   {
      Endpoint ep = EndpointCaller.direct(proxyAddr, proxyPort);

      DataInputStream istr = new DataInputStream(ep.getInputStream());
      DataOutputStream ostr = new DataOutputStream(ep.getOutputStream());

      NetHttpResponse resp = null;

      //build it
      NetHttpRequest req = new NetHttpRequest(targetHost, targetPort,
                                              0,
                                              6,
                                              session, nextSequenceNo(),
                                              DiffieHellman.getKeyLength(), true);

      //don't wait long for the other side
      ep.setSoTimeout(2000);

      //linger briefly, in case some data is still coming through
      ep.setSoLinger(true, 5);

      //authenticate it
      proxy.authenticate(req);

      //send it
      ((HttpRequest)req).send(ostr);
      // The key is derived from the request path, so it must be computed after the request is
      // built.
      ostr.write(auth.getKey(req.getPath()));

      //read the response before closing
      resp = new NetHttpResponse(istr);

      ep.closeForce();
   }

   /**
    * Returns the lock that is used for synchronizing the setup and shutdown of
    * incoming connections.
    *
    * @return the read lock.
    */
   public Object getReadLock()
   {
      return rLock;
   }

   /**
    * Returns the lock that is used for actively managing the write
    * connection.
    *
    * @return the write lock.
    */
   public Object getWriteLock()
   {
      return wLock;
   }

   /**
    * Returns the active read connection for this HttpEndpoint.  The read
    * connection is the connection used to obtain incoming data.
    *
    * @return the current read connection.
    */
   public HttpConnection getReadConnection()
   {
      return aRead;
   }

   /**
    * Returns the active write connection for this HttpEndpoint.  The write
    * connection is the connection used to send outgoing data.
    *
    * @return the current write connection.
    */
   public HttpConnection getWriteConnection()
   {
      return aWrite;
   }

   /**
    * Attach a connection to be the active read connection.
    *
    * @param c connection to become the active read connection.
    */
   public void readAttach(HttpConnection c)
   {
      Endpoint ep = c.getEndpoint();

      //get the input stream in full duplex mode, it will be used next
      synchronized (this)
      {
         if (mode == 2)
         {
            getInputStream();
         }
      }

      synchronized (rLock)
      {
         //should never attach while connection is active
         if (aRead != null)
         {
            throw new IllegalStateException();
         }

         aRead = c;

         switch (mode)
         {
            case 1:
            {
               int len = 0;
               int nBytes = 0;
               int nRead = 0;

               //copy the available data from the connection to the incoming buffer
               try
               {
                  // In half duplex, exactly the bytes the connection reports as available are
                  // copied into inBuf; after that the connection is detached.
                  len = c.available();
               }
               catch (IOException ex)
               {
                  inBuf.post(ex);
                  readDetach(c, "Exception " + ex +
                             " in call to available.");
                  return;
               }

               //clear bytes remaining
               while (len > 0)
               {
                  //determine number of bytes to copy
                  nBytes = Math.min(len, copyBuf.length);

                  //attempt to read the bytes
                  try
                  {
                     nRead = c.read(copyBuf, 0, nBytes, 0);
                  }
                  catch (IOException ex)
                  {
                     inBuf.post(ex);
                     readDetach(c, "Exception " + ex +
                                " in call to read.");
                     return;
                  }

                  //eof given???
                  if (nRead < 0)
                  {
                     // inBuf is checked because close, which holds this object's lock but not
                     // rLock, may already have cleared it.
                     if (inBuf != null)
                     {
                        inBuf.post(new EOFException());
                     }
                     readDetach(c, "EOF returned by call to read.");
                     return;
                  }

                  //write to the incoming buffer
                  try
                  {
                     inBuf.write(copyBuf, 0, nRead);
                  }
                  catch (IOException ex)
                  {
                     //should never happen
                     Debug.exception(this, "readAttach", ex, true);
                     readDetach(c, "Exception " + ex +
                                " in call to write.");
                     return;
                  }

                  len -= nRead;
               }

               //transfer done, release the connection
               if (aRead != null)
               {
                  readDetach(c, "read complete");
               }

               break;
            }
            case 2:
            {
               // Records this connection's current options in rOpts, then applies the
               // endpoint-wide options to it, so it behaves like the socket the caller configured.
               if (!saveOptions(ep, rOpts, opts))
               {
                  readDetach(c, "Unable to set endpoint options.");
                  return;
               }

               rLock.notifyAll();

               //wait until the read connection finishes working
               while (aRead != null)
               {
                  try
                  {
                     rLock.wait();
                  }
                  catch (InterruptedException ex)
                  {
                     readDetach(c, "Interrupted while waiting for " + c);
                  }
               }

               //restore the endpoint's options
               restoreOptions(ep, rOpts);

               break;
            }
            default:
            {
               //unknown mode
               readDetach(c, "Invalid state for data transfer.");

               break;
            }
         }
      }
   }

   /**
    * Attach a connection to be the active write connection.
    *
    * @param c connection to become the active write connection.
    */
   public void writeAttach(HttpConnection c)
   {
      Endpoint ep = c.getEndpoint();

      synchronized (wLock)
      {
         //should never attach while connection is active
         if (aWrite != null)
         {
            throw new IllegalStateException();
         }

         aWrite = c;

         //attach to connection, and transfer it's data until it completes
         switch (mode)
         {
            case 1:
            {
               //read in blocks so that a large number of data will not cause
               //excessive swapping
               int len = 0;
               int nBytes = 0;
               int nRead = 0;

               //get the number of bytes the connection can take
               try
               {
                  // Here available means how many bytes the connection can accept, which caps how
                  // much is taken from outBuf.
                  len = c.available();
               }
               catch (IOException ex)
               {
                  outBuf.post(ex);
                  writeDetach(c, "Exception " + ex +
                               " during call to available.");
                  return;
               }

               //copy data from the buffer to the connection
               while (len > 0)
               {
                  //determine number of bytes to copy
                  nBytes = Math.min(len, copyBuf.length);

                  //read the bytes
                  try
                  {
                     nRead = outBuf.read(copyBuf, 0, nBytes);
                  }
                  catch (IOException ex)
                  {
                     Debug.exception(this, "writeAttach", ex, true);
                     writeDetach(c, "Exception " + ex +
                                  " during call to read.");
                     return;
                  }

                  //eof given???
                  if (nRead < 0)
                  {
                     outBuf.post(new EOFException());
                     writeDetach(c, "EOF Returned by read.");
                     return;
                  }

                  //write to the connection
                  try
                  {
                     c.write(copyBuf, 0, nRead);
                  }
                  catch (IOException ex)
                  {
                     outBuf.post(ex);
                     writeDetach(c, "Exception " + ex +
                                  " during call to write.");
                     return;
                  }

                  len -= nRead;
               }

               //transfer done, release the connection
               if (aWrite != null)
               {
                  writeDetach(c, "write complete");
               }

               break;
            }
            case 2:
            {
               //save endpoint options for the original stream, and set the
               //options on the endpoint that this connection came in on
               if (!saveOptions(ep, wOpts, opts))
               {
                  writeDetach(c, "Unable to set endpoint options.");
                  return;
               }

               //get the output stream, it will be used next
               getOutputStream();
               wLock.notifyAll();

               //wait until the write connection finishes working
               while (aWrite != null)
               {
                  try
                  {
                     wLock.wait();
                  }
                  catch (InterruptedException ex)
                  {
                     writeDetach(c, "Interrupted while waiting for " + c);
                  }
               }

               //restore the original endpoint's options
               restoreOptions(ep, wOpts);

               break;
            }
            default:
            {
               //unknown mode
               writeDetach(c, "Invalid state for data transfer.");

               break;
            }
         }
      }
   }

   /**
    * Remove a read connection for this HttpEndpoint.
    *
    * @param c the connection to remove.
    * @param why reason (used for debugging purposes only).
    */
   public void readDetach(HttpConnection c, String why)
   {
      synchronized (rLock)
      {
         if (c == aRead)
         {
            if (NetDebug.HTTP.show())
            {
               Debug.message(this, "detach", "Detached read connection "
                             + c + ": " + why);
            }

            aRead = null;
            rLock.notifyAll();
         }
      }
   }

   /**
    * Remove a write connection for this HttpEndpoint.
    *
    * @param c the connection to remove.
    * @param why reason (used for debugging only).
    */
   public void writeDetach(HttpConnection c, String why)
   {
      synchronized (wLock)
      {
         if (c == aWrite)
         {
            if (NetDebug.HTTP.show())
            {

               Debug.message(this, "detach", "Detached write connection "
                             + c + ": " + why);
            }

            aWrite = null;
            wLock.notifyAll();
         }
      }
   }

   /**
    * Returns the number of bytes that are available to be written to the
    * server.  This can be used to determine how much data can be written
    * without blocking.  The returned value can change at any time.
    *
    * @return the number of bytes available.
    */
   public int writeAvailable()
   {
      // Returns 0 in full duplex, before the half-duplex buffers exist, and after close.
      if (outBuf == null)
      {
         return 0;
      }

      return outBuf.available();
   }

   /**
    * Since this HttpEndpoint can be in one of multiple modes, any errors in
    * transfer (which will cause the connection to close) must be posted to
    * the correct buffer so that any active notification mechanisms will see
    * the error.
    *
    * @param c the HttpConnection that is posting the exception.
    * @param ex the exception to post.
    */
   public void postException(HttpConnection c, IOException ex)
   {
      // Errors on the active write connection reach writers through outBuf; errors from any other
      // connection reach readers through inBuf.
      if (c == aWrite)
      {
         if (outBuf != null)
         {
            outBuf.post(ex);
         }
      }
      else
      {
         if (inBuf != null)
         {
            inBuf.post(ex);
         }
      }

      //closes this connection, so no more data can be recieved/transmitted.
      //Since this method was called due to an error, there would be no
      //point to continuing if it's still possible that the connection is a
      //candidate for transfer
      closeForce();
   }

   /**
    * Save the options for a particular endpoint.
    */
   public boolean saveOptions(Endpoint ep, EndpointOptions from,
                              EndpointOptions to)
   {
      try
      {
         // The endpoint's current options are captured into from before to is applied. On an
         // IOException the method returns false, and from may be only partly filled.
         from.get(ep);
         to.set(ep);

         return true;
      }
      catch (IOException ex)
      {
      }

      return false;
   }

   /**
    * Restore the options for a particular endpoint.
    */
   public boolean restoreOptions(Endpoint ep, EndpointOptions opt)
   {
      try
      {
         opt.set(ep);

         return true;
      }
      catch (IOException ex)
      {
      }

      return false;
   }

   /**
    * @return the session number for this Http Endpoint.
    */
   int getSessionID()
   {
      return session;
   }

   /**
    * Called by AltCaller in the case that it failed.
    */
   void altFailed(HttpAltCaller alt)
   {
      synchronized (this)
      {
         // Failed callers are only removed; if every one fails, init's wait runs to its timeout.
         if (callers.remove(alt))
         {
            if (NetDebug.HTTP.show())
            {
               Debug.message(this, "altFailed",
                             "AltCaller " + alt.getPort() + " failed");
            }
         }
      }
   }

   /**
    * Called when an alt caller is connected to the server.  The caller that
    * was successful in connection to the alt port is saved, all others are
    * shutdown.
    */
   void altConnected(HttpAltCaller alt, Endpoint ep, DataInputStream istr,
                         DataOutputStream ostr, ProxyAuthenticator proxy)
   {
      synchronized (this)
      {
         // Only the first caller to connect becomes the read connection; later ones are aborted in
         // the else branch.
         if (cRead == null)
         {
            //can only be called once
            callers.remove(alt);

            //create the incoming connection
            cRead = new HttpClientConnection(ep, istr, ostr, proxy,
                                             targetHost, alt.getPort(),
                                             session, auth,
                                             this, this,
                                             2);

            //stop all active callers
            HttpAltCaller caller = null;
            Iterator i = callers.iterator();

            while (i.hasNext())
            {
               caller = (HttpAltCaller)i.next();
               caller.abort();
            }

            //notify all waiting for the connection to be made
            notifyAll();
         }
         else
         {
            //already connected, stop this one
            alt.abort();
         }
      }
   }

   /**
    * @return the next available sequence number for this Endpoint.
    */
   public synchronized int nextSequenceNo()
   {
      // Starts at 1 and is incremented under this object's lock, so each request gets a distinct
      // number.
      return sequence++;
   }
}
