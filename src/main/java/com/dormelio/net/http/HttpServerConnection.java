package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.NetDebug;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.util.Debug;
import com.dormelio.util.DiffieHellman;
import com.sun.java.util.collections.LinkedList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class HttpServerConnection
    extends HttpConnection
{
  private static Object       seqLock = new Object();
  private static int          seqLast = 0;
  
  private              int        id    = System.identityHashCode(this);

  //  Sessions are added to this LinkedList for the receiver threads to process.
  private              LinkedList    queue = null;
  
  //  Key is DiffieHellman.getKeyLength() bytes long.
  private              byte[]        key   = new byte[DiffieHellman.getKeyLength()];
  
  //  true if the last reply request had a zero length body.
  private              boolean       readEmpty = true;

  
  /**
   * Creates a server side HTTP connection.
   * @param q a LinkedList of HttpSessions that are ready for receiver threads to complete creation
   * @param ep an Endpoint
   * @param in a DataInputStream that's open on the connection
   * @param out a DataOutputStream that's open on the connection
   */
  public HttpServerConnection (LinkedList q, Endpoint ep, DataInputStream in, DataOutputStream out)
  {
    super("HttpServerConnection-" + String.valueOf(nextSequence()), ep, in, out);
    
    if (NetDebug.CONNECTIONS.show ())
    {
      Debug.message (this, "<init>", "Create HTTP connection " + getName() + " from " + ep.getInetAddress() +
          ":" + ep.getPort() + " to port " + ep.getLocalPort());
    }
    queue = q;
  }


  /**
   * The counter is static and locked so connections created at the same time get distinct names;
   * the first is 1.
   */
  private static int nextSequence ()
  {
    synchronized (seqLock)
    {
      return (++seqLast);
    }
  }

  
  protected void init (Endpoint ep, DataInputStream in, DataOutputStream out)
  {
    try
    {
      // Linger of 5 seconds and a 5000 ms read timeout; a stalled read then fails with an
      // IOException and the connection is closed. If the settings fail, the connection goes on
      // with the defaults.
      ep.setSoLinger (true, 5);
      ep.setSoTimeout (5000);
    }
    catch(IOException ex) {}
  }

  
  protected int idle (Endpoint ep, DataInputStream in, DataOutputStream out)
  {
    NetHttpRequest  req = null;
    byte[]          dhRaw = null;
    
    // Only ping and join break out of the switch to read another request; every other case
    // returns.
    while (true)
    {
      try
      {
        req = new NetHttpRequest(in);
      }
      catch(IOException ex)     //  or EOFException
      {
        close ();
        return (-1);
      }
      //  Only POST (method 0) is accepted.
      if (req.getMethod() != 0)
      {
        //  bad request from client
        if (NetDebug.HTTP.show())  Debug.error(this, "idle", "Protocol error - " + req);
        errorResponse(out, 400, "Invalid method - expected POST", req.getSession());
        // The body of the rejected request is left unread.
        return (0);
      }
      
      switch (req.getRequest())
      {
        //  Ping: client expects to receive "OK<cr><lf>" from server.  If the client's request
        //        has a non-zero length body, we read it and then trash it.
        case 0:
          if (req.getLength() > 0)
          {
            // The discard buffer is capped at 256 bytes; a 1000 byte body is read as 256, 256, 256
            // and 232.
            byte[]  buffer = new byte[Math.min(req.getLength(), 256)];
            
            int     nToRead;
            int     nRead;
            
            for (int len = req.getLength() ; len > 0 ; len -= nRead)
            {
              nToRead = Math.min(len, buffer.length);
              nRead = 0;
              try
              {
                nRead = in.read (buffer, 0, nToRead);
                if (nRead < 0)
                {
                  throw new EOFException();
                }
              }
              catch (IOException ex)
              {
                close ();
                return (-1);
              }
            }
          }

          try
          {
            // The declared length of 4 matches the four bytes of "OK\r\n" written after the
            // header.
            NetHttpResponse  resp = new NetHttpResponse(200, "OK", 4, false);
            
            resp.send(out);
            out.write("OK\r\n".getBytes());
          }
          catch (IOException ex)
          {
            close ();
            return (-1);
          }
          
          break;
          
        //  Join:  Client asks for a new session.  Body of the request is the client's challenge.  We respond
        //         with a session ID and our own challenge, then wait up to 15 seconds for the session mode and
        //         send it to the client.  A positive mode hands the session to the receiver threads.
        case 1:
          // The body is read only when its length equals the challenge length; otherwise it stays
          // unread, so the loop cannot go on to the next request.
          if (req.getLength() != DiffieHellman.getChallengeLength())
          {
            if (NetDebug.HTTP.show())
            {
              Debug.error(this, "run", "Invalid request lengtb " + req.getLength() + ", expected " + DiffieHellman.getChallengeLength());
            }
            errorResponse(out, 400, "Invalid validation token.", req.getSession());
            
            return (0);
          }
            
          try
          {
            dhRaw = new byte[DiffieHellman.getChallengeLength()];
            in.readFully(dhRaw);
            
            //  Get the client's authentication token.
            String      dhStr = new String(dhRaw);
            HttpSession session = HttpSession.newSession (ep, queue);
            // Declared length is 8 plus the challenge: 4 for the session ID, the challenge bytes,
            // then 4 more for the mode written after waitMode returns.
            NetHttpResponse  resp = new NetHttpResponse(200, "OK", 8 + DiffieHellman.getChallengeLength(), false);

            resp.send (out);
            
            //  Send the client the session ID and the server's authentication token.
            out.writeInt (session.getID ());
            
            dhRaw = session.getChallenge ().getBytes ();
            out.write (dhRaw);
            
            //  Set the client's authentication token as the expected response from the client that will complete the new session.
            session.setResponse (dhStr);
            
            //  Wait.
            int         mode = session.waitMode (15000);
            
            //  Tell the client the session mode; a positive mode queues the session for the receiver threads.
            out.writeInt(mode);
            
            // The session is queued and receiver threads are woken under the queue lock, so a
            // waiting thread cannot miss the notify.
            if (mode > 0)
            {
              synchronized (queue)
              {
                queue.addLast(session);
                queue.notifyAll();
              }
            }
          }
          catch (IOException ex)
          {
            close();
            return (-1);
          }
          break;
          
        //  Connect: A client's connection to the control channel joins a specific session.  We read the body of the
        //           request as the client's authentication token.  If the token is valid we respond with the session ID,
        //           otherwise with an error.
        case 2:
        {
          HttpSession session = HttpSession.findSession (req.getSession ());
        
          if (session == null)
          {
            if (NetDebug.HTTP.show())
            {
              Debug.error(this, "run", "Session " + req.getSession() + " not found.");
            }
            //  Unable to complete the HTTP protocol.
            errorResponse(out, 404, "No such session", req.getSession());
            return (-1);
          }
          // handler is set before the checks below and cleared on each failure, so it points at
          // the session only after a successful join.
          handler = session;
          
          if (req.getLength() != session.getKeyLength())
          {
            if (NetDebug.HTTP.show())
            {
              Debug.error(this, "run", "Join content length " + req.getLength() + " invalid.");
            }
            // Invalid protocol.
            errorResponse(out, 400, "Invalid validation token length.", req.getSession());
            handler = null;
            
            return (-1);
          }
          
          // The endpoint joins the session before the key is read and checked by authenticateJoin.
          session.join (getEndpoint ());
          
          //  Read the client's authentication token.
          byte[]      key = new byte[req.getLength ()];
          
          try
          {
            in.readFully (key);
            if (!session.authenticateJoin (getEndpoint (), req.getPath(), key))
            {
              if (NetDebug.HTTP.show())
              {
                Debug.error(this, "run", "Authentication failed on port " + getEndpoint ().getPort ());
              }
              // Invalid protocol.
              errorResponse(out, 403, "Invalid validation token.", req.getSession());
              handler = null;
              
              return (-1);
            }
            
            //  Respond with a session id, which is our client's connection validation response.
            NetHttpResponse     resp = new NetHttpResponse(200, "OK", 4, false);
            
            resp.send(out);
            out.writeInt(req.getSession());
          }
          catch (IOException ex)
          {
            return (-1);
          }
          break;
        }
          
        //  Data: After authentication we send a response header announcing a fixed length body
        //        that is then filled with data.
        case 3:
          try
          {
            if (!authenticate(req, in, out))
            {
              return (-1);
            }
            // The data reply announces a fixed body of 1048576 bytes (1 MiB), and nLeft counts
            // down what is still owed to the client.
            nLeft = 1048576;
            NetHttpResponse  resp = new NetHttpResponse(200, "OK", nLeft, false);
            
            resp.send(out);
          }
          catch (IOException ex)
          {
            return (-1);
          }
        
          return (3);
          
        //  Request: After authentication the rest of the body is read as data.
        case 4:
          try
          {
            if (!authenticate(req, in, out))
            {
              return (-1);
            }
          }
          catch (IOException ex)
          {
            return (-1);
          }
          // authenticate() has already read the key from the body, so only the rest is data; a
          // body of the key plus 40 bytes leaves nLeft at 40.
          nLeft = req.getLength() - DiffieHellman.getKeyLength();
        
          return (2);
          
        //  Reply:  After authentication the rest of the body is read; remember whether it was empty.
        case 5:
          try
          {
            if (!authenticate(req, in, out))
            {
              return (-1);
            }
          }
          catch (IOException ex)
          {
            return (-1);
          }
          // Same arithmetic as the request case; a body holding only the key gives nLeft 0, which
          // sets readEmpty.
          nLeft = req.getLength() - DiffieHellman.getKeyLength();
          readEmpty = (nLeft == 0);
        
          // The request was authenticated and its length recorded, but a done request ends the
          // connection instead of continuing.
          if (req.isDone())
          {
            return (-1);
          }
          return (1);
        
        //  Close: We send a response and then force the session closed.
        case 6:
        {
          try
          {
            if (!authenticate(req, in, out))
            {
              return (-1);
            }
          }
          catch (IOException ex)
          {
            return (-1);
          }
          NetHttpResponse  resp = new NetHttpResponse(200, "Goodbye", 0, true);
            
          try
          {
            resp.send(out);
          }
          catch (IOException ignore) {}
          // authenticate() set handler to this session just above, so the cast holds.
          HttpSession session = (HttpSession)handler;
          session.closeForce ();
          
          return (-1);
        }
          
        default:
          //  can't handle this protocol any more
          Debug.error(this, "idle", "Protocol error - " + req);
          return (-1);
      }
    }
  }
  
  
  /**
   * Sleeps only before an empty reply: 100 ms after an empty reply body, otherwise 20 ms. A
   * non-empty reply is sent at once with a 200 header.
   */
  protected boolean intermission(DataOutputStream out, int len)
  {
    //  Pause briefly before sending an empty response; longer if the last reply had an empty body.
    if (len == 0)
    {
      try
      {
        if (readEmpty)
        {
          Thread.sleep (100);
        }
        else
        {
          Thread.sleep (20);
        }
      }
      catch (InterruptedException ex) {}
    }

    NetHttpResponse  resp;
    
    if (len > 0)
    {
      resp = new NetHttpResponse(200, "OK", len, false);
    }
    else
    {
      resp = new NetHttpResponse(204, "EMPTY", 0, false);
    }
    try
    {
      resp.send(out);
      // nLeft is updated only once the header has been sent.
      nLeft = len;
    }
    catch (IOException ex)
    {
      return (false);
    }
    return (true);
  }

  
  /**
   * handler is cleared whatever the mode, so the next request must authenticate again.
   */
  protected void epilogue(DataInputStream in, DataOutputStream out)
  {
    //  In mode 2 the client is still waiting for a response.
    if (mode == 2)
    {
      NetHttpResponse  resp = new NetHttpResponse(204, "OK", 0, false);

      try
      {
        resp.send (out);
      }
      catch (IOException ignore) {}
    }
    handler = null;
  }

  
  protected void shutdown(DataInputStream in, DataOutputStream out) {}


  /**
   * The body must begin with exactly DiffieHellman.getKeyLength() bytes of key, read into this
   * connection's reused buffer. A short stream throws IOException. handler is set only on success.
   */
  private boolean authenticate (NetHttpRequest req, DataInputStream in, DataOutputStream out) throws IOException
  {
    HttpSession session = HttpSession.findSession (req.getSession ());
  
    if (session == null)
    {
      errorResponse(out, 404, "No such session", req.getSession());
      return (false);
    }
    
    //  Read and verify the key.
    in.readFully (key);
    
    if (!session.authenticateData(req.getPath(), key))
    {
      errorResponse(out, 403, "Invalid authentication token.", req.getSession());
      return (false);
    }
    
    handler = session;
    return (true);
  }


  /**
   * The 4 byte body is the session number from the request. Send failures are ignored.
   */
  private void errorResponse(DataOutputStream out, int code, String msg, int session)
  {
    try
    {
      NetHttpResponse  resp = new NetHttpResponse(code, msg, 4, true);
    
      resp.send(out);
      out.writeInt(session);
    }
    catch (IOException ignore) {}
  }


  public String toString ()
  {
    return (getName() + "(" + getModeName(mode) + ")");
  }


}
