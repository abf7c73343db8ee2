package com.dormelio.browser.jdic;

import com.dormelio.browser.BrowserDebug;
import com.dormelio.browser.BrowserPaneImpl;
import com.dormelio.browser.NavigationEvent;
import com.dormelio.browser.NavigationListener;
import com.dormelio.browser.UIListener;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdesktop.jdic.browser.WebBrowser;
import org.jdesktop.jdic.browser.WebBrowserEvent;
import org.jdesktop.jdic.browser.WebBrowserListener;

/**
 * Browser pane implementation which uses the JDIC library.
 */
public class JDICBrowserPaneImpl
    implements BrowserPaneImpl
{
    //~ Static fields/initializers ---------------------------------------------

    private static final long INIT_TIMEOUT = 5000L;
    
    //~ Static initializers ----------------------------------------------------

    static {
        // Keeps the native browser's debug output in step with the browser.jdic flag, now and
        // whenever the flag changes.
        WebBrowser.setDebug(BrowserDebug.JDIC.show());
        BrowserDebug.JDIC.addPropertyChangeListener(
            new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent e)
                {
                    WebBrowser.setDebug(BrowserDebug.JDIC.show());
                }
            }
        );
    }
    
    //~ Instance fields --------------------------------------------------------

    String currentURL = "";
    /**
     * Last back and forward states sent to UI listeners, so those events fire only on change.
     */
    boolean backEnabled = false;
    boolean forwardEnabled = false;
    
    private Panel component = null;
    
    WebBrowser browser = null;
    private LinkedList navListeners = new LinkedList();
    private LinkedList uiListeners = new LinkedList();
    private Object listenerLock = new Object();
    /**
     * Set by initTimer once the component has been displayed for INIT_TIMEOUT milliseconds. Until
     * then getInitState returns INIT_UNKNOWN.
     */
    boolean shown = false;
    LightweightTimer initTimer;
    
    //~ Constructors -----------------------------------------------------------

    /**
     * Create a new JDICBrowserPaneImpl object.
     */
    public JDICBrowserPaneImpl()
    {
        super();
        
        browser = new WebBrowser();
        // Waits 5000 ms from addNotify before getInitState asks the native browser whether it
        // initialized.
        initTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
                new Runnable()
        {
            public void run()
            {
                shown = true;
            }
        });
        
        // An AWT Panel hosts the browser component. BorderLayout CENTER makes the browser fill the
        // panel.
        component = new Panel() {
            public void addNotify()
            {
                // addNotify runs when the panel gets its native peer, which is when the timer
                // starts. super comes first so the peer exists before scheduling.
                super.addNotify();
                initTimer.scheduleIn(INIT_TIMEOUT);
            }
        };
        
        component.setLayout(new BorderLayout());
        component.add(browser, BorderLayout.CENTER);
        
        browser.addWebBrowserListener(new WebBrowserListener()
                {
                    public void downloadStarted(WebBrowserEvent e)
                    {
                    }
                    
                    public void downloadProgress(WebBrowserEvent e)
                    {
                    }
                    
                    public void downloadError(WebBrowserEvent e)
                    {
                    }
                    
                    public void downloadCompleted(WebBrowserEvent e)
                    {
                        // Browser state is read after each completed download rather than tracked
                        // through the other events.
                        WebBrowser.Status           status = browser.getStatus();
                        URL                         url = browser.getURL();
                        
                        if (url != null) {
                            String  newURL = url.toString();
                            
                            // about: pages and repeat loads of the current URL are ignored, so
                            // listeners hear only real page changes.
                            if (!currentURL.equals(newURL) && 
                                !newURL.startsWith("about:")) {
                                // currentURL is updated before listeners run, so a navigation
                                // started by a listener compares against the new value.
                                currentURL = newURL;
                                fireOnNavigate(newURL);
                                fireSetURL(newURL);
                            }
                        }
                        
                        // Back and forward states are sent only when they differ from the last
                        // value sent.
                        if (status.isBackEnabled() != backEnabled) {
                            backEnabled = status.isBackEnabled();
                            fireBackEnabled(backEnabled);
                        }
                        
                        if (status.isForwardEnabled() != forwardEnabled) {
                            forwardEnabled = status.isForwardEnabled();
                            fireFwdEnabled(forwardEnabled);
                        }
                    }
                    
                    public void titleChange(WebBrowserEvent e)
                    {
                        // Title changes are passed on as they arrive, with no check for repeats.
                        fireSetTitle(e.getData());
                    }
                    
                    public void statusTextChange(WebBrowserEvent e)
                    {
                    }
                });
    }
    
    //~ Methods ----------------------------------------------------------------

    /**
     * Add a navigation listener to receive urls when something is opened
     * in the browser via internal hyperlink or browser history navigation.
     *
     * @param  l
     */
    public void addNavigationListener(NavigationListener l)
    {
        // Copy-on-write, so the fire methods iterate a snapshot without the lock. There is no
        // duplicate check here: a listener added twice is notified twice, and each remove drops
        // one occurrence.
        synchronized (listenerLock) {
            LinkedList  newList = (LinkedList)navListeners.clone();
            newList.add(l);
            navListeners = newList;
        }
    }
    
    /**
     * Remove a navigation listener.
     *
     * @param  l
     */
    public void removeNavigationListener(NavigationListener l)
    {
        synchronized (listenerLock) {
            LinkedList  newList = (LinkedList)navListeners.clone();
            newList.remove(l);
            navListeners = newList;
        }
    }
    
    /**
     * Add a UI listener to receive updates.
     *
     * @param  l
     */
    public void addUIListener(UIListener l)
    {
        synchronized (listenerLock) {
            LinkedList  newList = (LinkedList)uiListeners.clone();
            newList.add(l);
            uiListeners = newList;
        }
    }
    
    /**
     * Remove a UI listener.
     *
     * @param  l
     */
    public void removeUIListener(UIListener l)
    {
        synchronized (listenerLock) {
            LinkedList  newList = (LinkedList)uiListeners.clone();
            newList.remove(l);
            uiListeners = newList;
        }
    }
    
    /**
     * Get the GUI component for embedding.
     *
     * @return  browser UI component
     */
    public Component getComponent()
    {
        return component;
    }
    
    /**
     * Open the specified URL.
     *
     * @param  urlString
     */
    public void openURL(String urlString)
    {
        try {
            // A relative string with no protocol fails here, so nothing is loaded.
            URL url = new URL(urlString);
            browser.setURL(url);
        } catch (MalformedURLException e) {
            // malformed URLs are silently ignored
        }
    }
    
    /**
     * Go forward one opened URL if possible.
     */
    public void goForward()
    {
        browser.forward();
    }
    
    /**
     * Go back one opened URL if possible.
     */
    public void goBack()
    {
        browser.back();
    }
    
    /**
     * Stop the current request, if applicable.
     */
    public void stop()
    {
        browser.stop();
        browser.setURL();
    }
    
    /**
     * Get the initialization state of the browser pane.
     *
     * @return  initState, one of INIT_OK, INIT_FAILED or INIT_UNKNOWN
     */
    public byte getInitState()
    {
        // browser is null only after dispose.
        if (browser == null) {
            return INIT_FAILED;
        }
        
        // Until the component has been displayed for INIT_TIMEOUT, the state is reported as
        // unknown rather than read from the native browser.
        if (!shown) {
            return INIT_UNKNOWN;
        }
        
        return browser.getStatus().isInitialized() ? INIT_OK : INIT_FAILED;
    }
    
    /**
     * Dispose of the browser storage etc.  The browser is not guaranteed
     * to by usable again after this method is called, so it should only be
     * called when the browser is no longer needed by the client (or an
     * exit is taking place).
     */
    public void dispose()
    {
        // Afterwards getComponent returns null, getInitState returns INIT_FAILED, and the
        // navigation methods throw NullPointerException. Registered listeners are kept.
        component.remove(browser);
        component = null;
        browser = null;
    }
    
    /**
     * Fire an onNavigate event.
     *
     * @param  target  new url being opened in the browser
     */
    final void fireOnNavigate(String target)
    {
        // The fire methods are called from the browser listener set up in the constructor. Each
        // listener's exception is caught and logged so the remaining listeners still run.
        NavigationEvent e = new NavigationEvent(this, target);
        Iterator        i = navListeners.iterator();
        
        while (i.hasNext()) {
            NavigationListener  l = (NavigationListener)i.next();
            
            try {
                l.onNavigate(e);
            } catch (Throwable t) {
                Debug.exception(this, "fireOnNavigate", t, true);
            }
        }
    }
    
    /**
     * Fire a setCurrentURL UI event.
     *
     * @param  url  new url being opened in the browser
     */
    final void fireSetURL(String url)
    {
        Iterator    i = uiListeners.iterator();
        
        while (i.hasNext()) {
            UIListener  l = (UIListener)i.next();
            
            try {
                l.setCurrentURL(url);
            } catch (Throwable t) {
                Debug.exception(this, "fireSetURL", t, true);
            }
        }
    }
    
    /**
     * Fire a setPageTitle UI event.
     *
     * @param  title  title of the active page
     */
    final void fireSetTitle(String title)
    {
        Iterator    i = uiListeners.iterator();
        
        while (i.hasNext()) {
            UIListener  l = (UIListener)i.next();
            
            try {
                l.setPageTitle(title);
            } catch (Throwable t) {
                Debug.exception(this, "fireSetTitle", t, true);
            }
        }
    }
    
    /**
     * Fire a setBackEnabled UI event.
     *
     * @param  enabled  enableState of the browser 'back' operation
     */
    final void fireBackEnabled(boolean enabled)
    {
        Iterator    i = uiListeners.iterator();
        
        while (i.hasNext()) {
            UIListener  l = (UIListener)i.next();
            
            try {
                l.setBackEnabled(enabled);
            } catch (Throwable t) {
                Debug.exception(this, "fireBackEnabled", t, true);
            }
        }
    }
    
    /**
     * Fire a setFwdEnabled UI event.
     *
     * @param  enabled  enableState of the browser 'forward' operation
     */
    final void fireFwdEnabled(boolean enabled)
    {
        Iterator    i = uiListeners.iterator();
        
        while (i.hasNext()) {
            UIListener  l = (UIListener)i.next();
            
            try {
                l.setFwdEnabled(enabled);
            } catch (Throwable t) {
                Debug.exception(this, "fireFwdEnabled", t, true);
            }
        }
    }
}
