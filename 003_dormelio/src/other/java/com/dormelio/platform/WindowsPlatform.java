package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.ice.jni.registry.RegDWordValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

/**
 * Utility methods for use on Microsoft Windows platforms.
 */

public final class WindowsPlatform
   extends GenericPlatform
{
   //
   // Noteworthy constants.
   //

   private static final int NANOS_PER_MILLI = 1000000;

   //
   // Convenience APIs for use on Windows platforms.
   //

   private static final String LOOKUP_API = "com.dormelio.platform.windows.WinAppLookup";
   private static final String DOCK_API   = "com.dormelio.platform.windows.WinDock";
   private static final String FLOAT_API  = "com.dormelio.platform.windows.WinFloating";
   private static final String SYSTEM_API = "java.lang.System";
   private static final String WINTIME_API = "com.dormelio.platform.windows.WinTime";

   //
   // Convenience API interface objects, or null if the convenience API
   // can't be loaded.
   //

   private static AppLookupAPI lookup;

   private static Class hkWin = null;
   private static boolean hkInit = false;
   private static Class winDockCls;

   // Support for nanosecond timer.

   private static Class nanoTimeCls;
   private static Method nanoTimeMth;
   private static long nanoTimeOff;
   /**
    * These empty arrays are shared by every reflective call to the timers, because the methods
    * take no arguments.
    */
   private static Class[] nanoTimeSig = {};
   private static Object[] nanoTimeArgs = {};

   // Support for millisecond timer.

   private static Class milliTimeCls;
   private static Method milliTimeMth;
   private static long milliTimeOff;
   private static Class[] milliTimeSig = {};
   private static Object[] milliTimeArgs = {};

   // Support for floating windows.

   private static Class winFloatCls;

   //
   // Class objects used for reflection and debug messages.
   //

   static Class winCls = classForName("com.dormelio.platform.WindowsPlatform");
   static Class runnableClass = classForName("java.lang.Runnable");
   static Class componentClass = classForName("java.awt.Component");
   static Class frameClass = classForName("java.awt.Frame");
   static Class windowClass = classForName("java.awt.Window");

   //
   // Result returned by getOS() for this platform.
   //

   private int winOS = 0;

   //
   // Static initialization.
   //

   static
   {
      try
      {
         Class cls;

         cls = Class.forName(LOOKUP_API);
         lookup = (AppLookupAPI)cls.newInstance();
      }
      catch (Throwable t)
      {
         if (PlatformDebug.GENERAL.show())
            Debug.message(winCls, "<clinit>", Debug.getStackTrace(t));

         // With no lookup object, findAppByExtension always returns null.
         lookup = null;
      }

      try
      {
         winDockCls = Class.forName(DOCK_API);
      }
      catch (Throwable t)
      {
         if (PlatformDebug.GENERAL.show())
            Debug.message(winCls, "<clinit>", Debug.getStackTrace(t));

         winDockCls = null;
      }

      try
      {
         winFloatCls = Class.forName(FLOAT_API);
      }
      catch (Throwable t)
      {
         if (PlatformDebug.GENERAL.show() || PlatformDebug.FLOATING.show())
            Debug.message(winCls, "<clinit>", Debug.getStackTrace(t));

         winFloatCls = null;
      }

      try
      {
         milliTimeCls = Class.forName(WINTIME_API);
         milliTimeMth = milliTimeCls.getMethod("milliTime", milliTimeSig);

         // The offset maps the native counter onto the epoch so that later readings need only one
         // add. For example, if the wall clock reads 10,000 when milliTime() returns 2,500, the
         // offset is 7,500, and a later milliTime() of 2,600 reports 10,100.
         milliTimeOff = System.currentTimeMillis()-
            ((Long)milliTimeMth.invoke(null, milliTimeArgs)).longValue();
      }
      catch (Throwable t)
      {
         if (PlatformDebug.GENERAL.show())
            Debug.message(winCls, "<clinit>", Debug.getStackTrace(t));

         milliTimeCls = null;
      }

      try
      {
         // System is reached by reflection, so on a runtime without nanoTime() getMethod fails
         // here and only this timer is disabled.
         nanoTimeCls = Class.forName(SYSTEM_API);
         nanoTimeMth = nanoTimeCls.getMethod("nanoTime", nanoTimeSig);

         // The int constant is widened to long by the multiply, so the product does not overflow.
         // For example, with a wall clock of 10,000 ms and nanoTime() of 3,000,000, the offset is
         // 10,000,000,000 - 3,000,000 = 9,997,000,000 ns.
         nanoTimeOff = (NANOS_PER_MILLI*System.currentTimeMillis())-
            ((Long)nanoTimeMth.invoke(null, nanoTimeArgs)).longValue();
      }
      catch (Throwable t)
      {
         if (PlatformDebug.GENERAL.show())
            Debug.message(winCls, "<clinit>", Debug.getStackTrace(t));

         nanoTimeCls = null;
      }

      // currentTimeMillis() tries milliTime() first, then nanoTime(), then the plain system clock,
      // so only this case loses the finer source.
      if (milliTimeCls == null && nanoTimeCls == null)
      {
         Debug.message(winCls, "<clinit>",
            "currentTimeMillis() degraded by no milliTime() or nanoTime()");
      }
   }

   //
   // Constructor.
   //

   /**
    * Creates a new Windows-specific platform utilities object.  This
    * constructor is intended for internal use by the
    * {@link Platform#getPlatformUtils} method; application programs should
    * not normally use this directly.
    */

   public WindowsPlatform()
   {
      // The NT prefix is tested with startsWith and the other keys with indexOf. The first match
      // in this order wins, and any name matching none of them gives 0.
      String plt = System.getProperty("os.name");

      //
      // Determine operating system from property values.  Windows NT is
      // checked first.
      //

      if (plt.startsWith(i18n.getString("WinPlatform.winNTPrefix")))
         winOS = 206;
      else if (plt.indexOf(i18n.getString("WinPlatform.win95Key")) != -1)
         winOS = 203;
      else if (plt.indexOf(i18n.getString("WinPlatform.win98Key")) != -1)
         winOS = 204;
      else if (plt.indexOf(i18n.getString("WinPlatform.winMEKey")) != -1)
         winOS = 205;
      else if (plt.indexOf(i18n.getString("WinPlatform.win2KKey")) != -1)
         winOS = 207;
      else if (plt.indexOf(i18n.getString("WinPlatform.winXPKey")) != -1)
         winOS = 208;
      else if (plt.indexOf(i18n.getString("WinPlatform.winVistaKey")) != -1)
         winOS = 209;
      else
         winOS = 0;

      //
      // When the os.name property value only reports Windows NT, use the
      // version number to help decide which Windows NT platform is in use.
      //

      if (winOS == 206 && version == 5)
         winOS = 207;
      // This test must follow the one above. Once a version of 5 has set the code to 207, this
      // test no longer matches. Names that match the NT prefix are never tested against the other
      // keys.
      if (winOS == 206 && version == 6)
         winOS = 208;
   }

   //
   // Public methods defined by class GenericPlatform.
   //

   /**
    * Returns the integer code for the Microsoft Windows platform.
    *
    * @return The integer code for the Windows platform.
    */

   public int getPlatform()
   {
      return 1;
   }

   /**
    * Returns an integer value indicating which Microsoft Windows operating
    * system is in use.  See {@link Platform} for a list of values.
    *
    * @return The operating system code.
    */

   public int getOS()
   {
      return winOS;
   }

   public int getCPUCount()
   {
      if (Registry.isConnected())
      {
         try
         {
            RegistryKey key = Registry.HKEY_LOCAL_MACHINE.openSubKey
            (
               "HARDWARE\\DESCRIPTION\\System\\CentralProcessor"
            );

            // Each processor has its own subkey, so the subkey count is the CPU count. If the key
            // cannot be opened, the exception is caught and the superclass answer is used.
            return key.getNumberSubkeys();
         }
         catch (Exception ex)
         {
            // Registry/RegistryKey exceptions ignored.
         }
      }

      return super.getCPUCount();
   }

   public long getCPUFrequency(int index)
   {
      if (Registry.isConnected())
      {
         try
         {
            RegistryKey key = Registry.HKEY_LOCAL_MACHINE.openSubKey
            (
               "HARDWARE\\DESCRIPTION\\System\\CentralProcessor"
            );

            if (key.getNumberSubkeys() > 0)
            {
               // The index is not range-checked. A missing subkey or value ends in an exception
               // caught below, and the result then comes from the superclass.
               key = key.openSubKey(String.valueOf(index));

               RegDWordValue val = (RegDWordValue)key.getValue
               (
                  "~MHz"
               );

               // The value is read in MHz and scaled to Hz. It is widened to long before the
               // multiply because, for example, 2,400 MHz gives 2,400,000,000, which exceeds the
               // int maximum of 2,147,483,647.
               return ((long)val.getData())*1000000;
            }
         }
         catch (Exception ex)
         {
            // Registry/RegistryKey exceptions ignored.
         }
      }

      return super.getCPUFrequency(index);
   }

   /**
    * Returns whether a mouse event in a component should be considered
    * as the trigger for a pop-up menu.  As implemented for this class,
    * it returns true if and only if the mouse event describes a right-click.
    *
    * @param     evt  The mouse event being considered.
    *
    * @return    true if the mouse event is a pop-up trigger.
    */

   public boolean isPopupTrigger(MouseEvent evt)
   {
      // Only the press is treated as the trigger, so the matching release and click events never
      // open a menu.
      return (evt.getID() == MouseEvent.MOUSE_PRESSED) && SwingUtilities.isRightMouseButton(evt);
   }

   /**
    * Returns a {@link File} object representing the directory where
    * application-specific preference and configuration files should be
    * stored for the current user.
    *
    * @return Preferences directory, or null if it can't be located.
    */

   public File getPreferencesDir()
   {
      try
      {
         // Get APPDATA folder using Java 1.5+ API.

         if (Platform.checkJavaVersion("1.5+"))
         {
            String path = System.getenv("APPDATA");

            // An unset or empty variable skips the check and goes to the home-directory fallbacks
            // below.
            if ((path != null) && (path.length() > 0))
            {
               File dir = new File(path);

               if (dir.exists() && dir.isDirectory())
                  return dir;
            }
         }

         // When running older versions of Java, ask the Windows command line
         // processor (CMD or COMMAND.COM) to report the value of the APPDATA
         // environment variable.

         else
         {
            String cmdProc = "cmd";

            // These are the codes the constructor assigns for the win95, win98 and ME keys. Those
            // systems run command.com instead of cmd.
            if ((Platform.getOS() == 205)||
                (Platform.getOS() == 204)||
                (Platform.getOS() == 203))
            {
               cmdProc = "command.com";
            }

            // Run the command "cmd /c echo %APPDATA%" and capture its
            // output.  The result code may be 0 even if the APPDATA
            // environment variable is not returned, so validate the
            // path by checking for a valid directory.

            Process proc = Runtime.getRuntime().exec(new String[] {
               cmdProc, "/c", "echo", "%APPDATA%"
            });

            StringBuffer b = new StringBuffer();
            int result = ProcessUtils.getProcessOutput(proc, b, null, -1);

            if (result == 0)
            {
               String path = b.toString().trim();

               File dir = new File(path);

               if (dir.exists() && dir.isDirectory())
                  return dir;
            }
         }
      }

      // Report and ignore unexpected exceptions.

      catch (Throwable t)
      {
         // Any failure in either lookup falls through to the fallbacks below instead of returning
         // null.
         Debug.message(this, "getPreferencesDir", Debug.getStackTrace(t));
      }

      // Return the "Application Data" folder in the user's home directory.

      String userhome = System.getProperty("user.home");

      if (userhome != null)
      {
         File dir = new File(userhome, "Application Data");

         // Unlike the APPDATA paths, this fallback checks only that the path exists, not that it
         // is a directory. The next fallback returns the home directory without checking it at
         // all.
         if (dir.exists())
            return dir;
      }

      // Return the user's home directory.

      if (userhome != null)
         return new File(userhome);

      // Return null to indicate failure.

      return null;
   }

   /**
    * Gets the directory where native platform library files are installed.
    *
    * @return Always null on this platform.
    */

   public File nativeLibDir()
   {
      return null;
   }

   /**
    * Gets the directory to which the relative paths of log files are relative.
    * Platform classes should use this as a parameter to the File object that
    * represents the relative path.
    *
    * @return The directory relative to which log file paths are interpreted.
    */

   public File getLogRelPathRoot()
   {
      // The absolute path of an empty File is the working directory at the time of the call.
      // Wrapping it yields an absolute File that does not change if it is resolved again later.
      return new File((new File("")).getAbsolutePath());
   }

   /**
    * Returns whether hot keys are available on this platform.
    *
    * @return true if hot key support is present.
    */

   public boolean hasHotKeys()
   {
      // The lookup result is cached, including a failure, so the class load is attempted at most
      // once for the process and never retried.
      if (!hkInit)
      {
         try
         {
            hkWin = Class.forName("com.dormelio.platform.windows.WinHotKey");
         }
         catch (Throwable t)
         {
            if (PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show())
            {
               Debug.message(this, "hasHotKeys",
                  "No hot keys for you: "+t);

               Throwable t2 = Debug.getWrappedException(t);

               if (t2 != null)
                  Debug.message(this, "hasHotKeys",
                     "Wrapped exception: "+Debug.getStackTrace(t2));
            }

            hkWin = null;
         }

         hkInit = true;
      }

      return hkWin != null;
   }

   /**
    * Creates a new hot key that calls the <TT>Runnable</TT> object's
    * <TT>run</TT> method when the specified key is pressed on this
    * platform.  The modifier bits should be the same as those defined
    * for {@link java.awt.event.InputEvent}.
    *
    * @param        keyCode The code for the hot key.
    *
    * @param        modifiers The modifier bits for the hot key.
    *
    * @param        r The <TT>Runnable</TT> object to execute.
    *
    * @return       A hot key handle that can be discarded later
    *               on some platforms, or null if hot keys are
    *               not supported on this platform.
    */

   public HotKey createHotKey(int keyCode, int modifiers, Runnable r)
   {
      if (!hasHotKeys())
         return null;

      HotKey result = null;

      try
      {
         // Any failure, including a missing (int, int, Runnable) constructor, returns null, just
         // as when hot keys are unsupported.
         Constructor ctor = hkWin.getConstructor(
            new Class[] { int.class, int.class, runnableClass });

         result = (HotKey)ctor.newInstance(new Object[] { new Integer(keyCode),
            new Integer(modifiers), r });
      }
      catch (Throwable t)
      {
         result = null;

         if (PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show())
            Debug.exception(this, "createHotKey", t, true);
      }

      return result;
   }

   //
   // Public methods defined by the Platform interface.
   //

   /**
    * Locate the application that can be used to open a file of the
    * given file type, identified by MIME content type, or null if there
    * is no association between the two.  The MIME type is converted to a
    * file name extension using an internal map, and that is used to do
    * an extension-based search.
    *
    * @param        mimeType MIME content type for the file.
    *
    * @return       <TT>File</TT> object for the program, or null.
    */

   public File findAppByMIME(String mimeType)
   {
      return findAppByExtension(getExtensionFromMimeInternal(mimeType));
   }

   /**
    * Locate the application that can be used to open a file with the
    * given file extension, or null if there is no current association
    * between them.
    *
    * @param        extension File extension for the file.
    *
    * @return       <TT>File</TT> object for the program, or null.
    */

   public File findAppByExtension(String extension)
   {
      return (lookup != null) ? lookup.findAppByExtension(extension) : null;
   }

   /**
    * Returns true if the Java-on-Windows API services support
    * the retrieval of native window handles from AWT or Swing
    * {@link java.awt.Component Component} objects.  This should be called
    * successfully before {@link #getWindowHandle getWindowHandle()} is
    * called.
    *
    * @return               True if native window handles can be retrieved.
    */

   public boolean hasWindowHandles()
   {
      try
      {
         // The class is loaded on every call. A missing class, a missing method or a failing check
         // all report false.
         Class cls = Class.forName("com.dormelio.platform.windows.WinHandle");

         Class[] sig = {};
         Method avail = cls.getMethod("isAvailable", sig);

         Object[] args = {};
         return ((Boolean)avail.invoke(null, args)).booleanValue();
      }
      catch (Throwable t)
      {
         return false;
      }
   }

   /**
    * Returns the native-platform window handle for the specified AWT
    * or Swing component.  The {@link #hasWindowHandles hasWindowHandles()}
    * method should be called successfully before this method is called,
    * or an exception may result.
    *
    * @param        w The component to examine.
    *
    * @return       Platform window handle.
    */

   public Object getWindowHandle(Component w)
   {
      try
      {
         Class cls = Class.forName("com.dormelio.platform.windows.WinHandle");

         Class[] sig = { componentClass };
         Method get = cls.getMethod("get", sig);

         Object[] args = { w };
         // Any failure yields null, so callers cannot tell an unavailable API from a failed
         // lookup.
         return get.invoke(null, args);
      }
      catch (Throwable t)
      {
         return null;
      }
   }

   /**
    * Returns whether the API used to implement {@link #dockFrame} and
    * {@link #undockFrame} docking operations is available on this
    * instance of the platform.  The methods may not be called if this
    * method returns false.
    *
    * @return       True if docking operations may be performed.
    */

   public boolean isDockingSupported()
   {
      return winDockCls != null;
   }

   /*
    * Docks a <TT>Frame</TT> to a location on the screen (left, right, or
    * bottom, or not docked).  It is the responsibility of the caller to
    * do this only if it is determined that the Dock API is supported.
    *
    * @param        frame The <TT>Frame</TT> to be acted on.
    *
    * @param        loc Location to which the frame is docked ('N' = undock,
    *               'L' = left, 'R' = right, 'B' = bottom).
    *
    * @throws       RuntimeException if the docking API can't be found;
    *               runtime exceptions from the API are propagated.
    */

   public void dockFrame(Frame frame, char loc)
   {
      if (winDockCls == null)
      {
         throw new RuntimeException(
            "Docking support not found");
      }

      // Only 'N' is handled here. Every other character is passed to the docking API unchecked.
      if (loc == 'N')
         undockFrame(frame);
      else
      {
         try
         {
            Class[] sig = { frameClass, char.class };
            Method dockFrame = winDockCls.getMethod("dockFrame", sig);

            // The location is boxed as a Character so that it matches the char parameter in the
            // signature.
            Object[] args = { frame, new Character(loc) };

            dockFrame.invoke(null, args);
         }
         catch (InvocationTargetException ite)
         {
            // Runtime exceptions from the docking call are rethrown unchanged, while checked
            // exceptions and errors are wrapped. Exceptions thrown from this catch block are not
            // caught by the sibling catch below.
            try
            {
               throw ite.getTargetException();
            }

            catch (IllegalArgumentException iae)
            {
               throw iae;
            }

            catch (IllegalStateException ise)
            {
               throw ise;
            }

            catch (NullPointerException npe)
            {
               throw npe;
            }

            catch (RuntimeException re)
            {
               throw re;
            }

            catch (Throwable t)
            {
               if (PlatformDebug.GENERAL.show())
                  Debug.message(this, "dockFrame", Debug.getStackTrace(t));

               throw new RuntimeException(
                  "Unexpected exception: "+t);
            }
         }
         catch (Throwable t)
         {
            // This catch handles only reflection failures, such as a missing method or denied
            // access.
            if (PlatformDebug.GENERAL.show())
               Debug.message(this, "dockFrame", Debug.getStackTrace(t));

            throw new RuntimeException(
               "Unexpected exception: "+t);
         }
      }
   }

   /**
    * Undocks a <TT>Frame</TT> from the specified location on the screen.
    * It is the responsibility of the caller to do this only if it is
    * determined that the Dock API is supported.
    *
    * @param        frame The <TT>Frame</TT> to be acted on.
    *
    * @throws       NullPointerException or some other runtime exception
    *               if native processing fails.
    */

   public void undockFrame(Frame frame)
   {
      if (winDockCls == null)
      {
         throw new RuntimeException(
            "Docking support not found");
      }

      try
      {
         Class[] sig = { frameClass };
         Method undockFrame = winDockCls.getMethod("undockFrame", sig);

         Object[] args = { frame };

         undockFrame.invoke(null, args);
      }
      catch (InvocationTargetException ite)
      {
         try
         {
            // Exceptions raised here leave the method directly; the catch below sees only failures
            // of the reflective lookup or call itself.
            throw ite.getTargetException();
         }

         catch (NullPointerException npe)
         {
            throw npe;
         }

         catch (RuntimeException re)
         {
            throw re;
         }

         catch (Throwable t)
         {
            if (PlatformDebug.GENERAL.show())
               Debug.message(this, "undockFrame", Debug.getStackTrace(t));

            throw new RuntimeException(
               "Unexpected exception: "+t);
         }
      }
      catch (Throwable t)
      {
         if (PlatformDebug.GENERAL.show())
            Debug.message(this, "undockFrame", Debug.getStackTrace(t));

         throw new RuntimeException(
            "Unexpected exception: "+t);
      }
   }

   /**
    * Returns whether the API used to implement {@link #setFloating} floating
    * window operations is available on this instance of the platform.  The
    * method may not be called if this method returns <TT>false</TT>.
    *
    * @return       true if floating window operations may be performed.
    */

   public boolean isFloatingSupported()
   {
      return winFloatCls != null;
   }

   /**
    * Sets or clears an "always-on-top" mode for the desktop window.  In
    * this mode the window will appear "on top" of all other windows on the
    * desktop.
    *
    * @param        w The window to be operated on.
    *
    * @param        onTop True if the "always on top" mode should be enabled,
    *               false if it should be disabled.
    */

   public void setFloating(Window w, boolean onTop)
   {
      // Unlike docking, a missing floating API is silently ignored instead of throwing.
      if (winFloatCls != null)
      {
         if (PlatformDebug.FLOATING.show() && (w != null))
            Debug.message(this, "setFloating", "mode="+onTop+",win="+w);

         try
         {
            // WinFloating.setFloatingWindow(Window, boolean)

            Class[] argTypes = { windowClass, boolean.class };
            Method floater = winFloatCls.getMethod("setFloatingWindow", argTypes);

            // The primitive flag must be boxed for Method.invoke. The shared Boolean constants
            // avoid allocating a new object.
            Object[] args = { w, onTop ? Boolean.TRUE : Boolean.FALSE };
            floater.invoke(null, args);
         }
         catch (InvocationTargetException ite)
         {
            Throwable target = ite.getTargetException();

            // Runtime exceptions from the native call propagate unchanged. Anything else is
            // wrapped below, because this method declares no checked exceptions.
            if (target instanceof RuntimeException)
               throw (RuntimeException)target;

            if (PlatformDebug.FLOATING.show())
               Debug.message(this, "setFloating", Debug.getStackTrace(ite));

            throw new RuntimeException("Caught exception: "+ite);
         }
         catch (RuntimeException rex)
         {
            throw rex;
         }
         catch (Throwable t)
         {
            if (PlatformDebug.FLOATING.show())
               Debug.message(this, "setFloating", Debug.getStackTrace(t));

            throw new RuntimeException("Caught exception: "+t);
         }
      }
   }

   /**
    * Returns the current time in milliseconds since January 1, 1970,
    * GM Time.  This method behaves the same way as
   * {@link java.lang.System#currentTimeMillis System.currentTimeMillis()},
   * and in fact calls that method if it has nothing better to do;
    * but on platforms where it is needed, a platform object may implement
    * a more accurate version using native-platform services and a non-zero
    * resolution.
    *
    * @return       Time in milliseconds.
    */

   public long currentTimeMillis()
   {
      // The check is repeated on each call because a failure below clears this field.
      if (milliTimeCls != null)
      {
         try
         {
            return ((Long)milliTimeMth.invoke(null, milliTimeArgs)).longValue()+
               milliTimeOff;
         }
         catch (Throwable t)
         {
            Debug.message(this, "currentTimeMillis",
               "milliTime failed: "+t);

            // Clearing the shared static disables milliTime() for every instance after one
            // failure, so later calls fall straight through to nanoTime() without retrying.
            milliTimeCls = null;
         }
      }

      if (nanoTimeCls != null)
      {
         try
         {
            // Integer division truncates, so the result moves only once a whole millisecond of
            // nanoseconds has passed since calibration.
            return (((Long)nanoTimeMth.invoke(null, nanoTimeArgs)).
               longValue()+nanoTimeOff)/NANOS_PER_MILLI;
         }
         catch (Throwable t)
         {
            Debug.message(this, "currentTimeMillis",
               "nanoTime failed: "+t);

            nanoTimeCls = null;
         }
      }

      return System.currentTimeMillis();
   }

   //
   // Internal methods
   //

   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         // The checked exception becomes an Error. Because the static fields use this method, one
         // missing class makes initialization of WindowsPlatform itself fail.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
