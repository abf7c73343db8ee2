/*
 * Gives browser implementations shared listener and property handling, so each subclass only has
 * to call the protected fire methods when its page changes. Each listener list is copy-on-write:
 * add and remove build a changed clone under listenerLock and then swap the field. The fire
 * methods read the field without locking and iterate whatever list it held at that moment. A
 * listener that throws is logged and the rest are still notified. Frame navigation and property
 * support default to off, and any property value set is kept in a map guarded by propsLock.
 */
package com.dormelio.browser;

import com.dormelio.util.log.LogSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class BrowserPaneImplAdapter
    implements BrowserPaneImpl
{

    /**
     * propsLock is protected so a subclass can hold the same lock that setProperty and getProperty
     * use.
     */
    private HashMap<String, Object> props        = new HashMap<>();
    protected final Object                  propsLock    = new Object();


    /**
     * Once assigned, these lists are never changed in place; every change replaces the whole
     * reference, so an iterator a fire method obtained keeps a fixed snapshot.
     */
    private ArrayList                            navListeners = new ArrayList();
    private ArrayList                            uiListeners  = new ArrayList();
    private final Object                         listenerLock = new Object();



    @Override
    public void addNavigationListener(NavigationListener l)
    {
        synchronized (listenerLock)
        { // Synchronize, and copy...
            // The contains check rejects duplicates, so each listener is notified at most once per
            // event.
            if (!navListeners.contains(l))
            {
                // Adding to a clone instead of the live list means a delivery loop already running
                // on the old list cannot hit a ConcurrentModificationException.
                ArrayList    nlist      = (ArrayList)navListeners.clone();
                nlist.add(l);

                navListeners            = nlist;
            }
        }
    }



    @Override
    public void removeNavigationListener(NavigationListener l)
    {
        synchronized (listenerLock)
        { // Synchronize, and copy...
            // Removing a listener that was never added is a no-op and allocates no copy.
            if (navListeners.contains(l))
            {
                ArrayList    nlist      = (ArrayList)navListeners.clone();
                // Because adds reject duplicates, removing the first equal element removes the
                // listener entirely.
                nlist.remove(l);

                navListeners            = nlist;
            }
        }
    }



    /**
     * A single event object is built and the same instance is passed to every navigation listener.
     */
    protected void fireOnNavigate(String frame, String url)
    {
        NavigationEvent         e     = new NavigationEvent(this, frame, url);
        Iterator                i     = navListeners.iterator();
        NavigationListener         l     = null;

        while (i.hasNext())
        { // Traverse and deliver...
            l                     = (NavigationListener)i.next();

            // Catching Throwable here keeps one faulty listener from stopping delivery to those
            // after it.
            try
            { // Deliver to listener...
                l.onNavigate(e);
            }
            catch (Throwable t)
            { // Debug, and keep delivering...
                LogSupport.exception(this, "fireOnNavigate", t, true);
            }
        }
    }



    protected void fireOnNavigate(String url)
    {
        // The frame is passed as null, which matches what the one-target NavigationEvent
        // constructor leaves in getFrame.
        fireOnNavigate(null, url);
    }



    /**
     * Listeners get onStop with no event object, so it carries no frame or URL.
     */
    protected void fireStop()
    {
        Iterator                i     = navListeners.iterator();
        NavigationListener         l     = null;

        while (i.hasNext())
        { // Traverse and deliver...
            l                     = (NavigationListener)i.next();

            try
            { // Deliver to listener...
                l.onStop();
            }
            catch (Throwable t)
            { // Debug, and keep delivering...
                LogSupport.exception(this, "fireStop", t, true);
            }
        }
    }



    @Override
    public void addUIListener(UIListener l)
    {
        synchronized (listenerLock)
        { // Synchronize, and copy...
            if (!uiListeners.contains(l))
            {
                ArrayList    nlist      = (ArrayList)uiListeners.clone();
                nlist.add(l);

                uiListeners             = nlist;
            }
        }
    }



    @Override
    public void removeUIListener(UIListener l)
    {
        synchronized (listenerLock)
        { // Synchronize, and copy...
            if (uiListeners.contains(l))
            {
                ArrayList    nlist      = (ArrayList)uiListeners.clone();
                nlist.remove(l);

                uiListeners             = nlist;
            }
        }
    }



    /**
     * Each UI fire method walks the same uiListeners snapshot and isolates listener failures in
     * the same way as fireOnNavigate.
     */
    protected void fireSetCurrentURL(String url)
    {
        Iterator                i     = uiListeners.iterator();
        UIListener               l     = null;

        while (i.hasNext())
        { // Traverse and deliver...
            l                     = (UIListener)i.next();

            try
            { // Deliver to listener...
                l.setCurrentURL(url);
            }
            catch (Throwable t)
            { // Debug, and keep delivering...
                LogSupport.exception(this, "fireSetCurrentURL", t, true);
            }
        }
    }



    protected void fireSetPageTitle(String title)
    {
        Iterator                i     = uiListeners.iterator();
        UIListener               l     = null;

        while (i.hasNext())
        { // Traverse and deliver...
            l                     = (UIListener)i.next();

            try
            { // Deliver to listener...
                l.setPageTitle(title);
            }
            catch (Throwable t)
            { // Debug, and keep delivering...
                LogSupport.exception(this, "fireSetPageTitle", t, true);
            }
        }
    }



    /**
     * Separate back and forward notifiers let a subclass update each button state on its own.
     */
    protected void fireSetBackEnabled(boolean enabled)
    {
        Iterator                i     = uiListeners.iterator();
        UIListener               l     = null;

        while (i.hasNext())
        { // Traverse and deliver...
            l                     = (UIListener)i.next();

            try
            { // Deliver to listener...
                l.setBackEnabled(enabled);
            }
            catch (Throwable t)
            { // Debug, and keep delivering...
                LogSupport.exception(this, "fireSetBackEnabled", t, true);
            }
        }
    }



    protected void fireSetFwdEnabled(boolean enabled)
    {
        Iterator                i     = uiListeners.iterator();
        UIListener               l     = null;

        while (i.hasNext())
        { // Traverse and deliver...
            l                     = (UIListener)i.next();

            try
            { // Deliver to listener...
                l.setFwdEnabled(enabled);
            }
            catch (Throwable t)
            { // Debug, and keep delivering...
                LogSupport.exception(this, "fireSetFwdEnabled", t, true);
            }
        }
    }



    /**
     * Subclasses that handle frames must override this together with openURL(frame, url), because
     * the two defaults here belong together.
     */
    @Override
    public boolean hasFrameSupport()
    {
        return false;
    }



    @Override
    public void openURL(String frame, String url)
    {
        // This follows from hasFrameSupport returning false: frame-targeted loads fail unless a
        // subclass overrides the method.
        throw new UnsupportedOperationException();
    }



    @Override
    public void repaintContent() {}



    @Override
    public boolean isPropertySupported(String prop)
    {
        // This returns false for every name, even though setProperty stores any value and
        // getProperty returns it.
        return false;
    }



    @Override
    public void setProperty(String prop, Object val)
    {
        synchronized (propsLock)
        { // Synchronize and set...
            // HashMap accepts null keys and values, so getProperty returns null both for a name
            // that was never set and for one set to null.
            props.put(prop, val);
        }
    }



    @Override
    public Object getProperty(String prop)
    {
        synchronized (propsLock)
        { // Synchronize and lookup...
            return props.get(prop);
        }
    }
}
