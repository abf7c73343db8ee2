package com.dormelio.platform.macos;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJPrefsHandler;
import com.apple.mrj.MRJQuitHandler;
import com.dormelio.platform.Platform;
import com.dormelio.util.SwingRunnerSupport;

import java.lang.reflect.Method;

/**
 * This class provides access to Mac OS application event handlers such
 * as About, Preferences and Quit events.  It will use either MRJ Handlers
 * under Java 1.1 and Java 1.3, or it will use Cocoa Application Listeners
 * under Java 1.4 and later.
 */
public final class MacAppUtils
   {
   /**
    * Provides access to the Mac Application event handlers; this will be one
    * of the proxies just below.
    */
   private Object                         eventProxy;

   /**
    * The handler for <i>about</i> events, if any.
    */
   private Method                         aboutMethod = null;

   /**
    * Target for the <i>about</i> event handler, if any.
    */
   private Object                         aboutHandler = null;

   /**
    * The handler for <i>preferences</i> events, if any.
    */
   private Method                         preferencesMethod = null;

   /**
    * Target for the <i>preferences</i> event handler, if any.
    */
   private Object                         preferencesHandler = null;

   /**
    * The handler for <i>quit</i> events, if any.
    */
   private Method                         quitMethod = null;

   /**
    * Target for the <i>quit</i> event handler, if any.
    */
   private Object                         quitHandler = null;

   /**
    * This class constructor initializes the Mac application event handling
    * proxy.
    */
   public MacAppUtils()
      {
      // The "1.4+" test comes first so newer runtimes get the Cocoa proxy. If no pattern matches,
      // eventProxy stays null and no application events are handled.
      if (Platform.checkJavaVersion("1.4+"))
         eventProxy = new CocoaEventProxy();
      else if (Platform.checkJavaVersion("1.3*"))
         eventProxy = new MRJ3EventProxy();
      else if (Platform.checkJavaVersion("1.1*"))
         eventProxy = new MRJ2EventProxy();
      }

   /**
    * This method specifies the <i>about</i> handler.
    * 
    * @param handler The object that will receive the <i>about</i> events.
    * @param method The handler method within the target that will be invoked to
    *               handle the <i>about</i> event.  If this is <code>null</code>,
    *               <i>about</i> event handling will be disabled.
    */
   public void setAboutHandler(Object handler, Method method)
      {
      // The method is invoked with no arguments on this target, so it must take no parameters. For
      // a static method the target may be null.
      aboutHandler = handler;
      aboutMethod = method;
      }

   /**
    * This method specifies the <i>preferences</i> handler.
    * 
    * @param handler The object that will receive the <i>preferences</i> events.
    * @param method The handler method within the target that will be invoked to
    *               handle the <i>preferences</i> event.  If this is <code>null</code>,
    *               <i>preferences</i> event handling will be disabled.
    */
   public void setPreferencesHandler(Object handler, Method method)
      {
      preferencesHandler = handler;
      preferencesMethod = method;
      }

   /**
    * This method specifies the <i>quit</i> handler.
    * 
    * @param handler The object that will receive the <i>quit</i> events.
    * @param method The handler method within the target that will be invoked to
    *               handle the <i>quit</i> event.  If this is <code>null</code>,
    *               <i>quit</i> event handling will be disabled.
    */
   public void setQuitHandler(Object handler, Method method)
      {
      quitHandler = handler;
      quitMethod = method;
      }

   /**
    * This method is called when an <i>about</i> event has occurred to invoke the
    * <i>about</i> event handler, if one is defined.
    */
   private void doAbout()
      {
      // Any failure, including an exception thrown by the handler itself, is silently ignored.
      if (aboutMethod != null)
         {
         try
            {
            aboutMethod.invoke(aboutHandler);
            }
         catch (Exception ex)
            {
            }
         }
      }

   /**
    * This method is called when a <i>preferences</i> event has occurred to invoke
    * the <i>preferences</i> event handler, if one is defined.
    */
   private void doPreferences()
      {
      if (preferencesMethod != null)
         {
         try
            {
            preferencesMethod.invoke(preferencesHandler);
            }
         catch (Exception ex)
            {
            }
         }
      }

   /**
    * This method is called when a <i>quit</i> event has occurred to invoke
    * the <i>quit</i> event handler, if one is defined.
    */
   private void doQuit()
      {
      if (quitMethod != null)
         {
         // Unlike about and preferences, the quit handler goes through
         // SwingRunnerSupport.invokeLater instead of being invoked in place.
         SwingRunnerSupport.invokeLater(new Runnable()
            {
            public void run()
               {
               try
                  {
                  // quitMethod and quitHandler are read when the runnable runs, not when it was
                  // queued, so a setQuitHandler call in between changes which handler runs.
                  quitMethod.invoke(quitHandler);
                  }
               catch (Exception ex)
                  {
                  }
               }
            });
         }
      }

   /**
    * This class proxies MRJ application events (<i>about</i> and <i>quit</i>) so
    * the MacAppUtils can handle them in a consistent fashion.  This proxy is used
    * on Java 1.1.
    */
   private class MRJ2EventProxy
      implements MRJQuitHandler, MRJAboutHandler
      {
      /**
       * This class constructor enables about and quit event handling in the
       * MRJApplication framework.
       */
      public MRJ2EventProxy()
         {
         // No preferences handler is registered on this path, so setPreferencesHandler has no
         // effect here.
         MRJApplicationUtils.registerAboutHandler(this);
         MRJApplicationUtils.registerQuitHandler(this);
         }

      /**
       * This method is called whenever the <i>about</i> event occurs.
       */
      public void handleAbout()
         {
         doAbout();
         }

      /**
       * This method is called whenever the <i>quit</i> event occurs.
       */
      public void handleQuit()
         {
         doQuit();
         }
      }

   /**
    * This class proxies MRJ application events (<i>about</i>, <i>preferences</i>
    * and <i>quit</i>) so the MacAppUtils can handle them in a consistent fashion.
    * This proxy is used on Java 1.3.
    */
   private class MRJ3EventProxy
      implements MRJQuitHandler, MRJPrefsHandler, MRJAboutHandler
      {
      /**
       * This class constructor enables about, preferences and quit event
       * handling in the MRJApplication library.
       */
      public MRJ3EventProxy()
         {
         MRJApplicationUtils.registerAboutHandler(this);
         MRJApplicationUtils.registerPrefsHandler(this);
         MRJApplicationUtils.registerQuitHandler(this);
         }

      /**
       * This method is called whenever the <i>about</i> event occurs.
       */
      public void handleAbout()
         {
         doAbout();
         }

      /**
       * This method is called whenever the <i>preferences</i> event occurs.
       */
      public void handlePrefs()
         {
         doPreferences();
         }

      /**
       * This method is called whenever the <i>quit</i> event occurs.
       */
      public void handleQuit()
         {
         doQuit();
         // Keeps MRJ from quitting on its own; the quit handler decides.
         throw new IllegalStateException();
         }
      }

   /**
    * This class proxies Cocoa application events (<i>about</i>, <i>preferences</i>
    * and <i>quit</i>) so the MacAppUtils can handle them in a consistent fashion.
    * This proxy is used on Java 1.4 and later.
    */
   private class CocoaEventProxy
      extends ApplicationAdapter
      {
      /**
       * This class constructor enables <i>about</i>, <i>preferences</i> and
       * <i>quit</i> event handling using the Cocoa approach.
       */
      public CocoaEventProxy()
         {
         Application app = Application.getApplication();

         app.addApplicationListener(this);

         // The Preferences menu item is enabled even when no preferences handler is set, in which
         // case choosing it does nothing.
         app.setEnabledPreferencesMenu(true);
         }

      /**
       * This method is called whenever the <i>about</i> event occurs.
       * 
       * @param e The application event.
       */
      public void handleAbout(ApplicationEvent e)
         {
         doAbout();
         // Marking the event handled stops the default About box from appearing as well.
         e.setHandled(true);
         }

      /**
       * This method is called whenever the <i>preferences</i> event occurs.
       * 
       * @param e The application event.
       */
      public void handlePreferences(ApplicationEvent e)
         {
         // The event is left unmarked.
         doPreferences();
         }

      /**
       * This method is called whenever the <i>quit</i> event occurs.
       * 
       * @param e The application event.
       */
      public void handleQuit(ApplicationEvent e)
         {
         // Only queues the quit handler; the application keeps running unless that handler ends
         // it.
         doQuit();
         // Leave the event unhandled so the application is not terminated here.
         e.setHandled(false);
         }
      }
   }
