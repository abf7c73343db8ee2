package com.dormelio.groupware.appshare.module.macosx;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.module.ApplicationInformation;
import com.dormelio.platform.Platform;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.Icon;

/**
 * Mac OS X App Info adapter. This implementation provides the application and
 * window information for an application running on a Mac OS X system.
 */
public final class MacXAppInfo implements ApplicationInformation
{
   /** Path to classic launcher */
   private static final String CLASSIC_PATH =
         "/System/Library/CoreServices/Classic Startup.app";
   /** Classic support windows that should be suppressed from the list */
   private static final String[] SUPPRESS_CLASSIC =
         new String[] {
            "/ClassicAuxInput",
            "/System Folder/Classic",
            "/System Folder/Classic Support",
            "/System Folder/Classic Support UI"
         };
   /** Java VM path used as an indicator that an app is a java program */
   private static final String JAVA_HOME = 
         "/System/Library/Frameworks/JavaVM.framework";
   
   /** Indicator icon used for Java apps */
   private static final Icon JAVA_ICON = getJavaIcon();
   
   
   /** Process serial number */
   private final long psn;
   /** Object version of PSN for use as a key value */
   private final Long key;
   /** Application name */
   private final String name;
   /** Application path */
   private String path;
   /** Window titles for the application */
   private final ArrayList windows = new ArrayList();
   /** Application icon */
   private Icon icon;
   /** Classic application (special window naming required) */
   private final boolean classic;

   /**
    * Creates a new instance of MacXAppInfo.
    * 
    * @param   serial    Process serial number
    * @param   appName   Application name
    * @param   appPath   Application path or <code>null</code> 
    * @param	isClassic   Application is running in classic mode
    */
   MacXAppInfo(long serial, String appName, String appPath, boolean isClassic)
   {
      psn = serial;
      // The Long is boxed once, so getKey returns the same object on every call.
      key = new Long(psn);
      name = appName;
      // A classic app with no path gets the Classic launcher path, so it still gets an icon and a
      // non-null path.
      if ((appPath == null) && isClassic) {
         path = CLASSIC_PATH;
      } else {
         path = appPath;
      }
      classic = isClassic;
      if (path != null) {
         // Apps run by the Java launcher or inside the JavaVM framework all share one Java icon
         // instead of a per-path lookup.
         if (path.startsWith("/usr/bin/java") ||
               path.startsWith(JAVA_HOME)) {
            icon = JAVA_ICON;
         } else {
            icon = getFileIcon(path);
         }
      }
   }

   /**
    * Adds a window title.
    * 
    * @param   title   Window title
    */
   void addWindow(String title)
   {
      // Null and empty titles are dropped, so getWindowTitle never returns null or an empty
      // string.
      if (title == null) {
         return;
      }
      if (title.length() == 0) {
         return;
      }
      
      // The list holds String titles for normal apps and File objects for classic apps.
      // getWindowTitle, getWindowIcon and getWindowTitles cast by the classic flag, so adding the
      // other type throws ClassCastException.
      if (!classic) {
         windows.add(title);
      } else {
         // Suppress these names as they have no value to users in normal context
         for (int ix = 0; ix < SUPPRESS_CLASSIC.length; ix++) {
            // Only exact, case-sensitive matches are dropped. A title that merely starts with one
            // of these paths is kept.
            if (SUPPRESS_CLASSIC[ix].equals(title)) {
               return;
            }
         }
         
         // A classic window title is taken as a file path. Only paths that exist on disk are kept,
         // and only the file's last name component is shown later.
         File file = new File(title);
         if (file.exists()) {
            windows.add(file);
         }
      }
   }


   /* (non-Javadoc)
    * @see ApplicationInformation#getAppName()
    */
   public String getAppName()
   {
      return name;
   }

   /* (non-Javadoc)
    * @see ApplicationInformation#getAppPath()
    */
   public String getAppPath()
   {
      return path;
   }

   /* (non-Javadoc)
    * @see ApplicationInformation#getWindowCount()
    */
   public int getWindowCount()
   {
      return windows.size();
   }

   /* (non-Javadoc)
    * @see ApplicationInformation#getWindowTitle(int)
    */
   public String getWindowTitle(int which)
   {
      if (classic) {
         // For example, a stored file "/Apps/Foo" gives the title "Foo".
         return ((File) windows.get(which)).getName();
      } else {
         return (String) windows.get(which);
      }
   }

