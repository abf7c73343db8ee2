/*
 * Decides whether a new connection is an HTTP POST by reading its first five bytes under a
 * two-second timeout, then pushing those bytes back so the stream is left as it was. If the
 * connection is accepted, the endpoint's streams are wrapped and a daemon HttpServerConnection
 * thread is started with the shared queue.
 */
package com.dormelio.net.http;

import com.dormelio.net.ConnectionHandler;
import com.dormelio.net.Endpoint;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.LinkedList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;

/**
 * HttpConnectionHandler recognizes incoming HTTP POST requests and hands the
 * connection to an HttpServerConnection.
 *
 */
public class HttpConnectionHandler
    implements ConnectionHandler
  {
  /**
   * Each position matches a byte from either table, so mixed case such as "PoSt " also passes.
   */
  private static final byte[] LTAG = {
      (byte)'p', (byte)'o', (byte)'s', (byte)'t', (byte)' '
  };
  private static final byte[] UTAG = {
      (byte)'P', (byte)'O', (byte)'S', (byte)'T', (byte)' '
  };
  private static final int REQ_TIMEOUT = 15000;

  private static HashMap sessions = new HashMap();

  public boolean isUniversal() { return false; }

  public boolean check(Endpoint ep)
    {
    try
      {
      return isHttp(ep);
      }
    catch ( IOException ex )
      {
      // Any I/O failure while probing counts as not HTTP.
      return false;
      }
    }

  public void accept(Endpoint ep, LinkedList queue)
    {
    DataInputStream in;
    DataOutputStream out;

    try
      {
      in = new DataInputStream(ep.getInputStream());
      out = new DataOutputStream(ep.getOutputStream());
      }
    catch ( IOException ex )
      {
      // When stream setup fails, the endpoint is closed and no thread starts; a failed close is
      // ignored.
      try { ep.close(); } catch ( IOException ex2 ) { }
      return;
      }
    HttpServerConnection c = new HttpServerConnection(queue, ep, in, out);
    c.setDaemon(true);
    c.start();
    }

  private boolean isHttp(Endpoint ep) throws IOException
    {
    /*
    * set socket timeout to prevent this method from blocking forever
    * if no data is sent by the client
    */
    byte[] actual = new byte[5];
    // The old timeout is saved so the finally block can restore it after the probe.
    int timeout = ep.getSoTimeout();
    int n = 0;
    int nRead = 0;
    // The cast requires the endpoint's input stream to be a PushbackInputStream, so peeked bytes
    // can be returned.
    PushbackInputStream in = (PushbackInputStream)ep.getInputStream();
    ep.setSoTimeout(2000);

    try
      {
      for ( n = 0; n < LTAG.length; ++n )
        {
        int c = in.read();
        if ( c < 0 )
          {
          return false;
          }
        // The byte is stored before it is compared, so a mismatching byte is pushed back too.
        actual[nRead++] = (byte)c;
        if ( c != LTAG[n] && c != UTAG[n] )
          {
          return false;
          }
        }
      }
    catch ( InterruptedIOException ex )
      {
      /*
      * ignore timeout exception
      */
      return false;
      }
    finally
      {
      // Unreading every consumed byte leaves the stream unchanged for whichever handler reads it
      // next.
      in.unread(actual, 0, nRead);
      ep.setSoTimeout(timeout);
      }
    return true;
    }
  }
