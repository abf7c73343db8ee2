/*
 * Declares native methods for a browser application COM interface. It includes all of
 * IWebBrowser's navigation, refresh, accessor, geometry and location methods. It adds Quit,
 * ClientToWindow, named property access, name, handle and path queries, and visibility of the
 * window, status bar, toolbar, menu bar and full-screen mode. IWebBrowser2 declares this whole set
 * again and more. InternetExplorer binds an instance to its COM object and exposes it through
 * getIWebBrowserApp; any other JComObject can be wrapped with _ezjcomCoerceObject.
 */
package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;
import ezjcom.JComVariant;

public class IWebBrowserApp extends JComObject {
  static {
    System.loadLibrary("JShDocVw");
  }

  public native void GoBack() throws JComException;

  public native void GoForward() throws JComException;

  public native void GoHome() throws JComException;

  public native void GoSearch() throws JComException;

  public native void Navigate(String URL) throws JComException;

  public native void Navigate(String URL, JComVariant Flags) throws
      JComException;

  public native void Navigate(String URL, JComVariant Flags,
                              JComVariant TargetFrameName) throws JComException;

  public native void Navigate(String URL, JComVariant Flags,
                              JComVariant TargetFrameName,
                              JComVariant PostData) throws JComException;

  public native void Navigate(String URL, JComVariant Flags,
                              JComVariant TargetFrameName, JComVariant PostData,
                              JComVariant Headers) throws JComException;

  public native void Refresh() throws JComException;

  public native void Refresh2() throws JComException;

  public native void Refresh2(JComVariant Level) throws JComException;

  public native void Stop() throws JComException;

  public native JComObject getApplication() throws JComException;

  public native JComObject getParent() throws JComException;

  public native JComObject getContainer() throws JComException;

  public native JComObject getDocument() throws JComException;

  public native boolean getTopLevelContainer() throws JComException;

  public native String getType() throws JComException;

  public native int getLeft() throws JComException;

  public native void setLeft(int pl) throws JComException;

  public native int getTop() throws JComException;

  public native void setTop(int pl) throws JComException;

  public native int getWidth() throws JComException;

  public native void setWidth(int pl) throws JComException;

  public native int getHeight() throws JComException;

  public native void setHeight(int pl) throws JComException;

  public native String getLocationName() throws JComException;

  public native String getLocationURL() throws JComException;

  public native boolean getBusy() throws JComException;

  /**
   * From Quit down to setFullScreen are the methods this class adds over IWebBrowser.
   */
  public native void Quit() throws JComException;

  /**
   * Both sizes are passed as int arrays so that native code can write values back into them.
   */
  public native void ClientToWindow(int[] pcx, int[] pcy) throws JComException;

  /**
   * The value goes in as a JComVariant under a string name; GetProperty reads it back by the same
   * name.
   */
  public native void PutProperty(String Property, JComVariant vtValue) throws
      JComException;

  public native JComVariant GetProperty(String Property) throws JComException;

  public native String getName() throws JComException;

  public native int getHWND() throws JComException;

  public native String getFullName() throws JComException;

  public native String getPath() throws JComException;

  public native boolean getVisible() throws JComException;

  public native void setVisible(boolean pBool) throws JComException;

  public native boolean getStatusBar() throws JComException;

  public native void setStatusBar(boolean pBool) throws JComException;

  public native String getStatusText() throws JComException;

  public native void setStatusText(String StatusText) throws JComException;

  /**
   * ToolBar is an int, unlike the boolean bar flags around it.
   */
  public native int getToolBar() throws JComException;

  public native void setToolBar(int Value) throws JComException;

  public native boolean getMenuBar() throws JComException;

  public native void setMenuBar(boolean Value) throws JComException;

  public native boolean getFullScreen() throws JComException;

  public native void setFullScreen(boolean pbFullScreen) throws JComException;

  /**
   * Creates an unbound instance. InternetExplorer.__JComInitialize binds one by passing itself to
   * __JComLoad.
   */
  private IWebBrowserApp() {
  }

  /**
   * Throws ClassCastException rather than JComException when binding fails.
   */
  private IWebBrowserApp(JComObject coerceObj) throws JComException {
    if(!__JComLoad(coerceObj)) {
      throw new ClassCastException("Object/interface passed does not support \"IWebBrowserApp\"");
    }
  }

  public static IWebBrowserApp _ezjcomGetInstance() {
    return new IWebBrowserApp();
  }

  public static IWebBrowserApp _ezjcomCoerceObject(JComObject coerceObj) throws
      JComException {
    return new IWebBrowserApp(coerceObj);
  }

  /**
   * Package-private because InternetExplorer calls it directly on the instance it gets from
   * _ezjcomGetInstance.
   */
  native boolean __JComLoad(JComObject coerceObj) throws JComException;

}
