package com.dormelio.platform;

import java.awt.event.MouseEvent;
import java.io.File;

/**
 * Implementations are created by Platform through Class.forName and newInstance, so each needs a
 * public no-argument constructor. Platform holds one instance and forwards each of its static
 * calls to it unchanged.
 */
public interface PlatformAPI
{
   /** Call this to find out which platform we are running on. */
   int getPlatform();

   /** Call this to find out which OS we are running on. */
   int getOS();

   /** Call this to find out which CPU architecture we are running on. */
   int getArch();

   /** Call this to find out which base version OS we are running. */
   int getVersion();

   /** Call this to find out which release of the OS we are running. */
   int getRelease();

   /** Call this to find bug fix level of the OS we are running. */
   int getBugfix();

   /** Call this to find patch information on the OS we are running. */
   String getPatch();

   /** Call this to get the version string for the OS we are running. */
   String getVersionString();

   /**
    * getInfo and getJavaInfo are written to the debug log right after Platform creates the
    * instance, when the general platform flag is on.
    */
   String getInfo();

   String getJavaInfo();

   void setApplication(PlatformApp app);

   void applicationInit();

   String getMimeType(File f);

   String getMimeType(String name);

   String getSuffix(String mime);

   String[] getJavaFontNames();

   String[] getAllFontNames();

   boolean hasFont(String fontname);

   /**
    * WindowsPlatform answers true only for a right-button press, never for the release.
    */
   boolean isPopupTrigger(MouseEvent e);

   /**
    * Returns the default directory as a <code>File</code>.
    *
    * @return Directory.
    */
   File getDefaultDir();

   /**
    * Returns the "true" path of the user's temp directory as a <code>File</code>.
    *
    * @return Directory.
    */
   File getTempDir();

   /**
    * Returns the root for relative path names for writing to the client logs.
    *
    * @return Directory.
    */
   File getLogRelPathRoot();

   /**
    * Convert a <code>File</code> to a native file name format.
    *
    * @param path File.
    * @return Native format file name, or <CODE>null</CODE> on error.
    */
   String getNativePath(File path);

   /**
    * Convert a path name to a native file name format.
    *
    * @param path Path name.
    * @return Native format file name, or <CODE>null</CODE> on error.
    */
   String getNativePath(String path);

   /**
    * Get the memory status of the platform. This is a purely informational
    * string that has no particular implied format. Not everyone implements
    * this call.
    *
    * @return String of memory status; BIPU--blew it internationalization.
    */
   String getMemoryStatus();

   /**
    * Get the extended memory status of the platform. This is a purely
    * informational string that has no particular implied format. Not everyone
    * implements this call.
    *
    * @return String of memory status; BIPU--blew it internationalization.
    */
   String getExtendedMemoryStatus();

   /** Need this first because we cannot force a static constructor.... */
   boolean hasHotKeys();

   /** 
    * Creates a hot key for the platform. The platform must have private support 
    * classes to manage the keystroke and invoke the consumer code. This is 
    * intended as a low-level API and should probably not be used by apps.
    *
    * @param keyCode Key code from <code>java.awt.event.KeyEvent</code>.
    * @param keyModifiers Key modifiers from <code>java.awt.Event</code>.
    * @param action Callback action to perform when hot key activated.
    */
   HotKey createHotKey(int keyCode, int keyModifiers, Runnable action);

   /** Call this to shut down the keyboard support in the platform. */
   void shutDownHotKeys();

   /**
    * Find an application to open documents of the given MIME type.
    *
    * @param mimeType MIME type over which to find application.
    */
   File findAppByMIME(String mimeType);

   /**
    * Find an application to open documents by their file extension.
    *
    * @param extension File extension to find application for.
    */
   File findAppByExtension(String extension);
}
