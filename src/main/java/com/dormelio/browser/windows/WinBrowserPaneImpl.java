/*
 * Windows browser pane that embeds the WebBrowser ActiveX control in a JComActiveXContainer, which
 * getComponent hands out as the AWT component. The constructor starts the control on about:blank
 * and subscribes to its events, turning completed navigations, title changes and back/forward
 * availability into the adapter's fire callbacks. openURL, stop, goBack and goForward drive the
 * control through its IWebBrowser2 interface, and the stopped flag records whether the blank page
 * was the last thing requested. dispose detaches and releases the control, after which browser is
 * null and getInitState reports INIT_FAILED.
 */
package com.dormelio.browser.windows;

import com.dormelio.browser.BrowserPaneImpl;
import com.dormelio.browser.BrowserPaneImplAdapter;

import ezjcom.JComActiveXContainer;
import ezjcom.JComException;
import ezjcom.JComVariant;

import java.awt.Component;

/**
 * Windows internal browser implementation.
 */
public class WinBrowserPaneImpl extends BrowserPaneImplAdapter
   implements BrowserPaneImpl
{
   public static final boolean DEBUG_BROWSER = false;
   
   /** The ActiveX container in which the browser control is embedded */
   private JComActiveXContainer activeX = null;
   /** The browser control */
   private WebBrowser browser = null;
   /** Flag for whether or not the browser is showing the blank page */
   private boolean stopped = true;
   
   /**
    * Construct a new Windows browser.
    */
   public WinBrowserPaneImpl()
   {
      try
      {
         activeX = new JComActiveXContainer();
         browser = new WebBrowser();
         activeX.setActiveX(browser);
         // Loading the blank page first matches the initial stopped = true value.
         browser.getIWebBrowser2().Navigate("about:blank");
         // Only DWebBrowserEvents is subscribed; most handlers are empty, and just the
         // navigate-complete, command-state, title and quit events have any effect.
         browser.addJComEventListener(new DWebBrowserEvents()
         {
            public void BeforeNavigate(String URL, int Flags,
               String TargetFrameName, JComVariant PostData, String Headers,
               boolean[] Cancel)
            {
            }
            
            public void NavigateComplete(String URL)
            {
               // Both callbacks get the same URL in this order: first the navigation notice, then
               // the current-URL update.
               fireOnNavigate(URL);
               fireSetCurrentURL(URL);
            }
            
            public void StatusTextChange(String Text)
            {
            }
            
            public void ProgressChange(int Progress, int ProgressMax)
            {
            }
            
            public void DownloadComplete()
            {
            }
            
            public void CommandStateChange(int Command, boolean Enable)
            {
               // The raw command id is mapped to a constant and its Enable value goes straight to
               // the matching button state; commands other than navigate forward and back are
               // ignored.
               CommandStateChangeConstants cmd = 
                  CommandStateChangeConstants.intToEnumeratedValue(Command);
               
               if (cmd == CommandStateChangeConstants.CSC_NAVIGATEFORWARD)
                  fireSetFwdEnabled(Enable);
               else if (cmd == CommandStateChangeConstants.CSC_NAVIGATEBACK)
                  fireSetBackEnabled(Enable);
            }
            
            public void DownloadBegin()
            {
            }
            
            public void NewWindow(String URL, int Flags,
               String TargetFrameName, JComVariant PostData, String Headers,
               boolean[] Processed)
            {
            }
            
            public void TitleChange(String Text)
            {
               fireSetPageTitle(Text);
            }
            
            public void FrameBeforeNavigate(String URL, int Flags,
               String TargetFrameName, JComVariant PostData, String Headers,
               boolean[] Cancel)
            {
            }
            
            public void FrameNavigateComplete(String URL)
            {
            }
            
            public void FrameNewWindow(String URL, int Flags,
               String TargetFrameName, JComVariant PostData, String Headers,
               boolean[] Processed)
            {
            }
            
            public void Quit(boolean[] Cancel)
            {
               // Cancel is a one-element out-parameter, and setting its only slot to true cancels
               // the control's quit request so the embedded pane stays in place.
               Cancel[0] = true;
            }
            
            public void WindowMove()
            {
            }
            
            public void WindowResize()
            {
            }
            
            public void WindowActivate()
            {
            }
            
            public void PropertyChange(String Property)
            {
            }
         });
      }
      catch (JComException ex)
      {
         // The checked error is rethrown unchecked with only its text, so a failed construction
         // yields no pane object at all.
         throw new RuntimeException(ex.toString());
      }
   }
   
   /* (non-Javadoc)
    * @see com.dormelio.browser.BrowserPane.BrowserPaneImpl#getComponent()
    */
   public Component getComponent()
   {
      return activeX;
   }
   
   /* (non-Javadoc)
    * @see com.dormelio.browser.BrowserPane.BrowserPaneImpl#openURL(String)
    */
   public void openURL(String url)
   {
      try
      {
         browser.getIWebBrowser2().Navigate(url);
         // The flag is cleared only after Navigate returns without error, so a failed call leaves
         // it unchanged.
         stopped = false;
      }
      catch (JComException ex)
      {
         throw new RuntimeException(ex.toString());
      }
   }
   
   /**
    * @see com.dormelio.browser.BrowserPaneImplAdapter#goForward()
    */
   public void goForward()
   {
      try
      {
         // Any JComException is caught and dropped here and in goBack, so these give the caller no
         // error signal, unlike openURL and stop.
         browser.getIWebBrowser2().GoForward();
      }
      catch (JComException ex)
      {
      }
   }
   
   /**
    * @see com.dormelio.browser.BrowserPaneImplAdapter#goBack()
    */
   public void goBack()
   {
      try
      {
         browser.getIWebBrowser2().GoBack();
      }
      catch (JComException ex)
      {
      }
   }
   
   /**
    * @see com.dormelio.browser.BrowserPaneImplAdapter#stop()
    */
   public void stop()
   {
      // Two stop calls in a row navigate to the blank page only once, because the second call sees
      // stopped already true.
      if (stopped)
         return;
      try
      {
         browser.getIWebBrowser2().Navigate("about:blank");
         stopped = true;
      }
      catch (JComException ex)
      {
         throw new RuntimeException(ex.toString());
      }
   }
   
   /* (non-Javadoc)
    * @see com.dormelio.browser.BrowserPane.BrowserPaneImpl#dispose()
    */
   public void dispose()
   {
      // The null guard makes a second dispose call a no-op.
      if (browser == null)
         return;
      try
      {
         // The control is detached from its container before its COM reference is released; if
         // either call throws, the assignment below is skipped and browser keeps its value.
         browser.setActiveXContainer(null);
         browser.__release();
         browser = null;
      }
      catch (JComException ex)
      {
      }
   }
   
   /**
    * The constructor throws when the control cannot be made, so a pane is ready until disposed.
    */
   public byte getInitState()
   {
      // Once dispose has cleared browser, this reports INIT_FAILED.
      return (browser != null) ? INIT_OK : INIT_FAILED;
   }
}
