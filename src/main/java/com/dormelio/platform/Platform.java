/*
 * Static facade over one platform-specific PlatformAPI object, chosen at class load by turning the
 * os.name property into a class name in this package and instantiating it reflectively, with
 * GenericPlatform as the fallback. Most static methods forward to that instance; GUI-related calls
 * such as fonts, hot keys, docking and themes go to GuiUtils instead, and the Java and OS version
 * checks compare system properties through VersionSupport. The protected name helpers turn the
 * numeric IDs below into localized names for the specializations.
 */
package com.dormelio.platform;

import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.PlatformTheme;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Talks to some platform-dependent routines.
 */
public abstract class Platform
{
   private static String myPackage = "com.dormelio.platform";
   /**
    * Shared with subclasses, which read their os.name keys and display names from the same
    * localized resources.
    */
   protected static final I18n i18n = I18n.create(Platform.class, false);

   /**
    * The ID groups use disjoint ranges (0 to 3 platforms, 101 to 103 architectures, 201 to 210
    * operating systems, 501 to 503 look and feels), so a value from one group never equals one
    * from another; 0 matches no case in the name switches below and so gets the generic name.
    */
   public static final int GENERIC = 0;

   public static final int PLATFORM_WINDOWS = 1;
   public static final int PLATFORM_MACINTOSH = 2;
   public static final int PLATFORM_UNIX = 3;

   public static final int ARCH_INTELx86 = 101;
   public static final int ARCH_POWERPC = 102;
   public static final int ARCH_SPARC = 103;

   public static final int OS_MAC_CLASSIC = 201;
   public static final int OS_MAC_OS_X = 202;
   public static final int OS_WINDOWS_95 = 203;
   public static final int OS_WINDOWS_98 = 204;
   public static final int OS_WINDOWS_ME = 205;
   public static final int OS_WINDOWS_NT = 206;
   public static final int OS_WINDOWS_2K = 207;
   public static final int OS_WINDOWS_XP = 208;
   public static final int OS_SOLARIS = 209;
   public static final int OS_LINUX = 210;

   public static final int LAF_METAL = 501;
   public static final int LAF_AQUA = 502;
   public static final int LAF_WINDOWS = 503;

   /**
    * Built during class initialization, so the first use of any Platform method fixes the
    * specialization for the life of the class; nothing here replaces it afterwards.
    */
   private static PlatformAPI instance = manufacture();

   public static int getPlatform()
   {
      return (instance.getPlatform());
   }


   public static String getPlatformName()
   {
      return (instance.getPlatformName());
   }


   public static int getArch()
   {
      return (instance.getArch());
   }


   public static String getArchName()
   {
      return (instance.getArchName());
   }


   public static int getOS()
   {
      return (instance.getOS());
   }


   public static String getOSName()
   {
      return (instance.getOSName());
   }


   public static int getVersion()
   {
      return (instance.getVersion());
   }


   public static int getRelease()
   {
      return (instance.getRelease());
   }


   public static int getBugfix()
   {
      return (instance.getBugfix());
   }


   public static String getPatch()
   {
      return (instance.getPatch());
   }


   public static String getVersionString()
   {
      return (instance.getVersionString());
   }


   public static String getInfo()
   {
      return (instance.getInfo());
   }


   public static String getJavaInfo()
   {
      return (instance.getJavaInfo());
   }


   public static boolean checkJavaVersion(String vs)
   {
      // The pattern syntax is VersionSupport's; java.version is passed as read, while the JVM and
      // JRE checks below substitute 1.1.8 when their property is absent.
      return (VersionSupport.matchVersion(
            System.getProperty("java.version"), vs));
   }


   public static boolean checkJVMVersion(String vs)
   {
      return (VersionSupport.matchVersion(
            System.getProperty("java.vm.version", "1.1.8"), vs));
   }


   public static boolean checkJREVersion(String vs)
   {
      return (VersionSupport.matchVersion(
            System.getProperty("java.runtime.version", "1.1.8"), vs));
   }


   public static void setApplication(PlatformApp app)
   {
      instance.setApplication(app);
   }


   public static void applicationInit()
   {
      instance.applicationInit();
   }


   public static String getMimeType(File f)
   {
      return (instance.getMimeType(f));
   }

   public static String getMimeType(String name)
   {
      return (instance.getMimeType(name));
   }

   public static String getSuffix(String mime)
   {
      return (instance.getSuffix(mime));
   }

   public static String[] getJavaFontNames()
   {
      return (GuiUtils.getJavaFontNames());
   }

