/*
 * Classifies the Windows os.name into one of Platform's OS_WINDOWS_* IDs at construction, and
 * reaches two Windows-only helpers, an application lookup and a hot key class, by loading them
 * reflectively by name. When a helper cannot be loaded, its calls degrade instead of failing:
 * application lookups return null, and hasHotKeys reports false, which makes createHotKey return
 * null.
 */
package com.dormelio.platform;

import com.dormelio.util.Debug;

import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Trap and code around the desktop environment in Windows OS'.
 */
public final class WindowsPlatform extends GenericPlatform
{
   /**
    * Name of the Windows application lookup class, loaded reflectively.
    */
   private static final String LOOKUP_API =
      "com.dormelio.platform.windows.WinAppLookup";
   /**
    * Chosen once in the constructor; 0 when os.name matches no key, which Platform.getOSName(int)
    * maps to its generic name.
    */
   private int winOS = 0;

   public WindowsPlatform()
   {
      String name = System.getProperty("os.name");

      // The NT prefix is tested first, then the substring keys in order, so the first match wins;
      // the keys come from the localized resources.
      if (name.startsWith(
            i18n.getString("WinPlatform.winNTPrefix")))
      {
         winOS = Platform.OS_WINDOWS_NT;
      }
      else if (name.indexOf(i18n.getString("WinPlatform.win95Key")) != -1)
      {
         winOS = Platform.OS_WINDOWS_95;
      }
      else if (name.indexOf(i18n.getString("WinPlatform.win98Key")) != -1)
      {
         winOS = Platform.OS_WINDOWS_98;
      }
      else if (name.indexOf(i18n.getString("WinPlatform.winMEKey")) != -1)
      {
         winOS = Platform.OS_WINDOWS_ME;
      }
      else if (name.indexOf(i18n.getString("WinPlatform.win2KKey")) != -1)
      {
         winOS = Platform.OS_WINDOWS_2K;
      }
      else if (name.indexOf(i18n.getString("WinPlatform.winXPKey")) != -1)
      {
         winOS = Platform.OS_WINDOWS_XP;
      }
      else
      {
         // Unknown Windows flavour.
         winOS = 0;
      }

      // Refine MS Windows OS ID by its version
      if (winOS == Platform.OS_WINDOWS_NT)
      {
         // Uses the version number inherited from GenericPlatform: version 5 turns an NT match
         // into OS_WINDOWS_2K, 6 into OS_WINDOWS_XP, and any other value keeps OS_WINDOWS_NT.
         if (version == 5)
         {
            winOS = Platform.OS_WINDOWS_2K;
         }
         if (version == 6)
         {
            winOS = Platform.OS_WINDOWS_XP;
         }
      }

      try
      {
         // Any failure, whether a missing class or a wrong type, leaves lookup null so
         // findAppByExtension returns null; the field is static, so each construction sets the
         // value every instance uses.
         Class cls = Class.forName(LOOKUP_API);
         lookup = (AppLookupAPI) cls.newInstance();
      }
      catch (Throwable t)
      {
         lookup = null;
      }
   }


   public int getPlatform()
   {
      return(Platform.PLATFORM_WINDOWS);
   }


   public int getOS()
   {
      return(winOS);
   }

   public int getArch()
   {
      // FIXME We should be able to find this somehow.
      return(Platform.ARCH_INTELx86);
   }

   public boolean isPopupTrigger(MouseEvent e)
   {
      // True on the right-button press itself, never on its release.
      return(e.getID() == MouseEvent.MOUSE_PRESSED &&
         SwingUtilities.isRightMouseButton(e));
   }


   public File nativeLibDir()
   {
      return(null);
   }


   public File getLogRelPathRoot()
   {
      // Resolving the empty path gives the process's current working directory as an absolute
      // File.
      return(new File(new File("").getAbsolutePath()));
   }


   private static final String HK_RAW_WIN = 
      "com.dormelio.platform.windows.WinHotKey";

   /** Reflectively loaded hot key class, or null if unavailable. */
   private static Class hkWin = null;

   /** Initializing hotkeys only once. */
   private static boolean hkInit = false;

   public boolean hasHotKeys()
   {
      // hkInit is set whether the load worked or not, so a failed load is never retried and later
      // calls only test hkWin.
      if (!hkInit)
      {
         try
         {
            hkWin = Class.forName(HK_RAW_WIN);
         }
         catch (Throwable t)
         {
            if (PlatformDebug.GENERAL.show() ||
               PlatformDebug.HOT_KEYS.show())
               {
               Debug.message(this, "hasHotKeys", "No hot keys for you: " + t);

               // Grab contained exception if necessary.
               if (t instanceof ExceptionInInitializerError)
               {
                  // Logged only when a platform debug flag is on; a failing static initializer
                  // arrives wrapped, so its cause is logged as well, since the outer error alone
                  // hides it.
                  Throwable t2 = ((ExceptionInInitializerError)t).getException();
                  Debug.message(this, "hasHotKeys", "Initializer exception: " + t2);
               }
               else if (t instanceof InvocationTargetException)
               {
                  Throwable t2 = ((InvocationTargetException)t).getTargetException();
                  Debug.message(this, "hasHotKeys", "Invocation exception: " + t2);
               }
            }
            hkWin = null;
         }
         hkInit = true;
      }
      return(hkWin != null);
   }


   public HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
   {
      if (!hasHotKeys())
      {
         return(null);
      }

      HotKey result = null;

      try
      {
         // Needs a public (int, int, Runnable) constructor; reflection unboxes the Integer
         // arguments to the int parameters, and any failure yields null.
         Constructor ctor = hkWin.getConstructor(
               new Class[]
               {
                  Integer.TYPE,
                  Integer.TYPE,
                  Runnable.class
               });
         result = (HotKey) ctor.newInstance(
            new Object[]
            {
               new Integer(keyCode),
               new Integer(keyModifiers),
               action
            });
      }
      catch (Throwable t)
      {
         result = null;

         if (PlatformDebug.GENERAL.show() ||
            PlatformDebug.HOT_KEYS.show())
         {
            Debug.exception(this, "createHotKey", t, true);
         }
      }

      return(result);
   }


   private static AppLookupAPI lookup = null;

   public File findAppByMIME(String mimeType)
   {
      return(findAppByExtension(getExtensionFromMimeInternal(mimeType)));
   }


   public File findAppByExtension(String extension)
   {
      if (lookup != null)
      {
         return(lookup.findAppByExtension(extension));
      }
      else
      {
         return(null);
      }
   }
}
