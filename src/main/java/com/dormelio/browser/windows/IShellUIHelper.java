/*
 * Exposes a COM shell-helper interface to Java as native methods, such as AddFavorite,
 * AddDesktopComponent, ImportExportFavorites and the AutoComplete calls; each can throw
 * JComException. A wrapper is obtained in one of two ways. _ezjcomGetInstance returns it unbound,
 * and a caller in this package then binds it with __JComLoad. _ezjcomCoerceObject binds it at once
 * and rejects an object that lacks this interface. The native library is loaded when the class is
 * initialized.
 */
package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;
import ezjcom.JComVariant;

public class IShellUIHelper extends JComObject {
  static {
    System.loadLibrary("JShDocVw");
  }

  public native void ResetFirstBootMode() throws JComException;

  public native void ResetSafeMode() throws JComException;

  public native void RefreshOfflineDesktop() throws JComException;

  public native void AddFavorite(String url) throws JComException;

  /**
   * This overload adds a title variant to the one-argument form. Here and below, overloads differ
   * only in how many trailing arguments are passed.
   */
  public native void AddFavorite(String url, JComVariant varItemTitle) throws
                                                                       JComException;

  public native void AddChannel(String url) throws JComException;

  /**
   * The five overloads add varLeft, varTop, varWidth and varHeight one at a time, in that fixed
   * order. A caller therefore cannot pass a later argument without also passing the earlier ones.
   */
  public native void AddDesktopComponent(String url, String varItemOption) throws
                                                                               JComException;

  public native void AddDesktopComponent(String url, String varItemOption,
                                         JComVariant varLeft) throws JComException;

  public native void AddDesktopComponent(String url, String varItemOption,
                                         JComVariant varLeft, JComVariant varTop) throws
                                                                                   JComException;

  public native void AddDesktopComponent(String url, String varItemOption,
                                         JComVariant varLeft, JComVariant varTop,
                                         JComVariant varWidth) throws
                                                               JComException;

  public native void AddDesktopComponent(String url, String varItemOption,
                                         JComVariant varLeft, JComVariant varTop,
                                         JComVariant varWidth, JComVariant varHeight) throws
                                                                                        JComException;

  public native boolean IsSubscribed(String url) throws JComException;

  public native void NavigateAndFind(String url, String query,
                                     JComVariant varTargetFrame) throws
      JComException;

  public native void ImportExportFavorites(boolean import_p, String ImportExportPath) throws
                                                                                       JComException;

  public native void AutoCompleteSaveForm() throws JComException;

  public native void AutoCompleteSaveForm(JComVariant varForm) throws
                                                                     JComException;

  public native void AutoScan(String inputStr, String contentURL) throws JComException;

  public native void AutoScan(String inputStr, String contentURL, JComVariant vReserved) throws
                                                                                               JComException;

  public native void AutoCompleteAttach() throws JComException;

  public native void AutoCompleteAttach(JComVariant vReserved) throws
                                                                     JComException;

  public native JComVariant ShowBrowserUI(String bstrName, JComVariant pvarIn) throws
      JComException;

  /**
   * Yields a wrapper not bound to any COM object. Only _ezjcomGetInstance calls it, and binding
   * happens only through __JComLoad.
   */
  private IShellUIHelper() {
  }

  /**
   * Binds through __JComLoad. A false result becomes a ClassCastException rather than a
   * JComException, the same exception a failed Java cast throws.
   */
  private IShellUIHelper(JComObject coerceObj) throws JComException {
    if(!__JComLoad(coerceObj)) {
      throw new ClassCastException("Object/interface passed does not support \"IShellUIHelper\"");
    }
  }

  public static IShellUIHelper _ezjcomGetInstance() {
    return new IShellUIHelper();
  }

  public static IShellUIHelper _ezjcomCoerceObject(JComObject coerceObj) throws
      JComException {
    return new IShellUIHelper(coerceObj);
  }

  /**
   * Package-private so that classes in this package can bind an instance from _ezjcomGetInstance
   * to an existing object. Returns false when that object does not offer this interface.
   */
  native boolean __JComLoad(JComObject coerceObj) throws JComException;

}
