/*
 * Java wrapper for a COM/ActiveX browser object whose native side lives in the JShDocVw library,
 * which is loaded when the class is first initialized. Construction first asks native code to
 * create the object, or with GetExisting to attach to one, and then __JComInitialize binds the
 * IWebBrowser and IWebBrowser2 interface wrappers to it and finishes ActiveX setup. If either step
 * fails, a JComException is thrown. The getters hand out those bound wrappers, and the listener
 * methods register or remove DWebBrowserEvents and DWebBrowserEvents2 callbacks through the base
 * class.
 */
package com.dormelio.browser.windows;

import ezjcom.JComActiveXContainer;
import ezjcom.JComActiveXObject;
import ezjcom.JComException;

public   class WebBrowser_V1 extends JComActiveXObject 
 
{
    IWebBrowser _intfIWebBrowser;
    IWebBrowser2 _intfIWebBrowser2;
    
    
    static
    {
        System.loadLibrary("JShDocVw");
    }
    
 public IWebBrowser getIWebBrowser() 
 {
   return _intfIWebBrowser;
 }
 
 public IWebBrowser2 getIWebBrowser2() 
 {
   return _intfIWebBrowser2;
 }
 
     public void addJComEventListener(DWebBrowserEvents listener) 
   throws JComException
  {
  _JComAddEventListener(listener);
  }

        public void removeJComEventListener(DWebBrowserEvents listener) 
    throws JComException
  {
  _JComRemoveEventListener(listener);
  }

     public void addJComEventListener(DWebBrowserEvents2 listener) 
   throws JComException
  {
  _JComAddEventListener(listener);
  }

        public void removeJComEventListener(DWebBrowserEvents2 listener) 
    throws JComException
  {
  _JComRemoveEventListener(listener);
  }

   
 
 
  public  WebBrowser_V1()
   throws JComException
  {
   // The no-argument form passes false, so the native call is asked to create the object rather
   // than attach to an existing one.
   this(false);
  }
  
  public  WebBrowser_V1(boolean GetExisting)
   throws JComException
  {
   if(!__JComCreateObject(GetExisting)) {
 throw new JComException("Object creation failed for COM object \"WebBrowser_V1\"");
  }
  __JComInitialize();
 }
 
 public void __JComInitialize()
  throws JComException
  {
  _intfIWebBrowser = IWebBrowser._ezjcomGetInstance();
  // __JComLoad reports a missing interface by returning false, which is turned into an exception
  // that names the interface.
  if(!_intfIWebBrowser.__JComLoad(this)) {
   throw new JComException("COM Interface \"IWebBrowser\" was not found for COM object \"WebBrowser_V1\"");
  }
  _intfIWebBrowser2 = IWebBrowser2._ezjcomGetInstance();
  if(!_intfIWebBrowser2.__JComLoad(this)) {
   throw new JComException("COM Interface \"IWebBrowser2\" was not found for COM object \"WebBrowser_V1\"");
  }
  // ActiveX setup runs only after both interface wrappers have loaded.
  ezJComInitActiveX();
 }
 
 /**
  * Sets the active - X container for the ActiveX object
  * @param ezjActiveXContainer the active - X container object that will hold the available ActiveX objects
  * @exception JComException can be thrown
  */
 public void setActiveXContainer(JComActiveXContainer ezjActiveXContainer)
  throws JComException
 {
  ezjActiveXContainer.setActiveX(this);
 }
 
 private native boolean __JComCreateObject(boolean bGetExisting)
  throws JComException;
}
