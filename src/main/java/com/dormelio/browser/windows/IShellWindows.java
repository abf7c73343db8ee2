/*
 * Wraps a COM window-collection interface as native methods. They count and fetch items,
 * enumerate, register and revoke entries by an int cookie, and forward navigation, activation and
 * creation notices for a cookie. Instances come unbound from _ezjcomGetInstance, or bound from
 * _ezjcomCoerceObject, which throws ClassCastException if the interface is missing.
 */
package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComIterator;
import ezjcom.JComObject;
import ezjcom.JComVariant;

public class IShellWindows extends JComObject {
  static {
    System.loadLibrary("JShDocVw");
  }

  public native int getCount() throws JComException;

  public native JComObject Item() throws JComException;

  public native JComObject Item(JComVariant index) throws JComException;

  public native void ezjcomEnumerator(JComIterator ppunk) throws JComException;

  /**
   * plCookie here, and pHWND in FindWindowSW, are int arrays rather than ints. That lets native
   * code write a value back into them for the caller to read.
   */
  public native void Register(JComObject pid, int hwnd, int swClass,
                              int[] plCookie) throws JComException;

  public native void RegisterPending(int lThreadId, JComVariant pvarloc,
                                     JComVariant pvarlocRoot, int dispidSink,
                                     int[] plCookie) throws JComException;

  public native void Revoke(int lCookie) throws JComException;

  public native void OnNavigate(int lCookie, JComVariant pvarloc) throws
      JComException;

  public native void OnActivated(int lCookie, boolean fActive) throws
      JComException;

  public native JComObject FindWindowSW(JComVariant pvarloc,
                                        JComVariant pvarlocRoot, int swClass,
                                        int[] pHWND, int swfwOptions) throws
      JComException;

  public native void OnCreated(int lCookie, JComObject punk) throws
      JComException;

  public native void ProcessAttachDetach(boolean fAttach) throws JComException;

  private IShellWindows() {
  }

  /**
   * An object lacking this interface is reported as a ClassCastException, not a JComException.
   */
  private IShellWindows(JComObject coerceObj) throws JComException {
    if(!__JComLoad(coerceObj)) {
      throw new ClassCastException("Object/interface passed does not support \"IShellWindows\"");
    }
  }

  public static IShellWindows _ezjcomGetInstance() {
    return new IShellWindows();
  }

  public static IShellWindows _ezjcomCoerceObject(JComObject coerceObj) throws
      JComException {
    return new IShellWindows(coerceObj);
  }

  native boolean __JComLoad(JComObject coerceObj) throws JComException;

}
