package com.dormelio.platform;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Maintains information about the current client platform, and provides
 * for higher-level platform-specific interface functions in the JVM
 * environment.
 *
 */
public class GenericPlatform implements PlatformAPI
  {



  /**
   * Both maps must be declared above the static block below, because static initializers run in
   * textual order and extMap would otherwise find them still null.
   */
  private static HashMap ExtToMime = new HashMap ();
  private static HashMap MimeToExt = new HashMap ();

  private Runtime runtime = Runtime.getRuntime ();


  /**
   * Later entries overwrite earlier ones in both directions. "asf" ends up as
   * "video/x-ms-asf-plugin", while "video/x-ms-asf" maps back to "asx". The reverse map keeps only
   * one extension per type, so "image/jpeg" gives "jpg" and "audio/mpeg" gives "mp3".
   */
  static
    /* Fill in the built-in extension and MIME type mappings.  Where an
     * extension or MIME type appears more than once, the last entry wins.
     */
    {
    extMap ("apf", "image/apf");
    extMap ("asf", "video/x-ms-asf");
    extMap ("asx", "video/x-ms-asf");
    extMap ("asx", "video/x-ms-asf-plugin");
    extMap ("asf", "video/x-ms-asf-plugin");
    extMap ("avi", "video/x-msvideo");
    extMap ("bmp", "image/bmp");
    extMap ("cur", "image/cur");
    extMap ("gif", "image/gif");
    extMap ("ico", "image/ico");
    extMap ("jpeg", "image/jpeg");
    extMap ("jpg", "image/jpeg");
    extMap ("mov", "video/quicktime");
    extMap ("mpe", "video/mpeg");
    extMap ("mpeg", "video/mpeg");
    extMap ("mpega", "audio/mpeg");
    extMap ("mpg", "video/mpeg");
    extMap ("mpga", "audio/mpeg");
    extMap ("mp2", "audio/mpeg");
    extMap ("mp3", "audio/mpeg");
    extMap ("pcx", "image/pcx");
    extMap ("pct", "image/pict");
    extMap ("pict", "image/pict");
    extMap ("png", "image/png");
    extMap ("psd", "image/psd");
    extMap ("qt", "video/quicktime");
    extMap ("ra", "audio/x-realaudio");
    extMap ("ram", "audio/x-pn-realaudio");
    extMap ("rm", "application/vnd.rn-realmedia");
    extMap ("rm", "audio/x-pn-realaudio");
    extMap ("rpm", "audio/x-pn-realaudio-plugin");
    extMap ("swf", "application/x-shockwave-flash");
    extMap ("tga", "image/targa");
    extMap ("tif", "image/tiff");
    extMap ("tiff", "image/tiff");
    extMap ("ppt", "application/x-ms-powerpoint");
    extMap ("sxi", "application/vnd.sun.xml.impress");
    extMap ("wav", "audio/x-wav");
    extMap ("wma", "audio/x-ms-wma");
    extMap ("wmv", "video/x-ms-wmv");
    }


  protected static final I18n i18n = new I18n (GenericPlatform.class);
  protected int platform = 0;
  protected int opSystem = 0;
  protected int version = 0;
  protected int release = 0;
  protected int bugfix = 0;
  protected boolean hasBugFix = false;
  protected String patchLevel = null;
  protected int arch = 0;
  protected PlatformApp application = null;
  protected Map fontSet = null;



  /**
   * Construct a platform object.
   */
  public GenericPlatform ()
    {
    String info = System.getProperty ("os.version");
    if (info != null)
      {
      // Any of these characters splits fields. "2.6.32-x" gives version 2, release 6 and bugfix
      // 32. "5.10" gives 5 and 10 with no bugfix.
      StringTokenizer parser = new StringTokenizer (info, ".-_,: ");

      if (parser.hasMoreTokens ())
        {
        String val = parser.nextToken ();
        try
          {
          // A non-numeric field leaves its value at 0.
          this.version = Integer.parseInt (val);
          }
        catch (NumberFormatException ex)
          {
          this.version = 0;
          }
        }

      if (parser.hasMoreTokens ())
        {
        String val = parser.nextToken ();
        try
          {
          this.release = Integer.parseInt (val);
          }
        catch (NumberFormatException ex)
          {
          this.release = 0;
          }
        }

      if (parser.hasMoreTokens ())
        {
        String val = parser.nextToken ();
        try
          {
          this.bugfix = Integer.parseInt (val);
          // hasBugFix is set only when the third field parses as a number. It decides whether
          // getVersionString prints the bugfix.
          this.hasBugFix = true;
          }
        catch (NumberFormatException ex)
          {
          this.bugfix = 0;
          }
        }
      }

    /* Use the patch level (if any)
     */
    String level = System.getProperty ("sun.os.patch.level");
    // Empty and "unknown" (any case) are treated as no patch level, so patchLevel stays null.
    if (level != null && !"".equals (level) && !"unknown".equalsIgnoreCase (level))
      {
      this.patchLevel = level;

      /* If there wasn't a bugfix field in the os.version numbers, then
       * try to get a bugfix level from the patch.
       */
      if (!this.hasBugFix && this.bugfix == 0)
        {
        // Splits on whitespace and takes the first token that parses as a number, so "Service Pack
        // 2" gives bugfix 2. This does not set hasBugFix, so getVersionString shows the patch text
        // instead of a third number.
        StringTokenizer patchParser = new StringTokenizer (level);
        while (patchParser.hasMoreTokens () == true)
          {
          String val = patchParser.nextToken ();
          try
            {
            this.bugfix = Integer.parseInt (val);
            break;
            }
          catch (Throwable e)
            {
            }
          }
        }
      }

    info = System.getProperty ("os.name");
    // An unrecognized name leaves platform and opSystem at 0. A SunOS version below 5 also leaves
    // opSystem at 0.
    if (info.equalsIgnoreCase ("SunOS"))
      {
      this.platform = 3;
      if (this.version >= 5)
        {
        this.opSystem = 209;
        }
      }
    else if (info.equalsIgnoreCase ("Linux"))
      {
      this.platform = 3;
      this.opSystem = 210;
      }

    info = System.getProperty ("os.arch");
    if (info != null)
      {
      // Any other architecture string leaves arch at 0.
      if (info.equalsIgnoreCase ("x86") || info.equalsIgnoreCase ("i386"))
        {
        this.arch = 101;
        }
      else if (info.equalsIgnoreCase ("ppc"))
        {
        this.arch = 102;
        }
      else if (info.equalsIgnoreCase ("sparc"))
        {
        this.arch = 103;
        }
      }
    }


  /**
   * Return the platform code; one of the PLATFORM_* values.
   *
   * @return the platform code
   */
  public int getPlatform ()
    {
    return this.platform;
    }


  /**
   * Return the operating-system code; one of the OS_* values.
   *
   * @return the operating-system code
   */
  public int getOS ()
    {
    return this.opSystem;
    }


  /**
   * Return the hardware architecture code; one of the CPU_* values.
   *
   * @return the hardware architecture code
   */
  public int getArch ()
    {
    return this.arch;
    }


  /**
   * Return the major version code, taken from the first field of the
   * os.version property.
   *
   * @return the major version code
   */
  public int getVersion ()
    {
    return this.version;
    }


  /**
   * Return the release code, taken from the second field of the
   * os.version property.
   *
   * @return the release code
   */
  public int getRelease ()
    {
    return this.release;
    }


  /**
   * Return the bugfix code, taken from the third field of the os.version
   * property or, failing that, from the first number in the patch level.
   *
   * @return the bugfix code
   */
  public int getBugfix ()
    {
    return this.bugfix;
    }


  /**
   * Return the patch level, if any, for the operating system.  This value
   * is system-specific and may be null if not found.
   *
   * @return patch level text
   */
  public String getPatch ()
    {
    return this.patchLevel;
    }


  /**
   * Return the operating system version as a string.  This is a concat
   * of the major and minor version numbers, plus the bugfix number as
   * well if that was reported in the os.version property, plus the patch
   * level if there is one.  If a particular platform requires special
   * information in the version string, this routine should be overridden.
   *
   * @return String the version string.
   */
  public String getVersionString ()
    {
    // os.version "5.1" with patch "Service Pack 2" gives "5.1 Service Pack 2". "2.6.32" with no
    // patch gives "2.6.32".
    String result = String.valueOf (version) + "." + String.valueOf (release);
    if (hasBugFix)
      {
      result += "." + String.valueOf (bugfix);
      }

    if (patchLevel != null)
      {
      result += " " + patchLevel;
      }

    return result;
    }


  /**
   * Return a string suitable for display that describes the operating
   * system, its version, and the hardware architecture.
   *
   * @return description
   */
  public String getInfo ()
    {
    StringBuffer result = new StringBuffer (64);
    int os = getOS ();
    int arch = getArch ();

    result.append (Platform.getOSName (os));
    // A code of 0 means the OS was not recognized, so the raw os.name is shown next to the generic
    // name.
    if (os == 0)
      {
      result.append (" (" + System.getProperty ("os.name", "N/A") + ")");
      }
    result.append (" " + getVersionString ());
    result.append (" " + Platform.getArchName (arch));
    // Likewise, for an unrecognized architecture the raw os.arch is shown.
    if (arch == 0)
      {
      result.append (" (" + System.getProperty ("os.arch", "N/A") + ")");
      }

    return result.toString ();
    }


  /**
   * @return information about the Java runtime environment
   */
  public String getJavaInfo ()
    {
    StringBuffer result = new StringBuffer (64);
    String       jc;

    result.append ("Java " + System.getProperty ("java.version", "???"));

    jc = System.getProperty ("java.vendor");
    if (jc != null)
      {
      result.append (" " + jc);
      }

    jc = System.getProperty ("java.runtime.version");
    if (jc != null)
      {
      result.append (" JRE=" + jc);
      }

    jc = System.getProperty ("java.vm.version");
    if (jc != null)
      {
      result.append (" JVM=" + jc);
      }

    jc = System.getProperty ("java.compiler");
    if (jc != null)
      {
      result.append (" JITC=" + jc);
      }

    jc = System.getProperty ("javawebstart.version");
    // The web launcher property is used only when the Web Start one is absent. Either one is
    // reported under the same JWS label.
    if (jc == null)
      {
      jc = System.getProperty ("weblauncher.version");
      }
    if (jc != null)
      {
      result.append (" JWS=" + jc);
      }

    return result.toString ();
    }


  /**
   * Set the parent PlatformApp.  The parent PlatformApp is the top level
   * application or applet executing in this environment.
   */
  public void setApplication (PlatformApp app)
    {
    this.application = app;
    }


  /**
   * Called once an application is known to exist on this platform, to
   * apply any platform-specific application settings.
   */
  public void applicationInit ()
    {
    // Nothing Generic
    }


  /**
   * Get a list of the font family names that are available for use in this
   * Java VM.  For the generic platform, the names returned will be the
   * names of the 5 families that are guaranteed to be present in any JVM:
   *
   * <li>Dialog
   * <li>SansSerif
   * <li>Serif
   * <li>Monospaced
   * <li>DialogInput
   *
   * @return an array of the available font names.
   */
  public String [] getJavaFontNames ()
    {
    String [] names =
    {
      "Dialog",
      "SansSerif",
      "Serif",
      "Monospaced",
      "DialogInput"
    };

    return names;
    }


  /**
   * Get a list of ALL the font family names that are available on this
   * platform.
   *
   * @return an array of the available font names.
   */
  public String [] getAllFontNames ()
    {
    String [] javaFonts = getJavaFontNames ();
    String [] result    = null;

    // Any failure, including errors thrown from the platform call, falls back to the five JVM
    // family names.
    try
      {
      result = Compatibility.getFontFamilyNames (javaFonts);
      }
    catch (Throwable t)
      {
      /* If these fail, we're back to the JVM names
       */
      result = javaFonts;
      }

    return result;
    }


  /**
   * Test for the existence of a particular font name.
   *
   * @param fontname the name of the font in question.
   */
  public boolean hasFont (String fontname)
    {
    // The font set is loaded once on first use and never refreshed. Lookups match names exactly
    // and are case-sensitive.
    if (this.fontSet == null)
      {
      /* Get the set of fonts on this system, and cache it for future checks
       */
      loadFontSet (Compatibility.getAllFontNames ());
      }

    return this.fontSet.containsKey (fontname);
    }


  /**
   * Test an AWT mouse event for a "popup trigger".
   *
   * @return true if the event is a popup trigger.
   */
  public boolean isPopupTrigger (MouseEvent e)
    {
    return e.isPopupTrigger ();
    }


  public void shutDownHotKeys ()
    {
    }


  /**
   * Create and return a HotKey object that will call the provided Runnable
   * as an action.  If the current platform does not support hot keys, then
   * use the method hasHotKeys() prior to calling this, as a null will be
   * returned.
   */
  public HotKey createHotKey (int keyCode, int keyModifiers, Runnable action)
    {
    // Always null here, so callers must check hasHotKeys first.
    return null;
    }


  /**
   * Report whether this platform supports hot keys.
   */
  public boolean hasHotKeys ()
    {
    return false;
    }


  /**
   * Build the font set to be used in font lookups.
   */
  protected void loadFontSet (String [] names)
    {
    // Each name is stored as both key and value. hasFont only tests for the key.
    this.fontSet = new HashMap (names.length);
    for (int ix = 0; ix < names.length; ix++)
      {
      this.fontSet.put (names [ix], names [ix]);
      }
    }


  /**
   * Return the MIME type String for the given File.
   *
   * @param f The File to get the MIME type from.
   * @return The requested MIME type as a String.
   */
  public String getMimeType (File f)
    {
    // A path that does not exist is not a directory, so it falls through and is typed by its name
    // alone.
    if (f.isDirectory ())
      {
      throw new RuntimeException ("Attempted to use directory " + f + " as a file.");
      }
    else
      {
      return getMimeTypeInternal (f.getName ()); // call on the file name
      }
    }


  /**
   * Return the MIME type String for the given file name.
   *
   * @param name the file name to get the MIME type from.
   * @return The requested MIME type as a String.
   */
  public String getMimeType (String name)
    {
    return getMimeTypeInternal(name);
    }


  /**
   * Return the filename extension for a given MIME type.  The extension
   * will not have the leading '.' character attached.
   *
   * <p>Note that the MIME type is matched with an internal table and no
   * check is done to see if an external service can provide additional
   * information.
   *
   * @param mime the MIME type to derive an extension from.
   *
   * @return the extension found, or an empty string if no extension
   *         could be discovered in internal tables.
   */
  public String getSuffix (String mime)
    {
    return getExtensionFromMimeInternal(mime);
    }


  /**
   * Return the default directory designated by this platform.
   *
   * @return a directory as a File.
   */
  public File getDefaultDir ()
    {
    File   f    = null;
    // Falls back from user.home to user.dir and then to "/".
    String home = System.getProperty ("user.home", System.getProperty ("user.dir", "/"));

    if (home != null)
      {
      f = new File (home);
      }

    return f;
    }


  /**
   * Return a platform-specific temp directory for this user.
   *
   * @return temporary files directory
   */
  public File getTempDir ()
    {
    // The JVM temp directory is returned as given and is not created here.
    String prop = System.getProperty ("java.io.tmpdir");
    if (prop != null)
      {
      return new File (prop);
      }

    prop = System.getProperty ("user.home");
    if (prop == null)
      {
      File f = new File ("/tmp");
      // The fallback directories are created if missing. The mkdirs result is ignored, so the
      // returned directory may still not exist.
      f.mkdirs ();
      return f;
      }
    else
      {
      File f = new File (prop, ".tmpdir");
      f.mkdirs ();
      return f;
      }
    }


  /**
   * Return the base directory for 'Log Path' relative paths.  On the
   * generic platform, it is the user's home directory.
   *
   * @return The base directory for relative log paths.
   */
  public File getLogRelPathRoot ()
    {
    File   f    = null;
    String home = System.getProperty ("user.home", System.getProperty ("user.dir", "/"));

    if (home != null)
      {
      f = new File (home);
      }

    return f;
    }


  /**
   * Build an OS-specific native pathname from a File.
   *
   * @param path a File to be made into an OS-specific path name.
   *
   * @return an OS-specific path name
   */
  public String getNativePath (File path)
    {
    if (path == null)
      {
      throw new IllegalArgumentException ("Cannot make native path from null File object.");
      }

    return path.toString ();
    }


  /**
   * Build an OS-specific native pathname from a path string.  On the
   * generic platform the path is returned unchanged.
   *
   * @return an OS-specific path name
   */
  public String getNativePath (String path)
    {
    if (path == null)
      {
      throw new IllegalArgumentException ("Cannot make native path from " +
                                          "null String object.");
      }

    return path;
    }


  public String getMemoryStatus ()
    {
    long   totalMem   = this.runtime.totalMemory ();
    long   freeMem    = this.runtime.freeMemory ();
    long   usedMem    = totalMem - freeMem;
    // This is a fraction, not a percentage. With 64 MB total and 16 MB free, used is 48 MB and
    // percent is 0.75. Formatting is left to the message resource.
    double percent    = (double)usedMem / (double)totalMem;

    String heapsize   = System.getProperty ("jnlpx.heapsize");
    String heapinfo   = "";

    // The literal "NULL,NULL" is treated the same as an unset property, so no heap text is
    // appended.
    if (heapsize == null || heapsize.equalsIgnoreCase ("NULL,NULL"))
      {
      heapinfo = "";
      }
    else
      {
      heapinfo = " Heap: " + heapsize;
      }

    return i18n.getString ("Platform.memoryDisplay",
                           new Double (percent), new Long (usedMem), new Long (totalMem)) +
           heapinfo;
    }


  /**
   * Return a more detailed memory status display string.  On the generic
   * platform this is the same as getMemoryStatus().
   *
   * @return the extended memory status info as a String
   */
  public String getExtendedMemoryStatus ()
    {
    return getMemoryStatus ();
    }


  /**
   * Find an application capable of handling a given MIME type.
   *
   * @param mimeType The MIME type to look for an app which handles.
   * @return The File representing the external application.
   */
  public File findAppByMIME (String mimeType)
    {
    return null;
    }


  /**
   * Find an application suitable for a specified extension by checking web
   * server settings or other system-specific data.
   *
   * @param extension The file extension to find an app from.
   * @return The File representing the external application.
   */
  public File findAppByExtension (String extension)
    {
    return null;
    }


  /**
   * Version of getMimeType() that simply maps an extension to
   * a MIME type internally without attempting to do any additional
   * platform specific gymnastics.
   */
  String getMimeTypeInternal (String name)
    {
    // call on the extension
    String ext  = Utils.getExtensionString (name);
    String mime = null;

    if (PlatformDebug.GENERAL.show ())
      {
      Debug.message (this,
                     "getMimeType",
                     "(GenericPlatform) looking up " + ext);
      }
    // A name with no extension skips the table and gets the generic binary type.
    if (ext != null)
      {
      // lowercase so lookup in HashMap works.
      ext = ext.toLowerCase ();

      // look up in table of internal mappings
      mime = (String)ExtToMime.get (ext);

      if (mime != null)
        {
        return mime;
        }
      }

    /* As a final resort we'll return a generic binary type.
     */
    return "application/octet-stream";
    }


  /**
   * Version of getExtension that just uses the built-in mapping to
   * get the requested extension for the given MIME type, without
   * any external lookups.
   */
  String getExtensionFromMimeInternal (String mime)
    {
    if (PlatformDebug.GENERAL.show ())
      {
      Debug.message (this,
                     "getExtension",
                     "(GenericPlatform) looking up " + mime);
      }

    // this lookup is case sensitive; lets force to lower case.
    mime = mime.toLowerCase ();
    // lookup the MIME and return extension if we find it.
    String ext = (String)MimeToExt.get (mime);
    if (ext != null)
      {
      return ext;
      }

    /* Give up after looking in the builtin table
     */
    return "";
    }


  /**
   * Registers a pair in both maps at once. Repeated calls overwrite, so the order of calls in the
   * static block decides the result.
   */
  static private void extMap (String extension, String mimeType)
    {
    ExtToMime.put (extension, mimeType);
    MimeToExt.put (mimeType, extension);
    }


  }
