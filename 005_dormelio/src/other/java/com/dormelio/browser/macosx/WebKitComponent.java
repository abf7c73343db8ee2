/*
 * Concrete browser pane on top of the WebKit view: it creates the native view, turns the inbound
 * notifications into navigation and UI listener calls, and holds back navigation until the
 * component is first shown. openURL stores targetURL, and it loads at once only after the first
 * SHOWING_CHANGED hierarchy event; that event itself schedules a resize refresh and loads any URL
 * stored before it. The listener lists are copy-on-write, so the fire methods iterate whatever
 * list is current without locking. The constructor also prepares a download directory under the
 * platform temp directory and deletes files in it older than a day.
 */
package com.dormelio.browser.macosx;

import com.dormelio.browser.BrowserDebug;
import com.dormelio.browser.BrowserPaneImpl;
import com.dormelio.browser.NavigationEvent;
import com.dormelio.browser.NavigationListener;
import com.dormelio.browser.UIListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The WebKitComponent is a cocoa component which hosts an NSView.
 * It provides a basic implementation of a WebKit browser.
 *
 */
public class WebKitComponent
   extends DMWebKitView implements BrowserPaneImpl, HierarchyListener
{
   /**
    * Replaced by a modified copy on every change, so an iterator already running in a fire method
    * keeps its own unchanged list.
    */
   private ArrayList navListeners = new ArrayList();
   private ArrayList uiListeners = new ArrayList();

   /**
    * Most recent URL passed to openURL; before the first showing a later call overwrites an
    * earlier one, so only the last is loaded.
    */
   private volatile String targetURL = null;
   /**
    * True until the first hierarchy event reporting a showing change; guarded by synchronizing on
    * this, together with targetURL.
    */
   private volatile boolean firstShow = true;

   /**
    * Runs refresh(true) when scheduled, forcing the size nudge in DMWebKitView.refresh;
    * hierarchyChanged schedules it once.
    */
   private LightweightTimer refreshTimer = null;

   /**
    * Native method to create the NSView
    *
    */
   private native int createNSViewNative();

   /**
    * Create a new WebKitComponent.
    *
    */
   public WebKitComponent()
   {
      super();
      // Registers itself so hierarchyChanged can detect the first time the component is shown.
      addHierarchyListener(this);
      
      // configure downloads directory
      File downloads = new File(Platform.getTempDir(), "eliveWebTourDownloads");
      if (!downloads.exists())
      {
         downloads.mkdirs();
      }
      // If mkdirs failed the check is false and no location is set, which avoids the
      // IllegalArgumentException from setDownloadLocation.
      if (downloads.isDirectory())
      {
         clearStaleFiles(downloads);
         // nsObject is still zero here, so the location is only stored, and addNotify forwards it
         // once the view exists.
         setDownloadLocation(downloads);
      }
      
      refreshTimer = new LightweightTimer((byte) 2,
                                          new Runnable()
                                          {
                                             public void run()
                                             {
                                                refresh(true);
                                             }
                                          });
   }
   
   /**
    * Removes any files which haven't been modified in the last 24 hours.
    *
    * @param dir the directory to clean
    */
   private static void clearStaleFiles(File dir)
   {
      String[] names = dir.list();
      if (names == null || names.length < 1)
      {
         return;
      }
      
      // The cutoff is 86,400,000 ms before now, which fits in an int; a file modified 25 hours ago
      // is deleted, while one modified 23 hours ago is kept.
      long staleTime = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
      for (int ix = 0; ix < names.length; ix++)
      {
         try
         {
            File f = new File(dir, names[ix]);
            // Only plain files are removed, and subdirectories are left alone; a false return from
            // delete is ignored.
            if (f.isFile())
            {
               if (f.lastModified() < staleTime)
               {
                  f.delete();
               }
            }
         }
         catch (Throwable t)
         {
            if (BrowserDebug.BROWSER.show())
            {
               Debug.message(WebKitComponent.class, "clearStaleFiles",
                             "Error deleting file " + names[ix] + " in " + dir + ": " +
                             Debug.getStackTrace(t));
            }
         }
      }
   }

   /**
    * Create an NSView to be wrapped by this CocoaComponent.
    *
    * @return the pointer to the CocoaComponent
    */
   public int createNSView()
   {
      // Storing the handle is what enables the sends in DMWebKitView, which all check nsObject.
      nsObject = createNSViewNative();
      return nsObject;
   }

   public int createNewWebKit()
   {
      return 0;
   }

   public void addNavigationListener(NavigationListener l)
   {
      synchronized (navListeners)
      {
         // Duplicates are ignored, and the list is only copied when it actually changes.
         if (!navListeners.contains(l))
         {
            ArrayList nlist = (ArrayList)navListeners.clone();
            nlist.add(l);
            navListeners = nlist;
         }
      }
   }

   public void removeNavigationListener(NavigationListener l)
   {
      synchronized (navListeners)
      {
         if (navListeners.contains(l))
         {
            ArrayList nlist = (ArrayList)navListeners.clone();
            // Removes the element at the first index equal to l, rather than calling
            // remove(Object).
            nlist.remove(navListeners.indexOf(l));
            navListeners = nlist;
         }
      }
   }

   public void addUIListener(UIListener l)
   {
      synchronized (navListeners)
      {
         if (!uiListeners.contains(l))
         {
            ArrayList nlist = (ArrayList)uiListeners.clone();
            nlist.add(l);
            uiListeners = nlist;
         }
      }
   }

   public void removeUIListener(UIListener l)
   {
      synchronized (navListeners)
      {
         if (uiListeners.contains(l))
         {
            ArrayList nlist = (ArrayList)uiListeners.clone();
            nlist.remove(uiListeners.indexOf(l));
            uiListeners = nlist;
         }
      }
   }

   public Component getComponent()
   {
      return this;
   }

   public void openURL(String url)
   {
      boolean send = false;
      
      // Holds the same lock as hierarchyChanged, so a URL set during the first showing is loaded
      // exactly once, either by that handler or by this method.
      synchronized (this)
      {
         targetURL = url;
         if (!firstShow)
         {
            send = true;
         }
      }
      
      // Navigate outside the synchronized block
      if (send)
      {
         sendNavigateMsg();
      }
   }

   public void goForward()
   {
      if (BrowserDebug.FWD_BACK.show())
      {
         Debug.message(this, "goForward", "...");
      }
      forwardPage();
   }

   public void goBack()
   {
      if (BrowserDebug.FWD_BACK.show())
      {
         Debug.message(this, "goBack", "...");
      }
      backPage();
   }

   public void stop()
   {
      stopLoadingPage();
      // UI listeners are given "about:blank" as the title after every stop, whether or not a page
      // was loading.
      fireSetPageTitle("about:blank");
   }
   
   public byte getInitState()
   {
      // Returns 1 when the native library loaded and -1 otherwise.
      if (DMWebKitView.isAvailable())
      {
         return 1;
      }
      return -1;
   }

   public void dispose()
   {
      super.dispose();
   }

   protected void fireOnNavigate(String url)
   {
      NavigationEvent e = new NavigationEvent(this, url);
      // Iterates the list that is current when the call starts; a listener that throws an
      // Exception is logged and skipped, but an Error is not caught here, unlike in the UI fire
      // methods, which catch Throwable.
      Iterator i = navListeners.iterator();
      NavigationListener l;
      while (i.hasNext())
      {
         l = (NavigationListener)i.next();
         try
         {
            l.onNavigate(e);
         }
         catch (Exception ex)
         {
            // don't intervene on critical stuff
            Debug.exception(this, "fireOnNavigate", ex, true);
         }
      }
   }

   protected void fireSetCurrentURL(String url)
   {
      Iterator i = uiListeners.iterator();
      UIListener l;
      while (i.hasNext())
      {
         l = (UIListener)i.next();
         try
         {
            l.setCurrentURL(url);
         }
         catch (Throwable t)
         {
            // don't intervene on critical stuff
            Debug.exception(this, "fireSetCurrentURL", t, true);
         }
      }
   }

   protected void fireSetPageTitle(String title)
   {
      Iterator i = uiListeners.iterator();
      UIListener l;
      while (i.hasNext())
      {
         l = (UIListener)i.next();
         try
         {
            l.setPageTitle(title);
         }
         catch (Throwable t)
         {
            // don't intervene on critical stuff
            Debug.exception(this, "fireSetPageTitle", t, true);
         }
      }
   }

   protected void fireSetBackEnabled(boolean enabled)
   {
      Iterator i = uiListeners.iterator();
      UIListener l;
      while (i.hasNext())
      {
         l = (UIListener)i.next();
         try
         {
            l.setBackEnabled(enabled);
         }
         catch (Throwable t)
         {
            // don't intervene on critical stuff
            Debug.exception(this, "fireSetBackEnabled", t, true);
         }
      }
   }

   protected void fireSetFwdEnabled(boolean enabled)
   {
      Iterator i = uiListeners.iterator();
      UIListener l;
      while (i.hasNext())
      {
         l = (UIListener)i.next();
         try
         {
            l.setFwdEnabled(enabled);
         }
         catch (Throwable t)
         {
            // don't intervene on critical stuff
            Debug.exception(this, "fireSetFwdEnabled", t, true);
         }
      }
   }

   /**
    * Sends targetURL to the native NSView for browsing.
    *
    */
   protected void sendNavigateMsg()
   {
      // loadPage returns without sending while nsObject is zero, and the URL is not retried later.
      loadPage(targetURL);
   }

   /**
    * Return the maximum dimension for this CocoaComponent.
    *
    * @return the maximum dimension
    * @see java.awt.Component#getMaximumSize()
    */
   public Dimension getMaximumSize()
   {
      return new Dimension(32767, 32767);
   }

   /**
    * Return the minimum dimension for this CocoaComponent.
    *
    * @return the minimum dimension
    * @see java.awt.Component#getMinimumSize()
    */
   public Dimension getMinimumSize()
   {
      return new Dimension(160, 90);
   }

   /**
    * Return the preferred dimension for this CocoaComponent.
    *
    * @return the preferred dimension
    * @see java.awt.Component#getPreferredSize()
    */
   public Dimension getPreferredSize()
   {
      return new Dimension(640, 480);
   }

   /**
    * Enable focus for this component.
    *
    * @return true
    * @see java.awt.Component#isFocusable()
    */
   public boolean isFocusable()
   {
      return true;
   }

   /**
    * Paints the WebKitComponent.
    *
    * @param g a Graphics object for this component.
    */
   public void paint(Graphics g)
   {
      super.paint(g);
   }

   public void errorOccurred(String errorDesc, String url)
   {
      if (BrowserDebug.ERRORS.show())
      {
         Debug.message(this, "errorOccurred", errorDesc + ": " + url);
      }
   }

   public void startURLLoading(String url)
   {
      // A null URL produces no events; otherwise navigation listeners hear of it before UI
      // listeners receive the current URL.
      if (url != null)
      {
         fireOnNavigate(url);
         fireSetCurrentURL(url);
      }
   }

   public void finishURLLoading()
   {
   }

   public void setURLTitle(String title)
   {
      fireSetPageTitle(title);
   }

   public void setURLIcon(ByteBuffer buffer)
   {
   }

   public void setBackButtonEnable(boolean enabled)
   {
      if (BrowserDebug.FWD_BACK.show())
      {
         Debug.message(this, "setBackButtonEnable", "enabled = " + enabled);
      }
      // Fans the state out to every UI listener, each failure being logged without stopping the
      // rest.
      fireSetBackEnabled(enabled);
   }

   public void setForwardButtonEnable(boolean enabled)
   {
      if (BrowserDebug.FWD_BACK.show())
      {
         Debug.message(this, "setForwardButtonEnable", "enabled = " + enabled);
      }
      fireSetFwdEnabled(enabled);
   }

   public void mouseDidMoveOverElement(Object elementInfoObject)
   {
      super.mouseDidMoveOverElement(elementInfoObject);
   }

   public void hierarchyChanged(HierarchyEvent e)
   {
      boolean send = false;
      
      // Matches whenever SHOWING_CHANGED is among the flags, even if other flags are set too.
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
      {
         synchronized (this)
         {
            // Showing also changes on hide and re-show, but firstShow makes this block run only
            // once per component.
            if (firstShow)
            {
               // First showing: schedule a refresh and pass any pending
               //   target URL to the native peer.
               setVisible(true);
               // The delayed refresh(true) nudges the size after the component has appeared on
               // screen.
               refreshTimer.scheduleIn(250);
               firstShow = false;
               if (targetURL != null)
               {
                  send = true;
               }
            }
         }
      }
      
      // Navigate outside the synchronized block
      if (send)
      {
         sendNavigateMsg();
      }
   }
}
