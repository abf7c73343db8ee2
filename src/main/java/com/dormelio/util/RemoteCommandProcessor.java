package com.dormelio.util;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointListener;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.util.command.CommandProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * This class manages a simple attachment to a {@link CommandProcessor} via a
 * TCP/IP connection.
 */
public class RemoteCommandProcessor
{

   /**
    * The command interpreter being linked. 
    */
   private CommandProcessor cp = null;

   /**
    * The stdout stream for the connection. 
    */
   private PrintStream out = null;

   /**
    * The stderr stream for the connection. 
    */
   private PrintStream err = null;
   
   /**
    * The stdin stream for the connection. 
    */
   private BufferedReader console = null;
   
   /**
    * The stream socket being serviced. 
    */
   private Endpoint endpoint = null;
   
   /**
    * The key store to use for server TLS connections. 
    */
   private File keyFile = null;
   
   /**
    * The passphrase to use to open the server key store. 
    */
   private char[] keyPass = null;
   
   /**
    * The trust store to use for TLS connections. 
    */
   private File trustFile = null;

   /**
    * The passphrase to use to open the trust store. 
    */
   private char[] trustPass = null;

   /**
    * An empty <code>RemoteCommandProcessor</code>. You must attach an
    * {@link Endpoint} to make this functional.
    * @param   cp                  the {@link CommandProcessor} to work with.
    */
   public RemoteCommandProcessor(CommandProcessor cp)
   {
      this.cp = cp;
      cp.addCommand("bye", new HangupCmd(this));
      cp.setPrompt("");
   }
   
   /**
    * Test state of this processor's attachment.
    * @return                      <code>true</code> if a client is attached.
    */
   public boolean isAttached()
   {
      return endpoint != null;
   }
   
   /**
    * Attach an {@link Endpoint} to this processor. The processor reads its input
    * from the socket and sends command output back to the socket. The 
    * attachment replaces the cp's stdin, stdout and stderr until the cp
    * stops running; the previous streams are restored afterwards.
    * @param newEndpoint           the endpoint to service.
    * @return                      <code>true</code> if an I/O error occurred
    *                              while attaching the endpoint's streams;
    *                              <code>false</code> if the command processor
    *                              ran and finished.
    * @exception IllegalStateException If an endpoint is already attached.
    */
   public boolean attach(Endpoint newEndpoint)
      throws IllegalStateException
   {
      Debug.lockEnter(this, "attach", null, this);
      synchronized (this)
      {
         if (endpoint != null)
            throw new IllegalStateException("AlreadyAttached");
         
         endpoint = newEndpoint;
      }
      Debug.lockLeave(this, "attach", null, this);
         
      boolean disconnect = true;
      PrintStream saveErr = cp.getErrorStream();
      PrintStream saveOut = cp.getOutputStream();
      BufferedReader saveIn = cp.getReader();
      try
      {
         InputStream in = newEndpoint.getInputStream();
         OutputStream os = newEndpoint.getOutputStream();
         console = new BufferedReader(new InputStreamReader(in));
         out = new PrintStream(os);
         err = out;
         cp.setErrorStream(err);
         cp.setOutputStream(out);
         cp.setReader(console);
         cp.run();
         disconnect = false;
      }
      catch (IOException ex)
      {
         disconnect = true;
      }
      cp.setErrorStream(saveErr);
      cp.setOutputStream(saveOut);
      cp.setReader(saveIn);
      
      Debug.lockEnter(this, "attach", null, this);
      synchronized (this)
      {
         endpoint = null;
      }
      Debug.lockLeave(this, "attach", null, this);
      
      return disconnect;
   }

   /**
    * Disconnect the currently attached {@link Endpoint}.
    */
   public void hangup()
   {
      Debug.lockEnter(this, "attach", null, this);
      synchronized (this)
      {
         if (endpoint != null)
            endpoint.closeForce();
      }
      Debug.lockLeave(this, "attach", null, this);
   }
   
   /**
    * Configure key store information for use with TLS secure servers.
    * @param keyStore              the name of the key store file to use.
    * @param passphrase            the passphrase to use to open the key store.
    */
   public void setKeyInfo(String keyStore, char[] passphrase)
   {
      if (keyStore == null)
      {
         keyFile = null;
         keyPass = null;
      }
      else
      {
         keyFile = new File(keyStore);
         keyPass = passphrase;
      }
   }
   
   /**
    * Configure trust store information for use with TLS secure servers.
    * @param trustStore            the name of the trust store file to use.
    * @param passphrase            the passphrase to use to open the trust store.
    */
   public void setTrustInfo(String trustStore, char[] passphrase)
   {
      if (trustStore == null)
      {
         trustFile = null;
         trustPass = null;
      }
      else
      {
         trustFile = new File(trustStore);
         trustPass = passphrase;
      }
   }
   
   /**
    * Listen for remote command connections. Accept a connection and attach
    * it to this processor. If attaching fails with an I/O error, or any
    * other exception occurs, accept another connection. Once a session
    * has run to completion, its endpoint and the listener are closed and
    * this method returns.
    * @param port                  the port number to listen on.
    * @param timeout               currently unused.
    */
   public void listen(int port, int timeout)
   {
      EndpointListener epl = null;
      Endpoint ep = null;
      try
      {
         epl = new EndpointListener("direct", port);
      }
      catch (IOException ex)
      {
         Debug.exception(this, "listen", ex, true);
         return;
      }
      while (true)
      {
         try
         {
            do
            {
               ep = epl.accept();
               ep = EndpointSecurity.secureServer(
                  ep, keyFile, keyPass, trustFile, trustPass, true
               );
            }
            while (attach(ep));
            ep.closeForce();
         }
         catch (Exception ex)
         {
            Debug.exception(this, "listen", ex, false);
            if (ep != null)
               ep.closeForce();
            continue;
         }
         epl.closeForce();
         return;
      }
   }

}
