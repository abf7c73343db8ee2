package com.dormelio.groupware.video.module.windows;

import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.module.VideoBean;
import com.dormelio.groupware.video.module.VideoSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;

/**
 * This class provides a Java interface to the native interface library.
 */
public class WinVideo implements VideoSupport {
////////////////////////////////////////////////////////////////////////////////
//                                CONSTANTS
////////////////////////////////////////////////////////////////////////////////

  private static final String LIB_NAME = "WinVideo";

  /** Title to use for the separate video module window when there is one. */
  private static final String OTHER_TITLE = "_!@#$ SEPARATE-VIDEO+WINDOW";

////////////////////////////////////////////////////////////////////////////////
//                               CLASS METHODS
//                            (the JNI methods!)
////////////////////////////////////////////////////////////////////////////////

  static {
    System.loadLibrary(LIB_NAME);
    Debug.message("Loaded native library " + LIB_NAME + ", version "
                  + nativeGetVersion());
  }

  private static native void nativeClose();

  private static native void nativeConnect(String sourceDesc);

  private static native void nativeDisconnect();

  private static native String[] nativeEnumerate();

  private static native String nativeGetVersion();

  private static native boolean nativeHavePropsDialog();

  private static native void nativeOpen(int frameWidth, int frameHeight,
                                        int maxFrameRate);

  private static native void nativeRead(int[] pixels);

  private static native void nativeSetDebug(boolean enable);

  private static native void nativeSetVideoWindow(String title);

  private static native void nativeShowPropsDialog(int x, int y, int width,
                                                   int height);

////////////////////////////////////////////////////////////////////////////////
//                               GLOBAL FIELDS
////////////////////////////////////////////////////////////////////////////////

  /** If false, display video in the VideoView */
  private boolean useOtherWindow = !VideoDebug.NO_WINDOW_SEPARATION.isEnabled();
  /** Empty JFrame registered as the video window for non-debug mode */
  private JFrame other = new JFrame(OTHER_TITLE);
  /** The bean we're a guest resident of */
  private VideoBean bean = null;
  /** The source we're currently connected to (or null, if none) */
  private String source = null;
  /** Whether we're currently open */
  private boolean isOpen = false;

////////////////////////////////////////////////////////////////////////////////
//                               CONSTRUCTORS
////////////////////////////////////////////////////////////////////////////////

  public WinVideo() {

    VideoDebug.NO_WINDOW_SEPARATION.addPropertyChangeListener
            (new PropertyChangeListener() {
              public void propertyChange(PropertyChangeEvent e) {
                // While open, a change to the separation setting is ignored here; close() applies
                // it afterwards.
                if (!isOpen)
                  updateWindowSeparation();
              }
            });
  }

////////////////////////////////////////////////////////////////////////////////
//                              INTERFACE METHODS
////////////////////////////////////////////////////////////////////////////////

  public void close() {
    nativeClose();
    // useOtherWindow should be the inverse of the setting. Equality below means the setting
    // changed while open and the listener skipped it.
    isOpen = false;

        /*
         * If the window separation setting changed while we were open,
         * apply it now
         */
    if (VideoDebug.NO_WINDOW_SEPARATION.isEnabled() == useOtherWindow)
      updateWindowSeparation();
  }

  public void connect(String sourceDesc) {
    // source is recorded before connecting, so changeVideoWindow() can reconnect to it. If
    // nativeConnect throws, source remains set.
    source = sourceDesc;
    nativeConnect(sourceDesc);
  }

  public void disconnect() {
    nativeDisconnect();
    source = null;
  }

  public String[] enumerate() {
    return nativeEnumerate();
  }

  public String getDisplayName(String sourceDesc) {
    // The descriptor itself is the display name, so null gives null.
    return sourceDesc;
  }

  public boolean havePropsDialog() {
    return nativeHavePropsDialog();
  }

  public void open(int frameWidth, int frameHeight, int maxFrameRate) {
    nativeOpen(frameWidth, frameHeight, maxFrameRate);
    isOpen = true;
  }

  public void read(int[] pixels) {
    nativeRead(pixels);
  }

  public void loadPreferences(String prefix, Preferences preferences) {
  }

  public void savePreferences(String prefix, Preferences preferences) {
  }

  public void setBean(VideoBean bean) {

    try {
      this.bean = bean;

      // show the separate window once before using it

      other.setVisible(true);
      // Hidden straight away, so the separate window is never left on screen.
      other.setVisible(false);

      // choose the video window to register with the native library

      String title;
      if (useOtherWindow)
        title = other.getTitle();
      else
        title = bean.getVWTitle();
      // A null title skips registration, leaving the native video window unset.
      if (title != null)
        nativeSetVideoWindow(title);
    } catch (Throwable t) {
      // Any failure, such as a null bean when the video view is used, is logged rather than
      // thrown, and the native video window is then left unset.
      Debug.exception(this, "setBean", t, false);
    }
  }

  public void setDebug(boolean enable) {
    nativeSetDebug(enable);
  }

  public void showPropsDialog(Component videoPane) {

    // position the props window over the video (debug or not)

    Point pos = videoPane.getLocationOnScreen();
    Dimension size = videoPane.getSize();

    // explicitly set the video window to generate preview

    if (useOtherWindow) {
      // This needs setBean() to have been called; the bean is locked while its title is read and
      // the window is swapped.
      synchronized (bean) {
        changeVideoWindow(bean.getVWTitle());
      }
    }

    nativeShowPropsDialog(pos.x, pos.y, size.width, size.height);

    // explicitly set the video window back to the separate window

    if (useOtherWindow)
      changeVideoWindow(other.getTitle());
  }

////////////////////////////////////////////////////////////////////////////////
//                               PRIVATE METHODS
////////////////////////////////////////////////////////////////////////////////

  /**
   * Changes the current native library video window, reconnecting if
   * needed.
   *
   * @param title the non-null title of the new video window
   */
  private void changeVideoWindow(String title) {
    // The native connection is dropped and restored around the window change, but only when a
    // source is connected.
    if (source != null)
      nativeDisconnect();
    nativeSetVideoWindow(title);
    if (source != null)
      nativeConnect(source);
  }

  /**
   * Changes the current native library video window, reconnecting if
   * needed, and change the mapping of 'useOtherWindow' to match the debug
   * property for window separation.
   */
  private void updateWindowSeparation() {

    // useOtherWindow is kept as the inverse of this setting.
    if (VideoDebug.NO_WINDOW_SEPARATION.isEnabled()) {
      useOtherWindow = false;
      synchronized (bean) {
        changeVideoWindow(bean.getVWTitle());
      }
    } else {
      useOtherWindow = true;
      changeVideoWindow(other.getTitle());
    }
  }

}
