package com.dormelio.browser.proxy;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointListener;
import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.WorkerThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Message bridge between an AWT browser pane and a helper process. Manages
 * the helper process and the connection to it.
 */
public class ProxyManager implements Runnable
{
  /**
   * Do not stop anything.
   */
  public static final int STOP_NONE = 0;

  /**
   * Force the connection to the helper closed.
   */
  public static final int STOP_CLOSE = 1;

  /**
   * Destroy the helper process.
   */
  public static final int STOP_KILL = 2;

  File path = null;

  Endpoint ep = null;

  Process proc = null;

  DataInputStream istr = null;

  DataOutputStream ostr = null;

  /**
   * The index is the slot number carried in messages. A null entry means the slot is free.
   */
  ProxyMsgHandler[] slots = null;

  Thread thread = null;

  /**
   * Written by shutdown on the caller's thread and read by the listener thread.
   */
  volatile boolean shutdown = false;

  /**
   * Create a new ProxyManager instance and start the helper process. Use
   * {@link #isAvailable} to find out whether the helper could be started.
   *
   * @param path path to the helper application.
   */
  public ProxyManager(File path)
  {
    this(path, 32);
  }
  
  /**
   * Create a new ProxyManager instance and start the helper process. Use
   * {@link #isAvailable} to find out whether the helper could be started.
   *
   * @param path path to the helper application.
   * @param nSlots the number of channels the manager should allocate.
   */
  public ProxyManager(File path, int nSlots)
  {
    this.path = path;
    slots = new ProxyMsgHandler[nSlots];
    spawn();
  }

  /**
   * Report the availability of this process manager. The query will return
   * false if the process failed to be opened.
   */
  public boolean isAvailable()
  {
    return (ep != null);
  }

  /**
   * Allocate an unused channel for communication.
   */
  public short acquireSlot(ProxyMsgHandler handler)
  {
    // Hands out the lowest free index.
    synchronized(ProxyManager.this)
    {
      for(short i = 0; i < slots.length; i++)
      {
        if(slots[i] == null)
        {
          slots[i] = handler;
          return i;
        }
      }
    }

    throw new RuntimeException("No more proxy slots available");
  }

  /**
   * Release a previously allocated channel. If you try to release a slot that
   * belongs to someone else, nothing happens.
   */
  public void releaseSlot(ProxyMsgHandler handler, short slot)
  {
    synchronized(ProxyManager.this)
    {
      if(slots[slot] == handler)
        slots[slot] = null;
    }
  }

  /**
   * Transmit a message to the helper process.
   */
  public void transmit(Message msg)
  {
    // The manager's monitor serializes writes, so messages from different threads don't interleave
    // on the stream.
    int slot = msg.getContext();
    if(ProxyDebug.PROXY_MSG.show())
      Debug.message(this, "transmit", "XMIT: " + BrowserMsg.toString(msg));

    // Ignore messages for unallocated slots.
    if(slot < 0 || slot > slots.length)
      return;

    // On a write failure, interrupt the listener thread.
    synchronized(ProxyManager.this)
    {
      // Only send for slots still in use.
      if(slots[slot] != null)
      {
        try
        {
          msg.writeMessage(ostr);
          ostr.flush();
        }
        catch(Throwable t)
        {
          if(thread != null)
            thread.interrupt();
        }
      }
    }
  }

  /**
   * Shutdown the ProxyManager and prevent the helper from being respawned.
   */
  public boolean shutdown(int method)
  {
    // Prevent the run() method from respawning.
    shutdown = true;

    // Local copies let the fields be nulled before the close or destroy.
    Endpoint stopEp = ep;
    Process stopProc = proc;
    switch(method)
    {
      case STOP_CLOSE:
        if(stopEp != null)
        {
          ep = null;
          stopEp.closeForce();
        }
        else
          return false;
        break;

      case STOP_KILL:
        if(stopProc != null)
        {
          proc = null;
          stopProc.destroy();
        }
        else
          return false;
        break;

      default:
        return false;
    }

    return true;
  }

  /**
   * Default behavior is to aggressively kill the subprocess.
   */
  public void shutdown()
  {
    shutdown(STOP_KILL);
  }

  /**
   * Starts a new helper process and connects to it, then lets the registered
   * handlers reconnect and starts the listener thread.
   */
  private void spawn()
  {
    try
    {
      // Open a random listening socket for the endpoint.
      EndpointListener lst = new EndpointListener("direct", 0);
      int port = lst.getLocalPort();
      lst.setSoTimeout(30000);

      // Pass the listening port to the helper.
      String command = path.getAbsolutePath() + " -port " + port;
      String[] cmdArray = { path.getAbsolutePath(), "-port", String.valueOf(port) };
      if(ProxyDebug.NATIVE.show())
      {
        command = command + " -debug";
        cmdArray = new String[] { path.getAbsolutePath(), "-port",
            String.valueOf(port), "-debug" };
      }

      if(ProxyDebug.HELPER.show())
        Debug.message(this, "spawn", "Spawning new helper instance: '" +
            command + "'");

      // Create the new process. Recover if it never comes up.
      proc = Runtime.getRuntime().exec(cmdArray);
      ProcessUtils.ignoreProcessOutput(proc);

      // Connect to the newly launched process. Release the temporary listener.
      ep = lst.accept();
      istr = new DataInputStream(ep.getInputStream());
      ostr = new DataOutputStream(ep.getOutputStream());
      lst.closeForce();

      // Grab the set of unique handler objects and let them know they need to send
      // out reconnect data.
      HashSet reconnectSet = new HashSet();
      for(int i = 0; i < slots.length; i++)
        if(slots[i] != null)
          reconnectSet.add(slots[i]);
      Iterator i = reconnectSet.iterator();
      while(i.hasNext())
      {
        ProxyMsgHandler pmh = (ProxyMsgHandler)i.next();
        pmh.onReconnect();
      }

      // Now spawn our message thread.
      thread = new WorkerThread(this, "ProxyManager msg listener", 6);
      // Daemon, so the listener does not keep the JVM alive.
      thread.setDaemon(true);
      thread.start();
    }
    catch(IOException ex)
    {
      // Clean up and destroy, lest we leave a zombie process with no pipes.
      if(proc != null)
        proc.destroy();
      ep = null;
      istr = null;
      ostr = null;
    }
  }

  /**
   * Listener thread: reads messages from the helper and dispatches them to
   * the handler of their slot. When the connection fails, the helper is
   * respawned unless the manager has been shut down.
   */
  public void run()
  {
    // Handlers' onMessage runs on this thread. The loop ends only when reading throws, for example
    // at end of stream.
    try
    {
      Message msg;
      while((msg = new Message(istr)) != null)
      {
        if(ProxyDebug.PROXY_MSG.show())
          Debug.message(this, "run", "RECV: " + BrowserMsg.toString(msg));
        int slot = msg.getContext();

        // Dispatch to the slot's handler, if any.
        if(slots[slot] != null)
          slots[slot].onMessage(msg);
      }
    }
    catch(Throwable t)
    {
      // Do nothing; handled below.
    }

    // Attempt to restart the process unless we were asked to shutdown.
    if(!shutdown)
    {
      Endpoint oldEp = ep;
      Process oldProc = proc;
      if(oldEp != null)
        oldEp.closeForce();
      if(oldProc != null)
        oldProc.destroy();
      spawn();
    }
  }
}
