package com.dormelio.groupware.appshare.module.macosx;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.module.ApplicationWindows;
import com.dormelio.platform.Platform;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.Icon;

/**
 * Information about a specific Mac OS/X application found by a window
 * query.
 *
 * <p>Each object represents a process and all its associated windows.  Windows
 * are described by title; Classic windows are kept as files.</p>
 */
public final class MacXAppInfo implements ApplicationWindows
{
  /**
   * The path used for a Classic application when no path is given.
   */
  private static final String CLASSIC_PATH =
    "/System/Library/CoreServices/Classic Startup.app"; //$NON-NLS-1$

  /**
   * Exact titles of Classic windows that are never listed.
   */
  private static final String[] SUPPRESS_CLASSIC = new String[]
  {
    "/ClassicAuxInput",           //$NON-NLS-1$
    "/System Folder/Classic",     //$NON-NLS-1$
    "/System Folder/Classic Support",             //$NON-NLS-1$
    "/System Folder/Classic Support UI" //$NON-NLS-1$
  };

  private static final String JAVA_HOME =
    "/System/Library/Frameworks/JavaVM.framework"; //$NON-NLS-1$

  /**
   * Looked up once when the class loads and shared by every Java process entry.
   */
  private static final Icon JAVA_ICON = getJavaIcon();

  private final long psn;
  private final Long key;
  private final String name;
  private String path;
  /**
   * Holds String titles for normal applications and File objects for Classic ones; every accessor
   * casts according to the classic flag.
   */
  private final ArrayList windows = new ArrayList();
  private Icon icon;
  private final boolean classic;


  MacXAppInfo(long p, String nm, String pth, boolean isClassic)
  {
    this.psn = p;
    this.key = new Long(psn);
    this.name = nm;
    // A Classic application without a path gets the Classic startup path so it can still get a
    // file icon.
    if ((pth == null) && isClassic)
      this.path = CLASSIC_PATH;
    else
      this.path = pth;
    this.classic = isClassic;

    // Java launcher and framework paths share the Java icon rather than the launcher's own file
    // icon; a null path leaves the icon null.
    if (this.path != null) {
      if (this.path.startsWith("/usr/bin/java") || //$NON-NLS-1$
        this.path.startsWith(JAVA_HOME)) {
        this.icon = JAVA_ICON;
      }
      else {
        this.icon = getFileIcon(this.path);
      }
    }
  }

  /**
   * Add a window title to the internal list of windows.
   *
   * @param title the title of the window
   */
  void addWindow(String title)
  {
    // Null and empty titles are dropped so getWindowTitles never yields a null element.
    if (title == null)
      return;
    if (title.length() == 0)
      return;

    if (!classic)
      windows.add(title);
    else {
      // certain Classic windows are left out of the list of titles
      for (int ix = 0; ix < SUPPRESS_CLASSIC.length; ix++) {
        if (SUPPRESS_CLASSIC[ix].equals(title))
          return;
      }

      // Classic titles are treated as file paths; a title naming no existing file is dropped.
      File f = new File(title);
      if (f.exists())
        windows.add(f);
    }
  }

  /**
   * Get the name of the application.
   *
   * @return the name of the application
   *
   * @see ApplicationWindows#getAppName()
   */
  public String getAppName()
  {
    return name;
  }

  /**
   * Get the number of windows in this application.
   *
   * @return the number of windows in this application
   *
   * @see ApplicationWindows#getWindowCount()
   */
  public int getWindowCount()
  {
    return windows.size();
  }

  /**
   * Get the title of the specified window in this application.
   *
   * @param which the index of the window in the application ranging 0..number
   *              of windows - 1
   *
   * @return the title of the specified window in this application
   *
   * @see ApplicationWindows#getWindowTitle(int)
   */
  public String getWindowTitle(int which)
  {
    // The index must be within 0..count-1; outside it the list throws IndexOutOfBoundsException.
    if (classic)
      return ((File)windows.get(which)).getName();
    else
      return (String)windows.get(which);
  }

  /**
   * Get the icon of the specified window in this application.
   *
   * @param which the index of the window in the application ranging 0..number
   *              of windows - 1
   *
   * @return the icon of the specified window or <code>null</code>
   *
   * @see ApplicationWindows#getWindowIcon(int)
   */
  public Icon getWindowIcon(int which)
  {
    if (!classic) {
      // standard applications do not have a per-window icon
      return null;
    }
    else {
      // Classic windows use the file icon of the window's file
      return Platform.getFileIcon((File)windows.get(which));
    }
  }

