/*
 * Declares native methods of a COM browser interface: history moves, navigation, refresh and stop,
 * object accessors, window position and size, location, and busy state. IWebBrowserApp and
 * IWebBrowser2 declare this same set again instead of inheriting it, because all three extend
 * JComObject directly. A wrapper of one class therefore cannot be passed where another is
 * expected. Instances are created unbound, or coerced from another JComObject with a
 * ClassCastException when the interface is missing.
 */
package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;
import ezjcom.JComVariant;

public class IWebBrowser extends JComObject {
  static {
    System.loadLibrary("JShDocVw");
  }

  public native void GoBack() throws JComException;

  public native void GoForward() throws JComException;

  public native void GoHome() throws JComException;

  public native void GoSearch() throws JComException;

  public native void Navigate(String URL) throws JComException;

  /**
   * Flags, TargetFrameName, PostData and Headers are added one per overload, in that order. A
   * caller who wants Headers must also supply the three arguments before it.
   */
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

  /**
   * These four accessors return a plain JComObject. To call typed methods on the result, wrap it
   * with the matching class's _ezjcomCoerceObject.
   */
  public native JComObject getApplication() throws JComException;

  public native JComObject getParent() throws JComException;

  public native JComObject getContainer() throws JComException;

  public native JComObject getDocument() throws JComException;

  public native boolean getTopLevelContainer() throws JComException;

  public native String getType() throws JComException;

  /**
   * Position and size are plain ints, each with its own getter and setter, so moving and resizing
   * take separate native calls.
   */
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

  private IWebBrowser() {
  }

  /**
   * Fails with ClassCastException when the object does not offer this interface.
   */
  private IWebBrowser(JComObject coerceObj) throws JComException {
    if(!__JComLoad(coerceObj)) {
      throw new ClassCastException("Object/interface passed does not support \"IWebBrowser\"");
    }
  }

  public static IWebBrowser _ezjcomGetInstance() {
    return new IWebBrowser();
  }

  public static IWebBrowser _ezjcomCoerceObject(JComObject coerceObj) throws
      JComException {
    return new IWebBrowser(coerceObj);
  }

  native boolean __JComLoad(JComObject coerceObj) throws JComException;

}
