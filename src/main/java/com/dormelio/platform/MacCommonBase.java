package com.dormelio.platform;

import com.dormelio.util.Debug;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class serves as a superclass for other platform-specific classes that
 * provide a common set of functionality for the Macintosh.
 *
 * <p>The object of this class can be retrieved via the
 * {@link Platform#getInstance()} method:
 *
 * <pre>
 *	<font color="blue">import</font> com.dormelio.platform.*;
 *	<font color="blue">public void</font> someFunction() {
 *	   PlatformAPI plat = Platform.getInstance();
 *	   <i>// <font color="green">Call PlatformAPI methods as needed here.</font></i>....
 *	}
 * </pre>
 *
 *
 * @see PlatformAPI
 */
public abstract class MacCommonBase extends GenericPlatform
{
  /** Truth value determines how Mac-specific operations are implemented */
  private boolean                     usesEio = false;

  /** Macintosh Runtime for Java support object */
  private Object                      mrjHelper = null;
  /** Macintosh Runtime for Java file operations */
  private Method                      getFileType = null;
  /** Mac code for temp folder */
  private Object                      tmpFolderType = null;
  /** Macintosh Runtime for Java OS operations */
  private Method                      findFolder = null;

  /** List of Mac file type strings (4 chars each in MacRoman encoding) */
  private static final String[] macTypes = {
    "BMPf", "BMP ", "BMPp", "GIFf", "GIF ", "ICO ", "JPEG",
    "JFIF", "PCXx", "PICT", "PNGf", "PNG ", "8BPS", "TPIC",
    "TIFF", "SLD8", };

  /** List of MIME types corresponding to Mac file type strings */
  private static final String[] mimeTypes = {
    "image/bmp", "image/bmp", "image/bmp", "image/gif",
    "image/gif", "image/ico", "image/jpeg", "image/jpeg",
    "image/pcx", "image/pict", "image/png", "image/png",
    "image/psd", "image/targa", "image/tiff",
    "application/x-ms-powerpoint"
  };


  /**
   * Default constructor performs system initialization appropriate for the
   * Macintosh platform.
   */
  protected MacCommonBase()
  {
    //--Initialize access to the Mac file manager ----------
    try
    {
      // usesEio is set only when FileManager and its getFileType(String) both resolve. The
      // remaining lookups follow from this flag.
      Class fileMgr = Class.forName("com.apple.eio.FileManager");
      getFileType = fileMgr.getDeclaredMethod("getFileType", new Class[] { String.class });
      usesEio = true;
    }
    catch (Exception ex) {}

    if (usesEio)
    {
      try
      {
        Class fileMgr = Class.forName("com.apple.eio.FileManager");
        findFolder = fileMgr.getDeclaredMethod("findFolder", new Class[] { Integer.TYPE });
        // The eio findFolder takes an int, so the temp folder code is packed from the text "temp"
        // with convertFileType.
        tmpFolderType = new Integer(convertFileType("temp"));
      }
      catch (Exception ex) {}
    }
    else
    {
      try
      {
        Class fileUtils = Class.forName("com.apple.mrj.MRJFileUtils");
        // The MRJ getFileType takes a File, while the eio one takes a String. getFileType(File)
        // passes the matching argument type based on usesEio.
        getFileType = fileUtils.getDeclaredMethod("getFileType", new Class[] { File.class });
      }
      catch (Exception ex) {}

      try
      {
        Class fileUtils = Class.forName("com.apple.mrj.MRJFileUtils");
        Class osType = Class.forName("com.apple.mrj.MRJOSType");
        findFolder = fileUtils.getDeclaredMethod("findFolder", new Class[] { osType });
        // kTemporaryFolderType is a static field, hence get(null). If any lookup here fails,
        // findFolder or tmpFolderType stays null and getTempDir cannot locate the folder.
        Field tmpFolderField = fileUtils.getDeclaredField("kTemporaryFolderType");
        tmpFolderType = tmpFolderField.get(null);
      }
      catch (Exception ex)
      {
        if (PlatformDebug.GENERAL.show())
          Debug.exception(this, "--MacCommonBase-- (FindFolder)", ex, true);
      }
    }

    // Set the default processor architecture for the Macintosh platform.
    arch = 102;
  }


  /**
   * Returns the platform identification code of the current Macintosh system.
   * All Macintosh platforms return the same code.
   *
   * @return Platform code value for the Macintosh operating system.
   */
  public int getPlatform()
  {
    return 2;
  }


  /**
   * Return a string containing specific information about the Java
   * implementation running on the a Macintosh platform. If an MRJ version
   * is available, it is appended to the generic information.
   *
   * @return Java virtual machine information string
   */
  public String getJavaInfo()
  {
    // mrj.version is set only under MRJ. Without it, the generic string is returned unchanged.
    String mrjVers = System.getProperty("mrj.version");

    if (mrjVers != null)
      return super.getJavaInfo() + " MRJ " + mrjVers;
    else
      return super.getJavaInfo();
  }


  /**
   * Match the current environment's MRJ version string against the contents of
   * the given version pattern.
   */
  public static boolean checkMRJVersion(String vs)
  {
    // Outside MRJ the property is null, and that null is what is passed to matchVersion.
    return VersionSupport.matchVersion(System.getProperty("mrj.version"), vs);
  }


  /**
   * Performs Macintosh platform-specific initialization for an application.
   * Registers the About and Quit handlers through the Mac application
   * utilities when an application is set.
   */
  public void applicationInit()
  {
    if (application != null)
    {
      try
      {
        Class appUtils = Class.forName(
          "com.dormelio.platform.macos.MacAppUtils");

        Method setAbout = appUtils.getDeclaredMethod("setAboutHandler",
          new Class[] {Object.class, Method.class});
        Method setQuit = appUtils.getDeclaredMethod("setQuitHandler",
          new Class[] {Object.class, Method.class});
        // getClass().getMethod resolves the handlers on the runtime subclass, so overrides are the
        // ones called. Both handlers must stay public and take no arguments, or the lookup throws
        // and no handlers are registered.
        Method myAbout = getClass().getMethod("handleAbout", new Class[0]);
        Method myQuit = getClass().getMethod("handleQuit", new Class[0]);

        // The MacAppUtils instance is kept in mrjHelper. Any failure in this block is only logged,
        // and the application then runs without About and Quit handlers.
        mrjHelper = appUtils.newInstance();
        setAbout.invoke(mrjHelper, new Object[] {this, myAbout});
        setQuit.invoke(mrjHelper, new Object[] {this, myQuit});

        if (PlatformDebug.GENERAL.show())
        {
          Debug.message(this, "MacCommonBase.applicationInit",
            "Registered About and Quit handlers in " + mrjHelper);
        }
      }
      catch (Exception ex)
      {
        if (PlatformDebug.GENERAL.show())
          Debug.exception(this, "applicationInit", ex, true);
      }
    }
  }


  /**
   * Determine the MIME type of a specific file. The Macintosh file type is
   * looked up in an internal table; if it is not found, or the file does not
   * exist, the superclass method is used.
   *
   * @param f file to be identified
   * @return MIME type string
   * @throws RuntimeException if the file is a directory or its file type
   * could not be determined
   */
  public String getMimeType(File f)
  {
    // A directory is rejected before any lookup, even when it exists.
    if (f.isDirectory())
      throw new RuntimeException("Attempted to use directory " + f +
        " as a file.");

    if (f.exists())
    {
      // A failure to read the type throws out of this method rather than falling back to the
      // superclass.
      String fType = getFileType(f);

      if (PlatformDebug.GENERAL.show())
      {
        Debug.message(this, "getMimeType", "(MacCommonBase) file " + f
          + " type '" + fType + "'");
      }

      // macTypes and mimeTypes are parallel arrays matched by index. An entry added to one must be
      // added at the same index in the other. Several Mac types map to the same MIME type.
      for (int ix = 0; ix < macTypes.length; ix++)
      {
        if (macTypes[ix].equals(fType))
          return mimeTypes[ix];
      }
    }

    // Didn't exist or didn't match internally. Use the superclass method.
    return super.getMimeType(f);
  }


  /**
   * Determine the MIME type of a specific file.
   *
   * <p>This implementation will call {@link #getMimeType(File)} if
   * the name does not denote a directory and the file exists.
   * Otherwise it calls {@link GenericPlatform#getMimeType(String)}.</p>
   *
   * @param name name of the file to be identified
   * @return MIME type string
   */
  public String getMimeType(String name)
  {
    File f = new File(name);

    // Only an existing regular file is passed to getMimeType(File), which keeps that method's
    // directory exception from being reached through this path.
    if (f.exists() && !f.isDirectory())
      return getMimeType(f);

    return super.getMimeType(name);
  }


  /**
   * Retrieves a <tt>File</tt> object referencing the user's
   * temporary directory, for creation and storage of temporary
   * files. On the Macintosh platform, this is retrieved using the
   * <tt>findFolder</tt> method.
   *
   * @return Directory in which temporary files can be created.
   */
  public File getTempDir()
  {
    File tmp = findMacFolder(tmpFolderType);

    if (PlatformDebug.GENERAL.show())
      Debug.message(this, "getTempDir", "(MacCommonBase) " + tmp);

    return tmp;
  }


  /**
   * Convert a file reference into a native platform pathname. The abstract
   * <code>File</code> object is converted using translation rules specific to
   * the platform. The pathname is then returned as a String.
   *
   * @param path file to be converted into a native platform pathname.
   *
   * @return Native pathname string.
   *
   * @throws IllegalArgumentException Thrown if there was a problem with the
   * input file path or if the file was <code>null</code>.
   *
   * @see java.io.File
   */
  public String getNativePath(File path)
  {
    String result = null;

    // Null is rejected up front. The String overload checks separately so that its message names a
    // String.
    if (path == null)
      throw new IllegalArgumentException("Cannot make native path from null File object.");
    else
    {
      String str = path.toString();
      StringBuffer buf = new StringBuffer(str.length()+1);
      boolean checkRel = !path.isAbsolute();

      for (int pos=0; pos < str.length(); pos++)
      {
        char ch = str.charAt(pos);

        // A leading "../" on a relative path becomes "::". checkRel stays true only across
        // consecutive leading "../" groups, because any other character clears it. The pos <
        // length-2 test keeps charAt(pos+2) in range.
        if (checkRel && (pos < str.length()-2)
          && (ch == '.') && (str.charAt(pos+1)=='.')
          && (str.charAt(pos+2)=='/'))
        {
          buf.append("::");
          pos += 2;
        }
        else
        {
          checkRel = false;

          // Separators are swapped: a ':' inside a name becomes '/', and each '/' separator
          // becomes ':'.
          if (ch == ':')
            buf.append('/');
          else if (ch == '/')
          {
            // No ':' is appended right after another ':', so doubled slashes and a slash following
            // a "::" prefix collapse. The length check guards the charAt(-1) case for a path that
            // starts with '/'.
            if (buf.length() == 0 || buf.charAt(buf.length()-1) != ':')
              buf.append(':');
          }
          else
            buf.append(ch);
        }
      }

      // Directories always end with a ':' in the native form.
      if (path.isDirectory() && buf.charAt(buf.length()-1) != ':')
        buf.append(':');

      if (path.isAbsolute())
      {
        // Absolute paths start with '/', which is now a leading ':'. That ':' is stripped, so
        // "/Volumes/x" yields "Volumes:x".
        if (buf.charAt(0) != ':')
          throw new IllegalArgumentException("Illegal absolute path: '" + path + "'.");
        else
          result = buf.toString().substring(1);
      }
      else
      {
        // Relative paths get a leading ':'. Example: "a/b" becomes "a:b" and then ":a:b".
        // A leading "::" from a "../" step is already a native relative path.
        if (buf.length() > 1 && buf.charAt(0) == ':' && buf.charAt(1) == ':')
          result = buf.toString();
        else if (buf.charAt(0) == ':')
          throw new IllegalArgumentException("Illegal relative path: '" + path + "'.");
        else
          result = ":" + buf.toString();
      }
    }

    return result;
  }


  /**
   * Convert a file reference into a native platform pathname. The pathname is
   * directly converted using translation rules specific to the platform. The
   * pathname is then returned as a String.
   *
   * @param path Pathname to be parsed and converted into a native platform
   * pathname.
   *
   * @return Native pathname string.
   *
   * @throws IllegalArgumentException Thrown if there was a problem with the
   * input file path or if the path was <code>null</code>.
   *
   * @see java.io.File
   */
  public String getNativePath(String path)
  {
    if (path == null)
      throw new IllegalArgumentException("Cannot make native path from null String object.");

    return getNativePath(new File(path));
  }


  /**
   * Find the application associated with a MIME type and return
   * a File object identifying that application. If the MIME type
   * is unknown or there is no application associated with the
   * MIME type, then this routine returns <tt>null</tt>.
   *
   * @param mimeType MIME type that will be associated with the returned
   * application.
   *
   * @return File identifying the application associated with the MIME type.
   */
  public File findAppByMIME(String mimeType)
  {
    return null;  // TBD - Not yet implemented.
  }


  /**
   * Find the application associated with a file extension and return a File
   * object identifying that application. If the file extension is unknown or
   * there is no application associated with the extension, then this routine
   * returns <tt>null</tt>.
   *
   * @param extension File extension that will be associated with the returned
   * application.
   *
   * @return File identifying the application associated with the extension.
   */
  public File findAppByExtension(String extension)
  {
    return null;  // TBD - Not yet implemented.
  }


  /**
   * Find the application associated with a Macintosh creator tag and return
   * a File object identifying that application. If the creator tag is unknown
   * or there is no application associated with the tag, then this routine
   * returns <tt>null</tt>.
   *
   * @param creator Macintosh creator tag that will be associated with the
   * returned application.
   *
   * @return File identifying the application associated with the tag.
   */
  public static File findAppByCreator(String creator)
  {
    MacCommonBase base = getInstance();
    File f = null;

    // On a non-Mac platform the result is null without converting the tag.
    if (base != null)
      f = base.findAppByCreator(convertFileType(creator));

    return f;
  }


  /**
   * Find the application associated with a Macintosh creator tag and
   * return a File object identifying that application. If the tag is unknown
   * or there is no application associated with the tag, then this routine
   * returns <tt>null</tt>.
   *
   * @param creator Macintosh creator tag that will be associated with the
   * returned application.
   *
   * @return File identifying the application associated with the tag.
   */
  protected File findAppByCreator(int creator)
  {
    return null;  // TBD - Not yet implemented.
  }


  /**
   * Find a predefined Macintosh folder and return a <code>File</code> object
   * identifying it. The <code>folderID</code> tells which particular folder
   * should be located.
   *
   * @param folderID Macintosh folder type code used to identify the particular
   * folder to be located. Depending on the actual implementation of the API,
   * this type might be an integer or a special platform-specific class
   * instance.
   *
   * @return File identifying the folder associated with the code.
   *
   * @throws RuntimeException if the folder could not be located.
   */
  protected File findMacFolder(Object folderID)
  {
    File f = null;

    if (PlatformDebug.GENERAL.show())
    {
      Debug.message(this, "findMacFolder", "Mac findFolder: "
          + folderID.getClass().getName() + " = " + folderID);
      if (folderID instanceof Number)
        Debug.message(this, "findMacFolder", "  in hex: " + Integer.toHexString(((Number) folderID).intValue()));
      else if (folderID.getClass().getName().equals("com.apple.mrj.MRJOSType"))
      {
        try
        {
          // toInt is reached reflectively because MRJOSType is known only by name here. Failures
          // only lose the hex debug line.
          Method m = folderID.getClass().getMethod("toInt", new Class[0]);
          int id = ((Number) m.invoke(folderID,new Object[0])).intValue();
          Debug.message(this, "findMacFolder", "  in hex: " + Integer.toHexString(id));
        }
        catch (Throwable t) {}
      }
    }

    try
    {
      // findFolder is static, so the receiver is null. The returned object's toString is used as
      // the path.
      f = new File(findFolder.invoke(null, new Object[] { folderID }).toString());
    }
    catch (Throwable t)
    {
      if (PlatformDebug.GENERAL.show())
        Debug.message(this, "findMacFolder", "Caught exception: " + Debug.getStackTrace(t));
      throw new RuntimeException("Error locating Mac folder ("
        + folderID.getClass().getName() + " " + folderID + "):\n" + t.toString());
    }

    return f;
  }


  /**
   * Convert a four character Macintosh file type string to
   * a standard 32 bit unsigned integer (as a standard Java int). The
   * Macintosh file type is interpreted as MacRoman coded text and
   * may contain embedded zeros, control and high-ascii characters.
   *
   * <p>This routine uses the <code>toInt</code> method of the MRJOSType
   * class.  If that class is not present, then a substitute implementation
   * is provided using the returned bytes from MacRoman encoded text.</p>
   *
   * <p>If the strings <code>null</code> or <code>????</code> are
   * passed, then the value <b>0</b> is returned.</p>
   *
   * @param typeText User-friendly file type string to be converted.
   *
   * @return Integer representing the file type.
   *
   * @throws IllegalArgumentException if the string is longer than four
   * characters.
   *
   * @see #convertFileType(int)
   */
  public static int convertFileType(String typeText)
  {
    if (typeText == null)
      return 0;

    // Longer than four characters cannot fit in 32 bits, so it is rejected. Shorter strings are
    // padded.
    if (typeText.length() > 4)
    {
      throw new IllegalArgumentException("Invalid string for Mac file "
        + "type: '" + typeText + "'");
    }

    // "????" is the wildcard type and maps to 0, mirroring convertFileType(int).
    if (typeText.equals("????"))
      return 0;

    // First try the MRJ interface.

    try
    {
      // MRJOSType is loaded reflectively because it exists only on MRJ. Any failure falls through
      // to the byte-packing path below.
      Class osType = Class.forName("com.apple.mrj.MRJOSType");
      Constructor ctor = osType.getDeclaredConstructor(
        new Class[] { String.class });
      Method get = osType.getDeclaredMethod("toInt", new Class[0]);

      Object ost = ctor.newInstance(new Object[] { typeText });
      Object result = get.invoke(ost, new Object[0]);

      if (result != null && (result instanceof Number))
        return ((Number) result).intValue();
    }
    catch (Throwable t)
    {
      // Ignore exceptions (like NCDFE).
    }

    // If MRJ not present, then pack the text bytes into a four-byte integer.
    byte data [] = null;

    try
    {
      data = typeText.getBytes("MacRoman");
    }
    catch (Throwable t)
    {
      // Ignore this, too (UnsupportedEncodingException)
    }

    // With no MacRoman encoding available, the result is 0, the same as the wildcard.
    if (data == null)
      return 0;

    int result = 0;

    // Strings shorter than four characters are padded with zero bytes at the low end, so "AB" and
    // "AB\0\0" pack to the same value.
    for (int ix = 0; ix < 4; ix++)
    {
      int val = 0;
      if (ix < data.length)
        val = data[ix];
      // Mask with 0xFF because Java bytes are signed. Without it, a high-ascii MacRoman byte such
      // as 0xA5 would sign-extend to 0xFFFFFFA5 and set bits in the bytes already shifted in.
      // Example: "AB" gives 0x41, 0x42, 0, 0, which packs big-endian to 0x41420000.
      result = (result << 8) | (val & 0xFF);
    }

    return result;
  }


  /**
   * Convert a 32 bit unsigned integer into the Macintosh file
   * type string it represents. This is the logical opposite of
   * the {@link #convertFileType(String)} method.
   *
   * <p>This routine uses the <code>toString</code> method of the MRJOSType
   * class.  If that class is not present, then a substitute implementation
   * is provided using MacRoman encoded text.</p>
   *
   * <p>If the value <code>0</code> is passed, then the string
   * <code>????</code> is returned, representing the wildcard
   * "any file type" bit pattern for the Macintosh platform.</p>
   *
   * @param typeInt 32 bit unsigned integer file type to be converted
   * to a string.
   *
   * @return String with the bytes mapped according to the MacRoman text
   * encoding.
   *
   * @see #convertFileType(String)
   */
  public static String convertFileType(int typeInt)
  {
    // 0 is the wildcard and returns "????" without consulting MRJ.
    if (typeInt == 0)
      return "????";

    // First try the MRJ interface.

    try
    {
      Class osType = Class.forName("com.apple.mrj.MRJOSType");
      Constructor ctor = osType.getDeclaredConstructor(
        new Class[] { Integer.TYPE });
      Method get = osType.getDeclaredMethod("toString", new Class[0]);

      Object ost = ctor.newInstance(new Object[] { new Integer(typeInt) });
      Object result = get.invoke(ost, new Object[0]);

      if (result != null)
        return result.toString();
    }
    catch (Throwable t)
    {
      // Ignore exceptions (like NCDFE).
    }

    // If MRJ not present, then try to build a string based on the bytes.
    byte data [] = new byte [4];
    int strLen = 0;

    // Bytes are filled from the low end. strLen starts counting only at the first nonzero byte, so
    // low-order zero bytes are dropped and any zero after that is kept. Example: 0x41420000 fills
    // {0x41,0x42,0,0}, giving strLen 2 and "AB". 0x00004142 gives strLen 4, keeping the two
    // leading zeros.
    for (int ix = 3; ix >= 0; ix--)
    {
      data[ix] = (byte) (typeInt & 0xFF);
      typeInt >>= 8;
      if ((strLen != 0) || (data[ix] != 0))
        strLen++;
    }

    String result;
    try
    {
      // Only the first strLen bytes are decoded. If MacRoman is unavailable, the wildcard text is
      // returned.
      result = new String(data, 0, strLen, "MacRoman");
    }
    catch (Throwable t)
    {
      result = "????";  // UnsupportedEncodingException
    }

    return result;
  }


  /**
   * Retrieve the Macintosh file type of a file, using either the
   * <code>com.apple.eio.FileManager</code> or the
   * <code>com.apple.mrj.MRJFileUtils</code> class, whichever is available.
   *
   * @param f File about which information is to be retrieved.
   *
   * @return Macintosh type code.
   *
   * @throws RuntimeException Thrown if the file type could not be retrieved.
   */
  protected String getFileType(File f)
  {
    String fType = null;

    // Try invoking getFileType with eio or MRJ, as appropriate
    try
    {
      if (usesEio)
      {
        // eio returns the type as a packed int. Converting it back to a four-character string lets
        // it be compared against macTypes.
        int t = ((Number) getFileType.invoke(null, new Object[] { f.toString() })).intValue();
        fType = convertFileType(t);
      }
      else
      {
        fType = getFileType.invoke(null, new Object[] { f }).toString();
      }
    }
    catch (InvocationTargetException ex)
    {
      if (PlatformDebug.GENERAL.show())
      {
        Debug.exception(this, "getMimeType", ex, true);
        // The wrapped target exception is logged separately, since the InvocationTargetException
        // trace alone does not show the cause.
        if (ex.getTargetException() instanceof Exception)
        {
          Debug.exception(this, "getMimeType",
            (Exception) ex.getTargetException(), true);
        }
      }

      // Every failure, including a null getFileType from an incomplete constructor, surfaces as a
      // RuntimeException.
      throw new RuntimeException("Error getting file type of " + f + ":\n" + ex.getTargetException());
    }
    catch (Throwable ex)
    {
      if (PlatformDebug.GENERAL.show())
      {
        Debug.exception(this, "getMimeType", ex, true);
      }

      throw new RuntimeException("Error getting file type of " + f + ":\n" + ex);
    }

    return fType;
  }


  /**
   * Callback method to process an About command coming from the
   * system menu.
   */
  public void handleAbout()
  {
    if (PlatformDebug.GENERAL.show())
      Debug.message(this, "handleAbout", "(MacCommonBase) processing About request.");

    if (application != null)
      application.doAbout();
  }


  /**
   * Callback method to process a Quit command coming from the system menu.
   */
  public void handleQuit()
  {
    if (PlatformDebug.GENERAL.show())
      Debug.message(this, "handleQuit", "(MacCommonBase) processing Quit request.");

    if (application != null)
    {
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          application.doExit();
        }
      });

      // doExit is queued through Debug.swingInvokeLater, not run inline. This exception is thrown
      // back to whatever invoked the handler after the exit is already queued, so it does not
      // cancel it.
      throw new IllegalStateException("User exit pending.");
    }
  }


  /**
   * Obtain a reference to the {@link MacCommonBase} object implementing
   * PlatformAPI methods for the Macintosh platform.
   *
   * @return Singleton instance of the platform-specific PlatformAPI object,
   * or <code>null</code> if the platform is not a Macintosh platform.
   */
  public static MacCommonBase getInstance()
  {
    PlatformAPI inst = Platform.getInstance();
    // Returns null whenever the platform object is not a MacCommonBase, so static helpers must
    // check for null.
    if (inst instanceof MacCommonBase)
      return (MacCommonBase) Platform.getInstance();
    else
      return null;
  }


  /**
   * Get an appropriate instance of the {@link CarbonLock} class for Macintosh
   * API synchronization. On non-Macintosh platforms <code>null</code> will be
   * returned.
   *
   * @return Lock class that generates Carbon-safe wrappers for use within a
   * Java VM instance on the Mac.
   */
  public static CarbonLock getCarbonLock()
  {
    MacCommonBase macPlat = MacCommonBase.getInstance();
    return (macPlat != null) ? macPlat.getCarbonLockInstance() : null;
  }


  /**
   * Get the Carbon lock instance for this Mac platform object. This method is
   * called by the {@link #getCarbonLock()} function.
   *
   * @return Instance of {@link CarbonLock} implementation for this platform
   * class.
   */
  protected abstract CarbonLock getCarbonLockInstance();


  //--public static abstract class-------------------------------------
  /**
   * This class defines the base functionality for running an arbitrary
   * operation. This base class provides basic provisions for return values
   * on synchronous calls.
   *
   */
  public abstract static class RunnableResult implements Runnable
  {
    /** Run the special Carbon operation [method required by Runnable interface] */
    public abstract void run();

    /**
     * Get the boolean result of the last operation. The default result is
     * <code>false</code>.
     */
    public boolean boolResult()
    {
      // These defaults are returned when a subclass does not override the matching accessor.
      return false;
    }

    /**
     * Get the integer result of the last operation. The default result is
     * <code>0</code>.
     */
    public int intResult()
    {
      return 0;
    }

    /**
     * Get the double result of the last operation. The default result is
     * <code>0.0</code>.
     */
    public double dblResult()
    {
      return 0.0;
    }

    /**
     * Get the string result of the last operation. The default result is the
     * empty string (<code>""</code>).
     */
    public String strResult()
    {
      return "";
    }

    /**
     * Get the object result of the last operation. The default result is
     * <code>null</code>.
     */
    public Object objResult()
    {
      return null;
    }
  }


  //--public static abstract class-------------------------------------
  /**
   * This abstract class defines methods that a particular platform
   * implementation must define in order to provide synchronized access to
   * Carbon API entry points. Appropriate methods for returning values for
   * simple types are provided in this base class.
   *
   */
  public abstract static class CarbonLock
  {
    /**
     * Run the special operation as a Carbon-safe action in the current VM.
     *
     * @param operation Macintosh Toolbox operation to be invoked.
     */
    public abstract void runCarbon(Runnable operation);


    /**
     * Run the special operation as a Carbon-safe action in the current VM and
     * retrieve the boolean result.
     *
     * @param operation Macintosh Toolbox operation to be invoked.
     *
     * @return The operation's boolean result.
     */
    public boolean runCarbonBool(RunnableResult operation)
    {
      // The result is read as soon as runCarbon returns. An implementation must finish the
      // operation before returning for this value to reflect it.
      runCarbon(operation);
      return operation.boolResult();
    }


    /**
     * Run the special operation as a Carbon-safe action in the current VM and
     * retrieve the integer result.
     *
     * @param operation Macintosh Toolbox operation to be invoked.
     *
     * @return The operation's <code>int</code> result.
     */
    public int runCarbonInt(RunnableResult operation)
    {
      runCarbon(operation);
      return operation.intResult();
    }


    /**
     * Run the special operation as a Carbon-safe action in the current VM and
     * retrieve the numeric result.
     *
     * @param operation Macintosh Toolbox operation to be invoked.
     *
     * @return The operation's <code>double</code> result.
     */
    public double runCarbonDbl(RunnableResult operation)
    {
      runCarbon(operation);
      return operation.dblResult();
    }


    /**
     * Run the special operation as a Carbon-safe action in the current VM and
     * retrieve string result.
     *
     * @param operation Macintosh Toolbox operation to be invoked.
     *
     * @return The operation's <code>String</code> result.
     */
    public String runCarbonStr(RunnableResult operation)
    {
      runCarbon(operation);
      return operation.strResult();
    }


    /**
     * Run the special operation as a Carbon-safe action in the current VM and
     * retrieve an object result.
     *
     * @param operation Macintosh Toolbox operation to be invoked.
     *
     * @return The operation's <code>Object</code> result.
     */
    public Object runCarbonObj(RunnableResult operation)
    {
      runCarbon(operation);
      return operation.objResult();
    }
  }

}