  /**
   * Get the list of window titles associated with the application.
   *
   * @return an array, possibly 0 length, containing all window titles (in the
   *         order the windows were added); each
   *         element of the array is also never <code>null</code>
   *
   * @see ApplicationWindows#getWindowTitles()
   */
  public String[] getWindowTitles()
  {
    // Sized to the list so toArray fills this array in place rather than allocating another.
    String[] result = new String[windows.size()];
    if (!classic)
      return (String[])windows.toArray(result);
    else {
      // Classic windows are stored as files; use their names as titles
      for (int ix = 0; ix < result.length; ix++)
        result[ix] = getWindowTitle(ix);
      return result;
    }
  }

  /**
   * Get the application key of this application.
   *
   * @return the application key
   *
   * @see ApplicationWindows#getKey()
   */
  public Object getKey()
  {
    return key;
  }

  /**
   * Get the icon of this application.
   *
   * @return the icon of the application or <code>null</code>
   *
   * @see ApplicationWindows#getAppIcon()
   */
  public Icon getAppIcon()
  {
    return icon;
  }

  /**
   * Get the process serial number (PSN) of the application.
   *
   * @return the process serial number
   */
  public long getProcessSerial()
  {
    return psn;
  }

  /**
   * Get the name of the application.
   *
   * @return the name of the application
   */
  public String getName()
  {
    return name;
  }

  /**
   * Indicates whether the application is a Classic application.
   *
   * @return <code>true</code> if the application is a Classic application
   */
  public boolean isClassic()
  {
    return classic;
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append(name);
    // A window title is shown only for a single-window application and only when it is not blank,
    // e.g. Mail 'Inbox'.
    if (windows.size() == 1) {
      String title = getWindowTitle(0);
      if (title.trim().length() > 0) {
        result.append(" '").append(title).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    // The serial in hex and the path are added only for host debugging; e.g. serial 0x2000f prints
    // as #2000f.
    if (AppShareDebug.HOST.show()) {
      result.append(" #").append(Long.toHexString(psn)).append(" ") //$NON-NLS-1$ //$NON-NLS-2$
        .append(path);
    }
    return result.toString();
  }

  public boolean equals(Object other)
  {
    if (other == null)
      return false;
    if (other == this)
      return true;
    if (!(other instanceof MacXAppInfo))
      return false;
    MacXAppInfo otherApp = (MacXAppInfo)other;
    // Equality needs the same serial and the same windows in the same order, so a process whose
    // window list changed is a different entry.
    if (otherApp.psn != psn)
      return false;
    if (!otherApp.windows.equals(windows))
      return false;
    return true;
  }

  public int hashCode()
  {
    // Folds the 64-bit serial into 32 bits, e.g. 0x0000000100000002 gives 1 ^ 2 = 3. Only the
    // serial is used, and equal objects always share it, so they hash alike.
    int lo = (int)psn;
    int hi = (int)(psn >> 32);
    return (lo ^ hi);
  }

  private static Icon getFileIcon(String file)
  {
    if (file == null)
      return null;
    else
      return Platform.getFileIcon(new File(file));
  }

  private static Icon getJavaIcon()
  {
    // Tries the class path, then the boot class path, then a fixed classes.jar, taking the first
    // .jar with an icon.
    String classpath = System.getProperty("java.class.path"); //$NON-NLS-1$
    if (classpath == null)
      classpath = System.getProperty("sun.boot.class.path"); //$NON-NLS-1$
    if (classpath == null)
      classpath = "/System/Library/Frameworks/JavaVM.framework/Classes/classes.jar"; //$NON-NLS-1$

    // Entries are colon-separated; non-jar entries such as directories are skipped.
    StringTokenizer parser = new StringTokenizer(classpath, ":"); //$NON-NLS-1$
    while (parser.hasMoreTokens()) {
      String token = parser.nextToken();
      if (token.endsWith(".jar")) { //$NON-NLS-1$
        Icon result = getFileIcon(token);
        if (result != null)
          return result;
      }
    }

    // Last fallback; this may still return null, leaving Java processes without an icon.
    return getFileIcon("/System/Library/Frameworks/JavaVM.framework/Classes/dt.jar"); //$NON-NLS-1$
  }
}