   public static String[] getAllFontNames()
   {
      return (GuiUtils.getAllFontNames());
   }

   public static boolean hasFont(String fontname)
   {
      return (GuiUtils.hasFont(fontname));
   }

   /**
    * These GUI calls go to GuiUtils directly rather than to the manufactured instance.
    */
   public static boolean isPopupTrigger(MouseEvent e)
   {
      return (GuiUtils.isPopupTrigger(e));
   }


   public static File getDefaultDir()
   {
      return(instance.getDefaultDir());
   }


   public static File getTempDir()
   {
      return(instance.getTempDir());
   }

   public static File getLogRelPathRoot()
   {
      return(instance.getLogRelPathRoot());
   }


   public static String getNativePath(File path)
   {
      return(instance.getNativePath(path));
   }


   public static String getNativePath(String path)
   {
      return(instance.getNativePath(path));
   }


   public static String getMemoryStatus()
   {
      return(instance.getMemoryStatus());
   }

   public static String getExtendedMemoryStatus()
   {
      return(instance.getExtendedMemoryStatus());
   }

   public static boolean hasHotKeys()
   {
      return(GuiUtils.hasHotKeys());
   }


   public static HotKey createHotKey(
      int keyCode, int keyModifiers, Runnable action)
   {
      return(GuiUtils.createHotKey(keyCode, keyModifiers, action));
   }


   public static void shutDownHotKeys()
   {
      GuiUtils.shutDownHotKeys();
   }


   public static File findAppByMIME(String mimeType)
   {
      return(instance.findAppByMIME(mimeType));
   }


   public static File findAppByExtension(String extension)
   {
      return(instance.findAppByExtension(extension));
   }


   /**
    * Exposes the manufactured instance for calls the static methods do not forward.
    */
   public static PlatformAPI getInstance()
   {
      return(instance);
   }


   public static File findAppByReference(String appRef)
   {
      return(instance.findAppByReference(appRef));
   }


   public static boolean launchApp(File app)
   {
      return(instance.launchApp(app));
   }


   public static boolean launchApp(File app, File document)
   {
      return(instance.launchApp(app, document));
   }


   public static boolean openFile(File file)
   {
      return(instance.openFile(file));
   }


   public static File getPreferencesDir()
   {
      return(instance.getPreferencesDir());
   }


   public static String cleanFilename(String filename, boolean visible)
   {
      return(instance.cleanFilename(filename, visible));
   }


   public static String filterFilename(String filename)
   {
      return(instance.filterFilename(filename));
   }


   public static boolean is64BitAddressable()
   {
      return(instance.is64BitAddressable());
   }


   public static String getDetailedInfo()
   {
      return(instance.getDetailedInfo());
   }


   public static long currentTimeMillis()
   {
      return(instance.currentTimeMillis());
   }


   /**
    * @return 1 when a screen reader is in use, 0 when not, -1 when unknown
    */
   public static int usingScreenReader()
   {
      return(instance.usingScreenReader());
   }


   public static boolean isMacOSX()
   {
      // Compares against the OS ID the instance reports, so it is true only when a specialization
      // returned OS_MAC_OS_X.
      return(getOS() == OS_MAC_OS_X);
   }


   /** Java2D is part of every Java 2 runtime. */
   public static boolean isJava2D()
   {
      return(checkJavaVersion("1.2+"));
   }


   /**
    * A directory that a file chooser may enter; on Mac OS X application
    * bundles are directories that are not entered.
    */
   public static boolean isTraversableDirectory(File f)
   {
      // A null or a non-directory is never traversable; outside Mac OS X a directory ending in
      // .app is an ordinary directory.
      if (f == null || !f.isDirectory())
      {
         return(false);
      }
      return(!(isMacOSX() && f.getName().endsWith(".app")));
   }


   /**
    * Look and feel in use: LAF_AQUA (Mac OS X), LAF_WINDOWS or
    * LAF_METAL for any other.
    */
   public static int getLAF()
   {
      // With no look and feel installed the ID is empty, and any ID other than Aqua or Windows,
      // such as a GTK or Nimbus one, falls through to LAF_METAL.
      String id = UIManager.getLookAndFeel() == null
         ? "" : UIManager.getLookAndFeel().getID();
      if ("Aqua".equals(id))
      {
         return(LAF_AQUA);
      }
      if ("Windows".equals(id))
      {
         return(LAF_WINDOWS);
      }
      return(LAF_METAL);
   }


