/*
 * Wraps a native WebKit view in an AWT CocoaComponent and drives it by passing integer message
 * codes, each with an argument object, to the inherited sendMessage(int, Object). The static
 * initializer sets the available flag once, and the constructor refuses to build a view when it is
 * false. Commands depend on nsObject, the handle a subclass stores in createNSView: most return
 * early or send nothing while it is zero, and dispose clears it again. The abstract notification
 * methods and mouseDidMoveOverElement are the inbound side, and hover changes become hyperlink
 * ENTERED/EXITED events delivered on the Swing event thread.
 */
package com.dormelio.browser.macosx;

import com.apple.eawt.CocoaComponent;
import com.dormelio.browser.BrowserDebug;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The DMWebKitView is a cocoa component which hosts an NSView.
 * It provides a basic implementation of a WebKit browser.
 *
 */
abstract public class DMWebKitView
   extends CocoaComponent
{

   /**
    * Codes used as the messageID argument of sendMessage; the public command methods below map
    * onto them.
    */
   public static final int storeJavaObject = 1;
   public static final int loadURL = 2;
   public static final int resizeFrame = 3;
   public static final int stopLoading = 4;
   public static final int goBack = 5;
   public static final int goForward = 6;
   public static final int updateCursor = 7;
   public static final int runJS = 8;
   public static final int textLarger = 9;
   public static final int textSmaller = 10;
   public static final int search = 11;
   public static final int dispose = 12;
   public static final int ordercallback = 13;
   public static final int loadURLFromString = 14;
   public static final int reload = 15;
   public static final int setDownloadDir = 16;

   /**
    * Accepted range for newWebViewCreatingPolicy is 0 to 2; setNewWebViewCreatingPolicy replaces
    * anything outside it.
    */
   public static final int WEB_VIEW_POLICY_NONE = 0;
   public static final int WEB_VIEW_POLICY_IN_OLD_WINDOW = 1;
   public static final int WEB_VIEW_POLICY_IN_NEW_WINDOW = 2;

   protected int newWebViewCreatingPolicy = WEB_VIEW_POLICY_NONE;

   public static int testCount = 0;

   /**
    * Created lazily by getWebKitElementInfo and shared by every view, because the field is static.
    */
   static WebKitElementInfo webKitElementInfo = null;

   /**
    * Written only by the static initializer and read by the constructor and isAvailable.
    */
   private static boolean available = false;

   // Requests a size nudge on the next refresh().
   protected volatile boolean needResize = false;

   /**
    * Filled by addHyperlinkListener, which drops null and duplicates, and read at delivery time by
    * notifyHyperlinkListeners.
    */
   Vector hyperlinkListeners = new Vector();

   /**
    * Link currently under the pointer, or null; mouseDidMoveOverElement compares against it so
    * that each ENTERED is later paired with an EXITED.
    */
   URL lastURL = null;

   /**
    * Native view handle; zero means no view has been created yet or it has been disposed, and most
    * commands check it before sending.
    */
   protected int nsObject = 0x0;

   /**
    * Kept so that addNotify can forward a location that was set before the native view existed.
    */
   private File downloadDir = null;

   /**
    * Create an NSView to be wrapped by this CocoaComponent.
    *
    * @return the pointer to the CocoaComponent
    */
   public abstract int createNSView();

   public abstract int createNewWebKit();

   public abstract void errorOccurred(String errorDesc, String url);

   public abstract void startURLLoading(String url);

   public abstract void finishURLLoading();

   public abstract void setURLTitle(String title);

   public abstract void setURLIcon(ByteBuffer buffer);

   public abstract void setBackButtonEnable(boolean enabled);

   public abstract void setForwardButtonEnable(boolean enabled);

   public static boolean isAvailable()
   {
      return available;
   }

   /**
    * Create a new DMWebKitView.
    *
    */
   public DMWebKitView()
   {
      // Fails fast when the static initializer could not enable the native library, so no instance
      // exists without it.
      if (!available)
      {
         throw new RuntimeException("Native webkit library is not available.");
      }
   }

   protected void finalize()
         throws Throwable
   {
      // dispose does nothing once nsObject is zero, so an explicit dispose followed by
      // finalization sends the dispose message only once.
      dispose();
      super.finalize();
   }

   /** get the policy for opening new web views */
   public int getNewWebViewCreatingPolicy()
   {
      return newWebViewCreatingPolicy;
   }

   /** set the policy for opening new web views */
   public void setNewWebViewCreatingPolicy(int newWebViewCreatingPolicy)
   {
      this.newWebViewCreatingPolicy = newWebViewCreatingPolicy;

      // check policy for error
      if (this.newWebViewCreatingPolicy < 0 ||
         this.newWebViewCreatingPolicy > 2)
      {
         // An out-of-range value such as 5 or -1 ends up as WEB_VIEW_POLICY_IN_OLD_WINDOW (1).
         this.newWebViewCreatingPolicy = WEB_VIEW_POLICY_IN_OLD_WINDOW;
      }
   }

   public void addHyperlinkListener(HyperlinkListener l)
   {
      if (l == null)
      {
         return;
      }
      if (!hyperlinkListeners.contains(l))
      {
         hyperlinkListeners.addElement(l);
      }
   }

   public void removeHyperlinkListener(HyperlinkListener l)
   {
      if (l == null)
      {
         return;
      }
      if (hyperlinkListeners.contains(l))
      {
         hyperlinkListeners.removeElement(l);
      }
   }

   void notifyHyperlinkListeners(HyperlinkEvent e)
   {
      if (hyperlinkListeners == null || hyperlinkListeners.size() < 1)
      {
         return;
      }

      final HyperlinkEvent evt = e;

      // Delivery is deferred to the Swing event thread and reads the vector when it runs, so
      // listeners added or removed in the meantime are included or skipped, and a listener that
      // throws does not stop the rest.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            for (int i = 0; i < hyperlinkListeners.size(); i++)
            {
               HyperlinkListener l =
                  (HyperlinkListener)hyperlinkListeners.elementAt(i);
               try
               {
                  l.hyperlinkUpdate(evt);
               }
               catch (Throwable t)
               {
                  t.printStackTrace();
               }
            }
         }
      });
   }

   public Object getWebKitElementInfo()
   {
      if (webKitElementInfo == null)
      {
         webKitElementInfo = new WebKitElementInfo();
      }
      return webKitElementInfo;
   }

   public void addNotify()
   {
      super.addNotify();
      // Runs after super.addNotify so the component has its peer, then reapplies any download
      // directory that setDownloadLocation could only store while nsObject was still zero.
      sendMessage(storeJavaObject, this);
      
      if (downloadDir != null)
      {
         setDownloadLocation(downloadDir);
      }
   }

   /**
    * Redraw the view, optionally forcing a resize on this refresh.
    *
    * @param resize Force a resize to the current dimensions
    */
   public void refresh(boolean resize)
   {
      if (resize)
      {
         // The flag is consumed by the next refresh() that finds a native view; with no view it
         // stays set for a later call.
         needResize = true;
      }
      refresh();
   }

   public void refresh()
   {
      if (nsObject == 0x0)
      {
         return;
      }
      // Sends resizeFrame and repaints the parent on every call, whether or not a nudge is
      // pending.
      sendMessage(resizeFrame, this);

      Container c = this.getParent();
      if (c != null)
      {
         c.repaint();
      }

      // Nudge the size up and back to force a resize
      if (needResize)
      {
         needResize = false;
         // Setting the size one pixel larger and then back, for example 640x480 to 641x481 and
         // back to 640x480, makes two real size changes without changing the final size.
         Dimension cd = this.getSize();
         cd.width++;
         cd.height++;
         this.setSize(cd);
         cd.width--;
         cd.height--;
         this.setSize(cd);
      }
   }

   /**
    * Sends a message without arguments. This is a convenience method.
    *
    * @param messageID The message to send
    */
   public void sendMessage(int messageID)
   {
      if (nsObject == 0x0)
      {
         return;
      }
      // The two-argument sendMessage is the inherited CocoaComponent method; this overload only
      // adds the nsObject check.
      sendMessage(messageID, null);
   }

   public String runJS(String js)
   {
      // The StringBuffer travels with the script so the receiving side can append the result; with
      // no native view nothing is sent and an empty string is returned.
      StringBuffer sb = new StringBuffer();
      Object[] args = new Object[]{js, sb};
      if (nsObject != 0x0)
      {
         sendMessage(runJS, args);
      }
      return sb.toString();
   }

   public void loadPage(String url)
   {
      final String url1 = url;
      if (nsObject == 0x0)
      {
         return;
      }

      // Each call sends loadURL from a new thread, so loadPage returns before the message is
      // handled and two quick calls are not guaranteed to arrive in order.
      Runnable r = new Runnable()
      {
         public void run()
         {
            sendMessage(loadURL, url1);
         }
      };
      Thread t = new Thread(r, "WebKit Loader Thread");
      t.start();
   }

   public void reload()
   {
      // These one-line commands rely on sendMessage(int) to skip sending while nsObject is zero.
      sendMessage(reload);
   }

   public void stopLoadingPage()
   {
      if (nsObject == 0x0)
      {
         return;
      }
      sendMessage(stopLoading);
   }

   public void forwardPage()
   {
      sendMessage(goForward);
   }

   public void backPage()
   {
      sendMessage(goBack);
   }

   public void updateCursor()
   {
      sendMessage(updateCursor);
   }

   public void makeTextLarger()
   {
      sendMessage(textLarger);
   }

   public void makeTextSmaller()
   {
      sendMessage(textSmaller);
   }

   /**
    * <p>Rerender the currently displayed document. This default
    * implementation invokes makeTextLarger() and makeTextSmaller() in
    * suite, forcing WebKit to redraw the document.</p>
    *
    * <p>Subclasses may override this method if other methods
    * of re-rendering are possible.</p>
    *
    */
   protected void reRenderDocument()
   {
      // Enlarging and then shrinking the text leaves the size unchanged but makes WebKit render
      // the document again.
      makeTextLarger();
      makeTextSmaller();
   }

   public void setDownloadLocation(File f)
   {
      // Rejects anything that is not an existing directory before storing it; the path is stored
      // even without a native view so addNotify can send it later.
      if (!f.isDirectory())
      {
         throw new IllegalArgumentException("Download location must be a directory: " + f);
      }
      downloadDir = f;
      
      if (nsObject == 0x0)
      {
         return;
      }
      String path = null;
      try
      {
         // The canonical path is preferred, and the absolute path is the fallback when resolving
         // it throws.
         path = f.getCanonicalPath();
      }
      catch (Throwable t)
      {
         path = f.getAbsolutePath();
      }
      if (path != null)
      {
         sendMessage(setDownloadDir, path);
      }
   }

   public void validate()
   {
      super.validate();
   }

   public void dispose()
   {
      if (nsObject == 0x0)
      {
         return;
      }
      try
      {
         // A failure while sending is only logged, and only when browser debugging is enabled.
         sendMessage(dispose);
      }
      catch (Throwable t)
      {
         if (BrowserDebug.BROWSER.show())
         {
            Debug.message(this, "dispose", Debug.getStackTrace(t));
         }
      }
      // Cleared even after a failed send so that later commands and a second dispose do nothing.
      nsObject = 0x0;
   }

   protected void orderCallback()
   {
      sendMessage(ordercallback);
   }

   protected void callback(Runnable runnable)
   {
      if (runnable != null)
      {
         // Runs the runnable synchronously on whichever thread calls this method.
         runnable.run();
      }
   }

   public boolean runJavaScriptAlertPanelWithMessage(String message)
   {
      return true;
   }

   /**
    * Asynchronously invoke a runnable on the WebKit thread.
    *
    * @param runnable The runnable to invoke on the WebKit thread
    */
   public void invokeFromWebKitThread(Runnable runnable)
   {
      if (nsObject == 0x0)
      {
         return;
      }
      // Hands the runnable over under the ordercallback code; with no native view it is dropped
      // without running.
      sendMessage(ordercallback, runnable);
   }

   public boolean searchForString(String stringToFind, boolean forward,
                                  boolean caseFlag, boolean wrap)
   {
      // Slots 0 to 2 of the flag array carry forward, case and wrap; slot 3 starts false and is
      // where the receiver can report a match.
      Object[] args = new Object[2];
      args[0] = stringToFind;
      args[1] = new boolean[]{forward, caseFlag, wrap, false};
      if (nsObject != 0x0)
      {
         sendMessage(search, args);
      }
      // Returns false when no native view exists, because slot 3 is never changed.
      return ((boolean[])args[1])[3];
   }

   public void mouseDidMoveOverElement(Object elementInfoObject)
   {
      if (!(elementInfoObject instanceof WebKitElementInfo))
      {
         return;
      }

      String urlString = ((WebKitElementInfo)elementInfoObject).linkURLString;

      URL url = null;
      HyperlinkEvent.EventType eventType = null;

      // Pointer left a link: EXITED is reported for the previous URL and the tracked link is
      // cleared.
      if (lastURL != null && urlString == null)
      {
         url = lastURL;

         eventType = HyperlinkEvent.EventType.EXITED;
         lastURL = null;
      }
      else if (lastURL == null && urlString != null)
      {
         // Pointer entered a link; a string that does not parse leaves lastURL null and sends no
         // event.
         try
         {
            url = new URL(urlString);
         }
         catch (Throwable t)
         {
            url = null;
         }

         lastURL = url;
         if (url != null)
         {
            eventType = HyperlinkEvent.EventType.ENTERED;
         }
      }
      else
      {
         // Covers two cases. With no link before or now, the URL constructor fails on null, url
         // stays null and nothing is sent. Moving from link a to link b sends EXITED for a
         // immediately and then ENTERED for b below; hovering the same link again sends nothing.
         try
         {
            url = new URL(urlString);
         }
         catch (Throwable t)
         {
            url = null;
         }

         if (url == null)
         {
            url = lastURL;
            eventType = HyperlinkEvent.EventType.EXITED;
            lastURL = null;
         }
         else if (!url.equals(lastURL))
         {
            notifyHyperlinkListeners(new HyperlinkEvent(this,
                                                        HyperlinkEvent.EventType.EXITED,
                                                        lastURL));
            lastURL = url;
            eventType = HyperlinkEvent.EventType.ENTERED;
         }
      }

      // Both values are needed, which filters out the unparsable and unchanged cases above.
      if (url != null && eventType != null)
      {
         notifyHyperlinkListeners(new HyperlinkEvent(this, eventType, url));
      }
   }

   static
   {
      // The native library is not used before Mac OS X 10.3
      if (Platform.getVersion() == 10 &&
         Platform.getRelease() < 3)
      {
         available = false;
      }
      else
      {
         try
         {
            System.loadLibrary("webkit");
            available = true;
         }
         catch (Throwable t)
         {
            available = false;
            if (BrowserDebug.BROWSER.show())
            {
               Debug.message(DMWebKitView.class,
                             "<clinit>", Debug.getStackTrace(t));
            }
         }
      }
   }
}
