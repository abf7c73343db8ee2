package com.dormelio.platform;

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

   /** The localized names of the platform, CPU architecture and OS. */
   String getPlatformName();

   String getArchName();

   String getOSName();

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

   /**
    * Find an application by a platform-specific reference, such as a path,
    * a program name or a bundle identifier.
    */
   File findAppByReference(String appRef);

   /** Launch an application; true when it was started. */
   boolean launchApp(File app);

   /** Launch an application to open a document; true when it was started. */
   boolean launchApp(File app, File document);

   /** Open a file with the application the platform associates with it. */
   boolean openFile(File file);

   /** The directory that holds the user's preferences. */
   File getPreferencesDir();

   /**
    * Make a file name legal on this platform; a visible name keeps no
    * leading dot.
    */
   String cleanFilename(String filename, boolean visible);

   /** Make a file name readable, e.g. drop a hidden extension. */
   String filterFilename(String filename);

   /** True when the process addresses memory with 64 bits. */
   boolean is64BitAddressable();

   /** Information on the platform beyond {@link #getInfo()}. */
   String getDetailedInfo();

   /** The current time in milliseconds, from the best clock the platform has. */
   long currentTimeMillis();

   /** 1 when a screen reader is in use, 0 when not, -1 when unknown. */
   int usingScreenReader();
}
