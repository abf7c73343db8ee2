package com.dormelio.browser;

import com.dormelio.util.Debug;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Abstract implementation for a BrowserPaneImpl which provides a basic
 * listener management implementation.  Sub-classes should make use of the
 * fire methods of this class to send notifications.
 *
 * @see  BrowserPaneImpl
 */
public abstract class BrowserPaneImplAdapter
    implements BrowserPaneImpl
{
    //~ Instance fields --------------------------------------------------------

    /**
     * List of listeners to be notified of navigation events.
     */
    private ArrayList navListeners = new ArrayList();
    
    /**
     * List of UIListeners to be notified of UI notifications.
     */
    private ArrayList uiListeners = new ArrayList();
    
    /**
     * Private object for thread synchronization.
     */
    private Object listenerLock = new Object();
    
    //~ Methods ----------------------------------------------------------------

    /**
     * Add a navigation listener.
     *
     * @param  l
     */
    public void addNavigationListener(NavigationListener l)
    {
        // Listener lists are copy-on-write. Changes build a new list under the lock and swap it
        // in, so the fire methods iterate a snapshot without locking. A listener that adds or
        // removes listeners during dispatch causes no ConcurrentModificationException.
        synchronized (listenerLock) {
            // A listener already present is not added again, so it is notified once per event.
            if (!navListeners.contains(l)) {
                ArrayList nlist = (ArrayList)navListeners.clone();
                nlist.add(l);
                navListeners = nlist;
            }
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
            // Removing a listener that was never added leaves the list untouched.
            if (navListeners.contains(l)) {
                ArrayList nlist = (ArrayList)navListeners.clone();
                nlist.remove(l);
                navListeners = nlist;
            }
        }
    }
    
    /**
     * Fire an onNavigate event.
     *
     * @param  url  new url being opened in the browser
     */
    public void fireOnNavigate(String url)
    {
        // One event object is shared by every navigation listener.
        NavigationEvent e = new NavigationEvent(this, url);
        Iterator        i = navListeners.iterator();
        
        while (i.hasNext()) {
            NavigationListener  l = (NavigationListener)i.next();
            
            // Each listener runs in its own try, so one that throws is logged and the rest are
            // still notified.
            try {
                l.onNavigate(e);
            } catch (Throwable t) {
                Debug.exception(this, "fireOnNavigate", t, true);
            }
        }
    }
    
    /**
     * Add a ui listener.
     *
     * @param  l
     */
    public void addUIListener(UIListener l)
    {
        synchronized (listenerLock) {
            if (!uiListeners.contains(l)) {
                ArrayList nlist = (ArrayList)uiListeners.clone();
                nlist.add(l);
                uiListeners = nlist;
            }
        }
    }
    
    /**
     * Remove a ui listener.
     *
     * @param  l
     */
    public void removeUIListener(UIListener l)
    {
        synchronized (listenerLock) {
            if (uiListeners.contains(l)) {
                ArrayList nlist = (ArrayList)uiListeners.clone();
                nlist.remove(l);
                uiListeners = nlist;
            }
        }
    }
    
    /**
     * Fire a setCurrentURL UI event.
     *
     * @param  url  new url being opened in the browser
     */
    public void fireSetCurrentURL(String url)
    {
        // Iterates the list as it was at this moment. Listeners added during dispatch get only
        // later events.
        Iterator    i = uiListeners.iterator();
        
        while (i.hasNext()) {
            UIListener  l = (UIListener)i.next();
            
            try {
                l.setCurrentURL(url);
            } catch (Throwable t) {
                Debug.exception(this, "fireSetCurrentURL", t, true);
            }
        }
    }
    
    /**
     * Fire a setPageTitle UI event.
     *
     * @param  title  title of the active page
     */
    public void fireSetPageTitle(String title)
    {
        Iterator    i = uiListeners.iterator();
        
        while (i.hasNext()) {
            UIListener  l = (UIListener)i.next();
            
            try {
                l.setPageTitle(title);
            } catch (Throwable t) {
                Debug.exception(this, "fireSetPageTitle", t, true);
            }
        }
    }
    
    /**
     * Fire a setBackEnabled UI event.
     *
     * @param  enabled  enableState of the browser 'back' operation
     */
    public void fireSetBackEnabled(boolean enabled)
    {
        Iterator    i = uiListeners.iterator();
        
        while (i.hasNext()) {
            UIListener  l = (UIListener)i.next();
            
            try {
                l.setBackEnabled(enabled);
            } catch (Throwable t) {
                Debug.exception(this, "fireSetCurrentURL", t, true);
            }
        }
    }
    
    /**
     * Fire a setFwdEnabled UI event.
     *
     * @param  enabled  enableState of the browser 'forward' operation
     */
    public void fireSetFwdEnabled(boolean enabled)
    {
        Iterator    i = uiListeners.iterator();
        
        while (i.hasNext()) {
            UIListener  l = (UIListener)i.next();
            
            try {
                l.setFwdEnabled(enabled);
            } catch (Throwable t) {
                Debug.exception(this, "fireSetCurrentURL", t, true);
            }
        }
    }
    
    // abstract ui methods:
    public abstract byte getInitState();
    /**
     * Left to the subclass. This class supplies only listener handling and the fire methods.
     */
    public abstract void dispose();
    public abstract void stop();
    public abstract void goBack();
    public abstract void goForward();
    public abstract void openURL(String url);
    public abstract Component getComponent();
}
