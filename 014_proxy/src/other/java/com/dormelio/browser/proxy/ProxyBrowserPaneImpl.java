package com.dormelio.browser.proxy;

import com.dormelio.browser.BrowserPaneImpl;
import com.dormelio.browser.BrowserPaneImplAdapter;
import com.dormelio.compatibility.TempFile;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.Resource;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Browser implementation outsourced to another process.
 */
public class ProxyBrowserPaneImpl extends BrowserPaneImplAdapter
    implements BrowserPaneImpl, ProxyMsgHandler
{
  /**
   * ProxyManager instance, initialized when this class is loaded.
   */
  static ProxyManager mgr;

  /**
   * Availability flag, initialized when this class is loaded.
   */
  static boolean available = false;

  /**
   * File name used both for the bundled resource and for the installed copy.
   */
  private static final String HELPER = "eLiveBrowser.exe";

  /**
   * AWT Canvas corresponding to this browser pane.
   */
  Canvas canvas;

  /**
   * Native window handle of the canvas, kept so it can be associated again
   * after a reconnect.
   */
  Object handle;

  /**
   * The url field is mutable so stInsert can update an entry in place.
   */
  static class Pair
  {
    public String frm, url;

    public Pair(String f, String u)
    {
      frm = f;
      url = u;
    }
  }

  /**
   * Slot number allocated for this browser pane.
   */
  short slot = -1;

  /**
   * Synchronization lock. Guards the navigation state.
   */
  Object stateLock = new Object();

  /**
   * Current page URL. Set to null if there is no valid current page.
   */
  private String stCurrent = null;

  /**
   * Current page URL being navigated to. Set to null otherwise.
   */
  private String stNavigatingTo = null;

  /**
   * List of current frame contents. May contain a record for the main frame
   * (indicated by a frame name of ""). The list is cleared whenever a new
   * top-level page is loaded.
   */
  private LinkedList stFrameContents = new LinkedList();

  /**
   * Navigations queued until the pane has a slot or the current top-level
   * navigation has completed.
   */
  private LinkedList stPending = new LinkedList();

  /**
   * Set if we are currently navigating to a new page. We don't allow sub-frame
   * navigations to proceed while this flag is set.
   */
  private boolean stIsNavigating = false;

  /**
   * Static initialization, creates and initializes the ProxyManager if possible.
   * Sets the {@link #available} variable when done.
   */
  static
  {
    // Any failure here leaves available false, and the constructor then refuses to build panes.
    try
    {
      Object context = new Object() { };
      Resource rsrc = new Resource(context, HELPER);
      if(!rsrc.exists())
        throw new RuntimeException();

      // Search for the best place to install the helper.
      File tmpDir = Platform.getTempDir();
      File helper = null, exeDir = null;
      // Scans eLiveBrowser0.tmp through eLiveBrowser8.tmp, clearing leftovers and picking the
      // first directory that no longer exists. If all nine survive deletion, exeDir stays null and
      // the failure below makes the pane unavailable.
      for(int i = 0; i < 9; i++)
      {
        File subdir = new File(tmpDir, "eLiveBrowser" + i + ".tmp");
        if(subdir.exists() && subdir.isDirectory())
        {
          helper = new File(subdir, HELPER);
          // Blind attempt to delete the file; failure is not an error.
          helper.delete();
        }

        // Attempt to delete the subdirectory - may still contain files.
        subdir.delete();

        // Use as install location if it doesn't exist.
        if(exeDir == null && !subdir.exists())
          exeDir = subdir;
      }

      // Try to create helper in the desired directory.
      exeDir.mkdir();
      helper = new File(exeDir, HELPER);
      // An existing copy with the same length as the resource is accepted even if the save fails.
      try
      {
        rsrc.save(helper.getPath());
        TempFile.deleteOnExit(helper);
      }
      catch(IOException ex)
      {
        // A failed save is ignored if the file already has the full contents.
        if(helper.length() != rsrc.length())
          throw ex;
      }

      mgr = new ProxyManager(helper);
      available = mgr.isAvailable();
    }
    catch(Throwable t)
    {
      available = false;
    }
  }

  public ProxyBrowserPaneImpl()
  {
    // Needs both a started helper and native window handles, which are passed to the helper.
    if(!available || !Platform.hasWindowHandles())
      throw new RuntimeException("ProxyBrowserPane is not available.");

    // Create a canvas for embedding.
    canvas = new ProxyBrowserPaneCanvas(this);
    // Sizes are forwarded only while a slot is held. The lock keeps the slot from changing
    // mid-send.
    canvas.addComponentListener(new ComponentListener() {
      public void componentResized(ComponentEvent e)
      {
        synchronized(stateLock)
        {
          if(slot >= 0)
          {
            Message msg = new Message((short)260, slot,
                new Integer(canvas.getWidth()), new Integer(canvas.getHeight()));
            mgr.transmit(msg);
          }
        }
      }

      public void componentMoved(ComponentEvent e) { }
      public void componentShown(ComponentEvent e) { }
      public void componentHidden(ComponentEvent e) { }
    });
  }

  public Component getComponent()
  {
    return canvas;
  }

  public boolean hasFrameSupport()
  {
    return true;
  }

  public void openURL(String url)
  {
    openURL(null, url);
  }

  /**
   * A null frame means the main frame "". Requests are queued while there is no slot, and frame
   * requests are queued while a top-level load is in progress. A queued main-frame request
   * discards everything queued before it.
   */
  public void openURL(String frame, String url)
  {
    if(frame == null)
      frame = "";

    boolean main = frame.equals("");
    synchronized(stateLock)
    {
      // Can't process new navigations if we're currently waiting for a previous
      // nav to complete.
      if((stIsNavigating && !main) || slot < 0)
      {
        // Nuke everything else pending if this is a main frame navigation.
        if(main)
          stPending.clear();

        if(ProxyDebug.NAVIGATION.show())
          Debug.message(this, "openURL", "Pending navigate to '" + url +
              "' in '" + frame + "'");

        stPending.addLast(new Pair(frame, url));
        return;
      }

      // stNavigatingTo stays null until the helper reports the main-frame URL in a 769 notice, so
      // a 770 completion cannot end this navigation before that.
      if(main)
      {
        // Top-level navigations completely reset everything.
        stCurrent = url;
        stFrameContents.clear();
        stPending.clear();
        stIsNavigating = true;
        stNavigatingTo = null;
      }
      else
      {
        // Frame loads might replace the current URL or add a new entry to the
        // list. That depends on whether or not we've seen the frame before.
        stInsert(stFrameContents, frame, url);
      }

      if(ProxyDebug.NAVIGATION.show())
        Debug.message(this, "openURL", "Navigate to '" + url + "' in '" +
            frame + "'");

      Message msg = new Message((short)513, slot, frame, url);
      mgr.transmit(msg);
    }
  }

  /**
   * The destination is unknown, so frame state and queued requests are dropped. The navigating
   * flag is set only if the message was actually sent.
   */
  public void goForward()
  {
    synchronized(stateLock)
    {
      if(slot >= 0)
      {
        mgr.transmit(new Message((short)515, slot));
        stIsNavigating = true;
      }
      stFrameContents.clear();
      stPending.clear();
      stNavigatingTo = null;
    }
  }

  public void goBack()
  {
    synchronized(stateLock)
    {
      if(slot >= 0)
      {
        mgr.transmit(new Message((short)514, slot));
        stIsNavigating = true;
      }
      stFrameContents.clear();
      stPending.clear();
      stNavigatingTo = null;
    }
  }

  /**
   * Unlike back and forward, queued requests are kept. Clearing stCurrent means a reconnect
   * reloads nothing.
   */
  public void stop()
  {
    synchronized(stateLock)
    {
      if(slot >= 0)
      {
        mgr.transmit(new Message((short)516, slot));
        mgr.transmit(new Message((short)513, slot, "", "about:blank"));
        stIsNavigating = true;
      }
      stCurrent = null;
      stFrameContents.clear();
      stNavigatingTo = null;
    }
  }

  /**
   * After this the slot is -1, so further transmits for this pane are dropped by the manager.
   */
  public void dispose()
  {
    synchronized(stateLock)
    {
      if(slot >= 0)
      {
        mgr.transmit(new Message((short)259, slot));
        mgr.releaseSlot(this, slot);
        slot = -1;
        stCurrent = null;
      }
    }
  }

  public byte getInitState()
  {
    return available ? (byte)1 : (byte)-1;
  }

  /**
   * Runs on the manager's listener thread, not the AWT thread.
   */
  public void onMessage(Message msg)
  {
    switch(msg.getMessageID())
    {
      case 255:
        available = false;
        break;

      case 258:
        if(stCurrent != null)
        {
          Message m2 = new Message((short)513, slot, "", stCurrent);
          mgr.transmit(m2);
        }

        Message bounds = new Message((short)260, slot,
            new Integer(canvas.getWidth()), new Integer(canvas.getHeight()));
        mgr.transmit(bounds);
        break;

      case 769:
      {
        String frame = msg.getString(0);
        String url = msg.getString(1);

        // Ignore res: and javascript: URLs, and treat an empty frame name as
        // the top-level frame.
        if(url.startsWith("res:"))
          return;
        if(url.startsWith("javascript:"))
          return;
        // An empty frame name is normalized to null, which selects the main-frame fire methods.
        if(frame == null || frame.equals(""))
          frame = null;

        if(ProxyDebug.NAVIGATION.show())
          Debug.message(this, "onMessage", "Notify: '" + url + "' in '" + frame +
              "'");

        if(frame == null)
        {
          fireOnNavigate(url);
          fireSetCurrentURL(url);
          // A 770 completion carrying this same URL ends the navigation and flushes the queued
          // requests.
          synchronized(stateLock)
          {
            stNavigatingTo = url;
            stCurrent = url;
          }
        }
        else
          fireOnNavigate(frame, url);
        break;
      }

      case 770:
        synchronized(stateLock)
        {
          String url = msg.getString(0);
          if(ProxyDebug.NAVIGATION.show())
            Debug.message(this, "onMessage", "Completed '" + url + "'");
          // Completions for any other URL, such as frame loads, are ignored.
          if(stIsNavigating && url.equals(stNavigatingTo))
          {
            stIsNavigating = false;
            sendPending();
          }
        }
        break;

      case 772:
        fireSetPageTitle(msg.getString(0));
        break;

      case 773:
        fireSetBackEnabled(msg.getBool(0));
        break;

      case 774:
        fireSetFwdEnabled(msg.getBool(0));
        break;

      default:
        break;
    }
  }

  /**
   * Sends the queued navigations for this browser pane while it has a slot.
   * Frame navigations stay queued while a top-level load is in progress.
   */
  final void sendPending()
  {
    // Stops if the slot is lost partway, leaving the rest queued. The caller must hold stateLock.
    while(!stPending.isEmpty() && slot >= 0)
    {
      Pair p = (Pair)stPending.getFirst();
      boolean main = p.frm.equals("");
      if(stIsNavigating && !main)
        break;
      stPending.removeFirst();
      if(ProxyDebug.NAVIGATION.show())
        Debug.message(this, "sendPending", "navigate to '" + p.url +
            "' in '" + p.frm + "'");

      if(main)
      {
        stCurrent = p.url;
        stFrameContents.clear();
        stIsNavigating = true;
        stNavigatingTo = null;
      }
      else
        stInsert(stFrameContents, p.frm, p.url);

      Message m = new Message((short)513, slot, p.frm, p.url);
      mgr.transmit(m);
    }
  }

  /**
   * Called by the manager after it spawns a new helper. A null handle means the canvas was never
   * added, so there is nothing to restore.
   */
  public void onReconnect()
  {
    synchronized(stateLock)
    {
      // Check to see if the canvas has not yet been created - in which case
      // we can ignore the reconnect.
      if(handle == null)
        return;

      if(ProxyDebug.HELPER.show())
        Debug.message(this, "onReconnect", "reconnecting slot " + slot);

      // Otherwise, re-associate the window and reload the current page if we
      // had anything loaded.
      Message msg = new Message((short)257, slot, handle);
      mgr.transmit(msg);

      msg = new Message((short)260, slot, new Integer(canvas.getWidth()),
          new Integer(canvas.getHeight()));
      mgr.transmit(msg);

      // The current page is reloaded unless the first queued request is itself a main-frame
      // navigation, which would replace it anyway.
      boolean pushContents = false;
      if(stPending.isEmpty())
        pushContents = true;
      else
      {
        Pair p = (Pair)stPending.getFirst();
        pushContents = !p.frm.equals("");
      }

      pushContents &= stCurrent != null;
      if(pushContents)
      {
        // Send out current URL; the frame contents are queued behind it.
        msg = new Message((short)513, slot, "", stCurrent);
        mgr.transmit(msg);

        stIsNavigating = true;
        stNavigatingTo = null;

        // Queue the previous frame contents, updated by any pending frame
        // navigations.
        LinkedList newPending = (LinkedList)stFrameContents.clone();
        Iterator i = stPending.iterator();
        while(i.hasNext())
        {
          Pair p = (Pair)i.next();
          stInsert(newPending, p.frm, p.url);
        }
        stPending = newPending;
      }
    }
  }

  /**
   * Keeps at most one entry per frame, in the order they were last updated. An existing entry
   * moves to the end with its new URL; for example, inserting a into [a,b] gives [b,a].
   */
  private static void stInsert(LinkedList l, String frm, String url)
  {
    Iterator i = l.iterator();
    while(i.hasNext())
    {
      Pair p = (Pair)i.next();
      if(frm.equals(p.frm))
      {
        i.remove();
        p.url = url;
        l.addLast(p);
        return;
      }
    }
    l.addLast(new Pair(frm, url));
  }

  /**
   * Shut down the ProxyManager.
   */
  public static void shutdown()
  {
    // Requires the manager to have been created by the static initializer.
    mgr.shutdown();
  }
}
