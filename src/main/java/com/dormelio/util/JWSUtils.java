package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Utility library that encapsulates access to JWS libraries.
 */
public class JWSUtils
{
   /** True iff the jws libraries were properly loaded, else false. */
   private static boolean loadedOK = false;

   // JWS interface classes.

   /** Class for JavawsConsoleController */
   private static Class<?> jctrl = null;

   /** Class for ConsoleController */
   private static Class<?> cctrl = null;

   /** Class for ConsoleWindow */
   private static Class<?> cwin = null;

   /** Class for ConsoleHelper */
   private static Class<?> helper = null;

   // JWS key methods.

   private static Method setControllerMethod = null;
   private static Method displayVersionMethod = null;
   private static Method displayHelpMethod = null;
   private static Method showConsoleIfEnabledMethod = null;
   private static Method getControllerMethod = null;
   private static Method getConsoleMethod = null;
   private static Method setConsoleMethod = null;
   private static Method createConsoleMethod = null;
   private static Method isConsoleVisibleMethod = null;
   private static Method showConsoleMethod = null;
   private static Method appendMethod = null;

   static
   {
      // The JWS classes are looked up reflectively by name.
      try
      {
         jctrl = Class.forName("com.sun.javaws.util.JavawsConsoleController");
         cctrl = Class.forName("com.sun.deploy.util.ConsoleController");
         cwin = Class.forName("com.sun.deploy.util.ConsoleWindow");
         helper = Class.forName("com.sun.deploy.util.ConsoleHelper");

         setControllerMethod = helper.getMethod("setConsoleController", cctrl);
         displayVersionMethod = helper.getMethod("displayVersion");
         displayHelpMethod = helper.getMethod("displayHelp");

         getControllerMethod = jctrl.getMethod("getInstance");
         getConsoleMethod = jctrl.getMethod("getConsole");
         setConsoleMethod = jctrl.getMethod("setConsole", cwin);

         createConsoleMethod = cwin.getMethod("create", cctrl);
         isConsoleVisibleMethod = cwin.getMethod("isConsoleVisible");
         showConsoleMethod = cwin.getMethod("showConsole", boolean.class);
         appendMethod = cwin.getMethod("append", String.class);

         // This is reached only if every lookup above succeeded; any missing class or method
         // leaves all console calls without effect.
         loadedOK = true;
      }
      catch (Throwable t)
      {
         // Catching Throwable also covers linkage errors raised while loading the classes.
         loadedOK = false;
         if (UtilDebug.JWS_CONSOLE.show())
         {
            LogSupport.message(JWSUtils.class, "<clinit>", Debug.getStackTrace(t));
         }
      }
   }

   /**
    * @return true iff the jws libraries were properly loaded, else false.
    */
   public static boolean isConsoleAvailable()
   {
      return loadedOK;
   }

   /**
    * Created at most once, so the log tap is registered only once.
    */
   private static PrintStream tapStream = null;

   /** Show/enable the application console window. */
   public static void showConsole()
   {
      if (!loadedOK)
      {
         return;
      }
      try
      {
         // getConsoleController
         // getConsole
         // create console if need be
         // then showConsole(true)

         Object controller = null;
         Object console = null;

         // getInstance is static, so the receiver is null.
         controller = getControllerMethod.invoke(null);
         console = getConsoleMethod.invoke(controller);
         if (console == null)
         {
            // For a new console, it is created, then registered with the controller and the
            // helper, and only then shown.
            console = createConsoleMethod.invoke(null, controller);
            setConsoleMethod.invoke(controller, console);
            setControllerMethod.invoke(null, controller);
            isConsoleVisibleMethod.invoke(console);
            showConsoleMethod.invoke(console, true);

            // Pass the currently logged console messages to the JWS console
            // after a short delay.
            Runnable redir = new Runnable()
            {
               // This runs on the Swing event thread because the timer below uses CONTEXT_SWING.
               public void run()
               {
                  // Static stream so it only gets created once.
                  if (tapStream == null)
                  {
                     tapStream = new PrintStream(new RedirectStream(), true);
                     LogSupport.addSystemTap(tapStream);
                  }

                  // Display version and help info.
                  try
                  {
                     String s = displayVersionMethod.invoke(null) + "\n";
                     if (s != null)
                     {
                        tapStream.println(s);
                     }
                     s = displayHelpMethod.invoke(null) + "\n";
                     if (s != null)
                     {
                        tapStream.println(s);
                     }
                  }
                  catch (Exception ex)
                  {
                     LogSupport.message(this, "run", Debug.getStackTrace(ex));
                  }

                  // Dump the most recent history into the console.
                  LogSupport.replayHistory(tapStream);
               }
            };
            // redir runs about 200 ms after scheduling, on the Swing event dispatch thread.
            LightweightTimer t = new LightweightTimer(LightweightTimer.CONTEXT_SWING, redir);
            t.scheduleIn(200);
         }
         else
         {
            // An existing console is only shown again; the tap and the history replay happen only
            // when this method creates the console.
            isConsoleVisibleMethod.invoke(console);
            showConsoleMethod.invoke(console, true);
         }
      }
      catch (Throwable t)
      {
         // Reflection failures are logged here and never reach the caller.
         LogSupport.message(JWSUtils.class, "showConsole", Debug.getStackTrace(t));
      }
   }