   /**
    * True when running on the given OS in a version that matches the
    * pattern, e.g. <code>checkOSVersion(OS_MAC_OS_X, "10.4+")</code>.
    */
   public static boolean checkOSVersion(int os, String vs)
   {
      // The && short-circuits, so os.version is only read and matched when the OS ID already
      // agrees.
      return(getOS() == os
         && VersionSupport.matchVersion(System.getProperty("os.version"), vs));
   }


   public static String getKeystrokeText(int keyCode, int keyModifiers)
   {
      return(GuiUtils.getKeystrokeText(keyCode, keyModifiers));
   }


   public static Insets getScreenInsets(GraphicsConfiguration gc)
   {
      return(GuiUtils.getScreenInsets(gc));
   }


   public static PlatformTheme getTheme()
   {
      return(GuiUtils.getTheme());
   }


   public static Icon getFileIcon(File f)
   {
      return(GuiUtils.getFileIcon(f));
   }


   public static boolean hasWindowHandles()
   {
      return(GuiUtils.hasWindowHandles());
   }


   public static Object getWindowHandle(Component c)
   {
      return(GuiUtils.getWindowHandle(c));
   }


   public static boolean isDockingSupported()
   {
      return(GuiUtils.isDockingSupported());
   }


   public static void dockFrame(Frame frame, char mode)
   {
      GuiUtils.dockFrame(frame, mode);
   }


   public static void undockFrame(Frame frame)
   {
      GuiUtils.undockFrame(frame);
   }


   /** Keep the window above all others (Windows only). */
   public static void setFloating(Window w, boolean floating)
   {
      GuiUtils.setFloating(w, floating);
   }


   private static PlatformAPI manufacture()
   {
      PlatformAPI result = null;

      // During the static initializer instance is still null; the check only fires if manufacture
      // runs again after initialization, and then throws rather than build a second instance.
      if (instance != null)
      {
         if (PlatformDebug.GENERAL.show())
         {
            Debug.message("Platform: singleton already exists.");
         }
         throw(new RuntimeException(
               "Attempt to instantiate second Platform instance."));
      }

      try
      {
         String className = encodeName();

         if (PlatformDebug.GENERAL.show())
         {
            Debug.message("Platform: Manufacturing Platform specialization: " +
                  className + " for os.name: \'" +
                  System.getProperty("os.name", "*UNDEFINED*") + "\'");
         }

         // The class needs an accessible no-argument constructor and must implement PlatformAPI; a
         // missing class, a failed construction or a wrong type each raise an Exception that sends
         // control to the GenericPlatform fallback.
         Class cls = Class.forName(className);
         result = (PlatformAPI) cls.newInstance();

         if (PlatformDebug.GENERAL.show())
         {
            Debug.message(result.getInfo());
            Debug.message(result.getJavaInfo());
         }
      }
      catch (Exception ex)
      {
         // Diagnostics print only with the platform debug flag on; without it the fallback is
         // silent.
         if (PlatformDebug.GENERAL.show())
         {
            Debug.message("Platform: exception during manufacture().");
            Debug.exception(Platform.class, "manufacture",
                  ex, true);
         }
         // If we can't load a platform-specific extension, we had best just
         // punt to generic calls.
         result = new GenericPlatform();
      }

      // Never null: either the reflected specialization or a GenericPlatform.
      return(result);
   }