   /* (non-Javadoc)
    * @see ApplicationInformation#getWindowIcon(int)
    */
   public Icon getWindowIcon(int which)
   {
      // Only classic windows have an icon of their own.
      if (!classic) {
         return null;
      }
      return Platform.getFileIcon((File) windows.get(which));
   }

   /* (non-Javadoc)
    * @see ApplicationInformation#getWindowTitles()
    */
   public String[] getWindowTitles()
   {
      String[] result = new String[windows.size()];

      // The array already has the exact size, so toArray fills it and returns it.
      if (!classic) {
         return (String[]) windows.toArray(result);
      }

      for (int ix = 0; ix < result.length; ix++) {
         result[ix] = getWindowTitle(ix);
      }

      return result;
   }

   /* (non-Javadoc)
    * @see ApplicationInformation#getKey()
    */
   public Object getKey()
   {
      return key;
   }

   /* (non-Javadoc)
    * @see ApplicationInformation#getAppIcon()
    */
   public Icon getAppIcon()
   {
      return icon;
   }
   
   /**
    * Returns the process serial number
    * 
    * @return   Process serial number
    */
   public long getProcessSerial()
   {
      return psn;
   }
   
   /**
    * Returns the application name
    * 
    * @return   Application name
    */
   public String getName()
   {
      return name;
   }
   
   /**
    * Returns true if the application is a classic-mode application
    * 
    * @return   true if this is a classic application
    */
   public boolean isClassic()
   {
      return classic;
   }
   
   /**
    * Returns a text representation of the information.
    * 
    * @return   Text representation
    */
   public String toString()
   {
      StringBuffer result = new StringBuffer();
      
      result.append(name);
      // A title is shown only when there is exactly one window, and only if it is not blank.
      if (windows.size() == 1) {
         String title = getWindowTitle(0);
         if (title.trim().length() > 0) {
            result.append(" '" + title + "'");
         }
      }
      if (AppShareDebug.HOST.show()) {
         result.append(
               " #" + Long.toHexString(psn) + " " + path);
      }
      
      return result.toString();
   }
   
   /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   public boolean equals(Object other)
   {
      if (other == null) {
         return false;
      }
      
      // First see if it is the same object - this is the same application
      // connection information regardless of PSN or window titles
      if (other == this) {
         return true;
      }
      
      // It isn't the same object - might match for some other reason
      if (!(other instanceof MacXAppInfo)) {
         return false;
      }
      MacXAppInfo otherApp = (MacXAppInfo)other;
      
      // Equal means the same psn and the same window list in the same order. hashCode uses only
      // psn, which stays consistent because equal objects always share psn.
      if (otherApp.psn != psn) {
         return false;
      }
      if (!otherApp.windows.equals(windows)) {
         return false;
      }
      
      return true;
   }
   
   /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   public int hashCode()
   {
      // Folds the 64-bit psn into an int. For example, 0x0000000100000002 gives lo 2 and hi 1, so
      // the hash is 3.
      int lo = (int)psn;
      int hi = (int)(psn >> 32);
      
      return lo ^ hi;
   }
   
   /**
    * Returns a file icon, given a filename. 
    * 
    * @param   file  File pathname
    * @return  Icon for file
    */
   private static Icon getFileIcon(String file)
   {
      if (file == null) {
         return null;
      }

      return Platform.getFileIcon(new File(file));
   }
   
   /**
    * Returns an icon to mark a JavaVM application.
    * 
    * @return   Icon for java programs
    */
   private static Icon getJavaIcon()
   {
      // First attempt to find an icon in the class path
      String classpath = System.getProperty("java.class.path");
      if (classpath == null) {
         // ...then in the boot path
         classpath = System.getProperty("sun.boot.class.path");
      }
      if (classpath == null) {
         // ...finally just go with the Java local classes jar
         classpath = JAVA_HOME + "/Classes/classes.jar";
      }
      
      // Entries are separated by colons. Non-jar entries are skipped, and the first jar that
      // yields an icon wins.
      StringTokenizer parser = new StringTokenizer(classpath, ":");
      while (parser.hasMoreTokens()) {
         String token = parser.nextToken();
         if (token.endsWith(".jar")) {
            Icon result = getFileIcon(token);
            if (result != null) {
               return result;
            }
         }
      }
      
      // If nothing is found to this point, grab the dt.jar icon - if that
      // isn't found, just returning null is acceptable.
      return getFileIcon(JAVA_HOME + "/Classes/dt.jar");
   }

}