   /**
    * An output stream that redirects its content to the Java Web Start
    * console.
    */
   private static class RedirectStream extends OutputStream
   {
      /**
       * Bytes build up until flush(); each flush sends them as one string.
       */
      ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
      Object[] appendArgs = new Object[1];

      public synchronized void write(int b)
         throws IOException
      {
         buf.write(b);
      }

      public synchronized void write(byte[] b, int off, int len)
         throws IOException
      {
         buf.write(b, off, len);
      }

      /**
       * The tap stream is built with autoflush, so each println ends up here.
       */
      public synchronized void flush()
         throws IOException
      {
         buf.flush();
         byte[] data = buf.toByteArray();
         // The buffer is reset before sending, so its bytes are dropped even when the append
         // fails.
         buf.reset();
         // The bytes are decoded with the platform's default charset.
         String str = new String(data);

         Object controller = null;
         Object console = null;
         try
         {
            controller = getControllerMethod.invoke(null);
            console = getConsoleMethod.invoke(controller);
            appendMethod.invoke(console, str);
         }
         catch (Throwable t)
         {
            // PrintStream does not pass this on; it only sets its error flag, which checkError()
            // reports.
            throw new IOException("Failed to send to console: " + t);
         }
      }
   }

   /**
    * Returns the directory containing the jar file this class was loaded
    * from, or null if it cannot be determined.
    */
   public static File getCacheDir()
   {
      // The result is the jar's parent, and only if that is an existing directory; otherwise null.
      File jar = getJarForClass(JWSUtils.class);
      if (jar == null)
      {
         return null;
      }

      String parent = jar.getParent();
      if (parent == null)
      {
         return null;
      }

      File result = new File(parent);
      if (!result.isDirectory())
      {
         return null;
      }
      return result;
   }

   /**
    * Gets the file for the jar file that contains the specified class.
    * This only works when the class was loaded from a local jar file.
    *
    * @param c the class to source the jar file from
    *
    * @return the jar file if found, null otherwise.
    */
   public static File getJarForClass(Class<?> c)
   {
      File result = null;

      try
      {
         // For example, com.dormelio.util.JWSUtils maps to
         // "/com/dormelio/util/JWSUtils.class". A null URL throws, and the catch below then
         // returns null.
         URL classURL = c.getResource("/" + c.getName().replace('.', '/') + ".class");
         if (!"jar".equalsIgnoreCase(classURL.getProtocol()))
         {
            // The class isn't in the jar file.
            return null;
         }
         // For a jar URL this has the form "file:/dir/app.jar!/com/.../X.class".
         String path = classURL.getFile();
         if (path == null)
         {
            return null;
         }

         // Strip the fragment
         int hash = path.indexOf('#');
         if (hash >= 0)
         {
            path = path.substring(0, hash);
         }
         // Strip the query
         int ref = path.lastIndexOf('?');
         if (ref >= 0)
         {
            path = path.substring(0, ref);
         }

         // Only local jars are handled; a jar served over http gives null.
         if (!path.startsWith("file:"))
         {
            return null;
         }
         path = path.substring("file:".length());

         // We've chewed the front of the URL, now we should have
         // something that looks like
         // /home/user/whatever.jar!/com/settings/bingo.class
         int pos = path.indexOf('!');
         if (pos < 0 || pos >= path.length())
         {
            return null;
         }
         path = path.substring(0, pos);
         // Percent-escapes are decoded, so %20 becomes a space in the file path.
         path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
         result = new File(path);
      }
      catch (Throwable t)
      {
         LogSupport.exception(JWSUtils.class, "getCacheDir", t, true);
         result = null;
      }

      return result;
   }

}
