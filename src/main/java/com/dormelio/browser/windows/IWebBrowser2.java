/*
 * Declares native methods for the broadest browser COM interface in this package. It has
 * everything IWebBrowserApp offers plus Navigate2, command status and execution, browser bars,
 * ready state, and flags for offline, silent, registration, theater mode, address bar and
 * resizing. Command calls take OLECMDID and OLECMDEXECOPT objects, and QueryStatusWB returns an
 * OLECMDF, so enumerated values cross the boundary as wrapper objects rather than ints.
 * InternetExplorer binds one instance of this class to its COM object when it is constructed and
 * hands it out through getIWebBrowser2; other instances come from _ezjcomCoerceObject.
 */
package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;
import ezjcom.JComVariant;

public class IWebBrowser2 extends JComObject {
  static {
    // Every wrapper class loads the same library. System.loadLibrary ignores a repeat request for
    // a library already loaded by the same class loader, so doing it again here costs nothing.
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

  public native void Quit() throws JComException;

  /**
   * pcx and pcy are int arrays, which lets native code write values back into them for the caller
   * to read.
   */
  public native void ClientToWindow(int[] pcx, int[] pcy) throws JComException;

  /**
   * PutProperty and GetProperty pair up by property name. The value travels as a JComVariant, so
   * it is not limited to one Java type.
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
   * ToolBar is an int while the other bars are booleans, so setToolBar accepts more than an on/off
   * value.
   */
  public native int getToolBar() throws JComException;

  public native void setToolBar(int Value) throws JComException;

  public native boolean getMenuBar() throws JComException;

  public native void setMenuBar(boolean Value) throws JComException;

  public native boolean getFullScreen() throws JComException;

  public native void setFullScreen(boolean pbFullScreen) throws JComException;

  /**
   * Unlike Navigate, the URL here is a JComVariant rather than a String. The overloads add Flags,
   * TargetFrameName, PostData and Headers in that order.
   */
  public native void Navigate2(JComVariant URL) throws JComException;

  public native void Navigate2(JComVariant URL, JComVariant Flags) throws
      JComException;

  public native void Navigate2(JComVariant URL, JComVariant Flags,
                               JComVariant TargetFrameName) throws
      JComException;

  public native void Navigate2(JComVariant URL, JComVariant Flags,
                               JComVariant TargetFrameName,
                               JComVariant PostData) throws JComException;

  public native void Navigate2(JComVariant URL, JComVariant Flags,
                               JComVariant TargetFrameName, JComVariant PostData,
                               JComVariant Headers) throws JComException;

  /**
   * Compare the returned OLECMDF with equals or getEnumeratedIntValue, not ==. Two OLECMDF objects
   * with the same value need not be the same instance.
   */
  public native OLECMDF QueryStatusWB(OLECMDID cmdID) throws JComException;

  /**
   * The shorter ExecWB overloads pass no output array, so a caller who needs a result back must
   * use the four-argument form.
   */
  public native void ExecWB(OLECMDID cmdID, OLECMDEXECOPT cmdexecopt) throws
      JComException;

  public native void ExecWB(OLECMDID cmdID, OLECMDEXECOPT cmdexecopt,
                            JComVariant pvaIn) throws JComException;

  /**
   * pvaOut is an array of variants, which lets a result be written back into it.
   */
  public native void ExecWB(OLECMDID cmdID, OLECMDEXECOPT cmdexecopt,
                            JComVariant pvaIn,
                            JComVariant[] pvaOut) throws JComException;

  public native void ShowBrowserBar(JComVariant pvaClsid) throws JComException;

  /**
   * pvarShow and then pvarSize are added one per overload after pvaClsid.
   */
  public native void ShowBrowserBar(JComVariant pvaClsid,
                                    JComVariant pvarShow) throws JComException;

  public native void ShowBrowserBar(JComVariant pvaClsid, JComVariant pvarShow,
                                    JComVariant pvarSize) throws JComException;

  /**
   * Returns a tagREADYSTATE wrapper object rather than an int.
   */
  public native tagREADYSTATE getReadyState() throws JComException;

  public native boolean getOffline() throws JComException;

  public native void setOffline(boolean pbOffline) throws JComException;

  public native boolean getSilent() throws JComException;

  public native void setSilent(boolean pbSilent) throws JComException;

  public native boolean getRegisterAsBrowser() throws JComException;

  public native void setRegisterAsBrowser(boolean pbRegister) throws
      JComException;

  public native boolean getRegisterAsDropTarget() throws JComException;

  public native void setRegisterAsDropTarget(boolean pbRegister) throws
      JComException;

  public native boolean getTheaterMode() throws JComException;

  public native void setTheaterMode(boolean pbRegister) throws JComException;

  public native boolean getAddressBar() throws JComException;

  public native void setAddressBar(boolean Value) throws JComException;

  public native boolean getResizable() throws JComException;

  public native void setResizable(boolean Value) throws JComException;

  private IWebBrowser2() {
  }

  /**
   * Throws ClassCastException when the object does not offer this interface.
   */
  private IWebBrowser2(JComObject coerceObj) throws JComException {
    if(!__JComLoad(coerceObj)) {
      throw new ClassCastException("Object/interface passed does not support \"IWebBrowser2\"");
    }
  }

  public static IWebBrowser2 _ezjcomGetInstance() {
    return new IWebBrowser2();
  }

  public static IWebBrowser2 _ezjcomCoerceObject(JComObject coerceObj) throws
      JComException {
    return new IWebBrowser2(coerceObj);
  }

  /**
   * Package-private because InternetExplorer.__JComInitialize calls it directly on the instance it
   * got from _ezjcomGetInstance.
   */
  native boolean __JComLoad(JComObject coerceObj) throws JComException;

}