   /**
    * Platform-specific class names are encoded from the Java property
    * <code>os.name</code>. This name is usually the official commercial brand
    * of the operating system, eg. "Mac OS", "Windows NT", "Solaris", and so
    * on. The name to be used as the extension to <code>Platform</code> is
    * formed by first making the name into a Java-legal class identifier, then
    * prepending the package path where <code>Platform</code> resides and
    * appending the suffix "Platform".
    */
   private static String encodeName()
   {
      // For example, os.name "Mac OS X" gives "MacOSX", so the class tried is
      // com.dormelio.platform.MacOSXPlatform; "SunOS" gives SunOSPlatform.
      String           base = System.getProperty("os.name"),
                       pkg;
      // Collects the identifier built from os.name; used only when none of the fixed mappings
      // below apply.
      StringBuffer     encoded = new StringBuffer(64);

      // Strips the simple class name, so com.dormelio.platform.Platform yields
      // com.dormelio.platform; specializations are looked up in the same package as Platform.
      pkg = Platform.class.getName();
      int pos = pkg.lastIndexOf(".");
      if (pos < 0)
      {
         pkg = "";
      }
      else
      {
         pkg = pkg.substring(0, pos);
      }

      // A missing os.name goes straight to GenericPlatform; Windows names are matched by a
      // localized prefix and, like Linux and SunOS (case ignored), map to fixed class names
      // instead of the encoded one.
      if (base == null)
      {
         return(pkg + ".GenericPlatform");
      }
      else if (base.startsWith(i18n.getString("Platform.windowsPrefix")))
      {
         return(pkg + ".WindowsPlatform");
      }
      else if (base.equalsIgnoreCase("Linux") || base.equalsIgnoreCase("SunOS"))
      {
         // The UNIX systems that GenericPlatform recognizes share one specialization.
         return(pkg + ".UnixPlatform");
      }

      // Characters that cannot start an identifier are dropped until one can; after that only
      // characters that cannot be part of one are dropped, and only the first is capitalized. For
      // os.name "9front" the 9 is skipped, f becomes F, and the class tried is FrontPlatform;
      // "FreeBSD" gives FreeBSDPlatform.
      for (int ix = 0; ix < base.length(); ix++)
      {
         char ch = base.charAt(ix);

         if (encoded.length() == 0)
         {
            if (Character.isJavaIdentifierStart(ch))
            {
               // Capitalize the first character of the identifier.
               if (Character.isLowerCase(ch))
               {
                  ch = Character.toUpperCase(ch);
               }
               encoded.append(ch);
            }
         }
         else
         {
            if (Character.isJavaIdentifierPart(ch))
            {
               encoded.append(ch);
            }
         }
      }

      // A name made only of non-identifier-start characters, such as "123" or "-", leaves encoded
      // empty and selects GenericPlatform.
      if (encoded.length() == 0)
      {
         return(pkg + ".GenericPlatform");
      }
      else
      {
         // Nothing checks that the class exists; if it does not, Class.forName in manufacture
         // fails and GenericPlatform is used.
         return(pkg + "." + encoded.toString() + "Platform");
      }
   }


   /**
    * Helpers for subclasses: each maps an ID from the matching constant group to a localized name,
    * and any unlisted value, including 0, falls to the generic key, so getOSName(0) returns the
    * Platform.genericOS string.
    */
   protected static String getPlatformName(int plat)
   {
      String       result = null;

      switch (plat)
      {
         case PLATFORM_WINDOWS:
            result = i18n.getString("Platform.winPlatformName");
            break;
         case PLATFORM_MACINTOSH:
            result = i18n.getString("Platform.macPlatformName");
            break;
         case PLATFORM_UNIX:
            result = i18n.getString("Platform.unixPlatformName");
            break;
         default:
            result = i18n.getString("Platform.genericPlatformName");
      }

      return(result);
   }


   /**
    * Only the three ARCH_* constants have names; an OS or platform ID passed here gets the generic
    * architecture name.
    */
   protected static String getArchName(int arch)
   {
      String       result = null;

      switch (arch)
      {
         case ARCH_INTELx86:
            result = i18n.getString("Platform.x86ArchName");
            break;
         case ARCH_POWERPC:
            result = i18n.getString("Platform.ppcArchName");
            break;
         case ARCH_SPARC:
            result = i18n.getString("Platform.sparcArchName");
            break;
         default:
            result = i18n.getString("Platform.genericArchName");
      }

      return(result);
   }


   /**
    * OS_WINDOWS_NT keeps its own name; the 2K and XP IDs that WindowsPlatform refines to select
    * different keys.
    */
   protected static String getOSName(int os)
   {
      String       result = null;

      switch (os)
      {
         case OS_MAC_CLASSIC:
            result = i18n.getString("Platform.macClassicOS");
            break;
         case OS_MAC_OS_X:
            result = i18n.getString("Platform.macXOS");
            break;
         case OS_WINDOWS_95:
            result = i18n.getString("Platform.win95OS");
            break;
         case OS_WINDOWS_98:
            result = i18n.getString("Platform.win98OS");
            break;
         case OS_WINDOWS_ME:
            result = i18n.getString("Platform.winMEOS");
            break;
         case OS_WINDOWS_NT:
            result = i18n.getString("Platform.winNTOS");
            break;
         case OS_WINDOWS_2K:
            result = i18n.getString("Platform.win2KOS");
            break;
         case OS_WINDOWS_XP:
            result = i18n.getString("Platform.winXPOS");
            break;
         case OS_SOLARIS:
            result = i18n.getString("Platform.solarisOS");
            break;
         case OS_LINUX:
            result = i18n.getString("Platform.linuxOS");
            break;
         default:
            result = i18n.getString("Platform.genericOS");
      }

      return(result);
   }
}
