/*
 * Picks a browser implementation for the running platform and forwards every interface call to it.
 * The constructor maps Platform.getPlatform() to a list of class names and tries them in turn. The
 * classes are loaded by name at runtime, so this class has no compile-time link to any of them.
 * The first one that instantiates becomes this pane's delegate. That class is also stored in a
 * static field shared by all panes, which the static shutdown uses to reach the implementation's
 * own shutdown hook.
 */
package com.dormelio.browser;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Browser utility class. This class fills the right implementation class in
 * depending on the running platform and Java version (for the Mac; MacOSX
 * with Java ver 1.7+ uses JxBrowser, earlier versions use WebKit)
 *
 */
public class BrowserPane implements BrowserPaneImpl
{

   public static final String POPUP_SUPPRESSION_PROP = "browser.popups";

   private static final String[] WIN_CLS = { "com.dormelio.browser.proxy.ProxyBrowserPaneImpl" };
   private static final String[] MAC_CLS = { "com.dormelio.browser.macosx.WebKitContainer" };
   /**
    * The JavaFX WebView pane, for any platform other than the two handled below.
    */
   private static final String[] GENERIC_CLS = { "com.dormelio.jfxbrowser.BrowserClient" };

   private static final String[] MAC_CLS_JXBROWSER =
      { "com.dormelio.browser.macosx.JxBrowserContainer" };
   
   /**
    * Last class instantiated by any constructor call, overwritten by each later success and read
    * only by shutdown.
    */
   private static Class implClass = null;

   /**
    * Delegate for this pane; it is set by the constructor or the constructor throws, so it is null
    * only after dispose.
    */
   private BrowserPaneImpl impl = null;

   /** Constructor for BrowserPane. */
   public BrowserPane() throws InstantiationException
   {
      this(false);
   }

   /** Constructor for BrowserPane. */
   public BrowserPane(@SuppressWarnings("unused") boolean isPlayer) throws InstantiationException
   {
      super();

      String[] classes = null;

      switch (Platform.getPlatform())
      {
         case 1: // Windows
            classes = WIN_CLS; break;

         case 2: // Mac OS X
            // Java 1.7 or later selects the JxBrowser container; older runtimes get the WebKit
            // container.
            if(Platform.checkJavaVersion("1.7+"))
            {
               classes = MAC_CLS_JXBROWSER;
            }
            else
            {
               classes = MAC_CLS; 
            }
            break;

         default:
            classes = GENERIC_CLS;
            break;
      }

      if (classes == null)
      {
         throw new InstantiationException();
      }

      // Candidates are tried in array order; the first that loads, instantiates and casts wins and
      // the constructor returns at once, so any later names are only fallbacks.
      for (int i=0; i<classes.length; i++)
      {
         try
         {
            Class<?> cls = Class.forName(classes[i]);
            impl = (BrowserPaneImpl) cls.newInstance();
            implClass = cls;
            if (BrowserDebug.SELECTION.show())
            {
               LogSupport.message("Using " + classes[i] + " as browser component.");
            }
            return;
         }
         catch (Throwable t)
         {
            // Throwable is caught so that a missing class, a linkage error or a failing
            // constructor just moves on to the next candidate; details are logged only when
            // browser debugging is enabled.
            if (BrowserDebug.BROWSER.show())
            {
               LogSupport.message(this, "<init>", Debug.getStackTrace(t));
            }
         }
      }

      // Reached only when every candidate failed.
      throw new InstantiationException();
   }

   @Override
   public void addNavigationListener(NavigationListener l)
   {
      impl.addNavigationListener(l);
   }

   @Override
   public void removeNavigationListener(NavigationListener l)
   {
      impl.removeNavigationListener(l);
   }

   @Override
   public void addUIListener(UIListener uil)
   {
      impl.addUIListener(uil);
   }

   @Override
   public void removeUIListener(UIListener uil)
   {
      impl.removeUIListener(uil);
   }

   @Override
   public Component getComponent()
   {
      return impl.getComponent();
   }

   @Override
   public boolean hasFrameSupport()
   {
      return impl.hasFrameSupport();
   }

   @Override
   public void openURL(String url)
   {
      impl.openURL(url);
   }

   @Override
   public void openURL(String frame, String url)
   {
      impl.openURL(frame, url);
   }

   public void openURL(URL url)
   {
      // Converts to the string form and uses the single-argument overload; a null URL throws
      // NullPointerException here.
      impl.openURL(url.toString());
   }

   @Override
   public void goForward()
   {
      impl.goForward();
   }

   @Override
   public void goBack()
   {
      impl.goBack();
   }

   @Override
   public void stop()
   {
      if (impl != null)
      {
         impl.stop();
      }
   }

   @Override
   public void dispose()
   {
      // After this, only stop, repaintContent, getInitState and the property methods may still be
      // called, because the other methods dereference the cleared delegate; a second dispose also
      // throws NullPointerException.
      impl.dispose();
      impl = null;
   }

   @Override
   public void repaintContent()
   {
      if (impl != null)
      {
         impl.repaintContent();
      }
   }

   @Override
   public byte getInitState()
   {
      if (impl == null)
      {
         // -1 means there is no delegate, which happens only after dispose.
         return -1;
      }
      else
      {
         return impl.getInitState();
      }
   }

   public static void shutdown()
   {
      // Nothing to do if no pane was ever created successfully.
      if (implClass == null)
      {
         return;
      }

      Method shut;
      try
      {
         // Looks up a public no-argument method named shutdown; invoke is given a null target, so
         // that method has to be static. Any failure, including the method not existing, is
         // swallowed.
         shut = implClass.getMethod(
            "shutdown", (Class[]) null);
         shut.invoke(null, (Object[]) null);
      }
      catch (Throwable t)
      {
         // ignore
      }
   }

   @Override
   public boolean isPropertySupported(String prop)
   {
      if (impl == null)
      {
         return false;
      }
      else
      {
         return impl.isPropertySupported(prop);
      }
   }

   @Override
   public void setProperty(String prop, Object val)
   {
      if (impl != null)
      {
         impl.setProperty(prop, val);
      }
   }

   @Override
   public Object getProperty(String prop)
   {
      if (impl == null)
      {
         return null;
      }
      else
      {
         return impl.getProperty(prop);
      }
   }
}
