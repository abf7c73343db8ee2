package com.dormelio.groupware.appshare.module;

import javax.swing.Icon;

/**
 * A specification of information for a running application which may have
 * zero or more windows for sharing or selection.
 */
public interface ApplicationWindows
{
  /**
   * Get the name of the application.  Beware that this may be something
   * other than the image title, or window title.
   *
   * @return the application name
   */
  public abstract String getAppName();

  /**
   * Get the number of windows associated with the application.  The returned
   * value is always 0 or greater.
   *
   * @return the window count
   */
  public abstract int getWindowCount();

  /**
   * Get the title of the specified window.  There is no meaningful result
   * for an application with no windows.
   *
   * @param which the index of the window for which the title is desired
   *              ranging in 0..windowCount - 1
   *
   * @return the title of the specified window
   */
  public abstract String getWindowTitle(int which);

  /**
   * Get the icon of the specified window.  There is no meaningful result
   * for an application with no windows.  Some application environments do
   * not have per-window icons; those always return {@code null}.
   *
   * @param which the index of the window for which the icon is desired
   *              ranging in 0..windowCount - 1
   *
   * @return the icon of the specified window
   */
  public abstract Icon getWindowIcon(int which);

  /**
   * Get a list of all titles of all windows associated with this process.
   * Each member string of the result is never {@code null}.
   *
   * @return a non-{@code null} array of the titles of all windows associated
   *         with the process
   */
  public abstract String[] getWindowTitles();

  /**
   * Get the unique key associated with the application.  The return value
   * is subject to equality checks and can be used to identify this
   * application as distinct from all others.  The returned value is never
   * {@code null}.
   *
   * @return the unique key for the application, never {@code null}
   */
  public abstract Object getKey();

  /**
   * Get the icon for the application.  WARNING:  This may return
   * {@code null}.  Some platforms may associate the process icon with the
   * application, and some may reflect an icon related to the program
   * generating the windows (e.g. Mac Classic).
   *
   * @return the icon of the application, or {@code null}.
   */
  public abstract Icon getAppIcon();
}
