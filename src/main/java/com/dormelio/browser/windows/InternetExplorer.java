/*
 * Creates a COM browser object and exposes two interface wrappers bound to it. The constructor
 * first asks native code to create the object, passing the find flag. __JComInitialize then binds
 * one IWebBrowserApp and one IWebBrowser2 wrapper to this object, and the getters return those
 * same two wrappers. Listeners for the two event interfaces are registered on this object itself,
 * not on the wrappers.
 */
package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;

public class InternetExplorer extends JComObject {
  /**
   * Both fields are null until __JComInitialize assigns them. The constructors call it, so once a
   * constructor returns, both are set.
   */
  IWebBrowserApp _intfIWebBrowserApp;
  IWebBrowser2 _intfIWebBrowser2;

  static {
    System.loadLibrary("JShDocVw");
  }

  public IWebBrowserApp getIWebBrowserApp() {
    return _intfIWebBrowserApp;
  }
  public IWebBrowser2 getIWebBrowser2() {
    return _intfIWebBrowser2;
  }

  /**
   * Each add/remove pair hands the listener to JComObject's shared registration methods; the
   * overloads only fix which listener type is accepted.
   */
  public void addJComEventListener(DWebBrowserEvents jlistener) throws JComException {
    _JComAddEventListener(jlistener);
  }
  public void removeJComEventListener(DWebBrowserEvents jlistener) throws JComException {
    _JComRemoveEventListener(jlistener);
  }
  public void addJComEventListener(DWebBrowserEvents2 jlistener) throws JComException {
    _JComAddEventListener(jlistener);
  }
  public void removeJComEventListener(DWebBrowserEvents2 jlistener) throws JComException {
    _JComRemoveEventListener(jlistener);
  }

  public InternetExplorer()
      throws JComException {
    // Passes find as false.
    this(false);
  }

  public InternetExplorer(boolean find) throws JComException {
    if(!__JComCreateObject(find)) {
      throw new JComException("Object creation failed for COM object \"InternetExplorer\"");
    }
    // Runs only after creation succeeds, because the interfaces are looked up on the created
    // object.
    __JComInitialize();
  }

  /**
   * Public, so it can be called again, and each call replaces both wrappers with newly bound ones.
   * If IWebBrowserApp is missing, it throws before IWebBrowser2 is tried, which leaves
   * _intfIWebBrowser2 unchanged.
   */
  public void __JComInitialize() throws JComException {
    _intfIWebBrowserApp = IWebBrowserApp._ezjcomGetInstance();
    if(!_intfIWebBrowserApp.__JComLoad(this)) {
      throw new JComException("COM Interface \"IWebBrowserApp\" was not found for COM object \"InternetExplorer\"");
    }
    _intfIWebBrowser2 = IWebBrowser2._ezjcomGetInstance();
    if(!_intfIWebBrowser2.__JComLoad(this)) {
      throw new JComException("COM Interface \"IWebBrowser2\" was not found for COM object \"InternetExplorer\"");
    }
  }

  private native boolean __JComCreateObject(boolean find) throws JComException;

}
