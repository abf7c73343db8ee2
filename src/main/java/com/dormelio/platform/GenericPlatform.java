package com.dormelio.platform;

import com.dormelio.util.I18n;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * GenericPlatform is the default Platform API implementation.
 */
public class GenericPlatform
    implements PlatformAPI
{
  /**
   * Shared by all instances and filled once by the static block; the code here never modifies them
   * afterwards.
   */
  private static HashMap ExtToMime = new HashMap();
  private static HashMap MimeToExt = new HashMap();

  /**
   * Records the pair in both directions. Keys must be lowercase, because both lookups lowercase
   * their input before the get.
   */
  private static void extMap(final String ext, final String mime)
  {
      ExtToMime.put(ext, mime);
      MimeToExt.put(mime, ext);
  }

  /**
   * Order matters here: each extMap call overwrites both maps, so the last pair for a key wins.
   * For example, "asf" and "asx" both end as video/x-ms-asf-plugin and "rm" as
   * audio/x-pn-realaudio. In reverse, image/jpeg gives back "jpg", video/mpeg "mpg", audio/mpeg
   * "mp3", and application/vnd.sun.xml.impress "sxi".
   */
  static
  {
      extMap("apf", "image/apf");
      extMap("asf", "video/x-ms-asf");
      extMap("asx", "video/x-ms-asf");
      extMap("asx", "video/x-ms-asf-plugin");
      extMap("asf", "video/x-ms-asf-plugin");
      extMap("avi", "video/x-msvideo");
      extMap("bmp", "image/bmp");
      extMap("cur", "image/cur");
      extMap("gif", "image/gif");
      extMap("ico", "image/ico");
      extMap("jpeg", "image/jpeg");
      extMap("jpg", "image/jpeg");
      extMap("jpg2", "image/jpeg2000");
      extMap("jp2", "image/jpeg2000");
      extMap("mov", "video/quicktime");
      extMap("m4a", "audio/x-m4a");
      extMap("m4b", "audio/x-m4b");
      extMap("m4v", "video/x-m4v");
      extMap("mpe", "video/mpeg");
      extMap("mpeg", "video/mpeg");
      extMap("mpega", "audio/mpeg");
      extMap("mpg", "video/mpeg");
      extMap("mpga", "audio/mpeg");
      extMap("mp2", "audio/mpeg");
      extMap("mp3", "audio/mpeg");
      extMap("mp4", "video/mp4");
      extMap("odp", "application/vnd.sun.xml.impress");  // OpenDocument Presentation
      extMap("pcx", "image/pcx");
      extMap("pct", "image/pict");
      extMap("pbm", "image/x-portable-bitmap");
      extMap("pgm", "image/x-portable-graymap");
      extMap("pnm", "image/x-portable-anymap");
      extMap("ppm", "image/x-portable-pixmap");
      extMap("pict", "image/pict");
      extMap("png", "image/png");
      extMap("psd", "image/psd");
      extMap("qt", "video/quicktime");
      extMap("ra", "audio/x-realaudio");
      extMap("ram", "audio/x-pn-realaudio");
      extMap("rm", "application/vnd.rn-realmedia");
      extMap("rm", "audio/x-pn-realaudio");
      extMap("rpm", "audio/x-pn-realaudio-plugin");
      extMap("swf", "application/x-shockwave-flash");
      extMap("tga", "image/targa");
      extMap("tif", "image/tiff");
      extMap("tiff", "image/tiff");

      extMap("ppt", "application/x-ms-powerpoint");
      extMap("ppts", "application/x-ms-powerpoint");
      extMap("pptx", "application/x-ms-powerpoint");
      extMap("sxi", "application/vnd.sun.xml.impress");  // OpenOffice Impress

      extMap("wav", "audio/x-wav");
      extMap("wbmp", "image/vnd.wap.wbmp");
      extMap("wma", "audio/x-ms-wma");
      extMap("wmv", "video/x-ms-wmv");
    }

  /**
   * Captured once per instance; the memory status methods read this reference.
   */
  private Runtime runtime = Runtime.getRuntime();

  /** Instance of the i18n lookup utility for class */
  protected final I18n i18n = I18n.create(this, false);

  /** The current platform */
  protected int platform = 0;

  /** The current operating system */
  protected int opSystem = 0;

  /** The major version number of the operating system */
  protected int version = 0;

  /** The minor version number of the operating system */
  protected int release = 0;

  /** The builld number of the operating system */
  protected int bugfix = 0;

  /** Was bugfix set, or did we 0 initialize it? */
  protected boolean hasBugFix = false;

  /** Patch level */
  protected String patchLevel = null;

  /** The current architecture / identifier */
  protected int arch = 0;

  /** Big Endian or Little Endian? **/
  protected int byteOrder = 0;

  /** Is CPU addressing 64-bit? */
  protected boolean addressable64 = false;

  /** Detailed information on the platform or null for default */
  protected String details = "";

  /** Application running on the platform or null for none */
  protected PlatformApp application = null;

  /**
   * Returns 1 only when the debug flag to pretend a screen reader is in use is enabled; otherwise
   * always -1.
   */
  public int usingScreenReader()
  {
    if (PlatformDebug.PRETEND_USING_SCREEN_READER.isEnabled())
    {
        return 1;
    }
    else
    {
        return -1;
    }
  }

  /** Constructor */
  public GenericPlatform()
  {
      String info = System.getProperty("os.version");

      if (info != null) {
          // Splits on any of . - _ , : or space. For example, "2.6.32-431" gives version 2,
          // release 6 and bugfix 32, and the last token is ignored.
          StringTokenizer parser = new StringTokenizer(info, ".-_,: ");

          // Get the major version number
          if (parser.hasMoreTokens()) {
              String val = parser.nextToken();

              try {
                  version = Integer.parseInt(val);
              }
              catch (NumberFormatException ex) {
                  version = 0;
              }
          }

          // Get the minor version number
          if (parser.hasMoreTokens()) {
              String val = parser.nextToken();

              try {
                  release = Integer.parseInt(val);
              }
              catch (NumberFormatException ex) {
                  // A non-numeric token leaves its field at 0 but still uses up its position, so
                  // "10.x.3" gives 10, 0 and 3.
                  release = 0;
              }
          }

          // Get the bugfix version number
          if (parser.hasMoreTokens()) {
              String val = parser.nextToken();

              try {
                  bugfix = Integer.parseInt(val);
                  // hasBugFix is set only after a successful parse, so "6.1.0" still counts as
                  // having a bugfix, of 0.
                  hasBugFix = true;
              }
              catch (NumberFormatException ex) {
                  bugfix = 0;
              }
          }
      }

      String level = System.getProperty("sun.os.patch.level");

      // Empty or "unknown" patch levels are treated as absent, and patchLevel stays null.
      if (level != null && !"".equals(level) && !"unknown".equalsIgnoreCase(level)) {
          patchLevel = level;

          // Without a third version number, the first whitespace-separated integer in the patch
          // level becomes bugfix; for example, "Service Pack 3" gives 3. hasBugFix stays false, so
          // getVersionString does not print that number.
          if (!hasBugFix && (bugfix == 0)) {
              StringTokenizer patchParser = new StringTokenizer(level);

              while (patchParser.hasMoreTokens()) {
                  String val = patchParser.nextToken();

                  try {
                      bugfix = Integer.parseInt(val);
                      break;
                  }
                  catch (Throwable t) {
                      // nothing to do
                  }
              }
          }
      }

      info = System.getProperty("os.name");

      // Only SunOS and Linux are recognized. Any other os.name leaves platform and opSystem at 0,
      // which the name lookups report as generic. SunOS below version 5 gets the UNIX platform but
      // no OS code.
      if (info.equalsIgnoreCase("SunOS")) {
          platform = 3; // UNIX platform

          if (version >= 5) {
              opSystem = 250; // Solaris
          }
      }
      else if (info.equalsIgnoreCase("Linux")) {
          platform = 3; // UNIX platform
          opSystem = 300; // Linux
      }

      info = System.getProperty("os.arch").toLowerCase();

      if (info != null) {

          // 32-bit and 64-bit x86 names share one architecture code; 64-bit addressing is tracked
          // separately in addressable64.
          if (info.equalsIgnoreCase("x86") || info.equalsIgnoreCase("i386") || info.equalsIgnoreCase("i586")
                  || info.equalsIgnoreCase("i686") || info.equalsIgnoreCase("x86_64")
                  || info.equalsIgnoreCase("amd64")) {
              arch = 101; // x86
          }
          else if (info.equalsIgnoreCase("ppc") || info.equalsIgnoreCase("ppc64")
                  || info.equalsIgnoreCase("powerpc")) {
              arch = 102; // PowerPC
          }
          else if (info.startsWith("sparc")) {
              arch = 103; // SPARC
          }

          if (info.equalsIgnoreCase("x86_64") || info.equalsIgnoreCase("amd64") || info.equalsIgnoreCase("ppc64")) {
              addressable64 = true;
          }
          else {
              // For other architecture names, a data model of "64" reported by the JVM still marks
              // the process as 64-bit.
              String archModel = System.getProperty("sun.arch.data.model");

              if (archModel != null && "64".equals(archModel)) {
                  addressable64 = true;
              }
          }
      }

      info = System.getProperty("sun.cpu.endian");

      if (info != null) {
          info = info.toLowerCase();
      }

      // When the JVM reports no endianness, it is inferred from the architecture: x86 is little
      // endian, PowerPC and SPARC are big endian, and anything else is unknown (0).
      if (info == null) {
          if (arch == 101) {
              byteOrder = 602; // little endian
          }
          else if (arch == 102 || arch == 103) {
              byteOrder = 601; // big endian
          }
          else {
              byteOrder = 0;
          }
      }
      else {
          // A reported value other than "little" or "big" gives 0 rather than falling back to the
          // architecture guess.
          if ("little".equals(info)) {
              byteOrder = 602;
          }
          else if ("big".equals(info)) {
              byteOrder = 601;
          }
          else {
              byteOrder = 0;
          }
      }

      // Logs the raw system properties rather than the parsed fields.
      if (PlatformDebug.GENERAL.show()) {
          LogSupport.message(this, "<init>", "Initialized Platform data for " + "os=" + System.getProperty("os.name") + " version="
                  + System.getProperty("os.version") + " patch=" + System.getProperty("sun.os.patch.level") + " arch="
                  + System.getProperty("os.arch") + " byteOrder=" + System.getProperty("sun.cpu.endian"));
      }
  }

  /**
   * Returns the type of platform system being used.
   *
   * @return a integer identifying one of the following is returned:
   *         <ul>
   *         <li><code>WND_PLATFORM</code>
   *         <li><code>MAC_PLATFORM</code>
   *         <li><code>UNIX_PLATFORM</code>
   *         <li><code>GENERIC_PLATFORM</code>
   *         </ul>
   */

  public int getPlatform()
  {
      return this.platform;
  }

  /**
   * Returns the type of operating system being used.
   *
   * @return a integer identifying one of the following is returned:
   *         <ul>
   *         <li><code>WIN95_OS</code>
   *         <li><code>WIN98_OS</code>
   *         <li><code>WINME_OS</code>
   *         <li><code>MAC_OS</code>
   *         <li><code>SOLARIS_OS</code>
   *         <li><code>GENERIC_OS</code>
   *         </ul>
   */

  public int getOS()
  {
      return this.opSystem;
  }

  /**
   * Returns the type of CPU architecture.
   *
   * @return a integer identifying one of the following is returned:
   *         <ul>
   *         <li><code>X86_ARCH</code>
   *         <li><code>PPC_ARCH</code>
   *         <li><code>SPARC_ARCH</code>
   *         <li><code>GENERIC_ARCH</code>
   *         </ul>
   */

  public int getArch()
  {

      return this.arch;
  }

  /**
   * Gets the byte order constant for the platform.
   *
   * @return PlatformAPI.BIGENDIAN, PlatformAPI.LITTLEENDIAN, or
   *         PlatformAPI.NULL_BYTEORDER
   */
  public int getByteOrder()
  {
      return this.byteOrder;
  }

  /**
   * Returns name of the current platform system.
   */

  public String getPlatformName()
  {

      return this.getPlatformName(this.getPlatform());
  }

  /**
   * Returns the name of architecture system being used.
   */

  public String getArchName()
  {

      return this.getArchName(this.getArch());
  }

  /**
   * Returns the name of the operating system being used.
   */

  public String getOSName()
  {

      return this.getOSName(this.getOS());
  }

  /**
   * Return whether the operating environment uses a 64-bit address space.
   */

  public boolean is64BitAddressable()
  {
      return this.addressable64;
  }

  /**
   * Returns the version number of operating system
   */

  public int getVersion()
  {

      return this.version;
  }

  /**
    * Returns the release number of operating system
    */

  public int getRelease()
  {

      return this.release;
  }

  /**
    * Returns the bugfix number of operating system
    */

  public int getBugfix()
  {

      return this.bugfix;
  }

  /**
    * Returns the patch level of the operating system
    */

  public String getPatch()
  {

      return this.patchLevel;
  }

  /**
    * Returns the version string
    */

  public String getVersionString()
  {

      // Example: version 10, release 15 and a parsed bugfix 7 give "10.15.7". Version 5, release
      // 1, patch level "Service Pack 3" and no third number give "5.1 Service Pack 3".
      String result = this.version + "." + this.release;

      if (this.hasBugFix) {
          result = result + "." + this.bugfix;
      }

      if (this.patchLevel != null) {
          result = result + " " + this.patchLevel;
      }

      return result;
  }

  /**
   * Return a one line string describing platform, OS, and CPU information.
   */

  public String getInfo()
  {
      StringBuffer result = new StringBuffer(64);
      int os = this.getOS();
      int arch = this.getArch();

      result.append(getOSName(os));

      // An unrecognized OS (0) also shows the raw os.name in parentheses; an unrecognized arch
      // gets os.arch the same way below.
      if (os == 0) {
          result.append(" (" + System.getProperty("os.name", "N/A") + ")");
      }

      result.append(" " + this.getVersionString());
      result.append(" " + getArchName(arch));

      if (arch == 0) {
          result.append(" (" + System.getProperty("os.arch", "N/A") + ")");
      }

      if (this.is64BitAddressable()) {
          result.append(" 64-bit");
      }

      return result.toString();
  }

  /**
  * Get detailed information about the platform.
  *
  * @return detailed information about the platform or an empty string.
  * This information will be provided by platforms where more detailed
  * information is desired than can readily be obtained through Java APIs.
  */

  public String getDetailedInfo()
  {

      return this.details;
  }

  /**
   * Return detailed information about Java system.
   * The format of this information is specified by the platform.
   */

  public String getJavaInfo()
  {
      StringBuffer result = new StringBuffer(64);

      // Only java.version has a default, "???"; each other property is appended only when it is
      // set.
      result.append("Java " + System.getProperty("java.version", "???"));

      if (this.is64BitAddressable()) {
          result.append(" 64-bit");
      }

      String vendor = System.getProperty("java.vendor");

      if (vendor != null) {
          result.append(" " + vendor);
      }

      String jre = System.getProperty("java.runtime.version");

      if (jre != null) {
          result.append(" JRE=" + jre);
      }

      String jvm = System.getProperty("java.vm.version");

      if (jvm != null) {
          result.append(" JVM=" + jvm);
      }

      String jc = System.getProperty("java.compiler");

      if (jc != null) {
          result.append(" JITC=" + jc);
      }

      String jws = System.getProperty("javawebstart.version");

      if (jws != null) {
          result.append(" JWS=" + jws);
      }

      return result.toString();
  }

  /**
  * Get the number of CPUs in the platform. Return -1 if the number can not
  * be determined.
  *
  */
  public int getCPUCount()
  {
      // Stays -1 if the call throws; otherwise the JVM's count is returned.
      int result = -1;

      try {
          result = Runtime.getRuntime().availableProcessors();
      }
      catch (Throwable t) {
          result = -1;
      }

      return result;
  }

  /**
  * Get the speed of a specific CPU in Hz. Return -1 if the information is not available.
  *
  * @param index
  * The 0 based index of the CPU number
  *
  */
  public long getCPUFrequency(final int index)
  {
      // There is no frequency source here, so every index gives -1.
      return -1L;
  }

  /**
   * Sets the application running on the platform.
   *
   * @param app
   *            the platform application or null for none
   */

  public void setApplication(final PlatformApp app)
  {

      this.application = app;
  }

  /**
   * Application initialization for the platform. This method should be called
   * before application initialization to perform any special initialization
   * required by the platform.
   */

  public void applicationInit()
  {

      /*
       * Nothing for generic platform -- e.g. Java application doesn't need to
       * do anything.
       */
  }

  /**
   * Returns the MIME type of a file.
   *
   * @param f
   *            the file to get the type of
   * @return a String in the MIME Major/Minor format, or "application/octet-stream" if
   *         the type could not be determined
   * @exception RuntimeException
   *                if the file is a directory
   */

  public String getMimeType(final File f)
  {

      // Directories are rejected with an unchecked exception. Only the file name decides the type,
      // never the file's contents.
      if (f.isDirectory()) {
          throw new RuntimeException("Attempted to use directory " + f + " as a file.");
      }

      return this.getMimeTypeInternal(f.getName());
  }

  /**
   * Returns the MIME type of a file name.
   *
   * @param name
   *            for which the type is to be determined
   * @return a String in the MIME Major/Minor format, or "application/octet-stream" if
   *         the type could not be determined
   */

  public String getMimeType(final String name)
  {

      return this.getMimeTypeInternal(name);
  }

  /**
   * Returns the suffix (no preceding period '.' or period characters) for the specified
   * MIME type.
   *
   * @param mime
   *            mime type
   * @return file suffix, or empty string if no suffix is known
   */

  public String getSuffix(final String mime)
  {
      return this.getExtensionFromMimeInternal(mime);
  }

  /**
   * Returns the user's default directory for saving and retrieving files: the user's
   * home directory, if determinable, else the current working directory.
   */

  public File getDefaultDir()
  {
      File f = null;
      // Falls back from user.home to user.dir to "/". Since the last default is non-null, home is
      // never null and a File is always returned.
      String home = System.getProperty("user.home", System.getProperty("user.dir", "/"));

      if (home != null) {
          f = new File(home);
      }

      return f;
  }

  /**
   * Returns the location of the directory that should be used as the default temporary
   * directory for the platform.
   */

  public File getTempDir()
  {

      // Check for java.io.tmpdir
      // Use that if it exists
      String prop = System.getProperty("java.io.tmpdir");

      // java.io.tmpdir is returned as given, without creating or checking the directory.
      if (prop != null) {
          return new File(prop);
      }

      // Check for the user.home directory
      prop = System.getProperty("user.home");

      // If it exists, use ~/.tmpdir
      if (prop != null) {
          // The fallback directories are created if missing, and they are returned whether or not
          // mkdirs succeeds.
          File f = new File(prop, ".tmpdir");

          f.mkdirs();

          return f;
      }

      // Give up and use /tmp
      File f = new File("/tmp");

      f.mkdirs();

      return f;
  }

  /**
   * Returns the location of the directory to used for storing preferences.
   */

  public File getPreferencesDir()
  {

      String prop = System.getProperty("user.home");

      if (prop != null) {
          return new File(prop);
      }

      // Null only when user.home is not set.
      return null;
  }

  /**
   * Returns the root directory for log file relative paths.
   */

  public File getLogRelPathRoot()
  {
      File f = null;
      // Same fallback chain as getDefaultDir, so this never returns null.
      String home = System.getProperty("user.home", System.getProperty("user.dir", "/"));

      if (home != null) {
          f = new File(home);
      }

      return f;
  }

  /**
   * Returns a given filename identifying a file on the local file system as a native
   * path on the current file system.
   */

  public String getNativePath(final File path)
  {

      // Null is rejected up front; any other File comes back as its toString() path, with no
      // conversion.
      if (path == null) {
          throw new IllegalArgumentException("Cannot make native path from null File object.");
      }

      return path.toString();
  }

  /**
   * Returns a given filename identifying a file on the local file system as a native
   * path on the current file system.
   */

  public String getNativePath(final String path)
  {

      if (path == null) {
          throw new IllegalArgumentException("Cannot make native path from null String object.");
      }

      return path;
  }

  /**
   * Returns the canonical version of the filename provided. Used to map platform
   * filenames to a non platform specific filename. Not to be confused with
   * "canonicalization" of a pathname by removal of internal . and .. sequences.
   */

  public String cleanFilename(final String filename, final boolean visible)
  {

      // The generic platform returns the name unchanged and ignores visible.
      return filename;
  }

  /**
   * Returns a filename suitable for use on the local platform given a filename provided
   * in the canonical format. The filter will avoid characters that may be invalid on the
   * local platform file system.
   */

  public String filterFilename(final String filename)
  {

      // Returned unchanged; no characters are filtered here.
      return filename;
  }

  /**
   * Get a String describing the memory used by the application. The display
   * is built from the fraction of memory used, the bytes used and the total bytes.
   *
   * @return the display String
   */

  public String getMemoryStatus()
  {
      final long totalMem = runtime.totalMemory();
      final long freeMem = runtime.freeMemory();
      final long usedMem = totalMem - freeMem;
      // A fraction, not a percentage: 48 MB used of 64 MB total gives 0.75. Turning it into text
      // is left to the localized message.
      final double percent = (double) usedMem / totalMem;

      return i18n.getString(StringsProperties.GENERICPLATFORM_MEMORYDISPLAY, new Double(percent), new Long(usedMem), new Long(totalMem));
  }

  /**
   * Get the extended memory status that includes information from the
   * current status and information about the Java heap size.
   */
  public String getExtendedMemoryStatus()
  {
      String heapsize = System.getProperty("jnlpx.heapsize");
      if (heapsize == null)
      {
          // Used when the property is unset.
          heapsize = "unknown";
      }

      // maxMemory is accessed via reflection.
      Number max = null;
      // maxMemory is looked up by name. Any failure, from a missing method to a failed invoke,
      // reports -1 as an Integer instead of throwing.
      try {
          final Method getMax = runtime.getClass().getMethod("maxMemory");
          max = (Number) getMax.invoke(runtime);
      }
      catch (Throwable ignored) {
          max = new Integer(-1); // -1 means unknown
      }

      return i18n.getString(StringsProperties.GENERICPLATFORM_EXTENDEDMEMORYDISPLAY, this.getMemoryStatus(), max, heapsize);
  }

  /**
   * Locate an application by MIME type.
   *
   * @param mimeType the MIME type to locate the application for
   */

  public File findAppByMIME(final String mimeType)
  {
      // The generic platform knows no applications, so this is always null.
      return null;
  }

  /**
   * Locate an application by file extension. The extension text should not include a
   * period.
   *
   * @param extension the file extension to locate the application for
   */

  public File findAppByExtension(final String extension)
  {
      // Always null in the generic platform.
      return null;
  }

  /**
   * Locate an application by a String reference. Returns the File if the path
   * exists, else null.
   *
   * @param appRef a String reference to the desired application
   */

  public File findAppByReference(final String appRef)
  {
      // appRef must not be null, since the File constructor throws on null. Existence is the only
      // check, so a directory path is also returned.
      final File app = new File(appRef);

      return (app.exists() ? app : null);
  }

  /**
   * Launches a specific application to open a specific document.
   *
   * @param app the application to use to open the file
   * @param document the document (optional) to be opened by the application
   */
  public boolean launchApp(final File app, final File document)
  {
      // No launching support in the generic platform; always false.
      return false;
  }

  /**
   * Launches an application.
   *
   * @param app the application to launch
   */
  public boolean launchApp(final File app)
  {
    // Always false in the generic platform.
    return false;
  }

  /**
   * Opens a file using the default application.
   *
   * @param file
   *            to be opened.
   */

  public boolean openFile(final File file)
  {
      /*
       * No platform implementation for this method.
       */

      return false;
  }

  /**
   * Returns the MIME type of a file.
   *
   * @param name
   *            The filename whose type is to be retrieved
   */

  String getMimeTypeInternal(final String name)
  {
      String ext = FileSysUtils.getExtensionString(name);
      String mime = null;

      // The extension is lowercased before lookup, so "PHOTO.JPG" maps to image/jpeg. A null or
      // unlisted extension gives application/octet-stream.
      if (ext != null) {
          ext = ext.toLowerCase();

          mime = (String) ExtToMime.get(ext);

          if (mime != null) {
              return mime;
          }
      }

      return "application/octet-stream";
  }

  /**
   * Returns the suffix (no preceding period '.' or period characters) for the specified
   * MIME type.
   *
   * @param mime
   *            mime type
   * @return file suffix, or empty string if no suffix is known
   */

  String getExtensionFromMimeInternal(final String mime)
  {
      // mime must not be null. The lookup is lowercased, so "IMAGE/PNG" gives "png"; an unlisted
      // type gives the empty string.
      final String mimeLC = mime.toLowerCase();
      final String ext = (String) MimeToExt.get(mimeLC);

      if (ext != null) {
          return ext;
      }

      return "";
  }

  /**
   * Get System.currentTimeMillis()
   *
   * @return an approximation of the number of milliseconds since
   *         January 1, 1970
   */
  public long currentTimeMillis()
  {
      return System.currentTimeMillis();
  }

  /**
   * Returns the name of a specific platform.
   *
   * @param p
   *            the platform identifier.
   * @return a descriptive string naming the platform
   */
  protected String getPlatformName(final int p)
  {
      String result = null;

      // Codes 1, 2 and 3 have names. This class's constructor only ever assigns 3 or leaves 0, and
      // 0 falls to the generic name.
      switch (p) {
          case 1: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_WINPLATFORMNAME);
              break;
          }
          case 2: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_MACPLATFORMNAME);
              break;
          }
          case 3: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_UNIXPLATFORMNAME);
              break;
          }
          default: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_GENERICPLATFORMNAME);
              break;
          }
      }

      return result;
  }

  /**
   * Returns the name of an architecture
   *
   * @param a
   *            the platform architecture identifier
   * @return a descriptive string naming the architecture
   */
  protected String getArchName(final int a)
  {
      String result = null;

      // The constructor assigns 101, 102 or 103, or leaves 0, which takes the generic name.
      switch (a) {
          case 101: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_X86ARCHNAME);
              break;
          }
          case 102: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_PPCARCHNAME);
              break;
          }
          case 103: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_SPARCARCHNAME);
              break;
          }
          default: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_GENERICARCHNAME);
              break;
          }
      }

      return result;
  }

  /**
   * Returns the name of an operating system.
   *
   * @param os
   *            the platform operating system identifier.
   * @return a descriptive string naming the operating system
   */
  protected String getOSName(final int os)
  {
      String result = null;

      // Unmatched codes, including the 0 the constructor leaves for unrecognized systems, use the
      // generic OS name.
      switch (os) {
          case 400: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_WIN95OS);
              break;
          }
          case 401: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_WIN98OS);
              break;
          }
          case 402: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_WINMEOS);
              break;
          }
          case 403: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_WINNTOS);
              break;
          }
          case 404: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_WIN2KOS);
              break;
          }

          case 405: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_WINXPOS);
              break;
          }

          case 406: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_WINVISTAOS);
              break;
          }

          case 202: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_MACXOS);
              break;
          }
          case 250: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_SOLARISOS);
              break;
          }
          case 300: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_LINUXOS);
              break;
          }

          case 407 : {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_WIN7OS);
              break;
          }

          default: {
              result = i18n.getString(StringsProperties.GENERICPLATFORM_GENERICOS);
              break;
          }
      }

      return result;
  }


}
